/*
 * Stand-in for the host platform: the target bills of a conversion once it is done, before they are saved.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs extends ConvertPluginEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterConvertEventArgs(Map<String, DynamicProperty> fldProperties, ExtendedDataEntitySet targetExtDataEntitySet) {
        super(fldProperties);
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
