/*
 * Stand-in for the host platform: the base of a report's data plug-in; the host calls query with
 * the report's query parameter and shows the rows of the DataSet it returns.
 */
package kd.bos.report.plugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
