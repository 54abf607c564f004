package com.dradedex.sqlparser;

import com.dradedex.sqlparser.token.GroupedTokens;
import com.dradedex.sqlparser.token.KeywordToken;
import com.dradedex.sqlparser.token.ObjectNameToken;
import com.dradedex.sqlparser.token.QuotedStringToken;
import com.dradedex.sqlparser.token.Token;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import liquibase.database.Database;

/**
 * An ordered list of tokens read from SQL written for one database. Every stream carries that
 * database, the streams inside groups too.
 */
public class TokenStream implements Iterable<Token> {

    private static final List<String> TWO_CHARACTER_SYMBOLS = Arrays.asList("<=", ">=", "<>", "!=", "||", "::");

    private final List<Token> tokens;
    private final Database database;

    public TokenStream(Database database) {
        this(Collections.emptyList(), database);
    }

    /**
     * Copies the list, so the caller may reuse it.
     */
    public TokenStream(List<Token> tokens, Database database) {
        this.tokens = new ArrayList<>(tokens);
        this.database = database;
    }

    /**
     * Splits the SQL into one stream per statement, a statement ending at a top-level ";". Comments
     * are dropped, and an empty statement gives no stream.
     */
    public static List<TokenStream> parse(String sql, Database database) {
        return new Tokenizer(sql, database).tokenize();
    }

    public int size() {
        return tokens.size();
    }

    public Token get(int index) {
        return tokens.get(index);
    }

    public void add(Token token) {
        tokens.add(token);
    }

    public Database getDatabase() {
        return database;
    }

    /**
     * The text of the token at the index, or null past the end.
     */
    public String getString(int index) {
        return index < tokens.size() ? tokens.get(index).toString() : null;
    }

    public TokenizedClauseHandler handle() {
        TokenizedClause clause = new TokenizedClause(null, database);
        tokens.forEach(clause::add);
        return new TokenizedClauseHandler(clause);
    }

    /**
     * The index of the first token at which the phrase's words match consecutive tokens, ignoring
     * case; -1 when they match nowhere.
     */
    public int indexOf(String phrase) {
        String[] words = phrase.trim().split("\\s+");
        for (int start = 0; start + words.length <= tokens.size(); start++) {
            int matched = 0;
            while (matched < words.length && tokens.get(start + matched).toString().equalsIgnoreCase(words[matched])) {
                matched++;
            }
            if (matched == words.length) {
                return start;
            }
        }
        return -1;
    }

    /**
     * The smallest index at which any of the phrases matches, or -1.
     */
    public int indexOfFirstMatch(Collection<String> phrases) {
        int first = -1;
        for (String phrase : phrases) {
            int index = indexOf(phrase);
            if (index > -1 && (first == -1 || index < first)) {
                first = index;
            }
        }
        return first;
    }

    public TokenStream subStream(int start) {
        return subStream(start, tokens.size());
    }

    /**
     * The tokens from start up to, not including, end; a start past the end gives an empty stream.
     */
    public TokenStream subStream(int start, int end) {
        int from = Math.min(start, tokens.size());
        int to = Math.max(from, Math.min(end, tokens.size()));
        return new TokenStream(tokens.subList(from, to), database);
    }

    /**
     * The tokens from the start up to the first match of any of the phrases, or to the end.
     */
    public TokenStream subStream(Collection<String> upTo) {
        int end = indexOfFirstMatch(upTo);
        return subStream(0, end < 0 ? tokens.size() : end);
    }

    public TokenStream subStream(int start, Collection<String> upTo) {
        return subStream(start).subStream(upTo);
    }

    /**
     * The tokens after the phrase up to the first match of any of upTo after it; empty when the
     * phrase is absent.
     */
    public TokenStream subStream(String fromPhrase, Collection<String> upTo) {
        int index = indexOf(fromPhrase);
        if (index < 0) {
            return new TokenStream(database);
        }
        return subStream(index + fromPhrase.trim().split("\\s+").length, upTo);
    }

    /**
     * The tokens whose text matches none of the words, ignoring case.
     */
    public TokenStream filter(String... words) {
        TokenStream filtered = new TokenStream(database);
        for (Token token : tokens) {
            if (Arrays.stream(words).noneMatch(token.toString()::equalsIgnoreCase)) {
                filtered.add(token);
            }
        }
        return filtered;
    }

    @Override
    public Iterator<Token> iterator() {
        return tokens.iterator();
    }

    /**
     * The tokens joined by one space, except that none goes before a "," or before a group that
     * follows a word: "VARCHAR2 (4000)" gives "VARCHAR2(4000)".
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        Token previous = null;
        for (Token token : tokens) {
            if (previous != null && !",".equals(token.toString())
                    && !(token instanceof GroupedTokens && endsWithWord(previous))) {
                text.append(' ');
            }
            text.append(token);
            previous = token;
        }
        return text.toString();
    }

    private static boolean endsWithWord(Token token) {
        String text = token.toString();
        return token instanceof ObjectNameToken
                || (token instanceof KeywordToken && Tokenizer.isWordCharacter(text.charAt(text.length() - 1)));
    }

    /**
     * Reads SQL text into statements of tokens.
     */
    private static final class Tokenizer {

