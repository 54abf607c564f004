/*
 * Static helpers that turn SQL Server token streams into Liquibase column settings and small
 * parsed values, and hold no state beyond constant keyword lists.
 * getAddColumnConfigFromTokenStream reads one column definition: it takes the name from the first
 * token, then either a computed flag or the data type. It then reads default, identity, inline
 * constraints (through setColumnLevelInlineConstraint) and storage options from the same clause.
 * The remaining methods each stand alone: fillfactor, ON/OFF options, sp_rename arguments and
 * dotted object names.
 */
package com.dradedex.sqlparser.helpers;

import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnConfigAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.StorageOptions;
import com.dradedex.sqlparser.TokenStream;
import com.dradedex.sqlparser.TokenizedClause;
import com.dradedex.sqlparser.TokenizedStatement;
import com.dradedex.sqlparser.exception.SqlParserException;
import com.dradedex.sqlparser.token.GroupedTokens;
import com.dradedex.sqlparser.token.ObjectNameToken;
import com.dradedex.sqlparser.token.QuotedStringToken;
import com.dradedex.sqlparser.token.Token;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import liquibase.change.ConstraintsConfig;
import liquibase.util.StringUtils;

public class SQLServerReaderHelper {
    /**
     * Stop set for the data-type text: tokens from index 1 are joined into the type until one of
     * these words is reached.
     */
    public static final Collection<String> KEYWORDS_AFTER_COLUMN_DATATYPE = Arrays.asList("filestream", "collate",
            "sparse", "masked", "constraint", "identity", "not", "unique", "null", "rowguidcol", "encrypted", "default",
            "index", "unique", "primary", "foreign", "check", "references", "persisted");
    public static final Collection<String> KEYWORDS_FOR_CONSTRAINT_STATE = Arrays.asList("not", "on", "constraint",
            "primary", "unique", "check");
    public static final Collection<String> KEYWORDS_FOR_FK_CONSTRAINT = Arrays.asList("not for replication", "on delete",
            "on update", "constraint", "check", "primary", "unique");
    public static final Collection<String> KEYWORDS_FOR_CREATE_INDEX = Arrays.asList("with", "on", "filestream_on");

    public static final Collection<String> KEYWORDS_FOR_CREATE_TABLE_NON_COLUMN_DEF_FIRST_TOKEN = Arrays.asList(
            "constraint", "primary", "unique", "foreign", "check", "index");


