package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.BasicListExpression;
import calrira.expr.CollectedEnumeration;
import calrira.expr.ConstraintException;
import calrira.expr.ContextFrame;
import calrira.expr.EvaluationException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.ReturnException;
import calrira.context.Context;
import calrira.context.LookupException;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
*  A FunctionManager which keeps a stack of function scopes and a
*  stack of contexts.
*/

public class BasicFunctionManager implements FunctionManager {
   private final static boolean DEBUG = false;

   /**
    *  A stack of function entries (FunctionLibrary).  Entries may be
    *  null.  These are searched from the top of the stack down.
    */
   private Stack scopes;

   /**
    *  The current environment "frame number".
    */
   private int currentFrame;

   /**
    *  Pointer to current bottom of environment stack.
    */
   private int depth;

   /**
    *  A stack to keep track of nested stack frames.  The array indexes
    *  give the current depth of the stack, the values are frame
    *  numbers.  When the nested value decreases, the frame number
    *  set by a lower level on the stack is restored.
    */
   private int[] frameMarks;

   private Stack contextStack;

   /**
    *  Create a new BasicFunctionManager.
    */
   public BasicFunctionManager() {
      scopes = new Stack();

      // Starts with 16 entries and doubles in growFrameMarks once depth reaches the length.
      frameMarks = new int[16];
      frameMarks[0] = 0;
      currentFrame = 0;

      depth = 0;

      contextStack = new Stack();
      // The bottom entry is always null, so peekContext with no real context pushed returns null
      // instead of throwing, as long as pushes and pops stay balanced.
      pushContext(null);
   }


   /**
    *  Finds any function named name which matches the arguments to
    *  the arguments in argExpr
    *
    *  Returns null if there is no such function.
    */
   private FunctionObject findMatchingFunction(String name, ListExpression argExpr, Environment env)
   throws LookupException {
      FunctionLibrary lib;
      FunctionObject ret = null;
      FunctionObject func;
      int numArgs = argExpr.size();

      // The search runs from the top of the stack down, so an exact-arity match in the innermost
      // scope wins. With no exact match, ret is overwritten on each hit, leaving the outermost
      // inexact candidate.
      for (int i = scopes.size() - 1; i >= 0; --i) {
         lib = (FunctionLibrary) scopes.elementAt(i);

         if (lib == null) {
            continue;
         }

         func = lib.getFunctionForArgs(name, argExpr, env);

         if (func != null) {
            if (numArgs == func.getArity()) {
               return func;
            } else {
               ret = func;
            }
         }
      }

      // We haven't found any exact matches, but return something we have found
      // by any chance.
      return ret;
   }

   /**
    *  Return the actual function definition of the fully-specified function
    *  name.
    */
   @Override
   public FunctionObject lookupFunction(String name, int numArgs, Environment env)
   throws FunctionNotFoundException {
      FunctionLibrary lib;
      FunctionObject ret = null;
      FunctionObject func;

      // Same order as findMatchingFunction: the innermost exact match wins, otherwise the
      // outermost inexact candidate is returned.
      for (int i = scopes.size() - 1; i >= 0; --i) {
         lib = (FunctionLibrary) scopes.elementAt(i);

         if (lib == null) {
            continue;
         }

         func = lib.getFunction(name, numArgs, env);

         if (func != null) {
            if (numArgs == func.getArity()) {
               return func;
            } else {
               ret = func;
            }
         }
      }

      // We haven't found any exact matches, but return something we have found
      // by any chance; finding nothing sends callFunction on to the lookup by values.
      if (ret == null)
         throw new FunctionNotFoundException(name, numArgs);
      return ret;
   }

   /**
    *  Push a new function scope
    *  @param lib The new function scope to be inserted.
    *  @param contextFrame If true, the new depth becomes the current
    *         frame number.
    */
   @Override
   public void pushScope(FunctionLibrary lib, boolean contextFrame) {
      // depth counts pushed scopes. frameMarks[depth] records the frame number active at that
      // level so popScope can restore it.
      ++depth;

      if (contextFrame) {
         // Without contextFrame the new level inherits the enclosing frame number.
         currentFrame = depth;
      }

      synchronized (frameMarks) {
         // At depth 16 with a 16-entry array, the array doubles to 32 before the write.
         if (depth >= frameMarks.length) {
            growFrameMarks();
         }

         frameMarks[depth] = currentFrame;
      }

      scopes.push(lib);
   }


   /**
    *  Pop the last function scope.
    */
   @Override
   public void popScope() {
      // Popping an empty stack only prints a message; depth and currentFrame stay unchanged.
      if (scopes.size() == 0) {
         System.out.println("BasicFunctionManager: attempted to pop empty stack");
         return;
      }

      --depth;

      scopes.pop();

      // Restores the mark for the level now on top. For example, pushing with contextFrame at
      // depth 3 and then popping returns to frameMarks[2].
      currentFrame = frameMarks[depth];
   }


