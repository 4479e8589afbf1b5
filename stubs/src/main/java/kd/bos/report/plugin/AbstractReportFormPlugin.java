/*
 * Stand-in for the host platform: the base of a report form's plug-ins. Besides the form events,
 * the host calls initDefaultQueryParam once the report form has its new data, and verifyQuery
 * when the person runs the query; a false answer stops the query.
 */
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
