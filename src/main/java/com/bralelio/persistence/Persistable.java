package com.bralelio.persistence;

import com.bralelio.exception.BralelioException;
import com.bralelio.util.ScalarCallback;

/**
 * 永続化の共通インタフェースクラス．
 *
 * @param <T>
 */
public interface Persistable<T> {

  /**
   * 同期的に保存する．
   * 
   * @throws BralelioException
   */
  T save() throws BralelioException;

  /**
   * 非同期的に保存する．
   * 
   * @param callback
   */
  void save( ScalarCallback<T> callback );

  /**
   * 同期的に削除する．
   * 
   * @param id
   * @throws BralelioException
   */
  void delete(String id) throws BralelioException;

  /**
   * 非同期的に削除する．
   * 
   * @param id
   * @param callback
   */
  void delete( String id, ScalarCallback<Void> callback );

}
