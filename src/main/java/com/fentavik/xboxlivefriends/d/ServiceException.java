/*
 * A checked exception type that declares no members of its own.
 */
package com.fentavik.xboxlivefriends.d;

public class ServiceException extends Exception {
}
