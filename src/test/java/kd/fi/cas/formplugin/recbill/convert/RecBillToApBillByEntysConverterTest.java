package kd.fi.cas.formplugin.recbill.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class RecBillToApBillByEntysConverterTest {

    /** The source entry ids of the payable rows all pushes of the receipt made. */
    private static List<Object> push(Object recId, String key, Object id) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(key, JSON.toJSONString(Collections.singletonMap(id, Boolean.TRUE)));
        Host.push("cas_recbill_ap_finapbill", option, recId);
        List<Object> pushed = new ArrayList<>();
        for (DynamicObject ap : BusinessDataServiceHelper.load("ap_finapbill", "id", null)) {
            for (DynamicObject row : ap.getDynamicObjectCollection("detailentry")) {
                pushed.add(row.get("e_sourcebillentryid"));
            }
        }
        return pushed;
    }

    /** Rows of another settlement org matched to a supplier go once; own-org, unmatched and removed rows wait for a direct push. */
    @Test
    void receiptEntriesArePushedToPayablesOnce() {
        HostFixture fx = new HostFixture();
        DynamicObject branch = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        DynamicObject faraway = HostFixture.save("bos_org", "number", "o03", "name", "Faraway");
        HostFixture.save("bd_supplier", "number", "S1", "name", "Branch", "createorg", fx.org);
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        rec.set("org", fx.org);
        List<Object> rows = new ArrayList<>();
        for (DynamicObject settleOrg : new DynamicObject[]{branch, fx.org, faraway, branch}) {
            DynamicObject row = rec.getDynamicObjectCollection("entry").addNew();
            row.set("e_settleorg", settleOrg);
            row.set("e_actamt", BigDecimal.TEN);
        }
        SaveServiceHelper.save(new DynamicObject[]{rec});
        for (DynamicObject row : rec.getDynamicObjectCollection("entry")) {
            rows.add(row.getPkValue());
        }

        assertEquals(Collections.singletonList(rows.get(0)), push(rec.getPkValue(), "removeEntryId", rows.get(3)));
        // the faraway row is matched by the caller, the last row is no longer removed, the first is not pushed twice
        assertEquals(3, push(rec.getPkValue(), "entryMatchCusOrSup", rows.get(2)).size());
        List<Object> pushed = push(rec.getPkValue(), "directPush", rec.getPkValue());
        assertEquals(4, pushed.size());
        assertEquals(4, new java.util.HashSet<>(pushed).size());
    }
}
