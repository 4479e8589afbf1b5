/*
 * Builds the text the user signs and then applies it. getSignData lists each change bill's number
 * and new payee data; execute writes that payee data onto each source bill and stores the
 * signature on the change bill. execute then saves the sources and the change bills together, and
 * returns one message for each change bill whose source could not be loaded.
 */
package kd.fi.cas.business.sign;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.sign.ISignExecutor;

/**
 * Carries confirmed payment-information change bills over to the bills they change, once the user
 * has signed the new payee data. Each change bill names its source bill ("sourceid", for an agent
 * payment also "sourceentryid") and holds the new payee name, account number and bank
 * ("payeename", "payeebanknum", "payeebankname"); the signature is kept on the change bill.
 */
public class PayChgReviewExecutor implements ISignExecutor {

    private final List<DynamicObject> chgBills;
    private final String sourceType;

    public PayChgReviewExecutor(List<DynamicObject> chgBills, String sourceType) {
        this.chgBills = chgBills;
        this.sourceType = sourceType;
    }

    @Override
    public String getSignData() {
        // One line per change bill, "billno|payeename|payeebanknum|payeebankname", with a newline
        // between lines and none at the end.
        StringBuilder data = new StringBuilder();
        for (DynamicObject chg : chgBills) {
            if (data.length() > 0) {
                data.append('\n');
            }
            data.append(chg.getString("billno")).append('|').append(chg.getString("payeename")).append('|')
                    .append(chg.getString("payeebanknum")).append('|').append(chg.getString("payeebankname"));
        }
        return data.toString();
    }

    @Override
    public List<String> execute(String signature) {
        List<String> errors = new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject chg : chgBills) {
            // Every change bill is loaded against the single entity sourceType given to the
            // constructor.
            DynamicObject source = BusinessDataServiceHelper.loadSingle(chg.get("sourceid"), sourceType);
            if (source == null) {
                // A missing source only adds a message: that change bill is neither signed nor
                // saved, and the others go on.
                errors.add(String.format(ResManager.loadKDString("变更单“%s”的源单不存在。", "PayChgReviewExecutor_0",
                        "fi-cas-business"), chg.getString("billno")));
                continue;
            }
            if ("cas_agentpaybill".equals(sourceType)) {
                Object entryId = chg.get("sourceentryid");
                for (DynamicObject row : source.getDynamicObjectCollection("entry")) {
                    // Ids are compared as strings, so the pk and the stored entry id match
                    // whatever their Java types. When no row matches, the source is left
                    // unchanged, but the change bill is still signed and saved.
                    if (String.valueOf(row.getPkValue()).equals(String.valueOf(entryId))) {
                        row.set("payeename", chg.getString("payeename"));
                        // On agent payment entries the account number goes to payeeacctbank.
                        row.set("payeeacctbank", chg.getString("payeebanknum"));
                        row.set("payeebankname", chg.getString("payeebankname"));
                    }
                }
            } else {
                source.set("payeename", chg.getString("payeename"));
                source.set("payeebanknum", chg.getString("payeebanknum"));
                // On other source bills the bank name goes to recaccbankname.
                source.set("recaccbankname", chg.getString("payeebankname"));
            }
            chg.set("signature", signature);
            changed.add(source);
            changed.add(chg);
        }
        if (!changed.isEmpty()) {
            // A single save holds every changed source and change bill.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return errors;
    }
}
