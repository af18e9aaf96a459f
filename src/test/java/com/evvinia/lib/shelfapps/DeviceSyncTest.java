/*
 * Runs the device link end to end, either against a second copy of the app or between two protocol
 * connections inside this run. For the second copy, the nested Peer test runs in a child JVM
 * started by PeerProcess. PeerProcess reads the child's marked stdout lines into a queue and
 * points Defaults.port at the child's port, so the app's own connect screen reaches it. state()
 * asks the child for its stage, its catalogue and its sync files, with the catalogue in the same
 * string form catalogue() gives here, so tests compare both ends directly. setUpApp, catalogue,
 * pipe and the dialog helpers are static so both ends use them. tearDown drops ConnectManager back
 * to stage 0 and kills the child, so every test starts unlinked.
 */
package com.evvinia.lib.shelfapps;

import static com.evvinia.lib.shelfapps.CatalogueFixture.addItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.bluetooth.BluetoothUtils;
import app.bluetooth.ConnectManager;
import app.bluetooth.Defaults;
import app.bluetooth.Device;
import app.bluetooth.ProtocolConnection;
import app.bluetooth.SocketClientConnection;
import app.bluetooth.SocketServerConnection;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The share screen and the device link. The other device is a second run of the app in its own
 * JVM (the nested Peer test, started by PeerProcess) that waits on loopback; the port comes from
 * Defaults. Bluetooth runs over Robolectric's Bluetooth shadows on both ends, their socket streams
 * joined by the two test harnesses.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {

    /**
     * Child JVM for the tests that need a second device; it stays null for the tests that run only
     * in this JVM, which is why tearDown checks it.
     */
    private PeerProcess peer;

    @Before
    public void setUp() {
        setUpApp();
    }

    @After
    public void tearDown() {
        // ConnectManager keeps its stage in static state, so without this reset the next test
        // would start at the previous test's link stage.
        ConnectManager.changeStage(0, true);
        if (peer != null) peer.close();
    }

    // ---- app data, shared by both ends

    static void setUpApp() {
        // Run by this side's setUp and also by Peer.serve in the child JVM, so both ends start
        // from a fresh catalogue, fresh settings and their own data folder.
        Application app = RuntimeEnvironment.getApplication();
        CatalogueFixture.newCatalogue();
        AppSettings.reinitSettings(app);
        FileHelper.initialize(app); // each test has its own data folder
        AppSettings.getPreferences(app).edit().commit(); // writes the settings file, as a used device has
        // Grants on the shadow application the Bluetooth and network permissions that the connect
        // screen and both link kinds use.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    static ContentResolver cr() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static void addImage(long id, int size) throws Exception {
        new File(FileHelper.imageDir).mkdirs();
        byte[] data = new byte[size];
        // Fills the file with a pattern that depends on the index and the id: for id 7 the bytes
        // are 7, 14, 21 and so on, wrapping past 255. Only the length counts for catalogue().
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7 + id);
        // Images are named by item id plus .jpg; imageDir is joined by plain concatenation, so it
        // has to end with a separator.
        try (FileOutputStream out = new FileOutputStream(FileHelper.imageDir + id + ".jpg")) {
            out.write(data);
        }
    }

    /** Sorted titles and the image files (name:size), the catalogue as both ends compare it. */
    static String catalogue() {
        List<String> titles = new ArrayList<>();
        // No projection and no filter, so every item row is read. The titles are then sorted, so
        // the order in which either end inserted items does not matter.
        Cursor c = cr().query(ShelfContentProvider.itemUri, null, null, null, null);
        while (c.moveToNext()) titles.add(c.getString(c.getColumnIndex("_title")));
        c.close();
        Collections.sort(titles);
        List<String> images = new ArrayList<>();
        File[] files = new File(FileHelper.imageDir).listFiles();
        // Only the size of each .jpg is kept, so the comparison does not depend on file names.
        // listFiles returns null for a missing folder, which leaves the image list empty.
        if (files != null) for (File f : files) if (f.getName().endsWith(".jpg")) images.add(f.length() + "");
        Collections.sort(images);
        // For example, "titles=[Mine, Peer item 0] images=[2000, 3000]".
        return "titles=" + titles + " images=" + images;
    }

    static List<String> syncFiles() {
        List<String> out = new ArrayList<>();
        // Files.walk also descends into subfolders but keeps only bare file names. A missing sync
        // folder makes walk throw; that is swallowed and gives an empty list.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(new File(FileHelper.syncDir).toPath())) {
            files.filter(java.nio.file.Files::isRegularFile).forEach(f -> out.add(f.getFileName().toString()));
        } catch (Exception ignored) {}
        Collections.sort(out);
        return out;
    }

    static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        CatalogueFixture.waitFor("condition", condition, seconds);
    }

    static ConnectDevices openConnect(int method) {
        // Takes the connect screen through its whole setup lifecycle. The method extra picks the
        // link kind; the tests use 1 for Wi-Fi and 2 for Bluetooth.
        return Robolectric.buildActivity(ConnectDevices.class, new Intent().putExtra("method", method)).setup().get();
    }

    static void setUpBluetooth(String address, String name) {
        // Gives the shadow adapter an enabled state, an address and a name. Each end sets its own
        // address, which the other end then uses to look up its remote device.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress(address);
        adapter.setName(name);
    }

    /** Copies one stream to the other until either ends. */
    static void pipe(final InputStream in, final OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (true) {
                    int n;
                    try {
                        n = in.read(buf);
                    } catch (java.io.IOException e) {
                        // a pipe whose last writer thread has ended: the next writer may be another thread
                        if (!String.valueOf(e.getMessage()).matches("Pipe broken|Write end dead")) break;
                        // Retries every 10 ms. Any other read error ends the copy, and so does end
                        // of stream below.
                        Thread.sleep(10);
                        continue;
                    }
                    if (n < 0) break;
                    // Flushing after every chunk passes each chunk on at once instead of leaving
                    // it in an output buffer.
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (Exception ignored) {
            } finally {
                // Closing the output when the input ends passes end of stream on to the reader at
                // the far side.
                try { out.close(); } catch (Exception ignored) {}
            }
        });
        // A daemon thread, so a copy blocked in read never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    static AlertDialog latestDialog() throws Exception {
        // Waits up to 10 seconds for a dialog that is actually showing: the latest dialog may not
        // exist yet, or may be an earlier one that was dismissed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm() throws Exception {
        AlertDialog d = latestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    static void chooseItem(int index) throws Exception {
        AlertDialog d = latestDialog();
        // Clicks the list entry at the given index, for example 0 for the first device found or
        // the first shelf offered.
        shadowOf(d).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    // ---- the other device

    /** A second app run in its own JVM, waiting for a link on loopback; answers "state" on stdin. */
    static class PeerProcess implements AutoCloseable {
        final int port;
        final Process process;
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        PeerProcess(int method, int items) throws Exception {
            // Binds port 0 so the system picks a free port, then closes the socket so the peer can
            // take that number.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Starts JUnitCore on Peer in a new JVM with this run's classpath. The peer reads its
            // port, link method and item count from these system properties. stderr is merged into
            // stdout so that one reader drains both.
            process = new ProcessBuilder(java, "-Drobolectric.usePreinstrumentedJars=false",
                    "--add-opens", "java.base/java.io=ALL-UNNAMED",
                    "-Dpeer.port=" + port, "-Dpeer.method=" + method, "-Dpeer.items=" + items,
                    "-cp", System.getProperty("java.class.path"),
                    "org.junit.runner.JUnitCore", Peer.class.getName()).redirectErrorStream(true).start();
            // Only lines starting with "PEER " are kept, minus the prefix; all other JUnit and
            // Robolectric output is dropped. Draining the stream also stops the child from
            // blocking on a full pipe.
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null) if (line.startsWith("PEER ")) lines.add(line.substring(5));
                } catch (Exception ignored) {}
            });
            reader.setDaemon(true);
            reader.start();
            // The peer prints ready only after its link waits at stage 4, and a fresh JVM has to
            // start Robolectric first, hence the long timeout. A timeout gives null and fails the
            // assert.
            String first = lines.poll(120, TimeUnit.SECONDS);
            assertEquals("ready", first);
            // This side's link port is pointed at the peer only once the peer is listening, so
            // every later scan or connect reaches it.
            Defaults.port = port;
        }

        String state() throws Exception {
            // Drops any lines left from earlier output, so the next queued line is the answer to
            // this request.
            lines.clear();
            process.getOutputStream().write("state\n".getBytes());
            process.getOutputStream().flush();
            // An answer looks like "stage=10 titles=[...] images=[...] sync=[...]".
            String answer = lines.poll(20, TimeUnit.SECONDS);
            assertNotNull("peer did not answer", answer);
            return answer;
        }

        @Override
        public void close() {
            // Kills the child without a clean shutdown; the bounded wait limits how long tearDown
            // can block.
            process.destroyForcibly();
            try { process.waitFor(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
    }

    /** The other device: run by PeerProcess with JUnitCore, not by the build's test run. */
    @RunWith(RobolectricTestRunner.class)
    public static class Peer {
        /**
         * Runs only in the child JVM. It never returns by itself and ends when PeerProcess kills
         * the process.
         */
        @Test
        public void serve() throws Exception {
            setUpApp();
            int method = Integer.getInteger("peer.method", 1);
            // All peer items go on one shelf with the codes P0, P1 and so on, and only the first
            // gets a 3000-byte image. For example, items=2 gives two titles and one image.
            for (int i = 0; i < Integer.getInteger("peer.items", 0); i++) {
                long id = addItem("Peer item " + i, "Peer shelf", "P" + i);
                if (i == 0) addImage(id, 3000);
            }
            // Set before the screen opens, so the waiting link listens on the port the test side
            // will dial.
            Defaults.port = Integer.getInteger("peer.port");
            if (method == 2) setUpBluetooth("AA:BB:CC:00:00:02", "peer");
            ConnectDevices a = openConnect(method);
            if (method == 1) ConnectManager.customAddress = "127.0.0.1";
            a.findViewById(ViewIds.btn_connect_wait).performClick();
            // The test side reads ready only after stage 4 is reached here, so it never dials
            // before the peer waits.
            waitFor(() -> ConnectManager.stage == 4, 10);
            // For Bluetooth the relay must be listening before ready is printed, because the test
            // side dials the relay straight after.
            if (method == 2) relayBluetooth();
            System.out.println("PEER ready");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            while (true) {
                // The main looper is idled on every pass, so link events and dialogs on this end
                // keep running while the loop waits for commands.
                ShadowLooper.idleMainLooper();
                // Checking available() first keeps readLine from blocking the loop while no
                // command has arrived.
                if (System.in.available() > 0) {
                    String cmd = in.readLine();
                    if (cmd == null) break;
                    // Stage first, then catalogue(), then sync=: peerCatalogue and the tests'
                    // startsWith checks rely on this order.
                    if (cmd.equals("state"))
                        System.out.println("PEER stage=" + ConnectManager.stage + " " + catalogue() + " sync=" + syncFiles());
                }
                Thread.sleep(20);
            }
        }

        // the radio between the two runs: a link accepted on port+1 becomes a device connected to the waiting channel
        private static void relayBluetooth() throws Exception {
            // Reads ConnectManager's private static connection by reflection, then that object's
            // server field, which holds the Bluetooth server socket the waiting link accepts on.
            Field f = ConnectManager.class.getDeclaredField("connection");
            f.setAccessible(true);
            Object server = f.get(null);
            Field s = server.getClass().getDeclaredField("server");
            s.setAccessible(true);
            // The field may still be null when this runs, so it is polled for up to 10 seconds.
            waitFor(() -> s.get(server) != null, 10);
            final BluetoothServerSocket channel = (BluetoothServerSocket) s.get(server);
            // Listens one port above the peer's link port; the Bluetooth test on the other side
            // dials that same port+1.
            final ServerSocket relay = new ServerSocket(Defaults.port + 1);
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        // Each loopback link accepted here is offered to the waiting channel as a
                        // connection from the test side's adapter address. Its bytes are then
                        // piped both ways between the plain socket and the shadow socket's
                        // streams.
                        Socket link = relay.accept();
                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:00:01");
                        BluetoothSocket socket = shadowOf(channel).deviceConnected(device);
                        pipe(link.getInputStream(), shadowOf(socket).getInputStreamFeeder());
                        pipe(shadowOf(socket).getOutputStreamSink(), link.getOutputStream());
                    }
                } catch (Exception ignored) {}
            });
            t.setDaemon(true);
            t.start();
        }
    }

    private String peerCatalogue() throws Exception {
        String state = peer.state();
        // For example, "stage=10 titles=[A] images=[] sync=[x]" gives "titles=[A] images=[]", the
        // same form catalogue() returns here.
        return state.substring(state.indexOf("titles="), state.indexOf(" sync="));
    }

    /** Links this device with the peer: scan its address, pick it, both confirm. */
    private ConnectDevices link(int method) throws Exception {
        ConnectDevices a = openConnect(method);
        // Scans only the peer's loopback port and picks the first device found. The link is usable
        // once this side is at stage 10 and connected, and the peer, asked again through state(),
        // also reports stage 10.
        a.startScan("127.0.0.1:" + peer.port);
        chooseItem(0);
        waitFor(() -> ConnectManager.stage == 10 && ConnectManager.isConnected(), 20);
        waitFor(() -> peer.state().startsWith("stage=10"), 20);
        return a;
    }

    private static void runAction(ConnectDevices a, int buttonId) throws Exception {
        a.findViewById(buttonId).performClick();
        finishAction();
    }

    /** Confirms the action's options and waits for its end. */
    private static void finishAction() throws Exception {
        // Confirms the options dialog, then waits up to 120 seconds for subAction 2 or 3. Only 2
        // passes; lastException is printed first so that a failed run shows its cause.
        confirm();
        waitFor(() -> RemoteSync.subAction == 2 || RemoteSync.subAction == 3, 120);
        if (ConnectManager.lastException != null) System.out.println("action error: " + ConnectManager.lastException);
        assertEquals(2, RemoteSync.subAction);
    }

    // ---- the protocol (two connections in this run, over loopback)

    private static class Events extends Handler {
        /**
         * Messages are delivered on the main looper, which the test thread holds, so next() idles
         * that looper on each pass for events posted by the connection threads to arrive.
         */
        final BlockingQueue<ActionRequest> got = new LinkedBlockingQueue<>();

        Events() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            got.add((ActionRequest) msg.obj);
        }

        /**
         * Drops events with any other action code, for example a queued 14001 while waiting for
         * 14006. Fails after 10 seconds.
         */
        ActionRequest next(int action) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                ActionRequest r = got.poll(20, TimeUnit.MILLISECONDS);
                if (r != null && r.action == action) return r;
            }
            throw new AssertionError("no event " + action);
        }
    }

    private ProtocolConnection[] pair(Events server, Events client) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SocketServerConnection a = new SocketServerConnection(server, "127.0.0.1", port);
        a.start();
        // Gives the server time to start listening before the client dials.
        Thread.sleep(200);
        SocketClientConnection b = new SocketClientConnection(client, "127.0.0.1", port);
        b.start();
        // Both handlers must have received event 14001 before the connections are handed out.
        server.next(14001);
        client.next(14001);
        return new ProtocolConnection[]{a, b};
    }

    @Test
    public void protocolFramesTextAndData() throws Exception {
        Events se = new Events(), ce = new Events();
        ProtocolConnection[] c = pair(se, ce);
        // Text goes from client to server, and data from server to client, so both payload kinds
        // are checked in both directions.
        assertTrue(c[1].sendMessage("rem-lst-get]=]", null));
        assertEquals("rem-lst-get]=]", se.next(14006).text);
        byte[] data = new byte[3000];
        // (byte) i wraps past 127 into negative values, so the whole byte range crosses the link.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertTrue(c[0].sendMessage(null, data));
        assertTrue(Arrays.equals(data, (byte[]) ce.next(14007).data));
        c[1].stop(true);
        c[0].stop(true);
    }

    @Test
    public void protocolPushesAndPullsFilesInsideTheSyncFolder() throws Exception {
        // Received files land in this subfolder of the sync folder, which is created before the
        // push.
        ConnectManager.setSubFolder("peer");
        new File(ConnectManager.getSubFolderPath()).mkdirs();
        Events se = new Events(), ce = new Events();
        ProtocolConnection[] c = pair(se, ce);
        addImage(7, 5000);
        String source = FileHelper.imageDir + "7.jpg";
        // push: lands in the sync folder, same size
        assertTrue(c[1].sendFile(0, "copy.jpg", source, false));
        File got = new File(ConnectManager.getSubFolderPath() + "copy.jpg");
        // The pushed copy must keep the source's full 5000 bytes.
        assertEquals(5000, got.length());
        // names leaving the folder are refused both ways
        assertFalse(c[1].sendFile(0, "../outside.jpg", source, false));
        assertFalse(new File(FileHelper.syncDir + "outside.jpg").exists());
        // A fetch whose name climbs out of the folder also returns false.
        assertFalse(c[0].fetchFile("../7.jpg", false));
        c[1].stop(true);
        c[0].stop(true);
    }

    @Test
    public void deviceParsesTheHandshakeDescription() {
        Device d = new Device();
        // The input is split at its second colon: the first two parts form the target, and the
        // rest, colon included, becomes the message. Parsing null then clears the target.
        d.parse("192.0.2.5:5640:maker model:D-12");
        assertEquals("192.0.2.5:5640", d.getTarget());
        assertEquals("maker model:D-12", d.message);
        d.parse(null);
        assertEquals(null, d.getTarget());
    }

    // ---- the share screen

    @Test
    public void shareRowsOpenWhatTheyName() throws Exception {
        ShelfShare s = Robolectric.buildActivity(ShelfShare.class).setup().get();
        android.widget.AbsListView list = s.getListView();
        // Five rows: row 3 opens the connect screen with method 1, and row 4 opens it with method
        // 2 once Bluetooth is on.
        assertEquals(5, list.getAdapter().getCount());
        while (shadowOf(s).getNextStartedActivity() != null) ;
        list.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(ConnectDevices.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("method", 0));
        // Bluetooth off: asks to turn it on
        BluetoothAdapter bt = (BluetoothAdapter) BluetoothUtils.getAdapter(); // the app's adapter, kept across tests
        // With the adapter off, the row asks the system to enable it instead of opening the
        // connect screen.
        shadowOf(bt).setEnabled(false);
        list.performItemClick(null, 4, 4);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(s).getNextStartedActivity().getAction());
        shadowOf(bt).setEnabled(true);
        list.performItemClick(null, 4, 4);
        assertEquals(2, shadowOf(s).getNextStartedActivity().getIntExtra("method", 0));
    }

    // ---- the link over Wi-Fi

    @Test
    public void wifiLinkWaitScanConnectConfirmAndCancel() throws Exception {
        peer = new PeerProcess(1, 0);
        ConnectDevices a = openConnect(1);
        a.startScan("127.0.0.1:" + peer.port);
        // After the scan the stage is 2, with exactly one device found: the peer.
        waitFor(() -> ConnectManager.stage == 2, 20);
        assertEquals(1, ConnectManager.devices.size());
        chooseItem(0);
        waitFor(() -> ConnectManager.stage == 10, 20);
        waitFor(() -> peer.state().startsWith("stage=10"), 20);
        // this side cancels: both leave the link
        a.findViewById(ViewIds.btn_disconnect).performClick();
        assertEquals(2, ConnectManager.stage);
        waitFor(() -> peer.state().startsWith("stage=2"), 20);
    }

    @Test
    public void sendBackupToPeer() throws Exception {
        addItem("Mine", "Shelf A", "M1");
        peer = new PeerProcess(1, 0);
        ConnectDevices a = link(1);
        runAction(a, R.id.btn_connect_backup);
        String state = peer.state();
        // The backup reaches the peer's sync folder as a database file and a settings file; the
        // settings file exists because setUpApp writes it.
        assertTrue(state, state.contains("remotebackup_main.db") && state.contains("remotebackup_preferences.xml"));
    }

    @Test
    public void sendAndRestoreOnPeer() throws Exception {
        long id = addItem("Mine", "Shelf A", "M1");
        addImage(id, 2000);
        // The peer starts with two items of its own and a 3000-byte image, so the catalogues match
        // only if copy-all brought both ends to the same titles and image sizes.
        peer = new PeerProcess(1, 2);
        ConnectDevices a = link(1);
        runAction(a, R.id.btn_connect_copy_all);
        assertEquals(catalogue(), peerCatalogue());
    }

    @Test
    public void restoreFromBackupOnPeer() throws Exception {
        addItem("Mine", "Shelf A", "M1");
        String before = catalogue();
        peer = new PeerProcess(1, 0);
        ConnectDevices a = link(1);
        runAction(a, R.id.btn_connect_backup);
        // Starts a new action on the same link. The item added after the backup must be gone after
        // the restore, so the catalogue has to equal the one taken before.
        a.findViewById(ViewIds.btn_connect_new_action).performClick();
        addItem("Later", "Shelf A", "M2");
        runAction(a, R.id.btn_connect_restore);
        assertEquals(before, catalogue());
    }

    @Test
    public void copyChosenShelvesWithImages() throws Exception {
        long id = addItem("Copied", "Shelf A", "C1");
        addImage(id, 2500);
        addItem("Stays", "Shelf B", "C2");
        peer = new PeerProcess(1, 1);
        ConnectDevices a = link(1);
        a.findViewById(R.id.btn_connect_copy_shelf).performClick();
        // Picks the first listed shelf and confirms that choice; finishAction then confirms the
        // options.
        chooseItem(0);
        confirm();
        finishAction();
        String state = peer.state();
        // Only Shelf A's item and its 2500-byte image may reach the peer; Shelf B's item has to
        // stay behind.
        assertTrue(state, state.contains("Copied") && !state.contains("Stays") && state.contains("2500"));
    }

    @Test
    public void twoWayItemSync() throws Exception {
        addItem("Mine", "Shelf A", "M1");
        peer = new PeerProcess(1, 2);
        ConnectDevices a = link(1);
        a.findViewById(R.id.btn_connect_copy_sync).performClick();
        chooseItem(0);
        finishAction();
        // After the two-way sync, both ends must hold the same titles and image sizes.
        assertEquals(catalogue(), peerCatalogue());
    }

    // ---- Bluetooth

    @Test
    public void bluetoothLinkAndSendBackup() throws Exception {
        setUpBluetooth("AA:BB:CC:00:00:01", "mine");
        addItem("Mine", "Shelf A", "M1");
        peer = new PeerProcess(2, 0);
        // the radio: this side's RFCOMM socket is joined to the peer's waiting channel
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:00:02");
        // This socket's streams are joined, through the peer's relay at port+1, to the channel the
        // peer waits on.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
        Socket link = new Socket("127.0.0.1", peer.port + 1);
        pipe(link.getInputStream(), shadowOf(socket).getInputStreamFeeder());
        pipe(shadowOf(socket).getOutputStreamSink(), link.getOutputStream());
        ConnectDevices a = openConnect(2);
        Device target = new Device();
        // Dots replace the address's colons here, since parse splits at colons.
        target.parse("AA.BB.CC.00.00.02:peer");
        a.connectTo(target);
        waitFor(() -> ConnectManager.stage == 10, 20);
        waitFor(() -> peer.state().startsWith("stage=10"), 20);
        runAction(a, R.id.btn_connect_backup);
        assertTrue(peer.state().contains("remotebackup_main.db"));
    }

    // ---- failures

    @Test
    public void refusedPeerAndLostConnectionEndWithMessage() throws Exception {
        addItem("Mine", "Shelf A", "M1");
        String before = catalogue();
        // nobody waits on the port: the scan finds nothing, a connect fails with a message
        ConnectDevices a = openConnect(1);
        Defaults.port = 9;
        Device nobody = new Device();
        nobody.parse("127.0.0.1:9");
        a.connectTo(nobody);
        // the error comes through the link's event queue, after the stage is back at 2
        waitFor(() -> ConnectManager.stage == 2 && ConnectManager.lastException != null, 20);
        // the peer goes away during an action
        peer = new PeerProcess(1, 3);
        a = link(1);
        a.findViewById(R.id.btn_connect_copy_all).performClick();
        confirm();
        peer.close();
        // Either the action ends with subAction 3 or the link falls back to stage 2; in both cases
        // an error must be recorded.
        waitFor(() -> (RemoteSync.subAction == 3 || ConnectManager.stage == 2) && ConnectManager.lastException != null, 120);
        // The failed copy must leave this side's catalogue as it was.
        assertEquals(before, catalogue());
    }
}
