package com.dalnevan.util.classloader;

/**
 * ClassLoader 取得ストラテジー。
 * <p>ClassLoader取得が絡むクラスのロード及びリソースのロードなどにおいて、
 * どのようにClassLoaderを取得すべきかを決定するスクラテジーです。</p>
 *
 */
public interface IClassLoadStrategy {

	/**
	 * ClassLoaderを取得。
	 *
	 * @param clazz 対象クラス
	 * @return {@link ClassLoader}
	 */
	ClassLoader getClassLoader(Class<?> clazz);
}
