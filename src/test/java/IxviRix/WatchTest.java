/*
 * Tests the request-file jobs of watch with a ServerSocket on a free port as the server. serve()
 * accepts a given number of connections, records each raw request and answers GOOD. watchOnce
 * writes the FenraNo.xml request file and abortTransporter.cmd, then runs watch on the test
 * thread. It expects a LOGIN request first, then one request mapped from the adapter action, and
 * the request file deleted. Other tests cover a half-written or unsendable request file, a closed
 * response reader and logout.
 */
package IxviRix;

import static IxviRix.ListenerTest.cfg;
import static IxviRix.ListenerTest.file;
import static IxviRix.ListenerTest.readUntil;
import static IxviRix.ListenerTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PelteTo.ByteArrayList;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The request-file jobs of watch, with a test's own socket as the server.
 */
class WatchTest {

    @TempDir
    Path dir;

    /**
     * Kept as a field so a test can still use the transporter, for example its unzip, after
     * watchOnce returns.
     */
    IxviRix_2 transporter;

    /** Plays the server for count connections: reads each request, answers GOOD and closes. */
    static CompletableFuture<List<String>> serve(ServerSocket server, int count) {
        // Runs on the common pool beside watch. Any failure is wrapped, so get() throws and fails
        // the test.
        return CompletableFuture.supplyAsync(() -> {
            List<String> requests = new ArrayList<>();
            try {
                for (int i = 0; i < count; i++) {
                    // Connections are served one at a time in order. The reply is written after
                    // the whole request is read, then the try closes the socket, which ends a
                    // client reading until the stream closes.
                    try (Socket socket = server.accept()) {
                        requests.add(readUntil(socket.getInputStream(), "</TransporterRequest>"));
                        socket.getOutputStream().write("<TransporterReply><Status>GOOD</Status></TransporterReply>".getBytes());
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return requests;
        });
    }

    /** A transporter with compression on, its request file, and a server for login and the request. */
    List<String> watchOnce(String action, String dataFilePath) throws Exception {
        transporter = start(dir, cfg("HIDE", 8090, true));
        Files.writeString(file(dir, "FenraNo.xml"), "<Request><Action>" + action
            + "</Action><Site>L1</Site><DataFilePath>" + dataFilePath + "</DataFilePath></Request>");
        // Created before watch runs on this thread, since the test can only go on once watch
        // returns.
        Files.createFile(file(dir, "abortTransporter.cmd"));
        try (ServerSocket server = new ServerSocket(0)) {
            transporter.serverPort = server.getLocalPort();
            // Two connections are expected: the login, then the request built from the request
            // file.
            CompletableFuture<List<String>> requests = serve(server, 2);
            transporter.watch();
            // A request file that was handled and sent is deleted.
            assertFalse(Files.exists(file(dir, "FenraNo.xml")));
            List<String> sent = requests.get();
            assertTrue(sent.get(0).contains("<Action>LOGIN</Action>"), sent.get(0));
            return sent;
        }
    }

    @Test
    void uploadSendsZippedDataWithItsByteCount() throws Exception {
        String data = "<Sales><Sale>12.50</Sale></Sales>";
        Files.writeString(file(dir, "Sales.xml"), data);
        // The data file path starts with a backslash, like the names that file() builds under the
        // run folder; index 1 skips the login.
        String request = watchOnce("IMPORT_SALES", "\\Sales.xml").get(1);

        assertTrue(request.contains("<Action>EXPORT_SALES</Action>"), request);
        ByteArrayList bytes = new ByteArrayList();
        // readUntil decoded with ISO-8859-1, so encoding back the same way restores the exact
        // bytes, zipped ones included.
        bytes.appendBytes(request.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(data, new String(transporter.unzip(bytes.getElement("CompressedData"))));
        String count = new String(bytes.getElement("Bytes"));
        // The Bytes value counts the whole message except its own digits: a 300-byte message with
        // a three-digit count carries 297.
        assertEquals(bytes.size(), Integer.parseInt(count) + count.length());
    }

    @Test
    void downloadAsksForTheMatchingServerActionCompressed() throws Exception {
        // A download has no data file. The server action is the reverse of the adapter's, and the
        // reply is asked for compressed.
        String request = watchOnce("EXPORT_EMPLOYEES", "").get(1);
        assertTrue(request.contains("<Action>IMPORT_EMPLOYEES</Action>"), request);
        assertTrue(request.contains("<ReplyXMLCompressed>true</ReplyXMLCompressed>"), request);
        // The adapter's own request is expected embedded, unchanged, inside AdapterRequest.
        assertTrue(request.contains("<AdapterRequest><Request><Action>EXPORT_EMPLOYEES</Action>"), request);
    }

    /** Puts a new request file in place at once, as a finished write. */
    void replaceRequest(String request) throws Exception {
        Path next = file(dir, "next.tmp");
        Files.writeString(next, request);
        // The atomic move means the watcher sees only the old or the new content, never a partial
        // write; REPLACE_EXISTING lets it overwrite the request file.
        Files.move(next, file(dir, "FenraNo.xml"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Test
    void aHalfWrittenOrUnsentRequestFileStaysUntilQuit() throws Exception {
        transporter = start(dir, null);
        // The port is freed at once, so nothing listens there and every send to the server fails.
        transporter.serverPort = ListenerTest.freePort();
        Path requestFile = file(dir, "FenraNo.xml");
        // Unclosed XML, as a file still being written; after 2.5 s watch must still be running.
        Files.writeString(requestFile, "<Request><Action>EXPORT_IT");
        Thread watch = new Thread(transporter::watch);
        watch.start();
        Thread.sleep(2500);
        assertTrue(watch.isAlive(), "watch ended on a half-written request file");

        // A valid request that cannot be sent, because no server answers, must leave the file in
        // place and watch running.
        replaceRequest("<Request><Action>EXPORT_ITEMS</Action><Site>L1</Site></Request>");
        Thread.sleep(1000);
        assertTrue(Files.exists(requestFile));
        assertTrue(watch.isAlive());

        // QUIT must end watch within 10 s without deleting the request file.
        replaceRequest("<Request><Action>QUIT</Action></Request>");
        watch.join(10000);
        assertFalse(watch.isAlive());
        assertTrue(Files.exists(requestFile));
    }

    @Test
    void aBrokenResponseStreamEndsTheRead() throws Exception {
        transporter = start(dir, null);
        BufferedReader closed = new BufferedReader(new StringReader("<Status>GOOD</Status>"));
        // Closed before use, so any read throws. getResponse must return an empty string within 5
        // s instead of hanging.
        closed.close();
        assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> transporter.getResponse(closed)));
    }

    @Test
    void logoutSendsLogoutWithTheConfiguredPort() throws Exception {
        // Compression is off and port 8095 is configured, and logout must send that configured
        // port, not the server port.
        transporter = start(dir, cfg("HIDE", 8095, false));
        try (ServerSocket server = new ServerSocket(0)) {
            transporter.serverPort = server.getLocalPort();
            CompletableFuture<List<String>> requests = serve(server, 1);
            transporter.logout();
            String request = requests.get().get(0);
            assertTrue(request.contains("<Action>LOGOUT</Action>") && request.contains("<Port>8095</Port>"), request);
        }
    }
}
