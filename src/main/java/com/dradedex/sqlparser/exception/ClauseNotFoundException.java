package com.dradedex.sqlparser.exception;

/**
 * Raised when a statement has no clause after the keyword asked for.
 */
public class ClauseNotFoundException extends SqlParserException {

    public ClauseNotFoundException(String message) {
        super(message);
    }
}
