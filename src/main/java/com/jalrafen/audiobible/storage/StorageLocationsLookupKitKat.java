/*
 * An empty package-private class that declares no fields or methods.
 */
package com.jalrafen.audiobible.storage;

class StorageLocationsLookupKitKat
{
}
