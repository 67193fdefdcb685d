/*
 * Looks up invokers for read, write and strict methods, the parameter types of write and strict
 * methods, and field accessors, each by member name. Every lookup has an overload taking an
 * instance and one taking its class, and strict method lookups also accept several parameter
 * types.
 */
package com.dalnevan.util.property;

public interface IPropertyAccessCache {

  IMethodInvoker getReadMethod(Object source, String name, Class<?> type);

  IMethodInvoker getReadMethod(Class<?> sourceClass, String name, Class<?> type);

  IMethodInvoker getWriteMethod(Object source, String name, Class<?> type);

  IMethodInvoker getWriteMethod(Class<?> sourceClass, String name, Class<?> type);

  Class<?> getWriteMethodParamType(Object source, String name, Class<?> type);

  Class<?> getWriteMethodParamType(Class<?> sourceClass, String name, Class<?> type);
  
  IMethodInvoker getStrictMethod(Object source, String name, Class<?> type);

  IMethodInvoker getStrictMethod(Class<?> sourceClass, String name, Class<?> type);

  Class<?> getStrictMethodParamType(Object source, String name, Class<?> type);

  Class<?> getStrictMethodParamType(Class<?> sourceClass, String name, Class<?> type);

  IMethodInvoker getStrictMethod(Object source, String name, Class<?>... types);

  IMethodInvoker getStrictMethod(Class<?> sourceClass, String name, Class<?>... types);

  IFieldAccessor getStrictField(Object source, String name);
  
  IFieldAccessor getStrictField(Class<?> sourceClass, String name);

}
