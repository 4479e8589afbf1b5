/*
 * Stand-in for the host platform: conversion by the default rule of an entity pair (the rule
 * botp/<source entity>_<target entity>.json): push makes new, unsaved target bills from source
 * bills; draw fills the bill open in a view from saved source bills (the rule's head fields are
 * set, and each converted entry row is appended with the rule's entry fields).
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertRule;
import kd.bos.entity.botp.ConvertService;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.EntityStore;

public class ConvertServiceHelper {

    public static DynamicObject[] push(String sourceEntity, String targetEntity, DynamicObject[] sourceBills) {
        ExtendedDataEntity[] converted = ConvertService.convert(ConvertRule.load(sourceEntity + "_" + targetEntity), OperateOption.create(), sourceBills);
        DynamicObject[] targets = new DynamicObject[converted.length];
        for (int i = 0; i < converted.length; i++) {
            targets[i] = converted[i].getDataEntity();
        }
        return targets;
    }

    public static void draw(IFormView targetView, String sourceEntity, Object[] sourcePks) {
        IDataModel model = targetView.getModel();
        ConvertRule rule = ConvertRule.load(sourceEntity + "_" + model.getDataEntityType().getName());
        DynamicObject[] sourceBills = EntityStore.load(Arrays.asList(sourcePks), EntityMetadataCache.getDataEntityType(sourceEntity));
        for (ExtendedDataEntity converted : ConvertService.convert(rule, OperateOption.create(), sourceBills)) {
            DynamicObject target = converted.getDataEntity();
            for (String field : rule.getFields().keySet()) {
                model.setValue(field, target.get(field));
            }
            if (rule.getTargetEntry() != null) {
                for (DynamicObject entryRow : target.getDynamicObjectCollection(rule.getTargetEntry())) {
                    int row = model.createNewEntryRow(rule.getTargetEntry());
                    for (Map.Entry<String, String> field : rule.getEntryFields().entrySet()) {
                        model.setValue(field.getKey(), entryRow.get(field.getKey()), row);
                    }
                }
            }
        }
    }
}
