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
            private void write(String level, String message, Object[] args) {
                StringBuilder text = new StringBuilder();
                int from = 0;
                int used = 0;
                for (int at; message != null && (at = message.indexOf("{}", from)) >= 0 && used < args.length; from = at + 2) {
                    text.append(message, from, at).append(args[used++]);
                }
                text.append(message == null ? "null" : message.substring(from));
                if (args.length > used && args[args.length - 1] instanceof Throwable) {
                    text.append(": ").append(args[args.length - 1]);
                }
                System.err.println(level + " " + name + " - " + text);
            }

            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            public void warn(Throwable t) {
                write("WARN", String.valueOf(t), new Object[0]);
            }

            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            public void error(Throwable t) {
                write("ERROR", String.valueOf(t), new Object[0]);
            }
        };
    }
}
