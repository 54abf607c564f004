// Stand-in for the Liquibase extension's RawSQLChangeAppDBA, which cannot be had here: only the
// members that the parser calls.
package com.dradedex.liquibase.ext.appdba.rawsql.change;

import liquibase.change.core.RawSQLChange;

/**
 * Raw SQL that is known to create or change one database object.
 */
public class RawSQLChangeAppDBA extends RawSQLChange {

    public enum DbObjectType {
        TABLE_TYPE
    }

    public enum OperationType {
        CREATE
    }

    private DbObjectType objectType;
    private OperationType operationType;
    private String catalogName;
    private String schemaName;
    private String objectName;

    public DbObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(DbObjectType objectType) {
        this.objectType = objectType;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }
}
