/*
 * Matches a pay bill paid in a different currency to one bank transaction detail, recomputes the
 * paid amount, base amount and agreed rate, and submits the match. The pay bill is loaded once,
 * using the payId show parameter, and kept serialized in the page cache, so every handler reads
 * the same snapshot. afterCreateNewData fills the model from that snapshot, and setFilter limits
 * the list to details that fit the bill. A row click or a fee edit rewrites payamt, agreedrate and
 * dpamt. Confirming sends the chosen detail and the edited values to the bill's matchdetailamt
 * operation and closes the dialog on success.
 */
package kd.fi.cas.formplugin.pay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单-异币别付款数据匹配对话框
 */
public class  PayMatchDetailAmtPlugin extends AbstractFormPlugin implements SetFilterListener, ListRowClickListener {
    /**
     * 直接标价法
     */
    private static final String DIRECT_QUOTATION = "0";

    @Override
    public void registerListener(EventObject e) {
        // Only btnok gets a click listener, so beforeClick and click below handle that button
        // alone.
        this.addClickListeners("btnok");
        BillList billList = (BillList) getControl("billlistap");
        //增加单据行单击事件监听器
        billList.addListRowClickListener(this);
        //添加过滤监听器
        billList.addSetFilterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //缺省折叠单据信息
        ((Container) this.getControl("flex_baseinfo")).setCollapse(true);
        // The model starts from the pay bill's own amounts; picking a detail row later overwrites
        // payamt and paydate.
        DynamicObject payBill = getCurrentPayBill();
        //交易金额
        BigDecimal dpamt = payBill.getBigDecimal("dpamt");
        //单笔直联
        boolean signleStream = payBill.getBoolean("singlestream");
        //手续费
        BigDecimal fee = payBill.getBigDecimal("fee");
        //标价法 0=直接标价法（外币/本币）；1=间接标价法（本币/外币）
        String agreedquotation = payBill.getString("agreedquotation");
        //实付金额=交易金额+手续费
        BigDecimal realpayamt = signleStream ? dpamt : dpamt.add(fee);
        IDataModel model = this.getModel();
        // Values are written between beginInit and endInit. For a payment that is not single
        // stream, payamt is dpamt plus fee, so dpamt 1000 and fee 10 give 1010; a single stream
        // payment keeps 1000.
        model.beginInit();
        //付款货币
        model.setValue("dpcurrency", payBill.getLong("dpcurrency.id"));
        model.setValue("basecurrency", payBill.getLong("basecurrency.id"));
        //交易金额
        model.setValue("dpamt", dpamt);
        model.setValue("paydate", payBill.getDate("paydate"));
        //单笔直联
        model.setValue("singlestream", signleStream);
        model.setValue("agreedquotation", agreedquotation);
        //实付金额=交易金额+手续费
        model.setValue("payamt", realpayamt);
        //手续费银行账户
        model.setValue("feeactbank", payBill.getLong("feeactbank.id"));
        //手续费币别
        model.setValue("feecurrency", payBill.getLong("feecurrency.id"));
        //手续费
        model.setValue("fee", fee);
        //手续费扣款日期
        model.setValue("feepaydate", payBill.getDate("feepaydate"));
        // calcAgreeRate reads payamt, fee, singlestream and agreedquotation back from the model,
        // so it must run after those values are set.
        calcAgreeRate(payBill);
        model.endInit();
        //非单笔直联时允许修改手续费
        this.getView().setEnable(!signleStream, "fee");
        //初始化列表
        BillList billList = (BillList) getControl("billlistap");
        //添加过滤监听器
        billList.addSetFilterListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String key = changedArgs.getProperty().getName();
        // Only fee is handled here, so payamt changes made by listRowClick are not recalculated
        // through this path; listRowClick calls the same two recalculations itself.
        if ("fee".equals(key)) {
            //手续费改变,重新计算约定汇率
            calcAgreeRate(getCurrentPayBill());
            //手续费改变,同步重新计算交易金额
            reCalcDpAmt();
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        Object source = setFilterEvent.getSource();
        //只过滤交易明细页面
        if (source instanceof BillList && "billlistap".equals(((BillList) source).getKey())) {
            // A candidate detail must share the payer bank account and the payment currency, be
            // pending reconciliation and have a debitamount above zero. Its oppunit must also
            // equal the payee account name.
            DynamicObject payBill = getCurrentPayBill();
            //过滤规则：企业账户一致、款未对账、交易币别与付款列币别一致、交易金额大于0
            QFilter filter = new QFilter("accountbank.id", "=", payBill.getLong("payeracctbank.id"))
                    .and("currency.id", "=", payBill.getLong("dpcurrency.id"))
                    .and("receredtype", "=", ReceredtypeEnum.Pending.getValue())
                    .and("debitamount", ">", BigDecimal.ZERO);
            QFilter recAccNameFilter = new QFilter("oppunit", "=", payBill.getString("recaccbankname"));
            //参数“匹配是否包括对方户名为空的数据”的值为true
            String matchDetailamtEmptyacctname = SystemParameterHelper.getAppCustomParameter("match_detailamt_emptyacctname");
            // When the app parameter parses as true (a missing value parses as false), details
            // whose oppunit is null, empty or a single space also match. These are OR-ed into the
            // name condition only, so the other conditions still apply to them.
            if (Boolean.parseBoolean(matchDetailamtEmptyacctname)) {
                //交易明细对方户名为空：为空、空字符、空格、空值
                recAccNameFilter.or("oppunit", "is null", null).or("oppunit", "=", "").or("oppunit", "=", " ");
            }
            filter.and(recAccNameFilter);
            setFilterEvent.getQFilters().add(filter);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof BillList && "billlistap".equals(((BillList) source).getKey())) {
            BillList billList = (BillList) source;
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Only the first selected key is used. The detail's debitamount becomes payamt and its
            // bizdate becomes paydate.
            if (!selectedRows.isEmpty()) {
                //反填实际付款金额、实付日期
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                Object detailId = primaryKeyValues[0];
                QFilter[] filters = new QFilter("id", "=", detailId).toArray();
                DynamicObject transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas", "id,debitamount,bizdate", filters);
                //实际付款金额（debitamount）
                this.getModel().setValue("payamt", transDetail.getBigDecimal("debitamount"));
                this.getModel().setValue("paydate", transDetail.getDate("bizdate"));
                // The rate and dpamt are recomputed from the new payamt. For example, when the
                // payment is not single stream, payamt 1010 with fee 10 gives dpamt 1000.
                calcAgreeRate(getCurrentPayBill());
                //实付金额改变,同步重新计算交易金额
                reCalcDpAmt();
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Cancelling here stops click from running, so click can take detailIds[0] without
        // checking for an empty selection.
        if (selectedRows.isEmpty()) {
            String msg = ResManager.loadKDString("请选择异币别付款对应的交易明细。", "PayMatchDetailAmtPlugin_1", "fi-cas-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        //选中的交易明细行
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] detailIds = selectedRows.getPrimaryKeyValues();
        //实付金额
        BigDecimal realpayamt = (BigDecimal) this.getModel().getValue("payamt");
        //手续费
        BigDecimal fee = (BigDecimal) this.getModel().getValue("fee");
        //约定汇率
        BigDecimal agreedrate = (BigDecimal) this.getModel().getValue("agreedrate");
        //实际付款日期
        Date paydate = (Date) this.getModel().getValue("paydate");
        //传递参数
        OperateOption option = OperateOption.create();
        //将交易明细传到后台
        option.setVariableValue("detailId", String.valueOf(detailIds[0]));
        //实付金额
        option.setVariableValue("realpayamt", realpayamt.toPlainString());
        //手续费
        option.setVariableValue("fee", fee.toPlainString());
        //约定汇率
        option.setVariableValue("agreedrate", agreedrate.toPlainString());
        //实际付款日期
        option.setVariableValue("paydate", DateUtils.formatString(paydate, "yyyy-MM-dd HH:mm:ss"));
        // The option carries every value as a plain decimal string, with paydate formatted to the
        // second, for the backend operation to parse.
        OperationResult result;
        // Any exception from the operation is shown as a tip and leaves the dialog open. A result
        // that is not successful also leaves it open, with no message from this method.
        try {
            DynamicObject payBill = getCurrentPayBill();
            result = OperateServiceHelper.execOperate("matchdetailamt", "cas_paybill",
                    new Object[]{payBill.getLong("id")}, option);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        //操作成功，向主界面返回标识
        if (result.isSuccess()) {
            // Returning true tells the parent view that the match was saved before this dialog
            // closes.
            this.getView().returnDataToParent(true);
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(ResManager.loadKDString("操作成功。", "AgentPayBillList_9", "fi-cas-formplugin", new Object[0]));
            }
            getView().close();
        }
    }

    /**
     * 计算约定汇率
     **/
    private void calcAgreeRate(DynamicObject payBill) {
        // For direct quotation the rate is the payment-currency amount divided by actpayamt; for
        // indirect quotation it is the inverse. Both are rounded HALF_UP to 10 decimals.
        IDataModel model = this.getModel();
        //标价法 0=直接标价法（外币/本币）；1=间接标价法（本币/外币）
        String agreedquotation = (String) model.getValue("agreedquotation");
        //实付金额
        BigDecimal realpayamt = (BigDecimal) model.getValue("payamt");
        //手续费
        BigDecimal fee = (BigDecimal) model.getValue("fee");
        //本位币金额（actpayamt）
        BigDecimal actpayamt = payBill.getBigDecimal("actpayamt");
        Boolean singlestream = (Boolean) model.getValue("singlestream");
        // A null singlestream is treated as false, so the fee is then deducted.
        singlestream = singlestream == null ? false : singlestream;
        //约定汇率
        BigDecimal agreedrate;
        // For a payment that is not single stream, the fee is removed first. For example, direct
        // quotation with payamt 1010, fee 10 and actpayamt 7000 gives 1000/7000 = 0.1428571429,
        // and indirect quotation gives 7000/1000 = 7.0000000000.
        if (singlestream) {
            agreedrate = DIRECT_QUOTATION.equals(agreedquotation) ?
                    realpayamt.divide(actpayamt, 10, RoundingMode.HALF_UP) :
                    actpayamt.divide(realpayamt, 10, RoundingMode.HALF_UP);
        } else {
            //非单笔直联：实付金额-手续费
            agreedrate = DIRECT_QUOTATION.equals(agreedquotation) ?
                    realpayamt.subtract(fee).divide(actpayamt, 10, RoundingMode.HALF_UP) :
                    actpayamt.divide(realpayamt.subtract(fee), 10, RoundingMode.HALF_UP);
        }
        model.setValue("agreedrate", agreedrate);
    }

    /**
     * 重新计算交易金额
     */
    private void reCalcDpAmt() {
        IDataModel model = this.getModel();
        Boolean singlestream = (Boolean) model.getValue("singlestream");
        singlestream = singlestream == null ? false : singlestream;
        //实付金额
        BigDecimal realpayamt = (BigDecimal) model.getValue("payamt");
        //交易金额
        BigDecimal newdpamt =  singlestream ? realpayamt : realpayamt.subtract((BigDecimal) model.getValue("fee"));
        // This reverses the afterCreateNewData rule: dpamt equals payamt for single stream,
        // otherwise payamt minus fee.
        model.setValue("dpamt", newdpamt);
    }

    /**
     * 获取当前付款单
     *
     */
    private DynamicObject getCurrentPayBill() {
        // The page cache keeps the bill as a Base64 string across requests, and only the first
        // call queries cas_paybill. Any new field read from payBill must also be added to the
        // select list below, because only those fields are loaded.
        String currentPayBillJson = getPageCache().get("currentPayBill");
        if (EmptyUtil.isNoEmpty(currentPayBillJson)) {
            return (DynamicObject) SerializationUtils.deSerializeFromBase64(currentPayBillJson);
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long payId = (Long) formShowParameter.getCustomParam("payId");
        QFilter[] payBillFilters = new QFilter("id", "=", payId).toArray();
        DynamicObject payBill = QueryServiceHelper.queryOne("cas_paybill", "id,payeracctbank.id,dpcurrency.id,basecurrency.id," +
                "recaccbankname,dpamt,actpayamt,singlestream,fee,agreedquotation,feeactbank.id,feecurrency.id,paydate,feepaydate", payBillFilters);
        getPageCache().put("currentPayBill", SerializationUtils.serializeToBase64(payBill));
        return payBill;
    }

}
