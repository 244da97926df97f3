package me.zenlario.annotations.processors;

/**
 * The class to generate: its simple name and package, the Base class it extends, and whether it
 * gets a no-argument constructor. Compared by value, since each lookup builds a new instance.
 */
public class ClassInformation {

    String className, packageName, extendedClassName;
    boolean hasEmptyConstructor;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassInformation that = (ClassInformation) o;

        if (hasEmptyConstructor != that.hasEmptyConstructor) return false;
        if (className != null ? !className.equals(that.className) : that.className != null) return false;
        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null) return false;
        if (extendedClassName != null ? !extendedClassName.equals(that.extendedClassName) : that.extendedClassName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (extendedClassName != null ? extendedClassName.hashCode() : 0);
        result = 31 * result + (hasEmptyConstructor ? 1 : 0);
        return result;
    }
}
