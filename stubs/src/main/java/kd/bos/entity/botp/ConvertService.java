/*
 * Stand-in for the host platform: pushes source bills to target bills by a conversion rule
 * (ConvertRule). The source bills are read into source rows (one per bill, or one per row of the
 * rule's source entry) holding the values of their field keys: "id", every head field, with a
 * source entry "<entry>.id" and every entry field, the rule's further keys and the keys its mapping
 * reads (a basedata value as the record's id). Then, calling the rule's plug-ins at each step:
 * afterGetSourceData; one new target bill (with its id) per source bill, "ConvertSource" holding
 * its rows, afterCreateTarget; the rule's field mapping, afterFieldMapping; afterConvert. The
 * targets are then saved (an empty bill status becomes "A") and a link from each source bill to
 * its target is recorded for the bill tracker. A business error stops the push: nothing is saved
 * and its message is returned.
 */
package kd.bos.entity.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Push loads the rule and the source bills through EntityStore and hands them to convert, which
 * works only in memory. Only a KDException raised while loading or converting becomes the result's
 * message; any other exception propagates. Convert groups the source rows by their "id", so each
 * source bill yields one target. It maps head fields from the group's first row and entry fields
 * from every row. setField converts each value by its property's type word and loads a basedata
 * record from its id. Push then saves every target in one call and records links, each distinct
 * source id only once per target.
 */
public class ConvertService {
    public static final String CONVERT_SOURCE = "ConvertSource";

    /** What a push made: the saved target bills, or the message of the error that stopped it. */
    public static class ConvertResult {
        private final List<DynamicObject> targets;
        private final String message;

        ConvertResult(List<DynamicObject> targets, String message) {
            this.targets = targets;
            this.message = message;
        }

        public List<DynamicObject> getTargets() {
            return targets;
        }

        public String getMessage() {
            return message;
        }
    }

