/*
 * Single-method source of a byte array payload, fetched on demand through getPayload.
 */
package websocket;

public interface PayloadSupplier {
    byte[] getPayload();
}
