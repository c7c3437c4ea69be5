/*
 * Walks the main-menu screens of one MIDlet started once for the class: entry order and wrapping,
 * About, Help scrolling, High Score and the sound toggle. Before each test the main menu (state
 * 12) is reached and Right (54) is pressed until entry 0 is highlighted, so select can count
 * entries from 0.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    static MainMidlet midlet;
    static GameCanvas game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        midlet = Harness.start();
        game = midlet.game;
    }

    @Before
    public void toMainMenu() throws Exception {
        Harness.mainMenu();
        while (game.menuIndex != 0) {
            Harness.menuKey(54);
        }
    }

    @Test
    public void splashGivesWayToTitleThenMenuWithSwordBar() {
        assertNull(midlet.splash);
        assertSame(game, midlet.display.getCurrent());
        assertNotNull(GameCanvas.bottomBar);
        assertNotNull(GameCanvas.borderImages[3]);
    }

    @Test
    public void leftAndRightWalkThroughTheEntriesAndWrap() throws Exception {
        // Eight Right presses visit each entry once and wrap back to index 0; Left (52) from 0
        // wraps to the last entry, 7.
        String[] seen = new String[8];
        for (int i = 0; i < seen.length; i++) {
            seen[i] = game.menuLabels[game.menuIndex];
            Harness.menuKey(54);
        }
        assertEquals(0, game.menuIndex);
        assertEquals("Solo Play|High Score|Sound On|About|Help|Online Play|Invite Friend|Exit", String.join("|", seen));
        Harness.menuKey(52);
        assertEquals(7, game.menuIndex);
    }

    @Test
    public void aboutShowsCreditsAndBackReturns() throws Exception {
        select(3);
        Harness.waitFor(42);
        assertEquals("Developed by:", game.textLines[1]);
        game.keyPressed(-7);
        Harness.waitFor(12);
    }

    @Test
    public void helpScrollsWithUpAndDownWithinItsText() throws Exception {
        select(4);
        Harness.waitFor(41);
        assertEquals("5 - Select", game.textLines[game.textLines.length - 1]);
        // Help scrolls textScroll in 12-pixel lines: Up (50) at the top keeps 0, and forty Down
        // (56) presses stop at a negative limit where the 17 visible lines reach the text's end,
        // e.g. a limit of -240 gives 17 + 20 = 37 lines; one Up from there moves back sixteen
        // lines.
        game.keyPressed(50);
        assertEquals("no scrolling above the top", 0, GameCanvas.textScroll);
        for (int i = 0; i < 40; i++) {
            game.keyPressed(56);
        }
        int bottom = GameCanvas.textScroll;
        assertTrue(bottom < 0);
        assertTrue("stops at the end of the text", 17 - bottom / 12 >= game.textLines.length);
        game.keyPressed(50);
        assertEquals(bottom + 192, GameCanvas.textScroll);
        game.keyPressed(-7);
        Harness.waitFor(12);
    }

    @Test
    public void highScoreShowsTheStoredProfile() throws Exception {
        // saveStats writes the record and a fresh PlayerProfile reads it back from the store, so
        // the constructor's arguments do not affect what is checked.
        game.player.saveStats(7, 230, 1, 0, game.player.userId, "5550100");
        PlayerProfile stored = new PlayerProfile("1", "0");
        assertEquals(7, stored.matchesWon);
        assertEquals(230, stored.points);
        assertEquals("5550100", stored.phoneNumber);
        select(1);
        Harness.waitFor(50);
        game.keyPressed(-7);
        Harness.waitFor(12);
    }

    @Test
    public void soundEntrySwitchesLabelAndPlayer() throws Exception {
        // From entry 0, select(2) presses 5 on Sound On: the label turns to Sound Off and audio is
        // off; a second 5 restores both.
        select(2);
        assertEquals("Sound Off", game.menuLabels[2]);
        assertFalse(GameCanvas.soundPlayer.audioAvailable);
        Harness.menuKey(53);
        assertEquals("Sound On", game.menuLabels[2]);
        assertTrue(GameCanvas.soundPlayer.audioAvailable);
    }

    private void select(int entry) throws Exception {
        while (game.menuIndex != entry) {
            Harness.menuKey(54);
        }
        Harness.menuKey(53);
    }
}
