/*
 * Turns a CREATE SEQUENCE statement into one Liquibase CreateSequenceChange. It returns null when
 * any word other than OR, REPLACE, TEMP or TEMPORARY sits between CREATE and SEQUENCE. Otherwise
 * it fills the name, increment, start, cycle, order, cache and bounds from the clause after
 * SEQUENCE. The "no ..." forms are checked first, because they decide whether the plain keyword
 * lookups run at all. On PostgreSQL it also accepts IF NOT EXISTS before the name and the bare
 * START and INCREMENT forms.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.CreateSequenceChange;
import liquibase.database.core.PostgresDatabase;

public class CreateSequenceSqlReader extends AbstractSqlReader {

    /**
     * Only these words may appear between CREATE and SEQUENCE; any other word makes toChanges
     * return null.
     */
    private static String[] VALID_TOKENS_BEFORE_SEQ_KEYWORD = { "or", "replace", "temp", "temporary" };

    public CreateSequenceSqlReader() {
        super("create", "sequence");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {
        // For example, "create temp sequence s" passes this check, while "create global sequence
        // s" yields null.
        boolean invalid = statement.after("create")
                .hasAnyClauseOtherThan(VALID_TOKENS_BEFORE_SEQ_KEYWORD);
        if (invalid) {
            return null;
        }

        List<Change> changeList = new ArrayList<>();

        CreateSequenceChange change = new CreateSequenceChange();
        TokenizedClauseHandler statementAfterSequence = statement.after("sequence");

        statementAfterSequence.setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName,
                change::setSequenceName)
                .setFromValueAfterToken("increment by", BigInteger.class, change::setIncrementBy)
                .setFromValueAfterToken("start with", BigInteger.class, change::setStartValue)
                .setIfClauseExists("cycle", true, change::setCycle)
                .setIfClauseExists("nocycle", false, change::setCycle)
                .setIfClauseExists("no cycle", false, change::setCycle)
                .setIfClauseExists("order", true, change::setOrdered)
                .setIfClauseExists("noorder", false, change::setOrdered)
                .setIfClauseExists("no cache", BigInteger.ZERO, change::setCacheSize)
                .setIfClauseExists("nocache", BigInteger.ZERO, change::setCacheSize);

        // When "no cache" is present, the cache size stays at the zero set above, and the plain
        // "cache" lookup is skipped so it cannot overwrite that zero.
        if (statementAfterSequence.getClause().findIndex("no cache") < 0) {
            statementAfterSequence.setFromValueAfterToken("cache", BigInteger.class, change::setCacheSize);
        }
        // Same guard for the bounds: with "no minvalue" or "no maxvalue" the matching bound is
        // left unset rather than read from the token after the keyword.
        if (statementAfterSequence.getClause().findIndex("no minvalue") < 0) {
            statementAfterSequence.setFromValueAfterToken("minvalue", BigInteger.class, change::setMinValue);
        }
        if (statementAfterSequence.getClause().findIndex("no maxvalue") < 0) {
            statementAfterSequence.setFromValueAfterToken("maxvalue", BigInteger.class, change::setMaxValue);
        }

        // With "create sequence if not exists s", the first token after SEQUENCE is not the name,
        // so on PostgreSQL the name is taken again from the token after "if not exists" when that
        // phrase appears.
        if (statement.getDatabase() instanceof PostgresDatabase) {
            statementAfterSequence.setObjectNameFromTokenAfter("if not exists", change::setCatalogName,
                    change::setSchemaName,
                    change::setSequenceName);
            // The bare form is read only when the long form is absent, so "start with 5" is never
            // read through "start", which would take "with" as the value.
            if (statementAfterSequence.getClause().findIndex("start with") < 0) {
                statementAfterSequence.setFromValueAfterToken("start", BigInteger.class, change::setStartValue);
            }
            if (statementAfterSequence.getClause().findIndex("increment by") < 0) {
                statementAfterSequence.setFromValueAfterToken("increment", BigInteger.class, change::setIncrementBy);
            }
        }

        changeList.add(change);

        return changeList;

    }

}
