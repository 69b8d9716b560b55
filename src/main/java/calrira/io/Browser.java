package calrira.io;

import calrira.expr.Environment;
import calrira.expr.FunctionException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/** Opens a URL either through an installed handler or, if none is set,
 * through java.awt.Desktop when it is supported. */
public class Browser {

	private static final Browser instance = new Browser();

	private BrowserHandler handler = null;
	private boolean desktopSupported = false;
	private Class desktopClass = null;


	/**
	 * Desktop is reached only through reflection. Catching Throwable means a missing class, or an
	 * error from isDesktopSupported, just leaves desktopSupported false.
	 */
	private Browser() {
		// Look up java.awt.Desktop by reflection and check whether it
		// is supported.
		desktopSupported = false;
		try {
			desktopClass = Class.forName("java.awt.Desktop");
			
			Method method = desktopClass.getMethod("isDesktopSupported", (Class[])null);
			if (method.invoke((Object[])null, (Object[])null).equals(Boolean.TRUE))
				desktopSupported = true;
		}
		catch (Throwable t) {
			// Desktop not available.
		}
	}

	public static boolean isAvailable() {
		// An installed handler takes precedence over Desktop.
		if ((instance.handler != null) || (instance.desktopSupported))
			return true;
		else
			return false;
	}

	/**
	 * Passing null removes the handler and returns to the Desktop path.
	 */
	public static void setHandler(BrowserHandler h) {
		instance.handler = h;
	}

	/** This is the method which should be called to browse something.
		Can be called for any string in urlOrFile.  Relative strings are
		resolved against the current directory as a file: URL. */
	public static void browse(String urlOrFile,
							  Environment env,
							  boolean bypassSecurity)
		throws FunctionException {

		if (instance.handler != null) {
			// The handler receives bypassSecurity and does its own checking.
			instance.handler.browse(urlOrFile, env, bypassSecurity);
		}
		else if (instance.desktopSupported) {
			if (instance.desktopClass != null) {
				Class urlClass = URL.class;
				URL u = null;
				try {
					// Relative strings resolve against the working directory. With user.dir set to
					// /work, "docs/a.html" becomes file:/work/docs/a.html, while an absolute URL
					// ignores the base.
					URL base = new File(System.getProperty("user.dir")).toURI().toURL();

					u = new URL(base, urlOrFile.replace(" ", "%20"));

					// Checked before anything is opened unless the caller bypasses security.
					if (!bypassSecurity)
						env.getSecurityHelper().checkRead(u);
				}
				catch (MalformedURLException murle) {
					if (env != null) {
						env.outputln("Could not open " + urlOrFile + ":\n  " + murle);
						return;
					}
				}

				try {
					// Equivalent to:
					//    Desktop.getDesktop().browse(u.toURI())
					// invoked via reflection.
					Class[] argTypes = new Class[0];
					Object[] params = new Object[0];

					Object uri = urlClass.getMethod("toURI", argTypes).invoke(u, params);

					Class[] argTypes2 = new Class[1];
					Object[] params2 = new Object[1];

					Class uriClass = Class.forName("java.net.URI");

					Object desktop = instance.desktopClass.getMethod("getDesktop", (Class[]) null).
						invoke( (Object[])null, (Object[])null);

					argTypes2[0] = uriClass;
					params2[0] = uri;

					// Call "browse" on the Desktop object, passing the URI object as
					// parameter.
					instance.desktopClass.getMethod("browse", argTypes2).invoke(
						desktop, params2);
				}
				catch (InvocationTargetException e) {
					// Errors from toURI or Desktop.browse arrive wrapped, so the wrapped cause is
					// printed too. Failures here are printed, never thrown.
					System.err.println("Error in opening URL: " + e);
					System.err.println("Original cause: " + e.getTargetException());
				}
				catch (java.lang.Exception e) {
					System.err.println("Error in opening URL: " + e);
				}
			}
		}
	}
}
