/*
 * Declares reading, writing and type queries for a property, resolved against an IPropertySource.
 * Each query except get and set comes in two forms, one on a raw object and one on a source. The
 * type queries report the declared type and, for generic collections and maps, their element, key
 * and value types.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.UtilsException;

import java.io.Serializable;

public interface IProperty extends Serializable {

  Object get( IPropertySource source ) throws UtilsException;

  /**
   * AbstractProperty's one-argument get calls this with false.
   */
  Object get( IPropertySource source, boolean instantiateAll ) throws UtilsException;

  Object set( IPropertySource source, Object value ) throws UtilsException;

  /**
   * AbstractProperty's two-argument set calls this with true.
   */
  Object set( IPropertySource source, Object value, boolean instanciateNested )
      throws UtilsException;

  boolean isReadable( Object source ) throws UtilsException;

  boolean isReadable( IPropertySource source ) throws UtilsException;

  boolean isWriteable( Object source ) throws UtilsException;

  boolean isWriteable( IPropertySource source ) throws UtilsException;

  Class< ? > getType( Object source ) throws UtilsException;

  Class< ? > getType( IPropertySource source ) throws UtilsException;

  Class< ? > getGenericCollectionType( Object source ) throws UtilsException;

  Class< ? > getGenericCollectionType( IPropertySource source ) throws UtilsException;

  Class< ? >[] getGenericTypes( Object source ) throws UtilsException;

  Class< ? >[] getGenericTypes( IPropertySource source ) throws UtilsException;

  Class< ? > getGenericMapKeyType( Object source ) throws UtilsException;

  Class< ? > getGenericMapKeyType( IPropertySource source ) throws UtilsException;

  Class< ? > getGenericMapValueType( Object source ) throws UtilsException;

  Class< ? > getGenericMapValueType( IPropertySource source ) throws UtilsException;

}
