/*
 * Turns java.io.File objects into script string values holding their file URL, after the
 * environment's read check. create casts its argument to File and delegates to toUrl, and one
 * shared instance is all the listing functions use.
 */
package calrira.io;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.expr.ArgumentException;
import calrira.expr.ObjectExpressionFactory;
import calrira.expr.StringValue;
import calrira.expr.StringValue2;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileToUrlFactory implements ObjectExpressionFactory {
	public static final FileToUrlFactory instance = new FileToUrlFactory();

	private FileToUrlFactory() {}

	public StringValue toUrl(File file, Environment env) throws EvaluationException {
		try {
				String url = FileUtils.toUrlString(file);
				URL u = new URL(url);

				env.getSecurityHelper().checkRead(u);
				return new StringValue2(url);
		}
		catch (FunctionException fe) {
			// Any FunctionException from the read check is replaced by a fixed security message,
			// so the original cause does not reach the caller.
			throw new FunctionException("SecurityException:  Not allowed to read filesystem.", null);
		}
		catch (MalformedURLException murle) {
			throw new ArgumentException("FileToURLExpressionFactory: Malformed URL: " + file.toString(), null);
		}
	}
	@Override
	public Expression create(Object o, Environment env) throws EvaluationException {
		return toUrl((File) o, env);
	}
}
