/*
 * Plain mutable holder pairing a key with a long time, a URL and a path. The setters store each
 * value as given.
 */
package cn.cydevex.model;

public class TimedRecord {
    private String key;
    /**
     * time reads 0 until setTime is called.
     */
    private long time;
    private String url;
    private String path;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
