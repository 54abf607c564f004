/*
 * Builds one CreateViewChangeAppDBA from a CREATE ... VIEW name AS ... statement. CREATE SCHEMA
 * statements give an empty list. Option words between CREATE and VIEW set the replace and
 * editioning flags, and the name comes from the first token after VIEW. The full raw statement is
 * stored as the view definition.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.appdba.view.change.CreateViewChangeAppDBA;
import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;

public class CreateViewSqlReader extends AbstractSqlReader {

    public CreateViewSqlReader() {
        super("create", "view", "as");
        // do not parse create materialized view statement
        setStopKeywords("materialized");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {
        List<Change> changeList = new ArrayList<>();
        // A schema statement yields an empty list, so no view change is produced.
        if (isCreateSchemaStatement(statement)) {
            return changeList;
        }

        TokenizedClauseHandler afterCreateHandler = statement.after("create");

        CreateViewChangeAppDBA change = parseCreateViewChange(statement, afterCreateHandler);

        changeList.add(change);
        return changeList;
    }

    private CreateViewChangeAppDBA parseCreateViewChange(TokenizedStatement statement,
            TokenizedClauseHandler afterCreateHandler) throws SqlParserException {
        CreateViewChangeAppDBA change = new CreateViewChangeAppDBA();
        // "or exists", "replace" and "alter" all map to replace-if-exists, so "create or replace
        // view" and "create or alter view" behave the same. Flags are only ever set to true; when
        // the word is absent, the change keeps its default.
        afterCreateHandler.setIfClauseExists("or exists", true, change::setReplaceIfExists)
                .setIfClauseExists("editioning", true, change::setEditioning)
                .setIfClauseExists("replace", true, change::setReplaceIfExists)
                .setIfClauseExists("alter", true, change::setReplaceIfExists);

        statement.after("view")
                .setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName,
                        change::setViewName);

        // Full definition is true because the select query holds the complete raw statement,
        // CREATE VIEW header included, not just the query after AS.
        change.setFullDefinition(true);
        change.setSelectQuery(statement.getRawSql());
        return change;
    }

}
