/*
 * Runs the online part end to end: a StandInServer serves the game socket and the score HTTP port,
 * the MIDlet is driven only through key presses, form commands and its own socket, and a scripted
 * Peer plays Bob. System.out is wrapped in start so the server's request log lands in received,
 * which awaitRequest scans from an index taken just before each action. Tests run in name order
 * and share static state: the logged-in MIDlet, Bob's Peer and room, which e, k and m set for the
 * match tests after them. The MIDlet reacts on its own threads, so helpers poll canvas fields
 * through until.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * Issue "online play": the MIDlet is one player, a scripted Peer ("Bob") the other, both against the
 * stand-in server. The MIDlet goes through its own classes only (keys, form commands, its socket);
 * the server side is observed through the Peer's frames and the requests the stand-in logs.
 * Tests run in name order: e..j share one automatched match, k..l one accepted challenge.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    /**
     * MIDP key codes: 53, 49, 50, 56, 52 and 54 are the keys 5, 1, 2, 8, 4 and 6, used as fire,
     * chat, up, down, left and right; the two negative codes are what the canvas takes as the left
     * and right soft keys.
     */
    static final int FIRE = 53, KEY1 = 49, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_L = -6, SOFT_R = -7;
    /**
     * awaitRequest recognises the MIDlet's own requests by PHONE standing right after the request
     * code.
     */
    static final String PHONE = "5550001", PW = "secret", NICK = "Mid";

    static StandInServer server;
    static MainMidlet midlet;
    static GameCanvas game;
    static Peer peer;
    /** Request lines the stand-in received ("game <- …" of its log). */
    static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Room id of the current match, parsed from Bob's 3002 frame in e, k and m; the setup and move
     * requests expected later must carry it.
     */
    static int room;

    /**
     * Each until has its own shorter deadline; this bounds a whole test, including blocking Peer
     * waits.
     */
    @Rule
    public Timeout perTest = Timeout.seconds(90);

    @BeforeClass
    public static void start() throws Exception {
        // Order matters: the server and the output filter exist before the MIDlet starts so its
        // first requests are logged, and Bob is logged in, named and in the lobby before the
        // MIDlet gets there, so a_ finds Bob as the first listed name.
        server = startServer();
        final PrintStream out = System.out;
        // Keeps "game <- " lines without their 8-character prefix, drops "game -> " lines, and
        // passes every other line to the real output.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String s) {
                if (s != null && s.startsWith("game <- ")) {
                    received.add(s.substring(8));
                } else if (s == null || !s.startsWith("game -> ")) {
                    super.println(s);
                }
            }
        });
        server.verbose = true;
        midlet = Harness.start();
        game = midlet.game;
        // The .jad's url3 names port 8089; when another run held it, the stand-in got a free port.
        ResponseFetcher.url = "socket://127.0.0.1:" + server.gamePort();
        // Cleared in memory so the first Online Play shows the Login form instead of logging in
        // with stored values.
        game.player.phoneNumber = "";    // a fresh install: nothing stored
        game.player.password = "";
        peer = new Peer("5550002", "pp", server.gamePort());
        peer.send("101", "");
        peer.await("101|200");
        peer.send("1004", "Bob|");
        peer.await("1004|200");
        peerToLobby(peer, false);
        // 5 on the title screen (state 11) leads to the main menu (12).
        Harness.press(FIRE);
        Harness.waitFor(12);
    }

    static StandInServer startServer() throws Exception {
        // Retries the fixed ports up to 30 times a second apart while they are still bound; port 0
        // then lets the system pick free ports, which is why start reads server.gamePort() instead
        // of 8089.
        for (int i = 0; i < 30; i++) {
            try {
                return StandInServer.start(8089, 8088);
            } catch (java.net.BindException e) {
                Thread.sleep(1000);
            }
        }
        return StandInServer.start(0, 0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    // ---- 1. login ----

    @Test
    public void a_loginCancelWrongPasswordAndNewUser() throws Exception {
        // Three passes through Login: Cancel returns to the main menu; Bob's phone with a wrong
        // password brings Login back with an error; a new phone and password open New user, whose
        // sent nickname leads into the lobby (35), where Bob is listed and Bob's list now shows
        // Mid.
        onlinePlay();
        Object form = waitForm("Login", null);
        command(midlet.cancelCommand);
        Harness.waitFor(12);

        onlinePlay();
        // Passing the form seen before makes waitForm wait for a new Form object, not the one
        // still shown.
        form = waitForm("Login", form);
        login(peer.phone, "bad");
        form = waitForm("Login", form);
        assertEquals("Wrong phone number or password", game.errorMessage);

        login(PHONE, PW);
        waitForm("New user", form);
        assertEquals("", game.playerName);
        midlet.messageField.setString(NICK);
        command(midlet.sendCommand);
        Harness.waitFor(35);
        assertEquals("Bob", game.buddyNames[0]);
        assertTrue(peerList().contains("|" + NICK + "|"));
    }

    // ---- 2. the lobby ----

    @Test
    public void b_lobbyChatFocusMenuAndPostMessage() throws Exception {
        toLobby();
        peer.send("3003", "hello all|");
        until("chat line", 8000, () -> chat().contains("Bob: hello all"));

        // Focus starts on the buddy list; Left moves it to the chat and Right back.
        assertTrue(game.buddyListFocused);
        Harness.press(LEFT);
        assertFalse("focus on the chat", game.buddyListFocused);
        Harness.press(RIGHT);
        assertTrue("focus on the buddy list", game.buddyListFocused);

        Harness.press(SOFT_L);
        assertTrue(game.lobbyMenuOpen);
        assertEquals("Post message|My status|Automatch|Refresh List|Search Player|Buddy List|Add Buddy|Remove Buddy"
                + "|Match Profile|Hall of Fame|Logout", String.join("|", game.lobbyMenuLabels));
        // The lobby menu has 11 entries: Up from 0 wraps to 10 and Down from 10 wraps to 0.
        Harness.press(UP);
        assertEquals(10, game.menuCursor);
        Harness.press(DOWN);
        assertEquals(0, game.menuCursor);
        Harness.press(SOFT_R);
        assertFalse(game.lobbyMenuOpen);

        // Cleared so the await below only matches frames that follow the post; the text with & and
        // % must reach Bob unchanged, prefixed with "Mid: ".
        peer.frames.clear();
        Object form = midlet.form;
        lobbyMenu(0);
        waitForm("Post Message", form, false);
        midlet.messageField.setString("gg & 50%");
        command(midlet.sendCommand);
        assertFalse(game.lobbyMenuOpen);
        peer.await("|3003|Mid: gg & 50%|");
        until("own line back", 8000, () -> chat().contains("Mid: gg & 50%"));
    }

    @Test
    public void c_myStatusAndRefreshList() throws Exception {
        toLobby();
        // My status toggles after each server ack: first canAct turns false and Mid leaves Bob's
        // list, then the second selection restores both.
        assertTrue(game.canAct);
        lobbyMenu(1);
        until("Block after the ack", 8000, () -> !game.canAct && game.buddyState == 0);
        assertFalse("others no longer list a blocked player", peerList().contains("|" + NICK + "|"));
        lobbyMenu(1);
        until("Ready after the ack", 8000, () -> game.canAct && game.buddyState == 0);
        assertTrue(peerList().contains("|" + NICK + "|"));

        peer.send("1006", "1|");           // Bob blocks: the refreshed list is empty
        peer.await("1006|200");
        lobbyMenu(3);
        assertTrue("Searching…", game.searching);
        until("refreshed", 8000, () -> !game.searching);
        assertEquals(0, GameCanvas.buddyCount);
        // With buddyCount 0, Up and 5 must leave the event thread alive; opening the lobby menu
        // afterwards shows keys are still handled.
        Harness.press(UP);                 // alone in the list: Up then 5 must not end the event thread
        Harness.press(FIRE);
        assertFalse("no challenge", game.challengeSent);
        Harness.press(SOFT_L);
        assertTrue("keys still taken: the lobby menu opens", game.lobbyMenuOpen);
        Harness.press(SOFT_R);
        peer.send("1006", "0|");
        peer.await("1006|200");
        lobbyMenu(3);
        until("refreshed", 8000, () -> !game.searching && GameCanvas.buddyCount == 1);
        assertEquals("Bob", game.buddyNames[0]);
    }

    @Test
    public void d_searchPlayerAndBuddyList() throws Exception {
        toLobby();
        // A blocked player drops out of Refresh List but a search for "b" still finds Bob.
        peer.send("1006", "1|");           // blocked: not in lobby lists, but found by a search
        peer.await("1006|200");
        Object form = midlet.form;
        lobbyMenu(4);
        form = waitForm("Search Player", form, false);
        midlet.messageField.setString("b");
        command(midlet.sendCommand);
        until("search result", 8000, () -> !game.searching && GameCanvas.buddyCount == 1 && "Bob".equals(game.buddyNames[0]));
        peer.send("1006", "0|");
        peer.await("1006|200");

        // Carl joins so Refresh List shows two rows; Down highlights the second, and after Carl's
        // 102 the Buddy List entry shows only Mid.
        Peer carl = new Peer("5550003", "cc", server.gamePort());
        peerToLobby(carl, true);
        lobbyMenu(3);
        until("two listed", 8000, () -> !game.searching && GameCanvas.buddyCount == 2);
        Harness.press(DOWN);               // the second row highlighted, then a buddy list of one
        carl.send("102", "");
        carl.await("102|200");
        lobbyMenu(5);
        until("buddy list", 8000, () -> !game.searching && Arrays.equals(new String[] {NICK}, game.buddyNames));

        lobbyMenu(6);
        form = waitForm("Add Buddy", form, false);
        // Add Buddy's field starts with the highlighted name; Remove Buddy's field below starts
        // with Bob, the one listed buddy.
        assertEquals("the highlighted name", NICK, midlet.messageField.getString());
        midlet.messageField.setString("Bob");
        command(midlet.sendCommand);
        until("Bob added", 8000, () -> Arrays.equals(new String[] {"Bob"}, game.buddyNames));

        lobbyMenu(7);
        form = waitForm("Remove Buddy", form, false);
        assertEquals("Bob", midlet.messageField.getString());
        command(midlet.sendCommand);
        until("Bob removed", 8000, () -> Arrays.equals(new String[] {NICK}, game.buddyNames));
    }

    @Test
    public void e_automatchPairsTwoWaitingPlayers() throws Exception {
        toLobby();
        // The log index is taken before the action so only requests caused by it are matched.
        int m = received.size();
        lobbyMenu(2);
        assertTrue(game.challengeSent);
        assertTrue("Searching…", game.searching);
        // Automatch goes out as 3001 with 0|0; once Bob sends the same, the server pairs them and
        // Bob gets a 3002 frame "…|3002|Mid|0|room|", so field 3 after the code is the room, e.g.
        // 17 in "…|3002|Mid|0|17|".
        awaitRequest(m, "3001", "|0|0|");
        peer.send("3001", "0|0|");
        room = Integer.parseInt(field(peer.await("|3002|Mid|0|"), "3002", 3));
        waitState(91, 20000);
        assertEquals(room, game.roomId);
    }

    // ---- 4. the online match (continues e's match) ----

    static int[] peerKinds;

    @Test
    public void f_matchSetupsExchanged() throws Exception {
        assertEquals(91, game.screenState);
        Harness.press(SOFT_R);                     // no shuffling
        // SOFT_R declines shuffling and moves the setup on to placing the king (actionIndex 1).
        assertEquals(1, game.actionIndex);
        StringBuilder own = new StringBuilder();
        // The MIDlet's pieces fill rows 4 and 5, and a cell's kind is its value mod 10; i = 7
        // reads board[5][1].
        for (int i = 0; i < 12; i++) {
            own.append(GameCanvas.board[4 + i / 6][i % 6] % 10).append('|');
        }
        int m = received.size();
        Harness.press(FIRE);                       // the king where the cursor is: (2,5)
        // The setup request lists room, the 12 kinds in that order, then the king's column and
        // row, here 2 and 5.
        awaitRequest(m, "2001", "|" + room + "|" + own + "2|5|");
        // The Peer's piece 0 (its row 4, col 0) gets the kind of the MIDlet's (5,4): they will tie.
        int t = GameCanvas.board[4][5] % 10;
        // Kinds other than piece 0 cycle through the three values so every kind appears four
        // times.
        peerKinds = new int[] {t, (t + 1) % 3, (t + 2) % 3, (t + 1) % 3, (t + 2) % 3, t, (t + 1) % 3, (t + 2) % 3, t,
                (t + 1) % 3, (t + 2) % 3, t};
        StringBuilder setup = new StringBuilder(room + "|");
        for (int k : peerKinds) {
            setup.append(k).append('|');
        }
        peer.send("2001", setup + "5|5|");
        assertEquals("2", field(peer.await("2001|200|"), "2001", 2));
        String start = peer.await("|2001|");
        // Both players get a 2001 frame with the MIDlet's kinds, Bob's kinds, then 2555, the two
        // kings' columns and rows (2,5 and 5,5) run together.
        assertTrue(start, start.contains("|2001|" + own + setup.substring(setup.indexOf("|") + 1) + "2555|"));

        until("match started", 8000, () -> game.actionIndex == 0 && !GameCanvas.gameOver);
        assertEquals(1, GameCanvas.playerSide);
        assertTrue("side 1 moves first", game.myTurn);
        // Bob's piece k shows mirrored at board[1 - k/6][5 - k%6] as 120 plus its kind, e.g. k = 7
        // at board[0][4]; Bob's king at (5,5) mirrors to (0,0).
        for (int k = 0; k < 12; k++) {
            assertEquals("enemy cell " + k, 120 + peerKinds[k], GameCanvas.board[1 - k / 6][5 - k % 6]);
        }
        assertEquals(2, game.kingCol);
        assertEquals(5, game.kingRow);
        assertEquals(0, game.enemyKingCol);
        assertEquals(0, game.enemyKingRow);
    }

    @Test
    public void g_matchMovesBothWaysAndTieRepick() throws Exception {
        // Moves 1 to 3 of the room: the MIDlet steps forward, Bob's piece 0 steps next to it, and
        // the MIDlet attacks it.
        myMove(5, 4, 5, 3);
        peer.await("|2002|5|4|5|3|1|");
        peerMove(0, 4, 0, 3);              // lands on (5,2), next to the MIDlet's piece
        int mine = GameCanvas.board[3][5] % 10;
        assertEquals(peerKinds[0] + 120, GameCanvas.board[2][5]);

        int m = received.size();
        myMove(5, 3, 5, 2);                // attack: same kinds, a tie
        peer.await("|2002|5|3|5|2|1|");
        // Equal kinds tie, so the canvas asks for a new pick, starting from the attacker's own
        // kind.
        until("tie", 8000, () -> game.tieCounter > 0 && game.repickTimer > 0);
        assertEquals("Choose Again!", game.messageLines[0]);
        assertEquals(mine, game.attackType);
        Harness.press(RIGHT);
        int pick = (mine + 1) % 3;
        assertEquals(pick, game.attackType);
        Harness.press(FIRE);
        // The repick goes out as 2003 with the room, the new kind and the attack's from and to
        // cells.
        awaitRequest(m, "2003", "|" + room + "|" + pick + "|5|3|5|2|");
        assertTrue(game.awaitingReply);
        int lives = GameCanvas.enemyLives;
        peer.send("2003", room + "|" + (pick + 1) % 3 + "|0|2|0|2|");   // loses to the MIDlet's pick
        peer.await("|2003|" + pick + "|" + (pick + 1) % 3 + "|");
        // The clash is over once the turn has passed and the attacker's old cell (5,3) is empty;
        // the winner then stands on (5,2) with 10 plus its kind.
        until("clash won", 10000, () -> !game.myTurn && game.moveCooldown == 0 && GameCanvas.board[3][5] == 0);
        assertEquals(lives - 1, GameCanvas.enemyLives);
        assertEquals(10 + pick, GameCanvas.board[2][5]);
    }

    @Test
    public void h_matchCrateAfterEighthMove() throws Exception {
        peerMove(1, 4, 1, 3);              // moves 4..8 of the room
        myMove(0, 4, 0, 3);
        peerMove(2, 4, 2, 3);
        myMove(1, 4, 1, 3);
        peer.frames.clear();
        peerMove(3, 4, 3, 3);
        // After the room's eighth move Bob gets a 2005 frame whose first field is the item; the
        // MIDlet must show the same item as its action type.
        String crate = peer.await("|2005|");
        int item = Integer.parseInt(field(crate, "2005", 1));
        until("crate dropped", 10000, () -> game.crateSpot == 1 && game.barFull);
        assertEquals(item, game.actionType);
    }

    @Test
    public void i_matchChatBothWays() throws Exception {
        Object form = midlet.form;
        // Key 1 in a match opens Post Message; the text reaches Bob as a 2008 frame ending in 1,
        // and the MIDlet's own copy is marked as its own.
        Harness.press(KEY1);
        waitForm("Post Message", form, false);
        assertEquals(13, game.buddyState);
        midlet.messageField.setString("gg wp");
        command(midlet.sendCommand);
        peer.await("|2008|gg wp|1|");
        until("own chat acknowledged", 8000, () -> game.chatFromSelf && game.chatTimer > 0);

        // Bob's 2008 line is shown with chatFromSelf false.
        peer.send("2008", "hi there|");
        until("Bob's chat", 8000, () -> "hi there".equals(game.lastChatMessage) && !game.chatFromSelf);
        assertTrue(game.chatTimer > 0);
    }

    // ---- 5. logout from the in-game menu (ends e's match) ----

    @Test
    public void j_inGameMainMenuLogsOut() throws Exception {
        assertEquals(91, game.screenState);
        until("menu available", 8000, () -> game.barFull);
        Harness.press(SOFT_L);
        // SOFT_L opens the in-game menu (inputMode 1); two Right presses, each waiting for the bar
        // to fill, reach entry 2.
        assertEquals(1, game.inputMode);
        until("menu shown", 5000, () -> GameCanvas.count >= 12 && game.barFull);
        for (int entry = 1; entry <= 2; entry++) {
            Harness.press(RIGHT);
            final int e = entry;
            until("menu entry " + e, 5000, () -> game.barFull && game.shownMenuIndex == e);
        }
        int m = received.size();
        Harness.press(FIRE);                       // "Main Menu"
        // Leaving sends 102 for the MIDlet's phone, and Bob is told through a 2007 frame whose
        // first field is 1.
        awaitRequest(m, "102", "");
        assertEquals("the opponent hears it", "1", field(peer.await("|2007|"), "2007", 1));
        waitState(12, 15000);

        onlinePlay();                      // stored phone and password: straight to the lobby
        waitState(35, 15000);
        // Bob rejoins the lobby list so the challenge tests find him.
        peerToLobby(peer, false);
    }

    // ---- 3. challenges ----

    @Test
    public void k_challengeFromPeerAcceptedBothEnterMatch() throws Exception {
        toLobby();
        // Bob challenges Mid through 3001; the MIDlet opens a panel with Reject highlighted, and
        // Right then 5 accepts, sending 3002 with 0 and Bob's name.
        peer.send("3001", "1|" + NICK + "|");
        until("challenge panel", 8000, () -> game.challengePanelTimer > 0);
        assertEquals("Bob", game.opponentName);
        assertFalse("Reject is highlighted first", game.acceptHighlighted);
        Harness.press(RIGHT);
        assertTrue(game.acceptHighlighted);
        int m = received.size();
        Harness.press(FIRE);
        assertTrue("the game will start", game.challengeAccepted);
        awaitRequest(m, "3002", "|0|Bob|");
        room = Integer.parseInt(field(peer.await("|3002|Mid|0|"), "3002", 3));
        waitState(91, 20000);
        assertEquals(room, game.roomId);
    }

    @Test
    public void l_opponentLeavesMatch() throws Exception {
        assertEquals(91, game.screenState);
        // The MIDlet sends its setup, and Bob logs out (102) instead of sending his; the MIDlet
        // reports that Bob left and returns to the lobby once Bob is back.
        Harness.press(SOFT_R);
        int m = received.size();
        Harness.press(FIRE);
        awaitRequest(m, "2001", "|" + room + "|");
        peer.send("102", "");
        peer.await("102|200");
        until("left message", 10000, () -> "left the game.".equals(game.messageLines[1]));
        assertEquals("Bob has", game.messageLines[0]);
        peer.send("101", "");
        peer.await("101|200");
        peerToLobby(peer, false);
        waitState(35, 20000);
    }

    @Test
    public void m_errorInMatchReturnsToLobby() throws Exception {
        toLobby();
        // Here the MIDlet challenges; Bob accepts with 0, and his ack's second field is the room.
        challengeBob();
        peer.send("3002", "0|" + NICK + "|");
        room = Integer.parseInt(field(peer.await("3002|200|"), "3002", 2));
        until("accept shown", 8000, () -> game.joinResult == 0 && game.replyPanelTimer > 0);
        waitState(91, 20000);                         // the challenger enters too
        assertEquals(room, game.roomId);
        // The same account logs in on another phone: the server drops it from the room, so the
        // MIDlet's setup gets the error "The match is over".
        Peer elsewhere = new Peer(PHONE, PW, server.gamePort());
        elsewhere.send("101", "");
        elsewhere.await("101|200|Mid|");
        peer.await("|2007|");
        peerToLobby(peer, false);
        Harness.press(SOFT_R);
        Harness.press(FIRE);
        until("error shown", 8000, () -> "The match is over".equals(game.errorText));
        waitState(35, 20000);
        elsewhere.socket.close();
    }

    @Test
    public void n_challengeRejected() throws Exception {
        toLobby();
        challengeBob();
        // Bob answers with 1, a rejection: the reply panel shows it, its timer runs below zero,
        // and the lobby stays with no challenge pending.
        peer.send("3002", "1|" + NICK + "|");
        until("answer shown", 8000, () -> game.joinResult == 1 && game.replyPanelTimer > 0);
        assertEquals("Bob", game.opponentName);
        until("answer closes", 10000, () -> game.replyPanelTimer < 0);
        assertEquals(35, game.screenState);
        assertFalse("no challenge pending any more (status Ready again)", game.challengeSent);
    }

    // ---- 2. (cont.) profile and hall of fame, computed from the server's records ----

    @Test
    public void o_matchProfileAndHallOfFame() throws Exception {
        toLobby();
        // The score service answers a login with two leading characters before the uid, then takes
        // a score of 42 for Bob.
        String uid = scorePost("pn=" + peer.phone + "&pw=" + peer.password + "&gid=1").substring(2);
        scorePost("pm=x&uid=" + uid + "&gid=1&vc=&sc=42&f=0");

        // Match Profile and Hall of Fame come from the server's records; empty ranks show "-" and
        // an unranked player gets rank 0; SOFT_R closes each panel.
        lobbyMenu(8);
        until("profile", 8000, () -> game.profilePanelTimer == 5);
        assertEquals(NICK, game.playerName);
        assertEquals("games: only e's match was set up by both", 1, game.games);
        assertEquals("wins", 0, game.profileWins);
        assertEquals("score", 0, game.profileScore);
        Harness.press(SOFT_R);
        assertEquals(0, game.profilePanelTimer);

        lobbyMenu(9);
        until("hall of fame", 8000, () -> game.topScoresPanelTimer == 5);
        assertEquals("Bob", game.topNames[0]);
        assertEquals(42, game.topScores[0]);
        assertEquals("-", game.topNames[4]);
        assertEquals("not ranked", 0, game.rank);
        Harness.press(SOFT_R);
        assertEquals(0, game.topScoresPanelTimer);
    }

    // ---- 5. logout from the lobby menu, closing while online ----

    @Test
    public void p_logoutFromLobbyMenu() throws Exception {
        toLobby();
        int m = received.size();
        // Entry 10, Logout, sends 102; afterwards Bob's list lacks Mid and the MIDlet's chat lines
        // are empty.
        lobbyMenu(10);
        awaitRequest(m, "102", "");
        waitState(12, 15000);
        assertFalse(peerList().contains("|" + NICK + "|"));
        assertEquals("", chat());
    }

    @Test
    public void z_closingWhileOnlineSendsLogout() throws Exception {
        toLobby();
        assertTrue(peerList().contains("|" + NICK + "|"));
        int m = received.size();
        long t0 = System.currentTimeMillis();
        // destroyApp runs on its own thread because it may block while closing; its 102 must reach
        // the server within 1.9 s of the call.
        Thread closer = new Thread(() -> midlet.destroyApp(true));
        closer.start();
        awaitRequest(m, "102", "");
        assertFalse(peerList().contains("|" + NICK + "|"));
        assertTrue("logged out by q=102, before the socket closes (2 s)", System.currentTimeMillis() - t0 < 1900);
        closer.join(10000);
    }

    // ---- helpers ----

    static void onlinePlay() throws Exception {
        Harness.waitFor(12);
        // At most eight Right presses reach Online Play (index 5) from any of the eight entries.
        for (int i = 0; i < 8 && game.menuIndex != 5; i++) {
            Harness.menuKey(RIGHT);
        }
        assertEquals("Online Play", game.menuLabels[game.menuIndex]);
        Harness.menuKey(FIRE);
    }

    static void login(String phone, String pw) throws Exception {
        midlet.userField.setString(phone);
        midlet.passwordField.setString(pw);
        command(midlet.loginCommand);
    }

    /** Brings the MIDlet to the lobby when an earlier test left it elsewhere. */
    static void toLobby() throws Exception {
        // From the main menu it goes through Online Play, which uses the credentials held since
        // a_; states 34 and 31 are left to reach the lobby by themselves, and any other state is
        // switched to 35 directly.
        if (game.screenState == 35 && game.animating) {
            return;
        }
        if (game.screenState == 12) {
            onlinePlay();
        } else if (game.screenState != 34 && game.screenState != 31) {
            game.changeScreen(35);
        }
        waitState(35, 20000);
    }

    static void challengeBob() throws Exception {
        // Refreshes the list when Bob is not the first name, then 5 on row 0 challenges him; Bob's
        // frames are cleared first so the await sees this challenge.
        if (!"Bob".equals(game.buddyNames[0])) {
            lobbyMenu(3);
            until("Bob listed", 8000, () -> !game.searching && "Bob".equals(game.buddyNames[0]));
        }
        assertTrue(game.buddyListFocused);
        assertEquals(0, game.selectedBuddy);
        peer.frames.clear();
        Harness.press(FIRE);
        assertTrue("own challenge pending", game.challengeSent);
        peer.await("|3001|Mid|");
    }

    static void lobbyMenu(int entry) throws Exception {
        // SOFT_L opens the menu on entry 0, and at most eleven Down presses reach the wanted
        // entry.
        assertEquals(35, game.screenState);
        if (!game.lobbyMenuOpen) {
            Harness.press(SOFT_L);                 // opens on the first entry
            assertTrue("menu open", game.lobbyMenuOpen);
            assertEquals(0, game.menuCursor);
        }                                  // (My status, Match Profile, Hall of Fame leave it open)
        for (int i = 0; i < 11 && game.menuCursor != entry; i++) {
            Harness.press(DOWN);
        }
        assertEquals(entry, game.menuCursor);
        Harness.press(FIRE);
    }

    static void peerToLobby(Peer p, boolean login) throws Exception {
        // The 1001 request puts the player into the lobby list; login first sends 101.
        if (login) {
            p.send("101", "");
            p.await("101|200");
        }
        p.send("1001", "10|0|0|");
        p.await("1001|200");
    }

    /** The lobby list as Bob's Refresh gets it. */
    static String peerList() throws Exception {
        // Unlike the 10|0|0 sent on entering the lobby, 10|2|0 returns the list itself in the ack.
        peer.send("1001", "10|2|0|");
        return peer.await("1001|200|");
    }

    /** The MIDlet's move in its own frame, by keys: cursor to the piece, 5, then one step. */
    static void myMove(int col, int row, int toCol, int toRow) throws Exception {
        // Waits until every listed flag allows a move, then reaches the piece with at most six
        // Right and six Down presses.
        until("own turn", 10000, () -> game.myTurn && game.barFull && game.messageTimer == 0 && game.moveCooldown == 0
                && !GameCanvas.highlightLast && GameCanvas.turnTimer > 12);
        for (int i = 0; i < 6 && GameCanvas.cursorCol != col; i++) {
            Harness.press(RIGHT);
        }
        for (int i = 0; i < 6 && GameCanvas.cursorRow != row; i++) {
            Harness.press(DOWN);
        }
        Harness.press(FIRE);
        assertTrue("piece chosen", GameCanvas.highlightLast);
        // The key follows the target: (5,4) to (5,3) has toRow < row, so Up.
        Harness.press(toRow < row ? UP : toRow > row ? DOWN : toCol < col ? LEFT : RIGHT);
        assertFalse("move sent", game.barFull);
    }

    /** Bob's move in Bob's frame; waits until the MIDlet has slid it (mirrored) and has the turn. */
    static void peerMove(int fx, int fy, int tx, int ty) throws Exception {
        until("Bob's turn", 10000, () -> !game.myTurn && game.moveCooldown == 0);
        // Bob's (fx,fy) is board[5 - fy][5 - fx] for the MIDlet, e.g. Bob's (0,4) is board[1][5];
        // the wait ends when that piece stands on the mirrored target and its old cell is empty.
        int piece = GameCanvas.board[5 - fy][5 - fx];
        peer.send("2002", room + "|" + fx + "|" + fy + "|" + tx + "|" + ty + "|");
        until("Bob's move shown", 10000, () -> game.myTurn && game.moveCooldown == 0
                && GameCanvas.board[5 - ty][5 - tx] == piece && GameCanvas.board[5 - fy][5 - fx] == 0);
    }

    /** Field i after the code in a frame: a push "…|code|f1|…" or an ack "code|200|f2|…". */
    static String field(String frame, String code, int i) {
        // Drops an "<HTML><BODY>" wrapper, splits on "|" and counts from the first field equal to
        // code, e.g. "2001|200|2|…" with i = 2 gives "2".
        List<String> f = Arrays.asList(frame.replace("<HTML><BODY>", "").split("\\|"));
        return f.get(f.indexOf(code) + i);
    }

    /** Waits for the MIDlet's request "…|code|PHONE|…" containing part, received after index from. */
    static void awaitRequest(int from, String code, String part) throws Exception {
        until("request " + code + " " + part, 8000, () -> {
            // A synchronized list still needs this lock while iterating, because the output filter
            // appends from other threads.
            synchronized (received) {
                for (int i = from; i < received.size(); i++) {
                    String line = received.get(i);
                    if (line.contains("|" + code + "|" + PHONE + "|") && line.contains(part)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    static String scorePost(String body) throws Exception {
        // The body is sent as ISO-8859-1 and the reply is read one byte per char.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.scorePort() + "/score").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes("ISO-8859-1"));
        }
        StringBuilder b = new StringBuilder();
        try (InputStream in = c.getInputStream()) {
            for (int ch; (ch = in.read()) != -1;) {
                b.append((char) ch);
            }
        }
        return b.toString();
    }

    static String chat() {
        return String.join("", game.chatLines);
    }

    static Object waitForm(String title, Object previous) throws Exception {
        return waitForm(title, previous, true);
    }

    /** Waits for a new form with the title; login-flow forms are shown, then state 34 is set. */
    static Object waitForm(String title, Object previous, boolean loginFlow) throws Exception {
        // A form counts only when it is a different object from previous and has the title.
        until("form " + title, 15000, () -> midlet.form != null && midlet.form != previous && title.equals(midlet.form.getTitle()));
        if (loginFlow) {
            // Login-flow forms are followed by state 34, which Harness.waitFor waits for.
            Harness.waitFor(34);
        }
        return midlet.form;
    }

    static void waitState(int state, long ms) throws Exception {
        // Requires animating as well, as Harness.waitFor does, so keys are taken when this
        // returns.
        until("state " + state, ms, () -> game.screenState == state && game.animating);
    }

    static void command(Command c) throws Exception {
        // Runs the command on the display's event thread, as a real command would be delivered.
        Harness.onUi(() -> midlet.commandAction(c, midlet.form));
    }

    static void until(String what, long ms, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 10 ms; on timeout the failure message includes the state, error text,
        // message lines, the reader-thread count and debug's dump.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(what + " not reached: state " + game.screenState + ", error " + game.errorText + ", lines "
                        + Arrays.toString(game.messageLines) + ", readers " + readers() + debug());
            }
            Thread.sleep(10);
        }
    }

    static String debug() {
        // Dumps ResponseFetcher's fields and the stack of each thread running in
        // ConnectionMonitor.
        StringBuilder b = new StringBuilder("\nslot100 " + Arrays.toString(ResponseFetcher.responseFields) + "\ncache0 "
                + Arrays.toString(ResponseFetcher.recordCache[0]) + " failed " + ResponseFetcher.failed + "\n");
        for (java.util.Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) {
            String st = Arrays.toString(en.getValue());
            if (st.contains("ConnectionMonitor")) b.append(en.getKey().getName()).append(": ").append(st).append("\n");
        }
        return b.toString();
    }

    /** Threads reading the game socket (ConnectionMonitor.run). */
    static int readers() {
        int n = 0;
        // Counts a thread once for each ConnectionMonitor.run frame on its stack.
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : st) {
                if (e.getClassName().equals("ConnectionMonitor") && e.getMethodName().equals("run")) {
                    n++;
                }
            }
        }
        return n;
    }
}
