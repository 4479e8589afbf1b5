/*
 * Stand-in for the host platform: the target bills a conversion has just created, before field mapping.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateTargetEventArgs extends ConvertPluginEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterCreateTargetEventArgs(Map<String, DynamicProperty> fldProperties, ExtendedDataEntitySet targetExtDataEntitySet) {
        super(fldProperties);
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
