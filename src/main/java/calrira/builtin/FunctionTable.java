package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.ListExpression;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
*  A class which keeps a simple table of functions.
*/

public class FunctionTable implements FunctionCatalog {

   /**
    *  A table of functions.
    */
   private Hashtable functionsByName;

   private String name;

   private static final boolean ENABLE_DEBUG = false;

   /**
    *  Human-readable name of this set of functions.
    */
   @Override
   public String getName() { return name; }

   /**
    *  Set this to true to make redefining functions print a
    *  warning.
    */
   private boolean warnOnRedefine;


   public FunctionTable(String name) {
      this.name = name;
      warnOnRedefine = false;
      functionsByName = new Hashtable();
   }

   public FunctionTable(String name, boolean warnOnRedefine) {
      this(name);
      this.warnOnRedefine = warnOnRedefine;
   }

   public void setWarnOnRedefine(boolean f) {
      warnOnRedefine = f;
   }

   /**
    *  Add a function to the table.
    */
   @Override
   public void addFunction(String name, FunctionObject func) {
      // Each name maps to a Vector of overloads sorted by ascending arity, with at most one
      // overload per arity.
      Vector functions = (Vector) functionsByName.get(name);

      if (functions == null) {
         functions = new Vector(1);
         functions.addElement(func);
      } else {
         // Add func to the Vector in numerically increasing order
         // of the number of arguments it takes
         int len = functions.size();
         int numArgs = func.getArity();

         int j = 0;

         // Stops at the first overload whose arity is not less than the new one.
         while (j < len && numArgs > ((FunctionObject) functions.elementAt(j)).getArity()) {
            j++;
         }

         // An equal arity replaces the existing overload. With arities [1,3], adding 3 replaces
         // that entry, while adding 2 inserts it to give [1,2,3].
         if (j < len && numArgs == ((FunctionObject) functions.elementAt(j)).getArity()) {
            functions.setElementAt(func, j);

            if (warnOnRedefine) {
               System.err.println("Warning: redefining function " + name + " with " + numArgs + " arguments.");
            }
         } else {
            functions.insertElementAt(func, j);
         }
      }

      // Needed only for a new Vector; an existing one was changed in place.
      functionsByName.put(name, functions);
   }


   /**
    *  Return the definition of the given function name that accepts
    *  the number of arguments in argExpr.  Return null if there is no
    *  such function.
    */
   @Override
   public FunctionObject getFunctionForArgs(String name, ListExpression argExpr,
         Environment env) {
      return getFunction(name, argExpr.size(), env);
   }

   /**
    *  Returns a function taking exactly numArgs arguments, or one whose
    *  remaining parameters all have default values.  Returns null if
    *  there is no such function.
    */
   @Override
   public FunctionObject getFunction(String name, int numArgs,
         Environment env) {
      FunctionObject func;

      Vector functionsByNameVec = (Vector) functionsByName.get(name);

      if (functionsByNameVec == null) {
         return null;
      }

      int len = functionsByNameVec.size();
      int funcArgs;

      // Overloads are in ascending arity, so the first returned is the smallest exact or
      // default-fillable one. With arities 2 (no defaults) and 4 (last two defaulted), 2 arguments
      // pick 2 and 3 arguments pick 4.
      for (int i = 0; i < len; ++i) {
         func = (FunctionObject) functionsByNameVec.elementAt(i);

         funcArgs = func.getArity();

         if (funcArgs == numArgs) {
            // We found an exact match
            return func;
         } else if (funcArgs > numArgs) {
            // See if all of the remaining arguments have default values.
            boolean funcIsNeeded = true;

            // Every parameter from numArgs up needs a default; one missing rejects this overload.
            for (int j = numArgs; j < funcArgs; j++) {
               ValueChecks param = func.getParam(j);

               Expression defaultValue = param.getDefault();

               if (defaultValue == null) {
                  funcIsNeeded = false;
                  break;
               }
            }

            if (funcIsNeeded) {
               return func;
            }
         }

      }

      return null;
   }


   /**
    *  Return an Enumeration over all of the FunctionEntries in this
    *  FunctionCatalog.  The elements should all be of type
    *  calrira.builtin.FunctionEntry.
    */
   @Override
   public Enumeration getFunctionNames() {
      return new FunctionEnumeration();
   }


   /**
    *  Enumerates over every overload of every function name.
    */

   private class FunctionEnumeration implements Enumeration {
      /** The current Enumeration of names of the item. */
      private Enumeration nameEnumeration;

      /** The current item's name that we're enumerating the FunctionObjects of */
      private String curName;

      /** The current enumeration of FunctionObjects for a particular function */
      private Enumeration overloadEnumeration;

      /** The next function to return as an element -- the most recently
          advanced to one that we haven't returned yet.  null if there are
          no more functions to return. */
      private FunctionEntry nextFunction;


      public FunctionEnumeration() {
         nameEnumeration = functionsByName.keys();
         overloadEnumeration = null;

         // Priming nextFunction here lets hasMoreElements answer before the first nextElement.
         advance();
      }

      @Override
      public boolean hasMoreElements() {
         return nextFunction != null;
      }

      @Override
      public FunctionEntry nextElement() {
         if (nextFunction != null) {
            FunctionEntry ret = nextFunction;
            advance();
            return ret;
         }

         throw new NoSuchElementException();
      }

      private void advance() {
         if (overloadEnumeration != null) {
            if (overloadEnumeration.hasMoreElements()) {
               nextFunction = new FunctionEntry(curName,
                     (FunctionObject) overloadEnumeration.nextElement());

               return;
            } else {
               overloadEnumeration = null;
            }
         }

         // No more overloads for the current name, move on to the next name.
         if (nameEnumeration != null) {
            if (nameEnumeration.hasMoreElements()) {
               curName = (String) nameEnumeration.nextElement();
               // addFunction never stores an empty Vector, so the recursive call returns an entry
               // from this name.
               overloadEnumeration = ((Vector) functionsByName.get(curName)).elements();
               advance();
               return;
            } else {
               // Ending here leaves nextFunction null; nulling nameEnumeration makes further
               // advance calls no-ops.
               nextFunction = null;
               nameEnumeration = null;
            }
         }
      }
   }

}
