/*
 * Turns ALTER TABLE ... DROP statements into DropColumnChanges, with separate rules per dialect.
 * On Oracle it makes one change unless the drop targets a constraint, key or default. The column
 * comes from "column name" or from a parenthesized list. On SQL Server only DROP COLUMN is
 * handled, and anything else returns null. On PostgreSQL each drop item that removes a column gets
 * its own change. Other databases give an empty list.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.appdba.storageoptions.change.ColumnConfigAppDBA;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.PostgreSQLReaderHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.DropColumnChange;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

public class DropColumnSqlReader extends AbstractSqlReader {

    public DropColumnSqlReader() {
        super("alter", "table", "drop");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {
        List<Change> changeList = new ArrayList<>();
        // The first word after DROP decides whether a column is being dropped or something else.
        String tokenAfterDrop = statement.after("drop").getClause().getTokens().getString(0);
        if (statement.getDatabase() instanceof OracleDatabase) {
            List<String> firstKeywordTokens = Arrays.asList("constraint", "primary",
                    "unique",
                    "default");

            // For example, "alter table t drop constraint pk" leaves the list empty.
            Boolean isNotDropColumn = firstKeywordTokens.stream().anyMatch(tokenAfterDrop::equalsIgnoreCase);
            if (!isNotDropColumn) {
                DropColumnChange change = new DropColumnChange();
                statement.after("table")
                        .setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName,
                                change::setTableName);

                // Covers the single-column form, for example "drop column c".
                statement.after("drop").setFromValueAfterToken("column", String.class, change::setColumnName);
                // Covers the parenthesized form, for example "drop (a, b)": each token in the
                // first group becomes a column config on the same change.
                statement.after("drop").foreachTokenStreamInFirstGroup(groupStream -> {
                    groupStream.handle().custom(clause -> {
                        clause.getTokens().forEach(token -> {
                            ColumnConfigAppDBA column = new ColumnConfigAppDBA();
                            column.setName(token.toString());
                            change.addColumn(column);
                        });
                    });
                });
                changeList.add(change);
            }
        } else if (statement.getDatabase() instanceof MSSQLDatabase) {
            // SQL Server returns null rather than an empty list when the drop is not a column
            // drop.
            if (!"column".equalsIgnoreCase(tokenAfterDrop)) {
                return null;
            }

            // subStream(1) skips the COLUMN word; the next step then skips an optional IF EXISTS,
            // so the names come first.
            TokenStream statementAfterDrop = statement.after("drop").getClause().getTokens().subStream(1);
            DropColumnChange change = new DropColumnChange();
            statement.after("table")
                    .setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName, change::setTableName);

            statementAfterDrop = PostgreSQLReaderHelper.getTokenStreamAfterTokensToFind(statementAfterDrop, "if exists");
            // Each item visited in the remaining stream adds one column config to the single
            // change.
            statementAfterDrop.handle().foreachInGroup(true, groupHandler -> {
                ColumnConfigAppDBA column = new ColumnConfigAppDBA();
                groupHandler.handle().setObjectNameFromFirstToken(column::setName);
                change.addColumn(column);
            });
            changeList.add(change);
        } else if (statement.getDatabase() instanceof PostgresDatabase) {
            // A drop item starting with one of these words removes a default, a NOT NULL, an
            // identity or a constraint, not a column.
            List<String> firstKeywordTokens = Arrays.asList("default", "not", "identity", "constraint");

            // An item starting with one of these words belongs to another ALTER TABLE action and
            // is never a column drop. A column drop is recognized only when the first word is in
            // neither list.
            List<String> statementTypes = Arrays.asList("add", "alter", "validate", "disable", "enable", "force", "no",
                    "cluster", "set", "reset", "inherit", "of", "not", "owner", "replica");

            TokenizedClauseHandler statementAfterDrop = statement.after("drop");

            statementAfterDrop.foreachInGroup(true, dropColumnHandler -> {
                // An item after the first can still begin with DROP, as in "drop a, drop b";
                // stripping it lets the checks below see the action's first word.
                if ("drop".equalsIgnoreCase(dropColumnHandler.getString(0))) {
                    dropColumnHandler = dropColumnHandler.subStream(1);
                }
                String firstToken = dropColumnHandler.getString(0);
                Boolean isNotDropColumnPostgres = true;
                if (!statementTypes.stream().anyMatch(firstToken::equalsIgnoreCase)) {
                    isNotDropColumnPostgres = firstKeywordTokens.stream().anyMatch(firstToken::equalsIgnoreCase);
                }
                if (!isNotDropColumnPostgres) {
                    DropColumnChange change = new DropColumnChange();
                    // The table name is resolved for every item, so each dropped column gets a
                    // change with its own table fields.
                    TokenStream tableNameStream = PostgreSQLReaderHelper
                            .getTableNameFromTableClause(statement);
                    tableNameStream.handle()
                            .setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName,
                                    change::setTableName);
                    // COLUMN is optional in PostgreSQL, so "drop a" and "drop column a" both reach
                    // the name.
                    if ("column".equalsIgnoreCase(firstToken)) {
                        dropColumnHandler = dropColumnHandler.subStream(1);
                    }
                    dropColumnHandler = PostgreSQLReaderHelper.getTokenStreamAfterTokensToFind(dropColumnHandler,
                            "if exists");
                    dropColumnHandler.handle().setObjectNameFromFirstToken(change::setColumnName);
                    changeList.add(change);
                }
            });
        }
        // The list is empty when no column drop was found, or when the database is none of the
        // three dialects.
        return changeList;

    }

}
