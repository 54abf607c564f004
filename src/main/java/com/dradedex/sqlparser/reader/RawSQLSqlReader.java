/*
 * Reader that never turns a statement into changes.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;

import java.util.List;

import liquibase.change.Change;

public class RawSQLSqlReader extends AbstractSqlReader {

    public RawSQLSqlReader() {
        super();
    }

    /**
     * Returns null, not an empty list, for every statement.
     */
    @Override
    protected List<Change> toChanges(
            final TokenizedStatement statement) throws SqlParserException {
        // This reader performs no conversion
        return null;
    }
}
