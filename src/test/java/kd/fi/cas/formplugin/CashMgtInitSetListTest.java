/*
 * Checks the cash management initialisation list. Opening the list adds records for fund
 * organisations and removes others, including records with no org. The tests also cover the setup,
 * initialisation, tracking and reset actions, each refused with a message when the stored records
 * do not allow it. start adds a branch that is a fund org and a shop that is not, with an
 * unfinished record kept only for the shop.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class CashMgtInitSetListTest {
    private ReconFixture f;
    private DynamicObject branch;
    private DynamicObject shop;

    @BeforeEach
    void start() {
        f = new ReconFixture();
        branch = HostFixture.save("bos_org", "number", "o02", "name", "Branch", "fisbankroll", true);
        shop = HostFixture.save("bos_org", "number", "o03", "name", "Shop", "fisbankroll", false);
        HostFixture.save("cas_cashmgtinit", "org", shop, "isfinishinit", false);
    }

    private static List<Object> orgsOfRecords() {
        return QueryServiceHelper.query("cas_cashmgtinit", "org", new QFilter[0]).stream().map(r -> r.get("org")).collect(Collectors.toList());
    }

    private static int rowOf(ListView list, DynamicObject org) {
        for (int i = 0; i < list.getBillList().getRows().size(); i++) {
            if (org.getPkValue().equals(list.getBillList().getRows().get(i).getDynamicObject("org").getPkValue())) {
                return i;
            }
        }
        throw new AssertionError(org.getString("name"));
    }

    @Test
    void listTidiesRecordsAndOpensSetupAndInitialisation() {
        ListView list = Host.openList("cas_cashmgtinit");
        // Opening the list leaves records for the head office and the branch and drops the shop's
        // record.
        assertEquals(2, list.getBillList().getRows().size());
        List<Object> orgs = orgsOfRecords();
        assertTrue(orgs.containsAll(Arrays.asList(f.org.getPkValue(), branch.getPkValue())));
        assertFalse(orgs.contains(shop.getPkValue()));

        list.getBillList().selectRows(rowOf(list, branch));
        list.itemClick("tblset");
        FormView set = list.getShownForms().get(0);
        assertEquals("cas_cashmgtinitset", set.getEntityId());
        assertEquals(Arrays.asList(branch.getPkValue()), set.getFormShowParameter().getCustomParam("org"));
        list.itemClick("tblinit");
        // The branch has no initial setup yet, so initialisation is refused.
        assertEquals("请先进行初始设置，之后再进行初始化操作。", list.getLastMessage());

        list.getBillList().selectRows(rowOf(list, f.org));
        list.itemClick("tblinit");
        FormView init = list.getShownForms().get(1);
        assertEquals("cas_cashmgtinit", init.getEntityId());
        // The head office record opens initialisation, with its org id passed as orgid.
        assertEquals(f.org.getPkValue(), init.getFormShowParameter().getCustomParam("orgid"));

        // A record with no org is removed the next time the list opens, so the count stays at 2.
        HostFixture.save("cas_cashmgtinit", "isfinishinit", false);
        Host.openList("cas_cashmgtinit");
        assertEquals(2, orgsOfRecords().size());
    }

    @Test
    void actionsAreCheckedAgainstTheStoredRecords() {
        HostFixture.save("cas_cashmgtinit", "org", branch, "billno", String.valueOf(f.user.getPkValue()));
        ListView list = Host.openList("cas_cashmgtinit");
        // Only one row is shown here, and row 0 is the head office, as the orgId passed at the
        // reset action shows.
        assertEquals(1, list.getBillList().getRows().size());
        list.itemClick("tblset");
        assertEquals("未选中行，不能操作。", list.getLastMessage());
        list.getBillList().selectRows(0);
        list.itemClick("tblset");
        // The head office has already finished initialisation, so setup is refused.
        assertEquals("当前组织已经结束初始化，不能重新进行初始设置。", list.getLastMessage());
        list.getBillList().selectRows(0);
        list.itemClick("navbill");
        // There are no reset bills yet, so there is nothing to track.
        assertEquals("没有可追踪的单据。", list.getLastMessage());
        DynamicObject reset = HostFixture.save("cas_resetinitbalance", "org", f.org, "billno", "R1");
        list.getBillList().selectRows(0);
        list.itemClick("navbill");
        // trackbills maps the entity to the ids of the org's reset bills.
        assertEquals(Collections.singletonMap("cas_resetinitbalance", Arrays.asList(reset.getPkValue())),
                list.getShownForms().get(0).getFormShowParameter().getCustomParam("trackbills"));
        list.getBillList().selectRows(0);
        list.itemClick("resetinitbalance");
        assertEquals(f.org.getPkValue(), list.getShownForms().get(1).getFormShowParameter().getCustomParam("orgId"));

        DynamicObject init = QueryServiceHelper.queryOne("cas_cashmgtinit", "id", new QFilter[]{new QFilter("org", "=", f.org.getPkValue())});
        // The head office record is rewritten as unfinished with a full setup. The journal booked
        // after it then blocks any change to that setup.
        HostFixture.save("cas_cashmgtinit", "id", init.get("id"), "org", f.org, "isfinishinit", false, "periodtype", f.period.get("periodtype"),
                "startperiod", f.period, "standardcurrency", f.cny, "exratetable", HostFixture.save("bd_exratetable", "number", "ER2"));
        f.journal("J1", "2024-01-05", "10", "0", false);
        list.getBillList().selectRows(0);
        list.itemClick("tblset");
        assertEquals("当前组织已发生出纳后续业务，包括调拨申请单、付款单、收款单、代发单、外币兑换单、银行日记账和现金日记账。初始设置不可修改。", list.getLastMessage());
        list.getBillList().selectRows(0);
        list.itemClick("resetinitbalance");
        // Reset needs a finished initialisation, which the rewritten record no longer has.
        assertEquals("请先对选中数据的组织进行初始化。", list.getLastMessage());
    }
}
