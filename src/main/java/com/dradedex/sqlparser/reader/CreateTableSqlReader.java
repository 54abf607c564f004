/*
 * Turns a CREATE TABLE statement into one change, or into an empty list when the statement is
 * skipped. CREATE SCHEMA statements, and statements with unexpected words before TABLE, give an
 * empty list. CREATE TABLE ... AS SELECT is kept as raw SQL with only the table name extracted.
 * Any other create becomes a CreateTableChangeAppDBA. Its columns come from the first
 * parenthesized group through the Oracle, SQL Server or PostgreSQL helper, and its storage options
 * come from the text after that group.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.appdba.rawsql.change.RawSQLChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnConfigAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateTableChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.StorageOptions;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.OracleReaderHelper;
import com.dradedex.sqlparser.helpers.PostgreSQLReaderHelper;
import com.dradedex.sqlparser.helpers.ReaderHelper;
import com.dradedex.sqlparser.helpers.SQLServerReaderHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import liquibase.change.AbstractChange;
import liquibase.change.AddColumnConfig;
import liquibase.change.Change;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

import org.apache.commons.lang3.StringUtils;

public class CreateTableSqlReader extends AbstractSqlReader {

    /**
     * Only these words may appear between CREATE and TABLE; any other word makes toChanges return
     * an empty list.
     */
    private static final String[] VALID_TOKENS_BEFORE_TABLE_KEYWORD = { "global", "local", "temp", "unlogged",
            "temporary", "or",
            "replace" };

    public CreateTableSqlReader() {
        super("create", "table");

        setStopKeywords("xmltype");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {
        // the tokenizedStatement is a "CREATE SCHEMA" statement at this point, we must
        // not process the change here
        if (isCreateSchemaStatement(statement)) {
            return Collections.emptyList();
        }

        List<Change> changeList = new ArrayList<>();
        // For example, "create global temporary table t (...)" passes this check, while "create
        // foo table t" yields an empty list.
        boolean invalid = statement.after("create").hasAnyClauseOtherThan(VALID_TOKENS_BEFORE_TABLE_KEYWORD);
        if (invalid) {
            return Collections.emptyList();
        }

        // Both checks must hold: an "as" clause after TABLE, and "select" appearing anywhere in
        // that clause, ignoring case. For example, "create table t as select * from s" goes to the
        // raw SQL path.
        boolean createTableAsStatement = statement.after("table").hasClause("as") && StringUtils
                .containsIgnoreCase(statement.after("table").getClause().toString(), "select");
        AbstractChange createdChange;
        if (createTableAsStatement) {
            createdChange = buildRawSqlChangeCreateTableAsSelect(statement);
        } else {
            createdChange = buildCreateTableChangeAppDBA(statement);
        }

        // Only the column-definition path returns null, when no table name can be located.
        if (createdChange == null) {
            return Collections.emptyList();
        }

        changeList.add(createdChange);
        return changeList;
    }

    /**
     * Keeps the whole statement as raw SQL tagged as a table create, and extracts only the
     * catalog, schema and table name. Unlike the other path, a missing table name here throws
     * NullPointerException from requireNonNull instead of returning null.
     */
    private AbstractChange buildRawSqlChangeCreateTableAsSelect(TokenizedStatement tokenizedStatement)
            throws SqlParserException {
        RawSQLChangeAppDBA rawSQLChangeAppDBA = ReaderHelper.createRawSqlAppDBAChange(tokenizedStatement.getRawSql());
        rawSQLChangeAppDBA.setObjectType(RawSQLChangeAppDBA.DbObjectType.TABLE_TYPE);
        rawSQLChangeAppDBA.setOperationType(RawSQLChangeAppDBA.OperationType.CREATE);
        TokenStream tableNameStream = PostgreSQLReaderHelper
                .getTableNameFromTableClause(tokenizedStatement);
        Objects.requireNonNull(tableNameStream).handle()
                .setObjectNameFromFirstToken(rawSQLChangeAppDBA::setCatalogName, rawSQLChangeAppDBA::setSchemaName,
                        rawSQLChangeAppDBA::setObjectName);
        return rawSQLChangeAppDBA;
    }

    private CreateTableChangeAppDBA buildCreateTableChangeAppDBA(TokenizedStatement statement)
            throws SqlParserException {
        CreateTableChangeAppDBA change = new CreateTableChangeAppDBA();

        TokenStream tableNameStream = PostgreSQLReaderHelper
                .getTableNameFromTableClause(statement);
        if (tableNameStream == null) {
            return null;
        }

        tableNameStream.handle().setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName,
                change::setTableName);
        // Each stream in the first parenthesized group is either a column definition or a
        // table-level item. A stream becomes a column only if the current dialect's keyword list
        // does not contain its first token (lowercased).
        statement.after("table").foreachTokenStreamInFirstGroup(tokenStream -> {
            String firstTokenValue = tokenStream.getString(0).toLowerCase();
            String secondToken = tokenStream.getString(1);

            // On Oracle, a stream whose first token equals the first FOR_CLAUSE word is still
            // treated as a column, unless its second token is the second FOR_CLAUSE word.
            if (tokenStream.getDatabase() instanceof OracleDatabase &&
                    (!OracleReaderHelper.KEYWORDS_FOR_CREATE_TABLE_NON_COLUMN_DEF_FIRST_TOKEN
                            .contains(firstTokenValue)
                            || (StringUtils.equalsIgnoreCase(firstTokenValue, OracleReaderHelper.FOR_CLAUSE.get(0))
                                    && !StringUtils.equalsIgnoreCase(secondToken, OracleReaderHelper.FOR_CLAUSE.get(1))))) {
                AddColumnConfig columnConfig = OracleReaderHelper
                        .getAddColumnConfigFromTokenStream(tokenStream);
                change.addColumn(columnConfig);
            }
            if (tokenStream.getDatabase() instanceof MSSQLDatabase &&
                    !SQLServerReaderHelper.KEYWORDS_FOR_CREATE_TABLE_NON_COLUMN_DEF_FIRST_TOKEN
                            .contains(firstTokenValue)) {
                AddColumnConfigAppDBA columnConfigAppDBA = SQLServerReaderHelper
                        .getAddColumnConfigFromTokenStream(tokenStream);
                change.addColumn(columnConfigAppDBA);
            }
            if (tokenStream.getDatabase() instanceof PostgresDatabase &&
                    !PostgreSQLReaderHelper.KEYWORDS_FOR_CREATE_TABLE_NON_COLUMN_DEF_FIRST_TOKEN
                            .contains(firstTokenValue)) {
                AddColumnConfigAppDBA columnConfigAppDBA = PostgreSQLReaderHelper
                        .getAddColumnConfigFromTokenStream(tokenStream);
                change.addColumn(columnConfigAppDBA);
            }
        });
        // Text after the column group becomes the table's storage options on any of the three
        // dialects. Blank text and a lone ";" are ignored. Each call sets a one-element list, so
        // the last call decides the value.
        statement.after("table").forAllTokensAfterFirstGroupedTokens(tokensAfterFirstGroupedTokens -> {
            if (statement.getDatabase() instanceof OracleDatabase ||
                    statement.getDatabase() instanceof MSSQLDatabase ||
                    statement.getDatabase() instanceof PostgresDatabase) {
                String tokenValue = tokensAfterFirstGroupedTokens.toString();
                // The stored value keeps its trailing space, and the trimmed copy is used only for
                // the emptiness check. For example, "tablespace users" is stored as "TABLESPACE
                // USERS ".
                String processedTokenValue = tokenValue.toUpperCase() + " ";
                String trimmedProcessedTokenValue = processedTokenValue.trim();
                if (trimmedProcessedTokenValue.length() > 0 && !";".equalsIgnoreCase(trimmedProcessedTokenValue)) {
                    List<String> storageOptions = Collections.singletonList(processedTokenValue);
                    StorageOptions options = createStorageOptions(statement, storageOptions);
                    change.setStorageOptions(Collections.singletonList(options));
                }
            }
        });
        return change;
    }
}
