/*
 * Looks up base-data records and converts raw import values for one entity's import data map.
 * loadBasedata reads a field's import JSON from the head or from an entry row. It finds the target
 * base-data entity, including type-dependent ones, builds a number and/or name filter, and loads
 * one cached record. A failed lookup or a bad number throws a KDBizException instead of returning.
 * The static helpers turn a unique-field value into a field-path/value pair and coerce strings
 * into Long, BigDecimal, Integer or Date.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EntityMetadataUtils;
import kd.sdk.annotation.SdkDeprecated;

public class ImportHelper {
    /**
     * The raw import map for one bill. Head fields sit under their keys; entry rows sit as a
     * JSONArray under the entry property's name.
     */
    private Map<String, Object> importData;
    private String entityKey;
    /**
     * Date pattern used by getRealTypeVal for values whose length matches neither the plain-date
     * nor the seconds pattern.
     */
    public static final String FORMAT_YMDHMS_SSS = "yyyy-MM-dd HH:mm:ss:SSS";

    public ImportHelper(String entityKey, Map<String, Object> importData) {
        this.importData = importData;
        this.entityKey = entityKey;
    }

    /**
     * 加载基础资料对应的 DynamicObject
     *
     * @param key
     * @return
     */
    public DynamicObject loadBasedata(String key) {
        // Row 0 is passed, so an entry-field lookup uses the first entry row. Error messages also
        // leave out a row number.
        return loadBasedata(key, 0);
    }

    /**
     * 加载基础资料对应的 DynamicObject
     *
     * @param key
     * @param rowIndex
     * @return
     */
    @SdkDeprecated
    public DynamicObject loadBasedata(String key, int rowIndex) {
        return loadBasedata(key, rowIndex, null);
    }

    /**
     * 加载基础资料对应的 DynamicObject
     * 未指定查询字段时加载 id、名称和编码
     *
     * @param key
     * @param rowIndex
     * @param selectors 查询的基础资料字段
     * @return
     */
    public DynamicObject loadBasedata(String key, int rowIndex, String selectors) {
        // The cast means key must name a base-data property of entityKey; any other property type
        // throws ClassCastException.
        BasedataProp property = (BasedataProp) EntityMetadataUtils.getProperty(entityKey, key);
        String basedataEntityKey = property.getBaseEntityId();

        JSONObject row = null;
        JSONObject basedataJsonInfo = (JSONObject) importData.get(key);

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        // For entry fields the value is read from entry row rowIndex, and any head value under the
        // same key is ignored. Example: rowIndex 2 reads importData[entryName][2][key].
        if (EntityMetadataUtils.isEntryField(dataEntityType, key)) {
            EntryProp entryProp = EntityMetadataUtils.getEntryProp(dataEntityType);
            JSONArray entryData = (JSONArray) importData.get(entryProp.getName());
            row = (JSONObject) entryData.get(rowIndex);
            basedataJsonInfo = (JSONObject) row.get(key);
        }

        // A field with no import value yields null. This is the only null return apart from a
        // lookup that finds nothing, and that case throws.
        if (basedataJsonInfo == null) {
            return null;
        }

        // For item-class properties the target entity is not fixed by metadata. It is the string
        // stored under the type property, taken from the same entry row when the type property is
        // an entry field.
        if (property instanceof ItemClassProp) {
            String typePropName = ((ItemClassProp) property).getTypePropName();
            DynamicProperty typeProperty = EntityMetadataUtils.getProperty(entityKey, typePropName);
            basedataEntityKey = (String) importData.get(typeProperty.getName());
            if (EntityMetadataUtils.isEntryField(dataEntityType, typePropName) && row != null) {
                basedataEntityKey = (String) row.get(typeProperty.getName());
            }
        }

        if (basedataEntityKey == null) {
            String propDisplayName = property.getDisplayName().getLocaleValue();
            throw new RuntimeException(String.format(ResManager.loadKDString("导入的“%s”的基础资料类型为空。", "ImportHelper_8", "fi-cas-formplugin"), propDisplayName));
        }

        /* 处理 basedata 基础字段*/
        String number = null;
        String name = null;
        BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(basedataEntityKey);
        String nameProperty = basedataEntityType.getNameProperty();
        String numberProperty = basedataEntityType.getNumberProperty();
        // When no selectors are given, only id, name and number are loaded, using the target
        // entity's own name and number property names.
        if (selectors == null) {
            selectors = String.join(",", "id", nameProperty, numberProperty);
        }
        String numberStr = "number";
        // Bank-account base data is matched by the JSON key "bankaccountnumber" rather than
        // "number", but the filter still uses the entity's number property.
        if ("bd_accountbanks".equals(basedataEntityKey)) {
            numberStr = "bankaccountnumber";
        }
        if (basedataJsonInfo.containsKey(numberStr) && basedataJsonInfo.containsKey("name")) {

            number = basedataJsonInfo.getString(numberStr);
            name = basedataJsonInfo.getString("name");
        } else if (basedataJsonInfo.containsKey(numberStr)) {
            number = basedataJsonInfo.getString(numberStr);
        } else if (basedataJsonInfo.containsKey("name")) {
            name = basedataJsonInfo.getString("name");
        } else {
            String displayName = basedataEntityType.getDisplayName().getLocaleValue();
            throw new RuntimeException(String.format(ResManager.loadKDString("导入的基础资料“%s”信息中没有包含需要的属性：名称、编码。", "ImportHelper_0", "fi-cas-formplugin"), displayName));
        }

        // The final else is reached only when the JSON had the keys but both values were null, for
        // example {"number": null}.
        QFilter filter = null;
        if (number != null && name != null) {
            filter = new QFilter(numberProperty, "=", number).and(new QFilter(nameProperty, "=", name));
        } else if (number != null) {
            filter = new QFilter(numberProperty, "=", number);
        } else if (name != null) {
            filter = new QFilter(nameProperty, "=", name);
        } else {
            throw new RuntimeException(ResManager.loadKDString("导入的基础资料名称属性和编码属性都为空。", "ImportHelper_1", "fi-cas-formplugin"));
        }
        // Exactly one record is loaded, chosen by the filter. When both number and name were
        // given, both must match.
        DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(basedataEntityKey, selectors, new QFilter[]{filter});
        if (basedata == null) {
            String displayName = basedataEntityType.getDisplayName().getLocaleValue();
            if (name != null && number != null) {
                // rowIndex 0 produces the head-style message, so a miss on the first entry row is
                // reported without a row number.
                if (rowIndex == 0) {
                    addErrMessage(String.format(ResManager.loadKDString("系统不存在编码为“%1$s”且名称为“%2$s”的%3$s。", "ImportHelper_2", "fi-cas-formplugin"), number, name, displayName));
                } else {
                    addErrMessage(String.format(ResManager.loadKDString("第%1$s行分录，系统不存在编码为“%2$s”且名称为“%3$s”的%4$s。", "ImportHelper_3", "fi-cas-formplugin"), rowIndex, number, name, displayName));
                }
            } else if (number != null) {
                if (rowIndex == 0) {
                    addErrMessage(String.format(ResManager.loadKDString("系统不存在编码为“%1$s”的%2$s。", "ImportHelper_4", "fi-cas-formplugin"), number, displayName));
                } else {
                    addErrMessage(String.format(ResManager.loadKDString("第%1$s行分录，系统不存在编码为“%2$s”的%3$s。", "ImportHelper_5", "fi-cas-formplugin"), rowIndex, number, displayName));
                }
            } else {
                if (rowIndex == 0) {
                    addErrMessage(String.format(ResManager.loadKDString("系统不存在名称为“%1$s”的%2$s。", "ImportHelper_6", "fi-cas-formplugin"), name, displayName));
                } else {
                    addErrMessage(String.format(ResManager.loadKDString("第%1$s行分录，系统不存在名称为“%2$s”的%3$s。", "ImportHelper_7", "fi-cas-formplugin"), rowIndex, name, displayName));
                }
            }
        }
        return basedata;
    }

    /**
     * Always throws, so every caller's code after this call is reached only when there is no
     * error.
     */
    private void addErrMessage(String message) {
        throw new KDBizException(message);
    }

    /**
     * Returns BigDecimal values as they are, and null for a missing key. Other values are parsed
     * from their trimmed string form. For example, "1e3" becomes 1E+3, while a non-numeric
     * string throws KDBizException with the parse message.
     */
    public BigDecimal getBigDecimal(String key) {
        Object value = importData.get(key);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value != null) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException nfe) {
                addErrMessage(nfe.getMessage());
            }
        }
        return null;
    }

    /**
     * A JSONObject value is resolved to "field.importprop" and its raw value without type
     * conversion. Any other value keeps the field name and is converted by getRealTypeVal.
     */
    public static Pair<String, Object> getUniFieldRealTypeVal(String uniqueField, Class<?> propertyType, Object val) {
        Pair<String, Object> fieldVal;
        if (val instanceof JSONObject) {
            fieldVal = getJSONImportVal((JSONObject) val, uniqueField);
        } else {
            Object realTypeVal = getRealTypeVal(propertyType, val);
            fieldVal = new Pair<>(uniqueField, realTypeVal);
        }
        return fieldVal;

    }

    /**
     * Same as getUniFieldRealTypeVal except that a plain value is passed through unconverted.
     */
    public static Pair<String, Object> getUniFieldVal(String uniqueField, Object val) {
        Pair<String, Object> fieldVal;
        if (val instanceof JSONObject) {
            fieldVal = getJSONImportVal((JSONObject) val, uniqueField);
        } else {
            fieldVal = new Pair<>(uniqueField, val);
        }
        return fieldVal;
    }

    /**
     * Matches the target type by simple class name, ignoring case. A null type or null value is
     * returned untouched. A string that does not parse as the chosen number type throws
     * NumberFormatException.
     */
    public static Object getRealTypeVal(Class<?> propertyType, Object val) {
        if (null == propertyType || val == null) {
            return val;
        }
        Object newVal;
        String typeName = propertyType.getSimpleName();
        if ("Long".equalsIgnoreCase(typeName)) {
            newVal = Long.valueOf(val.toString());
        } else if ("BigDecimal".equalsIgnoreCase(typeName)) {
            newVal = new BigDecimal(val.toString());
        } else if ("Integer".equalsIgnoreCase(typeName)) {
            newVal = Integer.valueOf(val.toString());
        } else if ("Date".equalsIgnoreCase(typeName)) {
            // The date pattern is chosen by length alone. A 10-character value uses yyyy-MM-dd, a
            // 19-character value adds seconds, and any other length is parsed with the millisecond
            // pattern.
            String format;
            int valLen = val.toString().length();
            if ("yyyy-MM-dd".length() == valLen) {
                format = "yyyy-MM-dd";
            } else if ("yyyy-MM-dd HH:mm:ss".length() == valLen) {
                format = "yyyy-MM-dd HH:mm:ss";
            } else {
                format = FORMAT_YMDHMS_SSS;
            }
            newVal = DateUtils.stringToDate(val.toString(), format);
        } else {
            newVal = val;
        }

        return newVal;
    }

    /**
     * Example: uniqueField "payee" with {"importprop":"number","number":"A1"} gives
     * ("payee.number", "A1"). A missing importprop gives the key "payee.null" with a null value.
     */
    private static Pair<String, Object> getJSONImportVal(JSONObject val, String uniqueField) {
        String importprop = (String) val.get("importprop");
        return new Pair<>(uniqueField + "." + importprop, val.get(importprop));
    }

}
