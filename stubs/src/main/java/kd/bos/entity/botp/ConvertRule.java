/*
 * Stand-in for the host platform: a conversion rule, read from botp/<rule id>.json on the class
 * path:
 *   "source", "target": the source and target entities;
 *   "sourceEntry": optional, converts one source row per row of this source entry;
 *   "targetEntry": optional, the target entry that gets one row per source row;
 *   "fields", "entryFields": target head / target entry field to a source field key ("org",
 *       "entry.id", "currency.name") or a constant in single quotes ("'cas_paybill'");
 *   "sourceFields": further source field keys the plug-ins read;
 *   "plugins": the conversion plug-in classes, called in this order.
 */
package kd.bos.entity.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ConvertRule {
    private final String id;
    private final JSONObject json;

    private ConvertRule(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public static ConvertRule load(String ruleId) {
        try (InputStream in = ConvertRule.class.getClassLoader().getResourceAsStream("botp/" + ruleId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No conversion rule " + ruleId);
            }
            try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
                return new ConvertRule(ruleId, JSON.parseObject(scanner.useDelimiter("\\A").next()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public String getSourceEntity() {
        return json.getString("source");
    }

    public String getTargetEntity() {
        return json.getString("target");
    }

    public String getSourceEntry() {
        return json.getString("sourceEntry");
    }

    public String getTargetEntry() {
        return json.getString("targetEntry");
    }

    public Map<String, String> getFields() {
        return map("fields");
    }

    public Map<String, String> getEntryFields() {
        return map("entryFields");
    }

    public List<String> getSourceFields() {
        return list("sourceFields");
    }

    public List<String> getPlugins() {
        return list("plugins");
    }

    private Map<String, String> map(String key) {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject obj = json.getJSONObject(key);
        if (obj != null) {
            for (String field : obj.keySet()) {
                map.put(field, obj.getString(field));
            }
        }
        return map;
    }

    private List<String> list(String key) {
        List<String> list = new ArrayList<>();
        JSONArray arr = json.getJSONArray(key);
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                list.add(arr.getString(i));
            }
        }
        return list;
    }
}
