package com.dradedex.sqlparser;

import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.token.GroupedTokens;
import com.dradedex.sqlparser.token.KeywordToken;
import com.dradedex.sqlparser.token.ObjectNameToken;
import com.dradedex.sqlparser.token.QuotedStringToken;
import com.dradedex.sqlparser.token.Token;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Wraps one clause with a fluent API. Most methods return this for chaining, and lookups by
 * keyword call their handler only when the keyword is found; otherwise they do nothing.
 */
public class TokenizedClauseHandler {
	/**
	 * Functional interface for handling the value from a clause
	 * 
	 * @param <T>
	 */
	public interface ClauseHandler<T> {
		/**
		 * Callback to handle the value in the clause
		 * 
		 * @param value
		 * @throws SqlParserException
		 */
		public void handle(T value) throws SqlParserException;
	}

	/**
	 * Functional interface for handling a Name object such as Catalog, Schema or
	 * object name
	 */
	public interface NameHandler {

		/**
		 * Callback that handles the extracted name
		 * 
		 * @param name
		 */
		public void handle(String name);
	}

	/**
	 * Functional interface for handling a grouped token such as a parenthesis or
	 * bracket
	 */
	public interface GroupedTokensHandler {
		/**
		 * Callback that handles the grouped token
		 * 
		 * @param groupTokens
		 * @throws SqlParserException
		 */
		public void handle(GroupedTokens groupTokens) throws SqlParserException;
	}

	/**
	 * Functional interface for handling custom logic against a TokenizedClause
	 */
	public interface CustomLogicHandler {

		/**
		 * Callback that provides the tokenizedClause
		 * 
		 * @param tokenizedClause
		 * @throws SqlParserException
		 */
		void handle(TokenizedClause tokenizedClause) throws SqlParserException;
	}

	/**
	 * Functional interface for handling a TokenStream
	 */
	public interface TokenStreamHandler {
		/**
		 * Callback that handles a token stream
		 * 
		 * @param tokens
		 * @throws SqlParserException
		 */
		public void handle(TokenStream tokens) throws SqlParserException;
	}

	/**
	 * Function interface for handling a Token
	 */
	public interface TokenHandler {
		/**
		 * Callback that handles a Token
		 * 
		 * @param token
		 * @throws SqlParserException
		 */
		public void handle(Token token) throws SqlParserException;
	}

	private final TokenizedClause clause;

	/**
	 * Constructs a handler based on the provided tokenizedClause
	 * 
	 * @param tokenizedClause
	 */
	public TokenizedClauseHandler(TokenizedClause tokenizedClause) {
		this.clause = tokenizedClause;
	}

	/**
	 * @return the wrapped TokenizedClause
	 */
	public TokenizedClause getClause() {
		return clause;
	}

