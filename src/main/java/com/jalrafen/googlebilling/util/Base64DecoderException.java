/*
 * Checked exception type that declares nothing beyond the implicit no-argument constructor.
 */
package com.jalrafen.googlebilling.util;

public class Base64DecoderException extends Exception
{
}
