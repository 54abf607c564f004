/*
 * Immutable holder for one index: its name, catalog, schema, table and column names, each set once
 * by the constructor and read through getters.
 */
package com.dradedex.sqlparser.metadata;

public class IndexMetadata {

  private final String indexName;
  private final String catalogName;
  private final String schemaName;
  private final String tableName;
  /**
   * Column names are kept as one string, not a list; its format is whatever the caller passed in.
   */
  private final String columnNames;

  public IndexMetadata(
      String indexName,
      String catalogName,
      String schemaName,
      String tableName,
      String columnNames
  ) {

    this.indexName = indexName;
    this.catalogName = catalogName;
    this.schemaName = schemaName;
    this.tableName = tableName;
    this.columnNames = columnNames;
  }

  public String getIndexName() {
    return indexName;
  }

  public String getCatalogName() {
    return catalogName;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getTableName() {
    return tableName;
  }

  public String getColumnNames() {
    return columnNames;
  }
}
