/*
 * Copies existing permission assignments from older permission items to newer ones as an upgrade
 * step. updatePermission looks up the source and target items by number in perm_permitem. It then
 * walks existAppIDs in step with a list of entity-id arrays, one per app, and calls
 * PermissionUpgradeServiceImpl once per entity with the app's id and the target item.
 * importPermission, exportPermission and printPermission each pair one source item with one target
 * item over the operation or print entity lists. otherPermission handles a fixed set of single
 * entities, each with its own targets. The upgrade* instance methods wrap these steps and return
 * an RpcResult serialized to JSON instead of letting an exception escape.
 */
package kd.fi.cas.formplugin.permission;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;

public class PermissionUpgradeUtils {   

	private static Log logger = LogFactory.getLog(PermissionUpgradeUtils.class);
	
	/**
	 * One instance, created when the class loads, is shared by every static method.
	 */
	private static PermissionUpgradeServiceImpl permission = new PermissionUpgradeServiceImpl();
	
	/**
	 * Index i here pairs with entityTypeIDs.get(i), so this order must match the order in which
	 * the static block fills both lists. Example: index 4 is cdm, and the fifth array added is
	 * cdmEntityTypeIDs.
	 */
	private static final String[] existAppIDs = new String[] {"cas","cbei","bei","am","cdm","mon","fs","psd","cfm","fca","base"};//应用id
	/**
	 * Each element holds the entity ids for one app, in existAppIDs order; an empty array means no
	 * call is made for that app.
	 */
	private static final List<String[]> existEntityTypeIDs = new ArrayList<String[]>();//操作权限实体数组
	/**
	 * Same pairing with existAppIDs as the operation list, but holding the entities that
	 * printPermission covers.
	 */
	private static final List<String[]> existEntityTypeIDs_p = new ArrayList<String[]>();//打印权限实体数组

	private static final String[] casEntityTypeIDs = new String[]{"cas_accountcash","cas_fundflowitem","cas_paymentbilltype","cas_receivingbilltype","cas_recbill","cas_paybill","cas_exchangebill","cas_companyunreach","cas_bankunreach","cas_claimcenterbill","cas_capitalsumrpt","cas_capitaldailyrpt"};
	private static final String[] casPrintEntityTypeIDs = new String[] {"cas_bankjournalformrpt","cas_capitalsumrpt","cas_capitaldailyrpt"};
	private static final String[] cbeiEntityTypeIDs = new String[] {"bei_bankbalance","bei_elecreceipt","bei_betransdetail_imp"};
	private static final String[] cbeiPrintEntityTypeIDs = new String[] {};
	private static final String[] beiEntityTypeIDs = new String[] {"bei_paybillupdatestatus","bei_bankbalance","bei_elecreceipt","bei_betransdetail_imp"};
	private static final String[] beiPrintEntityTypeIDs = new String[] {};
	private static final String[] amEntityTypeIDs = new String[] {};
	private static final String[] amPrintEntityTypeIDs = new String[] {};
	private static final String[] cdmEntityTypeIDs = new String[] {"cdm_receivablebill","cdm_payablebill","cdm_drafttradebill","cdm_cheque_purch"};
	private static final String[] cdmPrintEntityTypeIDs = new String[] {};
	private static final String[] monEntityTypeIDs = new String[] {"mon_accountmoney","mon_poolmoney","mon_fundflow","mon_finevaluation","mon_evalution","mon_monitorresult"};
	private static final String[] monPrintEntityTypeIDs = new String[] {};
	/**
	 * Entity ids need not carry the app's own prefix: these cas_ entities are assigned under the
	 * fs app's id.
	 */
	private static final String[] fsEntityTypeIDs = new String[] {"cas_receivingbilltype","cas_paymentbilltype","cas_capitaldailyrpt","cas_capitalsumrpt"};
	private static final String[] fsPrintEntityTypeIDs = new String[] {"cas_bankjournalformrpt"};
	private static final String[] psdEntityTypeIDs = new String[] {};
	private static final String[] psdPrintEntityTypeIDs = new String[] {};
	private static final String[] cfmEntityTypeIDs = new String[] {"cfm_creditlimit","cfm_use_credit","cfm_loancontractbill","cfm_loanbill","cfm_repaymentbill","cfm_interestbill","cfm_preinterestbill","cfm_contractextendbill","cfm_creditsumrpt","cfm_creditdetailrpt","cfm_repaymentwarnrpt","cfm_initbill",
																   	   "cfm_financingvarieties","cfm_credittype","cfm_inscheme","cfm_repayagingcheme","cfm_projecttatisticsrpt","cfm_creditreturn","cfm_credituse"};
	private static final String[] cfmPrintEntityTypeIDs = new String[] {};
	private static final String[] fcaEntityTypeIDs = new String[] {"fca_autotrans","fca_transdownbill","fca_transupbill"};
	private static final String[] fcaPrintEntityTypeIDs = new String[] {};
	private static final String[] baseEntityTypeIDs = new String[] {"bd_finorginfo"};
	private static final String[] basePrintEntityTypeIDs = new String[] {};
	
