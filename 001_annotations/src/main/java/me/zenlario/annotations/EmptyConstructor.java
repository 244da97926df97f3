/*
 * Declares a marker annotation without elements, usable on any declaration since it has no target
 * restriction.
 */
package me.zenlario.annotations;

public @interface EmptyConstructor {
}
