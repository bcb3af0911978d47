/*
 * Dispatches resource manager events to registered ResourceManagerEventSync listeners.
 */
package com.jalrafen.audiobible.data.resources;

import com.jalrafen.audiobible.util.EventNotifier;

public class ResourceManagerNotifier extends EventNotifier<ResourceManager.ResourceManagerEventSync>
{
}
