/*
 * Holds one shared SLF4J logger, exposed to Java as a static field.
 */
package com.jalrafen.audiobible.network

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object PAALogger {

    @JvmField
    val logger: Logger = LoggerFactory.getLogger(PAALogger::class.java)

}
