/*
 * Stand-in for the host platform: prints bills of an entity with a print plug-in. The bills are
 * loaded into main data rows (each field by its name; a basedata field as "<field>.id" and its
 * record's own fields as "<field>.<name>"; an entry as a collection of rows), the plug-in's
 * afterLoadData may reshape them, and then loadCustomData gives the custom rows of each main row.
 */
package kd.bos.print.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.EntityStore;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.ObjectField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public class PrintJob {

    /** One printed main row and the custom rows the plug-in gave it. */
    public static class Page {
        private final DataRowSet mainRow;
        private final List<DataRowSet> customRows;

        Page(DataRowSet mainRow, List<DataRowSet> customRows) {
            this.mainRow = mainRow;
            this.customRows = customRows;
        }

        public List<DataRowSet> getCustomRows() {
            return customRows;
        }
    }

    /** Prints the bills with the given ids, in that order. */
    public static List<Page> print(String entity, String pluginClass, Object... pks) {
        AbstractPrintPlugin plugin;
        try {
            plugin = (AbstractPrintPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the print plug-in " + pluginClass, e);
        }
        List<DataRowSet> rows = new ArrayList<>();
        for (DynamicObject bill : EntityStore.load(Arrays.asList(pks), EntityMetadataCache.getDataEntityType(entity))) {
            rows.add(toRow(bill));
        }
        AfterLoadDataEvent loaded = new AfterLoadDataEvent(new PrtDataSource(DsType.MAIN, entity), rows);
        plugin.afterLoadData(loaded);
        List<Page> pages = new ArrayList<>();
        for (DataRowSet mainRow : loaded.getDataRowSets()) {
            CustomDataLoadEvent custom = new CustomDataLoadEvent(new CustomDataSource("custom", mainRow));
            plugin.loadCustomData(custom);
            pages.add(new Page(mainRow, custom.getCustomDataRows()));
        }
        return pages;
    }

    private static DataRowSet toRow(DynamicObject obj) {
        DataRowSet row = new DataRowSet();
        for (DynamicProperty property : obj.getDataEntityType().getProperties().values()) {
            String name = property.getName();
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                CollectionField rows = new CollectionField();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    rows.getValue().add(toRow(item));
                }
                row.put(name, rows);
            } else if (property instanceof BasedataProp) {
                DynamicObject ref = (DynamicObject) value;
                row.put(name + ".id", ref == null ? new NullField() : toField(ref.getPkValue()));
                if (ref != null) {
                    for (DynamicProperty refProperty : ref.getDataEntityType().getProperties().values()) {
                        Object refValue = ref.get(refProperty.getName());
                        if (!(refProperty instanceof BasedataProp) && !(refValue instanceof DynamicObjectCollection) && !"id".equals(refProperty.getName())) {
                            row.put(name + "." + refProperty.getName(), toField(refValue));
                        }
                    }
                }
            } else {
                row.put(name, toField(value));
            }
        }
        return row;
    }

    private static Field<?> toField(Object value) {
        if (value == null) {
            return new NullField();
        } else if (value instanceof Long) {
            return new LongField((Long) value);
        } else if (value instanceof Integer) {
            return new IntegerField((Integer) value);
        } else if (value instanceof BigDecimal) {
            return new DecimalField((BigDecimal) value);
        } else if (value instanceof String) {
            return new TextField((String) value);
        }
        return new ObjectField(value);
    }
}
