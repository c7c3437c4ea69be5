import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable {

  // ------------------------------------------------------------------
  // Static / global state
  // ------------------------------------------------------------------
  public static GameLogic gameLogic;
  public static int playerId = 0;
  public boolean isFocused;
  public static boolean captured;
  public static boolean highlightLast;

  // ------------------------------------------------------------------
  // Notify / pause state
  // ------------------------------------------------------------------
  public boolean paused;
  public boolean fadeIn;
  public byte    notifyState;
  public byte    subState;
  public static int frameCounter;
  public static int count;

  // ------------------------------------------------------------------
  // Rendering / animation
  // ------------------------------------------------------------------
  public int     phase;
  public int     animCounter;
  public int     menuOffset;
  public static int cameraX;
  public static int bonusPoints2;
  public static Graphics graphics;
  public static Image    backBuffer;

  // ------------------------------------------------------------------
  // Board state
  // ------------------------------------------------------------------
  public  static boolean gameOver;
  public  static int    frameIndex;
  public  static int    stageIndex;
  public  static int    countdown;
  public  static int    itemCount;
  public  static int    turnCounter;
  public  static int    bonusPoints3;
  public  int    bonusPoints;
  public  int    blinkPhase;
  public  int    fxKind;
  public static int[][] board;
  public static int[][] boardOverlay;
  public static int cursorCol = 0;
  public static int cursorRow = 0;
  public static int targetCol = -1;
  public static int targetRow = -1;
  public int hintCol;
  public int hintRow;
  public int fallX;
  public boolean animating;
  public boolean barFull;
  public int     animStep;
  public boolean boardReady;
  public boolean challengePending;
  public boolean errorShown;
  public boolean hasError;
  public String  errorText;

  // ------------------------------------------------------------------
  // Game flow
  // ------------------------------------------------------------------
  public boolean myTurn;
  public boolean canAttack;
  public boolean enemyScored;
  public int     moveCooldown;
  public int     enemyCooldown;
  public int     aiLevel;
  public int     bronzeCount;
  public int     errorTimer       = 0;
  public byte    gameStatus       = 0;
  public boolean gameOver2        = false;
  public int     initialShuffles  = 0;
  public int     actionType;
  public boolean dirty            = false;
  public boolean awaitingReply    = false;
  public  Thread  workerThread;
  public int     gameSpeed        = 1;
  public int     currentProfileId = -1;
  public int     currentBuddyId   = -1;

  // ------------------------------------------------------------------
  // AI
  // ------------------------------------------------------------------
  public int     aiMode;
  public int     moveFromCol;
  public int     altThreatRow;
  public int     altThreatCol;
  public int     delay;
  public int     blockedCol;
  public int     kingRow;
  public int     kingCol;
  public int     blockedRow;
  public int     crateSpot;
  public int     enemyStyle;
  public int     maxEnemyPieces;
  public int     friction;

  // ------------------------------------------------------------------
  // Piece images
  // ------------------------------------------------------------------
  public int     myPieceType;
  public int[]   pieceWidths;
  public int[]   pieceOffsets;

  // ------------------------------------------------------------------
  // Menu / navigation state
  // ------------------------------------------------------------------
  public int     screenState;
  public int     actionIndex;
  public int     exitCounter;
  public int     actionType2_scroll = 0;

  // ------------------------------------------------------------------
  // Misc
  // ------------------------------------------------------------------
  public GameHost host;
  public Random  random;
  public String[] messageLines;
  public int     messageTimer;

  // ------------------------------------------------------------------
  // Rendering
  // ------------------------------------------------------------------
  @Override
  public final void paint(Graphics g) {
    // All drawing goes to the back buffer through the static graphics, which is copied to g only
    // at the end.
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

    if (screenState != 31) {
      FrameRenderer.draw(graphics, 240, 320);
    }

    // The error panel counts down once per paint; when it expires in state 91 the screen returns
    // to the lobby.
    if (errorTimer > 0) {
      drawPanel(40, 120, 160, 80);
      drawWrappedText(errorText);
      errorTimer--;
      if (errorTimer == 0) {
        errorText = "";
        if (screenState == 91) {
          hasError = false;
          changeScreen(35);
        }
      }
    }

    // Screens may narrow the clip, so it is widened again before the border and the copy.
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(0, 0, 239, 319);
    g.drawImage(backBuffer, 0, 0, 0);
  }

  // ------------------------------------------------------------------
  // Lifecycle
  // ------------------------------------------------------------------
  public final void showNotify() {
    if (screenState == 90 || screenState == 91) {
      // Pause and overlay state is cleared only when actionIndex is above 0.
      if (actionIndex > 0) {
        fadeIn      = false;
        count       = 0;
        paused      = false;
        notifyState = 0;
        barFull     = true;
      }
    } else {
      paused = false;
    }
    repaint();
  }

  public final void hideNotify() {
    // States 91 and 35 keep running when hidden; all others pause with a 12-step fade.
    if (screenState != 91 && screenState != 35) {
      paused      = true;
      fadeIn      = true;
      notifyState = 2;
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
    // Any key while an error shows only dismisses it and is not passed on.
    if (errorTimer > 0) {
      errorTimer = 0;
      errorText  = "";
      if (screenState == 91) {
        changeScreen(35);
      }
      return;
    }
    // Keys are ignored while animating is false.
    if (!animating) return;

    if (screenState == 90 || screenState == 91) {
      handleKey(key);
    } else if (screenState == 70) {
      return;
    } else if (screenState == 11 || screenState == 12) {
      handleMenuKey(key);
    } else if (screenState == 50) {
      if (key == -7) changeScreen(12);
    } else if (screenState == 42 || screenState == 41 || screenState == 60) {
      handleScrollKey(key);
    } else if (screenState == 35) {
      handlePanelKey(key);
    } else if (screenState == 33 && key == -7) {
      workerThread = null;
      executeAction(gameSpeed == 4 ? 12 : 50);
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
  public final void performAction(int actionIndex) {
    // Action 1 picks and moves one enemy piece, retrying up to 50 random columns.
    if (actionIndex == 1) {
      // Cleared first so that a failed search leaves no stale selection on screen.
      cursorCol = -1;
      cursorRow = -1;
      targetCol = -1;
      targetRow = -1;

      boolean moveMade = false;
      int     tries    = 0;
      int     movedir  = 0;

      while (!moveMade && tries < 50) {
        // Columns 0..4 only; taking the remainder before Math.abs keeps the result non-negative.
        int col = Math.abs(random.nextInt() % 5);
        int row = col != kingCol ? findRowWithType(col) : -1;
        if (row == -1) {
          int pos = findEnemyPosition();
          if (pos >= 0) {
            // Positions are packed as row*10+col, so 53 decodes to row 5, col 3; this holds
            // because columns stay below 10.
            col = pos % 10;
            row = pos / 10;
          }
        }

        cursorCol = col;
        cursorRow = row;

        // Determine best direction to move: look for an adjacent piece of the other side
        int piece = board[row][col] % 10;
        int threat;
        // Cells encode owner in the tens digit (myPieceType 1, enemyStyle 2) and kind 0..2 in the
        // ones digit; values of 100 and above carry an extra flag. At an edge the index is clamped
        // to the cell itself, which holds an enemy piece, so the test fails instead of leaving the
        // board.
        if (board[row][col - 1 < 0 ? col : col - 1] % 100 / 10 == myPieceType) {
          // The threat code packs direction in the tens (1 down, 2 right, 3 up, 4 left) and target
          // kind plus one in the ones, e.g. a kind-2 piece to the left gives 43.
          threat = 41 + board[row][col - 1 < 0 ? col : col - 1] % 10;
        } else if (board[row][col + 1 > 5 ? col : col + 1] % 100 / 10 == myPieceType) {
          threat = 21 + board[row][col + 1 > 5 ? col : col + 1] % 10;
        } else if (board[row + 1 > 5 ? row : row + 1][col] % 100 / 10 == myPieceType) {
          threat = 11 + board[row + 1 > 5 ? row : row + 1][col] % 10;
          if (board[row + 1 > 5 ? row : row + 1][col + 1 > 5 ? col : col + 1] % 100 / 10 == myPieceType) threat = 11 + board[row + 1 > 5 ? row : row + 1][col + 1 > 5 ? col : col + 1] % 10;
          else if (board[row + 1 > 5 ? row : row + 1][col - 1 < 0 ? col : col - 1] % 100 / 10 == myPieceType) threat = 11 + board[row + 1 > 5 ? row : row + 1][col - 1 < 0 ? col : col - 1] % 10;
        } else if (board[row - 1 < 0 ? row : row - 1][col] % 100 / 10 == myPieceType) {
          threat = 31 + board[row - 1 < 0 ? row : row - 1][col] % 10;
          if (board[row - 1 < 0 ? row : row - 1][col + 1 > 5 ? col : col + 1] % 100 / 10 == myPieceType) threat = 31 + board[row - 1 < 0 ? row : row - 1][col + 1 > 5 ? col : col + 1] % 10;
          else if (board[row - 1 < 0 ? row : row - 1][col - 1 < 0 ? col : col - 1] % 100 / 10 == myPieceType) threat = 31 + board[row - 1 < 0 ? row : row - 1][col - 1 < 0 ? col : col - 1] % 10;
        } else {
          threat = 0;
        }

        // Choose direction: attack if the piece wins, else move to a free neighbour
        int chosen;
        // An adjacent piece is attacked unless it beats ours: kind 0 avoids ones digit 3 (kind 2),
        // kind 1 avoids 1 (kind 0), kind 2 avoids 2 (kind 1).
        if (threat > 0 && (piece != 0 || threat % 10 != 3)
            && (piece != 1 || threat % 10 != 1)
            && (piece != 2 || threat % 10 != 2)) {
          // Dropping the ones digit leaves only the direction, e.g. 43 becomes 40.
          chosen = threat / 10 * 10;
        } else {
          // Free squares are tried in the order down, right, left, up; 0 means boxed in and leads
          // to a retry.
          chosen = board[row + 1 > 5 ? row : row + 1][col] % 100 / 10 == 0 ? 10 :
                   board[row][col + 1 > 5 ? col : col + 1] % 100 / 10 == 0 ? 20 :
                   board[row][col - 1 < 0 ? col : col - 1] % 100 / 10 == 0 ? 40 :
                   board[row - 1 < 0 ? row : row - 1][col] % 100 / 10 == 0 ? 30 : 0;
        }

        switch (chosen / 10) {
          case 1: movedir = 1; break;
          case 2: movedir = 2; break;
          case 3: movedir = 3; break;
          case 4: movedir = 4; break;
          // Marks this attempt as no move, so the loop tries again.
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

          // Landing on one of our pieces marks the move as a capture.
          if (board[targetRow][targetCol] % 100 / 10 == myPieceType) captured = true;
          moveMade = true;
          moveCooldown = 4;
        }

        tries++;
      }

      // After 50 failed tries the enemy gives up its turn and turn flags are reset; on return to
      // the player the cursor goes to the remembered cell, or row 4, col 0 by default.
      if (tries == 50) {
        myTurn       = !myTurn;
        bonusPoints3 = 0;
        barFull      = true;
        highlightLast = false;
        itemCount    = 0;
        captured     = false;
        canAttack    = false;
        enemyScored  = false;
        if (!myTurn) turnCounter++;
        if (myTurn) {
          cursorRow = currentBuddyId == -1 ? 4 : currentBuddyId;
          cursorCol = currentProfileId == -1 ? 0 : currentProfileId;
        }
      }

    } else if (actionIndex == 2) {
      // r is 0..7; 0 does nothing, and the paired values set the weight of each branch.
      int r = Math.abs(random.nextInt() % 8);
      if (r == 1) {
        // Removal only while the counter is above 2, so at most 10 pieces go from its start of 12.
        if (cameraX > 2) {
          int pos = findEnemyPosition();
          if (pos >= 0) {
            int col = pos % 10;
            int row = pos / 10;
            if (board[row][col] % 100 / 10 == enemyStyle
                && row != kingRow && col != kingCol) {
              blinkPhase = 4;
              fxKind     = 3;
              fallX      = col;
              bonusPoints = row;
              board[row][col] = 0;
              messageLines[0] = "Enemy killed off";
              messageLines[1] = "1 piece";
              cameraX--;
            }
          }
        }
      } else if (r == 2 || r == 6) {
        moveFromCol = kingCol;
        delay  = kingRow;
        // The +100 flag is added once; the check keeps repeated picks from stacking it.
        if (board[kingRow][kingCol] < 100) {
          board[kingRow][kingCol] += 100;
        }
      } else if (r == 3 || r == 7) {
        int col, row;
        int pos = findEnemyPosition();
        if (pos >= 0) {
          col = pos % 10;
          row = pos / 10;
        } else {
          // Fallback picks a random cell in rows 0..3 not held by us; it terminates only if such a
          // cell exists.
          do {
            col = Math.abs(random.nextInt() % 6);
            row = Math.abs(random.nextInt() % 4);
          } while (board[row][col] % 100 / 10 == myPieceType);
        }
        hintCol  = col;
        hintRow  = row;
      } else if (r == 4 || r == 5) {
        int pos = findEnemyPosition();
        if (pos >= 0) {
          int col = pos % 10;
          int row = pos / 10;
          int group = Math.abs(random.nextInt() % 3);
          // group 1 gives kind 0, 2 gives kind 1, 0 gives kind 2, always with owner 2 and the +100
          // flag.
          board[row][col] = 120 + (group == 1 ? 0 : group == 2 ? 1 : 2);
        }
      }
    } else if (actionIndex == 3) {
      kingCol = Math.abs(random.nextInt() % 6);
      kingRow = 0;
    } else if (actionIndex == 4) {
      int r = Math.abs(random.nextInt() % 10);
      int level;
      // 40% keep the level, 50% drop one, 10% raise one; values outside 0..2 wrap around.
      if (r < 4)       level = aiLevel;
      else if (r < 9)  level = aiLevel - 1;
      else             level = aiLevel + 1;
      if (level < 0)   level = 2;
      if (level > 2)   level = 0;
      aiMode = level;
    }
    // Every action ends with the enemy cooldown cleared.
    enemyCooldown = 0;
  }

  // ------------------------------------------------------------------
  // Board helpers
  // ------------------------------------------------------------------
  private int findRowWithType(int col) {
    // Scans from the bottom row up, so the lowest enemy piece in the column is returned.
    for (int row = 5; row >= 0; row--) {
      if (board[row][col] % 100 / 10 == enemyStyle) return row;
    }
    return -1;
  }

  private int findEnemyPosition() {
    // Bottom-to-top, left-to-right; the first match wins, so results are repeatable for a given
    // board.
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
    notifyState  = 0;
    messageLines = new String[2];

    if (board == null)        board        = new int[6][6];
    if (boardOverlay == null) boardOverlay = new int[6][6];

    for (int col = 0; col < 6; col++) {
      for (int row = 0; row < 6; row++) {
        board[row][col] = 0;
      }
    }

    fillRows(0);
    fillRows(4);

    // Only the enemy rows 0..1 are copied into the overlay.
    for (int col = 0; col < 6; col++) {
      for (int row = 0; row < 2; row++) {
        boardOverlay[row][col] = board[row][col];
      }
    }

    // Each group of four widths sums into the offsets beside it: 53, 53+59=112, 112+104=216, so
    // the offsets are running x positions within each group.
    pieceWidths  = new int[]{53, 59, 104, 52, 59, 58, 86, 54, 60, 58, 96, 59};
    // Offset lists restart at 0 for each group of four, matching the widths above.
    pieceOffsets = new int[]{0, 53, 112, 216, 0, 59, 117, 203, 0, 60, 118, 214};

    myTurn        = true;
    countdown     = 192;
    phase         = 0;
    turnCounter   = 1;
    barFull       = true;
    enemyCooldown = 0;
    myPieceType   = 1;
    enemyStyle    = 2;
    fxKind        = 0;
    bonusPoints3  = 0;

    crateSpot     = 0;
    actionType    = 0;
    altThreatRow  = -1;
    altThreatCol  = -1;
    hintRow       = -1;
    hintCol       = -1;
    bonusPoints   = -1;
    fallX         = -1;
    blinkPhase    = 0;

    cursorCol     = 2;
    targetCol     = 2;
    cursorRow     = 5;
    targetRow     = 5;
    bronzeCount   = -1;
    aiLevel       = -1;
    aiMode        = -1;

    maxEnemyPieces = 12;
    friction       = 12;
    delay          = 13;
    moveFromCol    = 13;
    bonusPoints2   = 12;
    cameraX        = 12;

    enemyScored    = false;
    canAttack      = false;
    moveCooldown   = 0;
    blockedRow     = -2;
    blockedCol     = -2;
    kingRow        = -2;
    kingCol        = -2;

    // Must follow the -2 defaults above, since it overwrites kingCol and kingRow; skipped in state
    // 91.
    if (screenState != 91) performAction(3);

    exitCounter       = 0;
    menuOffset        = 0;
    actionType2_scroll = 0;
    gameOver          = true;
    animStep          = 0;
    captured          = false;
    challengePending  = false;
    // Set before the shuffle message, which shows actionIndex - 1, i.e. 3.
    actionIndex       = 4;
    playerId          = 0;
    messageTimer      = 0;
    // Reset before start at the end, once all fields are in place.
    gameLogic.reset(0);
    dirty             = false;
    awaitingReply     = false;
    System.gc();
    paused            = false;
    fadeIn            = false;
    frameCounter      = 0;
    animCounter       = 0;
    errorShown        = true;

    if (initialShuffles == 0) {
      isFocused = true;
    } else {
      messageLines[0] = "You may shuffle your";
      messageLines[1] = new StringBuffer()
        .append("pieces up to ").append(actionIndex - 1).append(" times").toString();
    }

    boardReady = true;
    gameStatus = 0;
    gameOver2  = false;
    gameLogic.start(0, 15, -1);
  }

  private void fillRows(int startRow) {
    int type = 0;
    // Rows 0..1 get enemy pieces (owner 2), rows 4..5 ours (owner 1).
    int colorOffset = startRow == 0 ? 120 : 110;
    int[] typeLeft  = new int[3];
    // Twelve cells and four of each of three kinds: every kind appears exactly four times, and the
    // retry loop always finds a kind with stock left.
    typeLeft[0] = 4; typeLeft[1] = 4; typeLeft[2] = 4;

    try {
      for (int row = startRow; row < startRow + 2; row++) {
        for (int col = 0; col < 6; col++) {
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

}
