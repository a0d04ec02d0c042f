/*
 * Three-valued flag that adds UNSET alongside FALSE and TRUE.
 */
package com.dalnevia.office.util.optionalProperties;

public enum OptionalBool {
    /**
     * Declaration order fixes ordinal() and compareTo: UNSET 0, FALSE 1, TRUE 2.
     */
    UNSET, FALSE, TRUE;
}
