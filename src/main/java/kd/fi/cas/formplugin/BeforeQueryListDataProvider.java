/*
 * Prepares list queries by pulling the date condition out of the query filters before a page of
 * list data is fetched, storing its bounds, and handing control to a subclass's doProcess. getData
 * calls beforeGetData, which runs before, doProcess and after only when the app cache has no id
 * for the current page or holds one starting with "onlyonepage_". The filter list is cached in
 * filterList the first time it is read. Subclasses can remove filters on dynamic fields with
 * deleteQFilters, which keeps them in deletedFilters, and put them back with backFilters. Helper
 * methods query a base data entity to turn a filter into a list of ids.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QFilterHelper;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 描述： 列表查询前需要处理查询条件的ListDataProvider
 */
public abstract class BeforeQueryListDataProvider extends ListDataProvider{
	private static final Log logger = LogFactory.getLog(BeforeQueryListDataProvider.class);
	/**缓存*/
	protected IAppCache iAppCache = TmcAppCache.get("cas", "listquery", "query");
	/**
	 * Set in beforeGetData from PageRowCacheUtils and used as the key into iAppCache.
	 */
	protected String pageId;
	
	/** 查询时间条件 */
	protected QFilter dateFilter = null;

	/** 查询开始 时间 */
	protected Date dateFilterBegin;

	/** 查询结束时间 */
	protected Date dateFilterEnd;
	
	/**
	 * Filled from getQFilters on the first getFilterList call; before removes the date condition
	 * from it.
	 */
	private List<QFilter> filterList;//联合查询的条件集合

	/** 列表插件类名 */
	private String clazzName = "";

	//联合查询条件的情况缓存到这里
	private List<QFilter> deletedFilters = new ArrayList<QFilter>(8);  
	
	/**
	 * 取得最新的过滤条件集合
	 */
	public List<QFilter> getFilterList() {
		// Only the first call reads getQFilters. Later calls return the same list, including any
		// list set through setFilterList.
		if (filterList == null) {
			filterList = getQFilters();
		}
		return filterList;
	}
	
	/**
	 * 设置过滤条件
	 */
	public void setFilterList(List<QFilter> filterList) {
		this.filterList = filterList;
	}
	
	@Override
	@SdkDeprecated
	public DynamicObjectCollection getData(int start, int limit) {
		// Runs first so the trimmed conditions are in place when the superclass queries this page.
		beforeGetData();
		return super.getData(start, limit);
	}
	
	protected void beforeGetData(){
		pageId = PageRowCacheUtils.getPageId();
		String cacheId = iAppCache.get(pageId, String.class);
		//全部查询以后只会走一次before
		if (!StringUtils.isNotEmpty(cacheId) || cacheId.startsWith("onlyonepage_")) {// 第一次请求
			// Runs only when the cache has no id for the page or the id starts with
			// "onlyonepage_". Otherwise the condition processing is not repeated.
			prepareShowData();
		}
		// For "BankVCCheckList", the date condition is removed on every call, even when
		// prepareShowData is skipped.
		if ("BankVCCheckList".equals(clazzName)) {
			Set<String> set = new HashSet<>(1);
			set.add(getDatePropertyName());
			QFilterHelper.removeFilter(getQFilters(), set);
		}
	}

	/**
	 * 在执行查询前需要处理查询条件，如：流水查询范围等
	 * 
	 */
	private void prepareShowData() {
		// before must run first, because it fills dateFilter, dateFilterBegin and dateFilterEnd
		// before doProcess is called.
		before();
		doProcess();
		after();
	}
	

