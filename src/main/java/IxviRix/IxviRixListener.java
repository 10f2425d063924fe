/*
 * Accepts TCP connections on the configured port and serves each client on its own new thread
 * through a POSRequestHandler; run lets the listener itself run on a thread.
 */
package IxviRix;

import java.net.ServerSocket;
import java.net.Socket;

public class IxviRixListener implements Runnable {
    int port;
    IxviRix_2 parent;

    public IxviRixListener(IxviRix_2 parent, int port) {
        this.parent = parent;
        this.port = port;
    }

    public void listen() {
        boolean quit = false;
        // Any exception, including a failure to bind the port, ends listening, closes the server
        // socket and goes to the parent's handler.
        try (ServerSocket socket = new ServerSocket(port)) {
            while (!quit) {
                Socket client = socket.accept();
                POSRequestHandler requestHandler = new POSRequestHandler(parent, client);
                Thread requestThread = new Thread(requestHandler);
                requestThread.start();
             }
            System.exit(0);
        } catch (Exception ex) {
            parent.handleException(ex);
        }
    }

    public void run() {
        this.listen();
    }

}
