/*
 * Converts SQL statements that declare a unique constraint, in either CREATE TABLE or ALTER TABLE
 * ... ADD form, into Liquibase changes. toChanges selects the token range, builds an
 * AddUniqueConstraintChangeAppDBA for every grouped item containing "unique", and sets its
 * constraint name, table name and columns. setValuesFromTokensAfterUnique then applies constraint
 * state flags, clustering, tablespace and SQL Server "with" options from the same item. On Oracle,
 * "using index" either names an existing index or, when followed by reserved words, produces a new
 * CreateIndexChangeAppDBA that is placed before the constraint change in the result; a
 * parenthesised CREATE INDEX there is rejected.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddUniqueConstraintChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateIndexChangeAppDBA;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.constants.Oracle;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.exception.UnsupportedSqlParserException;
import com.dradedex.sqlparser.helpers.OracleReaderHelper;
import com.dradedex.sqlparser.helpers.PostgreSQLReaderHelper;
import com.dradedex.sqlparser.helpers.ReaderHelper;
import com.dradedex.sqlparser.helpers.SQLServerReaderHelper;
import com.dradedex.sqlparser.metadata.IndexMetadata;
import com.dradedex.sqlparser.token.GroupedTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.change.Change;
import liquibase.change.core.AddUniqueConstraintChange;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddUniqueConstraintSqlReader extends AbstractSqlReader {
    private static final Logger log = LoggerFactory.getLogger(AddUniqueConstraintSqlReader.class);

    public AddUniqueConstraintSqlReader() {
        super("create", "table", "unique"); // multiple versions of this statement, with or without alter keyword
        addAlternateKeywords("alter", "table", "add");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {
        List<Change> changeList = new ArrayList<>();
        TokenizedClauseHandler statementToBeParsed;
        // For CREATE TABLE the scan starts after "table" and an optional "if not exists", with the
        // first remaining token dropped; for ALTER TABLE it starts after "add".
        if (statement.hasClauseWithKeyword("create")) {
            statementToBeParsed =
                    ReaderHelper.getTokenStreamAfterKeywordAndToken(statement, "table", "if not exists").subStream(1).handle();
        } else {
            statementToBeParsed = statement.after("add");
        }
        statementToBeParsed.foreachInGroup(true, tokenStream -> {
            // The first token is read before the "unique" check because it later decides between
            // the inline and table-level column forms.
            String firstToken = tokenStream.getString(0);
            int idxOfUnique = tokenStream.indexOf("unique");
            // query can optionally have a name for constraint
            if (idxOfUnique > -1) {
                AddUniqueConstraintChangeAppDBA change = new AddUniqueConstraintChangeAppDBA();
                // The option handler is created from the item as given, so the options are
                // searched across the whole item even when the PostgreSQL branch below skips
                // leading tokens.
                TokenizedClauseHandler groupHandler = tokenStream.handle();
                String constraintName = getUniqueKeyNameIfExists(tokenStream);
                if (constraintName != null) {
                    change.setConstraintName(constraintName);
                }

                TokenStream tableClause = ReaderHelper.getTokenStreamAfterIfExists(statement, "table");
                // PostgreSQL allows "alter table only t", so the table name is taken from the
                // token after "only" instead of the first token.
                if (statement.getDatabase() instanceof PostgresDatabase && "only".equalsIgnoreCase(tableClause.getString(0))) {
                    tableClause.handle().setObjectNameFromTokenAfter("only", change::setCatalogName, change::setSchemaName, change::setTableName);
                } else {
                    tableClause.handle().setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName, change::setTableName);
                }

                // An item such as "email varchar(100) unique" starts with a column name, which
                // becomes the constrained column.
                if (!"constraint".equalsIgnoreCase(firstToken)
                        && !"unique".equalsIgnoreCase(firstToken)) {
                    // Outside PostgreSQL ALTER statements the first token is the column; there,
                    // tokens up to "add column if not exists" are skipped first.
                    if (!(statement.getDatabase() instanceof PostgresDatabase) || !statement.hasClauseWithKeyword("alter")) {
                        tokenStream.handle().setObjectNameFromFirstToken(change::setColumnNames);
                    } else {
                        PostgreSQLReaderHelper.getTokenStreamAfterTokensToFind(tokenStream, "add", "column", "if not exists").handle().setObjectNameFromFirstToken(change::setColumnNames);
                    }
                } else {
                    // For "constraint uq_t unique (a, b)" the first grouped token after "unique"
                    // gives the column list "a, b".
                    tokenStream.subStream(idxOfUnique).handle().forFirstGroupedToken(token -> change.setColumnNames(
                            token.getCommaSeparatedTokenString()));
                }

                // The optional index change is added before the constraint change, so the list
                // order is index, then constraint.
                CreateIndexChangeAppDBA createIndexChange = setValuesFromTokensAfterUnique(groupHandler, change, statement.getDatabase());
                if (createIndexChange != null) {
                    changeList.add(createIndexChange);
                }
                changeList.add(change);
            }
        });

        return changeList;
    }

    private CreateIndexChangeAppDBA setValuesFromTokensAfterUnique(TokenizedClauseHandler handler, AddUniqueConstraintChangeAppDBA change, Database database) throws SqlParserException {
        AtomicReference<CreateIndexChangeAppDBA> createIndexChangeRef = new AtomicReference<>();
        // Each pair of flags is applied in order, so when both clauses match, for example
        // "deferrable" inside "not deferrable", the later call's value is the one left on the
        // change.
        handler.setFromValueAfterToken("tablespace", String.class, change::setTablespace)
                .setIfClauseExists("disable", true, change::setDisabled)
                .setIfClauseExists("enable", false, change::setDisabled)
                .setIfClauseExists("initially deferred", true, change::setInitiallyDeferred)
                .setIfClauseExists("initially immediate", false, change::setInitiallyDeferred)
                .setIfClauseExists("deferrable",true, change::setDeferrable)
                .setIfClauseExists("not deferrable",false, change::setDeferrable)
                .setIfClauseExists("clustered",true, change::setClustered)
                .setIfClauseExists("nonclustered",false, change::setClustered);
        // Returns the index change made by the "using index" callback, or null when none was made.
        handler.forAllTokensAfter("using index", tokenStream ->  {
            CreateIndexChangeAppDBA createIndexChange = addIndexNameOrCreateNewCreateIndexChange(change, database, tokenStream);
            createIndexChangeRef.set(createIndexChange);
        });
        handler.foreachTokenStreamInFirstGroupAfter("with", indexOptionHandler -> {
            String indexOptionType = indexOptionHandler.getString(0);
            TokenizedClauseHandler optionClauseHandler = indexOptionHandler.handle();
            if (indexOptionType.equalsIgnoreCase("data_compression")) {
                change.setDataCompression(optionClauseHandler.createMap("=").get("data_compression"));
            }
            if (indexOptionType.equalsIgnoreCase("fillfactor")) {
                // A value that is not a number in -32768..32767 makes Short.parseShort throw
                // NumberFormatException.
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
                // statistics_norecompute is negated: ON stores false, OFF stores true, and an
                // unreadable value stays null.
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
        // A fill factor written outside a grouped token after "with" is passed to the helper,
        // which writes it through the same setter.
        handler.forAllTokensAfter("with",tokenizedClause -> SQLServerReaderHelper.setFillFactorIfNotInGrouptoken(tokenizedClause,change::setFillFactor));
        return createIndexChangeRef.get();
    }

    /**
     * Only Oracle is handled; other databases return null. A parenthesised CREATE INDEX throws
     * UnsupportedSqlParserException, a non-reserved first word is stored as an existing index
     * name, and a reserved word such as a storage keyword starts the options from which a new
     * index is built.
     */
    private CreateIndexChangeAppDBA addIndexNameOrCreateNewCreateIndexChange(AddUniqueConstraintChangeAppDBA change, Database database, TokenStream tokenStream) throws UnsupportedSqlParserException {
        AtomicReference<CreateIndexChangeAppDBA> createIndexChangeRef = new AtomicReference<>();
        if (database instanceof OracleDatabase) {
            if (tokenStream.get(0) instanceof GroupedTokens) {
                throw new UnsupportedSqlParserException("Create index statements in \"using index\" for add unique constraints statements are not supported!");
            } else {
                if (tokenStream.size() >= 1) {
                    String firstToken = tokenStream.getString(0);
                    // Upper-casing the token lets lower-case SQL match the reserved-word set.
                    if (!Oracle.RESERVED_KEY_WORDS.contains(firstToken.toUpperCase())) {
                        tokenStream.handle().setObjectNameFromFirstToken(change::setForIndexCatalogName, change::setForIndexSchemaName,
                                change::setForIndexName);
                    } else {
                        log.info("SQL Parser will add a createIndex change for add unique constraint statements without index name after \"using index\" keywords for constraint name: {}",
                                change.getConstraintName());
                        // Unlike primary keys, no cache lookup is made here, so this branch always
                        // returns a new index change named from the constraint metadata.
                        IndexMetadata indexMetadata =
                                new IndexMetadata(change.getConstraintName(), change.getCatalogName(), change.getSchemaName(),
                                        change.getTableName(), change.getColumnNames());
                        CreateIndexChangeAppDBA createIndexChange = OracleReaderHelper.generateCreateIndexBasedOnConstraintDefinition(indexMetadata, database, tokenStream);
                        createIndexChangeRef.set(createIndexChange);
                        // Links the constraint to the new index and clears its own tablespace,
                        // leaving storage settings to the index change.
                        change.setForIndexCatalogName(createIndexChange.getCatalogName());
                        change.setForIndexSchemaName(createIndexChange.getSchemaName());
                        change.setForIndexName(createIndexChange.getIndexName());
                        change.setTablespace(null);
                    }
                }
            }
        }

        return createIndexChangeRef.get();
    }

}
