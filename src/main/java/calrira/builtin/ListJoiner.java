package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.Enumeration2;
import calrira.expr.EnumerableExpression;
import calrira.expr.EvaluationException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;

/**
     *  This class contains some useful functions for manipulating
     *  lists as strings.
     */
public class ListJoiner {

   /**
    * Set lazily on the first joinWithLineSeparator call; null means it has not been looked up yet.
    */
   private static String lineSeparator = null;

   /**
    *  Joins list source, intersperses it with separator, and joins it
    *  all into a string.
    *
    *  @throws ArgumentException if source is not a list
    *  @throws InvalidChildException if a child of source cannot be fetched
    *  @throws EvaluationException if there is some problem
    */
   public static String joinWithSeparator(Expression source, String separator,
         Environment env) throws ArgumentException, InvalidChildException, EvaluationException {
      StringBuffer result = new StringBuffer();
      if (source instanceof ListExpression) {
         ListExpression list = (ListExpression) source;

         int size = list.size();
         for (int i = 0; i < size; i++) {
            Expression obj = list.getChild(i);

            // The separator goes before every element but the first. An empty list gives "", and
            // three elements give two separators.
            if (i > 0) result.append(separator);

            result.append(env.format(obj));
         }

         return new String(result);
      } else if (source instanceof EnumerableExpression) {
         EnumerableExpression sourceEnum = (EnumerableExpression) source;
         Enumeration2 enumeration = sourceEnum.getEnumeration(env);

         try {
            Expression next;
            boolean first = true;

            // getNext returning null marks the end of the enumeration.
            while ((next = enumeration.getNext(env)) != null) {
               if (!first) {
                  result.append(separator);
               }

               first = false;

               result.append(env.format(next));
            }
         } finally {
            // The enumeration is disposed even when getNext or format throws.
            enumeration.dispose();
         }
         return new String(result);
      }

      throw new ArgumentException("Second argument to join must be a list.",
         source);
   }


   /**
    *  Joins list source, intersperses a line separator, and joins it
    *  all into a string.
    *
    *  @throws ArgumentException if source is not a list
    *  @throws InvalidChildException if a child of source cannot be fetched
    *  @throws EvaluationException if there is some problem
    */
   public static String joinWithLineSeparator(Expression source,
         Environment env) throws ArgumentException, InvalidChildException, EvaluationException {
      // This check is unsynchronized, so two threads may both run initLineSeparator; each one
      // stores the same value.
      if (lineSeparator == null) {
         initLineSeparator();
      }

      return joinWithSeparator(source, lineSeparator, env);
   }

   /**
    *  Makes sure lineSeparator is initialized.
    */
   private synchronized static void initLineSeparator() {
      try {
         lineSeparator = System.getProperty("line.separator");

         // Falls back to "\n" when the property is absent or a security manager refuses to read
         // it.
         if (lineSeparator == null) {
            lineSeparator = "\n";
         }
      } catch (SecurityException se) {
         lineSeparator = "\n";
      }
   }

}
