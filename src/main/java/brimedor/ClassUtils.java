/*
 * Gives a class's simple name without its package, e.g. "MainActivity".
 */
package brimedor;

public class ClassUtils {
    public static String getClassName(Class c) {
        return c.getSimpleName();
    }
}
