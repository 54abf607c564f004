// Stand-in for the Liquibase extension's ColumnConfigAppDBA, which cannot be had here; the parser
// calls only what ColumnConfig has.
package com.dradedex.liquibase.ext.appdba.storageoptions.change;

import liquibase.change.ColumnConfig;

public class ColumnConfigAppDBA extends ColumnConfig {
}
