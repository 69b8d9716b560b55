/*
 * Defines the checkpoints of an environment's policy as one no-op method per kind of outside
 * effect, so this base class permits everything and a stricter policy overrides only the checks it
 * wants to refuse. Callers run the check first and carry on only if it returns; a thrown
 * FunctionException is how any check says no, and the class keeps no state between calls.
 */
package calrira.security;

import java.io.File;
import java.net.URL;

import calrira.context.Context;
import calrira.expr.FunctionException;

/**
 * The security policy of an Environment: built-ins and the parser ask it before they touch
 * anything outside the calculation itself. Each check returns when the operation is allowed and
 * throws FunctionException when it is refused. This class is the ordinary policy, which allows
 * everything; SandboxSecurityHelper is the restrictive one, and a program that embeds the
 * interpreter may subclass either.
 */
public class SecurityHelper {
    /**
     * Public and empty so an embedding program can extend this policy directly or override single
     * checks.
     */
    public SecurityHelper() {
    }

    /**
     * Before a change to state that the whole environment shares: the precision, the formatter's
     * options, symbolic mode, the default time zone, interval collapsing, the seed of the shared
     * random numbers.
     */
    public void checkSecurity() throws FunctionException {
    }

    /** Before the environment's stored transformation rules are applied. */
    public void checkAccess() throws FunctionException {
    }

    /** Before text is parsed into an expression that is handed back unevaluated. */
    public void checkParse() throws FunctionException {
    }

    /** Before a function definition is registered in the environment's function table. */
    public void checkDefineFunction() throws FunctionException {
    }

    /** Before anything is sent to a printer. */
    public void checkPrint() throws FunctionException {
    }

    /** Before url is read or opened, on the file system, the network or in a browser. */
    public void checkRead(URL url) throws FunctionException {
    }

    /** Before file is created or written. */
    public void checkWrite(File file) throws FunctionException {
    }

    /** Before an object of the class named className is constructed by name. */
    public void checkConstructor(String className) throws FunctionException {
    }

    /**
     * Before a function is invoked. context is where the call runs, null for a plain call;
     * target is the object it is called on, null when there is none.
     */
    public void checkCall(Context context, Object target) throws FunctionException {
    }
}
