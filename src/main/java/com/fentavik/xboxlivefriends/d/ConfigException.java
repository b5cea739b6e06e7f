/*
 * A checked exception with a no-argument constructor and a message constructor.
 */
package com.fentavik.xboxlivefriends.d;

public class ConfigException extends Exception {

    public ConfigException() {
        super();
    }

    public ConfigException(String message) {
        super(message);
    }

}
