package kd.fi.cas.formplugin.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * Base of the list plug-ins whose common filter offers organisations, bank accounts and
 * currencies. The organisations chosen in the filter are kept in the page cache under
 * "selectedOrgIdList" (a JSON list of id texts); the account and currency filter columns offer
 * only the accounts usable by those organisations and their currencies.
 */
public class CasCommonFilterListPlugin extends AbstractListPlugin {

    /** Page-cache key of the organisations chosen in the filter. */
    protected static final String CACHE_SELECTED_ORGS = "selectedOrgIdList";

    private static final String ORG_FIELD = "org.id";

    /** The organisations chosen in the filter, as id texts. */
    protected List<String> selectedOrgIdList = new ArrayList<>();

    /** The accounts offered in the account filter columns. */
    protected DynamicObject[] acctsShow = new DynamicObject[0];

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<Object> cached = getCachedOrgList();
        if (cached != null) {
            selectedOrgIdList = cached.stream().map(String::valueOf).filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        }
        cacheFirstSelectedOrg(args);
        initFilterItems(args);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> current = args.getCurrentCommonFilter();
        if (current == null || current.get("FieldName") == null || !current.get("FieldName").contains(ORG_FIELD)) {
            return;
        }
        List<Object> values = current.get("Value");
        List<String> orgIds = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                orgIds.add(value == null ? "" : value.toString());
            }
        }
        selectedOrgIdList = orgIds.stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
        cacheSelectedOrgIdList(orgIds);
    }

    /** The entity of the accounts offered in the account filter columns. */
    protected String getAcctEntity() {
        return "bd_accountbanks";
    }

    /**
     * When no organisation is cached yet, takes the non-empty default values of the organisation
     * filter column and caches them.
     */
    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {
        if (getCachedOrgList() != null) {
            return;
        }
        for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
            if (ORG_FIELD.equals(filterColumn.getFieldName())) {
                List<Object> defaults = filterColumn.getDefaultValues();
                if (defaults != null) {
                    selectedOrgIdList = defaults.stream().filter(v -> v != null && !v.toString().isEmpty())
                            .map(Object::toString).collect(Collectors.toList());
                }
                cacheSelectedOrgIdList(selectedOrgIdList);
                return;
            }
        }
    }

    /**
     * Offers in the account and currency filter columns only the accounts of the chosen
     * organisations (all organisations of the filter when none is chosen) and their currencies.
     */
    protected void initFilterItems(FilterContainerInitArgs args) {
        List<String> orgIds = new ArrayList<>(selectedOrgIdList);
        if (orgIds.isEmpty()) {
            orgIds.addAll(getAllOrgIdList(args));
        }
        acctsShow = getAcctsShowByOrg(orgIds);
        for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
            String fieldName = filterColumn.getFieldName();
            if (fieldName == null || !(filterColumn instanceof CommonFilterColumn)) {
                continue;
            }
            CommonFilterColumn column = (CommonFilterColumn) filterColumn;
            if (isBankAccountFilterColumn(fieldName)) {
                column.setComboItems(getAcctItems());
            } else if (fieldName.startsWith("currency.")) {
                column.setComboItems(getCurrencyItems());
            }
        }
    }

    /** The organisations cached for the filter, or null when nothing is cached. */
    protected List<Object> getCachedOrgList() {
        String cached = getPageCache().get(CACHE_SELECTED_ORGS);
        if (cached == null || cached.isEmpty()) {
            return null;
        }
        return SerializationUtils.fromJsonString(cached, List.class);
    }

    /** Caches the organisations chosen in the filter. */
    protected void cacheSelectedOrgIdList(List<String> orgIdList) {
        getPageCache().put(CACHE_SELECTED_ORGS, SerializationUtils.toJsonString(orgIdList));
    }

    /** All organisations the organisation filter column offers. */
    protected List<String> getAllOrgIdList(FilterContainerInitArgs args) {
        List<String> orgIds = new ArrayList<>();
        for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
            if (ORG_FIELD.equals(filterColumn.getFieldName()) && filterColumn instanceof CommonFilterColumn) {
                for (ComboItem item : ((CommonFilterColumn) filterColumn).getComboItems()) {
                    if (item.getValue() != null && !item.getValue().isEmpty()) {
                        orgIds.add(item.getValue());
                    }
                }
            }
        }
        return orgIds;
    }

    /** The accounts of {@link #getAcctEntity()} the given organisations may use. */
    protected DynamicObject[] getAcctsShowByOrg(Collection<String> orgIds) {
        List<Long> ids = orgIds.stream().filter(s -> s != null && !s.trim().isEmpty())
                .map(s -> Long.valueOf(s.trim())).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        String entity = getAcctEntity();
        QFilter filter = "bd_accountbanks".equals(entity) ? AccountBankHelper.getUseAuthAccountBankFilterByOrg(ids)
                : new QFilter("org", "in", ids);
        return BusinessDataServiceHelper.load(entity, "id,number,name,currency", new QFilter[]{filter});
    }

    /** One item per offered account: its name, valued by its id. */
    protected List<ComboItem> getAcctItems() {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject acct : acctsShow) {
            items.add(new ComboItem(new LocaleString(acct.getString("name")), String.valueOf(acct.getPkValue())));
        }
        return items;
    }

    /** One item per currency of the offered accounts, valued by the currency id. */
    protected List<ComboItem> getCurrencyItems() {
        Map<Object, DynamicObject> currencies = new LinkedHashMap<>();
        for (DynamicObject acct : acctsShow) {
            if (!acct.containsProperty("currency")) {
                continue;
            }
            Object value = acct.get("currency");
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject currency = row.getDynamicObject("fbasedataid");
                    if (currency != null) {
                        currencies.putIfAbsent(currency.getPkValue(), currency);
                    }
                }
            } else if (value instanceof DynamicObject) {
                currencies.putIfAbsent(((DynamicObject) value).getPkValue(), (DynamicObject) value);
            }
        }
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject currency : currencies.values()) {
            items.add(new ComboItem(new LocaleString(currency.getString("name")), String.valueOf(currency.getPkValue())));
        }
        return items;
    }

    /** Whether a filter column filters on the bank account. */
    protected boolean isBankAccountFilterColumn(String fieldName) {
        return fieldName != null && fieldName.startsWith("accountbank.");
    }
}
