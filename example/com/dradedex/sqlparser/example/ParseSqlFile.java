/*
 * Reads the SQL file named by the second argument, splits it into statements, and has the shared
 * parser turn each statement into Liquibase changes for the database named by the first argument.
 * It then prints every change as XML, in statement order.
 */
package com.dradedex.sqlparser.example;

import com.dradedex.sqlparser.SqlToChangeParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;
import liquibase.util.StringUtils;

import org.slf4j.LoggerFactory;

/**
 * Prints the Liquibase changes of each statement in a SQL file.
 * Usage: ParseSqlFile oracle|mssql|postgresql file.sql
 */
public class ParseSqlFile {

    public static void main(String[] args) throws Exception {
        // Keeps Liquibase's DEBUG lines out of the output.
        ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);

        // The first argument picks the database by its Liquibase short name; with fewer than two
        // arguments the args lookups throw.
        Database database = DatabaseFactory.getInstance().getDatabase(args[0]);
        String script = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        XMLChangeLogSerializer serializer = new XMLChangeLogSerializer();
        for (String statement : StringUtils.processMutliLineSQL(script, true, true, null)) {
            for (Change change : SqlToChangeParser.getInstance().parse(statement, database)) {
                System.out.println(serializer.serialize(change, true));
            }
        }
    }
}
