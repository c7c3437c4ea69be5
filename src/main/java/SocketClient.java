import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketClient extends Session implements Runnable {

    public SocketConnection socket;

    public final void disconnect() {
        try {
            sendStopped = true;
            monitor.stopped = true;

            if (monitor.thread != null) monitor.thread = null;
            if (sendThread != null) sendThread = null;

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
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

        status = -99;
        disconnected = true;

        onDisconnect();
    }

    public final void connect() {
        try {
            if (disconnected) {

                reconnectMode = false;

                // Connect to the server
                socket = (SocketConnection)Connector.open(serverUrl);
                socket.setSocketOption(SocketConnection.KEEPALIVE, 0);

                // Get input and output streams
                outputStream = socket.openOutputStream();
                inputStream = socket.openInputStream();

                disconnected = false;
            }
        } catch (IOException ioEx) {
            errorMessage = "Connection error.\nPlease try again";
            errorPending = true;
        } catch (Exception ex) {
            errorMessage = "Connection error.\nPlease try again";
            errorPending = true;
        }
    }

    public final void handleResponse(String response) {
        Thread.currentThread();
        sendStopped = false;
        sendFailed = false;
        sendError = "";
        errorMessage = "";

        // Replace the leading "q=" with the request prefix
        response = requestPrefix + "|" + response.substring(2, response.length()) + '\n';
        if (queueRequest(response)) {
            if (!busy) {
                busy = true;
                if (disconnected) {
                    // Clear data from previous sessions
                    responses = new String[30];
                    for (int i = 0; i < 30; i++) {
                        responses[i] = "";
                    }

                    // Connect and start the monitor and send threads
                    connect();
                    monitor.thread = null;
                    monitor.thread = new Thread(monitor);
                    monitor.stopped = false;
                    monitor.thread.start();

                    sendThread = null;
                    currentRequest = null;
                    sendThread = new Thread(this);
                    sendThread.start();
                }
            }
        }
    }

    public final void onMessage(String c, int nick) {}
    public final void onIdle() {}

    public final void sendLoop() {
        byte[] send = null;

        while (!sendStopped) {
            if (hasRequest()) {
                try {
                    send = nextRequest().getBytes("UTF-8");
                    outputStream.write(send);
                    outputStream.flush();
                } catch (Exception ex) {
                    sendFailed = true;
                    sendError = "Connection error. Please try again";
                    requestDone = true;
                    disconnect();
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
