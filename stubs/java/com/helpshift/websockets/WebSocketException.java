// Stand-in for the support-desk SDK's bundled websocket client (not served by any registry):
// the error its socket listeners receive. Nothing in the app raises or reads one.
package com.helpshift.websockets;

public class WebSocketException extends Exception {
}
