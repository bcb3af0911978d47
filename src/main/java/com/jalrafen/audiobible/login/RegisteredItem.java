/*
 * Plain mutable record of one registered item: id, key, active flag, name and five long time
 * values.
 */
package com.jalrafen.audiobible.login;

public final class RegisteredItem {
    public String itemId;
    public String itemKey;

    public boolean active;
    public long startTime;
    public long endTime;
    public long expiryTime;
    public long createdTime;
    public long lastUpdated;

    public String itemName;
}
