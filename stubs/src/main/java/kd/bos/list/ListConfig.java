/*
 * Stand-in for the host platform: how a list control is laid out, read from the "lists" part of the metadata/<form id>.json
 * of the form (or list form) that holds it, under the control's key:
 * "entity" (the entity it lists; a list form gives its own), "fields" ({path: caption} in column order; default: every
 * head field), "commonFilters" and "fastFilters" (the filter container's columns, as paths), "mainOrg" (the main
 * organisation field; default "org" when the entity has one) and "orderBy".
 */
package kd.bos.list;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

final class ListConfig {
    private static final Map<String, JSONObject> LISTS = new ConcurrentHashMap<>();

    private ListConfig() {
    }

    /** The layout of one list control of a form; empty when the metadata gives none. */
    static JSONObject of(String formId, String controlKey) {
        JSONObject config = LISTS.computeIfAbsent(formId, ListConfig::read).getJSONObject(controlKey);
        return config == null ? new JSONObject() : config;
    }

    private static JSONObject read(String formId) {
        try (InputStream in = ListConfig.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            JSONObject lists = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField).getJSONObject("lists");
            return lists == null ? new JSONObject() : lists;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
