/*
 * Declares nothing but a shared SLF4J logger named after the class.
 */
package com.jalrafen.audiobible.storage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSImageCache
{
    public static final Logger logger = LoggerFactory.getLogger(FSImageCache.class);
}
