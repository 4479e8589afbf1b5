/*
 * Stand-in for the host platform: the platform's own error codes.
 */
package kd.bos.exception;

public class BosErrorCode {
    /** An unexpected failure; its one argument is the cause. */
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "System error: %s");
}
