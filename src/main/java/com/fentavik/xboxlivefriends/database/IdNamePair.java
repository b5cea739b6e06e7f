/*
 * Fixed pair of an int code and a label, with no setters. A null label is stored as the empty
 * string, so getLabel never returns null.
 */
package com.fentavik.xboxlivefriends.database;

public class IdNamePair {

    private int code;
    private String label;

    public IdNamePair(int code,String label) {
        this.code = code;
        if(label == null) {
            label = "";
        }
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
