// Stand-in for the Liquibase extension's AddColumnChangeAppDBA, which cannot be had here; the
// parser calls only what AddColumnChange has.
package com.dradedex.liquibase.ext.appdba.storageoptions.change;

import liquibase.change.core.AddColumnChange;

public class AddColumnChangeAppDBA extends AddColumnChange {
}
