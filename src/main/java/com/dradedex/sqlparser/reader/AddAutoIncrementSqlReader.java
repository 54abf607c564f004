/*
 * Turns "alter table … modify … generated … as identity" statements into AddAutoIncrementChange
 * entries. The constructor passes that keyword sequence to the superclass. toChanges visits each
 * group after "modify" and builds one change for every group holding both "generated" and
 * "identity". Other groups are skipped, so the list can be empty.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.AddAutoIncrementChange;

public class AddAutoIncrementSqlReader extends AbstractSqlReader {

    public AddAutoIncrementSqlReader() {
        super("alter", "table", "modify", "generated", "as", "identity");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {

        List<Change> changeList = new ArrayList<>();

        // The table handler is read once and reused for every column group.
        TokenizedClauseHandler tableHandler = statement.after("table");

        statement
                .after("modify")
                .foreachInGroup(true, groupStream -> {
                    // Both words must occur in the same group; a column without them produces no
                    // change.
                    if (groupStream.indexOf("generated") >= 0 && groupStream.indexOf("identity") >= 0) {
                        final AddAutoIncrementChange change = new AddAutoIncrementChange();

                        // Each change gets its own catalog, schema and table from the first token
                        // after "table".
                        tableHandler
                                .setObjectNameFromFirstToken(
                                        change::setCatalogName,
                                        change::setSchemaName,
                                        change::setTableName);

                        // Column name comes from the group's first token. Start and increment are
                        // read from the first grouped token after "identity" and stay unset when
                        // no "start with" or "increment by" value is found there.
                        groupStream.
                                handle()
                                .setObjectNameFromFirstToken(change::setColumnName)
                                .foreachTokenStreamInFirstGroupAfter("identity", identityOptions -> identityOptions.handle()
                                        .setFromValueAfterToken("start with", BigInteger.class, change::setStartWith)
                                        .setFromValueAfterToken("increment by", BigInteger.class, change::setIncrementBy));


                        changeList.add(change);
                    }
                });

        return changeList;
    }

}
