/*
 * Stand-in for the host platform: a data entity was asked for a property its type does not have.
 */
package kd.bos.dataentity.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ORMDesignException extends KDException {
    private static final long serialVersionUID = 1L;

    public ORMDesignException(String message) {
        super(new ErrorCode("ORMDesignException", message));
    }
}
