/*
 * Stand-in for the host platform: the metadata of one entity or form, read from
 * metadata/<id>.json: its display name, fields and entries, and what the host attaches when it
 * opens the form (form plug-ins, list plug-ins, typed controls, operations with their settings,
 * and for a list form the listed entity).
 */
package kd.bos.entity;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType {
    private static final long serialVersionUID = 1L;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new HashMap<>();
    private final List<String> operations = new ArrayList<>();
    private final Map<String, Map<String, Object>> operationSettings = new HashMap<>();
    private String listedEntity;
    private String displayName;
    private String useOrgField;
    private String tableEntity;
    private boolean declaredControlsOnly;
    private String mainOrgField;
    private boolean dynamicForm;
    private final Map<String, Integer> newRows = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The route of the entity's application: the part of its key before the first "_". */
    public String getDBRouteKey() {
        int cut = getName().indexOf('_');
        return cut > 0 ? getName().substring(0, cut) : getName();
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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

    /** Operation key to its settings (always holding "key"), for the operations of the metadata. */
    public Map<String, Map<String, Object>> getOperationSettings() {
        return operationSettings;
    }

    /** Whether the form is a dynamic form (a dialog), which has no bill model whatever its plug-ins derive from. */
    public boolean isDynamicForm() {
        return dynamicForm;
    }

    public void setDynamicForm(boolean dynamicForm) {
        this.dynamicForm = dynamicForm;
    }

    /** For a list form, the entity whose records it lists; otherwise this entity itself. */
    public String getListedEntity() {
        return listedEntity == null ? getName() : listedEntity;
    }

    public void setListedEntity(String listedEntity) {
        this.listedEntity = listedEntity;
    }

    /** Whether the form has no controls but those its metadata declares and the edits of its fields. */
    public boolean isDeclaredControlsOnly() {
        return declaredControlsOnly;
    }

    public void setDeclaredControlsOnly(boolean declaredControlsOnly) {
        this.declaredControlsOnly = declaredControlsOnly;
    }

    public String getTableEntity() {
        return tableEntity == null ? getName() : tableEntity;
    }

    /** For another view of an entity's records: the entity whose tables hold them. */
    public void setTableEntity(String tableEntity) {
        this.tableEntity = tableEntity;
    }

    /** The main organisation field of a bill: a new bill starts in the organisation signed in. Null for none. */
    public String getMainOrgField() {
        return mainOrgField;
    }

    public void setMainOrgField(String mainOrgField) {
        this.mainOrgField = mainOrgField;
    }

    /**
     * For a basedata shared with organisations, the field holding the organisation that owns a
     * record; its records are then listed per using organisation in t_<entity>_U. Otherwise null.
     */
    public String getUseOrgField() {
        return useOrgField;
    }

    public void setUseOrgField(String useOrgField) {
        this.useOrgField = useOrgField;
    }

    /** Entry name to the number of empty rows a new record starts with. */
    public Map<String, Integer> getNewRows() {
        return newRows;
    }

    public List<EntryProp> getEntries() {
        List<EntryProp> entries = new ArrayList<>();
        for (DynamicProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                entries.add((EntryProp) p);
            }
        }
        return entries;
    }

    /** The entry that declares a field, or null when the field is not in any entry. */
    public EntryProp findEntryOf(String field) {
        for (EntryProp entry : getEntries()) {
            if (!(entry instanceof MulBasedataProp) && entry.getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return entry;
            }
        }
        return null;
    }

    /** A property of the head, an entry, or a field of an entry, by name; null when there is none. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p == null) {
            EntryProp entry = findEntryOf(name);
            p = entry == null ? null : entry.getDynamicCollectionItemPropertyType().getProperty(name);
        }
        return p;
    }

    /** Every field of the head and of the entries by name (not the ids, row numbers or entries themselves). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(fields, this);
        for (EntryProp entry : getEntries()) {
            if (!(entry instanceof MulBasedataProp)) {
                addFields(fields, entry.getDynamicCollectionItemPropertyType());
            }
        }
        return fields;
    }

    private static void addFields(Map<String, IDataEntityProperty> fields, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        for (DynamicProperty p : type.getProperties()) {
            boolean field = !(p instanceof EntryProp) || p instanceof MulBasedataProp;
            if (field && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
    }

    @Override
    protected Object writeReplace() throws ObjectStreamException {
        return EntityMetadataCache.isCached(this) ? new TypeRef(getName(), null) : this;
    }
}
