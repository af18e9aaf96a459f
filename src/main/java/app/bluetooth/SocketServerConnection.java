package app.bluetooth;

import android.os.Handler;

import com.evvinia.lib.utility.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Waits on a TCP port for the other device; after a link ends it waits again. */
public class SocketServerConnection extends ProtocolConnection {
    private final String host;
    private final int port;
    private ServerSocket server = null;
    private Socket socket = null;
    private LinkInput input = null;

    public SocketServerConnection(Handler callbackHandler, String host, int port) {
        super(callbackHandler);
        this.host = host;
        this.port = port;
        logPrefix = "Server";
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return "" + port;
    }

    @Override
    protected boolean initialize() throws Exception {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        server.setSoTimeout(1000);
        return true;
    }

    @Override
    protected boolean tryConnect() throws Exception {
        while (!stopRequested) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                socket = s;
                return true;
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (stopRequested) return false;
                throw e;
            }
        }
        return false;
    }

    @Override
    protected void onConnected() {
        AppLog.verbose("Networking", logPrefix + " connected from " + socket.getInetAddress());
    }

    @Override
    protected boolean canSend() {
        return socket != null && !socket.isClosed();
    }

    @Override
    protected boolean isConnectionAlive() {
        if (socket == null || socket.isClosed()) return false;
        if (input == null || !input.ended) return true;
        try {
            return reader != null && reader.ready();
        } catch (IOException e) {
            return false;
        }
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
            if (server != null) server.close();
        } catch (IOException ignored) {}
    }

    @Override
    protected InputStream openInputStream() throws Exception {
        input = new LinkInput(socket.getInputStream());
        return input;
    }

    @Override
    protected OutputStream openOutputStream() throws Exception {
        return socket.getOutputStream();
    }

    @Override
    protected void closeSocket() {
        Socket s = socket;
        socket = null;
        input = null;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {}
    }
}
