// Stand-in for the Liquibase extension's CreateTableChangeAppDBA, which cannot be had here: only the members that the
// parser calls.
package com.dradedex.liquibase.ext.appdba.storageoptions.change;

import java.util.List;

import liquibase.change.core.CreateTableChange;

/**
 * A CreateTableChange that also carries the table's storage options.
 */
public class CreateTableChangeAppDBA extends CreateTableChange {

    private List<StorageOptions> storageOptions;

    public List<StorageOptions> getStorageOptions() {
        return storageOptions;
    }

    public void setStorageOptions(List<StorageOptions> storageOptions) {
        this.storageOptions = storageOptions;
    }
}
