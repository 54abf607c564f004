/*
 * Checks, through ParserTestSupport.parse, which changes CREATE TABLE, INDEX, SEQUENCE, SYNONYM,
 * TRIGGER and VIEW statements give on Oracle, SQL Server and PostgreSQL, and which statements fall
 * back to raw SQL. Each test parses one statement for one database and asserts on the change
 * classes and their fields. Statements that no reader takes, or that a reader refuses, are
 * expected as a RawSQLChange holding the SQL.
 */
package com.dradedex.sqlparser;

import static com.dradedex.sqlparser.ParserTestSupport.MSSQL;
import static com.dradedex.sqlparser.ParserTestSupport.ORACLE;
import static com.dradedex.sqlparser.ParserTestSupport.POSTGRES;
import static com.dradedex.sqlparser.ParserTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.appdba.rawsql.change.RawSQLChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateIndexChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateTableChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.liquibase.ext.appdba.view.change.CreateViewChangeAppDBA;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;

import java.math.BigInteger;
import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.change.Change;
import liquibase.change.core.CreateSequenceChange;
import liquibase.change.core.RawSQLChange;

import org.junit.jupiter.api.Test;

class CreateStatementsTest {

    @Test
    void createTableOnOracleReadsColumnsAndStorageClause() throws Exception {
        // The trailing semicolon is not part of any column or option, and the identity clause
        // marks the column auto-increment without entering its type.
        List<Change> changes = parse("CREATE TABLE hr.emp (id NUMBER GENERATED ALWAYS AS IDENTITY, "
                + "name VARCHAR2(50) DEFAULT 'x' NOT NULL, period DATE) TABLESPACE users;", ORACLE);

        assertEquals(1, changes.size());
        CreateTableChangeAppDBA change = assertInstanceOf(CreateTableChangeAppDBA.class, changes.get(0));
        assertEquals("hr", change.getSchemaName());
        assertEquals("emp", change.getTableName());
        assertEquals(3, change.getColumns().size());
        ColumnConfig id = change.getColumns().get(0);
        assertEquals("NUMBER", id.getType());
        assertTrue(id.isAutoIncrement());
        ColumnConfig name = change.getColumns().get(1);
        assertEquals("VARCHAR2(50)", name.getType());
        assertEquals("x", name.getDefaultValue());
        assertFalse(name.getConstraints().isNullable());
        // A stream that starts with "period" but not PERIOD FOR is a column.
        assertEquals("period", change.getColumns().get(2).getName());
        assertEquals("oracle", change.getStorageOptions().get(0).getDbms());
        // The storage clause after the column group is upper-cased and gets a trailing space.
        assertEquals("TABLESPACE USERS ", change.getStorageOptions().get(0).getStorageOptions());
    }

    @Test
    void createTableOnSqlServerReadsIdentityAndDefaults() throws Exception {
        // The table-level CHECK is not a column, so four columns remain.
        List<Change> changes = parse("CREATE TABLE dbo.t (id int IDENTITY(100,5) NOT NULL, "
                + "amount decimal(10,2) CONSTRAINT df_amount DEFAULT ((0)), created datetime DEFAULT (getdate()), "
                + "code nvarchar(10) DEFAULT N'abc', CONSTRAINT ck_t CHECK (amount >= 0))", MSSQL);

        CreateTableChangeAppDBA change = assertInstanceOf(CreateTableChangeAppDBA.class, changes.get(0));
        assertEquals(4, change.getColumns().size());
        ColumnConfig id = change.getColumns().get(0);
        assertTrue(id.isAutoIncrement());
        // IDENTITY(100,5) gives start 100 and increment 5.
        assertEquals(BigInteger.valueOf(100), id.getStartWith());
        assertEquals(BigInteger.valueOf(5), id.getIncrementBy());
        ColumnConfig amount = change.getColumns().get(1);
        // decimal(10,2) comes back with a space after the comma.
        assertEquals("decimal(10, 2)", amount.getType());
        // DEFAULT ((0)) is unwrapped to the number 0 and keeps its constraint name; DEFAULT
        // (getdate()) becomes a computed default and N'abc' a plain text one.
        assertEquals(0, amount.getDefaultValueNumeric().intValue());
        assertEquals("df_amount", amount.getDefaultValueConstraintName());
        assertEquals("getdate()", change.getColumns().get(2).getDefaultValueComputed().getValue());
        assertEquals("abc", change.getColumns().get(3).getDefaultValue());
        // With nothing after the column group, no storage options list is set at all.
        assertNull(change.getStorageOptions());
    }

