/*
 * Turns a DROP TABLE statement into Liquibase DropTableChange objects, parsing it according to the
 * statement's database. Oracle yields one change, whose cascade flag comes from a CASCADE
 * CONSTRAINTS clause. SQL Server and PostgreSQL yield one change per group after TABLE. Each of
 * those is marked cascade if a CASCADE token appears anywhere after TABLE. Any other database gets
 * an empty list.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.DropTableChange;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

public class DropTableSqlReader extends AbstractSqlReader {

    public DropTableSqlReader() {
        super("drop", "table");
    }

    @Override
    protected List<Change> toChanges(final TokenizedStatement statement) throws SqlParserException {
        final List<Change> changeList = new ArrayList<>();

        final TokenStream statementAfterKeyword = ReaderHelper
                .getTokenStreamAfterIfExists(statement, "table");
        // Computed once for the whole statement, before branching. Any 'cascade' token after TABLE
        // (index above -1) flags every change built in the SQL Server/PostgreSQL loop, not only
        // the table it follows.
        final int idxOfCasade = statement.after("table").getClause().getTokens()
                .indexOf("cascade");

        if (statement.getDatabase() instanceof OracleDatabase) {
            final DropTableChange change = new DropTableChange();
            statement.after("table")
                    .setObjectNameFromFirstToken(
                            change::setCatalogName,
                            change::setSchemaName,
                            change::setTableName
                    ).setIfClauseExists(
                            "cascade constraints",
                            true,
                            change::setCascadeConstraints
                    );
            changeList.add(change);
        } else if (
                statement.getDatabase() instanceof MSSQLDatabase ||
                        statement.getDatabase() instanceof PostgresDatabase) {
            // foreachInGroup runs the lambda once per group. Each run fills its own change with
            // catalog, schema and table taken from that group's first token, so a statement
            // listing several tables gives several changes.
            statementAfterKeyword.handle()
                    .foreachInGroup(
                            true,
                            handler -> {
                                final DropTableChange change = new DropTableChange();
                                handler.handle()
                                        .setObjectNameFromFirstToken(
                                                change::setCatalogName,
                                                change::setSchemaName,
                                                change::setTableName
                                        );
                                if (idxOfCasade > -1) {
                                    change.setCascadeConstraints(true);
                                }
                                changeList.add(change);
                            }
                    );
        }

        // Empty when the database matched neither branch.
        return changeList;
    }
}
