// Stand-in for the Liquibase extension's CreateViewChangeAppDBA, which cannot be had here: only the
// members that the parser calls.
package com.dradedex.liquibase.ext.appdba.view.change;

import liquibase.change.core.CreateViewChange;

/**
 * A CreateViewChange that also tells whether the view is an Oracle editioning view.
 */
public class CreateViewChangeAppDBA extends CreateViewChange {

    private Boolean editioning;

    public Boolean getEditioning() {
        return editioning;
    }

    public void setEditioning(Boolean editioning) {
        this.editioning = editioning;
    }
}
