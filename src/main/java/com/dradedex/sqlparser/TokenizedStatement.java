package com.dradedex.sqlparser;

import com.dradedex.sqlparser.exception.ClauseNotFoundException;
import com.dradedex.sqlparser.token.GroupedTokens;
import com.dradedex.sqlparser.token.KeywordToken;
import com.dradedex.sqlparser.token.Token;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import liquibase.database.Database;
import liquibase.util.StringUtils;

public class TokenizedStatement {

	private final String rawSql;
	private final Database database;
	private List<TokenizedClause> clauses = new ArrayList<TokenizedClause>();

	private TokenizedStatement(String rawSql, Database database) {
		this.database = database;
		this.rawSql = rawSql;
	}

	public static TokenizedStatement parse(String rawSql, TokenStream tokens, String[] commandSequence) {
		return parse(rawSql, tokens, Collections.singletonList(commandSequence), null);
	}

	public static TokenizedStatement parse(String rawSql, TokenStream tokens, List<String[]> allowedCommandSequences) {
		return parse(rawSql, tokens, allowedCommandSequences, null);
	}

	/*
	 * Tries each allowed command sequence in order and returns the statement
	 * parsed by the first sequence that matches the beginning of the tokens.
	 * Returns null if no sequence matches or an excluded keyword is encountered.
	 */
	public static TokenizedStatement parse(String rawSql, TokenStream tokens, List<String[]> allowedCommandSequences,
			String[] excludeKeywords) {
		if (allowedCommandSequences == null || allowedCommandSequences.isEmpty()) {
			return null;
		}
		// Sequences are tried in list order and the first one that parses wins. Null or empty
		// sequences are skipped.
		for (String[] commandSequence : allowedCommandSequences) {
			if (commandSequence == null || commandSequence.length <= 0) {
				continue;
			}
			TokenizedStatement statement = parseTokenizedStatement(rawSql, tokens, commandSequence, excludeKeywords);
			if (statement != null) {
				return statement;
			}
		}
		return null;
	}

	/**
	 * Checks commandSequence[] to see if the ordering of keywords given match.
	 * Returns a valid tokenizedStatement if the keywords match, null otherwise.
	 * Also returns null if there are any keywords getting excluded
	 * 
	 * @param rawSql
	 * @param inputTokens
	 * @param commandSequence
	 * @param excludeKeywords
	 * @return
	 */
	private static TokenizedStatement parseTokenizedStatement(String rawSql, TokenStream inputTokens,
			String[] commandSequence, String[] excludeKeywords) {
		// Keywords of the sequence are consumed in order. Each one found at the top level of the
		// stream starts a new clause, and that clause is named by the sequence entry rather than
		// by the token text.
		Queue<String> expectedQueue = new ArrayDeque<String>(Arrays.asList(commandSequence));
		String nextExpectedKeyword = expectedQueue.peek();

		// The first token must be a KeywordToken that matches the first expected keyword;
		// otherwise null is returned.
		Token firstToken = inputTokens.get(0);
		if (!(firstToken instanceof KeywordToken) || !((KeywordToken) firstToken).matches(nextExpectedKeyword)) {
			return null;
		}

		TokenizedStatement tokenizedStatement = new TokenizedStatement(rawSql, inputTokens.getDatabase());

		TokenizedClause currentClause = null;
		for (Token token : inputTokens) {
			// Exclusion is checked on every token, including tokens inside groups and tokens after
			// the sequence is complete.
			if (excludeKeywords != null && tokenMatchesExcludeKeyWords(token, excludeKeywords)) {
				return null;
			}
			// Once every expected keyword has been consumed, all remaining tokens join the last
			// clause, even tokens that match a keyword again.
			if (currentClause != null && expectedQueue.isEmpty()) {
				currentClause.add(token);
			} else {
				String expectedKeyword = expectedQueue.peek();

				// A keyword found inside a group is consumed from the queue but starts no clause;
				// the group itself stays in the current clause.
				if (token instanceof GroupedTokens) {
					// call defensive here just in case the expectedWord is located with a group
					for (TokenStream groupedTokens : ((GroupedTokens) token).groups) {
						for (Token groupToken : groupedTokens) {
							if (groupToken instanceof KeywordToken && ((KeywordToken) groupToken).matches(expectedKeyword)) {
								expectedQueue.remove();
								expectedKeyword = expectedQueue.peek();
								if (expectedKeyword == null) {
									break;
								}
							}
						}
					}
				}

				if (currentClause == null || (token instanceof KeywordToken && ((KeywordToken) token).matches(expectedKeyword))) {
					if (currentClause != null) {
						tokenizedStatement.clauses.add(currentClause);
					}
					currentClause = new TokenizedClause(expectedQueue.remove(), inputTokens.getDatabase());
				} else {
					currentClause.add(token);
				}
			}
		}
		// The last open clause is only added here, after the loop ends.
		tokenizedStatement.clauses.add(currentClause);

		// Returns Null rather than command if All of the keywords in
		// commandSequence are not fulfilled inside tokens.
		if (!expectedQueue.isEmpty()) {
			return null;
		}
		return tokenizedStatement;
	}

