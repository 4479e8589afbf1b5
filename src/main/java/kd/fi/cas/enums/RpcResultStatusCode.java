package kd.fi.cas.enums;

/**
 * Outcome of a remotely called step, carried by {@link kd.fi.cas.dao.RpcResult}.
 */
public enum RpcResultStatusCode {
    SUCCESS,
    ERROR
}
