/*
 * Declares an empty support class with no fields or methods.
 */
package com.fentavik.xboxlivefriends.support;

public class SupportConstants {
}
