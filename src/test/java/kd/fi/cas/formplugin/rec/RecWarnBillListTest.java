/*
 * Tests the cas_recwarnresult list, which shows the current user's warning records and lets them
 * be confirmed (status 0 to 1) or cancelled (status 1 to 0). start saves three records for
 * fixture.user and one for another user. open passes sumAll and sumWarn as custom parameters,
 * which the list writes into the labelap1 text. status reads a record straight from the store.
 * Clicking ok returns TRUE to the caller once none of the listed records is pending, and FALSE
 * while one is.
 */
package kd.fi.cas.formplugin.rec;

import static kd.fi.cas.formplugin.HostFixture.billnos;
import static kd.fi.cas.formplugin.HostFixture.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class RecWarnBillListTest {
    private HostFixture fixture;

    @BeforeEach
    void start() {
        fixture = new HostFixture();
        // X1 belongs to this other user, so it must neither be listed nor change.
        DynamicObject other = HostFixture.save("bos_user", "number", "u02");
        HostFixture.save("cas_recwarnresult", "billno", "W1", "status", "0", "creater", fixture.user);
        HostFixture.save("cas_recwarnresult", "billno", "W2", "status", "0", "creater", fixture.user);
        HostFixture.save("cas_recwarnresult", "billno", "W3", "status", "1", "creater", fixture.user);
        HostFixture.save("cas_recwarnresult", "billno", "X1", "status", "0", "creater", other);
    }

    private ListView open() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("cas_recwarnresult");
        parameter.setCustomParam("sumAll", 5);
        parameter.setCustomParam("sumWarn", 2);
        return (ListView) Host.openForm(parameter);
    }

    private static String status(String billno) {
        // Bill numbers are unique here, so queryOne finds exactly one record.
        return QueryServiceHelper.queryOne("cas_recwarnresult", "status", new QFilter[]{new QFilter("billno", "=", billno)}).getString("status");
    }

    @Test
    void confirmsTheUsersPendingRecordsAndTellsTheCallerWhenNoneIsLeft() {
        ListView list = open();
        // Only the three records of fixture.user are listed.
        assertEquals(3, list.getBillList().getRows().size());
        assertTrue(billnos(list).containsAll(Arrays.asList("W1", "W2", "W3")));
        // The label text carries the counts 5 and 2 taken from the custom parameters.
        assertEquals("已选择“5”条记录，其中2条存在重复录入风险。请确认是否继续。", ((Label) list.getControl("labelap1")).getText());

        select(list, "W1", "W2");
        list.itemClick("itemsure");
        assertEquals("1", status("W1"));
        assertEquals("1", status("W2"));
        assertEquals("0", status("X1"));
        // After the confirm, the list rows show the saved statuses, not stale ones.
        assertEquals(Arrays.asList("1", "1", "1"), list.getBillList().getRows().stream().map(r -> r.getString("status")).collect(Collectors.toList()));

        list.click("ok");
        // All three listed records are confirmed, so ok returns TRUE and the list closes.
        assertEquals(Boolean.TRUE, list.getReturnData());
        assertTrue(list.isClosed());

        // without the caller's counts the label keeps its designed text
        assertNull(((Label) Host.openList("cas_recwarnresult").getControl("labelap1")).getText());
    }

    @Test
    void refusesABatchThatHoldsARecordAlreadyInTheTargetState() {
        ListView list = open();
        // A batch that mixes a pending record with a confirmed one is refused as a whole, so W1
        // stays at 0.
        select(list, "W1", "W3");
        list.itemClick("itemsure");
        assertEquals("选择的记录中包含已确认的记录，请重新选择。", list.getLastMessage());
        assertEquals("0", status("W1"));

        select(list, "W1", "W3");
        // Cancelling refuses the same mixed batch, so W3 stays at 1.
        list.itemClick("itemcancel");
        assertEquals("已选择的记录中包含待确认的记录，请重新选择。", list.getLastMessage());
        assertEquals("1", status("W3"));

        // Cancelling W3 alone turns it back to 0.
        select(list, "W3");
        list.itemClick("itemcancel");
        assertEquals("0", status("W3"));

        list.getBillList().clearSelection();
        list.itemClick("itemsure");
        assertEquals("请选择要执行的数据。", list.getLastMessage());

        list.click("ok");
        // W1 and W3 are now pending, so ok returns FALSE.
        assertEquals(Boolean.FALSE, list.getReturnData());
    }
}
