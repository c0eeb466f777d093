/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.model;

/**
 * An error entry of a bridge's answer, as listener signatures name it. The replacement hands
 * errors on through onError(type, description) and never builds one.
 */
public class PHHueError {
}
