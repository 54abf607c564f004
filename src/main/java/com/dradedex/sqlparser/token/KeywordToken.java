package com.dradedex.sqlparser.token;

/**
 * A bare word, number or symbol, kept as written.
 */
public class KeywordToken implements Token {

    private final String value;

    public KeywordToken(String value) {
        this.value = value;
    }

    /**
     * Compares the text ignoring case; a null keyword never matches.
     */
    public boolean matches(String keyword) {
        return value.equalsIgnoreCase(keyword);
    }

    @Override
    public String toString() {
        return value;
    }
}
