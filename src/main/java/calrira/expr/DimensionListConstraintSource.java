package calrira.expr;

import calrira.units.DimensionList;
import calrira.units.DimensionListMath;
import calrira.units.DimensionListSource;
import calrira.units.UnitSource;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds constraints based on DimensionLists taken from an existing
 * source of dimension lists.
 */

public class DimensionListConstraintSource implements UnitSource
{
    private DimensionListSource unitSource;

    /**
     * Constraints are built on demand and keyed by name. Lookups that find no dimension list are
     * not cached, so unknown names are asked of the source again each time.
     */
    private Hashtable cache;



    public DimensionListConstraintSource(DimensionListSource prim)
    {
        unitSource = prim;
        cache = new Hashtable();
    }



    @Override
    public String getName()
    {
        return "DimensionListConstraintSource";
    }


    @Override
    public Constraint getConstraint(String name)
    {
        // See if we already have the constraint cached.

        DimensionConstraint dc = (DimensionConstraint) cache.get(name);

        if (dc != null)
            return dc;

        // Nope, we don't have the constraint, so see if the source
        // knows the dimension list.
        DimensionList dl = unitSource.getDimensionList(name);

        if (dl == null)
            return null;

        dc = new DimensionConstraint(name, dl);

        cache.put(name, dc);

        return dc;
    }



    @Override
    public Enumeration getNames()
    {
        // Names come straight from the source, including ones never requested here.
        return unitSource.getNames();
    }



    /**
     * Represents a constraint in which the dimension list of the value
     * must match a particular set of base dimensions.
     */

    private static class DimensionConstraint implements Constraint
    {
        /**
         * Satisfied only by a UnitExpression whose dimension list equals the stored one; the
         * numeric scale plays no part.
         */
        private String unitName;
        private DimensionList dimensionList;

        DimensionConstraint(String name, DimensionList ds)
        {
            unitName = name;
            dimensionList = ds;
        }

        @Override
        public boolean isSatisfiedBy(Expression expr)
        {
            if (expr instanceof UnitExpression)
            {
                return DimensionListMath.areEqual(
                    ((UnitExpression) expr).getUnit().getDimensionList(),
                    dimensionList);
            }

            return false;
        }


        @Override
        public void check(Expression expr) throws ConstraintException
        {
            if (! isSatisfiedBy(expr))
            {
                throw new ConstraintException(
                      "Constraint not met--value must have dimensions of " +
                      unitName, expr);
            }
        }

        @Override
        public String getDescription()
        {
            return "Unit must have dimensions of " + unitName;
        }
    }

}
