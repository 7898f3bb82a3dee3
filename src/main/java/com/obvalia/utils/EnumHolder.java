/*
 * Pairs an enum constant fixed at construction with a mutable value that stays null until setValue
 * is called.
 */
package com.obvalia.utils;

public class EnumHolder {
    private Enum type;
    private Object value;

    public EnumHolder(Enum type) {
        this.type = type;
    }

    public Enum getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
