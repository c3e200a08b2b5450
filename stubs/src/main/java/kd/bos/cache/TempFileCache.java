// Stand-in for the host platform's TempFileCache: files kept in memory under a download url with an "id" parameter.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TempFileCache {
    private static final AtomicLong SEQ = new AtomicLong();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * fileName and timeout are ignored, so files never expire here, unlike the platform's temp
     * file cache.
     */
    public String saveAsUrl(String fileName, byte[] data, int timeout) {
        String id = "tmp" + SEQ.incrementAndGet();
        files.put(id, data);
        return "/tempfile/download.do?id=" + id;
    }

    public String saveAsFullUrl(String fileName, byte[] data, int timeout) {
        return "http://localhost" + saveAsUrl(fileName, data, timeout);
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(idOf(url));
        if (data == null) {
            throw new IllegalArgumentException("no temp file at " + url);
        }
        return new ByteArrayInputStream(data);
    }

    private static String idOf(String url) {
        int at = url.indexOf("id=");
        if (at < 0) {
            return url;
        }
        String id = url.substring(at + 3);
        int amp = id.indexOf('&');
        return amp < 0 ? id : id.substring(0, amp);
    }
}
