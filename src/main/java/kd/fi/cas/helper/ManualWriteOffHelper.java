package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Manual write-off of bank transaction details: a detail whose writeoffstatus is set (anything
 * but empty or "0") has been written off and cannot be matched again.
 */
public class ManualWriteOffHelper {

    /** The bill numbers of the details that have been written off, in the order given. */
    public static List<String> getWriteOffedTransDetail(DynamicObject[] details) {
        List<String> billNos = new ArrayList<>();
        for (DynamicObject detail : details) {
            String status = detail.getString("writeoffstatus");
            if (status != null && !status.trim().isEmpty() && !"0".equals(status.trim())) {
                billNos.add(detail.getString("billno"));
            }
        }
        return billNos;
    }
}
