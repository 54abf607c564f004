// Stand-in for the Liquibase extension's AddColumnConfigAppDBA, which cannot be had here: only the
// members that the parser calls.
package com.dradedex.liquibase.ext.appdba.storageoptions.change;

import java.util.List;

import liquibase.change.AddColumnConfig;

/**
 * A column definition with its storage options.
 */
public class AddColumnConfigAppDBA extends AddColumnConfig {

    private String storageOptionsText;
    private List<StorageOptions> storageOptions;

    public String getStorageOptionsText() {
        return storageOptionsText;
    }

    public void setStorageOptionsText(String storageOptionsText) {
        this.storageOptionsText = storageOptionsText;
    }

    public List<StorageOptions> getStorageOptions() {
        return storageOptions;
    }

    public void setStorageOptions(List<StorageOptions> storageOptions) {
        this.storageOptions = storageOptions;
    }
}
