package kd.fi.cas.business.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Locks the receivable/payable dimension of a receipt or payment bill: on an entry row tied to a
 * core bill the core-bill fields may no longer change, and once any row is tied the header
 * counterparty may not either. The lock result is a map from a field key ("field" for a header
 * field, "field#row" for an entry field) to true, kept by the form so it can be applied again.
 */
public class RecPayDimHelper {

    private static final List<String> ENTRY_DIM_FIELDS = Arrays.asList("e_corebilltype", "e_corebillno", "e_corebillentryseq");

    private static final List<String> HEAD_DIM_FIELDS = Arrays.asList("payertype", "payer");

    /** Locks the dimension fields of the bill in the view and returns what was locked. */
    public static Map<String, Boolean> lockDimensionFields(IFormView view, IDataModel model, String entryKey) {
        Map<String, Boolean> lockMap = new LinkedHashMap<>();
        int count = model.getEntryRowCount(entryKey);
        for (int row = 0; row < count; row++) {
            Object coreBillNo = model.getValue("e_corebillno", row);
            if (coreBillNo == null || coreBillNo.toString().trim().isEmpty()) {
                continue;
            }
            for (String field : ENTRY_DIM_FIELDS) {
                lockMap.put(field + "#" + row, Boolean.TRUE);
            }
        }
        if (!lockMap.isEmpty()) {
            for (String field : HEAD_DIM_FIELDS) {
                lockMap.put(field, Boolean.TRUE);
            }
        }
        applyLockFields(view, lockMap);
        return lockMap;
    }

    /** Applies a lock result kept as JSON by the form; an empty text changes nothing. */
    public static void applyLockFields(IFormView view, String lockJson) {
        if (lockJson == null || lockJson.trim().isEmpty()) {
            return;
        }
        Map<String, Boolean> lockMap = JSON.parseObject(lockJson, new TypeReference<LinkedHashMap<String, Boolean>>() {
        });
        applyLockFields(view, lockMap);
    }

    private static void applyLockFields(IFormView view, Map<String, Boolean> lockMap) {
        for (Map.Entry<String, Boolean> lock : lockMap.entrySet()) {
            boolean enable = !Boolean.TRUE.equals(lock.getValue());
            String key = lock.getKey();
            int sep = key.indexOf('#');
            if (sep < 0) {
                view.setEnable(enable, key);
            } else {
                view.setEnable(enable, Integer.parseInt(key.substring(sep + 1)), key.substring(0, sep));
            }
        }
    }
}
