package kd.fi.cas.formplugin.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.paywarning.RecWarningHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Base of the receipt and payment bill edit plug-ins. Besides the field readers of
 * {@link BillEditPlugin} it knows where a bill came from (pushed from a source bill or entered by
 * hand), writes defaults only into empty fields, keeps the opening organisation in step with the
 * bill's own account and narrows the settlement-type picker to what the bill's account allows.
 * Subclasses name their account fields through {@link #recPayAccount()} and
 * {@link #getControlBankAcctForSettleType()}.
 */
public class CasBillEdit extends BillEditPlugin {

    /** Match flags of a bill already matched, fully ("1") or in part ("2"), with bank details. */
    protected static final Set<String> HAD_MATCH_FLAGS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("1", "2")));

    /**
     * Source bill types whose bills are matched with their transaction detail when they are
     * generated, so their match state is no news to the user.
     */
    protected static final Set<String> EXCLUDE_SOURCE_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("bei_transdetail", "bei_transdetail_cas", "cas_claimcenterbill")));

    /** Custom parameter the host sets on a bill opened from a push (conversion). */
    private static final String BOTP_TAG = "botptag_of_datasource";

    /**
     * Submits the bill once the user has confirmed the possible duplicate receipts listed before
     * submitting (the warning list returns true when none is left pending).
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (RecWarningHelper.CALLBACK_REC_WARN.equals(e.getActionId()) && Boolean.TRUE.equals(e.getReturnData())) {
            getView().invokeOperation("submit");
        }
    }

    /** The field holding the bill's own bank account (the receiving or the paying account). */
    protected String recPayAccount() {
        return "payeracctbank";
    }

    /** The bank account field whose settlement types limit the settlement-type picker. */
    protected String getControlBankAcctForSettleType() {
        return "payeracctbank";
    }

    /** Whether the bill was generated from a source bill (it names a source bill type). */
    protected boolean isBotpCreate() {
        return EmptyUtil.isNoEmpty(getModel().getValue("sourcebilltype"));
    }

    /** Whether the bill is a new bill just built by a push and not saved yet. */
    protected boolean isBotpNew() {
        Object tag = getView().getFormShowParameter().getCustomParam(BOTP_TAG);
        boolean pushed = "true".equals(String.valueOf(tag)) || isBotpCreate();
        return pushed && OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())
                && EmptyUtil.isEmpty(getModel().getDataEntity().getPkValue());
    }

    /** A header amount; an empty field gives zero. */
    protected BigDecimal getBigDecimal(String key) {
        return toDecimal(getModel().getValue(key));
    }

    /** An amount of an entry row; an empty field gives zero. */
    protected BigDecimal getBigDecimal(String key, int row) {
        return toDecimal(getModel().getValue(key, row));
    }

    /** Sets a header field only when it is still empty. */
    protected void setValueIfAbsent(String key, Object value) {
        if (isAbsent(getModel().getValue(key))) {
            setValue(key, value);
        }
    }

    /** Sets a field of an entry row only when it is still empty. */
    protected void setValueIfAbsent(String key, Object value, int row) {
        if (isAbsent(getModel().getValue(key, row))) {
            setValue(key, value, row);
        }
    }

    /**
     * Sets the opening organisation from the account the bill settles through: the cash account
     * for a cash settlement, otherwise the bank account of {@link #recPayAccount()}. Without an
     * account the opening organisation is cleared.
     */
    protected void setOpenOrg() {
        DynamicObject settleType = getDynamicObject("settletype");
        boolean cash = settleType != null
                && SettleMentTypeEnum.MONEY.getValue().equals(settleType.getString("settlementtype"));
        DynamicObject account = null;
        if (cash && getModel().getDataEntity().containsProperty("accountcash")) {
            account = getDynamicObject("accountcash");
        }
        if (account == null) {
            account = getDynamicObject(recPayAccount());
        }
        setValue("openorg", account == null ? null : account.getDynamicObject("openorg"));
    }

    /**
     * Limits the settlement-type picker to types other than virtual settlement and, when the
     * account of {@link #getControlBankAcctForSettleType()} lists settlement types, to those.
     */
    protected void setSettlementTypeFilter() {
        BasedataEdit settleTypeEdit = getControl("settletype");
        settleTypeEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            QFilter filter = new QFilter("settlementtype", "!=", SettleMentTypeEnum.VIRTUAL.getValue());
            DynamicObject account = getDynamicObject(getControlBankAcctForSettleType());
            if (account != null && account.containsProperty("settlementtype")) {
                List<Long> ids = OrgHelper.getIdList(account.getDynamicObjectCollection("settlementtype"));
                if (!ids.isEmpty()) {
                    filter.and(new QFilter("id", "in", ids));
                }
            }
            showParameter.getListFilterParameter().getQFilters().add(filter);
        });
    }

    /** Limits the settlement-type picker to virtual settlement types. */
    protected void setVirtualSettlementTypeFilter() {
        BasedataEdit settleTypeEdit = getControl("settletype");
        settleTypeEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("settlementtype", "=", SettleMentTypeEnum.VIRTUAL.getValue()));
        });
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static boolean isAbsent(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        return value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty();
    }
}
