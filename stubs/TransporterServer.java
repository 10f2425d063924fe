// Stand-in for the central server that the transporter is the client of; the real server
// can't be had here. Run as: java stubs/TransporterServer.java [port] [folder]
// It answers LOGIN, LOGOUT, the IMPORT_* requests (pushing <folder>/<Action>.xml to the
// client's listener) and the EXPORT_* uploads (saved as <folder>/<Action>.xml).

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TransporterServer {

    static Path folder;
    static InetAddress clientAddress = null;
    static int clientPort = -1;
    static int id = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8083;
        folder = Paths.get(args.length > 1 ? args[1] : ".");
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("stand-in server on port " + port + ", folder " + folder.toAbsolutePath());
            while (true) {
                try (Socket socket = server.accept()) {
                    handle(socket);
                } catch (Exception e) {
                    System.out.println("failed: " + e);
                }
            }
        }
    }

    /** Reads one request, answers it, closes, then does the push that it asked for. */
    static void handle(Socket socket) throws IOException {
        // ISO-8859-1 keeps one char for each byte, so zipped data comes through unchanged.
        String request = read(socket.getInputStream(), "</TransporterRequest>");
        String action = element(request, "Action");
        System.out.println("Company " + element(request, "Company") + ", Location "
            + element(request, "Location") + ", Action " + action);
        String status = "GOOD";
        String message;
        byte[] push = null;
        try {
            if (action.equals("LOGIN")) {
                clientAddress = socket.getInetAddress();
                clientPort = Integer.parseInt(element(request, "Port").trim());
                message = "logged in, port " + clientPort;
                push = pushMessage("PING", "<ReplyXML></ReplyXML>".getBytes());
            } else if (action.equals("LOGOUT")) {
                clientPort = -1;
                message = "logged out";
            } else if (action.matches("IMPORT_(INVENTORY|CUSTOMERS|EMPLOYEES)")) {
                Path file = folder.resolve(action + ".xml");
                if (clientPort < 0) {
                    status = "FAILED";
                    message = "not logged in";
                } else if (!Files.exists(file)) {
                    status = "FAILED";
                    message = "no file " + file;
                } else {
                    byte[] data = Files.readAllBytes(file);
                    push = request.contains("<ReplyXMLCompressed>true</ReplyXMLCompressed>")
                        ? pushMessage(action, concat("<ReplyXMLCompressed>".getBytes(), zip(data),
                                                     "</ReplyXMLCompressed>".getBytes()))
                        : pushMessage(action, concat("<ReplyXML>".getBytes(), data, "</ReplyXML>".getBytes()));
                    message = "sending " + data.length + " bytes";
                }
            } else if (action.matches("EXPORT_(ITEMS|SALES|ITEM_RECEIPTS|ADJUSTMENTS|TIMES)")) {
                byte[] data = request.contains("<CompressedData>")
                    ? gunzip(bytes(element(request, "CompressedData")))
                    : bytes(element(request, "Data"));
                Files.write(folder.resolve(action + ".xml"), data);
                message = "saved " + data.length + " bytes";
            } else {
                status = "FAILED";
                message = "unknown action " + action;
            }
        } catch (Exception e) {
            status = "FAILED";
            message = e.toString();
        }
        System.out.println(status + ": " + message);
        OutputStream out = socket.getOutputStream();
        out.write(("<TransporterReply><Status>" + status + "</Status><Message>" + message
            + "</Message></TransporterReply>\n").getBytes());
        out.flush();
        socket.close();
        if (push != null) {
            try (Socket client = new Socket(clientAddress, clientPort)) {
                client.getOutputStream().write(push);
                client.getOutputStream().flush();
                System.out.println(read(client.getInputStream(), "</IxviRixReply>"));
            }
        }
    }

    /** An IxviRixRequest around the data element, with its byte count as the client counts its own. */
    static byte[] pushMessage(String action, byte[] dataElement) {
        String head = "<IxviRixRequest>\n<Action>" + action + "</Action>\n<Id>" + (++id) + "</Id>\n";
        String tail = "\n<Bytes></Bytes>\n</IxviRixRequest>\n";
        int size = head.length() + dataElement.length + tail.length();
        return concat(head.getBytes(), dataElement, tail.replace("<Bytes>", "<Bytes>" + size).getBytes());
    }

    static String read(InputStream in, String end) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[32000];
        int count;
        while (!bytes.toString(StandardCharsets.ISO_8859_1).contains(end) && (count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    static String element(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">");
        int end = xml.indexOf("</" + tag + ">", start);
        return start < 0 || end < 0 ? "" : xml.substring(start + tag.length() + 2, end);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    static byte[] zip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

    /** Ignores what follows the compressed stream, such as the spaces before the closing tag. */
    static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
