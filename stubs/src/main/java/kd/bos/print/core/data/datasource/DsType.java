/*
 * Stand-in for the host platform: the kind of a print data source: the bills printed, or the rows
 * plug-ins add.
 */
package kd.bos.print.core.data.datasource;

public enum DsType {
    MAIN,
    CUSTOM
}
