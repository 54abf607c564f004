// Stand-in for the Liquibase extension's DropTriggerChange, which cannot be had here: only the
// members that the parser calls. It generates no SQL.
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.change.AbstractChange;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropTrigger", description = "Drops a trigger", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class DropTriggerChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String triggerName;
    private String tableName;
    private String scope;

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

    public String getTriggerName() {
        return triggerName;
    }

    public void setTriggerName(String triggerName) {
        this.triggerName = triggerName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[0];
    }

    @Override
    public String getConfirmationMessage() {
        return "Trigger " + triggerName + " dropped";
    }
}
