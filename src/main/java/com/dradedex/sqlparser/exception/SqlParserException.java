package com.dradedex.sqlparser.exception;

/**
 * Raised when a statement cannot be read into changes.
 */
public class SqlParserException extends Exception {

    public SqlParserException(String message) {
        super(message);
    }
}
