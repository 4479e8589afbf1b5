/*
 * Stand-in for the host platform: the type of a data entity (bill head, entry row or query row),
 * its properties by name in declaration order.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(), property);
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase());
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }
}
