/*
 * Stand-in for the host platform: files kept for a while under a url, in memory (an upload or a
 * file offered for download). A url is gone once its timeout (seconds) has passed.
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes and gives the url they are read back by. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, new Object[]{out.toByteArray(), System.currentTimeMillis() + timeoutSeconds * 1000L});
        return url;
    }

    public InputStream getInputStream(String url) {
        Object[] file = url == null ? null : files.get(url);
        if (file == null || (Long) file[1] < System.currentTimeMillis()) {
            throw new IllegalStateException("The temporary file " + url + " does not exist or has expired");
        }
        return new ByteArrayInputStream((byte[]) file[0]);
    }
}
