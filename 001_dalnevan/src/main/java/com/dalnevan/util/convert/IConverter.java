package com.dalnevan.util.convert;

import com.dalnevan.util.UtilsException;

import java.util.Collection;

/**
 * Interface para conversão de objetos.
 *
 */
public interface IConverter {
    /**
     * Converte o objeto para o tipo String.
     *
     * @param value Objeto
     * @return String ou null
     * @throws UtilsException Em caso de falha na conversão
     */
    Object stringConversion(final Object value) throws UtilsException;

    /**
     * Converte o objeto para o tipo String.
     *
     * @param value Objeto
     * @return String ou Null se o objeto for Null
     * @throws UtilsException Em caso de falha na conversão
     */
    String convertToString(final Object value) throws UtilsException;

    /**
     * Converte o vetor de objetos para um vetor String.
     *
     * @param value Objeto
     * @return String[] ou Null se o objeto for Null
     * @throws UtilsException Em caso de falha na conversão
     */
    Object convertArrayToString(final Object value) throws UtilsException;

    /**
     * Converte a coleção de objetos para uma coleção String.
     *
     * @param value Objeto
     * @return Coleção ou Null se o objeto for Null
     * @throws UtilsException Em caso de falha na conversão
     */
    Collection<?> convertCollectionToString(final Object value) throws UtilsException;

    /**
     * Verifica o tipo do objeto e tenta converter.
     *
     * @param tipo   Tipo desejado
     * @param value Objeto
     * @return Objeto convertido no tipo desejado ou Null se o objeto for Null
     * @throws UtilsException Em caso de falha na conversão
     */
    Object typeConversion(Class<?> tipo, Object value) throws UtilsException;

    /**
     * Tenta converter o objeto em outro tipo.
     *
     * @param tipo  Tipo a ser convertido
     * @param value Valor Objeto
     * @return Objeto convertido no tipo desejado
     * @throws UtilsException Em caso de falha na conversão
     */
    <T> T convertToType(Class<T> tipo, Object value) throws UtilsException;

    /**
     * Se pode localizar o Converter, ele conterá um vetor do tipo passado.
     *
     * @param tipo  Componente a ser convertido
     * @param value Valor Objeto
     * @return Objeto convertido no tipo ou Null se o objeto for Null
     * @throws UtilsException Em caso de falha na conversão
     */
    Object convertArrayToType(Class<?> tipo, Object value) throws UtilsException;

    /**
     * Se pode localizar o Converter, ele conterá uma coleção do tipo passado.
     *
     * @param tipo  Componente a ser convertido
     * @param value Valor Objeto
     * @return Objeto convertido no tipo ou Null se o objeto for Null
     * @throws UtilsException Em caso de falha na conversão
     */
    Collection<?> convertCollectionToType(Class<?> tipo, Object value) throws UtilsException;

    /**
     * Retorna os tipos processados por este Converter.
     *
     * @return Tipos processados
     */
    Class<?>[] getTypes();
}
