/*
 * Lets a script create a Writer with "new Writer(...)". construct handles only that type name and
 * returns null for any other. constructWriter reads up to four arguments in order (target,
 * encoding, append flag, buffer size) and returns a WriterExpression as soon as the argument count
 * is reached. Argument errors surface as ArgumentException and open failures as StreamException.
 */
package calrira.io;

import calrira.builtin.BuiltinFunctions;
import calrira.errors.NotIntegerException;
import calrira.expr.ArgumentException;
import calrira.expr.BooleanExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.NullExpression;
import calrira.expr.StringValue;
import calrira.objects.SymbolDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * This class supports the java-like construct in a Calrira program:
 * "new Type(arguments...)" for the I/O types handled here ("Writer").
 */

public class IOObjectSource implements SymbolDefinition {
   /**
    * Single shared instance; the private constructor keeps others from being made.
    */
   public final static IOObjectSource INSTANCE = new IOObjectSource();

   private IOObjectSource() {
   }



   @Override
   public String getName() {
      return "IOObjectSource";
   }


   @Override
   public Expression construct(String name, ListExpression args, Environment env)
     throws EvaluationException {

      if (name.equals("Writer"))
         return constructWriter(args, env);

      return null;
   }


   private WriterExpression constructWriter(ListExpression args, Environment env)
     throws ArgumentException, StreamException, FunctionException {

      int numArgs = args.getChildCount();

      if (numArgs < 1)
         throw new ArgumentException("Constructor for new Writer requires at least one filename argument.", args);

      String filename = null;
      Writer writer = null;
      OutputStream ostream = null;
      String encoding = null;
      int bufferSize = 0;
      boolean append = false;

      try {
         Expression arg1 = args.getChild(0);
         // The first argument selects one target: a filename string, a wrapped Writer or a wrapped
         // OutputStream. A wrapped object of another class leaves all three null, and with one or
         // two arguments that ends in the final "Invalid arguments" error.
         if (arg1 instanceof StringValue) {
            filename = ((StringValue) arg1).getString();
         } else if (arg1 instanceof calrira.java.JavaObjectValue) {
            Object obj1 = ((calrira.java.JavaObjectValue)arg1).getObject();
            if (obj1 instanceof Writer)
               writer = (Writer) obj1;
            else if (obj1 instanceof OutputStream)
               ostream = (OutputStream) obj1;
         }
         else {
            throw new ArgumentException("Argument 1 for new Writer must be a filename, OutputStream, or Writer.  Argument was "
              + env.format(arg1), arg1);
         }

         if (numArgs == 1) {
            if (filename != null)
               return new WriterExpression(filename, env);
            else if (writer != null)
               return new WriterExpression(writer, env);
            else if (ostream != null)
              return new WriterExpression(ostream, env);
         }
         if (numArgs >= 2) {
            Expression arg2 = args.getChild(1);
            // An undef second argument leaves the encoding null, and null is what is passed on as
            // the encoding.
            if (arg2 instanceof StringValue) {
               encoding = ((StringValue) arg2).getString();
            } else
            if (arg2 != NullExpression.UNDEF) {
               throw new ArgumentException("Argument 2 for new Writer must be a string indicating an encoding or undef.  Argument was "
                  + env.format(arg2), arg2);
             }

            // A wrapped Writer accepts no further arguments; the second one is still type-checked
            // before that error is raised.
            if ((numArgs == 2) && (filename != null))
               return new WriterExpression(filename, encoding, env);
             else if ((numArgs == 2) && (ostream != null))
               return new WriterExpression(ostream, encoding, env);
            else if ((numArgs >= 2) && (writer != null))
               throw new ArgumentException("When passing a java.io.Writer to new Writer, only one argument is allowed.", arg2);
         }


         // Example: new Writer("out.txt", undef, true) has three arguments, so encoding stays
         // null, append becomes true, and the filename form with the append flag is returned.
         if (numArgs >= 3) {
            Expression appendExpr = args.getChild(2);
            if (appendExpr instanceof BooleanExpression) {
               append = ((BooleanExpression)appendExpr).getBoolean();
            } else {
               throw new ArgumentException("Argument 3 for new Writer must be a boolean value (true=append).  Argument was "
                  + env.format(appendExpr), appendExpr);
            }

            // For an OutputStream target, the append flag (and at four arguments the buffer size)
            // is checked, but only the encoding is passed on.
            if ((numArgs == 3) && (ostream != null))
               return new WriterExpression(ostream, encoding, env);
            else if (numArgs == 3)
               return new WriterExpression(filename, encoding, append, env);
         }

         if (numArgs >= 4) {
            Expression bufferSizeExpr = args.getChild(3);
            try {
               // BuiltinFunctions.toInt signals a non-integer with NotIntegerException, which is
               // reported as an ArgumentException naming this argument.
               bufferSize = BuiltinFunctions.toInt(bufferSizeExpr);
            } catch (NotIntegerException ne) {
               throw new ArgumentException("Argument 4 for new Writer must be an integer buffer size.  Argument was "
                  + env.format(bufferSizeExpr), bufferSizeExpr);
            }

            if ((numArgs == 4) && (ostream != null))
               return new WriterExpression(ostream, encoding, env);
            else if (numArgs == 4)
               return new WriterExpression(filename, encoding, append, bufferSize, env);
         }

         // Reached with five or more arguments, or when the first argument matched no target and
         // there were one or two arguments.
         throw new ArgumentException("Invalid arguments to new Writer: " + env.format(args), args);

      } catch (IOException e) {
          throw new StreamException("Error when opening " + filename + " for writing:\n  " + e, args);
      } catch (InvalidChildException e2) {
         // This will never happen because the ListExpression is checking bounds.
         env.outputln("IOObjectSource.constructWriter:  Unexpected InvalidChildException:\n  "
                      + e2);
      }

      // Reached only after the InvalidChildException branch has printed its message; callers then
      // get null.
      return null;
   }

}
