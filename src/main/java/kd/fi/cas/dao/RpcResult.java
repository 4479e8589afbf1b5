package kd.fi.cas.dao;

import kd.fi.cas.enums.RpcResultStatusCode;

/**
 * Result of a remotely called step, returned to the caller as JSON: a status and, on failure, the
 * message of what went wrong.
 */
public class RpcResult {
    private RpcResultStatusCode statusCode = RpcResultStatusCode.SUCCESS;
    private String message;

    public RpcResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(RpcResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
