/*
 * Turns one CREATE INDEX statement, already split into clauses by TokenizedStatement, into a
 * single CreateIndexChangeAppDBA. toChanges reads the clauses in order. The words between CREATE
 * and INDEX give uniqueness and clustering, and the clause after INDEX gives the name once
 * PostgreSQL's extra words are passed over. The clause after ON gives the table, one column per
 * item of its first parenthesised group, the tablespace and the trailing text as storage options.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateIndexChangeAppDBA;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.PostgreSQLReaderHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.change.AddColumnConfig;
import liquibase.change.Change;

/**
 * Reads CREATE [UNIQUE] [CLUSTERED | NONCLUSTERED] INDEX name ON table (columns) into one
 * CreateIndexChangeAppDBA; what follows the column group becomes its storage options.
 */
public class CreateIndexSqlReader extends AbstractSqlReader {

    /**
     * The inherited parse hands this sequence to TokenizedStatement.parse; a statement it does not
     * match makes parse return null and never reaches toChanges.
     */
    public CreateIndexSqlReader() {
        super("create", "index", "on");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {
        List<Change> changeList = new ArrayList<>();
        CreateIndexChangeAppDBA change = new CreateIndexChangeAppDBA();

        // A word missing here leaves its setter uncalled, so CREATE INDEX without UNIQUE leaves
        // isUnique null, as the tests expect.
        statement.after("create")
                .setIfClauseExists("unique", true, change::setUnique)
                .setIfClauseExists("clustered", true, change::setClustered)
                .setIfClauseExists("nonclustered", false, change::setClustered);

        // PostgreSQL may write CONCURRENTLY and IF NOT EXISTS before the index name.
        TokenStream indexNameStream = PostgreSQLReaderHelper.getTokenStreamAfterTokensToFind(
                statement.after("index").getClause().getTokens(), "concurrently", "if not exists");
        // For CREATE INDEX ON t (a) nothing follows the passed-over words, so the index name stays
        // unset.
        if (indexNameStream.size() > 0) {
            indexNameStream.handle().setObjectNameFromFirstToken(change::setIndexName);
        }

        TokenizedClauseHandler afterOnHandler = PostgreSQLReaderHelper.getTokenStreamAfterTokensToFind(
                statement.after("on").getClause().getTokens(), "only").handle();
        afterOnHandler
                .setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName, change::setTableName)
                .foreachTokenStreamInFirstGroup(columnStream -> {
                    AddColumnConfig column = new AddColumnConfig();
                    // A trailing ASC or DESC is the order, DESC making the column descending; an
                    // item that is more than a name, such as LOWER(email), is a computed column.
                    String order = columnStream.getString(columnStream.size() - 1);
                    // For "b DESC" the last token is desc, so the item is just b and the column is
                    // descending; for "a" the last token is the name itself and the whole stream
                    // stays as the item.
                    TokenStream item = "asc".equalsIgnoreCase(order) || "desc".equalsIgnoreCase(order)
                            ? columnStream.subStream(0, columnStream.size() - 1) : columnStream;
                    if ("desc".equalsIgnoreCase(order)) {
                        column.setDescending(true);
                    }
                    if (item.size() > 1) {
                        column.setName(item.toString());
                        column.setComputed(true);
                    } else {
                        item.handle().setObjectNameFromFirstToken(column::setName);
                    }
                    change.addColumn(column);
                })
                .setFromValueAfterToken("tablespace", String.class, change::setTablespace)
                .forAllTokensAfterFirstGroupedTokens(tokensAfterColumns -> {
                    // Read as CreateTableSqlReader reads a table's storage clauses.
                    String storageOptions = tokensAfterColumns.toString().toUpperCase() + " ";
                    // The tail is upper-cased with a space appended, so "TABLESPACE users" is
                    // stored as "TABLESPACE USERS "; the trim keeps an empty tail, which would be
                    // a lone space, from becoming a storage option.
                    if (storageOptions.trim().length() > 0) {
                        change.setStorageOptions(Collections.singletonList(
                                createStorageOptions(statement, Collections.singletonList(storageOptions))));
                    }
                });

        changeList.add(change);
        return changeList;
    }
}
