package com.dradedex.sqlparser.helpers;

import com.dradedex.liquibase.ext.appdba.rawsql.change.RawSQLChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnConfigAppDBA;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.token.GroupedTokens;
import com.dradedex.sqlparser.token.QuotedStringToken;
import com.dradedex.sqlparser.token.Token;

import java.util.Collection;

import liquibase.change.ColumnConfig;
import liquibase.change.ConstraintsConfig;
import liquibase.change.core.RawSQLChange;
import liquibase.statement.DatabaseFunction;

/**
 * Static helpers shared by the readers of every database.
 */
public class ReaderHelper {

    /**
     * A quoted string is a plain default, a number a numeric one, and a group is read by what it
     * holds; anything else is a database function.
     */
    public static void setColumnDefaultValueFromToken(ColumnConfig column, Token token) {
        if (token instanceof QuotedStringToken) {
            column.setDefaultValue(((QuotedStringToken) token).getValue());
        } else if (token instanceof GroupedTokens) {
            GroupedTokens group = (GroupedTokens) token;
            // "((0))" gives 0, while "(getdate())" holds two tokens and is a function.
            if (group.groups.size() == 1 && group.groups.get(0).size() == 1) {
                setColumnDefaultValueFromToken(column, group.groups.get(0).get(0));
            } else {
                column.setDefaultValueComputed(new DatabaseFunction(group.getCommaSeparatedTokenString()));
            }
        } else if (Character.isDigit(token.toString().charAt(0))) {
            column.setDefaultValueNumeric(token.toString());
        } else {
            column.setDefaultValueComputed(new DatabaseFunction(token.toString()));
        }
    }

    public static RawSQLChange createRawSqlChange(String sql) {
        return new RawSQLChange(sql);
    }

    public static RawSQLChangeAppDBA createRawSqlAppDBAChange(String sql) {
        RawSQLChangeAppDBA change = new RawSQLChangeAppDBA();
        change.setSql(sql);
        return change;
    }

    /**
     * The tokens of the clause after the keyword, a leading IF EXISTS or IF NOT EXISTS left out.
     */
    public static TokenStream getTokenStreamAfterIfExists(TokenizedStatement statement, String keyword) throws SqlParserException {
        return PostgreSQLReaderHelper.getTokenStreamAfterTokensToFind(statement.after(keyword).getClause().getTokens(),
                "if not exists", "if exists");
    }

    /**
     * The tokens of the clause after the keyword, the phrase left out where it leads.
     */
    public static TokenStream getTokenStreamAfterKeywordAndToken(TokenizedStatement statement, String keyword, String token) throws SqlParserException {
        return PostgreSQLReaderHelper.getTokenStreamAfterTokensToFind(statement.after(keyword).getClause().getTokens(), token);
    }

    /**
     * Reads one column definition as Oracle and PostgreSQL write it: the name, the type up to the
     * first of the given words, the default, nullability and check, and GENERATED ... AS IDENTITY
     * as auto increment.
     */
    static AddColumnConfigAppDBA getAddColumnConfigFromTokenStream(TokenStream columnStream, Collection<String> keywordsAfterDatatype) throws SqlParserException {
        AddColumnConfigAppDBA columnConfig = new AddColumnConfigAppDBA();
        columnStream.handle()
                .setObjectNameFromFirstToken(columnConfig::setName)
                .setStringValueFromAllTokensUntil(1, keywordsAfterDatatype, columnConfig::setType)
                .handleValueAfterToken("default", token -> setColumnDefaultValueFromToken(columnConfig, token));
        if (columnStream.indexOf("generated") > -1 && columnStream.indexOf("identity") > -1) {
            columnConfig.setAutoIncrement(true);
        }
        ConstraintsConfig constraints = new ConstraintsConfig();
        if (SQLServerReaderHelper.setColumnLevelInlineConstraint(constraints, columnStream)) {
            columnConfig.setConstraints(constraints);
        }
        return columnConfig;
    }
}
