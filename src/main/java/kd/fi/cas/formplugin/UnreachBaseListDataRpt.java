package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportListDataPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base of the detail data of the unreached-items reports. The rows are the unreached records of
 * sourceEntity (set by each report) that meet the report query and the org and account filter of
 * the subclass; each org, opening org, account and currency group is followed by a subtotal row
 * (rowtype 1, detail rows have rowtype 0) summing its debit and credit amounts. When no org of
 * the chosen dimension is selected the report is empty.
 */
public abstract class UnreachBaseListDataRpt extends AbstractReportListDataPlugin {
    private static final String[] GROUP_FIELDS = {"orgid", "openorgid", "bankaccountid", "currencyid"};

    /** The entity whose unreached records are listed. */
    protected String sourceEntity;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        UnreachParam param = new UnreachParam(queryParam.getFilter());
        DynamicObjectCollection orgs = "openorg".equals(param.getQueryOrgType()) ? param.getOpenOrgs() : param.getOrgs();
        if (orgs == null || orgs.isEmpty()) {
            List<Field> fields = getRowMetaField();
            String[] names = new String[fields.size()];
            DataType[] types = new DataType[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                names[i] = fields.get(i).getName();
                types[i] = fields.get(i).getDataType();
            }
            return Algo.create(getAlgoKey("query")).createDataSet(Collections.<Object[]>emptyIterator(), new RowMeta(names, types));
        }
        return getRptListDataSet(param);
    }

    /** The detail rows with a subtotal row after each org, opening org, account and currency group. */
    protected DataSet getRptListDataSet(UnreachParam param) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(param.getQFilter()));
        filters.add(getQueryQFilter(param));
        DataSet detailset = QueryServiceHelper.queryDataSet(getAlgoKey("getRptListDataSet"), sourceEntity,
                getQueryFiled(param) + ",0 as rowtype", filters.toArray(new QFilter[0]), null);
        detailset = detailset.orderBy(GROUP_FIELDS);
        DataSet sumset = detailset.copy().groupBy(GROUP_FIELDS).sum("debitamount").sum("creditamount").finish();
        sumset = sumset.select(new String[]{"orgid", "openorgid", "bankaccountid", "currencyid", "debitamount", "creditamount"})
                .addNullField("orgname").addNullField("bankaccountname").addField("currencyid", "currencyname")
                .addNullField("currencyname1")
                .addField("'" + ResManager.loadKDString("合计", "UnreachBaseListDataRpt_0", "fi-cas-formplugin") + "'", "description")
                .addNullField("bizdate").addNullField("settlementtype").addNullField("settlementnumber");
        sumset = addField(sumset).addField("1", "rowtype");
        List<String> order = new ArrayList<>(Arrays.asList(GROUP_FIELDS));
        order.add("rowtype");
        return detailset.union(sumset).orderBy(order.toArray(new String[0]));
    }

    /** The columns every unreached report has; a report appends its own. */
    protected List<Field> getRowMetaField() {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("orgid", DataType.LongType));
        fields.add(new Field("openorgid", DataType.LongType));
        fields.add(new Field("bankaccountid", DataType.LongType));
        fields.add(new Field("currencyid", DataType.LongType));
        fields.add(new Field("debitamount", DataType.BigDecimalType));
        fields.add(new Field("creditamount", DataType.BigDecimalType));
        fields.add(new Field("orgname", DataType.StringType));
        fields.add(new Field("bankaccountname", DataType.StringType));
        fields.add(new Field("currencyname", DataType.LongType));
        fields.add(new Field("currencyname1", DataType.StringType));
        fields.add(new Field("description", DataType.StringType));
        fields.add(new Field("bizdate", DataType.TimestampType));
        fields.add(new Field("settlementtype", DataType.StringType));
        fields.add(new Field("settlementnumber", DataType.StringType));
        fields.add(new Field("rowtype", DataType.LongType));
        return fields;
    }

    /**
     * The selected columns shared by every unreached report, in the order of the subtotal row's
     * columns; a report appends its own after them.
     */
    protected String getQueryFiled(UnreachParam param) {
        return "org.id as orgid,accountbank.openorg.id as openorgid,accountbank.id as bankaccountid,currency.id as currencyid,"
                + "debitamount,creditamount,org.name as orgname,accountbank.name as bankaccountname,currency.id as currencyname,"
                + "currency.name as currencyname1,description,bizdate,settlementtype.name as settlementtype,settlementnumber";
    }

    /** Adds the report's own columns, empty, to the subtotal rows. */
    protected DataSet addField(DataSet sumset) {
        return sumset;
    }

    /** The org and account condition of the report's rows. */
    protected abstract QFilter getQueryQFilter(UnreachParam param);

    /** The key under which the report's data sets are built. */
    protected String getAlgoKey(String key) {
        return getClass().getName() + "." + key;
    }
}
