/*
 * Stand-in for the host platform: the base of the events of a conversion; fldProperties gives, by
 * source field key ("id", "org", "entry.id", "e_settleorg.name"), the property that reads that
 * value from a source row.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ConvertPluginEventArgs {
    private final Map<String, DynamicProperty> fldProperties;

    public ConvertPluginEventArgs(Map<String, DynamicProperty> fldProperties) {
        this.fldProperties = fldProperties;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
