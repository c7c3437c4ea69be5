/*
 * Socket transport for the request queue inherited from ResponseFetcher. submitRequest rewrites
 * each request and queues it; on the first request while disconnected, it opens the socket and
 * starts both the worker thread and this object's send thread. sendLoop then writes queued strings
 * as UTF-8 until cancelled. shutdown stops both threads, closes the streams and socket, and marks
 * the client disconnected.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketClient extends ResponseFetcher implements Runnable {

    public SocketConnection socket;

    public final void shutdown() {
        try {
            cancelled = true;
            worker.stopped = true;

            if (worker.thread != null) worker.thread = null;
            if (thread != null) thread = null;

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
            }

            if (connection != null) {
                connection.close();
                connection = null;
            }

            if (socket != null) {
                socket.close();
                socket = null;
            }

            busy = false;
        } catch (Exception ex) {}

        // These run outside the try, so the client is marked disconnected with sequence -99 even
        // when a close throws.
        sequence = -99;
        disconnected = true;

        clearBuffers();
    }

    public final void openConnection() {
        try {
            if (disconnected) {

                // Clearing the shared strictSequence flag makes the ConnectionMonitor loop take
                // its readResponse branch instead of reconnecting per request.
                strictSequence = false;

                // Connect to the server
                socket = (SocketConnection)Connector.open(url);
                socket.setSocketOption(SocketConnection.KEEPALIVE, 0);

                // Get input and output streams
                outputStream = socket.openOutputStream();
                dataStream = socket.openInputStream();

                // Set only after both streams open, so a failure leaves disconnected true and a
                // later call tries again.
                disconnected = false;
            }
        } catch (IOException ioEx) {
            statusMessage = "Connection error.\nPlease try again";
            hasError = true;
        } catch (Exception ex) {
            statusMessage = "Connection error.\nPlease try again";
            hasError = true;
        }
    }

    public final void submitRequest(String request) {
        cancelled = false;
        failed = false;
        errorMessage = "";
        statusMessage = "";

        // Replace the leading "q=" with the request prefix
        request = groupId + "|" + request.substring(2, request.length()) + '\n';
        if (enqueue(request)) {
            // Only a request arriving while not busy can open the connection. In this class busy
            // is cleared only by shutdown, so later requests are just queued for the running send
            // thread.
            if (!busy) {
                busy = true;
                if (disconnected) {
                    // Clear data from previous sessions
                    responseFields = new String[FIELD_COUNT];
                    for (int i = 0; i < FIELD_COUNT; i++) {
                        responseFields[i] = "";
                    }

                    // Connect and start the monitor and send threads
                    openConnection();
                    worker.thread = null;
                    worker.thread = new Thread(worker);
                    worker.stopped = false;
                    worker.thread.start();

                    thread = null;
                    inputStream = null;
                    thread = new Thread(this);
                    thread.start();
                }
            }
        }
    }

    public final void onMessage(String c, int nick) {}
    public final void onIdle() {}

    public final void sendLoop() {
        while (!cancelled) {
            if (hasPending()) {
                try {
                    // On a write failure done is set so a loop waiting on it stops, and shutdown
                    // tears the connection down.
                    outputStream.write(dequeue().getBytes("UTF-8"));
                    outputStream.flush();
                } catch (Exception ex) {
                    failed = true;
                    errorMessage = "Connection error. Please try again";
                    done = true;
                    shutdown();
                }
            }

            try {
                Thread.sleep(100);
            } catch (Exception ex) {}
        }

    }

    // Thread method
    public void run() {
        sendLoop();
    }

}
