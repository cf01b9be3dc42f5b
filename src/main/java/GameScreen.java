/*
 * Holds nearly all game state as static fields of one MIDP canvas, so any code in the program can
 * read or change it without holding a reference to the screen object. The static initializer runs
 * once when the class loads; it sets a chosen subset of these fields to non-default values and
 * builds the fixed lookup tables. setScreenState changes which screen is active, asking the VM to
 * collect garbage first. resetRound ends the current round, sets the intro delay, and then calls a
 * fixed series of World resets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only instance state lives here (running, lastFrameTime, threadStarted); everything else is
 * static and so outlives any one GameScreen object and is shared by every instance.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Among the methods shown, only setScreenState writes this field; nextScreenState and
     * screenChanged sit beside it but nothing shown reads or sets them.
     */
    static int screenState;
    static int nextScreenState;
    static boolean screenChanged;
    static boolean paintPending;
    static Effect[] effects;
    static Actor[] actors;
    static boolean actorsLoaded;
    static int actorCount;
    static int activeActorIndex;
    /**
     * Starts at -1 instead of Java's default 0. An array index is never negative, so -1 can't be
     * mistaken for a real slot, while 0 would be.
     */
    static int selectedActor = -1;
    /**
     * Also starts at -1, for the same reason as selectedActor.
     */
    static int targetActor = -1;
    static int actorTimer = 0;
    static int frameCounter;
    static boolean frameSkipped;
    static int viewX;
    static int viewY;
    /**
     * These object arrays start as null because no initializer is given. Indexing one before it is
     * assigned throws NullPointerException.
     */
    static GameObject[] backgroundObjects;
    static GameObject[] foregroundObjects;
    static GameObject[] bulletObjects;
    static GameObject[] enemyObjects;
    static GameObject[] itemObjects;
    static GameObject[] decorObjects;
    static GameObject[] particleObjects;
    static Actor[] spareActors;
    static GameObject[] hudObjects;
    /**
     * Given an explicit false, which matches the default a static boolean already has.
     */
    static boolean objectsReady = false;
    static Image[] tileImages;
    static Image[] spriteImages;
    static boolean imagesLoaded;
    static boolean imagesPending;
    static int loadStep;
    static int loadTotal;
    static boolean loadingDone;
    static boolean roundActive;
    static boolean roundWon;
    static boolean roundLost;
    static boolean roundPaused;
    static int roundTime;
    static int roundTimer;
    static int roundScore;
    static int roundBonus;
    static int roundLevel;
    static int roundStage;
    static boolean bonusShown;
    static boolean roundEnding;
    static int bonusTimer;
    static int bonusValue;
    static int comboCount;
    static int comboTimer;
    static boolean comboActive;
    static int hitCount;
    static boolean hitFlash;
    static boolean shakeActive;
    static boolean shakeVertical;
    static boolean shakeHorizontal;
    static int introDelay;
    /**
     * Uses short rather than int elements, so each entry must fit in -32768 to 32767.
     */
    static short[] energyTable;
    static boolean energyLow;
    static int energyTimer;
    static int lifeCount;
    static boolean lifeLost;
    static int lifeTimer;
    static boolean gameOver;
    static int gameOverTimer;
    static int scoreValue;
    static int highScore;
    static int scoreDisplay;
    static int scoreStep;
    static int scoreTimer;
    /**
     * Like the other flags with a written false, this matches the default; only the flags set to
     * true or -1 change the starting state.
     */
    static boolean newHighScore = false;
    static boolean soundEnabled;
    static boolean musicEnabled;
    static boolean vibrationEnabled;
    static boolean soundPlaying;
    static boolean musicPlaying;
    static boolean soundQueued;
    static boolean musicQueued;
    static boolean vibrating;
    static boolean keyLocked;
    static int keyCode;
    static boolean keyPressedFlag;
    static boolean keyReleasedFlag;
    static int keyHoldTime;
    static int keyRepeatTimer;
    static boolean softKeysShown;
    /**
     * The two key-state arrays have no size here and stay null until assigned; comparing them
     * entry by entry needs both to exist with the same length.
     */
    static boolean[] keyStates;
    static boolean[] previousKeyStates;
    static boolean anyKeyPressed;
    static int lastKey;
    static boolean touchPressed = false;
    static boolean touchReleased;
    static boolean touchDragged;
    static int touchX;
    static int touchY;
    static boolean touchEnabled;
    /**
     * The menu counters all start at 0 explicitly, so the first item and no scroll offset are the
     * starting position.
     */
    static boolean menuOpen = false;
    static int menuIndex = 0;
    static int menuScroll = 0;
    static int menuItemCount = 0;
    static int menuTimer = 0;
    static boolean menuAnimating = false;
    static int menuOffset = 0;
    static boolean submenuOpen = false;
    static boolean confirmOpen = false;
    static int confirmChoice = 0;
    static boolean dialogShown;
    static int dialogId;
    static int dialogLine;
    static int dialogTimer;
    static int dialogX;
    static int dialogY;
    static int dialogWidth;
    static int dialogHeight;
    static int textScroll = 0;
    static int textLine = 0;
    /**
     * The only text value that starts at 1 rather than 0; a step of 1 per tick gives nonzero
     * progress from the first update.
     */
    static int textSpeed = 1;
    static int textTimer = 0;
    static byte[] textBuffer;
    static boolean textComplete;
    static boolean textWaiting;
    static boolean textSkipped;
    static boolean tutorialShown = false;
    static boolean tutorialActive;
    static boolean tutorialDone;
    static boolean hintShown;
    static boolean hintActive;
    /**
     * Five first-time flags start true. They are the only booleans in this block that are true
     * before the static initializer runs.
     */
    static boolean firstRun = true;
    static boolean firstLevel = true;
    static boolean firstShop = true;
    static boolean firstMap = true;
    static boolean firstBoss = true;
    static boolean bossActive;
    static boolean bossDefeated;
    static int bossHealth;
    static int bossMaxHealth;
    static int bossX;
    static int bossY;
    static int bossPhase;
    static boolean bossIntro = false;
    static boolean bossAttacking;
    static boolean bossHurt;
    static boolean bossEnraged;
    static boolean bossFleeing;
    static int bossTimer;
    static int bossPattern;
    static boolean playerAlive;
    static int playerX;
    static int playerY;
    static int playerSpeedX;
    static int playerSpeedY;
    static int playerDirection;
    static int playerFrame;
    static int playerHealth;
    static int playerMaxHealth;
    static boolean playerJumping;
    static boolean playerFalling = false;
    static boolean playerHurt;
    static boolean playerInvincible;
    /**
     * Fixed at 13 zeroed entries, so valid indices are 0 to 12; index 13 or above throws
     * ArrayIndexOutOfBoundsException.
     */
    static int[] playerStats = new int[13];
    static long lastTickTime;
    static Actor playerActor;
    static int playerAnimTimer;
    /**
     * Eleven counts, all zero at start; valid indices 0 to 10.
     */
    static int[] inventoryCounts = new int[11];
    static Image[] iconImages;
    static boolean inventoryOpen;
    static boolean inventoryChanged;
    static int inventoryIndex;
    static int inventoryScroll;
    static boolean shopOpen = false;
    static boolean shopConfirm = false;
    static int shopIndex;
    static int shopScroll;
    static boolean shopPurchased;
    /**
     * Starts at 120. timeElapsed starts at 0, so at the start the limit minus the elapsed time is
     * 120 - 0 = 120.
     */
    static int timeLimit = 120;
    static int timeElapsed = 0;
    static int timeLeft;
    static int coinCount = 0;
    static int gemCount = 0;
    static byte[] unlockedItems;
    static byte[] ownedItems;
    static int experience = 0;
    static int experienceGain = 0;
    static int rankValue = 0;
    static int rankProgress = 0;
    /**
     * Four ascending thresholds. The gaps grow from 4500 - 1500 = 3000 to 9300 - 4500 = 4800 to
     * 16300 - 9300 = 7000, so each step needs more than the one before it. A scan for the first
     * threshold above a value relies on this ascending order.
     */
    static int[] rankThresholds = {1500, 4500, 9300, 16300};
    static int rankIndex;
    static int rankTimer;
    static int upgradeIndex;
    static boolean upgradeAvailable;
    static int upgradeCost;
    /**
     * The rows are jagged, with lengths 4, 4, 5 and 4, so code walking a row must use that row's
     * own length and not a shared width.
     */
    static byte[][] upgradeTables = {{3, 18, 17, 99}, {3, 13, 15, 13}, {4, 16, 15, 13, 16}, {3, 98, 97, 13}};
    static int weaponIndex;
    static int weaponAmmo;
    static int weaponTimer;
    static boolean weaponFiring;
    static int weaponLevel;
    static boolean weaponReady;
    static int armorIndex;
    static int armorLevel;
    /**
     * Five slots, each starting at level 0; valid indices 0 to 4.
     */
    static byte[] slotLevels = {0, 0, 0, 0, 0};
    static int slotIndex;
    static int slotCount;
    static boolean saveNeeded;
    static boolean saveDone;
    static boolean loadDone;
    /**
     * Has no initializer, so it stays null until something assigns it, and recordsLoaded starts
     * false to match.
     */
    static byte[][] saveRecords;
    static boolean recordsLoaded;
    static int recordCount;
    static boolean recordChanged;
    /**
     * Eight flags, all false at start, so no level begins unlocked from this declaration alone.
     */
    static boolean[] levelUnlocked = new boolean[8];
    static int levelIndex;
    static boolean levelComplete;
    /**
     * Eight scores, the same count as levelUnlocked, so one index can serve both arrays when they
     * are read together.
     */
    static int[] levelScores = {0, 0, 0, 0, 0, 0, 0, 0};
    static boolean levelFailed;
    static int levelTimer;
    /**
     * A fixed table of 24 byte entries. Its length, not a separate counter, bounds any index into
     * it.
     */
    static byte[] levelOrder = {4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2};
    static boolean levelIntro = true;
    static int mapIndex;
    static boolean mapOpen;
    static boolean mapScrolling;
    static int mapScroll;
    static boolean mapChanged;
    static int mapCursor;
    static boolean mapLocked;
    /**
     * Six amounts rising by 5 from 10 to 30, with a final entry of 0. Index 5 therefore yields
     * nothing, and index 6 or above throws.
     */
    static int[] rewardAmounts = {10, 15, 20, 25, 30, 0};
    static boolean rewardShown;
    static boolean rewardTaken;
    static boolean questActive;
    static boolean questDone;
    static boolean questFailed;
    static boolean missionActive;
    static boolean missionDone;
    static boolean missionFailed;
    static byte missionType;
    static int missionTarget;
    static boolean waveActive;
    static boolean waveCleared;
    static boolean waveStarting;
    static boolean waveEnding;
    /**
     * Starts at -1, so the first increment gives 0, the first valid array index.
     */
    static int waveIndex = -1;
    static boolean spawnActive;
    static int spawnTimer;
    static boolean spawnBlocked;
    static int spawnCount;
    static int spawnX;
    static int spawnY;
    /**
     * Starts at -1 like waveIndex; a check for a negative value tells this starting state apart
     * from any real index.
     */
    static int spawnType = -1;
    static boolean fontLoaded = false;
    static Image fontImage;
    // Punctuation and accented characters available in the font
    static byte[] fontExtraChars = {46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
            -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38,
            42, 60, 61, 62, -33, -47};
    /**
     * The font metrics have no initializer; fontHeight and fontSpacing read as 0 and fontWidths as
     * null until assigned.
     */
    static int fontHeight;
    static byte[] fontWidths;
    static int fontSpacing;
    static int fontColor;
    static boolean textCentered;
    static boolean textWrapped;
    static int textX;
    static int textY;
    static boolean titleShown;
    static boolean titleAnimating;
    static byte[] titleText;
    static byte[] messageText;
    static byte[] promptText;
    static byte[] helpText;
    static byte[] creditsText;
    static int creditsScroll;
    static int creditsTimer;
    static int splashTimer;
    static boolean splashDone;
    static int[] splashFrames;
    static int splashFrame;
    static int introStep;
    static int introTimer;
    static int introX;
    static int introY;
    static int outroStep;
    static boolean outroActive;
    static boolean outroDone;
    static int fadeLevel;
    static int fadeStep;
    static boolean fadingOut;
    static int flashTimer;
    static int flashColor;
    static int flashCount;
    static boolean lightsOn;
    static boolean shadowsOn;
    static boolean weatherActive;
    static int weatherType;
    static boolean rainActive;
    static int rainTimer;
    static int windSpeed;
    static int windDirection;
    static int cloudOffset;
    static int skyColor;
    static int groundColor;
    static int parallaxOffset;
    static int parallaxSpeed;
    static int cameraTarget;
    static boolean cameraLocked;
    static boolean cameraShaking;
    static boolean cameraMoving;
    static int cameraX;
    static int cameraY;
    static int cameraSpeed;
    static int cameraTimer;
    static byte[] tileMap;
    static int tileMapWidth;
    static int tileMapHeight;
    static int tileOffsetX;
    static int tileOffsetY;
    static int[] tileColors;
    static boolean doorOpen;
    static boolean doorLocked;
    static boolean switchOn;
    static boolean bridgeDown;
    static boolean gateOpen;
    static boolean chestOpen;
    static int chestItem;
    static int chestTimer;
    static boolean keyFound;
    static boolean gemFound;
    static boolean mapFound;
    static boolean potionFound;
    static boolean scrollFound;
    static boolean shieldFound;
    static boolean swordFound;
    static int[] foundItems;
    static boolean bonusStage;
    static boolean secretStage;
    static boolean secretFound;
    static boolean secretShown;
    static int secretCount;
    static boolean hudVisible;
    static boolean hudChanged;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int hudScore;
    static int hudLives;
    static boolean hudBlink;
    static int hudIcon;
    static int hudTimer;
    static int hudFrame;
    static int[] hudValues;
    static int barValue;
    static int barMax;
    static boolean barFlashing;
    static int barTimer;
    static int barColor;
    static boolean popupShown;
    static boolean popupClosing;
    static int popupX;
    static int popupY;
    static int popupTimer;
    static boolean popupModal;
    static int popupType;
    static int popupWidth;
    static int popupHeight;
    static boolean alertShown;
    static int alertTimer;
    static int alertType;
    static boolean warningShown;
    static boolean warningBlink;
    static int warningTimer;
    static int cursorX;
    static boolean cursorVisible;
    static int cursorY;
    static int cursorFrame;
    static int cursorTimer;
    static boolean cursorMoving;
    static boolean cursorLocked;
    static int pageIndex;
    static int pageCount;
    static boolean pageTurning;
    static int pageOffset;
    static int optionIndex;
    static int optionCount;
    static int optionScroll;
    static boolean optionChanged;
    static int volumeLevel;
    static int soundId;
    static int musicId;
    static int soundTimer;
    static boolean soundLoaded;
    static boolean musicLoaded;
    static boolean audioReady;
    static int animFrame;
    static int animTimer;
    static int animSpeed;
    static int animLength;
    static int animType;
    static int animX;
    static int animY;
    static int animStep;
    static int animDelay;
    static int animLoop;
    static int animIndex;
    static int effectX;
    static int effectY;
    static int effectType;
    static byte effectFrame;
    static byte effectPhase;
    static int effectTimer;
    static int effectCount;
    static int effectColor;
    static int effectRadius;
    static boolean effectActive;
    static boolean effectLooping;
    static boolean effectVisible;
    static boolean effectDone;
    static int difficulty;
    static byte[] difficultyTable;
    static byte[] difficultyBonus;
    static int difficultyTimer;
    static byte[][] enemyGroups;
    static byte[][] enemyGroupSettings;
    static int[] enemyCounts;
    static int enemyIndex;
    static int enemyTimer;
    static boolean enemyAlert;
    static boolean enemyStunned;
    static byte[] enemyTypes;
    static int enemyX;
    static int enemyY;
    static boolean enemyVisible;
    static int enemySpeed;
    static int enemyHealth;
    static int enemyDamage;
    static int enemyRange;
    static int enemyState;
    static int enemyFrame;
    static int enemyDirection;
    static int enemyKills;
    static boolean attackActive;
    static boolean attackHit;
    static boolean attackBlocked;
    static boolean attackCritical;
    static boolean defenseActive;
    static boolean defenseBroken;
    static boolean dodgeActive;
    static boolean counterReady;
    static boolean specialReady;
    static boolean specialActive;
    static boolean specialDone;
    static boolean chargeActive;
    static int chargeLevel;
    static int chargeTimer;
    static int chargeMax;
    static int[] damageValues;
    static int damageTotal;
    static int[] damageTable;
    static boolean damageShown;
    static boolean damageCritical;
    static int damageX;
    static int damageY;
    static boolean healActive;
    static boolean healDone;
    static int healAmount;
    static int healTimer;
    static int healCost;
    static boolean magicActive;
    static int magicPoints;
    static int magicMax;
    static int magicCost;
    static int spellIndex;
    static int spellTimer;
    static byte spellType;
    static int spellX;
    static int spellY;
    static int spellRange;
    static int spellPower;
    static int spellLevel;
    static int spellCount;
    static int spellDelay;
    static int spellFrame;
    static boolean spellCast;
    static int[][] spellGrid;
    static int[][] spellTargets;
    static int skillIndex;
    static int skillLevel;
    static int skillPoints;
    static int skillTimer;
    static int skillCost;
    static int skillCount;
    static int skillX;
    static int skillY;
    static byte[][] skillTree;
    static int itemIndex;
    static int itemCount;
    static int itemX;
    static int itemY;
    static boolean itemPicked;
    static int itemType;
    static int itemTimer;
    static int itemValue;
    static int itemFrame;
    static byte[] itemTable;
    static boolean[] itemUsed;
    static boolean itemMenuOpen;
    static int itemPrice;
    static int itemStock;
    static int itemBonus;
    static int itemLimit;
    static int itemScroll;
    static boolean trapActive;
    static boolean trapTriggered;
    static boolean trapVisible;
    static boolean trapDisarmed;
    static boolean trapHit;
    static int trapX;
    static int trapY;
    static int[] trapPositions;
    static int trapTimer;
    static int trapType;
    static int trapCount;
    static byte[] platformData;
    static int platformX;
    static int platformY;
    static int platformSpeed;
    static int platformTimer;
    static int platformIndex;
    static boolean platformMoving;
    static boolean platformFalling;
    static boolean platformBroken;
    static int ladderIndex;
    static int ladderX;
    static int ladderY;
    static int ladderHeight;
    static int climbSpeed;
    static boolean climbing;
    static int jumpHeight;
    static int jumpTimer;
    static boolean jumpReady;
    static int jumpCount;
    static int gravity;
    static boolean grounded;
    static int puzzleIndex;
    static byte[] puzzleSequence;
    static int puzzleStep;
    static int puzzleTimer;
    static int puzzleScore;
    static int puzzleMoves;
    static int puzzleX;
    static int puzzleY;
    static boolean[] puzzleSolved;
    static int puzzleWidth;
    static int puzzleHeight;
    static int puzzleCursor;
    static int puzzleSelected;
    static int puzzleLevel;
    static int puzzleHint;
    static byte[][] puzzleBoard;
    static int boardRows;
    static int boardColumns;
    static boolean boardFull;
    static int boardX;
    static int boardY;
    static int boardCellSize;
    static int boardMatches;
    static int boardSwapX;
    static int boardSwapY;
    static int boardTimer;
    static int boardFrame;
    static int boardScore;
    static int boardCombo;
    static boolean boardLocked;
    static boolean boardChanged;
    static int raceLap;
    static int raceTime;
    static int racePosition;
    static int raceSpeed;
    static int raceDistance;
    static boolean raceStarted;
    static boolean raceFinished;
    static boolean raceBoost;
    static int boostTimer;
    static int boostLevel;
    static int fuelLevel;
    static int fuelMax;
    static int[] lapTimes;
    static int trackIndex;
    static int trackLength;
    static int trackX;
    static int trackY;
    static int trackCurve;
    static int trackSlope;
    static int trackOffset;
    static int[][] trackSegments;
    static int laneIndex;
    static int laneCount;
    static boolean laneChanging;
    static int vehicleX;
    static int vehicleY;
    static int vehicleSpeed;
    static int vehicleAngle;
    static int vehicleType;
    static int vehicleDamage;
    static int vehicleFrame;
    static int rivalIndex;
    static int rivalX;
    static int rivalY;
    static int rivalSpeed;
    static int rivalCount;
    static boolean rivalAhead;
    static int questIndex;
    static int questStep;
    static boolean questChanged;
    static int questCount;
    static boolean[] questFlags;
    static boolean[] questSeen;
    static short[] questRewards;
    static int npcIndex;
    static int npcCount;
    static int[][] npcPositions;
    static int[][][] npcPaths;
    static int[][] npcStates;
    static boolean[] npcMet;
    static byte[] npcDialogs;
    static int npcTimer;
    static boolean npcTalking;
    static byte[] npcNameData;
    static int townIndex;
    static int townX;
    static int townY;
    static int buildingIndex;
    static int buildingCount;
    static int buildingLevel;
    static int buildingTimer;
    static int buildingCost;
    static boolean buildingReady;
    static boolean buildingPlaced;
    static int resourceWood;
    static int resourceStone;
    static int resourceGold;
    static int resourceFood;
    static int resourceIron;
    static int resourceLimit;
    static int resourceTimer;
    static int resourceRate;
    static boolean resourcesShown;
    static int unitIndex;
    static int unitCount;
    static int unitTimer;
    static byte[] unitTypes;
    static byte[] unitHealth;
    static byte[] unitLevels;
    static byte[] unitOwners;
    static byte[] unitOrders;
    static byte[][] unitPaths;
    static byte[] unitFlags;
    static int turnIndex;
    static int turnCount;
    static int turnTimer;
    static boolean turnEnded;
    static boolean playerTurn;
    static boolean enemyTurn;
    static boolean turnSkipped;
    static int moveIndex;
    static boolean moveValid;
    static int moveX;
    static int moveY;
    static int moveCost;
    static int moveRange;
    static int moveCount;
    static boolean moveUndone;
    static boolean moveAllowed;
    static int selectX;
    static int selectY;
    static boolean selectActive;
    static boolean selectConfirmed;
    static int zoomLevel;
    static int zoomTimer;
    static boolean zoomIn;
    static boolean zoomOut;
    static boolean gridVisible;
    static boolean pathVisible;
    static boolean rangeVisible;
    static boolean statsVisible;
    static boolean infoVisible;
    static boolean debugVisible;
    static boolean helpVisible;
    static byte[] statLimits;
    static byte[] statBonuses;
    static int[] statValues;
    static int[][] statGroups;
    static byte[][] statPairs;
    static byte[] statOrder;
    static int[][] stageSettings;
    static byte[] stageData;
    static byte[] stageEnemies;
    static byte[] stageItems;
    static byte[] stageTraps;
    static byte[] stageExits;
    static byte[] stageSecrets;
    static byte[] stageRewards;
    static int[] stageScores;
    static int stageIndex;
    static boolean stageLoaded;
    static int stageCount;
    static boolean stageUnlocked;
    static int stageTimer;
    static int stageWidth;
    static int stageHeight;
    static boolean stageScrolling;
    static int stageScrollX;
    /**
     * The only public field. Because it is not volatile, a write from one thread carries no
     * visibility guarantee to another thread that polls it.
     */
    public boolean running;
    static long frameTime;
    /**
     * Private and static, so only code inside this class can change the status message or its
     * timer.
     */
    private static String statusText;
    private static int statusTimer;
    static Graphics graphics;
    /**
     * Per-instance, unlike frameTime, so each GameScreen keeps its own last-frame timestamp.
     */
    private long lastFrameTime;
    static byte[] resourceData;
    static byte[] languageData;
    static boolean resourcesLoaded;
    static long loadStartTime;
    /**
     * Starts false per instance; as an instance field it does not carry over to a new GameScreen
     * object.
     */
    private boolean threadStarted = false;
    static long pauseTime;
    static long resumeTime;
    /**
     * Set in the static initializer to the clock reading at class load. Any duration measured from
     * it includes time spent before the first frame.
     */
    private static long startTime;
    static long playTime;
    /**
     * Set to true in the static initializer, not in this declaration.
     */
    static boolean firstFrame;
    static boolean suspended;

    static {
        int[][] valuePairs = {{121372672, 12089424}, {175374336, 12089424}, {1182597120, 12089424}, {1530658816, 12089424},
                {-1774452736, 12089424}};
        // Runs once, when the class is first initialized and before any static method here can
        // run. Most lines restate Java defaults; the values that differ are splashFrames,
        // lightsOn, shadowsOn, hudVisible, windDirection, cameraTarget, hudIcon, difficulty,
        // spellIndex, puzzleStep, moveAllowed, firstFrame, startTime and the table arrays.
        splashTimer = 0;
        // Two entries, 0 and 1, so a frame index that wraps at the array length alternates between
        // them.
        splashFrames = new int[]{0, 1};
        outroStep = 0;
        outroActive = false;
        outroDone = false;
        fadeLevel = 0;
        fadeStep = 0;
        fadingOut = false;
        flashTimer = 0;
        flashColor = 0;
        flashCount = 0;
        lightsOn = true;
        shadowsOn = true;
        weatherType = 0;
        rainActive = false;
        rainTimer = 0;
        windSpeed = 0;
        // Starts at -1, where most neighbouring values start at 0.
        windDirection = -1;
        cloudOffset = 0;
        parallaxOffset = 0;
        parallaxSpeed = 0;
        // Starts at -1, the same convention as selectedActor, so it can't match a real array
        // index.
        cameraTarget = -1;
        cameraLocked = false;
        cameraShaking = false;
        cameraMoving = false;
        cameraX = 0;
        cameraY = 0;
        cameraTimer = 0;
        tileOffsetX = 0;
        tileOffsetY = 0;
        doorOpen = false;
        doorLocked = false;
        switchOn = false;
        bridgeDown = false;
        gateOpen = false;
        chestOpen = false;
        chestItem = 0;
        chestTimer = 0;
        keyFound = false;
        gemFound = false;
        mapFound = false;
        potionFound = false;
        scrollFound = false;
        shieldFound = false;
        swordFound = false;
        bonusStage = false;
        secretStage = false;
        secretFound = false;
        secretShown = false;
        secretCount = 0;
        hudVisible = true;
        hudX = 0;
        hudY = 0;
        hudWidth = 0;
        hudHeight = 0;
        hudScore = 0;
        hudLives = 0;
        // Starts at -1, while the other HUD numbers here start at 0.
        hudIcon = -1;
        popupModal = false;
        alertShown = false;
        alertTimer = 0;
        alertType = 0;
        warningShown = false;
        warningBlink = false;
        warningTimer = 0;
        optionIndex = 0;
        optionCount = 0;
        optionScroll = 0;
        volumeLevel = 0;
        soundId = 0;
        musicId = 0;
        soundTimer = 0;
        soundLoaded = false;
        musicLoaded = false;
        audioReady = false;
        animFrame = 0;
        animTimer = 0;
        animSpeed = 0;
        animLength = 0;
        animType = 0;
        animX = 0;
        animY = 0;
        animStep = 0;
        animDelay = 0;
        animLoop = 0;
        animIndex = 0;
        // Starts at 1 rather than 0, so code that multiplies by difficulty does not get zero at
        // the start.
        difficulty = 1;
        // Five rows of lengths 4, 6, 4, 5 and 5. Together they hold each number from 1 to 24
        // exactly once, so no number sits in two groups. Adding or moving an entry breaks that
        // one-to-one cover.
        enemyGroups = new byte[][]{{1, 9, 15, 21}, {2, 6, 10, 14, 18, 22}, {3, 7, 17, 19}, {5, 12, 13, 23, 24},
                {4, 8, 11, 16, 20}};
        // Five pairs, one for each row of enemyGroups, so the same row index reads both tables.
        // Each row has exactly two entries; index 2 of a row throws.
        enemyGroupSettings = new byte[][]{{22, 4}, {19, 6}, {21, 4}, {25, 5}, {20, 5}};
        // Six counters, one more than the five enemyGroups rows, all zero at start.
        enemyCounts = new int[6];
        specialActive = false;
        specialDone = false;
        chargeLevel = 0;
        chargeTimer = 0;
        chargeMax = 0;
        damageTotal = 0;
        damageShown = false;
        damageCritical = false;
        healActive = false;
        healDone = false;
        magicActive = false;
        // Starts at -1, the same sentinel convention as spellIndex's neighbours selectedActor and
        // waveIndex.
        spellIndex = -1;
        spellCast = false;
        itemPicked = false;
        itemFrame = 0;
        platformTimer = 0;
        platformIndex = 0;
        platformMoving = false;
        platformFalling = false;
        platformBroken = false;
        ladderIndex = 0;
        ladderY = 0;
        ladderHeight = 0;
        // Every entry is 1, 2 or 3; nothing here is 0 or above 3.
        puzzleSequence = new byte[]{3, 3, 3, 3, 2, 1, 3, 3, 2, 2, 1, 2, 1, 3, 1, 2, 2, 2, 3, 2, 3, 2, 1, 1, 3, 3, 2, 2, 2, 1, 1, 1,
                3, 1, 2, 3, 3, 1, 3, 1, 2, 1, 2, 2, 1, 2, 2, 3, 2, 3, 2, 2, 3, 1, 3, 3, 2, 2, 3, 3, 2, 3, 3, 2, 2, 1, 2,
                1, 1, 1, 1, 1, 1, 3, 2, 1, 1, 3, 1, 3, 3, 3, 1, 1, 3, 1, 2, 3, 3, 3, 2, 1};
        // Starts at -1, so the first increment lands on entry 0 of puzzleSequence.
        puzzleStep = -1;
        puzzleX = 0;
        puzzleY = 0;
        // Six rows, each a separate array holding 0 to 5. Changing a cell in one row leaves the
        // others untouched.
        puzzleBoard = new byte[][]{{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5},
                {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
        boardCombo = 0;
        boardLocked = false;
        boardChanged = false;
        buildingTimer = 0;
        buildingPlaced = false;
        resourceWood = 0;
        resourceStone = 0;
        moveUndone = false;
        // Starts true, where most neighbouring flags start false.
        moveAllowed = true;
        debugVisible = false;
        // Eighteen limits; valid indices 0 to 17.
        statLimits = new byte[]{3, 2, 8, 4, 5, 9, 3, 3, 3, 5, 5, 9, 5, 5, 3, 5, 4, 3};
        // Explicitly null. Any read of an entry before assignment throws NullPointerException.
        statBonuses = null;
        // The rows differ in length: four rows have three entries and the last has one. Reading
        // index 1 or 2 of row 4 throws ArrayIndexOutOfBoundsException.
        statGroups = new int[][]{{2, 0, 1}, {2, 0, 1}, {3, 0, 1}, {4, 0, 1}, {3}};
        // Twelve two-entry rows, the same count as statOrder, so one index can address both
        // tables.
        statPairs = new byte[][]{{3, 1}, {3, 1}, {1, 3}, {1, 2}, {0, 0}, {0, 0}, {1, 1}, {0, 0}, {0, 0}, {1, 1}, {2, 1},
                {1, 2}};
        // Twelve entries, each 0 to 3, matching the twelve rows of statPairs.
        statOrder = new byte[]{2, 2, 1, 3, 0, 3, 0, 2, 0, 0, 3, 1};
        // Row 0 holds only -1, and rows 1 to 4 each hold 21 entries. Any column above 0 exists
        // only in rows 1 to 4. For example, stageSettings[1][12] is -1 but stageSettings[0][12]
        // throws.
        stageSettings = new int[][]{{-1}, {0, 5, 2, 1, 25, 30, 2, 35, 50, 9, 0, 0, -1, 10, 1, 10, 25, 15, 8, 0, 0},
                {0, 20, 15, 1, 10, 15, 2, 5, 7, 9, 25, 12, -1, 30, 20, 10, 10, 20, 8, 0, 0},
                {0, 20, 15, 1, 5, 5, 2, 10, 5, 9, 25, 5, -1, 40, 20, 10, 10, 20, 8, 0, 5},
                {0, 20, 15, 1, 5, 0, 2, 10, 5, 9, 15, 40, -1, 40, 20, 10, 10, 20, 8, 0, 5}};
        // Two entries, 0 and 1.
        stageExits = new byte[]{0, 1};
        // Six scores, all zero at start; valid indices 0 to 5.
        stageScores = new int[6];
        graphics = null;
        resourcesLoaded = false;
        pauseTime = 0L;
        resumeTime = 0L;
        // Read once at class initialization, so this is the load time and not the start of play.
        startTime = System.currentTimeMillis();
        playTime = 0L;
        // Starts true so the first frame can be told apart from later ones; it stays true until
        // some code clears it.
        firstFrame = true;
        suspended = false;
    }

    /**
     * Though an instance method, it writes the static screenState, so the new state is seen
     * through every GameScreen instance. It does not touch nextScreenState or screenChanged.
     */
    final void setScreenState(int newState) {
        // Asks the VM to reclaim memory before the screen changes. The VM may ignore the request,
        // so nothing may rely on memory having been freed.
        System.gc();
        // Assigned after the collection request, so the old state stays in place while the request
        // runs.
        screenState = newState;
    }

    // Resets the round; a restart also clears the intro delay and resets the player.
    static final void resetRound(boolean restart) {
        // Cleared first, so the round reads as inactive for the whole sequence of World calls
        // below.
        roundActive = false;
        if (restart) {
            introDelay = 0;
        } else {
            // A fresh round, as opposed to a restart, sets the delay to 100, while a restart sets
            // it to 0. So only a fresh round waits out an intro delay.
            introDelay = 100;
        }
        // Cleared on both paths, so an ending that was under way does not carry into the next
        // round.
        roundEnding = false;
        // Runs before any of the resets below, so each reset begins after this clear has finished.
        World.clearObjects();
        // The restart check is made a second time here so that resetPlayer runs after
        // clearObjects; a non-restart call skips it entirely.
        if (restart) {
            World.resetPlayer();
        }
        // Enemies, items and camera are reset on every call whatever the restart flag, always in
        // this order and after the optional player reset.
        World.resetEnemies();
        World.resetItems();
        World.resetCamera();
    }
}
