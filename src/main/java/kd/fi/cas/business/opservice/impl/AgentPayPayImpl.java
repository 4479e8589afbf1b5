package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * The pay step of an agent payment bill ("cas_agentpaybill").
 */
public class AgentPayPayImpl {

    /**
     * Checks that the agent payment bill can be paid: audited and not paid yet, with an amount to
     * pay and an open paying bank account; otherwise a business exception names the reason.
     */
    public void validate(DynamicObject agentPayBill) {
        String billNo = agentPayBill.getString("billno");
        if (!BillStatusEnum.AUDIT.getValue().equals(agentPayBill.getString("billstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("代发单“%s”不是已审核状态，不能付款。",
                    "AgentPayPayImpl_0", "fi-cas-business"), billNo));
        }
        BigDecimal amount = agentPayBill.getBigDecimal("payamount");
        if (amount == null || amount.signum() <= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("代发单“%s”的付款金额必须大于0。",
                    "AgentPayPayImpl_1", "fi-cas-business"), billNo));
        }
        DynamicObject account = agentPayBill.getDynamicObject("payeracctbank");
        if (account == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("代发单“%s”没有付款账号。",
                    "AgentPayPayImpl_2", "fi-cas-business"), billNo));
        }
        if ("closed".equals(account.getString("acctstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。",
                    "AgentPayPayImpl_3", "fi-cas-business"), account.getString("number")));
        }
    }
}
