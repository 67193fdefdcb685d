package com.dalnevan.util.property;

import com.dalnevan.util.UtilsException;

import java.lang.reflect.Method;

/**
 * Interface definisant un mecanisme d'execution
 * sur une {@link Method}.
 */
public interface IMethodInvoker
{

   /**
    * Execute la methode et retourne la valeur correspondante.
    * 
    * @param argSrc Le tableau a utiliser pour fournir les parametres, si besoin.
    * @param base L'instance sur laquelle executer la methode.
    * @return La valeur resultante de la methode.
    * @throws UtilsException Si une erreur se produit.
    */
   Object invoke(final IArrayProvider argSrc, final Object base)
      throws UtilsException;

   /**
    * Execute la methode et retourne la valeur correspondante.
    * 
    * @param argSrc Le tableau a utiliser pour fournir les parametres, si besoin.
    * @param base L'instance sur laquelle executer la methode.
    * @param arg0 L'argument de la methode.
    * @return La valeur resultante de la methode.
    * @throws UtilsException Si une erreur se produit.
    */
   Object invoke(final IArrayProvider argSrc, final Object base, final Object arg0)
      throws UtilsException;

   /**
    * Execute la methode et retourne la valeur correspondante.
    * 
    * @param argSrc Le tableau a utiliser pour fournir les parametres, si besoin.
    * @param base L'instance sur laquelle executer la methode.
    * @param arg0 L'argument 0 de la methode.
    * @param arg1 L'argument 1 de la methode.
    * @return La valeur resultante de la methode.
    * @throws UtilsException Si une erreur se produit.
    */
   Object invoke(final IArrayProvider argSrc, final Object base, final Object arg0, final Object arg1)
      throws UtilsException;

   /**
    * Execute la methode et retourne la valeur correspondante.
    * 
    * @param argSrc Le tableau a utiliser pour fournir les parametres, si besoin.
    * @param base L'instance sur laquelle executer la methode.
    * @param args les arguments de la methode.
    * @return La valeur resultante de la methode.
    * @throws UtilsException Si une erreur se produit.
    */
   Object invoke(final IArrayProvider argSrc, final Object base, final Object... args)
      throws UtilsException;

   /**
    * @return La methode associee a l'accesseur.
    */
   Method getMethod();

   /**
    * @return l'acces a la method.
    */
   boolean isAccessible();

   /**
    * @return type des parametres de la methode.
    */
   Class<?> [] getParameterTypes();

}
