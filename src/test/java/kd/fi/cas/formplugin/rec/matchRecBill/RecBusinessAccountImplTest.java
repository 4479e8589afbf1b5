/*
 * Tests RecBusinessAccountImpl.operate, which takes a JSON request holding operate, batchNumber
 * and a details array, and answers with a JSON status. start saves a cas_recbill in status D with
 * one entry: receivable 1000, discount 10, fee 5, actual 985, and 1000 both unlocked and
 * unsettled. It also saves a bank journal row of 985 sourced from that bill. Tests call
 * matchValidate before match, and cancelMatchValidate before cancelMatch, each pair under one
 * batch number. They then reload the bill, the cas_salldetail staging rows and the journal to
 * check splitting, tagging and clearing.
 */
package kd.fi.cas.formplugin.rec.matchRecBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class RecBusinessAccountImplTest {
    /**
     * The same service instance handles every call within a test.
     */
    private final IRecBusinessAccount service = new RecBusinessAccountImpl();
    /**
     * Reassigned in one test so a changed status can be saved.
     */
    private DynamicObject bill;
    /**
     * Id of the single entry saved in start, used as the target of most details.
     */
    private long entryId;

    @BeforeEach
    void start() {
        HostFixture fixture = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "CNY", "amtprecision", 2);
        DynamicObject acct = HostFixture.bankAccount("62220001", fixture.org, cny);
        // The receiving type has ispartreceivable set.
        bill = HostFixture.set(BusinessDataServiceHelper.newDynamicObject("cas_recbill"), "billno", "SK-1", "billstatus", "D", "org", fixture.org,
                "currency", cny, "exchangerate", BigDecimal.ONE, "accountbank", acct, "bizdate", new Date(), "payername", "ACME",
                "receivingtype", HostFixture.save("cas_receivingbilltype", "number", "R01", "name", "Sales", "ispartreceivable", true));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        // A new bill may already carry an entry row, so it is reused when present, leaving exactly
        // one entry.
        DynamicObject entry = entries.isEmpty() ? entries.addNew() : entries.get(0);
        for (String[] v : new String[][]{{"e_receivableamt", "1000"}, {"e_discountamt", "10"}, {"e_fee", "5"}, {"e_actamt", "985"},
                {"e_unlockamt", "1000"}, {"e_unsettledamt", "1000"}}) {
            entry.set(v[0], new BigDecimal(v[1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The entry id is read only after save, once it has been assigned.
        entryId = entry.getLong("id");
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
        journal.set("sourcebilltype", "cas_recbill");
        journal.set("sourcebillid", bill.getPkValue());
        journal.set("accountbank", acct);
        // The journal amount of 985 equals the entry's actual amount.
        journal.getDynamicObjectCollection("entry").addNew().set("e_amount", new BigDecimal("985"));
        SaveServiceHelper.save(new DynamicObject[]{journal});
    }

    /** One request of the caller: one detail on an entry of the bill. */
    private JSONObject call(String operate, String batch, long detailId, long billEntryId, String amount, String sourceType) {
        return call(operate, batch, detail(detailId, billEntryId, amount, sourceType));
    }

    private JSONObject detail(long detailId, long billEntryId, String amount, String sourceType) {
        JSONObject detail = new JSONObject();
        detail.put("sallDetailId", detailId);
        detail.put("billId", bill.getPkValue());
        detail.put("billEntryId", billEntryId);
        detail.put("matchAmt", new BigDecimal(amount));
        detail.put("sourceBillType", sourceType);
        // The source ids and number are fixed. A match copies sourceBillNo into e_corebillno and,
        // for a contract, sourceBillId into conbillid.
        detail.put("sourceBillId", 9001L);
        detail.put("sourceBillEntryId", 9002L);
        detail.put("sourceBillEntrySeq", 1L);
        detail.put("sourceBillNo", "SO-1");
        return detail;
    }

    private JSONObject call(String operate, String batch, JSONObject... details) {
        JSONObject request = new JSONObject();
        request.put("operate", operate);
        request.put("batchNumber", batch);
        request.put("details", new JSONArray(Arrays.asList(details)));
        // The request goes out as JSON text, and the text answer is parsed back into an object.
        return JSON.parseObject(service.operate(request.toJSONString()));
    }

    private DynamicObjectCollection entries() {
        // The bill is reloaded from the store, so assertions see what operate saved rather than
        // the test's in-memory bill.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill").getDynamicObjectCollection("entry");
    }

    private static int staged() {
        // Counts every staged cas_salldetail row, whatever its batch.
        return QueryServiceHelper.query("cas_salldetail", "id", null).size();
    }

    @Test
    void partMatchSplitsTheEntryAndRefreshesTheJournal() {
        // Validation stages one row for detail 501.
        assertEquals("SUCCESS", call("matchValidate", "B1", 501L, entryId, "300", "sm_salorder").getString("status"));
        assertEquals(1, staged());
        JSONObject matched = call("match", "B1", 501L, entryId, "300", "sm_salorder");
        assertEquals("SUCCESS", matched.getString("status"), matched.toJSONString());
        DynamicObjectCollection rows = entries();
        assertEquals(2, rows.size());
        // Entry 0 keeps 1000 − 300 = 700 unlocked, and its actual amount 985 × 700 / 1000 = 689.5.
        assertEquals(0, new BigDecimal("700").compareTo(rows.get(0).getBigDecimal("e_unlockamt")));
        assertEquals(0, new BigDecimal("689.5").compareTo(rows.get(0).getBigDecimal("e_actamt")));
        assertFalse(rows.get(0).getBoolean("e_matchselltag"));
        DynamicObject split = rows.get(1);
        // The answer's first detail carries the id of the new split entry.
        assertEquals(matched.getJSONArray("details").getJSONObject(0).getLong("newBillEntryId").longValue(), split.getLong("id"));
        assertTrue(split.getBoolean("e_matchselltag"));
        assertEquals("SO-1", split.getString("e_corebillno"));
        // The split entry takes 985 × 300 / 1000 = 295.5, so the two parts still add up to 985.
        assertEquals(0, new BigDecimal("295.5").compareTo(split.getBigDecimal("e_actamt")));
        // The match consumes the row staged by validation.
        assertEquals(0, staged());
        DynamicObject journal = BusinessDataServiceHelper.load("cas_bankjournal", "id", null)[0];
        // The journal gains a second row for the split amount of 295.5.
        assertEquals(2, journal.getDynamicObjectCollection("entry").size());
        assertEquals(0, new BigDecimal("295.5").compareTo(journal.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_amount")));
        // getExecuted returns each recorded operation as an array whose first items are the
        // operation key and the entity; the last one is checked.
        Object[] push = OperationServiceHelper.getExecuted().get(OperationServiceHelper.getExecuted().size() - 1);
        assertEquals("pushchgsave", push[0]);
        assertEquals("cas_recbill", push[1]);
        // the same batch again answers the stored result and splits nothing more
        assertEquals(matched, call("match", "B1", 501L, entryId, "300", "sm_salorder"));
        // Still two entries: the repeated call split nothing more.
        assertEquals(2, entries().size());
    }

    @Test
    void oneRequestSplitsOneRowAndTagsAnotherWithItsContractAndCancelClearsIt() {
        HostFixture.save("bos_entityobject", "id", "conm_salcontract", "number", "conm_salcontract", "name", "Sales contract");
        // A second entry of 400 is added to the bill and saved, so it gets an id.
        DynamicObject row = HostFixture.set(bill.getDynamicObjectCollection("entry").addNew(), "e_receivableamt", new BigDecimal("400"),
                "e_actamt", new BigDecimal("400"), "e_unlockamt", new BigDecimal("400"), "e_unsettledamt", new BigDecimal("400"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        long rowId = row.getLong("id");
        // Detail 600 takes 300 of the first entry, which splits it. Detail 601 takes the whole 400
        // of the new row.
        JSONObject[] both = {detail(600L, entryId, "300", "sm_salorder"), detail(601L, rowId, "400", "conm_salcontract")};
        assertEquals("SUCCESS", call("matchValidate", "B2", both).getString("status"));
        JSONObject matched = call("match", "B2", both);
        assertEquals("SUCCESS", matched.getString("status"), matched.toJSONString());
        // There are three entries: the reduced first entry, the new row, and the split part.
        assertEquals(3, entries().size());
        assertEquals(0, new BigDecimal("700").compareTo(entries().get(0).getBigDecimal("e_unlockamt")));
        DynamicObject entry = entries().get(1);
        // The fully matched row keeps its place and id, because it is tagged in place and not
        // split.
        assertEquals(rowId, entry.getLong("id"));
        assertEquals("conm_salcontract", entry.getString("e_corebilltype"));
        assertEquals("conm_salcontract", entry.getString("conbillentity"));
        // For a contract source, the type also goes to conbillentity and sourceBillId 9001 to
        // conbillid.
        assertEquals(9001L, entry.getLong("conbillid"));
        // Cancel details use detail id 0 and a null source type, and name the entry and its full
        // amount.
        JSONObject checked = call("cancelMatchValidate", "C2", 0L, rowId, "400", null);
        assertEquals("SUCCESS", checked.getString("status"), checked.toJSONString());
        assertEquals("SUCCESS", call("cancelMatch", "C2", 0L, rowId, "400", null).getString("status"));
        entry = entries().get(1);
        assertFalse(entry.getBoolean("e_matchselltag"));
        // Cancelling clears the core bill number to an empty string and conbillid to 0.
        assertEquals("", entry.getString("e_corebillno"));
        assertEquals(0L, entry.getLong("conbillid"));
        assertEquals("pushchgsave", OperationServiceHelper.getExecuted().get(OperationServiceHelper.getExecuted().size() - 1)[0]);
    }

    private static String message(JSONObject result) {
        // Joins the request-level errMsg with the first detail's errMsg. A missing part appears as
        // "null", which the contains checks ignore. The answer must carry a details array.
        return result.getString("errMsg") + result.getJSONArray("details").getJSONObject(0).getString("errMsg");
    }

    @Test
    void matchValidationRefusesWrongAmountsBillsAndLockedEntries() {
        // A zero match amount is refused.
        assertTrue(message(call("matchValidate", "B3", 701L, entryId, "0", "sm_salorder")).contains("匹配金额不能小于等于0"));
        // a refused request drops the rows staged under its detail ids
        HostFixture.save("cas_salldetail", "salldetailid", 702L, "billentryid", entryId, "matchamt", new BigDecimal("100"));
        // 1200 is more than the 1000 unlocked on the entry.
        JSONObject over = call("matchValidate", "B3", 702L, entryId, "1200", "sm_salorder");
        assertEquals("ERROR", over.getString("status"));
        assertTrue(message(over).contains("匹配金额超过未锁定金额"), message(over));
        // The pre-saved row for detail 702 is gone along with the refusal.
        assertEquals(0, staged());
        // a validated entry stays locked for its match
        assertEquals("SUCCESS", call("matchValidate", "B3", 703L, entryId, "400", "sm_salorder").getString("status"));
        // While B3's validation holds the entry, a different batch is refused.
        assertTrue(call("matchValidate", "B4", 704L, entryId, "100", "sm_salorder").getString("errMsg").contains("正在被其他匹配操作处理中"));
        // Matching 400 splits the entry into 600 and 400.
        assertEquals("SUCCESS", call("match", "B3", 703L, entryId, "400", "sm_salorder").getString("status"));
        // a bill another caller holds refuses the whole request
        String billId = String.valueOf(bill.getPkValue());
        // The bill id is locked under cas_payScheduleBill for another holder; the next validation
        // is refused.
        DataMutex.create().require("cas_payScheduleBill", billId, "other", 0L);
        assertTrue(call("matchValidate", "B8", 708L, entryId, "100", "sm_salorder").getString("errMsg").contains("付款单已被锁定"));
        // The lock is released so later calls can pass that check.
        DataMutex.create().release("cas_payScheduleBill", billId, "other");
        // the matched part cannot be matched again; a bill not received refuses every entry
        long splitId = entries().get(1).getLong("id");
        // Index 1 is the split part from B3, which is already matched.
        assertTrue(message(call("matchValidate", "B5", 705L, splitId, "400", "sm_salorder")).contains("已经匹配了销售订单或者销售合同"));
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill");
        bill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // After the bill is saved with status C, validation refuses the entry.
        assertTrue(message(call("matchValidate", "B6", 706L, entryId, "100", "sm_salorder")).contains("单据状态不是已收款"));
        JSONObject refused = call("match", "B6", 706L, entryId, "100", "sm_salorder");
        assertEquals("ERROR", refused.getString("status"));
        // The refused match leaves the two entries from B3.
        assertEquals(2, entries().size());
    }

    @Test
    void cancelValidationNeedsAMatchedUnsettledEntryInFull() {
        // An unmatched entry fails both checks: an empty core bill number and no matched order or
        // contract.
        String msg = message(call("cancelMatchValidate", "C1", 0L, entryId, "1000", null));
        assertTrue(msg.contains("核心单据号为空") && msg.contains("未匹配销售订单或者销售合同"), msg);
        call("matchValidate", "B7", 801L, entryId, "1000", "sm_salorder");
        // A match for the full 1000 tags entry 0 in place.
        call("match", "B7", 801L, entryId, "1000", "sm_salorder");
        // The cancel amount must equal the entry's unlocked amount, and 600 does not.
        assertTrue(message(call("cancelMatchValidate", "C1", 0L, entryId, "600", null)).contains("未锁定金额与取消匹配金额不一致"));
        // cancelMatch with an amount of 0 is refused, and the entry stays tagged.
        JSONObject refused = call("cancelMatch", "C1", 0L, entryId, "0", null);
        assertEquals("ERROR", refused.getString("status"));
        assertTrue(entries().get(0).getBoolean("e_matchselltag"));
    }
}