   /**
    *  A convenience method for calling user-defined as well as builtin functions
    *  in Calrira.  Tries to determine how to construct an argument list based on how
    *  the function was defined.
    *
    *  @param extendScope Passed on to invokeFunction as its extendScope flag.
    *
    *  @throws NoMatchingFunctionException if it fails to find a function with this
    *          name.
    */
   @Override
   public Expression callFunction(String name, Environment env, ListExpression argList,
         Context context, boolean extendScope, FunctionResolver resolver) throws EvaluationException {
      FunctionObject func = null;
      int numArgs = 0;

      // A null argList counts as zero arguments.
      if (argList != null) {
         numArgs = argList.size();
      }

      try {
         // Try to find a function in the passed context
         if (context == null) {
            // The top of the context stack is used when none is given. That may still be null
            // because of the bottom entry.
            context = peekContext();
         }

         if (context != null) {
            FunctionLibrary lib = context.getFunctionLibrary(env);

            if (lib != null) {
               func = lib.getFunction(name, numArgs, env);

               if (func != null) {
                  // Context-library functions run with that context pushed, and resolver is not
                  // notified.
                  return invokeFunction(func, env, argList, true, context, extendScope);
               }
            }
         }

         // Try to find a function in the global function environment
         func = this.lookupFunction(name, numArgs, env);

         if (func != null) {
            if (resolver != null) {
               resolver.resolved(func);
            }

            // Global functions run with no context; resolver is told which function was chosen.
            return invokeFunction(func, env, argList, true, null, extendScope);
         }
      } catch (FunctionNotFoundException fnfe) {
         // We couldn't find a function by the exact correct name
         // attempt to find a suitable one...
         // Evaluate each of the arguments before feeding them
         // to the function call.
         ListExpression evaledArgList = new BasicListExpression(numArgs);

         for (int i = 0; i < numArgs; ++i) {
            evaledArgList.set(i, argList.getChild(i).evaluate(env), env);
         }

         if (context == null) {
            context = peekContext();
         }

         if (context != null) {
            FunctionLibrary lib = context.getFunctionLibrary(env);

            if (lib != null) {
               func = lib.getFunctionForArgs(name, evaledArgList, env);

               if (func != null) {
                  if (resolver != null) {
                     // resolver gets null when the function was chosen by argument values rather
                     // than by name and count.
                     resolver.resolved(null);
                  }

                  return invokeFunction(func, env, evaledArgList, false, context, extendScope);
               }
            }
         }

         func = findMatchingFunction(name, evaledArgList, env);

         if (func != null) {
            if (resolver != null) {
               resolver.resolved(null);
            }

            return invokeFunction(func, env, evaledArgList, false, null, extendScope);
         }
      }

      // Reached when neither the lookup by count nor the lookup by values found a function.
      throw new NoMatchingFunctionException(name,
         "No function named '" + name + "' that matches argument list.", null);
   }

