/*
 * Public class declared with no fields, methods or state.
 */
package me.openlight.shhy.audio.util;

public class AudioGainControl {
}
