/*
 * Checked base exception that most types in this package extend; each constructor passes its
 * message or cause straight to Exception.
 */
package com.g2k.api.android.exceptions;

public class G2KException extends Exception {


    public G2KException (String msg){
        super(msg);
    }

    public G2KException(){
        super();
    }

    public G2KException(Throwable cause) {
        super(cause);
    }
}