	static {
		// 操作权限实体数组
		existEntityTypeIDs.add(casEntityTypeIDs);
		// Adding, dropping or reordering a line here changes which app each array pairs with. The
		// list needs one array per entry of existAppIDs, since fewer arrays make get(i) throw.
		existEntityTypeIDs.add(cbeiEntityTypeIDs);
		existEntityTypeIDs.add(beiEntityTypeIDs);
		existEntityTypeIDs.add(amEntityTypeIDs);
		existEntityTypeIDs.add(cdmEntityTypeIDs);
		existEntityTypeIDs.add(monEntityTypeIDs);
		existEntityTypeIDs.add(fsEntityTypeIDs);
		existEntityTypeIDs.add(psdEntityTypeIDs);
		existEntityTypeIDs.add(cfmEntityTypeIDs);
		existEntityTypeIDs.add(fcaEntityTypeIDs);
		existEntityTypeIDs.add(baseEntityTypeIDs);
		
		// 打印权限实体数组
		existEntityTypeIDs_p.add(casPrintEntityTypeIDs);
		// The print list follows the same order as the operation list above, so both must stay in
		// step with existAppIDs.
		existEntityTypeIDs_p.add(cbeiPrintEntityTypeIDs);
		existEntityTypeIDs_p.add(beiPrintEntityTypeIDs);
		existEntityTypeIDs_p.add(amPrintEntityTypeIDs);
		existEntityTypeIDs_p.add(cdmPrintEntityTypeIDs);
		existEntityTypeIDs_p.add(monPrintEntityTypeIDs);
		existEntityTypeIDs_p.add(fsPrintEntityTypeIDs);
		existEntityTypeIDs_p.add(psdPrintEntityTypeIDs);
		existEntityTypeIDs_p.add(cfmPrintEntityTypeIDs);
		existEntityTypeIDs_p.add(fcaPrintEntityTypeIDs);
		existEntityTypeIDs_p.add(basePrintEntityTypeIDs);
	}

