/*
 * Marker type shared by token kinds; it declares no methods.
 */
package com.dradedex.sqlparser.token;

public interface Token {
}
