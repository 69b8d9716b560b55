/*
 * Solves an equation for each unknown that occurs exactly once in it, by peeling operations off
 * that unknown's side. doEvaluate evaluates both sides in symbolic mode, counts symbol occurrences
 * with count and finds the side holding each such unknown with contains. It hands that side and
 * the other one to isolate, which walks down from the outermost operation to the symbol and
 * applies each inverse to a list of candidate values. Each value becomes a new SolveExpression
 * pairing the symbol with it.
 */
package calrira.expr;

import java.util.TreeMap;
import java.util.Vector;

import calrira.builtin.FunctionCallExpression;
import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.symbolic.ComparisonContext;
import calrira.units.UnitMath;

/**
 * An equation left === right, solved when evaluated: for each unknown (a symbol with no value)
 * that appears once in it, the sum, product and power around the unknown are undone step by
 * step until it stands alone. The value is the solution x === value, several of them as a list
 * (an even power has a positive and a negative root, and each unknown has its own).
 */
public class SolveExpression extends BaseExpression2 implements ExpressionNode {
    public SolveExpression(Expression left, Expression right) {
        super(2);
        addChild(left);
        addChild(right);
    }

    @Override
    protected Expression doEvaluate(Environment env) throws EvaluationException {
        // Symbolic mode is forced on so that unknowns stay symbols when the sides are evaluated;
        // the caller's mode is saved here and put back in the finally block.
        boolean symbolic = env.getSymbolicMode();
        env.setSymbolicMode(true);
        try {
            Expression left = getChild(0).evaluate(env);
            Expression right = getChild(1).evaluate(env);
            // A TreeMap keeps the unknowns in string order, so with several unknowns the solution
            // for a comes before the one for b.
            TreeMap<String, Integer> counts = new TreeMap<>();
            count(left, counts);
            count(right, counts);
            // Neither evaluated side has any symbol left, so there is nothing to solve for.
            if (counts.isEmpty())
                throw new ExpressionException("There is no unknown to solve for in " + env.format(this), this);
            BasicListExpression solutions = new BasicListExpression(1);
            for (String x : counts.keySet()) {
                // An unknown seen twice or more, as in x + x === 4, is skipped; isolate relies on
                // x occurring exactly once in the side it is given.
                if (counts.get(x) != 1)
                    continue;
                // Because x occurs once in all, it is in exactly one side, and that side is the
                // one isolated.
                boolean onLeft = contains(left, x);
                for (Expression value : isolate(x, onLeft ? left : right, onLeft ? right : left, env))
                    solutions.appendChild(new SolveExpression(new SymbolExpression(x), value));
            }
            if (solutions.getChildCount() == 0)
                throw new ExpressionException("Can not solve " + env.format(this)
                        + ": each unknown appears more than once.", this);
            // Only a lone solution is unwrapped, so x^2 === 9 still gives a list of two.
            return solutions.getChildCount() == 1 ? solutions.getChild(0) : solutions;
        } catch (NumericException e) {
            throw new NumericEvaluationException(e.getMessage(), this);
        } catch (ConformanceException e) {
            throw new ExpressionConstructionException("Can not solve " + env.format(this) + ":", e, this, env);
        } finally {
            // Runs on success and on every error, so the caller's symbolic mode is always
            // restored.
            env.setSymbolicMode(symbolic);
        }
    }

