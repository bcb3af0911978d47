/*
 * Immutable pairing of a storage directory path with its internal or external type, printed as
 * 'path' (TYPE) in logs.
 */
package com.jalrafen.audiobible.storage;

public class StorageLocation
{
    public enum Type
    {
        INTERNAL,
        EXTERNAL
    }


    public final String path;
    public final Type type;


    public StorageLocation(String path, Type type) {
        this.path = path;
        this.type = type;
    }


    @Override
    public final String toString() {
        return "'" + path + "' (" + type + ")";
    }
}
