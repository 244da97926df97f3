/*
 * Each test writes its sources under a temporary src folder and compiles them in one javac run,
 * with generated sources and class files both sent to the out folder. It then either loads p.Use
 * and checks the value its static run returns, or reads a generated source as text. compile
 * creates folders named src and out, so each test calls it only once, and generated reads from the
 * out folder that call set.
 */
package me.zenlario.annotations.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compiles Base classes with javac, which finds MethodProcessor through its service file on the
 * class path, then calls the generated class from a class p.Use compiled alongside.
 */
public class MethodProcessorTest {

    /**
     * Inserted after the package line of every source, so Base classes and p.Use can name the
     * annotations and collection types without imports of their own.
     */
    private static final String IMPORTS = "import me.zenlario.annotations.*; import java.util.List; import java.util.Set; import java.util.Arrays; import java.util.Collections;\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by compile and read by generated, so generated only finds files after compile has run in
     * the same test.
     */
    private File out;

    private ClassLoader compile(String... sources) throws Exception {
        File src = folder.newFolder("src");
        out = folder.newFolder("out");
        List<File> files = new ArrayList<>();
        for (String source : sources) {
            // Takes the package and the first class name after it to build the path javac expects,
            // e.g. "package com.a; ... class BaseThing" becomes src/com/a/BaseThing.java.
            Matcher matcher = Pattern.compile("package ([\\w.]+);.*?class (\\w+)", Pattern.DOTALL).matcher(source);
            assertTrue(matcher.find());
            File file = new File(src, matcher.group(1).replace('.', '/') + "/" + matcher.group(2) + ".java");
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), source);
            files.add(file);
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // Both -d and -s point at out, so generated .java files sit next to the class files, which
        // is where generated looks for them.
        boolean compiled = compiler.getTask(null, fileManager, diagnostics, Arrays.asList("-d", out.getPath(), "-s", out.getPath()),
                null, fileManager.getJavaFileObjects(files.toArray(new File[0]))).call();
        // On failure, the compiler diagnostics become the assertion message.
        assertTrue(diagnostics.getDiagnostics().toString(), compiled);
        // The test's own loader is the parent, so loaded classes resolve the annotation types from
        // the test class path.
        return new URLClassLoader(new URL[]{out.toURI().toURL()}, getClass().getClassLoader());
    }

    private static Object run(ClassLoader loader) throws Exception {
        // run is static, so invoke takes null as its target.
        return loader.loadClass("p.Use").getMethod("run").invoke(null);
    }

    private static String use(String body) {
        return "package p;\n" + IMPORTS + "public class Use { public static Object run() { " + body + " } }";
    }

    private String generated(String path) throws Exception {
        return Files.readString(new File(out, path).toPath());
    }

    @Test
    public void optionalParametersAreLeftOutInEveryCombination() throws Exception {
        ClassLoader loader = compile("package p;\n" + IMPORTS + """
                public class BaseThing {
                    public String said = "";
                    @Expand public String greet(String name, @Optional String title, @Optional int times) { return name + title + times; }
                    @Expand public void say(@Optional String word) { said += word; }
                    @Expand public String flag(@Optional boolean on, @Optional char c) { return on + "" + (int) c; }
                }""", use("""
                Thing t = new Thing(); t.say(); t.say("!");
                return t.greet("a") + t.greet("a", "b") + t.greet("a", 2) + t.greet("a", "b", 2) + t.said + t.flag() + t.flag(true, 'A');"""));
        // Left-out optional parameters arrive as null for references and as 0 or false for
        // primitives, so greet("a") yields "anull0", say() appends "null", flag() yields "false0",
        // and 'A' prints as 65.
        assertEquals("anull0ab0anull2ab2null!false0true65", run(loader));
    }

    @Test
    public void optionalGroupsComeOutTogetherInCounterOrder() throws Exception {
        compile("package p;\n" + IMPORTS + """
                public class BaseThing {
                    @Expand public void m(@Optional("g") String a, @Optional("g") String b, @Optional String c) { }
                }""");
        List<String> signatures = new ArrayList<>();
        // Captures each generated overload's parameter list of m, in file order.
        Matcher matcher = Pattern.compile(" m\\((.*)\\) \\{").matcher(generated("p/Thing.java"));
        while (matcher.find()) {
            signatures.add(matcher.group(1));
        }
        // Parameters a and b share group "g", so they appear or vanish together; the order is a
        // binary count with group g as the low bit: neither, g, c, then both.
        assertEquals(Arrays.asList("", "java.lang.String a, java.lang.String b", "java.lang.String c",
                "java.lang.String a, java.lang.String b, java.lang.String c"), signatures);
    }

    @Test
    public void singleTakesOneElementOfAListOrSet() throws Exception {
        ClassLoader loader = compile("package p;\n" + IMPORTS + """
                public class BaseThing {
                    @Expand public String count(@Single List<String> names, @Optional @Single Set<Integer> ids) { return names + "" + ids; }
                }""", use("""
                Thing t = new Thing();
                return t.count("a") + t.count("a", 7) + t.count(Arrays.asList("b", "c"), Collections.singleton(8));"""));
        // count("a") wraps "a" and leaves ids null, giving "[a]null"; count("a", 7) gives
        // "[a][7]"; the full overload passes the list and set through as they are.
        assertEquals("[a]null[a][7][b, c][8]", run(loader));
        // In the single-element overload, each parameter name loses its trailing s: names becomes
        // name and ids becomes id.
        assertTrue(generated("p/Thing.java").contains("count(java.lang.String name, java.lang.Integer id)"));
    }

    @Test
    public void singleOnAnotherTypeFailsTheCompilation() throws Exception {
        try {
            compile("package p;\n" + IMPORTS + """
                    public class BaseThing {
                        @Expand public void m(@Single String name) { }
                    }""");
            // fail throws an AssertionError, which the catch below does not take, so the test
            // fails if compilation succeeds.
            fail();
        } catch (RuntimeException e) {
            // The processor's error reaches the test as a RuntimeException from the compile task,
            // with the processor's message on its cause.
            assertEquals("Unknown singleton type: java.lang.String", e.getCause().getMessage());
        }
    }

    @Test
    public void constructorsAreExpanded() throws Exception {
        ClassLoader loader = compile("package p;\n" + IMPORTS + """
                public class BaseThing {
                    public String value;
                    @Expand public BaseThing(String a, @Optional Integer b) { value = a + b; }
                }""", use("return new Thing(\"a\").value + new Thing(\"a\", 1).value;"));
        // The left-out Integer arrives as null, so "a" + b gives "anull".
        assertEquals("anulla1", run(loader));
    }

    @Test
    public void emptyConstructorIsAddedAndMethodsWithoutParametersAreNot() throws Exception {
        ClassLoader loader = compile("package p;\n" + IMPORTS + """
                @EmptyConstructor
                public class BaseThing {
                    @Expand public String ping() { return "pong"; }
                }""", use("return new Thing().ping();"));
        assertEquals("pong", run(loader));
        // getDeclaredMethods leaves out inherited methods. ping takes no parameters, so no
        // overload is generated for it, and the call above resolves to BaseThing's ping.
        assertEquals(0, loader.loadClass("p.Thing").getDeclaredMethods().length);
    }

    @Test
    public void staticMethodsCallTheBaseClass() throws Exception {
        ClassLoader loader = compile("package p;\n" + IMPORTS + """
                public class BaseThing {
                    @Expand(isStatic = true) public static String join(String a, @Optional String b) { return a + b; }
                }""", use("return Thing.join(\"x\") + Thing.join(\"x\", \"y\");"));
        // Thing.join("x") passes null for b, giving "xnull".
        assertEquals("xnullxy", run(loader));
    }

    @Test
    public void genericMethodsKeepTheirTypeParametersAndBounds() throws Exception {
        ClassLoader loader = compile("package p;\n" + IMPORTS + """
                public class BaseThing {
                    @Expand public <T extends Number & Comparable<T>> T max(T a, @Optional T b) { return b == null || a.compareTo(b) >= 0 ? a : b; }
                }""", use("return new Thing().max(3) + \",\" + new Thing().max(3, 5);"));
        // max(3) passes null for b and returns a; max(3, 5) compares the two and returns 5.
        assertEquals("3,5", run(loader));
    }

    @Test
    public void everyBaseClassGetsItsOwnClassInItsOwnPackage() throws Exception {
        String base = IMPORTS + "public class BaseThing { @Expand public String name(@Optional String s) { return \"%s\" + s; } }";
        // %s puts a per-class prefix into name. The third source becomes BaseOther in com.a, so
        // com.a holds two generated classes, Thing and Other.
        ClassLoader loader = compile("package com.a;\n" + base.formatted("a"), "package com.b;\n" + base.formatted("b"),
                "package com.a;\n" + base.replace("Thing", "Other").formatted("o"),
                use("return new com.a.Thing().name() + new com.b.Thing().name() + new com.a.Other().name(\"!\");"));
        assertEquals("anullbnullo!", run(loader));
        // Each generated file is written under its Base class's package directory and declares
        // that package.
        assertTrue(generated("com/a/Thing.java").startsWith("package com.a;"));
        assertTrue(generated("com/b/Thing.java").startsWith("package com.b;"));
    }
}
