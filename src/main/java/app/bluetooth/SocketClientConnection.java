package app.bluetooth;

import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Connects over TCP to a device waiting at host:port; also scans the local network for such devices. */
public class SocketClientConnection extends SecureConnection {
    private final String host;
    private final int port;
    private Socket socket = null;
    private LinkInput input = null;
    private int connectCount = 0;

    public SocketClientConnection(Handler callbackHandler, String host, int port) {
        super(callbackHandler);
        this.host = host;
        this.port = port;
        logPrefix = "Client";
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
        connectCount = 0;
        return true;
    }

    // a dropped link is connected again (up to three tries) while autoReconnect is set
    @Override
    protected boolean tryConnect() throws Exception {
        Exception last = null;
        for (int i = 0; i < 3 && !stopRequested; i++) {
            if (i > 0) Thread.sleep(1000);
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), 5000);
                s.setTcpNoDelay(true);
                socket = s;
                connectCount++;
                return true;
            } catch (IOException e) {
                last = e;
                if (connectCount == 0) break;
            }
        }
        if (stopRequested) return false;
        throw last != null ? last : new IOException("Not connected");
    }

    @Override
    protected void onConnected() {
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
        return autoReconnect && !stopRequested;
    }

    @Override
    protected void onStopped() {
        closeSocket();
    }

    @Override
    protected void releaseResources() {
        closeSocket();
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

    // every address of the host's /24 network, or only the host itself
    @Override
    protected List<String> getScanTargets() {
        List<String> list = new ArrayList<>();
        if (host == null || host.length() == 0) return null;
        int dot = host.lastIndexOf('.');
        if (!acceptResponses || dot < 0 || host.startsWith("127.")) {
            list.add(host);
        } else {
            for (int i = 1; i < 255; i++) list.add(host.substring(0, dot + 1) + i);
        }
        return list;
    }

    @Override
    protected Closeable openProbe(String target, InputStream[] in, OutputStream[] out) throws Exception {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(target, port), acceptResponses ? 400 : 3000);
            in[0] = s.getInputStream();
            out[0] = s.getOutputStream();
        } catch (Exception e) {
            s.close();
            throw e;
        }
        return s;
    }
}
