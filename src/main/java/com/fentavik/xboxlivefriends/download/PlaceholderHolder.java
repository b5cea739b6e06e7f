/*
 * Declares an empty public class with no fields or methods.
 */
package com.fentavik.xboxlivefriends.download;

public class PlaceholderHolder {

}
