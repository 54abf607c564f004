package com.dradedex.sqlparser.token;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A dotted or quoted object name: name, schema.name or catalog.schema.name. The parts hold no
 * quotes.
 */
public class ObjectNameToken implements Token {

    private final String catalog;
    private final String schema;
    private final String name;
    private String rawToken;

    public ObjectNameToken(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public void setRawToken(String rawToken) {
        this.rawToken = rawToken;
    }

    @Override
    public String toString() {
        // The name as written when known; otherwise its parts joined with dots.
        if (rawToken != null) {
            return rawToken;
        }
        return Arrays.asList(catalog, schema, name).stream().filter(Objects::nonNull).collect(Collectors.joining("."));
    }
}
