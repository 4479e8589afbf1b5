/*
 * Stand-in for the host platform: the log of an import: messages against the rows of the imported
 * file, a message marked failed when its row was rejected.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<LogEntry> entries = new ArrayList<>();

    /** One message of the log. */
    public static class LogEntry {
        private final int rowIndex;
        private final String message;
        private boolean failed;

        LogEntry(int rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getMessage() {
            return message;
        }

        public boolean isFailed() {
            return failed;
        }
    }

    public ImportLogger log(Integer rowIndex, String message) {
        entries.add(new LogEntry(rowIndex, message));
        return this;
    }

    /** Marks the message logged last as a failure of its row. */
    public ImportLogger fail() {
        if (!entries.isEmpty()) {
            entries.get(entries.size() - 1).failed = true;
        }
        return this;
    }

    public List<LogEntry> getEntries() {
        return entries;
    }
}
