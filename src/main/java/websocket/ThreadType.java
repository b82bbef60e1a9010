/*
 * Names which of four worker thread roles a web socket thread callback refers to.
 */
package websocket;

public enum ThreadType {
    READING_THREAD,
    WRITING_THREAD,
    CONNECT_THREAD,
    FINISH_THREAD
}
