package app.bluetooth;

import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the TCP and Bluetooth links: keeps the socket that tryConnect opened with its streams,
 * reads its input ahead and closes it, and closes the socket a server listens on when it stops.
 */
abstract class LinkConnection extends ProtocolConnection {
    private Closeable listener = null;
    private Closeable socket = null;
    private InputStream socketInput = null;
    private OutputStream socketOutput = null;
    private LinkInput input = null;

    LinkConnection(Handler callbackHandler) {
        super(callbackHandler);
    }

    /** Keeps the socket a server listens on, closed with the connection. */
    protected void listening(Closeable listener) {
        this.listener = listener;
    }

    /** Keeps the socket of a new link and its streams. */
    protected void linked(Closeable socket, InputStream in, OutputStream out) {
        socketInput = in;
        socketOutput = out;
        this.socket = socket;
    }

    @Override
    protected void onConnected() {
    }

    @Override
    protected boolean canSend() {
        return socket != null;
    }

    @Override
    protected boolean isConnectionAlive() {
        if (socket == null) return false;
        if (input == null || !input.ended) return true;
        try {
            return reader != null && reader.ready();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected InputStream openInputStream() throws Exception {
        input = new LinkInput(socketInput);
        return input;
    }

    @Override
    protected OutputStream openOutputStream() throws Exception {
        return socketOutput;
    }

    @Override
    protected boolean shouldReconnect() {
        return !stopRequested;
    }

    @Override
    protected void onStopped() {
        releaseResources();
    }

    @Override
    protected void releaseResources() {
        closeSocket();
        try {
            if (listener != null) listener.close();
        } catch (IOException ignored) {}
    }

    @Override
    protected void closeSocket() {
        Closeable s = socket;
        socket = null;
        input = null;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {}
    }
}