    @Test
    void createTableOnPostgreSqlPassesOverIfNotExists() throws Exception {
        // IF NOT EXISTS is passed over, the quoted collation is not part of the type, and LIKE
        // other adds no column, leaving two.
        List<Change> changes = parse("CREATE TABLE IF NOT EXISTS s.item (id int GENERATED ALWAYS AS IDENTITY, "
                + "label varchar(20) COLLATE \"C\" NOT NULL, LIKE other)", POSTGRES);

        CreateTableChangeAppDBA change = assertInstanceOf(CreateTableChangeAppDBA.class, changes.get(0));
        assertEquals("s", change.getSchemaName());
        assertEquals("item", change.getTableName());
        assertEquals(2, change.getColumns().size());
        assertTrue(change.getColumns().get(0).isAutoIncrement());
        assertEquals("varchar(20)", change.getColumns().get(1).getType());
    }

    @Test
    void createTableAsSelectIsKeptAsRawSql() throws Exception {
        // AS SELECT gives a RawSQLChangeAppDBA rather than a table change, keeping the whole
        // statement and recording the object type, operation, schema and name.
        String sql = "CREATE TABLE hr.emp_copy AS SELECT * FROM hr.emp";
        List<Change> changes = parse(sql, ORACLE);

        assertEquals(1, changes.size());
        RawSQLChangeAppDBA change = assertInstanceOf(RawSQLChangeAppDBA.class, changes.get(0));
        assertEquals(sql, change.getSql());
        assertEquals(RawSQLChangeAppDBA.DbObjectType.TABLE_TYPE, change.getObjectType());
        assertEquals(RawSQLChangeAppDBA.OperationType.CREATE, change.getOperationType());
        assertEquals("hr", change.getSchemaName());
        assertEquals("emp_copy", change.getObjectName());
    }

    @Test
    void createTableWithModifiersItDoesNotKnowGivesRawSql() throws Exception {
        // An unknown word between CREATE and TABLE gives the plain RawSQLChange, not the AppDBA
        // raw change of the AS SELECT case.
        List<Change> changes = parse("CREATE SHARDED TABLE t (a int)", ORACLE);

        assertInstanceOf(RawSQLChange.class, changes.get(0));
        assertEquals(1, changes.size());
    }

    @Test
    void createIndexReadsNameTableColumnsAndStorage() throws Exception {
        // Exercises CreateIndexSqlReader: b DESC sets descending on b alone, and the tablespace is
        // kept both as a value and inside the storage text.
        List<Change> changes = parse("CREATE UNIQUE INDEX ix_emp ON hr.emp (a, b DESC) TABLESPACE users", ORACLE);

        assertEquals(1, changes.size());
        CreateIndexChangeAppDBA change = assertInstanceOf(CreateIndexChangeAppDBA.class, changes.get(0));
        assertEquals("ix_emp", change.getIndexName());
        assertTrue(change.isUnique());
        assertEquals("hr", change.getSchemaName());
        assertEquals("emp", change.getTableName());
        assertEquals("a", change.getColumns().get(0).getName());
        assertEquals("b", change.getColumns().get(1).getName());
        assertTrue(change.getColumns().get(1).getDescending());
        assertEquals("users", change.getTablespace());
        assertEquals("TABLESPACE USERS ", change.getStorageOptions().get(0).getStorageOptions());

        // An item of more than one token, LOWER(email), becomes a computed column named by its
        // text.
        ColumnConfig expression = ((CreateIndexChangeAppDBA) parse("CREATE UNIQUE INDEX hr.ix_emp_mail ON hr.emp (LOWER(email))", ORACLE).get(0)).getColumns().get(0);
        assertEquals("LOWER(email)", expression.getName());
        assertTrue(expression.getComputed());
    }

