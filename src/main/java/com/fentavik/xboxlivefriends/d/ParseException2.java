package com.fentavik.xboxlivefriends.d;

/**
 * Checked exception that may be thrown with or without a detail message.
 */
public class ParseException2 extends Exception {

    public ParseException2() {
        super();
    }

    public ParseException2(String message) {
        super(message);
    }
}
