/*
 * Declares a class with nothing in it but an empty companion object.
 */
package com.jalrafen.audiobible.util

class QRCodeGenerator {
    companion object
}
