/*
 * Stand-in for the host platform: queries on entities that give DataSets. The rows come from the
 * database through EntityStore (columns as in QueryServiceHelper: a basedata field gives its id).
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }
}
