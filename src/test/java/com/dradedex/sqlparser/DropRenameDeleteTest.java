/*
 * Checks that SqlToChangeParser turns DELETE, DROP, RENAME and ALTER TABLE ... DROP statements
 * into typed Liquibase changes for Oracle, SQL Server and PostgreSQL, and that some forms come
 * back as RawSQLChange instead. Each test parses text through ParserTestSupport.parse, casts
 * entries of the returned list to the expected change class and reads back names and clauses; a
 * wrong class fails the test with a ClassCastException, just as a failed assertion would. Several
 * tests check the list size, because one statement naming several targets gives one change per
 * target, in source order.
 */
package com.dradedex.sqlparser;

import static com.dradedex.sqlparser.ParserTestSupport.MSSQL;
import static com.dradedex.sqlparser.ParserTestSupport.ORACLE;
import static com.dradedex.sqlparser.ParserTestSupport.POSTGRES;
import static com.dradedex.sqlparser.ParserTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.storedlogic.trigger.change.DropTriggerChange;

import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.DeleteDataChange;
import liquibase.change.core.DropColumnChange;
import liquibase.change.core.DropTableChange;
import liquibase.change.core.DropUniqueConstraintChange;
import liquibase.change.core.DropViewChange;
import liquibase.change.core.RawSQLChange;
import liquibase.change.core.RenameColumnChange;
import liquibase.change.core.RenameSequenceChange;
import liquibase.change.core.RenameTableChange;
import liquibase.change.core.RenameViewChange;

import org.junit.jupiter.api.Test;

class DropRenameDeleteTest {

    @Test
    void deleteFindsTheTableOnEachDatabase() throws Exception {
        // The hint comment sits between DELETE and FROM, yet schema "hr" and table "emp" still
        // come out, so comments are dropped before the name is split at the dot.
        DeleteDataChange oracle = (DeleteDataChange) parse("DELETE /*+ FULL(e) */ FROM hr.emp WHERE id = 1", ORACLE).get(0);
        assertEquals("hr", oracle.getSchemaName());
        assertEquals("emp", oracle.getTableName());
        assertEquals("id = 1", oracle.getWhere());

        // SQL Server allows DELETE without FROM and with TOP (n) PERCENT. The WHERE text is
        // rebuilt from tokens, so "IN (1,2)" comes back as "a IN(1, 2)": the group is joined to
        // the word before it, with a space after each comma.
        DeleteDataChange sqlServer = (DeleteDataChange) parse("DELETE TOP (5) PERCENT dbo.t WHERE a IN (1,2)", MSSQL).get(0);
        assertEquals("t", sqlServer.getTableName());
        assertEquals("a IN(1, 2)", sqlServer.getWhere());
        // The N prefix of a Unicode literal is kept in the rebuilt WHERE text.
        assertEquals("code = N'ABC'", ((DeleteDataChange) parse("DELETE FROM dbo.c WHERE code = N'ABC'", MSSQL).get(0)).getWhere());

        // A leading WITH clause and the ONLY keyword do not hide the target, which is still read
        // as schema "s" and table "t".
        DeleteDataChange postgres = (DeleteDataChange) parse(
                "WITH old AS (SELECT 1) DELETE FROM ONLY s.t WHERE x = 'y'", POSTGRES).get(0);
        assertEquals("s", postgres.getSchemaName());
        assertEquals("t", postgres.getTableName());
        assertEquals("x = 'y'", postgres.getWhere());
    }

    @Test
    void dropColumnsOnEachDatabase() throws Exception {
        // Oracle's parenthesised column list gives a single DropColumnChange that holds both
        // columns in source order.
        DropColumnChange oracle = (DropColumnChange) parse("ALTER TABLE t DROP (a, b)", ORACLE).get(0);
        assertEquals("a", oracle.getColumns().get(0).getName());
        assertEquals("b", oracle.getColumns().get(1).getName());

        // IF EXISTS is skipped, and both comma-separated names land in one change that carries
        // schema "dbo".
        DropColumnChange sqlServer = (DropColumnChange) parse("ALTER TABLE dbo.t DROP COLUMN IF EXISTS a, b", MSSQL).get(0);
        assertEquals("dbo", sqlServer.getSchemaName());
        assertEquals(2, sqlServer.getColumns().size());

        // PostgreSQL repeats DROP for each column, and each one becomes its own DropColumnChange.
        // The DROP CONSTRAINT clause adds no change, so three clauses give a list of two.
        List<Change> postgres = parse("ALTER TABLE t DROP COLUMN IF EXISTS a, DROP b, DROP CONSTRAINT c", POSTGRES);
        assertEquals(2, postgres.size());
        assertEquals("a", ((DropColumnChange) postgres.get(0)).getColumnName());
        assertEquals("b", ((DropColumnChange) postgres.get(1)).getColumnName());
    }

