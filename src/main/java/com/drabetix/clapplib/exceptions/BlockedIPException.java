package com.drabetix.clapplib.exceptions;

/**
 * Helpful exception for handling Blocked IP address errors
 */
public class BlockedIPException extends Exception {
    String respondToEmail;

    /**
     * The message is fixed; the given address is only kept for getRespondToEmail().
     */
    public BlockedIPException(String respondToEmail) {
        super("Craigslist has blocked your IP address");

        this.respondToEmail = respondToEmail;
    }

    public String getRespondToEmail() {
        return respondToEmail;
    }
}
