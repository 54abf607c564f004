/*
 * Builds a RenameTableChange from ALTER TABLE old RENAME TO new for Oracle and PostgreSQL. A
 * statement counts as a table rename only when nothing lies between RENAME and TO, the reverse of
 * the test in RenameColumnSqlReader. SQL Server and other databases always get an empty list.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.RenameTableChange;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

public class RenameTableSqlReader extends AbstractSqlReader {

    public RenameTableSqlReader() {
        super("alter", "table", "rename", "to");
        this.setStopKeywords("column");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement)
            throws SqlParserException {
        final List<Change> changeList = new ArrayList<>();

        // Stays false for SQL Server, so neither branch below runs for it.
        Boolean isRenameTableStatement = false;
        if (!(statement.getDatabase() instanceof MSSQLDatabase)) {
            final TokenizedClauseHandler clause = statement.after("rename");
            // For example, "alter table a rename to b" leaves no tokens after RENAME, so it
            // qualifies; "rename column x to y" does not.
            if (clause.getClause().getTokens().size() == 0) {
                isRenameTableStatement = true;
            }
        }
        if ((statement.getDatabase() instanceof OracleDatabase) &&
                isRenameTableStatement) {
            final RenameTableChange change = new RenameTableChange();
            statement.after("table").setObjectNameFromFirstToken(
                    change::setCatalogName,
                    change::setSchemaName,
                    change::setOldTableName
            );
            // Only the new table name is taken after TO; catalog and schema come from the old
            // name.
            statement.after("to").setObjectNameFromFirstToken(
                    change::setNewTableName
            );
            changeList.add(change);
        }

        if (statement.getDatabase() instanceof PostgresDatabase &&
                isRenameTableStatement) {
            final RenameTableChange change = new RenameTableChange();
            // PostgreSQL reads the table through the helper's token stream rather than
            // statement.after.
            final TokenStream statementAfterKeyword = ReaderHelper
                    .getTokenStreamAfterIfExists(statement, "table");
            statementAfterKeyword.handle().setObjectNameFromFirstToken(
                    change::setCatalogName,
                    change::setSchemaName,
                    change::setOldTableName
            );
            statement.after("to").setObjectNameFromFirstToken(
                    change::setNewTableName
            );
            changeList.add(change);
        }

        return changeList;
    }
}
