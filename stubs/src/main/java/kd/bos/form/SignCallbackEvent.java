/*
 * Stand-in for the host platform: the result of a signing a plug-in started: the data that was signed and the signature. This machine has no signing device, so the host signs plainly (the signature is the signed data itself) and at once.
 */
package kd.bos.form;

import java.util.EventObject;

public class SignCallbackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String signData;

    public SignCallbackEvent(Object source, String signData) {
        super(source);
        this.signData = signData;
    }

    public String getSignData() {
        return signData;
    }

    public String getSignature() {
        return signData;
    }
}
