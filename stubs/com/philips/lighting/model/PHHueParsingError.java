/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.model;

/** A part of a bridge's answer that could not be read into the cache. */
public class PHHueParsingError {

    private final String message;

    PHHueParsingError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
