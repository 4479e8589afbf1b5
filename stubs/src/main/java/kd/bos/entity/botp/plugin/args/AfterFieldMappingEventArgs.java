/*
 * Stand-in for the host platform: the target bills of a conversion once the rule's fields are mapped.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs extends ConvertPluginEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterFieldMappingEventArgs(Map<String, DynamicProperty> fldProperties, ExtendedDataEntitySet targetExtDataEntitySet) {
        super(fldProperties);
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
