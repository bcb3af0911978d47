/*
 * Lifecycle contract for every manager that Managers can register.
 */
package com.jalrafen.audiobible.manager;

public interface IManager
{
    void doUpdate();
    boolean isInitialized();
    void postInitialize();
    void shutdown();
}
