package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.OracleReaderHelper;
import com.dradedex.sqlparser.helpers.ReaderHelper;
import com.dradedex.sqlparser.helpers.SQLServerReaderHelper;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.ModifyDataTypeChange;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;

/**
 * Reads Oracle ALTER TABLE ... MODIFY and SQL Server ALTER TABLE ... ALTER COLUMN into
 * ModifyDataTypeChange objects. Other databases get an empty list.
 */
public class ModifyDataTypeSqlReader extends AbstractSqlReader {

    private static final String LOB = "lob";

    //alter table f1 modify COLUMN1 VARCHAR2(4000) default ... not null
    public ModifyDataTypeSqlReader() {
        super(/* "alter table ... modify" is Oracle syntax; "alter table ... alter column" is used for SQL Server */ "alter", "table", "modify");
        addAlternateKeywords("alter", "table", "alter", "column");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement)
            throws SqlParserException {
        final List<Change> changeList = new ArrayList<>();

        if (statement.getDatabase() instanceof OracleDatabase)

        {
            final TokenizedClauseHandler modifyClauseHandler = statement
                    .after("modify");
            // Partition modifications are not mapped. The whole statement passes through as one
            // raw SQL change.
            if (modifyClauseHandler.hasClause("partition")) {
                changeList.add(ReaderHelper.createRawSqlChange(statement.getRawSql()));
            } else {
                // Each item in the modify group gives at most one change, so "modify (a number, b
                // date)" can yield two.
                modifyClauseHandler.foreachInGroup(
                        true,
                        tokenStream -> {
                            // The item is cut at the first keyword listed as following a column
                            // datatype, leaving just the column name and its type.
                            final TokenStream substream = tokenStream.subStream(OracleReaderHelper.KEYWORDS_AFTER_COLUMN_DATATYPE);
                            // Fewer than two tokens means no type is present, and that item is
                            // skipped. The size check runs first, so shouldBeIgnored can safely
                            // read index 1.
                            if (substream.size() >= 2 && !shouldBeIgnored(substream)) {
                                final ModifyDataTypeChange change = new ModifyDataTypeChange();

                                // Token 0 is the column, and every later token forms the type. For
                                // example, "COLUMN1 VARCHAR2(4000)" gives the type
                                // "VARCHAR2(4000)".
                                change.setColumnName(substream.get(0).toString());
                                substream.handle()
                                        .setStringValueFromAllTokensAfter(
                                                1,
                                                change::setNewDataType
                                        );

                                // The table name is read again for each item, so every change from
                                // one statement names the same table.
                                statement.after("table")
                                        .setObjectNameFromFirstToken(
                                                change::setCatalogName,
                                                change::setSchemaName,
                                                change::setTableName
                                        );
                                changeList.add(change);
                            }
                        }
                );
            }
        }

        // On SQL Server exactly one column is read per statement.
        if (statement.getDatabase() instanceof MSSQLDatabase) {
            final ModifyDataTypeChange change = new ModifyDataTypeChange();
            statement.after("table").setObjectNameFromFirstToken(
                    change::setCatalogName,
                    change::setSchemaName,
                    change::setTableName
            );

            // Get the column name and its new datatype and then fill the ModifyDataTypeChange
            final TokenStream afterColumn = statement.after("column").getClause()
                    .getTokens();
            afterColumn.handle()
                    .setObjectNameFromFirstToken(
                            change::setColumnName
                    );
            // The type spans from token 1 up to the first trailing keyword. For example, "c1 int
            // not null" gives "int" when "not" is one of those keywords.
            final String dataType = afterColumn.subStream(
                    1,
                    SQLServerReaderHelper.KEYWORDS_AFTER_COLUMN_DATATYPE
            ).toString();
            change.setNewDataType(dataType);
            changeList.add(change);
        }

        return changeList;
    }

    /**
     * This method determines whether the ModifyDataTypeChange should be ignored. At this time the only change set
     * that should be ignored is
     * alter table <table_name> modify  (LOB(<LOB_field1>,<LOB_field2>) STORE AS SECUREFILE)
     *
     * @param tokenStream post-processed tokens
     * @return true if the change should be ignored.
     */
    private boolean shouldBeIgnored(final TokenStream tokenStream) {

        // Only ignore these change sets if they match what we are expecting
        if (LOB.equalsIgnoreCase(tokenStream.getString(0)) &&
                tokenStream.getString(1).startsWith("(")) {
            return true;
        }
        return false;
    }
}
