/*
 * Refuses, through one stateless instance, every check SecurityHelper offers except parsing and
 * plain calls: each overriding check builds its exception with refused and throws it, so the
 * operation never starts. checkCall is the one check that looks at its arguments, and it asks
 * isJava whether either the context or the target lies outside the language's own values.
 */
package calrira.security;

import java.io.File;
import java.net.URL;

import calrira.context.Context;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.java.JavaObjectValue;

/**
 * The restrictive policy that eval[] and the parsing of strings inside built-ins run under.
 * Ordinary calculation, function calls and parsing are allowed; reading or writing files and
 * URLs, printing, constructing classes by name, calling into Java objects, changing global
 * settings, using the stored transformation rules and defining functions are refused with a
 * FunctionException. It has no state, so the one INSTANCE serves every environment.
 */
public final class SandboxSecurityHelper extends SecurityHelper {
    /**
     * Shared by every caller; the private constructor below keeps it the only instance.
     */
    public static final SandboxSecurityHelper INSTANCE = new SandboxSecurityHelper();

    private SandboxSecurityHelper() {
    }

    /**
     * Builds the exception without throwing it; each check throws what it returns, with a message
     * naming the refused operation, such as the URL for checkRead.
     */
    private static FunctionException refused(String what) {
        return new FunctionException("SecurityException:  Not allowed in a sandbox: " + what + ".", null);
    }

    @Override
    public void checkSecurity() throws FunctionException {
        throw refused("changing a global setting");
    }

    @Override
    public void checkAccess() throws FunctionException {
        throw refused("applying the environment's transformation rules");
    }

    /** Allowed: a definition in the text is refused by checkDefineFunction as it is parsed. */
    @Override
    public void checkParse() throws FunctionException {
    }

    @Override
    public void checkDefineFunction() throws FunctionException {
        throw refused("defining a function");
    }

    @Override
    public void checkPrint() throws FunctionException {
        throw refused("printing");
    }

    @Override
    public void checkRead(URL url) throws FunctionException {
        throw refused("reading " + url);
    }

    @Override
    public void checkWrite(File file) throws FunctionException {
        throw refused("writing " + file);
    }

    @Override
    public void checkConstructor(String className) throws FunctionException {
        throw refused("constructing " + className);
    }

    /** Plain calls are allowed; a call on a Java object, or in one, is refused. */
    @Override
    public void checkCall(Context context, Object target) throws FunctionException {
        // A null context with a null target, the plain call, passes; a target that is a String,
        // say, is neither an Expression nor a Context and is refused.
        if (isJava(context) || isJava(target))
            throw refused("calling a method of a Java object");
    }

    /** True for a wrapped Java object, and for any object that is not a language value. */
    private static boolean isJava(Object o) {
        if (o == null)
            return false;
        // The JavaObjectValue test comes before the Expression and Context tests, so a wrapped
        // Java object is caught whatever else it implements.
        return o instanceof JavaObjectValue || !(o instanceof Expression || o instanceof Context);
    }
}
