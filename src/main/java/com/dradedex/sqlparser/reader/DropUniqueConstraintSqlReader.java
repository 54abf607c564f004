/*
 * Converts ALTER TABLE ... DROP UNIQUE into a DropUniqueConstraintChange for every database except
 * Oracle. For Oracle, the statement is instead wrapped unchanged as a raw SQL change. The table
 * name comes from the first token after TABLE, and the column list from the first group after
 * UNIQUE.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.ReaderHelper;
import com.dradedex.sqlparser.token.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.DropUniqueConstraintChange;
import liquibase.database.core.OracleDatabase;
import liquibase.util.StringUtils;

public class DropUniqueConstraintSqlReader extends AbstractSqlReader {

    public DropUniqueConstraintSqlReader() {
        super("alter", "table", "drop", "unique");
    }

    @Override
    protected List<Change> toChanges(final TokenizedStatement statement)
            throws SqlParserException {

        if (statement.getDatabase() instanceof OracleDatabase) {
            // when operating against Oracle, return a RawSQL change
            return Arrays.asList(
                    ReaderHelper.createRawSqlChange(statement.getRawSql())
            );
        }

        final List<Change> changeList = new ArrayList<>();

        final DropUniqueConstraintChange change = new DropUniqueConstraintChange();
        statement.after("table").setObjectNameFromFirstToken(
                change::setCatalogName,
                change::setSchemaName,
                change::setTableName
        );

        //Set unique columns
        final List<String> uniqueColumns = new ArrayList<>();
        // Every token of every stream in the first group after UNIQUE is collected in order. For
        // example, tokens a and b become "a,b" in the joined column list.
        statement.after("unique").foreachTokenStreamInFirstGroup(
                groupStream -> {
                    for (final Token token : groupStream) {
                        uniqueColumns.add(token.toString());
                    }
                }
        );

        change.setUniqueColumns(StringUtils.join(uniqueColumns, ","));
        changeList.add(change);

        return changeList;
    }
}
