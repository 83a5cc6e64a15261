/*
 * Empty G2KException subclass that shares its simple name with java.io.IOException, so imports
 * decide which one a catch matches.
 */
package com.g2k.api.android.exceptions;

public class IOException extends G2KException {
}
