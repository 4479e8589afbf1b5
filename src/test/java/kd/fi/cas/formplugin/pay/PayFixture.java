package kd.fi.cas.formplugin.pay;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.fi.cas.formplugin.HostFixture;

/** Base data of the payment bill tests: the host with a user and an organisation, currencies and settlement types. */
class PayFixture extends HostFixture {
    final DynamicObject cny = save("bd_currency", "number", "CNY", "name", "人民币");
    final DynamicObject usd = save("bd_currency", "number", "USD", "name", "美元");
    final DynamicObject center = save("bos_org", "number", "o02", "name", "Settlement centre");
    final DynamicObject centerInfo = save("bd_finorginfo", "number", "FI-1", "name", "Centre", "org", center,
            "finorgtype", save("bd_finorgtype", "number", "T1", "name", "结算中心", "type", "1"));
    final DynamicObject bankInfo = save("bd_finorginfo", "number", "FI-2", "name", "Bank",
            "finorgtype", save("bd_finorgtype", "number", "T2", "name", "银行", "type", "2"));
    /** Payment types that move funds up to the settlement centre, and that pay others. */
    final DynamicObject fundsUp = save("cas_paymentbilltype", "number", "UP", "name", "上划", "biztype", "107");
    final DynamicObject ordinary = save("cas_paymentbilltype", "number", "PAY", "name", "付款", "biztype", "201");

    /** A bank account of the organisation held at the bank (or the settlement centre) in the currency. */
    DynamicObject account(String number, DynamicObject bank, DynamicObject currency) {
        return bankAccount(number, org, currency, "bank", bank, "finorgtype", bank.getDynamicObject("finorgtype").getString("type"));
    }

    static DynamicObject settleType(String number, String kind) {
        return save("bd_settlementtype", "number", number, "name", number, "settlementtype", kind, "isdefault", true);
    }

    /** Opens a new payment bill of the bill type (null for none). */
    static FormView newBill(Object billTypeId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cas_paybill");
        parameter.setBillTypeId(billTypeId);
        return Host.openForm(parameter);
    }
}
