/*
 * Runs a 6x6 board duel, its menus, text screens and an online lobby on one full-screen canvas
 * that draws everything into a shared 240x320 back buffer. A Timer task fires every 83 ms: it
 * advances timers, the computer opponent and the online polling according to screenState, then
 * asks for a repaint. paint then calls the drawer for the current state, and some drawers also
 * move game state. Screen changes run in this order: changeScreen, a FrameRenderer transition,
 * runAction on a new thread and finally setState, and keys wait until animating is true again.
 * Online requests go out through connection and handleServerMessage reads the replies back, while
 * run() makes the HTTP posts for score upload, verification and invites.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.TimerTask;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Implements Runnable only for run(), which setState(33) starts on workerThread. The 83 ms tick
 * runs on a Timer thread, and paint and the key handlers run on the display's event thread, so all
 * three read and write the same fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public MainMidlet midlet;
    public Timer timer;
    /**
     * Assigned only by initSound, which setState(11) calls. The menu, the pause menu and resetGame
     * use it to stop, start and toggle track 0.
     */
    public static SoundPlayer soundPlayer;
    public byte subState;
    public byte menuState;
    public byte dialogState;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int tileWidth;
    public static int tileHeight;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static int boardHeight;
    /**
     * Each cell is 0 when empty, otherwise side*10 + hand, plus 100 while the piece is still
     * covered. The side is value % 100 / 10 (1 for the player, 2 for the opponent) and the hand is
     * value % 10, in 0..2. For example 121 is a covered opponent piece with hand 1, and 12 is the
     * player's revealed piece with hand 2. A clash removes the 100.
     */
    public static int[][] board;
    /**
     * resetGame copies rows 0 and 1 of board into it. Both arrays are created once and reused by
     * every later game.
     */
    public static int[][] boardOverlay;
    /**
     * cursorCol and cursorRow give the highlighted square and, during a move, the mover's square.
     * targetCol and targetRow give the destination, and -1 in them means no move is set up.
     */
    public static int cursorCol = 0;
    public static int targetRow = -1;
    public static int targetCol = -1;
    public static Graphics offscreenGraphics;
    public static Image offscreenImage;
    public static Image logoImage;
    public static Image sideRightImage;
    public static Image fightBgImage;
    public static Image handImage;
    public static Image pointerImage;
    public static Image battleBgImage;
    public static Image frameImage;
    public static Image titleImage;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean backlightOn;
    public String[] menuLabels;
    public String[] topNames;
    /**
     * True while the local player may act. Every turn change flips it, and when it becomes false
     * turnCounter is incremented, so turnCounter counts rounds.
     */
    public boolean myTurn;
    /**
     * Results of the current move's clash or trap. playerScored costs the opponent a life in
     * drawFrame and enemyScored costs the player one. Both are cleared at every turn change.
     */
    public boolean playerScored;
    public boolean enemyScored = false;
    public boolean opponentReady;
    public boolean challengePanelReady;
    public int selection;
    public int pictureIndex = 0;
    public int cameraY;
    public int hitCount;
    public int missCount;
    public int ammo;
    public int health;
    public int maxHealth;
    /**
     * Frames left in a piece's slide. 4 starts it, drawFrame lowers it once per paint and finishes
     * the move at 0. A tie pins it at 1, and online play holds it at 2 while the opponent's hand
     * is awaited.
     */
    public int moveCooldown;
    /**
     * Delay before the computer acts. Each turn change sets it to 8, the tick lowers it while it
     * is above 1, the opponent acts on the tick it equals 1, and performAction then sets it to 0.
     */
    public int enemyCooldown;
    /**
     * Side digit of the player's pieces (1); enemyStyle holds the opponent's (2). resetGame fixes
     * both to match the 110 and 120 bases used by fillRows.
     */
    public int myPieceType;
    public int drawX;
    public int drawY;
    /**
     * Square of the player's king. -2 in both kingRow and kingCol means no king is chosen yet,
     * which the setup countdown checks before it picks one at random.
     */
    public int kingRow;
    /**
     * Square of the player piece whose hand is being chosen again, after a tie or a Morph Potion.
     * The chosen hand is written there as attackType + 10 or attackType + 110.
     */
    public int pickRow;
    public int pickCol;
    public int rowCount;
    /**
     * The opponent's hand for the pending clash, from performAction(4) or a 2003 message. -1 means
     * none. The clash in drawFrame uses it once and then resets it.
     */
    public int enemyPick;
    /**
     * Hand being picked by the player, 0..2, cycled with left and right. After a tie it starts at
     * the tied hand.
     */
    public int attackType;
    public int btCountdown;
    public int hwCountdown;
    /**
     * State of the bonus crate: 0 means none yet this round, 265 and lower means falling, 1 means
     * landed and waiting to be used, and -1 means used or discarded. The tick resets it to 0 on
     * rounds where turnCounter % 5 is 4.
     */
    public int crateSpot;
    public int listTop;
    public int listSize;
    public int selectedIndex;
    public int pageIndex;
    public int pageCount;
    public int textX;
    public int textY;
    public int lineHeight;
    public int fontHeight;
    /**
     * Frames left for the large Your Turn banner in drawTurnInfo. Play input waits until it is 0.
     */
    public int messageTimer;
    public int blinkTimer;
    public int keyCode;
    public int lastKey;
    public int repeatCount;
    /**
     * Width of each fighter frame, four per hand, indexed hand*4 + frame. pieceOffsets gives where
     * that frame starts on the hand's sprite sheet. resetGame fills both arrays.
     */
    public int[] pieceWidths;
    public int[] pieceOffsets;
    public int playerScore;
    public int opponentScore;
    /**
     * Assigned only in setState(11), seeded from the clock. fillRows, performAction, the crate
     * draw, the hidden-hand swap and the choice of side picture all draw from it.
     */
    public Random random;
    /**
     * Either a SocketClient, loaded by name when the platform has SocketConnection, or a plain
     * ResponseFetcher. Every online request goes through submitRequest or startRequest on it.
     */
    public ResponseFetcher connection;
    /**
     * Ten empty slots, so the lobby list can index up to 10 names. The 1001 reply refills all ten,
     * while the 1002 reply replaces the array with one of exact length.
     */
    public String[] buddyNames = {"", "", "", "", "", "", "", "", "", ""};
    public String[] buddyStatus = {"", "", "", "", "", "", "", "", "", ""};
    public int profileIndex;
    public boolean loggedIn = false;
    /**
     * Chooses what keys drive in the game screens: 0 normal play and setup, 1 the pause menu, 2
     * the pause screen set by hideNotify.
     */
    public byte inputMode = 0;
    public boolean connecting = false;
    public boolean challengePending;
    public boolean gameOverShown;
    public boolean waitingReply;
    /**
     * Last error text from the server or the client. The new user form also shows it when hasError
     * is set.
     */
    public String errorMessage = "";
    /**
     * Nickname from the 101 login reply or the 1007 profile reply. runAction(34) checks it to
     * choose between the new user form and the lobby.
     */
    public String playerName;
    public String password;
    /**
     * Name of the other player, from the 3001 and 3002 lobby messages. It is shown in panels,
     * banners and turn messages, and it is sent back with the challenge answer.
     */
    public String opponentName;
    public String serverMessage;
    public static int wins = 0;
    public static int losses = 0;
    public static int draws = 0;
    public int logoutCount = 0;
    public int profilePanelTimer = 0;
    public int buddyScroll = 0;
    public int enemyTrapRow = -1;
    public int enemyTrapCol = -1;
    public int hintTimer = 0;
    public int selectedRow = -1;
    public int selectedCol = -1;
    public int lastMoveRow = -1;
    public int lastMoveCol = -1;
    public int profileScore = 0;
    public int profileWins = 0;
    public int threatRow = -1;
    public int threatCol = -1;
    public int moveCount = 0;
    public String[] playerList;
    public int[] playerIds;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int menuScroll = 0;
    // Entries of the online lobby menu
    public String[] lobbyMenuLabels = {"Post message", "My status", "Automatch", "Refresh List", "Search Player", "Buddy List",
            "Add Buddy", "Remove Buddy", "Match Profile", "Hall of Fame", "Logout"};
    public boolean showIntro = true;
    /**
     * Which button of the incoming-challenge panel is selected. false means Reject, and selecting
     * sends 0 (accept) only when it is true.
     */
    public boolean acceptHighlighted = false;
    public boolean drawPending = false;
    public boolean resignPending = false;
    public boolean chatOpen = false;
    public byte lobbyState = 0;
    public byte dialogType = 0;
    public byte confirmState = 0;
    public byte keyState = 0;
    public int hallScroll = 0;
    public int hallCount = 0;
    public int hallSelection = -1;
    public int buddyCursor = 0;
    public int buddySelection = -1;
    public boolean searchActive = false;
    public boolean inputActive = false;
    public StringBuffer inputBuffer = new StringBuffer();
    public byte charMode = 0;
    public int pendingKey = -1;
    public int pendingCharIndex = -1;
    public Thread thread;
    public String searchQuery = "";
    public String postText = "";
    public String buddyInput = "";
    public boolean editing;
    public int editPos;
    public int difficulty = 1;
  /**
   * Selected pause-menu row, 0..3 (Resume, Sound, Main Menu, Exit). shownMenuIndex follows it only
   * once the cursor has slid back to 0.
   */
  public byte pauseMenuIndex;
  /**
   * Stored profile of the local player: the credentials sent with every request, the saved stats
   * and the tutorial flag. setState(11) creates it.
   */
  public PlayerProfile player;
  /**
   * The two status lines drawn under the board. resetGame makes a new array for each game, so a
   * null entry means there is nothing to draw.
   */
  public String[] messageLines;
  /**
   * True both before play starts and after it ends. drawFrame then shows the setup or result
   * board, and the tick runs the setup countdown and the end delay instead of turns.
   */
  public static boolean gameOver;
  /**
   * Current screen: 90 solo game, 91 online game, 35 lobby, 11 title, 12 main menu, 41, 42 and 60
   * text screens, 50 high score, 33 upload status, 34 login, 31 loading, 30 while runAction works,
   * 20 exit.
   */
  public int screenState;
  /**
   * True when the current move lands on a square held by the other side, or when a repick is
   * committed. drawFrame then runs a clash when moveCooldown reaches 1.
   */
  public static boolean captured;
  /**
   * Direction of the pause transition in drawFrame: true fades into the pause screen, false fades
   * back out.
   */
  public boolean fadeIn;
  public boolean hemlockDone = false;
  /**
   * Nonzero while a tie waits for new hands. The clash sets it to 5, drawFrame counts it down to
   * 1, and it returns to 0 only when a hand is committed.
   */
  public int tieCounter;
  /**
   * True while a tutorial page covers the board. It freezes the slide and the clash and stops the
   * message lines from being drawn.
   */
  public boolean tutorialOpen = false;
  public boolean skipPromptShown;
  /**
   * Horizontal offset of the menu cursor image, 0..150. Both menus slide it out and back to change
   * the label shown.
   */
  public int fadeLevel = 0;
  /**
   * Pieces the player has left, starting at 12. 0 ends the game, and losing the king sets it to 0
   * at once. The solo win credit adds what remains.
   */
  public static int playerLives;
  /**
   * Ticks left in the player's turn: 252 at the start, about 21 s at 83 ms a tick, and 0 between
   * turns.
   */
  public static int turnTimer;
  /**
   * Item in the current crate: 1 Lucky Star, 2 empty, 3 Morph Potion, 4 Land mine, 5 Hemlock, as
   * the tick's messages name them.
   */
  public int actionType;
  public int blockInput;
  public int kingCol;
  /**
   * The opponent king's square. performAction(3) places it in solo play and the 2001 message sets
   * it online; it follows the king when the king wins a move.
   */
  public int enemyKingCol;
  public int enemyKingRow;
  /**
   * Square of the running board effect (a trap blast or a sacrifice), drawn from effectsOutImage.
   * -1 when no effect is running.
   */
  public int fxCol;
  public int fxRow;
  /**
   * Countdown to the next effect step. The tick advances fxKind when it reaches 1.
   */
  public int blinkPhase;
  /**
   * Morph Potion animation: 20 starts it, 11 waits for a hand, 8 down to 0 returns the piece, and
   * 0 means idle.
   */
  public int animPhase;
  /**
   * Effect step. 2 starts a trap blast and 3 a sacrifice, 4 clears the square, and any value above
   * 10 ends the effect. It also picks the 40-px frame that is drawn.
   */
  public int fxKind;
  /**
   * Ticks left to choose a new hand after a tie. 150 gives about 12.5 s, and reaching 0 commits
   * attackType automatically.
   */
  public static int repickTimer;
  public byte menuIndex;
  /**
   * 0 centres the status lines at x 120; 1 draws them left-aligned at x 45.
   */
  public int messageAlign;
  public byte shownMenuIndex;
  /**
   * Delay after a game ends, starting at 100 ticks. When it reaches 1 the tick leaves the game
   * screen.
   */
  public int animStep;
  /**
   * Frames the START banner stays up. If it finishes while tutorialPage is 3, page 4 opens.
   */
  public int startBannerTimer;
  /**
   * Setup phase: 4 down to 2 allow shuffling, 1 is king selection, and 0 means the game has
   * started or finished.
   */
  public int actionIndex;
  public int enemyStyle;
  public String platform;
  /**
   * Static, so any later canvas reuses the same 240x320 image. Every drawer writes here, and paint
   * copies the image to the screen once.
   */
  public static Graphics graphics;
  public static Image backBuffer;
  /**
   * Online only. Set once the board and king are sent and cleared when the 2001 start message
   * arrives; it blocks setup keys in between.
   */
  public boolean waitingForOpponent = false;
  /**
   * Online room number from the 3002 messages, sent with every in-game request. It is 0 in solo
   * play, where resetGame shows the skip-tutorial prompt.
   */
  public int roomId = 0;
  /**
   * For each of these lobby panels, -1 is idle, 1..4 grow the panel, 5 shows it, and 0 tells the
   * tick to reset it.
   */
  public int replyPanelTimer = -1;
  /**
   * Ticks before a lobby panel closes or answers by itself, set to 60, about 5 s. The panels act
   * when it reads 1.
   */
  public int highlightTimer = 0;
  public int startPanelTimer = -1;
  /**
   * Online: true after the player sends a new hand until the opponent's 2003 message arrives. It
   * stops the turn clock and holds the slide.
   */
  public boolean awaitingReply = false;
  /**
   * Collects the 12 hand digits of rows 4 and 5, each followed by '|', for the 2001 request. It is
   * cleared after each send.
   */
  public StringBuffer boardBuffer = new StringBuffer();
  /**
   * Percentage of game images loaded, 0 to 100 in steps of 20, shown as the loading bar cursor.
   */
  public static int loadProgress;
  
  /**
   * Creates the shared buffer, starts the game tick and picks the network client. screenState
   * stays 0 until a later setState.
   */
  public GameCanvas(MainMidlet mainMidlet)
  {
    this.midlet = mainMidlet;
    // The back buffer and its Graphics are static and made once, so later canvases reuse them.
    if (graphics == null)
    {
      backBuffer = Image.createImage(240, 320);
      graphics = backBuffer.getGraphics();
    }
    if (this.timer == null)
    {
      this.timer = new Timer();
      // One TimerTask drives all animation and game logic: first at once, then every 83 ms, about
      // 12 ticks a second. That is why tick counts are divided by 12 to show seconds.
      this.timer.schedule(new TimerTask()
      {
        public final void run()
        {
          // While paused or during runAction (state 30), no per-state logic runs. Only the in-game
          // pause cursor below, the FrameRenderer poll and the repaint continue.
          if ((!paused) && (screenState != 30))
          {
            // Wraps from 9999 to 49 rather than 0, so the sequence runs 9998, 9999, 49.
            if (++frameCounter == 9999) {
              frameCounter = 49;
            }
            // Asks for garbage collection every 100 ticks, roughly every 8.3 s.
            if (frameCounter % 100 == 0) {
              System.gc();
            }
            // States 90 and 91 enter the game logic in the else branch only while tutorialOpen and
            // skipPromptShown are both false. Otherwise they just repaint.
            if (((screenState != 90) && (screenState != 91)) || (tutorialOpen) || (skipPromptShown))
            {
              // Main menu: the label changes by sliding the cursor image out and back in.
              if (screenState == 12)
              {
                // Fade out, switch to the selected page, then fade back in
                if ((!barFull) && (animating))
                {
                  // fadeLevel climbs 51 a tick (0, 51, 102, 153). On the next tick it is clamped
                  // to 150 and barFull is set, which lets menu keys act again.
                  if (barRising)
                  {
                    if (fadeLevel < 150) {
                      fadeLevel += 51;
                    } else if (fadeLevel >= 150) {
                      fadeLevel = 150;
                      barFull = true;
                    }
                  }
                  else if (fadeLevel > 0)
                  {
                    // On the way out it drops 50 a tick (150, 100, 50, 0), and at 0 the next tick
                    // turns it round.
                    fadeLevel -= 50;
                  }
                  else if (fadeLevel == 0)
                  {
                    barRising = true;
                  }
                }
                // The label switches only while the cursor is fully out at 0, so the old text
                // stays until then.
                if ((shownMenuIndex != menuIndex) && (fadeLevel == 0)) {
                  shownMenuIndex = menuIndex;
                }
                repaint();
              }
              else if ((screenState != 11) && (screenState != 50) && (screenState != 70))
              {
                // Lobby: every 12th tick, about once a second, polls for a pushed message with id
                // 300. handleServerMessage never blocks on that id.
                if (screenState == 35)
                {
                  if (frameCounter % 12 == 0) {
                    handleServerMessage(300);
                  }
                  // drawLobby sets a finished reply or start panel to 0. Both are reset to -1
                  // here, and an accepted challenge then opens the online game.
                  if ((replyPanelTimer == 0) || (startPanelTimer == 0))
                  {
                    replyPanelTimer = -1;
                    startPanelTimer = -1;
                    if (challengeAccepted)
                    {
                      challengeAccepted = false;
                      changeScreen(91);
                    }
                  }
                  // Counts down the 60-tick panel timeout. drawLobby closes or answers the panel
                  // when it reads 1.
                  if (highlightTimer > 0) {
                    highlightTimer -= 1;
                  }
                  repaint();
                }
                else if (screenState == 31)
                {
                  // While loading, the splash is repainted too, since it stays on screen until
                  // setState(11) switches to this canvas.
                  if (midlet.splash != null) {
                    midlet.splash.repaint();
                  }
                  repaint();
                }
                else if ((screenState == 60) && (textScroll > frameIndex))
                {
                  // Steps 2 per tick until textScroll is no longer above frameIndex. serviceRepaints
                  // makes each step paint before the next tick.
                  textScroll = (textScroll - 2);
                  repaint();
                  serviceRepaints();
                }
                else if (screenState == 20)
                {
                  // Exit screen: the tick thread sleeps 2 s with the splash drawn, then ends the
                  // MIDlet.
                  try
                  {
                    Thread.sleep(2000L);
                  }
                  catch (Exception e) {}
                  midlet.destroyApp(false);
                  midlet.notifyDestroyed();
                }
              }
              else
              {
                repaint();
              }
            }
            else
            {
              // Online game: every 12th tick, while errorShown is true, polls for pushed game
              // messages with id 200. resetGame and sending a hand set errorShown, and an
              // opponent-left message clears it.
              if ((frameCounter % 12 == 0) && (screenState == 91) && (errorShown)) {
                handleServerMessage(200);
              }
              // gameOver true covers both the setup countdown before the first move and the delay
              // after the end; the else branch handles both.
              if (!gameOver)
              {
                // The game continues only while both playerLives and enemyLives are positive.
                // Zeroing either one, as the trap below does, ends the game on the next tick.
                if ((playerLives > 0) && (enemyLives > 0))
                {
                  // Effect steps. A trap blast starts at blinkPhase 6 with fxKind 2, so it waits 5
                  // ticks and then advances one step per tick. A sacrifice starts at blinkPhase 4
                  // with fxKind 3 and reaches step 4 after 3 ticks.
                  if (blinkPhase > 1)
                  {
                    blinkPhase = blinkPhase - 1;
                    if (blinkPhase == 1)
                    {
                      if (fxKind > 1)
                      {
                        fxKind++;
                        if (fxKind == 4)
                        {
                          // The king check happens only at step 4. The life for the trapped piece
                          // itself was already taken in drawFrame when the trap went off.
                          if (board[fxRow][fxCol] % 100 / 10 == myPieceType)
                          {
                            if ((kingCol == fxCol) && (kingRow == fxRow))
                            {
                              playerLives = 0;
                              messageLines[0] = "Your king stepped";
                              messageLines[1] = "on a trap!";
                            }
                          }
                          else if ((board[fxRow][fxCol] % 100 / 10 == enemyStyle) && (enemyKingCol == fxCol) && (enemyKingRow == fxRow))
                          {
                            enemyLives = 0;
                            messageLines[0] = "The king stepped";
                            messageLines[1] = "on a trap!";
                          }
                          // Clears the square in every case; after a sacrifice it is already
                          // empty.
                          board[fxRow][fxCol] = 0;
                        }
                        else if (fxKind > 10)
                        {
                          fxKind = 0;
                          // Both are set to -1 so that drawFrame stops drawing the effect.
                          fxRow = (fxCol = -1);
                        }
                      }
                      // blinkPhase is reset to 2 while an effect runs, so fxKind advances one step
                      // per tick. At fxKind 4 the trap cell at row fxRow, column fxCol is
                      // cleared, and after 10 steps the effect resets.
                      blinkPhase = (fxKind > 0 ? 2 : 0);
                    }
                  }
                  // The online game skips crates and the computer opponent here. Crates arrive as
                  // 2005 messages and opponent moves as 2002 messages.
                  if (screenState != 91)
                  {
                    // Resets crateSpot one round before each crate round, so a used (-1) or
                    // discarded crate does not block the next drop.
                    if (turnCounter % 5 == 4) {
                      crateSpot = 0;
                    }
                    // Every fifth turn a crate with a random item shows up
                    if ((turnCounter % 5 == 0) && (crateSpot == 0) && (myTurn))
                    {
                      // 265 starts the fall in drawFrame. Clearing barFull blocks board keys until
                      // the crate lands.
                      crateSpot = 265;
                      barFull = false;
                      // nextInt() % 10 lies in -9..9, so abs gives 0..9. 0 gives Lucky Star (10%),
                      // 2, 4 and 6 give Morph Potion (30%), 3, 5 and 7 give Land mine (30%), 9
                      // gives Hemlock (10%), and 1 or 8 gives an empty crate (20%).
                      switch (Math.abs(random.nextInt() % 10))
                      {
                      case 0: 
                        actionType = 1;
                        break;
                      case 2: 
                      case 4: 
                      case 6: 
                        actionType = 3;
                        break;
                      case 3: 
                      case 5: 
                      case 7: 
                        actionType = 4;
                        break;
                      case 9: 
                        actionType = 5;
                        break;
                      default: 
                        actionType = 2;
                        break;
                      }
                      // Hemlock is downgraded to an empty crate unless playerLives is at least 2.
                      if ((actionType == 5) && (playerLives < 2)) {
                        actionType = 2;
                      }
                    }
                    else if ((turnCounter % 5 == 0) && (enemyCooldown == 1) && (!myTurn))
                    {
                      // On a crate round the computer first uses an item and then moves.
                      // performAction sets enemyCooldown to 0, so this fires once per turn.
                      performAction(2);
                      performAction(1);
                    }
                    else if ((enemyCooldown == 1) && (!myTurn))
                    {
                      // Between crate rounds the computer only moves. enemyCooldown is tested
                      // before the decrement below, so after a turn change the opponent moves on
                      // the eighth tick, about 0.66 s later.
                      performAction(1);
                    }
                  }
                  if (enemyCooldown > 1) {
                    enemyCooldown -= 1;
                  }
                  if (crateSpot == 1)
                  {
                    // A landed crate keeps its message, left-aligned, until the item is used.
                    switch (actionType)
                    {
                    case 1: 
                      messageLines[0] = "Lucky Star";
                      messageLines[1] = "Select your lucky piece";
                      break;
                    case 3: 
                      messageLines[0] = "Morph Potion: Change the";
                      messageLines[1] = "style of one of your pieces";
                      break;
                    case 4: 
                      messageLines[0] = "Land mine:";
                      messageLines[1] = "Place a trap on the board";
                      break;
                    case 5: 
                      messageLines[0] = "Hemlock";
                      messageLines[1] = "Sacrifice a piece!";
                      break;
                    default: 
                      messageLines[0] = "Empty Crate";
                      messageLines[1] = "You find nothing inside";
                      break;
                    }
                    messageAlign = 1;
                  }
                  if (repickTimer > 0)
                  {
                    repickTimer = repickTimer - 1;
                    // Shown only in the last 10 seconds. For example, repickTimer 120 shows "Select
                    // in 10 seconds".
                    if ((repickTimer < 121) && (frameCounter % 12 == 0)) {
                      // Integer division: 119 ticks show 9 seconds.
                      messageLines[1] = ("Select in " + repickTimer / 12 + " seconds");
                    }
                    // Time for the repick has run out. The current attackType is committed exactly
                    // as the select key does in handleKey, and the clash restarts from
                    // moveCooldown 2.
                    if (repickTimer == 0)
                    {
                      board[pickRow][pickCol] = (attackType + 10);
                      tieCounter = 0;
                      messageLines[0] = "";
                      messageLines[1] = "";
                      moveCooldown = 2;
                      captured = true;
                      if (screenState == 91)
                      {
                        // After the credentials come the room, the hand, the pick column and row,
                        // then the target square on the player's turn or the pick square again
                        // otherwise.
                        connection.submitRequest("q=2003|" + player.phoneNumber + '|' + player.password + '|' + platform + '|' + player.clientId + "|" + roomId + '|' + attackType + '|' + pickCol + '|' + pickRow + "|" + (myTurn ? targetCol : pickCol) + '|' + (myTurn ? targetRow : pickRow) + '|');
                        awaitingReply = true;
                        errorShown = true;
                      }
                    }
                  }
                  // Only the messages change during the opponent's turn; online the message names
                  // the opponent.
                  if (!myTurn)
                  {
                    if (screenState == 91)
                    {
                      messageLines[0] = (opponentName + "'s TURN...");
                      messageLines[1] = "";
                    }
                    else if (enemyCooldown > 1)
                    {
                      messageLines[0] = "ENEMY'S TURN...";
                      messageLines[1] = "";
                    }
                    messageAlign = 0;
                  }
                  else if (turnTimer == 0)
                  {
                    // Start of the player's turn: a 10-frame banner and 252 ticks on the clock.
                    messageLines[0] = "YOUR TURN";
                    messageLines[1] = "";
                    messageTimer = 10;
                    messageAlign = 0;
                    turnTimer = 252;
                  }
                  else if ((turnTimer > 0) && (tieCounter == 0) && (blockInput == 0) && (!awaitingReply))
                  {
                    // The clock counts only when no tie is pending, input is not blocked and no
                    // online reply is awaited.
                    turnTimer -= 1;
                    if (turnTimer == 5)
                    {
                      // Hemlock: remove the first own piece that is not the king
                      if (actionType == 5)
                      {
                        // A done flag, so only the first matching cell in row-major
                        // order is removed.
                        hemlockDone = false;
                        for (int j = 0; j < 6; j++) {
                          for (int k = 0; k < 6; k++) {
                            if ((board[j][k] % 100 / 10 == myPieceType) && ((k != kingCol) || (j != kingRow)) && (!hemlockDone))
                            {
                              board[j][k] = 0;
                              if (screenState == 91) {
                                connection.submitRequest("q=2004|" + player.phoneNumber + '|' + player.password + '|' + platform + '|' + player.clientId + "|" + roomId + '|' + actionType + '|' + k + '|' + j + "|0|");
                              }
                              hemlockDone = true;
                            }
                          }
                        }
                      }
                      // With 5 ticks left, an unfinished Morph Potion pick skips to its return
                      // phase, and an unused crate is discarded.
                      if (animPhase > 5) {
                        animPhase = 5;
                      }
                      if (crateSpot != 0) {
                        crateSpot = -1;
                      }
                    }
                    else if ((turnTimer <= 0) && (fxKind < 2))
                    {
                      // The clock ran out with no effect in progress, so the turn passes to the
                      // opponent. Online, the coordinates 6, 6, 6, 6 tell the other side that a
                      // turn was passed.
                      if (screenState == 91) {
                        connection.submitRequest("q=2002|" + player.phoneNumber + '|' + player.password + '|' + platform + '|' + player.clientId + "|" + roomId + '|' + 6 + '|' + 6 + '|' + 6 + '|' + 6 + '|');
                      }
                      myTurn = false;
                      if (!myTurn) {
                        turnCounter += 1;
                      }
                      // Gives the computer 8 ticks before it moves and marks any crate as spent.
                      enemyCooldown = 8;
                      if (crateSpot != 0) {
                        crateSpot = -1;
                      }
                    }
                    else if (turnTimer <= 12)
                    {
                      // In the last 12 ticks the displayed counter reads 0, so this message takes
                      // over.
                      messageLines[0] = "Time is up!";
                      messageLines[1] = "";
                      messageAlign = 0;
                    }
                  }
                }
                else
                {
                  // A side has run out of lives. The game ends, and animStep counts 100 ticks,
                  // about 8 s, before the screen is left.
                  gameOver = true;
                  animStep = 100;
                }
              }
              else
              {
                if (countdown > 0)
                {
                  // countdown starts at 192 in resetGame, 16 s of setup. The board shows
                  // (countdown - 12) / 12, so it reads 15 at first.
                  countdown = countdown - 1;
                  // Place the king at random when none was chosen in time
                  if ((countdown == 0) && (kingCol == -2) && (kingRow == -2))
                  {
                    // Random king: column 0..5 and row 4 or 5, the player's two starting rows.
                    kingCol = Math.abs(random.nextInt() % 6);
                    kingRow = 4 + Math.abs(random.nextInt() % 2);
                    // Solo play starts at once. Online, the board and king are sent instead, and
                    // play waits for the 2001 start message.
                    if (screenState != 91)
                    {
                      actionIndex = 0;
                      countdown = 0;
                      startBannerTimer = 12;
                      gameOver = false;
                    }
                    else
                    {
                      for (int j = 4; j < 6; j++) {
                        for (int k = 0; k < 6; k++)
                        {
                          // Only the hand digit of each cell is sent, row 4 then row 5, each
                          // followed by '|'; the king's column and row follow.
                          boardBuffer.append(board[j][k] % 10);
                          boardBuffer.append('|');
                        }
                      }
                      connection.submitRequest("q=2001|" + player.phoneNumber + "|" + player.password + "|" + platform + "|" + player.clientId + "|" + roomId + "|" + boardBuffer + "" + kingCol + "|" + kingRow + "|");
                      waitingForOpponent = true;
                      boardBuffer.delete(0, boardBuffer.length());
                    }
                  }
                }
                if (animStep > 0)
                {
                  animStep -= 1;
                  // At 1 the game screen is left: online back to the lobby, solo to the high score
                  // screen after saving stats.
                  if (animStep == 1)
                  {
                    if (screenState == 91)
                    {
                      changeScreen(35);
                    }
                    else
                    {
                      // A win and the remaining playerLives are credited only when playerLives
                      // is still positive.
                      player.saveStats(player.matchesWon + (playerLives > 0 ? 1 : 0), player.points + (playerLives > 0 ? playerLives : 0), player.tutorialDone, 0, player.userId, player.phoneNumber);
                      changeScreen(50);
                    }
                    animStep = 0;
                  }
                }
              }
              repaint();
            }
          }
          else if ((screenState == 90) || (screenState == 91))
          {
            // The pause menu is fully shown (count 12). It uses the same cursor slide as the main
            // menu, driven by pauseMenuIndex.
            if ((inputMode == 1) && (count >= 12))
            {
              if (!barFull)
              {
                if (barRising)
                {
                  if (fadeLevel < 150) {
                    fadeLevel += 51;
                  } else if (fadeLevel >= 150) {
                    fadeLevel = 150;
                    barFull = true;
                  }
                }
                else if (fadeLevel > 0)
                {
                  fadeLevel -= 50;
                }
                else if (fadeLevel == 0)
                {
                  barRising = true;
                }
              }
              if ((shownMenuIndex != pauseMenuIndex) && (fadeLevel == 0)) {
                shownMenuIndex = pauseMenuIndex;
              }
            }
            repaint();
          }
          // A transition has finished. Code 0 comes from setState and re-enables keys; any other
          // code is the target state passed to changeScreen, which runAction now loads. Nothing is
          // started while the loading screen is up.
          if (FrameRenderer.pollEvent() == 1)
          {
            if (FrameRenderer.eventCode == 0)
            {
              if ((screenState == 90) || (screenState == 91)) {
                // Reaching a game screen ends any pending pause fade.
                fadeIn = false;
              }
              frameCounter = 0;
              animating = true;
            }
            else if (screenState != 31)
            {
              runAction(FrameRenderer.eventCode);
            }
          }
          // Repaints on every tick, paused or not.
          repaint();
        }
      }, 0L, 83L);
    }

    // Small plain system font, used by drawString for the chat and the buddy list.
    graphics.setFont(Font.getFont(0, 0, 8));
    graphics.setColor(0, 0, 0);

    // The server address and group id come from application properties and are stored in static
    // fields of ResponseFetcher.
    ResponseFetcher.url = mainMidlet.getAppProperty("url3");
    ResponseFetcher.groupId = mainMidlet.getAppProperty("gid");
    // The platform string is sent as the fourth field of every request.
    this.platform = System.getProperty("microedition.platform");
    // Use the socket-based connection where the platform supports sockets
    try
    {
      // Class.forName throws when the platform lacks the socket API, and the catch then falls back
      // to a plain ResponseFetcher.
      Class.forName("javax.microedition.io.SocketConnection");
      // SocketClient is loaded by name, so it must extend ResponseFetcher and have a public
      // no-argument constructor.
      this.connection = ((ResponseFetcher)Class.forName("SocketClient").newInstance());
      // Returns so the fallback below does not run.
      return;
    }
    catch (Exception e)
    {
      this.connection = new ResponseFetcher();
    }
  }
  public static int playerId = 0;
  /**
   * True once the player has chosen a piece to move. drawFrame then marks the target square, and
   * keys move the target instead of the cursor.
   */
  public static boolean highlightLast;
  public  static int    stageIndex;
  /**
   * Which answer of the skip-tutorial prompt is selected; true means skip.
   */
  public boolean skipYesSelected;
  /**
   * Text of the red error panel. errorTimer counts the paints it stays up, starting at 60.
   */
  public String  errorText;
  public int     bronzeCount;
  public int     errorTimer       = 0;
  /**
   * 0 when no tutorial runs, 1..8 for the page shown, and 9 once finished. Game events open pages
   * 4 to 7 only while it is between 1 and 8.
   */
  public byte    tutorialPage       = 0;
  /**
   * The current HTTP worker. run() compares its own thread with this and stops when it has been
   * replaced or set to null.
   */
  public  Thread  workerThread;
  /**
   * Which HTTP request run() makes: 1 phone number, 2 password check, 3 score upload, 4 invite.
   */
  public int     requestMode        = 1;
  /**
   * Where the cursor returns at the start of the player's turn: the last move's target, or row 4,
   * column 0 while it is -1.
   */
  public int     savedCursorCol = -1;
  public int     savedCursorRow   = -1;
  /**
   * The opponent's Lucky Star square; a clash involving it gives the opponent hand 5. After
   * resetGame it is 13, which matches no square.
   */
  public int     enemyJokerCol;
  /**
   * The player's own land mine. It goes off when an opponent piece ends a move on it.
   */
  public int     trapRow;
  public int     trapCol;
  public int     enemyJokerRow;
  /**
   * The player's Lucky Star square. It moves with the piece, is cleared to -1 after its clash, and
   * is 12 after a reset.
   */
  public int     jokerRow;
  public int     jokerCol;
  public int     actionType2_scroll = 0;

  // ------------------------------------------------------------------
  // Rendering
  // ------------------------------------------------------------------
  @Override
  public final void paint(Graphics g) {
    // The clip is reset first, since drawers leave their own clips set.
    graphics.setClip(0, 0, 240, 320);

    if (screenState == 90 || screenState == 91) {
      drawFrame();
    } else if (screenState == 11 || screenState == 12) {
      drawTitleScreen();
    } else if (screenState == 31 || screenState == 33 || screenState == 34) {
      drawStatusScreen();
    } else if (screenState == 42 || screenState == 41 || screenState == 60) {
      drawHelpScreen();
    } else if (screenState == 35) {
      drawLobby();
    } else if (screenState == 50) {
      drawHighScore();
    } else if (screenState == 20) {
      drawSplash();
    }

    // The transition overlay is drawn over every screen except the loading screen.
    if (screenState != 31) {
      FrameRenderer.draw(graphics, 240, 320);
    }

    // errorTimer counts paints, not ticks. When it runs out in the online game, the player is sent
    // back to the lobby.
    if (errorTimer > 0) {
      drawPanel(40, 120, 160, 80);
      drawCenteredText(errorText);
      errorTimer--;
      if (errorTimer == 0) {
        errorText = "";
        if (screenState == 91) {
          hasError = false;
          changeScreen(35);
        }
      }
    }

    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0, 0, 0);
    // A one-pixel black frame around the whole screen, then the buffer is shown with anchor 0, at
    // the top-left corner.
    graphics.drawRect(0, 0, 239, 319);
    g.drawImage(backBuffer, 0, 0, 0);
  }

  // ------------------------------------------------------------------
  // Lifecycle
  // ------------------------------------------------------------------
  public final void showNotify() {
    if (screenState == 90 || screenState == 91) {
      if (actionIndex > 0) {
        fadeIn      = false;
        count       = 0;
        paused      = false;
        inputMode = 0;
        barFull     = true;
      }
    } else {
      paused = false;
    }
    repaint();
  }

  /**
   * Called when the canvas is hidden. Except in the online game and the lobby, which keep running,
   * the game pauses with the pause transition already complete (count 12, inputMode 2).
   */
  public final void hideNotify() {
    if (screenState != 91 && screenState != 35) {
      paused      = true;
      fadeIn      = true;
      inputMode = 2;
      count       = 12;
      repaint();
    } else {
      repaint();
    }
  }

  // ------------------------------------------------------------------
  // Input
  // ------------------------------------------------------------------
  @Override
  public final void keyPressed(int key) {
    // Any key closes the error panel; online this also returns to the lobby.
    if (errorTimer > 0) {
      errorTimer = 0;
      errorText  = "";
      if (screenState == 91) {
        changeScreen(35);
      }
      return;
    }
    // Keys are ignored while a transition runs (animating false).
    if (!animating) return;

    if (screenState == 90 || screenState == 91) {
      handleKey(key);
    } else if (screenState == 70) {
      return;
    } else if (screenState == 11 || screenState == 12) {
      handleMenuKey(key);
    } else if (screenState == 50) {
      // The right soft key goes back to the menu. The left soft key uploads, first asking for the
      // phone number (mode 1) when no password is stored, otherwise verifying it (mode 2).
      if (key == -7) changeScreen(12);
      if (key == -6) {
        requestMode = player.password.equals("") ? 1 : 2;
        changeScreen(33);
      }
    } else if (screenState == 42 || screenState == 41 || screenState == 60) {
      handleScrollKey(key);
    } else if (screenState == 35) {
      handlePanelKey(key);
    } else if (screenState == 33 && key == -7) {
      // Cancel on the status screen. Nulling workerThread makes the running request stop at its
      // next check, and the screen returns to the menu after an invite, otherwise to the high
      // score.
      workerThread = null;
      runAction(requestMode == 4 ? 12 : 50);
    }
  }

  @Override
  public final void keyRepeated(int key) {
    if (screenState == 90) checkKeyPress(key);
  }

  @Override
  public final void keyReleased(int key) {
    if (screenState == 90) peekGameAction(key);
  }

  // ------------------------------------------------------------------
  // AI turn execution
  // ------------------------------------------------------------------
  public final void performAction(int action) {
    // Clears the move first, so a failed attempt leaves no stale target.
    if (action == 1) {
      cursorCol = -1;
      cursorRow = -1;
      targetCol = -1;
      targetRow = -1;

      boolean moveMade = false;
      int     tries    = 0;
      int     movedir  = 0;

      // Up to 50 random attempts to find a piece with a usable move.
      while (!moveMade && tries < 50) {
        // Picks a column from 0..4 and the lowest opponent piece in it, skipping the king's
        // column. If that column has none, it takes the first opponent piece found from the bottom
        // row up.
        int col = Math.abs(random.nextInt() % 5);
        int row = col != enemyKingCol ? findRowWithType(col) : -1;
        if (row == -1) {
          int pos = findEnemyPosition();
          if (pos >= 0) {
            col = pos % 10;
            row = pos / 10;
          }
        }

        cursorCol = col;
        cursorRow = row;

        // Determine best direction to move: look for an adjacent piece of the other side
        int piece = board[row][col] % 10;
        int threat;
        // Neighbours off the board are clamped to the piece's own square, which holds an opponent
        // piece and so never matches. threat stores direction*10 + 1 + the adjacent player's hand:
        // 4x left, 2x right, 1x down, 3x up. For example, a player hand 2 on the right gives 23.
        if (board[row][col - 1 < 0 ? col : col - 1] % 100 / 10 == myPieceType) {
          threat = 41 + board[row][col - 1 < 0 ? col : col - 1] % 10;
        } else if (board[row][col + 1 > 5 ? col : col + 1] % 100 / 10 == myPieceType) {
          threat = 21 + board[row][col + 1 > 5 ? col : col + 1] % 10;
        } else if (board[row + 1 > 5 ? row : row + 1][col] % 100 / 10 == myPieceType) {
          // With a player piece below, a player piece diagonally below right, or else below left,
          // replaces the hand in threat while the direction stays down.
          threat = 11 + board[row + 1 > 5 ? row : row + 1][col] % 10;
          if (board[row + 1 > 5 ? row : row + 1][col + 1 > 5 ? col : col + 1] % 100 / 10 == myPieceType) threat = 11 + board[row + 1 > 5 ? row : row + 1][col + 1 > 5 ? col : col + 1] % 10;
          else if (board[row + 1 > 5 ? row : row + 1][col - 1 < 0 ? col : col - 1] % 100 / 10 == myPieceType) threat = 11 + board[row + 1 > 5 ? row : row + 1][col - 1 < 0 ? col : col - 1] % 10;
        } else if (board[row - 1 < 0 ? row : row - 1][col] % 100 / 10 == myPieceType) {
          // Same as the case below, for a player piece above and the diagonals above it.
          threat = 31 + board[row - 1 < 0 ? row : row - 1][col] % 10;
          if (board[row - 1 < 0 ? row : row - 1][col + 1 > 5 ? col : col + 1] % 100 / 10 == myPieceType) threat = 31 + board[row - 1 < 0 ? row : row - 1][col + 1 > 5 ? col : col + 1] % 10;
          else if (board[row - 1 < 0 ? row : row - 1][col - 1 < 0 ? col : col - 1] % 100 / 10 == myPieceType) threat = 31 + board[row - 1 < 0 ? row : row - 1][col - 1 < 0 ? col : col - 1] % 10;
        } else {
          threat = 0;
        }

        // Choose direction: attack if the piece wins, else move to a free neighbour
        int chosen;
        // threat % 10 is the adjacent hand plus 1. The tests drop only losing attacks: hand 0
        // against 2 (units 3), hand 1 against 0 (units 1) and hand 2 against 1 (units 2). Ties are
        // allowed.
        if (threat > 0 && (piece != 0 || threat % 10 != 3)
            && (piece != 1 || threat % 10 != 1)
            && (piece != 2 || threat % 10 != 2)) {
          // Keeps only the direction digit, e.g. 23 becomes 20.
          chosen = threat / 10 * 10;
        } else {
          // Otherwise it takes the first empty neighbour in the order down, right, left, up. 0
          // when none is free, which cancels this attempt.
          chosen = board[row + 1 > 5 ? row : row + 1][col] % 100 / 10 == 0 ? 10 :
                   board[row][col + 1 > 5 ? col : col + 1] % 100 / 10 == 0 ? 20 :
                   board[row][col - 1 < 0 ? col : col - 1] % 100 / 10 == 0 ? 40 :
                   board[row - 1 < 0 ? row : row - 1][col] % 100 / 10 == 0 ? 30 : 0;
        }

        // Direction codes: 1 down, 2 right, 3 up, 4 left. The opponent starts in rows 0 and 1, so
        // down leads toward the player.
        switch (chosen / 10) {
          case 1: movedir = 1; break;
          case 2: movedir = 2; break;
          case 3: movedir = 3; break;
          case 4: movedir = 4; break;
          default: cursorCol = -1; break;
        }

        if (cursorCol >= 0) {
          if (movedir == 1) {
            targetCol = col; targetRow = row + 1; movedir = 0;
          } else if (movedir == 4) {
            targetCol = col - 1; targetRow = row; movedir = 0;
          } else if (movedir == 2) {
            targetCol = col + 1; targetRow = row; movedir = 0;
          } else if (movedir == 3) {
            targetCol = col; targetRow = row - 1; movedir = 0;
          }

          // A player piece on the target makes drawFrame run a clash; moveCooldown 4 starts the
          // slide.
          if (board[targetRow][targetCol] % 100 / 10 == myPieceType) captured = true;
          moveMade = true;
          moveCooldown = 4;
        }

        tries++;
      }

      // No move found in 50 tries: the turn passes without one, with the same resets as a finished
      // move in drawFrame.
      if (!moveMade) {
        myTurn       = !myTurn;
        turnTimer = 0;
        barFull      = true;
        highlightLast = false;
        repickTimer    = 0;
        captured     = false;
        playerScored    = false;
        enemyScored  = false;
        if (!myTurn) turnCounter++;
        if (myTurn) {
          cursorRow = savedCursorRow == -1 ? 4 : savedCursorRow;
          cursorCol = savedCursorCol == -1 ? 0 : savedCursorCol;
        }
      }

    } else if (action == 2) {
      // r is in 0..7: 1 sacrifices a piece, 2 and 6 give the king a Lucky Star, 3 and 7 lay a
      // mine, 4 and 5 morph a piece, and 0 does nothing.
      int r = Math.abs(random.nextInt() % 8);
      if (r == 1) {
        // Only while the opponent has more than 2 pieces, since this costs one of them.
        if (enemyLives > 2) {
          int pos = findEnemyPosition();
          if (pos >= 0) {
            int col = pos % 10;
            int row = pos / 10;
            // The piece found must share neither a row nor a column with the opponent's king;
            // otherwise nothing happens.
            if (board[row][col] % 100 / 10 == enemyStyle
                && row != enemyKingRow && col != enemyKingCol) {
              // Same effect as the player's Hemlock: the square empties at once, and the effect
              // plays from fxKind 3 and blinkPhase 4.
              blinkPhase = 4;
              fxKind     = 3;
              fxCol      = col;
              fxRow = row;
              board[row][col] = 0;
              messageLines[0] = "Enemy killed off";
              messageLines[1] = "1 piece";
              enemyLives--;
            }
          }
        }
      } else if (r == 2 || r == 6) {
        // The king's square becomes the opponent's Lucky Star square, and the king is covered if
        // it is not already.
        enemyJokerCol = enemyKingCol;
        enemyJokerRow  = enemyKingRow;
        if (board[enemyKingRow][enemyKingCol] < 100) {
          board[enemyKingRow][enemyKingCol] += 100;
        }
      } else if (r == 3 || r == 7) {
        int col, row;
        // The mine goes on the first opponent piece found, otherwise on a random square in rows
        // 0..3 not held by a player piece. A player piece that ends a move there sets it off.
        int pos = findEnemyPosition();
        if (pos >= 0) {
          col = pos % 10;
          row = pos / 10;
        } else {
          do {
            col = Math.abs(random.nextInt() % 6);
            row = Math.abs(random.nextInt() % 4);
          } while (board[row][col] % 100 / 10 == myPieceType);
        }
        enemyTrapCol  = col;
        enemyTrapRow  = row;
      } else if (r == 4 || r == 5) {
        int pos = findEnemyPosition();
        if (pos >= 0) {
          int col = pos % 10;
          int row = pos / 10;
          // Morph: group 0, 1, 2 maps to hand 2, 0, 1, and the piece is written back covered as
          // 120 + hand.
          int group = Math.abs(random.nextInt() % 3);
          board[row][col] = 120 + (group == 1 ? 0 : group == 2 ? 1 : 2);
        }
      }
    } else if (action == 3) {
      // King square in row 0, random column 0..5.
      enemyKingCol = Math.abs(random.nextInt() % 6);
      enemyKingRow = 0;
    } else if (action == 4) {
      // New hand after a tie. r 0..3 (40%) keeps the tied hand, r 4..8 (50%) takes hand - 1, which
      // beats the tied hand, and r 9 (10%) takes hand + 1. The two checks below wrap it, e.g. tied
      // hand 0 with r 5 gives -1 and then 2.
      int r = Math.abs(random.nextInt() % 10);
      int level;
      if (r < 4)       level = attackType;
      else if (r < 9)  level = attackType - 1;
      else             level = attackType + 1;
      if (level < 0)   level = 2;
      if (level > 2)   level = 0;
      enemyPick = level;
    }
    enemyCooldown = 0;
  }

  // ------------------------------------------------------------------
  // Board helpers
  // ------------------------------------------------------------------
  private int findRowWithType(int col) {
    for (int row = 5; row >= 0; row--) {
      if (board[row][col] % 100 / 10 == enemyStyle) return row;
    }
    return -1;
  }

  /**
   * First opponent piece found scanning rows 5 to 0, left to right, packed as row*10 + col (row 3,
   * column 4 gives 34), or -1 when there is none.
   */
  private int findEnemyPosition() {
    for (int row = 5; row >= 0; row--) {
      for (int col = 0; col < 6; col++) {
        if (board[row][col] % 100 / 10 == enemyStyle) return row * 10 + col;
      }
    }
    return -1;
  }

  // ------------------------------------------------------------------
  // Game reset and board fill
  // ------------------------------------------------------------------
  private void resetGame() {
    inputMode  = 0;
    messageLines = new String[2];

    // The arrays are made once and reused by later games.
    if (board == null)        board        = new int[6][6];
    if (boardOverlay == null) boardOverlay = new int[6][6];

    for (int col = 0; col < 6; col++) {
      for (int row = 0; row < 6; row++) {
        board[row][col] = 0;
      }
    }

    // Opponent rows 0 and 1 first, then the player's rows 4 and 5.
    fillRows(0);
    fillRows(4);

    for (int col = 0; col < 6; col++) {
      for (int row = 0; row < 2; row++) {
        boardOverlay[row][col] = board[row][col];
      }
    }

    // Each group of four holds one hand's frames, and each offset is the running sum of the widths
    // before it: 0, 53, 53 + 59 = 112, 112 + 104 = 216 for hand 0.
    pieceWidths  = new int[]{53, 59, 104, 52, 59, 58, 86, 54, 60, 58, 96, 59};
    pieceOffsets = new int[]{0, 53, 112, 216, 0, 59, 117, 203, 0, 60, 118, 214};

    myTurn        = true;
    // 192 ticks, 16 s, to shuffle and pick a king. turnCounter 1 puts the first crate on the
    // player's fifth turn.
    countdown     = 192;
    menuIndex         = 0;
    turnCounter   = 1;
    barFull       = true;
    enemyCooldown = 0;
    // Side digits are the same in every game and match the 110 and 120 bases used by fillRows.
    myPieceType   = 1;
    enemyStyle    = 2;
    fxKind        = 0;
    turnTimer  = 0;

    crateSpot     = 0;
    actionType    = 0;
    trapRow  = -1;
    trapCol  = -1;
    enemyTrapRow       = -1;
    enemyTrapCol       = -1;
    fxRow   = -1;
    fxCol         = -1;
    blinkPhase    = 0;

    // The cursor starts on the player's back row, row 5, column 2.
    cursorCol     = 2;
    targetCol     = 2;
    cursorRow     = 5;
    targetRow     = 5;
    bronzeCount   = -1;
    attackType       = -1;
    enemyPick        = -1;

    // 12 and 13 lie outside 0..5, so no square matches until a Lucky Star is placed.
    jokerRow = 12;
    jokerCol       = 12;
    enemyJokerRow          = 13;
    enemyJokerCol    = 13;
    // 12 lives each, one per piece dealt.
    playerLives   = 12;
    enemyLives        = 12;

    enemyScored    = false;
    playerScored      = false;
    moveCooldown   = 0;
    // -2 marks an unchosen king, which the setup countdown checks for.
    kingRow     = -2;
    kingCol     = -2;
    enemyKingRow        = -2;
    enemyKingCol        = -2;

    // Must follow the -2 defaults above, since it overwrites enemyKingCol and enemyKingRow; skipped in state
    // 91.
    if (screenState != 91) performAction(3);

    startBannerTimer       = 0;
    tieCounter        = 0;
    actionType2_scroll = 0;
    // gameOver stays true during setup; king selection or the 2001 message clears it.
    gameOver          = true;
    animStep          = 0;
    captured          = false;
    challengePending  = false;
    // Four setup steps: the player may shuffle up to 3 times (4 down to 2), then picks the king
    // (1).
    actionIndex       = 4;
    playerId          = 0;
    messageTimer      = 0;
    soundPlayer.stopTrack(0);
    waitingForOpponent             = false;
    awaitingReply     = false;
    System.gc();
    paused            = false;
    fadeIn            = false;
    frameCounter      = 0;
    messageAlign       = 0;
    // Enables the tick's online polling; the 2007 opponent-left message clears it.
    errorShown        = true;

    // Solo play first asks whether to skip the tutorial. The online game goes straight to the
    // shuffle message, which shows actionIndex - 1, that is 3.
    if (roomId == 0) {
      skipPromptShown = true;
    } else {
      messageLines[0] = "You may shuffle your";
      messageLines[1] = new StringBuffer()
        .append("pieces up to ").append(actionIndex - 1).append(" times").toString();
    }

    skipYesSelected = true;
    tutorialPage = 0;
    tutorialOpen  = false;
    // Starts track 0 again with the same arguments the menu uses.
    soundPlayer.playTrack(0, 15, -1);
  }

  /**
   * Deals two rows from startRow with exactly four covered pieces of each hand: opponent pieces
   * when startRow is 0, the player's otherwise. Each call starts with fresh counts, so a shuffle
   * deals the same mix again.
   */
  private void fillRows(int startRow) {
    int type = 0;
    int colorOffset = startRow == 0 ? 120 : 110;
    int[] typeLeft  = new int[3];
    typeLeft[0] = 4; typeLeft[1] = 4; typeLeft[2] = 4;

    try {
      for (int row = startRow; row < startRow + 2; row++) {
        for (int col = 0; col < 6; col++) {
          // Draws again until the hand drawn still has pieces left. With 12 squares and 4 of each
          // hand, one always remains, so the loop ends.
          do {
            type = Math.abs(random.nextInt() % 3);
          } while (typeLeft[type] == 0);

          board[row][col] = type + colorOffset;
          typeLeft[type]--;
        }
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer()
        .append(type).append("<<__").toString());
    }
  }
    public byte displayMode;
    public static int scrollY;
    public static Image[] images;
    public String[] textLines;
    /**
     * Ten lobby chat lines. Empty strings are free slots, filled in order and scrolled up once all
     * are used.
     */
    public String[] chatLines = {"", "", "", "", "", "", "", "", "", ""};
    public boolean errorShown = false;
    public boolean chatFromSelf;
    public boolean responseReady;
    public boolean searching;
    public String lastChatMessage;
    /**
     * Number of valid entries in buddyNames, from the 1001 or 1002 reply.
     */
    public static int buddyCount = 0;
    public static int hasMorePages = 0;
    /**
     * 1 or 2, from the server's reply to the 2001 request. It decides who starts, how the start
     * message is read and which message fields belong to this player.
     */
    public static int playerSide = 0;
    public int games = 0;
    public int profileWinRate = 0;
    public int rank = 0;
    /**
     * -1 is idle. 1 opens the incoming-challenge panel, 2..4 grow it, 5 shows Accept and Reject,
     * and 0 follows an answer.
     */
    public int challengePanelTimer = -1;
    /**
     * Answer to the player's challenge: 0 accepted, 2 time out, any other value rejected.
     */
    public int joinResult = -1;
    /**
     * Last opponent move from a 2002 message, in the opponent's own coordinates.
     */
    public int enemyFromX = -1;
    public int enemyFromY = -1;
    public int enemyToX = -1;
    public int enemyToY = -1;
    /**
     * Side that sent the last 2002 or 2004 message. Messages from playerSide are the player's own
     * sent back and are ignored.
     */
    public int senderSide = 0;
    public int itemAction = 0;
    public int itemX = -1;
    public int itemY = -1;
    public int itemValue = 0;
    public int chatTimer = 0;
    public int[] topScores;
    public int topScoresPanelTimer = 0;
    /**
     * Lobby status, shown as Ready or Block. Each 1006 reply flips it.
     */
    public boolean canAct = true;
    /**
     * True from sending a challenge until the reply panel closes or an error comes back. It blocks
     * further challenges and shows waiting in the status line.
     */
    public boolean challengeSent = false;
    /**
     * Lobby action in progress, set by the menu: 1 message, 2 status change, 3 automatch, 4 buddy
     * list, 5 search, 7 add, 8 remove, 9 profile, 10 hall of fame, 11 logout, 12 new user, 13
     * in-game message; 0 is idle.
     */
    public byte buddyState = 0;
    /**
     * Offset sent with the 1002 buddy list request.
     */
    public int buddyPageOffset = 0;
    public int statusBlinkTimer = 0;

    // Fills textLines with the text of the credits, tutorial or help screen
    private void loadHelpText(int screen) {
        // Screens 42, 41 and 90 have text. Screen 90 uses tutorialPage 1-8. Any other value leaves
        // textLines as it was.
        if (screen == 42) {
            textLines = new String[]{"", "Developed by:", "Sample Studio", "www.studio.example"};
        } else if (screen == 90) {
            // Page 2 is reached by key from page 1, and 8 and 9 from the page before. Page 3 opens
            // in handleKey when shuffling ends, and pages 4 to 7 open in drawFrame on the start
            // banner, a clash, a tie and a crate.
            if (tutorialPage == 1) {
                textLines = new String[]{"Welcome!! This tutorial", "will help you",
                        "understand how to play", "the game."};
            } else if (tutorialPage == 2) {
                textLines = new String[]{"Before the game starts,", "you may shuffle your",
                        "pieces up to 3 times", "within the time limit.", "Press 'DONE' when", "finished."};
            } else if (tutorialPage == 3) {
                textLines = new String[]{"Now, you must select 1", "piece as your king,",
                        "who will wear the", "yellow cape. Remember,", "your king must not", "die!"};
            } else if (tutorialPage == 4) {
                textLines = new String[]{"Let's start the game by", "moving your pieces.",
                        "Select a piece by", "pressing 5. Then select", "the direction you want", "to move it to."};
            } else if (tutorialPage == 5) {
                textLines = new String[]{"When you engage an", "enemy, the fight", "will begin!"};
            } else if (tutorialPage == 6) {
                textLines = new String[]{"If both sides are the", "same style, there will",
                        "be a draw.You will", "then have to pick a new", "style for that piece", "to resume the duel."};
            } else if (tutorialPage == 7) {
                textLines = new String[]{"A crate containing", "bonus items will drop",
                        "every 5 turns.", "Different bonus items", "have different effects", "so use them wisely!"};
            } else if (tutorialPage == 8) {
                textLines = new String[]{"That's all for now!", "Let The Duel begin!"};
            }
        } else if (screen == 41) {
            // Shown 17 lines at a time in 12-px rows. A line right after an empty string is drawn
            // as a heading, as Key Config is here.
            textLines = new String[]{
                    "The objective of the game is",
                    "to capture and defeat the",
                    "King. Select your King at",
                    "the beginning of the game and",
                    "protect him at all costs!",
                    "The first player to capture",
                    "the opponent's King, wins",
                    "the game.",
                    " ",
                    "Both you and your enemies'",
                    "pieces are made up from 3",
                    "different clans: The",
                    "Celestial Clan, the Phoenix",
                    "Clan and the Divine Clan.",
                    "Each clan has their",
                    "distinctive Kung Fu styles-",
                    "The Celestial Clan with their",
                    "Dragon Fist, the Phoenix Clan",
                    "with their Phoenix Sword and",
                    "the Divine Clan with their",
                    "Invincible Palm. Each style has",
                    "its strengths and weaknesses:",
                    "The Dragon Fist defeats the",
                    "Phoenix Sword, the Phoenix",
                    "Sword defeats the Invincible",
                    "Palm and finally, the",
                    "Invincible Palm defeats the",
                    "Dragon Fist. To play the game,",
                    "you must remember the",
                    "strengths and weaknesses of",
                    "each style in relation to",
                    "each other.",
                    " ",
                    "Every now and then, each side",
                    "will receive supply crates.",
                    "Each crate holds different",
                    "items. Some will be beneficial",
                    "while others will be to",
                    "your disadvantage.",
                    "",
                    "Key Config",
                    "2 - Up",
                    "4 - Left",
                    "6 - Right",
                    "8 - Down",
                    "5 - Select"};
        }
    }

    // Waits for the server's answer to a request and applies it to the game state
    public final void handleServerMessage(int requestId) {
        hasError = false;
        int retries = 0;
        int status = 0;
        // Except for the polling ids 200 and 300, it first blocks the calling thread in 2 s sleeps
        // until ResponseFetcher reports done. The tick only uses the polling ids, which skip both
        // waits.
        while (!ResponseFetcher.done && requestId != 200 && requestId != 300) {
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {}
            System.gc();
        }
        // checkResult at or below 0 means no result yet, and -1 means an error. A polling call
        // leaves the loop at once. Others sleep 2 s and retry, and after 21 sleeps, about 42 s,
        // give up with No response from server.
        while (ResponseFetcher.checkResult(requestId) <= 0) {
            status = ResponseFetcher.checkResult(requestId);
            if (ResponseFetcher.checkResult(requestId) == -1) {
                errorMessage = ResponseFetcher.takeErrorMessage();
                hasError = true;
                // errorTimer 60 shows errorText in the red panel for 60 paints.
                errorTimer = 60;
                errorText = errorMessage;
                status = 1;
                break;
            }
            if (requestId == 200 || requestId == 300) {
                hasError = false;
                break;
            }
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {}
            if (++retries <= 20) {
                continue;
            }
            errorMessage = "No response from server.";
            hasError = true;
            errorTimer = 60;
            errorText = errorMessage;
            status = 1;
            break;
        }
        if (!hasError) {
            try {
                int responseId = requestId;
                // When polling, a waiting result for id 100 is read first. Otherwise the method
                // returns quietly unless the polled id itself has a result.
                if (requestId == 200 || requestId == 300) {
                    if (ResponseFetcher.checkResult(100) == 1) {
                        responseId = 100;
                    }
                    if (responseId != 100) {
                        if (ResponseFetcher.checkResult(requestId) != 1) {
                            return;
                        }
                        responseId = requestId;
                    }
                }
                // Fields split from the reply. Pushed messages start with the channel (200 game,
                // 300 lobby) and carry the event code in field 2. Direct replies start with the
                // request code and carry 200 in field 1 on success, or the error text in field 2.
                String[] fields = ResponseFetcher.takeResult(responseId);
                // A direct reply must echo the request id in field 0.
                if (Integer.parseInt(fields[0]) != requestId && requestId != 200 && requestId != 300) {
                    searching = false;
                    buddyState = 0;
                    hasError = true;
                    errorMessage = "Get Wrong Data";
                    errorTimer = 60;
                    errorText = errorMessage;
                } else if (fields[0].equals("200")) {
                    if (fields[2].equals("2001")) {
                        // game start: initial board layout and king positions
                        int index = 3;
                        // Side 1's rows come first. The opponent's rows arrive in its own
                        // orientation, so they are written from row 1, column 5 backward, which
                        // mirrors them: its row 4, column 0 lands on row 1, column 5.
                        if (playerSide == 1) {
                            for (int row = 4; row < 6; row++) {
                                for (int col = 0; col < 6; col++) {
                                    board[row][col] = 110 + Integer.parseInt(fields[index]);
                                    index++;
                                }
                            }
                            for (int row = 1; row >= 0; row--) {
                                for (int col = 5; col >= 0; col--) {
                                    board[row][col] = 120 + Integer.parseInt(fields[index]);
                                    index++;
                                }
                            }
                            // Field 27 has four digits. For side 1 they are own king column, own
                            // row, opponent column and opponent row, with the opponent digits
                            // mirrored by 5 - x. For example, 2415 puts this king at column 2, row
                            // 4 and the opponent's at column 4, row 0.
                            kingCol = Integer.parseInt(fields[27]) / 1000;
                            kingRow = Integer.parseInt(fields[27]) % 1000 / 100;
                            enemyKingCol = 5 - Integer.parseInt(fields[27]) % 100 / 10;
                            enemyKingRow = 5 - Integer.parseInt(fields[27]) % 10;
                            myTurn = true;
                        } else if (playerSide == 2) {
                            // Side 2 reads the same layout the other way round, moves second and
                            // starts the cursor at row 4, column 0.
                            for (int row = 1; row >= 0; row--) {
                                for (int col = 5; col >= 0; col--) {
                                    board[row][col] = 120 + Integer.parseInt(fields[index]);
                                    index++;
                                }
                            }
                            for (int row = 4; row < 6; row++) {
                                for (int col = 0; col < 6; col++) {
                                    board[row][col] = 110 + Integer.parseInt(fields[index]);
                                    index++;
                                }
                            }
                            enemyKingCol = 5 - Integer.parseInt(fields[27]) / 1000;
                            enemyKingRow = 5 - Integer.parseInt(fields[27]) % 1000 / 100;
                            kingCol = Integer.parseInt(fields[27]) % 100 / 10;
                            kingRow = Integer.parseInt(fields[27]) % 10;
                            myTurn = false;
                            savedCursorCol = 0;
                            savedCursorRow = 4;
                        }
                        // Both sides leave setup and show the 12-frame START banner.
                        actionIndex = 0;
                        countdown = 0;
                        startBannerTimer = 12;
                        gameOver = false;
                        waitingForOpponent = false;
                    } else if (fields[2].equals("2002")) {
                        // opponent's move; all 6 means the turn passes
                        enemyFromX = Integer.parseInt(fields[3]);
                        enemyFromY = Integer.parseInt(fields[4]);
                        enemyToX = Integer.parseInt(fields[5]);
                        enemyToY = Integer.parseInt(fields[6]);
                        senderSide = Integer.parseInt(fields[7]);
                        // A move from 6, 6 to 6, 6 sent by the other side means its clock ran out,
                        // so the turn passes here with the usual resets.
                        if (enemyFromX == 6 && enemyFromY == 6 && enemyToX == 6 && enemyToY == 6 && senderSide != playerSide) {
                            myTurn = !myTurn;
                            enemyCooldown = 8;
                            turnTimer = 0;
                            barFull = true;
                            highlightLast = false;
                            repickTimer = 0;
                            captured = false;
                            playerScored = false;
                            enemyScored = false;
                            if (!myTurn) {
                                turnCounter++;
                            }
                        }
                        if (enemyFromX != -1 && enemyFromY != -1 && enemyToX != -1 && enemyToY != -1 && senderSide != playerSide
                                && (enemyFromX != enemyToX || enemyFromY != enemyToY)) {
                            // the opponent's board is mirrored
                            cursorCol = 5 - enemyFromX;
                            cursorRow = 5 - enemyFromY;
                            targetCol = 5 - enemyToX;
                            targetRow = 5 - enemyToY;
                            // A player piece on the target starts a clash, as in performAction.
                            if (board[targetRow][targetCol] % 100 / 10 == myPieceType) {
                                captured = true;
                            }
                            moveCooldown = 4;
                        }
                    } else if (fields[2].equals("2003")) {
                        // Field 3 holds side 1's hand and field 4 side 2's, so 3 - playerSide + 2
                        // reads the opponent's: field 4 for side 1, field 3 for side 2.
                        enemyPick = Integer.parseInt(fields[3 - playerSide + 2]);
                        awaitingReply = false;
                        responseReady = false;
                    } else if (fields[2].equals("2004")) {
                        // effect of an item used by the opponent
                        itemAction = Integer.parseInt(fields[3]);
                        senderSide = Integer.parseInt(fields[7]);
                        if (senderSide != playerSide) {
                            // The item square is mirrored onto this board. The codes match
                            // actionType: 1 Lucky Star, 3 morph with the new hand in field 6, 4
                            // mine, 5 sacrifice, 2 nothing.
                            itemX = 5 - Integer.parseInt(fields[4]);
                            itemY = 5 - Integer.parseInt(fields[5]);
                            if (itemAction == 1) {
                                enemyJokerCol = itemX;
                                enemyJokerRow = itemY;
                                if (board[enemyJokerRow][enemyJokerCol] < 100) {
                                    board[enemyJokerRow][enemyJokerCol] += 100;
                                }
                            } else if (itemAction != 2) {
                                if (itemAction == 3) {
                                    itemValue = Integer.parseInt(fields[6]);
                                    board[itemY][itemX] = 120 + itemValue;
                                } else if (itemAction == 4) {
                                    enemyTrapCol = itemX;
                                    enemyTrapRow = itemY;
                                } else if (itemAction == 5) {
                                    fxCol = itemX;
                                    fxRow = itemY;
                                    fxKind = 3;
                                    blinkPhase = 4;
                                    board[fxRow][fxCol] = 0;
                                    messageLines[0] = "";
                                    messageLines[1] = "";
                                    enemyLives--;
                                }
                            }
                        }
                    } else if (fields[2].equals("2005")) {
                        // One message carries both sides' crates: field 3 for side 1, field 4 for
                        // side 2. It starts the same drop as the solo crate.
                        actionType = Integer.parseInt(fields[playerSide + 2]);
                        crateSpot = 265;
                        barFull = false;
                        // Item 5 is replaced by item 2 while playerLives is under 2.
                        if (actionType == 5 && playerLives < 2) {
                            actionType = 2;
                        }
                    } else if (fields[2].equals("2006")) {
                        Integer.parseInt(fields[3]);
                    } else if (fields[2].equals("2007")) {
                        // opponent left the game
                        Integer.parseInt(fields[3]);
                        // The opponent left. Its lives go to 0, the game ends after the 100-tick
                        // delay, and the tick stops polling.
                        enemyLives = 0;
                        waitingForOpponent = false;
                        animStep = 100;
                        actionIndex = 0;
                        gameOver = true;
                        errorShown = false;
                        messageLines[0] = opponentName + " has";
                        messageLines[1] = "left the game.";
                    } else if (fields[2].equals("2008") && Integer.parseInt(fields[4]) != playerSide) {
                        // Chat from the other side, unescaped, decoded and shown for 60 paints.
                        lastChatMessage = decodeUtf8(unescape(fields[3]));
                        chatFromSelf = false;
                        chatTimer = 60;
                    }
                } else if (fields[0].equals("300")) {
                    if (fields[2].equals("3001")) {
                        // Incoming challenge: opens the panel, which drawLobby rejects by itself
                        // after about 5 s without an answer.
                        opponentName = fields[3];
                        highlightTimer = 60;
                        challengePanelTimer = 1;
                        searching = false;
                    } else if (fields[2].equals("3002")) {
                        // Answer to the player's challenge. joinResult 0 marks it accepted, and
                        // other values let the player challenge again. The reply panel shows the
                        // result, and roomId comes from field 5.
                        opponentName = fields[3];
                        joinResult = Integer.parseInt(fields[4]);
                        if (joinResult == 0) {
                            challengeAccepted = true;
                        }
                        if (joinResult != 0) {
                            challengeSent = false;
                        }
                        replyPanelTimer = 1;
                        highlightTimer = 60;
                        searching = false;
                        roomId = Integer.parseInt(fields[5]);
                    } else if (fields[2].equals("3003") || fields[2].equals("3004")) {
                        // append a chat line; when full, scroll up and put it last
                        for (int line = 0; line < 10; line++) {
                            if (chatLines[line].equals("")) {
                                chatLines[line] = decodeUtf8(unescape(fields[3]));
                                break;
                            }
                            if (line == 9) {
                                for (int k = 0; k < 10; k++) {
                                    if (k == 9) {
                                        chatLines[k] = decodeUtf8(unescape(fields[3]));
                                    } else {
                                        chatLines[k] = chatLines[k + 1];
                                    }
                                }
                            }
                        }
                    }
                } else if (fields[1].equals("200")) {
                    // These request codes need nothing beyond the success status.
                    if (!fields[0].equals("1003") && !fields[0].equals("1004") && !fields[0].equals("2003") && !fields[0].equals("2004")
                            && !fields[0].equals("2006") && !fields[0].equals("3001") && !fields[0].equals("3003")
                            && !fields[0].equals("3004")) {
                        // The player's own chat line was accepted, so it is shown in the player's
                        // bubble.
                        if (fields[0].equals("2008")) {
                            chatFromSelf = true;
                            chatTimer = 60;
                        } else if (fields[0].equals("101")) {
                            playerName = fields[2];
                        } else if (!fields[0].equals("102")) {
                            if (fields[0].equals("1001")) {
                                // Lobby player list: buddyCount names from field 3 on, with the
                                // other slots left empty.
                                buddyCount = Integer.parseInt(fields[2]);
                                buddyNames = new String[]{"", "", "", "", "", "", "", "", "", ""};
                                for (int k = 0; k < buddyCount; k++) {
                                    buddyNames[k] = fields[3 + k];
                                }
                                searching = false;
                            } else if (fields[0].equals("1002")) {
                                buddyCount = Integer.parseInt(fields[2]);
                                buddyNames = new String[buddyCount];
                                for (int k = 0; k < buddyCount; k++) {
                                    buddyNames[k] = fields[3 + k];
                                }
                                selectedBuddy = 0;
                                // The more-pages flag follows the names. Each further page moves
                                // buddyPageOffset by 10, and the last page resets it to 0.
                                hasMorePages = Integer.parseInt(fields[buddyCount + 3]);
                                if (hasMorePages == 0) {
                                    buddyPageOffset = 0;
                                } else {
                                    buddyPageOffset = buddyPageOffset + 10;
                                }
                                searching = false;
                                buddyState = 0;
                            } else if (fields[0].equals("1005")) {
                                // ranking: own values and the top five
                                profileScore = Integer.parseInt(fields[2]);
                                rank = Integer.parseInt(fields[3]);
                                topNames = new String[5];
                                topScores = new int[5];
                                for (int k = 0; k < 5; k++) {
                                    topNames[k] = fields[4 + k * 2];
                                    topScores[k] = Integer.parseInt(fields[5 + k * 2]);
                                }
                                topScoresPanelTimer = 5;
                            } else if (fields[0].equals("1006")) {
                                // The status change was accepted, so the shown status flips and
                                // blinks for 30 paints.
                                canAct = !canAct;
                                statusBlinkTimer = 30;
                                buddyState = 0;
                            } else if (fields[0].equals("1007")) {
                                playerName = fields[2];
                                profileScore = Integer.parseInt(fields[3]);
                                profileWins = Integer.parseInt(fields[4]);
                                games = Integer.parseInt(fields[5]);
                                if (games > 0) {
                                    // This is an integer percentage, so 7 wins in 9 games gives
                                    // 77. With 0 games the previous profileWinRate is kept.
                                    profileWinRate = profileWins * 100 / games;
                                }
                                profilePanelTimer = 5;
                            } else if (fields[0].equals("2001")) {
                                // Reply to sending the board; it tells this client which side it
                                // plays.
                                playerSide = Integer.parseInt(fields[2]);
                            } else if (fields[0].equals("3002")) {
                                // Reply to answering a challenge: roomId, plus the start panel
                                // when the challenge was accepted.
                                roomId = Integer.parseInt(fields[2]);
                                if (challengeAccepted) {
                                    startPanelTimer = 1;
                                    highlightTimer = 60;
                                }
                            }
                        }
                    }
                } else {
                    // Any other status is an error whose text is field 2. A sent challenge is
                    // released so it can be tried again.
                    searching = false;
                    buddyState = 0;
                    hasError = true;
                    errorMessage = fields[2];
                    errorTimer = 60;
                    errorText = errorMessage;
                    if (challengeSent) {
                        challengeSent = false;
                    }
                }
            } catch (Exception e) {
                // A missing field or a non-numeric value ends in Invalid data.
                searching = false;
                buddyState = 0;
                hasError = true;
                errorMessage = "Invalid data.";
                errorTimer = 60;
                errorText = errorMessage;
            }
        } else if (status == 0) {
            hasError = false;
        }
        if (hasError) {
            // responseReady is set after any error.
            responseReady = true;
        }
    }

    // Escapes characters that would break the server's message format
    public static String cleanText(String s) {
        int length = s.length();
        String result = "";
        for (int index = 0; index < length; index++) {
            char ch = s.charAt(index);
            StringBuffer buffer = new StringBuffer().append(result);
            if (ch == '\t') {
                buffer.append("\\t");
            } else if (ch == '\n') {
                buffer.append("\\n");
            } else if (ch == '\r') {
                buffer.append("\\r");
            } else if (ch == '\\') {
                buffer.append("\\");
            } else if (ch == '|') {
                buffer.append("l");
            } else if (ch == ';') {
                buffer.append(":");
            } else if (ch == '%') {
                buffer.append("%25");
            } else if (ch == '&') {
                buffer.append("%26");
            } else {
                buffer.append(ch);
            }
            result = buffer.toString();
        }
        return result;
    }

  /**
   * Undoes the backslash escapes for tab, newline, return and backslash: the two characters
   * backslash and n become one newline. Any other character is copied as it is.
   */
  private static String unescape(String s) {
    String result = "";
    int len = s.length();

    for (int i = 0; i < len; i++) {
       if ((s.charAt(i)=='\\') && (s.charAt(i+1)=='t')) {
		  result += '\t';
		  i++;
	   } else if ((s.charAt(i)=='\\') && (s.charAt(i+1)=='n')) {
		  result += '\n';
		  i++;
	   } else if ((s.charAt(i)=='\\') && (s.charAt(i+1)=='r')) {
		  result += '\r';
		  i++;
	   } else if ((s.charAt(i)=='\\') && (s.charAt(i+1)=='\\')) {
		  result += '\\';
		  i++;
	   } else {
	      result = result + s.charAt(i);
	   }
	}
    return result;
  }

  /**
   * Treats the platform bytes of s as UTF-8. A lead byte under 128 is one character, a lead under
   * 224 starts a two-byte sequence, and a higher lead starts a three-byte one.
   */
  private static String decodeUtf8(String s) {
    int charIdx, byteIdx;
    int len = s.length();
    char[] charArray = new char[len]; 
    byte[] byteArray = s.getBytes();
    for (charIdx = 0, byteIdx = 0; byteIdx < len; byteIdx++) {
		int val = byteArray[byteIdx] & 0xff;

		// parse 1 byte 7-bit chars
		if (val < 128) {
			charArray[charIdx++] = (char) val ;

		// parse 2 byte 11-bit chars
		} else if (val < 224) {
			// Two bytes give 5 bits from the lead and 6 from the next byte: C3 A9 gives 0xC0 |
			// 0x29 = 0xE9.
			int hi = (val & 0x1f) << 6;
			byteIdx++;
			val = byteArray[byteIdx] & 0x3f;
			charArray[charIdx++] = (char) (hi | val);

		// parse 3 byte 16-bit chars
		} else {
			// Three bytes give 4 + 6 + 6 bits.
			int hi = (val & 0xf) << 12;
			byteIdx++;
			val = byteArray[byteIdx] & 0x3f;
			int mid = val << 6;
			byteIdx++;
			val = byteArray[byteIdx] & 0x3f;
			int c16 = (hi | mid | val);
			//remove UTF8 bom prefix char
			if (c16 != 0xfeff)
			charArray[charIdx++] = (char) c16;
		}
	}

    // charIdx counts the characters produced, which can be fewer than the array's length.
    return new String(charArray, 0, charIdx);
  }

  /**
   * paused stops the tick's per-state logic. animating is false from changeScreen until the
   * following transition reports code 0, and keyPressed ignores keys meanwhile.
   */
  public boolean paused, animating;

  /**
   * Does not switch at once: it blocks keys and starts a 6-step FrameRenderer transition carrying
   * the target state, which the tick passes to runAction when the transition ends.
   */
  public final void changeScreen(int state) {
    this.animating = false;
    FrameRenderer.begin(0, 0, 240, 320, 6, state);
  }

  /**
   * Creates the sound player; setState(11) calls it before the title music starts.
   */
  private static final void initSound() {
    try {
      // On failure soundPlayer keeps its previous value.
      soundPlayer = new SoundPlayer();
    } catch (Exception e) { return; }
  }

  public static Image selfTalkImage, peerTalkImage, cloakImage, iconImage, backgroundImage, robeImage;

  public static Image blueBackImage, goldBackImage;
  public static Image effectsOutImage, redFacingImage, itemSheetImage, bottomBanner;

  public static Image infoSideImage, imgSideRight, markerImage;

  public static Image redImage, yellowImage, blueImage, bottomBar, cursorImage, dotImage, fightArrowImage;

  public static Image[] arrowImages, borderImages, leftBannerImages, rightBannerImages, leftFighterImages, rightFighterImages;

  /**
   * frameCounter counts ticks, count steps the pause transition 0..12, textScroll is the text
   * screens' scroll in pixels (0 or negative), countdown is the setup clock, and cursorRow pairs
   * with cursorCol. The last four are the title slide-in offsets.
   */
  public static int frameCounter, count, enemyLives, textScroll, frameIndex, turnCounter, countdown,
  cursorRow = 0, headerSlide = 0, cardOffsetY = 0, animTick = 0, pieceOffsetX = 0;

  /**
   * barFull true means the current animation has settled and keys may act. barRising is the
   * direction of the menu cursor slide.
   */
  public boolean barRising = false, barFull;

  public int jitterX = 0;
  public int jitterY = 0;

  /**
   * hasError holds the outcome of the last handleServerMessage call, and runAction branches on it.
   * challengeAccepted stays set from accepting until the tick opens the online game.
   */
  public boolean hasError, challengeAccepted;
  public boolean lobbyMenuOpen = false;
  /**
   * Which lobby column the keys act on: true the buddy list, false the chat.
   */
  public boolean buddyListFocused = false;
  public byte selectedBuddy = 0;

  /**
   * First chat line drawn; drawLobby clamps it to 0..8.
   */
  public byte chatScroll = 0;

  /**
   * Replaces the canvas with a login form filled from the stored profile. The MIDlet handles its
   * login and cancel commands.
   */
  public final void showLoginForm() {
      // Up to 27 characters for the phone number and 12 for the password.
      midlet.userField = new TextField("Phone No:", this.player.phoneNumber, 27, TextField.PHONENUMBER);
      midlet.passwordField = new TextField("Password:", this.player.password, 12, TextField.PASSWORD);
      midlet.form = new Form("Login");
      midlet.form.append(midlet.userField);
      midlet.form.append(midlet.passwordField);
      midlet.form.append("For more information please visit www.mobilegames.example");
      midlet.form.addCommand(midlet.loginCommand);
      midlet.form.addCommand(midlet.cancelCommand);
      midlet.form.setCommandListener(midlet);
      midlet.display.setCurrent(midlet.form);
  }

  /**
   * Asks for a nickname of up to 6 characters. buddyState 12 makes runAction(35) send it with
   * request 1004, and a failure reopens this form with the error.
   */
  public final void showNewUserForm() {
      this.buddyState = 12;
      midlet.messageField = new TextField("Nickname:", "", 6, TextField.ANY);
      midlet.form = new Form("New user");
      midlet.form.append(midlet.messageField);
      midlet.form.append("For more information please visit www.mobilegames.example");
      if (this.hasError) {
          midlet.form.append("\nError: " + this.errorMessage);
      }
      midlet.form.addCommand(midlet.sendCommand);
      midlet.form.addCommand(midlet.cancelCommand);
      midlet.form.setCommandListener(midlet);
      midlet.display.setCurrent(midlet.form);
  }

  /**
   * Leaves the current screen (state 30 stops the tick's logic) and does the slow part of a screen
   * change on a new thread: images for the games, login for 34, logout for 36, lobby entry for 35.
   * It ends by calling setState on that thread with the final action.
   */
  public final void runAction(final int requestedAction) {
      this.paused = true;
      this.screenState = 30;
      this.paused = false;
      // These targets show the loading screen (31) while they work.
      if (requestedAction == 90 || requestedAction == 11 || requestedAction == 35 || requestedAction == 91 || requestedAction == 34 || requestedAction == 36) {
          this.screenState = 31;
      }
      new Thread() {
          // A field, so the branches below can redirect: a good login turns 34 into 35, logout
          // ends in 12, and a failed lobby entry ends in 12.
          public int action = requestedAction;
          public void run() {
              try {
                  if (action == 90 || action == 91) {
                      try {
                          loadProgress = 0;

                          // Every image is loaded once and kept in a static field, so a second
                          // game loads nothing.
                          if (battleBgImage == null) {
                              battleBgImage = Image.createImage("/Battlebg.png");
                          }

                          if (backgroundImage == null) {
                              backgroundImage = Image.createImage("/Background.png");
                          }

                          if (effectsOutImage == null) {
                              effectsOutImage = Image.createImage("/Effectsout.png");
                          }

                          // Each step moves the loading bar on by a fifth.
                          loadProgress = 20;

                          if (blueBackImage == null) {
                              blueBackImage = Image.createImage("/BlueBack.png");
                          }

                          if (goldBackImage == null) {
                              goldBackImage = Image.createImage("/GoldBack.png");
                          }

                          if (robeImage == null) {
                              robeImage = Image.createImage("/Robe.png");
                          }

                          loadProgress = 40;

                          if (redFacingImage == null) {
                              redFacingImage = Image.createImage("/RedFacing.png");
                          }

                          // Fighter sheets in hand order 0, 1, 2, to match playerHand and
                          // enemyHand.
                          if (leftFighterImages == null) {
                              leftFighterImages = new Image[3];
                              leftFighterImages[0] = Image.createImage("/SiccorFight.png");
                              leftFighterImages[1] = Image.createImage("/PaperFight.png");
                              leftFighterImages[2] = Image.createImage("/RockFight.png");
                          }

                          if (rightFighterImages == null) {
                              rightFighterImages = new Image[3];
                              rightFighterImages[0] = Image.createImage("/SiccorFightb.png");
                              rightFighterImages[1] = Image.createImage("/PaperFightb.png");
                              rightFighterImages[2] = Image.createImage("/RockFightb.png");
                          }

                          if (leftBannerImages == null) {
                              leftBannerImages = new Image[3];
                              leftBannerImages[0] = Image.createImage("/Effects2.png");
                              leftBannerImages[1] = Image.createImage("/Effects1.png");
                              leftBannerImages[2] = Image.createImage("/Effects3.png");
                          }

                          if (rightBannerImages == null) {
                              rightBannerImages = new Image[3];
                              rightBannerImages[0] = Image.createImage("/Effects2b.png");
                              rightBannerImages[1] = Image.createImage("/Effects1b.png");
                              rightBannerImages[2] = Image.createImage("/Effects3b.png");
                          }

                          loadProgress = 60;

                          if (infoSideImage == null) {
                              infoSideImage = Image.createImage("/Infoside.png");
                          }

                          if (markerImage == null) {
                              markerImage = Image.createImage("/Marker.png");
                          }

                          if (itemSheetImage == null) {
                              itemSheetImage = Image.createImage("/Effects.png");
                          }

                          if (cloakImage == null) {
                              cloakImage = Image.createImage("/Cloakhide.png");
                          }

                          loadProgress = 80;
                          if (selfTalkImage == null) {
                              selfTalkImage = Image.createImage("/Talk.png");
                          }

                          if (peerTalkImage == null) {
                              peerTalkImage = Image.createImage("/Talk2.png");
                          }

                          if (imgSideRight == null) {
                              imgSideRight = Image.createImage("/Infoside2.png");
                          }

                          if (fightBgImage == null) {
                              fightBgImage = Image.createImage("/Fightbg.png");
                          }

                          if (fightArrowImage == null) {
                              fightArrowImage = Image.createImage("/Fightarrow.png");
                          }

                          loadProgress = 100;

                          // Online game: after resetting the sequence, restarts the connection's
                          // worker with a q=200 request for this room; the tick then polls id 200.
                          if (action == 91) {
                              connection.stopWorker();
                              ResponseFetcher.resetSequence();
                              connection.startRequest("q=200|" + player.phoneNumber + "|" + player.password + "|" + platform + "|" + player.clientId + "|" + roomId + "|", 10);
                          }
                      } catch (Exception ex) { }
                  }

                  // Login: request 101, waited on here. An error reopens the login form; without
                  // one, the new user form or the lobby (action 35) follows.
                  if (action == 34) {
                      errorTimer = 0;

                      connection.submitRequest("q=101|" + player.phoneNumber + "|" + player.password + "|" + platform + "|" + player.clientId + "|");
                      handleServerMessage(101);

                      if (hasError) {
                          showLoginForm();
                      } else {
                          if (playerName == "") {
                              showNewUserForm();

                          } else {

                              action = 35;   
                          }
                      }
                  }

                  // Logout: the worker is stopped, request 102 is waited on, the connection is
                  // shut down and the chat is cleared before the return to the menu.
                  if (action == 36) {
                      buddyState = 11;
                      connection.stopWorker();
                      connection.submitRequest("q=102|" + player.phoneNumber + "|" + player.password + "|" + platform + "|" + player.clientId + "|");
                      handleServerMessage(102);
                      connection.shutdown();
                      for (int i = 0; i < 10; i++) {
                          chatLines[i] = "";
                      }
                      action = 12;
                  }

                  // Lobby entry: clears the chat and resets the room.
                  if (action == 35) {
                      for (int i = 0; i < 10; i++) {
                          chatLines[i] = "";
                      }
                      roomId = 0;
                      errorTimer = 0;

                      // Coming from the new user form, the nickname is sent with 1004, and on
                      // error the form is shown again.
                      if (buddyState == 12) {
                          if (cleanText(midlet.messageField.getString().trim()) != "") {
                              connection.submitRequest("q=1004|" + player.phoneNumber + "|" + player.password + "|" + platform + "|" + player.clientId + "|" + cleanText(midlet.messageField.getString()) + "|");
                          }
                          handleServerMessage(1004);
                          if (hasError) {
                              showNewUserForm();
                              action = 34;
                          } else {
                              buddyState = 0;
                          }
                      }

                      if (!hasError) {
                          // Player list request 1001 with 10, 0, 0. If it succeeds, the worker
                          // restarts with the lobby poll q=300, which the tick reads with id 300.
                          connection.submitRequest("q=1001|" + player.phoneNumber + "|" + player.password + "|" + platform + "|" + player.clientId + "|10|0|0|");
                          handleServerMessage(1001);
                          if (!hasError) {
                              connection.stopWorker();
                              ResponseFetcher.resetSequence();
                              connection.startRequest("q=300|" + player.phoneNumber + "|" + player.password + "|" + platform + "|" + player.clientId + "|0|", 10);
                          }
                      }

                      // Any error on the way returns to the menu.
                      if (hasError) {
                          action = 12;
                      }
                  }
                  Thread.currentThread().sleep(50);
              } catch (Exception e) { }
              setState(action);
          }
      }.start();
  }

  /**
   * Switches to a state after runAction has done the slow work. It prepares the state's fields and
   * images, starts a transition with code 0 (except on exit) and only then sets screenState, so
   * the tick and paint see the new state once it is ready.
   */
  public final void setState(int state) {
     if (state == 90 || state == 91) {
         buddyState = 0;
         // A fresh game for both solo and online play.
         resetGame();
     } else if (state == 11) {
       // State 11, the title, is the first state after the splash. It creates sound, the profile
       // and random, then switches the display to this canvas.
       initSound();
       try {
         Thread.currentThread().sleep(30);
       } catch (Exception e) {}

       String uid = "", gid = "";
       try
       {
         gid = midlet.getAppProperty("gid");
         uid = midlet.getAppProperty("uid");

         // The profile is built from the gid and uid application properties; if that fails, it is
         // built again with an empty uid.
         player = new PlayerProfile(gid, uid);
       }
         catch (Exception ex) {

         player = new PlayerProfile(gid, "");
     }
       try
       {
         Thread.currentThread().sleep(30);
         if (iconImage == null) {
           iconImage = Image.createImage("/Mainlogo3.png");
         }

         if (logoImage == null) {
           logoImage = Image.createImage("/Mtitle.png");
         }

         if (bottomBanner == null) {
           bottomBanner = Image.createImage("/Ozura.png");
         }

         if (redImage == null) {
           redImage = Image.createImage("/Red.png");
         }

         if (yellowImage == null) {
           yellowImage = Image.createImage("/Yellow.png");
         }

         if (blueImage == null) {
           blueImage = Image.createImage("/Blue.png");
         }

         if (arrowImages == null) {
           arrowImages = new Image[4];
           // Four 7x7 arrow frames cut from one data pair. drawHelpScreen uses [1] and [0] to mark
           // text below and above, and the tie and morph displays use [3] and [2].
           byte[] buf = ImageLoader.loadData("/LRUD.p"),
                 pal = ImageLoader.loadData("/LRUD.d");

           arrowImages[0] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 0, 0, 0);
           arrowImages[1] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 2, 0, 0);
           arrowImages[2] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 1, 0, 0);
           arrowImages[3] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 3, 0, 0);
         }
       } catch (Exception exp) {
         System.out.println("Image not found\n" + exp);
       }

       try {
          Thread.currentThread().sleep(30);
       } catch (Exception e) {}

       soundPlayer.playTrack(0, 15, -1);

       // The only place random is created.
       this.random = new Random(System.currentTimeMillis());

       // The title pieces start away from their rest positions, and drawTitleScreen moves them 46
       // px a frame back to 0.
       this.pieceOffsetX = 180;
       this.animTick = 270;
       this.cardOffsetY = 360;
       this.headerSlide = 450;

       frameCounter = 0;
       System.gc();
       // The canvas replaces the splash, and the references to the splash are dropped.
       midlet.display.setCurrent(midlet.game);

       midlet.splash.logoImage = null;
       midlet.splash = null;
     } else if (state == 12) {

       // menuLabels is null only on the first visit; later visits restart soundPlayer instead
       // of rebuilding the labels.
       if (menuLabels != null) {
            soundPlayer.playTrack(0, 15, -1);
       }
       else {
       // drawTitleScreen shows these labels by index. Both sound toggles rewrite index 2 as Sound
       // On or Sound Off, and the pause menu shows it too.
       this.menuLabels = new String[] {"Solo Play","High Score", "Sound On", "About", "Help", "Online Play", "Invite Friend", "Exit"};
       }
       this.fadeLevel = 0;

       try {
         if (iconImage == null) {
           iconImage = Image.createImage("/Mainlogo3.png");
         }

         if (logoImage == null) {
           logoImage = Image.createImage("/Mtitle.png");
         }

         if (bottomBar == null) {
           bottomBar = Image.createImage("/Sword.png");
         }

         if (cursorImage == null) {
           cursorImage = Image.createImage("/Swordcover.png");
         }

         if (dotImage == null) {
           dotImage = Image.createImage("/Light.png");
         }

         if (borderImages == null) {
           borderImages = new Image[4];
           byte[] buf = ImageLoader.loadData("/Border.p"),
                  pal = ImageLoader.loadData("/Border.d");

           for (int a = 0; a < 4; a++) {
            borderImages[a] = ImageLoader.createImage(34, 22, 3, pal, buf, 0, a * 2, 0, 0);
           }
         }
       } catch (Exception exp) {
         System.out.println("Image not found\n" + exp);
       }

       this.jitterX = 0;
       this.jitterY = 0;

       this.pieceOffsetX = 0;
       this.animTick = 0;
       this.cardOffsetY = 0;
       this.headerSlide = 0;
       // The cursor first slides in. The tick's state-12 branch raises fadeLevel to 150 and then
       // sets barFull, which lets the menu keys act.
       this.barRising = true;
       this.barFull = false;

       frameCounter = 0;
       // Clears gameOver, which the high score screen reads to show its +1 and plus-lives preview.
       this.gameOver = false;
     } else if (state == 42 || state == 41 || state == 60 || state == 50 || state == 70) {
       // Text screens load their lines; the high score screen (50) has none.
       if (state != 50 && state != 70) {
         loadHelpText(state);
       }

       // The side picture starts 180 px from its rest position and slides in.
       this.animTick = 180;
       this.pieceOffsetX = 0;
       this.jitterX = 0;
       this.jitterY = 0;
       this.barFull = true;
       // nextInt() % 3 lies in -2..2; abs gives 0..2, mapped to pictureIndex 1, 2, 0.
       switch (Math.abs(random.nextInt() % 3)) {
         case 0:
           pictureIndex = 1;
           break;

         case 1:
           pictureIndex = 2;
           break;

         default:
           pictureIndex = 0;
           break;
       }

       inputMode = 0;
       // textScroll 0 shows the first line.
       textScroll = 0;
       try {

         if (iconImage == null) {
           iconImage = Image.createImage("/Mainlogo3.png");
         }

         if (logoImage == null) {
           logoImage = Image.createImage("/Mtitle.png");
         }

         if (state != 50 && arrowImages == null) {
           arrowImages = new Image[4];
           byte[] buf = ImageLoader.loadData("/LRUD.p"),
                 pal = ImageLoader.loadData("/LRUD.d");

           arrowImages[0] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 0, 0, 0);
           arrowImages[1] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 2, 0, 0);
           arrowImages[2] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 1, 0, 0);
           arrowImages[3] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 3, 0, 0);

         }
       } catch (Exception e) {}

       frameCounter = 0;
     } else if (state == 33) {
         // Status screen: starts run() on a new worker thread. Replacing workerThread leaves any
         // earlier request to stop at its next check.
         workerThread = null;
         workerThread = new Thread(this);
         workerThread.start();
     } else if (state == 34) {

     } else if (state == 35) {
         // Lobby defaults: focus on the buddy list, menu closed and every panel idle.
         buddyListFocused = true;
         lobbyMenuOpen = false;
         selectedBuddy = 0;
         chatScroll = 0;
         buddyPageOffset = 0;
         canAct = true;
         topScoresPanelTimer = 0;
         profilePanelTimer = 0;
         challengePanelTimer = -1;
         statusBlinkTimer = 0;
         challengeSent = false;
         acceptHighlighted = false;
         replyPanelTimer = -1;
         startPanelTimer = -1;
         challengeAccepted = false;
     } else if (state == 20) {
       try {
         if (iconImage == null) {
           iconImage = Image.createImage("/Mainlogo3.png");
         }

         if (logoImage == null) {
           logoImage = Image.createImage("/Mtitle.png");
         }


         // Exit screen: the music stops, and the tick ends the MIDlet 2 s later.
         soundPlayer.stopTrack(0);
       } catch (Exception e) {}
     }

     if (state != 20) {
       // A transition with code 0; the tick re-enables keys when it ends. The exit screen starts
       // none.
       FrameRenderer.begin(0, 0, 240, 320, 6, 0);
     }

     this.screenState = state;

     repaint();
     // serviceRepaints makes the new screen paint before this thread goes on.
     serviceRepaints();
     System.gc();
   }
   public byte gameState;
   public static int stage;
   public static int score;
   public int fadeColor;
   /**
    * Frames left in the clash animation, 24 at the start. The slide waits while it is above 0.
    */
   public int clashTimer;
   public int clashFrame;
   /**
    * x of the player's fighter; rightFighterX holds the opponent's during a clash.
    */
   public int leftFighterX;
   public int rightFighterX;
   /**
    * Squares of the player's and the opponent's piece in the current clash, whichever of them
    * moved.
    */
   public int enemyCol;
   public int enemyRow;
   public int playerCol;
   public int playerRow;
   /**
    * Hands fighting in the clash, 0..2, or 5 for a Lucky Star until it is resolved.
    */
   public int playerHand;
   public int enemyHand;
   /**
    * Offsets and step of the Morph Potion animation, which moves the piece toward the centre of
    * the fight area and back.
    */
   public int pickOffsetX;
   public int pickOffsetY;
   public int pickStep;
   public boolean sendPending;
   /**
    * Top-left pixel of the square being drawn: column*32 + 25 and row*33 + 16.
    */
   public int cellX;
   public int cellY;
   /**
    * Vertical offset into the piece sheet: 135 px per hand row, plus 45 or 90 for the walking
    * frames.
    */
   public int spriteOffset;

   /**
    * Draws the game screen and also runs much of the game. It advances each move's slide, settles
    * clashes, ties, traps and turn changes, drops crates and plays the clash, morph, start and
    * pause animations. These steps run once per paint, so they follow the repaint rate.
    */
   private void drawFrame() {
      try {
         graphics.setClip(0, 0, 240, 320);
         // Board background, then the cream info strip from y 260 with two red rules.
         graphics.drawImage(backgroundImage, 0, 0, 20);
         graphics.setColor(255, 245, 214);
         graphics.fillRect(0, 260, 240, 57);
         graphics.setColor(197, 0, 0);
         graphics.fillRect(0, 262, 240, 1);
         graphics.fillRect(0, 313, 240, 1);
         graphics.drawImage(infoSideImage, 0, 258, 20);
         graphics.drawImage(imgSideRight, 230, 258, 20);
         // Skip-tutorial prompt; the box frames Yes at y 156 or No at y 167.
         if (this.skipPromptShown) {
            graphics.setColor(255, 245, 214);
            graphics.fillRect(0, 140, 240, 40);
            graphics.setColor(197, 0, 0);
            graphics.drawRect(0, 140, 240, 40);
            BitmapFont.drawText("Skip tutorial?", 120, 143, 2, 1);
            BitmapFont.drawText("Yes", 120, 157, 2, 1);
            BitmapFont.drawText("No", 120, 168, 2, 1);
            graphics.drawRect(3, 156 + (this.skipYesSelected ? 0 : 11), 233, 11);
         } else {
            // Board during play; the else branch draws the setup and result boards.
            if (!gameOver) {
               for (int row = 0; row < 6; ++row) {
                  for (int col = 0; col < 6; ++col) {
                     // The square at row 4, column 2 starts at (89, 148).
                     this.cellX = col * 32 + 25;
                     this.cellY = row * 33 + 16;
                     if (board[row][col] != 0) {
                        // Own pieces use the sheet row of their hand, and revealed opponent pieces
                        // (20..29) use rows 1 to 3. Covered opponent pieces (the 120s) all use row
                        // 0, so their hand never shows.
                        if (board[row][col] % 100 / 10 == this.myPieceType) {
                           this.spriteOffset = board[row][col] % 10 * 135;
                        } else if (board[row][col] / 10 == this.enemyStyle) {
                           this.spriteOffset = (board[row][col] % 10 + 1) * 135;
                        } else if (board[row][col] % 100 / 10 == this.enemyStyle) {
                           this.spriteOffset = 0;
                        }

                        // The moving piece slides toward the target by 8*(5-moveCooldown). moveCooldown 4
                        // gives 8 px and moveCooldown 1 gives 32 px, one full column.
                        if (this.moveCooldown > 0 && col == cursorCol && row == cursorRow) {
                           // The slide direction comes from where the target lies relative to the
                           // mover's square.
                           if (cursorCol > targetCol) {
                              this.cellX -= 8 * (5 - this.moveCooldown);
                           } else if (cursorCol < targetCol) {
                              this.cellX += 8 * (5 - this.moveCooldown);
                           } else if (cursorRow > targetRow) {
                              this.cellY -= 8 * (5 - this.moveCooldown);
                           } else if (cursorRow < targetRow) {
                              this.cellY += 8 * (5 - this.moveCooldown);
                           }

                           // The first clash during the tutorial opens page 5.
                           if (this.tutorialPage == 4 && captured && this.moveCooldown == 4) {
                              this.tutorialPage = 5;
                              this.loadHelpText(90);
                              this.tutorialOpen = true;
                           }

                           // Walking frames: +45 at cooldown 4 and 1, +90 at 3 and 2.
                           if (this.moveCooldown != 4 && this.moveCooldown != 1) {
                              if (this.moveCooldown == 2 || this.moveCooldown == 3) {
                                 this.spriteOffset += 90;
                              }
                           } else {
                              this.spriteOffset += 45;
                           }

                           // The slide is frozen while a clash plays or a tutorial page is open.
                           if (this.clashTimer == 0 && !this.tutorialOpen) {
                              --this.moveCooldown;
                           }

                           // In online play the slide is held one step short of the clash until
                           // the opponent's hand (enemyPick) arrives.
                           if (this.screenState == 91 && this.enemyPick == -1 && this.awaitingReply) {
                              this.moveCooldown = 2;
                           }

                           // The decrement above runs first, so the clash resolves on the frame
                           // moveCooldown drops from 2 to 1, and it resolves only for confirmed moves.
                           if (captured && this.moveCooldown == 1 && this.clashTimer == 0 && !this.tutorialOpen) {
                              // Maps mover and target to player and opponent: on the player's turn
                              // the player moved.
                              if (this.myTurn) {
                                 this.enemyCol = targetCol;
                                 this.enemyRow = targetRow;
                                 this.playerCol = cursorCol;
                                 this.playerRow = cursorRow;
                              } else {
                                 this.playerCol = targetCol;
                                 this.playerRow = targetRow;
                                 this.enemyCol = cursorCol;
                                 this.enemyRow = cursorRow;
                              }

                              // A Lucky Star fights as hand 5 and is used up.
                              if (this.playerRow == this.jokerRow && this.playerCol == this.jokerCol) {
                                 this.playerHand = 5;
                                 this.jokerCol = -1;
                                 this.jokerRow = -1;
                              } else {
                                 this.playerHand = board[this.playerRow][this.playerCol] % 10;
                              }

                              if (this.enemyRow == this.enemyJokerRow && this.enemyCol == this.enemyJokerCol) {
                                 this.enemyHand = 5;
                                 this.enemyJokerCol = -1;
                                 this.enemyJokerRow = -1;
                              } else if (this.enemyPick >= 0) {
                                 this.enemyHand = this.enemyPick;
                                 board[this.enemyRow][this.enemyCol] = this.enemyPick + 20;
                                 this.enemyPick = -1;
                              } else {
                                 this.enemyHand = board[this.enemyRow][this.enemyCol] % 10;
                              }

                              // a hidden enemy piece sometimes turns into the hand that beats the player's
                              if (!this.myTurn && board[this.enemyRow][this.enemyCol] > 100 && this.screenState != 91
                                    && Math.abs(this.random.nextInt() % 100) > 50) {
                                 switch (this.playerHand) {
                                 case 0:
                                    this.enemyHand = 2;
                                    break;
                                 case 1:
                                    this.enemyHand = 0;
                                    break;
                                 case 2:
                                    this.enemyHand = 1;
                                    break;
                                 default:
                                    break;
                                 }

                                 board[this.enemyRow][this.enemyCol] = this.enemyHand + 20;
                              }

                              // hand 0 beats 1, 1 beats 2, 2 beats 0; hand 5 always wins against another hand
                              if (this.playerHand == 5 && this.enemyHand != 5) {
                                 this.playerScored = true;
                                 // The Lucky Star becomes the hand that beats the other one:
                                 // against 0 it is 2, against 1 it is 0, against 2 it is 1. The
                                 // piece keeps that hand, revealed.
                                 if (this.enemyHand == 0) {
                                    this.playerHand = 2;
                                 } else if (this.enemyHand == 1) {
                                    this.playerHand = 0;
                                 } else {
                                    this.playerHand = 1;
                                 }

                                 board[this.playerRow][this.playerCol] = this.playerHand + 10;
                              } else if (this.enemyHand == 5 && this.playerHand != 5) {
                                 // The same for the opponent's Lucky Star.
                                 this.enemyScored = true;
                                 if (this.playerHand == 0) {
                                    this.enemyHand = 2;
                                 } else if (this.playerHand == 1) {
                                    this.enemyHand = 0;
                                 } else {
                                    this.enemyHand = 1;
                                 }

                                 board[this.enemyRow][this.enemyCol] = this.enemyHand + 20;
                              } else if (this.playerHand == this.enemyHand) {
                                 // On joker against joker, both reset to hand 0, so attackType
                                 // below holds 0 rather than 5.
                                 if (this.playerHand == 5) {
                                    this.playerHand = 0;
                                    this.enemyHand = 0;
                                 }

                                 // A tie sets tieCounter 5 instead of deciding a winner. The
                                 // move-finish block needs tieCounter 0, so the pieces stay where
                                 // they are until tieCounter is cleared.
                                 this.tieCounter = 5;
                                 this.attackType = this.playerHand;
                                 // 150 ticks, about 12.5 s, to pick again; the tick counts the
                                 // message down.
                                 repickTimer = 150;
                                 this.messageLines[0] = "Choose Again!";
                                 this.messageLines[1] = "Select in 10 seconds";
                                 this.messageTimer = 0;
                                 // The player's piece is the one that picks again. In solo play
                                 // the computer picks at once; online, sendPending is set.
                                 this.pickCol = this.playerCol;
                                 this.pickRow = this.playerRow;
                                 if (this.screenState != 91) {
                                    this.performAction(4);
                                 } else {
                                    this.sendPending = true;
                                 }
                              } else if (this.playerHand == 0 && this.enemyHand == 1 || this.playerHand == 1 && this.enemyHand == 2 || this.playerHand == 2 && this.enemyHand == 0) {
                                 // A player win, e.g. 1 against 2. Any other unequal pair is an
                                 // opponent win.
                                 this.playerScored = true;
                              } else {
                                 this.enemyScored = true;
                              }

                              // Puts cursor and target back as mover and destination for the
                              // move-finish step.
                              if (this.myTurn) {
                                 targetCol = this.enemyCol;
                                 targetRow = this.enemyRow;
                                 cursorCol = this.playerCol;
                                 cursorRow = this.playerRow;
                              } else {
                                 targetCol = this.playerCol;
                                 targetRow = this.playerRow;
                                 cursorCol = this.enemyCol;
                                 cursorRow = this.enemyRow;
                              }

                              // Both fighters are revealed by removing the 100 flag.
                              if (board[this.enemyRow][this.enemyCol] > 100) {
                                 board[this.enemyRow][this.enemyCol] -= 100;
                              }

                              if (board[this.playerRow][this.playerCol] > 100) {
                                 board[this.playerRow][this.playerCol] -= 100;
                              }

                              // Starts the 24-frame fight. moveCooldown stays at 1 until it ends.
                              this.clashTimer = 24;
                           }

                           // Move finish, once the slide and any clash are over and no tie is
                           // pending.
                           if (this.moveCooldown == 0 && this.tieCounter == 0) {
                              // Also runs for moves with captured false, which never go
                              // through the clash block.
                              if (this.playerScored || this.enemyScored || !captured) {
                                 // the clash loser's square is taken by the winner
                                 if (this.myTurn ? this.enemyScored : this.playerScored) {
                                    // If the mover lost, the target's value is copied onto the
                                    // mover's square, which is cleared below, so the mover
                                    // disappears. Otherwise the mover's value moves onto the
                                    // target.
                                    board[cursorRow][cursorCol] = board[targetRow][targetCol];
                                 } else {
                                    board[targetRow][targetCol] = board[cursorRow][cursorCol];
                                 }

                                 // Redraws the piece now on the target inside this square's clip,
                                 // with its cloak and robe.
                                 graphics.setClip(this.cellX, this.cellY, 28, 45);
                                 switch (board[targetRow][targetCol] / 10) {
                                 case 1:
                                 case 11:
                                    if (this.jokerCol == targetCol && this.jokerRow == targetRow && frameCounter % 4 > 1) {
                                       graphics.drawImage(goldBackImage, this.cellX, this.cellY - this.spriteOffset, 20);
                                       break;
                                    }

                                    graphics.drawImage(blueBackImage, this.cellX, this.cellY - this.spriteOffset, 20);
                                    break;
                                 case 2:
                                 case 12:
                                    graphics.drawImage(redFacingImage, this.cellX, this.cellY - this.spriteOffset, 20);
                                    break;
                                 default:
                                    break;
                                 }

                                 graphics.setClip(0, 0, 240, 320);
                                 if (board[row][col] / 10 == this.myPieceType + 10) {
                                    graphics.setClip(this.cellX + 3, this.cellY + 21, 21, 17);
                                    graphics.drawImage(cloakImage, this.cellX + 3, this.cellY + 21, 20);
                                    graphics.setClip(0, 0, 240, 320);
                                 }

                                 if (this.kingCol == col && this.kingRow == row && board[row][col] % 100 / 10 == this.myPieceType) {
                                    graphics.setClip(this.cellX + 3, this.cellY + 21, 21, 17);
                                    graphics.drawImage(robeImage, this.cellX + 3 - (frameCounter % 4 > 1 ? 0 : 21), this.cellY + 21, 20);
                                    graphics.setClip(0, 0, 240, 320);
                                 }

                                 // This reads the mover's square before it is cleared below. A
                                 // flag moves with its carrier only if that square still holds the
                                 // owner's piece.
                                 if (this.kingCol == cursorCol && this.kingRow == cursorRow && board[cursorRow][cursorCol] % 100 / 10 == this.myPieceType) {
                                    this.kingCol = targetCol;
                                    this.kingRow = targetRow;
                                 } else if (this.enemyKingCol == cursorCol && this.enemyKingRow == cursorRow && board[cursorRow][cursorCol] % 100 / 10 == this.enemyStyle) {
                                    this.enemyKingCol = targetCol;
                                    this.enemyKingRow = targetRow;
                                 }
                              }

                              // The mover's old square is always emptied, and a Lucky Star flag on
                              // it follows to the target.
                              board[cursorRow][cursorCol] = 0;
                              if (this.jokerCol == cursorCol && this.jokerRow == cursorRow) {
                                 this.jokerCol = targetCol;
                                 this.jokerRow = targetRow;
                              } else if (this.enemyJokerCol == cursorCol && this.enemyJokerRow == cursorRow) {
                                 this.enemyJokerCol = targetCol;
                                 this.enemyJokerRow = targetRow;
                              }

                              // A player piece ending on the opponent's mine loses, and the blast
                              // starts at fxKind 2 and blinkPhase 6. The player's own mine works
                              // the same way for opponent pieces.
                              if (this.enemyTrapCol == targetCol && this.enemyTrapRow == targetRow && board[this.enemyTrapRow][this.enemyTrapCol] % 100 / 10 == this.myPieceType) {
                                 this.enemyScored = true;
                                 this.fxKind = 2;
                                 this.fxCol = this.enemyTrapCol;
                                 this.fxRow = this.enemyTrapRow;
                                 this.enemyTrapCol = -1;
                                 this.enemyTrapRow = -1;
                                 this.blinkPhase = 6;
                              } else if (this.trapCol == targetCol && this.trapRow == targetRow && board[this.trapRow][this.trapCol] % 100 / 10 == this.enemyStyle) {
                                 this.playerScored = true;
                                 this.fxKind = 2;
                                 this.fxCol = this.trapCol;
                                 this.fxRow = this.trapRow;
                                 this.trapCol = -1;
                                 this.trapRow = -1;
                                 this.blinkPhase = 6;
                              }

                              // A won clash costs the loser one life, and losing the king costs
                              // all of them. That happens when the opponent's king was the target
                              // on the player's turn, or the mover on the opponent's turn.
                              if (this.playerScored) {
                                 --enemyLives;
                                 if (this.enemyKingCol == targetCol && this.enemyKingRow == targetRow && this.myTurn || this.enemyKingCol == cursorCol && this.enemyKingRow == cursorRow && !this.myTurn) {
                                    enemyLives = 0;
                                 }
                              }

                              if (this.enemyScored) {
                                 // The mirror case for the player's king.
                                 --playerLives;
                                 if (this.kingCol == cursorCol && this.kingRow == cursorRow && this.myTurn || this.kingCol == targetCol && this.kingRow == targetRow && !this.myTurn) {
                                    playerLives = 0;
                                 }
                              }

                              // Turn change, with the same resets as performAction and the 2002
                              // pass message. Online, sendPending is set.
                              cursorRow = targetRow;
                              cursorCol = targetCol;
                              this.myTurn = !this.myTurn;
                              this.enemyCooldown = 8;
                              turnTimer = 0;
                              this.barFull = true;
                              highlightLast = false;
                              repickTimer = 0;
                              captured = false;
                              this.playerScored = false;
                              this.enemyScored = false;
                              if (this.screenState == 91) {
                                 this.sendPending = true;
                              }

                              if (!this.myTurn) {
                                 ++turnCounter;
                              }

                              if (this.myTurn) {
                                 // The player's cursor returns to the last move's target, or to
                                 // row 4, column 0.
                                 cursorRow = this.savedCursorRow == -1 ? 4 : this.savedCursorRow;
                                 cursorCol = this.savedCursorCol == -1 ? 0 : this.savedCursorCol;
                              }
                           }
                        }

                        // Normal drawing of this square: own pieces are values 10..19 or 110..119,
                        // opponent pieces 20..29 or 120..129.
                        graphics.setClip(this.cellX, this.cellY, 28, 45);
                        switch (board[row][col] / 10) {
                        case 1:
                        case 11:
                           // A Lucky Star blinks gold for two of every four frames.
                           if (this.jokerCol == col && this.jokerRow == row && frameCounter % 4 > 1) {
                              graphics.drawImage(goldBackImage, this.cellX, this.cellY - this.spriteOffset, 20);
                              break;
                           }

                           graphics.drawImage(blueBackImage, this.cellX, this.cellY - this.spriteOffset, 20);
                           break;
                        case 2:
                        case 12:
                           graphics.drawImage(redFacingImage, this.cellX, this.cellY - this.spriteOffset, 20);
                           break;
                        default:
                           break;
                        }

                        graphics.setClip(0, 0, 240, 320);
                        // Own covered pieces get the cloak overlay.
                        if (board[row][col] / 10 == this.myPieceType + 10) {
                           graphics.setClip(this.cellX + 3, this.cellY + 21, 21, 17);
                           graphics.drawImage(cloakImage, this.cellX + 3, this.cellY + 21, 20);
                           graphics.setClip(0, 0, 240, 320);
                        }

                        // The player's king wears the robe, alternating two 21-px frames.
                        if (this.kingCol == col && this.kingRow == row) {
                           graphics.setClip(this.cellX + 3, this.cellY + 21, 21, 17);
                           graphics.drawImage(robeImage, this.cellX + 3 - (frameCounter % 4 > 1 ? 0 : 21), this.cellY + 21, 20);
                           graphics.setClip(0, 0, 240, 320);
                        }
                     }

                     // While a crate is active, the cursor uses the third and fourth 24-px marker
                     // frames. Otherwise it uses the first two, and the third and fourth mark a
                     // chosen move's target.
                     if (this.crateSpot > 0) {
                        if (cursorCol == col && cursorRow == row) {
                           graphics.setClip(this.cellX + 2, this.cellY + 27, 24, 18);
                           graphics.drawImage(markerImage, this.cellX + 2 - (frameCounter % 6 > 3 ? 48 : 72), this.cellY + 27, 20);
                           graphics.setClip(0, 0, 240, 320);
                        }
                     } else {
                        if (cursorCol == col && cursorRow == row) {
                           graphics.setClip(this.cellX + 2, this.cellY + 27, 24, 18);
                           graphics.drawImage(markerImage, this.cellX + 2 - (frameCounter % 6 > 3 ? 0 : 24), this.cellY + 27, 20);
                           graphics.setClip(0, 0, 240, 320);
                        }

                        if (highlightLast && targetCol == col && targetRow == row) {
                           graphics.setClip(this.cellX + 2, this.cellY + 27, 24, 18);
                           graphics.drawImage(markerImage, this.cellX + 2 - (frameCounter % 6 > 3 ? 48 : 72), this.cellY + 27, 20);
                           graphics.setClip(0, 0, 240, 320);
                        }
                     }

                     // fxKind picks the effect frame, 40 px per step. The player's own mine is
                     // drawn when no effect covers it; the opponent's mine is never drawn.
                     if (this.fxCol == col && this.fxRow == row && this.blinkPhase > 0) {
                        graphics.setClip(col * 32 + 20, row * 33 + 34, 40, 40);
                        graphics.drawImage(effectsOutImage, col * 32 + 20, row * 33 + 34 - (this.fxKind - 1) * 40, 20);
                        graphics.setClip(0, 0, 240, 320);
                     } else if (this.trapCol == col && this.trapRow == row) {
                        graphics.setClip(col * 32 + 20, row * 33 + 34, 40, 40);
                        graphics.drawImage(effectsOutImage, col * 32 + 20, row * 33 + 34, 20);
                        graphics.setClip(0, 0, 240, 320);
                     }
                  }
               }

               // A bonus item drops while crateSpot > 0 on rounds divisible by 5, including round
               // 0. It falls 54 px per frame, y = 273 - crateSpot. From 265 its y runs 8, 62, 116,
               // 170, 224, then clamps at 272 once crateSpot is pinned to 1.
               if (this.crateSpot > 0 && turnCounter % 5 == 0) {
                  // The first crate during the tutorial opens page 7.
                  if (this.tutorialPage > 0 && this.tutorialPage < 9 && this.crateSpot == 265) {
                     this.tutorialPage = 7;
                     this.loadHelpText(90);
                     this.tutorialOpen = true;
                  }

                  graphics.setClip(15, 273 - this.crateSpot, 24, 24);
                  // The item sheet holds 24-px frames, and actionType picks the frame counted from
                  // 1.
                  graphics.drawImage(itemSheetImage, 15 - (this.actionType - 1) * 24, 273 - this.crateSpot, 20);
                  this.crateSpot -= 54;
                  if (this.crateSpot < 1) {
                     this.crateSpot = 1;
                     // Once landed, keys act again unless a pause fade is running.
                     if (!this.fadeIn) {
                        this.barFull = true;
                     }
                  }
               }

               // Clash animation, 24 frames.
               if (this.clashTimer > 0 && !this.tutorialOpen) {
                  if (this.clashTimer == 24) {
                     this.leftFighterX = -40;
                     this.rightFighterX = 225;
                  }

                  // The fight window opens as a 4-px band, then 16 px, then the full 93 px.
                  if (this.clashTimer > 21) {
                     graphics.setClip(0, 154, 240, 4);
                  } else if (this.clashTimer > 20) {
                     graphics.setClip(0, 150, 240, 16);
                  } else {
                     graphics.setClip(0, 105, 240, 93);
                  }

                  graphics.drawImage(battleBgImage, 0, 105, 20);
                  // The fighters close in 5 px a frame for 13 frames (24 to 12), then 8 and 9 px,
                  // then 1 px a frame; from -40 the player's fighter reaches 25, 33 and 42. Later
                  // the loser is pushed back 5 px net each frame.
                  if (this.clashTimer > 11) {
                     this.clashFrame = 0;
                     this.leftFighterX += 5;
                     this.rightFighterX -= 5;
                  } else if (this.clashTimer > 10) {
                     this.clashFrame = 1;
                     this.leftFighterX += 8;
                     this.rightFighterX -= 8;
                  } else if (this.clashTimer > 9) {
                     this.clashFrame = 2;
                     this.leftFighterX += 9;
                     this.rightFighterX -= 9;
                  } else {
                     ++this.leftFighterX;
                     --this.rightFighterX;
                     if (this.clashTimer < 13) {
                        if (this.playerScored) {
                           this.rightFighterX += 6;
                        }

                        if (this.enemyScored) {
                           this.leftFighterX -= 6;
                        }
                     }
                  }

                  // On a tie both fighters are centred in the last frames.
                  if (this.tieCounter > 0 && this.clashTimer < 9) {
                     this.leftFighterX = 120 - this.pieceWidths[this.playerHand * 4 + 2];
                     this.rightFighterX = 120;
                  }

                  if (this.clashTimer > 9) {
                     graphics.drawImage(leftBannerImages[this.playerHand], 0 + (20 - this.clashTimer) * 12, 115, 24);
                     graphics.drawImage(rightBannerImages[this.enemyHand], 240 - (20 - this.clashTimer) * 12, 115, 20);
                     // Each hand has 4 frames in pieceWidths (clip width) and pieceOffsets
                     // (sheet offset), indexed hand*4 + frame.
                     graphics.setClip(this.leftFighterX, 115, this.pieceWidths[this.playerHand * 4 + this.clashFrame], 70);
                     graphics.drawImage(leftFighterImages[this.playerHand], this.leftFighterX - this.pieceOffsets[this.playerHand * 4 + this.clashFrame], 115, 20);
                     graphics.setClip(this.rightFighterX, 115, this.pieceWidths[this.enemyHand * 4 + this.clashFrame], 70);
                     graphics.drawImage(rightFighterImages[this.enemyHand], this.rightFighterX - this.pieceOffsets[this.enemyHand * 4 + this.clashFrame], 115, 20);
                  } else {
                     graphics.setClip(this.leftFighterX, 115, this.pieceWidths[this.playerHand * 4 + (!this.playerScored && this.enemyScored ? 3 : 2)], 70);
                     graphics.drawImage(leftFighterImages[this.playerHand], this.leftFighterX - this.pieceOffsets[this.playerHand * 4 + (!this.playerScored && this.enemyScored ? 3 : 2)], 115, 20);
                     graphics.setClip(this.rightFighterX, 115, this.pieceWidths[this.enemyHand * 4 + (!this.enemyScored && this.playerScored ? 3 : 2)], 70);
                     graphics.drawImage(rightFighterImages[this.enemyHand], this.rightFighterX - this.pieceOffsets[this.enemyHand * 4 + (!this.enemyScored && this.playerScored ? 3 : 2)], 115, 20);
                  }

                  graphics.setClip(0, 0, 240, 320);
                  --this.clashTimer;
                  if (this.clashTimer <= 0) {
                     this.clashTimer = 0;
                  }

                  if (this.clashTimer == 9 || this.clashTimer == 7) {
                     graphics.setColor(255, 255, 255);
                     graphics.fillRect(0, 0, 240, 320);
                  }
               }

               // While a tie is pending, moveCooldown is reset to 1 each frame after the board loop
               // has cut it to 0. This keeps the piece on the target square and keeps the
               // move-finish block from running. tieCounter counts down from 5 to 1 and stays there.
               if (this.tieCounter > 0 && this.clashTimer == 0) {
                  this.moveCooldown = 1;
                  if (this.tutorialPage > 0 && this.tutorialPage < 9 && this.tutorialPage != 6 && this.tieCounter == 5) {
                     this.tutorialPage = 6;
                     this.loadHelpText(90);
                     this.tutorialOpen = true;
                  }

                  graphics.setClip(0, 105, 240, 93);
                  graphics.drawImage(battleBgImage, 0, 105, 20);
                  graphics.setClip((240 - this.pieceWidths[this.attackType * 4]) >> 1, 115, this.pieceWidths[this.attackType * 4], 70);
                  graphics.drawImage(leftFighterImages[this.attackType], (240 - this.pieceWidths[this.attackType * 4]) >> 1, 115, 20);
                  graphics.setClip(0, 0, 240, 320);
                  graphics.drawImage(arrowImages[3], 85 - frameCounter % 3, 153, 24);
                  graphics.drawImage(arrowImages[2], 155 + frameCounter % 3, 153, 20);
                  if (this.tieCounter > 1) {
                     --this.tieCounter;
                  }
               }

               if (this.animPhase > 0) {
                  this.cellX = this.pickCol * 32 + 25;
                  this.cellY = this.pickRow * 33 + 16;
                  // animPhase 20..12 gives pickStep 0..8 toward the centre. At 11 nothing here
                  // decrements, so it holds until animPhase is changed elsewhere.
                  if (this.animPhase > 10) {
                     if (this.animPhase > 11) {
                        this.pickStep = 20 - this.animPhase;
                        this.pickOffsetX = (this.cellX - 67) / 8 * this.pickStep;
                        this.pickOffsetY = (this.cellY - 119) / 8 * this.pickStep;
                        --this.animPhase;
                        if (this.pickStep == 8) {
                           this.pickOffsetX = this.cellX - 67;
                           this.pickOffsetY = this.cellY - 119;
                        }
                     }

                     if (this.animPhase > 18) {
                        graphics.setClip(0, 123, 240, 20);
                     } else {
                        graphics.setClip(0, 105, 240, 93);
                     }

                     graphics.drawImage(battleBgImage, 0, 105, 20);
                     graphics.setClip(this.cellX - this.pickOffsetX + this.pickStep * 5, this.cellY - this.pickOffsetY + this.pickStep, 28, 45);
                     graphics.drawImage(blueBackImage, this.cellX - this.pickOffsetX + this.pickStep * 5, this.cellY - this.pickOffsetY + this.pickStep - this.attackType * 135, 20);
                     graphics.setClip(0, 0, 240, 320);
                     if (this.animPhase == 11) {
                        graphics.drawImage(arrowImages[3], 83 - frameCounter % 3, 150, 20);
                        graphics.drawImage(arrowImages[2], 150 + frameCounter % 3, 150, 20);
                     }
                  } else {
                     // From 10 down, pickStep follows animPhase back toward the tie square.
                     this.pickStep = this.animPhase;
                     if (this.animPhase > 0) {
                        this.pickOffsetX = (this.cellX - 67) / 8 * this.pickStep;
                        this.pickOffsetY = (this.cellY - 119) / 8 * this.pickStep;
                        --this.animPhase;
                        if (this.animPhase == 0) {
                           this.crateSpot = -1;
                           this.messageLines[0] = "Your Turn";
                           this.messageLines[1] = "";
                           this.messageTimer = 0;
                           board[this.pickRow][this.pickCol] = this.attackType + 110;
                           if (this.screenState == 91) {
                              this.connection.submitRequest("q=2004|" + this.player.phoneNumber + "|" + this.player.password + "|" + this.platform + "|" + this.player.clientId + "|" + this.roomId + "|" + this.actionType + "|" + this.pickCol + "|" + this.pickRow + "|" + this.attackType + "|");
                           }
                        }
                     }

                     if (this.animPhase > 0) {
                        graphics.setClip(0, 105, 240, 93);
                     } else {
                        graphics.setClip(0, 123, 240, 20);
                     }

                     graphics.drawImage(battleBgImage, 0, 105, 20);
                     graphics.setClip(this.cellX - this.pickOffsetX + this.pickStep * 5, this.cellY - this.pickOffsetY + this.pickStep, 28, 45);
                     graphics.drawImage(blueBackImage, this.cellX - this.pickOffsetX + this.pickStep * 5, this.cellY - this.pickOffsetY + this.pickStep - this.attackType * 135, 20);
                     graphics.setClip(0, 0, 240, 320);
                  }
               }

               if (turnTimer > 0) {
                  BitmapFont.drawText(String.valueOf((turnTimer - 12) / 12), 5, 20, 3, 0);
               }

               if (this.startBannerTimer > 0) {
                  for (int tile = 0; tile < 6; ++tile) {
                     graphics.drawImage(fightBgImage, tile * 44, 147, 20);
                  }

                  graphics.drawImage(fightArrowImage, frameCounter * 20 % 176, 150, 20);
                  graphics.drawImage(fightArrowImage, frameCounter * 5 % 176, 150, 20);
                  BitmapFont.drawText("START", 120, 155, 3, 1);
                  --this.startBannerTimer;
                  if (this.startBannerTimer == 0 && this.tutorialPage == 3) {
                     this.tutorialPage = 4;
                     this.loadHelpText(90);
                     this.tutorialOpen = true;
                  }
               }

               if (this.paused) {
                  if (this.fadeIn) {
                     if (count < 6) {
                        this.fadeColor = (count + 1) * 255 / 6;
                        graphics.setColor(this.fadeColor, this.fadeColor, this.fadeColor);
                        graphics.fillRect(120 - (2 << (count + 1)), 160 - (2 << (count + 1)) * 2, (2 << (count + 1)) * 2, (2 << (count + 1)) * 4);
                        ++count;
                        this.barFull = false;
                     } else if (count < 12) {
                        graphics.setColor(255 - (count - 6) * 4, 255 - (count - 6) * 7, 255 - (count - 6) * 13);
                        graphics.fillRect(0, 0, 240, 320);
                        // The bars slide in 30 px per frame. The bottom bar goes from -150 to 0.
                        // The side bar ends at 52+fadeLevel, where the pause menu draws it.
                        graphics.drawImage(bottomBar, -180 + (count - 5) * 30, 159, 20);
                        graphics.drawImage(cursorImage, 52 + this.fadeLevel + 150 - (count - 6) * 30, 168, 20);
                        ++count;
                        this.barFull = false;
                     } else if (count == 12) {
                        graphics.setColor(230, 210, 175);
                        graphics.fillRect(0, 0, 240, 320);
                     }
                  } else {
                     ++count;
                     if (count < 6) {
                        graphics.setColor(230, 210, 175);
                        graphics.setColor(230 - count * 28, 210 - count * 26, 176 - count * 22);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.drawImage(bottomBar, 0 - count * 45, 159, 20);
                        graphics.drawImage(cursorImage, 52 + count * 45, 168, 20);
                     } else if (count < 12) {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 160 - (2 << (10 - count)) * 2, 240, (2 << (10 - count)) * 4);
                     } else if (count == 12) {
                        this.paused = false;
                     }
                  }
               }

               if (this.inputMode == 1 && count >= 12) {
                  graphics.drawImage(bottomBar, 0, 159, 20);
                  BitmapFont.drawText(this.shownMenuIndex == 0 ? "Resume" : (this.shownMenuIndex == 1 ? this.menuLabels[2] : (this.shownMenuIndex == 2 ? "Main Menu" : "Exit")), 120, 173, 2, 1);
                  graphics.drawImage(cursorImage, 52 + this.fadeLevel, 168, 20);
                  BitmapFont.drawText("Select", 10, 306, 1, 0);
                  BitmapFont.drawText("Cancel", 230, 306, 1, 2);
               } else if (this.inputMode == 2) {
                  BitmapFont.drawText("Pause", 120, 160, 2, 1);
                  BitmapFont.drawText("Resume", 12, 306, 1, 0);
               }
            } else {
               for (int row = 0; row < 6; ++row) {
                  for (int col = 0; col < 6; ++col) {
                     this.cellX = col * 32 + 25;
                     this.cellY = row * 33 + 16;
                     if (board[row][col] != 0) {
                        if (board[row][col] % 100 / 10 == this.myPieceType) {
                           this.spriteOffset = board[row][col] % 10 * 135;
                        } else if (board[row][col] / 10 == this.enemyStyle) {
                           this.spriteOffset = (board[row][col] % 10 + 1) * 135;
                        } else if (board[row][col] % 100 / 10 == this.enemyStyle) {
                           this.spriteOffset = 0;
                        }

                        if (this.actionIndex == 0) {
                           if (frameCounter % 10 != 1 && frameCounter % 10 != 4) {
                              if (frameCounter % 10 == 2 || frameCounter % 10 == 3) {
                                 this.spriteOffset += 90;
                              }
                           } else {
                              this.spriteOffset += 45;
                           }
                        }

                        graphics.setClip(this.cellX, this.cellY, 28, 45);
                        switch (board[row][col] / 10) {
                        case 1:
                        case 11:
                           if (playerLives > 0) {
                              graphics.drawImage(blueBackImage, this.cellX, this.cellY - this.spriteOffset, 20);
                           }
                           break;
                        case 2:
                        case 12:
                           if (enemyLives > 0) {
                              graphics.drawImage(redFacingImage, this.cellX, this.cellY - this.spriteOffset, 20);
                           }
                           break;
                        default:
                           break;
                        }

                        graphics.setClip(0, 0, 240, 320);
                        if (this.actionIndex == 1 && cursorCol == col && cursorRow == row) {
                           graphics.setClip(this.cellX + 3, this.cellY + 21, 21, 17);
                           graphics.drawImage(robeImage, this.cellX + 3 - (frameCounter % 4 > 1 ? 0 : 21), this.cellY + 21, 20);
                           graphics.setClip(0, 0, 240, 320);
                        }
                     }
                  }
               }

               if (!this.tutorialOpen) {
                  if (this.waitingForOpponent) {
                     for (int tile = 0; tile < 6; ++tile) {
                        graphics.drawImage(fightBgImage, tile * 44, 147, 20);
                     }

                     graphics.drawImage(fightArrowImage, frameCounter * 20 % 176, 150, 20);
                     graphics.drawImage(fightArrowImage, frameCounter * 5 % 176, 150, 20);
                     BitmapFont.drawText("Waiting for " + this.opponentName, 120, 155, 3, 1);
                  }

                  if (this.actionIndex > 1) {
                     BitmapFont.drawText("Shuffle", 12, 306, 1, 0);
                     BitmapFont.drawText("Done", 230, 306, 1, 2);
                  } else if (this.actionIndex > 0) {
                     if (!this.waitingForOpponent) {
                        BitmapFont.drawText("Select", 12, 306, 1, 0);
                     }
                  } else {
                     for (int tile = 0; tile < 6; ++tile) {
                        graphics.drawImage(fightBgImage, tile * 44, 147, 20);
                     }

                     graphics.drawImage(fightArrowImage, frameCounter * 20 % 176, 150, 20);
                     graphics.drawImage(fightArrowImage, frameCounter * 5 % 176, 150, 20);
                     BitmapFont.drawText(playerLives > 0 ? "player win" : "Enemy Win", 120, 155, 3, 1);
                     if (this.screenState != 91) {
                        BitmapFont.drawText("Restart", 12, 306, 1, 0);
                     }

                     BitmapFont.drawText("End", 230, 306, 1, 2);
                  }

                  if (countdown > 0) {
                     BitmapFont.drawText(String.valueOf((countdown - 12) / 12), 120, 135, 3, 1);
                  }
               }
            }
         }

         // Messages and notices are hidden during transitions and tutorial popups. chatTimer
         // counts down only while the notice is drawn.
         if (!this.paused && !this.tutorialOpen) {
            this.drawTurnInfo(this.messageLines);
            if (this.chatTimer > 0) {
               graphics.setColor(255, 245, 215);
               graphics.fillRect(31, 61, 178, 60);
               graphics.setColor(0, 0, 0);
               graphics.drawRect(30, 60, 179, 61);
               graphics.drawImage(this.chatFromSelf ? selfTalkImage : peerTalkImage, this.chatFromSelf ? 45 : 110, this.chatFromSelf ? 121 : 47, 20);
               this.drawWrappedText(this.lastChatMessage, 36, 65, 2);
               --this.chatTimer;
            }
         }

         if (this.tutorialOpen && !this.fadeIn && !this.paused) {
            graphics.setColor(255, 245, 214);
            graphics.fillRect(30, 80, 180, 160);
            graphics.setColor(120, 0, 0);
            graphics.drawRect(30, 80, 180, 160);
            int length = this.textLines.length;
            for (int line = 0; line < length; ++line) {
               BitmapFont.drawText(this.textLines[line], 120, 90 + line * 12, 1, 1);
            }

            BitmapFont.drawText("NEXT", 120, 225, 1, 1);
         }
      } catch (Exception e) {
         System.out.println("draw error");
      }
   }
    public int currentTurn;
    public boolean turnBannerHidden = false;
    public int chatY;
    public byte menuCursor = 0;


    // Draws the text centered, wrapping at spaces roughly every 17 characters.
    private static void drawCenteredText(String text) {
        // Breaks at the last space at or before pos + 17, so a 40-character string with spaces at 15
        // and 31 draws characters 0-14, 16-30 and 32-39 on rows 137, 148 and 159.
        int length = text.length();
        int lineY = 137;
        try {
            int pos = 0;
            while (pos < length) {
                if (pos + 17 < length) {
                    int breakAt = text.lastIndexOf(' ', pos + 17);
                    BitmapFont.drawText(text.substring(pos, breakAt), 120, lineY, 2, 1);
                    pos = breakAt + 1;
                } else {
                    BitmapFont.drawText(text.substring(pos), 120, lineY, 2, 1);
                    pos = length;
                }
                lineY += 11;
            }
            graphics.setClip(0, 0, 240, 320);
        } catch (Exception exception) {
            return;
        }
    }

    private void drawTurnInfo(String[] lines) {
        if (messageTimer > 0 && currentTurn == 0 && !turnBannerHidden) {
            for (int i = 0; i < 6; i++) {
                graphics.drawImage(fightBgImage, i * 44, 147, 20);
            }
            graphics.drawImage(fightArrowImage, frameCounter * 20 % 176, 150, 20);
            graphics.drawImage(fightArrowImage, frameCounter * 5 % 176, 150, 20);
            BitmapFont.drawText("Your Turn", 120, 155, 3, 1);
            messageTimer--;
        }
        if (lines[0] != null) {
            BitmapFont.drawText(lines[0], messageAlign == 0 ? 120 : 45, 273, 1, messageAlign == 0 ? 1 : 0);
        }
        if (lines[1] != null) {
            BitmapFont.drawText(lines[1], messageAlign == 0 ? 120 : 45, 284, 1, messageAlign == 0 ? 1 : 0);
        }
    }
    
    private void drawTitleScreen() {
        graphics.drawImage(iconImage, 120, 0, 17);
        graphics.drawImage(bottomBanner, 120, 320 - 10, 17);
        
        if(screenState == 11)
        {
        		
        	graphics.drawImage(logoImage, 120, 3 - headerSlide, 17);
        	graphics.drawImage(yellowImage,4 + animTick, 120, 20);
        	graphics.drawImage(redImage,235 - pieceOffsetX, 135, 24);
            graphics.drawImage(blueImage, 115, 134 + cardOffsetY, 17);
            
            // shake the prompt by one pixel per frame
            if(jitterX == 0 && jitterY == 0) {
            	jitterY ++;jitterX--;
            }
            else  if(jitterX == -1 && jitterY == 1) {
            	jitterY -= 2;jitterX++;
            }
            else  if(jitterX == 0 && jitterY == -1) {
            	jitterY ++;jitterX--;
            }
            else  if(jitterX == -1 && jitterY == 0){
            	jitterX +=2;jitterY++;
            }
            else  if(jitterX == 1 && jitterY == 1){
            	jitterX -=1;jitterY--;
            }
            
            
            if (frameCounter > 12) BitmapFont.drawText("Press Any Key", 120+jitterX, 280+jitterY, 2, 1);
            


        	if(animTick > 0) animTick-=46; else if(animTick<0) animTick = 0;
        	if(pieceOffsetX > 0) pieceOffsetX-=46;else if(pieceOffsetX<0) pieceOffsetX = 0 ;
        	if(cardOffsetY > 0) cardOffsetY-=46;else if(cardOffsetY<0) cardOffsetY = 0;
        	if(headerSlide > 0){ 
        		headerSlide-=45;
        		if(headerSlide < 180){headerSlide --;
        	}}
        	else if(headerSlide < 0)
        	headerSlide = 0;
        	
            
        }
        else
        {
        	if(frameCounter % 1 == 0){
            if(jitterX == 0 && jitterY == 0) {
            	jitterY ++;
            }
            else  if(jitterX == 0 && jitterY == 1){
            	jitterX ++;
            }
            else  if(jitterX == 1 && jitterY == 1){
            	jitterY--;
            }
            else  if(jitterX == 1 && jitterY == 0){
            	jitterX -=1;
            }
        	}
            graphics.drawImage(logoImage, 120, 3, 17);
            graphics.drawImage(yellowImage,4 + animTick, 120, 20);
        	graphics.drawImage(redImage,235 - pieceOffsetX, 135, 24);
            graphics.drawImage(blueImage, 115, 134 + cardOffsetY, 17);
            graphics.drawImage(bottomBar, 0, 320 - 56, 20);
            BitmapFont.drawText(menuLabels[shownMenuIndex], 120, 280 - 2, 2, 1);
            if(fadeLevel == 150 && frameCounter % 15 < 3){
             graphics.drawImage(dotImage,54 + ((frameCounter%3)*40), 276, 20);
            }
            graphics.drawImage(cursorImage, 52 + fadeLevel, 320 - 47, 20);
        }
    }
    
    
    
    
    
