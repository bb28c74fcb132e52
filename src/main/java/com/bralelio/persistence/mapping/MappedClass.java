package com.bralelio.persistence.mapping;

import java.util.List;

/**
 * Mapped classes provide information on a POJO which is annotated to conform with Bralelio's naming
 * conventions.
 */
@Deprecated
public interface MappedClass {

  /**
   * @return すべてのPersistentフィールドを返す．
   */
  @Deprecated
  List<MappedField> getPersistentFields();

  /**
   * Returns the id field of the mapped POJO; deprecated like the interface.
   */
  @Deprecated
  IdField getIdField();

}
