// Stand-in for the Liquibase extension's CreateSynonymChange, which cannot be had here: only the
// members that the parser calls. It generates no SQL.
package com.dradedex.liquibase.ext.appdba.synonym.change;

import liquibase.change.AbstractChange;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createSynonym", description = "Creates a synonym for a database object", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateSynonymChange extends AbstractChange {

    private String synonymCatalogName;
    private String synonymSchemaName;
    private String synonymName;
    private String objectCatalogName;
    private String objectSchemaName;
    private String objectName;
    private Boolean replaceIfExists;
    private boolean isPrivate;

    public String getSynonymCatalogName() {
        return synonymCatalogName;
    }

    public void setSynonymCatalogName(String synonymCatalogName) {
        this.synonymCatalogName = synonymCatalogName;
    }

    public String getSynonymSchemaName() {
        return synonymSchemaName;
    }

    public void setSynonymSchemaName(String synonymSchemaName) {
        this.synonymSchemaName = synonymSchemaName;
    }

    public String getSynonymName() {
        return synonymName;
    }

    public void setSynonymName(String synonymName) {
        this.synonymName = synonymName;
    }

    public String getObjectCatalogName() {
        return objectCatalogName;
    }

    public void setObjectCatalogName(String objectCatalogName) {
        this.objectCatalogName = objectCatalogName;
    }

    public String getObjectSchemaName() {
        return objectSchemaName;
    }

    public void setObjectSchemaName(String objectSchemaName) {
        this.objectSchemaName = objectSchemaName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public Boolean getReplaceIfExists() {
        return replaceIfExists;
    }

    public void setReplaceIfExists(Boolean replaceIfExists) {
        this.replaceIfExists = replaceIfExists;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[0];
    }

    @Override
    public String getConfirmationMessage() {
        return "Synonym " + synonymName + " created";
    }
}
