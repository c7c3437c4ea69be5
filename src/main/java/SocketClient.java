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

        sequence = -99;
        running = true;

        clearBuffers();
    }

    public final void openConnection() {
        try {
            if (running) {

                strictSequence = false;

                // Connect to the server
                socket = (SocketConnection)Connector.open(url);
                socket.setSocketOption(SocketConnection.KEEPALIVE, 0);

                // Get input and output streams
                outputStream = socket.openOutputStream();
                dataStream = socket.openInputStream();

                running = false;
            }
        } catch (IOException ioEx) {
            statusMessage = "Connection error.\nPlease try again";
            hasError = true;
        } catch (Exception ex) {
            statusMessage = "Connection error.\nPlease try again";
            hasError = true;
        }
    }

    public final void submitRequest(String response) {
        Thread.currentThread();
        cancelled = false;
        failed = false;
        errorMessage = "";
        statusMessage = "";

        // Replace the leading "q=" with the request prefix
        response = groupId + "|" + response.substring(2, response.length()) + '\n';
        if (enqueue(response)) {
            if (!busy) {
                busy = true;
                if (running) {
                    // Clear data from previous sessions
                    responseFields = new String[30];
                    for (int i = 0; i < 30; i++) {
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
        byte[] send = null;

        while (!cancelled) {
            if (hasPending()) {
                try {
                    send = dequeue().getBytes("UTF-8");
                    outputStream.write(send);
                    outputStream.flush();
                } catch (Exception ex) {
                    failed = true;
                    errorMessage = "Connection error. Please try again";
                    done = true;
                    shutdown();
                }
            }

            try {
                Thread.currentThread();
                Thread.sleep(100);
            } catch (Exception ex) {}
        }

    }

    // Thread method
    public void run() {
        sendLoop();
    }

}
