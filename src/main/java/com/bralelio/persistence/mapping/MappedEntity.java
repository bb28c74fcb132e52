package com.bralelio.persistence.mapping;

import java.util.List;

/**
 * A class whose fields are stored as an entity's properties; the mapping names, for each of its
 * fields (read and written through its public getter and setter), the property it is stored under.
 * The class needs a public no-argument constructor.
 */
public interface MappedEntity {

    /**
     * Returns one MappedField per stored field, pairing the Java field name with its persisted
     * property name.
     */
    List<MappedField> getMapping();
}
