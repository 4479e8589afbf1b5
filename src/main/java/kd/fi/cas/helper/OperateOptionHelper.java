package kd.fi.cas.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Reading what an operation reports: its error messages, and the warnings it leaves in its option
 * (variable warningMessage) when it succeeds.
 */
public class OperateOptionHelper {

    /** The option variable in which an operation leaves the warnings of a successful run. */
    private static final String WARNING_MESSAGE = "warningMessage";

    /** All distinct error and validation messages of the result, one per line; the result's message when there are none. */
    public static String handleMultiErrorMsg(OperationResult result) {
        Set<String> messages = new LinkedHashSet<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getMessage() != null && !info.getMessage().trim().isEmpty()) {
                messages.add(info.getMessage());
            }
        }
        if (messages.isEmpty()) {
            return result.getMessage() == null ? "" : result.getMessage();
        }
        return String.join("\n", messages);
    }

    /** The warnings the operation left in the option; empty when there are none. */
    public static String getWarningMessageFromOption(OperateOption option) {
        if (option == null || !option.containsVariable(WARNING_MESSAGE)) {
            return "";
        }
        String message = option.getVariableValue(WARNING_MESSAGE);
        return message == null ? "" : message;
    }
}
