package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * Turns data entities into text to keep them in a page cache or hand them on, and back. Referenced
 * records are written as their ids and loaded again when read back.
 */
public class SerializeHelper {

    public static String serializeDynamicObj(DynamicObject obj) {
        return DataEntitySerializer.serializerToString(obj, option());
    }

    /** The entity of the given type written in the text; null for an empty text. */
    public static DynamicObject deserializeDynamicObj(String entityKey, String text) {
        DynamicObject[] objs = deSerializerFromString(EntityMetadataCache.getDataEntityType(entityKey), new String[]{text});
        return objs.length == 0 ? null : objs[0];
    }

    /** Each entity written as one text. */
    public static String[] serializerToString(Object[] objs) {
        String[] texts = new String[objs.length];
        for (int i = 0; i < objs.length; i++) {
            texts[i] = DataEntitySerializer.serializerToString(objs[i], option());
        }
        return texts;
    }

    /** The entities of the given type written in the texts, in their order; empty texts are skipped. */
    public static DynamicObject[] deSerializerFromString(DynamicObjectType type, String[] texts) {
        List<DynamicObject> objs = new ArrayList<>(texts.length);
        for (String text : texts) {
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            for (Object obj : DynamicObjectSerializeUtil.deserialize(text, type)) {
                objs.add((DynamicObject) obj);
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    private static DataEntitySerializerOption option() {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(false);
        return option;
    }
}
