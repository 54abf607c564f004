/*
 * Builds one CreateTriggerChange from a CREATE ... TRIGGER name ON ... statement. The trigger name
 * follows TRIGGER, and the table name follows ON. On SQL Server, ON DATABASE or ON ALL gives a
 * CATALOG scope instead of a table. On PostgreSQL, the procedure name is taken from the EXECUTE
 * PROCEDURE or EXECUTE FUNCTION part. The whole raw statement is stored as the body.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.PostgresDatabase;

public class CreateTriggerSqlReader extends AbstractSqlReader {

    public CreateTriggerSqlReader() {
        super("create", "trigger", "on");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {
        List<Change> changeList = new ArrayList<>();

        CreateTriggerChange change = new CreateTriggerChange();

        statement.after("trigger").setObjectNameFromFirstToken(change::setTriggerName);
        TokenStream statementAfterOn = statement.after("on").getClause().getTokens();
        // For SQL Server, "on database" and "on all server" triggers have no table, so scope is
        // set to CATALOG. Any other first token after ON is read as the table name.
        if (statement.getDatabase() instanceof MSSQLDatabase) {
            String tokenAfterOn = statementAfterOn.getString(0);
            if ("database".equalsIgnoreCase(tokenAfterOn) || "all".equalsIgnoreCase(tokenAfterOn)) {
                change.setScope("CATALOG");
            } else {
                statement.after("on").setObjectNameFromFirstToken(change::setTableName);
            }
        } else {
            statement.after("on").setObjectNameFromFirstToken(change::setTableName);
        }
        if (statement.getDatabase() instanceof PostgresDatabase) {
            // The index points at "execute", so +2 is the procedure name. For example, "execute
            // procedure fn" or "execute function fn" gives fn.
            int idxOfProcedure = Math.max(statementAfterOn.indexOf("execute procedure"), statementAfterOn.indexOf("execute function"));
            String procedureName = statementAfterOn.getString(idxOfProcedure + 2);
            change.setProcedureName(procedureName);
        }
        // The body is the entire raw statement, including the CREATE TRIGGER header, not just the
        // part after ON.
        change.setTriggerBody(statement.getRawSql());
        changeList.add(change);
        return changeList;

    }

}