private static void drawBorder()
{
	graphics.setColor(157, 0, 0);
	graphics.drawRect(1, 1, 237, 317);
	graphics.drawRect(4, 4, 231, 311);
	graphics.setColor(237, 0, 0);
	graphics.drawRect(2, 2, 235, 315);
	graphics.drawRect(3, 3, 234, 314);
	graphics.setColor(255, 155, 155);
	graphics.drawRect(2, 2, 234, 314);
	graphics.setColor(170, 0, 0);
	graphics.fillRect(5, 5, 230, 60);
	
	graphics.fillRect(9, 66, 192, 1);
	graphics.fillRect(9, 68, 192, 1);
	graphics.fillRect(9, 312, 192, 3);
	graphics.fillRect(9, 310, 192, 1);
	
	graphics.setColor(255, 181, 181);
	graphics.fillRect(9, 65, 192, 1);
	graphics.fillRect(9, 67, 192, 1);
	
	graphics.fillRect(9, 313, 192, 1);
	graphics.fillRect(9, 311, 192, 1);
	
	
	graphics.drawImage(borderImages[0], 5, 64, 20);
	graphics.drawImage(borderImages[2], 240-5, 64, 24);
	graphics.drawImage(borderImages[3], 5, 317-2, 36);
	graphics.drawImage(borderImages[1], 240-5, 317-2, 40);
	
}

