/*
 * Sample input for the processor: the annotations give a generated Greeter a no-argument
 * constructor, greet overloads without title or times, and a greetAll that takes one name.
 */
package com.example;

import java.util.List;

import me.zenlario.annotations.EmptyConstructor;
import me.zenlario.annotations.Expand;
import me.zenlario.annotations.Optional;
import me.zenlario.annotations.Single;

@EmptyConstructor
public class BaseGreeter {

    @Expand
    public String greet(String name, @Optional String title, @Optional int times) {
        return "Hello " + (title == null ? "" : title + " ") + name + (times > 1 ? " x" + times : "");
    }

    @Expand
    public String greetAll(@Single List<String> names) {
        return "Hello " + String.join(", ", names);
    }
}
