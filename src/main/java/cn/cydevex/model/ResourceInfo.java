/*
 * Plain mutable holder for a resource record. Each field is read and written through a getter and
 * setter that store and return the value as given, with no checks.
 */
package cn.cydevex.model;

public class ResourceInfo {
    private String key;
    private String label;
    private String localPath;
    /**
     * state reads 0 until it is set, and this class defines no meaning for its values.
     */
    private int state;
    private String remark;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
