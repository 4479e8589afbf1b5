/*
 * Stand-in for the host platform: a source of print data: its kind and its name (for the main
 * source, the entity printed).
 */
package kd.bos.print.core.data.datasource;

public class PrtDataSource {
    private final DsType dsType;
    private final String dsName;

    public PrtDataSource(DsType dsType, String dsName) {
        this.dsType = dsType;
        this.dsName = dsName;
    }

    public DsType getDsType() {
        return dsType;
    }

    public String getDsName() {
        return dsName;
    }
}
