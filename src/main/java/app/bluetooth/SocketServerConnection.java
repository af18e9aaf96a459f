package app.bluetooth;

import android.os.Handler;

import com.evvinia.lib.utility.AppLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Waits on a TCP port for the other device; after a link ends it waits again. */
public class SocketServerConnection extends LinkConnection {
    private final String host;
    private final int port;
    private ServerSocket server = null;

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
        listening(server);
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
                linked(s, s.getInputStream(), s.getOutputStream());
                AppLog.verbose("Networking", logPrefix + " connected from " + s.getInetAddress());
                return true;
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (stopRequested) return false;
                throw e;
            }
        }
        return false;
    }
}
