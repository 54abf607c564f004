// Stand-in for the Liquibase extension's CreateTriggerChange, which cannot be had here: only the
// members that the parser calls. It generates no SQL.
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.change.AbstractChange;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createTrigger", description = "Creates a trigger", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateTriggerChange extends AbstractChange {

    private String triggerName;
    private String tableName;
    private String scope;
    private String procedureName;
    private String triggerBody;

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

    public String getProcedureName() {
        return procedureName;
    }

    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    public String getTriggerBody() {
        return triggerBody;
    }

    public void setTriggerBody(String triggerBody) {
        this.triggerBody = triggerBody;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[0];
    }

    @Override
    public String getConfirmationMessage() {
        return "Trigger " + triggerName + " created";
    }
}
