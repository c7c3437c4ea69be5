import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/** A second player for the online tests: speaks the game server's socket framing directly. */
public class Peer extends Thread {

    public Socket socket;
    public OutputStream out;
    public DataInputStream in;
    public Vector frames = new Vector();
    public String phone;
    public String password;

    public Peer(String phone, String password) throws Exception {
        this(phone, password, 8089);
    }

    /** A player on another game port (a stand-in started on a free port). */
    public Peer(String phone, String password, int port) throws Exception {
        this.phone = phone;
        this.password = password;
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        in = new DataInputStream(socket.getInputStream());
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            while (true) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                frames.addElement(new String(data, "ISO-8859-1"));
            }
        } catch (Exception e) {
            // closed
        }
    }

    /** Sends a request: code and the fields after the four header fields. */
    public void send(String code, String extra) throws Exception {
        out.write(("1|" + code + "|" + phone + "|" + password + "|null|1|" + extra + "\n").getBytes("ISO-8859-1"));
        out.flush();
    }

    /** Waits for a frame containing the text and returns it. */
    public String await(String text) throws Exception {
        for (int i = 0; i < 400; i++) {
            for (int k = 0; k < frames.size(); k++) {
                String frame = (String) frames.elementAt(k);
                if (frame.indexOf(text) >= 0) {
                    frames.removeElementAt(k);
                    return frame;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no frame with " + text + " in " + frames);
    }
}
