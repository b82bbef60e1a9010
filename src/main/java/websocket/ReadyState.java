/*
 * Lifecycle states of a web socket connection, declared in order from creation to closed.
 */
package websocket;

public enum ReadyState {
    CREATED,
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED
}
