/*
 * Stand-in for the host platform: runs an operation on records. save, submit, audit, unaudit and unsubmit (or an operation whose metadata gives one of them as its "type") write the records with their bill status (A saved, B submitted, C audited), a first save with its creator and creation time; delete removes them; any other key is an operation of another module, of which the host part only is run: the result names the records.
 */
package kd.bos.mvc;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationRunner {

    /** Runs the operation on the given records, or when there are none, on the records with these ids. */
    public static OperationResult run(String operationKey, String entityId, DynamicObject[] dataEntities, Object[] pks) {
        OperationResult result = new OperationResult();
        String status = null;
        // an operation of the entity's metadata may be of another type ("type"), e.g. a save without a number
        Map<String, Object> settings = EntityMetadataCache.exists(entityId) ? EntityMetadataCache.getDataEntityOperate(entityId, operationKey) : null;
        String type = settings != null && settings.get("type") != null ? settings.get("type").toString() : operationKey;
        switch (type) {
            case "save":
                status = "A";
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
            case "unsubmit":
                status = "A";
                break;
            case "delete":
                Object[] ids = dataEntities == null ? pks : Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
                EntityStore.delete(EntityMetadataCache.getDataEntityType(entityId), Arrays.asList(ids));
                result.getSuccessPkIds().addAll(Arrays.asList(ids));
                return result;
            default:
                break;
        }
        if (status != null) {
            DynamicObject[] data = dataEntities == null ? BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityId)) : dataEntities;
            for (DynamicObject obj : data) {
                // save gives a new bill the saved status and keeps the status of any other
                boolean keep = "save".equals(type) && obj.containsProperty("billstatus")
                        && obj.getString("billstatus") != null && !obj.getString("billstatus").isEmpty();
                if (obj.containsProperty("billstatus") && !keep) {
                    obj.set("billstatus", status);
                }
                // a bill saved the first time gets its creator (the signed-in user) and creation time
                if ("save".equals(type) && obj.getDataEntityType().getProperty("creator") instanceof BasedataProp && obj.get("creator") == null) {
                    obj.set("creator", BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user"));
                }
                if ("save".equals(type) && obj.containsProperty("createtime") && obj.get("createtime") == null) {
                    obj.set("createtime", new Date());
                }
                EntityStore.save(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        } else if (dataEntities != null) {
            for (DynamicObject obj : dataEntities) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        } else {
            result.getSuccessPkIds().addAll(Arrays.asList(pks));
        }
        return result;
    }

    /** The result of an operation that a business rule refused. */
    public static OperationResult failed(KDException ex) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(ex.getMessage());
        OperateErrorInfo error = new OperateErrorInfo();
        error.setMessage(ex.getMessage());
        result.getValidateResult().addError(error);
        return result;
    }
}