    @Test
    void droppingAConstraintIsNotAColumnDrop() throws Exception {
        // A lone DROP CONSTRAINT must not be read as dropping a column named after the constraint;
        // both databases give a RawSQLChange.
        assertInstanceOf(RawSQLChange.class, parse("ALTER TABLE t DROP CONSTRAINT pk_t", ORACLE).get(0));
        assertInstanceOf(RawSQLChange.class, parse("ALTER TABLE t DROP CONSTRAINT pk_t", MSSQL).get(0));
    }

    @Test
    void dropTablesOnEachDatabase() throws Exception {
        // CASCADE CONSTRAINTS turns on the cascade flag of the Oracle drop.
        DropTableChange oracle = (DropTableChange) parse("DROP TABLE hr.emp CASCADE CONSTRAINTS", ORACLE).get(0);
        assertEquals("emp", oracle.getTableName());
        assertTrue(oracle.isCascadeConstraints());

        // Two names in one statement give two changes; the second keeps its schema "s" and the
        // trailing CASCADE.
        List<Change> postgres = parse("DROP TABLE IF EXISTS a, s.b CASCADE", POSTGRES);
        assertEquals(2, postgres.size());
        assertEquals("a", ((DropTableChange) postgres.get(0)).getTableName());
        assertEquals("s", ((DropTableChange) postgres.get(1)).getSchemaName());
        assertTrue(((DropTableChange) postgres.get(1)).isCascadeConstraints());
    }

    @Test
    void dropTriggersOnEachDatabase() throws Exception {
        DropTriggerChange oracle = (DropTriggerChange) parse("DROP TRIGGER hr.trg", ORACLE).get(0);
        assertEquals("hr", oracle.getSchemaName());
        assertEquals("trg", oracle.getTriggerName());

        // Each listed trigger gets its own change, and ON DATABASE is mapped to the scope string
        // "CATALOG".
        List<Change> sqlServer = parse("DROP TRIGGER t1, t2 ON DATABASE", MSSQL);
        assertEquals(2, sqlServer.size());
        assertEquals("t2", ((DropTriggerChange) sqlServer.get(1)).getTriggerName());
        assertEquals("CATALOG", ((DropTriggerChange) sqlServer.get(1)).getScope());

        // On PostgreSQL a trigger belongs to a table, so the ON clause supplies the schema and
        // table while the trigger name stays unqualified.
        DropTriggerChange postgres = (DropTriggerChange) parse("DROP TRIGGER IF EXISTS trg ON s.emp", POSTGRES).get(0);
        assertEquals("trg", postgres.getTriggerName());
        assertEquals("s", postgres.getSchemaName());
        assertEquals("emp", postgres.getTableName());
    }

    @Test
    void dropUniqueConstraintAndRawSqlOnOracle() throws Exception {
        // The SQL Server change stores its columns as one string joined by a bare comma, "a,b",
        // with the spaces of the source dropped.
        DropUniqueConstraintChange sqlServer = (DropUniqueConstraintChange) parse("ALTER TABLE t DROP UNIQUE (a, b)", MSSQL).get(0);
        assertEquals("t", sqlServer.getTableName());
        assertEquals("a,b", sqlServer.getUniqueColumns());

        // The same text on Oracle gives exactly one RawSQLChange that keeps the source SQL
        // verbatim, spacing included.
        List<Change> oracle = parse("ALTER TABLE t DROP UNIQUE (a, b)", ORACLE);
        assertEquals(1, oracle.size());
        assertEquals("ALTER TABLE t DROP UNIQUE (a, b)", ((RawSQLChange) oracle.get(0)).getSql());
    }

    @Test
    void dropViewsOnEachDatabase() throws Exception {
        // Only the view name is checked here; "hr" is the schema part of the qualified name.
        assertEquals("v", ((DropViewChange) parse("DROP VIEW hr.v", ORACLE).get(0)).getViewName());

        // IF EXISTS with two views gives two DropViewChange objects, and the second is qualified
        // with schema "s".
        List<Change> postgres = parse("DROP VIEW IF EXISTS v1, s.v2", POSTGRES);
        assertEquals(2, postgres.size());
        assertEquals("v1", ((DropViewChange) postgres.get(0)).getViewName());
        assertEquals("s", ((DropViewChange) postgres.get(1)).getSchemaName());

        // A materialized view is not handled as a view and passes through as raw SQL.
        assertInstanceOf(RawSQLChange.class, parse("DROP MATERIALIZED VIEW mv", POSTGRES).get(0));
    }

