/*
 * Maps DROP VIEW statements to DropViewChange objects. Oracle yields a single change from the
 * first name after VIEW, and SQL Server and PostgreSQL yield one change per group after VIEW.
 * Other databases get an empty list.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.DropViewChange;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

public class DropViewSqlReader extends AbstractSqlReader {

    public DropViewSqlReader() {
        super("drop", "view");
        this.setStopKeywords("materialized");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement)
            throws SqlParserException {
        final List<Change> changeList = new ArrayList<>();
        // Fetched for every database but only read in the SQL Server/PostgreSQL branch. Oracle
        // reads the name through statement.after instead.
        final TokenStream statementAfterKeyword = ReaderHelper
                .getTokenStreamAfterIfExists(statement, "view");

        if (statement.getDatabase() instanceof OracleDatabase) {
            final DropViewChange change = new DropViewChange();
            statement.after("view").setObjectNameFromFirstToken(
                    change::setCatalogName,
                    change::setSchemaName,
                    change::setViewName
            );
            changeList.add(change);
        } else if (
                statement.getDatabase() instanceof MSSQLDatabase ||
                        statement.getDatabase() instanceof PostgresDatabase) {
            // Each group gets its own change, filled with catalog, schema and view name from that
            // group's first token, so a statement naming several views drops each one separately.
            statementAfterKeyword.handle()
                    .foreachInGroup(
                            true,
                            handler -> {
                                final DropViewChange change = new DropViewChange();

                                handler.handle()
                                        .setObjectNameFromFirstToken(
                                                change::setCatalogName,
                                                change::setSchemaName,
                                                change::setViewName
                                        );
                                changeList.add(change);
                            }
                    );
        }

        // Empty when the database matched neither branch.
        return changeList;
    }
}
