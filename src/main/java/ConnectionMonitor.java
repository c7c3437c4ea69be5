import java.util.Date;

// Thread: connection to server
public final class ConnectionMonitor implements Runnable {

    public Session session;
    public boolean stopped;
    public long startTime;
    public Thread thread;
    
    private int timeoutMillis;

    public ConnectionMonitor() {}

    // Set timeout
    public final void setTimeoutSeconds(int seconds) {
        timeoutMillis = seconds * 1000;
    }

    public final void run() {
        long timeDelta;
        while (!stopped) {
            if (Session.reconnectMode) {
                if (!Session.busy) {
                    // Track the response time
                    Session.busy = true;
                    startTime = new Date().getTime();

                    // Reconnect and restart the send thread
                    Session.sendThread = null;
                    session.connect();
                    Session.initRequest = Session.requestHead + Session.token() + "|" + Session.userKey + "|";

                    Session.currentRequest = null;
                    Session.sendThread = new Thread(session); 
                    Session.sendThread.start();

                    // Wait until the request is done
                    Session.requestDone = false;
                    while (!Session.requestDone) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception ex) {}

                        System.gc();
                    }

                    timeDelta = new Date().getTime() - startTime;
                    if (timeDelta < 10000) {
                        try {
                            // Wait out the rest of the interval
                            Thread.sleep(timeoutMillis - (new Date().getTime() - startTime));
                        } catch (Exception ex) {}
                    }
                }
            } else {
                // Otherwise let the session update
                session.update();
            }
        }
    }

}
