/*
 * Checks two ParserUtils helpers. isUnSupported flags a statement by its leading words or by the
 * classes of the changes already parsed from it. removeDelimitersFromEnd strips trailing statement
 * terminators.
 */
package com.dradedex.sqlparser.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;

import java.util.Arrays;
import java.util.Collections;

import liquibase.change.core.CreateTableChange;

import org.junit.jupiter.api.Test;

class ParserUtilsTest {

    @Test
    void isUnSupportedBySqlAndByChangeClass() {
        assertTrue(ParserUtils.isUnSupported("CREATE OR REPLACE FUNCTION f RETURN NUMBER", Collections.emptyList()));
        // A leading line comment and a double space do not hide ALTER PROCEDURE.
        assertTrue(ParserUtils.isUnSupported("-- header\nalter  procedure p compile", Collections.emptyList()));
        assertFalse(ParserUtils.isUnSupported("CREATE TABLE t (a int)", Collections.singletonList(new CreateTableChange())));
        // The text matches no unsupported form, yet a list with a CreateTriggerChange next to a
        // CreateTableChange counts as unsupported.
        assertTrue(ParserUtils.isUnSupported("statement", Arrays.asList(new CreateTableChange(), new CreateTriggerChange())));
    }

    @Test
    void removeDelimitersFromEndTakesOffMixedDelimiters() {
        assertEquals("SELECT 1", ParserUtils.removeDelimitersFromEnd("  SELECT 1;\nGO  "));
        // Semicolons, "/", GO and line breaks are stripped from the end in any mix and repeatedly,
        // while a semicolon inside the text is kept.
        assertEquals("BEGIN x; END", ParserUtils.removeDelimitersFromEnd("BEGIN x; END;;\n/\n"));
        assertEquals("DROP TABLE cargo", ParserUtils.removeDelimitersFromEnd("DROP TABLE cargo"));
    }
}
