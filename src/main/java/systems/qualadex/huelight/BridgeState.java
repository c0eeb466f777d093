/*
 * The three connection states of a bridge: waiting, connected, disconnected.
 */
package systems.qualadex.huelight;

public enum BridgeState {
    WAITING, CONNECTED, DISCONNECTED
}
