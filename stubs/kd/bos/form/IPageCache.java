// Stand-in for the Kingdee BOS platform: a form's page cache.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);
}