        private final String sql;
        private final Database database;
        private final List<TokenStream> statements = new ArrayList<>();
        private final Deque<GroupedTokens> openGroups = new ArrayDeque<>();
        private TokenStream statement;
        private int position;

        private Tokenizer(String sql, Database database) {
            this.sql = sql;
            this.database = database;
            this.statement = new TokenStream(database);
        }

        private static boolean isWordCharacter(char character) {
            return Character.isLetterOrDigit(character) || character == '_' || character == '$' || character == '#';
        }

        private static boolean isNameStart(char character) {
            return isWordCharacter(character) || character == '"' || character == '[' || character == '`';
        }

        private List<TokenStream> tokenize() {
            while (position < sql.length()) {
                char character = sql.charAt(position);
                if (Character.isWhitespace(character)) {
                    position++;
                } else if (sql.startsWith("--", position)) {
                    int end = sql.indexOf('\n', position);
                    position = end < 0 ? sql.length() : end + 1;
                } else if (sql.startsWith("/*", position)) {
                    int end = sql.indexOf("*/", position + 2);
                    position = end < 0 ? sql.length() : end + 2;
                } else if (character == '\'' || ((character == 'N' || character == 'n') && sql.startsWith("'", position + 1))) {
                    add(readQuotedString());
                } else if (Character.isDigit(character)) {
                    add(new KeywordToken(readWhile(true)));
                } else if (isNameStart(character)) {
                    add(readName());
                } else {
                    readSymbol(character);
                }
            }
            while (!openGroups.isEmpty()) {
                openGroups.pop().removeEmptyTokenStreams();
            }
            endStatement();
            return statements;
        }

        private void add(Token token) {
            if (openGroups.isEmpty()) {
                statement.add(token);
            } else {
                openGroups.peek().getLastTokenGroup().add(token);
            }
        }

        private void endStatement() {
            if (statement.size() > 0) {
                statements.add(statement);
            }
            statement = new TokenStream(database);
        }

        private void readSymbol(char character) {
            String symbol = String.valueOf(character);
            GroupedTokens group = openGroups.peek();
            position++;
            if ("(".equals(symbol)) {
                GroupedTokens newGroup = new GroupedTokens("(", new TokenStream(database), ")");
                add(newGroup);
                openGroups.push(newGroup);
            } else if (group != null && group.isGroupEnd(symbol)) {
                openGroups.pop().removeEmptyTokenStreams();
            } else if (group != null && group.isSeparator(symbol)) {
                group.startNewGroup();
            } else if (group == null && ";".equals(symbol)) {
                endStatement();
            } else if (position < sql.length() && TWO_CHARACTER_SYMBOLS.contains(symbol + sql.charAt(position))) {
                add(new KeywordToken(symbol + sql.charAt(position++)));
            } else {
                add(new KeywordToken(symbol));
            }
        }

        /**
         * A word, or with a "." a number such as 1.5.
         */
        private String readWhile(boolean number) {
            int start = position;
            while (position < sql.length()
                    && (isWordCharacter(sql.charAt(position)) || (number && sql.charAt(position) == '.'))) {
                position++;
            }
            return sql.substring(start, position);
        }

        /**
         * A '...' string, or N'...' as SQL Server writes a Unicode string: the value without the
         * quotes, the text as written.
         */
        private QuotedStringToken readQuotedString() {
            int start = position;
            position = sql.indexOf('\'', position) + 1;
            StringBuilder value = new StringBuilder();
            while (position < sql.length()) {
                char character = sql.charAt(position++);
                if (character != '\'') {
                    value.append(character);
                } else if (position < sql.length() && sql.charAt(position) == '\'') {
                    value.append('\'');
                    position++;
                } else {
                    break;
                }
            }
            QuotedStringToken token = new QuotedStringToken(value.toString());
            token.setRawToken(sql.substring(start, position));
            return token;
        }

        /**
         * A bare word is a KeywordToken; a dotted or quoted name is an ObjectNameToken that keeps
         * its last three parts.
         */
        private Token readName() {
            int start = position;
            List<String> parts = new ArrayList<>();
            boolean quoted = false;
            do {
                if (!parts.isEmpty()) {
                    position++;
                }
                char character = sql.charAt(position);
                if (isWordCharacter(character)) {
                    parts.add(readWhile(false));
                } else {
                    quoted = true;
                    int end = sql.indexOf(character == '[' ? ']' : character, position + 1);
                    end = end < 0 ? sql.length() : end;
                    parts.add(sql.substring(position + 1, end));
                    position = Math.min(end + 1, sql.length());
                }
            } while (position + 1 < sql.length() && sql.charAt(position) == '.' && isNameStart(sql.charAt(position + 1)));

            String rawText = sql.substring(start, position);
            if (parts.size() == 1 && !quoted) {
                return new KeywordToken(rawText);
            }
            int count = parts.size();
            ObjectNameToken token = new ObjectNameToken(count > 2 ? parts.get(count - 3) : null,
                    count > 1 ? parts.get(count - 2) : null, parts.get(count - 1));
            token.setRawToken(rawText);
            return token;
        }
    }
}