	/**
	 * 在执行doProcess方法前做的事情
	 * 
	 */
	protected void before() {
		// 分离出时间条件，然后从参数中去掉该条件
		List<QFilter> filter = getFilterList();
		// Only used as a found flag. It keeps the index of the last top-level filter that holds
		// the date property.
		int dateIndex = -1;
		String dateProp = getDatePropertyName();  
		if (filter != null && !filter.isEmpty()) {
			for (int i = 0; i < filter.size(); i++) {
				if (filter.get(i) != null) {
					List<QFilter.QFilterNest> qFilterNestList = filter.get(i).getNests(true);
					//获取所有嵌套条件
					List<QFilter> singleFilterList = new LinkedList<QFilter>();
					for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
						singleFilterList.add(qFilterNest.getFilter());
					}
					//父条件放在首位
					if (!qFilterNestList.isEmpty()) {
						// The top-level condition goes in front of its nests so that it is checked
						// as well. A filter with no nests is checked on its own.
						singleFilterList.add(0, qFilterNestList.get(0).getParent());
					} else {
						singleFilterList.add(filter.get(i));
					}
					//每个条件再到内部匹配
					for (QFilter singleFilter : singleFilterList) {
						String property = singleFilter.getProperty();
						if(dateProp.equals(property)) {
							// Each match overwrites dateFilter and is parsed at once. For example,
							// "bizdate >= b" nested with "bizdate < e" sets dateFilterBegin from
							// the first condition and dateFilterEnd from the second.
							dateFilter = singleFilter.copy();
							parseDateBeginAndEnd();
							dateIndex = i;
						}
					}
				}
			}
		}
		if (dateIndex >= 0) {
			//从filter及getQFilters中移除时间条件
			Set<String> set = new HashSet<>(1);
			set.add(getDatePropertyName());
			// The date condition is removed from both lists, because filterList may have been
			// replaced through setFilterList and may no longer be the same list as getQFilters.
			QFilterHelper.removeFilter(filter, set);
			QFilterHelper.removeFilter(getQFilters(), set);
		}
	}

	/**
	 * 具体处理分页查询，由子类实现
	 */
	public abstract void doProcess();

	/**
	 * 在执行doProcess方法后做的事情
	 * 
	 */
	protected void after() {

	}

	/**
	 * 取得日期过滤条件字段节点，默认为：bizdate，按业务日期过滤，子类可以覆盖
	 */
	protected String getDatePropertyName() {
		// Used by before and beforeGetData to find the date condition. Subclasses override it to
		// use a different field.
		return "bizdate";
	}

	/**
	 * 取得QFilter中的所有组织ID
	 */
	@SdkDeprecated
	protected List<Long> getOrgIds(QFilter filter) {
		List<Long> orgIds = new ArrayList<Long>(10);

		if (filter != null) {
			// processFilterProp changes the caller's filter in place, so the filter's property is
			// changed after this call.
			this.processFilterProp(filter);
			DynamicObjectCollection coll = QueryServiceHelper.query("bos_org",
					"id", new QFilter[] { filter });
			if (coll.size() > 0) {
				orgIds.addAll(OrgHelper.getIdList(coll));
			}
		}

		return orgIds;
	}

	protected List<Long> getCurrencyIds(QFilter filter) {
		List<Long> currencyIds = new ArrayList<Long>(10);

		if (filter != null) {
			// Same as getOrgIds, but queries bd_currency.
			this.processFilterProp(filter);
			DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id", new QFilter[] { filter });
			if (coll.size() > 0) {
				currencyIds.addAll(OrgHelper.getIdList(coll));
			}
		}

		return currencyIds;
	}

	protected List<Long> getAcctIds(QFilter filter) {
		List<Long> acctIds = new ArrayList<Long>(10);

		if (filter != null) {
			// Same as getOrgIds, but queries bd_accountbanks.
			this.processFilterProp(filter);
			DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[] { filter });
			if (coll.size() > 0) {
				acctIds.addAll(OrgHelper.getIdList(coll));
			}
		}

		return acctIds;
	}

	/** 获取期间id **/
	protected List<Long> getPeriodIds(QFilter filter) {
		List<Long> periodIds = new ArrayList<Long>(10);
		if (filter != null) {
			// Same as getOrgIds, but queries bd_period.
			this.processFilterProp(filter);
			DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id", new QFilter[] { filter });
			if (coll.size() > 0) {
				periodIds.addAll(OrgHelper.getIdList(coll));
			}
		}
		return periodIds;
	}
	/**
	 * 处理QFilter中的字段，去掉第一个前缀字符串，嵌套条件同样处理。 <br>
	 * id.name in .... 只需要保留：name；没有前缀时改为id
	 */
	private void processFilterProp(QFilter filter) {
		String property = filter.getProperty();
		// Only the first segment is dropped: "org.name" becomes "name" and "a.b.c" becomes "b.c".
		// A property with no dot, such as "org", becomes "id". Nested filters are rewritten
		// recursively.
		String[] parts = property.split("\\.");
		if (parts.length == 1) {
			filter.setProperty("id");
		} else {
			int indexOf = property.indexOf(".");
			String substring = property.substring(indexOf + 1);
			filter.setProperty(substring);// 去掉第一个前缀
		}

		List<QFilter.QFilterNest> filterNest = filter.getNests(true);
		Iterator<QFilter.QFilterNest> it = filterNest.iterator();
		while (it.hasNext()) {
			QFilter filterInner = it.next().getFilter();
			this.processFilterProp(filterInner);
		}

	}

	/**
	 * 从过滤条件中，解析出查询KEY：开始、结束时间
	 */
	private void parseDateBeginAndEnd() {
		// A missing value or "EMPTY" means no date limit and leaves both bounds unset. The
		// cas_bankvccheck entity rejects this case with an error instead.
		if (dateFilter == null || null == dateFilter.getValue() || "EMPTY".equalsIgnoreCase(dateFilter.getValue().toString())) {
			// 界面查询日期为空，则表示不限制时间，查询所有日期范围内的记录。
			if (null != this.getEntityType() && "cas_bankvccheck".equalsIgnoreCase(this.getEntityType().getName()))
			{
				throw new KDBizException(ResManager.loadKDString("请选择过滤日期！", "BeforeQueryListDataProvider_0", "fi-cas-formplugin", new Object[0]));
			}
			return;
		}

		// ">=" gives an inclusive begin. Every other operator is treated as the end and moved back
		// one second, so "< midnight of day D" becomes 23:59:59 of the day before.
		if (">=".equals(dateFilter.getCP())) {
			dateFilterBegin = (Date) dateFilter.getValue();
		} else {
			dateFilterEnd = DateUtils.getNextSeconds((Date) dateFilter.getValue(), -1);
		}

	}

	/**
	 * 设置列表插件类名
	 */
	protected void setClazzName(String clazzName) {
		this.clazzName = clazzName;
	}

	/**
	 * 覆盖获取动态过滤器中需要处理的过滤字段
	 */
	protected String[] getDynamicFields() {
		// Empty by default, which makes isDynamicFilter return false and deleteQFilters do
		// nothing.
		return new String[] {};
	}

	/**
	 * 自定义动态过滤器。
	 * 
	 * @return 过滤器中设置了动态处理过滤字段返回true，否则返回false。true:需要替换filter。
	 */
	protected boolean isDynamicFilter() {
		List<QFilter> qFilters = getQFilters();
		if (qFilters.size() == 0) {
			return false;
		}
		String[] fields = getDynamicFields();
		if (fields.length == 0) {
			return false;
		}
		// Collects both top-level and nested property names, so a dynamic field found at either
		// level counts.
		Set<String> fieldSet = new HashSet<String>(qFilters.size());
		for (QFilter qFilter : qFilters) {
			fieldSet.add(qFilter.getProperty());
			List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(true);
			if (qFilterNests == null || qFilterNests.size() <= 0) {
				continue;
			}
			for (QFilter.QFilterNest qFilterNest : qFilterNests) {
				fieldSet.add(qFilterNest.getFilter().getProperty());
			}
		}
		for (String field : fields) {
			if (fieldSet.contains(field)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 删除Filters中需要动态处理的过滤条件。
	 */
	protected void deleteQFilters() {
		List<QFilter> qFilters = getQFilters();
		if (qFilters.size() == 0) {
			return;
		}
		String[] fields = getDynamicFields();
		if (fields.length == 0) {
			return;
		}
		// A top-level filter is removed as a whole when its own property or any nested property
		// matches a dynamic field. The whole filter is saved in deletedFilters. Both break and
		// continue lp1 stop checking further fields once the filter has been removed.
		Iterator<QFilter> it = qFilters.iterator();
		lp1:
		while (it.hasNext()) {
			QFilter filter = it.next();
			if (EmptyUtil.isEmpty(filter)) {
				continue;
			}
			List<QFilter.QFilterNest> qFilterNests = filter.getNests(true);
			for (String field : fields) {
				if (filter.getProperty().equals(field)) {
					deletedFilters.add(filter);
					it.remove();
					break;
				}
				if (qFilterNests == null || qFilterNests.size() <= 0) {
					continue;
				}
				for (QFilter.QFilterNest qFilterNest : qFilterNests) {
					if (qFilterNest.getFilter().getProperty().equals(field)) {
						deletedFilters.add(filter);
						it.remove();
						continue lp1;
					}
				}
			}
		}
		logger.info("Before query deleteQFilters:{}", getQFilters());
	}
	
	protected List<QFilter> getDeleteFilters(){
		// Returns the live list, so changes made by callers affect what backFilters restores.
		return deletedFilters;
	}

	/**
	 * 恢复原有的查询条件
	 */
	protected void backFilters() {
		// The restored filters are added at the end of getQFilters. deletedFilters itself is left
		// unchanged.
		if(deletedFilters.size() ==0) return;
		getQFilters().addAll(deletedFilters);
		logger.info("Before query backFilters:{}", getQFilters());
	}
}
