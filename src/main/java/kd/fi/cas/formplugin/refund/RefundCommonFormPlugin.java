package kd.fi.cas.formplugin.refund;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.pojo.ReceiptRefund;

/**
 * Base of the refund registration pickers: a search box ("searchap") over a grid
 * ("entryentity") of paid bills a returned payment can be registered against. Subclasses fill
 * the grid with {@link #addRows(List)}, react to searches in {@link #search(SearchEnterEvent)} and
 * to the confirm button ("btnok") in click.
 */
public class RefundCommonFormPlugin extends AbstractFormPlugin implements SearchEnterListener {

    /** Key of the grid of candidate bills. */
    protected static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }
        addClickListeners("btnok");
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
    }

    /** A custom parameter the form was opened with. */
    protected Object getCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    /** Replaces the rows of the grid with one row per candidate bill, in the given order. */
    protected void addRows(List<ReceiptRefund> dataList) {
        IDataModel model = getModel();
        model.beginInit();
        model.deleteEntryData(ENTRY);
        for (ReceiptRefund data : dataList) {
            int row = model.createNewEntryRow(ENTRY);
            // the row keeps the bill's id as its own "id", which the pickers read back
            model.getEntryEntity(ENTRY).get(row).set("id", data.getId());
            model.setValue("billtype", data.getBillType(), row);
            model.setValue("entryid", data.getEntryId(), row);
            model.setValue("billno", data.getBillno(), row);
            model.setValue("payacctno", data.getPayerAcctNo(), row);
            model.setValue("amount", data.getAmount(), row);
            model.setValue("payeename", data.getPayeeName(), row);
            model.setValue("recacctno", data.getPayeeAcctNo(), row);
            model.setValue("recbankname", data.getPayeeBankName(), row);
            model.setValue("currency", data.getCurrencyId(), row);
            model.setValue("description", data.getDescription(), row);
            model.setValue("bizdate", data.getBizDate(), row);
            model.setValue("settletype", data.getSettleTypeId(), row);
            model.setValue("paymentchannel", data.getPaymentChannel(), row);
            model.setValue("sourcebilltype", data.getSourceBillType(), row);
        }
        model.endInit();
        getView().updateView(ENTRY);
    }
}
