package calrira.expr;

import java.util.Vector;

import calrira.units.DimensionListManager;
import calrira.units.DimensionManager;
import calrira.units.Unit;
import calrira.units.UnitManager;

/**
 * Where expressions are evaluated: the variables in their scopes, and the managers of units,
 * dimensions and the rest that the language uses. The interpreter makes one and everything a
 * user does is evaluated in it.
 */
public class Environment {
    private final ContextFrame globals = new ContextFrame();
    /** The frames of the calls in progress, innermost last, and whether each sees the one below. */
    private final Vector<ContextFrame> frames = new Vector<>();
    private final Vector<Boolean> extendsScope = new Vector<>();

    private final DimensionManager dimensionManager = new DimensionManager();
    private final DimensionListManager dimensionListManager = new DimensionListManager(dimensionManager);
    private final UnitManager unitManager = new UnitManager();

    /**
     * What name stands for: a variable in the innermost frame and the frames it sees, then a
     * global, then a unit; null when the name is undefined. localOnly limits the search to the
     * innermost frame.
     */
    public SymbolDefinition getSymbolDefinition(String name, boolean localOnly) {
        for (int i = frames.size() - 1; i >= 0; i--) {
            SymbolDefinition d = frames.get(i).get(name);
            if (d != null)
                return d;
            if (localOnly || !extendsScope.get(i))
                break;
        }
        if (localOnly && !frames.isEmpty())
            return null;
        SymbolDefinition d = globals.get(name);
        if (d != null)
            return d;
        Unit unit = unitManager.getUnit(name);
        return unit == null ? null : new UnitDefinition(unit);
    }

    /**
     * Assigns value to the variable name where it is visible; a new name becomes a variable of
     * the innermost frame, or a global outside any call.
     */
    public void setSymbolDefinition(String name, Expression value) throws CannotAssignException {
        try {
            for (int i = frames.size() - 1; i >= 0; i--) {
                if (frames.get(i).set(name, value))
                    return;
                if (!extendsScope.get(i))
                    break;
            }
            if (globals.set(name, value))
                return;
        } catch (ConstraintException e) {
            throw new CannotAssignException("Can not assign to " + name + ": " + e.getMessage(), value);
        }
        (frames.isEmpty() ? globals : frames.lastElement()).bind(name, value, this);
    }

    /** Enters a scope; extendScope lets it see the variables of the scope it is entered from. */
    public void addContextFrame(ContextFrame frame, boolean extendScope) {
        frames.add(frame);
        extendsScope.add(extendScope);
    }

    public void removeContextFrame() {
        frames.remove(frames.size() - 1);
        extendsScope.remove(extendsScope.size() - 1);
    }

    public UnitManager getUnitManager() {
        return unitManager;
    }

    public DimensionManager getDimensionManager() {
        return dimensionManager;
    }

    public DimensionListManager getDimensionListManager() {
        return dimensionListManager;
    }

    /** A unit name stands for the unit, which never changes. */
    private static class UnitDefinition implements SymbolDefinition {
        private final Unit unit;

        UnitDefinition(Unit unit) {
            this.unit = unit;
        }

        @Override
        public Expression getValue() {
            return UnitExpression2.of(unit);
        }

        @Override
        public boolean isConstant() {
            return true;
        }
    }
}
