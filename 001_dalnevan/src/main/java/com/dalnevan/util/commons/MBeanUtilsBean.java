package com.dalnevan.util.commons;

import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConversionException;

/**
 * BeanUtilsBean クラス.
 * <p>{@link MConvertUtilsBean} と {@link MPropertyUtilsBean} を使用する
 * {@link BeanUtilsBean} です。
 * </p>
 *
 */
public class MBeanUtilsBean extends BeanUtilsBean {
 
  /**
   * ConvertUtilsBean・PropertyUtilsBean.
   * <p>{@link MConvertUtilsBean} を使用し、全ラッパーBean を構築して利用します。
   * </p>
   */  
  public MBeanUtilsBean() {
    // The no-argument and boolean constructors create fresh MConvertUtilsBean and
    // MPropertyUtilsBean instances. Use the two-argument constructor to share existing ones
    // between services.
    this(new MConvertUtilsBean(), new MPropertyUtilsBean());
  }

  /**
   * ConvertUtilsBean・PropertyUtilsBean.
   * <p>{@link MConvertUtilsBean} を使用し、全ラッパーBean を構築して利用します。
   * </p>
   *
   * @param useCommonBeanUtilsSyntax 
   * {@link MPropertyUtilsBean#MPropertyUtilsBean(boolean)}参照
   */
  public MBeanUtilsBean(boolean useCommonBeanUtilsSyntax) {
    // The flag only reaches MPropertyUtilsBean; the conversion side is built the same either way.
    this(new MConvertUtilsBean(), new MPropertyUtilsBean(
        useCommonBeanUtilsSyntax));
  }

  /**
   * ConvertUtilsBean・PropertyUtilsBean. 
   * <p>{@link MConvertUtilsBean} を元に他クラスを構築して利用します。
   * </p>
   *
   * @param convertUtilsBean {@link MConvertUtilsBean }
   */
  public MBeanUtilsBean(MConvertUtilsBean convertUtilsBean) {
    this(convertUtilsBean, new MPropertyUtilsBean());
  }

  /**
   * ConvertUtilsBean・PropertyUtilsBean.
   * <p>{@link MConvertUtilsBean} を使用し、全ラッパーBean を構築して利用します。
   * </p>
   *
   * @param convertUtilsBean {@link MConvertUtilsBean }
   * @param useCommonBeanUtilsSyntax 
   * {@link MPropertyUtilsBean#MPropertyUtilsBean(boolean)}参照
   */
  public MBeanUtilsBean(MConvertUtilsBean convertUtilsBean,
      boolean useCommonBeanUtilsSyntax) {
    this(convertUtilsBean, new MPropertyUtilsBean(
        useCommonBeanUtilsSyntax));
  }

  /**
   * ConvertUtilsBean・目的のBeanを構築.
   * <p>利用サービスの間で依存クラスを共有したい場合に使用します。
   * </p>
   *
   * @param convertUtilsBean {@link MConvertUtilsBean }
   * @param propertyUtilsBean {@link MPropertyUtilsBean}
   */
  public MBeanUtilsBean(MConvertUtilsBean convertUtilsBean,
      MPropertyUtilsBean propertyUtilsBean) {
    // Every constructor ends here, so BeanUtilsBean holds exactly these two beans.
    super(convertUtilsBean, propertyUtilsBean);
  }

  /**
   * 変換機能の呼び出し.
   * <p>変換をかけるときに利用する。{@link ConvertUtils} のデフォルト
   * インスタンスで対象のクラスへ変換をかけるメソッドです。
   * </p>
   *
   * @param value 対象の値
   * @param type クラスタイプ
   * @return 対象
   * @throws ConversionException エラーをコンバータの独自型にラップ
   * @see ConvertUtils#convert
   */
  protected Object convert(Object value, Class<?> type) {
    try {
      // This conversion goes to the default ConvertUtils instance, not to the MConvertUtilsBean
      // given to the constructor. The arguments are passed in the order (type, value).
      return ConvertUtils.getDefaultInstance().convert(type, value);
    } catch (UtilsException ex) {
      // UtilsException is wrapped so callers see BeanUtils' ConversionException type.
      throw new ConversionException(ex);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object cloneBean(Object bean) throws IllegalAccessException,
      InstantiationException, InvocationTargetException,
      NoSuchMethodException {
    // This and the following overrides only call super, so behaviour is that of BeanUtilsBean with
    // the beans given at construction.
    return super.cloneBean(bean); 
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void copyProperties(Object dest, Object orig)
      throws IllegalAccessException, InvocationTargetException {
    super.copyProperties(dest, orig); 
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void copyProperty(Object bean, String name, Object value)
      throws IllegalAccessException, InvocationTargetException {
    super.copyProperty(bean, name, value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, String> describe(Object bean)
      throws IllegalAccessException, InvocationTargetException,
      NoSuchMethodException {
    return super.describe(bean);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getArrayProperty(Object bean, String name)
      throws IllegalAccessException, InvocationTargetException,
      NoSuchMethodException {
    return super.getArrayProperty(bean, name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getIndexedProperty(Object bean, String name)
      throws IllegalAccessException, InvocationTargetException,
      NoSuchMethodException {
    return super.getIndexedProperty(bean, name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getIndexedProperty(Object bean, String name, int index)
      throws IllegalAccessException, InvocationTargetException,
      NoSuchMethodException {
    return super.getIndexedProperty(bean, name, index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMappedProperty(Object bean, String name)
      throws IllegalAccessException, InvocationTargetException,
      NoSuchMethodException {
    return super.getMappedProperty(bean, name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMappedProperty(Object bean, String name, String key)
      throws IllegalAccessException, InvocationTargetException,
      NoSuchMethodException {
    return super.getMappedProperty(bean, name, key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getNestedProperty(Object bean, String name)
      throws IllegalAccessException, InvocationTargetException,
      NoSuchMethodException {
    return super.getNestedProperty(bean, name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getProperty(Object bean, String name)
      throws IllegalAccessException, InvocationTargetException,
      NoSuchMethodException {
    return super.getProperty(bean, name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSimpleProperty(Object bean, String name)
      throws IllegalAccessException, InvocationTargetException,
      NoSuchMethodException {
    return super.getSimpleProperty(bean, name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void populate(Object bean, Map<String, ? extends Object> properties)
      throws IllegalAccessException, InvocationTargetException {
    super.populate(bean, properties); 
  }

  /**
   * setProperty呼び出し.
   * <p>{@link BeanUtilsBean#setProperty(java.lang.Object, 
   * java.lang.String, java.lang.Object) }を呼び出します。
   * </p>
   *
   * @param bean 対象のBeanクラス
   * @param name プロパティ名
   * @param value 値
   * @throws IllegalAccessException メソッドのアクセス修飾に求められるアクセス
   * 権限違反
   * @throws InvocationTargetException 呼び出し時の例外
   */
  @Override
  public void setProperty(Object bean, String name, Object value)
      throws IllegalAccessException, InvocationTargetException {
    super.setProperty(bean, name, value);
  }
   
}
