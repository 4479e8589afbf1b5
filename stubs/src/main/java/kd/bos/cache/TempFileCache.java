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
import java.util.UUID;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class TempFileCache {
    private final IAppCache files = new AppCache();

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
        files.put(url, out.toByteArray(), timeoutSeconds);
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] file = url == null ? null : files.get(url, byte[].class);
        if (file == null) {
            throw new IllegalStateException("The temporary file " + url + " does not exist or has expired");
        }
        return new ByteArrayInputStream(file);
    }
}
