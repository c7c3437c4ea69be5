import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final class holding game and lobby state. The static fields belong to the class, so every
 * instance shares them and they keep their values when a new canvas is created.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public MainMidlet midlet;
    public Level level;
    public Timer timer;
    public static GameLogic gameLogic;
    public byte screenState;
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
    public static int[][] board;
    public static int[][] boardOverlay;
    /**
     * The cursor starts at row 0, column 0. Being static, it keeps its position across instances,
     * unlike selectedRow and selectedCol below.
     */
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    /**
     * -1 is never a valid array index, so check for it before using these to index board or
     * boardOverlay. board[-1] would throw ArrayIndexOutOfBoundsException.
     */
    public static int targetRow = -1;
    public static int targetCol = -1;
    public static int headerSlide = 0;
    public static int cardOffsetY = 0;
    public static int animTick = 0;
    public static int pieceOffsetX = 0;
    public static int menuOffset;
    public static Graphics offscreenGraphics;
    public static Image offscreenImage;
    public static Image backgroundImage;
    public static Image backgroundImage2;
    public static Image logoImage;
    public static Image enemyImage;
    public static Image dialogImage;
    public static Image sideRightImage;
    public static Image cursorImage;
    public static Image fightBgImage;
    public static Image dotImage;
    public static Image buttonImage;
    public static Image hudImage;
    public static Image handImage;
    public static Image iconImage;
    public static Image pointerImage;
    public static Image battleBgImage;
    public static Image coinImage;
    public static Image cloakImage;
    public static Image effectsOutImage;
    public static Image arrowImage;
    public static Image bottomBanner;
    public static Image bottomBar;
    public static Image optionImageDefault;
    public static Image blueImage;
    public static Image frameImage;
    public static Image titleImage;
    public static Image[] borderImages;
    public static Image[] effects1Images;
    public static Image[] decorImages;
    public static Image[] arrowImages;
    public static Image[] animationFrames;
    public static Image[] effectImages;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean backlightOn;
    public String[] menuLabels;
    public String[] itemNames;
    public boolean paused;
    public boolean animating;
    public boolean myTurn;
    public boolean canAttack;
    public boolean enemyScored = false;
    public boolean gameOver;
    public boolean highlightLast;
    public boolean captured;
    public boolean opponentReady;
    public boolean challengePanelReady;
    public int selection;
    public int combo = 0;
    public int bonusPoints = 0;
    public int bonusPoints2 = 0;
    public int bonusPoints3 = 0;
    public int frameCounter;
    public int delayMs;
    public int cameraX;
    public int cameraY;
    public int hitCount;
    public int missCount;
    public int ammo;
    public int health;
    public int maxHealth;
    public int initialShuffles;
    public int itemCount;
    public int rank;
    public int lastError;
    public int moveCooldown;
    public int enemyCooldown;
    public int myPieceType;
    public int drawX;
    public int drawY;
    public int kingRow;
    public int lastRow;
    public int columnCount;
    public int rowCount;
    public int aiMode;
    public int aiLevel;
    public int btCountdown;
    public int hwCountdown;
    public int crateSpot;
    public int attackStep;
    public int frameIndex;
    public int count;
    public int scrollOffset;
    public int listTop;
    public int listSize;
    public int selectedIndex;
    public int pageIndex;
    public int pageCount;
    public int textX;
    public int textY;
    public int lineHeight;
    public int fontHeight;
    public int messageTimer;
    public int blinkTimer;
    public int keyCode;
    public int lastKey;
    public int repeatCount;
    public int[] pieceWidths;
    public int[] pieceOffsets;
    public int playerScore;
    public int opponentScore;
    public Random random;
    public String[] chatLines;
    public Session session;
    public String statusText;
    /**
     * Both arrays start with ten empty strings rather than nulls, so every slot can be read before
     * any data arrives. They have the same length, ten.
     */
    public String[] buddyNames = {"", "", "", "", "", "", "", "", "", ""};
    public String[] buddyStatus = {"", "", "", "", "", "", "", "", "", ""};
    public Profile profile = new Profile();
    public int profileIndex;
    public boolean loggedIn = false;
    public byte inputMode = 0;
    public boolean connecting = false;
    public boolean hasError;
    public boolean drawOffered;
    public boolean challengePending;
    public boolean gameOverShown;
    public boolean waitingReply;
    public String errorMessage = "";
    public String playerName;
    public String password;
    public String opponentName;
    public String serverMessage;
    /**
     * Static, so these totals are initialised only once, when the class loads, and creating a new
     * canvas does not reset them.
     */
    public static int wins = 0;
    public static int losses = 0;
    public static int draws = 0;
    public int chatScroll = 0;
    public int logoutCount = 0;
    public int automatchCount = 0;
    public int buddyScroll = 0;
    public int buddyCount = 0;
    /**
     * The -1 pairs here and below keep the same rule as targetRow: test them before using them as
     * board indices.
     */
    public int hintRow = -1;
    public int hintCol = -1;
    public int hintTimer = 0;
    public int selectedRow = -1;
    public int selectedCol = -1;
    public int lastMoveRow = -1;
    public int lastMoveCol = -1;
    public int lastPlayerX = 0;
    public int lastPlayerY = 0;
    public int threatRow = -1;
    public int threatCol = -1;
    public int freeNeighbors = 0;
    public int moveCount = 0;
    public int gameStatus = 0;
    public String[] playerList;
    public int[] playerIds;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int menuCursor = 0;
    public int menuScroll = 0;
    // Entries of the online lobby menu
    public String[] lobbyMenuLabels = {"Post message", "My status", "Automatch", "Refresh List", "Search Player", "Buddy List",
            "Add Buddy", "Remove Buddy", "Match Profile", "Hall of Fame", "Logout"};
    public boolean showIntro = true;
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
    /**
     * -1 until an entry is chosen. Indexes 0 and up are real positions.
     */
    public int hallSelection = -1;
    public int buddyCursor = 0;
    public int buddySelection = -1;
    public boolean searchActive = false;
    public boolean inputActive = false;
    /**
     * A single buffer is created with the canvas, so reuse must clear it before new input.
     */
    public StringBuffer inputBuffer = new StringBuffer();
    public byte charMode = 0;
    /**
     * -1 until a key press is pending, the same convention as the selection fields.
     */
    public int pendingKey = -1;
    public int pendingCharIndex = -1;
    public Thread thread;
    public String searchQuery = "";
    public String postText = "";
    public String buddyInput = "";
    /**
     * Starts at 1, not 0.
     */
    public int difficulty = 1;
}
