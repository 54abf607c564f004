package com.dradedex.sqlparser;

/**
 * Keywords that may each start the clause looked for, tried in order.
 */
public class KeywordOptions {

    private final String[] options;

    public KeywordOptions(String... options) {
        this.options = options;
    }

    public String[] getOptions() {
        return options;
    }
}
