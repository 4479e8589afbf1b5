/*
 * Stand-in for the host platform: a logger. A message may hold {} marks filled by the arguments in
 * order; a Throwable as the last argument is logged as the cause.
 */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(Throwable t);

    void error(String message, Object... args);

    void error(Throwable t);
}
