/*
 * Stand-in for the host platform: an error the platform shows to the user as a message. The
 * arguments fill the code's message pattern; a Throwable among them becomes the cause.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
        for (Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof Throwable && getCause() == null) {
                initCause((Throwable) arg);
            }
        }
    }

}
