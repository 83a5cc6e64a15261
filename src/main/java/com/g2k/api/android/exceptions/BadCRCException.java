/*
 * Empty subclass of G2KException; with only the default constructor, its getMessage returns null.
 */
package com.g2k.api.android.exceptions;

public class BadCRCException extends G2KException {

}
