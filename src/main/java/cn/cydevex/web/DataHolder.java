/*
 * Serializable key-value pair exposing only getters; nothing in it assigns the fields.
 */
package cn.cydevex.web;

import java.io.Serializable;

public class DataHolder implements Serializable {
    private String key;
    private  Object value;
    public String getKey() {
        return key;
    }
    public Object getValue(){
        return value;
    }
}
