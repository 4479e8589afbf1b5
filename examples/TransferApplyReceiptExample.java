/*
 * Builds a small data set and runs one transfer application through its receipt operations. It
 * signs in a newly saved user for a newly saved organisation, saves two payment bills, and links
 * two transaction details to the first bill only. It then fills a new application with one entry
 * per bill number, saves it and invokes "receipt", printing every form shown with its "detailIds"
 * parameter. Finally it selects the second entry, invokes "receiptentry" and prints the last
 * message.
 */
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the host's part for one job: a person opens a new transfer application, enters the numbers
 * of two downstream payment bills and asks for their electronic receipts.
 */
public class TransferApplyReceiptExample {

    public static void main(String[] args) {
        Host.start();
        DynamicObject user = save("bos_user", "number", "u01", "name", "Cashier");
        DynamicObject org = save("bos_org", "number", "o01", "name", "Head office");
        // Sign-in reads the primary keys of the saved user and organisation, so it must come after
        // both saves; the casts expect Long keys.
        Host.signIn((Long) user.getPkValue(), (Long) org.getPkValue());

        // two payment bills; the bank transaction details of the first were linked to it
        DynamicObject payBill = save("cas_paybill", "billno", "PB-001", "org", org);
        // PB-002 gets no links, so only PB-001 has transaction details behind it.
        save("cas_paybill", "billno", "PB-002", "org", org);
        for (String detailNo : new String[]{"TD-001", "TD-002"}) {
            DynamicObject detail = save("bei_transdetail", "billno", detailNo, "company", org);
            // Each link goes from the first payment bill's id to one detail's id, so both records
            // must be saved before this call.
            BFTrackerServiceHelper.saveLink("cas_paybill", (Long) payBill.getPkValue(), "bei_transdetail", (Long) detail.getPkValue());
        }

        FormView form = Host.openForm("cas_transferapply");
        IDataModel model = form.getModel();
        model.setValue("billno", "TA-001");
        // The index returned by createNewEntryRow becomes the row argument of setValue, so each
        // bill number lands in its own fresh entry.
        model.setValue("e_paybillno", "PB-001", model.createNewEntryRow("cas_transferapply_entry"));
        model.setValue("e_paybillno", "PB-002", model.createNewEntryRow("cas_transferapply_entry"));
        form.invokeOperation("save");
        form.invokeOperation("receipt");
        for (FormView shown : form.getShownForms()) {
            Map<String, Object> params = shown.getFormShowParameter().getCustomParams();
            System.out.println("shown: " + shown.getEntityId() + " detailIds=" + params.get("detailIds"));
        }

        // Row indexes count from zero, so index 1 is the entry holding PB-002.
        model.setEntryCurrentRowIndex("cas_transferapply_entry", 1);
        form.invokeOperation("receiptentry");
        System.out.println("message: " + form.getLastMessage());
    }

    /**
     * The values alternate field name and value, so their count must be even; an odd count makes
     * values[i + 1] throw. The saved object is returned so callers can read its primary key.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
