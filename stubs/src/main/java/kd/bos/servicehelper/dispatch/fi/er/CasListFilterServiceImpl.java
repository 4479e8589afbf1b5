/*
 * Replacement for the expense module's list filter service: builds the filter of the receipt bills
 * an expense bill may draw on, from what the expense bill gives: its company and cost company (the
 * bill's org is one of them), its payer and payer account, and the bills it already holds (left
 * out). A value of 0 or none sets no condition.
 */
package kd.bos.servicehelper.dispatch.fi.er;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CasListFilterServiceImpl {

    public QFilter getUpDrawCasBillFilter(Map<Object, Object> params) {
        QFilter filter = new QFilter("1", "=", 1);
        Collection<?> selected = (Collection<?>) params.get("selectedEntryIDs");
        if (selected != null && !selected.isEmpty()) {
            filter.and(new QFilter("id", "not in", selected));
        }
        List<Object> orgs = new ArrayList<>();
        for (String key : new String[]{"company", "costcompany"}) {
            if (isSet(params.get(key))) {
                orgs.add(params.get(key));
            }
        }
        if (!orgs.isEmpty()) {
            filter.and(new QFilter("org", "in", orgs));
        }
        if (isSet(params.get("payer"))) {
            filter.and(new QFilter("payer", "=", params.get("payer")));
        }
        Object account = params.get("payeraccount");
        if (account instanceof DynamicObject) {
            DynamicObject acct = (DynamicObject) account;
            account = acct.containsProperty("bankaccountnumber") ? acct.getString("bankaccountnumber") : acct.getString("number");
        }
        if (account != null && !account.toString().trim().isEmpty()) {
            filter.and(new QFilter("payeracctbanknum", "=", account.toString()));
        }
        return filter;
    }

    private static boolean isSet(Object id) {
        return id != null && !"0".equals(id.toString());
    }
}
