/*
 * Holds a delimited group of token streams, one per comma-separated item, between a start and an
 * end string. The constructor seeds the first stream; a caller fills getLastTokenGroup, calls
 * startNewGroup on a separator, and may prune empty streams with removeEmptyTokenStreams. toString
 * rejoins the streams with ", " between the delimiters, and iteration runs over the streams in
 * order.
 */
package com.dradedex.sqlparser.token;

import com.dradedex.sqlparser.TokenStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

import liquibase.util.StringUtils;

public class GroupedTokens implements Token,Iterable<TokenStream> {

    public String startToken;
    public List<TokenStream> groups;
    public String endToken;

    public GroupedTokens(String startToken, TokenStream tokenStream, String endToken) {
        this.startToken = startToken;
        this.groups = new ArrayList<>();
        groups.add(tokenStream);
        this.endToken = endToken;
    }

    @Override
    public String toString() {
        // With start "(", end ")" and streams rendering as a and b, this yields "(a, b)".
        return startToken + StringUtils.join(groups, ", ", new StringUtils.ToStringFormatter()) + endToken;
    }

    public String getCommaSeparatedTokenString() {
        return StringUtils.join(groups, ", ", new StringUtils.ToStringFormatter());
    }

    public boolean isGroupEnd(String token) {
        return token.equals(")");
    }

    public boolean isSeparator(String token) {
        return token.equals(",");
    }

    public void startNewGroup() {
        // Reads the database from the first stream, so this fails if pruning left no streams.
        groups.add(new TokenStream(groups.get(0).getDatabase()));
    }

    public TokenStream getLastTokenGroup() {
        return groups.get(groups.size() - 1);
    }

    public void removeEmptyTokenStreams() {
        groups.removeIf(tokenStream -> tokenStream.size() < 1);
    }

    @Override
    public Iterator<TokenStream> iterator() {
        return groups.iterator();
    }

    @Override
    public void forEach(Consumer<? super TokenStream> action) {
        groups.forEach(action);
    }

    @Override
    public Spliterator<TokenStream> spliterator() {
        return groups.spliterator();
    }

}
