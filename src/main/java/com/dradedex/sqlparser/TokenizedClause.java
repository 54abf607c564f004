package com.dradedex.sqlparser;

import com.dradedex.sqlparser.token.Token;

import liquibase.database.Database;

/**
 * The tokens that follow one keyword of a statement, up to the next keyword of its sequence. The
 * keyword itself is not among the tokens.
 */
public class TokenizedClause {

    private final String keyword;
    private final TokenStream tokens;

    public TokenizedClause(String keyword, Database database) {
        this.keyword = keyword;
        this.tokens = new TokenStream(database);
    }

    public void add(Token token) {
        tokens.add(token);
    }

    public TokenStream getTokens() {
        return tokens;
    }

    public int findIndex(String phrase) {
        return tokens.indexOf(phrase);
    }

    public boolean keywordMatches(String otherKeyword) {
        return keyword != null && keyword.equalsIgnoreCase(otherKeyword);
    }

    @Override
    public String toString() {
        if (keyword == null) {
            return tokens.toString();
        }
        return tokens.size() > 0 ? keyword + " " + tokens : keyword;
    }
}
