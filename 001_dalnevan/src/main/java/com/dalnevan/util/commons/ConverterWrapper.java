package com.dalnevan.util.commons;

import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.IConverter;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Commons用コンバータラップクラス。
 * <p>エラーハンドリングのため独自コンバータをCommonsBeanutils向けに変換します。
 * {@link ConversionException#ConversionException(Throwable)} に例外を付して
 * スローします。</p> 
 *
 */
public class ConverterWrapper implements Converter { 
  
  /**
   * 目的のコンバータ。
   */
  private final IConverter c; 

  /**
   * 変換元コンバータ。
   * <p>コンバータ生成時に設定します。
   * </p>
   *
   * @param c {@link IConverter}
   */
  public ConverterWrapper(IConverter c) { 
    this.c = c; 
  } 

  /**
   * 目的の型に変換。
   * <p>引数の型へ変換してオブジェクトを提供します。指定された型へ変換できない
   * 場合は、{@link UtilsException}が発生し、{@link 
   * ConversionException#ConversionException(Throwable)} に例外を付して
   * スローします。</p>
   * <p>型が {@link String} の場合は文字列変換を行います。</p>
   *
   * @param <T> 目的の型
   * @param type 返すオブジェクトの型
   * @param v 対象オブジェクト
   * @return 指定した型のオブジェクト
   * @throws ConversionException 指定された {@code type} に変換不可能
   */ 
  @Override
  public <T> T convert(Class<T> type, Object v) { 
    try { 
      // A String target is routed to convertToString. The cast is needed because T can only be
      // String on this path.
      if (type == String.class) { 
        return type.cast(c.convertToString(v)); 
      } 
      return c.convertToType(type, v); 
    } catch (UtilsException e) { 
      // Only UtilsException is wrapped, so BeanUtils callers get ConversionException; other
      // runtime exceptions pass through unchanged.
      throw new ConversionException(e); 
    } 
  } 

  /**
   * 独自コンバータを取得。
   *
   * @return {@link IConverter}
   */
  public IConverter getWrappedConverter() { 
    return c; 
  } 
}
