/*
 * Turns a PostgreSQL ALTER SEQUENCE ... RENAME TO statement into one RenameSequenceChange. Oracle
 * returns null. Other databases, and statements without a SEQUENCE clause, return an empty list.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.ReaderHelper;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.RenameSequenceChange;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

public class RenameSequenceSqlReader extends AbstractSqlReader {

    public RenameSequenceSqlReader() {
        super("rename", "to");
        this.addAlternateKeywords("alter", "sequence", "rename", "to");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement)
            throws SqlParserException {
        if (statement.getDatabase() instanceof OracleDatabase) {
            // Null here, unlike the empty list returned by the other non-matching cases.
            return null;
        }

        final List<Change> changeList = new ArrayList<>();

        if (statement.getDatabase() instanceof PostgresDatabase &&
                statement.hasClauseWithKeyword("sequence")) {
            final RenameSequenceChange change = new RenameSequenceChange();
            final TokenStream statementAfterKeyword = ReaderHelper
                    .getTokenStreamAfterIfExists(statement, "sequence");
            // The first token after SEQUENCE gives catalog, schema and old name. The new name
            // comes from the first token after TO, without qualifiers.
            statementAfterKeyword.handle().setObjectNameFromFirstToken(
                    change::setCatalogName,
                    change::setSchemaName,
                    change::setOldSequenceName
            );
            statement.after("to").setObjectNameFromFirstToken(
                    change::setNewSequenceName
            );
            changeList.add(change);
        }

        // Empty unless the PostgreSQL SEQUENCE branch ran.
        return changeList;
    }
}
