// Stand-in for the support-desk SDK's bundled websocket client (not served by any registry): a
// frame a listener is told about. Nothing in the app reads one, so it has no members.
package com.helpshift.websockets;

public class WebSocketFrame {
}