private void drawHighScore() {

	graphics.drawImage(iconImage, 120, 0, 17);
	
	drawBorder();
	BitmapFont.drawText("HIGH SCORE", 120, 25, 3, 1);
	// pictureIndex 0 picks blueImage, 1 picks yellowImage, anything else redImage; the image is
	// bottom-right anchored at x 240 - animTick.
	graphics.drawImage(pictureIndex == 0?blueImage:pictureIndex == 1?yellowImage:redImage,240 - animTick, 279, 40);

	if (animating){
		if(pieceOffsetX < 12){
			if(animTick > 0) animTick-=46;
			else if(animTick <= 0){
				animTick = 0;
				pieceOffsetX++;
			}
			
		}else if(pieceOffsetX >= 12){
			animTick = animTick==0?animTick+5:animTick-46;
		}
		
	}

	if(jitterX == 0 && jitterY == 0) {
    	jitterY ++;jitterX--;
    }
    else  if(jitterX == -1 && jitterY == 1) {
    	jitterY -= 2;jitterX++;
    }
    else  if(jitterX == 0 && jitterY == -1) {
    	jitterY ++;jitterX--;
    }
    else  if(jitterX == -1 && jitterY == 0){
    	jitterX +=2;jitterY++;
    }
    else  if(jitterX == 1 && jitterY == 1){
    	jitterX -=1;jitterY--;
    }
    
    BitmapFont.drawText("Matches Won:", 40, 115, 1, 0);
    BitmapFont.drawText(String.valueOf(player.matchesWon), 65 + jitterX, 130 + jitterY, 2, 1);

    BitmapFont.drawText("Points:", 40, 115+60, 1, 0);
    BitmapFont.drawText(String.valueOf(player.points), 65 + jitterX, 130+60 + jitterY, 2, 1);
    if (gameOver && playerLives > 0) {
    	BitmapFont.drawText("(+1)", 65+40 + BitmapFont.textWidth(String.valueOf(player.matchesWon), 2) / 2, 130, 2, 0);
    	BitmapFont.drawText("(+" + playerLives + ")", 65+40 + BitmapFont.textWidth(String.valueOf(player.points), 2) / 2, 130+60, 2, 0);
    }
        BitmapFont.drawText("Upload", 3, 310 - 3, 2, 0);
        BitmapFont.drawText("Back", 237, 310 - 3, 2, 2);
	}

 private static void drawPanel(int x, int y, int w, int h)
{
    graphics.setColor(170, 0, 0);
    graphics.fillRect(x, y, w, h);

    graphics.setColor(157, 0, 0);
    graphics.drawRect(x, y, w, h);

    graphics.setColor(255, 155, 155);
    graphics.drawRect(x + 1, y + 1, w - 2, h - 2);

    graphics.setColor(237, 0, 0);
    graphics.drawRect(x + 2, y + 2, w - 4, h - 4);

    graphics.setColor(128, 0, 0);
    graphics.drawRect(x + 3, y + 3, w - 6, h - 6);
}

