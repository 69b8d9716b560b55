package calrira.io;

import calrira.expr.ExpressionFactory;
import calrira.expr.ArgumentException;
import calrira.expr.EvaluationException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.FunctionException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns java.io.File objects into file expressions, but only after a read check on the file's URL.
 */
public class FileToFileExpressionFactory implements ExpressionFactory {
   public final static FileToFileExpressionFactory INSTANCE = new FileToFileExpressionFactory();

   private FileToFileExpressionFactory() {
   }

   public calrira.java.FileExpression createExpression(File obj, Environment env)
                                 throws EvaluationException {
      try {
         String urlStr = FileUtils.toUrlString(obj);
         URL u = new URL(urlStr);

         // Checks security, and throws FunctionException if not allowed
         env.getSecurityHelper().checkRead(u);

      } catch (FunctionException e) {
         // The security helper's exception is replaced with a fixed message and no expression.
         throw new FunctionException(
             "SecurityException:  Not allowed to read filesystem.", null);
      } catch (MalformedURLException e) {
         throw new ArgumentException(
                 "FileToFileExpressionFactory: Malformed URL: "
                 + obj.toString(), null);
      }

      return new calrira.java.FileExpression(obj);
   }

   /**
    * Create a file expression from a java File object.
    *
    * @param obj the File object to convert to a file expression
    * @param env the current Environment
    * @return the factoried file expression
    */
   @Override
   public Expression makeExpression(Object obj, Environment env)
                 throws EvaluationException {
      // obj must be a File; any other type throws ClassCastException.
      return createExpression((File) obj, env);
   }
}
