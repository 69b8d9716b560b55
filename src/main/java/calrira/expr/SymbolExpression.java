package calrira.expr;

import calrira.symbolic.ComparisonContext;

public class SymbolExpression extends SymbolBase
                              implements Assignable, Named {

                              
    private String name;
    
    // Cached value for optimization.
    private Expression cachedValue;
    
    // True if we've already tried to resolve
    private boolean resolved;

    public static final String SYMBOL_NAME = "Symbol";


    /**
     * Initializes the SymbolExpression with the given name.
     */
    
    public SymbolExpression(String name)
    {
        this.name = name;
        cachedValue = null;
        resolved = false;
    }

    
    public String getSymbolName()
    {
        return name;
    }

    
    /**
     * Evaluates the expression.  If there is a symbol defined in the
     * scoped environment, the value it represents will be returned.
     * If not, the symbol itself will be returned.
     */
    
    @Override
    public Expression evaluate(Environment env) throws EvaluationException {

        // Only the first successful lookup decides caching. A constant definition is cached for
        // good, while a non-constant one is looked up every time and never cached later.
        if (cachedValue != null)
            return cachedValue;

        SymbolDefinition exp = env.getSymbolDefinition(name, false);

        // An undefined symbol evaluates to itself and leaves resolved unset, so the first later
        // successful lookup still decides caching.
        if (exp == null)
            return this;

        Expression val = exp.getValue();

        if (! resolved)
        {
            if (exp.isConstant())
                cachedValue = val;
            resolved = true;
        }

        return val;
    }




    @Override
    public boolean isConstant()
    {
        // Constant only once a constant definition has been cached.
        return cachedValue != null;
    }


    /**
     * Assigns the given object to this symbol.
     */
    
    @Override
    public void assign(Expression exp, Environment env)
        throws CannotAssignException, FunctionException {
        env.setSymbolDefinition(name, exp);
    }
    
    @Override
    public boolean matches(Expression oexpr,
                           ComparisonContext state,
                           Environment env,
                           boolean matchSymbolNames)
    {
        // Matching compares names only; state and matchSymbolNames are not consulted.
        if (oexpr instanceof SymbolExpression)
            return name.equals(
                ((SymbolExpression) oexpr).getSymbolName());
        
        return false;
    }


    /**
     * Returns the symbol's name.
     */

    @Override
    public String getName() {
        return name;
    }


    /**
     * Returns the name of this type of Calrira object, "Symbol".
     */
    @Override
    public String getTypeName() {
        return SYMBOL_NAME;
    }


    @Override
    public int hashCode() {
        // Built from the name alone, consistent with equals.
        return 0x79dad197 ^ name.hashCode();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o instanceof SymbolExpression) {
            return name.equals(((SymbolExpression) o).name);
        } else {
            return false;
        }
    }

    /**
     * reset leaves any cached value in place.
     */
    @Override
    public void reset() {
    }
}
