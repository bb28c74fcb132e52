package com.bralelio.persistence.query;

/**
 * The operators a filter criterion can use, each with the text a caller gives for it.
 */
public enum FilterOperator {
    EQUAL("=="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<="),
    NOT_EQUAL("!="),
    IS("is"),
    IN("in"),
    /**
     * The caller's text for NOT_IN is "notin", written with no space or underscore.
     */
    NOT_IN("notin"),
    ALL("all"),
    EXISTS("exists"),
    SIZE("size");

    private final String text;

    FilterOperator(String text) {
        this.text = text;
    }

    /** The operator for the given text, or null when there is none. */
    public static FilterOperator translate(String text) {
        // Matching is exact and case-sensitive, so "IN" or " in" finds nothing and returns null.
        for (FilterOperator operator : values()) {
            if (operator.text.equals(text)) {
                return operator;
            }
        }
        return null;
    }
}