private void drawLobby()
{
    graphics.drawImage(iconImage, 120, 0, 17);

    graphics.setColor(255, 83, 83);       //OUTLINE

  graphics.drawRect(1, 1, 240 - 3, 320 - 3);
   graphics.fillRect(168, 1, 1, 295);
   graphics.fillRect(1, 295, 238, 1);
   graphics.fillRect(169, 1, 1, 295);
   graphics.setColor(128, 0, 0);
   graphics.drawRect(2, 2, 165, 292);//BOX 1
   graphics.drawRect(170, 2, 67, 292);//BOX 2
   graphics.drawRect(2, 296, 235, 21);//BOX 3
   
   
   drawButton(3, 3, 164, 23, "Channel", !buddyListFocused);
   drawButton(171, 3, 65, 23, "Ready", buddyListFocused);
    
    chatY = 35-2;
    if(chatScroll <= 0) chatScroll = 0;
    else if(chatScroll > 8) chatScroll = 8;
    for(int i = chatScroll; i < 10; i++){
    	chatY = drawWrappedText(chatLines[i], 7, chatY, 1);
    }
    
    if(lobbyMenuOpen){
	    graphics.setColor(255, 245, 214);
	    graphics.fillRect(0, 0, 165 - 2, 294 - 2);
	       graphics.setColor(197, 0, 0);
	       graphics.drawRect(1, 1, 165 - 3, 294 - 3);
    	BitmapFont.drawText("Menu", 30, 7, 3, 0);
    	// Eleven rows 18 pixels apart, matching lobbyMenuLabels; the cursor box frames row menuCursor.
    	for(int i = 0; i < 11; i++){
    		
    		BitmapFont.drawText(lobbyMenuLabels[i], 10, 30+(i*18), 2, 0);
    		
    		if(i == menuCursor)
    		graphics.drawRect(3, 25 + (i*18), 158, 18);
    	}
    }
    
   drawBuddyList();
    
    // Counters at 0 or below draw nothing; 1-3 grow a box around y 160 one step per frame, 4 shows
    // the empty panel and waits, 5 shows the content. For profilePanelTimer 3 the box spans y 130 to
    // 190.
    if(profilePanelTimer > 0){
    	if(profilePanelTimer < 5){
    		if(profilePanelTimer < 4){
    		graphics.setColor(170, 0, 0);
    		graphics.fillRect(43, 160 - (profilePanelTimer * 10), 154, profilePanelTimer*20);
    		profilePanelTimer ++;
    		}
    		else{
    			drawPanel(43, 96, 154, 128);
    		}
    		BitmapFont.drawText("Loading...", 120, 160, 2, 1);
    		
    	}
    	else if(profilePanelTimer == 5){
    		drawPanel(43, 96, 154, 128);
    		BitmapFont.drawText(playerName, 120, 104, 3, 1);
    		BitmapFont.drawText("Matches:", 51, 135, 2, 0);
    		BitmapFont.drawText(String.valueOf(games), 189, 135, 2, 2);
    		BitmapFont.drawText("Won:", 51, 158, 2, 0);
    		BitmapFont.drawText(String.valueOf(profileWins), 189, 158, 2, 2);
    		BitmapFont.drawText("Score:", 51, 180, 2, 0);
    		BitmapFont.drawText(String.valueOf(profileScore), 189, 180, 2, 2);
    		BitmapFont.drawText("Winning Rate:", 51, 202, 2, 0);
    		BitmapFont.drawText(String.valueOf(profileWinRate), 189, 202, 2, 2);
    	}
    }
    if(topScoresPanelTimer > 0){
    	if(topScoresPanelTimer < 5){
    		if(topScoresPanelTimer < 4){
    		graphics.setColor(170, 0, 0);
    		graphics.fillRect(43, 160 - (topScoresPanelTimer * 15), 154, topScoresPanelTimer*30);
    		topScoresPanelTimer ++;
    		}
    		else{
    			drawPanel(43, 81, 154, 158);
    		}
    		BitmapFont.drawText("Connecting...", 120, 160, 2, 1);
    		
    	}
    	else if(topScoresPanelTimer == 5){
    		drawPanel(43, 81, 154, 158);
    		BitmapFont.drawText("Top 5", 120, 90, 3, 1);
    		for(int i = 0; i < 5; i++){
    			BitmapFont.drawText((i + 1) + ". ", 51, 120+(i*16), 2, 0);
    			BitmapFont.drawText(topNames[i], 51+19, 120+(i*16), 2, 0);
    			BitmapFont.drawText(String.valueOf(topScores[i]), 189, 120+(i*16), 2, 2);
    		}
    		BitmapFont.drawText("Your rank is " + rank, 120, 220, 2, 1);
    	}
    }

    if(searching || buddyState == 2){
    	drawPanel(60, 140, 120, 40);
        BitmapFont.drawText(searching?"Searching":"Changing"+(frameCounter % 3 == 0?".":frameCounter % 3 == 1?"..":"..."), 120, 155, 2, 1);
    }
    
    if(startPanelTimer > 0 ){
    	if(startPanelTimer < 5){
    		graphics.setColor(170, 0, 0);
    		graphics.fillRect(53, 160 - (startPanelTimer * 5), 134, startPanelTimer*10);
    		startPanelTimer ++;
    	}
    	else if(startPanelTimer == 5){
    		drawPanel(53, 130, 134, 60);
    		BitmapFont.drawText("Game starting...", 60, 155, 2, 0);
    		if(highlightTimer == 1){
    		startPanelTimer = 0;
    		
    		}
    	}
    	
    }
    if(replyPanelTimer > 0){
    	if(replyPanelTimer < 5){
    		graphics.setColor(170, 0, 0);
    		graphics.fillRect(53, 160 - (replyPanelTimer * 5), 134, replyPanelTimer*10);
    		replyPanelTimer ++;
    	}
    	else if(replyPanelTimer == 5){
    		drawPanel(53, 130, 134, 60);
    		if(joinResult == 2){
    		BitmapFont.drawText("Request Time Out", 60, 155, 2, 0);
    		}else{
    		BitmapFont.drawText(opponentName + " has", 60, 140, 2, 0);
    		BitmapFont.drawText((joinResult==0?"accept":"reject") + " your", 60, 155, 2, 0);
    		BitmapFont.drawText("challenge.", 60, 170, 2, 0);
    		}
    		if(highlightTimer == 1){
    		replyPanelTimer = 0;
    		}
    	}
    	
    }
    if(challengePanelTimer > 0){
    	if(challengePanelTimer < 5){
    		graphics.setColor(170, 0, 0);
    		graphics.fillRect(53, 160 - (challengePanelTimer * 5), 134, challengePanelTimer*10);
    		challengePanelTimer ++;
    	}
    	else if(challengePanelTimer == 5){
    		drawPanel(53, 130, 134, 60);
    		graphics.setColor(!acceptHighlighted?255:121, !acceptHighlighted?174:0, !acceptHighlighted?174:0);
    		graphics.fillRect(60, 168, 53, 1);
    		graphics.fillRect(60, 168, 1, 13);
    		graphics.fillRect(125, 168+13, 53, 1);
    		graphics.fillRect(178, 168, 1, 13+1);
    		graphics.setColor(!acceptHighlighted?121:255, !acceptHighlighted?0:174, !acceptHighlighted?0:174);
    		graphics.fillRect(60, 168+13, 53, 1);
    		graphics.fillRect(113, 168, 1, 13+1);
    		graphics.fillRect(125, 168, 53, 1);
    		graphics.fillRect(125, 168, 1, 13);
    		
    		BitmapFont.drawText(opponentName + " has", 60, 136, 2, 0);
    		BitmapFont.drawText("challenge you!", 60, 150, 2, 0);
    		BitmapFont.drawText("Accept", 62, 170, (acceptHighlighted?2:1), 0);
    		BitmapFont.drawText("Reject", 178, 170, (acceptHighlighted?1:2), 2);
    		if(highlightTimer == 1){
    		connection.submitRequest("q=3002|" + player.phoneNumber + "|" + player.password + "|" + platform + "|" + player.clientId + "|" + 1 + "|" + opponentName + "|");
    		challengePanelTimer = 0;
    		}
    	}
    	
    }
    
    // The status line is hidden on odd statusBlinkTimer values, so it blinks while statusBlinkTimer counts down
    // and stays on at 0; challengeSent takes precedence over canAct.
    if(statusBlinkTimer % 2 == 0)
    BitmapFont.drawText("Status : " + (challengeSent==true?"waiting..":(canAct == true?"Ready":"Block")), 120, 294 + 8, 2, 1);
    if(statusBlinkTimer > 0)
    statusBlinkTimer --;
    
    BitmapFont.drawText("?", 7, 304, 2, 0);
    
}
    // Draws the text in chunks of 18 characters, 14 pixels apart; returns the y below the last line
    private static int drawWrappedText(String text, int x, int y, int area) {
        int length = text.length();
        int lineY = y;
        try {
            if (area == 1) {
                graphics.setClip(0, 20, 162, 270);
                graphics.setColor(128, 0, 0);
            } else {
                graphics.setClip(30, 60, 178, 60);
                graphics.setColor(0, 0, 0);
            }
            for (int pos = 0; pos < length;) {
                if (pos + 18 < length) {
                    int end = pos + 18;
                    graphics.drawString(text.substring(pos, end), x, lineY, 20);
                    pos = end;
                } else {
                    graphics.drawString(text.substring(pos), x, lineY, 20);
                    pos = length;
                }
                lineY += 14;
            }

            graphics.setClip(0, 0, 240, 320);
        } catch (Exception _ex) {
        }
        return lineY + 5;
    }

    private void drawBuddyList() {
        graphics.setColor(128, 0, 0);
        for (int i = 0; i < buddyCount; i++) {
            graphics.drawString(buddyNames[i], 173, 37 + i * 17, 20);
            if (i == selectedBuddy && buddyListFocused) {
                graphics.drawRect(171, 35 + 17 * i, 64, 17);
            }
        }
    }

    private static void drawButton(int x, int y, int width, int height, String label,
            boolean pressed) {
        if (pressed) {
            graphics.setColor(121, 0, 0);
        } else {
            graphics.setColor(255, 174, 174);
        }
        graphics.drawRect(x, y, width, height);
        if (pressed) {
            graphics.setColor(255, 174, 174);
        } else {
            graphics.setColor(121, 0, 0);
        }
        graphics.drawRect(x + 1, y + 1, width - 1, height - 1);
        graphics.fillRect(x, y + height + 1, width + 1, 1);
        graphics.setColor(170, 0, 0);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        BitmapFont.drawText(label, x + 1 + width / 2, y + 4, 2, 1);
    }

    private void drawStatusScreen() {
        if (iconImage != null) {
            graphics.drawImage(iconImage, 120, 0, 17);
        }
        if (screenState == 31 || screenState == 34) {
            String s = "Please wait ...";
            BitmapFont.drawText("Loading", 120, 135, 2, 1);
            BitmapFont.drawText(s.substring(0, s.length() - 3 + frameCounter
                    % 12 / 3), 120 - BitmapFont.textWidth(s, 1)
                    / 2, 148, 1, 0);
            graphics.drawImage(bottomBar, 120, 160, 17);
            if (frameCounter % 15 < 3) {
                graphics.drawImage(dotImage, 69 + frameCounter % 3 * 40, 168, 20);
            }
            graphics.drawImage(cursorImage, 67 + loadProgress
                    * 130 / 100, 167, 20);
        }
        if (screenState == 33) {
            BitmapFont.drawText(statusText, 119, 160 - (screenState == 31 ? 0 : 30), screenState == 31 ? 2 : 1, 1);
            if (requestMode != 1) {
                BitmapFont.drawText(rankText, 119, 148, 2, 1);
            }
            try {
                int length = messageText.length();
                int maxChars = 240 / BitmapFont.smallCharWidth - 5;
                int rowStep = BitmapFont.smallCharHeight + 3;
                int pos = 0;
                for (int lineOffset = 0; pos < length;) {
                    if (pos + maxChars < length) {
                        int breakAt = messageText.lastIndexOf(' ', pos + maxChars);
                        int lineY;
                        String line;
                        if (breakAt < pos) {
                            // no space to break at: break after the last '@' instead, or at the
                            // row limit when the row has no '@' either
                            breakAt = messageText.lastIndexOf('@', pos + maxChars);
                            if (breakAt < pos) {
                                breakAt = pos + maxChars - 1;
                            }
                            line = messageText.substring(pos, breakAt + 1);
                            // With requestMode 1 the rank line is not drawn, so the message rows
                            // move up 12 pixels into its place.
                            lineY = 166 + lineOffset - (requestMode == 1 ? 12 : 0);
                        } else {
                            line = messageText.substring(pos, breakAt);
                            lineY = 166 + lineOffset - (requestMode == 1 ? 12 : 0);
                        }
                        BitmapFont.drawText(line, 119, lineY, 1, 1);
                        pos = breakAt + 1;
                        lineOffset += rowStep;
                    } else {
                        BitmapFont.drawText(messageText.substring(pos), 119, 166 + lineOffset - (requestMode == 1 ? 12 : 0), 1, 1);
                        pos = length;
                    }
                }
            } catch (Exception _ex) {
            }
            BitmapFont.drawText("Cancel", 237, 309, 1, 2);
        }
    }

    private static void drawSplash() {
        graphics.drawImage(iconImage, 120, 0, 17);
        graphics.drawImage(logoImage, 120, 3, 17);
        BitmapFont.drawText("Powered by", 120, 180, 2, 1);
        BitmapFont.drawText("Sample Studio", 120, 195, 1, 1);
        BitmapFont.drawText("www.sample-studio.example", 120, 205, 1, 1);
    }

    private void handleMenuKey(int keyCode) {
        int gameAction = getGameAction(keyCode);

        if (screenState == 11) {
            changeScreen(12);
            return;
        }

        if (gameAction == 8 || keyCode == 53 || keyCode == -6) {
            if (menuIndex == 0) {
                changeScreen(90);
                menuIndex = 0;
            } else if (menuIndex == 1) {
                changeScreen(50);
            } else if (menuIndex == 2) {

                try {

                    if (soundPlayer.audioAvailable) {

                        soundPlayer.stopTrack(0);
                        soundPlayer.audioAvailable = false;
                        menuLabels[2] = "Sound Off";

                    } else {

                        soundPlayer.audioAvailable = true;

                        soundPlayer.playTrack(0, 15, -1);

                        menuLabels[2] = "Sound On";

                    }

                } catch (Exception _ex) {
                }

            } else if (menuIndex == 3) {

                changeScreen(42);

            } else if (menuIndex == 4) {

                changeScreen(41);

            } else if (menuIndex == 5) {

                changeScreen(34);

            } else if (menuIndex == 6) {

                requestMode = 4;
                midlet.nameField = new TextField("Name:", "", 30, TextField.ANY);
                midlet.emailField = new TextField("E-mail:", "", 50, TextField.EMAILADDR);
                midlet.form = new Form("Invite Friend");
                midlet.form.append(midlet.nameField);
                midlet.form.append(midlet.emailField);
                midlet.form.addCommand(midlet.inviteCommand);
                midlet.form.addCommand(midlet.cancelCommand);
                midlet.form.setCommandListener(midlet);
                midlet.display.setCurrent(midlet.form);

            } else {

                runAction(20);
            }

            repaint();

            return;
        }

        if ((gameAction == 2 || keyCode == 52 || gameAction == 1 || keyCode
                == 50) && barFull) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = (byte) (menuLabels.length - 1);
            }
            barRising = false;
            barFull = false;
            repaint();
        } else if ((gameAction == 5 || keyCode == 54 || gameAction == 6 || keyCode
                == 56) && barFull) {
            menuIndex++;
            if (menuIndex > menuLabels.length - 1) {
                menuIndex = 0;
            }
            barRising = false;
            barFull = false;
            repaint();
        }
    }

    private void handlePanelKey(int keyCode) {
        int gameAction = getGameAction(keyCode);

        if (challengePanelTimer > 0) {
            if (gameAction == 2 || keyCode == 52 || gameAction == 5 || keyCode == 54) {
                acceptHighlighted = !acceptHighlighted;
                return;
            }
            if (keyCode == 53 || gameAction == 8 || keyCode == -6) {
                if (acceptHighlighted) {
                    challengeAccepted = true;
                }
                // Requests are "q=<code>|" followed by fields, each ending in '|'. This method
                // only ever sets challengeAccepted and never clears it.
                connection.submitRequest(new StringBuffer().append("q=3002|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(challengeAccepted ? 0 : 1).append("|").append(opponentName).append("|").toString());
                challengePanelTimer = 0;
                return;
            }
        } else {

            // Once the reply or start panel shows, any select or soft key clears both panels and the
            // sent challenge.
            if (replyPanelTimer <= 0 && startPanelTimer <= 0) {

                // An open profile or Top 5 panel blocks all other input; cancel and select keys
                // clear it.
                if (profilePanelTimer > 0) {

                    if (keyCode == -7 || keyCode == -6 || keyCode == 53 || gameAction == 8) {
                        profilePanelTimer = 0;
                    }
                    return;
                }

                if (topScoresPanelTimer > 0) {

                    if (keyCode == -7 || keyCode == -6 || keyCode == 53 || gameAction == 8) {
                        topScoresPanelTimer = 0;
                    }
                    return;
                }

                if (lobbyMenuOpen) {
                    if (keyCode == -7) {
                        lobbyMenuOpen = false;
                        selectedBuddy = 0;
                        return;
                    }

                    if (gameAction == 1 || keyCode == 50) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 10;
                        }
                        return;
                    }

                    if (gameAction == 6 || keyCode == 56) {
                        menuCursor++;
                        if (menuCursor > 10) {
                            menuCursor = 0;
                        }
                        return;
                    }

                    if (gameAction == 8 || keyCode == 53 || keyCode == -6) {
                        if (menuCursor == 0) {

                            buddyState = 1; // add message
                            midlet.messageField = new TextField("Message:", "", 50, 0);
                            midlet.form = new Form("Post Message");

                            midlet.form.append(midlet.messageField);
                            midlet.form.addCommand(midlet.sendCommand);
                            midlet.form.addCommand(midlet.cancelCommand);
                            midlet.form.setCommandListener(midlet);

                            midlet.display.setCurrent(midlet.form);

                        } else if (menuCursor == 1) {
                            buddyState = 2;

                            connection.submitRequest(new StringBuffer().append("q=1006|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(canAct ? 1 : 0).append("|").toString());

                        } else if (menuCursor == 2) {

                            // Ignored while a challenge is already sent. statusBlinkTimer starts at 30 for the
                            // request just sent.
                            if (!challengeSent) {
                                buddyState = 3;

                                connection.submitRequest(new StringBuffer().append("q=3001|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(0).append("|").append(0).append("|").toString());

                                statusBlinkTimer = 30;
                                lobbyMenuOpen = false;
                                challengeSent = true;
                                searching = true;

                            }
                        } else if (menuCursor == 3) {
                            buddyState = 6;

                            connection.submitRequest(new StringBuffer().append("q=1001|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(10).append("|").append(2).append("|").append(0).append("|").toString());

                            lobbyMenuOpen = false;
                            searching = true;

                        } else if (menuCursor == 4) {

                            buddyState = 5; // search player
                            midlet.messageField = new TextField("Player Name:", "",
                                    6, 0);
                            midlet.form = new Form("Search Player");

                            midlet.form.append(midlet.messageField);
                            midlet.form.addCommand(midlet.sendCommand);
                            midlet.form.addCommand(midlet.cancelCommand);
                            midlet.form.setCommandListener(midlet);

                            midlet.display.setCurrent(midlet.form);

                        } else if (menuCursor == 5) {
                            buddyState = 4;

                            connection.submitRequest(new StringBuffer().append("q=1002|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(10).append("|").append(buddyPageOffset).append("|").toString());

                            lobbyMenuOpen = false;
                            searching = true;

                        } else if (menuCursor == 6 || menuCursor == 7) {
                            buddyState = (byte) (menuCursor + 1);
                            if (menuCursor == 6) {
                                midlet.form = new Form("Add Buddy");
                            } else {
                                midlet.form = new Form("Remove Buddy");
                            }

                            midlet.messageField = new TextField("Player Name:",
                                    buddyNames[selectedBuddy], 6, 0);

                            midlet.form.append(midlet.messageField);
                            midlet.form.addCommand(midlet.sendCommand);
                            midlet.form.addCommand(midlet.cancelCommand);
                            midlet.form.setCommandListener(midlet);

                            midlet.display.setCurrent(midlet.form);
                        } else if (menuCursor == 8) {
                            buddyState = 9;

                            connection.submitRequest(new StringBuffer().append("q=1007|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").toString());

                            profilePanelTimer = 1;
                        } else if (menuCursor == 9) {
                            buddyState = 10;

                            connection.submitRequest(new StringBuffer().append("q=1005|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").toString());

                            topScoresPanelTimer = 1;
                        } else if (menuCursor == 10) {
                            changeScreen(36);
                        }
                        return;
                    }
                } else {
                    if (keyCode == -6) {
                        lobbyMenuOpen = true;
                        menuCursor = 0;
                        return;
                    }

                    if (gameAction == 2 || keyCode == 52 || gameAction == 5 || keyCode == 54) {
                        buddyListFocused = !buddyListFocused;
                        return;
                    }

                    if (gameAction == 1 || keyCode == 50) {
                        if (buddyListFocused) {
                            selectedBuddy--;
                            if (selectedBuddy < 0) {
                                selectedBuddy = (byte) Math.max(buddyCount - 1, 0);
                            }
                        } else {
                            chatScroll--;
                            if (chatScroll < 0) {
                                chatScroll = 0;
                            }
                        }
                        return;
                    }

                    if (gameAction == 6 || keyCode == 56) {
                        if (buddyListFocused) {
                            selectedBuddy++;
                            if (selectedBuddy > buddyCount - 1) {
                                selectedBuddy = 0;
                            }
                        } else {
                            chatScroll++;
                            if (chatScroll > 9) {
                                chatScroll = 9;
                            }
                        }
                        return;
                    }

                    if ((gameAction == 8 || keyCode == 53) && !challengeSent && buddyListFocused) {
                        if (!buddyNames[selectedBuddy].equals("")) {

                            connection.submitRequest(new StringBuffer().append("q=3001|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(1).append("|").append(buddyNames[selectedBuddy]).append("|").toString());

                            statusBlinkTimer = 30;
                            challengeSent = true;
                        }
                        return;
                    }
                }
            } else if (keyCode == 53 || gameAction == 8 || keyCode == -6 || keyCode == -7) {
                replyPanelTimer = 0;
                startPanelTimer = 0;
                challengeSent = false;
                return;
            }
        }
    }

    private void handleScrollKey(int keyCode) {
        if (keyCode == -7) {
            changeScreen(12);
            return;
        }

        if (keyCode == -6 && screenState == 60) {
            changeScreen(90);
            return;
        }

        int gameAction = getGameAction(keyCode);

        if (gameAction == 6 || keyCode == 56) {
            if (17 - textScroll / 12 < textLines.length) {
                textScroll -= 192;
            }
        } else if ((gameAction == 1 || keyCode == 50) && textScroll < 0) {
            textScroll += 192;
        }

        repaint();
        serviceRepaints();
    }

    private void openPostMessage() {
        buddyState = 13; // post message

        midlet.messageField = new TextField("Message:", "", 50, 0);
        midlet.form = new Form("Post Message");

        midlet.form.append(midlet.messageField);
        midlet.form.addCommand(midlet.sendCommand);
        midlet.form.addCommand(midlet.cancelCommand);
        midlet.form.setCommandListener(midlet);

        midlet.display.setCurrent(midlet.form);
    }

    private void drawHelpScreen() {

        graphics.drawImage(iconImage, 120, 0, 17);

        drawBorder();

        // wobble the section headings
        if (jitterX == 0 && jitterY == 0) {
            jitterX--;
            jitterY++;
        } else if (jitterX == -1 && jitterY == 1) {
            jitterX++;
            jitterY -= 2;
        } else if (jitterX == 0 && jitterY == -1) {
            jitterX--;
            jitterY++;
        } else if (jitterX == -1 && jitterY == 0) {
            jitterX += 2;
            jitterY++;
        } else if (jitterX == 1 && jitterY == 1) {
            jitterX--;
            jitterY--;
        }

        BitmapFont.drawText(screenState == 42 ? "About" : "Instructions", 120, 25, 3, 1);

        graphics.drawImage(pictureIndex == 0 ? blueImage: (pictureIndex == 1 ? yellowImage : redImage), 240 - animTick, 279, 40);

        if (animating) {

            if (pieceOffsetX < 12) {
                if (animTick > 0) {
                    animTick -= 46;
                } else if (animTick <= 0) {
                    animTick = 0;

                    pieceOffsetX++;
                }

            } else if (pieceOffsetX >= 12) {
                if (animTick == 0) {
                    animTick += 5;
                } else {
                    animTick -= 46;
                }
            }
        }

        // The visible window is the 17 lines starting at -textScroll / 12, cut off at the end of
        // textLines.
        int endLine = -textScroll / 12 + 17;

        if (endLine > textLines.length) {
            endLine = textLines.length;
        }

        for (int j = -textScroll / 12; j < endLine; j++) {
            // a line following an empty line is drawn as a heading
            if (j == 0 || !textLines[j - 1].equals("")) {

                // The y works out to 87 for the first visible line, e.g. j 16 with textScroll -192
                // gives 87 + 192 - 192.
                BitmapFont.drawText(textLines[j], 28, 87 + j * 12 + textScroll, 1, 0);
            } else {

                BitmapFont.drawText(textLines[j], 20 + jitterX, 85 + j * 12 + textScroll - 1 + jitterY, 2, 0);
            }

        }

        if (16 - textScroll / 12 < textLines.length - 1) {
            graphics.drawImage(arrowImages[1], 116, 302, 20);
        } else if (textScroll < 0) {
            graphics.drawImage(arrowImages[0], 116, 302, 20);
        }

        BitmapFont.drawText("Back", 237, 307, 2, 2);
    }

    public static int bonusLevel;

    public String statusText = "";

    public String rankText = "";

    public String messageText = "";
    public static int frameCount;
    public static int frameDelay;
    public static int tickCount;
    public static int[][] prevBoard;
    public static int scrollOffset;
    public byte blockedSides = 0;

    // Key codes: -6/-7 are the soft keys, 50/52/53/54/56 the keypad digits 2/4/5/6/8.
    // screenState 91 is the networked game, where every move is also sent to the server.
    private void handleKey(int keyCode) {
        int action = getGameAction(keyCode);
        if (inputMode == 0) {
            if (skipPromptShown) {
                if (keyCode == 53 || action == 8 || keyCode == -6) {
                    if (skipYesSelected) {
                        tutorialOpen = false;
                    } else {
                        tutorialOpen = true;
                        tutorialPage = 1;
                        loadHelpText(90);
                    }
                    skipPromptShown = false;
                    this.messageLines[0] = "You may shuffle your";
                    this.messageLines[1] = "pieces up to " + (actionIndex - 1) + " times";
                    return;
                }
                if (action == 1 || keyCode == 50 || action == 6 || keyCode == 56) {
                    skipYesSelected = !skipYesSelected;
                    return;
                }
            } else if (tutorialOpen) {
                // tutorial pages
                if (keyCode == 53 || action == 8) {
                    if (tutorialPage == 1) {
                        tutorialPage = 2;
                        loadHelpText(90);
                        return;
                    }
                    if (tutorialPage != 7 && tutorialPage != 8) {
                        tutorialOpen = false;
                        return;
                    }
                    tutorialPage = (byte) (tutorialPage + 1);
                    loadHelpText(90);
                    if (tutorialPage == 9) {
                        player.tutorialDone = 1;
                        tutorialOpen = false;
                        return;
                    }
                }
            } else if (actionIndex > 1 && !waitingForOpponent) {
                // shuffling phase
                if (keyCode == -6) {
                    fillRows(4);
                    actionIndex--;
                    if (actionIndex == 1) {
                        if (tutorialPage == 2) {
                            tutorialPage = 3;
                            loadHelpText(90);
                            tutorialOpen = true;
                        }
                        this.messageLines[0] = "Select your king.";
                        this.messageLines[1] = "";
                    } else {
                        this.messageLines[0] = "You may shuffle your";
                        this.messageLines[1] = "pieces up to " + (actionIndex - 1) + " times";
                    }
                    messageAlign = 0;
                    return;
                }
                if (keyCode == -7) {
                    actionIndex = 1;
                    if (tutorialPage == 2) {
                        tutorialPage = 3;
                        loadHelpText(90);
                        tutorialOpen = true;
                    }
                    this.messageLines[0] = "Select your king.";
                    this.messageLines[1] = "";
                    messageAlign = 0;
                    return;
                }
            } else if (actionIndex > 0 && !waitingForOpponent) {
                // king selection
                if (action == 8 || keyCode == 53 || keyCode == -6) {
                    kingCol = cursorCol;
                    kingRow = cursorRow;
                    if (screenState == 91) {
                        for (int row = 4; row < 6; row++) {
                            for (int col = 0; col < 6; col++) {
                                boardBuffer.append(board[row][col] % 10);
                                boardBuffer.append('|');
                            }
                        }
                        connection.submitRequest(new StringBuffer().append("q=2001|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(roomId).append("|").append(boardBuffer).append("").append(kingCol).append("|").append(kingRow).append("|").toString());
                        waitingForOpponent = true;
                        this.messageLines[0] = "";
                        this.messageLines[1] = "";
                        boardBuffer.delete(0, boardBuffer.length());
                        return;
                    }
                    actionIndex = 0;
                    countdown = 0;
                    startBannerTimer = 12;
                    gameOver = false;
                    return;
                }
                if (action == 2 || keyCode == 52) {
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 5;
                    }
                } else if (action == 5 || keyCode == 54) {
                    cursorCol++;
                    if (cursorCol > 5) {
                        cursorCol = 0;
                    }
                } else if (action == 1 || keyCode == 50 || action == 6 || keyCode == 56) {
                    cursorRow = 9 - cursorRow;
                }
            } else if (keyCode == -6 && !gameOver) {
                // open the in-game menu
                if (barFull) {
                    count = 0;
                    fadeIn = true;
                    pauseMenuIndex = 0;
                    inputMode = 1;
                    paused = true;
                    fadeLevel = 0;
                    shownMenuIndex = 0;
                    barRising = false;
                    barFull = false;
                    repaint();
                    serviceRepaints();
                    return;
                }
            } else if (tieCounter > 0 && repickTimer > 0) {
                // choosing the type of a placed piece
                if (action == 2 || keyCode == 52) {
                    attackType--;
                    if (attackType < 0) {
                        attackType = 2;
                    }
                } else if (action == 5 || keyCode == 54) {
                    attackType++;
                    if (attackType > 2) {
                        attackType = 0;
                    }
                } else if (action == 8 || keyCode == 53) {
                    board[pickRow][pickCol] = attackType + 10;
                    tieCounter = 0;
                    this.messageLines[0] = "";
                    this.messageLines[1] = "";
                    repickTimer = 0;
                    awaitingReply = false;
                    moveCooldown = 2;
                    captured = true;
                    if (screenState == 91) {
                        connection.submitRequest(new StringBuffer().append("q=2003|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(roomId).append("|").append(attackType).append("|").append(pickCol).append("|").append(pickRow).append("|").append(myTurn ? targetCol : pickCol).append("|").append(myTurn ? targetRow : pickRow).append("|").toString());
                        awaitingReply = true;
                        return;
                    }
                }
            } else {
                if (keyCode == 49 && screenState == 91) {
                    openPostMessage();
                    return;
                }
                if (chatTimer > 0) {
                    if (keyCode == 53 || action == 8 || keyCode == -6 || keyCode == -7) {
                        chatTimer = 0;
                        return;
                    }
                } else if (!gameOver && myTurn) {
                    if (barFull && messageTimer == 0) {
                        if (crateSpot > 0) {
                            if (actionType == 2 && crateSpot == 1) {
                                this.messageLines[0] = "Your Turn";
                                this.messageLines[1] = "";
                                messageAlign = 0;
                                crateSpot = -1;
                                return;
                            }
                            if (animPhase > 0) {
                                if (action == 2 || keyCode == 52) {
                                    attackType--;
                                    if (attackType < 0) {
                                        attackType = 2;
                                    }
                                } else if (action == 5 || keyCode == 54) {
                                    attackType++;
                                    if (attackType > 2) {
                                        attackType = 0;
                                    }
                                } else if (action == 8 || keyCode == 53) {
                                    animPhase = 8;
                                }
                            } else {
                                if ((action == 8 || keyCode == 53) && turnTimer > 12) {
                                    if ((board[cursorRow][cursorCol] % 100) / 10 == myPieceType) {
                                        if (actionType == 1) {
                                            jokerCol = cursorCol;
                                            jokerRow = cursorRow;
                                            if (board[cursorRow][cursorCol] < 100) {
                                                board[cursorRow][cursorCol] += 100;
                                            }
                                            if (screenState == 91) {
                                                connection.submitRequest(new StringBuffer().append("q=2004|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(roomId).append("|").append(actionType).append("|").append(jokerCol).append("|").append(jokerRow).append("|0|").toString());
                                            }
                                            crateSpot = -1;
                                        } else if (actionType == 3) {
                                            pickCol = cursorCol;
                                            pickRow = cursorRow;
                                            animPhase = 20;
                                            attackType = board[cursorRow][cursorCol] % 10;
                                        } else if (actionType == 4) {
                                            trapCol = cursorCol;
                                            trapRow = cursorRow;
                                            if (screenState == 91) {
                                                connection.submitRequest(new StringBuffer().append("q=2004|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(roomId).append("|").append(actionType).append("|").append(trapCol).append("|").append(trapRow).append("|0|").toString());
                                            }
                                            crateSpot = -1;
                                        } else if (actionType == 5 && (cursorCol != kingCol || cursorRow != kingRow)) {
                                            fxCol = cursorCol;
                                            fxRow = cursorRow;
                                            fxKind = 3;
                                            blinkPhase = 4;
                                            if (screenState == 91) {
                                                connection.submitRequest(new StringBuffer().append("q=2004|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(roomId).append("|").append(actionType).append("|").append(fxCol).append("|").append(fxRow).append("|0|").toString());
                                            }
                                            playerLives--;
                                            crateSpot = -1;
                                        }
                                    } else if (actionType == 4 && board[cursorRow][cursorCol] == 0) {
                                        trapCol = cursorCol;
                                        trapRow = cursorRow;
                                        if (screenState == 91) {
                                            connection.submitRequest(new StringBuffer().append("q=2004|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(roomId).append("|").append(actionType).append("|").append(trapCol).append("|").append(trapRow).append("|0|").toString());
                                        }
                                        crateSpot = -1;
                                    }
                                    this.messageLines[0] = "Your Turn";
                                    this.messageLines[1] = "";
                                    messageAlign = 0;
                                    return;
                                }
                                if (action == 2 || keyCode == 52) {
                                    cursorCol--;
                                    if (cursorCol < 0) {
                                        cursorCol = 5;
                                    }
                                } else if (action == 5 || keyCode == 54) {
                                    cursorCol++;
                                    if (cursorCol > 5) {
                                        cursorCol = 0;
                                    }
                                } else if (action == 1 || keyCode == 50) {
                                    cursorRow--;
                                    if (cursorRow < 0) {
                                        cursorRow = 5;
                                    }
                                } else if (action == 6 || keyCode == 56) {
                                    cursorRow++;
                                    if (cursorRow > 5) {
                                        cursorRow = 0;
                                    }
                                }
                            }
                        } else if (!highlightLast) {
                            // pick one of own pieces to move
                            if ((action == 8 || keyCode == 53) && (board[cursorRow][cursorCol] % 100) / 10 == myPieceType) {
                                highlightLast = true;
                                targetRow = cursorRow;
                                targetCol = cursorCol;
                                blockedSides = 0;
                                if (cursorRow + 1 >= 6 || (board[cursorRow + 1][cursorCol] % 100) / 10 == myPieceType) {
                                    blockedSides = (byte) (blockedSides + 1);
                                }
                                if (cursorRow - 1 < 0 || (board[cursorRow - 1][cursorCol] % 100) / 10 == myPieceType) {
                                    blockedSides = (byte) (blockedSides + 1);
                                }
                                if (cursorCol + 1 >= 6 || (board[cursorRow][cursorCol + 1] % 100) / 10 == myPieceType) {
                                    blockedSides = (byte) (blockedSides + 1);
                                }
                                if (cursorCol - 1 < 0 || (board[cursorRow][cursorCol - 1] % 100) / 10 == myPieceType) {
                                    blockedSides = (byte) (blockedSides + 1);
                                }
                                // blocked on all four sides
                                if (blockedSides == 4) {
                                    highlightLast = false;
                                    this.messageLines[0] = "This piece has no";
                                    this.messageLines[1] = "space to move.";
                                    return;
                                }
                                this.messageLines[0] = "";
                                this.messageLines[1] = "";
                                return;
                            }
                            if (action == 2 || keyCode == 52) {
                                cursorCol--;
                                if (cursorCol < 0) {
                                    cursorCol = 5;
                                }
                            } else if (action == 5 || keyCode == 54) {
                                cursorCol++;
                                if (cursorCol > 5) {
                                    cursorCol = 0;
                                }
                            } else if (action == 1 || keyCode == 50) {
                                cursorRow--;
                                if (cursorRow < 0) {
                                    cursorRow = 5;
                                }
                            } else if (action == 6 || keyCode == 56) {
                                cursorRow++;
                                if (cursorRow > 5) {
                                    cursorRow = 0;
                                }
                            }
                        } else if (barFull) {
                            // move the chosen piece to a neighbouring square
                            if (action == 2 || keyCode == 52) {
                                targetCol--;
                                if (targetCol < 0) {
                                    targetCol = 0;
                                }
                            } else if (action == 5 || keyCode == 54) {
                                targetCol++;
                                if (targetCol > 5) {
                                    targetCol = 5;
                                }
                            } else if (action == 1 || keyCode == 50) {
                                targetRow--;
                                if (targetRow < 0) {
                                    targetRow = 0;
                                }
                            } else if (action == 6 || keyCode == 56) {
                                targetRow++;
                                if (targetRow > 5) {
                                    targetRow = 5;
                                }
                            }
                            if ((board[targetRow][targetCol] % 100) / 10 != myPieceType
                                    && ((targetRow == cursorRow + 1 || targetRow == cursorRow - 1) && targetCol == cursorCol
                                    || (targetCol == cursorCol + 1 || targetCol == cursorCol - 1) && targetRow == cursorRow)) {
                                barFull = false;
                                if (screenState == 91) {
                                    connection.submitRequest(new StringBuffer().append("q=2002|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").append(roomId).append("|").append(cursorCol).append("|").append(cursorRow).append("|").append(targetCol).append("|").append(targetRow).append("|").toString());
                                }
                                moveCooldown = 4;
                                if ((board[targetRow][targetCol] % 100) / 10 == 2) {
                                    captured = true;
                                }
                                savedCursorCol = targetCol;
                                savedCursorRow = targetRow;
                                return;
                            }
                            if (targetRow == cursorRow && targetCol == cursorCol && (action == 8 || keyCode == 53)) {
                                highlightLast = false;
                                return;
                            }
                        }
                    }
                } else if (gameOver && !waitingForOpponent) {
                    if (screenState == 91) {
                        changeScreen(35);
                        return;
                    }
                    player.saveStats(player.matchesWon + (playerLives > 0 ? 1 : 0), player.points + (playerLives > 0 ? playerLives : 0), player.tutorialDone, 0, player.userId, player.phoneNumber);
                    if (keyCode == -6) {
                        resetGame();
                        return;
                    }
                    changeScreen(50);
                    return;
                }
            }
        } else if (inputMode == 1) {
            // in-game menu
            if (barFull) {
                if (keyCode == -7) {
                    fadeIn = false;
                    count = 0;
                    inputMode = 0;
                    repaint();
                    serviceRepaints();
                    barFull = true;
                    return;
                }
                if ((action == 2 || keyCode == 52 || action == 1 || keyCode == 50) && barFull) {
                    pauseMenuIndex--;
                    if (pauseMenuIndex < 0) {
                        pauseMenuIndex = 3;
                    }
                    barRising = false;
                    barFull = false;
                    repaint();
                    serviceRepaints();
                    return;
                }
                if ((action == 5 || keyCode == 54 || action == 6 || keyCode == 56) && barFull) {
                    pauseMenuIndex = (byte) (pauseMenuIndex + 1);
                    if (pauseMenuIndex > 3) {
                        pauseMenuIndex = 0;
                    }
                    barRising = false;
                    barFull = false;
                    repaint();
                    serviceRepaints();
                    return;
                }
                if (keyCode == -6 || action == 8 || keyCode == 53) {
                    if (pauseMenuIndex == 0) {
                        fadeIn = false;
                        count = 0;
                        inputMode = 0;
                        barFull = true;
                        return;
                    }
                    if (pauseMenuIndex == 1) {
                        try {
                            if (soundPlayer.audioAvailable) {
                                soundPlayer.stopTrack(0);
                                soundPlayer.audioAvailable = false;
                                this.menuLabels[2] = "Sound Off";
                                return;
                            }
                            soundPlayer.audioAvailable = true;
                            soundPlayer.playTrack(0, 15, -1);
                            this.menuLabels[2] = "Sound On";
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    if (pauseMenuIndex == 2) {
                        if (screenState == 91) {
                            changeScreen(36);
                        }
                        changeScreen(12);
                        return;
                    }
                    if (screenState == 91) {
                        connection.stopWorker();
                        connection.submitRequest(new StringBuffer().append("q=102|").append(player.phoneNumber).append("|").append(player.password).append("|").append(platform).append("|").append(player.clientId).append("|").toString());
                        handleServerMessage(102);
                        connection.shutdown();
                    }
                    runAction(20);
                    return;
                }
            }
        } else {
            if (keyCode == -6) {
                fadeIn = false;
                count = 0;
                inputMode = 0;
            } else {
                if (keyCode != -7) {
                    return;
                }
                fadeIn = false;
                count = 0;
                inputMode = 0;
                repaint();
                serviceRepaints();
            }
            barFull = true;
        }
    }

    private void checkKeyPress(int keyCode) {
        if (!gameOver && inputMode == 0) {
            getGameAction(keyCode);
        }
    }

    private void peekGameAction(int keyCode) {
        getGameAction(keyCode);
    }

	public int fetchIndex;

	public final void run() {
		statusText = "Connecting...";
		rankText = "";
		messageText = "";
		repaint();
		hasError = false;
		Thread thisThread = Thread.currentThread();
		String url = "";
		String postData = "";
		// requestMode selects the request: 1 sends the phone number, 2 verifies the password, 4
		// sends an invite, and any other value uploads the score.
		try {
			if (requestMode == 4)
				url = midlet.getAppProperty("url2");
			else
				url = midlet.getAppProperty("url");
			if (requestMode == 1)
				postData = new StringBuffer().append("pn=").append(player.phoneNumber).toString();
			else if (requestMode == 2)
				postData = new StringBuffer().append("pn=").append(player.phoneNumber).append("&pw=")
						.append(player.password).append("&gid=").append(midlet.getAppProperty("gid")).toString();
			else if (requestMode == 4)
				postData = new StringBuffer().append("m=Event&c=FInvite&gid=").append(midlet.getAppProperty("gid"))
						.append("&uid=").append(player.userId).append("&fhp=").append(midlet.inviteName).append(
								"&msg=").append(midlet.inviteEmail).toString();
			else
				postData = new StringBuffer().append("pm=").append(
						System.getProperty("microedition.platform")).append("&uid=")
						.append(player.userId).append("&gid=").append(midlet.getAppProperty("gid")).append("&vc=")
						.append(player.verifyCode).append("&sc=").append(player.matchesWon).append("&f=").append(fetchIndex)
						.toString();
		}
		catch (Exception e) {
			statusText = "Authentication Failed";
			try {
				messageText = midlet.getAppProperty("email");
			}
			catch (Exception _ex) {
			}
			repaint();
			hasError = true;
		}
		if (!hasError) {
			HttpConnection httpConnection = null;
			OutputStream outputStream = null;
			InputStream inputStream = null;
			try {
				httpConnection = (HttpConnection) Connector.open(url);
				httpConnection.setRequestMethod("POST");
				httpConnection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
				httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
				httpConnection.setRequestProperty("Content-Language", "en-US");
				httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// a newer request replaced this thread: give up quietly
				if (thisThread != workerThread)
					return;
				try {
					outputStream = httpConnection.openOutputStream();
					if (thisThread != workerThread)
						return;
					if (postData != null)
						outputStream.write(postData.getBytes());
				}
				catch (IOException e) {
					throw new IOException("Connection error.");
				}
				finally {
					try {
						if (outputStream != null)
							outputStream.close();
						outputStream = null;
					}
					catch (IOException _ex) {
						outputStream = null;
					}
				}
				if (thisThread != workerThread)
					return;
				if (httpConnection.getResponseCode() == 200) {
					statusText = "Retrieving data...";
					repaint();
					inputStream = httpConnection.openInputStream();
					if (thisThread != workerThread)
						return;
					if (inputStream != null) {
						try {
							StringBuffer reply = new StringBuffer();
							int k;
							while ((k = inputStream.read()) != -1) {
								reply.append((char) k);
							}
							if (requestMode == 3)
								fetchIndex = 0;
							// reply is "<number>" or "<number>|<text>"
							String replyCode = reply.toString();
							int m;
							try {
								if ((m = replyCode.indexOf('|')) != -1) {
									replyCode = reply.toString().substring(0, m);
									messageText = reply.toString().substring(m + 1);
								}
							}
							catch (Exception _ex) {
								System.out.println("Data passing error!!!");
							}
							if ((k = Integer.parseInt(replyCode)) == 0) {
								player.phoneNumber = "";
								player.password = "";
								if (requestMode == 1)
									statusText = "Invalid phone number";
								else
									statusText = "Authentication Failed";
								try {
									messageText = midlet.getAppProperty("email");
								}
								catch (Exception _ex) {
								}
								hasError = true;
							} else if (k > 100) {
								statusText = "Your Ranking:";
								rankText = "over 100";
							} else if (requestMode == 1) {
								statusText = "Successfully send";
								messageText = "You will receive a password via SMS shortly.  Once you " +
										" get your password, try uploading your score again.";
							} else if (requestMode == 2) {
								statusText = "Successfully verified";
								rankText = "Please wait...";
								player.userId = messageText;
							} else if (requestMode == 3) {
								statusText = "Your Ranking:";
								rankText = replyCode;
							} else if (requestMode == 4) {
								statusText = "Successfully invite";
								messageText = "You have successfully invite your friend, your friend will " + "receive a invite message.";
							}
							player.saveStats(player.matchesWon, player.points, player.tutorialDone, (requestMode == 3) &&
									(k != 0) ? 1 : 0, player.userId, player.phoneNumber);
						}
						catch (Exception e) {
							statusText = "Failed to retrive data.";
							try {
								messageText = midlet.getAppProperty("email");
							}
							catch (Exception _ex) {
							}
							hasError = true;
						}
						repaint();
					} else {
						statusText = "Connection error.";
						try {
							messageText = midlet.getAppProperty("email");
						}
						catch (Exception _ex) {
						}
						hasError = true;
					}
				} else {
					statusText = "Connection error.";
					try {
						messageText = midlet.getAppProperty("email");
					}
					catch (Exception _ex) {
					}
					hasError = true;
				}
			}
			catch (Exception e) {
				statusText = "Connection error.";
				try {
					messageText = midlet.getAppProperty("email");
				}
				catch (Exception _ex) {
				}
				hasError = true;
			}
			finally {
				try {
					if (httpConnection != null)
						httpConnection.close();
					if (inputStream != null)
						inputStream.close();
					if (outputStream != null)
						outputStream.close();
				}
				catch (Exception _ex) {
				}
			}
			repaint();
		}
		if (thisThread != workerThread)
			return;
		if (hasError && (requestMode < 3)) {
			player.phoneNumber = "";
			player.password = "";
			player.saveStats(player.matchesWon, player.points, player.tutorialDone, 0, player.userId, player.phoneNumber);
		}
		int sleepMs = 3000;
		if (requestMode == 1) {
			if (hasError)
				sleepMs = 10000;
		} else if (requestMode == 2) if (hasError) sleepMs = 5000;
		else sleepMs = 0;
		try {
			Thread.sleep(sleepMs);
		}
		catch (Exception _ex) {
		}
		if (thisThread != workerThread)
			return;
		// after a successful verification, go on to upload the score
		if ((requestMode == 2) && (!hasError)) {
			requestMode = 3;
			workerThread = null;
			workerThread = new Thread(this);
			workerThread.start();
		} else if (requestMode == 4) {
			runAction(12);
		} else
			runAction(50);
		System.gc();
	}
}
