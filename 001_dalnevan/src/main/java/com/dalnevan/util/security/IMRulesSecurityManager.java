package com.dalnevan.util.security;

/**
 *
 * Define a secured instance of SecurityManager.
 *
 */
public interface IMRulesSecurityManager {

    /**
     * Called on declaration; registries hand out only the returned instance.
     */
    public IMRulesSecurityManager getImmutableInstance();

}
