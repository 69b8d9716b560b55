/*
 * Records an interface's method signatures in the order added; ClassDefinition.verifyInterfaces
 * reads them back through getMethods and checks each name and arity.
 */
package calrira.object;

import java.util.Vector;

import calrira.builtin.Definition;

/**
 * An interface: a name and the signatures of the methods a class that implements it must have.
 */
public class InterfaceDefinition {
    private final String name;
    private final Vector<Definition> methods = new Vector<>();

    public InterfaceDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addMethod(Definition signature) {
        methods.add(signature);
    }

    public Vector<Definition> getMethods() {
        return methods;
    }
}
