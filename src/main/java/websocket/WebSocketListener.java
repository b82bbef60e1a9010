package websocket;

import com.helpshift.websockets.WebSocketException;
import com.helpshift.websockets.h0_2;
import com.helpshift.websockets.k0_2;

import java.util.List;
import java.util.Map;

/**
 * Callback set for a socket's lifecycle, frames and errors. Every method is abstract, so each
 * implementation must define all of them, even as no-ops.
 */
public interface WebSocketListener {

    void onMessageError(h0_2 websocket, WebSocketException cause, List<k0_2> frames);

    /**
     * Each header name maps to a list because one name may carry several values.
     */
    void onConnected(h0_2 websocket, Map<String, List<String>> headers);

    /**
     * threadType identifies the worker. Created, started and stopping arrive as separate events.
     */
    void onThreadCreated(h0_2 websocket, ThreadType threadType, Thread thread);

    void onThreadStarted(h0_2 websocket, ThreadType threadType, Thread thread);

    void onFrame(h0_2 websocket, k0_2 frame);

    void onContinuationFrame(h0_2 websocket, k0_2 frame);

    void onTextFrame(h0_2 websocket, k0_2 frame);

    void onBinaryFrame(h0_2 websocket, k0_2 frame);

    void onFrameError(h0_2 websocket, WebSocketException cause, k0_2 frame);

    void onError(h0_2 websocket, WebSocketException cause);

    void onCloseFrameError(h0_2 websocket, WebSocketException cause, byte[] closeFrame);

    void onCloseFrame(h0_2 websocket, k0_2 frame);

    void handleCallbackError(h0_2 websocket, Throwable cause);

    void onThreadStopping(h0_2 websocket, ThreadType threadType, Thread thread);

    void onDisconnected(h0_2 websocket, k0_2 text, k0_2 binary, boolean fragmentation);

    void onConnectError(h0_2 websocket, WebSocketException cause);

    void onBinaryMessage(h0_2 websocket, byte[] message);

    void onPingFrame(h0_2 websocket, k0_2 frame);

    void onPongFrame(h0_2 websocket, k0_2 frame);

    void onSendingHandshake(h0_2 websocket, String extensions, List<String[]> subProtocols);

    /**
     * Reports transitions between the ReadyState values.
     */
    void onStateChanged(h0_2 websocket, ReadyState readyState);

    void onSendingFrame(h0_2 websocket, k0_2 frame);

    void onPongFrameError(h0_2 websocket, WebSocketException cause, byte[] pongFrame);

    void onFrameSent(h0_2 websocket, k0_2 frame);

    void onTextMessage(h0_2 websocket, String message);

    void onFrameUnsent(h0_2 websocket, k0_2 frame);

    void onSendError(h0_2 websocket, WebSocketException cause, k0_2 frame);
}
