/*
 * Holds one fixed, read-only set of upper-case words: Oracle's reserved words plus index attribute
 * words such as TABLESPACE, PCTFREE and PARALLEL, which tell an index name apart from an attribute
 * after USING INDEX. The set compares exactly, so a token must be upper-cased before it is looked
 * up.
 */
package com.dradedex.sqlparser.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Oracle's words that cannot name an index after USING INDEX.
 */
public final class Oracle {

    /**
     * Private, so the class, which only holds a constant, is never instantiated.
     */
    private Oracle() {
    }

    /**
     * Oracle's reserved words and the index attributes that may follow USING INDEX, upper-case.
     */
    public static final Set<String> RESERVED_KEY_WORDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "ACCESS", "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AUDIT", "BETWEEN", "BY", "CHAR", "CHECK",
            "CLUSTER", "COLUMN", "COMMENT", "COMPRESS", "CONNECT", "CREATE", "CURRENT", "DATE", "DECIMAL", "DEFAULT",
            "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "EXCLUSIVE", "EXISTS", "FILE", "FLOAT", "FOR", "FROM",
            "GRANT", "GROUP", "HAVING", "IDENTIFIED", "IMMEDIATE", "IN", "INCREMENT", "INDEX", "INITIAL", "INSERT",
            "INTEGER", "INTERSECT", "INTO", "IS", "LEVEL", "LIKE", "LOCK", "LONG", "MAXEXTENTS", "MINUS", "MLSLABEL",
            "MODE", "MODIFY", "NOAUDIT", "NOCOMPRESS", "NOT", "NOWAIT", "NULL", "NUMBER", "OF", "OFFLINE", "ON",
            "ONLINE", "OPTION", "OR", "ORDER", "PCTFREE", "PRIOR", "PUBLIC", "RAW", "RENAME", "RESOURCE", "REVOKE",
            "ROW", "ROWID", "ROWNUM", "ROWS", "SELECT", "SESSION", "SET", "SHARE", "SIZE", "SMALLINT", "START",
            "SUCCESSFUL", "SYNONYM", "SYSDATE", "TABLE", "THEN", "TO", "TRIGGER", "UID", "UNION", "UNIQUE",
            "UPDATE", "USER", "VALIDATE", "VALUES", "VARCHAR", "VARCHAR2", "VIEW", "WHENEVER", "WHERE", "WITH",
            "TABLESPACE", "INITRANS", "MAXTRANS", "STORAGE", "LOGGING", "NOLOGGING", "LOCAL", "GLOBAL", "REVERSE",
            "PARALLEL", "NOPARALLEL", "SORT", "NOSORT", "VISIBLE", "INVISIBLE", "COMPUTE")));
}
