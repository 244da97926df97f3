/*
 * Holds one generated method or constructor as text pieces: return type, name, forwarding target,
 * generic declaration, static modifier and an ordered list of Argument forms. argumentsAsString
 * renders the parameter list and passAsString renders the forwarded call's arguments, both from
 * that one list. Each of them drops entries whose text is null or empty. clone goes through the
 * copy constructor.
 */
package me.zenlario.annotations.processors;

import java.util.ArrayList;
import java.util.List;

public class Method implements Cloneable {

    /**
     * Holds the return type followed by one space, or stays empty, because the main constructor
     * pads it this way; setReturnString stores its value without adding padding.
     */
    public String returnString;
    public String name;
    public List<Argument> arguments;
    /**
     * The forwarding target text, such as "super" or "return super.bar". The three-argument
     * constructor sets it to plain "super".
     */
    public String superMethod;
    public String generics = "";
    /**
     * Holds "static" or is empty, and is set from isStatic only in the main constructor. Each
     * setter changes only its own field, so the two can drift apart.
     */
    public String declaration;
    public boolean isStatic;

    /**
     * Gives an empty return type, an empty name, an empty argument list, super as the target, no
     * generics and non-static.
     */
    public Method(){
        this("","");
    }
    public Method(String returnString, String name){
        this(returnString, name, new ArrayList<Argument>());
    }

    public Method(String returnString, String name, List<Argument> arguments) {
        this(returnString, name, "super", arguments, "", false);
    }

    /**
     * Padding example: "int" becomes "int " and "" stays "", so a template can put returnString
     * directly before the name.
     */
    public Method(String returnString, String name, String superMethod, List<Argument> arguments, String generics, boolean isStatic) {
        boolean hasReturnString = returnString != null && !returnString.isEmpty();
        this.returnString = returnString + (hasReturnString ? " " : "");
        this.name = name;
        this.superMethod = superMethod;
        this.arguments = arguments;
        this.generics = generics;
        if (isStatic) {
            this.declaration = "static";
        } else {
            this.declaration = "";
        }
        this.isStatic = isStatic;
    }

    /**
     * The argument list is copied so that add() on a clone leaves the original's list unchanged.
     * The Argument objects themselves are shared between the two. The return string is already
     * padded, so it is copied as it is.
     */
    public Method(Method toCopy) {
        this(toCopy.returnString, toCopy.name, toCopy.superMethod, toCopy.arguments, toCopy.generics, toCopy.isStatic);
        // Without this line the delegated constructor would pad a second time, turning "int " into
        // "int  ".
        this.returnString = toCopy.returnString;
        this.arguments = new ArrayList<Argument>(toCopy.getArguments());
    }

    public void add(Argument argument){
        arguments.add(argument);
    }

    public String getGenerics() {
        return generics;
    }

    public void setGenerics(String generics) {
        this.generics = generics;
    }

    public String getDeclaration() {
        return declaration;
    }

    public void setDeclaration(String declaration) {
        this.declaration = declaration;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    public String getReturnString() {
        return returnString;
    }

    public void setReturnString(String returnString) {
        this.returnString = returnString;
    }

    public String getSuperMethod() {
        return superMethod;
    }

    public void setSuperMethod(String superMethod) {
        this.superMethod = superMethod;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Argument> getArguments() {
        return arguments;
    }

    public void setArguments(List<Argument> arguments) {
        this.arguments = arguments;
    }

    /**
     * Reads the argDisplay field directly, not argumentDisplay(int), and puts ", " only between
     * kept entries. For example, a skip form followed by "int a" gives "int a" with no leading
     * comma.
     */
    public String argumentsAsString(){
        StringBuilder argumentsString = new StringBuilder();
        String separator = "";
        for(Argument argument : arguments) {
            boolean hasArgument = argument.argDisplay != null && !argument.argDisplay.isEmpty();
            if(hasArgument) {
                argumentsString.append(separator).append(argument.argDisplay);
                separator = ", ";
            }
        }
        return argumentsString.toString();
    }

    /**
     * Uses the same scheme over passDisplay, so skip forms still contribute their default. For
     * example, a skip passing false followed by a passing a gives "false, a".
     */
    public String passAsString(){
        StringBuilder argumentsString = new StringBuilder();
        String separator = "";
        for(Argument argument : arguments) {
            boolean hasArgument = argument.passDisplay != null && !argument.passDisplay.isEmpty();
            if(hasArgument) {
                argumentsString.append(separator).append(argument.passDisplay);
                separator = ", ";
            }
        }
        return argumentsString.toString();
    }

    @Override
    public Method clone() {
        return new Method(this);
    }

    /**
     * Compares only arguments, name and returnString, and ignores superMethod, generics and the
     * static flag. hashCode uses the same three fields, so a static and a non-static method with
     * the same text count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Method method = (Method) o;

        if (arguments != null ? !arguments.equals(method.arguments) : method.arguments != null) return false;
        if (name != null ? !name.equals(method.name) : method.name != null) return false;
        if (returnString != null ? !returnString.equals(method.returnString) : method.returnString != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = returnString != null ? returnString.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
        return result;
    }
}