   /**
    *  Invoke a FunctionObject with a given Expression tree as its argument.
    */
   @Override
   public Expression invokeFunction(FunctionObject func, Environment env,
         Expression arg, boolean evaluateArgs,
         Context context, boolean extendScope)
   throws EvaluationException {

      // The security check runs before any argument is evaluated or bound.
      env.getSecurityHelper().checkCall(context, null);

      ListExpression argList;
      boolean isScalar = false;
      Expression argEl;
      Expression defaultValue;
      int numArgs;

      // Non-eager functions always receive unevaluated argument expressions: evaluateArgs is
      // forced false, whatever the caller passed.
      if (!func.isEager()) {
         evaluateArgs = false;
      }

      if (arg == null) {
         numArgs = 0;
      } else if (arg instanceof ListExpression) {
         numArgs = ((ListExpression) arg).size();
      } else {
         // A single non-list argument is treated as a one-element list.
         isScalar = true;
         numArgs = 1;
      }

      int arity = func.getArity();

      boolean variadic  = func.isVariadic();

      ContextFrame frame = null;

      // Named bindings exist only for variadic functions with at least one parameter; otherwise
      // frame stays null and null is what gets added as the context frame.
      if ((arity > 0) && variadic) {
         frame = new ContextFrame();
      }

      String currentSymName = null;
      Expression currentValue = null;
      int i = 0;

      if (!evaluateArgs) {
         if (isScalar) {
            argList = new BasicListExpression(1);
            ((BasicListExpression) argList).add(arg);
         } else {
            argList = (ListExpression) arg;
         }
      } else {
         // Evaluated values go into a new list sized to arity. Unevaluated ones are written into
         // the passed list itself, or into a one-element list for a scalar.
         argList = new BasicListExpression(arity);
      }


      try {
         // Only the first arity arguments are read; any extra arguments are not bound.
         for (i = 0; i < arity; ++i) {
            ValueChecks param = func.getParam(i);

            if (i < numArgs) {
               if (isScalar) {
                  argEl = arg;
               } else {
                  argEl = arg.getChild(i);
               }
            } else {
               // Missing trailing arguments take the parameter's default. For example, arity 3
               // called with 1 argument uses the defaults of parameters 2 and 3.
               defaultValue = param.getDefault();

               if (defaultValue == null) {
                  throw new ArgumentMismatchException("Argument mismatch--argument number " + (i + 1) + " (" + param.getName() + ") was passed no value and has no default value.",
                     arg);
               } else {
                  argEl = defaultValue;
               }
            }

            if (evaluateArgs) {
               currentValue = argEl.evaluate(env);
            } else {
               currentValue = argEl;
            }

            argList.set(i, currentValue, env);

            // Bind the named arguments in the frame.
            if (variadic) {
               currentSymName = param.getName();

               if (currentSymName != null) {
                  Vector constraints = param.getConstraints();

                  if (constraints == null) {
                     frame.bind(currentSymName, currentValue, env);
                  } else {
                     frame.bind(currentSymName,
                        env.getConstraintFactory().createConstraint(constraints),
                        currentValue, env);
                  }
               }
            }
         }
      } catch (InvalidChildException ice) {
         // A child that cannot be fetched is reported as an argument mismatch.
         throw new ArgumentMismatchException("Unexpectedly short arguments mismatch",
            arg);
      } catch (ConstraintException ce) {
         throw new ArgumentException("Invalid argument " + env.format(currentValue) +
            " passed as argument number " + (i + 1) +
            " (" + currentSymName + "):\n  " + ce, currentValue);
      }

      // Non-eager functions never extend the scope.
      if (!func.isEager()) {
         extendScope = false;
      }

      ContextFrame contextFrame = null;

      if (context != null) {
         pushContext(context);

         contextFrame = context.getFrame(env);

         // A context frame, if any, is added first and carries extendScope; the argument frame
         // goes on top of it without extending.
         if (contextFrame != null) {
            env.addContextFrame(contextFrame, extendScope);
            env.addContextFrame(frame, false);
         } else {
            env.addContextFrame(frame, extendScope);
         }

         // The context's function library becomes the innermost scope, and extendScope decides
         // whether it starts a new frame.
         this.pushScope(context.getFunctionLibrary(env), extendScope);
      } else {
         env.addContextFrame(frame, extendScope);
      }

      try {
         return func.execute(env, argList);
      } catch (ReturnException re) {
         // A ReturnException carries the function's return value and counts as a normal return.
         return re.getValue();
      } finally {
         // Teardown mirrors the setup in reverse: the argument frame always comes off, the context
         // frame only if one was added, then the scope and the context are popped.
         env.removeContextFrame();

         if (context != null) {
            if (contextFrame != null) {
               env.removeContextFrame();
            }

            this.popScope();
            this.popContext();
         }
      }
   }


   /**
    *  Returns the function scope with the passed name, or null if
    *  no such scope is defined.
    */
   @Override
   public FunctionLibrary findScopeByName(String name) {
      FunctionLibrary lib;

      // If the stack shrinks during the loop, elementAt throws and that index is skipped.
      for (int i = scopes.size() - 1; i >= 0; --i) {
         try {
            lib = (FunctionLibrary) scopes.elementAt(i);

            if (lib == null) {
               continue;
            }

            if (lib.getName().equals(name)) {
               return lib;
            }
         } catch (ArrayIndexOutOfBoundsException aioobe) {
            ;
         }
      }

      return null;
   }


   private synchronized void growFrameMarks() {
      int oldLen = frameMarks.length;

      int[] newArray = new int[oldLen * 2];
      System.arraycopy(frameMarks, 0, newArray, 0, oldLen);
      frameMarks = newArray;

      newArray = null;
   }


   @Override
   public Context peekContext() {
      return (Context) contextStack.peek();
   }

   @Override
   public void pushContext(Context c) {
      contextStack.push(c);
   }

   @Override
   public Context popContext() {
      return (Context) contextStack.pop();
   }

   /**
    *  Returns an Enumeration of all available functions, collected
    *  from every scope from the top of the stack down.
    */
   @Override
   public Enumeration getFunctionNames() {
      CollectedEnumeration ret = new CollectedEnumeration();


      synchronized (this.scopes) {
         // Top-down order, so names from inner scopes are enumerated first.
         for (int i = this.scopes.size() - 1; i >= 0; --i) {
            FunctionLibrary lib = (FunctionLibrary) this.scopes.elementAt(i);

            if (lib != null) {
               ret.add(lib.getFunctionNames());
            }
         }
      }

      return ret;
   }

}
