package com.dalnevan.util.commons;

import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.convert.DateConverter;
import com.dalnevan.util.convert.IConverter;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.DateTimeConverter;

/**
 * ConvertUtilsBean クラス.
 * <p>{@link ConvertUtils} のラップクラスです。
 * </p>
 *
 */
public class MConvertUtilsBean extends ConvertUtilsBean {

  /**
   * 既存実装ラップクラス.
   * <p>Object を文字列に変換します。
   * </p>
   *
   * @param value コンバート対象
   * @return コンバート
   * @throws ConversionException 独自型にラップ
   * @see ConvertUtils#cast
   */
  public String convert(Object value) {
    try {
      // Strings are produced through cast rather than convert, on the same default instance that
      // every method here uses.
      return ConvertUtils.getDefaultInstance().cast(String.class, value);
    } catch (UtilsException ex) {
      throw new ConversionException(ex);
    }
  }

  /**
   * 既存実装ラップクラス.
   * <p>文字列を目的の型に変換します。
   * </p>
   *
   * @param value コンバート対象
   * @param clazz クラスタイプ
   * @return コンバート
   * @throws ConversionException 独自型にラップ
   * @see ConvertUtils#convert
   */
  public Object convert(String value, Class<?> clazz) {
    try {
      // The argument order is (type, value), the reverse of this method's parameters.
      return ConvertUtils.getDefaultInstance().convert(clazz, value);
    } catch (UtilsException ex) {
      throw new ConversionException(ex);
    }
  }

  /**
   * 既存実装ラップクラス.
   * <p>文字配列を目的の型の配列に変換します。
   * </p>
   *
   * @param values コンバート対象
   * @param clazz クラスタイプ
   * @return コンバート
   * @throws ConversionException 独自型にラップ
   * @see ConvertUtils#convert
   */
  public Object convert(String[] values, Class<?> clazz) {
    try {
      return ConvertUtils.getDefaultInstance().convert(clazz, values);
    } catch (UtilsException ex) {
      throw new ConversionException(ex);
    }
  }

  /**
   * 既存実装ラップクラス.
   * <p>文字列以外を目的の型に変換します。
   * </p>
   *
   * @param value コンバート対象
   * @param clazz クラスタイプ
   * @return コンバート
   * @throws ConversionException 独自型にラップ
   * @see ConvertUtils#convert
   */
  public Object convert(Object value, Class<?> clazz) {
    try {
      return ConvertUtils.getDefaultInstance().convert(clazz, value);
    } catch (UtilsException ex) {
      throw new ConversionException(ex);
    }
  }

  /**
   * 既存実装ラップクラス.
   * <p>引数の型と一致する型のコンバータを取得します。
   * </p>
   *
   * @param clazz クラス
   * @return コンバータ
   * @see ConvertUtils#lookup(java.lang.Class) 
   */
  public Converter lookup(Class<?> clazz) {
    IConverter converter;

    // A missing converter is reported as null, as in ConvertUtilsBean. Otherwise a new
    // ConverterWrapper is created on each call, so two lookups never return the same object.
    if ((converter = 
        ConvertUtils.getDefaultInstance().lookup(clazz)) == null) {
      return null;
    }

    return new ConverterWrapper(converter);
  }

  /**
   * 既存実装ラップクラス.
   * <p>引数の型と一致する型のコンバータを取得します。
   * </p>
   *
   * @param sourceType ソースの型
   * @param targetType 目的の型
   * @return コンバータ
   * @see ConvertUtils#lookup(java.lang.Class, java.lang.Class) 
   */
  public Converter lookup(Class<?> sourceType, Class<?> targetType) {
    IConverter converter;

    if ((converter = 
        ConvertUtils.getDefaultInstance().lookup(sourceType, targetType))
        == null) {
      return null;
    }

    return new ConverterWrapper(converter);
  }

  /**
   * デフォルトのコンバータを登録し直します.
   */
  public void deregister() {
    // This does not empty the registry; it restores the default converters.
    ConvertUtils.getDefaultInstance().registerDefaultConverters();
  }

  /**
   * デフォルトのコンバータを登録し直します.
   * <p>引数は使用しません。</p>
   *
   * @param throwException 例外を投げる設定
   * @param defaultNull デフォルトが null 時の扱い
   * @param defaultArraySize デフォルト設定時の配列のサイズ
   */
  public void register(boolean throwException, boolean defaultNull,
      int defaultArraySize) {
    // The three arguments are ignored; defaults are restored just as deregister() does.
    ConvertUtils.getDefaultInstance().registerDefaultConverters();
  }

  /**
   * 対象クラスのコンバータを登録解除します.
   *
   * @param clazz クラス
   */
  public void deregister(Class<?> clazz) {
    ConvertUtils.getDefaultInstance().deregister(clazz);
  }

  /**
   * コンバータを独自コンバータに変換して登録します.
   *
   * @param converter コンバータ
   * @param clazz クラス
   * @see #getConverter(org.apache.commons.beanutils.Converter, 
   * java.lang.Class[]) 
   */
  public void register(Converter converter, Class<?> clazz) {
    // Registration goes into the shared default instance, so it is visible to every
    // MConvertUtilsBean and to direct ConvertUtils users.
    ConvertUtils.getDefaultInstance().registerConverter(
        getConverter(converter, clazz), clazz);
  }

  /**
   * CommonBeansコンバータを独自コンバータに変換. 
   * <p>{@link DateTimeConverter} は設定を引き継いだ {@link DateConverter} に、
   * それ以外は {@link IConverterWrapper} でラップします。
   * </p>
   *
   * @param converter CommonBeansのコンバータ
   * @param types 対象の型
   * @return 変換後のコンバータ、{@code converter} が {@code null} なら {@code null}
   * @see DateConverter#setLocale(java.util.Locale) 
   * @see DateConverter#setPreferredPattern(java.lang.String) 
   * @see DateConverter#setTimeZone(java.util.TimeZone) 
   * @see DateTimeConverter#getPatterns() 
   */
  private static IConverter getConverter(Converter converter, Class<?>...
      types) {
    // This test runs before the null check because instanceof is false for null. Locale and time
    // zone are carried over.
    if (converter instanceof DateTimeConverter) {
      DateConverter c = new DateConverter();

      c.setLocale(((DateTimeConverter) converter).getLocale());
      // Only the first configured pattern is carried over and later ones are dropped. No patterns
      // gives a null preferred pattern.
      c.setPreferredPattern(((DateTimeConverter) converter).getPatterns()
          == null ? null : ((DateTimeConverter) converter).getPatterns()[0]);
      c.setTimeZone(((DateTimeConverter) converter).getTimeZone());
      return c;
    }
    if (converter == null) {
      return null;
    }
    
    // When called from register, types holds the single class the converter is registered for.
    return new IConverterWrapper(converter, types);
  }
  
}
