// Stand-in for the Liquibase extension's CreateIndexChangeAppDBA, which cannot be had here: only the members that the
// parser calls.
package com.dradedex.liquibase.ext.appdba.storageoptions.change;

import java.util.List;

import liquibase.change.core.CreateIndexChange;

/**
 * A CreateIndexChange that also carries the index's storage options.
 */
public class CreateIndexChangeAppDBA extends CreateIndexChange {

    private List<StorageOptions> storageOptions;

    public List<StorageOptions> getStorageOptions() {
        return storageOptions;
    }

    public void setStorageOptions(List<StorageOptions> storageOptions) {
        this.storageOptions = storageOptions;
    }
}
