/*
 * Plain holder of three strings: a key, a value and a label. They are set through the
 * three-argument constructor or the setters, the no-argument constructor leaves all three null,
 * and nothing is checked, so any of them may be null.
 */
package com.fentavik.xboxlivefriends.database;

public class Entry {

    private String key;

    private String value;

    private String label;

    public Entry() {}

    public Entry(String key, String value, String label) {
        this.key = key;
        this.value = value;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
