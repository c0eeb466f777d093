/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.hue.sdk.exception;

/**
 * A call that the bridge's API does not offer. Unchecked; the replacement never throws it, as
 * every bridge it talks to offers every call it makes.
 */
public class PHHueInvalidAPIException extends RuntimeException {
}
