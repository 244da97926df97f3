/*
 * Turns one annotated method parameter into the different forms it can take in a generated
 * overload. Each form holds the text for its slot in the parameter list and the text handed to the
 * forwarded call. getArgumentCombinationFor builds these forms from the parameter's @Optional and
 * @Single annotations. SkipArgument is the form that leaves the parameter out of the signature but
 * still passes a default value. The grouping string links optional parameters that must be skipped
 * or kept together, and getGrouping and isSkip let the combining code check this.
 */
package me.zenlario.annotations.processors;

import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.Element;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

import me.zenlario.annotations.Optional;
import me.zenlario.annotations.Single;

public class Argument {

    /**
     * argDisplay is the parameter text, such as "java.lang.String name", and passDisplay is the
     * expression passed to the wrapped call. Both are package-visible, so Method reads them
     * directly. argDisplay is null for a skipped form.
     */
    String argDisplay, passDisplay;
    private String grouping;
    private String typeArgument;

    public static List<Argument> getArgumentCombinationFor(Element element) {
        List<Argument> argumentCombinations = new ArrayList<Argument>();
        String name = element.getSimpleName().toString();
        TypeMirror typeMirror = element.asType();
        String type = typeMirror.toString();
        Optional optionalAnnotation = element.getAnnotation(Optional.class);
        boolean isOptional = (optionalAnnotation != null);
        boolean isSingle = (element.getAnnotation(Single.class) != null);
        String grouping = "";
        // Stays null for types that are not declared types, such as primitives and arrays, and for
        // types with no type arguments. Otherwise the loop leaves it at the last type argument, so
        // java.util.Map<K,V> gives V.
        String typeArgument = null;
        if(typeMirror instanceof DeclaredType) {
            DeclaredType declaredType = (DeclaredType)typeMirror;
            List<? extends TypeMirror> typeArguments = declaredType.getTypeArguments();
            for(TypeMirror typeArg : typeArguments) {
                typeArgument = typeArg.toString();
            }
        }

        if(isOptional) {
            grouping = optionalAnnotation.value();
            // A skipped boolean passes false, and any other skipped primitive passes 0 cast to its
            // type, e.g. (byte)0. Any other skipped type passes a null cast to the declared type,
            // e.g. (java.lang.String)null, so the forwarded call still resolves to the intended
            // overload.
            if(typeMirror.getKind() == TypeKind.BOOLEAN) {
                argumentCombinations.add(new SkipArgument("false", grouping));
            } else if(typeMirror.getKind().isPrimitive()) {
                argumentCombinations.add(new SkipArgument("(" + type + ")0", grouping));
            } else {
                argumentCombinations.add(new SkipArgument("(" + type + ")null", grouping));
            }
        }
        if(isSingle) {
            String singletonConstructor = getSingletonConstructor(type);
            String subType = getSubtypeString(type);
            // A trailing s is dropped so that a plural name reads as one element, turning items
            // into item. The plain form added below also uses this trimmed name.
            if(name.endsWith("s")) {
                name = name.substring(0, name.length() - 1);
            }
            // Only this form carries typeArgument; the plain form below is built without it.
            argumentCombinations.add(new Argument(subType + " " + name, singletonConstructor + "(" + name + ")", grouping, typeArgument));
        }
        argumentCombinations.add(new Argument(type + " " + name, name, grouping));
        return argumentCombinations;
    }

    private static String getSingletonConstructor(String type) {
        String singletonConstructor;
        if(type.startsWith("java.util.Collection")) {
            singletonConstructor = "java.util.Collections.singleton";
        } else if(type.startsWith("java.util.List")) {
            singletonConstructor = "java.util.Collections.singletonList";
        } else if(type.startsWith("java.util.Set")) {
            singletonConstructor = "java.util.Collections.singleton";
        } else {
            throw new IllegalStateException("Unknown singleton type: " + type);
        }
        return singletonConstructor;
    }

    /**
     * Returns the text between the first < and the last >, so java.util.List<java.util.Map<K,V>>
     * gives java.util.Map<K,V>.
     */
    private static String getSubtypeString(String type) {
        int openPosition = type.indexOf("<") + 1;
        int closePosition = type.lastIndexOf(">");
        return type.substring(openPosition, closePosition);
    }

    public Argument(String argDisplay, String passDisplay) {
        this(argDisplay, passDisplay, "");
    }

    public Argument(String argDisplay, String passDisplay, String grouping) {
        this(argDisplay, passDisplay, grouping, null);
    }

    public Argument(String argDisplay, String passDisplay, String grouping, String typeArgument) {
        this.argDisplay = argDisplay;
        this.passDisplay = passDisplay;
        this.grouping = grouping;
        this.typeArgument = typeArgument;
    }

    public String getTypeArgument() {
        return typeArgument;
    }

    public void setTypeArgument(String typeArgument) {
        this.typeArgument = typeArgument;
    }

    public boolean hasGrouping() {
        return grouping != null && !grouping.isEmpty();
    }

    /**
     * Only a number above 1 gets the ", " prefix, so 1 gives "int a" and 2 gives ", int a".
     */
    public String argumentDisplay(int number){
        return getSeparator(number)+argDisplay;
    }

    public String passDisplay(int number){
        return getSeparator(number)+passDisplay;
    }

    private String getSeparator(int number) {
        if(number > 1){
            return ", ";
        } else {
            return "";
        }
    }

    public boolean isSkip(){
        return false;
    }

    /**
     * Has no parameter text, so argumentDisplay returns an empty string and
     * Method.argumentsAsString leaves it out, while passDisplay still forwards the default value.
     */
    static class SkipArgument extends Argument{
        public SkipArgument(String passDisplay, String grouping) {
            super(null, passDisplay, grouping);
        }


        public String argumentDisplay(int number){
            return "";
        }

        public boolean isSkip(){
            return true;
        }
    }

    @Override
    public String toString() {
        return "Argument{" +
                "argDisplay='" + argDisplay + '\'' +
                ", passDisplay='" + passDisplay + '\'' +
                ", grouping='" + grouping + '\'' +
                ", typeArgument='" + typeArgument + '\'' +
                '}';
    }

    public String getGrouping() {
        return grouping;
    }

    /**
     * Requires the exact same class, so a SkipArgument never equals a plain Argument. All four
     * fields are compared null-safely, and hashCode combines the same four fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Argument argument = (Argument) o;

        if (argDisplay != null ? !argDisplay.equals(argument.argDisplay) : argument.argDisplay != null)
            return false;
        if (grouping != null ? !grouping.equals(argument.grouping) : argument.grouping != null) return false;
        if (passDisplay != null ? !passDisplay.equals(argument.passDisplay) : argument.passDisplay != null)
            return false;

        if (typeArgument != null ? !typeArgument.equals(argument.typeArgument) : argument.typeArgument != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = argDisplay != null ? argDisplay.hashCode() : 0;
        result = 31 * result + (passDisplay != null ? passDisplay.hashCode() : 0);
        result = 31 * result + (grouping != null ? grouping.hashCode() : 0);
        result = 31 * result + (typeArgument != null ? typeArgument.hashCode() : 0);
        return result;
    }
}
