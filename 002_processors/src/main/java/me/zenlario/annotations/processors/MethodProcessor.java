/*
 * Annotation processor that, for every class holding @Expand methods or constructors, generates a
 * source file with one overload for each allowed combination of parameter forms. process first
 * registers each class and each annotated element in classInformationToMethodsToArguments. It then
 * fills in each element's parameters, and finally, class by class, builds Method objects with
 * getMethods and merges them into the Velocity template methodexpander.vm. Each lookup builds a
 * fresh key through getClassInformation. Those lookups therefore find their entry only when
 * ClassInformation equality compares contents.
 */
package me.zenlario.annotations.processors;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import me.zenlario.ListMap;
import me.zenlario.annotations.EmptyConstructor;
import me.zenlario.annotations.Expand;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

@SupportedSourceVersion(SourceVersion.RELEASE_6)
@SupportedAnnotationTypes("me.zenlario.annotations.Expand")
public class MethodProcessor extends AbstractProcessor {

    /**
     * Maps each enclosing class, then each annotated method element, to that element's parameters
     * in insertion order. The field lives on the processor instance, so entries persist across
     * rounds.
     */
    private Map<ClassInformation, Map<Element, Set<Element>>> classInformationToMethodsToArguments = new HashMap<ClassInformation, Map<Element, Set<Element>>>();
    private Map<Element, Argument> elementAsArguments = new HashMap<Element, Argument>();


    @Override
    public boolean process(Set<? extends TypeElement> typeElements, RoundEnvironment roundEnvironment) {
        // A round with no @Expand elements claims nothing and generates nothing.
        if(!roundEnvironment.getElementsAnnotatedWith(Expand.class).iterator().hasNext()) {
            return false;
        }
        // The order matters: the class maps must exist before addListsToMap stores each element's
        // empty set in them. Those sets must exist before the loop below fills them, or get
        // returns null.
        populateClassAndPackageInformation(roundEnvironment);
        addListsToMap(roundEnvironment);
        for(Element element : roundEnvironment.getElementsAnnotatedWith(Expand.class)) {
            Map<Element, Set<Element>> methodsToArguments = classInformationToMethodsToArguments.get(getClassInformation(element));
            // Assumes @Expand is placed only on methods and constructors.
            ExecutableElement executableElement = (ExecutableElement) element;
            Set<Element> elements = methodsToArguments.get(executableElement);
            for(VariableElement parameter : executableElement.getParameters()) {
                elements.add(parameter);
            }
        }
        //New Velocity Context
        for(ClassInformation information : classInformationToMethodsToArguments.keySet()) {
            VelocityContext velocityContext = new VelocityContext();
            String className = information.className;
            // Each class gets its own context: methods is passed as an array, and emptyConstructor
            // holds the class's @EmptyConstructor flag.
            List<Method> methods = getMethods(className, classInformationToMethodsToArguments.get(information));
            velocityContext.put("methods", methods.toArray(new Method[methods.size()]));
            velocityContext.put("packageName", information.packageName);
            velocityContext.put("className", information.className);
            velocityContext.put("extendedClassName", information.extendedClassName);
            velocityContext.put("emptyConstructor", information.hasEmptyConstructor);

            Properties properties = new Properties();
            // velocity.properties is loaded from the processor's class path. An IOException while
            // reading it is ignored, and the engine starts with whatever was loaded.
            URL url = this.getClass().getClassLoader().getResource("velocity.properties");
            try (InputStream stream = url.openStream()) {
                properties.load(stream);
            } catch (IOException ignored) { }

            // A new engine is built and initialized for every class, and that engine then loads
            // methodexpander.vm.
            VelocityEngine engine = new VelocityEngine(properties);
            engine.init();
            Template classTemplate = engine.getTemplate("methodexpander.vm");
            try {
                // Names the file packageName.className, where className is the base class name
                // with its first "Base" removed, so p.FooBase produces p.Foo.
                JavaFileObject jfo = processingEnv.getFiler().createSourceFile(information.packageName + "." + information.className);
                Writer writer = jfo.openWriter();
                classTemplate.merge(velocityContext, writer);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                print("IOException while trying to generate that jawns");
            }
        }
        return true;
    }

