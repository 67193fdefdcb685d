package com.dalnevan.util;

/**
 * <p>
 * A hook performing extra loading.
 * </p>
 */
public interface ExtraInitializer
{
	/**
	 * Implementations do their loading here; the interface says nothing about when or how often it
	 * is called.
	 */
	void load();
}
