package com.dalnevan.util.commons;

import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.convert.ConvertException;
import com.dalnevan.util.convert.IConverter;

import java.util.Collection;

import org.apache.commons.beanutils.Converter;

/**
 * CommonsBeanutils用の独自コンバータラップクラス。
 * <p>
 * CommonsBeanutilsのコンバータを独自規格用に適応するためのラッパークラスです。
 * ひつように応じてコンバータのラッピングが必要です。
 * </p>
 *
 */
public class IConverterWrapper implements IConverter {
  
  /**
   * CommonsConverter.
   */
  private final Converter c;
  
  /**
   * 対象変換対象.
   * <p>コンバータ生成時に設定します。
   * </p>
   */
  private final Class<?>[] types;

  
  /**
   * Commons用コンバータと対象型を指定して生成.
   *
   * @param c CommonsBeanutils Converter
   * @param types 対象型
   */
  public IConverterWrapper(Converter c, Class<?>...types) {
    this.c = c;
    // The varargs array is stored as passed, and getTypes returns this same instance.
    this.types = types;
  }

  /**
   * ラップしたコンバータを取得。
   *
   * @return {@link Converter}
   */
  public Converter getWrappedConverter() {
    return c;
  }

  /**
   * Object を文字列へ変換。
   * <p>Java の１つのコンバータ体系 {@link Object Objectを} {@link String} 
   * へ変換します。自動変換などでの利用を想定しています。
   * </p>
   *
   * @param v 対象オブジェクト
   * @return {@link String}
   * @throws ConvertException 変換エラーが発生 
   */
  @Override
  public Object stringConversion(Object v) throws ConvertException {
    // This makes the same call as convertToString. A ConversionException from the wrapped
    // converter propagates as is; nothing here turns it into ConvertException.
    return c.convert(String.class, v);
  }
  
  /**
   * Object を文字列へ変換.
   * <p>Java の１つのコンバータ体系 {@link Object Objectを} {@link String} 
   * へ変換します。自動変換などでの利用を想定しています。
   * </p>
   *
   * @param v 対象オブジェクト
   * @return {@link String}
   * @throws ConvertException 変換エラーが発生 
   */
  @Override
  public String convertToString(Object v) throws ConvertException {
    // The return throws ClassCastException if the wrapped converter returns anything other than
    // a String or null.
    return c.convert(String.class, v);
  }

  /**
   * 配列を文字列の配列に変換。
   * <p>指定した配列を、次元数を変えずに {@link String} の配列に変換して
   * 提供します。</p>
   *
   * @param v 対象オブジェクト
   * @return 変換後データ
   * @throws ConvertException 変換エラーが発生 
   * @see #convertToString(java.lang.Object) 
   */
  @Override
  public Object convertArrayToString(Object v) throws ConvertException {
    Class<?> type = String[].class;
    int dims = MBeanUtils.getDimensionsCount(v);

    // One dimension or fewer asks for String[]. For more, only the class of the array from
    // MBeanUtils.newArray is used, to request a String array type with the same dimension count.
    if (dims > 1) {
      type = MBeanUtils.newArray(String.class, 0, dims).getClass();
    }

    return c.convert(type, v);
  }

  /**
   * コレクションの文字列化は非対応.
   *
   * @param v コレクション
   * @return なし
   * @throws UnsupportedOperationException 常に発生
   * @see #convertToString(java.lang.Object) 
   */
  @Override
  public Collection<?> convertCollectionToString(Object v) {
    // Collections must not be routed to this wrapper; both collection methods always throw.
    throw new UnsupportedOperationException(
        "convertCollectionToString is not supported");
  }

  /**
   * 目的の型に変換。
   *
   * @param type 返すオブジェクトの型
   * @param v 対象インスタンス
   * @return 対象型
   * @throws ConvertException 変換エラーが発生
   */
  @Override
  public Object typeConversion(Class<?> type, Object v) 
      throws ConvertException {
    return c.convert(type, v);
  }

  /**
   * 目的の型に変換。
   *
   * @param <T> 任意の型
   * @param type 返すオブジェクトの型
   * @param v 対象インスタンス
   * @return 対象型
   * @throws ConvertException 変換エラーが発生
   */
  @Override
  public <T> T convertToType(Class<T> type, Object v) 
      throws ConvertException {
    // A result of another type surfaces as ClassCastException at the caller's assignment, not
    // here.
    return c.convert(type, v);
  }

  /**
   * 目的の配列型に変換.
   *
   * @param type 配列型
   * @param v 変換対象
   * @return 変換後の配列
   * @throws ConvertException 変換エラーが発生
   * @see #convertToType(java.lang.Class, java.lang.Object) 
   */
  @Override
  public Object convertArrayToType(Class<?> type, Object v) 
      throws ConvertException {
    return c.convert(type, v);
  }

  /**
   * コレクションのオブジェクトへのコンバートは非対応.
   *
   * @param type 目的コレクションのオブジェクトの型
   * @param v コレクション
   * @return なし
   * @throws UnsupportedOperationException 常に発生
   * @see #convertToType(java.lang.Class, java.lang.Object) 
   * @see #convertArrayToType(java.lang.Class, java.lang.Object) 
   */
  @Override
  public Collection<?> convertCollectionToType(Class<?> type, Object v)
      throws ConvertException {
    throw new UnsupportedOperationException(
        "convertCollectionToType is not supported");
  }
  
  /**
   * 対象の変換対象.
   *
   * @return 対象型の配列
   */
  @Override
  public Class<?>[] getTypes() {
    return types;
  }
    
}
