package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.SuggestionList;
import calrira.method.MethodManager;
import calrira.text.EditDistances;
import calrira.text.StringUtils;

import java.util.Enumeration;

/**
 * When something goes wrong with a function call, this produces a list of functions or methods that try
 * to suggest whatever the user probably meant to type. 
 */
public class FunctionSuggester {
    private static final SuggestionComparator comparator = new SuggestionComparator();
    
    /**
     * When something goes wrong with a function call, this produces a list of functions or methods that try
     * to suggest whatever the user probably meant to type.  This suggests functions and methods and returns 
     * a string describing its suggestions.
     * 
     * @param call the function call that contains the _function name_ that the user passed in.  THIS
     *        CONTAINS ONLY THE FUNCTION NAME AND IT DOES NOT HAVE ANY KNOWLEDGE OF METHODS AND WHAT THEY
     *        LOOK LIKE!
     * @param methodMan the method manager whose methods are also suggested, or null
     * @param environment the environment under which we're calculating results
     * @return a human-readable string describing the closest matches, or null if no close matches exist.
     */
    public static String describeSuggestions(FunctionCallExpression call, MethodManager methodMan, Environment environment) {
        // Function suggestions always come from the environment's function manager. Methods are
        // added only when a method manager is given.
        String functions = formatSuggestions(call, environment.getFunctionManager().getFunctionNames(), environment);
        String methods = null;
        
        if (methodMan != null) {
            try {
                // If the method table cannot be obtained, only function suggestions are reported.
                methods = formatSuggestions(call, methodMan.getFunctionTable(environment).getFunctionNames(), environment);
            } catch (EvaluationException e) {
                // No suggestions
            }
        }
        
        if (functions == null && methods == null)
            return null;
        
        StringBuffer resultString = new StringBuffer();
        // Methods are listed before functions, with one newline between the two sections when both
        // exist.
        if (methods != null) {
            resultString.append("  Methods:\n" + methods);
            if (functions != null)
                resultString.append("\n");
        }
        
        if (functions != null) {
            resultString.append("  Functions:\n" + functions);
        }
        
        return new String(resultString);
    }

    
    /**
     * Given an enumeration of function entries, produce a string with the closest suggestions from the enumeration.
     * 
     * @param call the function call that contains the _function name_ that the user passed in.  THIS
     *        CONTAINS ONLY THE FUNCTION NAME AND IT DOES NOT HAVE ANY KNOWLEDGE OF METHODS AND WHAT THEY
     *        LOOK LIKE!
     * @param enumeration the enumeration from which to give candidates
     * @param environment the environment under which we're calculating results
     * @return a string that describes all possible functions that might have matched the one the user
     *    originally typed.  This returns null if no suggestions should be made
     */
    private static String formatSuggestions(FunctionCallExpression call, Enumeration enumeration, Environment environment) {
        if (enumeration == null)
            return null;
        
        // Find the functions with the smallest edit distance with the name typed by the user.
        
        String name = call.getName().toLowerCase();
        // Both names are lowercased, so suggestions ignore case.
        int nameLength = StringUtils.length(name);
        SuggestionList suggestions = null;
        
		while ( enumeration.hasMoreElements() ) {
			FunctionEntry f = (FunctionEntry) enumeration.nextElement();
            String fName = f.getName().toLowerCase();
            int fNameLength = StringUtils.length(fName);

            // We'll require that if the edit distance between the
            // two is more than about 1 for every 3 letters, we won't suggest it.
            
            int maxLength = Math.max(nameLength, fNameLength);

            try {
                // Typed "sinn" against "sin" has maxLength 4 and a limit of 1.33; the distance is
                // 1, so it is suggested. A 9-letter name allows distance 3. The substring test
                // needs at least 3 typed letters so short input does not match many entries.
                if (fName.equals(name) ||            // any spelling is acceptable if identical names
                    (nameLength >= 3 && fName.indexOf(name) != -1) ||    // substring is okay
                    EditDistances.levenshtein(name, fName) <= maxLength / 3.0) {
                                                  // otherwise, edit distance must be small
                    // Store the candidate by inserting it using the comparator defined below.
                    if (suggestions == null)   // only create the list when needed.
                        suggestions = new SuggestionList(1, comparator, call);
                    try {
						// Insertion keeps the list ordered by the comparator below. An entry that
						// fails to insert is printed and skipped.
						suggestions.add(f, environment, /* test only */ true);
					} catch (EvaluationException e) {
						System.out.println("FunctionSuggester.suggestFunctions:  error inserting " + f + "\n   " + e);
					}
                }
            } catch (ArgumentException e) {
                // If there was, say, an argument count mismatch, don't suggest that item.
            }
        }
        
        // Null means no candidate passed any test, and describeSuggestions then omits this
        // section.
        if (suggestions == null)
            return null;
        
        int len = suggestions.size();
        StringBuffer sb = new StringBuffer();
        try {
            for (int i = 0; i < len; i++) {
                sb.append("   " + environment.format(suggestions.get(i)) + "\n");
            }
        } catch (InvalidChildException e) {
            environment.outputln("FunctionSuggester:  Unexpected InvalidChildException:\n   " + e);
        }
        
        return new String(sb);
    }
    
    private static class SuggestionComparator implements ComparisonFunction {

        /**
         * Compare two entries for inserting into a sorted suggestion list.
         * 
         * @param X an expression to compare, not null
         * @param Y an expression to compare, not null
         * @param env the environment
         * @param context the FunctionCallExpression holding the name the user typed
         * @return -1 if X sorts before Y, 1 if after, 0 if equal
         */
        @Override
        public int compare(Expression X, Expression Y, Environment env, Expression context) throws EvaluationException {
            // Context must be the FunctionCallExpression given to SuggestionList, and both entries must be
            // FunctionEntry instances, or these casts throw ClassCastException.
            FunctionCallExpression call = (FunctionCallExpression)context;
            String desiredNameString = call.getName().toLowerCase();
            
            String nameXString = ((FunctionEntry)X).getName().toLowerCase();
            String nameYString = ((FunctionEntry)Y).getName().toLowerCase();
            
            // Edit distances are recomputed on every comparison rather than cached.
            int editDistanceX = EditDistances.levenshtein(desiredNameString, nameXString);
            int editDistanceY = EditDistances.levenshtein(desiredNameString, nameYString);
            
            if (editDistanceX < editDistanceY)
                return -1;
            else if (editDistanceX > editDistanceY)
                return 1;
            
            // Break ties between edit distances by preferring functions that have the same
            // number of arguments as the one the user passed in.
            
            int argCount = call.getArgCount();
            // If the user passed 2 arguments, a 2-argument candidate (diff 0) sorts before a
            // 3-argument one (diff 1) at equal edit distance.
            int xArgDiff = Math.abs(((FunctionValue)X).getArity() - argCount);
            int yArgDiff = Math.abs(((FunctionValue)Y).getArity() - argCount);
            
            if (xArgDiff < yArgDiff)
                return -1;
            else if (xArgDiff > yArgDiff)
                return 1;
            else
                return 0;
        }
    }
}
