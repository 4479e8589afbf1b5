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
import kd.bos.mvc.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class Host {

    /** Starts on a new, empty database; nobody is signed in yet. */
    public static void start() {
        DB.reset();
        EntityStore.createAllTables();
        BFTrackerServiceHelper.createTable();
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

    /** Opens a form (or a new bill) by its form id. */
    public static FormView openForm(String formId) {
        FormShowParameter parameter = new FormShowParameter();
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
}
