/*
 * Public class declared with no fields or methods.
 */
package me.openlight.shhy.common;

public class KeyValueConverter {
}
