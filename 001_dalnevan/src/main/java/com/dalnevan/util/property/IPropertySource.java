/*
 * Tracks a base and a current source with their types, and a current argument with its type, with
 * push and pop of saved state for each; it also supplies argument arrays.
 */
package com.dalnevan.util.property;

public interface IPropertySource extends IArrayProvider {

  void reset( Object source, Class< ? > sourceType );

  void pushState();

  void popState();

  boolean hasSavedState();

  Object getCurSource();

  void setCurSource( Object source );

  Object getBaseSource();

  Class< ? > getCurSourceType();

  void setCurSourceType( Class< ? > sourceType );

  Class< ? > getBaseSourceType();

  void pushArgState();

  void popArgState();

  void setCurArg( Object arg );

  Object getCurArg();

  void setCurArgType( Class< ? > argType );

  Class< ? > getCurArgType();

}
