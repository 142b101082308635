/*
 * Exception holding an integer response code, with either a generic message or a caller-supplied
 * one.
 */
package com.drabetix.clapplib.exceptions;

public class UnexpectedResponseException extends Exception {
    int code;

    public UnexpectedResponseException(int code) {
        super("Unexpected Response from Craigslist");

        this.code = code;
    }

    public UnexpectedResponseException(int code, String error) {
        super(error);

        this.code = code;
    }

    /**
     * Returns whichever code was passed to the constructor.
     */
    public int responseCode() {
        return this.code;
    }

}
