/*
 * Stand-in for the host platform: the base of a report's tree plug-in; the host calls query with
 * the report's query parameter and shows the nodes it returns (a flat list, each naming its parent).
 */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {

    public abstract List<TreeNode> query(ReportQueryParam queryParam, String parentId) throws Throwable;
}
