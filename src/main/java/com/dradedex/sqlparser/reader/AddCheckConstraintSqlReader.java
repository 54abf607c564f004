/*
 * Reads check constraints into AddCheckConstraintChange objects, one per element group that
 * contains "check". For "create table" statements the groups come from the element list after the
 * table name. For "alter table … add" they come from the clause after "add". Each change gets an
 * optional name, the body of the first parenthesised group after "check", and the table name from
 * the statement's table clause. On Oracle it also gets a disabled flag.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintChange;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.PostgreSQLReaderHelper;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.database.core.OracleDatabase;

public class AddCheckConstraintSqlReader extends AbstractSqlReader {

    public AddCheckConstraintSqlReader() {
        super("create", "table", "check");
        addAlternateKeywords("alter", "table", "add");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {

        List<Change> changeList = new ArrayList<>();
        TokenizedClauseHandler statementToBeParsed;

        // A "create" clause selects the create-table path; any other matched statement is treated
        // as "alter table … add".
        if (statement.hasClauseWithKeyword("create")) {
            statementToBeParsed=PostgreSQLReaderHelper
                    .getTokenStreamAfterTableName(statement)
                    .handle();
        } else {
            statementToBeParsed=statement.after("add");
        }

        statementToBeParsed
                .foreachInGroup(true, tokenStream -> {
                    int idxOfCheck = tokenStream.indexOf("check");
                    int idxOfConstraint = tokenStream.indexOf("constraint");

                    // Groups without "check", such as plain column definitions, produce nothing.
                    if (idxOfCheck > -1) {
                        AddCheckConstraintChange change = new AddCheckConstraintChange();

                        // A name is taken only when the exact sequence is "constraint <name>
                        // check". For "constraint ck_age check (age > 0)", "constraint" sits two
                        // tokens before check, so the name is ck_age. If anything else lies
                        // between the name and "check", the constraint stays unnamed.
                        if (idxOfConstraint > -1 && idxOfCheck >= idxOfConstraint + 2) {
                            if ("constraint".equalsIgnoreCase(tokenStream.getString(idxOfCheck - 2))) {
                                tokenStream
                                        .subStream(idxOfCheck - 1)
                                        .handle()
                                        .setObjectNameFromFirstToken(change::setConstraintName);
                            }
                        }

                        // At least one token must follow "check" for a body to be read.
                        if (idxOfCheck >= 0 && tokenStream.size() > idxOfCheck + 1) {
                            TokenStream checkStream = tokenStream.subStream(idxOfCheck);
                            checkStream
                                    .handle()
                                    .forFirstGroupedToken(groupToken -> {
                                        int length = groupToken.toString().trim().length();
                                        // Drops the first and last character, i.e. the
                                        // parentheses: "(age > 0)" becomes "age > 0".
                                        change.setConstraintBody(groupToken.toString().substring(1, length - 1));
                                    });
                        }

                        // The table name is read again from the whole statement for every group,
                        // so all changes from one statement share it.
                        TokenStream tableNameStream = PostgreSQLReaderHelper.getTableNameFromTableClause(statement);

                        tableNameStream
                        .handle()
                        .setObjectNameFromFirstToken(
                                change::setCatalogName,
                                change::setSchemaName,
                                change::setTableName);

                        // The "disable" flag is only looked for on Oracle; other databases never
                        // set it here.
                        if (statement.getDatabase() instanceof OracleDatabase) {
                            tokenStream.handle().setIfClauseExists("disable", true, change::setDisabled);
                        }

                        changeList.add(change);
                    }
                });

        return changeList;
    }

}
