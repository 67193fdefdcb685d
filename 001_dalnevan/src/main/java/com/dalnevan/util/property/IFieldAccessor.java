package com.dalnevan.util.property;

import com.dalnevan.util.UtilsException;

import java.lang.reflect.Field;

/**
 * Interface definisant un accesseur sur un {@link Field}.
 */
public interface IFieldAccessor
{
   /**
    * Retourne la valeur du champs.
    * 
    * @param base Instance sur laquelle executer le champ.
    * 
    * @return La valeur du champ.
    * 
    * @throws UtilsException Si une erreur se produit.
    */
   Object get(final Object base)
      throws UtilsException;

   /**
    * Transmet une valeur au champs.
    * 
    * @param base Instance sur laquelle setter le champs.
    * @param val  Valeur a setter.
    * @throws UtilsException Si une erreur se produit.
    */
   void set(final Object base, final Object val)
      throws UtilsException;

   /**
    * Retourne le field sous-jacent.
    * 
    * @return Le field sous-jacent.
    */
   Field getField();

   /**
    * @return l'etat d'accessibilite du field
    */
   boolean isAccessible();

}
