import java.util.Date;

// Thread: connection to server
public final class ConnectionMonitor implements Runnable {

    public ResponseFetcher session;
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
        while (!stopped) {
            if (ResponseFetcher.strictSequence) {
                if (!ResponseFetcher.busy) {
                    // Track the response time
                    ResponseFetcher.busy = true;
                    startTime = new Date().getTime();

                    // Reconnect and restart the send thread
                    ResponseFetcher.thread = null;
                    session.openConnection();
                    ResponseFetcher.postParams = ResponseFetcher.requestParams + ResponseFetcher.getSequence() + "|" + ResponseFetcher.sessionKey + "|";

                    ResponseFetcher.inputStream = null;
                    // Cleared before the start, so a request that ends at once is not missed
                    ResponseFetcher.done = false;
                    ResponseFetcher.thread = new Thread(session); 
                    ResponseFetcher.thread.start();

                    // Wait until the request is done
                    while (!ResponseFetcher.done) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception ex) {}

                        System.gc();
                    }

                    if (new Date().getTime() - startTime < 10000) {
                        try {
                            // Wait out the rest of the interval
                            Thread.sleep(timeoutMillis - (new Date().getTime() - startTime));
                        } catch (Exception ex) {}
                    }
                }
            } else {
                // Otherwise let the session update
                session.readResponse();
            }
        }
    }

}
