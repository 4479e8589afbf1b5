/*
 * Stand-in for the host platform: the source rows a conversion read; a plug-in may change them or
 * remove rows it does not want converted.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterGetSourceDataEventArgs extends ConvertPluginEventArgs {
    private final List<DynamicObject> sourceRows;

    public AfterGetSourceDataEventArgs(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        super(fldProperties);
        this.sourceRows = sourceRows;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }
}
