package com.dradedex.sqlparser.helpers;

import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnConfigAppDBA;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;

import java.util.Arrays;
import java.util.Collection;

/**
 * Static helpers that read PostgreSQL token streams; the table name helpers serve every database.
 */
public class PostgreSQLReaderHelper {

    public static final Collection<String> KEYWORDS_FOR_CREATE_TABLE_NON_COLUMN_DEF_FIRST_TOKEN = Arrays.asList(
            "constraint", "primary", "unique", "foreign", "check", "exclude", "like");

    /**
     * Words that end a column's datatype.
     */
    public static final Collection<String> KEYWORDS_AFTER_COLUMN_DATATYPE = Arrays.asList("collate", "constraint",
            "not", "null", "check", "default", "generated", "unique", "primary", "references", "using");

    /**
     * The tokens of the "table" clause from the table name on, IF NOT EXISTS, IF EXISTS and ONLY
     * passed over; null when there is no name.
     */
    public static TokenStream getTableNameFromTableClause(TokenizedStatement statement) throws SqlParserException {
        TokenStream tableClause = getTokenStreamAfterTokensToFind(statement.after("table").getClause().getTokens(),
                "if not exists", "if exists", "only");
        return tableClause.size() > 0 ? tableClause : null;
    }

    public static TokenStream getTokenStreamAfterTableName(TokenizedStatement statement) throws SqlParserException {
        return getTableNameFromTableClause(statement).subStream(1);
    }

    /**
     * The stream with each phrase, in turn, left out where it leads.
     */
    public static TokenStream getTokenStreamAfterTokensToFind(TokenStream tokenStream, String... phrases) {
        for (String phrase : phrases) {
            if (tokenStream.indexOf(phrase) == 0) {
                tokenStream = tokenStream.subStream(phrase.trim().split("\\s+").length);
            }
        }
        return tokenStream;
    }

    /**
     * Reads one column definition; a leading COLUMN and IF NOT EXISTS are passed over.
     */
    public static AddColumnConfigAppDBA getAddColumnConfigFromTokenStream(TokenStream columnStream) throws SqlParserException {
        return ReaderHelper.getAddColumnConfigFromTokenStream(
                getTokenStreamAfterTokensToFind(columnStream, "column", "if not exists"), KEYWORDS_AFTER_COLUMN_DATATYPE);
    }
}
