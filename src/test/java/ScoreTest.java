/*
 * Runs the online score features end to end against the local server that StandInServer.start
 * opens, while every byte printed to System.out is also kept in a buffer so the tests can read
 * what the server printed, such as the SMS carrying the password. All four tests share one MIDlet,
 * one GameCanvas and one server, and they depend on each other: registration prints the password
 * that the third test reads back, so NAME_ASCENDING order is required. Each test sets fields on
 * the shared canvas, drives menus through Harness, then polls statusText.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {

    static StandInServer server;
    static MainMidlet midlet;
    static GameCanvas game;
    /**
     * Grows for the whole run and is never cleared, so lookups search everything printed so far
     * with indexOf or lastIndexOf.
     */
    static ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        final PrintStream out = System.out;
        // Each byte goes to both the buffer and the real console; autoflush keeps the console
        // output prompt.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                console.write(b);
                out.write(b);
            }
        }, true));
        server = StandInServer.start(8089, 8088);
        midlet = Harness.start();
        game = midlet.game;
        // Key 53 is the number-5 key of MIDP.
        game.keyPressed(53);
        Harness.waitFor(12);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void a_registerSendsThePasswordBySms() throws Exception {
        loginForm("5550300", "");
        assertEquals("Enter your phone number and password", game.errorText);
        midlet.commandAction(midlet.cancelCommand, midlet.form);
        Harness.waitFor(12);
        upload();
        assertEquals(1, game.requestMode);
        awaitStatus("Successfully send");
        // Only the start of the line is checked here; c_ reads the password itself from this text.
        assertTrue(console.toString().indexOf("SMS to 5550300: your password is ") >= 0);
        Harness.waitFor(50);
    }

    @Test
    public void b_wrongPasswordFailsAuthentication() throws Exception {
        game.player.phoneNumber = "5550300";
        game.player.password = "wrong";
        upload();
        assertEquals(2, game.requestMode);
        awaitStatus("Authentication Failed");
        assertEquals("support@localhost", game.messageText);
        assertEquals("", game.player.password);
        // an address with no space and its '@' past the first row still wraps and paints
        Harness.onUi(() -> {
            game.messageText = "customer.support.department.team@localhost";
            game.repaint();
            game.serviceRepaints();
        });
        Harness.waitFor(50);
    }

    @Test
    public void c_verifiedUploadShowsTheRanking() throws Exception {
        String text = console.toString();
        // "your password is " has 17 characters, so for "SMS to 5550300: your password is 4821"
        // the cut gives "4821", and only its first four characters are kept; lastIndexOf picks the
        // newest SMS. Without a_ having run, lastIndexOf returns -1 and the cut would start at
        // index 16.
        String sms = text.substring(text.lastIndexOf("your password is ") + 17).trim().substring(0, 4);
        game.player.phoneNumber = "5550300";
        game.player.password = sms;
        game.changeScreen(12);
        Harness.waitFor(12);
        game.player.saveStats(4, 50, 1, 0, game.player.userId, game.player.phoneNumber);
        upload();
        awaitStatus("Your Ranking:");
        assertTrue(game.player.userId.startsWith("U"));
        assertEquals("1", game.rankText);
        // A new PlayerProfile built with the same arguments must report the upload.
        assertEquals(1, new PlayerProfile("1", "0").uploaded);
        game.keyPressed(-7);
        Harness.waitFor(50);
    }

    @Test
    public void d_inviteAFriend() throws Exception {
        game.changeScreen(12);
        Harness.waitFor(12);
        game.menuIndex = 6;
        Harness.menuKey(53);
        assertEquals("Invite Friend", midlet.form.getTitle());
        midlet.nameField.setString("5550999");
        midlet.emailField.setString("friend@localhost");
        midlet.commandAction(midlet.inviteCommand, midlet.form);
        awaitStatus("Successfully invite");
        assertTrue(console.toString().indexOf("5550999") >= 0);
        Harness.waitFor(12);
    }

    private void loginForm(String phone, String password) throws Exception {
        game.menuIndex = 5;
        Harness.menuKey(53);
        // Polls up to 100 × 100 ms = 10 s for the Login form to become current; it does not fail
        // by itself, the later steps do.
        for (int i = 0; i < 100 && (midlet.form == null || !"Login".equals(midlet.form.getTitle())); i++) {
            Thread.sleep(100);
        }
        Harness.waitFor(34);
        midlet.userField.setString(phone);
        midlet.passwordField.setString(password);
        midlet.commandAction(midlet.loginCommand, midlet.form);
        // Up to 200 × 100 ms = 20 s for screen 34 or 35; the caller asserts what the reply did.
        for (int i = 0; i < 200 && game.screenState != 34 && game.screenState != 35; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Opens menu entry 1 and confirms it with the left soft key, -6.
     */
    private void upload() throws Exception {
        game.menuIndex = 1;
        Harness.menuKey(53);
        Harness.waitFor(50);
        game.keyPressed(-6);
        Harness.waitFor(33);
    }

    private void awaitStatus(String status) throws Exception {
        // Polls up to 200 × 50 ms = 10 s, then asserts, so a timeout reports the last status seen.
        for (int i = 0; i < 200 && !status.equals(game.statusText); i++) {
            Thread.sleep(50);
        }
        assertEquals(status, game.statusText);
    }
}