    /**
     * The values of x for which side equals other, where x appears once in side: each step takes
     * the sum, product or power that holds x apart and does its inverse to the other side.
     */
    private Vector<Expression> isolate(String x, Expression side, Expression other, Environment env)
            throws EvaluationException, NumericException, ConformanceException {
        Vector<Expression> values = new Vector<>();
        // values starts as the other side and holds one candidate per branch; an even power
        // doubles the count.
        values.add(other);
        // Each pass moves side one level down toward x, always into the operand that holds x, so
        // when side becomes a bare symbol that symbol is x.
        while (!(side instanceof SymbolExpression)) {
            Vector<Expression> next = new Vector<>();
            if (side instanceof AddExpression || side instanceof MultiplyExpression) {
                boolean sum = side instanceof AddExpression;
                BasicListExpression rest = new BasicListExpression(side.getChildCount());
                Expression inner = null;
                // Splits the operands into the one holding x and the rest; since x occurs once,
                // only one operand holds it.
                for (int i = 0; i < side.getChildCount(); i++) {
                    if (contains(side.getChild(i), x))
                        inner = side.getChild(i);
                    else
                        rest.appendChild(side.getChild(i));
                }
                // Only x's operand is present, so nothing is undone at this level and the values
                // pass through unchanged.
                if (rest.getChildCount() == 0) {
                    next = values;
                } else {
                    // Undoes the rest in one step: a sum adds its negation and a product divides
                    // by it. For 2*x + 3 === 11 the sum step gives 11 - 3 = 8, and the product
                    // step then gives 8 / 2 = 4.
                    Expression r = sum ? AddExpression.makeSum(rest, env) : MultiplyExpression.multiplyAll(rest, env);
                    for (Expression v : values)
                        next.add(sum ? AddExpression.addPair(v, negate(r, env), env) : MultiplyExpression.divide(v, r, env));
                }
                side = inner;
            } else if (side instanceof PowerExpression && contains(side.getChild(0), x)) {
                Expression exponent = side.getChild(1);
                // The value is raised to the reciprocal of the exponent: x^2 === 9 gives 9^(1/2) =
                // 3.
                Expression inverse = ExpressionHelper.invert(exponent, env);
                for (Expression v : values) {
                    Expression root = ExpressionHelper.makePower(v, inverse, env);
                    next.add(root);
                    // An even whole exponent also gives the negative root, so x^2 === 9 yields 3
                    // and -3, and every later step runs on both; x^3 keeps one root.
                    if (isEven(exponent))
                        next.add(negate(root, env));
                }
                side = side.getChild(0);
            } else if (side instanceof PowerExpression) {
                // b^e = v gives e = ln[v] / ln[b].
                Expression lnBase = ln(side.getChild(0), env);
                // Worked through: 2^x === 8 gives ln[8] / ln[2] = 3. The base's logarithm is
                // worked out once and shared by all candidates.
                for (Expression v : values)
                    next.add(MultiplyExpression.divide(ln(v, env), lnBase, env));
                side = side.getChild(1);
            } else {
                // Any node other than a sum, a product or a power around x ends the solve with an
                // error.
                throw new ExpressionException("Can not solve for " + x + " inside " + env.format(side), this);
            }
            values = next;
        }
        return values;
    }

    private static Expression negate(Expression e, Environment env)
            throws InvalidChildException, NumericException, ConformanceException {
        // Used by the sum step to subtract and by the even power step to form the negative root.
        return MultiplyExpression.multiplyTwo(ExpressionConstants.NEGATIVE_ONE, e, env);
    }

    private static Expression ln(Expression e, Environment env) throws EvaluationException {
        BasicListExpression args = new BasicListExpression(1);
        args.appendChild(e);
        // Builds the call ln[e] and evaluates it in env, which isolate reaches with symbolic mode
        // still on.
        return new FunctionCallExpression("ln", args).evaluate(env);
    }

    /** True when e is an even whole number. */
    private static boolean isEven(Expression e) {
        try {
            // Only a dimensionless whole number counts: 4 is even, 3 is not, and 4 metres is not;
            // a NumericException from the conversion also counts as not even, so only one root is
            // kept.
            return e instanceof UnitExpression && UnitMath.isDimensionless(((UnitExpression) e).getUnit())
                    && UnitMath.toIntegerValue(((UnitExpression) e).getUnit()) % 2 == 0;
        } catch (NumericException ne) {
            return false;
        }
    }

    /** Counts the appearances of each symbol in e. */
    private static void count(Expression e, TreeMap<String, Integer> counts) throws InvalidChildException {
        // Every occurrence counts, so x*x adds 2 for x; counts is keyed by symbol name, not by
        // SymbolExpression object.
        if (e instanceof SymbolExpression)
            counts.merge(((SymbolExpression) e).getSymbolName(), 1, Integer::sum);
        for (int i = 0; i < e.getChildCount(); i++)
            count(e.getChild(i), counts);
    }

    private static boolean contains(Expression e, String x) throws InvalidChildException {
        // A depth-first walk that stops at the first occurrence of x.
        if (e instanceof SymbolExpression)
            return ((SymbolExpression) e).getSymbolName().equals(x);
        for (int i = 0; i < e.getChildCount(); i++)
            if (contains(e.getChild(i), x))
                return true;
        return false;
    }

    @Override
    public String getOperatorSymbol() {
        return " === ";
    }

    @Override
    public int getPrecedence() {
        return 40;
    }

    @Override
    public int getAssociativity() {
        return 1;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return other instanceof SolveExpression && childrenMatch(other, context, env, matchSymbolNames);
    }

    @Override
    public String getName() {
        return "Solve";
    }
}
