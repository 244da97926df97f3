/*
 * Declares a marker annotation with no elements; its presence alone carries meaning.
 */
package me.zenlario.annotations;

public @interface Single {
}
