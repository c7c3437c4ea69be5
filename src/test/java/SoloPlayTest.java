/*
 * Plays Solo Play through the canvas's real key handling and its own tick, with the test thread
 * only setting state and polling for results. Each test gets a seeded deal from enterSoloPlay,
 * then helpers take it further: play finishes whatever setup remains and waits for a quiet own
 * turn, board lays out a position, and attack selects a piece and starts its move. Writes to the
 * static board and cursor go through Harness.onUi so the tick never sees half of a change, and
 * until polls for the effect the tick produces. The stored profile carries over between tests, so
 * h1 and h2 compare against values read at their start.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue "Solo Play works from the first move to the stored result": each test enters Solo Play
 * from the main menu and drives the GameCanvas that MainMidlet made. Keys go through the
 * display's event thread (Display.callSerially), like real key events, so they never run in
 * the middle of a paint. Board cells: 110+k own hidden piece of style k, 10+k own revealed,
 * 120+k / 20+k the enemy's; style 0 beats 1, 1 beats 2, 2 beats 0. The test named z… ends
 * the MIDlet, so the methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoloPlayTest {

    /**
     * Standard MIDP number-key codes: 53 is '5', 50 '2', 56 '8', 52 '4', 54 '6'; the two negative
     * codes are used here as the left and right soft keys.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_L = -6, SOFT_R = -7;

    static MainMidlet midlet;
    static GameCanvas game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        midlet = Harness.start();
        game = midlet.game;
    }

    /** Title → main menu → "Solo Play", as a user does; the board is dealt from a fixed seed. */
    @Before
    public void enterSoloPlay() throws Exception {
        Harness.mainMenu();
        while (game.menuIndex != 0) {
            Harness.menuKey(RIGHT);
        }
        assertEquals("Solo Play", game.menuLabels[game.menuIndex]);
        // The seed is set before FIRE opens Solo Play, so every test starts from the same deal.
        game.random = new Random(1);
        Harness.menuKey(FIRE);
        Harness.waitFor(90);
        assertTrue("the skip-tutorial prompt shows first", game.skipPromptShown);
        assertTrue("with \"Yes\" highlighted", game.skipYesSelected);
    }

    // ---- 1. setup ----

    @Test
    public void a1_yesSkipsTutorialThenShuffleSelectKingStartAndYourTurn() throws Exception {
        Harness.press(FIRE);
        assertFalse(game.skipPromptShown);
        assertFalse("no tutorial page", game.tutorialOpen);
        // actionIndex 4 means shuffling is open; each SOFT_L below lowers it by one.
        assertEquals(4, game.actionIndex);
        assertLines("You may shuffle your", "pieces up to 3 times");

        int[][] before = copyBoard();
        boolean changed = false;
        // Three presses with left counting 2, 1, 0, so actionIndex goes 3, 2, 1, the last being
        // king selection.
        for (int left = 2; left >= 0; left--) {
            Harness.press(SOFT_L);
            assertEquals(left + 1, game.actionIndex);
            int[] styles = new int[3];
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 6; c++) {
                    int v = GameCanvas.board[r][c];
                    // Rows 0–1 hold the enemy and must not change, rows 4–5 must be own hidden
                    // pieces (value / 10 == 11, e.g. 112 / 10 = 11 with style 112 % 10 = 2), and
                    // rows 2–3 stay empty.
                    if (r < 2) {
                        assertEquals("enemy rows stay", before[r][c], v);
                    } else if (r > 3) {
                        assertEquals(11, v / 10);
                        styles[v % 10]++;
                        changed |= v != before[r][c];
                    } else {
                        assertEquals(0, v);
                    }
                }
            }
            assertArrayEquals("still four pieces of each style", new int[] {4, 4, 4}, styles);
        }
        // changed spans all three shuffles, so one shuffle that happens to repeat the deal does
        // not fail the test.
        assertTrue("shuffling deals the own rows anew", changed);
        assertLines("Select your king.", "");

        // The cursor starts on row 5, column 2 (where a2 places the king without moving it), so
        // RIGHT then UP reaches column 3, row 4.
        Harness.press(RIGHT);
        Harness.press(UP);
        assertEquals(3, GameCanvas.cursorCol);
        assertEquals(4, GameCanvas.cursorRow);
        int[] banner = {0};
        // The banner is read in the same UI task as the key, before any tick can count it down
        // from 12.
        Harness.onUi(() -> {
            game.keyPressed(FIRE);
            banner[0] = game.startBannerTimer;
        });
        assertEquals("START banner", 12, banner[0]);
        assertEquals(3, game.kingCol);
        assertEquals(4, game.kingRow);
        assertEquals(0, game.actionIndex);
        assertFalse(GameCanvas.gameOver);
        until("YOUR TURN after the START banner", () -> game.startBannerTimer == 0 && "YOUR TURN".equals(game.messageLines[0]));
        assertTrue(game.myTurn);
        assertTrue("the turn timer runs", GameCanvas.turnTimer > 0 && GameCanvas.turnTimer <= 252);
    }

    @Test
    public void a2_noShowsTutorialPagesWithNextAndDoneEndsShuffling() throws Exception {
        // DOWN moves the prompt's highlight from Yes to No.
        Harness.press(DOWN);
        assertFalse("\"No\" highlighted", game.skipYesSelected);
        Harness.press(FIRE);
        assertTrue(game.tutorialOpen);
        assertEquals(1, game.tutorialPage);
        assertEquals("Welcome!! This tutorial", game.textLines[0]);
        Harness.press(FIRE);
        assertEquals(2, game.tutorialPage);
        assertEquals("Before the game starts,", game.textLines[0]);
        Harness.press(FIRE);
        assertFalse("page closed, back to the board", game.tutorialOpen);
        assertEquals(4, game.actionIndex);

        // Done drops actionIndex straight from 4 to 1, skipping the shuffles left, and opens
        // tutorial page 3.
        Harness.press(SOFT_R);
        assertEquals("Done ends shuffling", 1, game.actionIndex);
        assertLines("Select your king.", "");
        assertEquals(3, game.tutorialPage);
        assertTrue(game.tutorialOpen);
        assertEquals("Now, you must select 1", game.textLines[0]);
        Harness.press(FIRE);
        assertFalse(game.tutorialOpen);
        // No cursor key was pressed, so the king goes on the starting square, row 5, column 2.
        Harness.press(FIRE);
        assertEquals(2, game.kingCol);
        assertEquals(5, game.kingRow);
        until("tutorial page 4 after START", () -> game.tutorialPage == 4 && game.tutorialOpen);
        assertEquals("Let's start the game by", game.textLines[0]);
        Harness.press(FIRE);
        until("YOUR TURN", () -> "YOUR TURN".equals(game.messageLines[0]));
    }

    @Test
    public void a3_kingIsPlacedAtRandomWhenTheSetupTimeRunsOut() throws Exception {
        // FIRE takes the highlighted Yes, so no tutorial page opens.
        Harness.press(FIRE);
        // -2 is the column before any king is chosen.
        assertEquals(-2, game.kingCol);
        // Shortens the setup countdown so it runs out well within the 12 s that until allows.
        GameCanvas.countdown = 3;
        until("king placed", () -> game.kingCol != -2);
        assertTrue(game.kingRow == 4 || game.kingRow == 5);
        assertTrue(game.kingCol >= 0 && game.kingCol < 6);
        // % 100 / 10 keeps the tens digit: hidden 112 gives 12 then 1, and revealed 12 also gives
        // 1, so the check holds whether or not the piece shows.
        assertEquals("an own piece wears the cape", 1, GameCanvas.board[game.kingRow][game.kingCol] % 100 / 10);
        assertEquals(0, game.actionIndex);
        until("START then YOUR TURN", () -> game.startBannerTimer == 0 && "YOUR TURN".equals(game.messageLines[0]));
    }

    // ---- 2. moves ----

    @Test
    public void b_pieceMovesOneSquareAndABoxedInPieceCannot() throws Exception {
        play();
        // The piece at (5,0) is in the corner with own pieces at (4,0) and (5,1), so it has no
        // free neighbour; (4,2) has an empty (3,2) above it.
        board(4, 2, 110, 5, 0, 111, 4, 0, 112, 5, 1, 110);
        select(5, 0);
        assertFalse(GameCanvas.highlightLast);
        assertLines("This piece has no", "space to move.");

        attack(4, 2, UP);
        until("the turn passes", () -> !game.myTurn);
        assertEquals(110, GameCanvas.board[3][2]);
        assertEquals(0, GameCanvas.board[4][2]);
        // A plain move advances the turn counter and costs neither side a life.
        assertEquals(2, GameCanvas.turnCounter);
        assertEquals(12, GameCanvas.playerLives);
        assertEquals(12, GameCanvas.enemyLives);
    }

    // ---- 3. clash ----

    @Test
    public void c_clashTheStyleDecidesAndTheLoserSideLosesALife() throws Exception {
        play();
        // Own hidden style 0 against enemy hidden style 1; 0 beats 1, so enemy lives go from 12 to
        // 11 and the winner is revealed as 10 + 0 = 10.
        board(3, 2, 110, 2, 2, 121);
        attack(3, 2, UP);
        until("the turn passes", () -> !game.myTurn);
        assertEquals(0, game.playerHand);
        assertEquals(1, game.enemyHand);
        assertEquals("enemy life lost", 11, GameCanvas.enemyLives);
        assertEquals(12, GameCanvas.playerLives);
        assertEquals("the winner, now revealed, takes the square", 10, GameCanvas.board[2][2]);
        assertEquals(0, GameCanvas.board[3][2]);

        // Neither play nor board resets lives, so the second clash starts from 11 enemy lives.
        until("own turn again", () -> game.myTurn && GameCanvas.turnTimer > 0);
        play();
        // Reversed: own style 1 against enemy style 0; 0 beats 1, so own lives drop to 11 and the
        // enemy piece, revealed as 20, takes the square.
        board(3, 2, 111, 2, 2, 120);
        attack(3, 2, UP);
        until("the turn passes", () -> !game.myTurn);
        assertEquals("own life lost", 11, GameCanvas.playerLives);
        assertEquals(11, GameCanvas.enemyLives);
        assertEquals(20, GameCanvas.board[2][2]);
        assertEquals(0, GameCanvas.board[3][2]);
    }

    // ---- 4. tie ----

    @Test
    public void d_tieAsksToChooseAgainThenBothSidesFightAgain() throws Exception {
        play();
        // Both pieces are style 0, so the first clash ties.
        board(3, 2, 110, 2, 2, 120);
        game.random = fixed(0); // the AI keeps its hand
        attack(3, 2, UP);
        until("Choose Again!", () -> game.tieCounter > 0 && game.clashTimer == 0 && "Choose Again!".equals(game.messageLines[0]));
        assertTrue("re-pick countdown runs", GameCanvas.repickTimer > 0 && GameCanvas.repickTimer <= 150);
        // The re-pick starts at style 0; two RIGHT presses make it 2.
        assertEquals(0, game.attackType);
        assertEquals("the AI has picked", 0, game.enemyPick);
        assertEquals(2, game.pickCol);
        assertEquals(3, game.pickRow);
        assertTrue(game.myTurn);
        Harness.press(RIGHT);
        Harness.press(RIGHT);
        assertEquals(2, game.attackType);
        // Own 2 against the AI's 0: 2 beats 0, so enemy lives drop to 11 and the attacker,
        // revealed as 10 + 2 = 12, takes (2,2).
        Harness.press(FIRE);
        assertEquals(0, game.tieCounter);
        assertEquals(0, GameCanvas.repickTimer);
        until("the turn passes", () -> !game.myTurn);
        assertEquals(2, game.playerHand);
        assertEquals(0, game.enemyHand);
        assertEquals(-1, game.enemyPick);
        assertEquals(11, GameCanvas.enemyLives);
        assertEquals(12, GameCanvas.playerLives);
        assertEquals(12, GameCanvas.board[2][2]);
        assertEquals(0, GameCanvas.board[3][2]);
    }

    // ---- 5. time out, enemy turn ----

    @Test
    public void e_timeIsUpPassesTheTurnAndTheAiAttacksWithAWinningPiece() throws Exception {
        play();
        // The enemy piece at (2,2) is already revealed (22, style 2) and stands next to own style
        // 0, which it beats.
        board(3, 2, 110, 2, 2, 22);
        // A small value so the tick runs the turn out quickly.
        GameCanvas.turnTimer = 20;
        until("Time is up!", () -> "Time is up!".equals(game.messageLines[0]));
        until("the turn passes", () -> !game.myTurn);
        assertEquals(2, GameCanvas.turnCounter);
        until("the AI moved and it is the own turn again", () -> game.myTurn);
        assertEquals(0, game.playerHand);
        assertEquals(2, game.enemyHand);
        assertEquals(11, GameCanvas.playerLives);
        // The AI attacked downward, won 2 against 0, took (3,2) and cost one own life.
        assertEquals(22, GameCanvas.board[3][2]);
        assertEquals(0, GameCanvas.board[2][2]);
    }

    // ---- 6. crate items ----

    @Test
    public void f1_luckyStarMakesAJokerThatWinsItsNextClash() throws Exception {
        play();
        // 110 is style 0 and 122 style 2; since 2 beats 0, this clash would be lost without the
        // joker.
        board(3, 2, 110, 2, 2, 122);
        crate(0, "Lucky Star", "Select your lucky piece");
        cursor(3, 2);
        // FIRE on the own piece under the cursor makes it the joker and closes the crate.
        Harness.press(FIRE);
        assertEquals(2, game.jokerCol);
        assertEquals(3, game.jokerRow);
        assertEquals(-1, game.crateSpot);
        assertLines("Your Turn", "");
        attack(3, 2, UP);
        until("the turn passes", () -> !game.myTurn);
        assertEquals("joker beats a style that beats its own", 11, GameCanvas.enemyLives);
        assertEquals(12, GameCanvas.playerLives);
        assertEquals(11, GameCanvas.board[2][2]);
        assertEquals("the joker is used up", -1, game.jokerCol);
    }

    @Test
    public void f2_emptyCrateHoldsNothingAndTheTurnGoesOn() throws Exception {
        play();
        board(3, 2, 110);
        int[][] before = copyBoard();
        // Roll 1 gives the empty crate; the FIRE below only dismisses its message.
        crate(1, "Empty Crate", "You find nothing inside");
        Harness.press(FIRE);
        assertEquals(-1, game.crateSpot);
        assertLines("Your Turn", "");
        // Deep comparison with the copy: the crate changed no cell.
        assertTrue(Arrays.deepEquals(before, copyBoard()));
        select(3, 2);
        assertTrue("a piece can be chosen", GameCanvas.highlightLast);
        Harness.press(FIRE);
        assertFalse("5 on the piece itself lets go of it", GameCanvas.highlightLast);
    }

    @Test
    public void f3_morphPotionChangesTheStyleOfOneOwnPiece() throws Exception {
        play();
        board(3, 2, 110);
        crate(2, "Morph Potion: Change the", "style of one of your pieces");
        cursor(3, 2);
        // This FIRE only lifts the piece; the style is chosen once animPhase reaches 11.
        Harness.press(FIRE);
        assertEquals(0, game.attackType);
        until("the piece is lifted", () -> game.animPhase == 11);
        Harness.press(RIGHT);
        assertEquals(1, game.attackType);
        Harness.press(FIRE);
        until("the piece is put back", () -> game.animPhase == 0);
        // RIGHT chose style 1, so hidden 110 becomes 111.
        assertEquals(111, GameCanvas.board[3][2]);
        assertEquals(-1, game.crateSpot);
        assertLines("Your Turn", "");
    }

    @Test
    public void f4_landMineExplodesUnderTheEnemyPieceThatStepsOnIt() throws Exception {
        play();
        // The own piece at (5,0) is far from the trap square; the enemy style 1 piece at (1,0) is
        // directly above where the mine goes.
        board(5, 0, 110, 1, 0, 121);
        crate(3, "Land mine:", "Place a trap on the board");
        cursor(2, 0);
        Harness.press(FIRE);
        assertEquals(0, game.trapCol);
        assertEquals(2, game.trapRow);
        assertEquals(-1, game.crateSpot);
        // (4,0) is empty, so moving up is a plain move with no clash.
        attack(5, 0, UP); // a plain move hands the turn to the AI, which steps down onto the trap
        // trapCol returns to -1 once the mine goes off, and myTurn means the AI move is complete.
        until("the AI stepped on the trap", () -> game.myTurn && game.trapCol == -1);
        // The mine costs the enemy a life with no clash, while own lives stay at 12.
        assertEquals(11, GameCanvas.enemyLives);
        until("the piece is blown away", () -> GameCanvas.board[2][0] == 0 && game.fxKind == 0);
        assertEquals(0, GameCanvas.board[1][0]);
        assertEquals(12, GameCanvas.playerLives);
    }

    @Test
    public void f5_hemlockSacrificesAnOwnPieceButNotTheKing() throws Exception {
        play();
        board(3, 2, 110);
        crate(9, "Hemlock", "Sacrifice a piece!");
        cursor(5, 5);
        // The cursor is on the own king at (5,5): it is refused, the crate stays open and no life
        // is taken.
        Harness.press(FIRE);
        assertEquals("the king cannot be sacrificed", 1, game.crateSpot);
        assertEquals(12, GameCanvas.playerLives);
        cursor(3, 2);
        Harness.press(FIRE);
        assertEquals(-1, game.crateSpot);
        // A sacrifice costs one own life, 12 to 11.
        assertEquals(11, GameCanvas.playerLives);
        until("the piece is gone", () -> GameCanvas.board[3][2] == 0);
        assertEquals(112, GameCanvas.board[5][5]);
    }

    // ---- 7. pause and in-game menu ----

    @Test
    public void g1_hideNotifyPausesAndTheGameResumes() throws Exception {
        // Only the prompt is passed, so hideNotify arrives during setup.
        Harness.press(FIRE);
        Harness.onUi(game::hideNotify);
        assertTrue(game.paused);
        assertEquals(2, game.inputMode);
        Harness.onUi(game::showNotify);
        assertFalse("during the setup it resumes at once", game.paused);
        assertEquals(0, game.inputMode);

        // Done then FIRE place the king so play can wait for a real turn.
        Harness.press(SOFT_R);
        Harness.press(FIRE);
        play();
        Harness.onUi(game::hideNotify);
        assertTrue(game.paused);
        assertEquals("Pause", 2, game.inputMode);
        // Read after pausing; 400 ms of sleep would let a running timer drop below it.
        int left = GameCanvas.turnTimer;
        Thread.sleep(400);
        assertEquals("the turn timer stands still", left, GameCanvas.turnTimer);
        Harness.onUi(game::showNotify);
        // Unlike during setup, showNotify leaves the Pause screen up and SOFT_L is needed to
        // resume.
        assertEquals("in play the Pause screen stays until Resume", 2, game.inputMode);
        Harness.press(SOFT_L);
        assertEquals(0, game.inputMode);
        until("resumed", () -> !game.paused);
        until("the turn timer runs again", () -> GameCanvas.turnTimer < left);
    }

    @Test
    public void g2_inGameMenuResumeSoundAndMainMenu() throws Exception {
        play();
        openMenu();
        assertEquals(0, game.shownMenuIndex);
        menuStep(RIGHT, 1);
        // The current state is recorded so the test works whether audio starts on or off.
        boolean sound = GameCanvas.soundPlayer.audioAvailable;
        Harness.press(FIRE);
        assertEquals(!sound, GameCanvas.soundPlayer.audioAvailable);
        assertEquals(sound ? "Sound Off" : "Sound On", game.menuLabels[2]);
        // A second FIRE on the same entry toggles back, leaving sound as it was for later tests.
        Harness.press(FIRE);
        assertEquals(sound, GameCanvas.soundPlayer.audioAvailable);
        menuStep(LEFT, 0);
        Harness.press(FIRE);
        assertEquals("Resume", 0, game.inputMode);
        until("resumed", () -> !game.paused);

        openMenu();
        menuStep(RIGHT, 1);
        // Entry 2 leaves the game; the test then waits on screen 12 so the next test starts from
        // there.
        menuStep(RIGHT, 2);
        Harness.press(FIRE);
        Harness.waitFor(12);
    }

    // ---- 8. end of game ----

    @Test
    public void h1_enemyWithoutLivesLosesAndTheWinIsStored() throws Exception {
        play();
        int won = game.player.matchesWon, points = game.player.points;
        board(3, 2, 110, 2, 2, 121);
        // One life left, so one won clash ends the game.
        GameCanvas.enemyLives = 1;
        attack(3, 2, UP);
        until("game over", () -> GameCanvas.gameOver);
        assertEquals(0, GameCanvas.enemyLives);
        assertEquals(12, GameCanvas.playerLives);
        game.animStep = Math.min(game.animStep, 12); // the result shows 100 ticks; a shorter wait will do
        Harness.waitFor(50);
        // A new PlayerProfile with the same arguments is compared, not only the live player
        // object.
        PlayerProfile stored = new PlayerProfile("1", "0");
        assertEquals(won + 1, stored.matchesWon);
        // Worked: points grow by 12 because the own side kept all 12 lives.
        assertEquals("remaining lives are added", points + 12, stored.points);
        assertEquals(won + 1, game.player.matchesWon);
        game.keyPressed(SOFT_R);
        Harness.waitFor(12);
    }

    @Test
    public void h2_fallenKingLosesAndEndShowsHighScore() throws Exception {
        play();
        int won = game.player.matchesWon, points = game.player.points;
        board(3, 2, 110, 2, 2, 122);
        // Clears (5,5) and sets the king coordinates to the attacker at (3,2) in one UI task, so
        // the king itself attacks.
        Harness.onUi(() -> {
            GameCanvas.board[5][5] = 0;
            game.kingRow = 3;
            game.kingCol = 2;
        });
        // Own style 0 attacks enemy style 2, which beats it, so the king falls and own lives go to
        // 0.
        attack(3, 2, UP);
        until("game over", () -> GameCanvas.gameOver);
        assertEquals("the king fell", 0, GameCanvas.playerLives);
        assertEquals(12, GameCanvas.enemyLives);
        Harness.press(SOFT_R); // "End"
        Harness.waitFor(50);
        PlayerProfile stored = new PlayerProfile("1", "0");
        // A loss adds neither a win nor points.
        assertEquals(won, stored.matchesWon);
        assertEquals(points, stored.points);
        game.keyPressed(SOFT_R);
        Harness.waitFor(12);
    }

    @Test
    public void z_inGameMenuExitEndsTheMidlet() throws Exception {
        play();
        openMenu();
        // LEFT from the first entry lands on entry 3, Exit.
        menuStep(LEFT, 3);
        Harness.press(FIRE);
        Harness.waitFor(20);
        // Up to 200 × 50 ms = 10 s for MIDletBridge to stop reporting this MIDlet as current.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // ---- helpers ----

    /** Skips what is left of the setup, waits for a free own turn and gives it a long timer. */
    private void play() throws Exception {
        // Each step finishes one setup stage if it is still open: the prompt, then shuffling
        // (actionIndex above 1, ended by Done), then king selection (1, placed by FIRE). From a
        // fresh entry that is FIRE, SOFT_R, FIRE, leaving the king on row 5, column 2.
        if (game.skipPromptShown) {
            Harness.press(FIRE);
        }
        if (game.actionIndex > 1) {
            Harness.press(SOFT_R);
        }
        if (game.actionIndex == 1) {
            Harness.press(FIRE);
        }
        // Waits until no banner, message, move or game end is pending, so the next key is handled
        // as a normal own-turn input.
        until("own turn", () -> game.actionIndex == 0 && !GameCanvas.gameOver && game.myTurn && game.startBannerTimer == 0
                && GameCanvas.turnTimer > 0 && game.messageTimer == 0 && game.barFull && game.moveCooldown == 0);
        // A long timer so the turn cannot run out while a test sets up its position; e_ and g1 set
        // their own value after this.
        GameCanvas.turnTimer = 5000;
    }

    /** Empties the board, puts the own king (112) at (5,5), the enemy king (121) at (0,5), then {row, col, value}… */
    private void board(int... rcv) throws Exception {
        // One UI task, so no tick sees a half-filled board; the king coordinates are reset with
        // the cells because the fill wiped the placed king. A triple aimed at (5,5) or (0,5) would
        // overwrite a king cell while its coordinates stay.
        Harness.onUi(() -> {
            for (int[] row : GameCanvas.board) {
                Arrays.fill(row, 0);
            }
            GameCanvas.board[5][5] = 112;
            game.kingRow = 5;
            game.kingCol = 5;
            GameCanvas.board[0][5] = 121;
            game.enemyKingRow = 0;
            game.enemyKingCol = 5;
            for (int i = 0; i < rcv.length; i += 3) {
                GameCanvas.board[rcv[i]][rcv[i + 1]] = rcv[i + 2];
            }
        });
    }

    /** Lets the tick drop a crate on a fifth turn, its item chosen by a random roll. */
    private void crate(int roll, String line0, String line1) throws Exception {
        // The roll is set before the turn counter, so the tick that drops the crate already draws
        // the fixed value.
        game.random = fixed(roll);
        GameCanvas.turnCounter = 5;
        // crateSpot 1 with barFull and the expected first line mean the crate's message is fully
        // shown.
        until("crate " + line0, () -> game.crateSpot == 1 && game.barFull && line0.equals(game.messageLines[0]));
        assertEquals(line1, game.messageLines[1]);
    }

    private void cursor(int row, int col) throws Exception {
        // Both fields are static and read by painting and key handling, so they are set together
        // on the UI thread.
        Harness.onUi(() -> {
            GameCanvas.cursorRow = row;
            GameCanvas.cursorCol = col;
        });
    }

    private void select(int row, int col) throws Exception {
        cursor(row, col);
        Harness.press(FIRE);
    }

    private void attack(int row, int col, int dirKey) throws Exception {
        select(row, col);
        assertTrue("piece chosen", GameCanvas.highlightLast);
        boolean[] started = {false};
        // moveCooldown and barFull are checked in the same UI task as the key, before the tick
        // changes them.
        Harness.onUi(() -> {
            game.keyPressed(dirKey);
            started[0] = game.moveCooldown == 4 && !game.barFull;
        });
        assertTrue("move started", started[0]);
    }

    private void openMenu() throws Exception {
        Harness.press(SOFT_L);
        assertEquals(1, game.inputMode);
        // No menu key is sent until count reaches 12 and barFull is set.
        until("menu shown", () -> GameCanvas.count >= 12 && game.barFull);
    }

    private void menuStep(int key, int entry) throws Exception {
        Harness.press(key);
        // Waits for the highlight to reach the entry so the next FIRE acts on it.
        until("menu entry " + entry, () -> game.barFull && game.shownMenuIndex == entry);
    }

    private void assertLines(String line0, String line1) {
        assertEquals(line0, game.messageLines[0]);
        assertEquals(line1, game.messageLines[1]);
    }

    private static int[][] copyBoard() {
        int[][] copy = new int[6][];
        for (int r = 0; r < 6; r++) {
            // Each row is cloned, so later writes to GameCanvas.board do not show in the copy; six
            // rows are assumed.
            copy[r] = GameCanvas.board[r].clone();
        }
        return copy;
    }

    /** A Random whose nextInt() always gives v. */
    private static Random fixed(final int v) {
        // Only the no-argument nextInt is fixed; nextInt(bound), nextBoolean and the other methods
        // still draw from an unseeded generator.
        return new Random() {
            @Override
            public int nextInt() {
                return v;
            }
        };
    }

    private static void until(String what, BooleanSupplier condition) throws Exception {
        // A 12 s deadline polled every 5 ms; on timeout the failure message dumps the screen,
        // setup stage, turn, lines, lives, timer, crate and board.
        long end = System.currentTimeMillis() + 12000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(what + " not reached: state " + game.screenState + ", setup " + game.actionIndex + ", myTurn "
                        + game.myTurn + ", lines " + Arrays.toString(game.messageLines) + ", lives " + GameCanvas.playerLives
                        + "/" + GameCanvas.enemyLives + ", timer " + GameCanvas.turnTimer + ", crate " + game.crateSpot
                        + ", board " + Arrays.deepToString(GameCanvas.board));
            }
            Thread.sleep(5);
        }
    }
}
