package com.bralelio.persistence.mapping;

/**
 * Maps one Java field to the property it is stored under.
 */
public class MappedField {

    private final String javaFieldName;
    private final String persistFieldName;

    /**
     * Both names are kept exactly as given; nothing here checks for null, empty or duplicate
     * names.
     */
    public MappedField(String javaFieldName, String persistFieldName) {
        this.javaFieldName = javaFieldName;
        this.persistFieldName = persistFieldName;
    }

    public String getJavaFieldName() {
        return javaFieldName;
    }

    public String getPersistFieldName() {
        return persistFieldName;
    }
}
