/*
 * Supplies Object arrays holding one, two or three given elements.
 */
package com.dalnevan.util.property;

public interface IArrayProvider {

  Object[] getArray(Object o);

  Object[] getArray(Object o1, Object o2);
  
  Object[] getArray(Object o1, Object o2, Object o3);

}
