/*
 * Single-method callback that takes any number of arguments and returns an untyped result.
 */
package me.openlight.shhy.common;

public interface SimpleCallback {
    public Object callback(Object... args);
}
