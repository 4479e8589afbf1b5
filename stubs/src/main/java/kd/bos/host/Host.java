/*
 * Stand-in for the host platform: what the host does to start and to open the project's forms: a fresh database with a table for every entity in the metadata, then forms, bills and lists opened by id with their plug-ins.
 */
package kd.bos.host;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class Host {

    /** Starts on a new, empty database with no locks and empty app caches; nobody is signed in yet. */
    public static void start() {
        DB.reset();
        FormView.clearOpenViews();
        kd.bos.mutex.DataMutex.clear();
        kd.bos.entity.cache.AppCache.clear();
        EntityStore.createAllTables();
        BFTrackerServiceHelper.createTable();
        kd.bos.servicehelper.operation.OperationServiceHelper.getExecuted().clear();
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
    }

    /** Signs a user in, working in an organisation. */
    public static void signIn(long userId, long orgId) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(orgId);
    }

    public static FormView openForm(FormShowParameter parameter) {
        return FormView.show(parameter, null);
    }

    /** Opens a form (or a new bill: a form whose entity has a bill number) by its form id. */
    public static FormView openForm(String formId) {
        boolean bill = kd.bos.entity.EntityMetadataCache.exists(formId)
                && kd.bos.entity.EntityMetadataCache.getDataEntityType(formId).getProperty("billno") != null;
        FormShowParameter parameter = bill ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        return openForm(parameter);
    }

    /** Opens a saved bill. */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return openForm(parameter);
    }

    /** Opens the list of an entity, or a list form whose metadata names the entity it lists. */
    public static ListView openList(String listId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listId);
        return (ListView) openForm(parameter);
    }

    /** Opens a report form by its form id; ReportView.query() runs its query as the person would. */
    public static kd.bos.report.ReportView openReport(String formId) {
        return kd.bos.report.ReportView.show(formId);
    }

    /** Prints bills of an entity with a print plug-in: one page per main row, with its custom rows. */
    public static java.util.List<kd.bos.print.core.PrintJob.Page> print(String entity, String pluginClass, Object... pks) {
        return kd.bos.print.core.PrintJob.print(entity, pluginClass, pks);
    }

    /** Pushes source bills to target bills by a conversion rule (botp/<ruleId>.json); the targets are saved. */
    public static kd.bos.entity.botp.ConvertService.ConvertResult push(String ruleId, kd.bos.dataentity.OperateOption option, Object... sourceIds) {
        return kd.bos.entity.botp.ConvertService.push(ruleId, option, sourceIds);
    }

    /**
     * Converts a source bill by a rule (botp/<ruleId>.json) and shows the target as the host shows a pushed bill: a new
     * bill (no id yet) on the converted data, not saved.
     */
    public static FormView openConverted(String ruleId, Object sourceId) {
        kd.bos.entity.botp.ConvertRule rule = kd.bos.entity.botp.ConvertRule.load(ruleId);
        kd.bos.dataentity.entity.DynamicObject[] sources = kd.bos.orm.EntityStore.load(java.util.Collections.singletonList(sourceId),
                kd.bos.entity.EntityMetadataCache.getDataEntityType(rule.getSourceEntity()));
        kd.bos.dataentity.entity.DynamicObject target = kd.bos.entity.botp.ConvertService.convert(rule, null, sources)[0].getDataEntity();
        target.set("id", 0L);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(rule.getTargetEntity());
        return FormView.showConverted(parameter, target);
    }

    /** Imports bills (one JSON object each) into a bill form through an import plug-in. */
    public static kd.bos.form.plugin.impt.ImportJob importBills(String billFormId, String pluginClass, java.util.Map<String, Object> option,
                                                                java.util.List<com.alibaba.fastjson.JSONObject> bills) {
        return kd.bos.form.plugin.impt.ImportJob.run(billFormId, pluginClass, option, bills);
    }
}
