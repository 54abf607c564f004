/*
 * Converts SQL statements that declare a primary key, in either ALTER TABLE ... ADD or CREATE
 * TABLE form, into Liquibase changes. toChanges picks the token range to scan, visits each item in
 * the grouped definition list, and builds an AddPrimaryKeyChangeAppDBA for every item that
 * contains "primary key", filling in the constraint name, table name and key columns.
 * setValuesForAddPrimaryKeyChange then reads clustering, tablespace, "using index" and "with"
 * options from the same item. On Oracle, a "using index" clause can produce a
 * CreateIndexChangeAppDBA, which is added to the result list ahead of its primary key change. An
 * index change already held in the parser-wide index changes cache, under the key constraint name
 * + "_" + table name, is updated in place rather than duplicated.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddPrimaryKeyChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateIndexChangeAppDBA;
import com.dradedex.sqlparser.SqlToChangeParser;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.constants.Oracle;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.OracleReaderHelper;
import com.dradedex.sqlparser.helpers.PostgreSQLReaderHelper;
import com.dradedex.sqlparser.helpers.ReaderHelper;
import com.dradedex.sqlparser.helpers.SQLServerReaderHelper;
import com.dradedex.sqlparser.metadata.IndexMetadata;
import com.dradedex.sqlparser.token.GroupedTokens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import liquibase.change.Change;
import liquibase.change.ColumnConfig;
import liquibase.change.core.AddPrimaryKeyChange;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPrimaryKeySqlReader extends AbstractSqlReader {

    private static final Logger log = LoggerFactory.getLogger(AddPrimaryKeySqlReader.class);

    /**
     * Registers alter, table, add as the main keyword sequence and create, table, primary, key as
     * an alternate sequence, so both statement forms reach this reader.
     */
    public AddPrimaryKeySqlReader() {
        super("alter", "table", "add");
        addAlternateKeywords("create", "table", "primary", "key");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {
        // Statements recognised as schema creation produce no changes at all.
        if (isCreateSchemaStatement(statement)) {
            return Collections.emptyList();
        }

        List<Change> changeList = new ArrayList<>();
        TokenizedClauseHandler statementToBeParsed;
        // For CREATE TABLE the scan starts after "table" and an optional "if not exists", with the
        // first remaining token dropped by subStream(1); for ALTER TABLE it starts after "add".
        if (statement.hasClauseWithKeyword("create")) {
            statementToBeParsed =
                    ReaderHelper.getTokenStreamAfterKeywordAndToken(statement, "table", "if not exists").subStream(1).handle();
        } else {
            statementToBeParsed = statement.after("add");
        }
        // Items without "primary key" (plain columns, other constraints) are skipped, so a CREATE
        // TABLE with one key yields exactly one primary key change.
        statementToBeParsed.foreachInGroup(true, tokenStream -> {
            int idxOfPK = tokenStream.indexOf("primary key");
            if (idxOfPK > -1) {
                AddPrimaryKeyChangeAppDBA change = new AddPrimaryKeyChangeAppDBA();
                String firstToken = tokenStream.getString(0);
                String constraintName = getPrimaryKeyNameIfExists(tokenStream);
                if (constraintName != null) {
                    change.setConstraintName(constraintName);
                }
                // The table name always comes from the statement's table clause, not from the
                // item; a qualified name is split into catalog, schema and table.
                TokenStream tableNameStream = PostgreSQLReaderHelper.getTableNameFromTableClause(statement);
                tableNameStream.handle().setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName, change::setTableName);

                // An item that starts with neither "constraint" nor "primary" is an inline column
                // definition such as "id int primary key", so its first token is the key column.
                if (!"constraint".equalsIgnoreCase(firstToken)
                        && !"primary".equalsIgnoreCase(firstToken)) {
                    // On PostgreSQL ALTER statements the tokens up to "add column if not exists"
                    // are skipped first, so "add column if not exists id int primary key" yields
                    // column "id".
                    if (statement.getDatabase() instanceof PostgresDatabase && statement.hasClauseWithKeyword("alter")) {
                        tokenStream = PostgreSQLReaderHelper.getTokenStreamAfterTokensToFind(tokenStream, "add", "column", "if not exists");
                    }
                    tokenStream.handle().setObjectNameFromFirstToken(change::setColumnNames);
                } else {
                    tokenStream.subStream(idxOfPK).handle()
                            .forFirstGroupedToken(token -> change.setColumnNames(token.getCommaSeparatedTokenString()));
                }
                // The optional index change is added before the primary key change, so the
                // returned list orders index, then constraint.
                Change createIndexChange = setValuesForAddPrimaryKeyChange(tokenStream.handle(), change, statement.getDatabase());
                if (createIndexChange != null) {
                	changeList.add(createIndexChange);
                }
                changeList.add(change);
            }
        });
        return changeList;
    }

    private Change setValuesForAddPrimaryKeyChange(TokenizedClauseHandler handler, AddPrimaryKeyChangeAppDBA change, Database database) throws SqlParserException {
        AtomicReference<CreateIndexChangeAppDBA> createIndexChangeRef = new AtomicReference<>();
        // "clustered" sets clustered to true and "nonclustered" sets it to false; the "using
        // index" callback keeps the index change it produced in the reference, which is returned,
        // or null when there was none.
        handler.setIfClauseExists("clustered", true, change::setClustered)
                .setIfClauseExists("nonclustered", false, change::setClustered)
                .setFromValueAfterToken("tablespace", String.class, change::setTablespace)
                .forAllTokensAfter("using index", tokenStream -> {
                    CreateIndexChangeAppDBA createIndexChange = addIndexNameOrCreateNewCreateIndexChange(change, database, tokenStream);
                    createIndexChangeRef.set(createIndexChange);
                })
                .foreachTokenStreamInFirstGroupAfter("with", indexOptionHandler -> {
                        String indexOptionType = indexOptionHandler.getString(0);
                        TokenizedClauseHandler optionClauseHandler = indexOptionHandler.handle();
                        if (indexOptionType.equalsIgnoreCase("data_compression")) {
                            // The option is split on "=" and its value read back under the
                            // option's own name, so "data_compression = page" stores "page".
                            change.setDataCompression(optionClauseHandler.createMap("=").get("data_compression"));
                        }
                        if (indexOptionType.equalsIgnoreCase("fillfactor")) {
                            // Short.parseShort throws NumberFormatException for a non-numeric
                            // value or one outside -32768..32767.
                            change.setFillFactor(Short.parseShort(optionClauseHandler.createMap("=").get("fillfactor")));
                        }
                        if (indexOptionType.equalsIgnoreCase("pad_index")) {
                            change.setPadIndex(SQLServerReaderHelper.getBooleanValuesForONAndOFF(indexOptionHandler, "pad_index"));
                        }
                        if (indexOptionType.equalsIgnoreCase("ignore_dup_key")) {
                            change.setIgnoreDuplicateKeys(SQLServerReaderHelper.getBooleanValuesForONAndOFF(indexOptionHandler, "ignore_dup_key"));
                        }
                        if (indexOptionType.equalsIgnoreCase("statistics_norecompute")) {
                            Boolean noRecompute = SQLServerReaderHelper.getBooleanValuesForONAndOFF(indexOptionHandler, "statistics_norecompute");
                            // The SQL option states "do not recompute", so its value is negated:
                            // ON stores false, OFF stores true, and an unreadable value stays
                            // null.
                            change.setRecomputeStatistics(noRecompute == null ? null : !noRecompute);
                        }
                        if (indexOptionType.equalsIgnoreCase("statistics_incremental")) {
                            change.setIncrementalStatistics(SQLServerReaderHelper.getBooleanValuesForONAndOFF(indexOptionHandler, "statistics_incremental"));
                        }
                        if (indexOptionType.equalsIgnoreCase("allow_row_locks")) {
                            change.setAllowRowLocks(SQLServerReaderHelper.getBooleanValuesForONAndOFF(indexOptionHandler, "allow_row_locks"));
                        }
                        if (indexOptionType.equalsIgnoreCase("allow_page_locks")) {
                            change.setAllowPageLocks(SQLServerReaderHelper.getBooleanValuesForONAndOFF(indexOptionHandler, "allow_page_locks"));
                        }
                });
        // A second pass over "with" hands a fill factor written outside a grouped token to the
        // helper, which writes it through the same setter.
        handler.forAllTokensAfter("with", tokenizedClause -> SQLServerReaderHelper.setFillFactorIfNotInGrouptoken(tokenizedClause, change::setFillFactor));
        return createIndexChangeRef.get();
    }

    /**
     * Only Oracle statements are handled here; every other database, and an empty token stream,
     * returns null. A parenthesised token is a full CREATE INDEX statement, a non-reserved word is
     * the name of an existing index, and a reserved word starts storage options from which an
     * index is derived.
     */
    private CreateIndexChangeAppDBA addIndexNameOrCreateNewCreateIndexChange(AddPrimaryKeyChangeAppDBA change, Database database, TokenStream tokenStream) throws SqlParserException {
        AtomicReference<CreateIndexChangeAppDBA> createIndexChangeRef = new AtomicReference<>();

        if (database instanceof OracleDatabase) {
            if (tokenStream.size() >= 1) {
                if (tokenStream.get(0) instanceof GroupedTokens) {
                    CreateIndexChangeAppDBA createIndexChange = generateCreateIndexChangeBasedOnIndexDefinition(database, tokenStream);
                    if (createIndexChange != null) {
                        createIndexChangeRef.set(createIndexChange);
                        updateForIndexAttributes(change, createIndexChange);
                    }
                } else {
                    String firstToken = tokenStream.getString(0);
                    // The first token is upper-cased before the reserved-word lookup so lower-case
                    // SQL matches too; a name such as "schema.pk_idx" is stored as the index
                    // catalog, schema and name without creating a change.
                    if (!Oracle.RESERVED_KEY_WORDS.contains(firstToken.toUpperCase())) {
                        tokenStream.handle().setObjectNameFromFirstToken(change::setForIndexCatalogName, change::setForIndexSchemaName, change::setForIndexName);
                    } else {
                        generateCreateIndexChangeBasedOnConstraintDefinition(change, database, tokenStream)
                                .ifPresent(createIndexChangeRef::set);
                    }
                }
            }
        }

        return createIndexChangeRef.get();
    }

    private CreateIndexChangeAppDBA generateCreateIndexChangeBasedOnIndexDefinition(Database database, TokenStream tokenStream) throws SqlParserException {
        // The outer parentheses are stripped, so "(create index ix on t (a))" becomes "create
        // index ix on t (a)", which is re-tokenised and parsed with the CreateIndexSqlReader
        // keywords.
        String rawSql = tokenStream.getString(0);
        rawSql = StringUtils.removeStart(rawSql, "(");
        rawSql = StringUtils.removeEnd(rawSql, ")");
        List<TokenStream> streams = TokenStream.parse(rawSql, database);
        CreateIndexSqlReader createIndexSqlReader = (CreateIndexSqlReader) SqlToChangeParser.getInstance().findSqlReader(CreateIndexSqlReader.class);
        TokenizedStatement createIndexStatement = TokenizedStatement.parse(rawSql, streams.get(0), createIndexSqlReader.getKeywords());
        // An index with no name after "index" is rejected with SqlParserException rather than
        // parsed.
        if (createIndexStatement.after("index").getClause().getTokens().size() == 0) {
            throw new SqlParserException("Create index statement in \"using index\" for add primary key constraints statement is invalid due to missed index name.");
        }

        List<Change> changes = createIndexSqlReader.toChanges(createIndexStatement);
        // Only the first change produced by the index reader is used; an empty result gives null,
        // so no index change is added.
        return CollectionUtils.isNotEmpty(changes) ? (CreateIndexChangeAppDBA) changes.get(0) : null;
    }

    private Optional<CreateIndexChangeAppDBA> generateCreateIndexChangeBasedOnConstraintDefinition(AddPrimaryKeyChangeAppDBA change, Database database, TokenStream tokenStream) {
        // A cached index is reused only when its column set matches the key; it then receives the
        // storage options, the key is linked to it, and empty is returned so no second index
        // change is emitted.
        CreateIndexChangeAppDBA createIndexChange = (CreateIndexChangeAppDBA) SqlToChangeParser.getIndexChangesCache().get(change.getConstraintName() + "_" + change.getTableName());
        if (createIndexChange != null &&
                hasTheSameColumns(change, createIndexChange)) {
            log.info("SQL change for index '{}' already exist, update storage options for existing index change", createIndexChange.getIndexName());
            OracleReaderHelper.setStorageOptions(database, tokenStream, createIndexChange);
            updateForIndexAttributes(change, createIndexChange);
            return Optional.empty();
        } else {
            log.info(
                    "SQL Parser will add a createIndex change for add primary key statements without index name after \"using index\" keywords for constraint name: {}",
                    change.getConstraintName());
            // Otherwise a new index change is built from the constraint name, table and key
            // columns plus the storage options that follow "using index".
            IndexMetadata indexMetadata =
                    new IndexMetadata(change.getConstraintName(), change.getCatalogName(), change.getSchemaName(),
                            change.getTableName(), change.getColumnNames());
            createIndexChange = OracleReaderHelper.generateCreateIndexBasedOnConstraintDefinition(indexMetadata, database, tokenStream);
            updateForIndexAttributes(change, createIndexChange);
            return Optional.of(createIndexChange);
        }
    }

    private static boolean hasTheSameColumns(AddPrimaryKeyChangeAppDBA change, CreateIndexChangeAppDBA createIndexChange) {
        // Both sides are trimmed and compared as sets, so "b, a" matches index columns a and b;
        // order and duplicates are ignored, but letter case is not.
        Set<String> pkColumnNames = Arrays.stream(change.getColumnNames().split(",")).map(String::trim).collect(Collectors.toSet());
        Set<String> indexColumnNames = createIndexChange.getColumns().stream().map(ColumnConfig::getName).map(String::trim).collect(Collectors.toSet());
        return pkColumnNames.equals(indexColumnNames);
    }

    /**
     * Links the key to the index by catalog, schema and name and clears the key's own tablespace,
     * leaving storage settings to the index change.
     */
    private static void updateForIndexAttributes(AddPrimaryKeyChangeAppDBA change, CreateIndexChangeAppDBA createIndexChange) {
        change.setForIndexCatalogName(createIndexChange.getCatalogName());
        change.setForIndexSchemaName(createIndexChange.getSchemaName());
        change.setForIndexName(createIndexChange.getIndexName());
        change.setTablespace(null);
    }
}