	/**
	 * true if there are tokens after the keyword itself
	 * 
	 * @return
	 */
	public boolean hasAnyTokensAfterKeyword() {
		// A clause's tokens never include its own keyword, so any token here comes after it.
		if (clause.getTokens().size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Example: from 'DROP TABLE', sets the object name to TABLE
	 *
	 * @param catalogHandler
	 * @param schemaHandler
	 * @param nameHandler
	 * @return
	 */
	public TokenizedClauseHandler setObjectNameFromFirstToken(NameHandler catalogHandler, NameHandler schemaHandler,
			NameHandler nameHandler) {
		// Token 0 is read without a size check, so the clause must have at least one token.
		ObjectNameToken onameToken = asObjectName(clause.getTokens().get(0));
		catalogHandler.handle(onameToken.getCatalog());
		schemaHandler.handle(onameToken.getSchema());
		nameHandler.handle(onameToken.getName());
		return this;
	}

	/**
	 * Example: from LOCK catalogx.schemay.tablez, sets the catalog to catalogx and
	 * the schema to schemay
	 * 
	 * @param catalogHandler
	 * @param schemaHandler
	 * @return
	 */
	public TokenizedClauseHandler setSchemaCatalogNameFromFirstToken(NameHandler catalogHandler,
			NameHandler schemaHandler) {
		ObjectNameToken onameToken = asObjectName(clause.getTokens().get(0));
		catalogHandler.handle(onameToken.getCatalog());
		schemaHandler.handle(onameToken.getSchema());
		return this;
	}

	/**
	 * Example: from 'DROP TABLE x', sets the the object name to x
	 *
	 * @param catalogHandler
	 * @param schemaHandler
	 * @param objectNameHandler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler setObjectNameFromTokenAfter(final String keywords, final NameHandler catalogHandler,
			final NameHandler schemaHandler, final NameHandler objectNameHandler) throws SqlParserException {
		handleValueAfterToken(keywords, token -> {
			ObjectNameToken onameToken = asObjectName(token);
			catalogHandler.handle(onameToken.getCatalog());
			schemaHandler.handle(onameToken.getSchema());
			objectNameHandler.handle(onameToken.getName());
		});
		return this;
	}

	/**
	 * Same as above, but only sets the names if the token after the keywords
	 * satisfies the given predicate
	 *
	 * @param keywords
	 * @param predicate
	 * @param catalogHandler
	 * @param schemaHandler
	 * @param objectNameHandler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler setObjectNameFromTokenAfter(final String keywords, final Predicate<Token> predicate,
			final NameHandler catalogHandler, final NameHandler schemaHandler, final NameHandler objectNameHandler)
			throws SqlParserException {
		// When the token fails the predicate, none of the three handlers is called.
		handleValueAfterToken(keywords, token -> {
			if (predicate.test(token)) {
				ObjectNameToken onameToken = asObjectName(token);
				catalogHandler.handle(onameToken.getCatalog());
				schemaHandler.handle(onameToken.getSchema());
				objectNameHandler.handle(onameToken.getName());
			}
		});
		return this;
	}

	/**
	 * Example: from 'DROP TABLE' sets the object name to TABLE
	 *
	 * @param nameHandler
	 * @return
	 */
	public TokenizedClauseHandler setObjectNameFromFirstToken(NameHandler nameHandler) {
		ObjectNameToken onameToken = asObjectName(clause.getTokens().get(0));
		nameHandler.handle(onameToken.getName());
		return this;
	}

	/**
	 * Example: from 'tablename ( x int, y varchar(20) )' sets the name to x, the
	 * first token of the first group
	 *
	 * @param nameHandler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler setObjectNameFromFirstTokenInFirstGroup(NameHandler nameHandler)
			throws SqlParserException {
		// Only the first group is looked at. If that group or its first stream is empty, the
		// search ends without calling the handler.
		for (Token token : clause.getTokens()) {
			if (token instanceof GroupedTokens) {
				List<TokenStream> groups = ((GroupedTokens) token).groups;
				if (groups == null || groups.isEmpty()) {
					break;
				} else {
					TokenStream tokens = groups.get(0);
					if (tokens == null || tokens.size() <= 0) {
						break;
					} else {
						ObjectNameToken onameToken = asObjectName(tokens.get(0));
						nameHandler.handle(onameToken.getName());
						return this;
					}
				}
			} else {
				continue;

			}
		}
		return this;
	}

	/**
	 * Sets the object name from the first token that follows the first
	 * GroupedTokens in the clause
	 *
	 * @param nameHandler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler setObjectNameFromFirstTokenAfterFirstGroup(NameHandler catalogHandler,
			NameHandler schemaHandler, NameHandler nameHandler) throws SqlParserException {
		// Tokens before the first group, and groups directly after it, are skipped. The first
		// non-group token that follows a group supplies the names; for example, "t (a int) ON x"
		// gives x.
		boolean foundfirstGroup = false;
		for (Token token : clause.getTokens()) {
			if (token instanceof GroupedTokens) {
				foundfirstGroup = true;
				continue;
			}
			if (foundfirstGroup) {
				ObjectNameToken onameToken = asObjectName(token);
				catalogHandler.handle(onameToken.getCatalog());
				schemaHandler.handle(onameToken.getSchema());
				nameHandler.handle(onameToken.getName());
				foundfirstGroup = false;
				return this;
			}
		}
		return this;
	}

	/**
	 * Example: from '[TOP (n)|TOP (%)]' sets the the variable to n or %
	 *
	 * @param tokens
	 * @param clazz
	 * @param handler
	 * @throws SqlParserException
	 */
	public <T> TokenizedClauseHandler setFromValueAfterToken(String tokens, Class<T> clazz, ClauseHandler<T> handler)
			throws SqlParserException {
		int position = clause.findIndex(tokens);
		if (position >= 0) {
			// The value sits just past the whole keyword phrase. For example, "ORDER BY" found at
			// index 2 spans 2 tokens, so the value is read at index 4. A leading space in the
			// phrase adds an empty split element and moves the read one token further, so phrases
			// must be passed trimmed.
			int tokenCount = tokens.split("\\s+").length;
			// Without a class the handler receives null, which only signals that the phrase was
			// found.
			if (clazz == null) {
				handler.handle(null);
			} else {
				String valueStr = clause.getTokens().get(position + tokenCount).toString();
				// The unchecked casts hold because clazz was compared to the exact class first.
				// Only BigInteger and String are supported; any other class throws, but only when
				// the phrase is present.
				if (BigInteger.class.equals(clazz)) {
					handler.handle((T) new BigInteger(valueStr));
				} else if (String.class.equals(clazz)) {
					handler.handle((T) valueStr);
				} else {
					throw new RuntimeException("Unknown value class: " + clazz.getName());
				}
			}
		}
		return this;
	}

	/**
	 * This abstracts the common findIndex pattern allowing a custom TokenHandler
	 * for handling the value of the token
	 * 
	 * @param keywords
	 * @param handler
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler handleValueAfterToken(String keywords, TokenHandler handler)
			throws SqlParserException {
		// Uses the same index arithmetic as setFromValueAfterToken. The phrase must be followed by
		// at least one token, because the read is not guarded by a size check.
		int position = clause.findIndex(keywords);
		if (position >= 0) {
			int tokenCount = keywords.split("\\s+").length;
			Token token = clause.getTokens().get(position + tokenCount);
			handler.handle(token);
		}
		return this;
	}

	/*
	 * Returns the token as an object name token, which also carries the catalog
	 * name and the schema name if provided
	 */
	protected ObjectNameToken asObjectName(Token token) {
		// A bare keyword such as TABLE is accepted as a name. It carries a null catalog and
		// schema, so those handlers receive null.
		if (token instanceof ObjectNameToken) {
			return (ObjectNameToken) token;
		} else if (token instanceof KeywordToken) {
			return new ObjectNameToken(null, null, token.toString());
		}
		// Any other token type is rejected with an unchecked exception rather than a
		// SqlParserException.
		throw new RuntimeException("Unexpected token type: " + token.getClass().getName());
	}

	/**
	 * if the provided clauses exists, calls the ClauseHandler with the valueIfExist
	 * 
	 * ***CAUTION*** If the keyword itself already includes a bind variable, this
	 * method cannot detect the presence of the bind variable and the value passed
	 * back will be valueIfExists passed into this method
	 * 
	 * @param clauses
	 * @param valueIfExists
	 * @param handler
	 * @throws SqlParserException
	 */
	public <T> TokenizedClauseHandler setIfClauseExists(String clauses, T valueIfExists, ClauseHandler<T> handler)
			throws SqlParserException {
		int position = clause.findIndex(clauses);
		// Only presence is checked; the tokens after the phrase are not read.
		if (position > -1) {
			handler.handle(valueIfExists);
		}
		return this;
	}

	/**
	 * returns true if the clause provided exists in the source sql
	 * 
	 * @param keywords
	 * @return
	 */
	public boolean hasClause(String keywords) {
		int position = clause.findIndex(keywords);
		if (position >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * returns true if there are other clauses that exist besides the provided
	 * clauses
	 * 
	 * ***CAUTION*** If the keyword itself already includes a bind variable, this
	 * method cannot detect the presence of the bind variable and the value passed
	 * back will be true
	 * 
	 * @param clauses
	 * @return
	 */
	public boolean hasAnyClauseOtherThan(String... clauses) {
		TokenizedClause tokenizedClause = getClause();
		TokenStream tokens = tokenizedClause.getTokens().filter(clauses);
		if (tokens.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * iterates through each token stream within a group in the clause; for example:
	 * the foreach for extracting @aname int, @bname, int should return two token
	 * streams
	 * 
	 * @param createGroupIfNone if there is no explicit group, create group from all
	 *                          the tokens
	 * @param handler
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler foreachInGroup(boolean createGroupIfNone, TokenStreamHandler handler)
			throws SqlParserException {
		// Token 0 is read unconditionally, so the clause must have at least one token after its
		// keyword.
		Token token = clause.getTokens().get(0);
		if (token instanceof GroupedTokens) {
			for (TokenStream group : ((GroupedTokens) token).groups) {
				handler.handle(group);
			}
		} else if (createGroupIfNone) {
			// Without an explicit group, the tokens are split on "," tokens and the commas are
			// dropped, so "@a int, @b int" yields two streams. A trailing comma adds no empty
			// stream, but two adjacent commas hand the handler an empty one.
			TokenStream tokens = clause.getTokens();
			Iterator<Token> iterator = tokens.iterator();
			List<Token> group = new ArrayList<Token>();
			while (iterator.hasNext()) {
				token = iterator.next();
				// FIXME should ensure we don't have other , that are part of unsupported
				// subStreams (functions, etc.)
				if (token.toString().equals(",")) {
					handler.handle(new TokenStream(group, clause.getTokens().getDatabase()));
					group.clear();
				} else {
					group.add(token);
				}

			}
			if (group.size() > 0) {
				handler.handle(new TokenStream(group, clause.getTokens().getDatabase()));
			}
		}
		return this;
	}

	/**
	 * iterates through each token stream within a group in the clause; for example:
	 * the foreach for extracting @aname int, @bname, int should return two token
	 * streams
	 * 
	 * @param handler
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler foreachInGroup(TokenStreamHandler handler) throws SqlParserException {
		// No fallback group is built, so a clause of plain tokens calls no handler.
		return foreachInGroup(false, handler);
	}

	/**
	 * @return true if the first token after a clause is a single GroupedTokens
	 */
	public boolean isFirstTokenAGroupedToken() {
		return clause.getTokens().get(0) instanceof GroupedTokens;
	}

	/**
	 * handles the first occurrence of GroupedTokens by calling the provided handler
	 * 
	 * @param handler
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler forFirstGroupedToken(GroupedTokensHandler handler) throws SqlParserException {
		for (Token token : clause.getTokens()) {
			if (token instanceof GroupedTokens) {
				handler.handle((GroupedTokens) token);
				break;
			}
		}
		return this;
	}

	/**
	 * For each tokenstream from the GroupedToken of the first occurrence of a
	 * GroupedTokens token
	 * 
	 * @param handler
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler foreachTokenStreamInFirstGroup(TokenStreamHandler handler) throws SqlParserException {
		for (Token token : clause.getTokens()) {
			if (token instanceof GroupedTokens) {
				for (TokenStream group : ((GroupedTokens) token).groups) {
					handler.handle(group);
				}
				break;
			}
		}
		return this;
	}

	/**
	 * For each tokenstream from the GroupedToken of the first occurrence of a
	 * GroupedTokens token after the givenKeyword
	 * 
	 * @param keywordBeforeGroup
	 * @param handler
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler foreachTokenStreamInFirstGroupAfter(final String keywordBeforeGroup,
			TokenStreamHandler handler) throws SqlParserException {

		// The search starts at the given keyword. Only the first group after it is used; later
		// groups are ignored.
		TokenStream subStream = clause.getTokens().subStream(keywordBeforeGroup, Collections.emptyList());

		for (Token token : subStream) {
			if (token instanceof GroupedTokens) {
				for (TokenStream group : ((GroupedTokens) token).groups) {
					handler.handle(group);
				}
				break;
			}
		}
		return this;
	}

	/**
	 * For each key-value pair contained with a group in the clause
	 * 
	 * @param separator
	 * @param handler   Bi-Consumer that accepts the key and the value (as Strings)
	 *                  for "case B = 'C' ..." - key would be "B", value would be
	 *                  "'C'"
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler foreachKeyValueInFirstGroupAfter(final String keywordBeforeGroup,
			final String separator, BiConsumer<String, String> handler) throws SqlParserException {
		return foreachTokenStreamInFirstGroupAfter(keywordBeforeGroup, tokenStream -> {
			// Streams that are not exactly key, separator, value are skipped silently, whereas
			// createMap throws on them.
			if (tokenStream.size() == 3 && tokenStream.get(1).toString().equals(separator)) {
				String key = tokenStream.get(0).toString();
				String value = tokenStream.get(2).toString();
				handler.accept(key, value);
			}
		});
	}

	/**
	 * handles string value of all tokens after the givenToken as string
	 * 
	 * @param givenToken
	 * @param clauseHandler
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler setStringValueFromAllTokensAfter(String givenToken,
			ClauseHandler<String> clauseHandler) throws SqlParserException {

		forAllTokensAfter(givenToken, tokenStream -> {
			clauseHandler.handle(tokenStream.toString());
		});
		return this;
	}

	/**
	 * handles substream between givenToken and any option 'upto' keyword
	 * 
	 * @param givenToken
	 * @param uptoKeywords
	 * @param clauseHandler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler setStringValueFromAllTokensAfterAndUntil(String givenToken,
			Collection<String> uptoKeywords, ClauseHandler<String> clauseHandler) throws SqlParserException {
		forAllTokensAfter(givenToken, tokenStream -> {
			// The remainder is cut at the first of the upto keywords, and an empty result is not
			// passed on.
			String tokenvalue = tokenStream.subStream(0, uptoKeywords).toString();
			if (tokenvalue.length() > 0) {
				clauseHandler.handle(tokenvalue);
			}
		});
		return this;
	}

	/**
	 * Passes thru all tokens from afterIndex until end of clause
	 * 
	 * @param afterIndex    start index (applicable only if the given number of
	 *                      tokens/words exist before this point); if zero, all
	 *                      tokens provided
	 * @param clauseHandler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler setStringValueFromAllTokensAfter(int afterIndex, ClauseHandler<String> clauseHandler)
			throws SqlParserException {

		forAllTokensAfter(afterIndex, tokenStream -> {
			clauseHandler.handle(tokenStream.toString());
		});
		return this;
	}

	/**
	 * all tokens after the givenToken
	 * 
	 * @param givenToken
	 * @param handler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler forAllTokensAfter(String givenToken, TokenStreamHandler handler)
			throws SqlParserException {
		int position = clause.findIndex(givenToken);
		if (position >= 0) {
			int tokenCount = givenToken.split("\\s+").length;
			TokenStream tokens = clause.getTokens().subStream(position + tokenCount);
			if (tokens != null) {
				handler.handle(tokens);
			}
		}
		return this;
	}

	/**
	 * All tokens after given startIndex
	 * 
	 * @param startIndex
	 * @param handler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler forAllTokensAfter(int startIndex, TokenStreamHandler handler)
			throws SqlParserException {
		TokenStream tokens = clause.getTokens().subStream(startIndex);
		handler.handle(tokens);
		return this;
	}

	/**
	 * all tokens after the first GroupedTokens
	 * 
	 * @param handler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler forAllTokensAfterFirstGroupedTokens(TokenStreamHandler handler)
			throws SqlParserException {
		// The handler is not called when the clause contains no group.
		TokenStream resultTokens = clause.getTokens();
		for (int p = 0; p < resultTokens.size(); p++) {
			Token token = resultTokens.get(p);
			if (token instanceof GroupedTokens) {
				TokenStream tokens = resultTokens.subStream(p + 1);
				handler.handle(tokens);
				break;
			}
		}
		return this;
	}

	/**
	 * Provides a TokenStream from the beginning of the clause upto any the
	 * optional keywords
	 * 
	 * @param uptoKeywords
	 * @param handler
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler forAllTokensUntil(Collection<String> uptoKeywords, TokenStreamHandler handler)
			throws SqlParserException {
		TokenStream tokens = clause.getTokens().subStream(uptoKeywords);
		handler.handle(tokens);
		return this;
	}

	/**
	 * Provides a TokenStream from keyword upto any one of the provided keywords
	 * 
	 * @param fromKeyword
	 * @param toKeywords
	 * @param handler
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler forAllTokensUntil(String fromKeyword, Collection<String> toKeywords,
			TokenStreamHandler handler) throws SqlParserException {
		TokenStream tokens = clause.getTokens().subStream(fromKeyword, toKeywords);
		handler.handle(tokens);
		return this;
	}

	/**
	 * Provides a TokenStream from given startIndex (inclusive) upto any one of the
	 * provided keywords
	 * 
	 * @param startIndex
	 * @param toKeywords
	 * @param handler
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler forAllTokensUntil(int startIndex, Collection<String> toKeywords,
			TokenStreamHandler handler) throws SqlParserException {
		TokenStream tokens = clause.getTokens().subStream(startIndex, toKeywords);
		handler.handle(tokens);
		return this;
	}

	/**
	 * Provides substream (as a string) from keyword upto any one of the provided
	 * keywords
	 * 
	 * @param fromKeyword
	 * @param toKeywords
	 * @param clauseHandler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler setStringValueFromAllTokensUntil(String fromKeyword, Collection<String> toKeywords,
			ClauseHandler<String> clauseHandler) throws SqlParserException {
		TokenStream tokenStream = clause.getTokens().subStream(fromKeyword, toKeywords);
		clauseHandler.handle(tokenStream.toString());
		return this;
	}

	/**
	 * Provides the first token as a string (the unquoted value for a quoted
	 * string), if the clause has any tokens
	 * 
	 * @param clauseHandler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler setStringValueFromFirstToken(ClauseHandler<String> clauseHandler)
			throws SqlParserException {
		if (clause.getTokens() != null && clause.getTokens().size() > 0) {
			Token firstToken = clause.getTokens().get(0);
			// A quoted string is passed without its quotes; any other token is passed as its text
			// form.
			String firstTokenValue = firstToken instanceof QuotedStringToken ? ((QuotedStringToken) firstToken).getValue() : firstToken.toString();
			clauseHandler.handle(firstTokenValue);
		}
		return this;
	}

	/**
	 * Provides substream (as a string) from given startIndex (inclusive) upto any
	 * one of the provided keywords
	 * 
	 * @param startIndex
	 * @param toKeywords
	 * @param clauseHandler
	 * @return
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler setStringValueFromAllTokensUntil(int startIndex, Collection<String> toKeywords,
			ClauseHandler<String> clauseHandler) throws SqlParserException {
		TokenStream tokenStream = clause.getTokens().subStream(startIndex, toKeywords);
		// An empty range does not call the handler, whereas the String overload always calls it.
		if (tokenStream.size() > 0) {
			clauseHandler.handle(tokenStream.toString());
		}
		return this;
	}

	/**
	 * provides access to the raw tokenizedClause for custom logic
	 * 
	 * @param handler
	 * @throws SqlParserException
	 */
	public TokenizedClauseHandler custom(CustomLogicHandler handler) throws SqlParserException {
		handler.handle(clause);
		return this;
	}

	/**
	 * Create map from the TokenizedClause from a group or subStreams digestable as
	 * key-value pairs
	 * 
	 * @param valueDelimiter
	 * @return
	 * @throws SqlParserException
	 */
	public Map<String, String> createMap(String valueDelimiter) throws SqlParserException {
		Map<String, String> kvmap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		// Builds a map from the first group, or from the whole clause split on commas when it has
		// no group. Each element must be key, delimiter, value (3 tokens) or an "@" followed by a
		// name, delimiter and value (4 or 5 tokens); any other shape throws. Keys are looked up
		// ignoring case, and a repeated key keeps the last value.
		foreachInGroup(true, tokenStream -> {
			try {
				if (tokenStream.size() == 3) {
					String ckey = tokenStream.get(0).toString();
					String delimiter = tokenStream.get(1).toString();
					Token tvalue = tokenStream.get(2);
					addKeyValueToMap(kvmap, valueDelimiter, ckey, delimiter, tvalue);
				} else if ((tokenStream.size() == 4 || tokenStream.size() == 5)
						&& "@".equalsIgnoreCase(tokenStream.get(0).toString())) {
					// The "@" arrives as its own token, so it is joined back onto the name: "@ p =
					// 1" gives the key "@p".
					String ckey = "@" + tokenStream.get(1).toString();
					String delimiter = tokenStream.get(2).toString();
					Token tvalue = null;
					if (tokenStream.size() == 4) {
						tvalue = tokenStream.get(3);
					} else {
						// In the 5-token form the token at index 3 is passed over and the value is
						// the last token.
						tvalue = tokenStream.get(4);
					}
					addKeyValueToMap(kvmap, valueDelimiter, ckey, delimiter, tvalue);
				} else {
					throw new SqlParserException("Could not parse map element " + tokenStream.toString());
				}
			} catch (SqlParserException e) {
				throw new SqlParserException("Invalid delimiter in tokenStream:" + tokenStream.toString());
			}
		});
		return kvmap;
	}

	/**
	 * Add key and corresponding value to given HashMap
	 * 
	 * @param kvmap
	 * @param valueDelimiter
	 * @param ckey
	 * @param delimiter
	 * @param tvalue
	 * @throws SqlParserException
	 */
	private void addKeyValueToMap(Map<String, String> kvmap, String valueDelimiter, String ckey, String delimiter,
			Token tvalue) throws SqlParserException {
		// The delimiter must equal valueDelimiter exactly, case included. Quoted values are stored
		// without their quotes.
		if (delimiter.equals(valueDelimiter)) {
			String value;
			if (tvalue instanceof QuotedStringToken) {
				value = ((QuotedStringToken) tvalue).getValue();
			} else {
				value = tvalue.toString();
			}
			kvmap.put(ckey, value);
		} else {
			throw new SqlParserException("Invalid delimiter: " + delimiter);
		}
	}
}
