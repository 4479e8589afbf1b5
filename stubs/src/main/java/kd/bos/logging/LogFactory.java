/*
 * Stand-in for the host platform: loggers that write to standard error.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, Object message) {
                System.err.println(level + " " + name + " - " + message);
            }

            public void info(String message) {
                write("INFO", message);
            }

            public void warn(String message) {
                write("WARN", message);
            }

            public void error(String message) {
                write("ERROR", message);
            }

            public void error(String message, Throwable t) {
                write("ERROR", message + ": " + t);
            }

            public void error(Throwable t) {
                write("ERROR", t);
            }
        };
    }
}
