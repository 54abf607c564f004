package com.dradedex.sqlparser.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.change.Change;

public final class ParserUtils {

    private ParserUtils() {
    }

    /**
     * Both patterns below are built from this list once, at class load, so later edits to its
     * elements do not change them.
     */
    public static List<String> UNSUPPORTED_TYPES = Arrays.asList("trigger", "type", "typebody", "procedure", "function", "view", "package", "packagebody");

    /**
     * Matches create/alter (optionally "or replace") statements for any of the unsupported types.
     */
    private static final Pattern UNSUPPORTED_STATEMENT_PATTERN = Pattern.compile("(?:create|alter)\\s+(?:or\\s+replace\\s+)?(?:" + String.join("|", UNSUPPORTED_TYPES)+")", Pattern.CASE_INSENSITIVE);

    /**
     * Matches change class names of the form create/alter + unsupported type + "change".
     */
    private static final Pattern UNSUPPORTED_CLASSES_NAME_PATTERN = Pattern.compile("(?:create|alter)(?:" + String.join("|", UNSUPPORTED_TYPES)+")change", Pattern.CASE_INSENSITIVE);

    /**
     * A null object always gives false; otherwise the type list must be non-null.
     */
    public static boolean isInstanceOfAny(Object o, List<Class> typeToCheck) {
        if (o != null) {
            for (Class clz: typeToCheck) {
                if (clz.isInstance(o)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null string or list gives false; an empty entry in the list matches any non-null string.
     */
    public static boolean containsIgnorecaseAnyOf(String str, List<String> strListToCheck) {
        if (str != null && strListToCheck != null) {
            for (String strToCheck: strListToCheck) {
                //
                // If this shows up as needing to be optimized, we can use
                // the pattern class with the CASE_INSENSITVE flag.
                //
                if (str.toLowerCase().contains(strToCheck.toLowerCase())) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     *  Check to see if a given sql statement is unsupported.  An unsupported
     *  statement could be detected in one of two ways:
     *  1) The sql is directly analyzed to see if it matches a regex pattern
     *  2) The classes name is checked against a regex pattern
     *
     *  @param sql Sql statement that may be unsupported
     *  @param changes List of Change's resulting from a statement
     * @return returns true if the sql statement is unsupported
     */
    public static boolean isUnSupported(String sql, List<Change> changes) { 
        // find() matches anywhere, so the keyword need not start the statement; sql must be
        // non-null.
        Matcher eval = UNSUPPORTED_STATEMENT_PATTERN.matcher(sql);
        boolean unsupported = eval.find(); 
        if (unsupported) {
           return true; 
        }

        // The changes list must be non-null; when empty, only the sql check applies. The
        // class-name check uses the fully qualified name.
        for (Change change : changes) {
            String className = change.getClass().getName();
            eval = UNSUPPORTED_CLASSES_NAME_PATTERN.matcher(className);
            unsupported = eval.find(); 
            if (unsupported) {
               return true;
            }
        }

        return false;
    }

    public static String removeDelimitersFromEnd(String sql){

        sql = sql.trim();
        // Loops because delimiters may be mixed and separated by whitespace; each pass strips
        // trailing runs, then trims. E.g. "SELECT 1;\nGO" loses GO on the first pass and ";" on
        // the second, giving "SELECT 1".
        while (sql.endsWith(";") || sql.matches("(?si).*\\bgo") || sql.endsWith("/")) {
            // Remove all trailing delimiters, which may be mixed (GO, ; and /).
            // replace all the cases of ';' at the end of the statement
            sql = sql.replaceAll(";+$", "");
            // replace all the cases of '/' at the end of the statement
            sql = sql.replaceAll("/+$", "");
            // replace 'go' (case-insensitive) at the end of the statement when it is a whole word,
            // so that a name such as cargo keeps its ending
            sql = sql.replaceAll("(?si)\\b(go)+$", "");  // 's' flag makes . match newlines
            
            sql = sql.trim();
         }
        
        return sql;
    }
}
