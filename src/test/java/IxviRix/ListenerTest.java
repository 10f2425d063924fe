/*
 * Drives a transporter whose working folder is a temporary dir/run, optionally configured from a
 * written Transporter.cfg. The push tests open a listener on a free local port, send
 * IxviRixRequest bytes to it like the server would, and read until </IxviRixReply>. They then
 * check for a GOOD status and for the files written. The configuration test reads private fields
 * by reflection, and the last test checks the ByteArrayList and gzip rules the request handler
 * relies on.
 */
package IxviRix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PelteTo.ByteArrayList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pushes of the server through the listener, the configuration, and the byte rules that
 * the request handler rests on.
 */
class ListenerTest {

    /**
     * JUnit gives each test a fresh empty folder, so no Transporter.cfg or import file carries
     * over between tests.
     */
    @TempDir
    Path dir;

    /** A transporter working in dir/run, configured from cfg when it is not null, with its window. */
    static IxviRix_2 start(Path dir, String cfg) throws Exception {
        // Set before the transporter is built, because file() assumes the transporter works under
        // dir/run.
        System.setProperty("user.dir", dir.resolve("run").toString());
        if (cfg != null) {
            Files.writeString(file(dir, "Transporter.cfg"), cfg);
        }
        IxviRix_2 transporter = new IxviRix_2();
        transporter.getConfiguration();
        transporter.startForm(false);
        return transporter;
    }

    /** The file that the program names userDir + "\\" + name. */
    static Path file(Path dir, String name) {
        // On Windows the backslash makes a file inside run; elsewhere it is a single file named
        // "run\name" in dir. Either way this is the same path as dir/run plus "\\" plus name.
        return dir.resolve("run\\" + name);
    }

    /**
     * The compress flag prints as true or false, which is the lexical form JAXB accepts for a
     * boolean.
     */
    static String cfg(String show, int port, boolean compress) {
        return "<TransporterConfiguration><CompanyCode>C1</CompanyCode><LocationCode>L1</LocationCode>"
            + "<Show>" + show + "</Show><Port>" + port + "</Port><Compress>" + compress + "</Compress>"
            + "</TransporterConfiguration>";
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed on return so the listener
        // can bind it, though another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    IxviRix_2 listening() throws Exception {
        IxviRix_2 transporter = start(dir, null);
        // The port must be set before listen() runs, since push() connects to this same value.
        transporter.localPort = freePort();
        transporter.listen();
        return transporter;
    }

