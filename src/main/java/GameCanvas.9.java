import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends FullCanvas implements Runnable {
    public PlayerProfile player;
    public static GameLogic gameLogic;
    public byte inputMode;
    public byte animationPending;
    public byte displayMode;
    public byte menuOffset;
    public static int count;
    public static int bonusPoints2;
    public static int frameCount;
    public static int frameDelay;
    public static int tickCount;
    public static int bonusPoints3;
    public static int gameTimer;
    public static int itemCount;
    public static int[][] board;
    public static int[][] prevBoard;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    public static int targetCol = -1;
    public static int targetRow = -1;
    public static int scrollOffset;
    public static boolean gameOver;
    public static boolean highlightLast;
    public static boolean captured;
    public String[] menuLabels;
    public boolean paused;
    public boolean fadeIn;
    public boolean barFull;
    public boolean barRising = false;
    public boolean myTurn;
    public boolean isFocused;
    public boolean boardReady;
    public int screenState;
    public int fadeLevel = 0;
    public int animCounter;
    public int myPieceType;
    public int animStep;
    public int exitCounter;
    public int moveCooldown;
    public int actionType;
    public int crateSpot;
    public int kingCol;
    public int kingRow;
    public int friction;
    public int maxEnemyPieces;
    public int dropCol;
    public int altThreatRow;
    public int fallX;
    public int bonusPoints;
    public int blinkPhase;
    public int animPhase;
    public int fxKind;
    public int attackType;
    public int columnCount;
    public int lastRow;
    public int messageTimer;
    public int actionIndex;
    public String[] messageLines;
    public ServerConnection connection;
    public String sessionKey;
    public byte gameStatus = (byte) 0;
    public boolean gameOver2 = false;
    public int initialShuffles = 0;
    public int delayTimer = 0;
    public boolean dirty = false;
    public boolean awaitingReply = false;
    public StringBuffer boardBuffer = new StringBuffer();
    public byte freeNeighbors = (byte) 0;
    public int currentProfileId = -1;
    public int currentBuddyId = -1;

    // Key codes: -6/-7 are the soft keys, 50/52/53/54/56 the keypad digits 2/4/5/6/8.
    // screenState 91 is the networked game, where every move is also sent to the server.
    private void handleKey(int keyCode) {
        int action = getGameAction(keyCode);
        if (animationPending == (byte) 0) {
            if (isFocused) {
                if (keyCode == 53 || action == 8 || keyCode == -6) {
                    if (boardReady) {
                        gameOver2 = false;
                    } else {
                        gameOver2 = true;
                        gameStatus = (byte) 1;
                        loadHelpText(90);
                    }
                    isFocused = false;
                    this.messageLines[0] = "You may shuffle your";
                    this.messageLines[1] = "pieces up to " + (actionIndex - 1) + " times";
                    return;
                }
                if (action == 1 || keyCode == 50 || action == 6 || keyCode == 56) {
                    boardReady = !boardReady;
                    return;
                }
            } else if (gameOver2) {
                // tutorial pages
                if (keyCode == 53 || action == 8) {
                    if (gameStatus == (byte) 1) {
                        gameStatus = (byte) 2;
                        loadHelpText(90);
                        return;
                    }
                    if (gameStatus != (byte) 7 && gameStatus != (byte) 8) {
                        gameOver2 = false;
                        return;
                    }
                    gameStatus = (byte) (gameStatus + 1);
                    loadHelpText(90);
                    if (gameStatus == (byte) 9) {
                        player.spriteFrame = 1;
                        gameOver2 = false;
                        return;
                    }
                }
            } else if (actionIndex > 1 && !dirty) {
                // shuffling phase
                if (keyCode == -6) {
                    fillRows(4);
                    actionIndex--;
                    if (actionIndex == 1) {
                        if (gameStatus == (byte) 2) {
                            gameStatus = (byte) 3;
                            loadHelpText(90);
                            gameOver2 = true;
                        }
                        this.messageLines[0] = "Select your king.";
                        this.messageLines[1] = "";
                    } else {
                        this.messageLines[0] = "You may shuffle your";
                        this.messageLines[1] = "pieces up to " + (actionIndex - 1) + " times";
                    }
                    animCounter = 0;
                    return;
                }
                if (keyCode == -7) {
                    actionIndex = 1;
                    if (gameStatus == (byte) 2) {
                        gameStatus = (byte) 3;
                        loadHelpText(90);
                        gameOver2 = true;
                    }
                    this.messageLines[0] = "Select your king.";
                    this.messageLines[1] = "";
                    animCounter = 0;
                    return;
                }
            } else if (actionIndex > 0 && !dirty) {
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
                        connection.submitRequest(new StringBuffer().append("q=2001|").append(player.userName).append("|").append(player.password).append("|").append(sessionKey).append("|").append(player.email).append("|").append(initialShuffles).append("|").append(boardBuffer).append("").append(kingCol).append("|").append(kingRow).append("|").toString());
                        dirty = true;
                        this.messageLines[0] = "";
                        this.messageLines[1] = "";
                        boardBuffer.delete(0, boardBuffer.length());
                        return;
                    }
                    actionIndex = 0;
                    gameTimer = 0;
                    exitCounter = 12;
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
                    inputMode = (byte) 0;
                    animationPending = (byte) 1;
                    paused = true;
                    fadeLevel = 0;
                    menuOffset = (byte) 0;
                    barRising = false;
                    barFull = false;
                    repaint();
                    serviceRepaints();
                    return;
                }
            } else if (moveCooldown > 0 && itemCount > 0) {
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
                    board[lastRow][columnCount] = attackType + 10;
                    moveCooldown = 0;
                    this.messageLines[0] = "";
                    this.messageLines[1] = "";
                    itemCount = 0;
                    awaitingReply = false;
                    animStep = 2;
                    captured = true;
                    if (screenState == 91) {
                        connection.submitRequest(new StringBuffer().append("q=2003|").append(player.userName).append("|").append(player.password).append("|").append(sessionKey).append("|").append(player.email).append("|").append(initialShuffles).append("|").append(attackType).append("|").append(columnCount).append("|").append(lastRow).append("|").append(myTurn ? targetCol : columnCount).append("|").append(myTurn ? targetRow : lastRow).append("|").toString());
                        awaitingReply = true;
                        return;
                    }
                }
            } else {
                if (keyCode == 49 && screenState == 91) {
                    openPostMessage();
                    return;
                }
                if (delayTimer > 0) {
                    if (keyCode == 53 || action == 8 || keyCode == -6 || keyCode == -7) {
                        delayTimer = 0;
                        return;
                    }
                } else if (!gameOver && myTurn) {
                    if (barFull && messageTimer == 0) {
                        if (crateSpot > 0) {
                            if (actionType == 2 && crateSpot == 1) {
                                this.messageLines[0] = "Your Turn";
                                this.messageLines[1] = "";
                                animCounter = 0;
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
                                if ((action == 8 || keyCode == 53) && bonusPoints3 > 12) {
                                    GameCanvas gameCanvas;
                                    if ((board[cursorRow][cursorCol] % 100) / 10 == myPieceType) {
                                        if (actionType == 1) {
                                            friction = cursorCol;
                                            maxEnemyPieces = cursorRow;
                                            if (board[cursorRow][cursorCol] < 100) {
                                                board[cursorRow][cursorCol] += 100;
                                            }
                                            if (screenState == 91) {
                                                connection.submitRequest(new StringBuffer().append("q=2004|").append(player.userName).append("|").append(player.password).append("|").append(sessionKey).append("|").append(player.email).append("|").append(initialShuffles).append("|").append(actionType).append("|").append(friction).append("|").append(maxEnemyPieces).append("|0|").toString());
                                            }
                                            gameCanvas = this;
                                            gameCanvas.crateSpot = -1;
                                        } else if (actionType == 3) {
                                            columnCount = cursorCol;
                                            lastRow = cursorRow;
                                            animPhase = 20;
                                            attackType = board[cursorRow][cursorCol] % 10;
                                        } else if (actionType == 4) {
                                            dropCol = cursorCol;
                                            altThreatRow = cursorRow;
                                            if (screenState == 91) {
                                                connection.submitRequest(new StringBuffer().append("q=2004|").append(player.userName).append("|").append(player.password).append("|").append(sessionKey).append("|").append(player.email).append("|").append(initialShuffles).append("|").append(actionType).append("|").append(dropCol).append("|").append(altThreatRow).append("|0|").toString());
                                            }
                                            gameCanvas = this;
                                            gameCanvas.crateSpot = -1;
                                        } else if (actionType == 5 && (cursorCol != kingCol || cursorRow != kingRow)) {
                                            fallX = cursorCol;
                                            bonusPoints = cursorRow;
                                            fxKind = 3;
                                            blinkPhase = 4;
                                            if (screenState == 91) {
                                                connection.submitRequest(new StringBuffer().append("q=2004|").append(player.userName).append("|").append(player.password).append("|").append(sessionKey).append("|").append(player.email).append("|").append(initialShuffles).append("|").append(actionType).append("|").append(fallX).append("|").append(bonusPoints).append("|0|").toString());
                                            }
                                            bonusPoints2--;
                                            gameCanvas = this;
                                            gameCanvas.crateSpot = -1;
                                        }
                                    } else if (actionType == 4 && board[cursorRow][cursorCol] == 0) {
                                        dropCol = cursorCol;
                                        altThreatRow = cursorRow;
                                        if (screenState == 91) {
                                            connection.submitRequest(new StringBuffer().append("q=2004|").append(player.userName).append("|").append(player.password).append("|").append(sessionKey).append("|").append(player.email).append("|").append(initialShuffles).append("|").append(actionType).append("|").append(dropCol).append("|").append(altThreatRow).append("|0|").toString());
                                        }
                                        gameCanvas = this;
                                        gameCanvas.crateSpot = -1;
                                    }
                                    this.messageLines[0] = "Your Turn";
                                    this.messageLines[1] = "";
                                    animCounter = 0;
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
                                freeNeighbors = (byte) 0;
                                if (cursorRow + 1 >= 6 || (board[cursorRow + 1][cursorCol] % 100) / 10 == myPieceType) {
                                    freeNeighbors = (byte) (freeNeighbors + 1);
                                }
                                if (cursorRow - 1 < 0 || (board[cursorRow - 1][cursorCol] % 100) / 10 == myPieceType) {
                                    freeNeighbors = (byte) (freeNeighbors + 1);
                                }
                                if (cursorCol + 1 >= 6 || (board[cursorRow][cursorCol + 1] % 100) / 10 == myPieceType) {
                                    freeNeighbors = (byte) (freeNeighbors + 1);
                                }
                                if (cursorCol - 1 < 0 || (board[cursorRow][cursorCol - 1] % 100) / 10 == myPieceType) {
                                    freeNeighbors = (byte) (freeNeighbors + 1);
                                }
                                // blocked on all four sides
                                if (freeNeighbors == (byte) 4) {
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
                                    connection.submitRequest(new StringBuffer().append("q=2002|").append(player.userName).append("|").append(player.password).append("|").append(sessionKey).append("|").append(player.email).append("|").append(initialShuffles).append("|").append(cursorCol).append("|").append(cursorRow).append("|").append(targetCol).append("|").append(targetRow).append("|").toString());
                                }
                                animStep = 4;
                                if ((board[targetRow][targetCol] % 100) / 10 == 2) {
                                    captured = true;
                                }
                                currentProfileId = targetCol;
                                currentBuddyId = targetRow;
                                return;
                            }
                            if (targetRow == cursorRow && targetCol == cursorCol && (action == 8 || keyCode == 53)) {
                                highlightLast = false;
                                return;
                            }
                        }
                    }
                } else if (gameOver && !dirty) {
                    if (screenState == 91) {
                        switchScreen(35);
                        return;
                    }
                    player.drawSprite(player.x + (bonusPoints2 > 0 ? 1 : 0), player.y + (bonusPoints2 > 0 ? bonusPoints2 : 0), player.spriteFrame, 0, player.spriteRow, player.userName);
                    if (keyCode == -6) {
                        resetGame();
                        return;
                    }
                    switchScreen(50);
                    return;
                }
            }
        } else if (animationPending == (byte) 1) {
            // in-game menu
            if (barFull) {
                if (keyCode == -7) {
                    fadeIn = false;
                    count = 0;
                    animationPending = (byte) 0;
                    repaint();
                    serviceRepaints();
                    barFull = true;
                    return;
                }
                if ((action == 2 || keyCode == 52 || action == 1 || keyCode == 50) && barFull) {
                    inputMode--;
                    if (inputMode < (byte) 0) {
                        inputMode = (byte) 3;
                    }
                    barRising = false;
                    barFull = false;
                    repaint();
                    serviceRepaints();
                    return;
                }
                if ((action == 5 || keyCode == 54 || action == 6 || keyCode == 56) && barFull) {
                    inputMode = (byte) (inputMode + 1);
                    if (inputMode > (byte) 3) {
                        inputMode = (byte) 0;
                    }
                    barRising = false;
                    barFull = false;
                    repaint();
                    serviceRepaints();
                    return;
                }
                if (keyCode == -6 || action == 8 || keyCode == 53) {
                    if (inputMode == (byte) 0) {
                        fadeIn = false;
                        count = 0;
                        animationPending = (byte) 0;
                        barFull = true;
                        return;
                    }
                    if (inputMode == (byte) 1) {
                        try {
                            if (gameLogic.soundEnabled) {
                                gameLogic.stopSound(0);
                                gameLogic.soundEnabled = false;
                                this.menuLabels[2] = "Sound Off";
                                return;
                            }
                            gameLogic.soundEnabled = true;
                            gameLogic.playSound(0, 15, -1);
                            this.menuLabels[2] = "Sound On";
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    if (inputMode == (byte) 2) {
                        if (screenState == 91) {
                            switchScreen(36);
                        }
                        switchScreen(12);
                        return;
                    }
                    if (screenState == 91) {
                        connection.stopWorker();
                        connection.submitRequest(new StringBuffer().append("q=102|").append(player.userName).append("|").append(player.password).append("|").append(sessionKey).append("|").append(player.email).append("|").toString());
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
                animationPending = (byte) 0;
            } else {
                if (keyCode != -7) {
                    return;
                }
                fadeIn = false;
                count = 0;
                animationPending = (byte) 0;
                repaint();
                serviceRepaints();
            }
            barFull = true;
        }
    }

    private void checkKeyPress(int keyCode) {
        if (!gameOver && animationPending == (byte) 0) {
            getGameAction(keyCode);
        }
    }

    private void peekGameAction(int keyCode) {
        getGameAction(keyCode);
    }
}
