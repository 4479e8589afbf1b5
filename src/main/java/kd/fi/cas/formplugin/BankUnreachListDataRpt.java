/*
 * Builds the detail data for the bank-journal unreached report. It queries journal rows that match
 * the caller's filters plus an org and bank-account filter, and tags each of them with rowtype 0.
 * It then groups the rows by org, opening org, account and currency and sums debit and credit into
 * subtotal rows tagged rowtype 1 and labelled with a localized total text. The union of both sets
 * is sorted so each group's details come before its subtotal. The column hooks add
 * journal-specific fields to the base query and row meta. getAcctIds resolves the account ids used
 * in the filter.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.helper.UnReachHelper;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * 银行日记账未达项统计报表明细数据
 */
public class BankUnreachListDataRpt extends UnreachBaseListDataRpt {

    //数据来源实体为银行日记账cas_bankjournal
    public BankUnreachListDataRpt() {
        sourceEntity = "cas_bankjournal";
    }

    @Override
    protected DataSet getRptListDataSet(UnreachParam param) {
        // The caller's filters may be null or empty. The org/account condition is ANDed into the
        // first element if one exists; otherwise it becomes the only filter.
        QFilter[] qfilters = param.getQFilter();  //业务单据的过滤条件

        //组织及账户的过滤
        QFilter queryQFilter = getQueryQFilter(param);
        if (qfilters != null && qfilters.length != 0) {
            qfilters[0].and(queryQFilter);
        } else {
            qfilters = new QFilter[]{queryQFilter};
        }

        // The literal rowtype 0 marks detail rows, so they can be told apart from subtotals after
        // the union.
        DataSet detailset = QueryServiceHelper.queryDataSet(this.getAlgoKey("getRptListDataSet"), sourceEntity, getQueryFiled(param) + ",0 as rowtype", qfilters, null);
        detailset = detailset.orderBy(new String[]{"orgid", "openorgid", "bankaccountid", "currencyid"});

        // Example: two rows for account A in CNY with debit 100 and 50 yield one subtotal row with
        // debit 150 for that key.
        GroupbyDataSet groupdataset = detailset.copy().groupBy(new String[]{"orgid", "openorgid", "bankaccountid", "currencyid"}).sum("debitamount").sum("creditamount");
        DataSet sumset = groupdataset.finish();
        // The subtotal row keeps only the key and sum columns and pads every other detail column
        // with nulls. currencyid is copied into currencyname, and the description column holds the
        // localized total label.
        sumset = sumset.select(new String[]{"orgid", "openorgid", "bankaccountid", "currencyid", "debitamount", "creditamount"})
                .addNullField("orgname").addNullField("bankaccountname").addField("currencyid", "currencyname")
                .addNullField("currencyname1").addField("'" + ResManager.loadKDString("合计", "BankUnreachListDataRpt_1", "fi-cas-formplugin") + "'", "description")
                .addNullField("bizdate").addNullField("settlementtype").addNullField("settlementnumber")
                .addNullField("sourcebilltype").addNullField("sourcebillnumber").addNullField("bookdate")
                .addNullField("pddate").addNullField("avddate").addNullField("createtime")
                .addNullField("preparationdate").addNullField("isCheck").addNullField("source")
                .addNullField("cashier").addNullField("feepayer").addNullField("id")
                .addNullField("openorgname").addNullField("isvalid")
                .addNullField("oppunit").addNullField("oppacctnumber").addNullField("oppbank");
        // addField is a hook that returns its input unchanged in this class. The literal 1 marks
        // subtotal rows.
        sumset = addField(sumset).addField("1", "rowtype");

        // rowtype is the last sort key, so within each org/opening-org/account/currency key the
        // detail rows (0) come before their subtotal (1).
        DataSet totalSet = detailset.union(sumset).orderBy(new String[]{"orgid", "openorgid", "bankaccountid", "currencyid", "rowtype"});
        return totalSet;
    }

