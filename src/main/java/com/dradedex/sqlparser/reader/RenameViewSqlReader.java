/*
 * Builds a RenameViewChange for Oracle's RENAME old TO new and PostgreSQL's ALTER VIEW old RENAME
 * TO new. Oracle takes both names without checking for VIEW, while PostgreSQL needs a VIEW clause.
 * Any other case returns an empty list.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.RenameViewChange;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

/**
 * Postgres Usage: ALTER VIEW foo RENAME TO bar;
 */
public class RenameViewSqlReader extends AbstractSqlReader {

    public RenameViewSqlReader() {
        super("alter", "view", "rename", "to");
        // Oracle's "rename old to new" has no VIEW word.
        this.addAlternateKeywords("rename", "to");
        this.setStopKeywords("table");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement)
            throws SqlParserException {

        final List<Change> changeList = new ArrayList<>();

        if (statement.getDatabase() instanceof OracleDatabase) {
            final RenameViewChange change = new RenameViewChange();
            statement.after("rename").setObjectNameFromFirstToken(
                    change::setCatalogName,
                    change::setSchemaName,
                    change::setOldViewName
            );
            // The catalog and schema setters run again for the new name. Anything they receive
            // here is applied after the values taken from the old name.
            statement.after("to").setObjectNameFromFirstToken(
                    change::setCatalogName,
                    change::setSchemaName,
                    change::setNewViewName
            );
            changeList.add(change);
        }

        // Requiring VIEW keeps an Oracle-style "rename a to b" from producing a change on
        // PostgreSQL.
        if (statement.getDatabase() instanceof PostgresDatabase &&
                statement.hasClauseWithKeyword("view")) {
            final RenameViewChange change = new RenameViewChange();
            final TokenStream statementAfterKeyword = ReaderHelper
                    .getTokenStreamAfterIfExists(statement, "view");
            statementAfterKeyword.handle().setObjectNameFromFirstToken(
                    change::setCatalogName,
                    change::setSchemaName,
                    change::setOldViewName
            );
            // The new name fills only the view name; catalog and schema stay as read from the old
            // name.
            statement.after("to").setObjectNameFromFirstToken(
                    change::setNewViewName
            );
            changeList.add(change);
        }

        return changeList;
    }
}
