package calrira.object;

import java.util.Hashtable;

/**
 * A named set of user classes, such as the ones the parser defines.
 */
public class ClassRegistry {
    private final String name;
    private final Hashtable<String, ClassDefinition> classes = new Hashtable<>();

    public ClassRegistry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds the class, replacing one of the same name. */
    public void addClass(String name, ClassDefinition definition) {
        classes.put(name, definition);
    }

    /** The class of that name, or null. */
    public ClassDefinition findClass(String name) {
        return classes.get(name);
    }
}
