// Stand-in for the support-desk SDK's bundled websocket client (not served by any registry): the
// socket a listener is told about. Nothing in the app opens one, so it has no members.
package com.helpshift.websockets;

public class WebSocket {
}