    @Test
    void createIndexPassesOverPostgreSqlWordsAndReadsSqlServerClustering() throws Exception {
        // CONCURRENTLY, IF NOT EXISTS and ONLY are passed over; without UNIQUE, isUnique stays
        // null.
        CreateIndexChangeAppDBA postgres = (CreateIndexChangeAppDBA) parse(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS ix_pg ON ONLY s.t (a)", POSTGRES).get(0);
        assertEquals("ix_pg", postgres.getIndexName());
        assertEquals("t", postgres.getTableName());
        assertNull(postgres.isUnique());

        CreateIndexChangeAppDBA sqlServer = (CreateIndexChangeAppDBA) parse(
                "CREATE NONCLUSTERED INDEX ix_ms ON dbo.t (a)", MSSQL).get(0);
        assertFalse(sqlServer.getClustered());
    }

    @Test
    void createSequenceReadsItsOptions() throws Exception {
        // NOCACHE gives a cache size of 0 and CYCLE sets the cycle flag.
        CreateSequenceChange oracle = (CreateSequenceChange) parse(
                "CREATE SEQUENCE hr.seq START WITH 10 INCREMENT BY 5 MAXVALUE 999 NOCACHE CYCLE", ORACLE).get(0);
        assertEquals("hr", oracle.getSchemaName());
        assertEquals("seq", oracle.getSequenceName());
        assertEquals(BigInteger.TEN, oracle.getStartValue());
        assertEquals(BigInteger.valueOf(5), oracle.getIncrementBy());
        assertEquals(BigInteger.valueOf(999), oracle.getMaxValue());
        assertEquals(BigInteger.ZERO, oracle.getCacheSize());
        assertTrue(oracle.getCycle());

        // PostgreSQL's START and INCREMENT without WITH or BY are read, and NO MAXVALUE leaves the
        // maximum unset.
        CreateSequenceChange postgres = (CreateSequenceChange) parse(
                "CREATE SEQUENCE IF NOT EXISTS s2 START 3 INCREMENT 2 NO MAXVALUE", POSTGRES).get(0);
        assertEquals("s2", postgres.getSequenceName());
        assertEquals(BigInteger.valueOf(3), postgres.getStartValue());
        assertEquals(BigInteger.valueOf(2), postgres.getIncrementBy());
        assertNull(postgres.getMaxValue());
    }

    @Test
    void createSequenceAfterAnUnknownWordIsNotRead() throws Exception {
        // An unknown word between CREATE and SEQUENCE keeps the sequence reader from taking the
        // statement.
        assertInstanceOf(RawSQLChange.class, parse("CREATE LARGE SEQUENCE s", ORACLE).get(0));
    }

    @Test
    void createSynonymReadsBothNames() throws Exception {
        // OR REPLACE sets replaceIfExists and PUBLIC marks the synonym not private; the FOR target
        // splits into schema and name.
        CreateSynonymChange publicSynonym = (CreateSynonymChange) parse(
                "CREATE OR REPLACE PUBLIC SYNONYM emp FOR hr.emp", ORACLE).get(0);
        assertEquals("emp", publicSynonym.getSynonymName());
        assertEquals("hr", publicSynonym.getObjectSchemaName());
        assertEquals("emp", publicSynonym.getObjectName());
        assertTrue(publicSynonym.getReplaceIfExists());
        assertFalse(publicSynonym.isPrivate());

        // Without PUBLIC the synonym is private, and a qualified synonym name gives its own
        // schema.
        CreateSynonymChange privateSynonym = (CreateSynonymChange) parse("CREATE SYNONYM app.e FOR hr.emp", ORACLE).get(0);
        assertEquals("app", privateSynonym.getSynonymSchemaName());
        assertTrue(privateSynonym.isPrivate());
    }

    @Test
    void createTriggerKeepsTheWholeStatementAsBody() throws Exception {
        String oracleSql = "CREATE OR REPLACE TRIGGER trg BEFORE INSERT ON hr.emp FOR EACH ROW BEGIN :new.id := 1; END;";
        List<Change> changes = parse(oracleSql, ORACLE);
        assertEquals(1, changes.size());
        CreateTriggerChange oracle = (CreateTriggerChange) changes.get(0);
        assertEquals("trg", oracle.getTriggerName());
        assertEquals("emp", oracle.getTableName());
        // The trigger body is the whole statement minus its final semicolon, which the substring
        // drops.
        assertEquals(oracleSql.substring(0, oracleSql.length() - 1), oracle.getTriggerBody());

        // EXECUTE PROCEDURE and EXECUTE FUNCTION both give the function name without its
        // parentheses.
        CreateTriggerChange postgres = (CreateTriggerChange) parse(
                "CREATE TRIGGER trg2 BEFORE INSERT ON emp FOR EACH ROW EXECUTE PROCEDURE audit_fn()", POSTGRES).get(0);
        assertEquals("audit_fn", postgres.getProcedureName());
        assertEquals("audit_fn", ((CreateTriggerChange) parse(
                "CREATE TRIGGER trg4 BEFORE INSERT ON emp FOR EACH ROW EXECUTE FUNCTION audit_fn()", POSTGRES).get(0)).getProcedureName());

        // ON DATABASE gives the CATALOG scope and no table name.
        CreateTriggerChange sqlServer = (CreateTriggerChange) parse(
                "CREATE TRIGGER trg3 ON DATABASE FOR CREATE_TABLE AS PRINT 'x'", MSSQL).get(0);
        assertEquals("CATALOG", sqlServer.getScope());
        assertNull(sqlServer.getTableName());
    }

    @Test
    void createViewKeepsTheStatementAsItsQuery() throws Exception {
        // OR REPLACE and EDITIONING each set a flag, and the select query holds the full statement
        // text, which fullDefinition marks.
        String sql = "CREATE OR REPLACE EDITIONING VIEW hr.v AS SELECT id FROM hr.emp";
        CreateViewChangeAppDBA change = (CreateViewChangeAppDBA) parse(sql, ORACLE).get(0);

        assertEquals("hr", change.getSchemaName());
        assertEquals("v", change.getViewName());
        assertTrue(change.getReplaceIfExists());
        assertTrue(change.getEditioning());
        assertTrue(change.getFullDefinition());
        assertEquals(sql, change.getSelectQuery());
    }

    @Test
    void createMaterializedViewAndCreateSchemaAreNotRead() throws Exception {
        // CREATE MATERIALIZED VIEW is not read as a view. A CREATE SCHEMA that holds a nested
        // CREATE TABLE and CREATE VIEW gives one raw change, not one per nested statement and none
        // for the inline primary key.
        assertInstanceOf(RawSQLChange.class, parse("CREATE MATERIALIZED VIEW mv AS SELECT 1 FROM dual", ORACLE).get(0));
        List<Change> schema = parse("CREATE SCHEMA AUTHORIZATION hr CREATE TABLE t (a int PRIMARY KEY) "
                + "CREATE VIEW v AS SELECT a FROM t", ORACLE);
        assertEquals(1, schema.size());
        assertInstanceOf(RawSQLChange.class, schema.get(0));
    }

    @Test
    void statementNoReaderTakesGivesOneRawSqlChange() throws Exception {
        // The semicolon inside the quoted 'x;y' does not end the statement, while the closing
        // semicolon and the GO line are left out of the raw SQL.
        List<Change> changes = parse("INSERT INTO t (a, b) VALUES (1, 'x;y');\nGO", MSSQL);

        assertEquals(1, changes.size());
        assertEquals("INSERT INTO t (a, b) VALUES (1, 'x;y')", ((RawSQLChange) changes.get(0)).getSql());
        // A statement that starts with a parenthesis is kept as raw SQL too.
        assertInstanceOf(RawSQLChange.class, parse("(SELECT 1 FROM dual)", ORACLE).get(0));
    }
}