    public static AddColumnConfigAppDBA getAddColumnConfigFromTokenStream(TokenStream groupStream) throws SqlParserException {
        AddColumnConfigAppDBA columnConfigAppDBA = new AddColumnConfigAppDBA();

        // The group's first token is always the column name, in both the computed and the typed
        // case.
        groupStream.handle().setObjectNameFromFirstToken(columnConfigAppDBA::setName);

        // With "as" at token 1 the type is never set, so a computed column leaves the type null.
        if(groupStream.getString(1).equalsIgnoreCase("as")) {
            // this is a computed column
            columnConfigAppDBA.setComputed(true);

        } else {
            // this is a regular column data type
            groupStream
                    .handle()
                    .setStringValueFromAllTokensUntil(1, KEYWORDS_AFTER_COLUMN_DATATYPE, columnConfigAppDBA::setType);

        }

        // Runs for both branches above, so default, identity, constraints and storage options are
        // read even for a computed column.
        groupStream
                .handle()
                .custom(tokenizedClause ->
                {
                    // findIndex gives a negative value when the phrase is absent, which the checks
                    // below rely on.
                    int idxOfDefault = tokenizedClause.findIndex("default");
                    int idxOfIdentity = tokenizedClause.findIndex("identity");
                    if (idxOfDefault >= 0) {
                        // The token right after "default" is taken as the default value, whatever
                        // its kind.
                        Token tokenAfterDefault = tokenizedClause.getTokens().get(idxOfDefault + 1);
                        ReaderHelper.setColumnDefaultValueFromToken(columnConfigAppDBA, tokenAfterDefault);
                        // A named default reads "constraint <name> default <value>", so
                        // "constraint df_qty default 0" puts "constraint" two tokens before
                        // default and the name "df_qty" one token before.
                        if (tokenizedClause.getTokens().get(idxOfDefault - 2).toString().equalsIgnoreCase("constraint")) {
                            columnConfigAppDBA.setDefaultValueConstraintName(tokenizedClause.getTokens().get(idxOfDefault - 1).toString());
                        }
                    }
                    if (idxOfIdentity >= 0) {
                        // "identity(100, 5)" arrives as one grouped token: group 0 becomes
                        // startWith 100 and group 1 becomes incrementBy 5. A non-numeric part
                        // makes Long.parseLong throw NumberFormatException.
                        tokenizedClause.getTokens().handle().forAllTokensAfter("identity", tokensAfterIdentity -> {
                            if (tokensAfterIdentity.get(0) instanceof GroupedTokens) {
                                BigInteger identityStartsWith = BigInteger.valueOf(
                                        Long.parseLong(((GroupedTokens) tokensAfterIdentity.get(0)).groups.get(0).toString()));
                                BigInteger identityIncrementBy = BigInteger.valueOf(
                                        Long.parseLong(((GroupedTokens) tokensAfterIdentity.get(0)).groups.get(1).toString()));
                                columnConfigAppDBA.setStartWith(identityStartsWith);
                                columnConfigAppDBA.setIncrementBy(identityIncrementBy);
                            } else {
                                // A bare "identity" with no group means seed 1 and increment 1.
                                columnConfigAppDBA.setIncrementBy(BigInteger.ONE);
                                columnConfigAppDBA.setStartWith(BigInteger.ONE);
                            }

                        });
                        // Set whenever "identity" is present, whichever branch above ran.
                        columnConfigAppDBA.setAutoIncrement(true);
                    }

                    // Constraints are attached only when the helper reports a change, so a column
                    // with no inline constraint keeps whatever constraints value it had, null
                    // included.
                    ConstraintsConfig constraints = columnConfigAppDBA.getConstraints();
                    if (constraints == null) {
                        constraints = new ConstraintsConfig();
                    }
                    boolean changed = setColumnLevelInlineConstraint(constraints, tokenizedClause.getTokens());
                    if (changed) {
                        columnConfigAppDBA.setConstraints(constraints);
                    }
                    // The options end up in a fixed order (sparse, collate, encrypted with, masked
                    // with), whatever their order in the SQL. For example "sparse collate x" is
                    // the joined text for a sparse column with collation x.
                    List<String> storageOptions = new ArrayList<>();
                    int idxOfMasked = tokenizedClause.findIndex("masked with");
                    int idxOfEncrypted = tokenizedClause.findIndex("encrypted with");
                    int idxOfCollate = tokenizedClause.findIndex("collate");
                    if (tokenizedClause.findIndex("sparse") > -1) {
                        storageOptions.add("sparse");
                    }
                    if (idxOfCollate > -1) {
                        tokenizedClause
                                .getTokens()
                                .handle()
                                .handleValueAfterToken("collate", collationName ->
                                        storageOptions.add("collate " + collationName.toString()));
                    }
                    // Encrypted is added before masked because of this call order, not token
                    // order.
                    setStorageOptionsForColumn(tokenizedClause, storageOptions, idxOfEncrypted);
                    setStorageOptionsForColumn(tokenizedClause, storageOptions, idxOfMasked);
                    if (storageOptions.size() > 0) {
                        StorageOptions options = new StorageOptions();
                        // The option is tagged with the statement's database short name.
                        options.setDbms(tokenizedClause.getTokens().getDatabase().getShortName());
                        options.setStorageOptions(StringUtils.join(storageOptions, " "));
                        // The same joined text is stored twice: as plain text and as the single
                        // StorageOptions entry.
                        columnConfigAppDBA.setStorageOptionsText(StringUtils.join(storageOptions, " "));
                        columnConfigAppDBA.setStorageOptions(Collections.singletonList(options));
                    }

                });

        return columnConfigAppDBA;
    }

    /**
     * Adds three tokens starting at the phrase (its two words and the parenthesised group), but
     * only when the token two places later is a grouped token. A negative index adds nothing.
     */
    private static void setStorageOptionsForColumn(TokenizedClause tokenizedClause, List<String> storageOptions, int idxOfToken) {
        if (idxOfToken > -1) {
            if (tokenizedClause.getTokens().get(idxOfToken + 2) instanceof GroupedTokens) {
                String storageOption = tokenizedClause.getTokens().subStream(idxOfToken, idxOfToken + 3).toString();
                storageOptions.add(storageOption);
            }
        }
    }

