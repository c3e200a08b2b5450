// Stand-in for the host platform's IPageCache: a form's own cache of texts.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