	private static void updatePermission(String permItemId, String newPermItemId,
			List<String[]> entityTypeIDs) {
		// Each item number must match at least one row, because an empty result makes get(0)
		// throw; the upgrade* wrappers catch that and return an error result. The first row's id
		// is used, converted to a string.
		DynamicObjectCollection load = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] { new QFilter("number", "=", permItemId)});
        String pkValue = String.valueOf(load.get(0).getLong("id"));//被继承的权限项id
        
        DynamicObjectCollection load1 = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] { new QFilter("number", "=", newPermItemId)});
        String pkValue1 = String.valueOf(load1.get(0).getLong("id"));//新权限项id

		// For every app, the id from AppMetadataCache and the entity id are each passed twice to
		// the service, once in the source position and once in the target position.
		for (int i = 0; i < existAppIDs.length; i++) {
			String appId = existAppIDs[i];
			AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
			String id = appInfo.getId();
			String[] tempStr = entityTypeIDs.get(i);
			for (String entityTypeID : tempStr) {
				// Every call carries the single target item, wrapped in a one-element list.
				permission.addPermItemsByExistPermItem(pkValue, entityTypeID, id, entityTypeID, id, Collections.singletonList(pkValue1));				
			}
		}
	}

	/**
	 * 权限迁移规则：
	 * （1）从QXX0002“出纳相关的单据导入”复制到“QXX0020单据导入”；
	 * （2）从QXX0001“出纳查看”复制到“QXX0021 单据导出”；
	 */
	public static void importPermission() {

		// 【QXX0002 出纳相关的单据导入-->QXX0020 单据导入】的权限分配
		updatePermission("QXX0002", "QXX0020", existEntityTypeIDs);

	}

	/**
	 * 权限迁移规则：
	 * （1）从QXX0002“出纳相关的单据导入”复制到“QXX0020单据导入”；
	 * （2）从QXX0001“出纳查看”复制到“QXX0021 单据导出”；
	 */
	public static void exportPermission() {

		// 【QXX0001 出纳查看-->QXX0021 单据导出】的权限分配
		updatePermission("QXX0001", "QXX0021", existEntityTypeIDs);

	}
	
	/**
	 * 权限迁移规则：
	 * （2）从QXX0001“出纳查看”复制到“QXX0014 出纳打印”；
	 */
	public static void printPermission() {

		// 【QXX0001 出纳查看-->QXX0014 出纳打印】的权限分配
		updatePermission("QXX0001", "QXX0014", existEntityTypeIDs_p);

	}

	/**
	 	——其余权限实体,由老权限复制子权限到新权限：
		出纳查看（QXX0001）、出纳相关的单据导入（QXX0002）这两个权限分别复制到老的子权限上。
		以往出纳查看-->QXX0004 出纳补记录
	 */
	public static void otherPermission() {

		// pkValue will hold the id of QXX0002 and pkValue_query the id of QXX0001. Each block
		// below looks up its target items by number, collects their ids in the shared pkValues
		// list, and calls the service with one of these two ids as the source.
		String pkValue = "", pkValue1 = "";//QXX0002 权限项id
		String pkValue_query = "";//新的出纳查看的pkValue
		List<String> pkValues = new ArrayList<String>();
		DynamicObjectCollection load1 = null;
		
		DynamicObjectCollection load = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] { new QFilter("number", "=", "QXX0002")});
        pkValue = String.valueOf(load.get(0).getLong("id"));
        
        DynamicObjectCollection load_query = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] { new QFilter("number", "=", "QXX0001")});
        pkValue_query = String.valueOf(load_query.get(0).getLong("id"));
        
        String id = "", entityTypeID = "";
		// id is reassigned before the bei, cbei and cfm blocks, so each call uses the app id that
		// was set most recently above it.
		AppInfo appInfo = AppMetadataCache.getAppInfo("cas");
		id = appInfo.getId();
		
		//cas的分配-----------------------------------------------------------------------
		entityTypeID = "cas_paybill";
		// pkValues is one list reused by every block, so it is cleared first; without this a later
		// call would also carry the previous block's targets.
		pkValues.clear();
		
		// cas_paybill gets three target items in a single call, with QXX0002 as the source.
		load1 = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] {new QFilter("number", "=", "CAS-PAYBILL-001") });
		pkValue1 = String.valueOf(load1.get(0).getLong("id"));
		pkValues.add(pkValue1);

		load1 = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] {new QFilter("number", "=", "CAS-PAYBILL-002") });
		pkValue1 = String.valueOf(load1.get(0).getLong("id"));
		pkValues.add(pkValue1);
		
		load1 = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] {new QFilter("number", "=", "CAS-PAYBILL-003") });
		pkValue1 = String.valueOf(load1.get(0).getLong("id"));
		pkValues.add(pkValue1);
		
		permission.addPermItemsByExistPermItem(pkValue, entityTypeID, id, entityTypeID, id, pkValues);
		
		//cas_recchgbill--拷贝QXX0099
		entityTypeID = "cas_recchgbill";
		pkValues.clear();
		
		// cas_recchgbill and cas_balanceadjust take QXX0001 as their source, each with one target
		// item.
		load1 = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] {new QFilter("number", "=", "QXX0099") });
		pkValue1 = String.valueOf(load1.get(0).getLong("id"));
		pkValues.add(pkValue1);
		

		permission.addPermItemsByExistPermItem(pkValue_query, entityTypeID, id, entityTypeID, id, pkValues);
		
		//cas_balanceadjust--要拷贝QXX0004 出纳补记录
		entityTypeID = "cas_balanceadjust";
		pkValues.clear();
				
		load1 = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] {new QFilter("number", "=", "QXX0004") });
		pkValue1 = String.valueOf(load1.get(0).getLong("id"));
		pkValues.add(pkValue1);
				
		permission.addPermItemsByExistPermItem(pkValue_query, entityTypeID, id, entityTypeID, id, pkValues);
		
		//--bei的赋值给联机查询---------------------------------------------------
		AppInfo appInfo1 = AppMetadataCache.getAppInfo("bei");
		id = appInfo1.getId();
		// bei_onlinequery is assigned twice with the same target item QXBEI0001: here under the
		// bei app id and below under the cbei app id.
		entityTypeID = "bei_onlinequery";//联机查询的界面id
		pkValues.clear();
		
		load1 = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] {new QFilter("number", "=", "QXBEI0001") });//赋给联机查看权限“联机查询查看”
		pkValue1 = String.valueOf(load1.get(0).getLong("id"));
		pkValues.add(pkValue1);
		

		permission.addPermItemsByExistPermItem(pkValue_query, entityTypeID, id, entityTypeID, id, pkValues);
		//---------------------------------------------

		//----cbei的赋值给联机查询------------------------------------------------------------------ 
		AppInfo appInfo2 = AppMetadataCache.getAppInfo("cbei");
		id = appInfo2.getId();
		entityTypeID = "bei_onlinequery";//联机查询的界面id
		pkValues.clear();
		
		load1 = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] {new QFilter("number", "=", "QXBEI0001") });//赋给联机查看权限“联机查询查看”
		pkValue1 = String.valueOf(load1.get(0).getLong("id"));
		pkValues.add(pkValue1);
		

		permission.addPermItemsByExistPermItem(pkValue_query, entityTypeID, id, entityTypeID, id, pkValues);
		
		//-----------------------------------------------------------------------------------------
		
		//cfm的分配--cfm_use_credit
		AppInfo appInfo3 = AppMetadataCache.getAppInfo("cfm");
		id = appInfo3.getId();
		
		entityTypeID = "cfm_use_credit";
		pkValues.clear();
		
		// cfm_use_credit is the only non-cas entity in this method that takes QXX0002 as its
		// source.
		load1 = QueryServiceHelper.query("perm_permitem", "id", new QFilter[] {new QFilter("number", "=", "CFM-USE-CREDIT-001") });
		pkValue1 = String.valueOf(load1.get(0).getLong("id"));
		pkValues.add(pkValue1);
		

		permission.addPermItemsByExistPermItem(pkValue, entityTypeID, id, entityTypeID, id, pkValues);

		
	}

	/**
	 * The three steps run in order and stop at the first exception, so a failure in
	 * exportPermission skips printPermission. otherPermission is not part of this sequence;
	 * upgradeOtherPerm runs it. On success the RpcResult is serialized exactly as constructed,
	 * since no status is set here.
	 */
	public String upgrade(){
		RpcResult recResult= new RpcResult();
		try {
			importPermission();
			exportPermission();
			printPermission();
		} catch (Exception e) {
			recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(e.getMessage());
            logger.error("upgrade() exception:", e);
		}
		String msg = JSON.toJSONString(recResult);
        return msg;
	}

	/**
	 * The single-step wrappers follow the same pattern as upgrade: run one step, then catch any
	 * exception, set the ERROR status and message, log it, and return the JSON either way.
	 */
	public String upgradeImportPerm() {
		RpcResult recResult= new RpcResult();
		try {
			importPermission();
		} catch (Exception e) {
			recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(e.getMessage());
            logger.error("upgradeImportPerm() exception:", e);
		}
		String msg = JSON.toJSONString(recResult);
        return msg;
	}

	public String upgradeExportPerm() {
		RpcResult recResult= new RpcResult();
		try {
			exportPermission();
		} catch (Exception e) {
			recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(e.getMessage());
            logger.error("upgradeExportPerm() exception:", e);
		}
		String msg = JSON.toJSONString(recResult);
        return msg;
	}

	public String upgradePrintPerm() {
		RpcResult recResult= new RpcResult();
		try {
			printPermission();
		} catch (Exception e) {
			recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(e.getMessage());
            logger.error("upgradePrintPerm() exception:", e);
		}
		String msg = JSON.toJSONString(recResult);
        return msg;
	}

	/**
	 * This wrapper is how otherPermission's fixed per-entity assignments run, apart from the three
	 * mapped steps in upgrade.
	 */
	public String upgradeOtherPerm() {
		RpcResult recResult= new RpcResult();
		try {
			otherPermission();
		} catch (Exception e) {
			recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(e.getMessage());
            logger.error("upgradeOtherPerm() exception:", e);
		}
		String msg = JSON.toJSONString(recResult);
        return msg;
	}
}
