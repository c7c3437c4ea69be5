/*
 * Stand-in for the game server and the score server (not the real servers): one small program that
 * listens on loopback (127.0.0.1) only and keeps all of its state in memory, so that the MIDlet can be
 * played and tested end to end. The wire formats are the ones of PROTOCOL.md.
 *  - Game server, socket framing (PROTOCOL §3), port 8089 by default (url3). A request is one line
 *    "<groupId>|<code>|<phone>|<password>|<platform>|<clientId>|<extra fields>|"; every reply or push is a
 *    4-byte big-endian length and then "<HTML><BODY>text</BODY></HTML>". Acks are "<code>|200|data|",
 *    errors "<code>|1|message|", pushes "200|200|<seq>|<code>|fields|#" (game) or "300|200|…|#" (lobby).
 *    The client sends no polls on a socket, so the server pushes. The player is the phone number of
 *    each request; the socket it last used gets its replies and pushes.
 *  - Score server, HTTP (PROTOCOL §9), port 8088 by default: /score (url) and /invite (url2). The POST
 *    body is raw "key=value&…"; the reply is plain text "<int>" or "<int>|<text>".
 * Both servers share the accounts: phone -> password, nickname, buddies, uid, uploaded score.
 *
 * Run: java StandInServer [gamePort [scorePort]]. From code (tests):
 *   StandInServer s = StandInServer.start(0, 0); ... s.gamePort() / s.scorePort() ... s.stop();
 * (port 0 picks a free port).
 *
 * Choices made where PROTOCOL.md leaves room:
 *  - A player's name in lists is its nickname, or its phone number while the nickname is empty. Names
 *    received back (3001 challenge, 3002 answer, 1003 buddy) are looked up the same way. 1004 refuses a
 *    nickname that another account already uses as nickname or phone number, so names stay unique.
 *  - 1001 lobby lists show the other players in the lobby who are Ready (not Blocked), never oneself;
 *    a search (10|1|text) looks through all accounts, online or not, by a case-insensitive substring.
 *  - 1002 with no buddies returns the player's own name as the only entry (the client indexes [0]);
 *    challenging or removing oneself then gets an error message.
 *  - 1005/1007 use the scores uploaded to the score server (0 before any upload; rank 0 when not
 *    ranked). 1007 counts games (both sides sent 2001) and wins (the opponent left a started game) on
 *    this server; the client reports no other result.
 *  - 3001 automatch: with no other player in the lobby the answer is the error "No player available";
 *    otherwise the requester waits for a second requester for 30 s, then gets that error unsolicited.
 *    Automatch rooms give side 1 to the first player who sends 2001; challenge rooms give it to the
 *    challenger.
 *  - A challenge still unanswered after 90 s, or whose target leaves, is answered to the challenger with
 *    push 3002 result 2 (timeout).
 *  - 3003 lobby chat lines are broadcast as "<name>: <text>". Chat text (3003, 2008) is percent-decoded
 *    for %25/%26 only, '#' and '<' are removed, and a trailing lone '\' is dropped (the client's
 *    unescape() would read past the end of the text). Bytes pass through unchanged (ISO-8859-1 both
 *    ways), so UTF-8 chat reaches the other client's decodeUtf8() intact.
 *  - 2005 crates follow the suggested rule: after 2002 messages #8, #18, #28, … of a room, each side's
 *    item drawn with the odds 1:10%, 2:20%, 3:30%, 4:30%, 5:10%. Push 2007 carries the leaver's side.
 *  - Requests in a match are always acked, even when the room is gone (a non-ack throws the player back
 *    to the lobby); only 2001 without a room gets an error, as there is no match to set up.
 *  - The HTTP framing of the game server (PROTOCOL §2, §5 polls) is not served.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StandInServer {

    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    static final long AUTOMATCH_WAIT_MS = 30000;
    static final long CHALLENGE_WAIT_MS = 90000;

    /** One account, shared by both servers; the fields after "session" belong to the game server. */
    static final class Account {
        final String phone;
        String password;
        String nick = "";
        String uid;                                   // score server uid, made on the first verify
        final List<Account> buddies = new ArrayList<Account>();
        boolean uploaded;
        int score, games, wins;
        // session
        Conn conn;                                    // null = offline
        boolean inLobby, blocked;
        Room room;                                    // non-null = in a match
        int seq;                                      // push sequence number
        long automatchSince;                          // 0 = not waiting for an automatch
        Account challenger;                           // pending challenge to this player
        long challengedAt;

        Account(String phone, String password) {
            this.phone = phone;
            this.password = password;
        }

        String name() {
            return nick.length() > 0 ? nick : phone;
        }
    }

    /** A match between two players. Sides are 1 and 2; side[0] is unused. */
    static final class Room {
        final int id;
        final Account[] member = new Account[2];
        final Account[] side = new Account[3];
        final String[][] setup = new String[3][];
        final String[] style = new String[3];
        int moves;
        boolean started;

        Room(int id, Account a, Account b) {
            this.id = id;
            member[0] = a;
            member[1] = b;
        }

        int sideOf(Account a) {
            return side[1] == a ? 1 : side[2] == a ? 2 : 0;
        }

        /** The other player, if still in this room. */
        Account other(Account a) {
            Account o = member[0] == a ? member[1] : member[0];
            return o != null && o.room == this ? o : null;
        }
    }

    /** One client socket: reads request lines, writes length-prefixed frames. */
    final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), LATIN1));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.length() > 0) handleLine(this, line);
                }
            } catch (IOException e) {
                // closed
            } finally {
                close();
                disconnected(this);
            }
        }

        synchronized void send(String text) {
            byte[] body = ("<HTML><BODY>" + text + "</BODY></HTML>").getBytes(LATIN1);
            byte[] frame = new byte[body.length + 4];
            frame[0] = (byte) (body.length >>> 24);
            frame[1] = (byte) (body.length >>> 16);
            frame[2] = (byte) (body.length >>> 8);
            frame[3] = (byte) body.length;
            System.arraycopy(body, 0, frame, 4, body.length);
            try {
                out.write(frame);       // one write, so a frame normally arrives in one piece
                out.flush();
                log("game -> " + text);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final List<Conn> conns = new ArrayList<Conn>();
    private final List<String> invites = new ArrayList<String>();
    private final Random random = new Random();
    private int nextRoom = 1, nextUid = 1;
    private ServerSocket gameSocket;
    private HttpServer http;
    private Thread acceptThread, sweepThread;
    private volatile boolean stopped;
    boolean verbose;

    public static void main(String[] args) throws Exception {
        int gamePort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int scorePort = args.length > 1 ? Integer.parseInt(args[1]) : 8088;
        StandInServer s = start(gamePort, scorePort);
        s.verbose = true;
        System.out.println("Stand-in game server (socket framing): socket://127.0.0.1:" + s.gamePort());
        System.out.println("Stand-in score server (HTTP): http://127.0.0.1:" + s.scorePort()
                + "/score and http://127.0.0.1:" + s.scorePort() + "/invite");
        s.acceptThread.join();
    }

    /** Starts both servers on 127.0.0.1; a port of 0 picks a free one (see gamePort()/scorePort()). */
    public static StandInServer start(int gamePort, int scorePort) throws IOException {
        final StandInServer s = new StandInServer();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        s.gameSocket = new ServerSocket();
        s.gameSocket.setReuseAddress(true);
        s.gameSocket.bind(new InetSocketAddress(loopback, gamePort));
        try {
            s.http = HttpServer.create(new InetSocketAddress(loopback, scorePort), 0);
        } catch (IOException e) {
            s.gameSocket.close();
            throw e;
        }
        HttpHandler h = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                s.handleHttp(ex);
            }
        };
        s.http.createContext("/score", h);
        s.http.createContext("/invite", h);
        s.http.start();
        s.acceptThread = new Thread(new Runnable() {
            public void run() {
                s.acceptLoop();
            }
        }, "standin-accept");
        s.acceptThread.setDaemon(true);
        s.acceptThread.start();
        s.sweepThread = new Thread(new Runnable() {
            public void run() {
                while (!s.stopped) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    s.sweep();
                }
            }
        }, "standin-sweep");
        s.sweepThread.setDaemon(true);
        s.sweepThread.start();
        return s;
    }

    public int gamePort() {
        return gameSocket.getLocalPort();
    }

    public int scorePort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        http.stop(0);
        try {
            gameSocket.close();
        } catch (IOException e) {
            // ignore
        }
        sweepThread.interrupt();
        List<Conn> open;
        synchronized (this) {
            open = new ArrayList<Conn>(conns);
        }
        for (Conn c : open) c.close();
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket sock = gameSocket.accept();
                Conn c = new Conn(sock);
                synchronized (this) {
                    conns.add(c);
                }
                Thread t = new Thread(c, "standin-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (stopped) return;
            }
        }
    }

    void log(String s) {
        if (verbose) System.out.println(s);
    }

    // ---------------------------------------------------------------- game server

    private static String arg(String[] f, int i) {
        return f.length > 6 + i ? f[6 + i] : "";
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** One decimal digit for the fixed-width fields of push 2001 ("0" when the client sent garbage). */
    private static String digit(String s) {
        return s.length() == 1 && Character.isDigit(s.charAt(0)) ? s : "0";
    }

    /** %25 and %26 only (PROTOCOL §1); '+' stays '+'. */
    static String percentDecode(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("%25", i)) {
                b.append('%');
                i += 2;
            } else if (s.startsWith("%26", i)) {
                b.append('&');
                i += 2;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    /** Text to relay: decoded, without '#', '<', '|', and without a trailing lone backslash. */
    static String cleanText(String s) {
        String t = percentDecode(s).replace("#", "").replace("<", "").replace("|", "");
        int n = 0;
        while (n < t.length() && t.charAt(t.length() - 1 - n) == '\\') n++;
        return n % 2 == 1 ? t.substring(0, t.length() - 1) : t;
    }

    private static String join(String head, String... fields) {
        StringBuilder b = new StringBuilder(head).append('|');
        for (String f : fields) b.append(f).append('|');
        return b.toString();
    }

    private void ack(Conn c, String code, String... fields) {
        c.send(join(code + "|200", fields));
    }

    private void error(Conn c, String code, String message) {
        c.send(code + "|1|" + message + "|");
    }

    /** Game push (channel "200") or lobby push ("300"); each record ends with '#'. */
    private void push(Account a, String channel, String code, String... fields) {
        if (a.conn == null) return;
        a.conn.send(join(channel + "|200|" + (a.seq++) + "|" + code, fields) + "#");
    }

    /** Lobby pushes never go to a player who is in a match. */
    private void pushLobby(Account a, String code, String... fields) {
        if (a.room == null) push(a, "300", code, fields);
    }

    private Account resolve(String name) {
        for (Account a : accounts.values()) if (a.name().equals(name)) return a;
        return accounts.get(name);
    }

    private List<Account> lobby() {
        List<Account> l = new ArrayList<Account>();
        for (Account a : accounts.values()) if (a.conn != null && a.inLobby && a.room == null) l.add(a);
        return l;
    }

    private int rank(int score) {
        int r = 1;
        for (Account b : accounts.values()) if (b.uploaded && b.score > score) r++;
        return r;
    }

    synchronized void handleLine(Conn c, String line) {
        log("game <- " + line);
        String[] f = line.split("\\|", -1);
        if (f.length < 4) return;
        String code = f[1], phone = f[2], pw = f[3];
        if (code.equals("200") || code.equals("300")) return;   // polls belong to the HTTP framing
        if (code.equals("101")) {
            login(c, phone, pw);
            return;
        }
        Account a = accounts.get(phone);
        if (a == null || !a.password.equals(pw)) {
            error(c, code, "Please log in again");
            return;
        }
        a.conn = c;
        if (code.equals("102")) {
            ack(c, code);
            logout(a);
        } else if (code.equals("1004")) {
            setNickname(c, a, f);
        } else if (code.equals("1001")) {
            playerList(c, a, f);
        } else if (code.equals("1002")) {
            buddyList(c, a, f);
        } else if (code.equals("1003")) {
            editBuddy(c, a, f);
        } else if (code.equals("1005")) {
            hallOfFame(c, a);
        } else if (code.equals("1006")) {
            a.blocked = arg(f, 0).equals("1");   // the client sends 1 while it is Ready: toggle to Blocked
            ack(c, code);
        } else if (code.equals("1007")) {
            ack(c, code, a.name(), "" + a.score, "" + a.wins, "" + a.games);
        } else if (code.equals("3001")) {
            if (arg(f, 0).equals("0")) automatch(c, a);
            else challenge(c, a, arg(f, 1));
        } else if (code.equals("3002")) {
            answer(c, a, arg(f, 0).equals("0"), arg(f, 1));
        } else if (code.equals("3003")) {
            ack(c, code);
            String text = a.name() + ": " + cleanText(arg(f, 0));
            List<Account> to = lobby();
            if (!to.contains(a)) to.add(a);
            for (Account b : to) pushLobby(b, "3003", text);
        } else if (code.equals("2001") || code.equals("2002") || code.equals("2003") || code.equals("2004")
                || code.equals("2008")) {
            match(c, a, code, f);
        } else {
            error(c, code, "Unknown request");
        }
    }

    private void login(Conn c, String phone, String pw) {
        if (phone.length() == 0 || pw.length() == 0) {
            error(c, "101", "Enter your phone number and password");
            return;
        }
        Account a = accounts.get(phone);
        if (a == null) {
            a = new Account(phone, pw);
            accounts.put(phone, a);
        } else if (!a.password.equals(pw)) {
            error(c, "101", "Wrong phone number or password");
            return;
        }
        logout(a);          // a new login ends whatever the previous session left behind
        a.conn = c;
        ack(c, "101", a.nick);
    }

    private void setNickname(Conn c, Account a, String[] f) {
        String nick = cleanText(arg(f, 0)).trim();
        if (nick.length() == 0) {
            error(c, "1004", "Enter a nickname");
            return;
        }
        for (Account b : accounts.values()) {
            if (b != a && (b.nick.equalsIgnoreCase(nick) || b.phone.equals(nick))) {
                error(c, "1004", "Name already taken");
                return;
            }
        }
        a.nick = nick;
        ack(c, "1004");
    }

    private void playerList(Conn c, Account a, String[] f) {
        String mode = arg(f, 1);
        List<String> names = new ArrayList<String>();
        if (mode.equals("1")) {
            String q = percentDecode(arg(f, 2)).toLowerCase();
            for (Account b : accounts.values())
                if (b != a && b.name().toLowerCase().contains(q)) names.add(b.name());
        } else {
            if (mode.equals("0")) {      // lobby entry: leave any room (the match ended locally)
                leaveRoom(a, false);
                a.inLobby = true;
                a.automatchSince = 0;
            }
            for (Account b : lobby()) if (b != a && !b.blocked) names.add(b.name());
        }
        int max = Math.min(10, Math.max(0, num(arg(f, 0), 10)));
        if (names.size() > max) names = names.subList(0, max);
        names.add(0, "" + names.size());
        ack(c, "1001", names.toArray(new String[0]));
    }

    private void buddyList(Conn c, Account a, String[] f) {
        int page = Math.min(10, Math.max(1, num(arg(f, 0), 10)));
        int offset = Math.max(0, num(arg(f, 1), 0));
        List<String> out = new ArrayList<String>();
        int end = Math.min(a.buddies.size(), offset + page);
        for (int i = offset; i < end; i++) out.add(a.buddies.get(i).name());
        if (out.isEmpty()) out.add(a.name());   // never 0 entries: the client indexes [0]
        out.add(0, "" + out.size());
        out.add(end < a.buddies.size() ? "1" : "0");
        ack(c, "1002", out.toArray(new String[0]));
    }

    private void editBuddy(Conn c, Account a, String[] f) {
        Account b = resolve(percentDecode(arg(f, 0)).trim());
        boolean add = arg(f, 1).trim().equals("-2");
        if (b == null) {
            error(c, "1003", "No such player");
        } else if (b == a) {
            error(c, "1003", "That is you");
        } else if (add) {
            if (!a.buddies.contains(b)) a.buddies.add(b);
            ack(c, "1003");
        } else if (a.buddies.remove(b)) {
            ack(c, "1003");
        } else {
            error(c, "1003", "Not in your buddy list");
        }
    }

    private void hallOfFame(Conn c, Account a) {
        List<Account> ranked = new ArrayList<Account>();
        for (Account b : accounts.values()) if (b.uploaded) ranked.add(b);
        Collections.sort(ranked, (x, y) -> y.score - x.score);
        List<String> out = new ArrayList<String>();
        out.add("" + a.score);
        out.add("" + (a.uploaded ? rank(a.score) : 0));
        for (int i = 0; i < 5; i++) {      // exactly 5 entries, padded
            out.add(i < ranked.size() ? ranked.get(i).name() : "-");
            out.add(i < ranked.size() ? "" + ranked.get(i).score : "0");
        }
        ack(c, "1005", out.toArray(new String[0]));
    }

    private void automatch(Conn c, Account a) {
        if (a.room != null) {
            error(c, "3001", "You are in a match");
            return;
        }
        Account partner = null;
        for (Account b : accounts.values())
            if (b != a && b.automatchSince > 0 && b.conn != null && b.room == null) partner = b;
        if (partner == null) {
            boolean anyone = false;
            for (Account b : lobby()) if (b != a) anyone = true;
            if (!anyone) {
                error(c, "3001", "No player available");
                return;
            }
            a.automatchSince = System.currentTimeMillis();
            ack(c, "3001");
            return;
        }
        ack(c, "3001");
        Room r = openRoom(partner, a, false);
        push(partner, "300", "3002", a.name(), "0", "" + r.id);
        push(a, "300", "3002", partner.name(), "0", "" + r.id);
    }

    private void challenge(Conn c, Account a, String name) {
        Account b = resolve(name);
        if (b == null || b.conn == null) {
            error(c, "3001", name + " is not online");
        } else if (b == a) {
            error(c, "3001", "You cannot challenge yourself");
        } else if (b.blocked) {
            error(c, "3001", b.name() + " does not accept challenges");
        } else if (a.room != null) {
            error(c, "3001", "You are in a match");
        } else if (b.room != null || !b.inLobby || b.challenger != null) {
            error(c, "3001", b.name() + " is busy");
        } else {
            b.challenger = a;
            b.challengedAt = System.currentTimeMillis();
            ack(c, "3001");
            pushLobby(b, "3001", a.name());
        }
    }

    private void answer(Conn c, Account a, boolean accept, String name) {
        Account ch = a.challenger;
        if (ch == null || !ch.name().equals(name)) {
            error(c, "3002", "The challenge is no longer open");
            return;
        }
        a.challenger = null;
        if (!accept) {
            ack(c, "3002", "0");
            pushLobby(ch, "3002", a.name(), "1", "0");
        } else if (ch.conn == null || ch.room != null || a.room != null) {
            error(c, "3002", ch.name() + " is no longer available");
        } else {
            Room r = openRoom(ch, a, true);
            ack(c, "3002", "" + r.id);
            push(ch, "300", "3002", a.name(), "0", "" + r.id);
        }
    }

    /** Puts both players into a new room; fixedSides gives side 1 to a (the challenger). */
    private Room openRoom(Account a, Account b, boolean fixedSides) {
        Room r = new Room(nextRoom++, a, b);
        if (fixedSides) {
            r.side[1] = a;
            r.side[2] = b;
        }
        for (Account p : r.member) {
            clearPending(p);
            p.room = r;
            p.automatchSince = 0;
        }
        return r;
    }

    /** Drops challenges to and from a; a challenger still waiting hears "timeout" (3002 result 2). */
    private void clearPending(Account a) {
        if (a.challenger != null) pushLobby(a.challenger, "3002", a.name(), "2", "0");
        a.challenger = null;
        for (Account b : accounts.values()) if (b.challenger == a) b.challenger = null;
    }

    private void match(Conn c, Account a, String code, String[] f) {
        Room r = a.room;
        if (r == null) {
            if (code.equals("2001")) error(c, code, "The match is over");
            else ack(c, code);
            return;
        }
        int side = r.sideOf(a);
        if (side == 0 && code.equals("2001")) {
            side = r.side[1] == null ? 1 : 2;
            r.side[side] = a;
        }
        Account o = r.other(a);
        if (code.equals("2001")) {
            String[] s = new String[14];
            for (int i = 0; i < 14; i++) s[i] = digit(arg(f, 1 + i));
            ack(c, code, "" + side);
            if (r.started) return;
            r.setup[side] = s;
            if (r.setup[1] == null || r.setup[2] == null) return;
            r.started = true;
            String[] out = new String[25];
            System.arraycopy(r.setup[1], 0, out, 0, 12);
            System.arraycopy(r.setup[2], 0, out, 12, 12);
            out[24] = r.setup[1][12] + r.setup[1][13] + r.setup[2][12] + r.setup[2][13];
            for (Account p : r.member) {
                if (p.room != r) continue;
                p.games++;
                push(p, "200", "2001", out);
            }
        } else if (code.equals("2002")) {
            ack(c, code);
            if (o != null)
                push(o, "200", "2002", "" + num(arg(f, 1), 6), "" + num(arg(f, 2), 6), "" + num(arg(f, 3), 6),
                        "" + num(arg(f, 4), 6), "" + side);
            if (++r.moves % 10 == 8) {
                String i1 = "" + crateItem(), i2 = "" + crateItem();
                for (Account p : r.member) if (p.room == r) push(p, "200", "2005", i1, i2);
            }
        } else if (code.equals("2003")) {
            ack(c, code);
            if (side == 0) return;
            r.style[side] = "" + num(arg(f, 1), 0);
            if (r.style[1] != null && r.style[2] != null) {
                for (Account p : r.member) if (p.room == r) push(p, "200", "2003", r.style[1], r.style[2]);
                r.style[1] = r.style[2] = null;
            }
        } else if (code.equals("2004")) {
            ack(c, code);
            if (o != null)
                push(o, "200", "2004", "" + num(arg(f, 1), 2), "" + num(arg(f, 2), 0), "" + num(arg(f, 3), 0),
                        "" + num(arg(f, 4), 0), "" + side);
        } else {   // 2008 match chat
            ack(c, code);
            if (o != null) push(o, "200", "2008", cleanText(arg(f, 0)), "" + side);
        }
    }

    /** Crate item with the solo odds: 1 Lucky Star 10%, 2 empty 20%, 3 Morph 30%, 4 Land mine 30%, 5 Hemlock 10%. */
    private int crateItem() {
        int n = random.nextInt(10);
        return n < 1 ? 1 : n < 3 ? 2 : n < 6 ? 3 : n < 9 ? 4 : 5;
    }

    /** Leaves the room; with forfeit, an opponent still in it gets push 2007 (and the win if it started). */
    private void leaveRoom(Account a, boolean forfeit) {
        Room r = a.room;
        if (r == null) return;
        int side = r.sideOf(a);
        a.room = null;
        Account o = r.other(a);
        if (forfeit && o != null) {
            if (r.started) o.wins++;
            push(o, "200", "2007", "" + side);
        }
    }

    private void logout(Account a) {
        leaveRoom(a, true);
        clearPending(a);
        a.inLobby = false;
        a.automatchSince = 0;
        a.conn = null;
    }

    synchronized void disconnected(Conn c) {
        conns.remove(c);
        for (Account a : accounts.values()) if (a.conn == c) logout(a);
    }

    synchronized void sweep() {
        long now = System.currentTimeMillis();
        for (Account a : accounts.values()) {
            if (a.automatchSince > 0 && now - a.automatchSince > AUTOMATCH_WAIT_MS) {
                a.automatchSince = 0;
                if (a.conn != null && a.room == null) error(a.conn, "3001", "No player available");
            }
            if (a.challenger != null && now - a.challengedAt > CHALLENGE_WAIT_MS) clearPending(a);
        }
    }

    // ---------------------------------------------------------------- score server

    void handleHttp(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
        String body = new String(buf.toByteArray(), LATIN1).trim();
        if (body.length() == 0 && ex.getRequestURI().getRawQuery() != null) body = ex.getRequestURI().getRawQuery();
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : body.split("&")) {        // raw key=value pairs: the client does not URL-encode
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String path = ex.getRequestURI().getPath();
        String reply = path.startsWith("/invite") ? invite(p) : score(p);
        log("http " + path + " <- " + body + "  -> " + reply);
        byte[] out = reply.getBytes(LATIN1);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    synchronized String score(Map<String, String> p) {
        if (p.containsKey("uid") && p.containsKey("sc")) {          // 3 upload
            Account a = null;
            for (Account b : accounts.values()) if (b.uid != null && b.uid.equals(get(p, "uid"))) a = b;
            int sc = num(get(p, "sc"), -1);
            if (a == null || sc < 0) return "0";
            a.score = sc;
            a.uploaded = true;
            return "" + rank(sc);
        }
        String phone = get(p, "pn");
        if (p.containsKey("pw")) {                                  // 2 verify
            Account a = accounts.get(phone);
            if (a == null || !a.password.equals(get(p, "pw"))) return "0";
            if (a.uid == null) a.uid = "U" + (nextUid++);
            return "1|" + a.uid;
        }
        if (phone.length() == 0) return "0";                        // 1 register
        Account a = accounts.get(phone);
        if (a == null) {
            a = new Account(phone, "" + (1000 + random.nextInt(9000)));
            accounts.put(phone, a);
        }
        System.out.println("SMS to " + phone + ": your password is " + a.password);
        return "1";
    }

    synchronized String invite(Map<String, String> p) {             // 4 invite
        String line = "Invite from uid " + get(p, "uid") + " (gid " + get(p, "gid") + ") to " + get(p, "fhp")
                + " <" + get(p, "msg") + ">";
        invites.add(line);
        System.out.println(line);
        return "1";
    }
}
