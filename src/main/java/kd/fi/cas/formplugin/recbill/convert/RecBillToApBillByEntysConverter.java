/*
 * Filters the source rows of a push to payable bills, so that only eligible receipt entries reach
 * field mapping. afterGetSourceData first loads every ap_finapbill whose sourcebillid equals the
 * first row's id. It collects the source entry ids their detail entries already point to, and
 * drops rows for those entries, so an entry is pushed only once. It then reads three JSON maps
 * from the operation option variables: directPush, entryMatchCusOrSup and removeEntryId. Rows not
 * marked for direct push are dropped when their org and settlement org do not qualify, or when
 * their entry id is listed for removal.
 */
package kd.fi.cas.formplugin.recbill.convert;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单下推应付单（按分录）
 */
public class RecBillToApBillByEntysConverter extends AbstractConvertPlugIn {


    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        OperateOption option = this.getOption();
        List<DynamicObject> sourceRows = e.getSourceRows();
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        // Only the first row's id drives the lookup of earlier pushes, and get(0) throws when the
        // row list is empty.
        DynamicObject sourceData = sourceRows.get(0);
        String id = sourceData.getString(fldProperties.get("id"));
        QFilter idFilter = new QFilter("sourcebillid", "=", Long.valueOf(id));
        DynamicObject[] pushBills = BusinessDataServiceHelper.load("ap_finapbill", "id,detailentry,detailentry.e_sourcebillentryid", new QFilter[]{idFilter});
        Set<Long> entryIdList = new HashSet(16);
        if(!EmptyUtil.isEmpty(pushBills) && pushBills.length > 0){
            for (DynamicObject pushBill : pushBills) {
                DynamicObjectCollection entryList = pushBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entryList) {
                    Long sourcebillEntryId = entry.getLong("e_sourcebillentryid");
                    // Entries with a null or zero source entry id are ignored, so they can never
                    // cause a row to be dropped.
                    if (!EmptyUtil.isEmpty(sourcebillEntryId) && sourcebillEntryId != 0L) {
                        entryIdList.add(sourcebillEntryId);
                    }
                }
            }
        }
        Iterator<DynamicObject> iterators = sourceRows.iterator();
        String directPushParam = option.getVariableValue("directPush", null);
        Map<Long, Boolean> directPushMap = null;
        if (EmptyUtil.isNoEmpty(directPushParam)) {
            directPushMap = JSON.parseObject(directPushParam, Map.class);
        }
        String entryMatchCusOrSupParam = option.getVariableValue("entryMatchCusOrSup",null);
        Map<Long,Boolean> entryMatchCusOrSupMap = null;
        if(EmptyUtil.isNoEmpty(entryMatchCusOrSupParam)){
            entryMatchCusOrSupMap = JSON.parseObject(entryMatchCusOrSupParam,Map.class);
        }
        String removeEntryIdParam = option.getVariableValue("removeEntryId", null);
        Map<Long, Boolean> removeEntryId = null;
        if (EmptyUtil.isNoEmpty(removeEntryIdParam)) {
            removeEntryId = JSON.parseObject(removeEntryIdParam, Map.class);
        }
        while(iterators.hasNext()) {
            DynamicObject sourceRow = iterators.next();
            // directPushMap is looked up by this header id, while the other two maps are looked up
            // by the entry id.
            long pk = Long.parseLong(sourceRow.getString(fldProperties.get("id")));
            String org = sourceRow.getString(fldProperties.get("org"));
            String settleOrgName = sourceRow.getString(fldProperties.get("e_settleorg.name"));
            String settleOrg = sourceRow.getString(fldProperties.get("e_settleorg"));
            String entryId = sourceRow.getString(fldProperties.get("entry.id"));
            // An empty set skips the check; otherwise a row whose entry id was already pushed is
            // removed and skips every later test.
            if(!EmptyUtil.isEmpty(entryIdList) && entryIdList.size()>0){
                if (entryIdList.contains(Long.valueOf(entryId))) {
                    iterators.remove();
                    continue;
                }
            }
            // A missing map or a missing key both count as false, so the org checks below apply by
            // default.
            boolean directPush = directPushMap != null && directPushMap.get(pk) != null ? directPushMap.get(pk) : false;
            if (!directPush) {
                Boolean haveMatchByName = entryMatchCusOrSupMap != null ? entryMatchCusOrSupMap.get(Long.parseLong(entryId)) : null;
                boolean flag = Boolean.valueOf(true);
                // A row is removed when org equals the settlement org, when org is empty, or when
                // no counterpart matches. A precomputed entryMatchCusOrSup value decides the
                // match; without one, RecBillHepler.matchByName is called with the org id and
                // settlement org name, and a null result counts as no match. For example, org
                // "100" and settlement org "100" is removed at the first test.
                if (StringUtils.equals(org, settleOrg) || EmptyUtil.isEmpty(org)
                        || (haveMatchByName == null ? RecBillHepler.matchByName(Long.valueOf(org), settleOrgName) == null : !haveMatchByName) ) {
                    iterators.remove();
                    flag = false;
                }
                // The flag keeps remove from running twice on one element, because a second
                // Iterator.remove call after next would throw IllegalStateException.
                if(removeEntryId != null && removeEntryId.containsKey(Long.parseLong(entryId))&& flag){
                    iterators.remove();
                }
            }
        }
    }
}
