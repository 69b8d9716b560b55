package calrira.expr;

import calrira.builtin.BuiltinFunctions;
import calrira.errors.NotIntegerException;
import calrira.symbolic.ComparisonContext;

/**
 * Represents a next instruction.
 */

public class NextExpression extends ChildrenExpression {

    public static final String NEXT_NAME = "next";

    // The next loop level.  Expression should evaluate to an integer value.
    private Expression levelExpression = null;

    // The loop label to go to the next iteration of.
    private String label = null;


    // The cached exception thrown, assuming that nothing is modifiable.
    private NextException nextException = null;


    public NextExpression() {
        super(0);
        // Without a level the exception never changes, so one instance is built here and thrown on
        // every evaluation.
        nextException = new NextException(this);
    }

    public NextExpression(String label) {
        super(1);
        // The label is carried by the prebuilt exception, so the label field stays null on this
        // path.
        nextException = new NextException(label, this);

        appendChild(new StringValue2(label));
    }

    public NextExpression(String label, Expression levelexpr) {
        super(2);

        // With a level, no exception is prebuilt: the level is evaluated and a new exception is
        // built on each evaluation.
        this.label = label;
        levelExpression = levelexpr;

        appendChild(new StringValue2(label));
        appendChild(levelexpr);
    }


    @Override
    public Expression evaluate(Environment env) throws EvaluationException, NextException {
        if (nextException != null)
            throw nextException;

        Expression levelexpr = levelExpression.evaluate(env);

        try {
            // The level must evaluate to an integer; anything else is reported against the level
            // expression.
            int level = BuiltinFunctions.toInt(levelexpr);
            throw new NextException(label, level, this);
        } catch (NotIntegerException e) {
            throw new ExpressionException("NextExpression:  " +
                "level did not evaluate to an integer: " +
                env.format(levelexpr), levelExpression);
        }
    }


    /**
     * Since this instruction may cause side effects
     * in the environment, it is not constant.
     */

    @Override
    public boolean isConstant() {
        return false;
    }


    @Override
    public boolean matches(Expression oexpr,
                           ComparisonContext state,
                           Environment env,
                           boolean matchSymbolNames)
    {
        return this == oexpr;
    }

    @Override
    public String getName() {
        return NEXT_NAME;
    }
}
