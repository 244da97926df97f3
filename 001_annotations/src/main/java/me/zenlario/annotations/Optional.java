/*
 * Declares an annotation carrying one string element, usable on most declarations.
 */
package me.zenlario.annotations;

public @interface Optional {

    String value() default "";

}
