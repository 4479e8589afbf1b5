/*
 * Stand-in for the host platform: the base of conversion plug-ins. The host gives the plug-in the
 * rule, the operation's options and the source and target entity types, then calls the events in
 * order: afterGetSourceData, afterCreateTarget, afterFieldMapping, afterConvert.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRule;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {
    private ConvertRule rule;
    private OperateOption option;

    public void setContext(ConvertRule rule, OperateOption option) {
        this.rule = rule;
        this.option = option;
    }

    public ConvertRule getRule() {
        return rule;
    }

    public OperateOption getOption() {
        return option;
    }

    public MainEntityType getSrcMainType() {
        return EntityMetadataCache.getDataEntityType(rule.getSourceEntity());
    }

    public MainEntityType getTgtMainType() {
        return EntityMetadataCache.getDataEntityType(rule.getTargetEntity());
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
