/*
 * Stand-in for the host platform: rows with named, typed columns, read once from the front (as an
 * iterator, or with for-each). The operations build new data sets from the rows not yet read and
 * leave this one as it is; copy gives an independent reader of those rows.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    /** The rows meeting the condition (see Expr for its form, e.g. "amount > 0 AND org IN (1, 2)"). */
    DataSet filter(String expression);

    /** The given columns, each a column name or "expression as alias". */
    DataSet select(String... fields);

    /** All columns plus one computed from the expression (a column name, 'text' or a number). */
    DataSet addField(String expression, String alias);

    /** All columns plus one holding null. */
    DataSet addNullField(String alias);

    /** The rows sorted by the columns, each "name" or "name desc". */
    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    /** These rows followed by the other's; the other's columns are matched by name when it has all of these, else by position. */
    DataSet union(DataSet other);

    /** Joins the right rows to these, keeping every row of these. */
    JoinDataSet leftJoin(DataSet right);

    @Override
    void close();
}
