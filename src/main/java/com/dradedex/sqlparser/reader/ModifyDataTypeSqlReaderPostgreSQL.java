package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.PostgreSQLReaderHelper;
import com.dradedex.sqlparser.helpers.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.ModifyDataTypeChange;
import liquibase.database.core.PostgresDatabase;

/**
 * Matches any PostgreSQL ALTER TABLE and keeps only ALTER ... TYPE actions. When nothing applies
 * it returns null rather than an empty list.
 */
public class ModifyDataTypeSqlReaderPostgreSQL extends AbstractSqlReader {

    public ModifyDataTypeSqlReaderPostgreSQL() {
        super("alter", "table");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement)
            throws SqlParserException {
        final List<Change> changeList = new ArrayList<>();

        if (!(statement.getDatabase() instanceof PostgresDatabase)) {
            // Any other database gets null.
            return null;
        }

        TokenStream statementAfterTable = ReaderHelper
                .getTokenStreamAfterIfExists(statement, "table");

        // Needs at least three args to be valid (table name, alter specifier, column name)
        if (statementAfterTable.size() < 3) {
            // With fewer than three tokens there is no room for a table name, an action and a
            // column, so the result is null.
            return null;
        }

        // remove the 'only' clause as it is irrelevant here
        if ("only".equalsIgnoreCase(statementAfterTable.getString(0))) {
            statementAfterTable = statementAfterTable.subStream(1);
        }
        // This is copied into a final variable because statementAfterTable is reassigned, and a
        // lambda may only capture effectively final locals.
        final TokenStream tableNameStream = statementAfterTable;
        TokenStream actionStatement;
        // Remove the star after the table name
        if ("*".equalsIgnoreCase(statementAfterTable.getString(1))) {
            // For "orders * alter ..." the action starts at index 2. Without the star it starts at
            // index 1.
            actionStatement = statementAfterTable.subStream(2);
        } else {
            actionStatement = statementAfterTable.subStream(1);
        }
        // Operate over the action portion of the statement looking for any modify data type actions
        actionStatement.handle().foreachInGroup(
                true,
                handler -> {
                    // Find the indexes for the alter and type keywords; type is looked for after the
                    // column name, which may itself be type
                    final int idxOfAlter = handler.indexOf("alter");
                    final int idxOfName = "column".equalsIgnoreCase(handler.getString(1)) ? 2 : 1;
                    final int idxOfType = handler.subStream(idxOfName + 1).indexOf("type") + idxOfName + 1;

                    // If both keywords are found the action will modify the data type. This is the only type of action
                    // we are interested in
                    if (idxOfAlter == 0 && idxOfType > idxOfName) {
                        final ModifyDataTypeChange change = new ModifyDataTypeChange();

                        // Extract the table name
                        tableNameStream.handle().setObjectNameFromFirstToken(
                                change::setCatalogName,
                                change::setSchemaName,
                                change::setTableName
                        );

                        // Extract the column name as this is either first or second arg to alter.
                        // The COLUMN keyword is optional. "alter column c" puts the name at
                        // index 2, while "alter c" puts it at index 1.
                        change.setColumnName(handler.getString(idxOfName));
                        // The data type always follows the type keyword
                        final TokenStream dataTypeStream = handler.subStream(idxOfType + 1);

                        if (dataTypeStream.indexOfFirstMatch(
                                PostgreSQLReaderHelper.KEYWORDS_AFTER_COLUMN_DATATYPE) ==
                                -1) {
                            change.setNewDataType(dataTypeStream.toString());
                        } else {
                            // If there are any modifying keywords, remove them before extracting the datatype
                            dataTypeStream.handle()
                                    .setStringValueFromAllTokensUntil(
                                            0,
                                            PostgreSQLReaderHelper.KEYWORDS_AFTER_COLUMN_DATATYPE,
                                            change::setNewDataType
                                    );
                        }
                        changeList.add(change);
                    }
                }
        );

        // A statement with no matching action, such as ALTER TABLE t ADD COLUMN x int, yields null
        // here.
        if (changeList.isEmpty()) {
            return null;
        }
        return changeList;
    }
}