	/**
	 * Returns True if KeywordToken Contains any of the Excluded Keywords
	 * 
	 * @param token
	 * @param excludeKeywords
	 * @return
	 */
	private static boolean tokenMatchesExcludeKeyWords(final KeywordToken token, final String[] excludeKeywords) {
		for (String excludeKeyword : excludeKeywords) {
			if (token.matches(excludeKeyword)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns True if GroupedTokens Contains any of the Excluded Keywords
	 * 
	 * @param token
	 * @param excludeKeywords
	 * @return
	 */
	private static boolean tokenMatchesExcludeKeyWords(final GroupedTokens token, final String[] excludeKeywords) {
		for (TokenStream tokenStream : token.groups) {
			for (Token groupToken : tokenStream) {
				if (tokenMatchesExcludeKeyWords(groupToken, excludeKeywords)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Chooses the appropriate nested tokenMatchesExcludeKeyWords function based on
	 * the type of token passed
	 * 
	 * @param token
	 * @param excludeKeywords
	 * @return
	 */
	private static boolean tokenMatchesExcludeKeyWords(final Token token, final String[] excludeKeywords) {
		if (token instanceof KeywordToken) {
			if (tokenMatchesExcludeKeyWords((KeywordToken) token, excludeKeywords)) {
				return true;
			}
		} else if (token instanceof GroupedTokens) {
			if (tokenMatchesExcludeKeyWords((GroupedTokens) token, excludeKeywords)) {
				return true;
			}
		}
		return false;
	}

	public List<TokenizedClause> getClauses() {
		// Returns a read-only view; clauses are only added during parsing.
		return Collections.unmodifiableList(clauses);
	}

	/**
	 * Returns clause that immediately follows the given keyword
	 * 
	 * @param keyword
	 * @return
	 */
	public TokenizedClause getAfter(String keyword) {
		// The keyword is upper-cased before matching; getNextClauseAfter(String) passes its
		// keyword unchanged.
		keyword = keyword.toUpperCase();
		for (TokenizedClause clause : clauses) {
			if (clause.keywordMatches(keyword)) {
				return clause;
			}
		}
		return null;
	}

	/**
	 * Returns the Clause that immediately follows the given clause with the provided keyword
	 * @param keyword
	 * @return
	 */
	public TokenizedClause getNextClauseAfter(String keyword) {
		Iterator<TokenizedClause> clauses = getClauses().iterator();
		while (clauses.hasNext()) {
			TokenizedClause next = clauses.next();
			// Returns the clause after the first match, or null if that match is the last clause.
			if (next.keywordMatches(keyword)) {
				if (clauses.hasNext()) {
					return clauses.next();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the Clause that immediately follows the given clause
	 * 
	 * @param afterClause
	 * @return
	 */
	public TokenizedClause getNextClauseAfter(TokenizedClause afterClause) {
		Iterator<TokenizedClause> clauses = getClauses().iterator();
		while (clauses.hasNext()) {
			TokenizedClause next = clauses.next();
			if (next.equals(afterClause)) {
				if (clauses.hasNext()) {
					return clauses.next();
				}
			}
		}
		return null;
	}

	/**
	 * Returns a handler for the clause that immediately follows the given keyword
	 * 
	 * @param keyword
	 * @return
	 * @throws ClauseNotFoundException
	 */
	public TokenizedClauseHandler after(String keyword) throws ClauseNotFoundException {
		return after(new KeywordOptions(keyword));
	}

	/**
	 * Checks to see if the keyword exists within the Statements Clauses
	 * 
	 * @param keywords
	 * @return
	 */
	public boolean hasClauseWithKeyword(String... keywords) {
		for (TokenizedClause clause : getClauses()) {
			for (String keyword : keywords) {
				if (clause.keywordMatches(keyword)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a handler for a clause that follows any of the provided keywords
	 * 
	 * @param keywords
	 * @return
	 * @throws ClauseNotFoundException
	 */
	public TokenizedClauseHandler after(KeywordOptions keywords) throws ClauseNotFoundException {
		// Options are tried in order and the first option with a clause wins. If none has one, the
		// exception lists all options joined by commas.
		for (String keyword : keywords.getOptions()) {
			TokenizedClause clause = getAfter(keyword);
			if (clause != null) {
				return new TokenizedClauseHandler(clause);
			}
		}
		throw new ClauseNotFoundException(StringUtils.join(keywords.getOptions(), ","));
	}

	@Override
	public String toString() {
		return StringUtils.join(clauses, " ", new StringUtils.ToStringFormatter());
	}

	public Database getDatabase() {
		return database;
	}

	public String getRawSql() {
		return rawSql;
	}

}
