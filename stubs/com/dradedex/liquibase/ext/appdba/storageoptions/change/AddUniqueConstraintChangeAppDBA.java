// Stand-in for the Liquibase extension's AddUniqueConstraintChangeAppDBA, which cannot be had here: only the members that the
// parser calls.
package com.dradedex.liquibase.ext.appdba.storageoptions.change;

import liquibase.change.core.AddUniqueConstraintChange;

/**
 * A unique constraint with the SQL Server options of its index.
 */
public class AddUniqueConstraintChangeAppDBA extends AddUniqueConstraintChange {

    private String dataCompression;
    private Short fillFactor;
    private Boolean padIndex;
    private Boolean ignoreDuplicateKeys;
    private Boolean recomputeStatistics;
    private Boolean incrementalStatistics;
    private Boolean allowRowLocks;
    private Boolean allowPageLocks;

    public String getDataCompression() {
        return dataCompression;
    }

    public void setDataCompression(String dataCompression) {
        this.dataCompression = dataCompression;
    }

    public Short getFillFactor() {
        return fillFactor;
    }

    public void setFillFactor(Short fillFactor) {
        this.fillFactor = fillFactor;
    }

    public Boolean getPadIndex() {
        return padIndex;
    }

    public void setPadIndex(Boolean padIndex) {
        this.padIndex = padIndex;
    }

    public Boolean getIgnoreDuplicateKeys() {
        return ignoreDuplicateKeys;
    }

    public void setIgnoreDuplicateKeys(Boolean ignoreDuplicateKeys) {
        this.ignoreDuplicateKeys = ignoreDuplicateKeys;
    }

    public Boolean getRecomputeStatistics() {
        return recomputeStatistics;
    }

    public void setRecomputeStatistics(Boolean recomputeStatistics) {
        this.recomputeStatistics = recomputeStatistics;
    }

    public Boolean getIncrementalStatistics() {
        return incrementalStatistics;
    }

    public void setIncrementalStatistics(Boolean incrementalStatistics) {
        this.incrementalStatistics = incrementalStatistics;
    }

    public Boolean getAllowRowLocks() {
        return allowRowLocks;
    }

    public void setAllowRowLocks(Boolean allowRowLocks) {
        this.allowRowLocks = allowRowLocks;
    }

    public Boolean getAllowPageLocks() {
        return allowPageLocks;
    }

    public void setAllowPageLocks(Boolean allowPageLocks) {
        this.allowPageLocks = allowPageLocks;
    }
}
