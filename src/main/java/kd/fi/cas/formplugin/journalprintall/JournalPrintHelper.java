/*
 * Picks a default print template for a form and keeps an app-level cache that links the tree nodes
 * built while a report loads to the later print step. The template is found by falling back
 * through the user's print setting, an enabled preference scheme and the managed default template.
 * For the cache, setLeftNoteCacheKey must run first: it stores a page id as a filter item on the
 * query. Then cacheLeftNodes, getLeftNodesFromCache and clearLeftNoteCache read that id to build
 * their keys. The cache is one static instance shared by every caller.
 */
package kd.fi.cas.formplugin.journalprintall;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.cas.helper.TmcAppCache;

public class JournalPrintHelper {

    /**
     * Appended to the form id to build the per-user config key; form id "x" gives
     * "x_printsetting".
     */
    private static final String CFG_SUFFIX = "_printsetting";
    //打印日志
    private static final Log log = LogFactory.getLog(JournalPrintHelper.class);

    //一次打印分两段，第一段是加载时生成节点，第二段是打印，一次打印共用一个缓存key，用于对应缓存中的节点
    //key,页面缓存的key/id类型需要时字符串，它会根据序列转换方式去转换
    public static IAppCache iAppCache = TmcAppCache.get("cas", "printall", "printnotecache");
    /**
     * Filter item name that carries the page id between the load and print steps.
     */
    public static final String PAGEID = "pageid";

    /** 获取单据内部设置的默认模版 */
    public static Object getDefaultTemplateId(String formId) {
        // Each fallback runs only while the value is still empty by ObjectUtils.isEmpty; when
        // every source is empty, the blank string from the last lookup is returned.
        Object dTemplateId = null;
        Map<String, Object> printSetting = getPrintSetting(formId);
        if (!printSetting.isEmpty())
            dTemplateId = printSetting.get("templateid");
        if (ObjectUtils.isEmpty(dTemplateId)) {//个性化设置
            DynamicObject preferenceScheme = getEnableScheme(formId);
            if (preferenceScheme != null) {
                dTemplateId = preferenceScheme.get("defaultprinter");
            }
        }
        if (ObjectUtils.isEmpty(dTemplateId)) {//套打模版
            dTemplateId = getDefaulttplInManangeTool(formId);
        }
        return dTemplateId;
    }

    /**
     * 用户个人打印设置
     */
    private static Map<String, Object> getPrintSetting(String formId) {
        Map<String, Object> myPrintSetting = new HashMap<>();
        String configKey = formId + CFG_SUFFIX;
        String userId = RequestContext.get().getUserId();
        // Long.parseLong throws NumberFormatException if the context user id is not numeric.
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), configKey);
        // A blank or missing setting leaves the map empty, so the caller goes on to the preference
        // scheme.
        if (StringUtils.isNotBlank(settingData)) {
            myPrintSetting = SerializationUtils.fromJsonString(settingData, Map.class);
        }
        return myPrintSetting;
    }

    /** 获取个性化配置中，启用的并选择了个性化打印的方案 */
    private static DynamicObject getEnableScheme(String formId) {
        DynamicObject scheme = null;
        QFilter[] filters = {
                new QFilter("billformid", "=", formId),// 打印方案所属单据
                new QFilter("ispreference", "=", true),// 是否个性化打印
                new QFilter("enable", "=", true), // 使用状态
        };
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);

        // 如果存在多个个性化打印方案则取第一个
        if (!schemes.isEmpty()) {
            // Nothing is sorted here, so when several schemes match, the map's iteration order
            // decides which one is used.
            Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
            if (firstScheme.isPresent()) {
                scheme = firstScheme.get();
            }
        }
        return scheme;
    }

    /** 获取套打缺省套打模版id */
    private static String getDefaulttplInManangeTool(String formId) {
        String tplId = "";
        QFilter[] qFilters = {
                new QFilter("billformid", "=", formId),
                new QFilter("isdefault", "=", true), // isdefault
                new QFilter("enable", "=", true), // enable
        };
        DynamicObject defaultObj = QueryServiceHelper.queryOne("bas_manageprinttpl", "printtplid.id", qFilters);
        if (defaultObj != null) {
            tplId = (String) defaultObj.get("printtplid.id");
        }
        return tplId;
    }

    /**
     * 获取页面缓存key
     */
    private static String getLeftNoteCacheKey(ReportQueryParam queryParam) {
        // Returns null when the query carries no pageid item; every cache method then does
        // nothing.
        FilterItemInfo pageid = queryParam.getFilter().getFilterItem(PAGEID);
        if (null == pageid) {
            return null;
        }
        return pageid.getString();
    }

    /**
     * 缓存左侧节点id
     *
     * @param nodes      树节点
     * @param queryParam 报表查询参数
     * @param type       缓存类型
     */
    public static void cacheLeftNodes(List<TreeNode> nodes, ReportQueryParam queryParam, String type) {
        // A null node list still yields an empty list, which is cached as an empty JSON array when
        // a page id exists.
        List<String> nodeIdList = new ArrayList<>(nodes == null ? 0 : nodes.size());
        //过滤掉根节点
        if (nodes != null) {
            for (TreeNode node : nodes) {
                // Nodes with a blank parent id are roots and are left out; a root with two
                // children caches two ids.
                if (StringUtils.isBlank(node.getParentid())) {
                    continue;
                } else {
                    nodeIdList.add(node.getId());
                }
            }
        }
        String pageId = getLeftNoteCacheKey(queryParam);
        if (StringUtils.isNotBlank(pageId)) {
            // Key is pageId + "-" + type, so one page can hold a separate id list for each type.
            iAppCache.put(pageId + "-" + type, JSON.toJSONString(nodeIdList.toArray(new String[]{})));
        }
    }

    /**
     * 设置pageid
     */
    public static void setLeftNoteCacheKey(String pageId, ReportQueryParam queryParam) {
        //移除已有的pageid过滤项后再写入新的pageid
        queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> PAGEID.equals(filterItemInfo.getPropName()));
        // Removing old items first leaves one pageid item, so getFilterItem returns the new id and
        // not a stale one.
        queryParam.getFilter().addFilterItem(PAGEID, pageId);
        // The page id is also stored under itself, separately from the "-type" node keys.
        iAppCache.put(pageId, pageId);
    }

    /**
     * 获取左侧节点缓存，方便点击打印时查询
     */
    public static String getLeftNodesFromCache(ReportQueryParam queryParam, String type) {
        String pageId = getLeftNoteCacheKey(queryParam);
        if (StringUtils.isNotBlank(pageId)) {
            // Returns the JSON array string as stored, or null when nothing was cached or no page
            // id is set.
            return iAppCache.get(pageId + "-" + type, String.class);
        }
        return null;
    }

    /**
     * 清理左侧节点缓存
     */
    public static void clearLeftNoteCache(String pageId, String type) {
        if (StringUtils.isNotBlank(pageId)) {
            // Must be given the same type used in cacheLeftNodes, or the key will not match.
            iAppCache.remove(pageId + "-" + type);
        }
    }


}
