package kd.fi.pa.export.excel;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;

/**
 * @Description: an uploaded file to import, known by the url the upload left it under
 */
public class ImportFile {

    private String url;

    public static ImportFile createAttachmentFile(String url) {
        ImportFile file = new ImportFile();
        file.setUrl(url);
        return file;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public InputStream getInputStream() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
    }
}
