/*
 * Stand-in for the host platform: the metadata of one entity or form, read from
 * metadata/<id>.json: its fields and entries, and what the host attaches when it opens the form
 * (form plug-ins, list plug-ins, typed controls, operations, and for a list form the listed entity).
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new HashMap<>();
    private final List<String> operations = new ArrayList<>();
    private String listedEntity;

    public MainEntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return "cas";
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Control key to control class simple name, for the controls the code casts to. */
    public Map<String, String> getControls() {
        return controls;
    }

    public List<String> getOperations() {
        return operations;
    }

    /** For a list form, the entity whose records it lists; otherwise this entity itself. */
    public String getListedEntity() {
        return listedEntity == null ? getName() : listedEntity;
    }

    public void setListedEntity(String listedEntity) {
        this.listedEntity = listedEntity;
    }

    public List<EntryProp> getEntries() {
        List<EntryProp> entries = new ArrayList<>();
        for (DynamicProperty p : getProperties().values()) {
            if (p instanceof EntryProp) {
                entries.add((EntryProp) p);
            }
        }
        return entries;
    }

    /** The entry that declares a field, or null when the field is not in any entry. */
    public EntryProp findEntryOf(String field) {
        for (EntryProp entry : getEntries()) {
            if (entry.getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return entry;
            }
        }
        return null;
    }
}
