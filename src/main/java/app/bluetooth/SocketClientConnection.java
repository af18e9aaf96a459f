package app.bluetooth;

import android.os.Handler;

import java.io.Closeable;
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
    protected Closeable openLink(InputStream[] in, OutputStream[] out) throws Exception {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), 5000);
        s.setTcpNoDelay(true);
        in[0] = s.getInputStream();
        out[0] = s.getOutputStream();
        return s;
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
