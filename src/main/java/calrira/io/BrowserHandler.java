/*
 * Lets a host program take over URL opening; Browser calls browse with the environment and a flag
 * that bypasses security.
 */
package calrira.io;

import calrira.expr.Environment;
import calrira.expr.FunctionException;

/**
 * Opens a URL for Browser in place of java.awt.Desktop, as a program that hosts the interpreter
 * may install with Browser.setHandler.
 */
public interface BrowserHandler {
    void browse(String urlOrFile, Environment env, boolean bypassSecurity) throws FunctionException;
}
