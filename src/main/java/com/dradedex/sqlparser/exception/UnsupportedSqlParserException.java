package com.dradedex.sqlparser.exception;

/**
 * Raised for a form of a statement that the readers do not support.
 */
public class UnsupportedSqlParserException extends SqlParserException {

    public UnsupportedSqlParserException(String message) {
        super(message);
    }
}
