/*
 * Keeps one process-wide registry of managers keyed by class name. Code can register a manager,
 * fetch it by class, check initialization and shut all managers down. Every method synchronizes on
 * the Managers class.
 */
package com.jalrafen.audiobible.manager;

import java.util.HashMap;

public class Managers
{
    // ============================================================================================
    // Singleton
    // ============================================================================================

    public static final HashMap<String, IManager> managers = new HashMap<>();

    // ============================================================================================
    // Interface
    // ============================================================================================

    static public synchronized void register(Class<?> kls, IManager manager)
    {
        // A second registration under the same class name replaces the first.
        managers.put(kls.getName(), manager);
    }

    static public synchronized <T> T get(Class<T> kls)
    {
        // Unchecked cast, so a wrong type fails only where the result is used; an unknown class
        // returns null.
        return (T) managers.get(kls.getName());
    }

    static public synchronized boolean isInitialized(Class<?> kls)
    {
        boolean success = false;
        if (managers.size() > 0)
        {
            IManager manager = managers.get(kls.getName());
            if (manager != null)
                success = manager.isInitialized();
        }
        return success;
    }

    static public synchronized boolean allInitialized()
    {
        // An empty registry counts as not initialized.
        boolean success = false;
        if (managers.size() > 0)
        {
            success = true;
            for (IManager manager: managers.values())
            {
                // &= does not short-circuit, so every manager's isInitialized still runs after a
                // false result.
                success &= manager.isInitialized();
            }
        }
        return success;
    }



    static public synchronized void shutdownAll()
    {
        for (IManager manager: managers.values())
        {
            // Managers stay registered after shutdown.
            manager.shutdown();
        }
    }
}
