// Stand-in for the Liquibase extension's StorageOptions, which cannot be had here: only the members
// that the parser calls.
package com.dradedex.liquibase.ext.appdba.storageoptions.change;

import liquibase.serializer.AbstractLiquibaseSerializable;

/**
 * Storage clauses of a table, index or column, as written for one database.
 */
public class StorageOptions extends AbstractLiquibaseSerializable {

    private String dbms;
    private String storageOptions;

    public String getDbms() {
        return dbms;
    }

    public void setDbms(String dbms) {
        this.dbms = dbms;
    }

    public String getStorageOptions() {
        return storageOptions;
    }

    public void setStorageOptions(String storageOptions) {
        this.storageOptions = storageOptions;
    }

    @Override
    public String getSerializedObjectName() {
        return "storageOptions";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return STANDARD_CHANGELOG_NAMESPACE;
    }
}