    /**
     * Sets nullability and a check constraint from inline column tokens and returns true when any
     * of them was set.
     */
    public static boolean setColumnLevelInlineConstraint(ConstraintsConfig constraintsConfig, TokenStream tokenStream) throws SqlParserException {

        boolean changed = checkIfPresentAndSetValues("null", true, tokenStream, constraintsConfig::setNullable);
        // The "not null" check runs second, so when both lookups match, its false is the value
        // that remains.
        changed |= checkIfPresentAndSetValues("not null", false, tokenStream, constraintsConfig::setNullable);
        int idx = tokenStream.indexOf("check");
        // "check" must have at least one token after it before the condition is looked for.
        if (idx >= 0 && tokenStream.size()>idx+1) {
            // "not for replication" counts only right after "check". idx + 4 skips "check" plus
            // those three words to reach the condition.
            Boolean notForReplication = tokenStream.subStream(idx + 1).indexOf("not for replication") == 0;
            TokenStream checkStream;
            if (notForReplication) {
                checkStream = tokenStream.subStream(idx + 4);
            } else {
                checkStream = tokenStream.subStream(idx + 1);
            }
            // Only a parenthesised group right after "check" (or after "not for replication")
            // becomes the check constraint; any other token leaves it unset.
            if (checkStream.handle().isFirstTokenAGroupedToken()) {
                checkStream
                        .handle()
                        .forFirstGroupedToken(token -> constraintsConfig.setCheckConstraint(token.toString()));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Passes the fixed value to the handler when the phrase occurs anywhere in the stream, and
     * reports whether it did.
     */
    private static <T> boolean checkIfPresentAndSetValues(String lookFor, T value, TokenStream tokenStream, Consumer<T> handler) {
        int idx = tokenStream.indexOf(lookFor);
        if (idx >= 0) {
            handler.accept(value);
            return true;
        }
        return false;
    }

    /**
     * Reads only the "fillfactor = n" form: "fillfactor = 80" gives 80. A non-numeric value makes
     * Short.parseShort throw NumberFormatException, and nothing is passed to the handler when the
     * form is absent.
     */
    public static void setFillFactorIfNotInGrouptoken(TokenStream tokenizedClause, Consumer<Short> handler) {
        int idxOfFillFactor = tokenizedClause.indexOf("fillfactor");
        // indexOf finds the first "=", so an earlier "=" in the stream means the fillfactor is not
        // read.
        if (idxOfFillFactor >= 0 && tokenizedClause.indexOf("=")==idxOfFillFactor+1) {
            Token tokenAfterfillfactor = tokenizedClause.get(idxOfFillFactor + 2);
            Short fillfactor = Short.parseShort(tokenAfterfillfactor.toString());
            handler.accept(fillfactor);
        }
    }

    /**
     * Returns true for "on", false for "off", and null when the key is missing or has any other
     * value. The key and the value match ignoring case.
     */
    public static Boolean getBooleanValuesForONAndOFF(TokenStream tokenStream, String key) throws SqlParserException {
        if(tokenStream.handle().createMap("=").containsKey(key)) {
            switch (tokenStream.handle().createMap("=").get(key).toLowerCase()) {
                case "on":
                    return true;
                case "off":
                    return false;
            }
        }
        return null;
    }

    public static Map<String, String> getStringStringMap(TokenizedStatement statement) throws SqlParserException {
        // An AtomicInteger serves as the position counter because the lambda cannot assign a local
        // variable.
        AtomicInteger counter = new AtomicInteger(0);
        Map<String, String> mapOfRenameElements = new HashMap<>();

        statement
                .after("sp_rename")
                .foreachInGroup(true, groupStream -> {
                    int sizeOfGroup=groupStream.size();
                    // The group's last token is the argument value, so a named form such as
                    // "@newname = 'x'" still yields the value and not the parameter name.
                    Token objectNameToken = groupStream.handle().getClause().getTokens().get(sizeOfGroup-1);
                    String valueOfField="";
                    if(sizeOfGroup==1) {
                        valueOfField = getString(objectNameToken);
                    } else if(sizeOfGroup>1) {
                        valueOfField = getString(objectNameToken);
                    }
                    // The counter advances once per group after the switch, so it is the
                    // zero-based argument position.
                    switch (counter.get()) {
                        case 0:
                            mapOfRenameElements.put("@objname", valueOfField);
                            break;
                        case 1:
                            mapOfRenameElements.put("@newname", valueOfField);
                            break;
                        case 2:
                            mapOfRenameElements.put("@objtype", valueOfField);
                            break;
                        default:
                            break;
                    }
                    counter.getAndIncrement();
                });
        return mapOfRenameElements;
    }

    /**
     * A quoted string token gives its getValue result; every other token gives its toString text.
     */
    public static String getString(Token token) {
        String value;
        if (token instanceof QuotedStringToken) {
            value = ((QuotedStringToken) token).getValue();
        } else {
            value = token.toString();
        }
        return value;
    }

    /**
     * Splits a dotted name into an ObjectNameToken, taking only the last three parts. For example
     * "'db.dbo.t'" loses one matching pair of outer quotes and gives (db, dbo, t), while "a.b.c.d"
     * gives (b, c, d).
     */
    public static ObjectNameToken parseObjectfromString(String string) {
        if ((string.startsWith("'") && string.endsWith("'")) || (string.startsWith("\"") && string.endsWith("\""))) {
            string = string.substring(1, string.length() - 1);
        }
        if (string.contains(".")) {
            String[] parts = string.split("\\.");
            boolean onlyNumbers = true;
            for (String part : parts) {
                if (!part.matches("\\d+")) {
                    onlyNumbers = false;
                    break;
                }
            }
            // A name whose parts are all digits, such as "1.5", looks like a number, so null is
            // returned instead of an object name.
            if (onlyNumbers) {
                return null;
            } else if (parts.length == 2) {
                // Two parts give a null first argument: "dbo.t" becomes (null, dbo, t).
                return new ObjectNameToken(null, parts[0], parts[1]);
            } else {
                return new ObjectNameToken(parts[parts.length - 3], parts[parts.length - 2], parts[parts.length - 1]);
            }
        } else {
            // A name without a dot also yields null.
            return null;
        }
    }

}
