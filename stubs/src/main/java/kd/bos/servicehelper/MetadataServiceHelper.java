/*
 * Stand-in for the host platform: entity metadata by id.
 */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId);
    }
}
