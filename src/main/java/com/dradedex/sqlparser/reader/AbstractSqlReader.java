package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.appdba.storageoptions.change.StorageOptions;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedClause;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.change.Change;
import liquibase.util.StringUtils;

/**
 * Base of the readers: each reads the statements that start with one of its keyword sequences
 * into changes.
 */
public abstract class AbstractSqlReader {

    private final List<String[]> keywords = new ArrayList<>();
    private String[] stopKeywords;

    protected AbstractSqlReader(String... keywords) {
        this.keywords.add(keywords);
    }

    protected void addAlternateKeywords(String... alternateKeywords) {
        keywords.add(alternateKeywords);
    }

    /**
     * A statement that holds any of these words is refused, whichever sequence it matches.
     */
    protected void setStopKeywords(String... stopKeywords) {
        this.stopKeywords = stopKeywords;
    }

    public List<String[]> getKeywords() {
        return keywords;
    }

    protected abstract List<Change> toChanges(TokenizedStatement statement) throws SqlParserException;

    /**
     * The changes read from one statement, or null when the statement is not one of this reader's.
     */
    public List<Change> parse(String rawSql, TokenStream tokens) throws SqlParserException {
        TokenizedStatement statement = TokenizedStatement.parse(rawSql, tokens, keywords, stopKeywords);
        return statement == null ? null : toChanges(statement);
    }

    protected boolean isCreateSchemaStatement(TokenizedStatement statement) {
        TokenizedClause clauseAfterCreate = statement.getAfter("create");
        return clauseAfterCreate != null && clauseAfterCreate.findIndex("schema") > -1;
    }

    protected StorageOptions createStorageOptions(TokenizedStatement statement, List<String> storageOptions) {
        StorageOptions options = new StorageOptions();
        options.setDbms(statement.getDatabase().getShortName());
        options.setStorageOptions(StringUtils.join(storageOptions, " "));
        return options;
    }

    protected String getPrimaryKeyNameIfExists(TokenStream tokenStream) {
        return getConstraintNameBefore(tokenStream, "primary key");
    }

    protected String getUniqueKeyNameIfExists(TokenStream tokenStream) {
        return getConstraintNameBefore(tokenStream, "unique");
    }

    /**
     * The name in "CONSTRAINT name keywords", only where CONSTRAINT stands two tokens before them.
     */
    private String getConstraintNameBefore(TokenStream tokenStream, String keywords) {
        int idxOfKeywords = tokenStream.indexOf(keywords);
        AtomicReference<String> constraintName = new AtomicReference<>();
        if (idxOfKeywords >= 2 && "constraint".equalsIgnoreCase(tokenStream.getString(idxOfKeywords - 2))) {
            tokenStream.subStream(idxOfKeywords - 1).handle().setObjectNameFromFirstToken(constraintName::set);
        }
        return constraintName.get();
    }
}
