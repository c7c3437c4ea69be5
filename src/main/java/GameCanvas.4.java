import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public byte displayMode;
    public static int screenState;
    public static int pieceCount;
    public static int itemThreshold;
    public static int turnCount;
    public static int turnTimer;
    public static int turnStep;
    public static int selectionTimer;
    /**
     * The board is indexed [y][x] over 0..5. A value of 0 means an empty cell, and the tens digit
     * is the owner.
     */
    public static int[][] board;
    public static int moveFromX = 0;
    public static int moveFromY = 0;
    /**
     * -1 means no move yet.
     */
    public static int moveToX = -1;
    public static int moveToY = -1;
    public static int scrollY;
    public static Image[] images;
    public static boolean gameOver;
    public static boolean pieceSelected;
    public static boolean underAttack;
    public String[] textLines;
    public boolean waitingForItem;
    public boolean myTurn;
    public boolean moveDone;
    public boolean attackDone;
    public int messageTimer;
    public int mySide;
    public int enemyMoveState;
    public int turnState;
    public int setupState;
    public int itemType;
    public int itemAnimY;
    public int kingX;
    public int kingY;
    public int enemyKingX;
    public int enemyKingY;
    public int revealX;
    public int revealY;
    public int markX;
    public int markY;
    public int removedX;
    public int removedY;
    public int removeAnimFrame;
    public int enemyStyle;
    public int removeAnimState;
    public int cursorIndex;
    public String[] messageLines;
    /**
     * A fixed 10 slots, where "" marks an unused slot.
     */
    public String[] roomList = {"", "", "", "", "", "", "", "", "", ""};
    public String[] chatLines = {"", "", "", "", "", "", "", "", "", ""};
    public byte tutorialStep = 0;
    public boolean inGame = false;
    public boolean hasError;
    public boolean waitingForOpponent;
    public boolean chatFromSelf;
    public boolean responseReady;
    public boolean loading;
    public String errorMessage = "";
    public String playerName;
    public String opponentName;
    public String popupMessage;
    public String lastChatMessage;
    public static int roomCount = 0;
    public static int hasMorePages = 0;
    public static int playerSide = 0;
    public int score = 0;
    public int wins = 0;
    public int games = 0;
    public int winRate = 0;
    public int rankingTotal = 0;
    public int challengeState = -1;
    public int joinResult = -1;
    public int roomId = 0;
    public int enemyFromX = -1;
    public int enemyFromY = -1;
    public int enemyToX = -1;
    public int enemyToY = -1;
    public int senderSide = 0;
    public int itemAction = 0;
    public int itemX = -1;
    public int itemY = -1;
    public int itemValue = 0;
    public int errorTimer = 0;
    public int chatTimer = 0;
    public String[] topNames;
    public int[] topScores;
    public int profileTimer = 0;
    public int rankingTimer = 0;
    public boolean toggleSetting = true;
    public boolean awaitingJoin = false;
    public byte requestState = 0;
    public int pageOffset = 0;
    public int toggleTimer = 0;
    public int joinState = -1;
    public int noticeTimer = 0;
    public int startState = -1;
    public boolean crateVisible = false;
    public boolean waitingForDuel = false;
    public int cursorX = -1;
    public int cursorY = -1;

    // Fills textLines with the text of the credits, tutorial or help screen
    private void loadText(int screen) {
        // Screens 42, 41 and 90 have text. Screen 90 uses tutorialStep 1-8. Any other value leaves
        // textLines as it was.
        if (screen == 42) {
            textLines = new String[]{"", "Developed by:", "Sample Studio", "www.studio.example"};
        } else if (screen == 90) {
            if (tutorialStep == 1) {
                textLines = new String[]{"Welcome!! This tutorial", "will help you",
                        "understand how to play", "the game."};
            } else if (tutorialStep == 2) {
                textLines = new String[]{"Before the game starts,", "you may shuffle your",
                        "pieces up to 3 times", "within the time limit.", "Press 'DONE' when", "finished."};
            } else if (tutorialStep == 3) {
                textLines = new String[]{"Now, you must select 1", "piece as your king,",
                        "who will wear the", "yellow cape. Remember,", "your king must not", "die!"};
            } else if (tutorialStep == 4) {
                textLines = new String[]{"Let's start the game by", "moving your pieces.",
                        "Select a piece by", "pressing 5. Then select", "the direction you want", "to move it to."};
            } else if (tutorialStep == 5) {
                textLines = new String[]{"When you engage an", "enemy, the fight", "will begin!"};
            } else if (tutorialStep == 6) {
                textLines = new String[]{"If both sides are the", "same style, there will",
                        "be a draw.You will", "then have to pick a new", "style for that piece", "to resume the duel."};
            } else if (tutorialStep == 7) {
                textLines = new String[]{"A crate containing", "bonus items will drop",
                        "every 5 turns.", "Different bonus items", "have different effects", "so use them wisely!"};
            } else if (tutorialStep == 8) {
                textLines = new String[]{"That's all for now!", "Let The Duel begin!"};
            }
        } else if (screen == 41) {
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
    public final void processResponse(int requestId) {
        hasError = false;
        int retries = 0;
        int status = 0;
        // Requests 200 and 300 poll for pushed messages and never wait for the connection. Every
        // other request sleeps in 2 s steps until the connection is ready, with no limit.
        while (!ServerConnection.ready && requestId != 200 && requestId != 300) {
            try {
                Thread.sleep(2000L);
            } catch (Exception e1) {}
            System.gc();
        }
        // A status of -1 means the server reported an error, and 0 or less means no answer yet.
        // 200 and 300 leave at once instead of waiting.
        while (ServerConnection.getStatus(requestId) <= 0) {
            status = ServerConnection.getStatus(requestId);
            if (ServerConnection.getStatus(requestId) == -1) {
                errorMessage = ServerConnection.getError();
                hasError = true;
                errorTimer = 60;
                popupMessage = errorMessage;
                // status = 1 keeps the error from being cleared by the status == 0 branch below.
                status = 1;
                break;
            }
            if (requestId == 200 || requestId == 300) {
                hasError = false;
                break;
            }
            try {
                Thread.sleep(2000L);
            } catch (Exception e1) {}
            // The request gives up after 21 sleeps of 2 s, about 42 s.
            if (++retries <= 20) {
                continue;
            }
            errorMessage = "No response from server.";
            hasError = true;
            errorTimer = 60;
            popupMessage = errorMessage;
            status = 1;
            break;
        }
        if (!hasError) {
            try {
                int responseId = requestId;
                // Pushes are taken from slot 100 first. If neither slot has an answer, this
                // returns without setting responseReady.
                if (requestId == 200 || requestId == 300) {
                    if (ServerConnection.getStatus(100) == 1) {
                        responseId = 100;
                    }
                    if (responseId != 100) {
                        if (ServerConnection.getStatus(requestId) != 1) {
                            return;
                        }
                        responseId = requestId;
                    }
                }
                String[] fields = ServerConnection.getFields(responseId);
                // fields[0] echoes the request id. A mismatch is an error, except for 200/300,
                // whose data may come from slot 100.
                if (Integer.parseInt(fields[0]) != requestId && requestId != 200 && requestId != 300) {
                    loading = false;
                    requestState = 0;
                    hasError = true;
                    errorMessage = "Get Wrong Data";
                    errorTimer = 60;
                    popupMessage = errorMessage;
                } else if (fields[0].equals("200")) {
                    if (fields[2].equals("2001")) {
                        // game start: initial board layout and king positions
                        int index = 3;
                        if (playerSide == 1) {
                            for (int row = 4; row < 6; row++) {
                                for (int col = 0; col < 6; col++) {
                                    // The 24 piece values take fields[3]..fields[26], so
                                    // fields[27] is right after them. Own pieces get 110+n and
                                    // enemy pieces 120+n, and the tens digit is the owner.
                                    board[row][col] = 110 + Integer.parseInt(fields[index]);
                                    index++;
                                }
                            }
                            // Enemy rows are filled backwards (row 1 to 0, col 5 to 0) because the
                            // opponent's board is mirrored, so each player sees their own pieces
                            // in rows 4-5.
                            for (int row = 1; row >= 0; row--) {
                                for (int col = 5; col >= 0; col--) {
                                    board[row][col] = 120 + Integer.parseInt(fields[index]);
                                    index++;
                                }
                            }
                            // fields[27] packs both kings as four digits: side 1's king x, y, then
                            // side 2's king x, y. For 1234 on side 1, the own king is (1,2) and
                            // the enemy king is (5-3,5-4) = (2,1).
                            kingX = Integer.parseInt(fields[27]) / 1000;
                            kingY = Integer.parseInt(fields[27]) % 1000 / 100;
                            enemyKingX = 5 - Integer.parseInt(fields[27]) % 100 / 10;
                            enemyKingY = 5 - Integer.parseInt(fields[27]) % 10;
                            myTurn = true;
                        } else if (playerSide == 2) {
                            // Side 2 receives side 1's pieces first, so the enemy block is read
                            // before the own block. The digit order in fields[27] is swapped the
                            // same way.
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
                            enemyKingX = 5 - Integer.parseInt(fields[27]) / 1000;
                            enemyKingY = 5 - Integer.parseInt(fields[27]) % 1000 / 100;
                            kingX = Integer.parseInt(fields[27]) % 100 / 10;
                            kingY = Integer.parseInt(fields[27]) % 10;
                            myTurn = false;
                            cursorX = 0;
                            cursorY = 4;
                        }
                        cursorIndex = 0;
                        turnStep = 0;
                        setupState = 12;
                        gameOver = false;
                        crateVisible = false;
                    } else if (fields[2].equals("2002")) {
                        // opponent's move; all 6 means the turn passes
                        enemyFromX = Integer.parseInt(fields[3]);
                        enemyFromY = Integer.parseInt(fields[4]);
                        enemyToX = Integer.parseInt(fields[5]);
                        enemyToY = Integer.parseInt(fields[6]);
                        senderSide = Integer.parseInt(fields[7]);
                        // All four coordinates equal to 6 is the pass-turn signal. It only counts
                        // from the other side, because our own echoed messages carry our side.
                        if (enemyFromX == 6 && enemyFromY == 6 && enemyToX == 6 && enemyToY == 6 && senderSide != playerSide) {
                            myTurn = !myTurn;
                            turnState = 8;
                            turnTimer = 0;
                            waitingForItem = true;
                            pieceSelected = false;
                            selectionTimer = 0;
                            underAttack = false;
                            moveDone = false;
                            attackDone = false;
                            if (!myTurn) {
                                // This runs once per round, after the flip has left it the
                                // opponent's turn.
                                turnCount++;
                            }
                        }
                        // A pass signal also passes the -1 checks, but its from and to are equal,
                        // so it never also counts as a move.
                        if (enemyFromX != -1 && enemyFromY != -1 && enemyToX != -1 && enemyToY != -1 && senderSide != playerSide
                                && (enemyFromX != enemyToX || enemyFromY != enemyToY)) {
                            // the opponent's board is mirrored
                            moveFromX = 5 - enemyFromX;
                            moveFromY = 5 - enemyFromY;
                            moveToX = 5 - enemyToX;
                            moveToY = 5 - enemyToY;
                            // The tens digit of a cell is its owner, so the opponent moving onto
                            // one of our pieces starts a fight.
                            if (board[moveToY][moveToX] % 100 / 10 == mySide) {
                                underAttack = true;
                            }
                            enemyMoveState = 4;
                        }
                    } else if (fields[2].equals("2003")) {
                        // This reads fields[5 - playerSide], which is fields[4] on side 1 and
                        // fields[3] on side 2, i.e. the other side's style.
                        enemyStyle = Integer.parseInt(fields[3 - playerSide + 2]);
                        waitingForDuel = false;
                        responseReady = false;
                    } else if (fields[2].equals("2004")) {
                        // effect of an item used by the opponent
                        itemAction = Integer.parseInt(fields[3]);
                        senderSide = Integer.parseInt(fields[7]);
                        if (senderSide != playerSide) {
                            itemX = 5 - Integer.parseInt(fields[4]);
                            itemY = 5 - Integer.parseInt(fields[5]);
                            if (itemAction == 1) {
                                revealX = itemX;
                                revealY = itemY;
                                // The +100 is added only to values below 100, so repeating the
                                // reveal on a cell leaves it unchanged.
                                if (board[revealY][revealX] < 100) {
                                    board[revealY][revealX] += 100;
                                }
                            } else if (itemAction != 2) {
                                if (itemAction == 3) {
                                    itemValue = Integer.parseInt(fields[6]);
                                    board[itemY][itemX] = 120 + itemValue;
                                } else if (itemAction == 4) {
                                    markX = itemX;
                                    markY = itemY;
                                } else if (itemAction == 5) {
                                    removedX = itemX;
                                    removedY = itemY;
                                    removeAnimState = 3;
                                    removeAnimFrame = 4;
                                    board[removedY][removedX] = 0;
                                    messageLines[0] = "";
                                    messageLines[1] = "";
                                    pieceCount--;
                                }
                            }
                        }
                    } else if (fields[2].equals("2005")) {
                        // Each side's item is in its own slot: fields[3] for side 1 and fields[4]
                        // for side 2.
                        itemType = Integer.parseInt(fields[playerSide + 2]);
                        itemAnimY = 265;
                        waitingForItem = false;
                        // Item 5 is replaced by item 2 while itemThreshold is under 2.
                        if (itemType == 5 && itemThreshold < 2) {
                            itemType = 2;
                        }
                    } else if (fields[2].equals("2006")) {
                        // The value is parsed only to check it. A non-number throws and is
                        // reported as "Invalid data."
                        Integer.parseInt(fields[3]);
                    } else if (fields[2].equals("2007")) {
                        // opponent left the game
                        Integer.parseInt(fields[3]);
                        pieceCount = 0;
                        crateVisible = false;
                        messageTimer = 100;
                        cursorIndex = 0;
                        gameOver = true;
                        inGame = false;
                        messageLines[0] = opponentName + " has";
                        messageLines[1] = "left the game.";
                    } else if (fields[2].equals("2008") && Integer.parseInt(fields[4]) != playerSide) {
                        lastChatMessage = filterText(unescape(fields[3]));
                        chatFromSelf = false;
                        chatTimer = 60;
                    }
                } else if (fields[0].equals("300")) {
                    if (fields[2].equals("3001")) {
                        opponentName = fields[3];
                        noticeTimer = 60;
                        challengeState = 1;
                        loading = false;
                    } else if (fields[2].equals("3002")) {
                        opponentName = fields[3];
                        joinResult = Integer.parseInt(fields[4]);
                        if (joinResult == 0) {
                            waitingForOpponent = true;
                        }
                        if (joinResult == 2) {
                            awaitingJoin = false;
                        }
                        joinState = 1;
                        noticeTimer = 60;
                        loading = false;
                        roomId = Integer.parseInt(fields[5]);
                    } else if (fields[2].equals("3003") || fields[2].equals("3004")) {
                        // append a chat line; when full, scroll up and put it last
                        for (int line = 0; line < 10; line++) {
                            if (chatLines[line].equals("")) {
                                chatLines[line] = filterText(unescape(fields[3]));
                                break;
                            }
                            if (line == 9) {
                                for (int k = 0; k < 10; k++) {
                                    if (k == 9) {
                                        chatLines[k] = filterText(unescape(fields[3]));
                                    } else {
                                        chatLines[k] = chatLines[k + 1];
                                    }
                                }
                            }
                        }
                    }
                } else if (fields[1].equals("200")) {
                    // fields[1] == "200" acknowledges one of our own requests. The ids listed here
                    // need no action on acknowledgement.
                    if (!fields[0].equals("1003") && !fields[0].equals("1004") && !fields[0].equals("2003") && !fields[0].equals("2004")
                            && !fields[0].equals("2006") && !fields[0].equals("3001") && !fields[0].equals("3003")
                            && !fields[0].equals("3004")) {
                        // This confirms our own chat was sent. Chat from the other side arrives as
                        // push 2008.
                        if (fields[0].equals("2008")) {
                            chatFromSelf = true;
                            chatTimer = 60;
                        } else if (fields[0].equals("101")) {
                            playerName = fields[2];
                        } else if (!fields[0].equals("102")) {
                            if (fields[0].equals("1001")) {
                                roomCount = Integer.parseInt(fields[2]);
                                // There are always 10 slots, with "" for empty ones. More than 10
                                // rooms throws and ends as "Invalid data."
                                roomList = new String[]{"", "", "", "", "", "", "", "", "", ""};
                                for (int k = 0; k < roomCount; k++) {
                                    roomList[k] = fields[3 + k];
                                }
                                loading = false;
                            } else if (fields[0].equals("1002")) {
                                roomCount = Integer.parseInt(fields[2]);
                                roomList = new String[roomCount];
                                for (int k = 0; k < roomCount; k++) {
                                    roomList[k] = fields[3 + k];
                                }
                                // The more-pages flag follows the names. Each further page moves
                                // pageOffset by 10, and the last page resets it to 0.
                                hasMorePages = Integer.parseInt(fields[roomCount + 3]);
                                if (hasMorePages == 0) {
                                    pageOffset = 0;
                                } else {
                                    pageOffset = pageOffset + 10;
                                }
                                loading = false;
                                requestState = 0;
                            } else if (fields[0].equals("1005")) {
                                // ranking: own values and the top five
                                score = Integer.parseInt(fields[2]);
                                rankingTotal = Integer.parseInt(fields[3]);
                                topNames = new String[5];
                                topScores = new int[5];
                                for (int k = 0; k < 5; k++) {
                                    // Names and scores alternate: fields 4/5, 6/7 and so on up to
                                    // 12/13.
                                    topNames[k] = fields[4 + k * 2];
                                    topScores[k] = Integer.parseInt(fields[5 + k * 2]);
                                }
                                rankingTimer = 5;
                            } else if (fields[0].equals("1006")) {
                                // The setting flips only after the server confirms it.
                                toggleSetting = !toggleSetting;
                                toggleTimer = 30;
                                requestState = 0;
                            } else if (fields[0].equals("1007")) {
                                playerName = fields[2];
                                score = Integer.parseInt(fields[3]);
                                wins = Integer.parseInt(fields[4]);
                                games = Integer.parseInt(fields[5]);
                                if (games > 0) {
                                    // This is an integer percentage, so 7 wins in 9 games gives
                                    // 77. With 0 games the previous winRate is kept.
                                    winRate = wins * 100 / games;
                                }
                                profileTimer = 5;
                            } else if (fields[0].equals("2001")) {
                                playerSide = Integer.parseInt(fields[2]);
                            } else if (fields[0].equals("3002")) {
                                roomId = Integer.parseInt(fields[2]);
                                // The start notice appears only after push 3002 answered with
                                // joinResult 0.
                                if (waitingForOpponent) {
                                    startState = 1;
                                    noticeTimer = 60;
                                }
                            }
                        }
                    }
                } else {
                    // Any answer that is not an acknowledgement carries its error text in
                    // fields[2].
                    loading = false;
                    requestState = 0;
                    hasError = true;
                    errorMessage = fields[2];
                    errorTimer = 60;
                    popupMessage = errorMessage;
                    if (awaitingJoin) {
                        awaitingJoin = false;
                    }
                }
            } catch (Exception e1) {
                loading = false;
                requestState = 0;
                hasError = true;
                errorMessage = "Invalid data.";
                errorTimer = 60;
                popupMessage = errorMessage;
            }
        } else if (status == 0) {
            hasError = false;
        }
        // responseReady is set only on errors. Successful answers change the state fields
        // directly.
        if (hasError) {
            responseReady = true;
        }
    }

    // Escapes characters that would break the server's message format
    public static String escape(String s) {
        // An empty string returns "". Tab, newline and carriage return become two-character
        // sequences.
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
                // '|' and ';' are replaced rather than escaped, so they never reach the server as
                // they are.
                buffer.append("l");
            } else if (ch == ';') {
                buffer.append(":");
            } else if (ch == '%') {
                // Each character is encoded once, so a '%' turned into "%25" is never encoded
                // again.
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
}
