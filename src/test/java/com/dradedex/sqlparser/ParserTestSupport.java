/*
 * Holds one shared Oracle, SQL Server and PostgreSQL database object for the parser tests, and
 * sends every parse through the SqlToChangeParser singleton, the same entry point that a caller of
 * the library uses.
 */
package com.dradedex.sqlparser;

import java.util.List;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;

/**
 * Parses as a caller of the library does.
 */
final class ParserTestSupport {

    static final Database ORACLE = new OracleDatabase();
    static final Database MSSQL = new MSSQLDatabase();
    static final Database POSTGRES = new PostgresDatabase();

    private ParserTestSupport() {
    }

    static List<Change> parse(String sql, Database database) throws Exception {
        return SqlToChangeParser.getInstance().parse(sql, database);
    }
}
