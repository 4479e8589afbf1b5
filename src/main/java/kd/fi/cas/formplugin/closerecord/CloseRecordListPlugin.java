/*
 * Handles hyperlink clicks on the checkitem field of close-record list rows by reloading the
 * clicked record and its entry row, then opening the list named by the entry's formnumber in a new
 * main tab, filtered by the entry's serialized formquery. The click handler first calls
 * loadRecord, which tries the entry id and then the main id, then pickEntry, which matches the
 * entry by id or falls back to the first row. toLong turns either key into a number. The record's
 * org and period ids are passed to the opened list as custom params.
 */
package kd.fi.cas.formplugin.closerecord;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 月结检查执行记录列表插件。
 *
 * <p>核心职责：</p>
 * <ol>
 *     <li>监听"检查项"字段点击事件（超链接）；</li>
 *     <li>从被点击的分录行解析联查参数 formnumber + formquery；</li>
 *     <li>以新页签打开 formnumber 指定的列表，并按 formquery 过滤；</li>
 *     <li>若 formnumber 或 formquery 为空，则提示"该检查项无联查信息"。</li>
 * </ol>
 */
public class CloseRecordListPlugin extends AbstractListPlugin {

    /**
     * Logs only two failures: no close record found for the clicked row, and a formquery that
     * cannot be deserialized.
     */
    private static final Log LOGGER = LogFactory.getLog(CloseRecordListPlugin.class);

    /** 银行对账单实体，命中时弹出 cas_templatetreelist。 */
    private static final String ENTITY_BANKSTATEMENT = "cas_bankstatement";
    /** 银行对账单实体的树列表元数据 ID。 */
    private static final String ENTITY_BANKSTATEMENT_LIST = "cas_templatetreelist";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
        // 只拦截"检查项"字段的点击事件，其它字段保持平台默认行为。
        if (!"checkitem".equals(evt.getFieldName())) {
            return;
        }

        // 取消平台默认的超链接处理。
        args.setCancel(true);

        Object source = evt.getSource();
        // Default link handling is already cancelled by this point, so any early return below
        // means the click does nothing.
        if (!(source instanceof BillList)) {
            return;
        }
        BillList billList = (BillList) source;
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        if (row == null) {
            return;
        }

        // 解析父-子行上下文：entryPrimaryKeyValue 是分录行 id，primaryKeyValue 是 cas_closerecord 主表 id。
        Object entryPk = row.getEntryPrimaryKeyValue();
        Object mainPk  = row.getPrimaryKeyValue();

        // A null result means neither key gave a positive number or found a record; the user sees
        // no message, only a log warning.
        DynamicObject record = loadRecord(entryPk, mainPk);
        if (record == null) {
            LOGGER.warn("[CloseRecordListPlugin] 未找到结账记录 mainPk={} entryPk={}", mainPk, entryPk);
            return;
        }

        // 在分录集合中定位被点击的那一行。
        DynamicObject entry = pickEntry(record, entryPk);
        if (entry == null) {
            return;
        }

        String formNumber = entry.getString("formnumber");
        String formQueryStr = entry.getString("formquery");

        // Both values are needed: formnumber picks the target entity and formquery supplies its
        // filter.
        if (StringUtils.isBlank(formNumber) || StringUtils.isBlank(formQueryStr)) {
            getView().showTipNotification(ResManager.loadKDString(
                    "该检查项无联查信息，无法跳转。",
                    "CloseRecordListPlugin_0", "fi-cas-formplugin", new Object[0]));
            return;
        }

        QFilter filter;
        try {
            // Any exception from parsing the stored filter string ends the jump and shows an error
            // notification.
            filter = QFilter.fromSerializedString(formQueryStr);
        } catch (Exception ex) {
            LOGGER.error("[CloseRecordListPlugin] formquery 反序列化失败 formNumber={}", formNumber, ex);
            getView().showErrorNotification(ResManager.loadKDString(
                    "过滤条件格式错误，无法跳转。",
                    "CloseRecordListPlugin_1", "fi-cas-formplugin", new Object[0]));
            return;
        }

        // A missing org or period reference is sent as 0 rather than null.
        long orgId = record.getDynamicObject("org") != null
                ? record.getDynamicObject("org").getLong("id") : 0L;
        long periodId = record.getDynamicObject("period") != null
                ? record.getDynamicObject("period").getLong("id") : 0L;

        ListShowParameter parameter = new ListShowParameter();
        // The bill form id is the target entity, while the form id chosen next is the page that
        // shows it: cas_templatetreelist for cas_bankstatement, otherwise bos_list.
        parameter.setBillFormId(formNumber);
        // cas_bankstatement 用树列表页面展示，其它使用 bos_list。
        parameter.setFormId(ENTITY_BANKSTATEMENT.equals(formNumber)
                ? ENTITY_BANKSTATEMENT_LIST : "bos_list");
        parameter.getListFilterParameter().setFilter(filter);
        // isTrack marks the opened list as reached from a close-record link, alongside the org and
        // period ids.
        parameter.getCustomParams().put("isTrack", true);
        parameter.getCustomParams().put("trackOrg", orgId);
        parameter.getCustomParams().put("trackPeriod", periodId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /** 优先按分录 primaryKeyValue 加载主记录，回退到主表 mainPk。 */
    private DynamicObject loadRecord(Object entryPk, Object mainPk) {
        // The entry id is used only if toLong gives a positive value, so a non-numeric key such as
        // "abc" becomes 0 and skips this query.
        if (entryPk != null && toLong(entryPk) > 0L) {
            QFilter qf = new QFilter("entryentity.id", "=", toLong(entryPk));
            // Finds the parent record through its entry id and loads only the listed header and
            // entry fields.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    "cas_closerecord",
                    "id, billno, org, period, closestatus, failreason, starttime, endtime, executor, traceid, "
                            + "entryentity.checkitem, entryentity.checkstate, entryentity.checkfailreason, "
                            + "entryentity.formnumber, entryentity.formquery",
                    qf.toArray());
            if (obj != null) {
                return obj;
            }
        }
        if (mainPk != null && toLong(mainPk) > 0L) {
            // The fallback loads the whole cas_closerecord by its own id, not just the selected
            // fields.
            return BusinessDataServiceHelper.loadSingle(toLong(mainPk), "cas_closerecord");
        }
        return null;
    }

    /** 在主记录中拿到具体分录行，未匹配时取第一行。 */
    private DynamicObject pickEntry(DynamicObject record, Object entryPk) {
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // A null entryPk skips the scan and goes straight to the first entry.
        if (entryPk != null) {
            long epk = toLong(entryPk);
            for (DynamicObject e : entries) {
                if (e.getLong("id") == epk) {
                    return e;
                }
            }
        }
        return entries.get(0);
    }

    /**
     * Converts a key to long without throwing: null or an unparsable string gives 0, a Number is
     * truncated (3.9 gives 3), and text such as "12" is parsed to 12.
     */
    private static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return Long.parseLong(v.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
