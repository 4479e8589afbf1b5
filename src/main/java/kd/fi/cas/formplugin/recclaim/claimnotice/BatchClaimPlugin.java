/*
 * Drives the receipt and payment batch-claim forms, which claim many claim notices at once. When
 * the form binds, it reads the notice ids passed in the custom parameters. For each notice it
 * either reuses the newest saved claim bill that the current user created, or pushes a new claim
 * bill from the notice. The bills are serialized into the page cache and laid out as rows of the
 * "cas_claim" grid. Pop-up info forms and field events then edit those rows. btnok copies the rows
 * back onto the bills and saves them in one new transaction, and btnsubmit submits the saved bills
 * and removes the rows that succeeded.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.formplugin.helper.PluginHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.sdk.fi.cas.extpoint.claimbill.IBatchClaimBillInterface;

/**
 * Serves both batch forms. Each handler picks receipt or payment behaviour at run time by
 * comparing the model's entity name with "cas_batchpayclaim" or "cas_batchclaim". Payment bills
 * keep their detail in "payentity" and receipt bills in "entryentity".
 */
public class BatchClaimPlugin extends AbstractFormPlugin implements HyperLinkClickListener  {
	
	/**
	 * Written only when the save transaction started by btnok fails, just before the error is
	 * rethrown to the user.
	 */
	private static final Log logger = LogFactory.getLog(BatchClaimPlugin.class);
	
	/**
	 * 款项认领接口(对应SDK的接口类)
	 */
	private static final String SDK_CLAIMBILL_EXT = IBatchClaimBillInterface.class.getName() + '.' + "setClaimBillExt";
	
	/**
	 * 异常信息
	 */
	private StringBuilder errorMessage = new StringBuilder();
	
    /**
     * 支持关联销售合同的核心单据类型
     */
	private final Set<String> SAL_BILL_TYPES = new HashSet<String>() {{
		// Sales orders and sales contracts are the only core bill types for which setConBillInfo
		// fills the contract link fields. For every other type those fields are cleared.
		add(ClaimCoreBillTypeEnum.SALORDER.getValue());
		add(ClaimCoreBillTypeEnum.SALCONTRACT.getValue());
	}};

