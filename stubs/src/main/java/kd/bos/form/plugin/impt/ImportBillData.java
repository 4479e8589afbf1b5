/*
 * Stand-in for the host platform: one bill of an import: its data as read from the file (head
 * fields by key, a basedata field as {"number": ..} or {"name": ..}, an entry as an array of row
 * objects under the entry key) and the index of its first row in the file.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
