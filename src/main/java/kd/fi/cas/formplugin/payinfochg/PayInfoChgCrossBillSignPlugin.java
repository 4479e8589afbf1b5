/*
 * Runs the confirm operation on payment-information change bills, either from a list (the
 * billlistap control) or from a single bill form. After a successful confirm, afterDoOperation
 * loads the selected bills and drops receipt changes whose source is cas_payapplybill. It then
 * locks the remaining ids, caches the ids whose locks were granted, and starts signing through a
 * SignHandler built by createHandler. When sign() returns false the outcome is shown and the locks
 * are released at once. When it returns true the locks stay held until signCallback rebuilds the
 * handler from the cached ids, reports the result, releases the locks and refreshes the list.
 */
package kd.fi.cas.formplugin.payinfochg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.MessageTypes;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.sign.PayChgReviewExecutor;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.sign.ISignInvoker;
import kd.fi.cas.sign.SignHandler;

public class PayInfoChgCrossBillSignPlugin extends AbstractFormPlugin implements ISignInvoker {
    private static final long serialVersionUID = -3173590293011834686L;

    /**
     * Change-type value that, together with a sourcetype of cas_payapplybill, marks a bill that
     * the confirm flow skips.
     */
    private static final String RECCHG = "recchg";

    private static Log logger = LogFactory.getLog(PayInfoChgCrossBillSignPlugin.class);
    // '确认'操作标识
    public static final String OP_CONFIRM = "confirm";
    /**
     * Page cache key for the JSON list of ids whose locks were granted. The handler is rebuilt
     * from this list rather than kept in a field, so afterDoOperation must write it before
     * createHandler or signCallback reads it.
     */
    public static final String KEY_SUCCESSIDLIST = "_KEY_SUCCESSIDLIST_";

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate op = (FormOperate) args.getSource();
        // Only the confirm operation gets this batch-size option; every other operation passes
        // through untouched.
        if (PayInfoChgCrossBillSignPlugin.OP_CONFIRM.equals(op.getOperateKey())) {
            op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String opKey = afterDoOperationEventArgs.getOperateKey();
        final OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Any other operation, or a confirm that failed, ends here without locking or signing.
        if (PayInfoChgCrossBillSignPlugin.OP_CONFIRM.equals(opKey)) {
            if (!result.isSuccess()) {
                return;
            }
        } else {
            return;
        }
        // Both helpers check for a billlistap control. In a list they use the selected rows, and
        // getPayChgBillIdList throws KDBizException if no row is selected; in a form they use the
        // current bill.
        final List<Object> pkList = this.getPayChgBillIdList();
        final String entityName = this.getEntityName();
        //这里判断付款变更数据的来源，如果只存在来源付款申请单的数据，就直接返回确认成功的结果
        final AtomicBoolean needSign = new AtomicBoolean(false);
        // 需要签名、申请锁成功的单据id
        List<String> requestIds = null;
        final DynamicObject[] dataList = BusinessDataServiceHelper.load(pkList.toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        final List<DynamicObject> fillerlist = new ArrayList<DynamicObject>(dataList.length);
        boolean hasdata = false;
        boolean isPayApply = false;
        for (final DynamicObject object : dataList) {
            // A bill is skipped only when both conditions hold; a receipt change from any other
            // source, or any other change type, is kept for locking and signing.
            if (object.getString("chgtype").equals(RECCHG) && object.getString("sourcetype").equals("cas_payapplybill")) {
                isPayApply = true;
                continue;
            } else {
                fillerlist.add(object);
                hasdata = true;
            }
        }
        // Example: three selected bills that are all recchg from cas_payapplybill leave fillerlist
        // empty with isPayApply true, so success is shown without locks or signing. A mix of
        // skipped and kept bills goes on with the kept ones only.
        if(!hasdata && isPayApply) {
            this.getView().showSuccessNotification(ResManager.loadKDString("确认成功。", "PayInfoChgCrossBillSignPlugin_2", "fi-cas-formplugin"));
            return;
        }
        final List<OperateErrorInfo> errors = new ArrayList<OperateErrorInfo>();
        // 对待操作的ID进行加锁
        final List<String> idList = fillerlist
                .stream()
                .map(DataEntityBase::getPkValue)
                .map(String::valueOf)
                .collect(Collectors.toList());

        // Locks are requested under the confirm operation key for the kept ids only. The returned
        // id-to-Boolean map is turned into the id list that is cached and later released.
        final Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, entityName,
                PayInfoChgCrossBillSignPlugin.OP_CONFIRM);
        try {

            requestIds = MutexServiceHelper.getRequestResultList(dataList, errors, request);
            // The ids must be in the page cache before createHandler runs, because it takes no id
            // parameter and reads this key instead.
            this.getPageCache().put(PayInfoChgCrossBillSignPlugin.KEY_SUCCESSIDLIST,
                    SerializationUtils.toJsonString(requestIds));
            final SignHandler handler = this.createHandler(true);
            // needSign records the result of sign() so the finally block knows whether to release
            // the locks now or leave them for signCallback.
            needSign.set(handler.sign());
            final String lockMessage = errors.stream()
                    .map(OperateErrorInfo::getMessage)
                    .collect(Collectors.joining("\n"));
            if (!needSign.get()) {
                String errorMessage = handler.getErrorMessage();
                if (!lockMessage.isEmpty()) {
                    errorMessage = (errorMessage == null || errorMessage.isEmpty())
                            ? lockMessage : errorMessage + "\n" + lockMessage;
                }
                if (errorMessage != null && errorMessage.length() > 0) {
                    // With several bills selected, the handler's error text is shown as the detail
                    // of a partial-success message; with one bill it is shown as an error
                    // notification.
                    if (this.getPayChgBillIdList().size() > 1) {
                        this.getView().showMessage(
                                ResManager.loadKDString("确认成功, 但有部分错误消息需要确认",
                                        "PayInfoChgCrossBillSignPlugin_1", "fi-cas-formplugin", new Object[0]),
                                errorMessage, MessageTypes.Default);
                    } else {
                        this.getView().showErrorNotification(errorMessage);
                    }
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("确认成功。", "PayInfoChgCrossBillSignPlugin_2", "fi-cas-formplugin"));
                }
            } else if (!lockMessage.isEmpty()) {
                this.getView().showErrorNotification(lockMessage);
            }
        } catch (final Exception e) {
            // IllegalArgumentException is how createHandler rejects mixed source types, and it is
            // shown to the user. Any other exception is rethrown after the finally block has
            // released the locks. Resetting needSign makes the release happen even if sign() had
            // already returned true.
            needSign.set(false);
            if (e instanceof IllegalArgumentException) {
                this.getView().showErrorNotification(e.getMessage());
            } else {
                throw e;
            }
        } finally {
            // Locks stay held only when sign() returned true and nothing threw afterwards;
            // signCallback then owns their release.
            if (!needSign.get()) {
                MutexServiceHelper.batchRelease(requestIds, entityName, PayInfoChgCrossBillSignPlugin.OP_CONFIRM);
            }
        }
    }

    /**
     * create SignHandler, select PayBill by id
     */
    public SignHandler createHandler(final boolean isInit) {
        // isInit is true when called from afterDoOperation and false from signCallback. Each
        // cached id is turned into a string and then parsed as a long, so the cached list must
        // hold only numeric ids.
        final String entityName = this.getEntityName();
        final String successIdList = this.getPageCache().get(PayInfoChgCrossBillSignPlugin.KEY_SUCCESSIDLIST);
        final List<Object> pkIdList = (List<Object>) SerializationUtils.fromJsonString(successIdList, List.class);
        final DynamicObject[] payBillArr = BusinessDataServiceHelper.load(
                pkIdList.stream()
                        .map(Object::toString)
                        .map(Long::parseLong)
                        .toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        // Bills are grouped by sourcetype. Because more than one group is rejected below, the
        // handler gets one PayChgReviewExecutor for the cached bills, or none when the cached list
        // is empty.
        final Map<String, List<DynamicObject>> result = new HashMap<String, List<DynamicObject>>(0);
        for (final DynamicObject tpayBillArr : payBillArr) {
            final String sourceType = tpayBillArr.getString("sourcetype");
            List<DynamicObject> tList;
            if (null != result.get(sourceType)) {
                tList = result.get(sourceType);
            } else {
                tList = new ArrayList<DynamicObject>();
            }
            tList.add(tpayBillArr);
            result.put(sourceType, tList);
        }
        // Example: two bills with sourcetype A and one with B give two keys, so the exception is
        // thrown; three bills all with A give one key and one executor.
        if (result.size() > 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("请选择相同源单类型的数据进行变更确认。","PayInfoChgCrossBillSignPlugin_3",
                    "fi-cas-formplugin", new Object[0]));
        }
        final List<PayChgReviewExecutor> tPayChgReviewExecutorList = new ArrayList<PayChgReviewExecutor>(10);
        for (final Map.Entry<String, List<DynamicObject>> entry : result.entrySet()) {
            tPayChgReviewExecutorList.add(new PayChgReviewExecutor(entry.getValue(), entry.getKey()));
        }
        return new SignHandler(this.getView(), this, isInit,
                tPayChgReviewExecutorList.toArray(new PayChgReviewExecutor[tPayChgReviewExecutorList.size()]));
    }

    /**
     * Called with the sign result. It reports messages the same way afterDoOperation does, but it
     * catches every exception: each is logged, then a KDException is shown by its message and any
     * other by its stack-trace text.
     */
    public void signCallback(final SignCallbackEvent evt) {
        try {
            final SignHandler handler = this.createHandler(false);
            handler.signCallback(evt);
            final String errorMessage = handler.getErrorMessage();
            if (errorMessage != null && errorMessage.length() > 0) {
                if (this.getPayChgBillIdList().size() > 1) {
                    this.getView().showMessage(
                            ResManager.loadKDString("确认成功， 但有部分错误消息需要确认：%s。",
                                    "PayInfoChgCrossBillSignPlugin_1_1", "fi-cas-formplugin", new Object[0]),
                            errorMessage, MessageTypes.Default);
                } else {
                    this.getView().showErrorNotification(errorMessage);
                }
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("确认成功。", "PayInfoChgCrossBillSignPlugin_2", "fi-cas-formplugin"));
            }
        } catch (final Exception e) {
            PayInfoChgCrossBillSignPlugin.logger.error(e);
            String message;
            if (e instanceof KDException) {
                message = e.getMessage();
            } else {
                message = ExceptionUtils.getExceptionStackTraceMessage(e);
            }
            this.getView().showErrorNotification(message);
        } finally {
            // 操作结束，释放锁定数据
            final String successIdList = this.getPageCache().get(PayInfoChgCrossBillSignPlugin.KEY_SUCCESSIDLIST);
            // The finally block always releases the locks for the cached ids and refreshes the
            // list, whatever the outcome, which closes the locks that afterDoOperation left held.
            final List<String> requestIds = (List<String>) SerializationUtils.fromJsonString(successIdList, List.class);
            MutexServiceHelper.batchRelease(requestIds, this.getEntityName(),
                    PayInfoChgCrossBillSignPlugin.OP_CONFIRM);
            this.doRefresh(this.getEntityName());
        }

    }

    /**
     * 获取单据主键ID列表
     */
    private List<Object> getPayChgBillIdList() {
        // Called twice in afterDoOperation and once in signCallback, and each call reads the
        // current selection again.
        final List<Object> pkList = new ArrayList<Object>();
        final BillList billList = this.getControl("billlistap");
        if (billList != null) {
            final ListSelectedRowCollection selectRows = billList.getSelectedRows();
            if (selectRows.size() == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择要确认的数据。", "PayInfoChgCrossBillSignPlugin_0",
                                "fi-cas-formplugin"));
            }
            final Object[] pkArr = selectRows.getPrimaryKeyValues();
            pkList.addAll(Arrays.asList(pkArr));
        } else {
            final DynamicObject dataEntity = this.getModel().getDataEntity();
            final Object id = dataEntity.getPkValue();
            pkList.add(id);
        }
        return pkList;
    }

    /**
     * 获取单据实体ID
     */
    private String getEntityName() {
        String entityName;
        final BillList billList = this.getControl("billlistap");
        if (billList != null) {
            entityName = billList.getEntityType().getName();
        } else {
            final DynamicObject dataEntity = this.getModel().getDataEntity();
            entityName = dataEntity.getDataEntityType().getName();
        }
        return entityName;
    }

    /**
     * 刷新单据列表数据
     */
    private void doRefresh(final String entityName) {
        // A single-bill form has no list control, so nothing is refreshed there.
        final BillList billList = this.getControl("billlistap");
        if (billList != null) {
            billList.refresh();
        }
    }
}
