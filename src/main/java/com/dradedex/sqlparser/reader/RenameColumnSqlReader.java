/*
 * Converts column renames into RenameColumnChange objects. Oracle and PostgreSQL read ALTER TABLE
 * ... RENAME COLUMN old TO new, and act only when tokens sit between RENAME and TO. SQL Server
 * reads the named arguments of an exec sp_rename call, and acts only when @objtype is column. Each
 * path adds at most one change. Non-matching statements give an empty list, except a failed SQL
 * Server objtype check, which returns null.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.ReaderHelper;
import com.dradedex.sqlparser.helpers.SQLServerReaderHelper;
import com.dradedex.sqlparser.token.ObjectNameToken;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.RenameColumnChange;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

/*
 ALTER TABLE sales.date_fact
 RENAME COLUMN sold_date TO dt;
 */
public class RenameColumnSqlReader extends AbstractSqlReader {

    public RenameColumnSqlReader() {
        super("alter", "table", "rename", "to");
        this.addAlternateKeywords("exec", "sp_rename");
        this.setStopKeywords("partition", "constraint");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement)
            throws SqlParserException {
        final List<Change> changeList = new ArrayList<>();

        // Tokens between RENAME and TO mark a column rename; "rename to x" leaves none, which
        // RenameTableSqlReader uses as its own test. SQL Server skips this check, so the flag
        // stays false for it.
        Boolean isRenameColumnStatement = false;
        if (!(statement.getDatabase() instanceof MSSQLDatabase)) {
            final TokenizedClauseHandler clause = statement.after("rename");
            if (clause.getClause().getTokens().size() != 0) {
                isRenameColumnStatement = true;
            }
        }
        if ((statement.getDatabase() instanceof OracleDatabase) &&
                isRenameColumnStatement) {
            final RenameColumnChange change = new RenameColumnChange();
            statement.after("table").setObjectNameFromFirstToken(
                    change::setCatalogName,
                    change::setSchemaName,
                    change::setTableName
            );
            final TokenStream columnStream = statement.after("rename")
                    .getClause().getTokens();
            // Index 1 skips the COLUMN keyword. For "rename column a to b" the tokens after RENAME
            // are column and a, so a becomes the old name.
            change.setOldColumnName(columnStream.getString(1));
            statement.after("to").setObjectNameFromFirstToken(
                    change::setNewColumnName
            );
            changeList.add(change);
        }

        if (statement.getDatabase() instanceof PostgresDatabase &&
                isRenameColumnStatement) {
            final RenameColumnChange change = new RenameColumnChange();
            TokenStream tokenAfterTable = ReaderHelper
                    .getTokenStreamAfterIfExists(statement, "table");

            // remove the 'only' clause as it is irrelevant here
            if ("only".equalsIgnoreCase(tokenAfterTable.getString(0))) {
                tokenAfterTable = tokenAfterTable.subStream(1);
            }

            tokenAfterTable.handle().setObjectNameFromFirstToken(
                    change::setCatalogName,
                    change::setSchemaName,
                    change::setTableName
            );
            // The old column name is the first token of the stream the helper returns for RENAME
            // followed by COLUMN.
            final TokenStream tokenAfterRename = ReaderHelper
                    .getTokenStreamAfterKeywordAndToken(statement, "rename", "column");
            tokenAfterRename.handle().setObjectNameFromFirstToken(
                    change::setOldColumnName
            );
            statement.after("to").setObjectNameFromFirstToken(
                    change::setNewColumnName
            );
            changeList.add(change);
        }

        // No ALTER clause means the exec sp_rename form. An ALTER TABLE statement on SQL Server
        // skips this block and returns the empty list.
        if (statement.getDatabase() instanceof MSSQLDatabase &&
                !statement.hasClauseWithKeyword("alter")
        ) {  // ensures that we are looking at sp_rename with object type column
            // (specific to SQL Server)
            if (SQLServerReaderHelper.getStringStringMap(statement).get("@objtype") == null ||
                    !SQLServerReaderHelper.getStringStringMap(statement).get("@objtype")
                            .equalsIgnoreCase("column")) {
                return null;
            }

            final String objNameStr = SQLServerReaderHelper.getStringStringMap(statement)
                    .get("@objname");
            final String newNameStr = SQLServerReaderHelper.getStringStringMap(statement)
                    .get("@newname");
            final RenameColumnChange change = new RenameColumnChange();
            change.setNewColumnName(newNameStr);

            // The parsed name's catalog part goes to the schema, its schema part to the table and
            // its name to the old column. When parsing yields null, the change is still added,
            // carrying only the new name.
            final ObjectNameToken objName = SQLServerReaderHelper
                    .parseObjectfromString(objNameStr);
            if (objName != null) {
                change.setSchemaName(objName.getCatalog());
                change.setTableName(objName.getSchema());
                change.setOldColumnName(objName.getName());
            }
            changeList.add(change);
        }

        return changeList;
    }
}