    @Override
    protected List<Field> getRowMetaField() {

        List<Field> list = super.getRowMetaField();
        //添加银行日记账数据字段
        list.add(new Field("sourcebilltype", DataType.StringType));
        list.add(new Field("sourcebillnumber", DataType.StringType));
        list.add(new Field("bookdate", DataType.TimestampType));
        list.add(new Field("pddate", DataType.TimestampType));
        list.add(new Field("avddate", DataType.TimestampType));
        list.add(new Field("createtime", DataType.TimestampType));
        list.add(new Field("preparationdate", DataType.TimestampType));
        list.add(new Field("isCheck", DataType.StringType));
        list.add(new Field("vouchernum", DataType.StringType));
        list.add(new Field("source", DataType.StringType));
        list.add(new Field("cashier", DataType.StringType));
        list.add(new Field("feepayer", DataType.StringType));
        list.add(new Field("id", DataType.LongType));
        list.add(new Field("openorgname", DataType.StringType));
        list.add(new Field("oppunit", DataType.StringType));
        list.add(new Field("oppacctnumber", DataType.StringType));
        list.add(new Field("oppbank", DataType.StringType));
        return list;
    }

    @Override
    protected String getQueryFiled(UnreachParam param) {
        // When the base class returns null, nothing is appended and null is passed on.
        String queryFiled = super.getQueryFiled(param);
        if (queryFiled != null) {
            queryFiled += " ,openorg.name as openorgname,sourcebilltype, sourcebillnumber,bookdate,pddate,avddate,createtime,preparationdate,isCheck,source,cashier,feepayer,id, isvalid, oppunit, oppacctnumber, oppbank";
        }
        return queryFiled;
    }


    @Override
    protected DataSet addField(DataSet sumset) {
        return sumset;
    }

    /**
     * 按查询维度构造组织及银行账户的过滤条件
     *
     * @param param
     * @return
     */
    @Override
    protected QFilter getQueryQFilter(UnreachParam param) {
        // Orgs are first narrowed by UnReachHelper.getOrgIds for the end date, the same check the
        // form runs before querying. The opening-org dimension filters on account only; any other
        // dimension filters on both org and account. Exactly one filter is ever added, and that
        // filter is returned.
        List<QFilter> filters = new ArrayList<>(10);
        if (param.getQueryOrgType() != null && "openorg".equals(param.getQueryOrgType())) {   //统计维度开户组织
            //过滤出可查询的组织
            List<Long> orgIdList = UnReachHelper.getOrgIds(param.getOpenOrgs(), param.getEndDate());
            List<Long> accbidList = getAcctIds(orgIdList, param.getQueryOrgType());

            filters.add(new QFilter("accountbank", "in", accbidList));
        } else {
            //过滤出可查询的组织
            List<Long> orgIdList = UnReachHelper.getOrgIds(param.getOrgs(), param.getEndDate());

            QFilter filter = new QFilter("org", "in", orgIdList);

            List<Long> accbidList = getAcctIds(orgIdList, param.getQueryOrgType());
            filter.and(new QFilter("accountbank", "in", accbidList));
            filters.add(filter);
        }

        return filters.get(0);
    }

    /**
     * 获取账户
     *
     * @param orgIdList
     * @param queryOrgType
     * @return
     */
    private static List<Long> getAcctIds(List<Long> orgIdList, String queryOrgType) {
        // The opening-org dimension takes accounts whose opening org is in the list; otherwise it
        // takes accounts the orgs may use. Both also add the virtual/inner account exclusion, and
        // only the ids of bd_accountbanks are read.
        List<QFilter> acctFilters = new ArrayList<>();
        if ("openorg".equals(queryOrgType)) {
            acctFilters.add(new QFilter("openorg", "in", orgIdList));
        } else {
            acctFilters.add(AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgIdList));
        }

        acctFilters.add(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(orgIdList, "id"));
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bd_accountbanks", "id", acctFilters.toArray(new QFilter[0]));
        List<Long> accbidList = new ArrayList<>(10);
        // A null or empty query result yields an empty list rather than null.
        if (queryResult != null && queryResult.size() > 0) {
            for (DynamicObject acct : queryResult) {
                accbidList.add(acct.getLong("id"));
            }
        }
        return accbidList;
    }

}
