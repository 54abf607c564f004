/*
 * Turns Oracle column definitions and constraint index definitions into Liquibase configs and
 * changes. Column reading is handed to the shared ReaderHelper together with Oracle's list of
 * words that end a datatype. A constraint's index metadata becomes a unique index change whose
 * storage options carry the USING INDEX text as written, tagged with the database's short name.
 */
package com.dradedex.sqlparser.helpers;

import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateIndexChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.StorageOptions;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.metadata.IndexMetadata;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import liquibase.change.AddColumnConfig;
import liquibase.database.Database;

/**
 * Static helpers that read Oracle token streams into column configs and index changes.
 */
public class OracleReaderHelper {

    public static final Collection<String> KEYWORDS_FOR_CREATE_TABLE_NON_COLUMN_DEF_FIRST_TOKEN = Arrays.asList(
            "constraint", "primary", "unique", "foreign", "check", "supplemental", "period");

    /**
     * The two words of a PERIOD FOR clause in CREATE TABLE.
     */
    public static final List<String> FOR_CLAUSE = Arrays.asList("period", "for");

    /**
     * Words that end a column's datatype.
     */
    public static final Collection<String> KEYWORDS_AFTER_COLUMN_DATATYPE = Arrays.asList("default", "generated",
            "collate", "sort", "visible", "invisible", "encrypt", "constraint", "not", "null", "primary", "unique",
            "references", "check", "enable", "disable");

    public static AddColumnConfig getAddColumnConfigFromTokenStream(TokenStream columnStream) throws SqlParserException {
        return ReaderHelper.getAddColumnConfigFromTokenStream(columnStream, KEYWORDS_AFTER_COLUMN_DATATYPE);
    }

    /**
     * A unique index named after the constraint, on its table and columns, with the USING INDEX
     * attributes as storage options.
     */
    public static CreateIndexChangeAppDBA generateCreateIndexBasedOnConstraintDefinition(IndexMetadata indexMetadata,
            Database database, TokenStream usingIndexTokens) {
        CreateIndexChangeAppDBA change = new CreateIndexChangeAppDBA();
        change.setIndexName(indexMetadata.getIndexName());
        change.setCatalogName(indexMetadata.getCatalogName());
        change.setSchemaName(indexMetadata.getSchemaName());
        change.setTableName(indexMetadata.getTableName());
        change.setUnique(true);
        // The column names come as one comma-separated string; "A, B" gives the columns A and B
        // after trimming.
        for (String columnName : indexMetadata.getColumnNames().split(",")) {
            AddColumnConfig column = new AddColumnConfig();
            column.setName(columnName.trim());
            change.addColumn(column);
        }
        setStorageOptions(database, usingIndexTokens, change);
        return change;
    }

    public static void setStorageOptions(Database database, TokenStream usingIndexTokens,
            CreateIndexChangeAppDBA change) {
        // The token after TABLESPACE is taken as its name; TABLESPACE as the last token gives a
        // null tablespace, since getString returns null past the end.
        int idxOfTablespace = usingIndexTokens.indexOf("tablespace");
        if (idxOfTablespace > -1) {
            change.setTablespace(usingIndexTokens.getString(idxOfTablespace + 1));
        }
        StorageOptions options = new StorageOptions();
        options.setDbms(database.getShortName());
        // The whole USING INDEX stream, TABLESPACE included, is kept as one text joined by spaces,
        // so the tablespace appears both here and in its own field.
        options.setStorageOptions(usingIndexTokens.toString());
        // Exactly one storage option entry, for this database, is set on the change.
        change.setStorageOptions(Collections.singletonList(options));
    }
}
