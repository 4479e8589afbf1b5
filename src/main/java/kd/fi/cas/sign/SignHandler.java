package kd.fi.cas.sign;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackEvent;

/**
 * Runs work that must be signed by the user: sign() asks the host for the signature of what the
 * executors give to sign, and signCallback, on a handler rebuilt for the same bills, checks the
 * signed text and carries the work out. Work that needs no signature is carried out at once.
 */
public class SignHandler {
    private final IFormView view;
    private final ISignInvoker invoker;
    private final boolean isInit;
    private final ISignExecutor[] executors;
    private final List<String> errors = new ArrayList<>();

    /**
     * @param isInit true for a handler that starts a signing, false for one rebuilt to receive it
     */
    public SignHandler(IFormView view, ISignInvoker invoker, boolean isInit, ISignExecutor... executors) {
        this.view = view;
        this.invoker = invoker;
        this.isInit = isInit;
        this.executors = executors == null ? new ISignExecutor[0] : executors;
    }

    /**
     * Starts the signing; true when the host was asked for a signature and signCallback will
     * finish the work, false when the work is already done (nothing to sign) or nothing was to do.
     */
    public boolean sign() {
        if (!isInit || executors.length == 0) {
            return false;
        }
        String signData = getSignData();
        if (signData.isEmpty()) {
            for (ISignExecutor executor : executors) {
                errors.addAll(executor.execute(null));
            }
            return false;
        }
        view.startSign(signData, invoker);
        return true;
    }

    /** Checks that the signature is for the same bills as now and carries the work out. */
    public void signCallback(SignCallbackEvent evt) {
        String signature = evt.getSignature();
        if (signature == null || signature.isEmpty()) {
            errors.add(ResManager.loadKDString("签名失败，未执行操作。", "SignHandler_0", "fi-cas-business", new Object[0]));
            return;
        }
        if (!getSignData().equals(evt.getSignData())) {
            errors.add(ResManager.loadKDString("签名的数据与单据不一致，请重新操作。", "SignHandler_1", "fi-cas-business", new Object[0]));
            return;
        }
        for (ISignExecutor executor : executors) {
            errors.addAll(executor.execute(signature));
        }
    }

    /** The errors met, one per line; empty when there were none. */
    public String getErrorMessage() {
        return String.join("\r\n", errors);
    }

    private String getSignData() {
        StringBuilder sb = new StringBuilder();
        for (ISignExecutor executor : executors) {
            String data = executor.getSignData();
            if (data != null && !data.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(data);
            }
        }
        return sb.toString();
    }
}
