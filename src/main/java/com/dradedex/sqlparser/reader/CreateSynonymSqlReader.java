/*
 * Builds one CreateSynonymChange from a CREATE ... SYNONYM name FOR target statement. The name
 * after SYNONYM becomes the synonym, and the name after FOR becomes the object it points to.
 * REPLACE and PUBLIC are read from the words between CREATE and SYNONYM.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.sqlparser.TokenizedClauseHandler;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;

public class CreateSynonymSqlReader extends AbstractSqlReader {

    public CreateSynonymSqlReader() {
        super("create", "synonym", "for");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {
        List<Change> changeList = new ArrayList<>();

        CreateSynonymChange change = new CreateSynonymChange();

        statement.after("synonym")
                .setObjectNameFromFirstToken(change::setSynonymCatalogName, change::setSynonymSchemaName,
                        change::setSynonymName);

        statement.after("for")
                .setObjectNameFromFirstToken(change::setObjectCatalogName, change::setObjectSchemaName,
                        change::setObjectName);

        // Words between CREATE and SYNONYM carry the options, for example "create or replace
        // public synonym".
        TokenizedClauseHandler clausesAfterCreate = statement.after("create");
        clausesAfterCreate.setIfClauseExists("replace", true,
                change::setReplaceIfExists);

        boolean isPublic = clausesAfterCreate.hasClause("public");
        // A synonym is private unless PUBLIC appears, so a plain "create synonym s for t" gives a
        // private synonym.
        change.setPrivate(!isPublic);

        changeList.add(change);

        return changeList;

    }

}
