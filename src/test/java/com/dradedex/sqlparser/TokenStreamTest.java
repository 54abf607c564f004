/*
 * Exercises TokenStream, which splits SQL text into statements and each statement into tokens:
 * keywords, qualified object names, quoted strings, and parenthesised groups that hold nested
 * streams. Each test starts from raw text passed to TokenStream.parse, then checks token classes
 * by position or compares toString. toString rebuilds the text with single spaces and joins a
 * group to the word before it. Phrase lookup, sub-streams and filtering are checked on one stream
 * at the end.
 */
package com.dradedex.sqlparser;

import static com.dradedex.sqlparser.ParserTestSupport.MSSQL;
import static com.dradedex.sqlparser.ParserTestSupport.ORACLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.sqlparser.token.GroupedTokens;
import com.dradedex.sqlparser.token.KeywordToken;
import com.dradedex.sqlparser.token.ObjectNameToken;
import com.dradedex.sqlparser.token.QuotedStringToken;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TokenStreamTest {

    /**
     * Parses with Oracle rules and fails the calling test unless the text holds exactly one
     * statement.
     */
    private static TokenStream single(String sql) {
        List<TokenStream> statements = TokenStream.parse(sql, ORACLE);
        assertEquals(1, statements.size());
        return statements.get(0);
    }

    @Test
    void createTableTokenizesIntoNameGroupAndStorageWords() {
        TokenStream tokens = single("CREATE TABLE hr.emp (id NUMBER(10) NOT NULL, name VARCHAR2(50) DEFAULT 'x') TABLESPACE users");

        // The six tokens are CREATE, TABLE, the name, the column group, TABLESPACE and users. Type
        // sizes and DEFAULT stay inside the group.
        assertEquals(6, tokens.size());
        assertTrue(((KeywordToken) tokens.get(0)).matches("create"));
        ObjectNameToken name = assertInstanceOf(ObjectNameToken.class, tokens.get(2));
        assertNull(name.getCatalog());
        assertEquals("hr", name.getSchema());
        assertEquals("emp", name.getName());
        GroupedTokens group = assertInstanceOf(GroupedTokens.class, tokens.get(3));
        assertEquals(2, group.groups.size());
        // Each comma-separated part of a group is its own stream. In the first part, id and NUMBER
        // come first, so the size group "(10)" sits at index 2.
        assertInstanceOf(GroupedTokens.class, group.groups.get(0).get(2));
        // Nested streams carry the same Database object as the outer stream.
        assertSame(ORACLE, group.groups.get(1).getDatabase());
        assertEquals("users", tokens.getString(5));
        // Reading one index past the end gives null rather than throwing.
        assertNull(tokens.getString(6));
    }

    @Test
    void quotedStringsAndQuotedNames() {
        TokenStream tokens = single("'it''s' N'x' \"Emp\" [dbo].[emp] srv.db.dbo.t `t`");

        QuotedStringToken text = assertInstanceOf(QuotedStringToken.class, tokens.get(0));
        // The value turns the doubled quote into one quote, while toString keeps the spelling of
        // the source.
        assertEquals("it's", text.getValue());
        assertEquals("'it''s'", text.toString());
        QuotedStringToken unicode = assertInstanceOf(QuotedStringToken.class, tokens.get(1));
        assertEquals("x", unicode.getValue());
        assertEquals("N'x'", unicode.toString());
        ObjectNameToken quoted = (ObjectNameToken) tokens.get(2);
        assertEquals("Emp", quoted.getName());
        assertEquals("\"Emp\"", quoted.toString());
        // Square brackets quote name parts just as double quotes do.
        assertEquals("dbo", ((ObjectNameToken) tokens.get(3)).getSchema());
        // With four name parts the first is dropped: "srv.db.dbo.t" gives catalog "db" and name
        // "t".
        ObjectNameToken fourParts = (ObjectNameToken) tokens.get(4);
        assertEquals("db", fourParts.getCatalog());
        assertEquals("t", fourParts.getName());
        // Backticks also quote a name.
        assertEquals("t", ((ObjectNameToken) tokens.get(5)).getName());
    }

    @Test
    void wordsNumbersAndSymbols() {
        TokenStream tokens = single("a<=1.5 AND b<>c||d::int, @p #tmp $x");

        // toString glues each comma to the token before it, so the replace puts a space back
        // before splitting. The expected list shows that <=, <>, || and :: each stay one token,
        // that "@" splits from "p", and that "#tmp" and "$x" stay whole.
        assertEquals(Arrays.asList("a", "<=", "1.5", "AND", "b", "<>", "c", "||", "d", "::", "int", ",", "@", "p", "#tmp", "$x"),
                Arrays.asList(tokens.toString().replace(",", " ,").split(" ")));
        // The number 1.5 comes out as a KeywordToken, so numbers share the word token class.
        assertInstanceOf(KeywordToken.class, tokens.get(2));
    }

    @Test
    void groupsNestAndEmptyGroupsHoldNoStream() {
        TokenStream tokens = single("f((a, (b)), ()) x");

        GroupedTokens outer = (GroupedTokens) tokens.get(1);
        assertEquals(2, outer.groups.size());
        // The first part of the outer group, "(a, (b))", is itself one group with two parts.
        GroupedTokens inner = (GroupedTokens) outer.groups.get(0).get(0);
        assertEquals(2, inner.groups.size());
        // "()" gives a group with no part streams at all.
        GroupedTokens empty = (GroupedTokens) outer.groups.get(1).get(0);
        assertTrue(empty.groups.isEmpty());
        // toString rebuilds the whole nesting, including the empty group.
        assertEquals("f((a, (b)), ()) x", tokens.toString());
    }

    @Test
    void commentsAreDroppedAndStatementsSplitAtTopLevelSemicolons() {
        // Semicolons inside comments, string literals and groups do not split the text, and ";;"
        // leaves no empty statement between the two.
        List<TokenStream> statements = TokenStream.parse(
                "DELETE /*+ hint; */ FROM t -- tail; comment\n WHERE a = ';' ;; INSERT INTO t VALUES (1; 2);", MSSQL);

        assertEquals(2, statements.size());
        assertEquals("DELETE FROM t WHERE a = ';'", statements.get(0).toString());
        // INSERT, INTO, t, VALUES and the value group make five tokens.
        assertEquals(5, statements.get(1).size());
        assertSame(MSSQL, statements.get(1).getDatabase());
    }

    @Test
    void toStringJoinsGroupsToTheWordBeforeThem() {
        // A group loses the space before it after a word such as VARCHAR2 or IN, but keeps it
        // after the symbol "=".
        assertEquals("VARCHAR2(4000) DEFAULT 'a' IN(1, 2) = (3)", single("VARCHAR2 (4000) DEFAULT 'a' IN (1,2) = (3)").toString());
    }

    @Test
    void phrasesAreFoundIgnoringCase() {
        TokenStream tokens = single("a NOT FOR REPLICATION b ON DELETE c");

        // A phrase is split on whitespace, so the double space still matches; the result is the
        // index of the phrase's first token.
        assertEquals(1, tokens.indexOf("not for  replication"));
        assertEquals(-1, tokens.indexOf("not for update"));
        // "on delete" starts at index 5 and "c" sits at 7, giving 5; the phrase "missing" is not
        // found and does not affect the result.
        assertEquals(5, tokens.indexOfFirstMatch(Arrays.asList("on delete", "c", "missing")));
        // The sub-stream starts after "replication" and stops before "on delete", leaving only
        // "b".
        assertEquals("b", tokens.subStream("replication", Arrays.asList("on delete")).toString());
        // A start word that is not found gives an empty stream, not null.
        assertEquals(0, tokens.subStream("missing", Arrays.asList("c")).size());
        // filter drops each listed word wherever it occurs, ignoring case, so ON stays behind
        // without its DELETE.
        assertEquals("a b ON c", tokens.filter("not", "for", "replication", "delete").toString());
        // A start index past the end gives an empty stream.
        assertEquals(0, tokens.subStream(20).size());
    }
}
