/*
 * Receives web socket events, each with the WebSocket it came from: state changes, the outgoing
 * handshake, connect success or failure, incoming frames by kind along with whole text and binary
 * messages, frames about to be sent, sent or left unsent, worker thread creation, start and stop,
 * and errors at each stage. The interface declares no default methods, so an implementer must
 * define every callback.
 */
package websocket;

import com.helpshift.websockets.WebSocketException;
import com.helpshift.websockets.WebSocket;
import com.helpshift.websockets.WebSocketFrame;

import java.util.List;
import java.util.Map;

public interface WebSocketListener {

    void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames);

    /**
     * Headers map each name to a list, so a repeated header keeps all its values.
     */
    void onConnected(WebSocket websocket, Map<String, List<String>> headers);

    void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread);

    void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread);

    void onFrame(WebSocket websocket, WebSocketFrame frame);

    void onContinuationFrame(WebSocket websocket, WebSocketFrame frame);

    void onTextFrame(WebSocket websocket, WebSocketFrame frame);

    void onBinaryFrame(WebSocket websocket, WebSocketFrame frame);

    void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame);

    void onError(WebSocket websocket, WebSocketException cause);

    /**
     * Gets the close frame as raw bytes rather than a parsed WebSocketFrame.
     */
    void onCloseFrameError(WebSocket websocket, WebSocketException cause, byte[] closeFrame);

    void onCloseFrame(WebSocket websocket, WebSocketFrame frame);

    /**
     * Takes any Throwable, unlike the other error callbacks, which take a WebSocketException.
     */
    void handleCallbackError(WebSocket websocket, Throwable cause);

    void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread);

    void onDisconnected(WebSocket websocket, WebSocketFrame text, WebSocketFrame binary, boolean fragmentation);

    void onConnectError(WebSocket websocket, WebSocketException cause);

    void onBinaryMessage(WebSocket websocket, byte[] message);

    void onPingFrame(WebSocket websocket, WebSocketFrame frame);

    void onPongFrame(WebSocket websocket, WebSocketFrame frame);

    /**
     * Each sub-protocol entry is a string array rather than a single name.
     */
    void onSendingHandshake(WebSocket websocket, String extensions, List<String[]> subProtocols);

    void onStateChanged(WebSocket websocket, ReadyState readyState);

    void onSendingFrame(WebSocket websocket, WebSocketFrame frame);

    void onPongFrameError(WebSocket websocket, WebSocketException cause, byte[] pongFrame);

    void onFrameSent(WebSocket websocket, WebSocketFrame frame);

    void onTextMessage(WebSocket websocket, String message);

    void onFrameUnsent(WebSocket websocket, WebSocketFrame frame);

    void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame);
}
