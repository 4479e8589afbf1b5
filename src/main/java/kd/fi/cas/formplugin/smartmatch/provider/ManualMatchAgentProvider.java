/*
 * Zeroes the matched and unmatched amounts on each row of a list page whenever that row is flagged
 * as encrypted, after the base provider has loaded the page; rows without the flag, or with it
 * false, pass through unchanged.
 */
package kd.fi.cas.formplugin.smartmatch.provider;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 加密(涉及企业机密/个人隐私/商业数据等)的摘要内容不予匹配，匹配金额和未匹配金额字段的数值展示为0
 */
public class ManualMatchAgentProvider extends ListDataProvider {
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection dataList = super.getData(start, limit);
        for (DynamicObject agentRow : dataList) {
            // The containsProperty guards let the same provider serve list layouts that lack the
            // flag or either amount field.
            if (agentRow.containsProperty("isencryption") && agentRow.getBoolean("isencryption")) {
                //匹配方的摘要进行了加密，则未匹配金额置为0
                if (agentRow.containsProperty("entry.entryunmatchamount")) {
                    agentRow.set("entry.entryunmatchamount", BigDecimal.ZERO);
                }
                //匹配方的摘要进行了加密，则匹配金额置为0
                if (agentRow.containsProperty("entry.entrymatchamount")) {
                    agentRow.set("entry.entrymatchamount", BigDecimal.ZERO);
                }
            }
        }
        return dataList;
    }
}