    /**
     * For each method element, builds a generics declaration and goes through every pick of one
     * form per parameter. Picks that split a grouping are dropped, and each remaining pick becomes
     * one Method.
     */
    static List<Method> getMethods(String className, Map<Element, Set<Element>> methodsToArguments) {
        List<Method> methods = new ArrayList<Method>();
        for(Element methodElement : methodsToArguments.keySet()) {
            // Each type parameter renders as "T extends bound", with several bounds joined by " &
            // ", as in <U extends java.lang.Comparable<U> & java.io.Serializable>. An unbounded
            // parameter reports java.lang.Object as its bound.
            StringBuilder genericsBuilder = new StringBuilder("<");
            boolean hasGenerics = false;
            String genericSeperator = "";
            for(TypeParameterElement typeParameterElement : ((ExecutableElement)methodElement).getTypeParameters()) {
                hasGenerics = true;
                genericsBuilder.append(genericSeperator).append(typeParameterElement.asType().toString()).append(" extends ");
                genericSeperator = ", ";
                String boundsSeparator = "";
                for(TypeMirror bound : typeParameterElement.getBounds()) {
                    genericsBuilder.append(boundsSeparator).append(bound);
                    boundsSeparator = " & ";
                }
            }
            genericsBuilder.append(">");
            List<List<Argument>> allCombinationsOfArguments = getAllCombinationOfArguments(methodsToArguments, methodElement);
            List<List<Argument>> allMethodArguments = new ArrayList<List<Argument>>();
            // argumentIndices is a counter in which position i runs over parameter i's forms, and
            // index 0 changes fastest. A method with no parameters runs no iterations, so it
            // produces no overloads.
            int[] argumentIndices = new int[allCombinationsOfArguments.size()];
            boolean hasMoreIndices = allCombinationsOfArguments.size() > 0;
            nextCombination:
            while(hasMoreIndices) {
                List<Argument> methodArguments = new ArrayList<Argument>();
                ListMap<String, Argument> groupingMap = new ListMap<String, Argument>();
                for(int i = 0; i < allCombinationsOfArguments.size(); i++) {
                    Argument nextArgument = allCombinationsOfArguments.get(i).get(argumentIndices[i]);
                    methodArguments.add(nextArgument);
                    if(nextArgument.hasGrouping()) {
                        groupingMap.add(nextArgument.getGrouping(), nextArgument);
                    }
                }
                // Advances the counter: the lowest position that can still grow is incremented,
                // and all lower positions reset to 0. If no position can grow, this is the last
                // pick. With 2 and 3 forms the picks are (0,0), (1,0), (0,1), (1,1), (0,2), (1,2).
                // The counter advances before the grouping check, so a pick rejected by continue
                // still moves on.
                hasMoreIndices = false;
                for(int i = 0; i < argumentIndices.length; i++) {
                    if(argumentIndices[i] < allCombinationsOfArguments.get(i).size() - 1) {
                        argumentIndices[i] += 1;
                        hasMoreIndices = true;
                        for(int j = 0; j < i; j++) {
                            argumentIndices[j] = 0;
                        }
                        break;
                    }
                }
                // Arguments sharing a grouping must be either all skipped or all present
                for(Argument argument : methodArguments) {
                    if (argument.hasGrouping()) {
                        boolean isSkip = argument.isSkip();
                        // Example: if x and y are both optional in group "a", then of the four
                        // picks only (skip x, skip y) and (x, y) survive.
                        for(Argument argumentInGroup : groupingMap.get(argument.getGrouping())) {
                            if (isSkip != argumentInGroup.isSkip()) {
                                continue nextCombination;
                            }
                        }
                    }
                }
                allMethodArguments.add(methodArguments);
            }
            String simpleName = methodElement.getSimpleName().toString();
            String returnType = ((ExecutableElement)methodElement).getReturnType().toString();
            // Constructors have the simple name <init>. Each becomes a Method named after the
            // generated class, with an empty return type, super as the target and no generics.
            boolean isConstructor = "<init>".equals(simpleName);
            // The static flag comes from the @Expand annotation, not from the method's own
            // modifiers.
            boolean isStatic = methodElement.getAnnotation(Expand.class).isStatic();
            boolean hasReturn = !"void".equals(returnType);
            String generics = hasGenerics? genericsBuilder.toString() : "";
            for(List<Argument> methodArguments : allMethodArguments) {
                Method newMethod;
                if(isConstructor) {
                    newMethod = new Method("", className, methodArguments);
                } else {
                    // Static methods cannot forward through super, so they call the base class by
                    // its qualified name, e.g. "p.BaseFoo.bar" or "p.FooBase.bar". Results of
                    // non-void methods are returned.
                    newMethod = new Method(returnType, simpleName, (hasReturn ? "return " : "") + (isStatic ? ((TypeElement)methodElement.getEnclosingElement()).getQualifiedName().toString() : "super") + "." + simpleName, methodArguments, generics, isStatic);
                }
                methods.add(newMethod);
            }
        }
        return methods;
    }



    /**
     * Builds one list of forms per parameter, in the set's insertion order. When called from
     * process, this is the declaration order kept by the LinkedHashSet.
     */
    private static List<List<Argument>> getAllCombinationOfArguments(Map<Element, Set<Element>> methodsToArguments, Element methodElement) {
        Set<Element> arguments = methodsToArguments.get(methodElement);
        List<List<Argument>> allCombinationsOfArguments = new ArrayList<List<Argument>>();
        for(Element arg : arguments) {
            allCombinationsOfArguments.add(Argument.getArgumentCombinationFor(arg));
        }
        return allCombinationsOfArguments;
    }

    private void populateClassAndPackageInformation(RoundEnvironment roundEnvironment){
        for(Element element : roundEnvironment.getElementsAnnotatedWith(Expand.class)) {
            ClassInformation classInformation = getClassInformation(element);
            classInformationToMethodsToArguments.put(classInformation, new HashMap<Element, Set<Element>>());
        }
    }

    /**
     * Walks up through enclosing elements until it reaches a CLASS. The class's direct enclosing
     * element is then cast to PackageElement, so the class must be top-level.
     */
    private ClassInformation getClassInformation(Element element) {
        while(element.getKind() != ElementKind.CLASS) {
            element = element.getEnclosingElement();
        }
        ClassInformation classInformation = new ClassInformation();
        classInformation.extendedClassName = element.asType().toString();
        classInformation.className = element.getSimpleName().toString().replaceFirst("Base", "");
        classInformation.hasEmptyConstructor = element.getAnnotation(EmptyConstructor.class) != null;
        PackageElement packageElement = ((PackageElement)element.getEnclosingElement());
        classInformation.packageName = packageElement.getQualifiedName().toString();
        return classInformation;
    }

    /**
     * Gives each annotated element a new empty ordered set, replacing any set already stored for
     * it.
     */
    private void addListsToMap(RoundEnvironment roundEnvironment) {
        for(Element element : roundEnvironment.getElementsAnnotatedWith(Expand.class)) {
            classInformationToMethodsToArguments.get(getClassInformation(element)).put(element, new LinkedHashSet<Element>());
        }
    }

    /**
     * Reports at ERROR level, which makes the compilation fail.
     */
    private void print(String message) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, message);
    }
}