    public static ConvertResult push(String ruleId, OperateOption option, Object... sourceIds) {
        ConvertRule rule = ConvertRule.load(ruleId);
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(rule.getSourceEntity());
        List<Long> ids = new ArrayList<>();
        for (Object id : sourceIds) {
            ids.add(Long.valueOf(id.toString()));
        }
        ExtendedDataEntity[] converted;
        try {
            converted = convert(rule, option, EntityStore.load(ids, sourceType));
        } catch (KDException ex) {
            return new ConvertResult(new ArrayList<>(), ex.getMessage());
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (ExtendedDataEntity extended : converted) {
            DynamicObject target = extended.getDataEntity();
            if (target.containsProperty("billstatus") && (target.getString("billstatus") == null || target.getString("billstatus").isEmpty())) {
                target.set("billstatus", "A");
            }
            targets.add(target);
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        for (ExtendedDataEntity extended : converted) {
            Set<Long> linked = new LinkedHashSet<>();
            @SuppressWarnings("unchecked")
            List<DynamicObject> group = (List<DynamicObject>) extended.getValue(CONVERT_SOURCE);
            for (DynamicObject row : group) {
                if (linked.add(row.getLong("id"))) {
                    BFTrackerServiceHelper.saveLink(sourceType.getName(), row.getLong("id"), rule.getTargetEntity(), extended.getDataEntity().getLong("id"));
                }
            }
        }
        return new ConvertResult(targets, null);
    }

    /**
     * Converts the source bills by the rule into new, unsaved target bills (each with its id and
     * "ConvertSource"), firing the rule's plug-ins.
     */
    public static ExtendedDataEntity[] convert(ConvertRule rule, OperateOption option, DynamicObject[] sourceBills) {
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String pluginClass : rule.getPlugins()) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
                plugin.setContext(rule, option == null ? OperateOption.create() : option);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the conversion plug-in " + pluginClass, e);
            }
        }
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(rule.getSourceEntity());
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(rule.getTargetEntity());
        String sourceEntry = rule.getSourceEntry();
        Set<String> keys = sourceKeys(rule, sourceType);
        DynamicObjectType rowType = new DynamicObjectType(sourceType.getName() + "_convertsource");
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String key : keys) {
            DynamicProperty property = new DynamicProperty(key, typeOf(sourceType, key));
            rowType.addProperty(property);
            fldProperties.put(key, property);
        }
        List<DynamicObject> sourceRows = new ArrayList<>();
        for (DynamicObject bill : sourceBills) {
            if (sourceEntry == null) {
                sourceRows.add(sourceRow(rowType, keys, bill, null, null));
            } else {
                for (DynamicObject entryRow : bill.getDynamicObjectCollection(sourceEntry)) {
                    sourceRows.add(sourceRow(rowType, keys, bill, sourceEntry, entryRow));
                }
            }
        }
        fire(plugins, p -> p.afterGetSourceData(new AfterGetSourceDataEventArgs(fldProperties, sourceRows)));

        Map<Object, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : sourceRows) {
            groups.computeIfAbsent(row.get("id"), k -> new ArrayList<>()).add(row);
        }
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject target = new DynamicObject(targetType);
            target.set("id", DB.genLongId(targetType.getName()));
            ExtendedDataEntity extended = new ExtendedDataEntity(target);
            extended.setValue(CONVERT_SOURCE, group);
            targetSet.add(targetType.getName(), extended);
        }
        fire(plugins, p -> p.afterCreateTarget(new AfterCreateTargetEventArgs(fldProperties, targetSet)));

        for (ExtendedDataEntity extended : targetSet.FindByEntityKey(targetType.getName())) {
            DynamicObject target = extended.getDataEntity();
            @SuppressWarnings("unchecked")
            List<DynamicObject> group = (List<DynamicObject>) extended.getValue(CONVERT_SOURCE);
            for (Map.Entry<String, String> field : rule.getFields().entrySet()) {
                setField(target, field.getKey(), valueOf(group.get(0), field.getValue()));
            }
            if (rule.getTargetEntry() != null) {
                for (DynamicObject row : group) {
                    DynamicObject entryRow = target.getDynamicObjectCollection(rule.getTargetEntry()).addNew();
                    for (Map.Entry<String, String> field : rule.getEntryFields().entrySet()) {
                        setField(entryRow, field.getKey(), valueOf(row, field.getValue()));
                    }
                }
            }
        }
        fire(plugins, p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(fldProperties, targetSet)));
        fire(plugins, p -> p.afterConvert(new AfterConvertEventArgs(fldProperties, targetSet)));
        return targetSet.FindByEntityKey(targetType.getName());
    }

    private static void fire(List<AbstractConvertPlugIn> plugins, Consumer<AbstractConvertPlugIn> event) {
        for (AbstractConvertPlugIn plugin : plugins) {
            event.accept(plugin);
        }
    }

    private static Set<String> sourceKeys(ConvertRule rule, MainEntityType sourceType) {
        Set<String> keys = new LinkedHashSet<>();
        keys.add("id");
        addFields(keys, sourceType);
        if (rule.getSourceEntry() != null) {
            keys.add(rule.getSourceEntry() + ".id");
            addFields(keys, ((EntryProp) sourceType.getProperty(rule.getSourceEntry())).getDynamicCollectionItemPropertyType());
        }
        keys.addAll(rule.getSourceFields());
        List<String> mapped = new ArrayList<>(rule.getFields().values());
        mapped.addAll(rule.getEntryFields().values());
        for (String expr : mapped) {
            if (!expr.startsWith("'")) {
                keys.add(expr);
            }
        }
        return keys;
    }

    private static void addFields(Set<String> keys, DynamicObjectType type) {
        for (DynamicProperty property : type.getProperties().values()) {
            if (!(property instanceof EntryProp) && !Arrays.asList("id", "seq").contains(property.getName())) {
                keys.add(property.getName());
            }
        }
    }

    /** The type word of a source key: of the field it ends at, "long" for a basedata field. */
    private static String typeOf(MainEntityType sourceType, String key) {
        String[] parts = key.split("\\.");
        DynamicObjectType current = sourceType;
        if (current.getProperty(parts[0]) == null && sourceType.findEntryOf(parts[0]) != null) {
            current = sourceType.findEntryOf(parts[0]).getDynamicCollectionItemPropertyType();
        }
        for (int i = 0; i < parts.length; i++) {
            DynamicProperty property = current.getProperty(parts[i]);
            if (property == null) {
                return "text";
            }
            if (i == parts.length - 1) {
                return property instanceof BasedataProp ? "long" : property.getType();
            }
            if (property instanceof EntryProp) {
                current = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            } else if (property instanceof BasedataProp) {
                current = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            } else {
                return "text";
            }
        }
        return "text";
    }

    private static DynamicObject sourceRow(DynamicObjectType rowType, Set<String> keys, DynamicObject bill, String entry, DynamicObject entryRow) {
        DynamicObject row = new DynamicObject(rowType);
        for (String key : keys) {
            Object value;
            String first = key.split("\\.")[0];
            if (entry != null && key.equals(entry + ".id")) {
                value = entryRow.getPkValue();
            } else if (bill.containsProperty(first)) {
                value = bill.get(key);
            } else if (entryRow != null && entryRow.containsProperty(first)) {
                value = entryRow.get(key);
            } else {
                value = null;
            }
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                row.set(key, value);
            }
        }
        return row;
    }

    private static Object valueOf(DynamicObject sourceRow, String expr) {
        if (expr.startsWith("'") && expr.endsWith("'") && expr.length() >= 2) {
            return expr.substring(1, expr.length() - 1);
        }
        return sourceRow.get(expr);
    }

    private static void setField(DynamicObject target, String field, Object value) {
        DynamicProperty property = target.getDataEntityType().getProperty(field);
        if (property == null) {
            throw new IllegalArgumentException("The conversion maps to " + field + ", which " + target.getDataEntityType().getName() + " does not have");
        }
        if (property instanceof BasedataProp) {
            if (value != null && !(value instanceof DynamicObject)) {
                String pk = value.toString();
                value = pk.isEmpty() || "0".equals(pk) ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), ((BasedataProp) property).getBaseEntityId());
            }
        } else if (value == null) {
            value = property.getDefaultValue();
        } else {
            String text = value.toString();
            switch (property.getType()) {
                case "long":
                    value = text.isEmpty() ? 0L : Long.valueOf(text);
                    break;
                case "int":
                    value = text.isEmpty() ? 0 : Integer.valueOf(text);
                    break;
                case "decimal":
                    value = text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
                    break;
                case "boolean":
                    value = value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
                    break;
                case "text":
                    value = text;
                    break;
                default:
                    break;
            }
        }
        target.set(field, value);
    }
}
