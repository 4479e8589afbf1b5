/*
 * Tests PermissionUpgradeUtils against permission items and role grants saved through HostFixture.
 * The items helper saves perm_permitem rows and records each number's primary key in the items
 * map. grant writes a perm_rolepermdetail row that points at one of those keys. held reads a
 * role's rows back and turns each key back into its number, so assertions compare readable "item
 * entity app" strings. Since grant looks keys up in items, items must run before any grant that
 * names the item.
 */
package kd.fi.cas.formplugin.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class PermissionUpgradeUtilsTest {
    /**
     * Maps each item number to its saved primary key, held as a string; items fills it, and grant
     * and held read it within one test.
     */
    private final Map<String, String> items = new HashMap<>();

    @BeforeEach
    void start() {
        new HostFixture();
    }

    private void items(String... numbers) {
        for (String number : numbers) {
            // The key is kept as a string because held compares it with
            // row.getString("permitemid").
            items.put(number, String.valueOf(HostFixture.save("perm_permitem", "number", number, "name", number).getPkValue()));
        }
    }

    private void grant(long role, String item, String entity, String app) {
        // items.get returns null for a number not yet created, so such a grant would carry a null
        // item id.
        HostFixture.save("perm_rolepermdetail", "roleid", role, "permitemid", items.get(item), "entitytypeid", entity, "appid", app);
    }

    /** What the role holds: "item entity app", items by number. */
    private Set<String> held(long role) {
        Set<String> held = new TreeSet<>();
        // This is a reverse lookup: each detail row's item id is compared with every entry of
        // items. A row whose item was not created through items is left out. The TreeSet sorts the
        // strings and folds identical ones into one.
        for (DynamicObject row : QueryServiceHelper.query("perm_rolepermdetail", "permitemid,entitytypeid,appid",
                new QFilter[]{new QFilter("roleid", "=", role)})) {
            for (Map.Entry<String, String> item : items.entrySet()) {
                if (item.getValue().equals(row.getString("permitemid"))) {
                    held.add(item.getKey() + " " + row.getString("entitytypeid") + " " + row.getString("appid"));
                }
            }
        }
        return held;
    }

    @Test
    void upgradeCopiesImportExportAndPrintAssignments() {
        // QXX0020, QXX0014 and QXX0021 must exist before upgrade runs, because they are the items
        // the assertions expect to be added.
        items("QXX0001", "QXX0002", "QXX0014", "QXX0020", "QXX0021");
        grant(11L, "QXX0002", "cas_recbill", "cas");
        grant(11L, "QXX0001", "cas_bankjournalformrpt", "cas");
        grant(11L, "QXX0001", "cas_capitalsumrpt", "fs");
        grant(12L, "QXX0001", "cas_paybill", "bei");
        JSONObject result = JSON.parseObject(new PermissionUpgradeUtils().upgrade());
        assertEquals("SUCCESS", result.getString("statusCode"));
        // The second run leaves the same set. Because held is a set, repeated identical rows would
        // fold together, so only the set of grants is checked, not the row count.
        new PermissionUpgradeUtils().upgrade();
        // QXX0002 on cas_recbill gains QXX0020. QXX0001 on cas_bankjournalformrpt gains QXX0014.
        // QXX0001 on cas_capitalsumrpt in app fs gains QXX0021.
        assertEquals(new TreeSet<>(Arrays.asList("QXX0002 cas_recbill cas", "QXX0020 cas_recbill cas",
                "QXX0001 cas_bankjournalformrpt cas", "QXX0014 cas_bankjournalformrpt cas",
                "QXX0001 cas_capitalsumrpt fs", "QXX0021 cas_capitalsumrpt fs")), held(11L));
        // Role 12's single grant, QXX0001 on cas_paybill in app bei, gets no copy.
        assertEquals(1, held(12L).size());
    }

    @Test
    void otherUpgradeAndMissingItems() {
        // All target items that upgradeOtherPerm may add are created here. QXX0020 and QXX0021 are
        // left out until later.
        items("QXX0001", "QXX0002", "CAS-PAYBILL-001", "CAS-PAYBILL-002", "CAS-PAYBILL-003", "QXX0099", "QXX0004", "QXBEI0001",
                "CFM-USE-CREDIT-001");
        grant(21L, "QXX0002", "cas_paybill", "cas");
        grant(21L, "QXX0001", "bei_onlinequery", "cbei");
        assertEquals("SUCCESS", JSON.parseObject(new PermissionUpgradeUtils().upgradeOtherPerm()).getString("statusCode"));
        // QXX0002 on cas_paybill gains the three CAS-PAYBILL items, and QXX0001 on bei_onlinequery
        // in cbei gains QXBEI0001. QXX0099, QXX0004 and CFM-USE-CREDIT-001 are not granted from
        // these inputs.
        assertEquals(new TreeSet<>(Arrays.asList("QXX0002 cas_paybill cas", "CAS-PAYBILL-001 cas_paybill cas",
                "CAS-PAYBILL-002 cas_paybill cas", "CAS-PAYBILL-003 cas_paybill cas",
                "QXX0001 bei_onlinequery cbei", "QXBEI0001 bei_onlinequery cbei")), held(21L));
        // the print item is missing: the steps before it are done, the answer is an error
        items("QXX0020", "QXX0021");
        JSONObject result = JSON.parseObject(new PermissionUpgradeUtils().upgrade());
        assertEquals("ERROR", result.getString("statusCode"));
        // The six grants left by upgradeOtherPerm plus the one copy made before the failing step
        // give seven.
        assertEquals(7, held(21L).size());
        // The step that ran before the failure copied QXX0002 on cas_paybill into QXX0020.
        assertTrue(held(21L).contains("QXX0020 cas_paybill cas"));
    }
}
