import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. drawFrame both paints the screen and advances the game state. Image
 * anchor 20 is Graphics.TOP|LEFT and 24 is TOP|RIGHT.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   public PlayerProfile profile;
   public byte gameState;
   public byte pauseState;
   public byte menuCursor;
   public byte pauseSelection;
   public static int frameCounter;
   public static int gameTimer3;
   public static int enemyLives;
   public static int playerLives;
   public static int stage;
   public static int roundCount;
   public static int turnTimer;
   public static int countdownTimer;
   public static int choiceTimer;
   /**
    * 6x6 grid indexed [row][col]. 0 is empty. Otherwise the value is team digit * 10 + hand, plus
    * 100 while the piece is hidden. For example, 112 is a hidden piece with team digit 1 and hand
    * 2.
    */
   public static int[][] board;
   public static int cursorCol = 0;
   public static int cursorRow = 0;
   /**
    * -1 means no target square is set.
    */
   public static int targetCol = -1;
   public static int targetRow = -1;
   public static int score;
   public static Graphics gg;
   public static Image img_ui;
   public static Image backImg;
   public static Image img_cloak;
   public static Image img_bullet;
   public static Image img_cursor;
   public static Image img_smallBackground;
   public static Image im_arrow_right2;
   public static Image im_smallArrowBack;
   public static Image img_effectsOut;
   public static Image img_cointFly;
   public static Image img_bone;
   public static Image img_smallArrowBack;
   public static Image img_arrowSmall;
   public static Image img_hand;
   public static Image img_bottomBar;
   public static Image img_sideBar;
   public static Image im_sSMBar;
   public static Image img_bgFight;
   public static Image[] im_phoca;
   public static Image[] img_con;
   public static Image[] g_iceMan;
   public static Image[] img_fighterLeft;
   public static Image[] img_fighterRight;
   public static boolean gameOver;
   public static boolean targetSelected;
   public static boolean moveConfirmed;
   public String[] tutorialLines;
   public String[] pauseOptions;
   public boolean transitionActive;
   public boolean fadingIn;
   public boolean showMessage;
   public boolean playerTurn;
   public boolean playerWonClash;
   public boolean enemyWonClash;
   public boolean skipPrompt;
   public boolean skipPromptYes;
   public int playMode;
   public int sideBarOffset = 0;
   public int fadeColor;
   public int messageTimer;
   public int playerTeam;
   public int enemyTeam;
   public int moveStep;
   public int turnDelay;
   public int countdownTimer2;
   public int turnType;
   public int bonusIndex;
   public int gameLevel;
   public int clashTimer;
   public int clashFrame;
   public int leftFighterX;
   public int rightFighterX;
   public int enemyCol;
   public int enemyRow;
   public int playerCol;
   public int playerRow;
   public int playerFlagCol;
   public int playerFlagRow;
   public int enemyFlagCol;
   public int enemyFlagRow;
   public int playerJokerCol;
   public int playerJokerRow;
   public int enemyJokerCol;
   public int enemyJokerRow;
   public int playerTrapCol;
   public int playerTrapRow;
   public int enemyTrapCol;
   public int enemyTrapRow;
   public int explosionCol;
   public int explosionRow;
   public int explosionTimer;
   public int playerHand;
   public int enemyHand;
   public int enemyNextHand;
   public int pickTimer;
   public int explosionFrame;
   public int pickOffsetX;
   public int pickOffsetY;
   public int pickStep;
   public int opponentType;
   public int tieCol;
   public int tieRow;
   public int[] triangle_height;
   public int[] triangle_base;
   public int resultState;
   public Random random;
   public String[] messageLines;
   public ServerConnection connection;
   public String opponentId;
   public byte tutorialStep = 0;
   public boolean tutorialPopup = false;
   public boolean noticeAtBottom;
   public boolean sendPending;
   public String opponentName;
   public String noticeText;
   public int moveNumber = 0;
   public int noticeTimer = 0;
   public int cellX;
   public int cellY;
   public int spriteOffset;
   public boolean waitingForOpponent = false;
   public boolean awaitingEnemyMove = false;
   /**
    * -1 means nothing is stored yet, so the player's cursor falls back to row 4, col 0 when their
    * turn starts.
    */
   public int lastCursorCol = -1;
   public int lastCursorRow = -1;

   /**
    * Paints one frame and also steps every frame-based timer: piece slides, the clash, the tie
    * pick, transitions and notices. Skipping a call therefore freezes the game as well as the
    * picture.
    */
   private void drawFrame() {
      try {
         // Later clipped draws narrow the clip, so every block restores the full 240x320 clip when
         // it is done.
         gg.setClip(0, 0, 240, 320);
         gg.drawImage(img_bullet, 0, 0, 20);
         gg.setColor(255, 245, 214);
         gg.fillRect(0, 260, 240, 57);
         gg.setColor(197, 0, 0);
         gg.fillRect(0, 262, 240, 1);
         gg.fillRect(0, 313, 240, 1);
         gg.drawImage(img_smallArrowBack, 0, 258, 20);
         gg.drawImage(img_arrowSmall, 230, 258, 20);
         if (this.skipPrompt) {
            gg.setColor(255, 245, 214);
            gg.fillRect(0, 140, 240, 40);
            gg.setColor(197, 0, 0);
            gg.drawRect(0, 140, 240, 40);
            FontRenderer.drawString("Skip tutorial?", 120, 143, 2, 1);
            FontRenderer.drawString("Yes", 120, 157, 2, 1);
            FontRenderer.drawString("No", 120, 168, 2, 1);
            // The outline sits on "Yes" at y 156 or on "No" at y 167, one 11-pixel row lower.
            gg.drawRect(3, 156 + (this.skipPromptYes ? 0 : 11), 233, 11);
         } else {
            if (!gameOver) {
               for (int row = 0; row < 6; ++row) {
                  for (int col = 0; col < 6; ++col) {
                     // Each cell is 32 wide and 33 tall, starting at (25,16). Col 5, row 5 gives
                     // (185,181).
                     this.cellX = col * 32 + 25;
                     this.cellY = row * 33 + 16;
                     if (board[row][col] != 0) {
                        // %100 drops the hidden flag before the team digit is read, so hidden and
                        // visible own pieces both use strip hand*135.
                        if (board[row][col] % 100 / 10 == this.playerTeam) {
                           this.spriteOffset = board[row][col] % 10 * 135;
                        } else if (board[row][col] / 10 == this.enemyTeam) {
                           this.spriteOffset = (board[row][col] % 10 + 1) * 135;
                        } else if (board[row][col] % 100 / 10 == this.enemyTeam) {
                           this.spriteOffset = 0;
                        }

                        // The moving piece slides toward the target by 8*(5-moveStep). moveStep 4
                        // gives 8 px and moveStep 1 gives 32 px, one full column.
                        if (this.moveStep > 0 && col == cursorCol && row == cursorRow) {
                           if (cursorCol > targetCol) {
                              this.cellX -= 8 * (5 - this.moveStep);
                           } else if (cursorCol < targetCol) {
                              this.cellX += 8 * (5 - this.moveStep);
                           } else if (cursorRow > targetRow) {
                              this.cellY -= 8 * (5 - this.moveStep);
                           } else if (cursorRow < targetRow) {
                              this.cellY += 8 * (5 - this.moveStep);
                           }

                           if (this.tutorialStep == 4 && moveConfirmed && this.moveStep == 4) {
                              this.tutorialStep = 5;
                              this.showTutorialStep(90);
                              this.tutorialPopup = true;
                           }

                           // Walk animation frames are 45 px tall. Steps 4 and 1 show frame 1, and
                           // steps 2 and 3 show frame 2.
                           if (this.moveStep != 4 && this.moveStep != 1) {
                              if (this.moveStep == 2 || this.moveStep == 3) {
                                 this.spriteOffset += 90;
                              }
                           } else {
                              this.spriteOffset += 45;
                           }

                           // The slide is frozen while a clash animation or a tutorial popup is
                           // showing.
                           if (this.clashTimer == 0 && !this.tutorialPopup) {
                              --this.moveStep;
                           }

                           // In online play the slide is held one step short of the clash until
                           // the opponent's hand (enemyNextHand) arrives.
                           if (this.playMode == 91 && this.enemyNextHand == -1 && this.awaitingEnemyMove) {
                              this.moveStep = 2;
                           }

                           // The decrement above runs first, so the clash resolves on the frame
                           // moveStep drops from 2 to 1, and it resolves only for confirmed moves.
                           if (moveConfirmed && this.moveStep == 1 && this.clashTimer == 0 && !this.tutorialPopup) {
                              // The mover stands at the cursor and the defender at the target. Map
                              // them to player and enemy squares by whose turn it is.
                              if (this.playerTurn) {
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

                              // The joker fights as hand 5 and is used up. Clearing its position
                              // stops it acting as a joker again.
                              if (this.playerRow == this.playerJokerRow && this.playerCol == this.playerJokerCol) {
                                 this.playerHand = 5;
                                 this.playerJokerCol = -1;
                                 this.playerJokerRow = -1;
                              } else {
                                 this.playerHand = board[this.playerRow][this.playerCol] % 10;
                              }

                              if (this.enemyRow == this.enemyJokerRow && this.enemyCol == this.enemyJokerCol) {
                                 this.enemyHand = 5;
                                 this.enemyJokerCol = -1;
                                 this.enemyJokerRow = -1;
                              } else if (this.enemyNextHand >= 0) {
                                 this.enemyHand = this.enemyNextHand;
                                 board[this.enemyRow][this.enemyCol] = this.enemyNextHand + 20;
                                 this.enemyNextHand = -1;
                              } else {
                                 this.enemyHand = board[this.enemyRow][this.enemyCol] % 10;
                              }

                              // a hidden enemy piece sometimes turns into the hand that beats the player's
                              if (!this.playerTurn && board[this.enemyRow][this.enemyCol] > 100 && this.playMode != 91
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

                                 // Writing hand + 20 also drops the hidden flag.
                                 board[this.enemyRow][this.enemyCol] = this.enemyHand + 20;
                              }

                              // hand 0 beats 1, 1 beats 2, 2 beats 0; hand 5 always wins against another hand
                              if (this.playerHand == 5 && this.enemyHand != 5) {
                                 this.playerWonClash = true;
                                 // The joker takes the hand that beats the enemy's, and its square
                                 // is stored visible with that hand.
                                 if (this.enemyHand == 0) {
                                    this.playerHand = 2;
                                 } else if (this.enemyHand == 1) {
                                    this.playerHand = 0;
                                 } else {
                                    this.playerHand = 1;
                                 }

                                 board[this.playerRow][this.playerCol] = this.playerHand + 10;
                              } else if (this.enemyHand == 5 && this.playerHand != 5) {
                                 this.enemyWonClash = true;
                                 if (this.playerHand == 0) {
                                    this.enemyHand = 2;
                                 } else if (this.playerHand == 1) {
                                    this.enemyHand = 0;
                                 } else {
                                    this.enemyHand = 1;
                                 }

                                 board[this.enemyRow][this.enemyCol] = this.enemyHand + 20;
                              } else if (this.playerHand == this.enemyHand) {
                                 // On joker against joker, both reset to hand 0, so opponentType
                                 // below holds 0 rather than 5.
                                 if (this.playerHand == 5) {
                                    this.playerHand = 0;
                                    this.enemyHand = 0;
                                 }

                                 // A tie sets turnType 5 instead of deciding a winner. The
                                 // move-finish block needs turnType 0, so the pieces stay where
                                 // they are until turnType is cleared.
                                 this.turnType = 5;
                                 this.opponentType = this.playerHand;
                                 choiceTimer = 150;
                                 this.messageLines[0] = "Choose Again!";
                                 this.messageLines[1] = "Select in 10 seconds";
                                 this.messageTimer = 0;
                                 // The re-pick animation later lands on the player's square.
                                 this.tieCol = this.playerCol;
                                 this.tieRow = this.playerRow;
                                 if (this.playMode != 91) {
                                    this.changeGamePhase(4);
                                 } else {
                                    this.sendPending = true;
                                 }
                              } else if (this.playerHand == 0 && this.enemyHand == 1 || this.playerHand == 1 && this.enemyHand == 2 || this.playerHand == 2 && this.enemyHand == 0) {
                                 this.playerWonClash = true;
                              } else {
                                 this.enemyWonClash = true;
                              }

                              if (this.playerTurn) {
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

                              // Any clash reveals both pieces by removing the hidden flag.
                              if (board[this.enemyRow][this.enemyCol] > 100) {
                                 board[this.enemyRow][this.enemyCol] -= 100;
                              }

                              if (board[this.playerRow][this.playerCol] > 100) {
                                 board[this.playerRow][this.playerCol] -= 100;
                              }

                              // Starts the 24-frame clash animation. The slide above stays frozen
                              // until it ends.
                              this.clashTimer = 24;
                           }

                           if (this.moveStep == 0 && this.turnType == 0) {
                              // Also runs for moves with moveConfirmed false, which never go
                              // through the clash block.
                              if (this.playerWonClash || this.enemyWonClash || !moveConfirmed) {
                                 // the clash loser's square is taken by the winner
                                 if (this.playerTurn ? this.enemyWonClash : this.playerWonClash) {
                                    board[cursorRow][cursorCol] = board[targetRow][targetCol];
                                 } else {
                                    board[targetRow][targetCol] = board[cursorRow][cursorCol];
                                 }

                                 // Redraws the piece now on the target square at the slid position
                                 // within this same frame.
                                 gg.setClip(this.cellX, this.cellY, 28, 45);
                                 switch (board[targetRow][targetCol] / 10) {
                                 case 1:
                                 case 11:
                                    if (this.playerJokerCol == targetCol && this.playerJokerRow == targetRow && frameCounter % 4 > 1) {
                                       gg.drawImage(im_smallArrowBack, this.cellX, this.cellY - this.spriteOffset, 20);
                                       break;
                                    }

                                    gg.drawImage(im_arrow_right2, this.cellX, this.cellY - this.spriteOffset, 20);
                                    break;
                                 case 2:
                                 case 12:
                                    gg.drawImage(img_cointFly, this.cellX, this.cellY - this.spriteOffset, 20);
                                    break;
                                 default:
                                    break;
                                 }

                                 gg.setClip(0, 0, 240, 320);
                                 if (board[row][col] / 10 == this.playerTeam + 10) {
                                    gg.setClip(this.cellX + 3, this.cellY + 21, 21, 17);
                                    gg.drawImage(img_cloak, this.cellX + 3, this.cellY + 21, 20);
                                    gg.setClip(0, 0, 240, 320);
                                 }

                                 if (this.playerFlagCol == col && this.playerFlagRow == row && board[row][col] % 100 / 10 == this.playerTeam) {
                                    gg.setClip(this.cellX + 3, this.cellY + 21, 21, 17);
                                    gg.drawImage(img_cursor, this.cellX + 3 - (frameCounter % 4 > 1 ? 0 : 21), this.cellY + 21, 20);
                                    gg.setClip(0, 0, 240, 320);
                                 }

                                 // This reads the mover's square before it is cleared at 376. A
                                 // flag moves with its carrier only if that square still holds the
                                 // owner's piece.
                                 if (this.playerFlagCol == cursorCol && this.playerFlagRow == cursorRow && board[cursorRow][cursorCol] % 100 / 10 == this.playerTeam) {
                                    this.playerFlagCol = targetCol;
                                    this.playerFlagRow = targetRow;
                                 } else if (this.enemyFlagCol == cursorCol && this.enemyFlagRow == cursorRow && board[cursorRow][cursorCol] % 100 / 10 == this.enemyTeam) {
                                    this.enemyFlagCol = targetCol;
                                    this.enemyFlagRow = targetRow;
                                 }
                              }

                              // The mover's old square is always emptied. On a plain move or a
                              // win, its piece now lives on the target square.
                              board[cursorRow][cursorCol] = 0;
                              // The joker position follows the piece by coordinates only, so it is
                              // updated after the clear.
                              if (this.playerJokerCol == cursorCol && this.playerJokerRow == cursorRow) {
                                 this.playerJokerCol = targetCol;
                                 this.playerJokerRow = targetRow;
                              } else if (this.enemyJokerCol == cursorCol && this.enemyJokerRow == cursorRow) {
                                 this.enemyJokerCol = targetCol;
                                 this.enemyJokerRow = targetRow;
                              }

                              // A trap triggers when the piece that ends on it belongs to the
                              // other side. That side loses a life, and the trap is spent.
                              if (this.enemyTrapCol == targetCol && this.enemyTrapRow == targetRow && board[this.enemyTrapRow][this.enemyTrapCol] % 100 / 10 == this.playerTeam) {
                                 this.enemyWonClash = true;
                                 this.explosionFrame = 2;
                                 this.explosionCol = this.enemyTrapCol;
                                 this.explosionRow = this.enemyTrapRow;
                                 this.enemyTrapCol = -1;
                                 this.enemyTrapRow = -1;
                                 this.explosionTimer = 6;
                              } else if (this.playerTrapCol == targetCol && this.playerTrapRow == targetRow && board[this.playerTrapRow][this.playerTrapCol] % 100 / 10 == this.enemyTeam) {
                                 this.playerWonClash = true;
                                 this.explosionFrame = 2;
                                 this.explosionCol = this.playerTrapCol;
                                 this.explosionRow = this.playerTrapRow;
                                 this.playerTrapCol = -1;
                                 this.playerTrapRow = -1;
                                 this.explosionTimer = 6;
                              }

                              if (this.playerWonClash) {
                                 --enemyLives;
                                 // Cursor and target still hold the pre-move squares here.
                                 // Capturing the enemy flag, either by attacking it or by beating
                                 // it as it attacks, sets enemy lives to 0.
                                 if (this.enemyFlagCol == targetCol && this.enemyFlagRow == targetRow && this.playerTurn || this.enemyFlagCol == cursorCol && this.enemyFlagRow == cursorRow && !this.playerTurn) {
                                    enemyLives = 0;
                                 }
                              }

                              if (this.enemyWonClash) {
                                 --playerLives;
                                 if (this.playerFlagCol == cursorCol && this.playerFlagRow == cursorRow && this.playerTurn || this.playerFlagCol == targetCol && this.playerFlagRow == targetRow && !this.playerTurn) {
                                    playerLives = 0;
                                 }
                              }

                              // The cursor moves onto the landing square before the turn flips.
                              cursorRow = targetRow;
                              cursorCol = targetCol;
                              this.playerTurn = !this.playerTurn;
                              this.turnDelay = 8;
                              turnTimer = 0;
                              this.showMessage = true;
                              targetSelected = false;
                              choiceTimer = 0;
                              moveConfirmed = false;
                              this.playerWonClash = false;
                              this.enemyWonClash = false;
                              if (this.playMode == 91) {
                                 this.sendPending = true;
                              }

                              // The count rises as the turn passes to the enemy, so it counts the
                              // player's moves.
                              if (!this.playerTurn) {
                                 ++roundCount;
                              }

                              if (this.playerTurn) {
                                 cursorRow = this.lastCursorRow == -1 ? 4 : this.lastCursorRow;
                                 cursorCol = this.lastCursorCol == -1 ? 0 : this.lastCursorCol;
                              }
                           }
                        }

                        gg.setClip(this.cellX, this.cellY, 28, 45);
                        switch (board[row][col] / 10) {
                        case 1:
                        case 11:
                           if (this.playerJokerCol == col && this.playerJokerRow == row && frameCounter % 4 > 1) {
                              gg.drawImage(im_smallArrowBack, this.cellX, this.cellY - this.spriteOffset, 20);
                              break;
                           }

                           gg.drawImage(im_arrow_right2, this.cellX, this.cellY - this.spriteOffset, 20);
                           break;
                        case 2:
                        case 12:
                           gg.drawImage(img_cointFly, this.cellX, this.cellY - this.spriteOffset, 20);
                           break;
                        default:
                           break;
                        }

                        gg.setClip(0, 0, 240, 320);
                        if (board[row][col] / 10 == this.playerTeam + 10) {
                           gg.setClip(this.cellX + 3, this.cellY + 21, 21, 17);
                           gg.drawImage(img_cloak, this.cellX + 3, this.cellY + 21, 20);
                           gg.setClip(0, 0, 240, 320);
                        }

                        if (this.playerFlagCol == col && this.playerFlagRow == row) {
                           gg.setClip(this.cellX + 3, this.cellY + 21, 21, 17);
                           gg.drawImage(img_cursor, this.cellX + 3 - (frameCounter % 4 > 1 ? 0 : 21), this.cellY + 21, 20);
                           gg.setClip(0, 0, 240, 320);
                        }
                     }

                     if (this.gameLevel > 0) {
                        if (cursorCol == col && cursorRow == row) {
                           gg.setClip(this.cellX + 2, this.cellY + 27, 24, 18);
                           gg.drawImage(img_hand, this.cellX + 2 - (frameCounter % 6 > 3 ? 48 : 72), this.cellY + 27, 20);
                           gg.setClip(0, 0, 240, 320);
                        }
                     } else {
                        if (cursorCol == col && cursorRow == row) {
                           gg.setClip(this.cellX + 2, this.cellY + 27, 24, 18);
                           gg.drawImage(img_hand, this.cellX + 2 - (frameCounter % 6 > 3 ? 0 : 24), this.cellY + 27, 20);
                           gg.setClip(0, 0, 240, 320);
                        }

                        if (targetSelected && targetCol == col && targetRow == row) {
                           gg.setClip(this.cellX + 2, this.cellY + 27, 24, 18);
                           gg.drawImage(img_hand, this.cellX + 2 - (frameCounter % 6 > 3 ? 48 : 72), this.cellY + 27, 20);
                           gg.setClip(0, 0, 240, 320);
                        }
                     }

                     if (this.explosionCol == col && this.explosionRow == row && this.explosionTimer > 0) {
                        gg.setClip(col * 32 + 20, row * 33 + 34, 40, 40);
                        gg.drawImage(img_effectsOut, col * 32 + 20, row * 33 + 34 - (this.explosionFrame - 1) * 40, 20);
                        gg.setClip(0, 0, 240, 320);
                     } else if (this.playerTrapCol == col && this.playerTrapRow == row) {
                        gg.setClip(col * 32 + 20, row * 33 + 34, 40, 40);
                        gg.drawImage(img_effectsOut, col * 32 + 20, row * 33 + 34, 20);
                        gg.setClip(0, 0, 240, 320);
                     }
                  }
               }

               // A bonus item drops while gameLevel > 0 on rounds divisible by 5, including round
               // 0. It falls 54 px per frame, y = 273 - gameLevel. From 265 its y runs 8, 62, 116,
               // 170, 224, then clamps at 272 once gameLevel is pinned to 1.
               if (this.gameLevel > 0 && roundCount % 5 == 0) {
                  // 265 only matches the first frame of a drop, so the tutorial step fires once
                  // per drop.
                  if (this.tutorialStep > 0 && this.tutorialStep < 9 && this.gameLevel == 265) {
                     this.tutorialStep = 7;
                     this.showTutorialStep(90);
                     this.tutorialPopup = true;
                  }

                  gg.setClip(15, 273 - this.gameLevel, 24, 24);
                  // The item sheet holds 24-px frames, and bonusIndex picks the frame counted from
                  // 1.
                  gg.drawImage(img_bone, 15 - (this.bonusIndex - 1) * 24, 273 - this.gameLevel, 20);
                  this.gameLevel -= 54;
                  if (this.gameLevel < 1) {
                     this.gameLevel = 1;
                     if (!this.fadingIn) {
                        this.showMessage = true;
                     }
                  }
               }

               if (this.clashTimer > 0 && !this.tutorialPopup) {
                  // Fighters start off screen at x -40 and 225.
                  if (this.clashTimer == 24) {
                     this.leftFighterX = -40;
                     this.rightFighterX = 225;
                  }

                  // The arena opens from a 4-px slit to 16 px to the full 93-px band over the
                  // first frames.
                  if (this.clashTimer > 21) {
                     gg.setClip(0, 154, 240, 4);
                  } else if (this.clashTimer > 20) {
                     gg.setClip(0, 150, 240, 16);
                  } else {
                     gg.setClip(0, 105, 240, 93);
                  }

                  gg.drawImage(img_smallBackground, 0, 105, 20);
                  // Timer 24..12 moves the fighters 5 px per frame (13 frames, left -40 to 25),
                  // then 8 px and 9 px. After that, 1 px per frame, and the loser is pushed back a
                  // further 6 px each frame.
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
                        if (this.playerWonClash) {
                           this.rightFighterX += 6;
                        }

                        if (this.enemyWonClash) {
                           this.leftFighterX -= 6;
                        }
                     }
                  }

                  // On a tie the fighters are pinned to meet at x 120.
                  if (this.turnType > 0 && this.clashTimer < 9) {
                     this.leftFighterX = 120 - this.triangle_height[this.playerHand * 4 + 2];
                     this.rightFighterX = 120;
                  }

                  if (this.clashTimer > 9) {
                     // Anchor 24 puts the left banner's right edge at (20-timer)*12, from -48 at
                     // 24 to 120 at 10. The right banner mirrors it, so both meet at the centre.
                     gg.drawImage(img_con[this.playerHand], 0 + (20 - this.clashTimer) * 12, 115, 24);
                     gg.drawImage(g_iceMan[this.enemyHand], 240 - (20 - this.clashTimer) * 12, 115, 20);
                     // Each hand has 4 frames in triangle_height (clip width) and triangle_base
                     // (sheet offset), indexed hand*4 + frame.
                     gg.setClip(this.leftFighterX, 115, this.triangle_height[this.playerHand * 4 + this.clashFrame], 70);
                     gg.drawImage(img_fighterLeft[this.playerHand], this.leftFighterX - this.triangle_base[this.playerHand * 4 + this.clashFrame], 115, 20);
                     gg.setClip(this.rightFighterX, 115, this.triangle_height[this.enemyHand * 4 + this.clashFrame], 70);
                     gg.drawImage(img_fighterRight[this.enemyHand], this.rightFighterX - this.triangle_base[this.enemyHand * 4 + this.clashFrame], 115, 20);
                  } else {
                     // Frame 3 is shown only for a side that lost outright. Otherwise frame 2 is
                     // used.
                     gg.setClip(this.leftFighterX, 115, this.triangle_height[this.playerHand * 4 + (!this.playerWonClash && this.enemyWonClash ? 3 : 2)], 70);
                     gg.drawImage(img_fighterLeft[this.playerHand], this.leftFighterX - this.triangle_base[this.playerHand * 4 + (!this.playerWonClash && this.enemyWonClash ? 3 : 2)], 115, 20);
                     gg.setClip(this.rightFighterX, 115, this.triangle_height[this.enemyHand * 4 + (!this.enemyWonClash && this.playerWonClash ? 3 : 2)], 70);
                     gg.drawImage(img_fighterRight[this.enemyHand], this.rightFighterX - this.triangle_base[this.enemyHand * 4 + (!this.enemyWonClash && this.playerWonClash ? 3 : 2)], 115, 20);
                  }

                  gg.setClip(0, 0, 240, 320);
                  --this.clashTimer;
                  // The timer never goes below 0.
                  if (this.clashTimer <= 0) {
                     this.clashTimer = 0;
                  }

                  // The white flashes happen after the decrement, on timer 9 and 7.
                  if (this.clashTimer == 9 || this.clashTimer == 7) {
                     gg.setColor(255, 255, 255);
                     gg.fillRect(0, 0, 240, 320);
                  }
               }

               // While a tie is pending, moveStep is reset to 1 each frame after the board loop
               // has cut it to 0. This keeps the piece on the target square and keeps the
               // move-finish block from running. turnType counts down from 5 to 1 and stays there.
               if (this.turnType > 0 && this.clashTimer == 0) {
                  this.moveStep = 1;
                  if (this.tutorialStep > 0 && this.tutorialStep < 9 && this.tutorialStep != 6 && this.turnType == 5) {
                     this.tutorialStep = 6;
                     this.showTutorialStep(90);
                     this.tutorialPopup = true;
                  }

                  gg.setClip(0, 105, 240, 93);
                  gg.drawImage(img_smallBackground, 0, 105, 20);
                  gg.setClip((240 - this.triangle_height[this.opponentType * 4]) >> 1, 115, this.triangle_height[this.opponentType * 4], 70);
                  gg.drawImage(img_fighterLeft[this.opponentType], (240 - this.triangle_height[this.opponentType * 4]) >> 1, 115, 20);
                  gg.setClip(0, 0, 240, 320);
                  // The arrows jitter 0..2 px with frameCounter.
                  gg.drawImage(im_phoca[3], 85 - frameCounter % 3, 153, 24);
                  gg.drawImage(im_phoca[2], 155 + frameCounter % 3, 153, 20);
                  if (this.turnType > 1) {
                     --this.turnType;
                  }
               }

               if (this.pickTimer > 0) {
                  // The tie pick carries a piece between the centre point (67,119) and the tie
                  // square.
                  this.cellX = this.tieCol * 32 + 25;
                  this.cellY = this.tieRow * 33 + 16;
                  // pickTimer 20..12 gives pickStep 0..8 toward the centre. At 11 nothing here
                  // decrements, so it holds until pickTimer is changed elsewhere.
                  if (this.pickTimer > 10) {
                     if (this.pickTimer > 11) {
                        this.pickStep = 20 - this.pickTimer;
                        this.pickOffsetX = (this.cellX - 67) / 8 * this.pickStep;
                        this.pickOffsetY = (this.cellY - 119) / 8 * this.pickStep;
                        --this.pickTimer;
                        // (cell-67)/8 truncates. For cellX 185 it is 14*8 = 112 against the true
                        // 118, so the last step uses the exact distance.
                        if (this.pickStep == 8) {
                           this.pickOffsetX = this.cellX - 67;
                           this.pickOffsetY = this.cellY - 119;
                        }
                     }

                     // Above 18 only a 20-px strip is cleared, so the piece's first frames open in
                     // a slit.
                     if (this.pickTimer > 18) {
                        gg.setClip(0, 123, 240, 20);
                     } else {
                        gg.setClip(0, 105, 240, 93);
                     }

                     gg.drawImage(img_smallBackground, 0, 105, 20);
                     gg.setClip(this.cellX - this.pickOffsetX + this.pickStep * 5, this.cellY - this.pickOffsetY + this.pickStep, 28, 45);
                     gg.drawImage(im_arrow_right2, this.cellX - this.pickOffsetX + this.pickStep * 5, this.cellY - this.pickOffsetY + this.pickStep - this.opponentType * 135, 20);
                     gg.setClip(0, 0, 240, 320);
                     if (this.pickTimer == 11) {
                        gg.drawImage(im_phoca[3], 83 - frameCounter % 3, 150, 20);
                        gg.drawImage(im_phoca[2], 150 + frameCounter % 3, 150, 20);
                     }
                  } else {
                     // From 10 down, pickStep follows pickTimer back toward the tie square.
                     this.pickStep = this.pickTimer;
                     if (this.pickTimer > 0) {
                        this.pickOffsetX = (this.cellX - 67) / 8 * this.pickStep;
                        this.pickOffsetY = (this.cellY - 119) / 8 * this.pickStep;
                        --this.pickTimer;
                        // At the end, the picked hand is placed hidden on the tie square (+110),
                        // and online play reports the move to the server.
                        if (this.pickTimer == 0) {
                           this.gameLevel = -1;
                           this.messageLines[0] = "Your Turn";
                           this.messageLines[1] = "";
                           this.messageTimer = 0;
                           board[this.tieRow][this.tieCol] = this.opponentType + 110;
                           if (this.playMode == 91) {
                              this.connection.submitRequest("q=2004|" + this.profile.userId + "|" + this.profile.sessionKey + "|" + this.opponentId + "|" + this.profile.roomId + "|" + this.moveNumber + "|" + this.bonusIndex + "|" + this.tieCol + "|" + this.tieRow + "|" + this.opponentType + "|");
                           }
                        }
                     }

                     if (this.pickTimer > 0) {
                        gg.setClip(0, 105, 240, 93);
                     } else {
                        gg.setClip(0, 123, 240, 20);
                     }

                     gg.drawImage(img_smallBackground, 0, 105, 20);
                     gg.setClip(this.cellX - this.pickOffsetX + this.pickStep * 5, this.cellY - this.pickOffsetY + this.pickStep, 28, 45);
                     gg.drawImage(im_arrow_right2, this.cellX - this.pickOffsetX + this.pickStep * 5, this.cellY - this.pickOffsetY + this.pickStep - this.opponentType * 135, 20);
                     gg.setClip(0, 0, 240, 320);
                  }
               }

               if (turnTimer > 0) {
                  // 12 ticks per displayed unit. Values 12..23 show 0.
                  FontRenderer.drawString(String.valueOf((turnTimer - 12) / 12), 5, 20, 3, 0);
               }

               if (this.countdownTimer2 > 0) {
                  for (int tile = 0; tile < 6; ++tile) {
                     gg.drawImage(img_bgFight, tile * 44, 147, 20);
                  }

                  // The two bars scroll at different speeds and wrap every 176 px.
                  gg.drawImage(im_sSMBar, frameCounter * 20 % 176, 150, 20);
                  gg.drawImage(im_sSMBar, frameCounter * 5 % 176, 150, 20);
                  FontRenderer.drawString("START", 120, 155, 3, 1);
                  --this.countdownTimer2;
                  // Tutorial step 4 appears only when the START banner ends.
                  if (this.countdownTimer2 == 0 && this.tutorialStep == 3) {
                     this.tutorialStep = 4;
                     this.showTutorialStep(90);
                     this.tutorialPopup = true;
                  }
               }

               if (this.transitionActive) {
                  if (this.fadingIn) {
                     if (gameTimer3 < 6) {
                        // Fade-in frames 0..5 grow a centred rectangle with half-width 2<<(t+1),
                        // from 4 to 128 px, and brighten it from 42 to 255.
                        this.fadeColor = (gameTimer3 + 1) * 255 / 6;
                        gg.setColor(this.fadeColor, this.fadeColor, this.fadeColor);
                        gg.fillRect(120 - (2 << (gameTimer3 + 1)), 160 - (2 << (gameTimer3 + 1)) * 2, (2 << (gameTimer3 + 1)) * 2, (2 << (gameTimer3 + 1)) * 4);
                        ++gameTimer3;
                        this.showMessage = false;
                     } else if (gameTimer3 < 12) {
                        gg.setColor(255 - (gameTimer3 - 6) * 4, 255 - (gameTimer3 - 6) * 7, 255 - (gameTimer3 - 6) * 13);
                        gg.fillRect(0, 0, 240, 320);
                        // The bars slide in 30 px per frame. The bottom bar goes from -150 to 0.
                        // The side bar ends at 52+sideBarOffset, where the pause menu draws it.
                        gg.drawImage(img_bottomBar, -180 + (gameTimer3 - 5) * 30, 159, 20);
                        gg.drawImage(img_sideBar, 52 + this.sideBarOffset + 150 - (gameTimer3 - 6) * 30, 168, 20);
                        ++gameTimer3;
                        this.showMessage = false;
                     } else if (gameTimer3 == 12) {
                        gg.setColor(230, 210, 175);
                        gg.fillRect(0, 0, 240, 320);
                     }
                  } else {
                     // Fade-out increments first. Frames 1..5 darken the screen and slide the bars
                     // out 45 px per frame.
                     ++gameTimer3;
                     if (gameTimer3 < 6) {
                        gg.setColor(230, 210, 175);
                        gg.setColor(230 - gameTimer3 * 28, 210 - gameTimer3 * 26, 176 - gameTimer3 * 22);
                        gg.fillRect(0, 0, 240, 320);
                        gg.drawImage(img_bottomBar, 0 - gameTimer3 * 45, 159, 20);
                        gg.drawImage(img_sideBar, 52 + gameTimer3 * 45, 168, 20);
                     } else if (gameTimer3 < 12) {
                        gg.setColor(0, 0, 0);
                        // The black band shrinks from 256 px tall at frame 6 to 8 px at frame 10.
                        // At 11 the shift count -1 is masked to 31, and 2<<31 overflows to 0, so
                        // the band disappears.
                        gg.fillRect(0, 160 - (2 << (10 - gameTimer3)) * 2, 240, (2 << (10 - gameTimer3)) * 4);
                     } else if (gameTimer3 == 12) {
                        this.transitionActive = false;
                     }
                  }
               }

               // This menu is shown only once the fade-in has settled at 12.
               if (this.pauseState == 1 && gameTimer3 >= 12) {
                  gg.drawImage(img_bottomBar, 0, 159, 20);
                  FontRenderer.drawString(this.pauseSelection == 0 ? "Resume" : (this.pauseSelection == 1 ? this.pauseOptions[2] : (this.pauseSelection == 2 ? "Main Menu" : "Exit")), 120, 173, 2, 1);
                  gg.drawImage(img_sideBar, 52 + this.sideBarOffset, 168, 20);
                  FontRenderer.drawString("Select", 10, 306, 1, 0);
                  FontRenderer.drawString("Cancel", 230, 306, 1, 2);
               } else if (this.pauseState == 2) {
                  FontRenderer.drawString("Pause", 120, 160, 2, 1);
                  FontRenderer.drawString("Resume", 12, 306, 1, 0);
               }
            } else {
               for (int row = 0; row < 6; ++row) {
                  for (int col = 0; col < 6; ++col) {
                     this.cellX = col * 32 + 25;
                     this.cellY = row * 33 + 16;
                     if (board[row][col] != 0) {
                        if (board[row][col] % 100 / 10 == this.playerTeam) {
                           this.spriteOffset = board[row][col] % 10 * 135;
                        } else if (board[row][col] / 10 == this.enemyTeam) {
                           this.spriteOffset = (board[row][col] % 10 + 1) * 135;
                        } else if (board[row][col] % 100 / 10 == this.enemyTeam) {
                           this.spriteOffset = 0;
                        }

                        if (this.resultState == 0) {
                           // The result screen loops the walk frames on frameCounter%10. Only the
                           // side with lives left is drawn.
                           if (frameCounter % 10 != 1 && frameCounter % 10 != 4) {
                              if (frameCounter % 10 == 2 || frameCounter % 10 == 3) {
                                 this.spriteOffset += 90;
                              }
                           } else {
                              this.spriteOffset += 45;
                           }
                        }

                        gg.setClip(this.cellX, this.cellY, 28, 45);
                        switch (board[row][col] / 10) {
                        case 1:
                        case 11:
                           if (playerLives > 0) {
                              gg.drawImage(im_arrow_right2, this.cellX, this.cellY - this.spriteOffset, 20);
                           }
                           break;
                        case 2:
                        case 12:
                           if (enemyLives > 0) {
                              gg.drawImage(img_cointFly, this.cellX, this.cellY - this.spriteOffset, 20);
                           }
                           break;
                        default:
                           break;
                        }

                        gg.setClip(0, 0, 240, 320);
                        if (this.resultState == 1 && cursorCol == col && cursorRow == row) {
                           gg.setClip(this.cellX + 3, this.cellY + 21, 21, 17);
                           gg.drawImage(img_cursor, this.cellX + 3 - (frameCounter % 4 > 1 ? 0 : 21), this.cellY + 21, 20);
                           gg.setClip(0, 0, 240, 320);
                        }
                     }
                  }
               }

               if (!this.tutorialPopup) {
                  if (this.waitingForOpponent) {
                     for (int tile = 0; tile < 6; ++tile) {
                        gg.drawImage(img_bgFight, tile * 44, 147, 20);
                     }

                     gg.drawImage(im_sSMBar, frameCounter * 20 % 176, 150, 20);
                     gg.drawImage(im_sSMBar, frameCounter * 5 % 176, 150, 20);
                     FontRenderer.drawString("Waiting for " + this.opponentName, 120, 155, 3, 1);
                  }

                  if (this.resultState > 1) {
                     FontRenderer.drawString("Shuffle", 12, 306, 1, 0);
                     FontRenderer.drawString("Done", 230, 306, 1, 2);
                  } else if (this.resultState > 0) {
                     if (!this.waitingForOpponent) {
                        FontRenderer.drawString("Select", 12, 306, 1, 0);
                     }
                  } else {
                     for (int tile = 0; tile < 6; ++tile) {
                        gg.drawImage(img_bgFight, tile * 44, 147, 20);
                     }

                     gg.drawImage(im_sSMBar, frameCounter * 20 % 176, 150, 20);
                     gg.drawImage(im_sSMBar, frameCounter * 5 % 176, 150, 20);
                     FontRenderer.drawString(playerLives > 0 ? "player win" : "Enemy Win", 120, 155, 3, 1);
                     // Restart is offered only outside online play.
                     if (this.playMode != 91) {
                        FontRenderer.drawString("Restart", 12, 306, 1, 0);
                     }

                     FontRenderer.drawString("End", 230, 306, 1, 2);
                  }

                  if (countdownTimer > 0) {
                     FontRenderer.drawString(String.valueOf((countdownTimer - 12) / 12), 120, 135, 3, 1);
                  }
               }
            }
         }

         // Messages and notices are hidden during transitions and tutorial popups. noticeTimer
         // counts down only while the notice is drawn.
         if (!this.transitionActive && !this.tutorialPopup) {
            this.drawMessageLines(this.messageLines);
            if (this.noticeTimer > 0) {
               gg.setColor(255, 245, 215);
               gg.fillRect(31, 61, 178, 60);
               gg.setColor(0, 0, 0);
               gg.drawRect(30, 60, 179, 61);
               gg.drawImage(this.noticeAtBottom ? img_ui : backImg, this.noticeAtBottom ? 45 : 110, this.noticeAtBottom ? 121 : 47, 20);
               this.drawWrappedText(this.noticeText, 36, 65, 2);
               --this.noticeTimer;
            }
         }

         if (this.tutorialPopup && !this.fadingIn && !this.transitionActive) {
            gg.setColor(255, 245, 214);
            gg.fillRect(30, 80, 180, 160);
            gg.setColor(120, 0, 0);
            gg.drawRect(30, 80, 180, 160);
            int length = this.tutorialLines.length;
            for (int line = 0; line < length; ++line) {
               FontRenderer.drawString(this.tutorialLines[line], 120, 90 + line * 12, 1, 1);
            }

            FontRenderer.drawString("NEXT", 120, 225, 1, 1);
         }
      } catch (Exception e) {
         System.out.println("draw error");
      }
   }
}
