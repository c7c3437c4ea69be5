import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen driven by a single timer tick of 83 ms, about 12 ticks per second. So "frameCounter
 * % 12 == 0" fires about once a second, and counters counted in ticks convert to seconds by
 * dividing by 12.
 */
public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  public MainMidlet midlet;
  public boolean paused;
  public Random random;
  public byte animationPending;
  public PlayerProfile player;
  public String[] messageLines;
  public ResponseFetcher connection;
  public static boolean gameOver;
  public int screenState;
  public static boolean captured;
  public boolean fadeIn;
  public boolean isLoggedIn = false;
  public static int frameCounter;
  public static int count;
  public int menuOffset;
  public boolean gameOver2 = false;
  public boolean errorShown;
  public Timer timer;
  public boolean animating;
  public boolean barFull;
  public boolean barRising = false;
  public boolean isFocused;
  public int fadeLevel = 0;
  public int messageTimer;
  public static int cameraX;
  public static int bonusPoints2;
  public static int delayMs;
  public static int frameIndex;
  public static int turnCounter;
  public static int bonusPoints3;
  public static int countdown;
  public int actionType;
  public int crateSpot;
  public int blockInput;
  public int kingCol;
  public int kingRow;
  public int blockedCol;
  public int blockedRow;
  public int fallX;
  public int bonusPoints;
  public int blinkPhase;
  public int animPhase;
  public int fxKind;
  public int attackType;
  public int columnCount;
  public static int itemCount;
  public int lastRow;
  public byte inputMode;
  public byte phase;
  public int animCounter;
  public byte direction;
  public int animStep;
  public int placementDelay;
  public int placementStep;
  public int myPieceType;
  public boolean myTurn;
  public int enemyStyle;
  public int moveCooldown;
  public int enemyCooldown;
  public String opponentName;
  public String sessionKey;
  public static Graphics graphics;
  public static Image backBuffer;
  public boolean dirty = false;
  public static int[][] board;
  public static int[][] boardOverlay;
  public static int targetCol = -1;
  public static int targetRow = -1;
  public int initialShuffles = 0;
  public int enemyChoice = -1;
  public int highlightTimer = 0;
  public int lastEnemyChoice = -1;
  public boolean awaitingReply = false;
  public boolean drawOffered;
  public StringBuffer boardBuffer = new StringBuffer();
  public static int loadProgress;
  
  public GameCanvas(MainMidlet paramMainMidlet)
  {
    this.midlet = paramMainMidlet;
    // The back buffer and its Graphics are static, so they are created once and shared by every
    // instance. Each instance still starts its own timer below.
    if (graphics == null)
    {
      backBuffer = Image.createImage(240, 320);
      graphics = backBuffer.getGraphics();
    }
    if (this.timer == null)
    {
      this.timer = new Timer();
      this.timer.schedule(new TimerTask()
      {
        public final void run()
        {
          // While paused or in screen state 30, no per-screen logic runs. The event poll and
          // repaint at the end of the tick still run every time.
          if ((!paused) && (screenState != 30))
          {
            // The counter never reaches 9999; it restarts at 49. The modulo checks below keep
            // working after the wrap.
            if (++frameCounter == 9999) {
              frameCounter = 49;
            }
            // Every 100 ticks, about every 8.3 s.
            if (frameCounter % 100 == 0) {
              System.gc();
            }
            // States 90 and 91 enter the game logic in the else branch only while gameOver2 and
            // isFocused are both false. Otherwise they just repaint.
            if (((screenState != 90) && (screenState != 91)) || (gameOver2) || (isFocused))
            {
              if (screenState == 12)
              {
                // Fade out, switch to the selected page, then fade back in
                if ((!barFull) && (animating))
                {
                  if (barRising)
                  {
                    // Rising goes 0, 51, 102, 153. The tick after passing 150 clamps to 150 and
                    // marks the bar full, which stops the fade.
                    if (fadeLevel < 150) {
                      fadeLevel += 51;
                    } else if (fadeLevel >= 150) {
                      fadeLevel = 150;
                      barFull = true;
                    }
                  }
                  else if (fadeLevel > 0)
                  {
                    // Falling from 150 goes 100, 50, 0. Only at exactly 0 does the fade turn to
                    // rising.
                    fadeLevel -= 50;
                  }
                  else if (fadeLevel == 0)
                  {
                    barRising = true;
                  }
                }
                // The selected page takes effect only at level 0, between the falling and rising
                // halves.
                if ((direction != phase) && (fadeLevel == 0)) {
                  direction = phase;
                }
                repaint();
              }
              else if ((screenState != 11) && (screenState != 50) && (screenState != 70))
              {
                if (screenState == 35)
                {
                  if (frameCounter % 12 == 0) {
                    handleServerMessage(300);
                  }
                  if ((enemyChoice == 0) || (lastEnemyChoice == 0))
                  {
                    enemyChoice = -1;
                    lastEnemyChoice = -1;
                    if (drawOffered)
                    {
                      drawOffered = false;
                      drawFrame(91);
                    }
                  }
                  if (highlightTimer > 0) {
                    highlightTimer -= 1;
                  }
                  repaint();
                }
                else if (screenState == 31)
                {
                  if (midlet.dialogCanvas != null) {
                    ((Canvas) midlet.dialogCanvas).repaint();
                  }
                  repaint();
                }
                else if ((screenState == 60) && (delayMs > frameIndex))
                {
                  // Steps 2 per tick until delayMs is no longer above frameIndex. serviceRepaints
                  // makes each step paint before the next tick.
                  delayMs = (delayMs - 2);
                  repaint();
                  serviceRepaints();
                }
                else if (screenState == 20)
                {
                  try
                  {
                    Thread.currentThread();
                    // Sleeps on the timer thread, so no other tick runs during these 2 s before
                    // the app exits.
                    Thread.sleep(2000L);
                  }
                  catch (Exception localException) {}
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
              if ((frameCounter % 12 == 0) && (screenState == 91) && (errorShown)) {
                handleServerMessage(200);
              }
              if (!gameOver)
              {
                // The game continues only while both bonusPoints2 and cameraX are positive.
                // Zeroing either one, as the trap below does, ends the game on the next tick.
                if ((bonusPoints2 > 0) && (cameraX > 0))
                {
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
                          // The tens digit of a cell is the piece style; for example 123 % 100 /
                          // 10 gives 2.
                          if (board[bonusPoints][fallX] % 100 / 10 == myPieceType)
                          {
                            if ((kingCol == fallX) && (kingRow == bonusPoints))
                            {
                              bonusPoints2 = 0;
                              messageLines[0] = "Your king stepped";
                              messageLines[1] = "on a trap!";
                            }
                          }
                          else if ((board[bonusPoints][fallX] % 100 / 10 == enemyStyle) && (blockedCol == fallX) && (blockedRow == bonusPoints))
                          {
                            cameraX = 0;
                            messageLines[0] = "The king stepped";
                            messageLines[1] = "on a trap!";
                          }
                          board[bonusPoints][fallX] = 0;
                        }
                        else if (fxKind > 10)
                        {
                          fxKind = 0;
                          bonusPoints = (fallX = -1);
                        }
                      }
                      // blinkPhase is reset to 2 while an effect runs, so fxKind advances one step
                      // per tick. At fxKind 4 the trap cell at row bonusPoints, column fallX is
                      // cleared, and after 10 steps the effect resets.
                      blinkPhase = (fxKind > 0 ? 2 : 0);
                    }
                  }
                  if (screenState != 91)
                  {
                    // Clearing crateSpot on the turn before each multiple of 5 lets exactly one
                    // crate spawn per fifth turn. The crateSpot == 0 check stops it respawning on
                    // every tick of that turn.
                    if (turnCounter % 5 == 4) {
                      crateSpot = 0;
                    }
                    // Every fifth turn a crate with a random item shows up
                    if ((turnCounter % 5 == 0) && (crateSpot == 0) && (myTurn))
                    {
                      crateSpot = 265;
                      barFull = false;
                      // This gives a value from 0 to 9. That maps to type 1 at 10%, type 3 at 30%,
                      // type 4 at 30%, type 5 at 10%, and type 2 at 20% (values 1 and 8).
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
                      // Hemlock is downgraded to an empty crate unless bonusPoints2 is at least 2.
                      if ((actionType == 5) && (bonusPoints2 < 2)) {
                        actionType = 2;
                      }
                    }
                    else if ((turnCounter % 5 == 0) && (enemyCooldown == 1) && (!myTurn))
                    {
                      // On crate turns the enemy runs action 2 before its regular action 1.
                      performAction(2);
                      performAction(1);
                    }
                    else if ((enemyCooldown == 1) && (!myTurn))
                    {
                      performAction(1);
                    }
                  }
                  if (enemyCooldown > 1) {
                    enemyCooldown -= 1;
                  }
                  if (crateSpot == 1)
                  {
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
                    animCounter = 1;
                  }
                  if (itemCount > 0)
                  {
                    itemCount = itemCount - 1;
                    // Shown only in the last 10 seconds. For example, itemCount 120 shows "Select
                    // in 10 seconds".
                    if ((itemCount < 121) && (frameCounter % 12 == 0)) {
                      messageLines[1] = ("Select in " + itemCount / 12 + " seconds");
                    }
                    if (itemCount == 0)
                    {
                      // Stored as attackType + 10 so the tens digit differs from the plain piece
                      // values.
                      board[lastRow][columnCount] = (attackType + 10);
                      menuOffset = 0;
                      messageLines[0] = "";
                      messageLines[1] = "";
                      moveCooldown = 2;
                      captured = true;
                      if (screenState == 91)
                      {
                        // Fields are '|'-separated with a trailing '|'. The target fields repeat
                        // the source cell when it is not this player's turn.
                        connection.submitRequest("q=2003|" + player.userId + '|' + player.userKey + '|' + sessionKey + '|' + player.gameId + "|" + initialShuffles + '|' + attackType + '|' + columnCount + '|' + lastRow + "|" + (myTurn ? targetCol : columnCount) + '|' + (myTurn ? targetRow : lastRow) + '|');
                        awaitingReply = true;
                        errorShown = true;
                      }
                    }
                  }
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
                    animCounter = 0;
                  }
                  else if (bonusPoints3 == 0)
                  {
                    messageLines[0] = "YOUR TURN";
                    messageLines[1] = "";
                    messageTimer = 10;
                    animCounter = 0;
                    // 252 ticks is about 21 s per turn. The countdown pauses while a menu is open,
                    // input is blocked or a reply is awaited.
                    bonusPoints3 = 252;
                  }
                  else if ((bonusPoints3 > 0) && (menuOffset == 0) && (blockInput == 0) && (!awaitingReply))
                  {
                    bonusPoints3 -= 1;
                    // The branch order matters. At 5 the Hemlock and crate cleanup run. At 0 the
                    // turn ends, but only if no trap effect is past step 1. From 12 down to 1
                    // "Time is up!" is shown, except at 5.
                    if (bonusPoints3 == 5)
                    {
                      // Hemlock: remove the first own piece that is not the king
                      if (actionType == 5)
                      {
                        // Used here as a done flag, so only the first matching cell in row-major
                        // order is removed.
                        isLoggedIn = false;
                        for (int j = 0; j < 6; j++) {
                          for (int k = 0; k < 6; k++) {
                            if ((board[j][k] % 100 / 10 == myPieceType) && ((k != kingCol) || (j != kingRow)) && (!isLoggedIn))
                            {
                              board[j][k] = 0;
                              if (screenState == 91) {
                                connection.submitRequest("q=2004|" + player.userId + '|' + player.userKey + '|' + sessionKey + '|' + player.gameId + "|" + initialShuffles + '|' + actionType + '|' + k + '|' + j + "|0|");
                              }
                              isLoggedIn = true;
                            }
                          }
                        }
                      }
                      if (animPhase > 5) {
                        animPhase = 5;
                      }
                      if (crateSpot != 0) {
                        crateSpot = -1;
                      }
                    }
                    else if ((bonusPoints3 <= 0) && (fxKind < 2))
                    {
                      if (screenState == 91) {
                        // The four coordinates of 6 lie outside the 0..5 board range.
                        connection.submitRequest("q=2002|" + player.userId + '|' + player.userKey + '|' + sessionKey + '|' + player.gameId + "|" + initialShuffles + '|' + 6 + '|' + 6 + '|' + 6 + '|' + 6 + '|');
                      }
                      // The following check is then always true, so every timed-out turn advances
                      // turnCounter.
                      myTurn = false;
                      if (!myTurn) {
                        turnCounter += 1;
                      }
                      // Counts down once per tick to 1, and the enemy acts on the tick that sees
                      // 1.
                      enemyCooldown = 8;
                      if (crateSpot != 0) {
                        crateSpot = -1;
                      }
                    }
                    else if (bonusPoints3 <= 12)
                    {
                      messageLines[0] = "Time is up!";
                      messageLines[1] = "";
                      animCounter = 0;
                    }
                  }
                }
                else
                {
                  gameOver = true;
                  // 100 ticks, about 8 s, before leaving the result display.
                  animStep = 100;
                }
              }
              else
              {
                if (countdown > 0)
                {
                  countdown = countdown - 1;
                  // Place the king at random when none was chosen in time
                  if ((countdown == 0) && (kingCol == -2) && (kingRow == -2))
                  {
                    kingCol = Math.abs(random.nextInt() % 5);
                    kingRow = 4 + Math.abs(random.nextInt() % 2);
                    if (screenState != 91)
                    {
                      placementStep = 0;
                      countdown = 0;
                      placementDelay = 12;
                      gameOver = false;
                    }
                    else
                    {
                      // Only rows 4 and 5 are sent, the units digit of each cell, 12 fields in
                      // all, followed by the king column and row.
                      for (int j = 4; j < 6; j++) {
                        for (int k = 0; k < 6; k++)
                        {
                          boardBuffer.append(board[j][k] % 10);
                          boardBuffer.append('|');
                        }
                      }
                      connection.submitRequest("q=2001|" + player.userId + "|" + player.userKey + "|" + sessionKey + "|" + player.gameId + "|" + initialShuffles + "|" + boardBuffer + "" + kingCol + "|" + kingRow + "|");
                      dirty = true;
                      // Cleared after sending so the next placement starts from an empty buffer.
                      boardBuffer.delete(0, boardBuffer.length());
                    }
                  }
                }
                if (animStep > 0)
                {
                  animStep -= 1;
                  if (animStep == 1)
                  {
                    if (screenState == 91)
                    {
                      drawFrame(35);
                    }
                    else
                    {
                      // A win and the remaining bonusPoints2 are credited only when bonusPoints2
                      // is still positive.
                      player.saveStats(player.wins + (bonusPoints2 > 0 ? 1 : 0), player.score + (bonusPoints2 > 0 ? bonusPoints2 : 0), player.losses, 0, player.draws, player.userId);
                      drawFrame(50);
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
            if ((inputMode == 1) && (loadProgress >= 12))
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
              if ((direction != animationPending) && (fadeLevel == 0)) {
                direction = animationPending;
              }
            }
            repaint();
          }
          if (Settings.pollEvent() == 1)
          {
            // Event code 0 restarts the frame counter and the animation. Other codes are
            // dispatched, except on screen state 31.
            if (Settings.eventCode == 0)
            {
              if ((screenState == 90) || (screenState == 91)) {
                fadeIn = false;
              }
              frameCounter = 0;
              animating = true;
            }
            else if (screenState != 31)
            {
              handleEvent(Settings.eventCode);
            }
          }
          repaint();
        }
      }, 0L, 83L);
    }

    // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
    graphics.setFont(Font.getFont(0, 0, 8));
    graphics.setColor(0, 0, 0);

    paramMainMidlet.getAppProperty("url");
    paramMainMidlet.getAppProperty("url3");
    paramMainMidlet.getAppProperty("gid");
    // The platform string is sent as the session field of every request.
    this.sessionKey = System.getProperty("microedition.platform");
    // Use the socket-based connection where the platform supports sockets
    try
    {
      // If this lookup or the instantiation below throws, the plain ResponseFetcher is used
      // instead.
      Class.forName("javax.microedition.io.SocketConnection");
      this.connection = ((ResponseFetcher)Class.forName("g").newInstance());
      return;
    }
    catch (Exception localException)
    {
      this.connection = new ResponseFetcher();
    }
  }
}
