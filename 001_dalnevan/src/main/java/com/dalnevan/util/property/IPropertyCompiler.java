package com.dalnevan.util.property;

import com.dalnevan.util.UtilsException;
import com.dalnevan.util.security.MRulesUtilsSecurityManager;

/**
 * Interface definissant un compilateur generique de properties.
 */
public interface IPropertyCompiler
{

   /**
    * Compile une expression en propriete.
    * 
    * @param expression Expression servant a definir la propriete.
    * 
    * @return La propriete compilee.
    * @throws UtilsException si une erreur survient
    */
   IProperty compile(final String expression)
      throws UtilsException;

   /**
    * Compile une expression en propriete, de maniere securisee.
    * 
    * @param expression Expression servant a definir la propriete.
    * 
    * @return La propriete compilee.
    * @throws UtilsException si une erreur survient
    */
   IProperty secureCompile(final String expression)
      throws UtilsException;

   /**
    * Compile une expression en propriete, de maniere securisee.
    * 
    * @param expression Expression servant a definir la propriete.
    * @param secMgr securityManger
    * 
    * @return La propriete compilee.
    * @throws UtilsException si une erreur survient
    */
   IProperty secureCompile(final String expression, final MRulesUtilsSecurityManager secMgr)
      throws UtilsException;

   /**
    * Compile une expression en propriete.
    * 
    * @param expression Expression servant a definir la propriete.
    * @param enableCache si vrai active le cache de propriete sur la propriete resulante.
    * 
    * @return La propriete compilee.
    * @throws UtilsException si une erreur survient
    */
   IProperty compile(final String expression, final boolean enableCache)
      throws UtilsException;
}
