/*
 * Checks, through ParserTestSupport.parse, which changes ALTER TABLE statements and the
 * constraints inside CREATE TABLE give on Oracle, SQL Server and PostgreSQL, and in what order.
 * Each test parses SQL text for one database and asserts on the change classes and their fields.
 * The order checks pin down that constraints and indexes come back as separate changes beside the
 * table or column change. One test also reads SqlToChangeParser's index cache, which ties it to a
 * CREATE INDEX parsed just before in the same method.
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
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnConfigAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddPrimaryKeyChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddUniqueConstraintChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateIndexChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateTableChangeAppDBA;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintChange;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.exception.UnsupportedSqlParserException;

import java.math.BigInteger;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.AddAutoIncrementChange;
import liquibase.change.core.ModifyDataTypeChange;
import liquibase.change.core.RawSQLChange;

import org.junit.jupiter.api.Test;

class AlterTableTest {

    @Test
    void addColumnsOnOracle() throws Exception {
        // The type keeps its length as written, NUMBER(5), and DEFAULT 0 lands in the numeric
        // default rather than the text one.
        List<Change> changes = parse("ALTER TABLE hr.emp ADD (c1 NUMBER(5) DEFAULT 0, c2 DATE NOT NULL)", ORACLE);

        assertEquals(1, changes.size());
        AddColumnChangeAppDBA change = assertInstanceOf(AddColumnChangeAppDBA.class, changes.get(0));
        assertEquals("emp", change.getTableName());
        assertEquals("c1", change.getColumns().get(0).getName());
        assertEquals("NUMBER(5)", change.getColumns().get(0).getType());
        assertEquals(0, change.getColumns().get(0).getDefaultValueNumeric().intValue());
        assertEquals("c2", change.getColumns().get(1).getName());
        assertFalse(change.getColumns().get(1).getConstraints().isNullable());

        // A CONSTRAINT inside the ADD group is not a column: the column change keeps only c3, and
        // the primary key follows as a second change.
        List<Change> withConstraint = parse("ALTER TABLE hr.emp ADD (c3 DATE, CONSTRAINT pk_c3 PRIMARY KEY (c3))", ORACLE);
        assertEquals(1, ((AddColumnChangeAppDBA) withConstraint.get(0)).getColumns().size());
        assertInstanceOf(AddPrimaryKeyChangeAppDBA.class, withConstraint.get(1));
    }

    @Test
    void addColumnsOnSqlServerSkipConstraintsAndReadStorageOptions() throws Exception {
        // SQL Server writes ADD without parentheses; the trailing table constraint becomes its own
        // change after the columns.
        List<Change> changes = parse("ALTER TABLE dbo.emp ADD c1 int NULL, c2 varchar(10) SPARSE COLLATE Latin1_General_CI_AS, "
                + "CONSTRAINT uq_c1 UNIQUE (c1)", MSSQL);

        AddColumnChangeAppDBA change = assertInstanceOf(AddColumnChangeAppDBA.class, changes.get(0));
        assertEquals(2, change.getColumns().size());
        assertTrue(change.getColumns().get(0).getConstraints().isNullable());
        AddColumnConfigAppDBA c2 = (AddColumnConfigAppDBA) change.getColumns().get(1);
        assertEquals("varchar(10)", c2.getType());
        // The storage options text lowers the keywords SPARSE and COLLATE but keeps the collation
        // name as written.
        assertEquals("sparse collate Latin1_General_CI_AS", c2.getStorageOptionsText());
        assertEquals("mssql", c2.getStorageOptions().get(0).getDbms());
        assertInstanceOf(AddUniqueConstraintChangeAppDBA.class, changes.get(1));
    }

    @Test
    void addColumnsOnPostgreSqlPassOverColumnAndIfNotExists() throws Exception {
        // COLUMN and IF NOT EXISTS are passed over, each ADD item adds one column to the same
        // change, and REPLICA IDENTITY FULL adds none, so two columns remain.
        List<Change> changes = parse("ALTER TABLE t ADD COLUMN IF NOT EXISTS c varchar(20) NOT NULL DEFAULT 'x', "
                + "ADD d int CHECK (d > 0), REPLICA IDENTITY FULL", POSTGRES);

        AddColumnChangeAppDBA change = assertInstanceOf(AddColumnChangeAppDBA.class, changes.get(0));
        assertEquals(2, change.getColumns().size());
        assertEquals("c", change.getColumns().get(0).getName());
        assertEquals("varchar(20)", change.getColumns().get(0).getType());
        assertEquals("x", change.getColumns().get(0).getDefaultValue());
        assertEquals("d", change.getColumns().get(1).getName());
        // The column's check constraint keeps its parentheses here, unlike
        // AddCheckConstraintChange bodies, which drop them.
        assertEquals("(d > 0)", change.getColumns().get(1).getConstraints().getCheckConstraint());
    }

    @Test
    void primaryKeyInlineInCreateTableComesAfterTheTable() throws Exception {
        // An inline PRIMARY KEY has no constraint name, so the key change carries null for it and
        // comes after the table change.
        List<Change> changes = parse("CREATE TABLE t (id int PRIMARY KEY, name varchar(9))", POSTGRES);

        assertEquals(2, changes.size());
        assertInstanceOf(CreateTableChangeAppDBA.class, changes.get(0));
        AddPrimaryKeyChangeAppDBA key = assertInstanceOf(AddPrimaryKeyChangeAppDBA.class, changes.get(1));
        assertEquals("t", key.getTableName());
        assertEquals("id", key.getColumnNames());
        assertNull(key.getConstraintName());
    }

    @Test
    void primaryKeyAddedByConstraintOnSqlServer() throws Exception {
        // The bare form WITH FILLFACTOR = 80 is read, as well as the parenthesised list below.
        AddPrimaryKeyChangeAppDBA key = (AddPrimaryKeyChangeAppDBA) parse(
                "ALTER TABLE dbo.t ADD CONSTRAINT pk_t PRIMARY KEY NONCLUSTERED (a, b) WITH FILLFACTOR = 80", MSSQL).get(0);

        assertEquals("pk_t", key.getConstraintName());
        assertEquals("dbo", key.getSchemaName());
        assertEquals("a, b", key.getColumnNames());
        // NONCLUSTERED sets clustered to false rather than leaving it unset.
        assertFalse(key.getClustered());
        assertEquals(Short.valueOf((short) 80), key.getFillFactor());

        AddPrimaryKeyChangeAppDBA withOptions = (AddPrimaryKeyChangeAppDBA) parse(
                "ALTER TABLE dbo.c ADD CONSTRAINT pk_c PRIMARY KEY CLUSTERED (id) WITH (fillfactor = 80, pad_index = on, statistics_norecompute = on)", MSSQL).get(0);
        assertEquals(Short.valueOf((short) 80), withOptions.getFillFactor());
        assertTrue(withOptions.getPadIndex());
        // STATISTICS_NORECOMPUTE = ON is read inverted: it turns recomputeStatistics off.
        assertFalse(withOptions.getRecomputeStatistics());
    }

    @Test
    void primaryKeyUsingAnExistingIndexOnOracle() throws Exception {
        // USING INDEX with a name refers to an existing index, so no index change is made and the
        // qualified name splits into schema and name.
        List<Change> changes = parse("ALTER TABLE e1 ADD CONSTRAINT pk_e1 PRIMARY KEY (id) USING INDEX hr.ix_e1", ORACLE);

        assertEquals(1, changes.size());
        AddPrimaryKeyChangeAppDBA key = (AddPrimaryKeyChangeAppDBA) changes.get(0);
        assertEquals("hr", key.getForIndexSchemaName());
        assertEquals("ix_e1", key.getForIndexName());
    }

    @Test
    void primaryKeyUsingIndexAttributesGivesANewIndexOnOracle() throws Exception {
        // USING INDEX followed by attributes instead of a name builds a new unique index named
        // after the constraint, placed before the key; the tablespace goes to the index, not the
        // key.
        List<Change> changes = parse("ALTER TABLE e2 ADD CONSTRAINT pk_e2 PRIMARY KEY (id) USING INDEX TABLESPACE users", ORACLE);

        assertEquals(2, changes.size());
        CreateIndexChangeAppDBA index = assertInstanceOf(CreateIndexChangeAppDBA.class, changes.get(0));
        assertEquals("pk_e2", index.getIndexName());
        assertEquals("e2", index.getTableName());
        assertTrue(index.isUnique());
        assertEquals("id", index.getColumns().get(0).getName());
        assertEquals("users", index.getTablespace());
        // Unlike a parsed CREATE INDEX, whose storage text is upper-cased with a trailing space,
        // this text keeps its case as written.
        assertEquals("TABLESPACE users", index.getStorageOptions().get(0).getStorageOptions());
        AddPrimaryKeyChangeAppDBA key = (AddPrimaryKeyChangeAppDBA) changes.get(1);
        assertEquals("pk_e2", key.getForIndexName());
        assertNull(key.getTablespace());
    }

    @Test
    void primaryKeyReusesAnIndexCreatedUnderItsName() throws Exception {
        // The CREATE INDEX must be parsed first: it lands in SqlToChangeParser's class-level cache
        // under the index name and table name joined by an underscore, pk_e3_e3.
        CreateIndexChangeAppDBA index = (CreateIndexChangeAppDBA) parse("CREATE UNIQUE INDEX pk_e3 ON e3 (b, a)", ORACLE).get(0);
        assertSame(index, SqlToChangeParser.getIndexChangesCache().get("pk_e3_e3"));

        // With a cached index of the constraint's name on the same table, no new index is made:
        // only the key comes back, and the USING INDEX attributes are written into the cached
        // index object.
        List<Change> changes = parse("ALTER TABLE e3 ADD CONSTRAINT pk_e3 PRIMARY KEY (a, b) USING INDEX TABLESPACE idx", ORACLE);

        assertEquals(1, changes.size());
        assertEquals("pk_e3", ((AddPrimaryKeyChangeAppDBA) changes.get(0)).getForIndexName());
        assertEquals("idx", index.getTablespace());
        assertEquals("TABLESPACE idx", index.getStorageOptions().get(0).getStorageOptions());
    }

    @Test
    void primaryKeyWithAnInlineCreateIndexOnOracle() throws Exception {
        // An inline CREATE INDEX gives an index change under its own name ahead of the key, which
        // keeps the constraint name.
        List<Change> changes = parse("ALTER TABLE e4 ADD CONSTRAINT pk_e4 PRIMARY KEY (id) "
                + "USING INDEX (CREATE UNIQUE INDEX ix_e4 ON e4 (id) TABLESPACE users)", ORACLE);

        assertEquals(2, changes.size());
        CreateIndexChangeAppDBA index = (CreateIndexChangeAppDBA) changes.get(0);
        assertEquals("ix_e4", index.getIndexName());
        assertEquals("users", index.getTablespace());
        assertEquals("pk_e4", ((AddPrimaryKeyChangeAppDBA) changes.get(1)).getConstraintName());

        // Here the key's index reference comes from the inline index's qualified name, hr.ix_d3,
        // rather than from the constraint.
        AddPrimaryKeyChangeAppDBA key = (AddPrimaryKeyChangeAppDBA) parse("ALTER TABLE hr.dept3 ADD CONSTRAINT pk_dept3 PRIMARY KEY (id) "
                + "USING INDEX (CREATE UNIQUE INDEX hr.ix_d3 ON hr.dept3 (id))", ORACLE).get(1);
        assertEquals("ix_d3", key.getForIndexName());
        assertEquals("hr", key.getForIndexSchemaName());
    }

    @Test
    void inlineCreateIndexWithoutANameIsRefused() {
        // An inline CREATE INDEX without a name fails with a message about the missed index name;
        // the same inline form after a UNIQUE constraint is refused as unsupported even with a
        // name.
        SqlParserException exception = assertThrows(SqlParserException.class, () -> parse(
                "ALTER TABLE e5 ADD CONSTRAINT pk_e5 PRIMARY KEY (id) USING INDEX (CREATE INDEX ON e5 (id))", ORACLE));
        assertTrue(exception.getMessage().contains("missed index name"));
        assertThrows(UnsupportedSqlParserException.class, () -> parse(
                "ALTER TABLE e5 ADD CONSTRAINT uq_e5 UNIQUE (id) USING INDEX (CREATE INDEX ix ON e5 (id))", ORACLE));
    }

    @Test
    void uniqueConstraintWithUsingIndexAttributesOnOracle() throws Exception {
        // A unique constraint with USING INDEX attributes follows the primary key pattern: first a
        // new index named after the constraint, then the constraint pointing at it. DEFERRABLE,
        // INITIALLY DEFERRED and DISABLE each set their own flag.
        List<Change> changes = parse("ALTER TABLE hr.u1 ADD CONSTRAINT uq_u1 UNIQUE (a, b) DEFERRABLE INITIALLY DEFERRED "
                + "DISABLE USING INDEX PCTFREE 10", ORACLE);

        assertEquals(2, changes.size());
        CreateIndexChangeAppDBA index = (CreateIndexChangeAppDBA) changes.get(0);
        assertEquals("uq_u1", index.getIndexName());
        assertEquals(2, index.getColumns().size());
        AddUniqueConstraintChangeAppDBA unique = (AddUniqueConstraintChangeAppDBA) changes.get(1);
        assertEquals("uq_u1", unique.getConstraintName());
        assertEquals("hr", unique.getSchemaName());
        assertEquals("a, b", unique.getColumnNames());
        assertTrue(unique.getDeferrable());
        assertTrue(unique.getInitiallyDeferred());
        assertTrue(unique.getDisabled());
        assertEquals("uq_u1", unique.getForIndexName());
    }

    @Test
    void uniqueConstraintReadsSqlServerIndexOptionsInEitherCase() throws Exception {
        // Option names and values are matched in lower case here and in upper case below;
        // allow_row_locks = off reads as false, and data_compression keeps its value as text.
        AddUniqueConstraintChangeAppDBA unique = (AddUniqueConstraintChangeAppDBA) parse(
                "ALTER TABLE t ADD CONSTRAINT uq UNIQUE CLUSTERED (a) "
                        + "WITH (data_compression = page, allow_row_locks = off, pad_index = on)", MSSQL).get(0);

        assertTrue(unique.getClustered());
        assertEquals("page", unique.getDataCompression());
        assertFalse(unique.getAllowRowLocks());
        assertTrue(unique.getPadIndex());

        AddUniqueConstraintChangeAppDBA upperCase = (AddUniqueConstraintChangeAppDBA) parse(
                "ALTER TABLE dbo.c ADD CONSTRAINT uq_c UNIQUE (email) WITH (FILLFACTOR = 70, PAD_INDEX = ON, STATISTICS_NORECOMPUTE = ON)", MSSQL).get(0);
        assertEquals(Short.valueOf((short) 70), upperCase.getFillFactor());
        assertTrue(upperCase.getPadIndex());
        assertFalse(upperCase.getRecomputeStatistics());
    }

    @Test
    void uniqueConstraintThatStartsItsGroup() throws Exception {
        // UNIQUE directly after ADD, with no CONSTRAINT and no name, gives one change on both
        // PostgreSQL and SQL Server.
        List<Change> altered = parse("ALTER TABLE t ADD UNIQUE (a)", POSTGRES);
        assertEquals(1, altered.size());
        assertEquals("a", ((AddUniqueConstraintChangeAppDBA) altered.get(0)).getColumnNames());
        assertEquals(1, parse("ALTER TABLE t ADD UNIQUE (a)", MSSQL).size());

        // Inside CREATE TABLE the same bare UNIQUE gives a second change that takes schema and
        // table from the table name, after IF NOT EXISTS is passed over.
        List<Change> created = parse("CREATE TABLE IF NOT EXISTS s.t (a int, UNIQUE (a))", POSTGRES);
        assertEquals(2, created.size());
        AddUniqueConstraintChangeAppDBA unique = (AddUniqueConstraintChangeAppDBA) created.get(1);
        assertEquals("s", unique.getSchemaName());
        assertEquals("t", unique.getTableName());
        assertEquals("a", unique.getColumnNames());
    }

    @Test
    void checkConstraintsOfCreateAndAlterTable() throws Exception {
        // Both the named column-level check and the unnamed table-level one become changes after
        // the table, three in all; the body loses its outer parentheses.
        List<Change> created = parse("CREATE TABLE t (a int CONSTRAINT ck_a CHECK (a > 0), b int, CHECK (b < a))", ORACLE);
        assertEquals(3, created.size());
        AddCheckConstraintChange named = (AddCheckConstraintChange) created.get(1);
        assertEquals("ck_a", named.getConstraintName());
        assertEquals("a > 0", named.getConstraintBody());
        assertEquals("t", named.getTableName());
        assertNull(((AddCheckConstraintChange) created.get(2)).getConstraintName());

        AddCheckConstraintChange altered = (AddCheckConstraintChange) parse(
                "ALTER TABLE hr.t ADD CONSTRAINT ck_b CHECK (b IN ('x', 'y')) DISABLE", ORACLE).get(0);
        assertEquals("hr", altered.getSchemaName());
        // The body is rebuilt from tokens: the space before IN's parenthesis is gone, while the
        // quoted values keep theirs.
        assertEquals("b IN('x', 'y')", altered.getConstraintBody());
        assertTrue(altered.getDisabled());
    }

    @Test
    void modifyToIdentityGivesAutoIncrementAndNoTypeChange() throws Exception {
        // The identity change comes after the type change even though id is written first, and id
        // gets no type change of its own.
        List<Change> changes = parse("ALTER TABLE hr.t MODIFY (id GENERATED ALWAYS AS IDENTITY, n NUMBER(3))", ORACLE);

        assertEquals(2, changes.size());
        ModifyDataTypeChange type = assertInstanceOf(ModifyDataTypeChange.class, changes.get(0));
        assertEquals("n", type.getColumnName());
        AddAutoIncrementChange identity = assertInstanceOf(AddAutoIncrementChange.class, changes.get(1));
        assertEquals("hr", identity.getSchemaName());
        assertEquals("t", identity.getTableName());
        assertEquals("id", identity.getColumnName());

        // Identity options in parentheses give the start and increment values as BigInteger.
        AddAutoIncrementChange options = (AddAutoIncrementChange) parse(
                "ALTER TABLE hr.emp MODIFY (id GENERATED BY DEFAULT AS IDENTITY (START WITH 100 INCREMENT BY 10))", ORACLE).get(0);
        assertEquals(BigInteger.valueOf(100), options.getStartWith());
        assertEquals(BigInteger.valueOf(10), options.getIncrementBy());
    }

    @Test
    void modifyDataTypeOnEachDatabase() throws Exception {
        // The space in VARCHAR2 (4000) is dropped from the new type, and DEFAULT and NOT NULL are
        // left out of it.
        List<Change> oracle = parse("ALTER TABLE f1 MODIFY (c1 VARCHAR2 (4000) DEFAULT 'a' NOT NULL, c2 DATE)", ORACLE);
        assertEquals(2, oracle.size());
        assertEquals("c1", ((ModifyDataTypeChange) oracle.get(0)).getColumnName());
        assertEquals("VARCHAR2(4000)", ((ModifyDataTypeChange) oracle.get(0)).getNewDataType());
        assertEquals("DATE", ((ModifyDataTypeChange) oracle.get(1)).getNewDataType());

        // SQL Server's ALTER COLUMN type text is rebuilt with a space after the comma, decimal(12,
        // 2).
        ModifyDataTypeChange sqlServer = (ModifyDataTypeChange) parse("ALTER TABLE dbo.t ALTER COLUMN c decimal(12,2) NOT NULL", MSSQL).get(0);
        assertEquals("dbo", sqlServer.getSchemaName());
        assertEquals("c", sqlServer.getColumnName());
        assertEquals("decimal(12, 2)", sqlServer.getNewDataType());

        // ONLY is passed over, the USING expression is not part of the type, and ALTER without
        // COLUMN is read too.
        List<Change> postgres = parse("ALTER TABLE ONLY t ALTER COLUMN c TYPE varchar(20) USING c::varchar, ALTER d TYPE int", POSTGRES);
        assertEquals(2, postgres.size());
        assertEquals("t", ((ModifyDataTypeChange) postgres.get(0)).getTableName());
        assertEquals("varchar(20)", ((ModifyDataTypeChange) postgres.get(0)).getNewDataType());
        assertEquals("d", ((ModifyDataTypeChange) postgres.get(1)).getColumnName());

        // A column named type is still read: only the TYPE item gives a change, and SET DEFAULT
        // gives none.
        List<Change> columnNamedType = parse("ALTER TABLE t ALTER COLUMN type TYPE bigint, ALTER COLUMN type SET DEFAULT 0", POSTGRES);
        assertEquals(1, columnNamedType.size());
        assertEquals("bigint", ((ModifyDataTypeChange) columnNamedType.get(0)).getNewDataType());
    }

    @Test
    void modifyOfAPartitionOrLobIsNotATypeChange() throws Exception {
        // MODIFY PARTITION and a MODIFY of LOB storage are not type changes; they come back as raw
        // SQL, the first with the statement text unchanged.
        String partition = "ALTER TABLE f1 MODIFY PARTITION p1 COMPRESS";
        assertEquals(partition, ((RawSQLChange) parse(partition, ORACLE).get(0)).getSql());
        assertInstanceOf(RawSQLChange.class, parse("ALTER TABLE f1 MODIFY (LOB(a, b) STORE AS SECUREFILE)", ORACLE).get(0));
    }
}