    /** Sends a push to the listener and returns its reply. */
    static String push(int port, byte[] request) throws Exception {
        // Retries while the listener is not yet accepting: 52 attempts with 100 ms pauses, about 5
        // seconds, before the ConnectException is thrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                socket.getOutputStream().write(request);
                socket.getOutputStream().flush();
                // Stops at the end tag rather than waiting for end of stream, so the call returns
                // even if the listener keeps the connection open.
                return readUntil(socket.getInputStream(), "</IxviRixReply>");
            } catch (java.net.ConnectException e) {
                if (tries > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Reads until the end tag or the end of the stream; ISO-8859-1 keeps each byte as one char. */
    static String readUntil(InputStream in, String end) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // The end tag is checked before each read, so reading stops at the tag, at end of stream
        // (-1) or on a read that returns 0.
        while (!bytes.toString(StandardCharsets.ISO_8859_1).contains(end) && (read = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * The data element sits between Id and a Bytes value of 0, so the same frame can carry
     * ReplyXML or another element.
     */
    static byte[] request(String action, String dataElement) {
        return ("<IxviRixRequest>\n<Action>" + action + "</Action>\n<Id>7</Id>\n" + dataElement
            + "\n<Bytes>0</Bytes>\n</IxviRixRequest>\n").getBytes();
    }

    @Test
    void pingIsAnsweredGood() throws Exception {
        IxviRix_2 transporter = listening();
        String reply = push(transporter.localPort, request("PING", "<ReplyXML></ReplyXML>"));
        assertTrue(reply.contains("<IxviRixReply>") && reply.contains("<Status>GOOD</Status>"), reply);

        ByteArrayList message = new ByteArrayList();
        // This second ping has no Id or Bytes element, and its gzip bytes run straight into the
        // closing tag.
        message.appendString("<IxviRixRequest>\n<Action>PING</Action>\n<CompressedData>");
        message.appendBytes(transporter.zip("data".getBytes()));
        message.appendString("</CompressedData></IxviRixRequest>\n");
        reply = push(transporter.localPort, message.toByteArray());
        assertTrue(reply.contains("<Status>GOOD</Status>"), "compressed data just before the end tag: " + reply);
    }

    @Test
    void importsAreWrittenToTheirFiles() throws Exception {
        IxviRix_2 transporter = listening();
        // Each pair is an action and the file that its pushed data is expected to land in.
        String[][] jobs = {{"IMPORT_INVENTORY", "ApItems.xml"}, {"IMPORT_EMPLOYEES", "RalneVo.xml"},
                           {"IMPORT_CUSTOMERS", "WeldaVio.xml"}};
        for (String[] job : jobs) {
            String data = "<Rows><Row>" + job[0] + "</Row></Rows>";
            String reply = push(transporter.localPort, request(job[0], "<ReplyXML>" + data + "</ReplyXML>"));
            assertTrue(reply.contains("<Status>GOOD</Status>"), reply);
            // Only the inner text of ReplyXML is expected in the file, without the ReplyXML tags.
            assertEquals(data, Files.readString(file(dir, job[1])));
        }
    }

    @Test
    void compressedPushIsExpandedBeforeItIsWritten() throws Exception {
        IxviRix_2 transporter = listening();
        String data = "<Rows><Row>zipped item</Row></Rows>";
        ByteArrayList message = new ByteArrayList();
        // The gzip bytes go raw inside ReplyXMLCompressed; the file must hold the expanded text,
        // not the compressed bytes.
        message.appendString("<IxviRixRequest>\n<Action>IMPORT_INVENTORY</Action>\n<Id>8</Id>\n<ReplyXMLCompressed>");
        message.appendBytes(transporter.zip(data.getBytes()));
        message.appendString("</ReplyXMLCompressed>\n<Bytes>0</Bytes>\n</IxviRixRequest>\n");
        String reply = push(transporter.localPort, message.toByteArray());
        assertTrue(reply.contains("<Status>GOOD</Status>"), reply);
        assertEquals(data, Files.readString(file(dir, "ApItems.xml")));
    }

    @Test
    void configurationSetsCompanyLocationShowPortAndCompress() throws Exception {
        // Swapping C1 and L1 for C9 and L9 proves that the values come from this file and not from
        // defaults.
        IxviRix_2 transporter = start(dir, cfg("HIDE_NO_COMPRESS", 9123, true)
            .replace("C1", "C9").replace("L1", "L9"));
        assertEquals("C9", transporter.company);
        assertEquals("L9", transporter.location);
        assertEquals(9123, transporter.localPort);
        assertEquals("HIDE_NO_COMPRESS", field(transporter, "show"));
        assertEquals(true, field(transporter, "compress"));

        // A truncated document that cannot be unmarshalled must leave the defaults, local port
        // 8084 and show HIDE, in place.
        IxviRix_2 unread = start(dir, "<TransporterConfiguration><CompanyCode>C9");
        assertEquals(8084, unread.localPort);
        assertEquals("HIDE", field(unread, "show"));
    }

    static Object field(IxviRix_2 transporter, String name) throws Exception {
        // getDeclaredField finds only fields declared on IxviRix_2 itself, so show and compress
        // must live there; company and localPort are public fields read directly.
        Field field = IxviRix_2.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(transporter);
    }

    @Test
    void byteRules() throws Exception {
        ByteArrayList bytes = new ByteArrayList();
        bytes.appendString("<A><B>one</B><B>two</B></A>");
        // "<A>" takes bytes 0 to 2, so "<B>" starts at 3.
        assertEquals(3, bytes.find("<B>"));
        assertEquals(-1, bytes.find("<C>"));
        assertEquals("one", new String(bytes.getElement("B")));
        assertEquals(0, bytes.getElement("C").length);
        bytes.replace("<B>", "<Bee>");
        // Only the first "<B>" changes. "</B>" does not contain "<B>", so the closing tags stay as
        // they were.
        assertEquals("<A><Bee>one</B><B>two</B></A>", bytes.toString());

        IxviRix_2 transporter = start(dir, null);
        byte[] data = "some data to zip".getBytes();
        ByteArrayList zipped = new ByteArrayList();
        zipped.appendBytes(transporter.zip(data));
        // Three spaces follow the gzip stream, like padding before a closing tag, and unzip must
        // still return exactly the original data.
        zipped.appendString("   ");
        assertArrayEquals(data, transporter.unzip(zipped.toByteArray()));
    }
}
