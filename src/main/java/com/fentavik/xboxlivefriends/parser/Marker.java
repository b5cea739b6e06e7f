/*
 * Declares an empty public class with no members or behaviour.
 */
package com.fentavik.xboxlivefriends.parser;

public class Marker {}
