/*
 * Stand-in for the host platform: what an import runs with: the bill form imported into, the app
 * of the form, and the options the person chose (for example "importtype": "new").
 */
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
    private final String billFormId;
    private final String appId;
    private final Map<String, Object> option;

    public ImportContext(String billFormId, String appId, Map<String, Object> option) {
        this.billFormId = billFormId;
        this.appId = appId;
        this.option = option;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getFormShowParameterAppId() {
        return appId;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
