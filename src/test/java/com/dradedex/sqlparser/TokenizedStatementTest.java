/*
 * Tests TokenizedStatement, which matches a token stream against candidate keyword sequences and,
 * on a match, splits it into clauses that each start at one keyword of the sequence. The helper
 * tokenizes with Oracle rules and passes the first statement together with the sequences; a null
 * result means that no sequence fit. Clause lookup, stop keywords, the error for a missing clause
 * and TokenStream's key-value map are covered.
 */
package com.dradedex.sqlparser;

import static com.dradedex.sqlparser.ParserTestSupport.MSSQL;
import static com.dradedex.sqlparser.ParserTestSupport.ORACLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.sqlparser.exception.ClauseNotFoundException;
import com.dradedex.sqlparser.exception.SqlParserException;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TokenizedStatementTest {

    private static TokenizedStatement parse(String sql, String[]... sequences) {
        return TokenizedStatement.parse(sql, TokenStream.parse(sql, ORACLE).get(0), Arrays.asList(sequences));
    }

    @Test
    void keywordSequencesSplitTheStatementIntoClauses() {
        // The view sequence fails at its second word, so the table sequence is used, and its four
        // keywords give four clauses.
        TokenizedStatement statement = parse("ALTER TABLE t RENAME COLUMN a TO b",
                new String[] {"alter", "view", "rename", "to"}, new String[] {"alter", "table", "rename", "to"});

        assertEquals(4, statement.getClauses().size());
        // getAfter returns the clause that starts at "rename", holding the tokens up to the next
        // keyword. getNextClauseAfter returns the clause that follows it.
        assertEquals("COLUMN a", statement.getAfter("rename").getTokens().toString());
        assertEquals("b", statement.getNextClauseAfter("rename").getTokens().toString());
        // Matched keywords are written in lower case, as in the sequence, and all other tokens
        // keep the spelling of the source.
        assertEquals("alter table t rename COLUMN a to b", statement.toString());
        // A sequence whose later keyword never appears gives null, as does a sequence whose first
        // keyword differs from the statement's.
        assertNull(parse("ALTER TABLE t RENAME TO u", new String[] {"alter", "table", "modify"}));
        assertNull(parse("DROP TABLE t", new String[] {"alter", "table"}));
    }

    @Test
    void keywordsInsideAGroupAreConsumedWithoutStartingAClause() {
        // PRIMARY and KEY occur only inside the column group, so they start no clause and the
        // group stays in the table clause; the result is two clauses.
        TokenizedStatement statement = parse("CREATE TABLE t (id int PRIMARY KEY) TABLESPACE users",
                new String[] {"create", "table", "primary", "key"});

        assertEquals(2, statement.getClauses().size());
        assertEquals("t(id int PRIMARY KEY) TABLESPACE users", statement.getAfter("table").getTokens().toString());
    }

    @Test
    void stopKeywordsRefuseTheStatementEvenInsideGroups() {
        String sql = "CREATE TABLE t (doc XMLTYPE)";
        TokenStream tokens = TokenStream.parse(sql, ORACLE).get(0);
        String[] sequence = {"create", "table"};

        // Stop keywords are searched for inside groups too. "clob" is absent, so the statement is
        // built; "xmltype" is present, so the result is null.
        assertNotNull(TokenizedStatement.parse(sql, tokens, Arrays.asList(new String[][] {sequence}), new String[] {"clob"}));
        assertNull(TokenizedStatement.parse(sql, tokens, Arrays.asList(new String[][] {sequence}), new String[] {"xmltype"}));
    }

    @Test
    void aMissingClauseRaisesClauseNotFound() {
        TokenizedStatement statement = parse("DROP TABLE t", new String[] {"drop", "table"});

        ClauseNotFoundException exception = assertThrows(ClauseNotFoundException.class,
                () -> statement.after(new KeywordOptions("view", "trigger")));
        // The message is the keywords that were looked for, joined by commas.
        assertEquals("view,trigger", exception.getMessage());
    }

    @Test
    void createMapReadsKeyValuePairsAndRefusesAnotherDelimiter() throws Exception {
        // Quoted values come back without quotes or the N prefix, numbers come back as text, and
        // keys keep their @ sign.
        TokenStream options = TokenStream.parse("@objname = 'dbo.t', @newname = N'u', fillfactor = 80", MSSQL).get(0);
        Map<String, String> map = options.handle().createMap("=");
        assertEquals("dbo.t", map.get("@objname"));
        assertEquals("u", map.get("@newname"));
        assertEquals("80", map.get("fillfactor"));

        TokenStream wrong = TokenStream.parse("fillfactor : 80", MSSQL).get(0);
        // A pair separated by anything other than the requested delimiter throws, with a message
        // that starts with "Invalid delimiter".
        SqlParserException exception = assertThrows(SqlParserException.class, () -> wrong.handle().createMap("="));
        assertTrue(exception.getMessage().startsWith("Invalid delimiter"));
    }
}
