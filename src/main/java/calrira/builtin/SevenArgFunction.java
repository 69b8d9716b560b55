/*
 * Base for functions taking exactly seven arguments: the constructor fixes the arity at seven, and
 * evaluateArgs reads the current "this" value from the environment and spreads the seven children
 * of the argument expression into one call to the subclass's invoke.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
     *  An abstract superclass for types of functions which take 7
     *  parameters.
     */
public abstract class SevenArgFunction extends FixedArityFunction {
   public SevenArgFunction(boolean pure) {
      super(7, pure);
   }

   /**
    *  Calls invoke normally.
    */
   @Override
   public Expression evaluateArgs(Environment env, Expression expr)
   throws EvaluationException {
      Expression thisObj =  env.getSymbolDefinition("this", false).getValue();

      // Child i of expr becomes argi, so the argument order is kept.
      return invoke(env, thisObj, expr.getChild(0), expr.getChild(1), expr.getChild(2),
            expr.getChild(3), expr.getChild(4), expr.getChild(5),
            expr.getChild(6));
   }

   protected abstract Expression invoke(Environment env, Expression thisObj,
         Expression arg0, Expression arg1, Expression arg2, Expression arg3,
         Expression arg4, Expression arg5, Expression arg6) throws EvaluationException;
}
