/*
 * Holds interfaces by name under a source name; InterfaceManager searches several of these,
 * choosing one by getName or asking each for an interface with getInterface.
 */
package calrira.object;

import java.util.Hashtable;

/**
 * A named set of interfaces, such as the ones the parser defines.
 */
public class BasicInterfaceSource {
    private final String name;
    /**
     * Keyed by the name given to addInterface, which need not be the definition's own name.
     */
    private final Hashtable<String, InterfaceDefinition> interfaces = new Hashtable<>();

    public BasicInterfaceSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds the interface, replacing one of the same name. */
    public void addInterface(String name, InterfaceDefinition definition) {
        interfaces.put(name, definition);
    }

    /** The interface of that name, or null. */
    public InterfaceDefinition getInterface(String name) {
        return interfaces.get(name);
    }
}
