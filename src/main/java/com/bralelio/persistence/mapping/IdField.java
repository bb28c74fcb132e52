package com.bralelio.persistence.mapping;

/**
 * The Java field that holds an entity's id, stored as "_id".
 */
public class IdField extends MappedField {

    /**
     * The persisted name is always "_id", the key EntityDict.getId reads.
     */
    public IdField(String javaFieldName) {
        super(javaFieldName, "_id");
    }
}
