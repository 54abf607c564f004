/*
 * Builds one DeleteDataChange from a DELETE statement. It locates where the table name starts
 * according to the dialect's DELETE grammar, then reads the catalog, schema and table from there.
 * The WHERE text is taken from everything after "where" in the clause following DELETE.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.DeleteDataChange;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

public class DeleteDataSqlReader extends AbstractSqlReader {

    public DeleteDataSqlReader() {
        super("delete");
        addAlternateKeywords("with", "delete");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {
        List<Change> changeList = new ArrayList<>();

        DeleteDataChange change = new DeleteDataChange();
        // These tokens follow DELETE; they are used for locating the table and again for the WHERE
        // condition.
        TokenStream tokenStream = statement.after("delete").getClause().getTokens();

        // Databases other than the three handled below keep this empty stream as the table-name
        // source.
        TokenStream tableNameStream = new TokenStream(statement.getDatabase());

        if (statement.getDatabase() instanceof OracleDatabase) {
            // Oracle statement can be of the form:
            // DELETE FROM [ schema ] table...
            // DELETE [ hint ] [ FROM ] [ schema ] table...// where hint ==/*+ ... */
            int idxOfFrom = statement.after("delete").getClause().findIndex("from");
            // For example, "delete from hr.emp where ..." starts the name at hr.emp, and "delete
            // hr.emp" starts it at index 0.
            if (idxOfFrom > -1) {
                tableNameStream = tokenStream.subStream(idxOfFrom + 1);
            } else {
                tableNameStream = tokenStream.subStream(0);
            }
        }

        if (statement.getDatabase() instanceof MSSQLDatabase) {
            // DELETE [ TOP ( expression ) [ PERCENT ] ] [ FROM ] table_or_view [ WITH (
            // <table_hint_limited> [ ...n ] ) ] [ FROM table_source [ ...n ] ] [ WHERE {
            // <search_condition>
            // | { [ CURRENT OF { [ GLOBAL ] cursor_name } ] | cursor_variable_name } } ] [
            // OPTION ( <query_hint> [ ,...n ] ) ] [; ]
            int idxOfFrom = tokenStream.indexOf("from");
            int idxOfTop = tokenStream.indexOf("top");
            int idxOfPercent = tokenStream.indexOf("percent");
            // FROM takes priority. Without FROM, a TOP clause is skipped: past PERCENT when
            // present, otherwise past TOP and the one token after it. For example, "delete top
            // (10) t" and "delete top (10) percent t" both start the name at t.
            if (idxOfFrom > -1) {
                tableNameStream = tokenStream.subStream(idxOfFrom + 1);
            } else if (idxOfTop > -1) {
                if (idxOfPercent > -1) {
                    tableNameStream = tokenStream.subStream(idxOfPercent + 1);
                } else {
                    tableNameStream = tokenStream.subStream(idxOfTop + 2);
                }
            } else {
                tableNameStream = tokenStream;
            }

        }

        if (statement.getDatabase() instanceof PostgresDatabase) {
            // DELETE FROM [ ONLY ] table_name [ * ] [ [ AS ] alias ]
            // [ USING from_item [, ...] ]
            // [ WHERE condition | WHERE CURRENT OF cursor_name ]
            // [ RETURNING * | output_expression [ [ AS ] output_name ] [, ...] ]
            if ("only".equalsIgnoreCase(tokenStream.getString(1))) {
                tableNameStream = tokenStream.subStream(2);
            } else {
                tableNameStream = tokenStream.subStream(1);
            }
        }

        tableNameStream.handle()
                .setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName, change::setTableName);

        // The condition is every token after "where" in the clause following DELETE.
        tokenStream.handle()
                .setStringValueFromAllTokensAfter("where", change::setWhere);

        changeList.add(change);

        return changeList;

    }

}
