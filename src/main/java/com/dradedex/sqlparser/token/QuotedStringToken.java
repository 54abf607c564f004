/*
 * Holds a quoted string's value; toString returns the raw token text when one was set, otherwise
 * re-wraps the value in single quotes.
 */
package com.dradedex.sqlparser.token;

public class QuotedStringToken implements Token {

    private final String value;
    private String rawToken;

    public QuotedStringToken(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getRawToken() {
        return rawToken;
    }

    public void setRawToken(String rawToken) {
        this.rawToken = rawToken;
    }

    @Override
    public String toString() {
        return (rawToken == null) ? "'" + value + "'" : rawToken;
    }
}
