/*
 * Builds AddColumnChangeAppDBA changes from "alter table … add" statements, with a separate branch
 * for Oracle, SQL Server and PostgreSQL. Each branch walks the groups after "add" and skips groups
 * whose first word marks a constraint or another table action. It passes the remaining column
 * groups to that dialect's helper, collects them into one change carrying the table name, and adds
 * at most one change. On Oracle the statement is skipped entirely when its raw SQL contains the
 * ILM policy phrase.
 */
package com.dradedex.sqlparser.reader;

import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnConfigAppDBA;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedClause;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.helpers.OracleReaderHelper;
import com.dradedex.sqlparser.helpers.PostgreSQLReaderHelper;
import com.dradedex.sqlparser.helpers.SQLServerReaderHelper;
import com.dradedex.sqlparser.token.GroupedTokens;
import com.dradedex.sqlparser.token.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.change.AddColumnConfig;
import liquibase.change.Change;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.util.StringUtils;

public class AddColumnSqlReader extends AbstractSqlReader {
    
    /**
     * Kept in lower case because it is compared against the lower-cased raw SQL.
     */
    private static final String ILM_ADD_POLICY = "ilm add policy";

    public AddColumnSqlReader() {
        super("alter", "table", "add");
    }

    @Override
    protected List<Change> toChanges(TokenizedStatement statement) throws SqlParserException {

        List<Change> changeList = new ArrayList<>();
        TokenizedClause tokenizedClause = statement.getAfter("add");
        TokenStream tokenStreamAfterAdd = tokenizedClause.getTokens();
        // A group starting with one of these words is a table-level element, not a column, in the
        // Oracle and SQL Server branches.
        List<String> firstKeywordTokens = Arrays.asList("constraint", "primary", "unique", "foreign", "default", "check");

        if (statement.getDatabase() instanceof OracleDatabase && shouldBeIgnored(statement) == false) {
            boolean hasColumnDefinition = false;
            // The first token after "add" is either a parenthesised list of definitions or a
            // single definition.
            Token firstTokenAfterAdd = tokenStreamAfterAdd.get(0);
            if (firstTokenAfterAdd instanceof GroupedTokens) {
                // For a list, one column definition among constraint groups is enough to build a
                // change.
                for(TokenStream tokenStream : (GroupedTokens)firstTokenAfterAdd) {
                     String firstTokenInStream = tokenStream.getString(0);
                     if (firstKeywordTokens.stream().anyMatch(firstTokenInStream::equalsIgnoreCase) == false) {
                         hasColumnDefinition = true;
                         break;
                     }
                }
            } else {
                // For a single definition, its first word alone decides.
                hasColumnDefinition = firstKeywordTokens.stream().anyMatch(firstTokenAfterAdd.toString()::equalsIgnoreCase) == false;
            }
            // Once any group is a column definition, every column group after "add" is passed to
            // the Oracle helper; constraint groups are skipped.
            if (hasColumnDefinition) {
                AddColumnChangeAppDBA change = new AddColumnChangeAppDBA();
                // The table name is set once, before the columns are added.
                statement.after("table")
                        .setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName, change::setTableName);

                statement.after("add").foreachInGroup(true, groupStream -> {
                    if (firstKeywordTokens.stream().anyMatch(groupStream.getString(0)::equalsIgnoreCase) == false) {
                        AddColumnConfig columnConfig = OracleReaderHelper.getAddColumnConfigFromTokenStream(groupStream);
                        change.addColumn(columnConfig);
                    }
                });
                changeList.add(change);
            }
        }

        if (statement.getDatabase() instanceof MSSQLDatabase) {

            // AtomicBoolean records whether any column was added, because the lambda cannot assign
            // a local boolean. Without it a constraint-only statement would yield an empty change.
            AtomicBoolean atLeastOneColumnAdded = new AtomicBoolean(false);
            AddColumnChangeAppDBA change = new AddColumnChangeAppDBA();

            statement.after("add").foreachInGroup(true, columnHandler -> {
                String firstToken = columnHandler.getString(0);
                 boolean isNotAddColumn = firstKeywordTokens.stream().anyMatch(firstToken::equalsIgnoreCase);

                 if (isNotAddColumn == false) {
                     // The table name is set again for every column group; each call writes the
                     // same values.
                     statement.after("table")
                             .setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName, change::setTableName);
                     AddColumnConfigAppDBA columnConfigAppDBA = SQLServerReaderHelper.getAddColumnConfigFromTokenStream(columnHandler);
                     change.addColumn(columnConfigAppDBA);
                     atLeastOneColumnAdded.set(true);
                 }
            });
            if (atLeastOneColumnAdded.get()) {
                changeList.add(change);
            }
        }

        if (statement.getDatabase() instanceof PostgresDatabase) {

            // PostgreSQL's list also covers other ALTER TABLE actions (alter, drop, owner, set and
            // so on), so those groups are never read as columns.
            List<String> pgFirstKeywordTokens = Arrays.asList("constraint", "primary", "foreign", "default", "check", "exclude",
                    "alter", "validate", "drop", "disable", "enable", "force", "no", "cluster", "set", "reset", "inherit", "not", "of", "owner", "replica", "unique");
            AtomicBoolean atLeastOneColumnAdded = new AtomicBoolean(false);
            AddColumnChangeAppDBA change = new AddColumnChangeAppDBA();

            statement.after("add").foreachInGroup(true, columnHandler -> {
                String firstToken = columnHandler.getString(0);
                // A later group in "alter table t add a int, add b text" starts with its own
                // "add"; dropping it leaves "b text" to be checked and parsed.
                if ("add".equalsIgnoreCase(firstToken)) {
                    // if firstToken is add then skip to next token
                    columnHandler = columnHandler.subStream(1);
                    firstToken = columnHandler.getString(0);
                }
                boolean isNotAddColumn = pgFirstKeywordTokens.stream().anyMatch(firstToken::equalsIgnoreCase);

                 if (isNotAddColumn == false) {
                     PostgreSQLReaderHelper.getTableNameFromTableClause(statement)
                             .handle()
                             .setObjectNameFromFirstToken(change::setCatalogName, change::setSchemaName, change::setTableName);
                     AddColumnConfigAppDBA columnConfigAppDBA = PostgreSQLReaderHelper.getAddColumnConfigFromTokenStream(columnHandler);
                     change.addColumn(columnConfigAppDBA);
                     atLeastOneColumnAdded.set(true);
                 }
            });
            if (atLeastOneColumnAdded.get()) {
                changeList.add(change);
            }
        }

        return changeList;
    }
    
    /**
     * Empty or null raw SQL gives false; otherwise any case-insensitive occurrence of the phrase
     * gives true.
     */
    private boolean shouldBeIgnored(TokenizedStatement statement) {
        // ILM ADD POLICY is translated as ALTER TABLE ... ADD
        // as we don't have a way to identify this at parse time
        // we will fail and ignore the sql entry by identifying
        // the content on the raw sql itself for a hit on ILM_ADD_POLICY
        if (StringUtils.isNotEmpty(statement.getRawSql()) && statement.getRawSql().toLowerCase().contains(ILM_ADD_POLICY)) {
            return true;
        }
        return false;
    }
}
