/*
 * Plain mutable holder for a message, with eight private fields. Each field has a getter and
 * setter that read or write it directly, with no checks, defaults or derived values.
 */
package cn.cydevex.model;

public class MessageInfo {
    private String title;
    private String body;
    /**
     * kind is a bare int with no constants defined here, and it reads 0 until it is set. String
     * fields start as null.
     */
    private int kind;
    private int size;
    private String url;
    private String path;
    private String name;
    private String tag;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