	/**
	 * Registers the clickable text fields of the grid. The first six keys are receipt fields and
	 * route to showRecInfo; the last four are payment fields and route to showPayInfo. Both routes
	 * go through click.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// The receipt-side keys all fall to the final else branch of click, so each one opens the
		// same cas_batchclaim_info dialog.
		this.addClickListeners(new String[]{"recpaytypestr"});
		this.addClickListeners(new String[]{"paymenttypestr"});
		this.addClickListeners(new String[]{"payer"});
		this.addClickListeners(new String[]{"settleorgstr"});
		this.addClickListeners(new String[]{"corebilltypestr"});
		this.addClickListeners(new String[]{"corebillno"});
		this.addClickListeners(new String[]{"paysettleorgstr"});
		this.addClickListeners(new String[]{"paytypestr"});
		this.addClickListeners(new String[]{"recviewpayee"});
		this.addClickListeners(new String[]{"payeetypestr"});
	}
	
	/**
	 * Besides the two buttons, it attaches this plugin as hyperlink listener of the grid so
	 * hyperLinkClick receives clicks on the claimno column.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// btnok saves the bills behind the rows and btnsubmit submits them. Both are handled in
		// click, and btnsubmit stays hidden until showResult reports a fully successful run.
		this.addClickListeners(new String[]{"btnok"});
		this.addClickListeners(new String[]{"btnsubmit"});
		EntryGrid billList = (EntryGrid)this.getControl("cas_claim");
		billList.addHyperClickListener(this);
	}
	
	/**
	 * Runs the UI follow-up of two toolbar operations after the platform has executed them.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		// batchinput opens the cas_batchclaim_input dialog, but only when exactly one grid row is
		// selected.
		if ("batchinput".equals(opKey)) {
            doBatchInput();
        } else if ("recinfobatchedit".equals(opKey) ) {
        	// By this point beforeDoOperation has already cancelled the operation if no row was
        	// selected, so showRecInfo always sees at least one selected row.
        	showRecInfo();
        }
	}

	/**
	 * Guards the batch-edit operation before it runs.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String operateKey = op.getOperateKey();
		// Cancelling here stops afterDoOperation from opening the receipt dialog with nothing to
		// edit.
		if ("recinfobatchedit".equals(operateKey))  {  // 批量编辑
            EntryGrid entryGrid = (EntryGrid) this.getControl("cas_claim");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length <= 0) {  // 请选择要执行的数据
            	this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExportExcelErrorCode_1", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
	}
	
	/**
	 * Routes clicks in three ways. The six receipt field keys open the receipt dialog, the four
	 * payment field keys open the payment dialog, and the two buttons save or submit.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		// The negated test is true for every key except the six receipt fields. Those fields skip
		// the inner chain and reach showRecInfo in the last else branch.
		if (!"recpaytypestr".equals(key) && !"paymenttypestr".equals(key) && !"payer".equals(key) && !"settleorgstr".equals(key)
				&& !"corebilltypestr".equals(key) && !"corebillno".equals(key)) {
			if ("paysettleorgstr".equals(key) || "paytypestr".equals(key) || "recviewpayee".equals(key) || "payeetypestr".equals(key)) {
				this.showPayInfo();
			} else if ("btnok".equals(key)) {
				// With no grid rows there is nothing to copy, so no query or save runs.
				DynamicObjectCollection casClaimCol = this.getModel().getEntryEntity("cas_claim");
	            if (CasHelper.isEmpty(casClaimCol))
	                return;
		        // The opening form passes a "claimannounceid" list here. Without custom parameters
		        // the button does nothing.
		        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams(); // 款项认领通知单前台传到后台参数
		        if (params != null && params.size() > 0) {
		        	// These are the same notice ids that beforeBindData used to build the rows.
		        	List<Object> clAnId = (List<Object>)params.get("claimannounceid");//款项认领通知单id
		        	
		        	// Reloads the notices only to get their bill numbers. A notice is processed
		        	// only when its number appears as the claimno of some grid row.
		        	DynamicObjectCollection claimAnnounces = QueryServiceHelper.query("cas_claimannounce", "id,billno", 
		        																							new QFilter[] {new QFilter("id", "in", clAnId)});
		        	
		        	// Row claimno values hold the notice numbers. A notice whose rows were all
		        	// deleted from the grid is skipped.
		        	Set<String> claimnos = casClaimCol.stream().map(v -> v.getString("claimno")).collect(Collectors.toSet());
		        	
		        	// 获取传过来的款项认领通知单下的认领单最新创建时间id
		        	List<Object> claimBillListId = new ArrayList<>(10);
		        	// Collects the numbers of notices that already have a saved claim bill. Pushed
		        	// copies of those notices are then dropped from the cache list, so only the
		        	// saved bill is written back.
		        	Set<String> hasPushClaimNoticeNoSet = new HashSet<>(16);
		        	
		        	// Holds the claim bills' own numbers as shown in the billno column. A cached
		        	// bill whose billno is not among them no longer has a row and is discarded.
		        	Set<String> claimNoSet = casClaimCol.stream().map(claim -> claim.getString("billno")).collect(Collectors.toSet());
		            for (DynamicObject claimAnnounce : claimAnnounces) {
		            	String billNo = claimAnnounce.getString("billno");
		            	if(claimnos.contains(billNo)) {
		            		
		            		QFilter qFilter = new QFilter("claimno", "=", billNo);
		            		QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
		            		QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
		            		QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
		            		// Finds the candidate bills for this notice. They must have the notice
		            		// number as claimno, be in saved status, be of claim type CLAIM and
		            		// have been created by the logged-in user.
		            		DynamicObjectCollection claimblls = QueryServiceHelper.query("cas_claimbill", "id,createtime", new QFilter[] {qFilter,billstatusQf,creatorQf,claimtypeQf});
		            		if (EmptyUtil.isNoEmpty(claimblls)) {
		            			// 获取该认领单最新创建
		                        Object recentDateId = null;
		                        Date recentDate = null;
		                        // Keeps one id per notice, that of the newest createtime seen so
		                        // far. Any row whose createtime is after the kept time replaces
		                        // both the time and the id, and rows with an equal time never
		                        // replace it.
		                        for (DynamicObject claimbill : claimblls) {
		                            Date createtime = claimbill.getDate("createtime");
		                            if (recentDate == null) {
		                                recentDate = createtime;
		                                recentDateId = claimbill.getLong("id");
		                            }
		                            if (createtime.compareTo(recentDate) > 0) {
		                                recentDate = createtime;
		                                recentDateId = claimbill.getLong("id");
		                            }
		                        }
		                        // This notice now has a saved bill, and that bill will be updated
		                        // through the "save" operation.
		                        claimBillListId.add(recentDateId);
		                        hasPushClaimNoticeNoSet.add(billNo);
		            		}
		            	}
		            }			        
			        // An empty array, rather than null, lets getOperationResult and executeOperate
			        // run even when no saved bill was found.
			        DynamicObject[] claimBills = new DynamicObject[0];
			        if (claimBillListId.size() >= 1) {
			            claimBills = BusinessDataServiceHelper.load(claimBillListId.toArray(), EntityMetadataCache.getDataEntityType("cas_claimbill"));
			        }
			        
					// Serialized list written by beforeBindData. It holds both the loaded saved
					// bills and the freshly pushed ones, and it exists only for the life of this
					// page.
					String claimBillListString = this.getPageCache().get("claimBillList");
					List<DynamicObject> claimBillList = new ArrayList<>(10);	
					if (EmptyUtil.isNoEmpty(claimBillListString)) { // 把本地的缓存中的认领单拿出来
						List<String> serializeDtObjList = SerializationUtils.fromJsonStringToList(claimBillListString, String.class);
			            if (EmptyUtil.isNoEmpty(serializeDtObjList)) {
			                // The JSON holds one serialized string per bill, and these are rebuilt
			                // against the cas_claimbill entity type.
			                DynamicObject[] claims = SerializeHelper.deSerializerFromString(MetadataServiceHelper.getDataEntityType("cas_claimbill"), serializeDtObjList.toArray(new String[0]));
			                if (EmptyUtil.isNoEmpty(claims)) {
			                	claimBillList = Arrays.stream(claims).collect(Collectors.toList()); 
			                } 
			                // 去掉已有保存态认领单的通知单对应的缓存认领单,也去掉不在表体里面的认领单
							claimBillList.removeIf(bill -> hasPushClaimNoticeNoSet.contains(bill.getString("claimno")));
							claimBillList.removeIf(bill -> !claimNoSet.contains(bill.getString("billno")));
			            }
					}
					// Both operations run in one new transaction. Any exception marks it for
					// rollback, so neither set of bills stays half-written. The error is then
					// rethrown as KDBizException carrying only the original message.
					TXHandle tx = TX.requiresNew();
					try {
						// Saved bills go through the "save" operation, and the cached pushed bills
						// go through the separate "nogencodesave" operation key. Both results are
						// reported together.
						OperationResult result = getOperationResult(claimBills, "save");//已保存的认领单认领确认
						//下推的认领单保存
						OperationResult resultPush = getOperationResult(claimBillList.toArray(new DynamicObject[0]), "nogencodesave");
						// On full success this reveals btnsubmit. Otherwise it opens the operation
						// result form.
						showResult(result, resultPush, "save");
					} catch (Exception e1) {
						tx.markRollback();
						logger.error("批量认领失败",e1);
						throw new KDBizException(e1.getMessage());

					} finally {
						// The finally block always closes the handle, whether the transaction
						// committed or was marked for rollback.
						if (tx != null) {
							tx.close();
						}
					} 
	                }
	            
	        } else if ("btnsubmit".equals(key)) {
				// Follows the same notice-to-bill lookup as btnok, but skips the page cache. Only
				// bills already saved by this user for the remaining rows are submitted.
				DynamicObjectCollection casClaimCol = this.getModel().getEntryEntity("cas_claim");
	            if (CasHelper.isEmpty(casClaimCol))
	                return;
		        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams(); // 款项认领通知单前台传到后台参数
		        if (params != null && params.size() > 0) {
		        	List<Object> clAnId = (List<Object>)params.get("claimannounceid");//款项认领通知单id
		        	
		        	DynamicObjectCollection claimAnnounces = QueryServiceHelper.query("cas_claimannounce", "id,billno", 
		        																							new QFilter[] {new QFilter("id", "in", clAnId)});
		        	
		        	Set<String> claimnos = casClaimCol.stream().map(v -> v.getString("claimno")).collect(Collectors.toSet());
		        	
		        	// 获取传过来的款项认领通知单下的认领单最新创建时间id
		        	List<Object> claimBillListId = new ArrayList<>(10);
		        	// Uses the same selection rule as btnok: per notice, the saved CLAIM bill
		        	// created by this user is picked as the one with the newest createtime.
		        	for (DynamicObject claimAnnounce : claimAnnounces) {
		            	String billNo = claimAnnounce.getString("billno");
		            	if(claimnos.contains(billNo)) {
		            		
		            		QFilter qFilter = new QFilter("claimno", "=", billNo);
		            		QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
		            		QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
		            		QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
		            		DynamicObjectCollection claimblls = QueryServiceHelper.query("cas_claimbill", "id,createtime", new QFilter[] {qFilter,billstatusQf,creatorQf,claimtypeQf});
		            		if (EmptyUtil.isNoEmpty(claimblls)) {
		            			// 获取该认领单最新创建
		                        Object recentDateId = null;
		                        Date recentDate = null;
		                        for (DynamicObject claimbill : claimblls) {
		                            Date createtime = claimbill.getDate("createtime");
		                            if (recentDate == null) {
		                                recentDate = createtime;
		                                recentDateId = claimbill.getLong("id");
		                            }
		                            if (createtime.compareTo(recentDate) > 0) {
		                                recentDate = createtime;
		                                recentDateId = claimbill.getLong("id");
		                            }
		                        }
		                        claimBillListId.add(recentDateId);
		            		}
		            	}
		            }	
			        DynamicObject[] claimBills = new DynamicObject[0];
			        if (claimBillListId.size() >= 1) {
			            claimBills = BusinessDataServiceHelper.load(claimBillListId.toArray(), EntityMetadataCache.getDataEntityType("cas_claimbill"));
			        }
			        
					// Both results start empty. showResult then sees an error-free, id-free push
					// result and judges success from the submit result.
					OperationResult result = new OperationResult();
					OperationResult resultPush = new OperationResult();					
			        TXHandle tx = TX.requiresNew();
					try {
						// Passing "submit" makes getOperationResult also set the fromBatchClaim
						// option variable.
						result = getOperationResult(claimBills, "submit");//提交认领单
						showResult(result, resultPush, "submit");
					} catch (Exception e1) {
						tx.markRollback();
						throw new KDBizException(e1.getMessage());
					} finally {
						if (tx != null) {
							tx.close();
						}
					} 
                   
				// Runs after the transaction closes. It reads the claimno of every bill submitted
				// successfully, so the matching notice rows can be taken out of the grid.
				List<Object> successPkIds = result.getSuccessPkIds();
				DynamicObjectCollection cas_claimbills = QueryServiceHelper.query("cas_claimbill", "claimno", new QFilter[] {new QFilter("id", "in", successPkIds)});
                Set<String> successBillNo = cas_claimbills.stream().map(o -> o.getString("claimno")).collect(Collectors.toSet());
                // Walks the grid backwards so deleting row i never shifts a row not yet visited.
                // For example, with rows 0–3 and matches at 1 and 3, row 3 is removed first and
                // then row 1.
                for(int i = casClaimCol.size()-1;i>=0;i--) {
                	if(successBillNo.contains(casClaimCol.get(i).getString("claimno"))) {
                		this.getModel().deleteEntryRow("cas_claim",i);
                	}
                }
	                }
	            
			}
		} else {
			// Reached only for the six receipt display fields.
			this.showRecInfo();
		}

	}

	/**
	 * Merges the two operation results into one outcome. Every error or validation message from
	 * both is appended, one per line, to the shared errorMessage builder before the outcome is
	 * chosen.
	 */
	private void showResult(OperationResult result, OperationResult resultPush, String option) {
        List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
        ValidateResultCollection validateResult = result.getValidateResult();
        List<IOperateInfo> errorInfosPush = resultPush.getAllErrorOrValidateInfo();
        ValidateResultCollection validateResultPush = resultPush.getValidateResult();
        for (IOperateInfo errorInfo : errorInfos) {
            this.errorMessage = this.errorMessage.append(errorInfo.getMessage()).append('\n');
        }
        for (IOperateInfo errorInfo : errorInfosPush) {
            this.errorMessage = this.errorMessage.append(errorInfo.getMessage()).append('\n');
        }
        // Success needs both results to succeed. An empty OperationResult, as passed by btnsubmit
        // for the push side, counts toward this.
        if (result != null && result.isSuccess() && resultPush != null && resultPush.isSuccess()) {
            // 批量认领成功 显示提交按钮
        	this.getView().setVisible(Boolean.TRUE, new String[]{"btnsubmit"});
            if ("submit".equals(option)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BatchClaimPlugin_3", "fi-cas-formplugin",
                        new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("认领成功", "BatchClaimPlugin_2", "fi-cas-formplugin",
                        new Object[0]));
            }
        } else {
            // Any failure opens the platform's floating "bos_operationresult" form, titled 确认操作.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_operationresult");
            parameter.setCaption(ResManager.loadKDString("确认操作", "BatchClaimPlugin_0", "fi-cas-formplugin",
                    new Object[0]));
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            if (errorInfos.size() > 0 || errorInfosPush.size() > 0) {
                // The total is the success ids of both results plus the validation error counts of
                // both. For example, 3 successes and 1+0 errors give a total of 4, with 3
                // succeeded and 1 failed.
                int size = result.getSuccessPkIds().size() + resultPush.getSuccessPkIds().size() + validateResult.errorSize() + validateResultPush.errorSize();
                parameter.setCustomParam("title", String.format(ResManager.loadKDString("共%1$s条单据，认领成功%2$s张，失败%3$s张。", "BatchClaimPlugin_1", 
                	"fi-cas-formplugin", new Object[0]), size, result.getSuccessPkIds().size() + resultPush.getSuccessPkIds().size(), validateResult.errorSize() + validateResultPush.errorSize()));
                // The whole accumulated errorMessage builder is passed as the detail text.
                parameter.setCustomParam("errorMsg", errorMessage);
            }
            StringBuilder message = new StringBuilder();
            // When a result has neither errors nor successes, its overall message is the only
            // explanation available, so it is used as detail.
            if (errorInfos.size() == 0 && result.getSuccessPkIds().size() == 0) {
                message.append(result.getMessage());
            }
            if (errorInfosPush.size() == 0 && resultPush.getSuccessPkIds().size() == 0) {
                // If the save result already produced a message, the push message is appended to
                // it and the combined text replaces errorMessage. Otherwise the push message is
                // used alone, and only when it is not empty.
                if (message.length() > 0) {
                    message.append(resultPush.getMessage());
                    parameter.setCustomParam("errorMsg", message);
                } else {
                    if (CasHelper.isNotEmpty(resultPush.getMessage()) && resultPush.getMessage().length() > 0) {
                        parameter.setCustomParam("errorMsg", resultPush.getMessage());
                    }
                }
            }
            this.getView().showForm(parameter);
        }

    }
	
	/**
	 * 将表体数据回写到认领单并执行操作
	 */
	private OperationResult getOperationResult(DynamicObject[] claimBills, String optionStr) {
        // Field keys of the batch-claim entity itself. They drive the prefix-based copy of
        // customer-defined fields below.
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
        Set<String> entryPropertyAll = allFields.keySet(); // 批量认领实体所有字段
        // For each bill, every grid row is scanned and only rows whose claimno equals the bill's
        // claimno are copied. If several rows share a claimno, the last one scanned leaves its
        // values.
        for (DynamicObject claimBill : claimBills) {
        	String billNo = claimBill.getString("claimno");    	// 表头claimno字段对应款项认领通知单的编号字段
            DynamicObjectCollection casClaimCol = this.getModel().getEntryEntity("cas_claim");	       	
            // Every written bill goes back to claim status WAIT before the operation runs.
            claimBill.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
            if ("cas_batchpayclaim".equals(this.getModel().getDataEntityType().getName())) {
				// Only the first payment entry row receives the row's detail values, so each bill
				// needs at least one payentity row.
				DynamicObject entryDt = claimBill.getDynamicObjectCollection("payentity").get(0);	// cas_claimbill：payentity(付款表体)
                for (DynamicObject casClaim: casClaimCol) {			// 遍历cas_claim 
                    String billNoPage = casClaim.getString("claimno");
                    String payeeType = casClaim.getString("payeetype");
                    Object payeeid = casClaim.get("recbasepayee");
                    if (CasHelper.isNotEmpty(billNo) && billNo.equals(billNoPage)) {
                    	claimBill.set("bizdate", casClaim.get("bizdate"));
                        claimBill.set("paytype", casClaim.get("paytype"));
                        claimBill.set("payeetype", casClaim.get("payeetype"));
                        claimBill.set("recbasetype", casClaim.get("recbasetype"));
                        claimBill.set("recbasepayee", casClaim.get("recbasepayee"));
                        
                        // Three exclusive payee cases, all needing a non-empty payee type. A
                        // non-"other" type with a base payee takes the base payee's name. A
                        // non-"other" type without one takes the row's recpayee. "other" takes the
                        // free-text recviewpayee. An empty type leaves recpayee untouched.
                        if (EmptyUtil.isNotEmpty(payeeType) && !StringUtils.equals(payeeType, "other") && CasHelper.isNotEmpty(payeeid)) {
                        	claimBill.set("recpayee", casClaim.getDynamicObject("recbasepayee").getString("name"));
                        }
                        
                        if (EmptyUtil.isNotEmpty(payeeType) && !StringUtils.equals(payeeType, "other") && CasHelper.isEmpty(payeeid)) {
                        	claimBill.set("recpayee", casClaim.get("recpayee"));
                        }
                        
                        if (EmptyUtil.isNotEmpty(payeeType) && StringUtils.equals(payeeType, "other")) {
                        	claimBill.set("recpayee", casClaim.getString("recviewpayee"));
                        }
                        
                        claimBill.set("claimamount", casClaim.get("claimamount"));
                        claimBill.set("recviewpayee", casClaim.get("recviewpayee"));
                        // The row stores settlement org, material and the rest without a prefix,
                        // and they are renamed to the payment entry's "e_…" fields here.
                        entryDt.set("e_paysettleorg", casClaim.get("settleorg"));
                        entryDt.set("e_paymaterial", casClaim.get("material"));
                        entryDt.set("e_expenseitem", casClaim.get("expenseitem"));
                        entryDt.set("e_payableamt", casClaim.get("payableamt"));
                        entryDt.set("e_paydiscountamt", casClaim.get("paydiscountamt"));
                        entryDt.set("e_payactamt", casClaim.get("payactamt"));
                        entryDt.set("project", casClaim.get("project"));
                        entryDt.set("e_payfundflowitem", casClaim.get("fundflowitem"));
                        entryDt.set("e_contractnumber", casClaim.get("contractnumber"));
                        entryDt.set("e_payremark", casClaim.get("remark"));
                        entryDt.set("e_paymenttype", casClaim.get("paytype"));
                        entryDt.set("pcostcenter", casClaim.get("pcostcenter"));
                        entryDt.set("pproductline", casClaim.get("pproductline"));
                        
                        // Customer-defined fields are matched by name. A key containing
                        // "customer_" or "cus_", but not "entry_customer_" or "ecus_", goes to the
                        // bill header, either under the same name or under the part after the
                        // prefix. For example, "customer_abc" becomes "abc" when the header lacks
                        // "customer_abc".
                        for (String entryProperty : entryPropertyAll) {
                            // The entry prefixes are tested first because "entry_customer_"
                            // contains "customer_" and "ecus_" contains "cus_". Without this
                            // order, entry fields would be taken for header fields.
                            if (!entryProperty.contains("entry_customer_") && !entryProperty.contains("ecus_")) {
                                if (entryProperty.contains("customer_") || entryProperty.contains("cus_")) {
                                    if (claimBill.containsProperty(entryProperty)) {
                                        claimBill.set(entryProperty, casClaim.get(entryProperty));
                                    } else {
                                        String claimBillPropertyName = entryProperty.contains("customer_") ?
                                                entryProperty.substring(entryProperty.indexOf("customer_") + "customer_".length()) :
                                                entryProperty.substring(entryProperty.indexOf("cus_") + "cus_".length());
                                        if (claimBill.containsProperty(claimBillPropertyName)) {
                                            claimBill.set(claimBillPropertyName, casClaim.get(entryProperty));
                                        }
                                    }
                                }
                            } else {
                                // Entry-level custom fields go to the first entry row in the same
                                // way. For example, "ecus_x" is written as "x" when the row has no
                                // "ecus_x" property. A name found in neither form is skipped.
                                if (entryDt.containsProperty(entryProperty)) {
                                    entryDt.set(entryProperty, casClaim.get(entryProperty));
                                } else {
                                    String entryPropertyName = entryProperty.contains("entry_customer_") ?
                                            entryProperty.substring(entryProperty.indexOf("entry_customer_") + "entry_customer_".length()) :
                                            entryProperty.substring(entryProperty.indexOf("ecus_") + "ecus_".length());
                                    if (entryDt.containsProperty(entryPropertyName)) {
                                        entryDt.set(entryPropertyName, casClaim.get(entryProperty));
                                    }
                                }
                            }
                        }
                        // Extension plugins may return a replacement bill object, which is then
                        // used for the remaining matching rows in this loop.
                        claimBill = setClaimBillExt("pay", claimBill, entryDt, casClaim);
                    }
                }
            } else {
                // 收款认领
                DynamicObject entryDt = claimBill.getDynamicObjectCollection("entryentity").get(0);
                // Receipt bills with no receiving org get the bill's org, so the org is set before
                // the row values are copied.
                if (EmptyUtil.isEmpty(claimBill.getDynamicObject("recorg"))) {
                	claimBill.set("recorg", claimBill.getDynamicObject("org"));
                }
                for (DynamicObject casClaim: casClaimCol) {
                    String billNoPage = casClaim.getString("claimno");
                    String paymentType = casClaim.getString("paymenttype");
                    Object payerid = casClaim.get("payerid");
                    if (CasHelper.isNotEmpty(billNo) && billNo.equals(billNoPage)) {
                    	claimBill.set("bizdate", casClaim.get("bizdate"));
                        claimBill.set("recpaytype", casClaim.get("recpaytype"));
                        claimBill.set("paymenttype", casClaim.get("paymenttype"));
                        claimBill.set("paymentbasetype", casClaim.get("paymentbasetype"));
                        claimBill.set("recbasepayer", casClaim.get("payerid"));
                        
                        // Payer rules mirror the payee rules. A non-"other" type with a chosen
                        // payerid stores that record's pk value. Without one, the row's recpayer
                        // is kept. "other" stores the free-text payer name.
                        if (EmptyUtil.isNotEmpty(paymentType) && !StringUtils.equals(paymentType, "other") && CasHelper.isNotEmpty(payerid)) {
                        	claimBill.set("recpayer", casClaim.getDynamicObject("payerid").getPkValue());
                        }
                        
                        if (EmptyUtil.isNotEmpty(paymentType) && !StringUtils.equals(paymentType, "other") && CasHelper.isEmpty(payerid)) {
                        	claimBill.set("recpayer", casClaim.get("recpayer"));
                        }
                        
                        if (EmptyUtil.isNotEmpty(paymentType) && StringUtils.equals(paymentType, "other")) {
                        	claimBill.set("recpayer", casClaim.getString("payer"));
                        }
                         
                        claimBill.set("claimamount", casClaim.get("claimamount"));
                        claimBill.set("recviewpayer", casClaim.get("payer"));
                        entryDt.set("e_settleorg", casClaim.get("settleorg"));
                        entryDt.set("e_corebilltype", casClaim.get("corebilltype"));
                        entryDt.set("e_corebillno", casClaim.get("corebillno"));
                        entryDt.set("e_corebillid", casClaim.get("corebillid"));
                        entryDt.set("e_corebillentryid", casClaim.get("corebillentryid"));
                        entryDt.set("e_corebillentryseq", casClaim.get("corebillentryseq"));
                        entryDt.set("e_itemname", casClaim.get("itemname"));
                        entryDt.set("e_material", casClaim.get("material"));
                        entryDt.set("e_receivableamt", casClaim.get("receivableamt"));
                        entryDt.set("e_discountamt", casClaim.get("discountamt"));
                        entryDt.set("e_fee", casClaim.get("fee"));
                        entryDt.set("e_actamt", casClaim.get("actamt"));
                        entryDt.set("e_project", casClaim.get("project"));
                        entryDt.set("e_fundflowitem", casClaim.get("fundflowitem"));
                        entryDt.set("e_saleman", casClaim.get("saleman"));
                        claimBill.set("description", casClaim.get("description"));
                        entryDt.set("e_remark", casClaim.get("remark"));
                        entryDt.set("conbillentity", casClaim.get("conbillentity"));
                        entryDt.set("conbillnumber", casClaim.get("conbillnumber"));
                        entryDt.set("conbillrownum", casClaim.get("conbillrownum"));
                        entryDt.set("conbillid", casClaim.get("conbillid"));
                        entryDt.set("conbillentryid", casClaim.get("conbillentryid"));
                        entryDt.set("costcenter", casClaim.get("costcenter"));
                        entryDt.set("productline", casClaim.get("productline"));
                        // The receiving type is stored both on the header as recpaytype and on the
                        // first entry as e_receivingtype.
                        entryDt.set("e_receivingtype", casClaim.get("recpaytype"));
                        
                        for (String entryProperty : entryPropertyAll) {
                            if (!entryProperty.contains("entry_customer_") && !entryProperty.contains("ecus_")) {
                                // 客户字段
                                if (entryProperty.contains("customer_") || entryProperty.contains("cus_")) {
                                    if (claimBill.containsProperty(entryProperty)) {
                                        claimBill.set(entryProperty, casClaim.get(entryProperty));
                                    } else {
                                        String claimBillPropertyName = entryProperty.contains("customer_") ?
                                                entryProperty.substring(entryProperty.indexOf("customer_") + "customer_".length()) :
                                                        entryProperty.substring(entryProperty.indexOf("cus_") + "cus_".length());
                                        if (claimBill.containsProperty(claimBillPropertyName)) {
                                            claimBill.set(claimBillPropertyName, casClaim.get(entryProperty));
                                        }
                                    }
                                }
                            } else {
                                // 表体客户字段
                                if (entryDt.containsProperty(entryProperty)) {
                                    entryDt.set(entryProperty, casClaim.get(entryProperty));
                                } else {
                                    String entryPropertyName = entryProperty.contains("entry_customer_") ?
                                            entryProperty.substring(entryProperty.indexOf("entry_customer_") + "entry_customer_".length()) :
                                                    entryProperty.substring(entryProperty.indexOf("ecus_") + "ecus_".length());
                                    if (entryDt.containsProperty(entryPropertyName)) {
                                        entryDt.set(entryPropertyName, casClaim.get(entryProperty));
                                    }
                                }
                            }
                        }
                        claimBill = setClaimBillExt("rec", claimBill, entryDt, casClaim);
                    }
                }
            }
        }
        // Built fresh per call. ishasright is always "true", and fromBatchClaim is added only for
        // submit.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");          // 判断是否需要查看权限
        if (StringUtils.equals("submit", optionStr)) {
            option.setVariableValue("fromBatchClaim", "true");  // 批量录入时提交判断
        }
        // One call runs the operation over all the bills. The result carries the success pk ids
        // and the validation errors that showResult counts.
        OperationResult operateRst = OperationServiceHelper.executeOperate(optionStr, "cas_claimbill", claimBills, option);
	    return operateRst;
	}

	/**
	 * Builds the grid before data binding. btnsubmit is hidden until a successful save, and each
	 * notice gets its newest saved bill or a newly pushed one.
	 */
	public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnsubmit"});
        
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();		// 款项认领通知单前台传到后台参数
        if (params != null && params.size() > 0) {
	        List<DynamicObject> claimBillList = new ArrayList<>(10);
		        List<Object> clAnId = (List<Object>)params.get("claimannounceid");//款项认领通知单id
		        // Without notice ids there are no rows and no page cache entry.
		        if(CasHelper.isEmpty(clAnId)) {
		        	return;
		        }
		        // 查询款项认领通知单
		        DynamicObject[] claimAnnounces = BusinessDataServiceHelper.load(clAnId.toArray(), EntityMetadataCache.getDataEntityType("cas_claimannounce"));
		        List<String> billNoList = Arrays.stream(claimAnnounces).map(o -> o.getString("billno")).collect(Collectors.toList());
		        
		        // 查询认领单是否已经被下推
		        QFilter qFilter = new QFilter("claimno", "in", billNoList);
	            QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
	            QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
	            QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
		        // One query covers all the notices. Only bill ids, claim numbers and createtime
		        // values are loaded, since the chosen bills are reloaded in full later.
		        DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill", "id,claimno,createtime", new QFilter[] {qFilter,billstatusQf,creatorQf,claimtypeQf});
		        // Groups the bills by claimno, so a notice with no key in the map has no saved
		        // bill yet.
		        Map<String, List<DynamicObject>> claimBillListMap = Arrays.stream(claimblls).collect(Collectors.groupingBy(o -> o.getString("claimno")));
		        List<Object> claimBillListId = new ArrayList<>(10);//已保存认领单中最新创建的单据id
		        List<DynamicObject> claimAnPush = new ArrayList<>(10);		        
		        for (DynamicObject claimAnnounce : claimAnnounces) {
		        	 List<DynamicObject> claimBills = claimBillListMap.get(claimAnnounce.getString("billno"));
			            if (null != claimBills && claimBills.size() >= 1) {	
			            	 Object recentDateId = null;
					         Date recentDate = null;
					         for (DynamicObject claimbill : claimBills) {
					        	 Date createtime = claimbill.getDate("createtime");
					             if (recentDate == null) {
					            	 recentDate = createtime;
		                             // Uses the same rule as in click: the first bill seeds the
		                             // kept createtime, and a later bill with a newer time
		                             // replaces both the kept time and the chosen pk.
		                             recentDateId = claimbill.getPkValue();
		                         }
					             if (createtime.compareTo(recentDate) > 0) {
					            	 recentDate = createtime;
					            	 recentDateId = claimbill.getPkValue();
					             }
	                         }
			                 // 取最新创建的保存态认领单
			            	 claimBillListId.add(recentDateId);
			            }else {
			            	 // A notice with no saved bill from this user is converted into a new
			            	 // claim bill below.
			            	 claimAnPush.add(claimAnnounce);
			            }		                
	           }		        
		        DynamicObject[] claimBills = new DynamicObject[0];
		        DynamicObject[] pushClaimBills = new DynamicObject[0];
				if (claimBillListId.size() >= 1) {
					claimBills = BusinessDataServiceHelper.load(claimBillListId.toArray(), EntityMetadataCache.getDataEntityType("cas_claimbill"));
					claimBillList.addAll(Arrays.asList(claimBills));
				}
		        if (claimAnPush.size() >= 1) {
		        	// CasBotpHelper.pushs converts the notices into cas_claimbill objects. They
		        	// exist in the cache and the grid until btnok saves them.
		        	pushClaimBills = CasBotpHelper.pushs(claimAnPush.toArray(new DynamicObject[0]), "cas_claimbill");
		        	//获取下推后的认领单
		        	claimBillList.addAll(Arrays.asList(pushClaimBills));
				}
				// Serializes saved and pushed bills together. btnok later deserializes this list
				// and filters out the saved ones and the ones whose rows are gone.
				String[] jsonArray = SerializeHelper.serializerToString(claimBillList.toArray());
				this.getPageCache().put("claimBillList", SerializationUtils.toJsonString(Arrays.stream(jsonArray).collect(Collectors.toList())));
	            // Saved bills are added as rows before pushed ones in both import methods.
	            if ("cas_batchpayclaim".equals(this.getModel().getDataEntityType().getName())) {
	            	this.importPayEntry(claimBills,pushClaimBills);
	            } else {
	            	this.importEntry(claimBills,pushClaimBills);
	            }       
        }
    }

	/**
	 * Sets the editable state of each row from its type once data is on screen. propertyChanged
	 * keeps that state current after edits.
	 */
	public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection casClaimCol = this.getModel().getEntryEntity("cas_claim");
        if ("cas_batchclaim".equals(this.getModel().getDataEntityType().getName())) {
            for (int i = 0; i < casClaimCol.size(); i++) {
                DynamicObject recpaytype = casClaimCol.get(i).getDynamicObject("recpaytype");
                // A receipt type without "ispartreceivable" locks the detail fields. An empty
                // receipt type leaves them editable.
                if (CasHelper.isNotEmpty(recpaytype) && !recpaytype.getBoolean("ispartreceivable")) {
                	this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"corebillentryseq", "itemname", "material", "discountamt", "saleman"});
                } else {
                	this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"corebillentryseq", "itemname", "material", "discountamt", "saleman"});
                }
            }
        } else {
            for (int i = 0; i < casClaimCol.size(); i++) {
                DynamicObject payType = casClaimCol.get(i).getDynamicObject("paytype");
                // Payment rows work the other way round. A type without "ispartpayment" locks
                // material and the payable and discount amounts but unlocks payactamt. A
                // part-payment type, or an empty one, locks only payactamt.
                if (CasHelper.isNotEmpty(payType) && !payType.getBoolean("ispartpayment")) {
                	this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"material", "payableamt", "paydiscountamt","discountamt", "saleman"});
                    this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"payactamt"});
                } else {
                	this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"material", "payableamt", "paydiscountamt","discountamt", "saleman"});
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"payactamt"});
                }
            }
        }

    }
	
	/**
	 * Reacts to edits of row fields. Only the first change set is read, for its new value and row
	 * index.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
	        super.propertyChanged(e);
	        IDataEntityProperty iDataEntityProperty = e.getProperty();
	        String propertyName = iDataEntityProperty.getName();
	        Object recpaytypeObj = e.getChangeSet()[0].getNewValue();
	        int entryInd = e.getChangeSet()[0].getRowIndex();
	        // Changes to receivableamt, discountamt or fee are ignored here.
	        if (!StringUtils.equals(propertyName, "receivableamt") && !StringUtils.equals(propertyName, "discountamt") && !StringUtils.equals(propertyName, "fee")) {
	            if (StringUtils.equals(propertyName, "recpaytype")) {
	                DynamicObject recpaytype = (DynamicObject)recpaytypeObj;
	                // Applies the same part-receivable rule as afterBindData, but to the edited
	                // row only.
	                if (CasHelper.isNotEmpty(recpaytype) && !recpaytype.getBoolean("ispartreceivable")) {
	                	this.getView().setEnable(Boolean.valueOf(false), entryInd, new String[]{"corebillentryseq", "itemname", "material", "discountamt", "saleman"});
	                } else {
	                	this.getView().setEnable(Boolean.valueOf(true), entryInd, new String[]{"corebillentryseq", "itemname", "material", "discountamt", "saleman"});
	                }
	            } else if (StringUtils.equals(propertyName, "paytype")) {
	                DynamicObject recpaytype = (DynamicObject)recpaytypeObj;
	                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
	                // Amounts are reset only when both the old and the new payment type are set.
	                if (null != recpaytype && null != oldValue) {
	                    // Switching between a part-payment type and a full type in either
	                    // direction zeroes the three payment amounts. Moving between two types
	                    // with the same flag keeps them.
	                    if (recpaytype.getBoolean("ispartpayment") && !oldValue.getBoolean("ispartpayment")) {
	                    	this.getModel().setValue("payableamt", BigDecimal.ZERO, entryInd);
	                    	this.getModel().setValue("paydiscountamt", BigDecimal.ZERO, entryInd);
	                    	this.getModel().setValue("payactamt", BigDecimal.ZERO, entryInd);
	                    }

	                    if (!recpaytype.getBoolean("ispartpayment") && oldValue.getBoolean("ispartpayment")) {
	                    	this.getModel().setValue("payableamt", BigDecimal.ZERO, entryInd);
	                    	this.getModel().setValue("paydiscountamt", BigDecimal.ZERO, entryInd);
	                    	this.getModel().setValue("payactamt", BigDecimal.ZERO, entryInd);
	                    }
	                }
	                // The editable state follows the new type. A cleared type, which is null,
	                // counts as part payment and unlocks the detail amounts.
	                if (null != recpaytype && !recpaytype.getBoolean("ispartpayment")) {
	                	this.getView().setEnable(Boolean.valueOf(false), entryInd, new String[]{"material", "payableamt", "paydiscountamt","discountamt", "saleman"});
	                    this.getView().setEnable(Boolean.valueOf(true), entryInd, new String[]{"payactamt"});
	                } else {
	                	this.getView().setEnable(Boolean.valueOf(true), entryInd, new String[]{"material", "payableamt", "paydiscountamt","discountamt", "saleman"});
	                    this.getView().setEnable(Boolean.valueOf(false), entryInd, new String[]{"payactamt"});
	                }
	            } else if (StringUtils.equals(propertyName, "payactamt")) {
	                // Recomputes payableamt as payactamt plus paydiscountamt, with a missing
	                // discount treated as zero. For example, 100 plus 5 gives 105, and a cleared
	                // payactamt sets payableamt to 0.
	                BigDecimal discountAmt = (BigDecimal)this.getModel().getValue("paydiscountamt", entryInd);
	                discountAmt = EmptyUtil.isNoEmpty(discountAmt) ? discountAmt : BigDecimal.ZERO;
					// Inside beginInit and endInit, writing payableamt raises no further change
					// event. updateView is then needed to show the new value.
					this.getModel().beginInit();
	                BigDecimal payAmt = (BigDecimal)this.getModel().getValue("payactamt", entryInd);
	                if (EmptyUtil.isNoEmpty(payAmt)) {
	                    this.getModel().setValue("payableamt", payAmt.add(discountAmt), entryInd);
	                } else {
	                    this.getModel().setValue("payableamt", BigDecimal.ZERO, entryInd);
	                }
	                this.getModel().endInit();
	                this.getView().updateView("payableamt", entryInd);
	            }
	        }

	    }
	
	/**
	 * Writes back the values returned by the receipt or payment info dialogs. The action id tells
	 * which dialog closed.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("cas_batchclaim_info".equals(e.getActionId())) {
			Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
			if (!CasHelper.isEmpty(returnData)) {
				// "isbatchedit" is true only when showRecInfo opened the dialog for several rows.
				boolean isBatchEdit = (Boolean)returnData.get("isbatchedit");
				EntryGrid entryGrid = (EntryGrid)this.getControl("cas_claim");
				int[] selectRows = entryGrid.getSelectRows();
				returnData.get("batchcorebill");
				
				// A batch edit writes the returned values into every selected row. A single-row
				// edit writes into the current row.
				if (isBatchEdit && selectRows.length > 1) {
					for (int selectRowIdx : selectRows) {
						setRecClaimInfo(returnData, selectRowIdx);
					}
				} else {
					int entryIdx = this.getModel().getEntryCurrentRowIndex("cas_claim");
					setRecClaimInfo(returnData, entryIdx);
				}
			}
		} else if ("cas_batchpayclaim_info".equals(e.getActionId())) {
			Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
			if (!CasHelper.isEmpty(returnData)) {
				int entryInd = this.getModel().getEntryCurrentRowIndex("cas_claim");
				// Payment dialog values always go to the current row, through PluginHelper.
				PluginHelper.setBatchPayClaimValue(this.getModel(), returnData, entryInd);
			}
		}

	}
	
	/**
	 * 批量认领数据导入(根据下推后的认领单表头字段组合)
	 * @param claimBills
	 */
	private void importPayEntry(DynamicObject[] claimBills, DynamicObject[] claimBillPush) {
		// Fills the payment grid. The order of addField calls defines the column order, so each
		// array that addPayClaimBill passes to addRow must list its values in exactly this order.
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // beginInit keeps the batch row creation from firing propertyChanged for every cell.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("org", new Object[0]);
        vs.addField("billno", new Object[0]);
        vs.addField("claimno", new Object[0]);
        vs.addField("oppunit", new Object[0]);
        vs.addField("currency", new Object[0]);
        vs.addField("payamount", new Object[0]);
        vs.addField("unclaimamount", new Object[0]);
        vs.addField("claimedamount", new Object[0]);
        vs.addField("claimstatus", new Object[0]);
        vs.addField("businesstype", new Object[0]);
        vs.addField("tradetime", new Object[0]);
        vs.addField("tradedetailno", new Object[0]);
        vs.addField("detailid", new Object[0]);
        vs.addField("bankdetailno", new Object[0]);
        vs.addField("bizdate", new Object[0]);
        vs.addField("paytypestr", new Object[0]);
        vs.addField("paytype", new Object[0]);
        vs.addField("payeetypestr", new Object[0]);
        vs.addField("payeetype", new Object[0]);
        vs.addField("recbasetype", new Object[0]);
        vs.addField("recbasepayee", new Object[0]);
        vs.addField("recpayee", new Object[0]);
        vs.addField("recviewpayee", new Object[0]);
        vs.addField("material", new Object[0]);
        vs.addField("paysettleorgstr", new Object[0]);
        vs.addField("settleorg", new Object[0]);
        vs.addField("expenseitem", new Object[0]);
        vs.addField("payableamt", new Object[0]);
        vs.addField("paydiscountamt", new Object[0]);
        vs.addField("payactamt", new Object[0]);
        vs.addField("project", new Object[0]);
        vs.addField("fundflowitem", new Object[0]);
        vs.addField("contractnumber", new Object[0]);
        vs.addField("remark", new Object[0]);
        vs.addField("pcostcenter", new Object[0]);
        vs.addField("pproductline", new Object[0]);
        vs.addField("claimtag", new Object[0]);
        vs.addField("claimamount", new Object[0]);
        // Saved bills become rows first and pushed bills follow. Both arrays may be empty.
        this.addPayClaimBill(claimBills, vs);
        this.addPayClaimBill(claimBillPush, vs);
        model.batchCreateNewEntryRow("cas_claim", vs);
        model.endInit();
        
	}
	 
	
	/**
	 * 批量认领数据导入(根据下推后的认领单表头字段组合)
	 * @param claimBills
	 */
	private void importEntry(DynamicObject[] claimBills, DynamicObject[] claimBillPush) {
		 // Receipt counterpart of importPayEntry. The addField order here must match, value by
		 // value, the addRow array built in addClaimBill.
		 AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
         model.beginInit();
         TableValueSetter vs = new TableValueSetter(new String[0]);
         vs.addField("org", new Object[0]);
         vs.addField("billno", new Object[0]);
         vs.addField("claimno", new Object[0]);
         vs.addField("oppunit", new Object[0]);
         vs.addField("currency", new Object[0]);
         vs.addField("reamount", new Object[0]);
         vs.addField("unclaimamount", new Object[0]);
         vs.addField("claimedamount", new Object[0]);
         vs.addField("claimstatus", new Object[0]);
         vs.addField("businesstype", new Object[0]);
         vs.addField("tradetime", new Object[0]);
         vs.addField("tradedetailno", new Object[0]);
         vs.addField("drawername", new Object[0]);
         vs.addField("detailid", new Object[0]);
         vs.addField("bankdetailno", new Object[0]);
         vs.addField("bizdate", new Object[0]);
         vs.addField("recpaytypestr", new Object[0]);
         vs.addField("recpaytype", new Object[0]);
         vs.addField("paymenttypestr", new Object[0]);
         vs.addField("paymenttype", new Object[0]);
         vs.addField("paymentbasetype", new Object[0]);
         vs.addField("payerid", new Object[0]);
         vs.addField("recpayer", new Object[0]);
         vs.addField("payer", new Object[0]);
         vs.addField("settleorgstr", new Object[0]);
         vs.addField("settleorg", new Object[0]);
         vs.addField("corebilltypestr", new Object[0]);
         vs.addField("corebilltype", new Object[0]);
         vs.addField("corebillno", new Object[0]);
         vs.addField("corebillid", new Object[0]);
         vs.addField("corebillentryid", new Object[0]);//核心单据分录id
         vs.addField("corebillentryseq", new Object[0]);
         vs.addField("itemname", new Object[0]);
         vs.addField("material", new Object[0]);
         vs.addField("receivableamt", new Object[0]);
         vs.addField("discountamt", new Object[0]);
         vs.addField("fee", new Object[0]);
         vs.addField("actamt", new Object[0]);
         vs.addField("project", new Object[0]);
         vs.addField("fundflowitem", new Object[0]);
         vs.addField("saleman", new Object[0]);
         vs.addField("description", new Object[0]);
         vs.addField("remark", new Object[0]);
         vs.addField("conbillentity", new Object[0]);
         vs.addField("conbillnumber", new Object[0]);
         vs.addField("conbillrownum", new Object[0]);
         vs.addField("conbillid", new Object[0]);
         vs.addField("conbillentryid", new Object[0]);
         vs.addField("costcenter", new Object[0]);
         vs.addField("productline", new Object[0]);
         vs.addField("claimtag", new Object[0]);
         vs.addField("accountbank", new Object[0]);
         vs.addField("oppbanknumber", new Object[0]);
         vs.addField("claimamount", new Object[0]);
         // Rows for saved bills come first, then rows for pushed bills. Each call adds one row per
         // bill.
         this.addClaimBill(claimBills, vs);
         this.addClaimBill(claimBillPush, vs);
         model.batchCreateNewEntryRow("cas_claim", vs);
         model.endInit();
		
	}

	
	/**
	 * Turns each payment claim bill into one grid row. It prefers values from the earliest
	 * audited, unhandled claim bill of the same notice, and adds display names, a settlement org
	 * fallback and claim center amounts.
	 */
	private void addPayClaimBill(DynamicObject[] claimBills, TableValueSetter vs) {
			
        for (DynamicObject claimBill : claimBills) {
            Object payTypeStr = null;
            Object payeeTypeValue = null;
            Object payee = null;
            DynamicObject payType = claimBill.getDynamicObject("paytype");
            // Only the first payment entry row feeds the grid row.
            DynamicObject entryDt = claimBill.getDynamicObjectCollection("payentity").get(0);
            if (CasHelper.isNotEmpty(payType)) {
                payTypeStr = payType.get("name");
            }

            String payeeType = claimBill.getString("payeetype");
            if (CasHelper.isNotEmpty(payeeType)) {
                // getType turns an entity key such as "bd_supplier" into its display name, and any
                // key it does not know into an empty string.
                payeeTypeValue = getType(payeeType);
            }

            payee = claimBill.getString("recviewpayee");
            // Settlement org fallback. The entry's own settle org is used first. If it is missing,
            // the form's org is used when its "fisaccounting" flag is true. The bill's bank
            // account open org overrides that whenever an account is set. If none applies,
            // defaultOrgId stays 0 and the name stays null.
            long defaultOrgId = 0L;
            Object defaultOrgIdStr = null;
            DynamicObject settleOrg = entryDt.getDynamicObject("e_paysettleorg");
            if (CasHelper.isNotEmpty(settleOrg)) {
                defaultOrgId = (Long)settleOrg.getPkValue();
                defaultOrgIdStr = settleOrg.get("name");
            } else {
                DynamicObject recOrg = (DynamicObject)this.getModel().getValue("org");
                DynamicObject defaultOrg = null;
                if (EmptyUtil.isNoEmpty(recOrg)) {
                    DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(), "fisaccounting");
                    if (EmptyUtil.isNoEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")) {
                        defaultOrg = recOrg;
                    }

                    DynamicObject recAccount = claimBill.getDynamicObject("accountbank");
                    if (recAccount != null) {
                        // A bank account's open org takes priority even over an accounting org
                        // that was just chosen.
                        defaultOrg = recAccount.getDynamicObject("openorg");
                    }
                }

                if (EmptyUtil.isNoEmpty(defaultOrg)) {
                    // The display name comes from the chosen org's "org" reference, and the id
                    // from the chosen org itself.
                    DynamicObject org = (DynamicObject)defaultOrg.get("org");
                    defaultOrgIdStr = org.get("name");
                    defaultOrgId = (Long)defaultOrg.getPkValue();
                }
            }

            String claimNo = claimBill.getString("claimno");
            QFilter claimNoQ = new QFilter("billno", "=", claimNo);
            // The claim center bill whose billno equals the notice number supplies status, claimed
            // and unclaimed amounts. If none exists, the status is null and both amounts are 0.
            DynamicObjectCollection colls =  QueryServiceHelper.query("cas_claimcenterbill", "claimstatus,claimedamount,unclaimamount", new QFilter[]{claimNoQ});
            Object claimstatus = null;
            BigDecimal claimedamount = new BigDecimal("0");
            BigDecimal unclaimamount = new BigDecimal("0");
            if (!EmptyUtil.isEmpty(colls)) {
                claimstatus = colls.get(0).get("claimstatus");
                claimedamount = colls.get(0).getBigDecimal("claimedamount");
                unclaimamount = colls.get(0).getBigDecimal("unclaimamount");
            }
            QFilter claimNoQ1 = new QFilter("claimNo", "=", claimNo);
            // Matches claim bills of this notice that are in status "C", still in NOTCLAIM
            // handling state and of any type but ADJUST. If one exists, its values override the
            // pushed bill's values and the row is marked with claimTag.
            claimNoQ1.and(new QFilter("billstatus", "=", "C")).and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue())).and(new QFilter("claimtype", "!=", ClaimTypeEnum.ADJUST.getValue()));
            Date bizDate = null;
            boolean claimTag = false;
            
            Object recbasetype = claimBill.get("recbasetype");
            bizDate = claimBill.getDate("bizdate");
            DynamicObject recpayee =  claimBill.getDynamicObject("recbasepayee");
            Object recpayeeId = null == recpayee ? null : recpayee.get("id");
            // Payee type "other" stores the free-text recpayee as both the display payee and the
            // id value. Any other type shows the base payee's name.
            if (CasHelper.isNotEmpty(payeeType) && "other".equals(payeeType)) {
            	payee = claimBill.get("recpayee");
            	recpayeeId = claimBill.get("recpayee");
            }
            
            Object recBasePayee = recpayeeId;                                                   //用于主单收款对象
            if (CasHelper.isNotEmpty(payeeType) && !"other".equals(payeeType) && null != recpayee) {
            	payee = recpayee.getString("name");
            }
            
            // Sorting by auditdate ascending makes index 0 the earliest audited matching bill.
            DynamicObject[] claimBillCol = BusinessDataServiceHelper.load("cas_claimbill", "paytype,payeetype,recbasetype,recbasepayee,recpayee,recviewpayee,bizdate", new QFilter[]{claimNoQ1}, " auditdate asc ");
            if (!EmptyUtil.isEmpty(claimBillCol)) {
                // claimTag marks the row as taking its payment information from an earlier audited
                // bill.
                claimTag = true;
                DynamicObject claimBillAudit = claimBillCol[0];
                payTypeStr = claimBillAudit.getDynamicObject("paytype").get("name");
                payType = claimBillAudit.getDynamicObject("paytype");
            	payeeTypeValue = this.getType(claimBillAudit.getString("payeetype"));
            	payeeType = claimBillAudit.getString("payeetype");
            	recbasetype =  claimBillAudit.get("recbasetype");
            	
            	DynamicObject recpayeeAudit =  claimBillAudit.getDynamicObject("recbasepayee");
            	recBasePayee = recpayeeAudit != null ? recpayeeAudit.get("id") : null;
            	recpayeeId = null == recpayeeAudit ? null : recpayeeAudit.get("id");
            	
            	// Inside the audited-bill branch, an "other" payee still reads the free-text value
            	// from the current bill, not from the audited one.
            	if (CasHelper.isNotEmpty(payeeType) && "other".equals(payeeType)) {
                	payee = claimBill.get("recpayee");
                	recpayeeId = claimBill.get("recpayee");
                }
                if (CasHelper.isNotEmpty(payeeType) && !"other".equals(payeeType) && EmptyUtil.isNoEmpty(recpayeeAudit)) {
                	payee = recpayeeAudit.getString("name");
                }
                
                bizDate = claimBillAudit.getDate("bizdate");
            }

            // Positional row values follow importPayEntry's field order. recBasePayee fills
            // recbasepayee, recpayeeId fills recpayee and payee fills recviewpayee, and each
            // reference is reduced to its pk or null.
            vs.addRow(new Object[]{claimBill.getDynamicObject("org").getPkValue(), claimBill.getString("billno"), claimBill.getString("claimno"), claimBill.getString("oppunit"), claimBill.getDynamicObject("currency").getPkValue(), claimBill.getBigDecimal("payamount"), unclaimamount, claimedamount, claimstatus, claimBill.getString("businesstype"), claimBill.getDate("tradetime"), claimBill.getString("tradedetailno"), claimBill.getString("detailid"), claimBill.getString("bankdetailno"), bizDate, payTypeStr, EmptyUtil.isNoEmpty(payType) ? payType.getPkValue() : null, payeeTypeValue, payeeType, recbasetype, recBasePayee, recpayeeId, payee, entryDt.get("e_paymaterial"), defaultOrgIdStr, defaultOrgId, EmptyUtil.isEmpty(entryDt.getDynamicObject("e_expenseitem")) ? null : entryDt.getDynamicObject("e_expenseitem").getPkValue(), entryDt.get("e_payableamt"), entryDt.get("e_paydiscountamt"), entryDt.get("e_payactamt"), EmptyUtil.isEmpty(entryDt.getDynamicObject("project")) ? null : entryDt.getDynamicObject("project").getPkValue(), EmptyUtil.isEmpty(entryDt.getDynamicObject("e_payfundflowitem")) ? null : entryDt.getDynamicObject("e_payfundflowitem").getPkValue(), entryDt.get("e_contractnumber"), entryDt.get("e_payremark"), EmptyUtil.isEmpty(entryDt.getDynamicObject("pcostcenter")) ? null : entryDt.getDynamicObject("pcostcenter").getPkValue(), EmptyUtil.isEmpty(entryDt.getDynamicObject("pproductline")) ? null : entryDt.getDynamicObject("pproductline").getPkValue(), claimTag, claimBill.getBigDecimal("claimamount")});
        }
    }
	
	/**
	 * 根据下推后的认领单表头字段组合
	 */
    private void addClaimBill(DynamicObject[] claimBills, TableValueSetter vs) {
        // Receipt counterpart of addPayClaimBill. It builds one row per bill from the first
        // receipt entry, with display names, the same settlement org fallback and claim center
        // amounts. Values from the earliest audited, unhandled bill of the same notice win.
        for (DynamicObject claimBill : claimBills) {
            Object recPayTypeStr = null;        //收款类型名称
            Object payer = null;                //付款对象  
            Object payMenTypeValue = null;
            Object coreBillTypeStr = null;                 //核心单据类型名称
            DynamicObject recPayType = claimBill.getDynamicObject("recpaytype");
            DynamicObject entryDt = claimBill.getDynamicObjectCollection("entryentity").get(0);
            if (CasHelper.isNotEmpty(recPayType)) {
            	recPayTypeStr = recPayType.get("name");
            }

            String coreBillType = entryDt.getString("e_corebilltype");
            if (CasHelper.isNotEmpty(coreBillType)) {
            	// getCoreBillType maps a core bill entity key to its enum display name, and an
            	// unknown key to an empty string.
            	coreBillTypeStr = getCoreBillType(coreBillType);
            }
            
            String payMenType = claimBill.getString("paymenttype");
            if (CasHelper.isNotEmpty(payMenType)) {
            	payMenTypeValue = getType(payMenType);
            }
            payer = claimBill.getString("recviewpayer");
            // A bill without a bank account puts 0 in the accountbank column.
            long accountBankId = 0l;
            DynamicObject accountBank = (DynamicObject)claimBill.get("accountbank");
            if (CasHelper.isNotEmpty(accountBank)) {
            	accountBankId = (Long)accountBank.getPkValue();
            }
            
            long defaultOrgId = 0L;
            Object defaultOrgIdStr = null;
            // Uses the same settle org, accounting org and bank open org fallback as the payment
            // variant.
            DynamicObject settleOrg = entryDt.getDynamicObject("e_settleorg");
            if (CasHelper.isNotEmpty(settleOrg)) {
                defaultOrgId = (Long)settleOrg.getPkValue();
                defaultOrgIdStr = settleOrg.get("name");
            } else {
            	// 主表
                DynamicObject recOrg = (DynamicObject)this.getModel().getValue("org");
                DynamicObject defaultOrg = null;
                if (EmptyUtil.isNoEmpty(recOrg)) {
                    DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(), "fisaccounting");
                    if (EmptyUtil.isNoEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")) {
                        defaultOrg = recOrg;
                    }

                    DynamicObject recAccount = claimBill.getDynamicObject("accountbank");
                    if (recAccount != null) {
                        defaultOrg = recAccount.getDynamicObject("openorg");
                    }
                }

                if (EmptyUtil.isNoEmpty(defaultOrg)) {
                    DynamicObject org = (DynamicObject)defaultOrg.get("org");
                    defaultOrgIdStr = org.get("name");
                    defaultOrgId = (Long)defaultOrg.getPkValue();
                }
            }

            
            String claimNo = claimBill.getString("claimno"); // 认领通知单明细中的认领单号
            QFilter claimNoQ = new QFilter("billno", "=", claimNo);
            // A missing claim center bill leaves the status null and both amounts at zero.
            DynamicObjectCollection colls =  QueryServiceHelper.query("cas_claimcenterbill", "claimstatus,claimedamount,unclaimamount", new QFilter[]{claimNoQ});
            Object claimstatus = null;
            BigDecimal claimedamount = new BigDecimal("0");
            BigDecimal unclaimamount = new BigDecimal("0");
            if (!EmptyUtil.isEmpty(colls)) {
                claimstatus = colls.get(0).get("claimstatus");
                claimedamount = colls.get(0).getBigDecimal("claimedamount");
                unclaimamount = colls.get(0).getBigDecimal("unclaimamount");
            }
            QFilter claimNoQ1 = new QFilter("claimNo", "=", claimNo);
            // Uses the same audited, not-yet-claimed, non-adjust filter as the payment side, but
            // keyed on the notice number.
            claimNoQ1.and(new QFilter("billstatus", "=", "C")).and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue())).and(new QFilter("claimtype", "!=", ClaimTypeEnum.ADJUST.getValue()));
            Date bizDate = null;
            boolean claimTag = false;
            
            Object paymentbasetype = claimBill.get("paymentbasetype");
            DynamicObject recBasePayer = null;
            
            recBasePayer = claimBill.getDynamicObject("recbasepayer");
            bizDate = claimBill.getDate("bizdate");
            Object recpayer = claimBill.get("recpayer");
            // Payment type "other" shows the free-text recpayer.
            if (CasHelper.isNotEmpty(payMenType) && "other".equals(payMenType)) {
            	payer = claimBill.get("recpayer");
            }
            // For other payment types, the paymenttype value itself is used as the entity key. The
            // payer record is loaded from that entity by the recpayer id to show its name.
            if (CasHelper.isNotEmpty(payMenType) && !"other".equals(payMenType) && CasHelper.isNotEmpty(recpayer)) {
            	DynamicObject recPayObj = BusinessDataServiceHelper.loadSingle(recpayer, payMenType);
            	payer = recPayObj.getString("name");
            }
            
            // The earliest audited bill replaces receipt type, payer type, base payer, display
            // payer, payer id and business date. The core bill and entry values still come from
            // the current bill.
            DynamicObject[] claimBillCol = BusinessDataServiceHelper.load("cas_claimbill", "recpaytype,paymenttype,paymentbasetype,recbasepayer,recviewpayer,recpayer,bizdate", new QFilter[]{claimNoQ1}, " auditdate asc ");//排序审核日期升序获取值
            if (!EmptyUtil.isEmpty(claimBillCol)) {
                claimTag = true;
                DynamicObject claimBillAudit = claimBillCol[0];
                recPayTypeStr = claimBillAudit.getDynamicObject("recpaytype").get("name");
                recPayType = claimBillAudit.getDynamicObject("recpaytype");
            	payMenTypeValue = this.getType(claimBillAudit.getString("paymenttype"));
            	payMenType = claimBillAudit.getString("paymenttype");
            	paymentbasetype =  claimBillAudit.get("paymentbasetype");
            	recBasePayer = claimBillAudit.getDynamicObject("recbasepayer");
                payer = claimBillAudit.get("recviewpayer");
                recpayer =  claimBillAudit.get("recpayer");
                bizDate = claimBillAudit.getDate("bizdate");
            }
            
            // Positional values in importEntry's field order. References such as item, project,
            // fund flow, salesman, cost center and product line become pk values, or null when
            // empty.
            vs.addRow(new Object[]{claimBill.getDynamicObject("org").getPkValue(), claimBill.getString("billno"), claimBill.getString("claimno"), claimBill.getString("oppunit"), claimBill.getDynamicObject("currency").getPkValue(), claimBill.getBigDecimal("reamount"), unclaimamount, claimedamount, claimstatus, claimBill.getString("businesstype"), claimBill.getDate("tradetime"), claimBill.getString("tradedetailno"), claimBill.getString("drawername"), claimBill.getString("detailid"), claimBill.getString("bankdetailno"), bizDate, recPayTypeStr, EmptyUtil.isNoEmpty(recPayType) ? recPayType.getPkValue() : null,
            		payMenTypeValue, payMenType, paymentbasetype, recBasePayer != null ? recBasePayer.getLong("id") : null, recpayer, payer, 
            		defaultOrgIdStr, defaultOrgId, coreBillTypeStr, entryDt.get("e_corebilltype"), entryDt.get("e_corebillno"), entryDt.get("e_corebillid"), entryDt.get("e_corebillentryid"), entryDt.get("e_corebillentryseq"), 
            		EmptyUtil.isEmpty(entryDt.getDynamicObject("e_itemname")) ? null : entryDt.getDynamicObject("e_itemname").getPkValue(), entryDt.get("e_material"), entryDt.get("e_receivableamt"), entryDt.get("e_discountamt"), entryDt.get("e_fee"), entryDt.get("e_actamt"), EmptyUtil.isEmpty(entryDt.getDynamicObject("e_project")) ? null : entryDt.getDynamicObject("e_project").getPkValue(), EmptyUtil.isEmpty(entryDt.getDynamicObject("e_fundflowitem")) ? null : entryDt.getDynamicObject("e_fundflowitem").getPkValue(), EmptyUtil.isEmpty(entryDt.getDynamicObject("e_saleman")) ? null : entryDt.getDynamicObject("e_saleman").getPkValue(), claimBill.getString("description"), entryDt.get("e_remark"), entryDt.get("conbillentity"), entryDt.get("conbillnumber"), entryDt.get("conbillrownum"), entryDt.get("conbillid"), entryDt.get("conbillentryid"), EmptyUtil.isEmpty(entryDt.getDynamicObject("costcenter")) ? null : entryDt.getDynamicObject("costcenter").getPkValue(), EmptyUtil.isEmpty(entryDt.getDynamicObject("productline")) ? null : entryDt.getDynamicObject("productline").getPkValue(), claimTag,  accountBankId, claimBill.getString("oppbanknumber"), claimBill.getBigDecimal("claimamount") });
        }

    }
	
	/**
	 * Opens the batch input dialog only when exactly one row is selected, and shows a tip
	 * otherwise.
	 */
	private void doBatchInput() {
        EntryGrid entry = (EntryGrid)this.getView().getControl("cas_claim");
        int[] selectRows = entry.getSelectRows();
        if (selectRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据进行批量录入操作。", "BatchClaimPlugin_4", "fi-cas-formplugin", new Object[0]));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cas_batchclaim_input");
            showParameter.setAppId("cas");
            showParameter.setStatus(OperationStatus.EDIT);
            // The dialog is opened modally in edit state, with close action id
            // "cas_batchclaim_input".
            showParameter.setCloseCallBack(new CloseCallBack(this, "cas_batchclaim_input"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }

    }
	
	/**
	 * Opens the payment info dialog for the current row, passing its values as custom parameters.
	 * The close action id "cas_batchpayclaim_info" routes the answer back through closedCallBack.
	 */
	private void showPayInfo() {
        int entryInd = this.getModel().getEntryCurrentRowIndex("cas_claim");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_batchpayclaim_info");
        showParameter.setCloseCallBack(new CloseCallBack(this, "cas_batchpayclaim_info"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The payment type is passed as its pk, or as null when no type is set.
        showParameter.setCustomParam("paytype", CasHelper.isNotEmpty(this.getModel().getValue("paytype")) ? ((DynamicObject) this.getModel().getValue("paytype", entryInd)).getPkValue() : null);
        showParameter.setCustomParam("payeetype", this.getModel().getValue("payeetype", entryInd));
        showParameter.setCustomParam("recbasetype", this.getModel().getValue("recbasetype", entryInd));
        Object payeeId = this.getModel().getValue("recpayee", entryInd);
        showParameter.setCustomParam("recbasepayee", payeeId);
        showParameter.setCustomParam("recpayee", this.getModel().getValue("recpayee", entryInd));
        // The settlement org is passed only when the row has one.
        DynamicObject settleOrg = (DynamicObject)this.getModel().getValue("settleorg", entryInd);
        if (CasHelper.isNotEmpty(settleOrg)) {
            showParameter.setCustomParam("settleorg", settleOrg.getPkValue());
        }

        showParameter.setCustomParam("claimtag", this.getModel().getValue("claimtag", entryInd));
        DynamicObject org = (DynamicObject)this.getModel().getValue("org", entryInd);
        showParameter.setCustomParam("org", org.getPkValue());
        this.getView().showForm(showParameter);
    }

	/**
	 * 收款信息
	 */
	   private void showRecInfo() {
		// Opens the receipt info dialog. One selected row passes that row's values. Several
		// selected rows pass combined values and turn on batch edit. With no selection the dialog
		// opens without row parameters.
		FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_batchclaim_info");
        showParameter.setCloseCallBack(new CloseCallBack(this, "cas_batchclaim_info"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("cas_claim");
        int[] selectRows = entryGrid.getSelectRows();
        // In single-row mode values are read from the model's current row index, not from
        // selectRows[0].
        if (selectRows.length == 1) {
        	int entryInd = this.getModel().getEntryCurrentRowIndex("cas_claim");
            showParameter.setCustomParam("recpaytype", CasHelper.isNotEmpty(this.getModel().getValue("recpaytype")) ? ((DynamicObject) this.getModel().getValue("recpaytype", entryInd)).getPkValue() : null);
            showParameter.setCustomParam("paymenttype", this.getModel().getValue("paymenttype", entryInd));
            showParameter.setCustomParam("payerbasetype", this.getModel().getValue("paymentbasetype", entryInd));
            //付款人
            DynamicObject payerIdObj = (DynamicObject)this.getModel().getValue("payerid", entryInd);
            Object payerId = null;
            if(CasHelper.isNotEmpty(payerIdObj)) {
            	payerId = payerIdObj.getPkValue();
            }
            
            DynamicObject accountBankObj = (DynamicObject)this.getModel().getValue("accountbank", entryInd);
            // 0 is sent when the row has no bank account.
            Long accountBankId = 0l;
            if(CasHelper.isNotEmpty(accountBankObj)) {
            	accountBankId = (Long)accountBankObj.getPkValue();
            }

            showParameter.setCustomParam("payerid", payerId);
            showParameter.setCustomParam("payer", this.getModel().getValue("payer", entryInd));
            DynamicObject settleOrg = (DynamicObject)this.getModel().getValue("settleorg", entryInd);
            if (CasHelper.isNotEmpty(settleOrg)) {
                showParameter.setCustomParam("settleorg", settleOrg.getPkValue());
            }
            
            showParameter.setCustomParam("corebilltype", this.getModel().getValue("corebilltype", entryInd));
            showParameter.setCustomParam("corebillno", this.getModel().getValue("corebillno", entryInd));
            showParameter.setCustomParam("corebillid", this.getModel().getValue("corebillid", entryInd));
            showParameter.setCustomParam("corebillentryid", this.getModel().getValue("corebillentryid", entryInd));
            showParameter.setCustomParam("corebillentryseq", this.getModel().getValue("corebillentryseq", entryInd));
            showParameter.setCustomParam("oppbanknumber", getModel().getValue("oppbanknumber", entryInd));//对方账号
            showParameter.setCustomParam("accountbank", accountBankId);

            DynamicObject org = (DynamicObject)this.getModel().getValue("org", entryInd);
            showParameter.setCustomParam("org", org.getPkValue());
            showParameter.setCustomParam("claimtag", this.getModel().getValue("claimtag", entryInd));
            showParameter.setCustomParam("recpayer", this.getModel().getValue("recpayer", entryInd));
            showParameter.setCustomParam("businesstype", this.getModel().getValue("businesstype", entryInd));
            showParameter.setCustomParam("currency", this.getModel().getValue("currency", entryInd));
            showParameter.setCustomParam("isbatchedit", false);
            Date timeTrade = (Date)this.getModel().getValue("tradetime", entryInd);
    		// Trade time is sent as a "yyyy-MM-dd" string.
    		String dtStr = DateUtils.formatString(timeTrade, "yyyy-MM-dd");
            showParameter.setCustomParam("tradetime", dtStr);
        } else if (selectRows.length > 1) {
            // In batch mode claimtag is true if any selected row is tagged.
            boolean claimtag = false;
            Set<Long> accountSet = new HashSet<>(16);
            Set<String> oppAccountSet = new HashSet<>(16);	// 对方银行账号
            Set<Long> orgSet = new HashSet<>(16);
            Set<Long> settleOrgSet = new HashSet<>(16);
            Set<Long> currencySet = new HashSet<>(16);
            
            Date minTradeTime = null;
            for (int i = 0; i < selectRows.length; i++) {
            	int entryInd = selectRows[i];
            	DynamicObject entry = this.getModel().getEntryRowEntity("cas_claim", entryInd);
            	
            	if (entry.getBoolean("claimtag")) {
            		claimtag = true;
            	}
            	
            	Date tradeTime = entry.getDate("tradetime");	
            	// Keeps the earliest trade time. For example, rows on day 5, day 2 and day 9 give
            	// day 2.
            	minTradeTime = ((minTradeTime == null || minTradeTime.after(tradeTime)) ? tradeTime : minTradeTime);
            	
            	// 获取账户
            	DynamicObject accountBankObj = entry.getDynamicObject("accountbank");
            	addToSetIfNotNull(accountSet, accountBankObj, "id");
            	
            	// 获取对方银行账号
            	String oppAccount = entry.getString("oppbanknumber");
            	// Empty counterparty account numbers are added too, so the set may hold null
            	// alongside real numbers.
            	oppAccountSet.add(oppAccount);
            	
            	// 获取组织
            	DynamicObject orgObj = entry.getDynamicObject("org");
            	addToSetIfNotNull(orgSet, orgObj, "id");
            	
            	// 获取结算组织
            	DynamicObject settleOrgObj = entry.getDynamicObject("settleorg");
            	addToSetIfNotNull(settleOrgSet, settleOrgObj, "id");
            	
            	// 获取币种
            	 DynamicObject currencyObj = entry.getDynamicObject("currency");
                 addToSetIfNotNull(currencySet, currencyObj, "id");
            }
            
            // Rows without a settle org add nothing to the set. One org plus empty rows passes,
            // while all-empty rows, or two different orgs, block the batch edit.
            if (settleOrgSet.size() != 1) {
            	this.getView().showTipNotification(ResManager.loadKDString("勾选数据的结算组织不一致，不允许批量编辑，请检查。", "BatchClaimPlugin_5", "fi-cas-formplugin", new Object[0]));
                return;
            }
            
    		String dtStr = DateUtils.formatString(minTradeTime, "yyyy-MM-dd");
    		showParameter.setCustomParam("tradetime", dtStr);
    		showParameter.setCustomParam("claimtag", claimtag);
            // Currency and business type come from the first selected row. ismulcurrency tells the
            // dialog whether the selected rows use more than one currency.
            showParameter.setCustomParam("currency", this.getModel().getValue("currency", selectRows[0]));
            showParameter.setCustomParam("businesstype", this.getModel().getValue("businesstype",selectRows[0]));
            DynamicObject org = (DynamicObject)this.getModel().getValue("org", selectRows[0]);
            DynamicObject settleOrg = (DynamicObject)this.getModel().getValue("settleorg", selectRows[0]);
            if (CasHelper.isNotEmpty(settleOrg)) {
                showParameter.setCustomParam("settleorg", settleOrg.getPkValue());
            }
            
            // The org is passed only when all selected rows share one org, and is null otherwise.
            showParameter.setCustomParam("org", orgSet.size() ==1 ? org.getPkValue() : null);
            showParameter.setCustomParam("accountbank", accountSet);
            showParameter.setCustomParam("oppbanknumber", oppAccountSet);
            showParameter.setCustomParam("ismulcurrency", currencySet.size()>1 ? Boolean.TRUE : Boolean.FALSE);
            // Account and counterparty account sets are passed whole. isbatchedit tells
            // closedCallBack to write the answer to every selected row.
            showParameter.setCustomParam("isbatchedit", true);
        }

        this.getView().showForm(showParameter);
	}
	
	    // 收集非空对象的指定字段id
	    private void addToSetIfNotNull(Set<Long> set, DynamicObject obj, String fieldName) {
	        // Does nothing when the object, or its id in the named field, is null, so the sets
	        // hold real ids only.
	        if (obj != null) {
	            Long id = obj.getLong(fieldName);
	            if (id != null) {
	                set.add(id);
	            }
	        }
	    }


	/**
	 * Returns true as soon as any selected row has claimtag set, and false for an empty selection.
	 */
	private boolean isClaimtag(int[] selectRows, DynamicObjectCollection casClaim) {
		boolean claimtag = false;
		for (int selectRow : selectRows) {
			if (casClaim.get(selectRow).getBoolean("claimtag")) {
				claimtag = true;
				break;
			}
		}
		return claimtag;

	}

	/**
	 * Maps a payer or payee entity key to the ClaimPaymentTypeEnum display name. An unknown key
	 * yields an empty string, and a null key throws NullPointerException from the string switch.
	 */
	private Object getType(String type) {
		Object res = "";
		switch (type) {
			case "bos_org":
				res = ClaimPaymentTypeEnum.ORG.getName();
				break;
			case "bd_supplier":
				res = ClaimPaymentTypeEnum.SUPPLIER.getName();
				break;
			case "bd_customer":
				res = ClaimPaymentTypeEnum.CUSTOMER.getName();
				break;
			case "bos_user":
				res = ClaimPaymentTypeEnum.USER.getName();
				break;
			case "other":
				res = ClaimPaymentTypeEnum.OTHER.getName();
				break;
			default:
				break;
		}

		return res;
	}
	
	/**
	 * Maps a core bill entity key to the ClaimCoreBillTypeEnum display name. An unknown key yields
	 * an empty string, and a null key throws NullPointerException from the switch.
	 */
	public Object getCoreBillType(String type) {
		Object res = "";
		switch (type) {
			case "ar_finarbill":
				res = ClaimCoreBillTypeEnum.FINARBILL.getName();
				break;
			case "sm_salorder":
				res = ClaimCoreBillTypeEnum.SALORDER.getName();
				break;
			case "conm_salcontract":
				res = ClaimCoreBillTypeEnum.SALCONTRACT.getName();
				break;
			case "cas_paybill":
				res = ClaimCoreBillTypeEnum.PAYBILL.getName();
				break;
			case "fr_glreim_paybill":
				res =ClaimCoreBillTypeEnum.GLREIMBILL.getName();
				break;
			case "fr_glreim_recbill":
				res =ClaimCoreBillTypeEnum.GLREIMRECBILL.getName();
				break;
			case "cas_agentpaybill":
				res =ClaimCoreBillTypeEnum.CAS_AGENT_PAY_BILL.getName();
				break;
			case "mscon_performplanin":
				res =ClaimCoreBillTypeEnum.MSCON_PERFORMPLANIN.getName();
				break;
			default:
				break;
		}
		return res;
	}
	
	/**
	 * Clicking a claimno cell opens the claim notice with that bill number in view mode on a new
	 * main tab. The notice id is looked up by number, and the first match is used.
	 */
	public void hyperLinkClick(HyperLinkClickEvent evt) {
        if (StringUtils.equals("claimno", evt.getFieldName())) {
            Object claimNo = this.getModel().getValue("claimno", this.getModel().getEntryCurrentRowIndex("cas_claim"));
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_claimannounce");
            QFilter billno = new QFilter("billno", "=", claimNo);
        	DynamicObjectCollection ids = QueryServiceHelper.query("cas_claimannounce", "id", new QFilter[]{billno});
        	showParameter.setFormId("cas_claimannounce");
            showParameter.setPkId(ids.get(0).getLong("id"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }
	
	/**
	 * 设置收款相关信息
	 * @param returnData
	 * @param rowIdx
	 */
	private void setRecClaimInfo(Map<String, Object> returnData, int rowIdx) {
        // Writes the values returned by the receipt dialog into one row. Display strings are
        // derived first, each becoming null when its source is null, and then the raw fields and
        // contract link fields are set.
        DynamicObject recPayType = (DynamicObject)returnData.get("recpaytype");
        String paymentType = (String)returnData.get("paymenttype");
        DynamicObject settleOrg = (DynamicObject)returnData.get("settleorg");
        String coreBillType = (String)returnData.get("corebilltype");
        String coreBillNo = (String)returnData.get("corebillno");
        // The receipt type and settlement org names are read in the current locale.
        String recPayTypeStr = Optional.ofNullable(recPayType).map((p) -> {
            return p.getLocaleString("name");
        }).map(Object::toString).orElse(null);
        String paymenttypestr = Optional.ofNullable(paymentType).map((p) -> {
            return (String)getType(p);
        }).orElse(null);
        String settleorgstr = Optional.ofNullable(settleOrg).map((p) -> {
            return p.getLocaleString("name");
        }).map(Object::toString).orElse(null);
        String corebilltypestr = Optional.ofNullable(coreBillType).map((c) -> {
            return (String)getCoreBillType(c);
        }).orElse(null);
        // beginInit keeps these writes from triggering propertyChanged, so the row's enable state
        // is not refreshed here. updateView redraws the whole grid at the end.
        this.getModel().beginInit();
        this.getModel().setValue("recpaytypestr", recPayTypeStr, rowIdx);
        this.getModel().setValue("paymenttypestr", paymenttypestr, rowIdx);
        this.getModel().setValue("settleorgstr", settleorgstr, rowIdx);
        this.getModel().setValue("corebilltypestr", corebilltypestr, rowIdx);
        String corebillId = (String)returnData.get("corebillid");
        QFilter coreBillQf;
        // When the dialog returned a core bill number but no id, the id is looked up in the
        // coreBillType entity by billno. The first match is stored as a string.
        if (CasHelper.isEmpty(corebillId) && CasHelper.isNotEmpty(coreBillNo)) {
            coreBillQf = new QFilter("billno", "=", coreBillNo);
            DynamicObjectCollection coreBillColl = QueryServiceHelper.query(coreBillType, "id", new QFilter[]{coreBillQf});
            if (EmptyUtil.isNoEmpty(coreBillColl)) {
                corebillId = String.valueOf(coreBillColl.get(0).getLong("id"));
            }
        }
        
        Long coreBillEntryId = (Long)returnData.get("corebillentryid");
        this.getModel().setValue("corebillid", corebillId, rowIdx);
        this.getModel().setValue("corebillentryid", coreBillEntryId, rowIdx);
        this.getModel().setValue("corebillentryseq", returnData.get("corebillentryseq"), rowIdx);
        this.getModel().setValue("recpaytype", recPayType, rowIdx);
        this.getModel().setValue("paymenttype", paymentType, rowIdx);
        this.getModel().setValue("paymentbasetype", returnData.get("payerbasetype"), rowIdx);
        this.getModel().setValue("settleorg", settleOrg, rowIdx);
        this.getModel().setValue("corebilltype", coreBillType, rowIdx);
        this.getModel().setValue("corebillno", returnData.get("corebillno"), rowIdx);
        this.getModel().setValue("payer", returnData.get("payer"), rowIdx);
        this.getModel().setValue("payerid", returnData.get("payerid"), rowIdx);
        // recpayer receives the same payerid value as payerid.
        this.getModel().setValue("recpayer", returnData.get("payerid"), rowIdx);
        // Runs after corebillid is resolved, because the contract link depends on the resolved id.
        this.setConBillInfo(coreBillType, corebillId, returnData, rowIdx);
        this.getModel().endInit();
        this.getView().updateView("cas_claim");
    }
	
	/**
	 * Fills or clears the five contract link fields of a row. For sales orders they are copied
	 * from the order entry's own contract fields. For sales contracts the contract itself is the
	 * link. For other types, or when no core bill id is known, they are cleared.
	 */
	private void setConBillInfo(String coreBillType, String corebillId, Map<String, Object> returnData, int rowIdx) {
        String entryEntityKey = (String)returnData.get("corebillentrykey");
        Long entryPKValue = (Long)returnData.get("corebillentryid");
        if (this.SAL_BILL_TYPES.contains(coreBillType)) {
            boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
            // Entry-level lookup applies only when the dialog reported the "billentry" entry and
            // an entry id.
            boolean isMaterialEntry = !StringUtils.isEmpty(entryEntityKey) && "billentry".equals(entryEntityKey);
            boolean isSelectEntry = !StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue);
            if (isSelectEntry && isMaterialEntry) {
                // For example, a sales order reads
                // "billentry.conbillnumber,billentry.conbillrownum,billentry.conbillid,billentry.conbillentryid".
                // A contract reads its id, billno, line number and entry id, filtered by the
                // chosen entry id.
                List<String> conGroupFields = isSalOrder ? Arrays.asList(entryEntityKey + ".conbillnumber", entryEntityKey + ".conbillrownum", entryEntityKey + ".conbillid", entryEntityKey + ".conbillentryid") : Arrays.asList("id", "billno", entryEntityKey + ".lineno", entryEntityKey + ".id");
                QFilter[] filters = new QFilter[]{new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), filters);
                if (queryInfo != null) {
                    this.getModel().setValue("conbillentity", "conm_salcontract", rowIdx);
                    this.getModel().setValue("conbillnumber", isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillnumber") : queryInfo.getString("billno"), rowIdx);
                    this.getModel().setValue("conbillrownum", isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillrownum") : queryInfo.getString(entryEntityKey + ".lineno"), rowIdx);
                    this.getModel().setValue("conbillid", isSalOrder ? queryInfo.getLong(entryEntityKey + ".conbillid") : queryInfo.getLong("id"), rowIdx);
                    this.getModel().setValue("conbillentryid", isSalOrder ? queryInfo.getLong(entryEntityKey + ".conbillentryid") : queryInfo.getLong(entryEntityKey + ".id"), rowIdx);
                }
            } else if (EmptyUtil.isNoEmpty(corebillId)) {
                // Without a chosen entry the lookup goes by header id. queryOne then yields a
                // single row even when the bill has several entries.
                List<String> conGroupFields = isSalOrder ? Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum", "billentry.conbillid", "billentry.conbillentryid") : Arrays.asList("id", "billno", "billentry.id");
                QFilter filter = new QFilter("id", "=", Long.valueOf(corebillId));
                DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), new QFilter[]{filter});
                if (queryInfo != null) {
                    this.getModel().setValue("conbillnumber", isSalOrder ? queryInfo.getString("billentry.conbillnumber") : queryInfo.getString("billno"), rowIdx);
                    this.getModel().setValue("conbillid", isSalOrder ? queryInfo.getLong("billentry.conbillid") : queryInfo.getLong("id"), rowIdx);
                    this.getModel().setValue("conbillentity", "conm_salcontract", rowIdx);
                    // In this header-level path the row number is set to an empty string. For
                    // contracts the entry id is the one the dialog returned.
                    this.getModel().setValue("conbillrownum", "", rowIdx);
                    if (!isSalOrder) {
                        this.getModel().setValue("conbillentryid", entryPKValue, rowIdx);
                    }
                }
            }
        }

        // Runs after the branches above. So for a non-sales type, or an empty corebillId, any
        // contract values written just before are cleared as well.
        if (EmptyUtil.isEmpty(corebillId) || !this.SAL_BILL_TYPES.contains(coreBillType)) {
            this.getModel().setValue("conbillnumber", (Object)null, rowIdx);
            this.getModel().setValue("conbillid", (Object)null, rowIdx);
            this.getModel().setValue("conbillentity", (Object)null, rowIdx);
            this.getModel().setValue("conbillrownum", (Object)null, rowIdx);
            this.getModel().setValue("conbillentryid", (Object)null, rowIdx);
        }

        // Without a core bill id, the entry id and entry sequence returned by the dialog are
        // cleared too.
        if (EmptyUtil.isEmpty(corebillId)) {
            this.getModel().setValue("corebillentryid", (Object)null, rowIdx);
            this.getModel().setValue("corebillentryseq", (Object)null, rowIdx);
        }

    }
	
	/**
	 * 认领单款项扩展,使用SDK插件接口
	 * @param type 类型
	 * @param claimBill 收付款认领单
	 * @param claimBillFirstEntryRow 收付款认领单第一行表体(收款和付款类型不同)
	 * @param batchClaimBillCurrentRow 批量认领单当前行
	 * @return 收付款认领单
	 */
	private DynamicObject setClaimBillExt(String type, DynamicObject claimBill, DynamicObject claimBillFirstEntryRow, DynamicObject batchClaimBillCurrentRow) {
		// Calls the registered IBatchClaimBillInterface extensions under SDK_CLAIMBILL_EXT. If the
		// first result is not empty, it replaces the bill. With no extension, or an empty result,
		// the bill passed in is returned unchanged.
		PluginProxy<IBatchClaimBillInterface> pluginProxy = PluginProxy.create(IBatchClaimBillInterface.class, SDK_CLAIMBILL_EXT);
        List<DynamicObject> resultList = pluginProxy.callReplace(proxy -> {
        	return proxy.setClaimBillExt(type, claimBill, claimBillFirstEntryRow,batchClaimBillCurrentRow);
        });
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
    		return resultList.get(0);
    	}else {
    		return claimBill;
    	}
	}

}
