/*
 * Stand-in for the host platform: the custom data source of one printed main row; plug-ins fill
 * its rows in loadCustomData.
 */
package kd.bos.print.core.data.datasource;

import kd.bos.print.core.data.DataRowSet;

public class CustomDataSource extends PrtDataSource {
    private final DataRowSet mainDataRow;

    public CustomDataSource(String dsName, DataRowSet mainDataRow) {
        super(DsType.CUSTOM, dsName);
        this.mainDataRow = mainDataRow;
    }

    public DataRowSet getMainDataRow() {
        return mainDataRow;
    }
}
