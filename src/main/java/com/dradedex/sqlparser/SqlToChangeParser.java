/*
 * Runs each statement in a SQL string past a fixed, ordered list of readers and gathers every
 * change they return; when none returns any, the whole text becomes one raw SQL change. The parser
 * is one shared instance reached through getInstance. Each index change it hands out is also
 * recorded in a static map that outlives the call, where index changes can later be looked up by
 * name and table.
 */
package com.dradedex.sqlparser;

import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateIndexChangeAppDBA;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.ReaderHelper;
import com.dradedex.sqlparser.reader.AbstractSqlReader;
import com.dradedex.sqlparser.reader.AddAutoIncrementSqlReader;
import com.dradedex.sqlparser.reader.AddCheckConstraintSqlReader;
import com.dradedex.sqlparser.reader.AddColumnSqlReader;
import com.dradedex.sqlparser.reader.AddPrimaryKeySqlReader;
import com.dradedex.sqlparser.reader.AddUniqueConstraintSqlReader;
import com.dradedex.sqlparser.reader.CreateIndexSqlReader;
import com.dradedex.sqlparser.reader.CreateSequenceSqlReader;
import com.dradedex.sqlparser.reader.CreateSynonymSqlReader;
import com.dradedex.sqlparser.reader.CreateTableSqlReader;
import com.dradedex.sqlparser.reader.CreateTriggerSqlReader;
import com.dradedex.sqlparser.reader.CreateViewSqlReader;
import com.dradedex.sqlparser.reader.DeleteDataSqlReader;
import com.dradedex.sqlparser.reader.DropColumnSqlReader;
import com.dradedex.sqlparser.reader.DropTableSqlReader;
import com.dradedex.sqlparser.reader.DropTriggerSqlReader;
import com.dradedex.sqlparser.reader.DropUniqueConstraintSqlReader;
import com.dradedex.sqlparser.reader.DropViewSqlReader;
import com.dradedex.sqlparser.reader.ModifyDataTypeSqlReader;
import com.dradedex.sqlparser.reader.ModifyDataTypeSqlReaderPostgreSQL;
import com.dradedex.sqlparser.reader.RawSQLSqlReader;
import com.dradedex.sqlparser.reader.RenameColumnSqlReader;
import com.dradedex.sqlparser.reader.RenameSequenceSqlReader;
import com.dradedex.sqlparser.reader.RenameTableSqlReader;
import com.dradedex.sqlparser.reader.RenameViewSqlReader;
import com.dradedex.sqlparser.util.ParserUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.change.Change;
import liquibase.database.Database;

/**
 * Turns a SQL statement into Liquibase changes by handing it to every reader; a statement that no
 * reader takes becomes one raw SQL change.
 */
public class SqlToChangeParser {

    /**
     * Shared by every parse call and thread; a later index with the same name and table replaces
     * the earlier entry, and nothing here removes one.
     */
    private static final Map<String, Change> INDEX_CHANGES_CACHE = new ConcurrentHashMap<>();
    private static final SqlToChangeParser INSTANCE = new SqlToChangeParser();

    // A table's or a column's own change comes before the constraint and index changes of the
    // same statement.
    private final List<AbstractSqlReader> readers = Collections.unmodifiableList(Arrays.asList(
            new CreateTableSqlReader(),
            new AddColumnSqlReader(),
            new ModifyDataTypeSqlReader(),
            new ModifyDataTypeSqlReaderPostgreSQL(),
            new AddAutoIncrementSqlReader(),
            new CreateIndexSqlReader(),
            new AddPrimaryKeySqlReader(),
            new AddUniqueConstraintSqlReader(),
            new AddCheckConstraintSqlReader(),
            new CreateSequenceSqlReader(),
            new CreateSynonymSqlReader(),
            new CreateViewSqlReader(),
            new CreateTriggerSqlReader(),
            new DeleteDataSqlReader(),
            new DropUniqueConstraintSqlReader(),
            new DropColumnSqlReader(),
            new DropTableSqlReader(),
            new DropViewSqlReader(),
            new DropTriggerSqlReader(),
            new RenameColumnSqlReader(),
            new RenameTableSqlReader(),
            new RenameSequenceSqlReader(),
            new RenameViewSqlReader(),
            new RawSQLSqlReader()));

    private SqlToChangeParser() {
    }

    public static SqlToChangeParser getInstance() {
        return INSTANCE;
    }

    /**
     * The index changes handed out so far, keyed by index name, "_" and table name.
     */
    public static Map<String, Change> getIndexChangesCache() {
        return INDEX_CHANGES_CACHE;
    }

    /**
     * Returns the first reader in list order that is an instance of the class, so asking for a
     * superclass gets its earliest subclass in the list; null when none matches.
     */
    public AbstractSqlReader findSqlReader(Class<? extends AbstractSqlReader> readerClass) {
        for (AbstractSqlReader reader : readers) {
            if (readerClass.isInstance(reader)) {
                return reader;
            }
        }
        return null;
    }

    public List<Change> parse(String sql, Database database) throws SqlParserException {
        // The cleaned text, not the original sql, is what each reader and the raw fallback
        // receive.
        String statementSql = ParserUtils.removeDelimitersFromEnd(sql);
        List<Change> changes = new ArrayList<>();
        // A string holding several top-level statements gives several streams; each reader sees
        // each stream, but always paired with the full text in statementSql, and the changes from
        // all streams land in one list.
        for (TokenStream tokens : TokenStream.parse(statementSql, database)) {
            for (AbstractSqlReader reader : readers) {
                // Every reader is asked, even after one has answered, so one statement may gather
                // changes from several readers in list order; a null answer counts as none.
                List<Change> readerChanges = reader.parse(statementSql, tokens);
                if (readerChanges != null) {
                    changes.addAll(readerChanges);
                }
            }
        }
        // Only when no reader gave a change, for example for blank text that yields no streams,
        // does the statement become a plain raw SQL change.
        if (changes.isEmpty()) {
            changes.add(ReaderHelper.createRawSqlChange(statementSql));
        }
        // Recording runs after the fallback and before returning, so every index change this call
        // returns is in the map by the time the caller sees it.
        for (Change change : changes) {
            if (change instanceof CreateIndexChangeAppDBA) {
                CreateIndexChangeAppDBA indexChange = (CreateIndexChangeAppDBA) change;
                // Key example: index IX_A on table T gives "IX_A_T"; a null name or table is
                // joined as the text null.
                INDEX_CHANGES_CACHE.put(indexChange.getIndexName() + "_" + indexChange.getTableName(), indexChange);
            }
        }
        return changes;
    }
}
