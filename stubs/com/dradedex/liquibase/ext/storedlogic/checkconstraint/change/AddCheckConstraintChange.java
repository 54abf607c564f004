// Stand-in for the Liquibase extension's AddCheckConstraintChange, which cannot be had here: only
// the members that the parser calls. It generates no SQL.
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import liquibase.change.AbstractChange;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "addCheckConstraint", description = "Adds a check constraint to a table", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class AddCheckConstraintChange extends AbstractChange {

    private String constraintName;
    private String constraintBody;
    private String catalogName;
    private String schemaName;
    private String tableName;
    private Boolean disabled;

    public String getConstraintName() {
        return constraintName;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }

    public String getConstraintBody() {
        return constraintBody;
    }

    public void setConstraintBody(String constraintBody) {
        this.constraintBody = constraintBody;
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

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[0];
    }

    @Override
    public String getConfirmationMessage() {
        return "Check constraint " + constraintName + " added to " + tableName;
    }
}
