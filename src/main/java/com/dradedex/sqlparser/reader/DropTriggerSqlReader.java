/*
 * Builds DropTriggerChange objects from a DROP TRIGGER statement, with a separate block for each
 * of Oracle, SQL Server and PostgreSQL. Other databases get an empty list. Oracle and PostgreSQL
 * produce one change, while SQL Server produces one per group after TRIGGER. Only PostgreSQL
 * records the table, read from the name after ON.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.storedlogic.trigger.change.DropTriggerChange;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

public class DropTriggerSqlReader extends AbstractSqlReader {

    public DropTriggerSqlReader() {
        super("drop", "trigger");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement)
            throws SqlParserException {
        final List<Change> changeList = new ArrayList<>();

        if (statement.getDatabase() instanceof OracleDatabase) {
            final DropTriggerChange change = new DropTriggerChange();

            ReaderHelper.getTokenStreamAfterIfExists(statement, "trigger")
                    .handle()
                    .setObjectNameFromFirstToken(
                            change::setCatalogName,
                            change::setSchemaName,
                            change::setTriggerName
                    );
            changeList.add(change);
        }

        if (statement.getDatabase() instanceof MSSQLDatabase) {
            // Taken outside the lambda, so every group sees the same tokens. An ON anywhere after
            // TRIGGER gives each change CATALOG scope, not only the trigger it follows.
            final TokenStream statementAfterTrigger = statement.after(
                    "trigger").getClause().getTokens();
            // Each group builds its own change from its first token, split into catalog, schema
            // and trigger name.
            ReaderHelper.getTokenStreamAfterIfExists(statement, "trigger").handle()
                    .foreachInGroup(
                            true,
                            dropTriggerHandler -> {
                                final DropTriggerChange change = new DropTriggerChange();

                                dropTriggerHandler.handle()
                                        .setObjectNameFromFirstToken(
                                                change::setCatalogName,
                                                change::setSchemaName,
                                                change::setTriggerName
                                        );

                                if (statementAfterTrigger.indexOf("on") > -1) {
                                    change.setScope("CATALOG"); // scope to database
                                }

                                changeList.add(change);
                            }
                    );
        }

        if (statement.getDatabase() instanceof PostgresDatabase) {
            final DropTriggerChange change = new DropTriggerChange();

            // Only the trigger-name setter is passed, so the first token after TRIGGER supplies
            // the name alone. Catalog and schema come from the ON target below.
            ReaderHelper.getTokenStreamAfterIfExists(statement, "trigger")
                    .handle()
                    .setObjectNameFromFirstToken(
                            change::setTriggerName
                    );

            // The object after ON fills catalog, schema and table, which ties the dropped trigger
            // to its table.
            statement.after("trigger")
                    .setObjectNameFromTokenAfter(
                            "on",
                            change::setCatalogName,
                            change::setSchemaName,
                            change::setTableName
                    );

            changeList.add(change);
        }

        // Empty when none of the three database blocks ran.
        return changeList;
    }
}
