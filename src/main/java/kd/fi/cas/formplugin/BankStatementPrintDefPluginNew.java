/*
 * Reshapes bank statement print data. afterLoadData collapses the main cas_bankstatement rows into
 * one row per org, account, currency and period group, and stores the group's rows under "entry"
 * on the first row. loadCustomData reads those rows' ids from the current main row, re-queries the
 * statements, and emits one custom row per statement, each carrying the group size as "count".
 * loadCustomData therefore depends on "entry" having been set by afterLoadData; without it, no
 * custom rows are added.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.ObjectField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.QueryServiceHelper;

public class BankStatementPrintDefPluginNew extends AbstractPrintPlugin {
    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        // Only the main data source named cas_bankstatement is regrouped; other sources keep their
        // rows as loaded.
        if (DsType.MAIN.equals(dataSource.getDsType()) && "cas_bankstatement".equals(dataSource.getDsName())) {
            List<DataRowSet> list = evt.getDataRowSets();
            // group rows by org, account, currency and period; the first row of each group carries the group as "entry"
            Map<String, List<DataRowSet>> groupByMap = list.stream().collect(Collectors.groupingBy(e -> {
                String accountBank;
                // A NullField is replaced by a fixed placeholder, so rows lacking a value still
                // group together. Example: org 10, account 20, currency 30, period 40 gives
                // "10#20#30#40", and a missing account gives "10#accountbank#30#40".
                if (e.getField("accountbank.id") instanceof NullField) {
                    accountBank = "accountbank";
                } else {
                    accountBank = String.valueOf(e.getField("accountbank.id").getValue());
                }
                String period = e.getField("period.id") instanceof NullField ? "period" : String.valueOf(e.getField("period.id").getValue());
                String org = e.getField("org.id") instanceof NullField ? "org" : String.valueOf(e.getField("org.id").getValue());
                String currency = e.getField("currency.id") instanceof NullField ? "currency" : String.valueOf(e.getField("currency.id").getValue());
                return org + "#" + accountBank + "#" + currency + "#" + period;
            }, LinkedHashMap::new, Collectors.toList()));
            List<DataRowSet> newDataEntities = new ArrayList<>(10);
            for (Map.Entry<String, List<DataRowSet>> entry : groupByMap.entrySet()) {
                List<DataRowSet> value = entry.getValue();
                CollectionField collectionField = new CollectionField();
                collectionField.addAll(value);
                // The group's first row is reused as the representative main row, and its "entry"
                // collection includes that row itself.
                DataRowSet row = value.get(0);
                row.put("entry", collectionField);
                newDataEntities.add(row);
            }
            // Replacing the row list means the print output has one main row per group instead of
            // one per statement.
            evt.setDataRowSets(newDataEntities);
        }
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        DataRowSet mainDataRow = dataSource.getMainDataRow();
        if (mainDataRow != null) {
            // "entry" is absent when the main row did not come through the grouping above, and
            // then nothing is added.
            CollectionField entry = mainDataRow.getCollectionField("entry");
            if (entry != null) {
                List<DataRowSet> dataRowSets = entry.getValue();
                List<Long> ids = dataRowSets.stream().map(e -> {
                    // Each entry row's "id" field must be a LongField for this cast to succeed.
                    return ((LongField) e.getField("id")).getValue();
                }).collect(Collectors.toList());
                // Statements are re-read by id; ids with no matching record produce no custom row.
                DynamicObjectCollection bankStatements = QueryServiceHelper.query("cas_bankstatement", "id,billno,bankdetailno,bizdate,currency.name,debitamount,creditamount,balanceamt,description,oppunit", new QFilter[]{new QFilter("id", "in", ids)});
                List<DataRowSet> newDataRows = new ArrayList<>();
                Iterator<DynamicObject> it = bankStatements.iterator();
                while (it.hasNext()) {
                    DynamicObject bankStatement = it.next();
                    DataRowSet dataRow = new DataRowSet();
                    dataRow.put("id", new LongField(bankStatement.getLong("id")));
                    dataRow.put("billno", new TextField(bankStatement.getString("billno")));
                    dataRow.put("bankdetailno", new TextField(bankStatement.getString("bankdetailno")));
                    dataRow.put("bizdate", new ObjectField(bankStatement.getDate("bizdate")));
                    dataRow.put("currency.name", new TextField(bankStatement.getString("currency.name")));
                    dataRow.put("debitamount", new DecimalField(bankStatement.getBigDecimal("debitamount")));
                    dataRow.put("creditamount", new DecimalField(bankStatement.getBigDecimal("creditamount")));
                    dataRow.put("balanceamt", new DecimalField(bankStatement.getBigDecimal("balanceamt")));
                    dataRow.put("description", new TextField(bankStatement.getString("description")));
                    dataRow.put("oppunit", new TextField(bankStatement.getString("oppunit")));
                    // "count" is the size of the group, not the number of statements found, and
                    // the same value is written on every row.
                    dataRow.put("count", new IntegerField(dataRowSets.size()));
                    newDataRows.add(dataRow);
                }
                // New rows are appended to any custom rows already present in the event.
                evt.getCustomDataRows().addAll(newDataRows);
            }
        }
    }
}
