/*
 * Declares an annotation whose one boolean element lets each use choose static or not.
 */
package me.zenlario.annotations;

public @interface Expand {
    public boolean isStatic() default false;
}