    @Test
    void renameColumnByAlterTableAndBySpRename() throws Exception {
        // The qualified table name "sales.date_fact" is split into schema and table, and the two
        // column names are taken from either side of TO.
        RenameColumnChange oracle = (RenameColumnChange) parse("ALTER TABLE sales.date_fact RENAME COLUMN sold_date TO dt", ORACLE).get(0);
        assertEquals("sales", oracle.getSchemaName());
        assertEquals("date_fact", oracle.getTableName());
        assertEquals("sold_date", oracle.getOldColumnName());
        assertEquals("dt", oracle.getNewColumnName());

        // PostgreSQL allows RENAME without COLUMN; after ONLY t it is still read as a column
        // rename from "a".
        RenameColumnChange postgres = (RenameColumnChange) parse("ALTER TABLE ONLY t RENAME a TO b", POSTGRES).get(0);
        assertEquals("t", postgres.getTableName());
        assertEquals("a", postgres.getOldColumnName());

        // The first argument of sp_rename, 'dbo.orders.amount', is split at its dots into schema,
        // table and old column. The second argument gives the new name, and the type argument
        // 'COLUMN' selects a column rename.
        RenameColumnChange sqlServer = (RenameColumnChange) parse("EXEC sp_rename 'dbo.orders.amount', 'total', 'COLUMN'", MSSQL).get(0);
        assertEquals("dbo", sqlServer.getSchemaName());
        assertEquals("orders", sqlServer.getTableName());
        assertEquals("amount", sqlServer.getOldColumnName());
        assertEquals("total", sqlServer.getNewColumnName());

        // Without the 'COLUMN' type argument the call is not turned into a rename change and stays
        // raw SQL.
        assertInstanceOf(RawSQLChange.class, parse("EXEC sp_rename 'dbo.orders', 'sales'", MSSQL).get(0));
    }

    @Test
    void renameSequenceOnPostgreSql() throws Exception {
        // IF EXISTS is skipped, and the schema of "s.seq" is stored apart from the old sequence
        // name.
        RenameSequenceChange change = (RenameSequenceChange) parse("ALTER SEQUENCE IF EXISTS s.seq RENAME TO seq2", POSTGRES).get(0);

        assertEquals("seq", change.getOldSequenceName());
        assertEquals("seq2", change.getNewSequenceName());
        assertEquals("s", change.getSchemaName());
    }

    @Test
    void renameTableButNotItsColumns() throws Exception {
        // RENAME TO with no COLUMN keyword is read as a table rename. The new name "t2" carries no
        // schema.
        RenameTableChange oracle = (RenameTableChange) parse("ALTER TABLE hr.t RENAME TO t2", ORACLE).get(0);
        assertEquals("hr", oracle.getSchemaName());
        assertEquals("t", oracle.getOldTableName());
        assertEquals("t2", oracle.getNewTableName());

        // The list holds exactly one change, so IF EXISTS and the schema add no extra change and
        // no column rename.
        List<Change> postgres = parse("ALTER TABLE IF EXISTS s.t RENAME TO t3", POSTGRES);
        assertEquals(1, postgres.size());
        assertEquals("t", ((RenameTableChange) postgres.get(0)).getOldTableName());
        assertEquals("s", ((RenameTableChange) postgres.get(0)).getSchemaName());
    }

    @Test
    void renameViewOnOracleAndPostgreSql() throws Exception {
        // Oracle's bare RENAME statement gives a single RenameViewChange.
        List<Change> oracle = parse("RENAME v_old TO v_new", ORACLE);
        assertEquals(1, oracle.size());
        RenameViewChange oracleView = (RenameViewChange) oracle.get(0);
        assertEquals("v_old", oracleView.getOldViewName());
        assertEquals("v_new", oracleView.getNewViewName());

        // ALTER VIEW ... RENAME TO gives schema "shop" plus the unqualified old and new view
        // names.
        RenameViewChange postgres = (RenameViewChange) parse("ALTER VIEW shop.v RENAME TO w", POSTGRES).get(0);
        assertEquals("shop", postgres.getSchemaName());
        assertEquals("v", postgres.getOldViewName());
        assertEquals("w", postgres.getNewViewName());
    }
}
