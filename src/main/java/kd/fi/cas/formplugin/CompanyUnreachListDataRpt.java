/*
 * Extends UnreachBaseListDataRpt for bank statement rows (cas_bankstatement). It adds the same
 * bank-statement columns in three places: the row metadata, the query field list and the null
 * columns on the summary set. It also builds the org, isbank and account filter used for the
 * query.
 */
package kd.fi.cas.formplugin;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.helper.UnReachHelper;

public class CompanyUnreachListDataRpt extends UnreachBaseListDataRpt {
    public CompanyUnreachListDataRpt() {
        super();
        // Set after super() so this value replaces whatever the base constructor left.
        sourceEntity = "cas_bankstatement";
    }

    @Override
    protected List<Field> getRowMetaField(){
        // Appends twelve columns after the base ones.
        List<Field> fields = super.getRowMetaField();
        fields.add(new Field("ratesdate", DataType.TimestampType));
        fields.add(new Field("bankvouvherno", DataType.StringType));
        fields.add(new Field("tradenumber", DataType.StringType));
        fields.add(new Field("source", DataType.StringType));
        fields.add(new Field("isCheck", DataType.StringType));
        fields.add(new Field("balanceamt", DataType.BigDecimalType));
        fields.add(new Field("bankcheckflag", DataType.StringType));
        fields.add(new Field("isvalid", DataType.BooleanType));
        fields.add(new Field("bankdetailno", DataType.StringType));
        fields.add(new Field("oppunit", DataType.StringType));
        fields.add(new Field("oppbank", DataType.StringType));
        fields.add(new Field("oppaccountnumber", DataType.StringType));
        return fields;
    }

    @Override
    protected String getQueryFiled(UnreachParam param) {
        String queryFiled = super.getQueryFiled(param);
        return queryFiled+",ratesdate,bankvouvherno,tradenumber,source,isCheck,balanceamt,bankcheckflag,isvalid,bankdetailno,oppunit,oppbank,oppaccountnumber";
    }

    @Override
    protected DataSet addField(DataSet sumset) {
        // Adds each bank-statement column as a null field, so the summary set carries the names
        // appended in getQueryFiled.
        return sumset.addNullField("ratesdate")
                .addNullField("bankvouvherno")
                .addNullField("tradenumber")
                .addNullField("source")
                .addNullField("isCheck")
                .addNullField("balanceamt")
                .addNullField("bankcheckflag")
                .addNullField("isvalid")
                .addNullField("bankdetailno")
                .addNullField("oppunit")
                .addNullField("oppbank")
                .addNullField("oppaccountnumber");
    }

    @Override
    protected QFilter getQueryQFilter(UnreachParam param) {
        // Org ids are resolved against the report end date.
        List<Long> orgIdList = UnReachHelper.getOrgIds(param.getOrgs(), param.getEndDate());
        // When none resolve (the opening-org dimension leaves the org field empty), the statements
        // are those on accounts opened by the chosen opening orgs that resolve for the end date.
        if (orgIdList.isEmpty()){
            orgIdList = UnReachHelper.getOrgIds(param.getOpenOrgs(), param.getEndDate());
            return new QFilter("accountbank.openorg", "in", orgIdList).and(new QFilter("isbank", "=", "1")).and(
                    VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(orgIdList, "accountbank")
                );
        }
        // A single org uses "=" instead of "in"; otherwise both branches build the same isbank and
        // account filter.
        if (orgIdList.size()==1){
            // 单个组织采用=过滤
            return new QFilter("org", "=", orgIdList.get(0))
                    .and(new QFilter("isbank","=","1"))
                    .and(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(orgIdList, "accountbank"));
        }
        return new QFilter("org", "in", orgIdList)
                .and(new QFilter("isbank","=","1"))
                .and(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(orgIdList, "accountbank"));
    }
}
