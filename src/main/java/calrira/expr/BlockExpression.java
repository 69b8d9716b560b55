package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * A "block" whose evaluation is the evaluation of its body.
 */

public class BlockExpression implements Expression {

    public static final String BLOCK_NAME = "Block";

    // Expression which represents the body of the block.
    private Expression body;


    public BlockExpression(Expression exp) {
        body = exp;
    }


    /**
     * We have one child for the body expression
     */

    @Override
    public int getChildCount() {
        return 1;
    }

    /**
     * Returns our body.
     */

    @Override
    public Expression getChild(int n) throws InvalidChildException {
        // Only index 0 exists, in line with getChildCount.
        if (n != 0)
            throw new InvalidChildException("Block: requested invalid child " +
                n, this);

        return body;
    }


    /**
     * Evaluates itself.
     */

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        // The body runs directly in the given environment, with no scope added by the block.
        return body.evaluate(env);
    }


    /**
     * Since this instruction may cause side effects
     * in the environment, it is not constant.
     */

    @Override
    public boolean isConstant() {
        return false;
    }


    /**
     * A block only matches itself.
     */

    @Override
    public boolean matches(Expression oexpr,
                           ComparisonContext state,
                           Environment env,
                           boolean matchSymbolNames) 
    {
        // Two blocks with equal bodies still do not match; only the same instance does.
        return (this == oexpr);
    }

    @Override
    public String getName() {
        return BLOCK_NAME;
    }
}
