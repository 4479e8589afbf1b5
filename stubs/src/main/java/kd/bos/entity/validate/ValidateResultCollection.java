/*
 * Stand-in for the host platform: the errors the checks before an operation found, one per record and rule.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public void addError(OperateErrorInfo error) {
        errors.add(error);
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    /** The number of errors (warnings not counted). */
    public int errorSize() {
        int size = 0;
        for (OperateErrorInfo error : errors) {
            if (error.getLevel() == ErrorLevel.Error) {
                size++;
            }
        }
        return size;
    }

    /** The ids of the records with an error. */
    public HashSet<Object> getErrorPkIds() {
        HashSet<Object> pks = new HashSet<>();
        for (OperateErrorInfo error : errors) {
            if (error.getLevel() == ErrorLevel.Error && error.getPkValue() != null) {
                pks.add(error.getPkValue());
            }
        }
        return pks;
    }
}
