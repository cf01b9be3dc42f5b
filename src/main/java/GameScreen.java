/*
 * Holds nearly all game state as static fields of one MIDP canvas, so any code in the program can
 * read or change it without holding a reference to the screen object. The static initializer runs
 * once when the class loads; it sets a chosen subset of these fields to non-default values and
 * builds the fixed lookup tables. setGameState changes which screen is active, asking the VM to
 * collect garbage first. resetRound ends the current round, sets the intro delay, and then calls a
 * fixed series of World resets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Only instance state lives here (running, lastFrameTime, threadStarted); everything else is
 * static and so outlives any one GameScreen object and is shared by every instance.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Nothing shown reads or sets nextScreenState or screenChanged; setGameState writes gameState.
     */
    static int nextScreenState;
    static boolean screenChanged;
    static boolean paintPending;
    /**
     * Particle emitters run by updateEffect; the 176x208 build runs its level emitter as entry 2.
     */
    static ParticleEmitter[] effects = { new ParticleEmitter(0), new ParticleEmitter(1), new ParticleEmitter(2) };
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
    static Animation[] backgroundObjects;
    static Animation[] foregroundObjects;
    static Animation[] bulletObjects;
    static Animation[] enemyObjects;
    static Animation[] itemObjects;
    static Animation[] decorObjects;
    static Animation[] particleObjects;
    static Walker[] spareActors;
    static Animation[] hudObjects;
    /**
     * Given an explicit false, which matches the default a static boolean already has.
     */
    static boolean objectsReady = false;
    static Image[] tileImages;
    static Image[] spriteImages;
    static boolean imagesLoaded;
    static boolean imagesPending;
   /**
    * Index of the next level-building step in state 7; step 9 sets it to -1 so the closing
    * increment brings it back to 0.
    */
   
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
    static boolean[] previousKeyStates;
    static boolean anyKeyPressed;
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
    static Walker playerActor;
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
    /**
     * With cursorX and bonusValue, these counts set the size of units and sprites2 in initLevel.
     */
    
   /**
    * Set to 16 in load step 1; it sizes levelData, cellSeen, actorFlags and actorDone, and bounds
    * the slot search and the units loop.
    */
   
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
    static byte[] charMap = {46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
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
    /**
     * Pulses between about 0 and 50 as updateOffscreenArrow runs; pulseUp gives the direction.
     */
    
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
    /**
     * Start time of a unit card's shake; drawActor shakes the card while elapsedSince of this
     * value is under 1000.
     */
    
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
    static long frameTime;
    /**
     * Private and static, so only code inside this class can change the status message or its
     * timer.
     */
    private static String statusText;
    private static int statusTimer;
    /**
     * Target for drawDebugInfo and drawArrow; it must be assigned before they run.
     */
    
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
        startTime = (int)System.currentTimeMillis();
        playTime = 0;
        // Starts true so the first frame can be told apart from later ones; it stays true until
        // some code clears it.
        firstFrame = true;
        suspended = false;
    }

    /**
     * Though an instance method, it writes the static gameState, so the new state is seen
     * through every GameScreen instance. It does not touch nextScreenState or screenChanged.
     */
    final void setGameState(int newState) {
        // Asks the VM to reclaim memory before the screen changes. The VM may ignore the request,
        // so nothing may rely on memory having been freed.
        System.gc();
        // Assigned after the collection request, so the old state stays in place while the request
        // runs.
        gameState = newState;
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
        resetCamera();
    }
/*
 * Holds the game screen's shared static state and the helpers that move the camera, load sprites,
 * images, fonts and number tables from resources, wrap text, and point an edge arrow at an
 * off-screen objective. The camera helpers share one protocol. World.cameraX/camY is the current view
 * and lastKey3/lastIndex2 is the pan destination. inputLocked marks a pan in progress, and
 * World.targetX/targetY are set to -10000 whenever the view is snapped. followTarget moves a pan
 * one step per call, so it must be called every frame. Resource loaders call
 * GloftDEHO.openResource before readResource and closePack afterwards, and their boolean flags
 * decide which of those calls happen.
 */

/**
 * Nearly every member is static, so all helpers read and write one shared set of game-screen data.
 */

  /**
   * One-frame request: when set, updateScreenState marks the frame as loading for most states, and
   * it is always cleared at the end of that call.
   * Tested by intro and menu states to drop back into their first-pass setup, by clearing
   * stateReady or initialized, so the whole screen is drawn again on the next call.
   */
  
    static boolean busy;
    /**
     * Indexed by unit index; pos[0..1] are map coordinates that World.tileToScreen and
     * World.isoToScreen convert.
     * Slots are stored from index 1 to slotCount; updateTurn reads units[slot + 1].
     */
    static Walker[] units;
    /**
     * Animation positions x/y are 8.8 fixed point, so the code shifts them right by 8 to get
     * pixels.
     */
    static Animation[] sprites;
    /**
     * The only public field. Because it is not volatile, a write from one thread carries no
     * visibility guarantee to another thread that polls it.
     */
    
    static boolean running;
    /**
     * Pan destination X in map pixels, paired with lastIndex2 for Y; -1 marks no destination after
     * a load that finds no entity.
     */
    static int lastKey3 = -1;
    static int lastIndex2 = -1;
    static int currentLevel = 0;
    /**
     * Rebuilt by initLevel with the same length as units.
     */
   //sprites
   
    static Sprite[] sprites2;
    /**
     * drawArrow draws entry 5 of this array as the arrow's icon.
     */
    static Animation[] uiSprites;
    /**
     * fonts[0] draws every string in this method; its images 2 and 3 are released right before the
     * level select load to free memory.
     */
    
    static Sprite[] fonts;
    /**
     * Filled only from resource "/6"; images from any other resource go to images2 at the same
     * index. Entry 0 is drawn centred while the menu pack loads, entry 2 marks the selected answer
     * of the sound question, and entries 3 and 4 form the first splash page; 0, 3 and 4 are
     * dropped once the second splash page is dismissed.
     */
    static Image[] images;
    static Image[] images2;
    /**
     * While true, followTarget only steps the camera toward lastKey3/lastIndex2 and ignores its
     * mode.
     */
    static boolean inputLocked;
    static int currentPlayer;
    /**
     * resetCamera uses cameraLeft as camera X and bestScore as camera Y.
     */
    static int cameraLeft;
    static int bestScore;
    static boolean arrowsEnabled;
    /**
     * Packed entries: the low 4 bits hold a type, bits 4 to 9 hold tile Y and bits 10 to 15 hold
     * tile X, as updateOffscreenArrow reads them.
     */
	/**
	 * Packed type and position entries read by triggerEvent and readStartPos.
	 */
	
    static short[] cursorWidths;
    // Read and written by World and Walker: the junction arrow (shown, drawn behind the unit, frame),
    // the route search, movable objects, the special unit and redraw requests.
    static boolean arrowVisible;
    static boolean arrowBehind;
    static int arrowFrame;
    static int searchDepth;
    static int searchMode;
    static boolean revealAll;
    static boolean specialMoving;
    static boolean specialObjectShown;
    static boolean trailVisible;
    static boolean playerHidden;
    static boolean enemyNear;
    static int targetUnit;
    static boolean redrawAll;
    static boolean redrawHud;
    // Per unit, indexed by unit id - 1, by unit id and by unit type; allocated by World.spawnActors.
    static int[] startPasses;
    static boolean[] shownActors;
    static boolean[] shiftBubble;
    // Set by Walker as a unit steps: the scripted junction choices (choiceBitIndex -1 picks at
    // random, otherwise bit choiceBitIndex of choiceBits), the fade toggle, the score carried per
    // two steps and what a route look-ahead met on its way.
    static int choiceBitIndex = -1;
    static int choiceBits;
    static boolean fadeIn;
    static boolean carryA;
    static boolean carryB;
    static boolean cutscene;
    static boolean hasKey;
    static boolean lineOpen;
    static int lastAnim;
    static boolean armed;
    static int damageTaken;
    static int pendingDamage;
    static boolean cameraFollow;
    static boolean cameraFollow2;
    // the bubble's bounce: the attack steps ramp it 0..128, Walker lifts the bubble by sin * 20
    static int flashLevel;
    /**
     * Set by wrapText to line count times Sprite.textHeight.
     */
    static int textHeight;
    static int cachedSlotCount;
    static boolean pulseUp = false;
    static int slideX = 0;
    /**
     * startSlide stores the slide's start time here and the hold time in holdTicks.
     */
    static int slideStartTime = 0;
    static int holdTicks = 0;
    /**
     * When not -1, the next loadAnimSet adds only this frame; every loadAnimSet call resets it to
     * -1.
     */
    static int lastSceneIndex = -1;
    /**
     * When true, loadAnimSet loads sprite data but skips adding, building and finishing frames.
     */
    static boolean loadingAssets = false;
    /**
     * Read cursor into pixelData that readStreamNumber advances.
     */
    static int readPos;
    /**
     * Triplets of bytes from resource "/32", filled by loadTable.
     */
    static byte[] tableData;
    static boolean dialogPending;
    static int dialogType2;
    static byte[] pixelData;
    static int startTime2;
    /**
     * drawDebugInfo reports elapsed seconds as clockMillis minus startTime2.
     */
  /**
   * Shared time base; every timer here reads it truncated to int.
   */
  
    /**
     * Shared clock that every stored time here is measured against; stored times are this value
     * cast to int.
     */
    
  /**
   * Sampled by saveAndResetUnits into saveClock and compared with it again in rewindClock.
   */
  
    static long clockMillis;

    // Moves the camera towards its target, or picks a new target depending on the mode.
    static final void followTarget(int mode, int unitIndex) {
        // When World.cameraSettled is false the camera is left untouched.
        if (!World.cameraSettled) return;
        int[] screen = {0, 0};
        // The unit's screen position is what mode 0 hands to findHovered and findNearest.
        World.tileToScreen(units[unitIndex].pos[0], units[unitIndex].pos[1], screen);
        Object placeholder = null;
        short[] slot = null;

        // A pan in progress takes priority over every mode, except while World.loading is set,
        // because the modes below answer loading with an immediate snap.
        if (inputLocked && !World.loading) {
            int dx = lastKey3 - World.cameraX;
            int dy = lastIndex2 - World.cameraY;
            // Within 16 pixels the camera snaps and the pan ends, since the fixed 16-pixel step
            // below would otherwise overshoot and swing back and forth.
            int dist; if ((dist = GloftDEHO.sqrt((long)(dx * dx + dy * dy))) < 16) {
                World.cameraX = lastKey3;
                World.cameraY = lastIndex2;
                inputLocked = false;
                return;
            }
            // Unit direction in 8.8 fixed point: dividing the shifted offset by the distance gives
            // a vector of length about 256. Example: dx=300, dy=400, dist=500 gives stepX=153 and
            // stepY=204.
            int stepX = (dx << 8) / dist;
            int stepY = (dy << 8) / dist;
            // Scaling by 16 and shifting back moves about 16 pixels per call. In the example,
            // 153*16=2448>>8 adds 9 to camX, and 204*16=3264>>8 adds 12 to camY.
            int moveX = stepX * 16;
            int moveY = stepY * 16;
            World.cameraX += moveX >> 8;
            World.cameraY += moveY >> 8;
            return;
        }

        if (mode == 0) {
            int dx = 0;
            int hit = World.edgeOfScreen(screen);
            int dy = 0;
            if (World.loading || hit != -1) {
                // Entity rows hold X at [1] and Y at [2]; a new pan starts only when the nearest
                // entity differs from the current destination on both axes.
                int found; if ((found = World.findNearestTrigger(screen)) != -1 && (slot = World.entityData[found])[1] != lastKey3 && slot[2] != lastIndex2) {
                    lastKey3 = slot[1];
                    lastIndex2 = slot[2];
                    inputLocked = true;
                }
                // While loading, the view jumps straight to the nearest entity. If none was found,
                // slot stays null and the destination is cleared to -1.
                if (World.loading) {
                    World.targetX = -10000;
                    World.targetY = -10000;
                    if (slot != null) {
                        lastKey3 = slot[1];
                        lastIndex2 = slot[2];
                        World.cameraX = lastKey3;
                        World.cameraY = lastIndex2;
                    } else {
                        lastKey3 = -1;
                        lastIndex2 = -1;
                    }
                    World.loading = false;
                    return;
                }
            }
        } else if (mode == 1) {
            int[] pos = {0, 0};
            Animation sprite = sprites[unitIndex];
            pos[0] = sprite.posX >> 8;
            pos[1] = (sprite.posY >> 8) - 20;
            // Tests the sprite's pixel position, raised 20 pixels, against margins near the
            // 320-pixel width and the top and bottom bands.
            if (pos[0] <= 5 || pos[0] >= 315 || pos[1] - 40 <= 5 || pos[1] >= 180) {
                if (arrowsEnabled) {
                    centerCamera(2, false);
                }
            }
            if (World.loading) {
                World.targetX = -10000;
                World.targetY = -10000;
                World.cameraX = lastKey3;
                World.cameraY = lastIndex2;
                World.loading = false;
                inputLocked = false;
                return;
            }
        } else if (mode == 2) {
            // Mode 2 pans so the sprite, raised 20 pixels, ends at view centre (160,112); its
            // position is made absolute by adding the camera.
            int[] pos = {0, 0};
            Animation sprite = sprites[unitIndex];
            pos[0] = (sprite.posX >> 8) + World.cameraX;
            pos[1] = (sprite.posY >> 8) + World.cameraY - 20;
            // && binds tighter than ||, so a new destination is set when both axes differ, or
            // always while loading.
            if (lastKey3 != pos[0] - 160 && lastIndex2 != pos[1] - 112 || World.loading) {
                lastKey3 = pos[0] - 160;
                lastIndex2 = pos[1] - 112;
                inputLocked = true;
            }
            if (World.loading) {
                World.targetX = -10000;
                World.targetY = -10000;
                World.cameraX = lastKey3;
                World.cameraY = lastIndex2;
                World.loading = false;
                inputLocked = false;
                return;
            }
        }
    }

    /**
     * Same as centerOnWithOffset with no vertical offset.
     */
    static final void centerOn(int unitIndex) {
        centerOnWithOffset(unitIndex, 0);
    }

    /**
     * Places the unit at view centre, shifted yOffset pixels downward on screen. Example: yOffset
     * 20 leaves the unit at screen (160,132).
     */
    static final void centerOnWithOffset(int unitIndex, int yOffset) {
        int[] screen = {0, 0};
        Object placeholder = null;
        World.isoToScreen(units[unitIndex].pos[0], units[unitIndex].pos[1], screen);
        World.cameraX = screen[0] - 160;
        World.cameraY = screen[1] - 112 - yOffset;
        // Clearing the World target and ending any pan stops followTarget from dragging the view
        // away again.
        World.targetX = -10000;
        World.targetY = -10000;
        lastKey3 = World.cameraX;
        lastIndex2 = World.cameraY;
        inputLocked = false;
    }

    /**
     * Tile coordinates are shifted by 6 (times 64) into map units; toScreen returns view-relative
     * pixels, so the camera is added back to get absolute pixels.
     */
    static final void centerOnTile(int tileX, int tileY, int yOffset) {
        int[] screen = {0, 0};
        World.tileToScreen(tileX << 6, tileY << 6, screen);
        screen[0] += World.cameraX;
        screen[1] += World.cameraY;
        World.targetX = -10000;
        World.targetY = -10000;
        World.cameraX = screen[0] - 160;
        // The tile ends at screen y 92+yOffset, which is 20 pixels above centre when yOffset is 0.
        World.cameraY = screen[1] - 112 + 20 - yOffset;
        lastKey3 = World.cameraX;
        lastIndex2 = World.cameraY;
        inputLocked = false;
    }

    /**
     * Scrolls the view as little as needed so that a box fits inside the 320x225 view. The box is
     * width wide and centred on the unit, and it reaches height plus 20 pixels above the unit's
     * screen position.
     */
    static final void centerOnEntity(int unitIndex, int width, int height) {
        int left;
        int top;
        height += 20;
        units[unitIndex].updateScreenPos();
        left = units[unitIndex].screenPos[0] - width / 2 + World.cameraX;
        top = units[unitIndex].screenPos[1] - height + World.cameraY;
        // Example: width 40, unit at screen x 310, camX 0 gives left 290 and a right edge of 330,
        // so camX grows by 10.
        if (left + width >= World.cameraX + 320) {
            World.cameraX += left + width - (World.cameraX + 320);
        } else if (left <= World.cameraX) {
            World.cameraX = left;
        }
        if (top + height >= World.cameraY + 225) {
            World.cameraY += top + height - (World.cameraY + 225);
        } else if (top <= World.cameraY) {
            World.cameraY = top;
        }
        World.targetX = -10000;
        World.targetY = -10000;
        lastKey3 = World.cameraX;
        lastIndex2 = World.cameraY;
        inputLocked = false;
        // Setting World.loading makes the next followTarget call snap instead of pan.
        World.loading = true;
    }

    static final void resetCamera() {
        World.targetX = -10000;
        World.targetY = -10000;
        World.cameraX = cameraLeft;
        World.cameraY = bestScore;
        lastKey3 = World.cameraX;
        lastIndex2 = World.cameraY;
        inputLocked = false;
    }

    /**
     * Every type-28 entity moves the camera to the entity offset rows after it, so with several
     * markers the last one wins; i+offset must stay inside World.entityData.
     */
    static final void snapToMarker(int offset) {
        Object placeholder = null;
        Object placeholder2 = null;
        for (int i = 0; i < World.entityCount; i++) {
            short[] entity;
            if ((entity = World.entityData[i])[0] == 28) {
                short[] target;
                World.cameraX = (target = World.entityData[i + offset])[1];
                World.cameraY = target[2];
                lastKey3 = World.cameraX;
                lastIndex2 = World.cameraY;
                World.targetX = -10000;
                World.targetY = -10000;
                inputLocked = false;
            }
        }
    }

    /**
     * With z3, builds sprs[index] from resource entry index, opening name first when z1 and
     * releasing afterwards when z2. Without z3, sprs[index] must already exist. Unless
     * loadingAssets is set, it adds either the single lastSceneIndex frame or frames 0 to
     * frames-1, then builds and finishes the sprite.
     */
    static final void loadAnimSet(int index, int count, Sprite[] sprs, String name, int frames, boolean z1, boolean z2, boolean z3) throws Exception {
        byte[] data;
        if (z3) {
            if (z1) {
                GloftDEHO.openResource(name);
            }
            data = GloftDEHO.readResource(index);
            sprs[index] = new Sprite();
            sprs[index].loadFromBytes(data, 0, frames);
            sprs[index].paletteCount = (byte)frames;
        }
        if (!loadingAssets) {
            if (lastSceneIndex != -1) {
                sprs[index].addFrame(lastSceneIndex, 0, -1, -1, lastSceneIndex);
            } else {
                for (int i = 0; i < frames; i++) {
                    sprs[index].addFrame(i, 0, -1, -1, i);
                }
            }
            sprs[index].build();
            sprs[index].freeRawData();
        }
        if (z2 && z3) {
            GloftDEHO.closePack();
        }
        lastSceneIndex = -1;
    }

    /**
     * Same flag handling as loadAnimSet but for one frame, which lands in slot 0, and without
     * build or finish.
     */
    static final void loadAnimSetSingle(int index, int frame, Sprite[] sprs, String name, boolean z1, boolean z2, boolean z3) throws Exception {
        byte[] data;
        if (z3) {
            if (z1) {
                GloftDEHO.openResource(name);
            }
            data = GloftDEHO.readResource(index);
            sprs[index] = new Sprite();
            sprs[index].loadFromBytes(data, 0, 1);
        }
        sprs[index].addFrame(frame, 0, -1, -1, 0);
        if (z2 && z3) {
            GloftDEHO.closePack();
        }
    }

    static final void playAnim(int index, int frame, Sprite[] sprs) throws Exception {
        sprs[index].selectFrame(frame);
    }

    /**
     * Nulls each of the first count entries of cache[frame], then drops the row itself; a null
     * array or sprite is ignored.
     */
    static final void clearAnimFrames(int index, int frame, Sprite[] sprs) {
        if (sprs == null) return;
        if (sprs[index] == null) return;
        for (int i = 0; i < sprs[index].frameCount; i++) {
            if (sprs[index].images != null && sprs[index].images[frame] != null) {
                sprs[index].images[frame][i] = null;
            }
        }
        if (sprs[index].images != null) {
            sprs[index].images[frame] = null;
        }
    }

    /**
     * The animation is stored at anims[frame] and wraps sprs[index]; it gets flag 32 and starts
     * with frame -1.
     */
    static final void createSprite(int index, int frame, Sprite[] sprs, Animation[] anims) {
        anims[frame] = new Animation(sprs[index], 0, 0, null);
        Animation anim = anims[frame];
        Animation anim2 = anim;
        anim.zoom |= 32;
        anim2.sequence = -1;
    }

    /**
     * x and y are pixels, stored as 8.8 fixed point; an index beyond anims is skipped. The
     * condition reduces to z1 or not done, so z1 keeps a finished animation advancing.
     */
    static final void drawSprite(Graphics g, int index, int frame, int x, int y, Animation[] anims, boolean z1) {
    if (index < anims.length) {
        anims[index].setAnim(frame);
        anims[index].posX = x << 8;
        anims[index].posY = y << 8;
        anims[index].draw(g);
        if (z1 || !anims[index].isFinished()) {
            anims[index].advance();
        }
    }
    }

    /**
     * Reads from whichever resource is already open. z1 adds a default frame, and z1 with z2 also
     * builds it.
     */
    static final void loadAnim(int index, Sprite[] sprs, int slot, boolean z1, boolean z2, int frames) throws Exception {
        byte[] data = GloftDEHO.readResource(index);
        sprs[slot] = new Sprite();
        sprs[slot].loadFromBytes(data, 0, frames);
        if (z1) {
            sprs[slot].addFrame(0, 0, -1, -1, 0);
        }
        if (z1 && z2) {
            sprs[slot].build();
        }
    }

    static final void loadAnimCompressed(int index, Sprite[] sprs, int slot, boolean z1, boolean z2) throws Exception {
        byte[] data = GloftDEHO.readResource(index);
        sprs[slot] = new Sprite();
        sprs[slot].loadLegacy(data, 0);
    if (sprs[slot].compact) {
        int length = sprs[slot].moduleData.length;
        // One mask byte per frame, filled from the compressed records below.
        sprs[slot].mask = new byte[sprs[slot].frameCount];
        // Records of five bytes; set a bit per frame unless flag 0x10 is set.
        for (int i = 0; i < length; i += 5) {
            if ((sprs[slot].moduleData[i + 4] & 16) != 0) {
                continue;
            }
            int frameIndex = sprs[slot].moduleData[i] & 255;
            byte bit = sprs[slot].moduleData[i + 3];
            // Example: a record with byte 0 equal to 3, byte 3 equal to 2 and flag 0x10 clear sets
            // mask[3] |= 4.
            sprs[slot].mask[frameIndex] = (byte)(sprs[slot].mask[frameIndex] | 1 << bit);
        }
        if (z1) {
            sprs[slot].addDefaultFrame(0, 0, -1, -1);
        }
        if (z1 && z2) {
            sprs[slot].build();
        }
        return;
    }
    // Sprites that are not compressed get the same optional default frame and build, without a
    // mask.
    if (z1) {
        sprs[slot].addDefaultFrame(0, 0, -1, -1);
    }
    if (z1 && z2) {
        sprs[slot].build();
    }
    }

    /**
     * Always opens name; z1 releases it before decoding. Resource "/6" fills images, any other
     * fills images2, both at index.
     */
    static final void loadImage(String name, int index, boolean z1) throws Exception {
    GloftDEHO.openResource(name);
    byte[] data = GloftDEHO.readResource(index);
    if (z1) {
        GloftDEHO.closePack();
    }
    if (name.compareTo("/6") == 0) {
        images[index] = Image.createImage(data, 0, data.length);
        return;
    }
    images2[index] = Image.createImage(data, 0, data.length);
    }

    /**
     * Opens and releases resource "/15" itself, then adds and builds one frame for each of the
     * count glyphs.
     */
    static final void loadFontData(int index, int count) throws Exception {
        GloftDEHO.openResource("/15");
        byte[] data = GloftDEHO.readResource(index);
        fonts[index] = new Sprite();
        fonts[index].loadFromBytes(data, 0, count);
        GloftDEHO.closePack();
        for (int i = 0; i < count; i++) {
            fonts[index].addFrame(i, 0, -1, -1, i);
        }
        fonts[index].build();
        fonts[index].freeRawData();
    }

    /**
     * Maps 'A' to 'Z' to 1 to 26, '0' to '9' to 27 to 36, and each charMap byte to 37 plus its
     * position; all other bytes stay 0. Example: 'C' gives 3 and '5' gives 32.
     */
    static final void initFont(int index, Sprite sprite) {
        sprite.charTable = new byte[256];
        for (int c = 65; c <= 90; c++) {
            sprite.charTable[c] = (byte)(c - 65 + 1);
        }
        for (int c = 48; c <= 57; c++) {
            sprite.charTable[c] = (byte)(c - 48 + 26 + 1);
        }
        for (int i = 0; i < charMap.length; i++) {
            sprite.charTable[charMap[i] & 255] = (byte)(37 + i);
        }
    }

    /**
     * Grows a substring one character at a time until its measured width reaches maxWidth, backs
     * up to the last space, emits that line with "\n" and restarts after the space. Example: if
     * "AB C" reaches the width, the line "AB" is emitted and "CD" is the last line. text must have
     * at least one character.
     */
    static final String wrapText(int index, String text, int maxWidth, boolean z1) {
        int start = 0;
        int end = 1;
        String result = "";
        cachedSlotCount = 1;
        do {
            Sprite.bold = z1;
            fonts[index].measure(text.substring(start, end));
            // Underline applies only to this one measurement.
            Sprite.bold = false;
            if (Sprite.textWidth >= maxWidth) {
                if (text.charAt(end) == ' ') {
                    end--;
                }
                for ( ; end >= 0 && text.charAt(end) != ' '; --end);
                if (z1) {
                    Sprite.bold = z1;
                }
                fonts[index].measure(text.substring(start, end));
                result = String.valueOf(result) + text.substring(start, end) + "\n";
                cachedSlotCount++;
                end = (start = end + 1) + 1;
                // Later lines use Sprite.keepSpace in place of the caller's z1.
                z1 = Sprite.textEndsInside;
                continue;
            }
            ++end;
        } while (end < text.length());
        String last = String.valueOf(result) + text.substring(start, end);
        // Example: three lines with lineHeight 12 give textHeight 36.
        textHeight = cachedSlotCount * Sprite.textHeight;
        return last;
    }

    /**
     * Runs the same wrapping loop as wrapText but builds no string; it returns line count times
     * Sprite.textHeight and also updates cachedSlotCount.
     */
    static final int measureWrappedLines(int index, String text, int maxWidth, boolean z1) {
        int start = 0;
        int end = 1;
        cachedSlotCount = 1;
        do {
            Sprite.bold = z1;
            fonts[index].measure(text.substring(start, end));
            if (Sprite.textWidth >= maxWidth) {
                if (text.charAt(end) == ' ') {
                    end--;
                }
                for ( ; end >= 0 && text.charAt(end) != ' '; --end);
                if (z1) {
                    Sprite.bold = z1;
                }
                fonts[index].measure(text.substring(start, end));
                cachedSlotCount++;
                end = (start = end + 1) + 1;
                z1 = Sprite.textEndsInside;
                continue;
            }
            ++end;
        } while (end < text.length());
        return cachedSlotCount * Sprite.textHeight;
    }

    static final int getSpriteFrame(Animation anim) {
        // pieceData holds five-byte records; the unsigned first byte of the selected record is
        // returned. Example: sequenceStart[sequence]=4 and frame 1 read byte 25.
        int index = (anim.owner.sequenceStart[anim.sequence] + anim.frame) * 5;
        return anim.owner.pieceData[index] & 255;
    }

    static final void initLevel(int level) throws Exception {
        // slotCount, cursorX and bonusValue must be set before this call, because they size both
        // arrays.
        units = new Walker[1 + slotCount + cursorX + bonusValue];
        if (sprites2 != null) {
            sprites2 = null;
        }
        sprites2 = new Sprite[1 + slotCount + cursorX + bonusValue];
        // The map tables and sheets, as load step 5 reads them: the level's were freed after it.
        World.build();
        World.resetView();
        currentLevel = level;
        new World(currentLevel, false, false);
    }

    static final void drawDebugInfo() {
    // Paints a band across the middle of the 320x225 screen showing elapsed seconds and free heap
    // bytes.
    graphics.setClip(0, 0, 320, 225);
    graphics.setColor(255);
    graphics.fillRect(0, 82, 320, 60);
    graphics.setColor(16777215);
    graphics.drawString(new StringBuffer().append("elapsed        ").append(String.valueOf((int)(clockMillis - startTime2) / 1000)).toString(), 10, 97, 20);
    graphics.drawString(new StringBuffer().append("freemem        ").append(String.valueOf(Runtime.getRuntime().freeMemory())).toString(), 10, 117, 20);
    }

    // Reads a decimal number of up to three digits, skipping leading non-digits.
    static final int readNumber() throws Exception {
        Object placeholder = null;
        byte[] digits = new byte[3];
        int count = 0;
        int digit;
        // Skips characters below '0' and ends on the first digit.
        for (digit = -1; digit < 0; digit = GloftDEHO.readByte() - 48) {
        }
        // Reading stops after three digits or at a character below '0', and that character is
        // consumed too. Example: "7,12" yields 7, then 12 on the next call.
        for ( ; digit >= 0 && count <= 2; count++, digit = GloftDEHO.readByte() - 48) {
            digits[count] = (byte)digit;
        }
        if (count == 1) return digits[0];
        if (count == 2) return digits[0] * 10 + digits[1];
        if (count == 3) return digits[0] * 100 + digits[1] * 10 + digits[2];
        return 0;
    }

    /**
     * Parses the same way as readNumber but reads pixelData from readPos and leaves readPos just
     * past the character that ended the number.
     */
    static final int readStreamNumber() throws Exception {
    Object placeholder = null;
    byte[] digits = new byte[3];
    int count = 0;
    int digit = -1;
    while (digit < 0) {
        digit = pixelData[readPos++] - 48;
    }
    while (digit >= 0 && count <= 2) {
        digits[count++] = (byte)digit;
        digit = pixelData[readPos++] - 48;
    }
    if (count == 1) return digits[0];
    if (count == 2) return digits[0] * 10 + digits[1];
    if (count == 3) return digits[0] * 100 + digits[1] * 10 + digits[2];
    return 0;
    }

    /**
     * Resource "/32" holds a count followed by count*3 numbers. They are stored as signed bytes,
     * so readers need & 255 for values above 127.
     */
    static final void loadTable() throws Exception {
        GloftDEHO.openResource("/32");
        GloftDEHO.seekResource(0);
        int count = readNumber();
        if (tableData != null) {
            tableData = null;
        }
        tableData = new byte[count * 3];
        for (int i = 0; i < count * 3; i++) {
            tableData[i] = (byte)readNumber();
        }
        GloftDEHO.closePack();
    }

    // Draws an arrow at the screen edge pointing to an off-screen target; false if the target is visible.
    static final boolean updateOffscreenArrow() {
        int[] screen = {0, 0};
        Animation anim;
        // Pixel position of the current player's first sprite.
        int unitX = (anim = sprites[units[currentPlayer].ids[0]]).posX >> 8;
        int unitY = anim.posY >> 8;
        int found = 0;
        for (int i = 0; i < cursorWidths.length; i++) {
            // The first type-5 entry gives the objective tile, lowered 8 pixels. With no such
            // entry, screen stays (0,0), which counts as visible, so no arrow is drawn.
            if ((cursorWidths[i] & 15) == 5) {
                World.tileToScreen((cursorWidths[i] >> 10 & 63) << 6, (cursorWidths[i] >> 4 & 63) << 6, screen);
                screen[1] += 8;
                break;
            }
        }
        if (screen[0] >= 0 && screen[0] <= 320 && screen[1] >= 0 && screen[1] <= 225) {
            return false;
        }
        int dist; int size;
        // Distance bands choose the size passed to drawArrow: under 166 pixels gives 0, under 333
        // gives 1, anything else gives 2.
        if ((dist = GloftDEHO.sqrt((long)((screen[0] - unitX) * (screen[0] - unitX) + (screen[1] - unitY) * (screen[1] - unitY)))) < 166) {
            size = 0;
        } else if (dist < 333) {
            size = 1;
        } else {
            size = 2;
        }
        // fadeLevel rises by 4 until it reaches 50, then falls by 2 until it reaches 0.
        if (!pulseUp) {
            fadeLevel += 4;
            if (fadeLevel >= 50) {
                pulseUp = true;
            }
        } else {
            fadeLevel -= 2;
            if (fadeLevel <= 0) {
                pulseUp = false;
            }
        }
        // Screen y grows downward, so 1 is up-right, 2 up-left, 3 down-left and 4 down-right. A
        // target exactly level with the unit on either axis leaves 0 and the arrow at (0,20).
        int quadrant = 0;
        if (screen[0] > unitX && screen[1] < unitY) {
            quadrant = 1;
        } else if (screen[0] < unitX && screen[1] < unitY) {
            quadrant = 2;
        } else if (screen[0] < unitX && screen[1] > unitY) {
            quadrant = 3;
        } else if (screen[0] > unitX && screen[1] > unitY) {
            quadrant = 4;
        }
        int arrowX = 0;
        int arrowY = 0;
        int dir = 0;
        int dummy1 = 0;
        int dummy2 = 0;
        switch (quadrant) {
            case 1: {
                // Similar triangles in 1/1024 steps: edgeY is where the line to the target crosses
                // x=320 and edgeX where it crosses y=0. Example: unit (160,100) and target
                // (480,-60) give edgeY 20, so the arrow sits at (317,20) pointing right.
                int edgeY = unitY - 1024 * Math.abs(320 - unitX) / Math.abs(screen[0] - unitX) * Math.abs(screen[1] - unitY) / 1024;
                int edgeX = unitX + 1024 * Math.abs(unitY) / Math.abs(screen[1] - unitY) * Math.abs(screen[0] - unitX) / 1024;
                if (edgeY >= 0) { arrowX = 317; arrowY = edgeY; dummy2 = 0; break; }
                arrowX = edgeX; arrowY = 3; dummy2 = 1; break;
            }
            case 2: {
                // Mirrors case 1 using the left edge x=0, which places the arrow at x=3 pointing
                // left (dir 2).
                int edgeY = unitY - 1024 * Math.abs(unitX) / Math.abs(screen[0] - unitX) * Math.abs(screen[1] - unitY) / 1024;
                int edgeX = unitX - 1024 * Math.abs(unitY) / Math.abs(screen[1] - unitY) * Math.abs(screen[0] - unitX) / 1024;
                if (edgeY >= 0) { arrowX = 3; arrowY = edgeY; dummy2 = 2; break; }
                arrowX = edgeX; arrowY = 3; dummy2 = 1; break;
            }
            case 3: {
                // Crossings use the left edge and the bottom edge y=225; the bottom arrow sits at
                // y=182 pointing down (dir 3).
                int edgeY = unitY + 1024 * Math.abs(unitX) / Math.abs(screen[0] - unitX) * Math.abs(screen[1] - unitY) / 1024;
                int edgeX = unitX - 1024 * Math.abs(225 - unitY) / Math.abs(screen[1] - unitY) * Math.abs(screen[0] - unitX) / 1024;
                if (edgeY <= 225) { arrowX = 3; arrowY = edgeY; dummy2 = 2; break; }
                arrowX = edgeX; arrowY = 182; dummy2 = 3; break;
            }
            case 4: {
                int edgeY = unitY + 1024 * Math.abs(320 - unitX) / Math.abs(screen[0] - unitX) * Math.abs(screen[1] - unitY) / 1024;
                int edgeX = unitX + 1024 * Math.abs(225 - unitY) / Math.abs(screen[1] - unitY) * Math.abs(screen[0] - unitX) / 1024;
                if (edgeY <= 225) { arrowX = 317; arrowY = edgeY; dummy2 = 0; break; }
                arrowX = edgeX; arrowY = 182; dummy2 = 3; break;
            }
        }
        // Shifts the arrow below the top 20-pixel band, matching the area drawArrow clips to.
        arrowY += 20;
        drawArrow(arrowX, arrowY, dummy2, size);
        return true;
    }

    /**
     * dir 0 points right, 1 up, 2 left and 3 down, with the tip at (x,y). Each arrow is a 13-pixel
     * outer triangle, a 9-pixel inner triangle set 2 pixels in, two lines along the base, and
     * uiSprites entry 5 frame 74 just past the base. Drawing is clipped to y 20 to 205, and the
     * full-screen clip is restored afterwards.
     */
    static final void drawArrow(int x, int y, int dir, int size) {
        int unused = 0;
        graphics.setClip(0, 20, 320, 185);
        switch (dir) {
            case 0:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x - 13, y + 13, x - 13, y - 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x - 2, y, x - 2 - 9, y + 9, x - 2 - 9, y - 9);
                graphics.setColor(5117222);
                graphics.drawLine(x - 13 - 1, y - 13, x - 13 - 1, y + 13);
                graphics.drawLine(x - 13 - 2, y - 12, x - 13 - 2, y + 12);
                drawSprite(graphics, 5, 74, x - 13 - 3, y, uiSprites, true);
                break;
            case 1:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x - 13, y + 13, x + 13, y + 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x, y + 2, x - 9, y + 2 + 9, x + 9, y + 2 + 9);
                graphics.setColor(5117222);
                graphics.drawLine(x - 13, y + 13 + 1, x + 13, y + 13 + 1);
                graphics.drawLine(x - 12, y + 13 + 2, x + 12, y + 13 + 2);
                drawSprite(graphics, 5, 74, x, y + 13 + 3, uiSprites, true);
                break;
            case 2:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x + 13, y + 13, x + 13, y - 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x + 2, y, x + 2 + 9, y + 9, x + 2 + 9, y - 9);
                graphics.setColor(5117222);
                graphics.drawLine(x + 13 + 1, y - 13, x + 13 + 1, y + 13);
                graphics.drawLine(x + 13 + 2, y - 12, x + 13 + 2, y + 12);
                drawSprite(graphics, 5, 74, x + 13 + 3, y, uiSprites, true);
                break;
            case 3:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x - 13, y - 13, x + 13, y - 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x, y - 2, x - 9, y - 2 - 9, x + 9, y - 2 - 9);
                graphics.setColor(5117222);
                graphics.drawLine(x - 13, y - 13 - 1, x + 13, y - 13 - 1);
                graphics.drawLine(x - 12, y - 13 - 2, x + 12, y - 13 - 2);
                drawSprite(graphics, 5, 74, x, y - 13 - 3, uiSprites, true);
                break;
        }
        graphics.setClip(0, 0, 320, 225);
    }

    static final void setPending(int state) {
        // Records the dialog type, marks it pending and not yet shown.
        dialogType2 = state;
        dialogPending = true;
        dialogShown = false;
    }

    static final void startSlide(boolean fromLeft, int holdTime) {
        // The slide starts at x 0 from the left or at x 320 from the right, timed from clockMillis
        // cut to an int.
        slideX = fromLeft ? 0 : 320;
        slideStartTime = (int)clockMillis;
        holdTicks = holdTime;
    }
/*
 * Static helpers behind a Canvas game screen: timed wipe transitions with a wavy edge, a
 * single-actor animation player (startAnim, then tickAnim every frame until the loop count is met
 * or stopAnim restores the start animation), turn updates driven by tile flag nibbles, a fill
 * counter that spawns objects, loaders for level scripts and resource tables, end-of-level
 * ratings, and HUD score drawing. Everything shares static state: clockMillis, truncated to int,
 * is the time base for every timer; graphics must be set before any draw helper runs; uiSprites is
 * rebuilt by initLevel and indexed by sheet number in the draw calls.
 */


	static final boolean updateSlideIn()
			throws Exception {
		// Width grows linearly from 0 to 320 over 500 ms after lastActionTime; at 250 ms it is
		// 320*250/500 = 160.
		slideX = 320 * ((int) clockMillis - lastActionTime) / 500;
		fillRect(0, 20, slideX, 185, 0);
		pendingKey = 0;
		// Every second row gets a 2-pixel strip past the filled edge; its width follows
		// GloftDEHO.sin of a phase that advances 12 per row and wraps at 255, so the edge ripples.
		// pendingKey is only used here as that phase counter.
		for (int y = 20; y < 187; y += 2) {
			fillRect(slideX, y, 6 + GloftDEHO.fromFixed(GloftDEHO.sin(pendingKey) * 6), 2, 0);
			pendingKey = (pendingKey + 12) % 255;
		}
		if (slideX >= 320)
			return true;
		else
			return false;
	}

	static final boolean updateSlideOut()
			throws Exception {
		// Shrinks by 326 pixels per 500 ms, so it passes zero; with integer division slideX + 12
		// first reaches 0 or less at 510 ms (326*510/500 = 332, and 320 - 332 = -12).
		slideX = 320 - 326 * ((int) clockMillis - lastActionTime) / 500;
		fillRect(320 - slideX, 20, slideX, 185, 0);
		pendingKey = 0;
		for (int y = 20; y < 187; y += 2) {
			// The strip sits left of the edge, so it still shows while slideX is slightly
			// negative.
			fillRect(320 - slideX - 6 - GloftDEHO.fromFixed(GloftDEHO.sin(pendingKey) * 6), y, 6 + GloftDEHO.fromFixed(GloftDEHO.sin(pendingKey) * 6), 2, 0);
			pendingKey = (pendingKey + 12) % 255;
		}
		if (slideX + 12 <= 0)
			return true;
		else
			return false;
	}

	static final void setActorAnim(int actor, int endFrame, int loops)
			throws Exception {
	  	if (endFrame!=2){
		    startAnim(actor, endFrame, loops, -1);
	  	}else{
		    startAnim( actor,  endFrame,  loops, -1);
	  	}
	  	
	}

	static final void startAnim(int actor, int endFrame, int loops, int sound)
			throws Exception {
		// A sound of -1 means no effect is played.
		if (sound != -1)
			startSound(sound, 0, 1);
		animCounter = 0;
		animLoops = loops;
		animActor = actor;
		animPlaying = true;
		animEndFrame = endFrame;
		// Remembers the actor's current animation so tickAnim and stopAnim can put it back
		// afterwards.
		animStartFrame = sprites[units[animActor].ids[0]].sequence;
	}

	/**
	 * Restores the remembered animation at once and ends the player, whatever the loop count
	 * reached.
	 */
	static final void stopAnim(int actor) {
		Animation anim = sprites[units[actor].ids[0]];
		anim.setAnim(animStartFrame);
		animPlaying = false;
	}

	static final void tickAnim(int actor) {
		if (animPlaying) {
			Animation anim = sprites[units[actor].ids[0]];
			if (anim.sequence != animEndFrame)
				anim.setAnim(animEndFrame);
			int[] unusedRect = { 0, 0, 0, 0 };
			int[] rect = anim.getFrameBuffer();
			// Each rect value is divided by 256 (right shift by 8) before being tested against the
			// 320x185 area that starts at y = 20.
			rect[0] = rect[0] >> 8;
			rect[1] = rect[1] >> 8;
			rect[2] = rect[2] >> 8;
			rect[3] = rect[3] >> 8;
			// a loop counts when the animation ends or leaves the play area
			if ((anim.isFinished())
					|| !World.rectsOverlapStrict(rect[0], rect[1], rect[2],
							rect[3], 0, 20, 320, 185)) {
				// Rises once per tick while the condition holds, not once per distinct pass.
				animCounter++;
			}
			// The test is an exact match after the increment, so animLoops of 0 or less never
			// matches and the animation runs until stopAnim.
			if (animCounter == animLoops) {
				anim.setAnim(animStartFrame);
				animPlaying = false;
			}
		}
	}

	static final void updateTurn() {
	  	Animation activeAnim = sprites[units[activeActor].ids[0]];
	  	
	  	if (activeAnim == null)
	  		return;
	  	if (!actionDone) {
	  		// With the values setScale leaves, cooldownTime*2 equals lastKey when lastKey is even,
	  		// so this reduces to elapsed <= 3; for an odd lastKey the difference is -1 and the
	  		// test becomes elapsed <= 2.
	  		if ((dialogOpen3)
	  		&& (elapsed - (cooldownTime * 2 - lastKey) <= 3)) {
	  			actionDone = true;
	  			// actors index the slots from 1, actorFlags from 0, so the active actor's flag
	  			// sits at activeActor - 1.
	  			actorFlags[activeActor-1] = true;
	  			// Directions 0 and 4 pick animation 9, 2 and 6 pick 11; the odd directions leave
	  			// the animation unchanged.
	  			switch (units[activeActor].facing) {
	  			case 0:
	  			case 4:
	  				activeAnim.setAnim(9);
	  				break;
	  			case 2:
	  			case 6:
	  				activeAnim.setAnim(11);
	  				break;
	  			case 1:
	  			case 3:
	  			case 5:
	  			default:
	  			}
	  		}
	  	}
	  	// Position divided by 64 gives the tile column and row, flattened row-major by
	  	// World.mapWidth.
	  	int tileX = units[activeActor].pos[0] >> 6;
	  	int tileY = units[activeActor].pos[1] >> 6;
	  	int tile = tileX + tileY * World.mapWidth;
	  	// A tile with exactly two non-zero flag nibbles sets blockerFound; this method never
	  	// clears it.
	  	if (countNonZeroNibbles(tile) == 2)blockerFound = true;
	  	for (int slot = 0; slot < slotCount; slot++) {
	  		Animation anim = sprites[units[slot + 1].ids[0]];
	  		if (anim == null)
	  			continue;
	  		if ((actorFlags[slot]) && (blockerFound)) {
	  			int slotTileX = units[slot+1].pos[0] >> 6;
	  			int slotTileY = units[slot+1].pos[1] >> 6;
	  			int slotTile = slotTileX + slotTileY * World.mapWidth;
	  			// A flagged slot standing on a tile with exactly one non-zero nibble is released,
	  			// and its animation is chosen from the active actor's direction, not its own.
	  			if (countNonZeroNibbles(slotTile) == 1) {
	  				actorFlags[slot] = false;
	  				switch (units[activeActor].facing) {
	  				case 0:
	  				case 4:
	  					anim.setAnim(10);
	  					break;
	  				case 2:
	  				case 6:
	  					anim.setAnim(12);
	  					break;
	  				case 1:
	  				case 3:
	  				case 5:
	  				default:
	  				}
	  			}
	  			
	  		} else if (((anim.sequence == 10) || (anim.sequence == 12)) && (anim.isFinished()))
	  			anim.setAnim(0);
	  	}
	}

	// counts the non-zero 4-bit fields of the tile's flags
	static final int countNonZeroNibbles(int tile) {
		int count = 0;
		for (int nibble = 0; nibble < 4; nibble++) {
			// Only the low 16 bits are read; for flags 0x0102 the nibbles are 2, 0, 1, 0, giving
			// 2.
			int value = World.layerFlags[tile] >> nibble * 4 & 0xF;
			if (value != 0)count++; }
		return count;
	}

	static final void initStack() {
		// prevEnergy counts pushes from -1 and lastIndex is checkpointA - 1; with checkpointA = 3
		// goalReached stays true until prevEnergy passes 2.
		prevEnergy = -1;
		stackBits = 0;
		lastIndex = checkpointA  - 1;
		goalReached = true;
	}

	static final void pushBit(boolean keepIndex) {
		// slotsFilled rises on every call, even when keepIndex leaves prevEnergy alone.
		units[currentPlayer].slotsFilled++;
		if (!keepIndex) {
			// Records the current index in stackBits before advancing it.
			stackBits |= 1 << prevEnergy;
			prevEnergy++;
		}
		if (prevEnergy <= lastIndex) {
			goalReached = true;
		} else {
			goalReached = false;
	  	}
	}

	static final void popBit(int actor, boolean keepIndex) {
		// slotsFilled never drops below 0.
		if (units[actor].slotsFilled > 0)units[actor].slotsFilled--;
		if (!keepIndex)prevEnergy--;
		if (prevEnergy <= lastIndex) {
			goalReached = true;
		} else {
			goalReached = false;		
		}
		// Whenever the index is at or below lastIndex after the pop, one object is added at the
		// next spawn point; spawnIndex cycles through World.spawnPoints round-robin, even when
		// keepIndex is true.
		if (goalReached) {
			byte spawnX = World.spawnPoints[World.spawnIndex][0];
			byte spawnY = World.spawnPoints[World.spawnIndex][1];
			World.spawnIndex = (World.spawnIndex + 1) % World.spawnPoints.length;
			World.moveTo(0, 1, false, spawnX, spawnY);
		}
	}

	static final void triggerEvent(int type, int value) {
		for (int index = 0; index < cursorWidths.length; index++) {
			// Each cursorWidths entry packs a type in bits 0-3, a 6-bit value in bits 4-9 and
			// another in bits 10-15; the masks also strip sign extension from the short. Only the
			// first entry of the given type is used, and no match does nothing.
			if ((cursorWidths[index] & 0x000F) == type) {
				fillRectAt(cursorWidths[index] >> 10 & 0x0000003F,
						cursorWidths[index]  >> 4 & 0x0000003F, value);
				return;
			}
		}
	}

	static final void readStartPos(byte[] target) {

		for (int index = 0; index < cursorWidths.length; index++) {
			if ((cursorWidths[index] & 0x000F) == 5) {
				// Uses the first type-5 entry; the entry 5173 = (5 << 10) | (3 << 4) | 5 gives
				// target {5, 3}. With no such entry target is left as it was.
				target[0] = (byte) (cursorWidths[index] >> 10 & 0x3F);
				target[1] = (byte) (cursorWidths[index] >> 4 & 0x3F);
				return;
			}
		}
	}

	
	static final void beginTimer(int duration) {
	  	// While shaking is set, later calls keep the first start time and duration.
	  	if (!shaking) {
	  		shakeStart = (int) clockMillis;
	  		shakeDuration = duration;
	  		shaking = true;
	  	}
	}

	// Marks event as seen (World.setEvent); the quick games' intros 0 to 2 show once, as the
	// face reels' intro does with eventFlags[3].
	static final void pauseAction(int event) {
		pausedByUser = true;
		World.setEvent(event, true);
	}

	static final void clearPaused() {
		pausedByUser = false;
	}

	// 254 followed by the level id starts a level; it is followed by five
	// tables, each given as its size, its values and the end mark 253
	static final void loadLevel(int level)
			throws Exception {
		int sizeReadA;
		int posA;
		int valueE;
		int sizeReadE;
		int posE;
		int valueB;
		int sizeReadB;
		int posB;
		// The outer loop scans byte by byte until 255; a 254 whose next byte is another level id
		// consumes that id and keeps scanning. For the bytes 254, 2, 7, 3, a, b, c, 253 with level
		// 2, activeIndex becomes 7 and dataA becomes {a, b, c}.
		GloftDEHO.openResource("/1");
		GloftDEHO.seekResource(3 + level);
		int value = 0;
		while (value != 255)
			if ((value = GloftDEHO.readByte()) == 254 && 
				(value = GloftDEHO.readByte()) == level) {
				activeIndex = GloftDEHO.readByte();
				sizeReadA = 0;
				posA = 0;
				while (value != 253) {
					value = GloftDEHO.readByte();
					// The first byte of each table is its size and allocates the array; later
					// bytes are stored until 253. A table holding fewer values than its size keeps
					// zeros at the end; more values than the size throws
					// ArrayIndexOutOfBoundsException to the caller.
					if (sizeReadA != 0) {
						if (value != 253) {
							dataA[posA] = (byte) value;
							posA++;
						}
					} else {
						if (dataA != null)
							dataA =  null;
						dataA = new byte[value];
						sizeReadA = 1;
					}
				}
				valueE = 0;
				sizeReadE = 0;
				posE = 0;
				while (valueE != 253) {
					valueE = GloftDEHO.readByte();
					if (sizeReadE != 0) {
						if (valueE != 253) {
							dataE[posE] =  (byte) valueE;
							posE++; }
					} else {
						if (dataE != null)
							dataE = null;
						dataE = new byte[valueE];
						sizeReadE = 1;
					}
				}
				valueB = 0;
				sizeReadB = 0;
				posB = 0;
				while (valueB != 253) {
					valueB = GloftDEHO.readByte();
					if (sizeReadB != 0) {
						if (valueB != 253) {
							dataB[posB] = (byte) valueB;	
							posB++;	
						}
					} else {
						if (dataB != null) 
							dataB = null;
						dataB = new byte[valueB];
						sizeReadB = 1;
					}
				}
				int valueC = 0;
				int sizeReadC = 0;
				int posC = 0;
				while (valueC != 253) {
					valueC = GloftDEHO.readByte();
					if (sizeReadC != 0) {
						if (valueC != 253) {
							dataC[posC] = (byte) valueC;	
							posC++;	
						}
					} else {
						if (dataC != null)
							dataC = null;
						dataC = new byte[valueC];
						sizeReadC = 1;
					}
				}
				// In this last table a 255 byte closes the pack and returns at once; otherwise the
				// outer scan continues after the table until 255.
				value = 0;
				int sizeReadD = 0;
				int posD = 0;
				while (value != 253) {
					value = GloftDEHO.readByte();
					if (sizeReadD != 0) {
						if (value != 255 && value != 253) {
							dataD[posD] = (byte) value;	
							posD++;	
						} else if (value == 255) {
							GloftDEHO.closePack();
							return;
						}
					} else {
						if (dataD != null)
							dataD = null;
						dataD = new byte[value];
						sizeReadD = 1;
					}
				}
			}

		GloftDEHO.closePack();
	}

	static final boolean notContains(byte[] values,
			int value) {
		for (int index = 0; index < values.length; index++) {
			if (value == values[index])return false; }
		return true;
	}

	static final void setScale(int scale) {
		if (scale > 0) {
			// A positive scale sets lastKey directly; otherwise the actor state is set and the
			// base width is used.
			lastKey = 2 * scale;
		} else {
	   		updateAi(false, actorDone[currentPlayer - 1], true);
	   		lastKey = 2 * baseWidth;
	  	}
	  // animFrame3 keeps the unscaled half; only lastKey and cooldownTime take the multiplier.
	  // With scale 5 and scaleFactor 2: lastKey 10, animFrame3 5, lastKey 20, cooldownTime 10.
	  animFrame3 = lastKey / 2;
	  lastKey *= scaleFactor;
	  cooldownTime = lastKey / 2;
	  // Resetting scaleFactor makes a multiplier apply to one call only.
	  scaleFactor = 1;
	}

	static final void rollDifficulty() {
		int[] normalLimits = { 50, 60, 70, 85, 100 };
		int[] bonusLimits = { 50, 65, 80, 100, 100 };

		// From difficulty2 = 92 on, the first band is removed and the second halved: normal
		// becomes {0, 30, 70, 85, 100}, bonus {0, 32, 80, 100, 100}.
		if (difficulty2 >= 92) {
			bonusLimits[0] = 0;
			normalLimits[0] = 0;
			normalLimits[1] /= 2;
			bonusLimits[1] /= 2;
	  	}
	  	
	  	boolean bonusLevel = false;
	  	for (int index = 0; index < World.bonusLevels.length; index++) {
	  		if (World.stage == World.bonusLevels[index])
	  			bonusLevel = true;
	  	}
	  	int roll = GloftDEHO.random(0, 101);
	  	int choice = -1;
	  	// The first cumulative limit at or above the roll wins; a normal roll of 65 skips 50 and
	  	// 60 and picks index 2.
	  	for (int index = 0; index < normalLimits.length; index++) {
	  		if (roll <= (bonusLevel ? bonusLimits[index] : normalLimits[index])) {
	  			choice = index;
	  			if (index == 0)
	  				difficulty2++;
	  			break;
	  		}
	  	}
	  	// A roll above every limit leaves choice at -1 and falls back to 0 without raising
	  	// difficulty2. The bonus table already ends at index 3 with 100, so choice 4 only comes
	  	// from the normal table.
	  	if ((choice < 0) || (choice > 4))
	  		choice = 0;
	  	choiceA = choice;
	  	resultCode = 51;
	  	if (choiceA == 4) {
	  		choiceA = -1;
	  		resultCode = 24;
	  	}
	}

	static final void startSound(int effect,
			int param1, int param2) throws Exception {
		if (soundEnabled) {
			GloftDEHO.playSound(effect, param1, param2);
	  	}
	}

	/**
	 * Sets the delay GloftDEHO keeps for a track slot. initMidi gives every slot 20; with 0,
	 * GloftDEHO.playSound returns at once and the slot's track is not played.
	 */
	static final void playMusic(int slot, int delay) {
		GloftDEHO.playerDelays[slot] = delay;
	}

	/**
	 * GloftDEHO plays one track at a time, so a sound is idle unless it is the current track and
	 * its player has started.
	 */
	static final boolean isSoundIdle(int id) throws Exception {
		return GloftDEHO.currentPlayer != id || !GloftDEHO.isPlayerPlaying(id);
	}

	/**
	 * The entry holds one skipped byte, a row count, then per row a length and that many shorts;
	 * rows of length 0 stay null. Any exception is swallowed, returning null if it came before
	 * allocation, otherwise the partly filled array.
	 */
	static final short[][] readShortArray2D(int entry) {
	  short[][] result = (short[][])null;
	  try {
	    GloftDEHO.seekResource(entry);
	    GloftDEHO.readByte();
	    int rows = GloftDEHO.readIntLE();
	    result = new short[rows][];
	    for (int row = 0; row < rows; row++) {
	      int length = GloftDEHO.readIntLE();
	      if (length != 0) {
	        result[row] = new short[length];
	        for (int col = 0; col < length; col++) {
	          result[row][col] = (short)GloftDEHO.readShort();
	          }
	         }
	      }
	  } catch (Exception localException) {
	  }
	  return result;
	}

	/**
	 * Same layout as readShortArray2D with a single row of bytes.
	 */
	static final byte[] readByteArray(int entry) {
		byte[] result = null;
		try {
			GloftDEHO.seekResource(entry);
			GloftDEHO.readByte();
			int length = GloftDEHO.readIntLE();
			result = new byte[length];
			for (int index = 0; index < length; index++)
				result[index] = (byte) GloftDEHO.readByte();
		} catch (Exception localException) {
		}
		return result;
	}

	static final byte[][] readByteArray2D(int entry) {
		byte[][] result = null;
		try {
			GloftDEHO.seekResource(entry);
			GloftDEHO.readByte();
			int rows = GloftDEHO.readIntLE();
			result = new byte[rows][];
			for (int row = 0; row < rows; row++) {
				int length = GloftDEHO.readIntLE();
				if (length != 0) {
					result[row] = new byte[length];
					for (int col = 0; col < length; col++)
						result[row][col] = (byte) GloftDEHO.readByte();
				}
			}
		} catch (Exception localException) {
		}
		return result;
	}

	static final void initLevel()
			throws Exception {
		gameState = 48;
		if (uiSprites != null) 
			uiSprites = null;
		// Replaces the UI sprite table with 75 empty slots before the packs are loaded.
		uiSprites = new Animation[75];
		GloftDEHO.loadPack("/27", 0, false);
		GloftDEHO.loadPackRange("/27", 3, 1, true);
		loadCounter = 0;
		GloftDEHO.loadTables("/0", 0, 1, 2);
		mirrored = false;
		// saveMode = 1 also sets isRowStopped and picks the other start index.
		if (saveMode != 1) 
			nextSubState = 170; 
		else {
			isRowStopped = true;
			nextSubState = 109;
		}
		// The menu load of step 102 goes on to that step without the splash pages of the start.
		showSplash = false;
	    isCameraFixed = false;
	    menuVisible = true;
	    lastState = 102;
	    firstRun = false;
	}

	static final void computeScores() {
		int timeRating = 0;
		// At or under the limit (the level byte times 30) the time rating is 100; otherwise it
		// drops one point per unit over and stops at 0. With a byte of 4 the limit is 120, so
		// timeLeft 150 rates 70.
		if (timeLeft <= dataBytesA[World.stage] * 30)
			timeRating = 100;
		else if ((timeRating = 100 - (timeLeft - dataBytesA[World.stage] * 30)
				/ 1) < 0)
			timeRating = 0;
		scoreArray[0] = (byte) timeRating;
		// The bonus counts only at a full rating: timeLeft 90 against limit 120 gives (120 -
		// 90)/10 = 3.
		scoreArray[1] = timeRating < 100 ? 0 : (dataBytesA[World.stage] * 30 - timeLeft) / 10;
		// A target of 0 is written back as 10, so the division below never divides by zero.
		if ((dataBytesB[World.stage] & 0xFF) == 0)
			dataBytesB[World.stage] = 10;
		int earnedRating = 100 * (units[currentPlayer].earned & 0xFF)
				/ (dataBytesB[World.stage] & 0xFF);
		if (earnedRating > 100)
			earnedRating = 100;
		else if (earnedRating < 0)
			earnedRating = 0;
		scoreArray[2] = (byte) earnedRating;
		scoreArray[3] = earnedRating < 100 ? 0 : units[currentPlayer].earned - dataBytesB[World.stage];
		// Same guard for combos: a startFrame of 0 becomes 3.
		if (startFrame == 0)
			startFrame = 3;
		int comboRating = 100 * combo / startFrame;
		if (comboRating > 100)
			comboRating = 100;
		else if (comboRating < 0)
			comboRating = 0;
		scoreArray[4] = (byte) comboRating;
		// In two-rating mode the combo rating is left out of the average.
		if (!World.twoRatingMode)
			scoreArray[5] = (byte) ((scoreArray[0] + scoreArray[2] + scoreArray[4]) / 3);
		else {
			scoreArray[5] = (byte) ((scoreArray[0] + scoreArray[2]) / 2);		
		}
		scoreArray[6] = coinDisplayIndex;
		// Average times 10 plus 20 per time and earning bonus; with baseScore 0, an average of 80
		// and a time bonus of 3 the total is 860.
		int total = baseScore + 10 * scoreArray[5];
		total += 20 * scoreArray[1];
		total += 20 * scoreArray[3];
		// At most one step per call, and only against the threshold for the current index, capped
		// at 4.
		if (coinDisplayIndex < 4)
			if (total >= difficultyThresholds[coinDisplayIndex]) {
				scoreArray[6]++;
				if (scoreArray[6] > 4)
					scoreArray[6] = 4;
	      	}
	    scoreArray[7] = total;
	}

	static final void drawHud2() {
		if (!canStartPlay())
			return;
		graphics.setClip(0, 0, 320, 225);
		drawSprite(graphics, 39, 19, 10, 223, uiSprites, true);
	}

	/**
	 * Each of these helpers sets the color first, so callers need no separate setColor.
	 */
	static final void fillRect(int x, int y,
			int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}
	
	static final void drawLine(int x1, int y1,
			int x2, int y2, int color) {
		graphics.setColor(color);
		graphics.drawLine(x1, y1,  x2, y2);
	}
	
	static final void drawRect(int x, int y,
			int width, int height, int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, width, height);
	}
	
	static final void fillArc(int x, int y,
			int width, int height, int startAngle, int arcAngle, int color) {
		graphics.setColor(color); 
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}
	
	static final void drawArc(int x, int y,
			int width, int height, int startAngle, int arcAngle, int color) {
		graphics.setColor(color); 
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}
	
	static final void fillTriangle(int x1, int y1,
			int x2, int y2, int x3, int y3, int color) { 
		graphics.setColor(color); 
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	static final void setClipArea(Graphics g, int x, int y,
			int width, int height) {
		g.setClip(x, y, width, height);
	}
	
	static final void fillBytes(byte[] values,
			int value) {
		for (int index = 0; index < values.length; index++) {
			values[index] = (byte) value;
	    }
	}

	static final void fillInts(int[] values,
			int value) {
		for (int index = 0; index < values.length; index++) {
			values[index] = value;
	    }
	}

	
	static final void resetCounter(int index) {
		uiSprites[index].frameTick = 0;
	}

	static final boolean isSpriteDone(int index) {
		return uiSprites[index].isFinished();
	}

	/**
	 * Each channel moves linearly from its start to its end value over d0 ms from t0, and the end
	 * color holds once d0 has passed. From red 0 to 200 over 1000 ms, at 250 ms red is 50.
	 * colorTemp must hold at least three ints before the first call.
	 */
	static final int interpolateColor(int t0, int d0, int r0, int g0, int b0 , int r1, int g1, int b1) { 
			colorTemp[2] = r1;
			colorTemp[1] = g1;
			colorTemp[0] = b1;
			if ((int) clockMillis - t0 < d0) {
					colorTemp[2] = r0 + (r1 - r0)
							* ((int) clockMillis - t0) / d0;
					colorTemp[1] = g0 + (g1 - g0)
							* ((int) clockMillis - t0) / d0;
	
					colorTemp[0] = b0 + (b1 - b0)
							* ((int) clockMillis - t0) / d0;
		}
		// Channels are masked to 8 bits and packed as 0xRRGGBB.
		return (colorTemp[2] & 0xFF) << 16
				| (colorTemp[1] & 0xFF) << 8
				| colorTemp[0] & 0xFF;
	}

	static final int elapsedSince(int start) {
		return (int) clockMillis - start;
	}

	static final void setFlag(boolean flag) {
		confirmPending = flag;
		toggleTime = (int) clockMillis;
	}

	/**
	 * Flips confirmPending each time more than interval ms pass since the last flip; setFlag sets
	 * the value and restarts that phase.
	 */
	static final boolean toggleFlagTimed(int interval) {
		if (elapsedSince(toggleTime) > interval) {
			confirmPending = !confirmPending;
			toggleTime = (int) clockMillis;
		}
		return confirmPending;
	}

	// adds step to value; past a bound it wraps to the other bound or clamps when clamp is set
	static final int clampStep(int value, int step, int min, int max, boolean clamp) {
	  	int result;
		
		if ((result = value + step) < min) {
			result = !clamp ? max : min;
		} else if (result > max)
			result = clamp ? max : min;
		return result;
	}

	/**
	 * Measures the drawn width without drawing: each digit, least significant first, selects its
	 * frame and adds that frame's width plus spacing. The do-while makes 0 still take one digit,
	 * so 305 measures three digit frames.
	 */
	static final int drawNumber(int value,
			int spacing, int sheet, int baseFrame, int suffixFrame) {
		int width = 0;
		do {
			World.selectFrame(uiSprites[sheet], baseFrame + value % 10);
			width += World.frameWidth + spacing;
		} while ((value /= 10) != 0); 
		if (suffixFrame != -1) {
			World.selectFrame(uiSprites[sheet], suffixFrame);
			width += World.frameWidth + spacing;
		}
		return width;
	}

	static final void drawNumberWobble(int x, int y, int value, int spacing, int sheet, int baseFrame, int suffixFrame,
			boolean wobble) {
		shakeX = 0;
		shakeY = 0;
		// The jitter starts at 4 pixels on the first wobbling call and shrinks linearly to 0 over
		// 800 ms; at 400 ms it is 4 - 4*400/800 = 2.
		if (wobble) {
			if (!shakeStarted) {
				shakeStart2 = (int) clockMillis;
				shakeStarted = true;
			}
			if ((int) clockMillis - shakeStart2 < 800) {
				shakeX = 4 - 4 * ((int) clockMillis - shakeStart2) / 800;
				shakeY = 4 - 4 * ((int) clockMillis - shakeStart2) / 800;
			}
		}
		do {
			drawSprite(graphics, sheet, baseFrame + value % 10, x + GloftDEHO.random(-shakeX, shakeX), y + GloftDEHO.random(-shakeY, shakeY), uiSprites, true);
			// Digits are drawn right to left from x; before moving left, the next digit's frame is
			// selected so x steps back by that digit's width plus spacing.
			World.selectFrame(uiSprites[sheet], baseFrame + value / 10 % 10);
			x -= World.frameWidth + spacing;
		} while ((value /= 10) != 0); 
		if (suffixFrame != -1)
			drawSprite(graphics, sheet, suffixFrame, x + GloftDEHO.random(-shakeX, shakeX), y + GloftDEHO.random(-shakeY, shakeY), uiSprites, true);
	}

	static final void drawBanner(int actor,
			boolean unusedFlag) throws Exception {
		// scorePending from addScore or subtractScore starts a 6-pixel jitter on the score digits.
		if (scorePending) {
			scorePending = false;
			bannerTimer = 6;
			bannerStep = 0;
		}
		if (bannerTimer > 0) {
			bannerActive = true;
			clearTiles = true;
			// Integer division makes the jitter fall one step per call: 240/40 = 6, 239/40 = 5,
			// 198/40 = 4, down to 0 on the seventh call.
			bannerTimer = (bannerTimer * 40 - bannerStep) / 40;
			bannerStep++;
			if (bannerStep > 40) {
				bannerStep = 0;
				bannerTimer = 0;
				bannerActive = false;
			}
		}
		drawSprite(graphics, 52, 1, 148, 2, uiSprites, true);
		drawSprite(graphics, 5, 64, 281, 5, uiSprites, true);
		// The three digits are hundreds, tens and ones, each drawn as frame 52 plus the digit from
		// sheet 5.
		drawSprite(graphics, 5, 52 + units[actor].score / 100, 290 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
		    			3 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
		    			uiSprites, true);
		
		drawSprite(graphics, 5, 52 + units[actor].score % 100 / 10, 299 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
        				3 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
        				uiSprites, true);
		
		drawSprite(graphics, 5, 52 + units[actor].score % 100 % 10, 308 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
		    			3 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
		    			uiSprites, true);
	 }

	static final void drawSlots(int actor) {
		for (int slot = 0; slot < checkpointA ; slot++) {
			// One icon per checkpoint, 17 pixels apart; the first slotsFilled get frame 17, the
			// rest frame 18.
			drawSprite(graphics, 39, slot < units[actor].slotsFilled ? 17 : 18, 15 + slot * 17, 9, uiSprites, true);
	    }
	}

	static final void addScore(int actor, int amount) {
		cursorX3 = -1;
		clearTiles = true;
		units[actor].score  += amount;
		// earned grows with score and feeds the earning rating in computeScores; subtractScore
		// lowers only score.
		units[actor].earned += amount;
		scorePending = true;
	}

	static final void subtractScore(
			int actor, int amount, boolean showBanner) {
		// Keeps the value before the cut; the score never goes below 0.
		previousScore = units[actor].score;
		units[actor].score -= amount;
		if (units[actor].score < 0)
			units[actor].score = 0;
		scorePending = showBanner;
		clearTiles = true;
	}

    /**
     * State value 49 marks the confirm dialog entered through `enterSavedState`;
     * `drawConfirmDialog` then skips its background and fills the box in black.
     */
    
    /**
     * Compared with 54 in drawCounter and set to 8 by quitToMenu.
     */
    
  /**
   * Chooses the handler group in updateScreenState; 4, 0, 7, 6 and 49 are the states that a busy
   * frame does not send back through enterSavedState.
   */
  
   /**
    * Selects the branch in updateState; cases 2 and 3 have no branch and fall to default, which
    * does nothing.
    */
   
    /**
     * Top-level state that updateSpecialStates switches on; within this method it is changed
     * through setGameState everywhere except the new-game confirm path, which assigns 6 to it
     * directly.
     */
    
	/**
	 * Outer stage number that runStateMachine switches on; the code changes it through setGameState,
	 * and each stage then reads lastState to pick its step.
	 */
	
	static int gameState;
	static int loadCounter;
	static boolean stateFlag;
	static boolean screenFlag;
    
   // ------------------------ var globals ------------------------ //
   
	static int selectedItem = -1;
	static int previousItem = -1;
	static int itemOffset = 0;
	static boolean itemsVisible;
	static int originX;
	static int originY;
	static Sprite[] fontSheets;
	static Sprite[] hudSheets;
	static Sprite[] levelSheets;
	/**
	 * One-shot entry flag shared by every step: a step sees false on its first frame, does its
	 * setup (timers, dialogue loads, sounds) and sets it true. Any step that hands over to another
	 * must set it back to false, or the next step skips its setup and may read stale timers.
	 */
	
	static boolean mirrored;
	static boolean dialogOpen3;
	static int elapsed;
	static int activeActor;
	static boolean actionDone;
	static boolean[] actorFlags;
	static boolean blockerFound;
	static int pendingKey = 0; 
    /**
     * Chooses the 750 or 500 passed to toggleFlagTimed for delayed grid cells, and while set lets a
     * delayed cell draw at all.
     */
    
	static boolean confirmPending = false;
	static int toggleTime = 0;
	static int lastActionTime = 0;
	static boolean animPlaying;
	static int animStartFrame;
	static int animEndFrame;
	static int animLoops;
	static int animCounter;
	static int animActor;
	static int scaleFactor = 1;
	static boolean soundEnabled;
	static int resultCode;
	/**
	 * Starting value, which load step 1 restores for every level. Level duration in whole
	 * seconds, set in step 80 from (now - levelStartTime - pausedTime) /
	 * 1000 and shown as minutes:seconds. For example 65 shows as "1:05", because a seconds part
	 * below 10 gets a leading "0".
	 */
	static int timeLeft = 120;
	static int combo = 0;
	static int startFrame;
	/**
	 * Per-level time goal in units of 30 seconds: an entry of 4 is shown as 4*30 = 120 s, which
	 * prints as "2:00".
	 */
	static byte[] dataBytesA;
	static byte[] dataBytesB;
	static int baseScore = 0; 
	static int coinDisplayIndex = 0; 
	/**
	 * Total needed to move the coin index from 0, 1, 2 or 3 up one step in computeScores.
	 */
	/**
	 * Upper bounds of the rank tiers used in step 86: the tier is the index of the first bound the
	 * score is below, so 5000 gives tier 2 (below 9300), and a score of 16300 or more falls
	 * through to tier 4.
	 */
	
	static int[] difficultyThresholds = { 1500, 4500, 9300, 16300 };
	static boolean isCameraFixed;
	/**
	 * Holds time rating and bonus, earning rating and bonus, combo rating, average, coin index and
	 * total, in that order.
	 */
	/**
	 * Eight score slots; load step 1 copies baseScore into index 7 and coinDisplayIndex into index
	 * 6.
	 */
	
	/**
	 * Filled by computeScores. Entries 0, 2 and 4 are the time, kill and secret percentages shown
	 * as rows (100 earns a highlight frame), 5 is the bonus percent, 6 and 7 are the rank and
	 * total recorded for the level, and 1 and 3 are turned into points at 20 each.
	 */
	
	static int[] scoreArray = { 0, 0, 0, 0, 0, 0, 0, 0 };
	static int difficulty2;
  static boolean menuVisible;
  static int stackBits;
  static int lastIndex;
  static boolean goalReached;
  static int shakeStart;
  static int shakeDuration;
  static boolean pausedByUser;
  static byte[] dataA;
  static byte[] dataB;
  static byte[] dataC;
  static byte[] dataD;
  static byte[] dataE;
  /**
   * Indexes into units of the unit the AI plays (activeIndex) and its opponent (levelIndex2) in
   * updateAi and saveAndResetUnits.
   */
  
  static int activeIndex;
  static int previousScore;
  static boolean scorePending;
  static int bannerTimer; 
  static int bannerStep;
  static boolean shakeStarted;
  static int shakeX;
  static int shakeY;
  static int shakeStart2;
  static boolean bannerActive;
  static int cursorX3;
  static boolean clearTiles;
  static int[] colorTemp;
  
  static boolean isRowStopped;
  static int animFrame3;
  static int cooldownTime;
  static int prevEnergy;
  static int checkpointA;
  static boolean[] actorDone;
  static int choiceA;
  /**
   * Number of steps, from 1 upward, that the computer chose in the last updateAi call.
   */
  
  static int baseWidth;
/*
 * Draws a 320x225 battle screen and runs its timed effects: a top bar, a footer panel, unit cards
 * with markers, text boxes, a slot list, and multi-phase item animations. All state is held in
 * static fields shared by every method. graphics must be set before any draw call. Times are
 * stored as (int) clockMillis and measured with elapsedSince. A caller calls startSelection once
 * to seed effectX, effectY, effectPhase and the start times, then calls updateStageOne,
 * updateStageTwo or updateStageThree every frame until one returns true. Methods that narrow the
 * clip restore the full 320x225 clip before returning.
 */

    static boolean soundOn;
    /**
     * Both key fields start at -1 rather than 0, so a key code of 0 is not taken as already seen.
     */
    static int lastKey = -1;
    static int heldKey = -1;
    static int frameCount;
    static int fps;
    static Sprite[] friendSprites;
    static Sprite[] buttonSprites;
    static Sprite[] buttonSprites2;
    static Sprite[] crowdSprites;
    static Sprite[] bubbles2;
    static boolean trialMode;
    static boolean sessionOver;
    static int textPanelHeight;
    /**
     * While true, drawTextBox reuses textLines instead of measuring the text again; drawTextBox
     * only ever sets it, never clears it.
     */
    static boolean dirty = false;
    static boolean soundPaused;
    static boolean vibrationOn;
    static boolean pulseEnabled = false;
    static int phaseIndex = 0;
    static int lastPhase = 0;
    static boolean bombArmed;
    static boolean rewardGiven;
    static boolean bossMode;
    static boolean isReplay;
    static boolean panelDrawn;
    static boolean introRunning;
    static int headerHeight;
    static int hudMode;
    static int pathX;
    static int pathY;
    /**
     * Index of the highlighted slot, kept within 0..hudMode-1 by clampStep in handleSlotInput.
     */
    static int focusSlot;
    /**
     * Per-frame input code read by handleSlotInput: 0 means no input, 99 confirms, 98 raises
     * actionTaken, and any other value steps focusSlot.
     */
    static int moveDelta;
    static int messageId;
    static boolean actionTaken;
    /**
     * Counter that handleSlotInput and animateSelection raise by one per call up to 5, passed to
     * drawCard as the current step out of 5; setting it low restarts the icon ramp.
     */
    static int lastSelected;
    static int barWidth;
    static int animStartTime;
    static int selectedUnit;
    static int drawX;
    static int drawY;
    static int effectStartTime;
    /**
     * Scratch output for tween: each call writes a pair into [0] and [1], which is read
     * immediately before the next tween call overwrites it.
     */
    /**
     * Output array filled by tween; drawHud3 reads indexes 0 and 1 as amounts to subtract
     * from a 60-pixel size.
     */
    
    static int[] collisionResult;
    static boolean canMove2;
    static boolean effectFinished;
    static boolean isArmed;
    static boolean introFinished;
    static boolean introStarted;
    static boolean introPending;
    static boolean fadeDone;
    static boolean introShown;
    static boolean pendingRedraw;
    static boolean hasExtraBar;
    static boolean extraBarFlag;
    /**
     * Step of the running effect; startSelection sets it to 1, and the update methods move it
     * forward once their time windows pass.
     */
    static int effectPhase;
    /**
     * Angle passed to GloftDEHO.sin in phase 4 of updateStageThree, ramped from 0 to 128.
     */
    static int liftAngle;
    static int liftFrame;
    static int phaseStartTime;
    static boolean footerDrawn;
    static int textLines;
    static int boxWidth2;
    static int boxHeight2;
    static int boxOffset;
    /**
     * True once drawOptionListFull has measured listHeight. While it stays true, the height is not
     * recomputed even if the text changes.
     */
    
    static boolean doneFlag;
    static int dialogChoice;
    static int targetIndex;
    static int prevScreenId;
    static boolean levelLoaded;
    static boolean isWarning;
    static boolean isCompleted;
    /**
     * Raw key counts that keyPressed/keyReleased keep between frames; snapshotKeys copies them
     * into keyState.
     */
    static byte[] keyHoldStates = new byte[23];

    static final void drawTopBar(boolean drawPanel, boolean drawSlots) throws Exception {
        // Clip to the header so the fills and sprites cannot spill into the play area; with
        // headerHeight 0 the header covers rows 0..19, the stripe covers rows 12..14 and the
        // separator sits on row 19.
        graphics.setClip(0, 0, 320, 20 + headerHeight);
        fillRect(0, 0, 320, 20 + headerHeight, 16777215);
        fillRect(0, 11 + headerHeight + 1, 320, 3, flashColor);
        if (drawPanel) {
            drawSprite(graphics, 53, 0, 0, 4, uiSprites, true);
        }

        // The slot row is shown only when no target string is set; a targetIndex other than -1
        // replaces it with that string and, unless cursorX3 is -1, a sprite drawn at x 300 using
        // cursorX3 as its frame.
        if (drawSlots && targetIndex == -1) {
            drawSlots(currentPlayer);
        } else if (targetIndex != -1) {

            if (cursorX3 != -1) {
                drawSprite(graphics, World.characterBase + 2, cursorX3, 300, 10 + headerHeight + 1, World.instances, false);
            }
            int i = 0;
            fonts[0].drawString(graphics, GloftDEHO.getString(targetIndex), 5, 2, 20, 1);
        }

        drawLine(0, 20 + headerHeight - 1, 320, 20 + headerHeight - 1, 15918579);
        if (hasExtraBar) {

            drawTitle(extraBarFlag, pendingRedraw);
        }

        if (cursorX3 == -1) {
            clearTiles = true;
        }
        // Later drawing expects the full play clip, so it is restored here rather than left at the
        // header size.
        graphics.setClip(0, 0, 320, 225);
    }

    /**
     * Three stacked bands, 3, 13 and 4 rows high, filling rows 205..224 and centred horizontally;
     * width 320 gives x 0, and width 100 gives x 110.
     */
    static final void drawProgressBar2(int width) {
        fillRect(160 - width / 2, 205, width, 3, 16777215);
        fillRect(160 - width / 2, 208, width, 13, flashColor);
        fillRect(160 - width / 2, 221, width, 4, 15918579);
    }

    static final void drawPanelFrame(boolean isPlayer) {
        graphics.setClip(0, 0, 320, 225);
        drawProgressBar2(320);
        // On the first call after panelDrawn is cleared, only the bands are drawn; later calls
        // also draw the footer sprites, and isPlayer adds a sprite clipped to the 13-row middle
        // band.
        if (panelDrawn) {
            if (isPlayer) {
                graphics.setClip(0, 208, 320, 13);
                drawSprite(graphics, 53, 1, 0, 16, uiSprites, true);
                graphics.setClip(0, 0, 320, 225);
            }
            drawSprite(graphics, 39, 19, 10, 223, uiSprites, true);
        }
        panelDrawn = true;
        footerDrawn = true;
    }

    static final void drawMarker(int x, int y, boolean flip, int color) {
        // mirror is +1 or -1 and multiplies each x offset, so flip mirrors the shape about x; the
        // two triangles in the first fill colour form a border, and the two in color sit about 5
        // px inside them.
        int mirror;
        if (flip) {
            mirror = -1;
        } else {
            mirror = 1;
        }
        fillTriangle(x - mirror * 35, y + 12, x - mirror * 12, y - 34, x + mirror * 35, y - 11, 16777215);
        // Each second triangle is shifted one pixel by mirror, so with flip set its y also moves
        // up by one pixel instead of down.
        fillTriangle(x + mirror * 1 - mirror * 36, y + mirror * 1 + 12, x + mirror * 1 + mirror * 11, y + mirror * 1 + 35, x + mirror * 1 + mirror * 34, y - 11, 16777215);
        fillTriangle(x - mirror * 29, y + 10, x - mirror * 10, y - 29, x + mirror * 30, y - 9, color);
        fillTriangle(x + mirror * 1 - mirror * 30, y + mirror * 1 + 10, x + mirror * 1 + mirror * 9 - 1, y + mirror * 1 + 29, x + mirror * 1 + mirror * 29 - 1, y + mirror * 1 - 9 - 1, color);
    }

    static final void drawActor(int index, int x, int targetY, boolean allySide, boolean showButton, boolean reversed) throws Exception {
        // While input is locked the card, marker, badge and stars are all skipped.
        if (inputLocked) {
            return;
        }
        // targetY counts up from the bottom edge: targetY 112 gives drawY 113. Reversed cards
        // mirror x, so x 34 becomes 286.
        drawX = !reversed ? x : 320 - x;
        drawY = 225 - targetY;
        if (showButton) {
            graphics.setClip(0, 0, 320, 225);
            if (!reversed) {
                // The marker is placed 10 px above the card; unreversed it sits at 22+x, and
                // reversed at 298+x.
                drawMarker(22 + x, 215 - targetY, reversed, !allySide ? 7647222 : 16285621);
            } else {
                drawMarker(298 + x, 215 - targetY, reversed, !allySide ? 7647222 : 16285621);
            }
        }

        drawX = !reversed ? x : 320 - x;
        drawY = 225 - targetY;
        // shake the card for a second after a hit, fading out over time
        if (elapsedSince(unitTimer) < 1000) {
            // The sign comes from random(0,2) and the size from random over the time left, divided
            // by 333, so the offset can reach about 3 px just after the hit and shrinks to 0 by
            // 1000 ms.
            drawX += (-1 + GloftDEHO.random(0, 2) * 2) * (GloftDEHO.random(0, 1000 - elapsedSince(unitTimer) + 1) / 333);
            drawY += (-1 + GloftDEHO.random(0, 2) * 2) * (GloftDEHO.random(0, 1000 - elapsedSince(unitTimer) + 1) / 333);
            isReplay = true;
        }
        // frameOffset comes from setUnitBonus; reversed cards use frames six further on in the
        // same animation.
        drawSprite(graphics, units[index].animId, units[index].baseFrame + units[index].frameOffset + (!reversed ? 0 : 6), drawX, drawY, uiSprites, true);


        if (isWarning && units[index].badgeId != -1) {
            // Animation 27 moves the badge 20 px further in; the x is mirrored for reversed cards
            // in the same way as the card.
            int boostX = units[index].animId == 27 ? 20 : 0;
            int boostIconX = !reversed ? 70 + boostX : 320 - (70 + boostX);
            drawBadge(units[index].badgeId, boostIconX, 195);
        }
        if (isCompleted) {
            // Tier 1 shows three stars and every other tier shows four, drawn from string
            // 170+typeId-1.
            int color3stars = getTier(units[index].typeId);
            int starCount = 4;
            if (color3stars == 1) {
                starCount = 3;
            }
            drawOptionListShort(170 + units[index].typeId - 1, false, -1, -1, -1, -1, !reversed ? 80 : 118, 170, 92, true, starCount);
        }
    }

    /**
     * bonus is added to the card frame in drawActor; startSelection passes 3.
     */
    static final void setUnitBonus(int index, int bonus) {
        units[index].frameOffset = bonus;
        units[index].animating = true;
    }

    static final void resetUnitBonus(int index) {
        units[index].frameOffset = 0;
        units[index].animating = false;

        // This also clears the shake start time that drawActor measures from.
        unitTimer = 0;
    }


    static final void updateStartBanner() throws Exception {
        // Each frame until 1500 ms after introTimer, the banner is drawn with string 4; it then
        // marks the intro as finished and copies phaseIndex into lastPhase for setThemeColor.
        if (!introFinished) {
            fillRect(0, 86, 320, 31, 16777215);
            fillRect(0, 117, 320, 2, 0);
            drawHeader(true);
            fonts[0].drawString(graphics, GloftDEHO.getString(4), 160, 103, 3, 1, true);
            if (elapsedSince(introTimer) > 1500) {
                introFinished = true;
                introStarted = true;
                lastPhase = phaseIndex;

                introRunning = true;
                isReplay = true;
                introPending = false;

            }
        }
    }

    static final void setThemeColor(int time, int themeType) {
        // Theme 0 blends from the first RGB triple to the second over 1000 ms, and any other theme
        // blends the same pair in reverse.
        if (themeType == 0) {
            flashColor = interpolateColor(time, 1000, 135, 204, 255, 255, 156, 200);
        } else {
            flashColor = interpolateColor(time, 1000, 255, 156, 200, 135, 204, 255);
        }

        isReplay = true;
        bannerActive = true;
    }

    /**
     * The parameter named introTimer is passed as a unit index to resetUnitBonus; it shadows the
     * field, which this method leaves unchanged, while introStarted is copied into the field
     * through the GameScreen prefix.
     */
    static final void beginPhase(boolean introStarted, int introTimer) {
        GameScreen.introFinished = false;
        fadeDone = false;
        GameScreen.introStarted = introStarted;

        resetUnitBonus(introTimer);
    }

    static final void drawHeader(boolean isPlayer) {
        // Draws a 21-row band on rows 91..111 with a 2 px strip on the left and a 16 px strip on
        // the right; the colours depend on isPlayer.
        fillRect(0, 91, 320, 21, isPlayer ? 1089535 : 16751816);
        fillRect(0, 91, 2, 21, isPlayer ? 1599728 : 15753890);
        fillRect(304, 91, 16, 21, isPlayer ? 1599728 : 15753890);
        drawSprite(graphics, 53, 2, 64, 30, uiSprites, true);
    }

    static final void drawProgressBanner(int index, boolean isPlayer) throws Exception {
        // the banner is always shown in its finished state, so the animated branch is skipped
        introFinished = true;
        introRunning = false;
        if (!introFinished) {
            if (!introStarted) {
                introTimer = (int) clockMillis;
                introStarted = true;
            } else {
                if (elapsedSince(introTimer) > 500) {
                    introTimer = (int) clockMillis - 500;
                }

                int height1 = 31 * elapsedSince(introTimer) / 500;
                int height2 = 21 * elapsedSince(introTimer) / 500;
                fillRect(0, 115 + 2 * elapsedSince(introTimer) / 500, 320, 2, 0);
                fillRect(0, 117 - height1, 320, height1, 16777215);
                if (elapsedSince(introTimer) < 500) {
                    fillRect(0, 117 - height1 / 2 - height2 / 2, 320, height2, isPlayer ? 1089535 : 16751816);
                }
                setThemeColor(introTimer, lastPhase);
                drawPanelFrame(false);
                drawTopBar(false, introShown);
                graphics.setClip(0, 0, 320, 117 - height1 / 2 + height2 / 2);
                drawActor(index, 34, 53 + 75 * elapsedSince(introTimer) / 500, false, false, false);
                if (elapsedSince(introTimer) >= 500) {
                    introFinished = true;
                    introRunning = false;
                    flashColor = phaseIndex == 0 ? 1089535 : 16751816;
                }
            }
        } else {
            // The banner covers rows 86..116 with a 2-row line under it; the clip then limits the
            // card to rows 20..111, so the card appears to rise out of the band.
            fillRect(0, 86, 320, 31, 16777215);
            fillRect(0, 117, 320, 2, 0);
            drawHeader(isPlayer);
            graphics.setClip(0, 20, 320, 92);
            drawMarker(53, 102, false, isPlayer ? 7647222 : 16285621);
            drawActor(index, 34, 112, false, false, false);

            // Units 8 through 16 get no icon from animation 8.
            if (index != 8 && index != 9 && index != 10 && index != 11 && index != 12 && index != 13 && index != 14 && index != 15 && index != 16) {
                drawSprite(graphics, 8, isPlayer ? 0 : 1, 97, 5, uiSprites, false);
            }
            // Opponents show their own name, string 26+nameIndex, while the player side always
            // shows string 3.
            if (!isPlayer) {
                fonts[0].drawString(graphics, GloftDEHO.getString(26 + units[index].typeIndex), 139, 103, 6, 1, true);
            } else {
                fonts[0].drawString(graphics, GloftDEHO.getString(3), 139, 103, 6, 1, true);
            }
        }
        graphics.setClip(0, 0, 320, 225);
    }

    static final void drawLabelBox() throws Exception {
        // Sprite.textHeight is used as the line height and Sprite.textWidth as the measured width; both
        // are read right after the calls that set them.
        int lineHeight = Sprite.textHeight;
        int textColor = 0;

        String junkText = GloftDEHO.getString(10);

        // measure the label without drawing it
        Sprite.measureOnly = true;
        fonts[0].measure(junkText);
        int textWidth = Sprite.textWidth;

        // Measuring mode is switched off before the box is drawn, so the drawString below is not
        // run in measuring mode.
        Sprite.measureOnly = false;

        // The box drawn in color 0 is one pixel larger and offset by (1,1), so it shows as a
        // shadow under the lighter box and its border.
        fillRect(27, 204, textWidth + 4 + 1, lineHeight + 2 + 1, 0);
        fillRect(26, 203, textWidth + 4, lineHeight + 2, 16316664);
        drawRect(26, 203, textWidth + 4 - 1, lineHeight + 2 - 1, 6328552);
        fonts[0].drawString(graphics, junkText, 28, 205, 20, textColor, true);


        // Draws the footer sprite from animation 41 at y 220, under the label box.
        drawSprite(graphics, 41, 0, 0, 220, uiSprites, true);


    }

    static final void drawScrollPanel(int centerY, int panelHeight, int bottomPadding) {
        // An odd height is rounded up so that half of it is exact: 25 becomes 26, spanning
        // centerY-13 to centerY+13.
        if (panelHeight % 2 == 1) {
            panelHeight++;
        }

        fillRect(0, centerY - panelHeight / 2, 320, panelHeight, 16316664);
        // The border starts at x -1 and is 322 wide, so its side edges fall off screen and only
        // the top and bottom lines show.
        drawRect(-1, centerY - panelHeight / 2 + 1, 322, panelHeight - 3, 6328552);
        fillRect(0, centerY + panelHeight / 2, 320, bottomPadding, 0);
    }

    static final void drawCenteredText(int index, int lineCount) throws Exception {
        drawTextBlock(index, lineCount, null, 0, false);
    }

    static final void drawTextAt(int index, int lineCount, int yOffset, boolean centeredAll) throws Exception {
        drawTextBlock(index, lineCount, null, yOffset, centeredAll);
    }


    static final void drawTextBlock(int index, int lineCount, String extraLine, int yOffset, boolean centeredAll) throws Exception {
        String rawText = GloftDEHO.getText(index, lineCount);

        if (extraLine != null) {
            rawText = rawText + extraLine;
        }

        // Wraps to 304 px, which leaves 8 px on each side of the 320 px screen; the measured value
        // plus 20 px of padding becomes the panel height kept in textPanelHeight.
        String wrappedText = wrapText(0, rawText, 304, centeredAll);
        int lineCount2 = measureWrappedLines(0, wrappedText, 304, centeredAll);
        textPanelHeight = 20 + lineCount2;

        drawScrollPanel(58 + yOffset, textPanelHeight, 3);
        // Text is anchored at the screen centre, 2 px below the panel centre.
        fonts[0].drawString(graphics, wrappedText, 160, 60 + yOffset, 3, 0, centeredAll);
    }


    static final void drawTextPanel(int startIndex, int endIndex, int align, boolean centered) throws Exception {
        drawTextBox(startIndex, endIndex, align, centered, 0);
    }

    static final void drawTextBox(int startIndex, int endIndex, int align, boolean centered, int yOffset) throws Exception {
        // the text height is measured once and then reused
        if (!dirty) {
            boolean narrowMode = false;
            if (!centered) {
                if (align == 1) {
                    narrowMode = true;
                }
            }
            String rawText = GloftDEHO.getText(startIndex, endIndex);
            textLines = measureWrappedLines(0, rawText, 122, narrowMode);
            dirty = true;
        }

        // The box is fixed at x 85..236 and its bottom edge is at 187-yOffset; its height is the
        // measured text value plus 6.
        boxWidth2 = 152;
        boxHeight2 = textLines + 6;
        boxOffset = 0;
        drawPanel(85, 187 - boxHeight2 - yOffset, boxWidth2, boxHeight2, false, true, boxOffset, 0);
        if (boxWidth2 >= 152) {
            if (!centered) {
                String outputText = wrapText(0, GloftDEHO.getText(startIndex, endIndex), 122, align == 1);


                // Text is inset 12 px from the box edge and wrapped to 122 px, and its y is taken
                // from textHeight.
                fonts[0].drawString(graphics, outputText, 97, 187 - (textHeight + 1) - yOffset, 20, align);
            } else {
                String outputText = wrapText(0, GloftDEHO.getText(startIndex, endIndex), 122, false);

                fonts[0].drawString(graphics, outputText, 97, 187 - (textHeight + 1) - yOffset, 20, align, 1);
            }
        }
    }

    /**
     * A slot value of 0 means empty; any other value counts as filled.
     */
    static final int countFilledSlots(int unitIndex) {
        int count = 0;
        for (int i = 0; i < units[unitIndex].slots.length; i++) {
            if (units[unitIndex].slots[i] != 0) {
                count++;
            }
        }

        return count;
    }

    static final void compactSlots(int unitIndex, boolean resetSelection) {
        // move filled slots to the front, leaving the empty ones at the end
        for (int i = 0; i < units[unitIndex].slots.length; i++) {
            if (units[unitIndex].slots[i] == 0) {
                int filledIndex;
                for (filledIndex = i; units[unitIndex].slots[filledIndex] == 0 && filledIndex < units[unitIndex].slots.length - 1; filledIndex++) {
                }

                if (filledIndex >= units[unitIndex].slots.length) {
                    break;
                }
                units[unitIndex].slots[i] = units[unitIndex].slots[filledIndex];
                units[unitIndex].slots[filledIndex] = 0;
            }
        }

        hudMode = countFilledSlots(unitIndex);
        // With no filled slots, pathX is -1 and pathY is 0; otherwise both move with the count, so
        // 2 filled slots give 8 and 11.
        if (resetSelection) {
            pathX = -1;
            pathY = 0;
            if (hudMode != 0) {
                pathX = 7 + hudMode - 1;
                pathY = 10 + hudMode - 1;
            }
            focusSlot = 0;
        }
    }

    static final boolean checkConfirmButton(int x, int y, int frameIndex) {
        boolean clicked = false;
        // Animation 12 is drawn every call; true is returned only on a call where it reports
        // finished, and that call also resets counter 11 and restarts the icon ramp at 1.
        drawSprite(graphics, 12, frameIndex, x, y, uiSprites, true);
        if (uiSprites[12].isFinished()) {
            resetCounter(11);
            lastSelected = 1;
            clicked = true;
        }
        return clicked;
    }

    static final void handleSlotInput(int x, int y, int unitIndex, int index) throws Exception {
        if (moveDelta != 0) {
            if (moveDelta == 99) {
                // A confirm that applyAction accepts returns before anything is drawn this frame;
                // when messageId is set, the confirm is ignored.
                if (messageId == -1 && applyAction(unitIndex, focusSlot, -1, true)) {
                    return;
                }
            } else if (moveDelta != 98) {
                focusSlot = clampStep(focusSlot, moveDelta, 0, hudMode - 1, false);
                messageId = -1;
            } else {

                actionTaken = true;
            }
            // Any input restarts the bar animation below.
            animStartTime = (int) clockMillis;
        }

        uiSprites[11].setAnim(index);
        int frameIndex = getSpriteFrame(uiSprites[11]);
        if (lastSelected != 5) {
            lastSelected++;
        }
        for (int i = 0; i < hudMode; i++) {

            // Each filled slot's icon is placed at the module offset of the current frame of
            // animation 11, and only the focused slot is drawn highlighted.
            drawCard(x + uiSprites[11].owner.getModuleX(frameIndex, i), y + uiSprites[11].owner.getModuleY(frameIndex, i), i == focusSlot, lastSelected, 5, units[unitIndex].slots[i] - 1, false);
        }
        // The info bar grows over 200 ms: 63 px at 100 ms, capped at 127 px from 200 ms on.
        barWidth = 127 * elapsedSince(animStartTime) / 200;
        if (elapsedSince(animStartTime) > 200) {
            barWidth = 127;
        }
        drawItemInfo(units[unitIndex].slots[focusSlot]);
        fonts[0].drawString(graphics, GloftDEHO.getString(44), 160, 1, 17, 0, true);
    }

    static final boolean animateSelection(int unitIndex, int arrowX, int y, int slotIndex) throws Exception {
        boolean ready = false;
        // While the ramp runs, animStartTime is reset on every call, so the 1000 ms wait counts
        // from the call where lastSelected reaches 5; only after that is the item name, string
        // 170+item-1, shown.
        if (lastSelected != 5) {
            lastSelected++;
            shaking = false;
            animStartTime = (int) clockMillis;
        } else {
            beginTimer(200);
            fonts[0].drawString(graphics, GloftDEHO.getString(170 + units[unitIndex].slots[slotIndex] - 1), 160, 29, 3, 1, true);
        }
        int slotY = 10;
        // The icon is drawn 92 px above y.
        drawCard(arrowX, y - 50 - 52 + slotY, false, lastSelected, 5, units[unitIndex].slots[slotIndex] - 1, false);
        int arrowXX = 1000;
        if (elapsedSince(animStartTime) > arrowXX) {
            ready = true;
        }
        return ready;
    }

    /**
     * Returns the first slot of unit i that holds value, or -1 if none does.
     */
    static final int indexOfSlot(int i, int value) {
        int idx = -1;
        for (int i3 = 0; i3 < units[i].slots.length; i3++) {
            if (units[i].slots[i3] == value) {
                idx = i3;
                break;
            }
        }
        return idx;
    }

    static final void startSelection(int playerIndex, int direction, boolean active) {
        bombArmed = false;
        effectStartTime = (int) clockMillis;
        phaseStartTime = (int) clockMillis;
        effectFinished = false;
        // The position is refreshed before it is copied, so the effect starts from the unit's
        // current position.
        units[playerIndex].updateScreenPos();
        effectX = units[playerIndex].screenPos[0];
        effectY = units[playerIndex].screenPos[1];
        effectPhase = 1;

        liftAngle = 0;
        liftFrame = 1;
        // Direction 0 raises canMove2 and direction 1 raises isArmed; other values raise neither,
        // and neither flag is cleared here.
        if (direction == 0) {
            canMove2 = true;
        } else if (direction == 1) {

            isArmed = true;
        }

        setUnitBonus(playerIndex, 3);

    }

    static final void drawSpinner(int spinnerX, int spinnerY, int elapsed, int maxTime, int layerCount) throws Exception {

        // Each tween call fills collisionResult with a width and height for its own time window,
        // and the shape drawn next uses them; together the layered shapes form the burst.
        tween(elapsed, 830, 1105, 34, 22, false, false, collisionResult);
        fillArc(spinnerX - collisionResult[0] / 2, spinnerY - collisionResult[1] / 2, collisionResult[0], collisionResult[1], 0, 360, 16777215);
        tween(elapsed, 750, 1100, 19, 29, false, true, collisionResult);
        fillRect(spinnerX - collisionResult[0] / 2, spinnerY - collisionResult[1], collisionResult[0], collisionResult[1], 10079487);
        tween(elapsed, 830, 1105, 14, 31, false, true, collisionResult);
        fillRect(spinnerX - collisionResult[0] / 2, spinnerY + 1 - collisionResult[1], collisionResult[0], collisionResult[1], 13559807);
        tween(elapsed, 920, 1100, 6, 33, false, true, collisionResult);
        fillRect(spinnerX - collisionResult[0] / 2, spinnerY + 2 - collisionResult[1], collisionResult[0], collisionResult[1], 15529471);
        tween(elapsed, 665, 920, 1, 36, true, false, collisionResult);
        fillRect(spinnerX - collisionResult[0] / 2, spinnerY - collisionResult[1], collisionResult[0], collisionResult[1], 16777215);

        // The ring is clipped to the play area between the header and the footer, and it is raised
        // layerCount+15 px above the centre.
        graphics.setClip(0, 20, 320, 185);
        int progressY = layerCount + 15;
        int progressBase = maxTime + 250;
        // The ring and the line are drawn only when tween returns true, inside the window from
        // maxTime to maxTime+250.
        if (tween(elapsed, maxTime, progressBase, 60, 60, false, false, collisionResult)) {
            fillArc(spinnerX - (60 - collisionResult[0]) / 2, spinnerY - progressY - (60 - collisionResult[1]) / 2, 60 - collisionResult[0], 60 - collisionResult[1], 0, 360, 16777215);
        }
        if (tween(elapsed, maxTime, progressBase, 60, 0, false, true, collisionResult)) {
            drawLine(spinnerX - collisionResult[0] / 2, spinnerY - progressY, spinnerX + collisionResult[0] / 2, spinnerY - progressY, 15529471);
        }
        graphics.setClip(0, 0, 320, 225);
    }


    static final boolean updateStageOne(int bombX, int bombY) throws Exception {
        int startY = effectY;
        // Phase 1 runs the burst; from 1000 to 1500 ms, sprite 51 rises 40 px out of it. At 1750
        // ms the impact starts and phase 2 begins on the same start time.
        if (effectPhase == 1) {
            int upTime = 1500;
            drawSpinner(effectX, startY, elapsedSince(effectStartTime), upTime, 40);
            if (elapsedSince(effectStartTime) >= 1000 && elapsedSince(effectStartTime) < 1500) {
                tween(elapsedSince(effectStartTime), 1000, 1499, 0, 40, true, false, collisionResult);
                drawSprite(graphics, 51, 0, effectX, startY - collisionResult[1], uiSprites, true);
            }
            if (elapsedSince(effectStartTime) > 1750) {
                effectPhase = 2;
                addScore(bombX, bombY);
            }
        } else if (effectPhase == 2) {
            // Phase 2 lasts from 1750 to 2750 ms, with the number rising 12 px above effectY-59.
            // At 2250 ms it is still drawn, and after 2750 ms the sprite stops and true is
            // returned.
            if (elapsedSince(effectStartTime) - 1750 > 1000) {
                finishAnimation(51);
                return true;
            }
            tween(elapsedSince(effectStartTime), 1750, 2750, 0, 12, true, false, collisionResult);

            int offset1 = startY - (59 + collisionResult[1]);
            drawNumberWobble(effectX, offset1, bombY, 1, 5, 52, 62, false);
        }
        return false;
    }

    static final boolean updateStageTwo(int bombX, int bombY) throws Exception {
        int yOffset = 0;
        boolean done = false;

        // yOffset is always 0 here, so the base is effectY-59.
        int tileBaseY = effectY - 59 - yOffset;
        // Phase 1 only waits 400 ms; each later phase restarts phaseStartTime, so its times count
        // from the start of that phase.
        if (effectPhase == 1) {
            if (elapsedSince(phaseStartTime) > 400) {
                effectPhase = 2;
                phaseStartTime = (int) clockMillis;
            }
        } else if (effectPhase == 2) {
            int offsetY = 20;
            int duration = 800;
            // The sprite rises 20 px over 800 ms: at 400 ms it sits at tileBaseY+10.
            int gravityOffsetY = tileBaseY + offsetY - offsetY * elapsedSince(phaseStartTime) / duration;

            drawSprite(graphics, 51, 3, effectX, gravityOffsetY, uiSprites, true);
            if (elapsedSince(phaseStartTime) > 800) {
                addScore(bombX, bombY);
                effectPhase = 3;
                phaseStartTime = (int) clockMillis;
                int spinnerAngle = 360;
                int spinnerColor = 16777215;
                int spinnerRadius = 15;
                // At the moment of impact a circle of radius 15 is drawn for that single frame.
                fillArc(effectX - spinnerRadius, gravityOffsetY - spinnerRadius, spinnerRadius * 2, spinnerRadius * 2, 0, spinnerAngle, spinnerColor);
            }
        } else if (effectPhase == 3) {
            int phase2Start = 1000;
            if (elapsedSince(phaseStartTime) > phase2Start) {
                finishAnimation(51);
                done = true;
            } else {
                tween(elapsedSince(phaseStartTime), 0, phase2Start, 0, 12, true, false, collisionResult);
                int offsetY = tileBaseY - collisionResult[1];
                drawNumberWobble(effectX, offsetY, bombY, 1, 5, 52, 62, false);
            }
        }
        return done;
    }

    static final boolean updateStageThree(int playerIndex) throws Exception {
        boolean done = false;

        graphics.setClip(0, 20, 320, 185);
        if (effectPhase == 1) {
            drawSpinner(effectX, effectY, elapsedSince(effectStartTime), 1500, 57);
            // As in updateStageOne, but the icon from animation 11 rises 60 px between 1000 and
            // 1500 ms and then stays at the top.
            if (elapsedSince(effectStartTime) >= 1000 && elapsedSince(effectStartTime) <= 1500) {
                tween(elapsedSince(effectStartTime), 1000, 1500, 0, 60, true, false, collisionResult);
                drawSprite(graphics, 11, 13, effectX, effectY - collisionResult[1], uiSprites, true);
            } else if (elapsedSince(effectStartTime) > 1500) {
                drawSprite(graphics, 11, 13, effectX, effectY - 60, uiSprites, true);
            }
            if (elapsedSince(effectStartTime) > 1750) {
                int resetButton = 12;
                lastSelected = 0;
                resetCounter(resetButton);
                phaseStartTime = (int) clockMillis;
                beginTimer(800);
                // The value from selectSlotItem is stored minus one in selectedUnit, and
                // selectedUnit+1 is passed wherever that value is needed again.
                int bossUnit = selectSlotItem(playerIndex, false, -1);
                selectedUnit = bossUnit - 1;
                doneFlag = false;
                rewardGiven = false;
                playerTurn = isUsable(selectedUnit);
                if (!bossMode) {
                    selectSlotItem(playerIndex, true, selectedUnit + 1);
                }
                effectPhase = 2;
            }
        } else if (effectPhase == 2) {
            int iconGap = 33;
            drawCard(effectX, effectY - 60 - iconGap, false, lastSelected, 5, selectedUnit, true);
            if (playerTurn) {
                int unitIndex = selectedUnit + 1;
                drawItemInfo(unitIndex);
                int slideOutDelayMs = 200;
                int dialogStartMs = 1000;
                int phaseDelayMs = slideOutDelayMs + dialogStartMs;
                // The player's branch waits 1200 ms. It then zeroes key 5 once, so an earlier
                // press cannot answer, and runs updateItemEffect until it returns true.
                if (elapsedSince(phaseStartTime) > phaseDelayMs) {
                    if (!rewardGiven) {
                        rewardGiven = true;
                        int opponentIndex = 5;
                        keyState[opponentIndex] = 0;
                        keyHoldStates[opponentIndex] = 0;
                        dialogChoice = 0;
                    }
                    if (updateItemEffect(selectedUnit, true, false, false)) {
                        setFlag(true);
                        effectPhase = 3;
                        phaseStartTime = (int) clockMillis;
                    }
                }
            } else {
                updateItemEffect(selectedUnit, true, false, true);
                int turnTime = 1000;
                // Without the player, phase 2 ends after 1000 ms, or 4000 ms in boss mode, or when
                // key 5 reads negative; dialogChoice 1 then sends phase 3 on to the lift in phase
                // 4.
                if (bossMode) {
                    turnTime = 4000;
                }
                if (elapsedSince(phaseStartTime) > turnTime || keyState[5] < 0) {
                    dialogChoice = 1;
                    effectPhase = 3;
                    phaseStartTime = (int) clockMillis;
                }
            }
        } else if (effectPhase == 3) {
            int flashInterval = 150;
            toggleFlagTimed(flashInterval);
            drawCard(effectX, effectY - 60 - 33, false, lastSelected, 5, selectedUnit, true);
            // pulseEnabled is passed after toggleFlagTimed(150), so the effect alternates every
            // 150 ms.
            updateItemEffect(selectedUnit, pulseEnabled, true, !playerTurn);
            if (elapsedSince(phaseStartTime) > 1000) {
                if (dialogChoice != 1) {
                    int levelDelta = 1;
                    // Boss mode passes selectedUnit+1 directly; otherwise that value is turned
                    // into the slot index that holds it.
                    if (bossMode) {
                        applyAction(playerIndex, selectedUnit + levelDelta, levelIndex, false);
                    } else {
                        applyAction(playerIndex, indexOfSlot(playerIndex, selectedUnit + levelDelta), levelIndex, true);
                    }
                    targetIndex = -1;
                    cursorX3 = -1;
                    bannerActive = true;

                    finishAnimation(12);
                    sessionOver = false;
                    levelLoaded = true;
                    selectedIndex = -1;
                    // Closing the effect clears the header target and returns to the screen stored
                    // in prevScreenId.
                    lastState = prevScreenId;

                    bossMode = false;
                    graphics.setClip(0, 0, 320, 225);
                    return true;
                }
                resetCounter(12);
                liftAngle = 0;
                effectPhase = 4;
                phaseStartTime = (int) clockMillis;
                isReplay = true;
            }
        } else if (effectPhase == 4) {
            int clipY = 20;
            int clipHeight = 205;
            graphics.setClip(0, clipY, 320, clipHeight);
            int i3 = effectY - 60 - 33;
            int i4 = 15;
            // bob the icon on a sine wave, then lift the chest away
            int i5 = i3 + GloftDEHO.fromFixed(GloftDEHO.sin(liftAngle) * i4);
            if (liftAngle < 128) {
                liftAngle = 128 * elapsedSince(phaseStartTime) / 600;
                drawCard(effectX, i5, false, lastSelected, 5, selectedUnit, true);
            } else {
                int chestFrame = 33;
                liftFrame = chestFrame;
                liftAngle = 128;
                // The rise is timed from the start of the phase, not from when the angle reached
                // 128, so at 600 ms the chest is already 61 of its 112 px along; after 1100 ms
                // true is returned.
                int fallY = i5 - 112 * elapsedSince(phaseStartTime) / 1100;

                drawSprite(graphics, 12, liftFrame, effectX - 17, fallY - 26, uiSprites, true);
                if (elapsedSince(phaseStartTime) > 1100) {
                    finishAnimation(12);
                    graphics.setClip(0, 0, 320, 225);
                    return true;
                }
            }
            graphics.setClip(0, 0, 320, 225);
        }
        // The full clip is restored on every path that does not return earlier with its own reset.
        graphics.setClip(0, 0, 320, 225);
        return done;
    }
/*
 * Draws the animated overlays of a 320x225 turn screen and updates them once per frame: a marker
 * that swings in over a unit, holds, then either leaves or opens a chain prompt, plus a unit
 * counter, a sliding title, message and info panels, a cycling softkey hint strip and a fading bar
 * transition. All of them share the static Graphics graphics and clockMillis, and time each effect as
 * milliseconds since a stored start stamp. Each caller must therefore set that stamp and step
 * value before calling the per-frame update, and keep calling it until it returns true. Methods
 * that narrow the clip set it back to the full 0,0,320,225 before they return.
 */


  static Animation[] extraAnimations;

    /**
     * First-pass flag of the current lastState: most branches run their setup while it is false,
     * set it to true, and clear it again whenever they move to another lastState so the next one
     * also gets its setup.
     */
    
  static boolean initialized;

  static int state;

    /**
     * Step that the timed jump at the end of drawHud3 moves to.
     */
    
  static int nextState;

  static int stepCount = 0;

  static int tick;

  static int phase;

  static Sprite[] menuSprites;

  static Sprite[] iconSprites;

  static Sprite[] tileSprites;

  static Sprite[] panelSprites;

  static Sprite[] fontSmall;

  static boolean exiting = false;

  static Image[] backgrounds;

  static int currentUnit;

  static int actionTarget;

  static boolean ready;

  static int titleStartTime;

  static boolean started;

  static int panelOffset;

  static boolean actionActive;

  static boolean repaintNeeded;

  static int counterMax;

  static boolean counterReset;

  static boolean counterVisible;

  static boolean focusChanged;

  static boolean softkeysDirty;

  static boolean softkeysHidden;

  static int titleTextId;

  static int focusIndex;

  static boolean promptConfirmed;

  static boolean promptCancelled;

  static boolean promptVisible;

  static int promptChoice;

  static boolean blinkOn;

  static int markerX;

  static int markerY;

  static int markerStep;

  static int markerAngle;

  static int markerFrame;

  static int markerStartTime;

  static int hintStartTime;

  static int hintValue;

  static int[] hints = new int[4];

  static int hintIndex;

  static int hintFrameCounter;

  static boolean hintAnimating;

  static int iconSpacing;

  static int blinkTime;

  static boolean hintLabelDirty;

  static boolean hintsCleared;

  static int hintCount;

  static int hintOffsetY;

  static int barsStartTime;

  static boolean transitionDone;

  static int barsHeight;

  static int barsColor;

  static int barsLineColor;

  static boolean transitionShown;

  static int transitionPos;

  static int transitionPrevPos;

  static boolean transitionFirst;

  static int panelScroll;

  static int transitionMode;

  static boolean transitionStarted;

  static int highlightIndex;

  static int gameMode;

  static boolean resumePending;

  static boolean chainPending;

  static int chainIndex;


  /**
   * Runs one frame of the marker's arrival and returns true once the sequence is over, either
   * after the swing-out in step 3 or after the prompt in step 4 is confirmed. The lift is
   * sin(markerAngle) times 30, scaled by fromFixed. It is applied before the angle is updated, so
   * each frame draws the angle from the frame before.
   */
  static final boolean updateMarkerArrival(int unitIndex) throws Exception {
    // Confines the marker to the band from y 20 to y 205. Every exit path restores the full clip.
    graphics.setClip(0, 20, 320, 185);
    int markerTop = markerY - 45;
    int visible = 1;
    if (markerStep == 1) {
      // swing in
      markerTop -= GloftDEHO.fromFixed(GloftDEHO.sin(markerAngle) * 30);
      // The angle ramps from 0 to 96 over 400 ms; at 200 ms it is 96*200/400 = 48.
      markerAngle = 96 * elapsedSince(markerStartTime) / 400;
      if (markerAngle >= 96) {
        markerAngle = 96;
        markerStep = 2;
        resetCounter(12);
        markerFrame = 1;
        // Restarts the clock so that step 2's 500 ms hold counts from the end of the swing, not
        // from its start.
        markerStartTime = (int) clockMillis;
      }
    } else if (markerStep == 2) {
      // hold, then resolve the step and decide whether to chain
      markerAngle = 96;
      markerTop -= GloftDEHO.fromFixed(GloftDEHO.sin(markerAngle) * 30);
      if (elapsedSince(markerStartTime) > 500) {
        // A chain continues only if the second updateAi leaves chainIndex other than -1 and
        // isUsable accepts the item in that slot (stored one-based, hence minus one).
        updateAi(false, true, true);
        if (chainPending) {
          updateAi(true, true, false);
          if (chainIndex == -1) {
            chainPending = false;
          } else {
            chainPending = isUsable(units[unitIndex].slots[chainIndex] - 1);
          }
        }
        if (!chainPending) {
          resetCounter(12);
          markerAngle = 0;
          markerFrame = 1;
          actionActive = false;
          markerStep = 3;
          markerStartTime = (int) clockMillis;
        } else {
          // Clears the prompt flags so that step 4 waits for a new confirmation, with choice 1
          // preselected.
          promptChoice = 1;
          promptCancelled = false;
          promptConfirmed = false;
          markerStep = 4;
        }
      }
    } else if (markerStep == 3) {
      // swing out and leave upwards
      markerTop = markerTop - GloftDEHO.fromFixed(GloftDEHO.sin(96) * 30)
          + GloftDEHO.fromFixed(GloftDEHO.sin(markerAngle) * 15);
      if (markerAngle < 128) {
        markerAngle = 128 * elapsedSince(markerStartTime) / 600;
      } else {
        markerFrame = 33;
        markerAngle = 128;
        // After the angle reaches 128, the marker also rises by 112 px scaled over 1100 ms,
        // measured from the same start stamp as the swing. At 880 ms that is 112*880/1100 = 89 px.
        markerTop -= 112 * elapsedSince(markerStartTime) / 1100;
        if (elapsedSince(markerStartTime) > 1100) {
          finishAnimation(12);
          graphics.setClip(0, 0, 320, 225);
          return true;
        }
      }
    } else if (markerStep == 4) {
      // wait for the prompt to be confirmed
      visible = 0;
      promptVisible = true;
      if (promptConfirmed) {
        highlightIndex = -1;
        focusIndex = -1;
        focusChanged = true;
        // On confirmation the chained action starts, and the screen goes back to savedState with
        // nextState cleared to -1.
        applyAction(unitIndex, chainIndex, actionTarget, true);
        resumePending = true;
        inputLocked = false;
        nextState = -1;
        lastState = savedState;
        finishAnimation(12);
        graphics.setClip(0, 0, 320, 225);
        return true;
      }
    }
    // visible is 0 only in step 4, so the marker is hidden while the prompt is up.
    if (visible != 0) {
      drawSprite(graphics, 12, markerFrame, markerX - 17, markerTop - 26, uiSprites, true);
    }
    graphics.setClip(0, 0, 320, 225);
    return false;
  }

  /**
   * Runs one frame of the marker leaving a unit and returns true after step 2 has run for 1000 ms.
   * The unit is refreshed first, so the marker follows the unit's current position. Step 1 holds
   * frame 1 for 500 ms.
   */
  static final boolean updateMarkerDeparture(int unitIndex) {
    units[unitIndex].updateScreenPos();
    markerX = units[unitIndex].screenPos[0];
    markerY = units[unitIndex].screenPos[1] - 45;
    int drawY = markerY;
    if (markerStep == 1) {
      markerFrame = 1;
      if (elapsedSince(markerStartTime) > 500) {
        markerStartTime = (int) clockMillis;
        markerStep++;
      }
    } else if (markerStep == 2) {
      markerFrame = 33;
      // Moves up by 2*markerY over 500 ms and keeps moving after that. With markerY 100, at 250 ms
      // drawY = 100 - 200*250/500 = 0.
      drawY = markerY - 2 * markerY * elapsedSince(markerStartTime) / 500;
      if (elapsedSince(markerStartTime) > 1000) {
        return true;
      }
    }
    graphics.setClip(0, 20, 320, 185);
    drawSprite(graphics, 12, markerFrame, markerX - 17, drawY - 52, uiSprites, true);
    graphics.setClip(0, 0, 320, 225);
    return false;
  }

  /**
   * If counterReset is set, this frame only reinitialises the counter and draws nothing.
   */
  static final void drawUnitCounter(int unitIndex, int count) throws Exception {
    if (counterReset) {
      counterReset = false;
      counterVisible = false;
      initUnitCounter(unitIndex, count, false);
      return;
    }
    units[unitIndex].updateScreenPos();
    int x = units[unitIndex].screenPos[0];
    int y = units[unitIndex].screenPos[1];
    // Caps the count at counterMax. A positive count is drawn 59 px above the unit; zero or less
    // draws text 291 twice instead, the second copy one pixel right and down with the other
    // palette argument.
    if (count > counterMax) {
      count = counterMax;
    }
    if (count > 0) {
      drawNumberWobble(x, y - 59, count, 1, 5, 52, 63, true);
      return;
    }
    fontSmall[0].drawString(graphics, GloftDEHO.getString(291), x, y - 59, 3, 1, true);
    fontSmall[0].drawString(graphics, GloftDEHO.getString(291), x + 1, y - 59 + 1, 3, 0, true);
  }

  static final void finishAnimation(int id) {
    resetCounter(id);
  }

  /**
   * Returns true with out scaled by the progress of value through start..end, in thousandths. The
   * numerator reduces to value - start, and end must be greater than start because end - start is
   * the divisor. Example: start 100, end 300, value 200 gives progress 500, so targetX 40 gives
   * 20. Outside the range both outputs become 0.
   */
  static final boolean tween(int value, int start, int end, int targetX, int targetY,
      boolean fixedX, boolean fixedY, int[] out) {
    if (value >= start && value <= end) {
      // progress through the range in thousandths
      int progress = (end - start - (end - value)) * 1000 / (end - start);
      if (fixedX) {
        out[0] = targetX;
      } else {
        out[0] = targetX * progress / 1000;
      }
      if (fixedY) {
        out[1] = targetY;
      } else {
        out[1] = targetY * progress / 1000;
      }
      return true;
    }
    out[1] = 0;
    out[0] = 0;
    return false;
  }

  static final void drawTitle(boolean skipSlide, boolean unused) throws Exception {
    // The title slides from x 0 to x 194 over 400 ms; at 100 ms x is 48. skipSlide draws it at 194
    // at once.
    if (elapsedSince(titleStartTime) < 400 && !skipSlide) {
      fontSmall[0].drawString(graphics, GloftDEHO.getString(titleTextId), 194 * elapsedSince(titleStartTime) / 400, 14, 10, 0);
      return;
    }
    fontSmall[0].drawString(graphics, GloftDEHO.getString(titleTextId), 194, 14, 10, 0);
  }

  static final void showLoadingMessage(String text, boolean withBar) throws Exception {
    graphics.setClip(0, 0, 320, 225);
    fillRect(0, 0, 320, 225, 0);
    fontSmall[0].drawString(graphics, text, 160, 112, 3, 0);
    // headerHeight is 4 when the bar is drawn and 0 otherwise.
    headerHeight = 0;
    if (withBar) {
      headerHeight = 4;
      fillRect(0, 15, 320, 3, barColor);
      drawSprite(graphics, 53, 0, 0, 4, uiSprites, true);
    }
  }

  /**
   * With full set, redraws the whole panel: a title wrapped to 300 px, one icon row, and a second
   * row only when secondIcon is not -1. It then restarts the blink cycle in the shown phase.
   * Otherwise only the footer band from y 185 is redrawn, and the prompt blinks.
   */
  static final void drawMiniGameIntro(int titleId, int panelParam, int firstIcon, int firstTextId, int secondIcon,
      int secondTextId, boolean full, int promptId) throws Exception {
    if (full) {
      drawScreenFrameWithTitle(true, panelParam, 26, false, 0);
      fontSmall[0].drawString(graphics, wrapText(0, GloftDEHO.getString(titleId), 300, true), 160, 46, 17, 0, true);
      drawScrollPanel(107, 44, 2);
      drawSprite(graphics, 36, firstIcon, 80, 107, uiSprites, true);
      fontSmall[0].drawString(graphics, wrapText(0, GloftDEHO.getString(firstTextId), 160, false), 155, 108, 6, 0);
      if (secondIcon != -1) {
        drawScrollPanel(163, 44, 2);
        drawSprite(graphics, 36, secondIcon, 80, 163, uiSprites, true);
        fontSmall[0].drawString(graphics, wrapText(0, GloftDEHO.getString(secondTextId), 160, false), 155, 164, 6, 0);
      }
      fontSmall[0].drawString(graphics, GloftDEHO.getString(96), 5, 209, 6, 1, true);
      blinkTime = (int) clockMillis;
      blinkOn = true;
    } else {
      // only the blinking prompt at the bottom is redrawn
      graphics.setClip(0, 185, 320, 40);
      drawBanner(false, 52);
      if (blinkOn) {
        fontSmall[0].drawString(graphics, GloftDEHO.getString(promptId), 160, 209, 3, 1, false);
      }
      // Flips the phase once more than 200 ms have passed. With blinkTime 1000, it flips at 1201.
      if ((int) clockMillis - blinkTime > 200) {
        blinkOn = !blinkOn;
        blinkTime = (int) clockMillis;
      }
    }
    graphics.setClip(0, 0, 320, 225);
  }

  static final void drawSoftkeys() throws Exception {
    drawSoftkeys(false, true);
  }

  static final void drawSoftkeys(boolean fullClear, boolean clear) throws Exception {
    drawSoftkeys(fullClear, clear, 0);
  }

  static final void drawSoftkeys(boolean fullClear, boolean clear, int shiftX) throws Exception {
    // A zero slot means no hint, and nothing is drawn.
    hintValue = hints[hintIndex];
    if (hintValue != 0) {
      // a hint packs kind, text id, second and first icon into one int
      int kind = hintValue >> 24 & 0xff;
      int firstIcon = hintValue & 0xff;
      int secondIcon = hintValue >> 8 & 0xff;
      int textId = hintValue >> 16 & 0xff;
      // Kind 4 is what showHint stores. It draws a fixed label and two icons, moved by shiftX and
      // hintOffsetY, and returns before the cycling code, so it never advances to another slot.
      if (kind == 4) {
        softkeysDirty = true;
        softkeysHidden = false;
        repaintNeeded = true;
        fontSmall[0].drawString(graphics, GloftDEHO.getString(12), 270 - shiftX, 216 - hintOffsetY, 10, 1, true);
        drawSprite(graphics, 36, 0, 282 - shiftX, 213 - hintOffsetY, uiSprites, true);
        drawSprite(graphics, 41, 1, 315 - shiftX, 216 - hintOffsetY, uiSprites, true);
        return;
      }
      // Kinds 0 and 2 use icon frames two higher; kinds 2 and 3 draw the icons 3 px lower.
      int frameOffset = kind != 0 && kind != 2 ? 0 : 2;
      int yOffset = kind != 2 && kind != 3 ? 0 : 3;
      iconSpacing = 0;
      // A second icon of 99 means there is none. With two icons, they sit 11 px either side of x
      // 160.
      if (secondIcon != 99) {
        iconSpacing = 11;
      }
      // For kind 1, during the first 400 ms white ellipses grow in place of the icons. At 200 ms
      // each is 14x14 at top 203. The flags force the label to be redrawn and keep repaints
      // coming.
      if (kind == 1 && (int) clockMillis - hintStartTime < 400) {
        // growing white circles before the icons appear
        fillArc(160 - 14 * ((int) clockMillis - hintStartTime) / 400 - iconSpacing,
            210 - 14 * ((int) clockMillis - hintStartTime) / 400, 29 * ((int) clockMillis - hintStartTime) / 400,
            28 * ((int) clockMillis - hintStartTime) / 400, 0, 360, 16777215);
        if (secondIcon != 99) {
          fillArc(160 - 14 * ((int) clockMillis - hintStartTime) / 400 + iconSpacing,
              210 - 14 * ((int) clockMillis - hintStartTime) / 400,
              29 * ((int) clockMillis - hintStartTime) / 400, 28 * ((int) clockMillis - hintStartTime) / 400, 0, 360,
              16777215);
        }
        hintAnimating = true;
        hintLabelDirty = true;
        softkeysDirty = true;
        repaintNeeded = true;
        return;
      }
      hintAnimating = false;
      // The cleared width is 44 for two icons and 30 for one. A full clear wipes the whole strip
      // only while the label is dirty; otherwise it wipes the centred icon area, for example x 145
      // to 175 for width 30.
      if (clear) {
        if (!fullClear) {
          clearSoftkeyArea(secondIcon != 99 ? 44 : 30);
        } else if (hintLabelDirty) {
          fillRect(0, 205, 320, 20, 0);
        } else {
          fillRect(160 - (secondIcon != 99 ? 44 : 30) / 2, 205, secondIcon != 99 ? 44 : 30, 20, 0);
        }
      }
      // The label is drawn once per dirty flag, at x 184 with two icons or 177 with one.
      if (textId != 0 && hintLabelDirty) {
        hintLabelDirty = false;
        fontSmall[0].drawString(graphics, GloftDEHO.getString(textId), 173 + (secondIcon != 99 ? 11 : 4), 209, 20, 1, true);
      }
      drawSprite(graphics, 36, firstIcon + frameOffset, 160 - iconSpacing, 210 + yOffset, uiSprites, true);
      if (secondIcon != 99) {
        // The second icon always uses a frame offset of at least 1.
        if (frameOffset == 0) {
          frameOffset = 1;
        }
        drawSprite(graphics, 37, secondIcon + frameOffset, 160 + iconSpacing, 210 + yOffset, uiSprites, true);
      }
      // hintFrameCounter reaches 1 on its first increment, so the strip advances as soon as
      // animation 36 finishes. The scan ends because the current slot is non-zero. Example: with
      // slots [a,0,b,0], index 0 moves to 2. With only one slot filled, the scan wraps back to it
      // and nothing restarts.
      if (uiSprites[36].isFinished()) {
        hintFrameCounter++;
        if (hintFrameCounter >= 1) {
          hintFrameCounter = 0;
          // move on to the next non-empty hint
          int previousIndex = hintIndex;
          hintIndex++;
          while (hints[hintIndex % 4] == 0) {
            hintIndex++;
          }
          hintIndex %= 4;
          if (hintIndex != previousIndex) {
            restartHints(false);
            hintLabelDirty = true;
          }
        }
      }
    }
  }

  static final void showDefaultHint(int slot) {
    showHint(slot, 2);
  }

  /**
   * Stores a kind 4 hint with no icons or text, and the vertical offset used when it is drawn.
   */
  static final void showHint(int slot, int offsetY) {
    hintLabelDirty = true;
    hintsCleared = false;
    hintOffsetY = offsetY;
    setHint(slot, 99, 99, 0, 4);
  }

  static final void setHint(int slot, int firstIcon, int secondIcon, int textId, int kind) {
    // hintCount becomes slot+1 even if higher slots are still filled. Each field is masked to 8
    // bits, so 300 is stored as 44.
    hintCount = slot + 1;
    hintsCleared = false;
    hints[slot] = 0;
    hints[slot] = (kind & 0xff) << 24 | (textId & 0xff) << 16 | (secondIcon & 0xff) << 8 | firstIcon & 0xff;
  }

  /**
   * Always rewinds animations 36, 37 and 41 and restamps hintStartTime, so kind 1's growing effect
   * replays. With clear, it also empties the slots and returns to slot 0.
   */
  static final void restartHints(boolean clear) {
    if (clear) {
      clearHints();
      hintIndex = 0;
    }
    resetCounter(36);
    resetCounter(37);
    resetCounter(41);
    hintFrameCounter = 0;
    hintStartTime = (int) clockMillis;
  }

  static final void clearHints() {
    // Guarded by hintsCleared, so repeated calls do nothing until setHint or showHint fills a slot
    // again.
    if (!hintsCleared) {
      for (int index = 0; index < hints.length; index++) {
        hints[index] = 0;
      }
      softkeysDirty = true;
      hintsCleared = true;
    }
  }

  static final void drawStageView(int height, int color, int lineColor, boolean withLines) throws Exception {
    drawBackdrop(height, color, lineColor, withLines, true);
  }

  static final void drawBackdrop(int height, int color, int lineColor, boolean withLines, boolean withTitle)
      throws Exception {
    fillRect(0, 0, 320, height, color);
    // The bottom bar starts at 225 - height and is always 34 high.
    fillRect(0, 225 - height, 320, 34, color);
    // Text 305 is centred in the top bar, except when gameState is 23.
    if (withTitle && gameState != 23) {
      fontSmall[0].drawString(graphics, GloftDEHO.getString(305), 160, height / 2, 3, 1, false);
    }
    if (withLines) {
      // With height 20, the 3 px line sits at y 11 and the 13 px line at y 208.
      fillRect(0, 11 + (height - 20), 320, 3, lineColor);
      fillRect(0, 225 - height + 3, 320, 13, lineColor);
    }
  }

  /**
   * Must be called before updateBarsTransition, because it sets the start stamp and resets the
   * bars to 34 px of black. It also prepares unit 0 and the current unit's type with argument 4,
   * and copies gameMode into transitionMode.
   */
  static final void startBarsTransition() {
    barsStartTime = (int) clockMillis;
    transitionDone = false;
    transitionShown = true;
    transitionPos = 0;
    transitionPrevPos = transitionPos;
    panelOffset = 0;
    panelScroll = 0;
    transitionFirst = true;
    barsHeight = 34;
    barsColor = 0;
    barsLineColor = 0;
    setUnitBonus(0, 4);
    setUnitBonus(units[currentUnit].typeId, 4);
    refreshStatus();
    transitionMode = gameMode;
    transitionStarted = true;
  }

  static final void updateBarsTransition(boolean draw, int extraHeight) throws Exception {
    int unused = 0;
    // For the first 800 ms, interpolateColor blends both colours from black, and the height shrinks from
    // 20 + extraHeight to 20. With extraHeight 14, at 400 ms the height is 27. After that the
    // colours and the 20 px height are fixed.
    if ((int) clockMillis - barsStartTime < 800) {
      // fade from black and shrink the bars
      barsColor = interpolateColor(barsStartTime, 800, 0, 0, 0, 255, 255, 255);
      barsLineColor = interpolateColor(barsStartTime, 800, 0, 0, 0, 135, 204, 255);
      barsHeight = 20 + extraHeight - extraHeight * ((int) clockMillis - barsStartTime) / 800;
    } else {
      barsColor = 16777215;
      barsLineColor = 1089535;
      barsHeight = 20;
    }
    if (draw) {
      drawBackdrop(barsHeight, barsColor, barsLineColor, true, false);
    }
  }
/*
 * Draws and advances a full-screen round sequence on a 320x225 canvas. drawHud3 is called once per
 * frame: it paints the top and bottom bars, the hero, banner and text layers for the current
 * gameState2, then runs a switch that performs the state's entry setup and transition. States
 * share a few static fields: stateEntered marks whether entry setup has run, startTime with
 * elapsedSince times each state, and a negative keyState entry counts as a press. drawPanel draws
 * framed boxes used by the option-list drawers, which cache their measured height in doneFlag.
 * drawLevelRow lays out a row of character slots that playWinAnimation redraws with a growing
 * wobble.
 */

    static int menuState;
    static boolean forceRedraw;
    static boolean resumed;
    static boolean paused;
    static int selectedIndex = -1;
    static int scrollX;
    static int scrollY;
    static Sprite[] largeFonts;
    static Sprite[] mediumFonts;
    static Sprite[] smallFonts;
    static Sprite[] numberFonts;
    /**
     * When set, the pipe and result states repaint their background or overlay before the frame's
     * partial updates; the pause menu sets it on entry and again on resume so the restored state
     * repaints fully.
     */
    static boolean loading;
    static boolean demoMode;
    static int eventId;
    static boolean autoAdvance;
    static boolean battleWon;
    /**
     * Snapshot of clockMillis taken on most state changes; elapsedSince(startTime) drives
     * slide-ins, key delays and the timed jump at the end of drawHud3.
     */
    /**
     * Set in the static initializer to the clock reading at class load. Any duration measured from
     * it includes time spent before the first frame.
     */
    
    static int startTime;
    static int bonusCount;
    static boolean isCheat;
    static boolean needsReload = false;
    static boolean gotStar;
    static boolean isWarningShown;
    static boolean blocked;
    static boolean helpOpened;
    static boolean isActive;
    static boolean levelFinished;
    static boolean lastRoundMatched;
    static int lastFrameIndex;
    static boolean drawSprites;
    static boolean chosen;
    static int lastTick2;
    /**
     * Set once more than 800 ms have passed since lastTick2, which freezes the bar height at 34.
     */
    static boolean smallScreen;
    /**
     * Height in pixels of the top and bottom bars, recomputed every frame from lastTick2.
     */
    static int bgColor;
    static int fadeX;
    static int fadeY;
    /**
     * Current step of the round sequence. The switch handles 1 to 7, 9, 10 and 13 to 16, and
     * several steps hand over to 17.
     */
    static int gameState2;
    /**
     * When true and more than scoreC ms have passed since startTime, drawHud3 jumps to nextState.
     * Step 3 is the only one that sets it.
     */
    static boolean timeLimited;
    /**
     * False means the current step still has to run its entry block. Every transition clears it,
     * so the next frame sets the new step up.
     */
    static boolean stateEntered;
    /**
     * Time limit in ms for timeLimited steps; step 3 sets it to 3500.
     */
    static int scoreC;
    static boolean backgroundDrawn;
    static int heroTextId;
    static int heroX;
    static int heroY;
    /**
     * Cleared on entry to step 1, so heroX and heroY are read from the actor only once per
     * sequence.
     */
    static boolean heroPosSet;
    static int panelX;
    static int panelY;
    static boolean confirmedChoice;
    static int listHeight;
    static int listTitleHeight;
    /**
     * Height of the band that playWinAnimation scans, set by drawLevelRow to 46.
     */
    static int listRowCount;
    /**
     * Top of that band, set by drawLevelRow to 66. That is the slot baseline 112 minus 46.
     */
    static int listTop;
    /**
     * Sine phase stepped by 15 per strip and wrapped at 255 in playWinAnimation.
     */
    static int flashPhase;
    /**
     * Wobble amplitude that grows from 0 to 12 over 800 ms in playWinAnimation.
     */
    static int flashStep;
    static int roundStartTime;
    static int savedScore2;
    /**
     * Row chosen in the list. It counts as the matching answer when it equals lastRow, which step
     * 6 sets to cellType - 1.
     */
    static int currentRow;
    static int lastRow;
    static int listBase;
    static boolean listDrawn;
    static boolean alertFlag;
    static boolean levelStarted;
    static int cellType;
    static boolean actionReady;
    static int levelCount;
    /**
     * Key flags; a negative entry counts as pressed. Index 5 advances most steps, and index 6
     * forces the finish path in step 9.
     */
    /**
     * Read per key index: a positive value at 3 or 4 moves the player left or right, and a
     * negative value at 1 or 5 starts a throw.
     */
    /**
     * Per-key state read by index; updateSpecialStates takes a negative entry as the trigger for
     * one-shot actions such as confirm and menu steps, and a positive entry for held movement in
     * the pipe and balance games.
     */
    /**
     * Indexed by key slot; updateStageThree zeroes index 5 here and in keyHoldStates and treats a
     * negative value at index 5 as a press that ends its wait.
     */
    /**
     * paint copies it from keyHoldStates once per frame (snapshotKeys): a held key reads 1, 2, 3
     * ... on successive frames, a released one its negated count for one frame, then 0.
     */
    
    static byte[] keyState = new byte[23];

    // Draws the current step of the round sequence and advances its state machine.
    static final void drawHud3() throws Exception {
        // fadeX is passed as the fill value for both bars.
        fadeX = 0;
        fadeY = 0;
        bgColor = 34;
        // Bars grow from 20 to 34 pixels over 800 ms. At 400 ms the height is 20 + 14*400/800 =
        // 27.
        smallScreen = elapsedSince(lastTick2) > 800;
        if(!smallScreen)
            bgColor = 20 + (14 * elapsedSince(lastTick2)) / 800;
        // Step 6 draws its own full-screen list, so the bars are skipped there unless forceRedraw
        // asks for them.
        if(forceRedraw || gameState2 != 6) {
            graphics.setClip(0, 0, 320, 225);
            fillRect(0, 0, 320, bgColor, fadeX);
            fillRect(0, 225 - bgColor, 320, bgColor, fadeX);
        }
        // Sparkles appear in steps 2 to 5 and 8. They are clipped to the band between the bars,
        // for example y 34 to 191 when bgColor is 34.
        if(gameState2 >= 2 && gameState2 < 9 && gameState2 != 6 && gameState2 != 7) {
            addSparkle();
            graphics.setClip(0, bgColor, 320, 225 - 2 * bgColor);
            updateSparkles(false, 225 - bgColor, true);
        }
        // The hero is drawn only in these steps, and in step 1 only after its entry frame.
        if((stateEntered && gameState2 == 1) || gameState2 == 2 || gameState2 == 3 || gameState2 == 14 || gameState2 == 13 || gameState2 == 16 || gameState2 == 4 || gameState2 == 5 || gameState2 == 15) {
            if(!heroPosSet) {
                // Actor coordinates are fixed-point, so shifting right by 8 gives pixels. The
                // sprite sits 20 pixels below the actor's y.
                heroX = World.instances[World.characterBase].posX >> 8;
                heroY = (World.instances[World.characterBase].posY >> 8) + 20;
                heroPosSet = true;
            }
            if(gameState2 == 1) {
                // The frame saved after the previous draw is put back before drawing, so animation
                // 18 continues across frames.
                if(World.instances[World.characterBase + 3].sequence != lastFrameIndex)
                    World.instances[World.characterBase + 3].sequence = lastFrameIndex;
                drawSprite(graphics, World.characterBase + 3, 18, heroX, heroY, World.instances, true);
                lastFrameIndex = World.instances[World.characterBase + 3].sequence;
                drawCards();
            } else
            if(gameState2 == 16) {
                drawSprite(graphics, World.characterBase + 3, 16, heroX, heroY, World.instances, true);
                drawCards();
            } else
            if(gameState2 == 15 && (gameState2 != 15 || stateEntered)) {
                if(stateEntered) {
                    drawSprite(graphics, World.characterBase + 3, 27, heroX, heroY, World.instances, true);
                    drawCards();
                }
            } else {
                drawSprite(graphics, World.characterBase + 3, 14, heroX, heroY, World.instances, true);
                drawCards();
            }
        }
        // Banner sprite 37 picks its frame by step: 22 in step 2, 23 in steps 3 to 5, 25 in step
        // 14 and on step 15's entry frame, and 24 in step 13.
        if(gameState2 == 2 || gameState2 == 3 || gameState2 == 4 || gameState2 == 5 || gameState2 == 14 || gameState2 == 13 || gameState2 == 15) {
            if(gameState2 == 2) {
                drawSprite(graphics, 37, 22, heroX, heroY, uiSprites, true);
            } else
            if(gameState2 == 3 || gameState2 == 4 || gameState2 == 5) {
                drawSprite(graphics, 37, 23, heroX, heroY, uiSprites, true);
            } else
            if(gameState2 == 14 || (gameState2 == 15 && !stateEntered)) {
                drawSprite(graphics, 37, 25, heroX, heroY, uiSprites, true);
            } else
            if(gameState2 == 13)
                drawSprite(graphics, 37, 24, heroX, heroY, uiSprites, true);
        }
        if(gameState2 == 2 || gameState2 == 3 || gameState2 == 4 || gameState2 == 5 || gameState2 == 9)
            drawCards();
        if((stateEntered && gameState2 == 1) || gameState2 == 3 || gameState2 == 2)
            drawCenteredText(150, 0);
        // The panel slides in over the first 250 ms. At 100 ms it is at (256, 63), and near 250 ms
        // it is at about (161, 158), just before it snaps to (160, 159).
        if(gameState2 == 3) {
            if(elapsedSince(startTime) < 250) {
                panelX = 320 - (320 * elapsedSince(startTime)) / 500;
                panelY = (318 * elapsedSince(startTime)) / 500;
            } else {
                panelX = 160;
                panelY = 159;
            }
            // Two triangles share the base from panelX-50 to panelX+50. One apex is 42 pixels
            // above it and the other 42 below.
            fillTriangle(panelX - 50, panelY, (panelX - 50) + 66, panelY - 42, panelX + 50, panelY, 0xffffff);
            fillTriangle(panelX - 50, panelY, panelX + 50, panelY, (panelX - 50) + 33, panelY + 42, 0xffffff);
        }
        if(tutorialActive && gameState2 == 3) {
            // The box is 227 wide and 10 pixels taller than the text wrapped to 213, so the text
            // has a 7-pixel margin on each side.
            drawPanel(160, 159, 227, measureWrappedLines(0, GloftDEHO.getText(heroTextId, 2), 213, true) + 10, true, false, 0, 4);
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(heroTextId, 2), 213, true), 160, 161, 3, 0, true);
        }
        if(gameState2 == 4)
            fonts[0].drawString(graphics, GloftDEHO.getText(heroTextId, 2), 160, bgColor / 2, 3, 1, true);
        if(gameState2 == 9)
            fonts[0].drawString(graphics, GloftDEHO.getString(305), 160, bgColor / 2, 3, 1, false);
        switch(gameState2) {
        case 1:
            timeLimited = false;
            // Entry setup for step 1 ends the frame early with break, so the animation-finished
            // check starts on the next frame.
            if(!stateEntered) {
                listDrawn = false;
                needsReload = false;
                levelStarted = false;
                stateEntered = true;
                startTime = (int)clockMillis;
                triggerEvent(5, 20);
                heroPosSet = false;
                sprites[units[currentUnit].ids[0]].setAnim(21);
                World.instances[World.characterBase + 3].setAnim(18);
                isWarningShown = false;
                break;
            } else
            if(!isWarningShown) {
                isWarningShown = true;
                System.out.println("tester111111111111111111111111111111111111111111111111111111111111111111111111111111");
                startSound(5, 0, 1);
            }
            // When the character animation ends, the banner counter is restarted because step 2
            // waits on isSpriteDone(37).
            if(World.instances[World.characterBase + 3].isFinished()) {
                World.instances[World.characterBase + 3].setAnim(14);
                gameState2 = 2;
                resetCounter(37);
                lastFrameIndex = 0;
            }
            break;

        // Waits for the banner, then clears tutorialActive so that step 3 calls beginTimer exactly
        // once.
        case 2:
            if(isSpriteDone(37)) {
                tutorialActive = false;
                gameState2 = 3;
                startTime = (int)clockMillis;
                resetCounter(35);
            }
            break;

        case 3:
            // The only timed step. Without a key press it moves to step 4 after 3500 ms.
            timeLimited = true;
            scoreC = 3500;
            nextState = 4;
            if(elapsedSince(startTime) > 250) {
                if(!tutorialActive)
                    beginTimer(200);
                tutorialActive = true;
                // When tween reports true for the window 250 to 500 ms after entry, its
                // results are subtracted from 60 to size a circle that stays centred on (160,
                // 159).
                if(tween((int)clockMillis, startTime + 250, startTime + 250 + 250, 60, 60, false, false, collisionResult))
                    fillArc(160 - (60 - collisionResult[0]) / 2, 159 - (60 - collisionResult[1]) / 2, 60 - collisionResult[0], 60 - collisionResult[1], 0, 360, 0xffffff);
                if(tween((int)clockMillis, startTime + 250, startTime + 250 + 250, 60, 0, false, true, collisionResult))
                    drawLine(160 - collisionResult[0] / 2, 159, 160 + collisionResult[0] / 2, 159, 0xecf5ff);
            }
            // Presses are ignored for the first 500 ms, so a key still held from an earlier step
            // cannot skip this one.
            if(elapsedSince(startTime) > 500 && keyState[5] < 0) {
                startTime = (int)clockMillis;
                gameState2 = nextState;
                stateEntered = false;
            }
            break;

        case 4:
            timeLimited = false;
            if(!stateEntered) {
                showDefaultHint(0);
                startTime = (int)clockMillis;
                stateEntered = true;
                dirty = false;
                loadDialog(units[currentUnit].level, 15);
                stepCell();
            }
            drawTitleBar(0);
            drawTextPanel(messageId, 2, 0, true);
            if(keyState[5] < 0) {
                // With skipEnabled, or on map 22 once help has been opened, the press jumps
                // straight to the success path (step 14) instead of step 5.
                if(!World.skipEnabled && (World.stage != 22 || !helpOpened)) {
                    gameState2 = 5;
                } else {
                    restartHints(true);
                    gotStar = true;
                    gameState2 = 14;
                    combo++;
                    // confirmedChoice records whether the chosen row matches, as it does on the
                    // other routes into step 14.
                    confirmedChoice = currentRow == lastRow;
                    resetCounter(37);
                }
                stateEntered = false;
                dirty = false;
            }
            break;

        case 5:
            timeLimited = false;
            // Runs in three frames: entry and refresh, then the default hint once, then waiting for the key.
            if(!stateEntered) {
                stateEntered = true;
                backgroundDrawn = false;
                startTime = (int)clockMillis;
                restartHints(true);
            } else
            if(!backgroundDrawn) {
                backgroundDrawn = true;
                showDefaultHint(0);
            } else
            if(keyState[5] < 0)
                if(World.stage == 22) {
                    gotStar = true;
                    gameState2 = 14;
                    combo++;
                    confirmedChoice = currentRow == lastRow;
                    resetCounter(37);
                } else {
                    startTime = (int)clockMillis;
                    gameState2 = 6;
                    stateEntered = false;
                    clearKeyStates();
                }
            drawTitleBar(0);
            if(World.stage == 22 && !helpOpened)
                drawTextPanel(315, 0, 0, false);
            else
                drawTextPanel(212, 0, 1, false);
            break;

        case 6:
            // A resumed game forces the list back into its active state.
            if(resumed) {
                chosen = true;
                isActive = true;
            }
            timeLimited = false;
            if(!stateEntered) {
                clearKeyStates();
                loadDialog(units[currentUnit].level, 18);
                stepCell();
                // The message id picked by stepCell is kept as the list heading, because messageId
                // changes later.
                savedScore2 = messageId;
                isActive = true;
                dirty = false;
                currentRow = 0;
                // The matching row is one less than the cell type that stepCell left.
                lastRow = cellType - 1;
                alertFlag = false;
                listBase = 0;
                initList(units[currentUnit].level);
                fillRect(0, 225 - bgColor, 320, bgColor, fadeX);
                restartHints(true);
                chosen = true;
                setHint(0, 0, 99, 23, 3);
                setHint(1, 75, 75, 22, 3);
            }
            // The full background and heading are painted only on entry or when forceRedraw is
            // set. Later frames let updateList redraw just its own area.
            if(!stateEntered || forceRedraw) {
                listDrawn = true;
                graphics.setClip(0, 34, 320, 157);
                drawWipe(185, 0, 0xa9daff, false);
                graphics.setClip(0, 0, 320, 225);
                fillRect(0, 0, 320, 41, 0);
                fillRect(0, 225 - bgColor, 320, bgColor, 0);
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(savedScore2, 2), 280, true), 160, 3, 17, 1, true);
                stateEntered = true;
            }
            // updateList returns true once a row is chosen, and the result is then shown in step
            // 7.
            if(updateList(false)) {
                startTime = (int)clockMillis;
                gameState2 = 7;
                stateEntered = false;
            }
            fillRect(138, 225 - bgColor, 44, bgColor - 20, 0);
            break;

        case 7:
            // On resume the entry block runs again to repaint the background that was lost.
            if(resumed)
                stateEntered = false;
            if(!stateEntered) {
                graphics.setClip(0, 34, 320, 157);
                drawWipe(185, 0, 0xa9daff, false);
                graphics.setClip(0, 0, 320, 225);
                fillRect(0, 0, 320, 41, 0);
                setFlag(true);
                stateEntered = true;
                showDefaultHint(0);
                // The logged event depends on the outcome: 6 for a match with levels left, 5 for a
                // match on the last level, and 4 for a mismatch.
                if(currentRow == lastRow)
                    if(units[currentUnit].level + 1 < levelCount)
                        startSound(6, 0, 1);
                    else
                        startSound(5, 0, 1);
                else
                    startSound(4, 0, 1);
            } else {
                fillBanner(0, 76, 320, 22, currentRow != lastRow ? 12594220 : 2932886);
                toggleFlagTimed(500);
                fillRect(0, 0, 320, 41, 0);
                // On a match, the text and badge also depend on whether units[currentUnit].level +
                // 1 is still below levelCount.
                if(currentRow == lastRow) {
                    if(confirmPending)
                        fonts[0].drawString(graphics, GloftDEHO.getString(208), 160, 20, 3, 1, true);
                    if(units[currentUnit].level + 1 < levelCount) {
                        fonts[0].drawString(graphics, GloftDEHO.getString(210), 160, 90, 3, 1, true);
                        drawBadge(9, 160, 128);
                    } else {
                        fonts[0].drawString(graphics, GloftDEHO.getString(296), 160, 90, 3, 1, true);
                    }
                } else {
                    if(confirmPending)
                        fonts[0].drawString(graphics, GloftDEHO.getString(209), 160, 20, 3, 1, true);
                    fonts[0].drawString(graphics, GloftDEHO.getString(211), 160, 90, 3, 1, true);
                    drawBadge(4, 160, 128);
                }
                if(keyState[5] < 0) {
                    gotStar = currentRow == lastRow;
                    stateEntered = false;
                    listDrawn = false;
                    // combo grows only when the previous round also matched. lastRoundMatched holds the
                    // previous result here, and a mismatch resets it.
                    if(currentRow == lastRow) {
                        gameState2 = 14;
                        if(lastRoundMatched)
                            combo++;
                        lastRoundMatched = true;
                    } else {
                        gameState2 = 13;
                        lastRoundMatched = false;
                    }
                    confirmedChoice = currentRow == lastRow;
                    resetCounter(37);
                    restartHints(true);
                }
            }
            break;

        // Entry picks the message for this step, resets battleWon and dirty, and asks stepCell
        // whether this is the last cell.
        case 9:
            timeLimited = false;
            if(!stateEntered) {
                stateEntered = true;
                if(gameState2 == 9) {
                    blocked = false;
                    loadDialog(units[currentUnit].level, 8);
                    startSound(7, 0, 1000);
                } else
                if(gameState2 == 13)
                    loadDialog(units[currentUnit].level - 1, 13);
                else
                    loadDialog(0, 14);
                restartHints(true);
                showDefaultHint(0);
                battleWon = false;
                dirty = false;
                actionReady = stepCell();
                // Cell type 99 is drawn as plain centred text with no sprite. Marking it drawn
                // lets the key act at once.
                if(cellType == 99)
                    backgroundDrawn = true;
            } else {
                // The key at index 6 sets blocked, which takes the finish path on this same frame
                // whatever actionReady was.
                if(keyState[6] < 0) {
                    blocked = true;
                    actionReady = true;
                    if(World.skipEnabled)
                        confirmedChoice = true;
                }
                // Because && binds tighter than ||, this reads as (backgroundDrawn and key
                // pressed) or blocked.
                if(backgroundDrawn && keyState[5] < 0 || blocked)
                    if(actionReady) {
                        if(gameState2 == 9) {
                            stateEntered = false;
                            actionReady = false;
                            startTime = (int)clockMillis;
                            pushBit(false);
                            // The vibration runs only while the unit's level is below levelCount
                            // and soundEnabled is set.
                            if(units[currentUnit].level < levelCount && soundEnabled)
                                GloftDEHO.vibrate(0);
                            if(units[currentUnit].level != levelCount) {
                                if(goalReached) {
                                    // When goalReached, the move uses the next spawn point in
                                    // turn. spawnIndex wraps, so with three points index 2 goes
                                    // back to 0.
                                    byte byte0 = World.spawnPoints[World.spawnIndex][0];
                                    byte byte1 = World.spawnPoints[World.spawnIndex][1];
                                    World.spawnIndex = (World.spawnIndex + 1) % World.spawnPoints.length;
                                    // Unit positions are shifted right by 6 to get map coordinates
                                    // for moveTo.
                                    World.moveTo(units[currentUnit].pos[0] >> 6, units[currentUnit].pos[1] >> 6, false, byte0, byte1);
                                } else {
                                    World.moveTo(units[currentUnit].pos[0] >> 6, units[currentUnit].pos[1] >> 6, false, 0, 1);
                                }
                            } else {
                                World.moveTo(units[currentUnit].pos[0] >> 6, units[currentUnit].pos[1] >> 6, false, 0, 1);
                            }
                            setFlag(true);
                            levelFinished = true;
                            gameState2 = 17;
                        } else {
                            if(gameState2 == 14) {
                                goalReached = false;
                                units[currentUnit].level = levelCount;
                            }
                            gameState2 = 17;
                        }
                        battleWon = true;
                        restartHints(true);
                    } else {
                        dirty = false;
                        actionReady = stepCell();
                        backgroundDrawn = false;
                        battleWon = false;
                    }
                // Clip is reset to the full screen because the sparkle pass above may have
                // narrowed it.
                graphics.setClip(0, 0, 320, 225);
                // The cell sprite is painted on the first frame after each step. backgroundDrawn
                // then also gates the key in the check above.
                if(!backgroundDrawn) {
                    backgroundDrawn = true;
                    dirty = false;
                    startTime = (int)clockMillis;
                    drawSprite(graphics, cellType, 0, 0, 225, uiSprites, true);
                }
                if(!battleWon)
                    if(cellType == 99)
                        drawCenteredText(messageId, 2);
                    else {
                        drawSprite(graphics, cellType, 0, 0, 225, uiSprites, true);
                        drawTextPanel(messageId, 2, 0, false);
                    }
            }
            break;

        case 10:
            timeLimited = false;
            // Sets up the menu and moves to step 9 in the same frame. stateEntered stays false, so
            // step 9 runs its entry block next frame.
            if(!stateEntered) {
                stopAnim(currentUnit);
                menuState = 47;
                lastState = 97;
                hintShown = false;
                roundStartTime = (int)clockMillis;
                levelStarted = true;
                bombArmed = false;
                gameState2 = 9;
                stateEntered = false;
                drawSprites = true;
            }
            break;

        // After a mismatch, waits for the banner restarted in step 7, then plays the step 16 pose.
        case 13:
            timeLimited = false;
            if(isSpriteDone(37)) {
                gameState2 = 16;
                stateEntered = false;
            }
            break;

        case 14:
            timeLimited = false;
            // Setting helpOpened changes the map 22 routes in steps 4 and 5 on later rounds.
            helpOpened = true;
            if(isSpriteDone(37)) {
                gameState2 = 15;
                stateEntered = false;
            }
            break;

        // Plays animation 27 once. When it ends, the character goes back to 18 and control passes
        // to step 10.
        case 15:
            timeLimited = false;
            if(!stateEntered) {
                World.instances[World.characterBase + 3].setAnim(27);
                stateEntered = true;
            } else
            if(World.instances[World.characterBase + 3].isFinished()) {
                World.instances[World.characterBase + 3].setAnim(18);
                gameState2 = 10;
                stateEntered = false;
            }
            break;

        case 16:
            timeLimited = false;
            // Leaves for step 17 as soon as animPlaying is false after the pose is set.
            if(!stateEntered) {
                World.instances[World.characterBase + 3].setAnim(16);
                stateEntered = true;
            } else
            if(!animPlaying) {
                isCheat = false;
                gameState2 = 17;
                stateEntered = false;
            }
            break;
        }
        // Timed steps move on by themselves once their time is up
        if(elapsedSince(startTime) > scoreC && timeLimited) {
            startTime = (int)clockMillis;
            gameState2 = nextState;
            stateEntered = false;
        }
    }

    /**
     * Draws a framed box in 3-pixel layers. With centered, posX and posY are the box centre;
     * otherwise they are the top-left corner. style picks the border and fill colours and the
     * corner sprite set.
     */
    static final void drawPanel(int posX, int posY, int boxW, int boxH, boolean centered, boolean showTail, int offset, int style) {
        if(centered) {
            posX -= boxW / 2;
            posY -= boxH / 2;
        }
        // The usable width is 3 pixels less than boxW, and every later coordinate uses this
        // reduced width.
        boxW -= 3;
        // Two fills offset 2 to 3 pixels right and down, each with its corners cut, make the drop
        // shadow behind the frame.
        fillRect(posX + 3 + 2, posY + 3, boxW - 6 + 1, boxH + 1, 0);
        fillRect(posX + 2, posY + 3 + 3, boxW + 1, boxH - 6 + 1, 0);
        // Corner and shadow sprites are skipped on screen 166 and when the box is too narrow for
        // them.
        if(boxW > 6 && lastState != 166) {
            drawSprite(graphics, 11, 30, posX + boxW + 2, posY + 3, uiSprites, true);
            drawSprite(graphics, 11, 31, posX + 2, (posY + boxH) + 3, uiSprites, true);
            drawSprite(graphics, 11, 32, posX + boxW + 2, (posY + boxH) + 3, uiSprites, true);
        }
        // Border colour: styles 1 and 3 share one, styles 2 and 4 share another, and any other
        // style keeps the first value.
        int i = 6328552;
        if(style == 3 || style == 1)
            i = 15681137;
        else
        if(style == 4 || style == 2)
            i = 3385933;
        drawRect(posX + 3, posY, boxW - 6, boxH, 0xffffff);
        drawRect(posX + 3, posY + 1, boxW - 6, boxH - 2, i);
        drawRect(posX, posY + 3, boxW, boxH - 6, 0xffffff);
        drawRect(posX + 1, posY + 3, boxW - 2, boxH - 6, i);
        // Only styles 1 and 2 get a tinted fill; every other style, including 3 and 4, is filled
        // with 0xffffff.
        if(style == 2 || style == 1)
            fillRect(posX + 2, posY + 2, boxW - 4 + 1, boxH - 4 + 1, style != 2 ? 16763337 : 15004898);
        else
            fillRect(posX + 2, posY + 2, boxW - 4 + 1, boxH - 4 + 1, 0xffffff);
        if(boxW > 6 && lastState != 166) {
            // Styles 3 and 4 reuse the corner frames of 1 and 2. For example, style 4 gives j = 2
            // and frames 19, 22, 25 and 28.
            int j = style != 3 && style != 4 ? style : style - 2;
            drawSprite(graphics, 11, 17 + j, posX, posY, uiSprites, true);
            drawSprite(graphics, 11, 20 + j, posX + boxW, posY, uiSprites, true);
            drawSprite(graphics, 11, 23 + j, posX, posY + boxH, uiSprites, true);
            drawSprite(graphics, 11, 26 + j, posX + boxW, posY + boxH, uiSprites, true);
        }
        // The tail sprite hangs below the bottom edge, 14 pixels in from the left and moved left
        // by offset.
        if(showTail && boxW > 14)
            drawSprite(graphics, 11, 29, posX + 14 - offset, posY + boxH, uiSprites, true);
    }

    /**
     * Draws an option list without per-row values, with showValues false and values null.
     */
    static final void drawOptionListShort(int titleId, boolean hasRows, int rowFirstId, int rowCount, int selectedRow, int markedRow, int left, int top, int width, boolean highlightSelected, int panelStyle) throws Exception {
        drawOptionListChecked(titleId, hasRows, rowFirstId, rowCount, selectedRow, markedRow, left, top, width, highlightSelected, panelStyle, false, null);
    }

    /**
     * Draws an option list with optional per-row values; the title is always shown and is drawn in
     * the normal size.
     */
    static final void drawOptionListChecked(int titleId, boolean hasRows, int rowFirstId, int rowCount, int selectedRow, int markedRow, int left, int top, int width, boolean highlightSelected, int panelStyle, boolean showValues, int values[])
          throws Exception {
        drawOptionListFull(titleId, hasRows, rowFirstId, rowCount, selectedRow, markedRow, left, top, width, highlightSelected, panelStyle, showValues, values, false, false);
    }

    /**
     * Draws a panel with an optional wrapped title and one line per row. It places a cursor sprite
     * on selectedRow and an optional tag on the right of each row.
     */
    static final void drawOptionListFull(int titleId, boolean hasRows, int rowFirstId, int rowCount, int selectedRow, int markedRow, int left, int top, int width, boolean highlightSelected, int panelStyle, boolean showValues, int values[], boolean smallTitle,
          boolean titleEnabled)
            throws Exception {
        int j = 0;
        // Panel height is measured once and kept until the list is reset
        if(!doneFlag) {
            dialogChoice = 0;
            listTitleHeight = 0;
            if(titleId != -1)
                listTitleHeight = measureWrappedLines(0, GloftDEHO.getString(titleId), width - 10, smallTitle);
            listHeight = 10 + listTitleHeight;
            if(hasRows)
                for(j = 0; j < rowCount; j++)
                    listHeight += 5 + measureWrappedLines(0, GloftDEHO.getString(rowFirstId + j), width - 10, true);
            doneFlag = true;
        }
        drawPanel(left, top, width, listHeight, false, false, 0, panelStyle);
        toggleFlagTimed(500);
        // When titleEnabled is set, the title appears only while confirmPending is true.
        if(titleId != -1 && (!titleEnabled || (titleEnabled && confirmPending)))
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(titleId), width - 10, smallTitle), left + 5, top + 5, 20, smallTitle ? 1 : 0);
        if(hasRows) {
            for(j = 0; j < rowCount; j++) {
                // Rows are indented 20 pixels when there is a title, leaving room for the cursor
                // sprite.
                int i = left + 5 + (titleId != -1 ? 20 : 0);
                // The selected row's text is left out unless highlightSelected is set. When it is
                // drawn, it uses text style 1.
                if(j == selectedRow && highlightSelected || j != selectedRow)
                    fonts[0].drawString(graphics, GloftDEHO.getString(rowFirstId + j), i, top + 5 + listTitleHeight + (j + 1) * 5 + j * 9 + 2, 20, j != selectedRow ? 0 : 1);
                // A zero in values hides the tag for that row. With showValues, values must be
                // non-null, or values[j] throws.
                if(values != null && values[j] == 0)
                    continue;
                if(showValues) {
                    // A value of -1 is shown as X instead of a number.
                    if(values[j] != -1)
                        drawNumberTag(left + width - 25, top + 5 + listTitleHeight + (j + 1) * 5 + j * 9, values[j]);
                    else
                        fonts[0].drawString(graphics, "X", left + width - 25, top + 5 + listTitleHeight + (j + 1) * 5 + j * 9 + 2, 20, 0, true);
                    continue;
                }
                // Without values, only markedRow gets a tag, and it always shows 30.
                if(j == markedRow)
                    drawNumberTag(left + width - 25, top + 5 + listTitleHeight + (j + 1) * 5 + j * 9, 30);
            }

            // The cursor uses the same y formula as the rows without the +2 text offset. It is
            // left out on screen 166.
            if(lastState != 166)
                drawSprite(graphics, 11, 16, left + 5 + (titleId != -1 ? 20 : 0), top + 5 + listTitleHeight + (selectedRow + 1) * 5 + selectedRow * 9, uiSprites, true);
        }
    }

    /**
     * Draws value as text anchored at posX, with sprite 52 frame 2 drawn 8 pixels to its right.
     */
    static final void drawNumberTag(int posX, int posY, int value) {
        fonts[0].drawString(graphics, "" + value, posX, posY + 2, 24, 0, true);
        drawSprite(graphics, 52, 2, posX + 8, posY + 1, uiSprites, true);
    }

    /**
     * Draws cellCount character slots 38 pixels apart, centred on x 160 at y 112. With 5 slots,
     * startX is 160 - 76 = 84 and the last slot is at 236.
     */
    static final void drawLevelRow(int cellCount, boolean locked, int selected, int offsetX, boolean showFrame) throws Exception {
        int col = 0;
        int rowIdx = 0;
        int startX = 160 - ((cellCount - 1) * 38) / 2;
        // This outer loop runs only once, so col is always 0 and every slot sits at y 112.
        for(col = 0; col < 1; col++) {
            for(rowIdx = 0; rowIdx < cellCount; rowIdx++) {
                if(showFrame)
                    drawSprite(graphics, World.characterBase + 4, 14, startX + rowIdx * 38 + offsetX, 112 + col * 46, World.instances, true);
                // Slots drawn: with locked false and selected -1, all of them; with -2, those
                // before the unit's level; with 0 or more, all but selected. With locked true,
                // only the selected slot.
                if((!locked && selected == -1) || (!locked && selected == -2 && rowIdx < units[currentUnit].level) || (!locked && selected >= 0 && selected != rowIdx) || (locked && selected == rowIdx))
                    drawCharacterAt(startX + rowIdx * 38 + offsetX, 112 + col * 46, true, 7, false);
                // cursorX and cursorY mark the selected slot when locked, or the slot at the
                // unit's level when selected is -2.
                if((locked && rowIdx == selected) || (!locked && selected == -2 && rowIdx == units[currentUnit].level)) {
                    cursorX = startX + rowIdx * 38 + offsetX;
                    cursorY = 112 + col * 46;
                }
            }

        }

        listRowCount = 46;
        listTop = 66;
    }

    /**
     * Redraws the level row over 800 ms from roundStartTime as a horizontal wobble, with dark bars
     * closing in over it. Returns true once 800 ms have passed.
     */
    static final boolean playWinAnimation(int selected) throws Exception {
        boolean done = false;
        int i = 0;
        // Every third scanline is redrawn with a wobbling horizontal offset
        for(i = listTop; i < listTop + listRowCount; i++)
            if(i % 3 == 0) {
                // Each strip is clipped to 3 rows, and the unlocked row is drawn with a sine
                // offset of amplitude flashStep/2. Neighbouring strips differ by 15 in phase.
                graphics.setClip(0, i, 320, 3);
                drawLevelRow(levelCount, false, selected, GloftDEHO.fromFixed((GloftDEHO.sin(flashPhase) * flashStep) / 2), false);
                flashPhase = (flashPhase + 15) % 255;
                graphics.setClip(0, 0, 320, 225);
                // Bar height grows as 4*elapsed/800. At 400 ms a 2-pixel bar is centred on the
                // strip, and after 800 ms it keeps growing past 4.
                int barHeight = 4 * elapsedSince(roundStartTime) / 800;
                fillRect(0, i - barHeight / 2, 320, barHeight, 0);
            }

        // The locked row, with only the selected slot, is drawn last without offset, so it stays
        // steady on top of the wobble.
        drawLevelRow(levelCount, true, selected, 0, false);
        // Amplitude rises from 0 to 12 over 800 ms and is clamped to 12 after that.
        flashStep = (12 * elapsedSince(roundStartTime)) / 800;
        if(elapsedSince(roundStartTime) > 800) {
            flashStep = 12;
            done = true;
        }
        return done;
    }

    /**
     * Sets the shared character actor's frame, then draws it with animation 17 at posX, posY. The
     * condition reduces to forceFrame or frame not equal to -1.
     */
    static final void drawCharacterAt(int posX, int posY, boolean forceFrame, int frame, boolean flip) throws Exception {
        if(forceFrame || (!forceFrame && frame != -1))
            World.instances[World.characterBase + 3].sequence = frame;
        drawSprite(graphics, World.characterBase + 3, 17, posX, posY, World.instances, true);
    }
/*
 * Draws and steps the game's overlay screens on one shared static Graphics: dialogs, the loading
 * screen, a vertical choice list, the shop, the status bar, star ratings, a column wipe and two
 * units on the map. All state sits in static fields that carry over from frame to frame. A caller
 * opens something with openDialog, initList or setPending, then calls the matching draw or update
 * method each frame until it reports completion. Dialogs close in two steps: closeDialog marks the
 * close, and the next prepareDialog clears dialogActive so that checkDialogEnd can return true.
 * Timers compare elapsedSince against start times copied from clockMillis.
 */

/**
 * Every member shown is static, so all screen state is shared by every instance of this Canvas.
 */

  static int pendingState = -1;
  static boolean loaded;
  static Sprite[] hudSprites;
  static Sprite[] mapSprites;
  static Sprite[] cardSprites;
  static Sprite[] effectSprites;
  static Image[] backImages;
  static boolean repaintAll;
  static boolean repaintPending;
  static boolean menuActive;
  static boolean selectorHidden;
  static int currentIndex;
  static int playerCount;
  static boolean isMenuOpen;
  static int listConfirmTime;
  static boolean dialogActive = false;
  static boolean clearFooter;
  static boolean dialogPrepared;
  static boolean dialogClosing;
  static int dialogTime;
  static int dialogPage;
  static boolean dialogHasIcon;
  static int dialogIcon;
  static int dialogPages;
  static int dialogText;
  static int dialogTitle;
  static int dialogType;
  static int shopMessageTime;
  static boolean shopMessageShown;
  static int goalIndex = 0;
  /**
   * Score thresholds indexed by goalIndex; drawStatusBar shows one only while goalIndex is below
   * 4, the length of this table.
   */
  static int[] goalScores = { 1500, 4500, 9300, 16300 };
  /**
   * Indexed by World.stage; drawLoadingScreen adds the value to uiSprites slot 19 for the banner and to text
   * index 26 for the region label.
   */
  static byte[] stageRegions = { 4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2 };
  /**
   * updateShop copies this table on every call before marking slots; getCost keeps its own
   * identical table, so a price change must be made in both.
   */
  static int[] shopPrices = { 10, 15, 20, 25, 30, 0 };
  static boolean listDirty;
  static byte[] playerFlags;
  static boolean messagePending;
  static int messageValue;
  static boolean messageShown;
  static boolean selectorActive;
  static int buttonWidth;
  static int letterbox;
  static int shopSelection;
  static int starsTime;
  static int loadingHint;
  static boolean boxPending;
  static int boxWidth;
  static int boxHeight;
  static boolean boxFlag;
  static int listText;
  static int listCount;
  static int listSelection;
  static int listChosen;
  static int listScroll;
  static boolean listConfirmed;
  static int messageText;
  static int selectorFrame;
  static int currentCell;
  static int starCount;
  static int wipeX;
  static int wipeY;

  /**
   * When cardPos[1] is 0 a type 1 dialog is not shown at all: closeDialog runs and dialogActive
   * keeps its previous value.
   */
  static final void openDialog(int pages, int firstText, int title, int icon, int type) throws Exception
  {
    if ((cardPos[1] == 0) && (type == 1))
    {
      closeDialog();
      return;
    }

    dialogActive = true;
    dialogClosing = false;
    dialogPrepared = false;
    dialogPage = 0;
    dialogShown = true;
    dialogTime = (int)clockMillis;
    dialogPages = pages;
    dialogText = firstText;
    dialogIcon = icon;
    // An icon id of 99 means no icon. With an icon, page 0 shows the icon, so page p reads text
    // dialogText + p - 1.
    dialogHasIcon = icon != 99;
    dialogType = type;
    dialogTitle = title;
    if (type == 1)
    {
      dialogWidth = 160;
      dialogHeight = 130;
    }
    else if ((type == 2) || (type == 4) || (type == 5))
    {
      dialogWidth = 140;
      // The height fits the first page's text wrapped at 124 plus 16 for the border; with an icon
      // that page is text dialogText - 1.
      dialogHeight = (measureWrappedLines(0, GloftDEHO.getString(dialogText + dialogPage - (dialogHasIcon ? 1 : 0)), 124, false) + 16);
    }
    else if (type == 3)
    {
      dialogWidth = 100;
      // Type 3 wraps at 48 to leave room for the portrait that drawDialog puts at the right; the
      // height never goes below 44.
      dialogHeight = (measureWrappedLines(0, GloftDEHO.getString(dialogText), 48, false) + 16);
      if (dialogHeight < 44)
        dialogHeight = 44;
    }
  }

  static final void closeDialog()
  {
    resetInput(true);
    dialogTime = (int)clockMillis;
    dialogClosing = true;
  }

  /**
   * Returns false while a dialog is active and advances dialogPage when its key test or its
   * timeout against dialogTime holds. Returns true, and clears dialogShown, only after
   * prepareDialog has cleared dialogActive.
   */
  static final boolean checkDialogEnd()
  {
    if (dialogActive)
    {
      // type 1 waits for a key, the other types turn the page after a timeout
      if (((dialogType == 1) && ((keyState[5] < 0) || (keyState[2] < 0))) || ((dialogType == 2) && (elapsedSince(dialogTime) > 2500)) || ((dialogType == 4) && (elapsedSince(dialogTime) > 2500)) || ((dialogType == 5) && (elapsedSince(dialogTime) > 2500)) || ((dialogType == 3) && (elapsedSince(dialogTime) > 2000)))
      {
        dialogPage += 1;
      }

      return false;
    }
    dialogShown = false;
    return true;
  }

  static final void drawDialog()
    throws Exception
  {
    // Running past the last page starts the close, and the prepareDialog call just below then
    // clears dialogActive.
    if ((dialogPage > dialogPages - 1) && (!dialogClosing))
      closeDialog();

    // The box is drawn before the text so the text lands on top of it.
    prepareDialog();
    if ((!dialogPrepared) || (dialogClosing))
      return;
    if (dialogTitle != -1)
      buttonSprites[0].drawString(graphics, GloftDEHO.getString(dialogTitle), 160, 57, 17, 1);

    if ((dialogPage == 0) && (dialogHasIcon))
    {
      // The icon appears only on frames where confirmPending is set after toggleFlagTimed(500).
      toggleFlagTimed(500);
      if (confirmPending)
        drawSprite(graphics, World.characterBase + 2, dialogIcon, 160, 112, World.instances, false);

    }
    else if (dialogType == 1)
    {
      // Text starts 8 pixels inside the left edge of a box centred on x 160; width 160 puts it at
      // 88.
      buttonSprites[0].drawString(graphics, wrapText(0, GloftDEHO.getString(dialogText + dialogPage - (dialogHasIcon ? 1 : 0)), dialogWidth - 16, false), 160 - dialogWidth / 2 + 8, 112, 6, 0);
    }
    else if ((dialogType == 2) || (dialogType == 4) || (dialogType == 5))
    {
      buttonSprites[0].drawString(graphics, wrapText(0, GloftDEHO.getString(dialogText + dialogPage - (dialogHasIcon ? 1 : 0)), dialogWidth - 16, false), 160 - dialogWidth / 2 + 8, 112, 6, 0);
    }
    else if (dialogType == 3)
    {
      buttonSprites[0].drawString(graphics, wrapText(0, GloftDEHO.getString(dialogText + dialogPage - (dialogHasIcon ? 1 : 0)), 48, false), 160 - dialogWidth / 2 + 8, 112, 6, 0);

      // The portrait sits 22 pixels inside the right edge; width 100 puts it at 188.
      drawIcon(units[currentPlayer].portrait, 160 + dialogWidth / 2 - 8 - 14, 112);
    }

    // The next-page marker is drawn only when there are several pages and the current page is not
    // the last.
    if ((dialogPages <= 1) || (dialogPage >= dialogPages - 1))
      return;
    drawSprite(graphics, 39, 20, 160, 167, uiSprites, true);
  }

  /**
   * setFlag(true) runs once per dialog, because openDialog resets dialogPrepared. While closing,
   * this draws nothing and clears dialogActive.
   */
  static final void prepareDialog()
  {
    if (!dialogPrepared)
    {
      dialogPrepared = true;
      setFlag(true);
    }
    if (!dialogClosing)
    {
      // Box style is 4 for type 4, 0 for type 2 and 3 for every other type.
      drawPanel(160, 112, dialogWidth, dialogHeight, true, false, 0, dialogType == 4 ? 4 : dialogType != 2 ? 3 : 0);
    }
    else
    {
      dialogActive = false;
    }
  }

  static final void drawLoadingScreen(boolean show, boolean alignRight) throws Exception
  {
    // The static part of the loading screen is drawn once, until something resets loadingDone;
    // the bar and hint below are redrawn on every call.
    if (!loadingDone)
    {
      drawBanner(false, -1);
      fillRect(0, 0, 320, 96, 16777215);
      fillRect(0, 86, 320, 2, 8899839);
      drawLine(0, 96, 320, 96, 6328552);
      drawLine(0, 97, 320, 97, 0);
      if ((show) || (alignRight))
        buttonSprites[0].drawString(graphics, GloftDEHO.getString(96), 316, 68, 24, 0, true);
      else
        buttonSprites[0].drawString(graphics, GloftDEHO.getString(96), 160, 68, 17, 0, true);
      if ((show) && (uiSprites[(19 + stageRegions[World.stage])] != null))
        drawSprite(graphics, 19 + stageRegions[World.stage], 0, 0, 86, uiSprites, true);
      loadingDone = true;
    }
    fillRect(8, 205, 304, 6, 16777215);
    int i;
    // Bar width is loadingProgress tenths of 302 pixels, capped: progress 5 gives 151, and progress
    // 12 gives 362, which is clamped to 302.
    if ((i = loadingProgress * 302 / 10) > 302)
      i = 302;
    fillRect(9, 206, i, 4, 13373970);
    // Every multiple of 11, including 0, resets the hint, and the next line then sets it to text
    // 115 plus the stage.
    if (loadingProgress % 11 == 0)
      loadingHint = -1;
    if (loadingHint == -1)
      loadingHint = (115 + World.stage);
    String str = null;
    int j = 0;
    int k = 0;
    if (show)
    {
      str = wrapText(0, GloftDEHO.getString(loadingHint), 280, false);
      j = measureWrappedLines(0, GloftDEHO.getString(loadingHint), 280, false);
      // k is a line height plus the font header's first byte plus 1, used to centre the hint on y
      // 147.
      k = buttonSprites[0].getLineSpacing() + (buttonSprites[0].heights[0] & 0xFF) + 1;
    }
    if (show)
      drawScrollPanel(147, 80, 1);
    if ((show) && (loadingHint != -1))
    {
      buttonSprites[0].drawString(graphics, str, 160, 147 - k / 2, 3, 0);
      // The region label is right-aligned at x 266, half the hint's measured height below the
      // centre line.
      buttonSprites[0].drawString(graphics, GloftDEHO.getString(26 + stageRegions[World.stage]), 266, 147 + j / 2 - k / 2, 24, 1);
    }
  }

  /**
   * Keeps only the size and mark and raises boxPending.
   */
  static final void setMenuBox(int x, int y, int width, int height, boolean opaque, boolean marked)
  {
    boxWidth = width;
    boxHeight = height;
    boxFlag = marked;
    boxPending = true;
  }

  static final void drawKeypad(boolean hideKeys)
    throws Exception
  {
    // Draws the frame and, unless hideKeys is set, four labelled digit tabs on the left, right,
    // top and bottom edges, each label drawn twice one pixel apart.
    drawRect(4, 24, 311, 176, 16777215);
    if (!hideKeys)
    {
      graphics.setColor(0);
      graphics.drawLine(2, 116, 11, 116);
      graphics.drawLine(309, 116, 317, 116);
      graphics.drawLine(156, 33, 164, 33);
      graphics.drawLine(156, 202, 164, 202);

      graphics.setColor(16270370);
      graphics.fillRect(2, 105, 10, 11);
      graphics.fillRect(309, 105, 9, 11);
      graphics.fillRect(156, 22, 9, 11);
      graphics.fillRect(156, 191, 9, 11);

      buttonSprites[0].drawString(graphics, "4", 5, 113, 6, 0, true);
      buttonSprites[0].drawString(graphics, "6", 317, 113, 10, 0, true);
      buttonSprites[0].drawString(graphics, "2", 161, 25, 17, 0, true);
      buttonSprites[0].drawString(graphics, "8", 161, 204, 33, 0, true);

      buttonSprites[0].drawString(graphics, "4", 4, 112, 6, 1, true);
      buttonSprites[0].drawString(graphics, "6", 316, 112, 10, 1, true);
      buttonSprites[0].drawString(graphics, "2", 160, 24, 17, 1, true);
      buttonSprites[0].drawString(graphics, "8", 160, 203, 33, 1, true);
    }
    // Resets the clip to the full 320 by 225 area so later drawing is not limited.
    graphics.setClip(0, 0, 320, 225);
    // clearFooter is a one-shot request: it blanks the footer once and then resets itself.
    if (clearFooter)
    {
      clearFooter = false;
      fillRect(0, 205, 320, 20, 0);
    }
  }

  static final void showPrompt(boolean force)
    throws Exception
  {
    drawSoftKeyBar(force, 25);
  }

  static final void drawSoftKeyBar(boolean force, int textIdx)
    throws Exception
  {
    drawMessageButton(force, textIdx, 317, 208, false);
  }

  static final void drawMessageButton(boolean force, int textIdx, int rx, int ry, boolean centered)
    throws Exception
  {
    // With force, only the text is drawn near the bottom-right corner, and rx, ry and centered are
    // ignored.
    if (force)
    {
      buttonSprites[0].drawString(graphics, GloftDEHO.getString(textIdx), 319, 209, 10, 1, true);
      return;
    }

    // setText runs with Sprite.measureOnly set and fills Sprite.textWidth. The button is 4 pixels
    // wider than the text, its right edge is at rx, or half its width further left when centered.
    Sprite.measureOnly = true;
    buttonSprites[0].measure(GloftDEHO.getString(textIdx));
    buttonWidth = (Sprite.textWidth + 4);

    int xAdd = 0;
    if (centered)
      xAdd = buttonWidth / 2;
    drawRect(rx + 1 - xAdd - buttonWidth, ry, buttonWidth - 3, 12, 0);
    fillRect(rx - xAdd - buttonWidth, ry, buttonWidth, 12, 15677029);
    buttonSprites[0].drawString(graphics, GloftDEHO.getString(textIdx), rx + 2 - xAdd - buttonWidth, ry + 2, 20, 1, true);
  }

  static final void drawSelector()
  {
    if (selectorHidden)
      return;
    // The ring and frame 7 + selectorFrame - 1 of sprite 13 appear only while the current player
    // has specialCount left; selectorFrame 1 gives frame 7.
    if (units[currentPlayer].specialCount > 0)
    {
      // white ring with a coloured border
      fillArc(275, 167, 36, 36, 0, 360, 16777215);
      fillArc(276, 168, 34, 34, 0, 360, 1089535);
      fillArc(279, 171, 28, 28, 0, 360, 16777215);

      drawSprite(graphics, 13, 7 + (selectorFrame - 1), 292, 182, uiSprites, true);
    }
    else
    {
      resetCounter(13);
      selectorActive = false;
    }
  }

  static final void drawTitleBar(int frame)
  {
    drawTitleBarAt(frame, 0);
  }

  static final void drawTitleBarAt(int frame, int yAdd)
  {
    drawTitleStrip(frame, yAdd, 24);
  }

  static final void drawTitleStrip(int frame, int yAdd, int barHeight)
  {
    fillRect(0, 169 - yAdd, 320, 4, 16777215);
    fillRect(0, 173 - yAdd, 320, 32, 0);

    // The coloured bar is centred on y 189 - yAdd; a height of 24 spans y 177 to 200.
    fillRect(0, 189 - barHeight / 2 - yAdd, 320, barHeight, 11450620);

    drawSprite(graphics, 35, frame, -5, 201 - yAdd, uiSprites, true);
  }

  static final void drawWipe(int height, int unused, int color, boolean skipCenter)
    throws Exception
  {
    boolean done = false;

    wipeX = 0;
    // The band is centred in the 225 pixel height; a height of 65 starts at y 80.
    wipeY = (225 - height) / 2;

    fillRect(0, (225 - height) / 2, 320, height, color);
    int m;
    // columns of sprite 65 sweep from left to right over the band
    while (!(done))
    {
      int k = wipeX;
      for (m = wipeY; m <= (225 - height) / 2 + height; m += 8)
      {
        // With skipCenter, sprites inside x 62 to 260 and y 16 to 164 are left out, so the middle
        // stays visible.
        if ((!skipCenter) || (k <= 61) || (k >= 261) || (m <= 15) || (m >= 165))
          drawSprite(graphics, 65, 0, k, m, uiSprites, true);
      }
      wipeX += 5;
      wipeY += 1;
      // wipeY cycles through 8 offsets, so neighbouring columns start at staggered heights.
      if (wipeY - (225 - height) / 2 >= 8)
        wipeY = ((225 - height) / 2);
      done = wipeX > 320;
    }
  }

  static final void initList(int section)
    throws Exception
  {
    listHeight = 0;
    // loadDialog finds the section's row and stepCell reads the row after it: the first text index
    // in currentCell and the item count in cellType.
    loadDialog(section, 19);
    stepCell();
    listText = currentCell;
    listCount = cellType;
    for (int i = 0; i < listCount; ++i)
      listHeight += measureWrappedLines(0, GloftDEHO.getText(listText + i, 2), 288, false);
    // Adds 30 per gap between items plus 16; three items add 76 to the summed wrapped lines.
    listHeight += (cellType - 1) * 30 + 16;
  }

  /**
   * With init it draws only listChosen and returns true when key 5 is pressed. Otherwise it moves
   * listSelection within 0 to listCount - 1, sets listDirty only when the selection actually
   * moved, and returns true 1050 ms after confirmation.
   */
  static final boolean updateList(boolean init)
    throws Exception
  {
    if ((keyState[1] < 0) && (!listConfirmed) && (!init))
    {
      listSelection -= 1;
      if (listSelection < 0)
        listSelection = 0;
      else
        listDirty = true;
    }
    else if ((keyState[2] < 0) && (!listConfirmed) && (!init))
    {
      listSelection += 1;
      if (listSelection > listCount - 1)
        listSelection = (listCount - 1);
      else
        listDirty = true;
    }
    else if ((keyState[5] < 0) && (!listConfirmed))
    {
      if (init)
        return true;
      resetInput(true);
      listConfirmed = true;
      setFlag(true);
      listConfirmTime = (int)clockMillis;
    }

    if ((listConfirmed) && (!init))
    {
      toggleFlagTimed(200);
      if (elapsedSince(listConfirmTime) > 1050)
      {
        return true;
      }
    }

    // The list area is 94 pixels high for two items and 136 for any other count.
    int j = listCount == 2 ? 94 : 136;
    if (init)
    {
      drawScrollPanel(112, 47, 2);
    }
    else if ((listDirty) || (listConfirmed))
    {
      drawScrollPanel(112, j, 2);
      if (listCount == 2)
      {
        drawLine(24, 112, 312, 112, 13025986);
      }
      else
      {
        // For 136 the separators sit 22 pixels either side of y 112, at 90 and 134.
        drawLine(24, 112 - (j - 4) / 3 / 2, 312, 112 - (j - 4) / 3 / 2, 13025986);

        drawLine(24, 112 + (j - 4) / 3 / 2, 312, 112 + (j - 4) / 3 / 2, 13025986);
      }
    }
    if (init)
    {
      drawSprite(graphics, 5, 40 + listChosen, 10, 112, uiSprites, true);
      buttonSprites[0].drawString(graphics, wrapText(0, GloftDEHO.getText(listText + listChosen, 2), 288, false), 24, 112, 6, 0);
    }
    else if ((listDirty) || (listConfirmed))
    {
      for (int i = 0; i < listCount; ++i)
      {
        // Row centres split j - 4 evenly; with three items each row is 44 high, giving y 68, 112
        // and 156.
        int k = 112 - (j - 4) / 2 + i * ((j - 4) / listCount) + (j - 4) / listCount / 2;

        // After confirmation the highlight shows only on frames where confirmPending is set, so
        // the choice blinks.
        if ((i == listSelection - listScroll) && ((!listConfirmed) || ((listConfirmed) && (confirmPending))))
          fillRect(0, k - 20, 320, 40, 11131647);

        drawSprite(graphics, 5, 40 + i, 10, k + 3, uiSprites, true);

        buttonSprites[0].drawString(graphics, wrapText(0, GloftDEHO.getText(listText + listScroll + i, 2), 288, false), 24, k + 2, 6, 0);
      }
    }

    if (listConfirmed)
      fillRect(0, 225 - letterbox, 320, letterbox, 0);
    // Rows are redrawn only when listDirty was set or a choice is confirmed.
    listDirty = false;
    return false;
  }

  static final void setPending(int text, int value)
  {
    // messageShown is cleared so the new message gets drawn.
    messagePending = true;
    messageText = text;
    messageValue = value;
    messageShown = false;
  }

  static final void clearPending()
  {
    messagePending = true;
    messageText = -1;
    messageValue = -1;
  }

  static final void drawResultRow(boolean selected, boolean focused, int index)
    throws Exception
  {
    int j = 0;
    // Rows are 31 pixels apart from y 62. Only a selected tab draws anything, showing text 244 +
    // index.
    int k = 62 + index * 31;

    if (selected)
    {
      fillRect(0, k - 4, 320, 21, 7383280);

      buttonSprites[0].drawString(graphics, GloftDEHO.getString(244 + index), 7, k + 2, 20, 1, true);
    }
  }

  static final void drawStatusBar(int mode, boolean show, boolean highlight, boolean canContinue, boolean isPlayerTurn, int bonusText, int bonusValue)
    throws Exception
  {
    int i = 0;

    fillRect(0, 180, 320, 8, 11131647);
    if ((show) && (goalIndex < 4))
    {
      // setText is called before drawing so Sprite.textWidth sizes the white backing behind the
      // goal text.
      buttonSprites[0].measure(new StringBuffer().append(GloftDEHO.getString(265)).append(" ").append(goalScores[goalIndex]).toString());

      fillRect(0, 180, Sprite.textWidth + 2, 9, 16777215);

      buttonSprites[0].drawString(graphics, new StringBuffer().append(GloftDEHO.getString(265)).append(" ").append(goalScores[goalIndex]).toString(), 1, 181, 20, 0);
    }

    // The bonus line shows when either its text or its value is not -1.
    if ((bonusText != -1) || (bonusValue != -1))
      buttonSprites[0].drawString(graphics, new StringBuffer().append(GloftDEHO.getString(bonusText)).append(": +").append(bonusValue).toString(), 180, 181, 20, 0);

    // When the player cannot continue, text 259 stays lit; otherwise text 9 blinks on a 500 ms
    // period.
    if (!canContinue)
    {
      buttonSprites[0].drawString(graphics, GloftDEHO.getString(259), 10, 201, 6, 1);
    }
    else if (toggleFlagTimed(500))
    {
      buttonSprites[0].drawString(graphics, GloftDEHO.getString(9), 10, 201, 6, 1, true);
    }

    if (isPlayerTurn)
      drawCardAt(baseScore, 240, 193, highlight);
  }

  static final void drawResultFooter()
    throws Exception
  {
    drawRankingRows(0);
  }

  static final void drawRankingRows(int yAdd)
    throws Exception
  {
    buttonSprites[0].drawString(graphics, GloftDEHO.getString(257), 160, 164 - yAdd, 17, 1, false);

    // Stars are 19 pixels wide with 1 pixel gaps; three stars span 59, so their centres fall at x
    // 140, 160 and 180.
    int i = starCount * 19 + (starCount - 1);
    if (elapsedSince(roundStartTime) < 2000)
      toggleFlagTimed(200);

    // the newly earned star blinks for two seconds before it stays lit
    for (int j = 0; j < starCount; ++j)
      if ((j < units[currentPlayer].lives) || ((j == units[currentPlayer].lives) && (((elapsedSince(roundStartTime) < 2000) && (confirmPending)) || (elapsedSince(roundStartTime) > 2000))))
        drawSprite(graphics, 39, 17, 160 - i / 2 + j * 20 + 9, 186 - yAdd, uiSprites, true);
      else
        drawSprite(graphics, 39, 18, 160 - i / 2 + j * 20 + 9, 186 - yAdd, uiSprites, true);
  }

  static final void updateShop(boolean force)
    throws Exception
  {
    // A copy, so marking slots with -1 never changes shopPrices.
    int[] prices = new int[shopPrices.length];
    for (int i = 0; i < prices.length; ++i)
      prices[i] = shopPrices[i];

    // When the unit at currentIndex has a nonzero status, slots 2 and 4 are marked -1.
    if (units[currentIndex].status != 0)
    {
      prices[2] = -1;
      prices[4] = -1;
    }

    if (!shopMessageShown)
    {
      // When the player cannot afford slot 0 and force is not set, the selection jumps to slot 5,
      // whose price is 0.
      if ((units[currentPlayer].score < prices[0]) && (!force))
      {
        shopSelection = 5;
        drawOptionListFull(256, true, 249, 6, shopSelection, -1, 0, 50, 320, true, 0, true, prices, false, true);
      }
      else
      {
        drawOptionListChecked(248, true, 249, 6, shopSelection, -1, 0, 50, 320, true, 0, true, prices);
      }
    }
    else if ((int)(clockMillis - shopMessageTime) <= 2000)
    {
      drawCenteredText(255, 0);
    }
    else
    {
      shopMessageShown = false;
    }
  }

  /**
   * Returns the slot's price, or -1 when the player's coins fall short; 12 coins for slot 1 at 15
   * gives -1. A slot outside 0 to 5 throws.
   */
  static final int getCost(int playerIdx, int slot)
  {
    int[] prices = { 10, 15, 20, 25, 30, 0 };
    if (units[playerIdx].score < prices[slot])
      return -1;
    return prices[slot];
  }

  static final void drawCardAt(int cardId, int centerX, int y, boolean selected)
  {
    // drawNumberWobble receives centerX plus half of drawNumber's result.
    int j = drawNumber(cardId, 0, 5, 52, -1) / 2;
    drawNumberWobble(centerX + j, y, cardId, 0, 5, 52, -1, selected);
  }

  static final void drawResultBackground(int color)
  {
    fillRect(0, 188, 320, 22, 16777215);

    fillRect(0, 190, 320, 18, color);

    fillRect(0, 210, 320, 3, 0);

  }

  static final void drawBadge(int count)
  {
    // Drawn only for a positive count while neither hintShown nor isMenuOpen is set.
    if ((count > 0) && (!hintShown) && (!isMenuOpen))
    {
      drawPanel(182, 140, 40, 31, false, false, 0, 1);

      drawSprite(graphics, 37, 11, 222, 171, uiSprites, true);

      int i = 0;
      int j = 0;
      int k = 0;
      int m = 0;
      fillRect(188, 146, 11, 16, 16777215);
      drawLine(189, 146, 197, 146, 12695729);
      drawLine(188, 147, 188, 161, 12695729);
      drawLine(188, 161, 198, 161, 12695729);
      drawLine(189, 161, 197, 161, 5832774);
      drawLine(198, 147, 198, 160, 7696750);

      buttonSprites[0].drawString(graphics, "?", 193, 155, 3, 0, true);

      buttonSprites[0].drawString(graphics, new StringBuffer().append("X").append(count).toString(), 201, 150, 20, 0, true);
    }
  }

  static final void drawCards() throws Exception
  {
    graphics.setClip(0, letterbox, 320, 225 - 2 * letterbox);

    int i = 0;
    byte[] unitIds = { 0, 0 };
    // pick the first two players whose flag is not set
    for (int j = 0; j < playerCount; ++j)
    {
      if ((notContains(playerFlags, j)) || (i > 1))
        continue;
      // Stores j + 1, so the units index is one above the loop index. If fewer than two players
      // qualify, the remaining entries stay 0 and units[0] is used.
      unitIds[i] = (byte)(j + 1);
      ++i;
    }

    Animation animA = sprites[units[unitIds[0]].ids[0]];
    Animation animB = sprites[units[unitIds[1]].ids[0]];

    int[] screenXY = { 0, 0 };
    World.tileToScreen(units[unitIds[0]].pos[0], units[unitIds[0]].pos[1], screenXY);

    // Positions are stored shifted left by 8 bits, 20 pixels below the point that toScreen
    // returns.
    animA.posX = screenXY[0] << 8;
    animA.posY = (screenXY[1] + 20) << 8;

    World.tileToScreen(units[unitIds[1]].pos[0], units[unitIds[1]].pos[1], screenXY);
    animB.posX = screenXY[0] << 8;
    animB.posY = (screenXY[1] + 20) << 8;

    graphics.setClip(0, letterbox, 320, 225 - 2 * letterbox);
    // the unit further up the screen is painted first
    if (animB.posY < animA.posY)
    {
      // Only units with status 0 are painted.
      if (units[unitIds[1]].status == 0)
        animB.draw(graphics);
      if (units[unitIds[0]].status == 0)
        animA.draw(graphics);
    }
    else
    {
      if (units[unitIds[0]].status == 0)
        animA.draw(graphics);
      if (units[unitIds[1]].status == 0)
        animB.draw(graphics);
    }

    // Restores the full-screen clip that the letterbox clip replaced.
    graphics.setClip(0, 0, 320, 225);
  }
/*
 * Draws the game's menus, dialogs, screen frames, scrolling rows of item slots, slice transitions
 * and a bottom ticker onto a 320 by 225 canvas. Every method draws through the shared static
 * `graphics`, `fonts` and `uiSprites`, and times its animations by comparing `clockMillis`
 * snapshots with `elapsedSince`. Input is read from `keyState`, where a negative entry counts as a
 * press. Indices 1 and 2 scroll between rows, 3 and 4 move inside a row or toggle a setting, and 5
 * selects. `updateMenuSelection` is the main per-frame path: it applies input, draws the banner,
 * calls `drawRow` for the visible rows (which calls `drawOptionCard` per slot), then draws the footer,
 * `drawTicker` and page markers. Because the state is static and kept between frames, start times
 * and one-shot flags such as `isRowSliding` and `isQueueReset` must be reset by the caller for an
 * animation to restart.
 */

// Game canvas: menu panels, dialogs, screen frames, row and slot drawing, transitions and the ticker.

    static Sprite[] backgroundSprites;
    static Sprite[] sprites3;

    static boolean dialogOpen;

    static boolean hasNetwork;
    static boolean isBossFight;
    static boolean dialogOpen2;
    static int scrollOffset;
    static boolean isLoading;
    static int elapsed2;
    static int newRating;
    static int previousRating;
    static boolean clickedFlag;
    static boolean clickPending;

    static int[] cardPos;
    static int animStartTime2;
    static int currentQueueEntry;
    /**
     * Ticker queue of packed entries read by `drawTicker`, indexed by `queueIndex` and wrapped at
     * `queueLength`.
     */
    static int[] flags;
    static int queueIndex;
    static boolean isQueueReset;
    static int queueOffset;
    static int queueLength;
    static boolean isBusy;
    static int entryStartTime;
    static int pressStartTime;
    /**
     * Index of the focused row (0 to 4) in the row menu, or of the highlighted entry in the option
     * lists.
     */
    static byte activeGroup;
    /**
     * Option-list entry whose highlight is already on screen; when it equals `menuIndex` nothing
     * is redrawn, and setting it to -1 forces a redraw.
     */
    static byte pendingAction;
    /**
     * Slot index inside the active row; on selection it is overwritten with the chosen item id.
     */
    static int activeIndex2;
    /**
     * Group shown in the top visible row; a row's group is its row number plus this value.
     */
    static int highlightGroup;
    /**
     * -1, 0 or 1: direction of the current row slide, with 0 meaning no slide.
     */
    static int scrollDirection;
    static boolean isRowSliding;
    static boolean isDetailView;
    /**
     * Entry 0 decides whether the save option is listed; `updateMenuSelection` writes progress
     * values at index screen-1.
     */
    /**
     * A first byte of 2 or more is treated as existing progress: the main menu then starts on
     * entry 1, lets entry 1 be selected, and makes entry 0 ask for confirmation first.
     */
    static byte[] cardDeck;
    /**
     * Per-group flag: 0 means the group is empty and its slots are not drawn, and 1 enables the
     * detail text under the rows.
     */
    static byte[] cardCounts;
    /**
     * Item ids per group and slot, passed to `getApproval`; a level of 0 marks an item that
     * cannot be selected.
     */
    static byte[][] rowItemOptions;
    /**
     * Per group: [0] is the sprite id of the row artwork, and [1] is how many slots `drawRow`
     * draws.
     */
    static byte[][] rowItemData;

    /** Draws the options menu panel. */
    static final void drawOptionsPanel(boolean showSubMenu) throws Exception {
        if (showSubMenu) {
            graphics.setColor(4659743);
            graphics.fillRect(0, 13, 320, 61);
            drawSprite(graphics, 69, 0, 160,  45, uiSprites,true);
        }
        // The save entry (index 1) is listed only when `cardDeck[0]` is at least 2.
        boolean showSave = cardDeck[0] >= 2;
        // The box is 134 px tall and shrinks by one text line plus 4 px for each hidden entry,
        // with 5 px added back. When both audio options are on it grows by 12. For example, with
        // textHeight 12, no save and option two off, the height is 134 - 32 + 5 = 107.
        int boxHeight = !GloftDEHO.active ?
                        (showSave ? ((225 - 91) - (Sprite.textHeight + 4) + 5) :
                                     ((225 - 91) - ((Sprite.textHeight + 4) * 2) + 5)) :
                        ((!GloftDEHO.active ?
                             (showSave ? (225 - 91) : ((225 - 91) - (Sprite.textHeight + 4) + 5)) :
                             ((showSave ? (225 - 91) : ((225 - 91) - (Sprite.textHeight + 4) + 5)) + 12)));
        fillRect(75, 77, 170, boxHeight, 4659743);
        drawRect(75, 77, 170, boxHeight, 13571840);
        // Eight entries are drawn at y = 93 + 17 * visIdx. With the save entry and option two both
        // hidden, entry 4 gets visIdx 2 and is drawn at y 127.
        for (int optIdx = 0; optIdx < 8; optIdx++) {
            // entries that are hidden shift the following ones up
            int visIdx = optIdx;
            if (!showSave && optIdx == 1) continue;
            else if (!showSave && optIdx > 1) visIdx--;
            if (!GloftDEHO.active && optIdx == 2) continue;
            else if (!GloftDEHO.active && optIdx > 2) visIdx--;
            if (!GloftDEHO.active && optIdx == 3) continue;
            else if (!GloftDEHO.active && optIdx > 3) visIdx--;
            // The bold measure fills `Sprite.textHeight`, which sizes the highlight bar behind the
            // selected entry.
            Sprite.bold = true;
            fonts[0].measure(GloftDEHO.getText(9 + optIdx, 1));
            Sprite.bold = false;
            int optH = Sprite.textHeight;
            int optY = 95 + visIdx * 17 + 10 - 12;
            if (optIdx == menuIndex) {
                fillRect(75, optY - 4 - optH / 2, 170, optH + 4, 13571840);
            }
            int icon = 9 + optIdx;
            boolean hl = (optIdx == menuIndex);
            // Entries 2 and 3 are drawn with size 2; all others use 1.
            int size = (optIdx == 2) || (optIdx == 3) ? 2 : 1;
            if ((!showSave) && (optIdx == (true ? 1 : 3))) {
                fillRect(75 + 1, optY - 4 - optH / 2 + 10, 170 - 1, optH + 4, 0);
            }
            // Entry 3 is moved 13 px left to make room for the coin icon at x 180. Any exception
            // from drawImage is printed and the panel goes on drawing.
            if (optIdx == 3) {
                fonts[0].drawString(graphics, GloftDEHO.getText(icon, 1), 160 - 13, optY, 3, size, hl);
                try {
                    graphics.drawImage(images[1], 180, optY - 9, 0);
                } catch(Exception e) {
                    System.out.println("Exception " + e);
                }
            } else {
                fonts[0].drawString(graphics, GloftDEHO.getText(icon, 1), 160, optY, 3, size, hl);
            }
        }
        // Blinking markers point at entries 2 and 3 until the matching hint flag is set. Their y
        // follows the same row formula, one row higher when the save entry is hidden.
        if (!firstLinkOpened) {
            if (GloftDEHO.active) if (toggleFlagTimed(500)) drawSprite(graphics, 68, 9, 80 + 141, 95 + (17 * (2 - (!showSave ? 1 : 0))) - (showSubMenu ? 0 : 0) - 2 + 10 - 12, uiSprites,true);
        }
        if (!secondLinkOpened) {
            if (GloftDEHO.active) if (toggleFlagTimed(500)) {
                // When option two is hidden, entry 3 has moved up a row, so the marker is drawn 25
                // px higher.
                if (GloftDEHO.active) drawSprite(graphics, 68, 9, 80 + 141, 95 + (17 * (3 - (!showSave ? 1 : 0))) - (showSubMenu ? 0 : 0) - 4, uiSprites,true);
                else drawSprite(graphics, 68, 9, 80 + 141, 95 + (17 * (3 - (!showSave ? 1 : 0))) - (showSubMenu ? 0 : 0) - 4 -
                                                                                          (26 - 1), uiSprites,true);
            }
        }
    }

    /** Draws a confirmation dialog (Yes / No). */
    static final void drawConfirmDialog() throws Exception {
        drawConfirmDialog(300);
    }

    /** Draws a two-choice dialog with the given title and moves the choice with the left and right keys. */
    static final void drawConfirmDialog(int titleIndex) throws Exception {
        // The one-shot `menuRedraw` repaints the full background once. It is never done in state
        // 49, where the dialog is drawn over the existing screen.
        if ((gameState != 49) && (menuRedraw)) {
            menuRedraw = false;
            playAnim(2, 0, sprites3);
            drawSprite(graphics, 71, 0, 0, 0, uiSprites,true);
            playAnim(3, 0, sprites3);
            drawSprite(graphics, 72, 0, 0, 225 - 225 + 112 + 1, uiSprites,true);
            graphics.setColor(4659743);
            graphics.fillRect(0, 13, 320, 61);
            drawSprite(graphics, 69, 0, 160, 45, uiSprites,true);
        }
        int boxWidth = 170;
        Sprite.bold = true;
        fonts[0].measure(GloftDEHO.getString(titleIndex));
        Sprite.bold = false;
        // The box is at least 170 px wide and is widened to the title width plus 4. A 200 px title
        // gives a 204 px box starting at x 58.
        if ((Sprite.textWidth + 4) > 170) boxWidth = (Sprite.textWidth + 4);
        if (gameState != 49) graphics.setColor(4659743);
        else graphics.setColor(0);
        graphics.fillRect(160 - boxWidth / 2, 225 - 225 + 95 + 1, boxWidth, 32);
        graphics.setColor(13571840);
        graphics.drawRect(160 - boxWidth / 2, 225 - 225 + 95 + 1, boxWidth - 1, 32 - 1);
        fonts[0].drawString(graphics, GloftDEHO.getString(titleIndex), 160, (225 - 225 + 95 + 1) + 4, 17, 1, true);
        // Choice buttons
        fonts[0].drawString(graphics, GloftDEHO.getString(301), 225 - 225 + 86 + 1, (225 - 225 + 95 + 1) + 31, 36, 1, menuChoice == 0);
        fonts[0].drawString(graphics, GloftDEHO.getString(302), 225 - 225 + 81 + 151, (225 - 225 + 95 + 1) + 31, 40, 1,
              menuChoice == 1);
        Sprite.bold = true;
        fonts[0].measure(GloftDEHO.getString(menuChoice == 0 ? 301 : 302));
        Sprite.bold = false;
        // Arrows surround the current choice. For choice 1 the left edge is found by subtracting
        // the bold width from its right end at 232.
        int x = (menuChoice == 0 ? (225 - 225 + 86 + 1) : ((225 - 225 + 81 + 151) - (Sprite.textWidth)));
        GloftDEHO.drawArrow(graphics, x - 8, ((225 - 225 + 95 + 1) + 31) - fonts[0].heights[0] + 3 + 1, 8, 0xffffff, false, true);
        GloftDEHO.drawArrow(graphics, x + (Sprite.textWidth - 1) + 8, ((225 - 225 + 95 + 1) + 31) - fonts[0].heights[0] + 3 + 1, 8, 0xffffff, false, false);
        // Left at choice 0 wraps to 1 and returns. Right adds one modulo 2, so it alternates 0 and
        // 1.
        if (keyState[3] < 0) {
            menuChoice--;
            if (menuChoice < 0) {
                menuChoice = 1;
                return;
            }
        } else if (keyState[4] < 0) {
            menuChoice++;
            menuChoice %= 2;
        }
    }

    /**
     * Draws a vertical list of menu strings 77 to 80, or, on screen 168, a settings list whose
     * first two entries are on/off toggles changed with left and right. Entry rows sit at y = 42 +
     * 28 * (idx + 1), so y 70, 98, 126 and 154.
     */
    static final void drawPauseMenu() throws Exception {
        graphics.setClip(0, 0, 320, 225);
        int firstItem = 77;
        int itemCount = 4;
        if (lastState == 168) {
            firstItem = 289;
            itemCount = 3;
        }
        // During loading the whole area is cleared and framed by lines at y 42 and 181, and every
        // entry is drawn. Otherwise only changed entries are redrawn.
        if (loading) {
            fillRect(0, 0, 320, 225, 0);
            drawLine(0, (225 - 225 + 41 + 1), 320, (225 - 225 + 41 + 1), 13571840);
            drawLine(0, 225 - 225 + 180 + 1, 320, 225 - 225 + 180 + 1, 13571840);
        }
        for (int idx = 0; idx < itemCount; idx++) {
            int stringIdx = firstItem + idx;
            int subLabelId = -1;
            if (lastState == 168) {
                // On screen 168 the third entry shows string 25 instead of 291.
                if (idx == 2) stringIdx = 25;
                if (idx == 0) {
                    // Left or right on the focused entry 0 flips the sound and starts or stops the
                    // effect. pendingAction is set to -1 so the row is redrawn this frame.
                    if ((keyState[4] < 0) || (keyState[3] < 0)) if (idx == menuIndex) {
                            pendingAction = -1;
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) GloftDEHO.stopAllSounds();
                            else GloftDEHO.playSound(2, 0, 1);
                        }
                    subLabelId = (soundEnabled) ? 156 : 157;
                }
                if (idx == 1) {
                    if ((keyState[4] < 0) || (keyState[3] < 0)) if (idx == menuIndex) {
                            pendingAction = -1;
                            // Entry 1 flips `cardPos[1]` between 0 and 1 in the same way; labels
                            // 156 and 157 show its two states.
                            cardPos[1] = (cardPos[1] + 1) % 2;
                        }
                    subLabelId = (cardPos[1] == 1) ? 156 : 157;
                }
            }
            String itemName = GloftDEHO.getString(stringIdx);
            Sprite.bold = (idx == menuIndex);
            // The name is measured with the 15-space gap appended, so baseWidth is where the
            // sub-label begins. The arrow math treats x 240 as the right end of the full text.
            fonts[0].measure(itemName + "               ");
            int baseWidth = Sprite.textWidth;
            if (subLabelId != -1) itemName += "               " + GloftDEHO.getString(subLabelId);
            fonts[0].measure(itemName);
            int posY = 42 + (idx + 1) * 140 / 5;
            Sprite.bold = false;
            // When the focus has moved away from pendingAction, the old row is cleared to black
            // and the new one is highlighted. Only those two rows are redrawn.
            boolean subMenuActive = pendingAction != menuIndex;
            if (idx == menuIndex) if ((loading) || (subMenuActive)) fillRect(0, (posY
                                - (Sprite.textHeight / 2)) - 2 - 1, 320 - 0, (Sprite.textHeight + 1) + 1, 13571840);
            if (subMenuActive) if (idx == pendingAction) fillRect(0, (42 + (pendingAction + 1) * 140 / 5)
                                                   - (Sprite.textHeight / 2) - 2 - 1, 320 - 0,
                                            (Sprite.textHeight + 1) + 1, 0);
            if ((loading) || (subMenuActive && ((idx == pendingAction) || (idx == menuIndex)))) fonts[0].drawString(graphics, itemName, 160 + 80, posY,
                        10, 1, idx == menuIndex);
            // Toggle entries get arrows on both sides of the sub-label: one 6 px before its start
            // and one 6 px past x 240.
            if ((lastState == 168) && (idx != 2)) if ((loading) || (subMenuActive)) {
                    GloftDEHO.drawArrow(graphics, (160 + 80) - Sprite.textWidth + baseWidth - 4 - 2, posY
                                   + 2 - 4, 8, 0xffffff, false, true);
                    GloftDEHO.drawArrow(graphics, (160 + 80) - Sprite.textWidth + baseWidth +
                                  (Sprite.textWidth - baseWidth) + 4 + 2, posY + 2 - 4, 8,
                                  0xffffff, false, false);
                }
        }
    }

    static final boolean canStartPlay() {
        // Returns false on screens 46, 47, 48 and 174, in states 9, 21, 58 and 49, while loading
        // or busy, or until `uiSprites[39]` has loaded data. The null checks short-circuit in
        // order, so the indexing never happens on a null array.
        if (lastState != 46 && lastState != 174 && lastState != 47 && lastState != 48
         && gameState != 9 && gameState != 21 && gameState != 58 && gameState != 49
         && !isLoading && !isBusy && uiSprites != null
         && uiSprites[39] != null && uiSprites[39].owner != null
         && uiSprites[39].owner.images != null) return true;
        return false;
    }

    /**
     * Saves four values before resetting them so they can be restored when the dialog closes.
     * Because state 49 fails `canStartPlay`, a second call while the dialog is open returns early
     * and cannot overwrite the saved values.
     */
    static final void enterSavedState(int fromLevel, int gid) throws Exception {
        if (!canStartPlay()) return;
        pauseReturn[0] = fromLevel;
        pauseReturn[1] = gid;
        pauseReturn[2] = initialized ? 1 : 0;
        pauseReturn[3] = menuIndex;
        unloadStep = -100;
        gameState = 49;
        initialized = false;
        menuIndex = 0;
        lastState = 113;
        GloftDEHO.pauseForResume(0);
    }

    /** Always true. */
    static final boolean isEnabled(boolean disabled) {
        return true;
    }

    /** Reveals or hides a region slice by slice; returns true once the transition is over. */
    static final boolean drawSlideTransition(int x, int y, int width, int height, int nSlices, int startTime,
                                 int imgIdx, int drawMode, boolean animMode, int type, boolean clipImage) {
        // Ten bars are drawn whatever `nSlices` is. With `clipImage` set, y is treated as the
        // region's vertical centre.
        int sliceHeight = height / nSlices;
        for (int i = 0; i < 10; i++) {
            int origin = !animMode ? (y - (clipImage ? (height / 2) : 0) + (i * sliceHeight)) : (y - (clipImage ? (height / 2) : 0) + (i * sliceHeight));
            int barHeight = !animMode ? sliceHeight : 0;
            // Bar i starts after lean * 50 ms. Without `animMode` the bars start from the top;
            // with it they start from the bottom, since lean = 10 - i.
            int lean = !animMode ? i : ((10) - i);
            // Before its delay a bar is fully visible without `animMode`, or hidden with it
            // (height 0).
            graphics.setClip(0, origin, 320, barHeight);
            if (elapsedSince(startTime) > (lean * 50)) {
                // The visible height changes linearly over 300 ms and stays anchored to the bar's
                // bottom. With slice 20 px, i 2 and 250 ms elapsed, 20 - 20 * 150 / 300 = 10, so
                // only the lower 10 px show.
                barHeight = !animMode ? (sliceHeight - (sliceHeight * (elapsedSince(startTime) - (lean * 50)) / 300)) : ((sliceHeight * (elapsedSince(startTime) - (lean * 50)) / 300));
                graphics.setClip(0, origin + sliceHeight - barHeight, 320, barHeight);
            }
            // Type 0 draws images[imgIdx] with drawMode as the anchor. Type 1 draws sprite
            // drawMode at frame imgIdx. Type 2 fills the region with colour drawMode.
            if (type == 0) graphics.drawImage(images[imgIdx], x, y, drawMode);
            else if (type == 1) {
                drawSprite(graphics, drawMode, imgIdx, x, y, uiSprites,true);
            } else if (type == 2) fillRect(x, y, width, height, drawMode);
        }
        graphics.setClip(0, 0, 320, 225);
        // Reports completion after 800 ms, the last delay of 450 ms plus the 300 ms run and some
        // margin.
        if (elapsedSince(startTime) > (800)) return true;
        return false;
    }

    static final void drawHeader(boolean full, int text, int visitTextSetId) throws Exception {
        drawScreenFrameWithTitle(full, text, 26, true, visitTextSetId);
    }

    static final void drawBanner(boolean full, int text) throws Exception {
        drawScreenFrameWithTitle(full, text, 26, true, 1);
    }

    static final void drawScreenFrame(boolean full, int text, int topLimit, boolean withFooter) throws Exception {
        drawScreenFrameWithTitle(full, text, topLimit, withFooter, 1);
    }

    /**
     * Paints from the top down: a white band topLimit px tall, a 2 px black line, a 197 px body
     * and a stripe at y 14 to 16 that overlays the band. The optional footer covers y 199 to 217.
     */
    static final void drawScreenFrameWithTitle(boolean full, int text, int topLimit, boolean withFooter, int textSet) throws Exception {
        fillRect(0, 0, 320, topLimit, 16777215);
        fillRect(0, topLimit, 320, 2, 0);
        fillRect(0, topLimit + 2, 320, 197, 11131647);
        fillRect(0, 14, 320, 3, 8703487);
        if (withFooter) {
            fillRect(0, 199, 320, 17, 16777215);
            fillRect(0, 201, 320, 13, 6328552);
            fillRect(0, (228 - 12), 320, (225 - 223), 0);
        }
        // The footer sprite and the title centred at x 160 are drawn only when `full` is set. A
        // text of -1 means no title.
        if (full) {
            if (withFooter) drawSprite(graphics, 53, 3, 0, 225 - 24, uiSprites,true);
            if (text != -1) fonts[0].drawString(graphics, GloftDEHO.getText(text, textSet), 160,
                      (topLimit / 2) - 4, 3, 0, true);
        }
    }

    /** Draws the current ticker entry and moves on to the next one every two seconds. */
    static final void drawTicker() throws Exception {
        // The start time is taken on the first frame after a reset, so each entry is shown for 2 s
        // from when it first appears.
        if (isQueueReset == true) {
            isQueueReset = false;
            animStartTime2 = (int) clockMillis;
        }
        currentQueueEntry = flags[queueIndex];
        // A zero entry draws nothing and leaves queueIndex where it is.
        if (currentQueueEntry != 0) {
            // entry packs two icon frames and a text id
            int imgId = currentQueueEntry & 0xff;
            int imgId2 = (currentQueueEntry >> 8) & 0xff;
            int textId = (currentQueueEntry >> 16) & 0xff;
            queueOffset = (imgId2 != 99) ? 10 : 0;
            drawSprite(graphics, 36, imgId, 21 - queueOffset, 225 - 19, uiSprites,true);
            if (imgId2 != 99) {
                drawSprite(graphics, 36, imgId2, 21 + queueOffset, 225 - 19, uiSprites,true);
            }
            fonts[0].drawString(graphics, GloftDEHO.getText(textId, 1), 46, 225 - 19, 6, 0);
            if (elapsedSince(animStartTime2) > 2000) {
                queueIndex++;
                // Wraps to 0 at queueLength, so queueLength must not exceed the length of `flags`.
                if (queueIndex == queueLength) {
                    queueIndex = 0;
                }
                isQueueReset = true;
            }
        }
    }

    /**
     * Row menu: with screen -1 it shows up to three scrolling rows and handles input. Otherwise it
     * shows only the group holding stage `screen`, and its `isBusy` parameter hides the field of
     * the same name. Returns true only when an item is chosen.
     */
    static final boolean updateMenuSelection(boolean isActive, int screen, boolean isBusy) throws Exception {
        if (isActive && !isDetailView && screen == -1) {
            if (keyState[1] < 0) {
                scrollDirection = -1;
                isRowStopped = false;
                setFlag(true);
                // Moving back also lowers the top visible group, never below 0.
                highlightGroup--;
                if (highlightGroup < 0) highlightGroup = 0;
            } else if (keyState[2] < 0) {
                scrollDirection = 1;
                isRowStopped = false;
                setFlag(true);
            }
            // Left and right move the slot only in a non-empty group; the index is clamped to the
            // row length below.
            if (keyState[3] < 0 && cardCounts[activeGroup] != 0) {
                activeIndex2--;
                setFlag(true);
            } else if (keyState[4] < 0 && cardCounts[activeGroup] != 0) {
                activeIndex2++;
                setFlag(true);
            }
            // A slide past group 0 or group 4 is cancelled. Setting `isRowSliding` keeps `drawRow`
            // from restarting its tab animation.
            if (((activeGroup + scrollDirection) < 0) || (((activeGroup + scrollDirection) > 4))) {
                isRowSliding = true;
                isRowStopped = true;
                scrollDirection = 0;
            }
            if ((activeIndex2 < 0) || (activeIndex2 > (rowItemOptions[activeGroup].length - 1))) {
                activeIndex2 = activeIndex2 < 0 ? 0 : (rowItemOptions[activeGroup].length - 1);
            }
            // Selecting an item whose level is nonzero stores the item id in `activeIndex2` and id
            // - 1 in `World.stage` (the level the load builds), then returns before anything is drawn.
            if (keyState[5] < 0 && getApproval(rowItemOptions[activeGroup][activeIndex2]) != 0) {
                activeIndex2 = rowItemOptions[activeGroup][activeIndex2];
                World.stage = activeIndex2 - 1;
                return true;
            }
            // The slide timer is taken once per new key press; `isRowStopped` is cleared by each
            // press above.
            if (!isRowStopped) {
                isRowStopped = true;
                pressStartTime = (int) clockMillis;
            }
        }
        if (isDetailView) graphics.setClip(0, 29, 320, 138);
        else graphics.setClip(0, 0, 320, 225);
        if (screen == -1) drawBanner(true, 17);
        else drawBanner(true, -1);
        if (screen == -1) {
            fillRect(320 - 24, 0, 24, 14, 1599728);
            drawSprite(graphics, 53, 6, 308, 0, uiSprites,true);
            drawLine(0, 14, 320, 14, 8703487);
            fonts[0].drawString(graphics, "" + coinCount, 320 - 9, 3, 24, 1, true);
            fonts[0].drawString(graphics, "%", 320 - 8, 4, 20, 1, false);
        }
        if (isActive) {
            if (screen == -1) {
                int offset = 0;
                if (scrollDirection != 0) {
                    // Forward, the offset runs from 0 to -76 over 300 ms; backward, from -76 to 0.
                    // At 150 ms forward it is -38.
                    if (scrollDirection == 1) offset = (-1) * scrollDirection * 76 * elapsedSince(pressStartTime) / 300;
                    else offset = ((-76) + (-1) * scrollDirection * 76 * elapsedSince(pressStartTime) / 300);
                    // When the slide ends, the focus moves one group and the slot is reset through
                    // `findActiveIndex`. Moving forward sets highlightGroup to the new group, at
                    // most 4.
                    if ((Math.abs(offset) > 76) || ((scrollDirection == -1) && (offset > 0))) {
                        offset = 0;
                        activeGroup += scrollDirection;
                        activeIndex2 = findActiveIndex(activeGroup);
                        isRowSliding = false;
                        isDetailView = false;
                        if (scrollDirection == 1) {
                            if (activeGroup <= 3) highlightGroup = activeGroup;
                            else highlightGroup = 4;
                        }
                        scrollDirection = 0;
                    }
                }
                for (int i = 0; i < 3; i++) {
                    // Outside the detail view only the top row is drawn, marked active when its
                    // group is the focused one.
                    if ((isDetailView) || (i < 1)) drawRow(i, (i + highlightGroup) == activeGroup, -1, offset, false, false);
                }
            } else {
                // locateStage may change the focus fields, so they are saved here and put back
                // after drawing.
                byte activeRowTmp = activeGroup;
                int activeIdxTmp = activeIndex2;
                locateStage(screen);
                // One less than the located group, so `drawRow(1, …)` draws exactly that group.
                highlightGroup = activeGroup - 1;
                if (isBusy == false) drawRow(1, true, activeIndex2, 0, false, true);
                else {
                    // After a single step with a click, or more steps once 1 s has passed since
                    // elapsed2, the final value newRating is stored and the chapter page is ready.
                    // The warning runs once, and only when newRating differs from previousRating.
                    if (((previousRating == 1) && (clickedFlag == true)) || ((previousRating > 1) && (elapsedSince(elapsed2) > (1000)))) {
                        if ((isWarningShown == false) && (newRating != previousRating)) {
                            isWarningShown = true;
                            startSound(6, 0, 1);
                            clickPending = true;
                        }
                        // `screen` is 1-based here, so stage 1 writes cardDeck[0].
                        cardDeck[screen - 1] = (byte) (newRating);
                        chapterReady = true;
                    } else {
                        cardDeck[screen - 1] = (byte) (previousRating);
                        clickPending = false;
                    }
                    drawRow(1, true, -1, 0, true, true);
                }
                activeGroup = (byte) (activeRowTmp);
                activeIndex2 = (byte) (activeIdxTmp);
            }
        }
        // The cursor sits at x = 112 + 21 * slot and y = 96 + 76 * (visible row). Slot 2 in the
        // top row gives x 154, y 96.
        if (isActive && (screen == -1) && !isDetailView) drawSprite(graphics, 68, 4, 93 + activeIndex2 * 21 + 19, 67 + ((activeGroup - highlightGroup) * 76) + 19 + 10, uiSprites, true);
        if (!isDetailView) drawScrollPanel(176, 36, 2);
        if (isActive && !isDetailView) {
            // The stage number and name are shown only for groups whose count is 1. Otherwise
            // string 6 is shown further left.
            if (cardCounts[activeGroup] == 1) {
                byte tmpActiveGroup = 0;
                int tmpActiveIndex = 0;
                if (screen != -1) {
                    tmpActiveGroup = activeGroup;
                    tmpActiveIndex = activeIndex2;
                }
                locateStage(screen);
                if (screen == -1) fonts[0].drawString(graphics, "#" + rowItemOptions[activeGroup][activeIndex2], 2, 171, 20, 0, false);
                else fonts[0].drawString(graphics, "#" + (screen), 2, 171, 20, 0, false);
                if (isRecentId(rowItemOptions[activeGroup][activeIndex2])) drawSprite(graphics, 68, 10, 2, 182, uiSprites, true);
                if (getApproval(rowItemOptions[activeGroup][activeIndex2]) != 0) {
                    // Names come from text 23 + id - 1, wrapped to 120 px. A level of 0 shows
                    // string 6 instead.
                    if (screen == -1) fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(23 + rowItemOptions[activeGroup][activeIndex2] - 1, 1), 120, false), 180 - 10, 177, 3, 0, true);
                    else fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(23 + (screen) - 1, 1), 120, false), 180 - 10, 177, 3, 0, true);
                } else {
                    fonts[0].drawString(graphics, GloftDEHO.getText(6, 1), 180 - 10, 177, 3, 0, false);
                }
                if (screen != -1) {
                    activeGroup = (byte) (tmpActiveGroup);
                    activeIndex2 = (byte) (tmpActiveIndex);
                }
            } else fonts[0].drawString(graphics, GloftDEHO.getText(6, 1), 180 - 20, 177, 3, 0, false);
        }
        if (!isDetailView) if (screen == -1) {
                fonts[0].drawString(graphics, GloftDEHO.getText(47, 1), 99, (225) - 22, 24, 0, false);
                fonts[0].drawString(graphics, GloftDEHO.getString(266 + coinDisplayIndex), 101, (225) - 22, 20, 1, false);
            } else {
                fonts[0].drawString(graphics, GloftDEHO.getString(303), 1, (225) - 22, 20, 1, true);
            }
        // The ticker and prompt run only on the full menu, not in the detail view.
        if (!isDetailView) drawTicker();
        if (!isDetailView && screen == -1) showPrompt(true);
        graphics.setClip(0, 0, 320, 225);
        if (screen == -1) {
            // The arrow down is shown while a later group exists (groups run 0 to 4), and the
            // arrow up while an earlier one exists.
            if (activeGroup < 4) {
                drawSprite(graphics, 68, 7, 320 / 2, 136, uiSprites,true);
            }
            if (activeGroup > 0) {
                drawSprite(graphics, 68, 8, 320 / 2, 34, uiSprites,true);
            }
            drawPageDots();
        }
        return false;
    }

    /**
     * Draws one row at y = 67 + 76 * row + scroll, all clipped to the band from y 67 to 167.
     * `shifted` lifts it by 30 px for the single-stage view.
     */
    static final void drawRow(int row, boolean isActive, int selectedSlot, int scroll, boolean confirming, boolean shifted) throws Exception {
        // The first draw after `isRowSliding` is cleared records when the highlight tab starts
        // sliding in.
        if (isRowSliding == false) {
            isRowSliding = true;
            entryStartTime = (int) clockMillis;
        }
        boolean setEmpty = cardCounts[row + highlightGroup] == 0;
        byte freeItem = rowItemData[row + highlightGroup][0];
        byte unlockedItem = rowItemData[row + highlightGroup][1];
        int y = 67 + (row * 76) + scroll;
        if (shifted) y -= (25 - 3) + 8;
        graphics.setClip(0, 67, 320 + 0, 100 + 0);
        fillRect(0, y, 320 + 0, 36, 16777215);
        fillRect(0 - 0, y + 36, 320 + 0 + 0, isActive ? 4 : 1, 0);
        fillRect(0, y + 15, 320 + 0, 17, isActive ? 16092595 : 8703487);
        if (isActive) {
            fillRect(0, y - 1, 320 + 0, 15, 16113664);
            fillRect(0, y + 36 - 4 + 1, 320 + 0, 3, 16113664);
            drawLine(0, y + 36, 320, y + 36, 6328552);
        }
        if (isGroupActive(row + highlightGroup)) {
            drawSprite(graphics, 68, 10, 203, y - 8 - 2, uiSprites, true);
        }
        if (!isActive) {
            playAnim(4, 0, sprites3);
            drawSprite(graphics, 53, 5, 0, y + 15, uiSprites, true);
            if (!setEmpty) {
                int temp = 0;
                temp = y + 36 - 29;
                // The artwork under an inactive row is clipped from y 29 down to the row's bottom
                // edge, with the height capped at 138 so it ends at y 167.
                if (y + 36 > 167) temp = 138 + 0;
                graphics.setClip(0 - 0, 29 - 0 + 0, 320 + 0 + 0, temp - 0);
                drawSprite(graphics, freeItem, 0, -8, y + 36 + 12, uiSprites, true);
                graphics.setClip(0, 67, 320 + 0, 100 + 0);
            }
        } else {
            int temp = 0;
            // the highlight tab slides in over 150 ms
            temp = (20 * elapsedSince(entryStartTime)) / 150;
            // The tab grows 20 px over 150 ms and then stops; at 75 ms it is 10 px in.
            if (temp > 20) temp = 20;
            fillRect(0 - 0 + temp - 21, y + 15, 21, 21, 15816848);
            playAnim(4, 1, sprites3);
            drawSprite(graphics, 53, 5, 0 - 0 + temp, y + 15, uiSprites, true);
            if (!setEmpty) {
                int h = y + 36 - 29 + 1;
                graphics.setClip(0 - 0, 29 - 0 + 0, 320 + 0 + 0, h - 0);
                drawSprite(graphics, freeItem, 0, -9, y + 36 + 12, uiSprites, true);
                graphics.setClip(0, 67, 320 + 0, 100 + 0);
            }
        }
        // An empty group shows a placeholder sprite at the row centre instead of its slots.
        if (setEmpty) {
            drawSprite(graphics, 68, 3, 160, (y + 8 + 15) + 1, uiSprites, true);
            graphics.setClip(0, 67, 320 + 0, 100 + 0);
        }
        // Row titles are texts 18 onwards, one per group.
        fonts[0].drawString(graphics, GloftDEHO.getText(18 + (row + highlightGroup), 1), 228,
              y + 1 + 2, 17, 0, isActive);
        if (!setEmpty) {
            // the selected slot is drawn last so it lies on top
            for (int i = (unlockedItem - 1); i >= 0; i--) {
                int level = getApproval(rowItemOptions[row + highlightGroup][i]);
                // The focused slot is lifted only in the focused group and only when its item has
                // a nonzero level. It is skipped here and drawn last, after the loop.
                boolean lifted = (i == activeIndex2) && ((row + highlightGroup) == activeGroup) && (level != 0);
                if ((!lifted) || (!isActive)) drawOptionCard(i, row + highlightGroup, y, level, isActive,
                                     (lifted) && (selectedSlot == -1), selectedSlot == i);
            }
            if (isActive) if (getApproval(rowItemOptions[row + highlightGroup][activeIndex2]) >= 1) drawOptionCard(activeIndex2, row + highlightGroup, y,
                                      getApproval(rowItemOptions[row + highlightGroup][activeIndex2]), true,
                                      selectedSlot == -1, selectedSlot == activeIndex2);
        }
        // Resets sprite animation 4 to frame 0 for later callers. In the detail view the caller's
        // clip from y 29 is left in place.
        playAnim(4, 0, sprites3);
        if (!isDetailView) graphics.setClip(0, 0, 320 + 0, 225);
    }
/*
 * Draws the menu-side screens of a canvas-based game and keeps the per-stage progress they show.
 * cardDeck holds one byte per stage, indexed by stage number minus one: 0 means locked, unlock
 * sets 1, and setApproval raises it to a rating of 2 to 4. unlockReachable opens stages whose
 * required stages in stageGroups are rated, recording them in rankBytes and marking their groups
 * in cardCounts. Screen methods read the shared static keyState each frame and act when an entry
 * is negative, then paint through the static graphics. Particle effects live in comboTable and
 * bubbles as ints packing four bytes, where 0 marks a free slot.
 */

// Game canvas that paints and drives the UI screens.

    static boolean attacking;
    static boolean auxFlag;
    static boolean cheatFlag;
    static int selection;
    /**
     * Each row is one level-select page: the first byte is the page's item count and the following
     * bytes are that many icon codes, so the row lengths differ (the third page has four items).
     */
    static byte[][] levelTable = {{3, 18, 17, 99}, {3, 13, 15, 13}, {4, 16, 15, 13, 16}, {3, 98, 97, 13}};
    static int firstActive;
    static int pendingCount;
    /**
     * Holds the stage numbers opened by the latest unlockReachable pass, one per slot, with unused
     * slots left at 0; lastState 164 shows them one page after another, and the end of the array or
     * a zero entry ends the sequence and starts the level load.
     */
    static byte[] rankBytes = {0, 0, 0, 0, 0};
    static byte[][] stageGroups;
    static boolean autoPlay;
    static boolean confirmFlag;
    static int aboutIndex;
	// Bubbles packed as column << 24 | sway phase << 16 | height << 8 | size
	
    static int[] bubbles;
    static int bubbleCount;
    static int[] comboTable;
    static boolean bubblesActive;
    static boolean hasMoved;
    static boolean isShown;
    static int rotationA;
    static int rotationB;
    static int swayAmp;
    static int swayTimer;

    // Raise the stored rating of a stage according to the score reached.
    static final void setApproval(int stage, int score, boolean keepPrevious)
    {
        // The rating is read before any write so it can only go up. For example, score 80 with a
        // previous rating of 2 stores 3, but with a previous rating of 4 no branch fires and 4
        // stays. An unlocked stage at 1 becomes at least 2 on any score.
        int previous = getApproval(stage);
        if(keepPrevious)
        {
            // Keeps the rating from before this call for callers that ask for it.
            previousRating = previous;
        }
        if(score < 75 && previous <= 2)
        {
            cardDeck[stage - 1] = 2;
        } else
        if(score >= 75 && score < 90 && previous <= 3)
        {
            cardDeck[stage - 1] = 3;
        } else
        if(score >= 90 && previous <= 4)
        {
            cardDeck[stage - 1] = 4;
        }
        confirmFlag = false;
        autoPlay = false;
        saveState(true);
        // Re-read after the write, so this is the rating now in effect, which is the old one when
        // no branch matched.
        newRating = getApproval(stage);
    }

    /**
     * Sets the stage to 1 whatever it held and then saves, so calling it on a rated stage would
     * drop its rating; unlockReachable only calls it on stages still at 0.
     */
    static final void unlock(int stage)
    {
        cardDeck[stage - 1] = 1;
        saveState(true);
    }

    /**
     * Stages are numbered from 1; stage 0 or a stage past cardDeck.length throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int getApproval(int stage)
    {
        return cardDeck[stage - 1];
    }

    // Draw one cell of the stage grid.
    static final void drawOptionCard(int column, int row, int y, int kind, boolean alternateColor, boolean selected, boolean delayed)
        throws Exception
    {
        // A delayed cell starts the timer, but only paints once confirmPending is set; non-delayed
        // cells always paint.
        if(delayed)
        {
            toggleFlagTimed(confirmPending ? 750 : 500);
        }
        if(!delayed || confirmPending)
        {
            // Cells sit on a 21-pixel pitch starting at x 93, so column 2 has its inner 19x19
            // square at x 135, inside a 23-pixel white frame that begins 2 pixels further left.
            fillRect(93 + column * 21 - 2, y + 15, 23, 21, 0xffffff);
            int color = 0xb7b7b7;
            // Locked stages stay grey; open stages are blue, or pink when alternateColor is set,
            // and white when selected.
            if(getApproval(rowItemOptions[row][column]) != 0)
            {
                if(!alternateColor)
                {
                    color = !selected ? 0x84cdff : 0xffffff;
                } else
                {
                    color = !selected ? 0xf58db3 : 0xffffff;
                }
            }
            fillRect(93 + column * 21, y + 15 + 1, 19, 19, color);
            if(getApproval(rowItemOptions[row][column]) >= 1)
            {
                // An unlocked but unrated stage (value 1) gets a yellow outline. It is inset one
                // pixel unless the cell is selected, giving a 20x20 outline normally and 22x22
                // when selected.
                int inset = !selected ? 1 : 0;
                if(getApproval(rowItemOptions[row][column]) == 1)
                {
                    drawRect(93 + column * 21 - 2, y + 15 - 1, 23, 23, 0);
                    fillRect(93 + column * 21 - 2, y + 15 - 1, 23, 23, 0xffffff);
                    drawRect(93 + column * 21 - 2 + inset, (y + 15 - 1) + inset, (23 - 2 * inset) - 1, (23 - 2 * inset) - 1, 0xf5e000);
                } else
                if(selected)
                {
                    drawRect(93 + column * 21 - 1, y + 15, 20, 20, 0xf5e000);
                }
            }
            // kind 0 draws a fixed frame, kind 1 an animated frame that depends on selection, and
            // any other kind plays sprites3 animation kind minus 2 under a common overlay.
            if(kind == 0)
            {
                drawSprite(graphics, 68, 3, 93 + column * 21 + 9, (y + 15 - 1) + 9 + 3, uiSprites, true);
            } else
            if(kind == 1)
            {
                drawSprite(graphics, selected ? 70 : 68, selected ? 2 : 1, 93 + column * 21 + 9, (y + 15 - 1) + 9, uiSprites, true);
                // Once the animation has ended the cell counts as clicked, and a pending click is
                // shown once as a 30-pixel white circle centred on the cell.
                if(isSpriteDone(selected ? 70 : 68))
                {
                    clickedFlag = true;
                    if(clickPending)
                    {
                        clickPending = false;
                        drawArc(93 + column * 21 + 9 - 15, y + 15 - 1 + 9 - 15, 30, 30, 0, 360, 0xffffff);
                    }
                }
            } else
            {
                playAnim(13, kind - 2, sprites3);
                drawSprite(graphics, 74, 1, 93 + column * 21 + 9, y + 15 + 9 + 2, uiSprites, true);
                if(clickPending)
                {
                    clickedFlag = true;
                    clickPending = false;
                    drawArc(93 + column * 21 + 9 - 15, y + 15 - 1 + 9 - 15, 30, 30, 0, 360, 0xffffff);
                }
            }
        }
    }

    // Draw the settings menu.
    static final void drawSettingsMenu() throws Exception
    {
        // keyState[1] moves the highlight up and keyState[2] moves it down, held within rows 0 and
        // 1.
        int step = 0;
        if(keyState[1] < 0)
        {
            step = -1;
        } else
        if(keyState[2] < 0)
        {
            step = 1;
        }
        selection = clampStep(selection, step, 0, 1, false);
        // Either confirm key toggles the value of the highlighted row.
        if(keyState[4] < 0 || keyState[3] < 0)
        {
            if(selection == 0)
            {
                soundEnabled = !soundEnabled;
                // Turning the first option on plays an effect at once and turning it off stops any
                // effect that is playing.
                if(soundEnabled)
                {
                    startSound(0, 0, 1);
                } else
                {
                    GloftDEHO.stopAllSounds();
                }
            } else
            {
                // Flips cardPos[1] between 0 and 1.
                cardPos[1] = (cardPos[1] + 1) % 2;
            }
        }
        drawBanner(true, 13);
        drawScrollPanel(112, 75, 2);
        // Shifts the whole option block down 11 pixels; the matching translate below must run
        // because graphics is shared with every later draw.
        graphics.translate(0, 11);
        // The highlight bar follows the selected row at 19-pixel spacing; row 1 puts its top at y
        // 104.
        fillRect(0, 93 + selection * 19 - 5 - 3, 320, 13, 0xf58db3);
        drawSprite(graphics, 68, 5, 162, 93 + selection * 19 - 2, uiSprites, true);
        drawSprite(graphics, 68, 6, 204, 93 + selection * 19 - 2, uiSprites, true);
        fonts[0].drawString(graphics, GloftDEHO.getString(289), 148, 93, 10, selection != 0 ? 0 : 1, selection == 0);
        // The value text moves 10 pixels right on the highlighted row, and strings 156 and 157 are
        // chosen by the current state.
        fonts[0].drawString(graphics, GloftDEHO.getString(soundEnabled ? 156 : 157), 170 + (selection != 0 ? 0 : 10) + 3, 93, 3, selection != 0 ? 0 : 1, selection != 0);
        fonts[0].drawString(graphics, GloftDEHO.getString(290), 148, 112, 10, selection != 1 ? 0 : 1, selection == 1);
        fonts[0].drawString(graphics, GloftDEHO.getString(cardPos[1] == 1 ? 156 : 157), 170 + (selection != 1 ? 0 : 10) + 3, 112, 3, selection != 1 ? 0 : 1, selection != 1);
        graphics.translate(0, -11);
        showPrompt(true);
    }

    // Draw the caption for screens that show one.
    static final void drawScreenCaption() throws Exception
    {
        // Only screen 106 has a caption; every other screen draws nothing here.
        switch(lastState)
        {
        case 106:
            fonts[0].drawString(graphics, GloftDEHO.getString(303), 1, 224, 36, 1, true);
            break;
        }
    }

    // Draw the level select.
    static final void drawLevelSelect() throws Exception
    {
        // running requests a full repaint. Loading, a busy state or a page change sets it, and
        // otherwise only the top 46 rows, the header and arrows, are repainted.
        if(loading)
        {
            running = true;
        }
        if(busy)
        {
            running = true;
        }
        int step = 0;
        if(keyState[3] < 0)
        {
            step = -1;
            running = true;
        } else
        if(keyState[4] < 0)
        {
            step = 1;
            running = true;
        }
        // Left and right keys change the page within the bounds of levelTable.
        selection = clampStep(selection, step, 0, levelTable.length - 1, true);
        byte itemCount = levelTable[selection][0];
        int textOffset = 0;
        // Strings are stored as a title followed by its items, page after page, so each earlier
        // page skips count plus one ids. For page 2 the offset is (3+1)+(3+1)=8, giving title id
        // 280.
        for(int k = 0; k < selection; k++)
        {
            textOffset += levelTable[k][0] + 1;
        }

        int titleId = 272 + textOffset;
        if(!running)
        {
            graphics.setClip(0, 0, 320, 46);
        }
        drawHeader(true, 81, 0);
        graphics.setClip(0, 0, 320, 225);
        // The angle cycles through 0 to 254 once per second; the sine result is tripled and passed
        // through GloftDEHO.fromFixed to make the arrows bob.
        int angle = 255 * elapsedSince(entryStartTime) / 1000;
        angle %= 255;
        int wave = GloftDEHO.sin(angle);
        wave *= 3;
        int offset = GloftDEHO.fromFixed(wave);
        // The left arrow is hidden on the first page and the right arrow on the last.
        if(selection > 0)
        {
            drawSprite(graphics, 68, 5, 40 + offset, 36, uiSprites, true);
        }
        if(selection < levelTable.length - 1)
        {
            drawSprite(graphics, 68, 6, 280 - offset, 36, uiSprites, true);
        }
        fonts[0].drawString(graphics, GloftDEHO.getString(titleId), 160, 38, 3, 0, true);
        if(running)
        {
            drawScrollPanel(116, 140, 2);
            // Items share 150 pixels evenly. With three items the spacing is 37, so rows sit at y
            // 78, 115 and 152.
            int spacing = 150 / (itemCount + 1);
            for(int item = 0; item < itemCount; item++)
            {
                // An icon code of 0 draws no icon, but the item text is still drawn.
                if(levelTable[selection][item + 1] != 0)
                {
                    switch(levelTable[selection][item + 1])
                    {
                    default:
                        drawSprite(graphics, 36, levelTable[selection][item + 1], 53, 46 + (item + 1) * spacing - 5, uiSprites, true);
                        break;

                    case 97:
                        drawMessageButton(false, 25, 86, (46 + (item + 1) * spacing - 6) - 5, true);
                        break;

                    case 99:
                        playAnim(13, 2, sprites3);
                        drawSprite(graphics, 73, 0, 53, 46 + (item + 1) * spacing - 5, uiSprites, true);
                        break;

                    case 98:
                        drawMessageButton(false, 304, 78, (46 + (item + 1) * spacing - 6) - 5, true);
                        break;
                    }
                }
                // Each item's text is wrapped to 208 pixels and drawn to the right of its icon.
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(titleId + item + 1), 208, false), 106, 46 + (item + 1) * spacing - 5, 6, 0);
            }

        }
        // Cleared so the next frame repaints only the header unless something sets it again.
        running = false;
        showPrompt(true);
    }

    // Draw the version screen.
    static final void drawVersionScreen() throws Exception
    {
        drawBanner(true, 15);
        drawScrollPanel(112, 112, 2);
        String text = GloftDEHO.getText(aboutIndex, 1);
        // Page 51 also shows the MIDlet-Version property from the application descriptor.
        if(aboutIndex == 51)
        {
            text = text + "\n" + ((MIDlet)GloftDEHO.midlet).getAppProperty("MIDlet-Version");
        }
        fonts[0].drawString(graphics, text, 160, 112, 3, 0, 1);
        fonts[0].measure(text);
        // Each page is held for 2000 ms plus a time that grows with font height; a font height of
        // 12 gives 2400 ms.
        if(elapsedSince(entryStartTime) > 2000 + Sprite.textHeight * 100 / 3)
        {
            // The slide start time is captured only on the first frame of the slide, so the
            // transition runs from a fixed start.
            if(!isRowSliding)
            {

                elapsed2 = (int)clockMillis;
                isRowSliding = true;
            }
            // When the slide reports it has finished, the page advances and its timer restarts.
            if(drawSlideTransition(0, 112 - Sprite.textHeight / 2, 320, Sprite.textHeight, 8, elapsed2, -1, 0xf8f8f8, true, 2, false))
            {
                isRowSliding = false;

                entryStartTime = (int)clockMillis;
                aboutIndex++;

                // Pages cycle through 49 to 76 and then start again at 49.
                if(aboutIndex == 77)
                {
                    aboutIndex = 49;
                }
            }
        }
        showPrompt(true);
    }

    // Unlock every locked stage whose required stages are all rated.
    static final void unlockReachable()
    {
        // Clears the recent-unlock list so that it holds only this pass's results.
        fillBytes(rankBytes, 0);
        int count = 0;
        for(int stage = 0; stage < stageGroups.length; stage++)
        {
            // Only locked stages are tested; stages already open or rated are left as they are.
            if(getApproval(stage + 1) == 0)
            {
                boolean reachable = true;
                for(int req = 0; req < stageGroups[stage].length; req++)
                {
                    // A requirement of -1 means no requirement; any other entry is a stage number
                    // that must be rated 2 or more.
                    if(stageGroups[stage][req] == -1 || getApproval(stageGroups[stage][req]) >= 2)
                    {
                        continue;
                    }
                    reachable = false;
                    break;
                }

                if(reachable)
                {

                    // Each newly opened stage marks its group and is saved at once. The first one
                    // found, if firstActive is still -1, also becomes the focused cell.
                    markStageDone(stage + 1);
                    unlock(stage + 1);
                    if(firstActive == -1)
                    {
                        firstActive = stage + 1;
                        locateStage(firstActive);
                    }
                    rankBytes[count] = (byte)(stage + 1);
                    count++;
                }
            }
        }

        // pendingCount is reset to 0 whether or not any stage opened.
        pendingCount = 0;
    }

    // Mark the group holding the stage.
    static final void markStageDone(int stage)
    {
        // Groups already marked are skipped, and only the first group that holds the stage is
        // marked.
        for(int j = 0; j < rowItemOptions.length; j++)
        {
            if(cardCounts[j] == 1)
            {
                continue;
            }
            for(int k = 0; k < rowItemOptions[j].length; k++)
            {
                if(rowItemOptions[j][k] == stage)
                {
                    cardCounts[j] = 1;
                    return;
                }
            }

        }

    }

    // Locate the stage.
    static final void locateStage(int stage)
    {
        // The first occurrence of the stage sets the focus; if no group holds it, activeGroup and
        // activeIndex2 are left unchanged.
        for(int j = 0; j < rowItemOptions.length; j++)
        {
            for(int k = 0; k < rowItemOptions[j].length; k++)
            {
                if(rowItemOptions[j][k] == stage)
                {
                    activeGroup = (byte)j;
                    activeIndex2 = k;
                    return;
                }
            }

        }

    }

    // Return whether the group holds a recently unlocked stage.
    static final boolean isGroupActive(int group)
    {
        // True when any stage in the group is among the stage numbers recorded in rankBytes.
        for(int j = 0; j < rowItemOptions[group].length; j++)
        {
            if(isRecentId(rowItemOptions[group][j]))
            {
                return true;
            }
        }

        return false;
    }

    // Return whether the stage was recently unlocked.
    static final boolean isRecentId(int stage)
    {
        for(int j = 0; j < rankBytes.length; j++)
        {
            if(rankBytes[j] == stage)
            {
                return true;
            }
        }

        return false;
    }

    // Select the first active.
    static final void selectFirstActive()
    {
        // Focuses the first unrated open stage in group-then-column order. highlightGroup copies
        // the group, except that group 4 maps to 3.
        for(int i = 0; i < rowItemOptions.length; i++)
        {
            for(int j = 0; j < rowItemOptions[i].length; j++)
            {
                if(getApproval(rowItemOptions[i][j]) == 1)
                {
                    activeGroup = (byte)i;
                    activeIndex2 = j;
                    highlightGroup = 0;
                    if(activeGroup == 4)
                    {
                        highlightGroup = activeGroup - 1;
                    } else
                    if(activeGroup > 0)
                    {
                        highlightGroup = activeGroup;
                    }
                    return;
                }
            }

        }

        // With no stage at value 1, focus falls back to the first cell of group 0.
        highlightGroup = 0;
        activeGroup = 0;
        activeIndex2 = 0;
    }

    // Find the active index.
    static final int findActiveIndex(int group)
    {
        // Returns the column of the first unrated open stage in the group, or 0 when there is
        // none, which cannot be told apart from a match in column 0.
        for(int j = 0; j < rowItemOptions[group].length; j++)
        {
            if(getApproval(rowItemOptions[group][j]) == 1)
            {
                return j;
            }
        }

        return 0;
    }

    // Draw the page dots.
    static final void drawPageDots()
    {
        // Five dots sit 7 pixels apart. The active one is a black 5x5 square with a yellow square
        // one pixel up and left of it.
        for(int i = 0; i < 5; i++)
        {
            if(i == activeGroup)
            {
                fillRect(3 + i * 7, 19, 5, 5, 0);
                fillRect(3 + i * 7 - 1, 18, 5, 5, 0xf5e000);
            } else
            {
                drawRect(3 + i * 7, 19, 3, 3, 0xb7b7b7);
                fillRect(3 + i * 7, 19, 3, 3, 0x84cdff);
            }
        }

    }

    // Compute the completion percentage over the 24 stages.
    static final void computeProgress()
    {
        // Counts stages rated 2 or more and divides by a fixed 24, so 12 rated stages give
        // coinCount 50.
        int rated = 0;
        for(int j = 0; j < cardDeck.length; j++)
        {
            if(getApproval(j + 1) >= 2)
            {
                rated++;
            }
        }

        coinCount = 100 * rated / 24;
    }

    // Update the particles; each entry packs x, y, type and frame in its four bytes.
    static final void updateEffects()
    {
        // Each particle lives for five frames and is drawn once per frame.
        byte frameCount = 5;
        // Two spawn attempts are made per call until hasMoved is set.
        if(!hasMoved)
        {
            for(int j = 0; j < 2; j++)
            {
                spawnParticle();
            }

        }
        for(int k = 0; k < comboTable.length; k++)
        {
            if(comboTable[k] == 0)
            {
                continue;
            }
            if(comboTable[k] != 0)
            {
                int x = comboTable[k] >> 24 & 0xff;
                int y = comboTable[k] >> 16 & 0xff;
                int type = comboTable[k] >> 8 & 0xff;
                int frame = comboTable[k] & 0xff;
                switch(type)
                {
                case 0:
                    drawSprite(graphics, 15, 0 + frame, x, y, uiSprites, true);
                    break;

                case 1:
                    drawSprite(graphics, 15, 5 + frame, x, y, uiSprites, true);
                    break;

                case 2:
                    // Type 2 is an ellipse that widens with age, twice as wide as it is tall; at
                    // frame 4 it is 8x4 and centred on its point.
                    fillArc(x - (2 * frame) / 2, y - (1 * frame) / 2, 2 * frame, 1 * frame, 0, 360, 0xc6dbe9);
                    break;
                }
                // The slot is freed when the particle reaches frame 5; otherwise the advanced
                // frame is packed back in.
                if(++frame >= frameCount)
                {
                    comboTable[k] = 0;
                } else
                {
                    comboTable[k] = (x & 0xff) << 24 | (y & 0xff) << 16 | (type & 0xff) << 8 | frame & 0xff;
                }
            }
        }

    }

    // Spawn a particle in a free slot unless its position falls inside a blocking map object.
    static final void spawnParticle()
    {
        // 99 means no free slot was found, and then nothing spawns.
        int slot = 99;
        for(int j = 0; j < comboTable.length; j++)
        {
            if(comboTable[j] == 0)
            {
                slot = j;
                break;
            }
        }

        if(slot != 99)
        {
            boolean blocked = false;
            int code = 0;
            int x = GloftDEHO.random(0, 320);
            int y = GloftDEHO.random(20, 205 - 20);
            for(int n = 0; n < World.instances.length; n++)
            {
                // Only map objects whose first type byte is 2 block a spawn; their bounds are
                // shifted by the camera and a 20-pixel top offset into screen space.
                if(World.entityData[n][0] + 1 != 3)
                {
                    continue;
                }
                if(x >= World.entityBounds[n][0] - World.cameraX && x <= World.entityBounds[n][2] - World.cameraX && y >= World.entityBounds[n][1] - World.cameraY + 20 && y <= World.entityBounds[n][3] - World.cameraY + 20)
                {
                    blocked = true;
                    break;
                }
            }

            // A blocked spawn writes 0, so the slot stays free for a later attempt.
            if(!blocked)
            {
                code = (x & 0xff) << 24 | (y & 0xff) << 16 | (GloftDEHO.random(0, 3) & 0xff) << 8 | 0 & 0xff;
            }
            comboTable[slot] = code;
        }
    }

    // Pack a new streak: start position, jitter, progress 0, and variant plus side in the low byte.
    static final int makeParticleCode(int variant)
        throws Exception
    {
        int position;
        int side;
        if(GloftDEHO.random(0, 5) <= 3)
        {
            position = GloftDEHO.random(0, 161);
            side = 3;
        } else
        {
            position = GloftDEHO.random(0, 113);
            side = 4;
        }
        int jitter = GloftDEHO.random(-10, 11);
        // The low byte stores variant plus 3 times the edge, so edge 3 gives 0 to 2 and edge 4
        // gives 3 to 5. updateBubbles splits it back apart with division and remainder by 3.
        // Progress starts at 0 in the third byte.
        return (position & 0xff) << 24 | (jitter & 0xff) << 16 | 0 | (variant + 3 * (side - 3)) & 0xff;
    }

    /**
     * Adds a streak in the first free slot, at most 40 live at once and none once hasMoved is set.
     * When no slot is free the code is dropped without counting.
     */
    static final void addBubble(int variant)
        throws Exception
    {
        if(bubbleCount >= 40 || hasMoved)
        {
            return;
        }
        int code = makeParticleCode(variant);
        for(int k = 0; k < bubbles.length; k++)
        {
            if(bubbles[k] == 0)
            {
                bubbles[k] = code;
                bubbleCount++;
                return;
            }
        }

    }

    // Update the bubbles.
    static final void updateBubbles()
        throws Exception
    {
        for(int i = 0; i < bubbles.length; i++)
        {
            if(bubbles[i] == 0)
            {
                continue;
            }
            int position = bubbles[i] >> 24 & 0xff;
            int spread = bubbles[i] >> 16 & 0xff;
            int height = 225;
            int startX = 320;
            int endX = 320 - (30 + spread);
            int startY = 0;
            int endY = 0;
            int scale = 0;
            int progress = bubbles[i] >> 8 & 0xff;
            int side = (bubbles[i] & 0xff) / 3;
            int variant = (bubbles[i] & 0xff) % 3;
            // Edge 0 streaks start at the top at x equal to position times 2 and travel down 225
            // pixels while drifting left by 30 plus spread. Others start at the right edge at y
            // equal to position times 2 and move down 225 pixels.
            if(side == 0)
            {
                startX = position * 2;
                startY = 0;
                endX = startX - (30 + spread);
                endY = 225;
            } else
            {
                startY = position * 2;
                endY = position * 2 + height;
            }
            // The streak drawn is the travel vector scaled to 30 plus 10 times variant pixels.
            // With spread 0 and variant 0, hypot is 227, scale is 13, dx is 3 and dy is 29.
            int length = spread + 30;
            int hypot = length * length + 225 * 225;
            hypot = GloftDEHO.sqrt((long)hypot);
            scale = (30 + 10 * variant) * 100 / hypot;
            int dx = (scale * length) / 100;
            int dy = (scale * 225) / 100;
            int x = startX - ((startX - endX) * progress) / 100;
            int y = startY - ((startY - endY) * progress) / 100;
            switch(variant)
            {
            case 0:
                drawLine(x, y, x + dx, y - dy, 0x6c97b6);
                break;

            case 1:
                drawLine(x, y, x + dx, y - dy, 0x87b2d0);
                break;

            case 2:
                drawLine(x, y, x + dx, y - dy, 0xc6dbe9);
                break;
            }
            // Faster variants move further each frame: variant 2 gains 11 per frame and is dropped
            // after about ten frames, once progress passes 100.
            progress += 7 + 2 * variant;
            if(progress > 100)
            {
                bubbleCount--;
                bubbles[i] = 0;
            } else
            {
                bubbles[i] = (position & 0xff) << 24 | (spread & 0xff) << 16 | (progress & 0xff) << 8 | (variant + 3 * side) & 0xff;
            }
        }

        // After hasMoved, bubblesActive reports whether any entries are still in flight.
        if(hasMoved)
        {
            bubblesActive = false;
            for(int n = 0; n < bubbles.length; n++)
            {
                if(bubbles[n] == 0)
                {
                    continue;
                }
                bubblesActive = true;
                break;
            }

        }
    }

    /**
     * Shares bubbles and bubbleCount with addBubble, but caps the count at 25, stops once
     * levelStarted is set and picks a random variant.
     */
    static final void addSparkle()
        throws Exception
    {
        if(bubbleCount >= 25 || levelStarted)
        {
            return;
        }
        int code = makeParticleCode(GloftDEHO.random(0, 3));
        for(int j = 0; j < bubbles.length; j++)
        {
            if(bubbles[j] == 0)
            {
                bubbles[j] = code;
                bubbleCount++;
                return;
            }
        }

    }

    // Clear the bubbles.
    static final void clearBubbles()
    {
        for(int i = 0; i < bubbles.length; i++)
        {
            bubbles[i] = 0;
        }

        // Resets both the shown flag and the live count along with the slots, so the caps in
        // addBubble and addSparkle start from 0 again.
        isShown = false;
        bubbleCount = 0;
    }

    // Update the sparkles; a sparkle is dropped once it passes limitY.
    static final void updateSparkles(boolean clipBefore, int limitY, boolean clipAfter)
        throws Exception
    {
        // Optionally clips to the band between y 20 and 205 during drawing, and restores the full
        // 320x225 clip afterwards when asked.
        if(clipBefore)
        {
            graphics.setClip(0, 20, 320, 205 - 20);
        }
        for(int j = 0; j < bubbles.length; j++)
        {
            if(bubbles[j] == 0)
            {
                continue;
            }
            int position = bubbles[j] >> 24 & 0xff;
            int spread = bubbles[j] >> 16 & 0xff;
            int height = 225;
            int startX = 320;
            // Same paths as updateBubbles, but the drift is 20 pixels further left.
            int endX = 320 - (spread + 30 + 20);
            int startY = 0;
            int endY = 0;
            int progress = bubbles[j] >> 8 & 0xff;
            int side = (bubbles[j] & 0xff) / 3;
            int variant = (bubbles[j] & 0xff) % 3;
            if(side == 0)
            {
                startX = position * 2;
                startY = 0;
                endX = startX - (spread + 30 + 20);
                endY = 225;
            } else
            {
                startY = position * 2;
                endY = position * 2 + height;
            }
            int x = startX - ((startX - endX) * progress) / 100;
            int y = startY - ((startY - endY) * progress) / 100;
            // Each sparkle draws variant times 2 plus 1 random specks within 5 pixels of its
            // point.
            for(int n = 0; n < variant * 2 + 1; n++)
            {
                int sparkX = x + GloftDEHO.random(-5, 6);
                int sparkY = y + GloftDEHO.random(-5, 6);
                switch(GloftDEHO.random(0, 6))
                {
                case 0:
                    fillRect(sparkX, sparkY, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xf8e048);
                    break;

                case 1:
                    fillRect(sparkX, sparkY, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xd078f8);
                    break;

                case 2:
                    fillRect(sparkX, sparkY, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xf86080);
                    break;

                case 3:
                    fillRect(sparkX, sparkY, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0x58e0e0);
                    break;

                case 4:
                    fillRect(sparkX, sparkY, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xf8f8d0);
                    break;

                case 5:
                    fillRect(sparkX, sparkY, 2, 2, 0xd078f8);
                    fillRect(sparkX + 1, sparkY + 1, 2, 2, 0xd078f8);
                    break;
                }
            }

            // Sparkles advance 3 per frame, about 34 frames in all, and are also dropped once they
            // pass below limitY.
            progress += 3;
            if(progress > 100 || y > limitY)
            {
                bubbleCount--;
                bubbles[j] = 0;
            } else
            {
                bubbles[j] = (position & 0xff) << 24 | (spread & 0xff) << 16 | (progress & 0xff) << 8 | (variant + 3 * side) & 0xff;
            }
        }

        if(clipAfter)
        {
            graphics.setClip(0, 0, 320, 225);
        }
        // After the level starts, isShown stays true only while some sparkle remains.
        if(levelStarted)
        {
            isShown = false;
            for(int n = 0; n < bubbles.length; n++)
            {
                if(bubbles[n] == 0)
                {
                    continue;
                }
                isShown = true;
                break;
            }

        }
    }

    /**
     * Both rotations start at the same random value and the sway timer restarts now. Mode 1 starts
     * with no sway and any other mode with amplitude 70, and loaded is cleared.
     */
    static final void resetWobble(int mode)
    {
        rotationA = GloftDEHO.random(0, 179);
        rotationB = rotationA;
        swayTimer = (int)clockMillis;
        if(mode == 1)
        {
            swayAmp = 0;
        } else
        {
            swayAmp = 70;
        }
        loaded = false;
    }

    // Draw a two-pixel strip of the map image at the given row, wrapped horizontally.
    static final void drawWaveLine(int y, int shift)
    {
        // The map image is 336 pixels wide and is drawn twice, split at the scroll seam, so the
        // strip wraps horizontally. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        if(y - 20 < 226 - 25 - scrollY)
        {
            graphics.setClip(0, y, 168 * 2 - scrollX + shift, 2);
            graphics.drawImage(World.backBuffer, -scrollX + shift, 20 - scrollY, 20);
            graphics.setClip(shift + 168 * 2 - scrollX, y, scrollX + 2 * shift, 2);
            graphics.drawImage(World.backBuffer, 168 * 2 - scrollX + shift, 20 - scrollY, 20);
        } else
        {
            // Rows near the bottom clip one pixel higher and take their source from a shifted
            // vertical offset.
            graphics.setClip(0, y - 1, 168 * 2 - scrollX + shift, 2);
            graphics.drawImage(World.backBuffer, -scrollX + shift, 20 + (185 - scrollY) + 16, 20);
            graphics.setClip(shift + 168 * 2 - scrollX, y - 1, scrollX + 2 * shift, 2);
            graphics.drawImage(World.backBuffer, 168 * 2 - scrollX + shift, 20 + (185 - scrollY) + 16, 20);
        }
    }
/*
 * Runs a pipe puzzle, a water-rise win scene, a time bar, a quiz timer and setup for a running
 * game, all drawn through the shared static Graphics onto a 320 by 225 screen. The pipe puzzle
 * keeps a 7 by 4 grid of direction masks: generatePipeGrid lays a random path with findPath, then
 * scrambles every tile with rotateMask. The flow walk in stepFlow uses the same grid and
 * visitedCells to trace water through connected openings. Every draw routine sets its own clip
 * rectangle and positions cells at 76 + col * 24, 84 + row * 24. Timed effects such as the message
 * bubble and the bubbles compare against clockMillis.
 */

	static Animation[] menuAnimations;
	static int previousState = -1;
	static Sprite[] gameSprites;
	static boolean stateChanged;
	static int menuSelection;
	static boolean needsRepaint;
	static boolean exitRequested;
	static int pointerX;
	static int pointerY;
	static boolean pointerDown;
	static int softKeyLeft;
	static boolean interrupted;
	static int menuTop;
	static int menuCount;
	static int menuPage;
	static int listOffset;
	static int tutorialStep;
	static boolean showTutorial;
	static boolean gameWon;
	static boolean gameLost;
	static boolean timeUp;
	static boolean resultShown;
	static byte[][] scriptData;
	static int scriptIndex;
	static int scriptParam;
	static int scriptAction;
	static int scriptChoice;
	// Pipe grid, 7 columns by 4 rows; each tile is a mask of 1 = down, 2 = left, 4 = up, 8 = right,
	// addressed as row * 7 + col; the cursor limits of rows 0 to 3 and columns 0 to 6 keep every
	// index within 0..27.
	static byte[] pipeTiles;
	static boolean[] visitedCells;
	static boolean pipeGameStarted;
	static boolean pipeGameFinished;
	/**
	 * 0 builds a scrambled full grid to rotate back into place; 1 instead keeps a single heldTile
	 * to place.
	 */
    /**
     * 0 makes the action key rotate the tile under the cursor, 1 makes it place the current piece
     * and draw the next; the load step here sets 0.
     */
    
	static int pipeMode;
	static int heldTile;
	static int pathLength;
	/**
	 * Direction of travel for each step of the generated path, first and last entries being the
	 * fixed downward entry and exit.
	 */
	static byte[] pathDirections;
	static int flowX;
	static int flowY;
	/**
	 * The opening through which the flow enters cell flowX, flowY; after a walk stops at the
	 * border it holds the exit opening instead.
	 */
	static int flowDir;
	static int messageStartTime;
	static int hintLevel;
	static boolean messageOpened;
	static boolean messageVisible;
	static boolean messagePersistent;
	static int messageTextId;
	static int wavePhase;
	static int waveStartPhase;
	static int waveAmplitudePhase;
	static int waterLevel;
	static boolean waterFull;
	static int titleOffset;
	static boolean splitHeader;
	static int bubbleInterval;
	static int lastBubbleTime;
	static boolean flowNeedsStep;
	static int flowFrameOffset;

	static final boolean stepCell() {
		// The index moves before reading, so scriptIndex must start one before the first entry to
		// run.
		scriptIndex++;
		scriptParam = scriptData[scriptIndex][1] & 0xff;
		scriptChoice = -1;
		// Opcode 100 or more only sets scriptChoice (for example 103 gives choice 3) and leaves
		// scriptAction as it was; 99 passes through; 20 to 98 map to 0 to 78, and 0 to 19 map to
		// 19 to 38.
		if ((scriptData[scriptIndex][0] & 0xff) >= 100) {
			scriptChoice = (scriptData[scriptIndex][0] & 0xff) - 100;
		} else if ((scriptData[scriptIndex][0] & 0xff) == 99) {
			scriptAction = scriptData[scriptIndex][0] & 0xff;
		} else if ((scriptData[scriptIndex][0] & 0xff) >= 20) {
			scriptAction = (scriptData[scriptIndex][0] & 0xff) - 20;
		} else {
			scriptAction = 19 + (scriptData[scriptIndex][0] & 0xff);
		}
		// the readers' names: the text (.6 messageId and currentCell, .16 dialogTextId), the
		// frame or count (.6 cellType, .16 dialogFrame) and the cutscene (.16 dialogCutscene)
		currentCell = messageId = dialogTextId = scriptParam;
		cellType = dialogFrame = scriptAction;
		dialogCutscene = scriptChoice;
		// 254 marks the end of the script
		if ((scriptData[scriptIndex + 1][0] & 0xff) == 254) {
			return true;
		}
		return false;
	}

	final void startPipeGame() throws Exception {
		pipeGameStarted = true;
		pipeGameFinished = false;
		messageVisible = false;
		flowNeedsStep = true;
		// Screen, grid background, marked cells and pipes are drawn in that order so pipes land on
		// top of the cell fills.
		drawPipeBackground(false, false);
		drawPipeTimer(0, false);
		drawPipeBoard(false);
		drawPipeFlow(0);
		graphics.setClip(0, 0, 320, 225);
		drawFlow();
		drawPressureGauge(0);
		if (pipeMode == 1) {
			// Row -1 puts the cell one cell above the grid, at y 60, where the held tile is shown.
			drawCell(-1, 1, false);
			drawPipe(-1, 1, heldTile);
		}
		setGameState(12);
	}

	// A tile with two distinct openings
	static final byte randomPipeTile() {
		// The wrap with % 4 moves a repeated index to the next direction bit, so both openings
		// differ; for example 0 and 0 become 0 and 1, giving mask 3.
		int first = GloftDEHO.random(0, 4);
		int second = GloftDEHO.random(0, 4);
		if (first == second) {
			second = (second + 1) % 4;
		}
		return (byte) (1 << first | 1 << second);
	}

	static final void generatePipeGrid() {
		if (pipeTiles != null) {
			pipeTiles = null;
		}
		pipeTiles = new byte[28];
		if (visitedCells != null) {
			visitedCells = null;
		}
		visitedCells = new boolean[28];
		if (pathDirections != null) {
			pathDirections = null;
		}
		// 21 entries covers the leading downward entry, at most 19 search depths and the trailing
		// exit.
		pathDirections = new byte[21];
		if (pipeMode == 0) {
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 7; col++) {
					pipeTiles[row * 7 + col] = randomPipeTile();
				}
			}
			pathLength = 0;
			// The path starts by travelling down into the top-left cell, so that cell opens
			// upward.
			pathDirections[pathLength++] = 1;
			findPath(0, 0, pathLength, 6, 3);
			// The path leaves the bottom-right cell downward, where startFlow later feeds the flow
			// in.
			pathDirections[pathLength++] = 1;
			int col = 0;
			int row = 0;
			// Lay a solvable path from the top left to the bottom right
			for (int step = 1; step < pathLength; step++) {
				// Reversing the previous travel direction gives the side the flow came in by; for
				// example travel down (1) then right (8) gives 4 | 8 = 12, up and right.
				int tile = rotateMask(pathDirections[step - 1], 2) | pathDirections[step];
				pipeTiles[row * 7 + col] = (byte) tile;
				if (pathDirections[step] == 2) {
					col--;
				} else if (pathDirections[step] == 8) {
					col++;
				} else if (pathDirections[step] == 4) {
					row--;
				} else if (pathDirections[step] == 1) {
					row++;
				}
			}
			// findPath leaves the successful path marked, so the marks are cleared before the flow
			// walk reuses them.
			updatePipeConnections();
			// Rotation keeps two openings per tile, so every scrambled tile still has a pipe frame
			// and the laid path can be restored by rotating.
			shufflePipeRotations();
			return;
		}
		if (pipeMode == 1) {
			pickNextTile();
		}
	}

	// Random depth-first search for a path of at most 20 steps
	static final boolean findPath(int col, int row, int depth, int targetCol, int targetRow) {
		// Depth counts from 1 because index 0 holds the entry step, so paths stop at 19 cells and
		// stay inside pathDirections.
		if (depth >= 20) {
			return false;
		}
		if (col >= 0 && col < 7 && row >= 0 && row < 4) {
			if (visitedCells[row * 7 + col]) {
				return false;
			}
			if (col == targetCol && row == targetRow) {
				// pathLength becomes the index of the target cell, where the caller then writes
				// the exit step.
				pathLength = depth;
				return true;
			}
			// Starting at a random side and turning one quarter per attempt tries all four
			// neighbours in a random cyclic order.
			byte direction = (byte) (1 << GloftDEHO.random(0, 4));
			visitedCells[row * 7 + col] = true;
			for (int attempt = 0; attempt < 4; attempt++) {
				switch (direction) {
					case 1:
						if (findPath(col, row + 1, depth + 1, targetCol, targetRow)) {
							pathDirections[depth] = direction;
							return true;
						}
						break;
					case 2:
						if (findPath(col - 1, row, depth + 1, targetCol, targetRow)) {
							pathDirections[depth] = direction;
							return true;
						}
						break;
					case 4:
						if (findPath(col, row - 1, depth + 1, targetCol, targetRow)) {
							pathDirections[depth] = direction;
							return true;
						}
						break;
					case 8:
						if (findPath(col + 1, row, depth + 1, targetCol, targetRow)) {
							pathDirections[depth] = direction;
							return true;
						}
						break;
					default:
						break;
				}
				direction = rotateMask(direction, 1);
			}
			// Unmarking on failure lets other branches pass through this cell; success keeps the
			// marks along the path.
			visitedCells[row * 7 + col] = false;
			return false;
		}
		return false;
	}

	static final int getPipeFrame(int mask) {
		int frame = -1;
		// Only the six two-opening masks have a frame, four apart so the flow animation can add 2
		// or 3; any other mask gives -1 and is not drawn.
		if (mask == 5) {
			frame = 0;
		} else if (mask == 10) {
			frame = 4;
		} else if (mask == 3) {
			frame = 8;
		} else if (mask == 9) {
			frame = 12;
		} else if (mask == 12) {
			frame = 16;
		} else if (mask == 6) {
			frame = 20;
		}
		return frame;
	}

	static final void placeHeldTile(int col, int row) {
		pipeTiles[row * 7 + col] = (byte) heldTile;
	}

	static final void pickNextTile() {
		heldTile = randomPipeTile();
	}

	static final void drawPipeBackground(boolean headerOnly, boolean withMessage) throws Exception {
		if (headerOnly) {
			// The header strip from y 14 to 73 is all that is redrawn when only the header
			// changes.
			graphics.setClip(0, 14, 320, 59);
		} else {
			graphics.setClip(0, 0, 320, 225);
		}
		fillRect(0, 0, 320, 14, 11131647);
		fillRect(0, 14, 320, 211, 15850714);
		drawLine(0, 14, 320, 14, 7693410);
		drawLine(0, 73, 320, 73, 16710392);
		if (messageVisible && withMessage) {
			graphics.setClip(0, 14, 320, 64);
		}
		drawSprite(graphics, 4, 0, 72, 15, uiSprites, true);
		if (gameState == 11 && splitHeader) {
			// In state 11 with splitHeader, the right half of the header is redrawn a second time
			// under its own clip.
			graphics.setClip(160, 14, 160, 64);
			drawSprite(graphics, 4, 0, 72, 15, uiSprites, true);
		}
		if (messageVisible && withMessage) {
			drawMessage();
		}
		if (!headerOnly) {
			fonts[0].drawString(graphics, GloftDEHO.getString(100), 160, 9, 3, 0, true);
			drawLine(0, 78, 320, 78, 8418933);
			drawLine(0, 185, 320, 185, 8418933);
			fillRect(0, 79, 320, 106, 13033946);
			fillRect(74, 82, 172, 100, 15850714);
			fillRect(75, 83, 170, 98, 0);
			fillRect(0, 186, 168, 2, 12951232);
			if (pipeStartTime > -1) {
				fonts[0].drawString(graphics, GloftDEHO.getString(142), 75, 194, 20, 0, true);
			}
			drawSoftKeyBar(false, 18);
		}
	}

	static final void drawPipeTimer(int unused, boolean highlighted) {
		if (!highlighted) {
			graphics.setColor(16112053);
		} else {
			graphics.setColor(13978633);
		}
		graphics.fillRect(76, 84, 168, 96);
		int offset = 0;
		for (int row = 0; row < 4; row++) {
			drawLine(77, 83 + (row + 1) * 24, 243, 83 + (row + 1) * 24, 16102297);
		}
		for (int col = 0; col < 6; col++) {
			drawLine(75 + (col + 1) * 24, 85, 75 + (col + 1) * 24, 179, 15787728);
		}
	}

	static final void drawCell(int row, int col, boolean filled) {
		int offset = 0;
		// Cell origins match the grid background: 7 columns of 24 px fill the 168 px wide area
		// starting at x 76.
		int cellX = 76 + col * 24;
		int cellY = 84 + row * 24;
		if (filled) {
			graphics.setColor(6998697);
			graphics.fillRect(cellX, cellY + 1, 22, 22);
			graphics.setColor(4887612);
			graphics.drawRect(cellX, cellY + 1, 22, 22);
			graphics.setColor(12910438);
			graphics.drawRect(cellX + 1, cellY, 22, 22);
			return;
		}
		// An empty cell repaints its own bottom and right grid lines so it blends back into
		// drawPipeTimer.
		graphics.setColor(16112053);
		graphics.fillRect(cellX, cellY, 24, 24);
		graphics.setColor(16102297);
		graphics.drawLine(cellX, cellY + 24 - 1, cellX + 24, cellY + 24 - 1);
		graphics.setColor(15787728);
		graphics.drawLine(cellX + 24 - 1, cellY, cellX + 24 - 1, cellY + 24);
	}

	static final void drawPipeBoard(boolean redrawEmpty) {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 7; col++) {
				if (visitedCells[row * 7 + col]) {
					drawCell(row, col, true);
				} else if (redrawEmpty) {
					drawCell(row, col, false);
				}
			}
		}
	}

	static final void drawPipeCursor(int row, int col) {
		int offset = 0;
		drawSprite(graphics, 0, 28, 76 + col * 24, 84 + row * 24, uiSprites, true);
	}

	static final void drawPipeFlow(int unused) {
		int index = 0;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 7; col++) {
				drawPipe(row, col, pipeTiles[index]);
				index++;
			}
		}
	}

	static final void drawPressureGauge(int value) {
		graphics.setColor(12951232);
		graphics.fillRect(224, 180, 16, 29);
		int shake;
		// 12500 is a quarter of the 50000 full scale; above it the gauge gets a random sideways
		// offset.
		if (value < 12500) {
			shake = 0;
			int offset = 0;
		} else {
			shake = GloftDEHO.random(0, 3) - 1;
			int offset = 0;
		}
		drawSprite(graphics, 47, 24, 72, 5, uiSprites, true);
		drawSprite(graphics, 46, 27, shake + 72, 5, uiSprites, true);
		graphics.setClip(224, 180, 16, 29);
		graphics.setColor(6336728);
		// The fill top is value * 29 / 50000 px above y 209; for example 25000 gives 14 px, a top
		// at y 195.
		graphics.fillRect(224 + shake + 5, 209 - value * 29 / 50000, 6, 29);
		graphics.setColor(11591928);
		graphics.fillRect(224 + shake + 6, 209 - value * 29 / 50000, 4, 29);
		drawSprite(graphics, 1, 29, 224 + shake + 5, 209 - value * 29 / 50000, uiSprites, true);
	}

	// Rotates a 4-bit direction mask by the given number of quarter turns
	static final byte rotateMask(int mask, int turns) {
		int offset = 0;
		int shifted;
		// A circular shift within four bits, stepping through down, left, up, right; for example 9
		// (down and right) turned once becomes 18, giving 2 | 1 = 3 (down and left).
		return (byte) ((shifted = mask << turns % 4) & 0xf | shifted >> 4 & 0xf);
	}

	static final void shufflePipeRotations() {
		int offset = 0;
		for (int index = 0; index < 28; index++) {
			pipeTiles[index] = rotateMask(pipeTiles[index], GloftDEHO.random(0, 4));
		}
	}

	static final void updatePipeConnections() {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 7; col++) {
				visitedCells[row * 7 + col] = false;
			}
		}
	}

	static final boolean tracePipePath(int startCol, int startRow, int startDir, int endCol, int endRow, int endDir) {
		setFlow(startCol, startRow, startDir);
		// Walks until the flow leaks or loops, so visitedCells must be clear first or an old mark
		// ends the walk early.
		while (stepFlow()) {}
		// After leaking at the border flowDir is the exit opening, so endDir names the side the
		// flow must leave by.
		if (flowX == endCol && flowY == endRow && flowDir == endDir) {
			return true;
		}
		return false;
	}

	static final void setFlow(int col, int row, int dir) {
		flowX = col;
		flowY = row;
		flowDir = dir;
	}

	// Moves the flow one tile on; false when it leaks out or loops back
	static final boolean stepFlow() {
		int index = flowY * 7 + flowX;
		if ((pipeTiles[index] & flowDir) != 0) {
			// The other opening of the tile becomes the exit; with tile 5 entered from below (1)
			// the exit is 4, up.
			flowDir = pipeTiles[index] & ~flowDir;
			// A cell already crossed means the flow has looped, which ends the walk.
			if (visitedCells[index]) {
				return false;
			}
			visitedCells[index] = true;
			switch (flowDir) {
				case 1:
					// Moving past the grid edge returns false with the flow still in this cell,
					// pointing at its exit.
					if (flowY < 3) {
						flowY++;
						break;
					}
					return false;
				case 2:
					if (flowX > 0) {
						flowX--;
						break;
					}
					return false;
				case 4:
					if (flowY > 0) {
						flowY--;
						break;
					}
					return false;
				case 8:
					if (flowX < 6) {
						flowX++;
						break;
					}
					return false;
				default:
					break;
			}
			// Turning the exit half a turn gives the opening the neighbour must have; leaving up
			// (4) means entering the next cell through its down opening (1).
			flowDir = rotateMask(flowDir, 2);
			return true;
		}
		return false;
	}

	static final void drawGridBorder() {
		// Covers everything outside the window from x 72 to 248 and y 14 to 209, then outlines it.
		fillRect(0, 14, 72, 211, 11131647);
		fillRect(248, 14, 72, 211, 11131647);
		fillRect(0, 209, 320, 16, 11131647);
		graphics.setColor(0);
		graphics.drawRect(71, 13, 177, 196);
	}

	static final void clearTimeBar() {
		fillRect(103, 191, 118, 13, 15850714);
		fillRect(0, 191, 160, 13, 15850714);
	}

	static final void drawPipeTimeBar(int time) throws Exception {
		// The bob from the sine shifts the bar and shrinks its height by twice that amount, so it
		// pulses around the same middle line.
		int bob = GloftDEHO.fromFixed(1 * GloftDEHO.sin(128 * time / 500));
		fillRect(103, 192, 118, 13, 15850714);
		fillRect(106, 194 + bob + 1, 112, 7 - 2 * bob, 0);
		fillRect(107, 195 + bob + 1, 110, 5 - 2 * bob, 10375710);
		// The green part shrinks from 110 px at time 0 to none at 50000; time 25000 leaves 55 px.
		fillRect(107, 195 + bob + 1, 110 - 110 * time / 50000, 5 - 2 * bob, 2752256);
	}

	static final void erasePipeCursor(int row, int col) {
		drawCell(row, col, visitedCells[row * 7 + col]);
		drawPipe(row, col, pipeTiles[row * 7 + col]);
	}

	static final void drawPipe(int row, int col, int mask) {
		int offset = 0;
		int frame;
		if ((frame = getPipeFrame(mask)) >= 0) {
			drawSprite(graphics, 2, frame, 76 + col * 24, 84 + row * 24, uiSprites, false);
		}
	}

	static final void updateHints() {
		// A retried board, untimed with pipeStartTime -1, shows message 147 once and sets level 3,
		// which also blocks the time hints.
		if (pipeStartTime == -1 && hintLevel != 3) {
			showMessage(147, false);
			hintLevel = 3;
			return;
		}
		// These two checks run in sequence, so a jump past 37500 at level 0 shows 143 then
		// immediately replaces it with 144 in the same call.
		if (pipeElapsed > 25000 && hintLevel == 0) {
			showMessage(143, false);
			hintLevel++;
		}
		if (pipeElapsed > 37500 && hintLevel == 1) {
			showMessage(144, false);
			hintLevel++;
		}
	}

	static final void showMessage(int textId, boolean persistent) {
		// Clearing messageOpened and rewinding animation 31 replays the opening animation even if
		// a message is already on screen.
		messageOpened = false;
		resetCounter(31);
		messageVisible = true;
		messagePersistent = persistent;
		messageTextId = textId;
	}

	// Speech bubble: opens, shows the text, and closes after two seconds unless persistent
	static final void drawMessage() throws Exception {
		graphics.setClip(0, 14, 320, 64);
		if (!messageOpened) {
			drawSprite(graphics, 31, 11, 238, 93, uiSprites, true);
			if (isSpriteDone(31)) {
				resetCounter(31);
				messageOpened = true;
				// The display time starts only once the opening animation has finished.
				messageStartTime = (int) clockMillis;
			}
		} else if (elapsedSince(messageStartTime) >= 2000 && !messagePersistent) {
			drawSprite(graphics, 31, 12, 248, 93, uiSprites, true);
			if (isSpriteDone(31)) {
				resetCounter(31);
				messageVisible = false;
			}
		} else {
			drawSprite(graphics, 31, 13, 238, 93, uiSprites, true);
			// The white box is sized to the wrapped text height plus 4 px, with a tail triangle
			// under its right side.
			int textHeight = measureWrappedLines(0, GloftDEHO.getString(messageTextId), 121, false);
			fillRect(73, 17, 127, textHeight + 4, 16777215);
			fillTriangle(200, 17 + textHeight + 4, 193, 17 + textHeight + 4, 202, 17 + textHeight + 4 + 5, 16777215);
			fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(messageTextId), 121, false), 76, 20, 20, 0);
		}
		// Leaves the clip on the header strip for whatever draws next.
		graphics.setClip(0, 14, 320, 59);
	}

	static final void initWaterRise() {
		waveStartPhase = GloftDEHO.random(0, 180);
		// 225 is the screen bottom, so the water starts empty.
		waterLevel = 225;
		waterFull = false;
		titleOffset = 0;
		bubbleInterval = 0;
		lastBubbleTime = 0;
	}

	static final void updateResultAnimation() throws Exception {
		int amplitude = GloftDEHO.fromFixed(GloftDEHO.cos(waveAmplitudePhase) * 6);
		graphics.setClip(0, 0, 320, 225);
		if (!waterFull) {
			waveAmplitudePhase += 5;
			wavePhase = waveStartPhase;
			for (int x = 0; x < 320; x++) {
				// The water is drawn in 5 px columns, each with its own wave offset from
				// wavePhase.
				if (x % 5 == 0) {
					int waveOffset = GloftDEHO.fromFixed(GloftDEHO.sin(wavePhase) * amplitude);
					fillRect(x, waterLevel + waveOffset, 5, 225 - (waterLevel + waveOffset), 10795763);
					drawLine(x, waterLevel + waveOffset, x + 5, waterLevel + waveOffset, 16777215);
					wavePhase += 12;
					// Each wrap of the phase also advances the amplitude phase, so the wave height
					// varies across the screen.
					if (wavePhase > 180) {
						waveAmplitudePhase++;
						amplitude = GloftDEHO.fromFixed(GloftDEHO.cos(waveAmplitudePhase) * 5 + 1);
						wavePhase %= 180;
					}
					int foamCount = GloftDEHO.random(1, 5);
					for (int foam = 0; foam < foamCount; foam++) {
						int size = GloftDEHO.random(4, 8);
						fillArc(GloftDEHO.random(x - size, x + 5 - size), waterLevel + waveOffset + foam * 3, size, size, 0, 360, 16777215);
					}
				}
			}
			waveStartPhase += 10;
			waveStartPhase %= 256;
			// Rising 15 px per call, the level reaches 0 after 15 calls and goes below 0 on the
			// 16th, which marks the water full and opens a persistent message.
			waterLevel -= 15;
			if (waterLevel < 0) {
				waterFull = true;
				showMessage(146, true);
			}
		} else {
			fillRect(0, 0, 320, 225, 10795763);
		}
		// New bubbles appear at random intervals of 300 to 900 or more, in multiples of 100,
		// measured against clockMillis.
		if (elapsedSince(lastBubbleTime) > bubbleInterval) {
			bubbleInterval = GloftDEHO.random(3, 10) * 100;
			lastBubbleTime = (int) clockMillis;
			spawnBubble();
		}
		drawBubbles();
		if (waterFull) {
			drawWinTitle();
		}
		if (messageVisible) {
			drawMessage();
		}
	}

	static final void spawnBubble() {
		for (int index = 0; index < bubbles.length; index++) {
			// A zero entry is a free slot; when every slot is taken no bubble is added.
			if (bubbles[index] == 0) {
				bubbles[index] = (GloftDEHO.random(0, 11) & 0xff) << 24 | (GloftDEHO.random(0, 256) & 0xff) << 16 | 0
						| GloftDEHO.random(0, 5) & 0xff;
				return;
			}
		}
	}

	static final void drawBubbles() throws Exception {
		graphics.setClip(0, 0, 320, 225);
		for (int index = 0; index < bubbles.length; index++) {
			if (bubbles[index] != 0) {
				int column = bubbles[index] >> 24 & 0xff;
				int sway = bubbles[index] >> 16 & 0xff;
				int height = bubbles[index] >> 8 & 0xff;
				int size = bubbles[index] & 0xff;
				// Columns are spaced 32 px apart and swayed by the cosine; height is a percentage
				// of the 225 px screen counted from the bottom.
				fillArc(320 * column / 10 + GloftDEHO.fromFixed(GloftDEHO.cos(sway) * (5 + size)), 225 - 225 * height / 100, 4 + 2 * size, 4 + 2 * size,
						0, 360, 16777215);
				// Bigger bubbles rise faster; size 2 climbs 6 per frame and is removed on the 17th
				// frame, when height reaches 102.
				int newHeight = height + (4 + size * 1);
				int newSway = (sway + 30) % 256;
				if (newHeight > 100) {
					bubbles[index] = 0;
				} else {
					bubbles[index] = (column & 0xff) << 24 | (newSway & 0xff) << 16 | (newHeight & 0xff) << 8 | size & 0xff;
				}
			}
		}
	}

	static final void drawWinTitle() throws Exception {
		graphics.setClip(0, 0, 320, 112);
		// The clip hides the title below y 112, so it appears to rise out of the middle line by 1
		// px per call.
		fonts[0].drawString(graphics, GloftDEHO.getString(139), 160, 112 - titleOffset, 17, 1, true);
		titleOffset++;
		graphics.setClip(0, 0, 320, 225);
		// Sparks burst around the title only for its first 20 frames.
		if (titleOffset < 20) {
			for (int spark = 0; spark < 15; spark++) {
				fillArc(160 + GloftDEHO.random(-20, 20) - 3, 112 + GloftDEHO.random(-1, 2) - 3, 6, 6, 0, 360, 16777215);
			}
		}
	}

	static final void drawResultTitle() throws Exception {
		graphics.setClip(0, 15, 320, 29);
		fonts[0].drawString(graphics, GloftDEHO.getString(141), 160, 43 - titleOffset, 17, 0, true);
		titleOffset++;
		// Once the title has risen 15 px it stays there and the final message is chosen by
		// pipeStartTime, 148 after a retry and 145 otherwise.
		if (titleOffset > 15) {
			titleOffset = 15;
			messageOpened = false;
			if (pipeStartTime <= -1) {
				showMessage(148, true);
				return;
			}
			showMessage(145, true);
		}
	}

	static final void startFlow() {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 7; col++) {
				visitedCells[row * 7 + col] = false;
			}
		}
		updatePipeConnections();
		// The flow starts at the bottom-right cell entering through its down opening, the end
		// where the generated path exits, and runs back towards the top-left.
		setFlow(6, 3, 1);
		flowFrameOffset = getFlowFrameOffset(flowX, flowY, flowDir);
		// Clearing the step flag draws the first cell before the flow moves on.
		flowNeedsStep = false;
		uiSprites[3].setAnim(1);
	}

	static final boolean drawFlow() {
		if (flowNeedsStep) {
			if (!stepFlow()) {
				// True tells the caller the flow can go no further.
				return true;
			}
			flowFrameOffset = getFlowFrameOffset(flowX, flowY, flowDir);
			flowNeedsStep = false;
		}
		int offset = 0;
		drawSprite(graphics, 3, getPipeFrame(pipeTiles[flowY * 7 + flowX]) + flowFrameOffset, 76 + flowX * 24, 84 + flowY * 24, uiSprites, false);
		// The next cell is stepped to only after this cell's flow animation has finished.
		if (uiSprites[3].isFinished()) {
			flowNeedsStep = true;
		}
		return false;
	}

	static final int getFlowFrameOffset(int col, int row, int dir) {
		int offset = 0;
		byte tile;
		int frameOffset;
		// Picks one of two flow frames by comparing the entry bit with the exit bit; tile 12
		// entered through 4 gives 2, entered through 8 gives 3.
		if (dir < ((tile = pipeTiles[row * 7 + col]) & ~dir)) {
			frameOffset = 2;
		} else {
			frameOffset = 3;
		}
		return frameOffset;
	}

	static final void drawQuizTimeBar(int time) throws Exception {
		System.out.println("Draw quizz");
		int bob = GloftDEHO.fromFixed(1 * GloftDEHO.sin(128 * time / 500));
		fillRect(105, 59 + bob, 112, 7 - 2 * bob, 0);
		fillRect(106, 60 + bob, 110, 5 - 2 * bob, 10375710);
		// Same bar as drawPipeTimeBar but emptied over 12000 instead of 50000; time 6000 leaves 55 px.
		fillRect(106, 60 + bob, 110 - 110 * time / 12000, 5 - 2 * bob, 2752256);
	}

	static final void initRunGame() throws Exception {
		jumpType = 0;
		playerY = 170;
		scrollSpeed = 0;
		finished2 = false;
		quizLimit = 7;
		indexInGroup = 0;
		// quizTexts must be loaded and non-empty before the run starts.
		groupIndex = GloftDEHO.random(0, quizTexts.length);
		canMove = true;
		playerFrame = 1;
		tickCounter = 0;
		graphics.setClip(0, 0, 320, 225);
		fillRect(0, 0, 320, 225, 0);
		drawSoftKeyBar(false, 18);
		layoutRow = 3;
		introX = 61;
		nextY = 170;
		endX2 = 280;
		randomSeed = GloftDEHO.random(0, 53);
		playerFrame = 1;
		if (itemSlots != null) {
			itemSlots = null;
		}
		itemSlots = new int[10];
		// Ten new slots are created and handed to fillInts with -1.
		fillInts(itemSlots, -1);
		lastSpawnTime = (int) clockMillis;
		confirmPending = true;
		nextX = 280;
		boostPending = false;
	}

	// Three repeating scenery layers, each drawn only where it is on screen
	static final void drawScenery(int farX, int middleX, int nearX) {
		int x = farX;
		for (int piece = 0; piece < 3; piece++) {
			// Each layer places three copies a fixed spacing apart and skips any not on screen;
			// with farX -150 the copies sit at -150 (skipped), 20 and 190.
			if (x >= -102 && x <= 320) {
				drawSprite(graphics, 63, 5, x, 125, uiSprites, true);
			}
			x += 170;
		}
		int middle = middleX;
		for (int piece = 0; piece < 3; piece++) {
			// The middle layer is spaced 95 px and skipped left of -52.
			if (middle >= -52 && middle <= 320) {
				drawSprite(graphics, 63, 6, middle, 135, uiSprites, true);
			}
			middle += 95;
		}
		int near = nearX;
		for (int piece = 0; piece < 3; piece++) {
			// The near layer is spaced 100 px and skipped left of -47.
			if (near >= -47 && near <= 320) {
				drawSprite(graphics, 63, 4, near, 145, uiSprites, true);
			}
			near += 100;
		}
	}
/*
 * Runs a side-scrolling dodge minigame, a random-walk board laid over the world map, a
 * semicircular gauge and some entity bookkeeping, all through static fields shared by every
 * method. Each frame drawGame draws the scene; when its doAction flag is set it also spawns items,
 * tests them against the player, runs the action timers and moves the items, while updatePlayer
 * turns key state into movement and round timing. Items live in packed ints in itemSlots that
 * spawnItem fills, moveItems advances and shiftItems compacts. buildMaze fills mapGrid and
 * positions the board, and drawBoard must only run after it, since it reads mapGrid,
 * originX/originY and pathX2/pathY2.
 */

    static int scrollY2;
    static int frameDelay;
    static boolean fireHeld;
    static boolean facingLeft;
    static boolean dead;
    static int slowFactor;
    static boolean hasSwipe;
    /**
     * Set by updatePlayer to 1 when the player gets within 20 pixels of nextX and to 2 when no
     * lives remain or 30000 has passed on the clock since lastSpawnTime; initRunGame clears it. It
     * selects the branch of gameState 22: 0 plays the timed scene, 1 and 2 are two closing
     * sequences that count frames in tickCounter and end with a message box whose confirm leads
     * to state 23.
     */
    static int jumpType;
    static int prevX;
    static int tickCounter;
    static int quizLimit;
    static int groupIndex;
    static int indexInGroup;
    static byte[][] quizTexts;
    /**
     * Remaining lives: drawLives draws one icon per unit, each accepted hit in findHitItem takes
     * one away, and updatePlayer sets jumpType 2 as soon as it is zero.
     */
    static int layoutRow;
    static int lastHitTime;
    static boolean canMove;
    /**
     * Clock value at the start of the current round; drawGame shortens the spawn interval as the
     * round ages, and updatePlayer resets it whenever a round ends.
     */
    static int lastSpawnTime;
    static int nextX;
    static int nextY;
    static int endX2;
    static int deltaX2;
    static int deltaY;
    /**
     * Added to introX while the player is left of 122 and, doubled, subtracted from endX2 on every
     * update; startAction sets it to -1 and the end of an action sets it back to 0.
     */
    static int scrollSpeed;
    /**
     * boostActive covers the action's own duration, while boostPending stays set through that and
     * a further 1000 of cooldown; hit tests are skipped for as long as boostPending is set.
     */
    static boolean boostActive;
    static boolean boostPending;
    static int boostStart;
    static int coolStart;
    static int boostDuration;
    static int selectedSlot2;
    /**
     * Set only by a type-1 hit; while it is set, updatePlayer ignores the movement keys and pins
     * introX to activeActor, the x that moveItems records for the selected item.
     */
    static boolean finished2;
    static boolean throwing;
    static boolean swinging;
    static int swingStart;
    static int swingX;
    static int randomSeed;
    /**
     * Packed item records, filled front to back by spawnItem; because removal always shifts from
     * the front, slot order is spawn order.
     */
    static int[] itemSlots;
    static int hitX;
    static int hitY;
    static int hitW;
    static int hitH;
    static int gripX;
    static int gripY;
    static int hitIndex;
    /**
     * 6x6 board indexed [row][column]: 0 is closed, 1 was opened by buildMaze's walk, 2 is the
     * walk's start cell.
     */
	/**
	 * Maze cells indexed by column then row: 0 blocks movement, 1 is not yet visited and 2 is
	 * visited. The player fails by stepping onto a 2 and wins when no 1 remains.
	 */
	
    static int[][] mapGrid;
    static int facing;
    static int gridX;
    static int gridY;
    static int pathX2;
    static int pathY2;
    static int mazeSteps;
    static boolean stepInProgress;
    static int lastMoveTime;
    static int cellCount;
    static boolean needsReset;
    static boolean[] cellSeen;
    static boolean[] doneFlags;
    /**
     * Entity indices collected by initSlots, in entity order; entries past the last match stay 0.
     * Maps a cutscene actor (hand or card) index to an object id, which then indexes
     * World.entityData, World.instances and World.entityBounds.
     */
    static short[] heights;

    /**
     * Draws one frame of the minigame from the scroll time t; only when doAction is set does it
     * also change state (spawning, hit tests, action timers, moving items), so passing false
     * redraws a frozen scene.
     */
    static final void drawGame(int t, boolean doAction) throws Exception {
        GameScreen.graphics.setClip(0, 20, 320, 185);
        GameScreen.fillRect(0, 20, 320, 51, 10472959);
        GameScreen.fillRect(0, 71, 320, 54, 13232127);
        GameScreen.fillRect(0, 125, 320, 20, 9090328);
        GameScreen.fillRect(0, 158, 320, 26, 11836588);
        GameScreen.fillRect(0, 145, 320, 10, 16772805);
        GameScreen.fillRect(0, 155, 320, 3, 7555690);
        // The slanted ground lines are drawn from the offset that was stored last frame, because
        // randomSeed is only updated further down; the width (160 - x) * 10 / 57 makes each line
        // lean toward screen centre, e.g. x = 0 gives 28 and x = 106 gives 9.
        int groundScroll = GameScreen.randomSeed - GameScreen.deltaX2;
        int groundWidth = (160 - groundScroll) * 10 / 57;
        // Lines are stepped 106 pixels apart until the right end passes 320; lines ending at or
        // left of x = 0 are skipped but still advance the loop.
        while (groundScroll + groundWidth < 320) {
            if (groundScroll + groundWidth > 0) {
                GameScreen.drawLine(groundScroll, 155, groundScroll + groundWidth, 145, 16177035);
                GameScreen.drawLine(groundScroll, 155, groundScroll, 157, 2558240);
            }
            groundScroll += 106;
            groundWidth = (160 - groundScroll) * 10 / 57;
        }
        // Offset runs from -99 to 0, e.g. t = 2000 gives 2 * 2000 * 30 / 1000 = 120, and -120 %
        // 100 = -20.
        GameScreen.randomSeed = -(2 * t * 30 / 1000) % 100;
        // Three parallax offsets at different speeds and wrap lengths; for t = 2000 they are -60,
        // -90 and -20.
        int buildingScroll1 = -(t * 30 / 1000 % 170);
        int buildingScroll2 = -(3 * t * 30 / 2000 % 95);
        int buildingScroll3 = -(2 * t * 30 / 1000 % 100);
        // The spawn gap shrinks as the round ages: with elapsedSince(lastSpawnTime) at 15000 the
        // threshold is 3000 - 400 * 15000 / 30000 = 2800.
        if (doAction && GameScreen.elapsedSince(GameScreen.spawnTimer) > 3000 - 400 * GameScreen.elapsedSince(GameScreen.lastSpawnTime) / 30000) {
            GameScreen.spawnItem();
            GameScreen.spawnTimer = (int) GameScreen.clockMillis;
        }
        if (doAction) {
            // New hits are only looked for when no action or cooldown is running, so one collision
            // cannot trigger a second action before the first ends.
            if (!GameScreen.boostPending) {
                GameScreen.hitIndex = GameScreen.findHitItem();
                if (GameScreen.hitIndex != -1) {
                    GameScreen.startAction(GameScreen.hitIndex);
                }
            } else {
                GloftDEHO.vibrate(100);
                // First phase: when the action's duration runs out, scrolling and vertical motion
                // stop, a player who has dropped below y 170 is put back at (80, 170), and the
                // cooldown starts.
                if (GameScreen.boostActive) {
                    if (GameScreen.elapsedSince(GameScreen.boostStart) > GameScreen.boostDuration) {
                        GameScreen.scrollSpeed = 0;
                        if (GameScreen.playerY > 170) {
                            GameScreen.introX = 80;
                            GameScreen.playerY = 170;
                        }
                        GameScreen.finished2 = false;
                        GameScreen.deltaY = 0;
                        GameScreen.boostActive = false;
                        GameScreen.coolStart = (int) GameScreen.clockMillis;
                    }
                } else if (GameScreen.elapsedSince(GameScreen.coolStart) > 1000) {
                    GameScreen.boostPending = false;
                    confirmPending = true;
                }
            }
        }
        if (doAction && GameScreen.swinging) {
            // swingX moves from 320 leftward at 60 pixels per 1000 of elapsed time, e.g. 260 after
            // 1000, and the swing ends once it goes below 0, a little after 5333.
            GameScreen.swingX = 320 - 2 * GameScreen.elapsedSince(GameScreen.swingStart) * 30 / 1000;
            if (GameScreen.swingX < 0) {
                GameScreen.swinging = false;
            }
        }
        GameScreen.drawScenery(buildingScroll1, buildingScroll2, buildingScroll3);
        if (doAction) {
            GameScreen.moveItems();
        }
        // The player's shadow and sprite are clipped to the band above y 173 so they never draw
        // over the item row below it.
        GameScreen.graphics.setClip(0, 0, 320, 173);
        GameScreen.fillArc(introX - 7, playerY - 4, GameScreen.throwing ? 14 : 20, 8, 0, 360, 8347508);
        GameScreen.graphics.setClip(0, 20, 320, 185);
        GameScreen.graphics.setClip(0, 0, 320, 173);
        if (confirmPending) {
            // While throwing, frame 3 of animation 56 is shown until isSpriteDone reports it
            // finished; the counter is then reset so the next throw starts from the beginning.
            if (!throwing) {
                GameScreen.drawSprite(GameScreen.graphics, 56, GameScreen.playerFrame, introX, playerY, GameScreen.uiSprites, true);
            } else {
                GameScreen.drawSprite(GameScreen.graphics, 56, 3, introX, playerY, GameScreen.uiSprites, true);
                if (GameScreen.isSpriteDone(56)) {
                    GameScreen.resetCounter(56);
                    throwing = false;
                }
            }
        }
        // The grip box must be refreshed from the sprite frame drawn this frame, because the next
        // findHitItem call tests items against it.
        GameScreen.updateGripPosition();
        GameScreen.graphics.setClip(0, 20, 320, 185);
        // The shadow is drawn at playerY, not nextY, so it shares the player's ground line.
        GameScreen.fillArc(GameScreen.nextX - 7, GameScreen.playerY - 4, 14, 8, 0, 360, 8347508);
        GameScreen.drawSprite(GameScreen.graphics, 57, GameScreen.quizLimit, GameScreen.nextX, GameScreen.nextY, GameScreen.uiSprites, true);
    }

    // Each slot packs x (16 bits), a per-item counter (8 bits) and the item type (8 bits); -1 marks an empty slot.
    static final void moveItems() throws Exception {
        // Counts the items that left the screen this frame; each one is removed afterwards by one
        // shiftItems call.
        int buildingX = 0;
        for (int i = 0; i < GameScreen.itemSlots.length; ++i) {
            if (GameScreen.itemSlots[i] == -1) continue;
            int fx = GameScreen.itemSlots[i] >> 16 & 0xFFFF;
            int strW = GameScreen.itemSlots[i] >> 8 & 0xFF;
            int id = GameScreen.itemSlots[i] & 0xFF;
            switch (id) {
                case 0: {
                    GameScreen.drawSprite(GameScreen.graphics, 60, 1, fx, 175, GameScreen.uiSprites, true);
                    break;
                }
                case 1: {
                    GameScreen.drawSprite(GameScreen.graphics, 60, 2, fx, 175, GameScreen.uiSprites, true);
                    if (i != GameScreen.selectedSlot2) break;
                    GameScreen.activeActor = fx;
                    break;
                }
                case 2: {
                    // Type 2 uses its counter as a vertical offset that grows by one per frame and
                    // wraps through & 0xFF once it passes 255.
                    GameScreen.fillArc(fx - 15, 158 + strW - 5, 30, 10, 0, 360, 8347508);
                    GameScreen.drawSprite(GameScreen.graphics, 58, 8, fx, 158 + strW, GameScreen.uiSprites, true);
                    ++strW;
                    break;
                }
                case 3: {
                    // Type 3 bobs along a curve: its counter steps by 6 and wraps to 0, e.g. 126
                    // goes to 132, is capped to 127, and 127 % 127 leaves 0; its extra ++fx makes
                    // its net motion 3 pixels per frame.
                    GameScreen.drawSprite(GameScreen.graphics, 62, 0, fx, 175 - GloftDEHO.fromFixed(GloftDEHO.sin(strW) * 80), GameScreen.uiSprites, true);
                    strW += 6;
                    if (strW > 127 || strW < 0) {
                        strW = 127;
                    }
                    strW %= 127;
                    ++fx;
                    break;
                }
                case 4: {
                    GameScreen.drawSprite(GameScreen.graphics, 59, 7, fx, 175, GameScreen.uiSprites, true);
                    break;
                }
                case 5: {
                    GameScreen.drawSprite(GameScreen.graphics, 61, 0, fx, 175, GameScreen.uiSprites, true);
                    // Type 5 moves 6 pixels per frame in total, while the other types move the
                    // shared 4.
                    fx -= 2;
                    break;
                }
            }
            // The off-screen test below uses the local fx before packing; a negative x packed into
            // 16 bits would read back as a large positive value, so such items must be removed in
            // this same frame.
            GameScreen.itemSlots[i] = ((fx -= 4) & 0xFFFF) << 16 | (strW & 0xFF) << 8 | id & 0xFF;
            if (fx >= 0) continue;
            GameScreen.itemSlots[i] = -1;
            ++buildingX;
        }
        // Items move at different speeds, so an expired item need not be the leading one: each
        // is emptied in place above, and each shiftItems call removes the first empty slot.
        if (buildingX > 0) {
            for (int i = 0; i < buildingX; ++i) {
                GameScreen.shiftItems();
            }
        }
    }

    static final void spawnItem() {
        // Fills the first empty slot only; when every slot is in use nothing spawns and the
        // sequence does not advance.
        for (int i = 0; i < GameScreen.itemSlots.length; ++i) {
            if (GameScreen.itemSlots[i] != -1) continue;
            // Item types are read in order from one row of quizTexts; when the read position
            // reaches the row's last entry, a random row is chosen and reading restarts at its
            // first entry, so that last entry is never spawned.
            if (GameScreen.indexInGroup == GameScreen.quizTexts[GameScreen.groupIndex].length - 1) {
                GameScreen.groupIndex = GloftDEHO.random(0, GameScreen.quizTexts.length);
                GameScreen.indexInGroup = 0;
            }
            // A new item starts at x 320 with counter 0, and only the low 8 bits of the text byte
            // are kept as its type.
            GameScreen.itemSlots[i] = 320 << 16 | GameScreen.quizTexts[GameScreen.groupIndex][GameScreen.indexInGroup] & 0xFF;
            ++GameScreen.indexInGroup;
            return;
        }
    }

    static final void shiftItems() {
        // Drops the first empty slot and moves every later slot down one, leaving the last slot
        // empty.
        int first = 0;
        while (GameScreen.itemSlots[first] != -1) {
            ++first;
        }
        for (int i = first + 1; i < GameScreen.itemSlots.length; ++i) {
            GameScreen.itemSlots[i - 1] = GameScreen.itemSlots[i];
        }
        GameScreen.itemSlots[GameScreen.itemSlots.length - 1] = -1;
    }

    /**
     * Applies one update of player input and motion; dt is the elapsed round time that sets how
     * far nextX has advanced toward the player.
     */
    static final void updatePlayer(int dt) {
        // canMove is the invulnerability flag: it comes back 2000 after the last accepted hit.
        if (!GameScreen.canMove && (int) (GameScreen.clockMillis - (long) GameScreen.lastHitTime) >= 2000) {
            GameScreen.canMove = true;
        }
        if (!boostActive) {
            GameScreen.playerFrame = 1;
            // Frame 2 is shown when the chaser is within 50 pixels ahead of the player, otherwise
            // frame 1; during an action startAction's frame is left alone.
            if (GameScreen.nextX - GameScreen.introX < 50) {
                GameScreen.playerFrame = 2;
            }
        }
        GameScreen.deltaX2 = 0;
        if (!boostActive || !finished2) {
            // Left wins over right, and a throw only starts when neither direction is held and no
            // throw is already playing.
            if (GameScreen.keyState[3] > 0) {
                GameScreen.deltaX2 = -4;
                GameScreen.playerFrame = 0;
            } else if (GameScreen.keyState[4] > 0) {
                GameScreen.deltaX2 = 4;
            } else if ((GameScreen.keyState[5] < 0 || GameScreen.keyState[1] < 0) && !GameScreen.throwing) {
                GameScreen.resetCounter(56);
                GameScreen.throwing = true;
            }
        }
        // Moving left is always allowed, but moving right or standing still only applies while the
        // player is left of x 122.
        if (GameScreen.introX < 122 && GameScreen.deltaX2 >= 0 || GameScreen.deltaX2 < 0) {
            GameScreen.introX += GameScreen.deltaX2;
        }
        if (finished2) {
            GameScreen.introX = GameScreen.activeActor;
        }
        if (GameScreen.introX < 122) {
            GameScreen.introX += GameScreen.scrollSpeed;
        }
        GameScreen.playerY += GameScreen.deltaY;
        GameScreen.endX2 -= 2 * GameScreen.scrollSpeed;
        // nextX closes in over time: with dt = 30000, 30000 * 280 / 75000 = 112, so it sits 224
        // pixels left of endX2; the first test below wins, so a catch is reported even when the
        // round timer has also expired.
        GameScreen.nextX = GameScreen.endX2 - 2 * (dt * 280 / 75000);
        if (GameScreen.introX > GameScreen.nextX - 20) {
            GameScreen.jumpType = 1;
            GameScreen.prevX = GameScreen.elapsedSince(GameScreen.lastSpawnTime);
            GameScreen.lastSpawnTime = (int) GameScreen.clockMillis;
            GameScreen.tickCounter = 0;
        } else if (GameScreen.layoutRow == 0 || (int) (GameScreen.clockMillis - (long) GameScreen.lastSpawnTime) >= 30000) {
            GameScreen.jumpType = 2;
            GameScreen.prevX = GameScreen.elapsedSince(GameScreen.lastSpawnTime);
            GameScreen.lastSpawnTime = (int) GameScreen.clockMillis;
            GameScreen.tickCounter = 0;
        }
        // The left clamp comes last so that push-backs from hits and scrolling cannot leave the
        // player off screen.
        if (GameScreen.introX < 0) {
            GameScreen.introX = 0;
        }
    }

    /**
     * Turns anchor 0 of the player's current frame into the screen position of the grip box that
     * the hit tests use.
     */
    static final void updateGripPosition() {
        int idx = GameScreen.getSpriteFrame(GameScreen.uiSprites[56]);
        GameScreen.gripX = GameScreen.introX + GameScreen.uiSprites[56].owner.getModuleX(idx, 0);
        GameScreen.gripY = GameScreen.playerY + GameScreen.uiSprites[56].owner.getModuleY(idx, 0);
    }

    /**
     * Returns the result code of the first item the player touches, or -1; the code goes to
     * startAction, and type 1 also records its slot in selectedSlot2.
     */
    static final int findHitItem() throws Exception {
        int buildingX = 0;
        for (int i = 0; i < GameScreen.itemSlots.length; ++i) {
            if (GameScreen.itemSlots[i] == -1) continue;
            int fx = GameScreen.itemSlots[i] >> 16 & 0xFFFF;
            int strW = GameScreen.itemSlots[i] >> 8 & 0xFF;
            int id = GameScreen.itemSlots[i] & 0xFF;
            switch (id) {
                // While a throw is playing, meeting any type 0, 1, 4 or 5 item ends the scan at
                // once with -1, even when a later slot would have hit; types 2 and 3 are still
                // tested.
                case 0:
                case 1: 
                case 4: 
                case 5: {
                    if (!GameScreen.throwing) break;
                    return -1;
                }
            }
            switch (id) {
                case 0: {
                    GameScreen.hitX = fx;
                    GameScreen.hitY = 161;
                    GameScreen.hitW = 16;
                    GameScreen.hitH = 14;
                    if (!GameScreen.overlapsHit()) break;
                    // A hit only costs a life when at least one is left and the invulnerability
                    // window has ended; either way the hit is reported, so the action still runs.
                    if (GameScreen.layoutRow > 0 && GameScreen.canMove) {
                        --GameScreen.layoutRow;
                        GameScreen.introX -= 10;
                        GameScreen.canMove = false;
                        GameScreen.lastHitTime = (int) GameScreen.clockMillis;
                    }
                    return 0;
                }
                case 1: {
                    GameScreen.hitX = fx + 8;
                    GameScreen.hitY = 169;
                    GameScreen.hitW = 16;
                    GameScreen.hitH = 13;
                    if (!GameScreen.hitsGrip()) break;
                    if (GameScreen.layoutRow > 0 && GameScreen.canMove) {
                        --GameScreen.layoutRow;
                        GameScreen.canMove = false;
                        GameScreen.lastHitTime = (int) GameScreen.clockMillis;
                        GameScreen.introX -= 10;
                    }
                    GameScreen.selectedSlot2 = i;
                    return 1;
                }
                case 2: {
                    GameScreen.hitX = fx - 7;
                    GameScreen.hitY = 158 + strW - 20;
                    GameScreen.hitW = 14;
                    GameScreen.hitH = 20;
                    // A type-2 item only counts while its top is above y 175, i.e. while its
                    // counter is below 37.
                    if (!GameScreen.overlapsHit() || GameScreen.hitY >= 175) break;
                    if (GameScreen.layoutRow > 0 && GameScreen.canMove) {
                        GameScreen.canMove = false;
                        GameScreen.lastHitTime = (int) GameScreen.clockMillis;
                        --GameScreen.layoutRow;
                        GameScreen.introX -= 10;
                    }
                    return 2;
                }
                case 3: {
                    GameScreen.hitX = fx + 5;
                    GameScreen.hitY = 175 - GloftDEHO.fromFixed(GloftDEHO.sin(strW) * 80) - 5;
                    GameScreen.hitW = 11;
                    GameScreen.hitH = 11;
                    if (!GameScreen.hitsGrip()) break;
                    if (GameScreen.layoutRow > 0 && GameScreen.canMove) {
                        GameScreen.canMove = false;
                        GameScreen.lastHitTime = (int) GameScreen.clockMillis;
                        --GameScreen.layoutRow;
                        GameScreen.introX -= 10;
                    }
                    return 3;
                }
                case 4: {
                    GameScreen.hitX = fx;
                    GameScreen.hitY = 162;
                    GameScreen.hitW = 15;
                    GameScreen.hitH = 13;
                    if (!GameScreen.overlapsHit()) break;
                    if (GameScreen.layoutRow > 0 && GameScreen.canMove) {
                        GameScreen.canMove = false;
                        GameScreen.lastHitTime = (int) GameScreen.clockMillis;
                        --GameScreen.layoutRow;
                        GameScreen.introX -= 10;
                    }
                    // Type 4 reports 0, so startAction treats it exactly like type 0.
                    return 0;
                }
                case 5: {
                    GameScreen.hitX = fx;
                    GameScreen.hitY = 164;
                    GameScreen.hitW = 11;
                    GameScreen.hitH = 11;
                    if (!GameScreen.overlapsHit()) break;
                    if (GameScreen.layoutRow > 0 && GameScreen.canMove) {
                        GameScreen.canMove = false;
                        GameScreen.lastHitTime = (int) GameScreen.clockMillis;
                        --GameScreen.layoutRow;
                        GameScreen.introX -= 10;
                    }
                    return 5;
                }
            }
        }
        return -1;
    }

    /**
     * Treats hitX/hitY as the item's centre with half-size extents and the grip as a 16x30 box
     * from its top-left; e.g. with gripX 100 and an item at hitX 120 and hitW 16, 116 > 112 so x
     * touches.
     */
    static final boolean hitsGrip() {
        boolean touchX = GameScreen.gripX < GameScreen.hitX ? GameScreen.gripX + 16 > GameScreen.hitX - GameScreen.hitW / 2 : GameScreen.gripX < GameScreen.hitX + GameScreen.hitW / 2;
        boolean touchY = GameScreen.gripY > GameScreen.hitY ? GameScreen.gripY < GameScreen.hitY + GameScreen.hitH / 2 : GameScreen.gripY + 30 > GameScreen.hitY - GameScreen.hitH / 2;
        if (touchX && touchY) {
            return true;
        }
        return false;
    }

    /**
     * Standard rectangle overlap with the item's top-left at hitX/hitY and the grip box 16 wide
     * and 30 tall from gripX/gripY.
     */
    static final boolean overlapsHit() {
        if (GameScreen.hitX < GameScreen.gripX + 16 && GameScreen.hitX + GameScreen.hitW > GameScreen.gripX && GameScreen.hitY < GameScreen.gripY + 30 && GameScreen.hitY + GameScreen.hitH > GameScreen.gripY) {
            return true;
        }
        return false;
    }

    /**
     * Starts the action for a findHitItem result; every result pushes the player back with
     * scrollSpeed -1, and drawGame ends the action once boostDuration has passed.
     */
    static final void startAction(int slot) {
        GameScreen.finished2 = false;
        GameScreen.boostActive = true;
        GameScreen.boostPending = true;
        GameScreen.playerFrame = 4;
        GameScreen.scrollSpeed = -1;
        switch (slot) {
            case 1: {
                // Type 1 pins the player to the item's x and sinks playerY by 10 per update for
                // 1500, after which drawGame resets any playerY below 170.
                GameScreen.finished2 = true;
                GameScreen.deltaY = 10;
                GameScreen.playerFrame = 5;
                GameScreen.boostDuration = 1500;
                GameScreen.boostStart = (int) GameScreen.clockMillis;
                GameScreen.lastActionTime = (int) GameScreen.clockMillis;
                return;
            }
            case 0: 
            case 2: 
            case 3: 
            case 5: {
                GameScreen.boostDuration = 500;
                GameScreen.boostStart = (int) GameScreen.clockMillis;
                GameScreen.lastActionTime = (int) GameScreen.clockMillis;
                return;
            }
        }
    }

    /**
     * Clears the bottom strip and draws one life icon per unit of layoutRow, right to left from x
     * 310 in steps of 10.
     */
    static final void drawLives() {
        GameScreen.graphics.setClip(0, 0, 320, 225);
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(0, 184, 320, 21);
        for (int i = 0; i < GameScreen.layoutRow; ++i) {
            GameScreen.drawSprite(GameScreen.graphics, 73, 0, 310 - 10 * i, 185, GameScreen.uiSprites, true);
        }
    }

    /**
     * Maps the round's elapsed time onto a bar from x 30 to 290, e.g. 15000 puts the pointer at 30
     * + 15000 * 260 / 30000 = 160; values past 30000 run off the bar's right end.
     */
    static final void drawTimer(int elapsed) {
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.setClip(0, 0, 320, 225);
        GameScreen.graphics.fillRect(0, 0, 320, 18);
        GameScreen.graphics.setColor(0xFFFFFF);
        GameScreen.graphics.drawLine(30, 11, 290, 11);
        GameScreen.graphics.drawLine(30, 9, 30, 13);
        GameScreen.graphics.drawLine(290, 9, 290, 13);
        int fillX = 30 + elapsed * 260 / 30000;
        GameScreen.graphics.fillTriangle(fillX, 11, fillX - 4, 7, fillX + 4, 7);
    }

    // Random walk over a 6x6 grid, restarted until more than 12 cells have been opened.
    static final void buildMaze() {
        // The step state is reset here so that drawBoard's arrows appear 500 after the board is
        // built.
        GameScreen.stepInProgress = false;
        GameScreen.lastMoveTime = (int) GameScreen.clockMillis;
        GameScreen.mazeSteps = 0;
        GameScreen.needsReset = true;
        int curX = 0;
        int curY = 0;
        while (true) {
            if (GameScreen.needsReset) {
                GameScreen.cellCount = 0;
                GameScreen.mapGrid = null;
                if (GameScreen.mapGrid != null) {
                    GameScreen.mapGrid = null;
                }
                GameScreen.mapGrid = new int[6][6];
                GameScreen.gridX = GloftDEHO.random(0, 6);
                GameScreen.gridY = GloftDEHO.random(0, 6);
                curX = GameScreen.gridX;
                curY = GameScreen.gridY;
                GameScreen.mapGrid[curX][curY] = 1;
                GameScreen.needsReset = false;
            }
            // Each pass makes 16 random direction tries; moves off the grid or onto an opened cell
            // are skipped, so cellCount counts only newly opened cells, not the start cell.
            int walks = 0;
            int moved = 0;
            while (walks < 16) {
                int dir = GloftDEHO.random(0, 4);
                ++walks;
                switch (dir) {
                    case 0: {
                        if (curX >= 5 || GameScreen.mapGrid[curX + 1][curY] != 0) break;
                        GameScreen.mapGrid[curX + 1][curY] = 1;
                        ++curX;
                        ++GameScreen.cellCount;
                        break;
                    }
                    case 1: {
                        if (curY <= 0 || GameScreen.mapGrid[curX][curY - 1] != 0) break;
                        GameScreen.mapGrid[curX][curY - 1] = 1;
                        --curY;
                        ++GameScreen.cellCount;
                        break;
                    }
                    case 2: {
                        if (curX <= 0 || GameScreen.mapGrid[curX - 1][curY] != 0) break;
                        GameScreen.mapGrid[curX - 1][curY] = 1;
                        --curX;
                        ++GameScreen.cellCount;
                        break;
                    }
                    case 3: {
                        if (curY >= 5 || GameScreen.mapGrid[curX][curY + 1] != 0) break;
                        GameScreen.mapGrid[curX][curY + 1] = 1;
                        ++curY;
                        ++GameScreen.cellCount;
                        break;
                    }
                }
            }
            // A pass that opened 12 or fewer cells is thrown away and the walk restarts on a fresh
            // grid from a new random start.
            if (GameScreen.cellCount <= 12) {
                GameScreen.needsReset = true;
                continue;
            }
            GameScreen.mapGrid[GameScreen.gridX][GameScreen.gridY] = 2;
            int[] sx = new int[]{0, 0};
            // The board is anchored at the position of the first entity found for 29; the >> 6
            // shifts treat positions as 64-pixel tiles.
            int curZ = World.findEntity(29, -1);
            World.tileToCamera(curZ, sx);
            GameScreen.centerOnTile(sx[0] >> 6, sx[1] >> 6, 0);
            World.cameraX -= 16;
            // Row r of mapGrid maps to world tile y originY - r and column c to x originX + c, so
            // the 6x6 board spans three tiles either side of the anchor.
            GameScreen.originX = (sx[0] >> 6) - 3;
            GameScreen.originY = (sx[1] >> 6) + 3;
            // + binds tighter than <<, so this is (originX + gridY) << 6; gridY is the start
            // cell's column, giving the marker's pixel position on the start cell.
            GameScreen.pathX2 = GameScreen.originX + GameScreen.gridY << 6;
            GameScreen.pathY2 = GameScreen.originY - GameScreen.gridX << 6;
            return;
        }
    }

    static final void drawBoard() {
        int x = 0;
        int flagIdx = 0;
        // Picks the first of 16 three-byte tile records whose second byte is 200, or record 0 if
        // none matches; that record's bytes select the image drawn on the start cell.
        for (int i = 0; i < 16; ++i) {
            if ((World.blockData[World.blockInfoOffset + i * 3 + 1] & 0xFF) != 200) continue;
            flagIdx = i;
            break;
        }
        if (flagIdx == 16) {
            flagIdx = 0;
        }
        for (int r = 0; r < 6; ++r) {
            for (int c = 0; c < 6; ++c) {
                if (GameScreen.mapGrid[r][c] == 0) {
                    int[] sx = new int[]{0, 0};
                    World.tileToScreen(GameScreen.originX + c << 6, GameScreen.originY - r << 6, sx);
                    sx[1] = sx[1] + 20;
                    // Closed cells show images2[0], the start cell shows the chosen tile image,
                    // and opened cells draw nothing; anchor 3 is HCENTER | VCENTER.
                    GameScreen.graphics.drawImage(GameScreen.images2[0], sx[0] + 0, sx[1] + 8, 3);
                    continue;
                }
                if (GameScreen.mapGrid[r][c] != 2) continue;
                int[] sx = new int[]{0, 0};
                World.tileToScreen(GameScreen.originX + c << 6, GameScreen.originY - r << 6, sx);
                sx[1] = sx[1] + 20;
                Image[][] imgs = World.sprites[0].images;
                GameScreen.graphics.drawImage(imgs[World.blockData[World.blockInfoOffset + flagIdx * 3 + 1] & 0xFF][World.blockData[World.blockInfoOffset + flagIdx * 3 + 0] & 0xFF], sx[0] + 0, sx[1] + 8, 3);
            }
        }
        int[] sx = new int[]{0, 0};
        World.tileToScreen(GameScreen.pathX2, GameScreen.pathY2, sx);
        // Facing 0 to 3 selects frames 1, 0, 3 and 2 of animation 66 at the path position.
        switch (GameScreen.facing) {
            case 0: {
                GameScreen.drawSprite(GameScreen.graphics, 66, 1, sx[0] + 0 + 0, sx[1] + 8 + 20 + 0, GameScreen.uiSprites, true);
                break;
            }
            case 1: {
                GameScreen.drawSprite(GameScreen.graphics, 66, 0, sx[0] + 0 + 0, sx[1] + 8 + 20 + 0, GameScreen.uiSprites, true);
                break;
            }
            case 2: {
                GameScreen.drawSprite(GameScreen.graphics, 66, 3, sx[0] + 0 + 0, sx[1] + 8 + 20 + 0, GameScreen.uiSprites, true);
                break;
            }
            case 3: {
                GameScreen.drawSprite(GameScreen.graphics, 66, 2, sx[0] + 0 + 0, sx[1] + 8 + 20 + 0, GameScreen.uiSprites, true);
            }
        }
        // The four direction arrows and their labels appear only when no step is moving and 500
        // has passed since lastMoveTime.
        if (!GameScreen.stepInProgress && (int) (GameScreen.clockMillis - (long) GameScreen.lastMoveTime) >= 500) {
            GameScreen.drawMarker(sx[0] + 0 + 0 + 16, sx[1] + 8 + 20 - 8, 4, 0);
            GameScreen.drawMarker(sx[0] + 0 + 0 - 16, sx[1] + 8 + 20 - 8, 4, 1);
            GameScreen.drawMarker(sx[0] + 0 + 0 - 16, sx[1] + 8 + 20 + 8, 4, 2);
            GameScreen.drawMarker(sx[0] + 0 + 0 + 16, sx[1] + 8 + 20 + 8, 4, 3);
            GameScreen.drawSprite(GameScreen.graphics, 5, 42, sx[0] + 0 + 0 + 24, sx[1] + 8 + 20 - 12 + 5, GameScreen.uiSprites, true);
            GameScreen.drawSprite(GameScreen.graphics, 5, 40, sx[0] + 0 + 0 - 24, sx[1] + 8 + 20 - 12 + 5, GameScreen.uiSprites, true);
            GameScreen.drawSprite(GameScreen.graphics, 5, 46, sx[0] + 0 + 0 - 24, sx[1] + 8 + 20 + 12 + 5, GameScreen.uiSprites, true);
            GameScreen.drawSprite(GameScreen.graphics, 5, 48, sx[0] + 0 + 0 + 24, sx[1] + 8 + 20 + 12 + 5, GameScreen.uiSprites, true);
        }
    }

    /**
     * Draws a small filled right triangle of len rows, one shorter each row, with its square
     * corner at (x, y); dir chooses which way it points, e.g. dir 0 with len 4 gives rows 4, 3, 2
     * and 1 pixels wide growing downward.
     */
    static final void drawMarker(int x, int y, int len, int dir) {
        GameScreen.graphics.setColor(0xFF0000);
        switch (dir) {
            case 0: {
                for (int i = 0; i < len; ++i) {
                    GameScreen.graphics.drawLine(x - len + i, y + i, x, y + i);
                }
                break;
            }
            case 1: {
                for (int i = 0; i < len; ++i) {
                    GameScreen.graphics.drawLine(x + len - i, y + i, x, y + i);
                }
                break;
            }
            case 2: {
                for (int i = 0; i < len; ++i) {
                    GameScreen.graphics.drawLine(x + len - i, y - i, x, y - i);
                }
                break;
            }
            case 3: {
                for (int i = 0; i < len; ++i) {
                    GameScreen.graphics.drawLine(x - len + i, y - i, x, y - i);
                }
            }
        }
    }

    /**
     * Draws a half-disc gauge with its needle at angle; fillArc angles run counterclockwise from 3
     * o'clock, so 0 to 180 is the upper half.
     */
    static final void drawPie(Graphics g, int angle, int cx, int cy) {
        g.setClip(0, 0, 320, 225);
        g.setColor(0);
        // A dark half-disc offset by 2 pixels gives a drop shadow; the coloured bands are then
        // painted over each other, so 0 to 25 and 155 to 180 end up red, 60 to 120 green, and the
        // rest the second colour.
        g.fillArc(cx + 2, cy + 2, 66, 66, 0, 180);
        g.setColor(16742400);
        g.fillArc(cx, cy, 64, 64, 0, 60);
        g.fillArc(cx, cy, 64, 64, 120, 60);
        g.setColor(0xFF0000);
        g.fillArc(cx, cy, 64, 64, 0, 25);
        g.fillArc(cx, cy, 64, 64, 155, 25);
        g.setColor(65280);
        g.fillArc(cx, cy, 64, 64, 60, 60);
        g.setColor(0);
        // Three arcs one pixel apart make the rim three pixels thick.
        for (int k = -1; k <= 1; ++k) {
            g.drawArc(cx, cy + k, 64, 64, 0, 180);
        }
        g.setColor(0);
        int px1 = 0;
        int px2 = 0;
        // The needle's tip is 32 times the sin and cos values of angle, measured from the centre
        // at (cx + 32, cy + 32); y is subtracted because screen y grows downward.
        try {
            px2 = GloftDEHO.cos(angle) * 32;
            px1 = GloftDEHO.sin(angle) * 32;
        }
        catch (Exception ignored) {
            // the needle then stays at the centre
        }
        // The needle is drawn twice: once dark and shifted one pixel right as an outline, then
        // white on top.
        for (int k = 1; k >= 0; --k) {
            if (k == 0) {
                g.setColor(0xFFFFFF);
            }
            g.drawLine(cx + 32 + k, cy + 32, cx + 32 + GloftDEHO.fromFixed(px2) + k, cy + 32 - GloftDEHO.fromFixed(px1));
        }
    }

    /**
     * Moves target onto src's position and keeps both entity records in step; the screen position
     * is read before anything is changed.
     */
    static final void updateSaloonActors(Animation src, Animation target, Animation follower, int srcEntity, int dstEntity) {
        int[] pos = src.getFrameOffsets(0);
        target.posX = src.posX;
        target.posY = src.posY;
        System.out.println("SET ANIM GIRL " + target.posX + " " + target.posY);
        World.entityData[dstEntity][1] = World.entityData[srcEntity][1];
        World.entityData[dstEntity][2] = World.entityData[srcEntity][2];
        // For types 6, 7 and 8 the position is rebuilt from src's screen position plus the camera,
        // 20 higher; posX/posY get it shifted left by 8 while the entity record gets the unshifted
        // values, and the direction is not copied.
        if (target.type == 6 || target.type == 7 || target.type == 8) {
            int px = pos[0] - 0 + World.cameraX;
            int py = pos[1] - 20 + World.cameraY;
            target.posX = px << 8;
            target.posY = py << 8;
            World.entityData[dstEntity][1] = (short)px;
            World.entityData[dstEntity][2] = (short)py;
        }
        if (target.type != 6 && target.type != 7 && target.type != 8) {
            target.dirX = src.dirX;
            target.dirY = src.dirY;
        }
        // follower takes src's direction whatever target's type is.
        follower.dirX = src.dirX;
        follower.dirY = src.dirY;
    }

    /**
     * Resets the 20-entry tables and records, in order, the index of each entity whose record has
     * at least 11 values and a 1 at position 10.
     */
    static final void initSlots() {
        if (GameScreen.cellSeen != null) {
            GameScreen.cellSeen = null;
        }
        GameScreen.cellSeen = new boolean[20];
        if (GameScreen.doneFlags != null) {
            GameScreen.doneFlags = null;
        }
        GameScreen.doneFlags = new boolean[20];
        for (int i = 0; i < 20; ++i) {
            GameScreen.doneFlags[i] = false;
        }
        Object firstRef = null;
        Object secondRef = null;
        int slotCount = 0;
        if (heights != null) {
            heights = null;
        }
        heights = new short[20];
        for (int i = 0; i < World.entityCount; ++i) {
            short[] entity;
            if ((entity = World.entityData[i]).length < 11 || entity[10] != 1) continue;
            GameScreen.heights[slotCount] = (short)i;
            GameScreen.cellSeen[slotCount] = false;
            ++slotCount;
        }
    }

    /**
     * Linear search returning the first position in heights holding slot, or -1 when none does.
     */
    static final int indexOfSlot(int slot) {
        for (int i = 0; i < GameScreen.heights.length; ++i) {
            if (GameScreen.heights[i] != slot) continue;
            return i;
        }
        return -1;
    }

    static final void setBlocked(int idx, boolean blocked) {
        if (blocked) {
            units[idx].blocked = true;
        } else {
            units[idx].blocked = false;
        }
    }
/*
 * Holds the shared static state and helper routines of a Canvas game screen. They move level
 * objects and cards, load scripted paths from a numeric stream, and draw and run an info panel, a
 * three-choice list, a memory-pair grid, a three-reel slot machine with payouts, a result screen
 * and cards. Nearly every method reads and writes the static fields, so callers set inputs such as
 * cursorRowDelta, choiceDelta or reelResults, and the next draw call uses them up. layoutGrid or
 * layoutReels must allocate the arrays before the grid or reel methods run, and shuffleGrid must
 * fill the grid before it is drawn. Drawing goes through the shared graphics field, and any method
 * that narrows the clip sets it back to 320x225 or to the panel afterwards.
 */

    static int activeMessageId;
    static int selectedButton;
    static int queuedSound = -1;
    static int queuedMusic = -1;
    static Sprite[] titleFonts;
    static Sprite[] menuFonts;
    static Sprite[] digitFonts;
    static int minigameId;
    static boolean newGameNames;
    static boolean suppressHealthBar;
    static int lastInputTime2;
    static int cameraMode;
    static boolean[] itemFlags;
    static boolean skipIntro = false;
    static boolean fastForward;
    static boolean minigameActive = false;
    /**
     * Eight unlock flags; quitToMenu sets one from unlockIndex when unlockIndex is non-negative
     * and not 3.
     */
    static boolean[] unlockedFlags = new boolean[8];
    static boolean shaking;
    static int m2RewardBase;
    static int contentBottom;
    static int highlightedCard;
    static int animTick;
    static boolean rewardScreenActive;
    static int selectedChoice;
    static int choiceDelta;
    static boolean[] aiOpponent;
    /**
     * Per index [x, y] in map units of 64 per tile, so tile (3, 4) is stored as (192, 256).
     */
    static int[][] objectPositions;
    /**
     * Indexed [path][command], each entry is {opcode, args...}; the entry length depends on the
     * opcode, as parsed by loadScript. As the cutscene script, indexed by step and then command:
     * [0] is the opcode (2 to 8), [1] the actor, caption or effect id, [2],[3] the start tile,
     * [4],[5] the end tile, and [6] an extra effect argument. Tile coordinates are shifted left by
     * 6 into position units.
     */
    static int[][][] scriptCommands;
    /**
     * Set the first frame a step's window is entered, so one-shot commands fire once while moves
     * keep interpolating on later frames.
     */
    static boolean[] scriptDone;
    /**
     * Command count of each path, stored as a byte; it bounds the cutscene's inner loop over
     * scriptCommands[step].
     */
    static byte[] scriptLengths;
    static int unlockIndex;
    static int cursorRowDelta;
    static int cursorColDelta;
    static int cursorIndex;
    static boolean boardReady;
    /**
     * Sets the grid size, since cellTotal = 8 + 2 * this value.
     */
    static int cachedCellCountModifier;
    static int cellTotal;
    static int gridCols;
    static int gridOffsetX;
    static int gridOffsetY;
    static int slotPos;
    /**
     * Per grid cell: 125 marks an empty or cleared cell, a value of 50 or more is drawn face up as
     * symbol value-50, and a value below 50 is drawn face down.
     */
    static byte[] cellSymbols;
    /**
     * The symbol chosen for each pair, written by shuffleGrid.
     */
    static byte[] tilePairs;
    /**
     * Pool of the seven symbols; a taken entry is overwritten with 99 so that no symbol is picked
     * twice.
     */
    static byte[] uniqueSymbols;
    /**
     * Per reel: 99 means no target, so the reel spins on; 0..6 is the target it is spinning
     * toward; target+50 means it has stopped on that target.
     */
    static byte[] reelResults;
    /**
     * Per reel scroll in pixels, kept within 0..19 for each 20-pixel slot.
     */
    static byte[] reelOffsets;
    /**
     * Seven-symbol strip per reel, rotated by rotateReel as it scrolls.
     */
    static byte[][] reelSymbols;
    /**
     * Two cell indices that drawMemoryGrid draws blinking.
     */
    static byte[] arrowHistory;
    static int resultTime;
    static boolean shakeFinished;
    static boolean reelWin;
    static int resultMessageId;
    static boolean minigameWon;
    static byte[] keyBuffer;

    /**
     * Marks the card at index as used, then calls selectAnim with its object id.
     */
    static final void showActor(int index) {
        cellSeen[index] = true;
        selectAnim(heights[index], true);
    }

    static final void hideActor(int index) {
        cellSeen[index] = false;
        selectAnim(heights[index], true);
    }

    /**
     * Copies the object's tile coordinates (data[5], data[6]) into objectPositions, scaled by 64.
     */
    static final void activateActor(int index) {
        short objectId = heights[index];
        short[] data = World.entityData[objectId];
        objectPositions[index][0] = data[5] << 6;
        objectPositions[index][1] = data[6] << 6;
    }

    /**
     * x and y are in the same 64-per-tile units as objectPositions. The method moves the object's
     * entry in World.colMap to the new tile, updates its tile coordinates, shifts its sprite
     * by the isometric screen delta and rebuilds its bounds.
     */
    static final void placeActor(int index, int x, int y) {
        // The row offset of one tile (64) is added before anything else, so the delta, the new
        // tile and the stored position all include it.
        y += 64;
        short objectId = heights[index];
        Animation sprite = World.instances[objectId];
        short[] data = World.entityData[objectId];
        int dx = x - objectPositions[index][0];
        int dy = y - objectPositions[index][1];
        // Tiles are row-major: the index is column + row * World.mapWidth. The old value is saved,
        // and its cell is cleared before data[5] and data[6] change, because the index is computed
        // from them.
        short tile = World.colMap[data[5] + data[6] * World.mapWidth];
        World.colMap[data[5] + data[6] * World.mapWidth] = 0;
        // x >> 6 turns map units back into a tile number; the cast narrows it to a byte.
        data[5] = (short) (byte) (x >> 6);
        data[6] = (short) (byte) (y >> 6);
        World.colMap[data[5] + data[6] * World.mapWidth] = tile;
        // map-space delta to isometric screen-space delta
        int screenDx = (-dy + dx) * 32 / 2 << 2;
        // Worked case: dx = 64, dy = 0 gives screenDx = 64*32/2<<2 = 4096 and screenDy =
        // -64*16/2<<2 = -2048. posY -= screenDy then adds 2048.
        int screenDy = (-dy - dx) * 16 / 2 << 2;
        sprite.posX += screenDx;
        sprite.posY -= screenDy;
        // Sprite bounds are in units 256 times finer than objectBounds, hence the >> 8. The old
        // entry is replaced by a new four-entry array.
        int[] bounds = sprite.getFrameBuffer();
        World.entityBounds[objectId] = null;
        World.entityBounds[objectId] = new int[4];
        World.entityBounds[objectId][0] = bounds[0] >> 8;
        World.entityBounds[objectId][1] = bounds[1] >> 8;
        World.entityBounds[objectId][2] = bounds[2] >> 8;
        World.entityBounds[objectId][3] = bounds[3] >> 8;
        objectPositions[index][0] = x;
        objectPositions[index][1] = y;
    }

    static final void showCaption(int index) {
        doneFlags[index] = true;
    }

    static final void hideCaption(int index) {
        doneFlags[index] = false;
    }

    /**
     * Sets the animation on the actor's first sprite (ids[0] indexes sprites), then moves the
     * actor to x, y in 64-per-tile units (cutscene opcode 7).
     */
    static final void placeEffect(int actorIndex, int animation, int x, int y) {
        sprites[units[actorIndex].ids[0]].setAnim(animation);
        units[actorIndex].setPosition(x, y);
    }

    /**
     * Same as centerOnTile with a y offset of 0 (cutscene opcode 8, the view's tile).
     */
    static final void setActorFacing(int first, int second) {
        centerOnTile(first, second, 0);
    }

    // Sections are separated by 254,0 and the stream ends with 255; within the
    // requested section each path starts with 254,1 and ends with 254,101.
    static final void loadScript(int scriptIndex) throws Exception {
        int value = 0;
        // True when the previous number read was 254, so a 254 followed by 0 counts as a section
        // boundary. Section 0 is the data after the first 254,0. For scriptIndex 1, the first
        // boundary is skipped and parsing starts after the second.
        boolean afterMarker = false;
        int section = 0;
        int pathIndex = 0;
        readPos = 0;
        while (value != 255) {
            value = readStreamNumber();
            if (afterMarker && value == 0) {
                if (section == scriptIndex) {
                    // The requested section begins with its path count, which sizes all four
                    // per-path arrays. Every path starts as not done.
                    int count = readStreamNumber();
                    actionCount = count;
                    if (scriptCommands != null) {
                        scriptCommands = null;
                    }
                    scriptCommands = new int[count][][];
                    if (tileOffsets != null) {
                        tileOffsets = null;
                    }
                    tileOffsets = new int[count][2];
                    if (scriptDone != null) {
                        scriptDone = null;
                    }
                    scriptDone = new boolean[count];
                    if (scriptLengths != null) {
                        scriptLengths = null;
                    }
                    scriptLengths = new byte[count];
                    for (int path = 0; path < count; path++) {
                        scriptDone[path] = false;
                    }
                    // The && means the second number is read only when the first was 254. Any pair
                    // other than 254,1 ends the section. pathIndex must stay below count, so the
                    // section must hold no more paths than it declares.
                    while (readStreamNumber() == 254 && readStreamNumber() == 1) {
                        int commandIndex = 0;
                        // Path header: command count, then origin x and y.
                        int length = readStreamNumber();
                        scriptLengths[pathIndex] = (byte) length;
                        if (scriptCommands[pathIndex] != null) {
                            scriptCommands[pathIndex] = null;
                        }
                        scriptCommands[pathIndex] = new int[length][];
                        int originX = readStreamNumber();
                        int originY = readStreamNumber();
                        tileOffsets[pathIndex][0] = originX * 100;
                        tileOffsets[pathIndex][1] = originY * 100;
                        while (true) {
                            // Each command opens with two numbers. The first matters only for the
                            // 254,101 end-of-path check; the second is the opcode.
                            int marker = readStreamNumber();
                            int opcode = readStreamNumber();
                            if (marker == 254 && opcode == 101) {
                                pathIndex++;
                                break;
                            }
                            // Number of arguments by opcode: 2, 3, 5 and 6 take one; 4 takes five;
                            // 7 takes six; 8 takes two. Any other opcode reads no arguments and
                            // stores nothing, so commandIndex does not advance.
                            switch (opcode) {
                                case 2:
                                case 3:
                                case 5:
                                case 6:
                                    if (scriptCommands[pathIndex][commandIndex] != null) {
                                        scriptCommands[pathIndex][commandIndex] = null;
                                    }
                                    scriptCommands[pathIndex][commandIndex] = new int[2];
                                    scriptCommands[pathIndex][commandIndex][0] = opcode;
                                    scriptCommands[pathIndex][commandIndex][1] = readStreamNumber();
                                    commandIndex++;
                                    continue;
                                case 4:
                                    if (scriptCommands[pathIndex][commandIndex] != null) {
                                        scriptCommands[pathIndex][commandIndex] = null;
                                    }
                                    scriptCommands[pathIndex][commandIndex] = new int[6];
                                    scriptCommands[pathIndex][commandIndex][0] = opcode;
                                    for (int arg = 1; arg < 6; arg++) {
                                        scriptCommands[pathIndex][commandIndex][arg] = readStreamNumber();
                                    }
                                    commandIndex++;
                                    continue;
                                case 7:
                                    if (scriptCommands[pathIndex][commandIndex] != null) {
                                        scriptCommands[pathIndex][commandIndex] = null;
                                    }
                                    scriptCommands[pathIndex][commandIndex] = new int[7];
                                    scriptCommands[pathIndex][commandIndex][0] = opcode;
                                    for (int arg = 1; arg < 7; arg++) {
                                        scriptCommands[pathIndex][commandIndex][arg] = readStreamNumber();
                                    }
                                    commandIndex++;
                                    continue;
                                case 8:
                                    if (scriptCommands[pathIndex][commandIndex] != null) {
                                        scriptCommands[pathIndex][commandIndex] = null;
                                    }
                                    scriptCommands[pathIndex][commandIndex] = new int[3];
                                    scriptCommands[pathIndex][commandIndex][0] = opcode;
                                    scriptCommands[pathIndex][commandIndex][1] = readStreamNumber();
                                    scriptCommands[pathIndex][commandIndex][2] = readStreamNumber();
                                    commandIndex++;
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                    // Stops after the requested section. If that section never appears, reading
                    // ends at 255 and the script arrays are left as they were.
                    return;
                }
                section++;
            }
            afterMarker = value == 254;
        }
    }

    static final void drawIntro(int titleId, int textId, int firstIcon, int firstTextId, int secondIcon,
            int secondTextId) throws Exception {
        // Narrows drawing to the 200x150 panel at (61, 15). The clip is set back to 320x225 before
        // the bottom bar is drawn.
        graphics.setClip(61, 15, 200, 150);
        drawSprite(graphics, 64, 4, 61, 15, uiSprites, true);
        fillRect(66, 48, 184, 3, 8899839);
        fonts[0].drawString(graphics, GloftDEHO.getString(titleId), 248, 37, 24, 1);
        fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(textId), 178, false), 69, 55, 20, 0, 1);
        // Passing -1 for an icon or for the second text leaves it out; the first text is always
        // drawn. Each line is wrapped to 124 pixels and placed 30 pixels below the one before.
        if (firstIcon != -1) {
            drawSprite(graphics, 36, firstIcon, 92, 105, uiSprites, true);
        }
        fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(firstTextId), 124, false), 118, 105, 6, 0);
        if (secondIcon != -1) {
            drawSprite(graphics, 36, secondIcon, 92, 135, uiSprites, true);
        }
        if (secondTextId != -1) {
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(secondTextId), 124, false), 118, 135, 6, 0);
        }
        graphics.setClip(0, 0, 320, 225);
        drawBottomBar(220, 16777215);
    }

    static final void fillGradient(int textId, int style, int step, boolean framed) throws Exception {
        // Limits the wipe to the band from y 20 to 205. The frame sprite is drawn on top only when
        // framed, and the bottom bar is drawn without text.
        graphics.setClip(0, 20, 320, 185);
        drawWipe(185, step, textId, framed);
        if (framed) {
            drawSprite(graphics, 64, 4, 61, 15, uiSprites, true);
        }
        drawBottomBar(-1, 16777215);
        graphics.setClip(0, 0, 320, 225);
    }

    static final void drawBottomBar(int textId, int color) throws Exception {
        // Three fills, each nested one pixel inside the last (16, 14 and 12 high), leave one-pixel
        // borders around the bar's colour. A textId of -1 draws no text.
        fillRect(50, 176, 270, 16, 0);
        fillRect(50, 177, 270, 14, 16777215);
        fillRect(50, 178, 270, 12, color);
        if (textId != -1) {
            fonts[0].drawString(graphics, GloftDEHO.getString(textId), 190, 180, 17, 0);
        }
    }

    static final void drawQuizAnswers(boolean resetCursor, boolean highlight) throws Exception {
        if (resetCursor) {
            // A reset calls toggleFlagTimed(150) before drawing.
            toggleFlagTimed(150);
        }
        graphics.setClip(0, 0, 320, 225);
        // drawSelection applies any pending choiceDelta and draws the highlight box first, using
        // answerColor as the box colour.
        drawSelection(true, true, highlight, answerColor);
        for (int row = 0; row < 3; row++) {
            // Rows are 25 pixels apart. The selected row is hidden while blinkOn is false, so it
            // blinks.
            if (row != selectedChoice || blinkOn) {
                fonts[0].drawString(graphics, new StringBuffer().append("").append(row + 1).toString(), 87, 82 + row * 25, 20,
                        0, true);
                fonts[0].drawString(graphics,
                        wrapText(0, GloftDEHO.getText(2 + 4 * quizIndex + row, 1), 142, row == selectedChoice),
                        99, 87 + row * 25 + 1, 6, row == selectedChoice ? 1 : 0, row == selectedChoice);
            }
        }
    }

    static final void layoutGrid(boolean allocate) {
        // cellTotal is always even, because the cells hold pairs.
        cellTotal = 8 + cachedCellCountModifier * 2;
        int shrink;
        // Starts from 5 columns and drops one while the last row would be short by more than one
        // cell (remainder from 1 to cols-2). For 12 cells, 12%5 = 2, so it tries 4 columns, and
        // 12%4 = 0 stops it. For 14 cells, 14%5 = 4 keeps 5 columns. An even total always stops by
        // 2 columns.
        for (shrink = 0; cellTotal % (5 - shrink) < 5 - shrink - 1 && cellTotal % (5 - shrink) > 0; shrink++) {}
        gridCols = 5 - shrink;
        // Cells are 22x33 with gaps of 4 and 3, so the 26 and 36 pitches used in drawMemoryGrid
        // match. The row count is rounded up, and the grid is centred in the 200x150 panel. With 4
        // columns and 3 rows: width 100, offsetX 50; height 108, offsetY 21.
        int gridWidth = gridCols * 22 + (gridCols - 1) * 4;
        int gridHeight = (cellTotal / gridCols + (cellTotal % gridCols != 0 ? 1 : 0)) * 33
                + (cellTotal / gridCols + (cellTotal % gridCols != 0 ? 1 : 0)) * 3;
        gridOffsetX = (200 - gridWidth) / 2;
        gridOffsetY = (150 - gridHeight) / 2;
        // Without allocate, the existing arrays are reused, so they must already match the current
        // cellTotal.
        if (allocate) {
            if (cellSymbols != null) {
                cellSymbols = null;
            }
            cellSymbols = new byte[cellTotal];
            if (tilePairs != null) {
                tilePairs = null;
            }
            tilePairs = new byte[cellTotal / 2];
            if (uniqueSymbols != null) {
                uniqueSymbols = null;
            }
            uniqueSymbols = new byte[7];
            if (arrowHistory != null) {
                arrowHistory = null;
            }
            arrowHistory = new byte[2];
        }
        fillBytes(cellSymbols, 99);
    }

    static final void layoutReels(boolean allocate) {
        // Arrays are allocated only when asked. Then results get 99 and offsets 0 through
        // fillBytes, and every strip is set back to the symbol order 0..6.
        if (allocate) {
            if (reelResults != null) {
                reelResults = null;
            }
            reelResults = new byte[3];
            if (reelOffsets != null) {
                reelOffsets = null;
            }
            reelOffsets = new byte[3];
            if (reelSymbols != null) {
                reelSymbols = null;
            }
            reelSymbols = new byte[3][7];
        }
        fillBytes(reelResults, 99);
        fillBytes(reelOffsets, 0);
        for (int reel = 0; reel < 3; reel++) {
            for (int slot = 0; slot < 7; slot++) {
                reelSymbols[reel][slot] = (byte) slot;
            }
        }
    }

    static final void drawMemoryGrid() {
        // A row move steps by whole rows and wraps top to bottom. With 12 cells and 4 columns,
        // cell 1 moving up gives -3, which wraps to 12-(4-1) = 9; cell 10 moving down gives 14,
        // which wraps to 10+4-12 = 2. Row moves do not skip cleared cells.
        if (cursorRowDelta != 0) {
            int previous = cursorIndex;
            cursorIndex += cursorRowDelta * gridCols;
            if (cursorIndex < 0) {
                cursorIndex = cellTotal - (gridCols - previous);
            } else if (cursorIndex > cellTotal - 1) {
                cursorIndex = previous + gridCols - cellTotal;
            }
        }
        if (cursorColDelta != 0) {
            boolean found = false;
            // skip cells that have already been cleared
            while (!found) {
                cursorIndex = clampStep(cursorIndex, cursorColDelta, 0, cellTotal - 1, false);
                if (cellSymbols[cursorIndex] != 125) {
                    found = true;
                }
            }
        }
        // Both deltas are cleared, so each input moves the cursor once.
        cursorColDelta = 0;
        cursorRowDelta = 0;
        for (int cell = 0; cell < cellTotal; cell++) {
            if (cellSymbols[cell] != 125) {
                if (cellSymbols[cell] >= 50) {
                    // Cells in arrowHistory are drawn face up only while blinkOn is true; other
                    // face-up cells are always drawn.
                    if (cell != arrowHistory[0] && cell != arrowHistory[1]
                            || (cell == arrowHistory[0] || cell == arrowHistory[1]) && blinkOn) {
                        drawSprite(graphics, 64, 7, 61 + gridOffsetX + 26 * (cell % gridCols),
                                15 + gridOffsetY + 36 * (cell / gridCols), uiSprites, true);
                        drawSprite(graphics, 67, 7 + (cellSymbols[cell] - 50), 61 + gridOffsetX + 26 * (cell % gridCols) + 11,
                                15 + gridOffsetY + 36 * (cell / gridCols) + 16, uiSprites, true);
                    }
                } else {
                    drawSprite(graphics, 64, 6, 61 + gridOffsetX + 26 * (cell % gridCols),
                            15 + gridOffsetY + 36 * (cell / gridCols), uiSprites, true);
                }
            }
        }
        // The cursor sits at the cell's bottom-right corner (+22, +33) and is hidden while
        // activeMessageId is 132.
        if (activeMessageId != 132) {
            drawSprite(graphics, 11, 6, 61 + gridOffsetX + 26 * (cursorIndex % gridCols) + 22,
                    15 + gridOffsetY + 36 * (cursorIndex / gridCols) + 33, uiSprites, true);
        }
    }

    static final void drawReels() {
        for (int reel = 0; reel < 3; reel++) {
            // Reels sit 29 pixels apart from x 120. The selected reel gets an extra frame, a
            // filled circle and an icon below it.
            if (reel == slotPos) {
                drawSprite(graphics, 67, 14, 120 + reel * 29, 94, uiSprites, true);
                fillArc(120 + reel * 29 + 10 - 12, 140, 25, 22, 0, 360, 16777215);
                drawSprite(graphics, 36, 2, 120 + reel * 29 + 10, 151, uiSprites, true);
            }
            drawSprite(graphics, 64, 3, 120 + reel * 29, 94, uiSprites, true);
            // The clip limits drawing to the reel's 21x40 window; after each reel it is set back
            // to the panel.
            graphics.setClip(120 + reel * 29, 94, 21, 40);
            // A stopped reel is drawn at its rest slot positions. Slot 1 is the centre slot and
            // blinks while reelWin is set. The loop condition still uses the offset to stop at
            // slots above the window.
            if (reelResults[reel] != 99 && reelResults[reel] >= 50) {
                for (int slot = 0; slot < 7 && 133 - slot * 20 + reelOffsets[reel] >= 84; slot++) {
                    if (slot != 1 || !reelWin || slot == 1 && reelWin && blinkOn) {
                        drawSprite(graphics, 67, 0 + reelSymbols[reel][slot], 120 + reel * 29 + 10, 133 - slot * 20,
                                uiSprites, true);
                    }
                }
            } else {
                // stop the reel once the requested symbol reaches the centre slot
                if (reelSymbols[reel][1] == reelResults[reel] && reelOffsets[reel] > 5) {
                    reelOffsets[reel] = 5;
                    reelResults[reel] += 50;
                }
                for (int slot = 0; slot < 7 && 133 - slot * 20 + reelOffsets[reel] >= 84; slot++) {
                    drawSprite(graphics, 67, 0 + reelSymbols[reel][slot], 120 + reel * 29 + 10,
                            133 - slot * 20 + reelOffsets[reel], uiSprites, true);
                }
                // The reel scrolls 6 pixels per call. Passing a whole 20-pixel slot takes 20 off
                // the offset and rotates the strip one place.
                reelOffsets[reel] += 6;
                if (reelOffsets[reel] >= 20) {
                    reelOffsets[reel] -= 20;
                    rotateReel(reel);
                }
            }
            graphics.setClip(61, 15, 200, 150);
        }
    }

    /**
     * Returns the symbol of the slot nearest y 114 among slots with y < 119. At offset 5, slot 1
     * (y 118, distance 4) beats slot 2 (y 98, distance 16), and slot 0 (y 138) is excluded. Slot 6
     * always qualifies, so some slot is always chosen.
     */
    static final int getCenterSymbol(int reel) {
        byte symbol = 0;
        int bestDistance = 16777215;
        for (int slot = 0; slot < 7; slot++) {
            int y = 133 - slot * 20 + reelOffsets[reel];
            if (y - 5 < 114 && Math.abs(y - 114) < bestDistance) {
                bestDistance = Math.abs(y - 114);
                symbol = reelSymbols[reel][slot];
            }
        }
        return symbol;
    }

    /**
     * Shifts the strip left by one and moves the first symbol to the end, so [0..6] becomes
     * [1,2,3,4,5,6,0].
     */
    static final void rotateReel(int reel) {
        byte first = reelSymbols[reel][0];
        for (int slot = 0; slot < 7; slot++) {
            if (slot < 6) {
                reelSymbols[reel][slot] = reelSymbols[reel][slot + 1];
            } else {
                reelSymbols[reel][slot] = first;
            }
        }
    }

    /**
     * Reads results as value-50, so every reel must have stopped first. Returns the payout and
     * sets resultMessageId: three different symbols from {1,2,3} pay 8; three identical from
     * {1,2,3} pay 15; three 4s, 5s or 6s pay 5; three 0s pay 10; otherwise each 0 pays 2. For
     * example, 1,3,2 pays 8 and 0,4,0 pays 4.
     */
    static final int evaluateReels() {
        int zeroCount = 0;
        boolean allSame = true;
        boolean allInGroup = true;
        resultMessageId = 65;
        int firstSymbol = reelResults[0] - 50;
        int symbol = -1;
        for (int reel = 0; reel < 3; reel++) {
            symbol = reelResults[reel] - 50;
            if (firstSymbol != symbol) {
                allSame = false;
            }
            if (symbol == 0) {
                zeroCount++;
            }
            if (symbol != 1 && symbol != 3 && symbol != 2) {
                allInGroup = false;
            }
        }
        if (allInGroup && !allSame) {
            resultMessageId = 61;
            return 8;
        }
        if (allSame) {
            if (allInGroup) {
                resultMessageId = 62;
                return 15;
            }
            // Inside the allSame branch, symbol (the last reel's) equals every reel.
            if (symbol == 4) {
                resultMessageId = 60;
                return 5;
            }
            if (symbol == 5) {
                resultMessageId = 64;
                return 5;
            }
            if (symbol == 6) {
                resultMessageId = 63;
                return 5;
            }
            if (symbol == 0) {
                resultMessageId = 59;
                return 10;
            }
        } else if (zeroCount != 0) {
            resultMessageId = 59;
            return zeroCount * 2;
        }
        return 0;
    }

    static final void drawCounter(int value, int labelX, int labelY, int digitsX, int digitsY) throws Exception {
        // The label uses mode 0 only in gameState 54.
        int mode = 1;
        if (gameState == 54) {
            mode = 0;
        }
        fonts[0].drawString(graphics, GloftDEHO.getString(54), labelX, labelY, 20, mode, true);
        // Shows two digits as sprite frames 52+digit, 9 pixels apart, so value is expected in
        // 0..99; 37 uses frames 55 and 59.
        drawSprite(graphics, 5, 52 + value / 10, digitsX, digitsY, uiSprites, true);
        drawSprite(graphics, 5, 52 + value % 10, digitsX + 9, digitsY, uiSprites, true);
    }

    static final void shuffleGrid() {
        // Every cell is set to 125 so that placeTile can find free cells, and the pool is refilled
        // with symbols 0..6.
        for (int cell = 0; cell < cellSymbols.length; cell++) {
            cellSymbols[cell] = 125;
        }
        for (int symbol = 0; symbol < 7; symbol++) {
            uniqueSymbols[symbol] = (byte) symbol;
        }
        // pick a distinct symbol for each pair
        for (int pair = 0; pair < cellTotal / 2; pair++) {
            boolean picked = false;
            while (!picked) {
                // The result indexes the 7-entry pool, so it must fall in 0..6. A pick of a taken
                // entry (99) is retried, which needs cellTotal/2 to be at most 7.
                int choice = GloftDEHO.random(0, 7);
                if (uniqueSymbols[choice] != 99) {
                    tilePairs[pair] = uniqueSymbols[choice];
                    uniqueSymbols[choice] = 99;
                    picked = true;
                }
            }
        }
        // Each pair's symbol is placed twice, which fills every cell exactly once.
        for (int pair = 0; pair < cellTotal / 2; pair++) {
            placeTile(pair);
            placeTile(pair);
        }
        pairsLeft = cellTotal / 2;
        boardReady = true;
    }

    /**
     * Retries random cells until one still holds 125. shuffleGrid places exactly cellTotal tiles,
     * so a free cell always remains while it runs.
     */
    static final void placeTile(int pair) {
        boolean placed = false;
        while (!placed) {
            int cell = GloftDEHO.random(0, cellTotal);
            if (cellSymbols[cell] == 125) {
                cellSymbols[cell] = tilePairs[pair];
                placed = true;
            }
        }
    }

    static final void drawSelection(boolean drawBox, boolean showNumbers, boolean blink, int color) throws Exception {
        // Applies and clears the pending choiceDelta, wrapping the choice within 0..2.
        selectedChoice = clampStep(selectedChoice, choiceDelta, 0, 2, false);
        choiceDelta = 0;
        if (drawBox) {
            int textHeight = measureWrappedLines(0, GloftDEHO.getText(2 + 4 * quizIndex + selectedChoice, 1), 142,
                    true);
            int boxHeight = 20;
            int shift = 0;
            // Text taller than 20 pixels makes the box as tall as the text and raises it by 3
            // pixels. A colour of -1 uses the default.
            if (textHeight > 20) {
                boxHeight = textHeight;
                shift = 3;
            }
            fillRect(96, 75 + selectedChoice * 25 + 1 - shift, 153, boxHeight, color == -1 ? 16751816 : color);
        }
    }

    static final void tickMinigame() {
        // MIDP Graphics.translate adds to the current offset, so random steps of -1, 0 or +1 per
        // axis build up each frame. When the duration runs out, translating by the negated totals
        // puts the origin back at 0,0.
        if (shaking) {
            if (elapsedSince(shakeStart) > shakeDuration) {
                shaking = false;
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                shakeFinished = true;
                return;
            }
            graphics.translate((-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2),
                    (-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2));
        }
    }

    static final void fillBanner(int x, int y, int width, int height, int color) {
        // A fill with a one-pixel line across its top and a two-pixel line just below it.
        fillRect(x, y, width, height, color);
        fillRect(x, y, width, 1, 12632256);
        fillRect(x, y + height, width, 2, 0);
    }

    static final void drawResult(int reward, boolean allowQuit) throws Exception {
        fillBanner(0, 56, 320, 22, minigameWon ? 2932886 : 12594220);
        fonts[0].drawString(graphics, GloftDEHO.getString(minigameWon ? 210 : 211), 160, 69, 3, 1, true);
        drawBadge(minigameWon ? 9 : 4, 160, 112);
        // The message is centred between y 20 and contentBottom.
        fonts[0].drawString(graphics, GloftDEHO.getString(minigameWon ? 47 : 49), 160, (20 + contentBottom) / 2 + 1 - 3, 3, 0,
                true);
        // With allowQuit, the result screen leaves on a negative keyState[5] or once
        // elapsedSince(resultTime) passes 2500.
        if (allowQuit && (keyState[5] < 0 || elapsedSince(resultTime) > 2500)) {
            quitToMenu(reward);
        }
    }

    static final void quitToMenu(int rewardBase) {
        // unlockIndex 3 and negative values unlock nothing.
        if (unlockIndex != 3 && unlockIndex >= 0) {
            unlockedFlags[0 + unlockIndex] = true;
        }
        gameState = 8;
        // back on the board at the result step, where a win moves the unit rewardBase steps
        lastState = 49;
        moveType = rewardBase;
        minigameActive = false;
        selectedButton = -1;
        activeMessageId = 49;
        newGameNames = false;
        lastInputTime2 = (int) clockMillis;
        suppressHealthBar = false;
        rewardScreenActive = false;
        // minigameId is 1-based against aiOpponent. A minigame without an AI opponent is reset;
        // one with an AI opponent returns to dialog instead.
        if (!aiOpponent[minigameId - 1]) {
            resetMinigame(minigameId);
            System.out.println("QUIT MG");
        } else {
            System.out.println("QUIT MG AI");
            returnToDialog(minigameId, 54, 66);
        }
        // The reward base is stored only after the branch above, and input is reset last.
        m2RewardBase = rewardBase;
        clearKeyStates();
    }

    static final void drawCard(int x, int y, boolean bobbing, int frame, int cardId, int faceIndex, boolean playHover)
            throws Exception {
        // x arrives as the card's centre; subtracting 17 gives the left edge the sprites use. When
        // bobbing, the card moves by twice the sine amplitude that the pointer uses, both taken
        // through fromFixed.
        int pointerY = y;
        if (faceIndex < 0) {
            faceIndex = 0;
        }
        if (bobbing) {
            pointerY = y - GloftDEHO.fromFixed(GloftDEHO.sin(128 + animTick) * 2);
            y -= GloftDEHO.fromFixed(GloftDEHO.sin(128 + animTick) * 4);
        }
        x -= 17;
        drawSprite(graphics, 12, frame, x, y, uiSprites, true);
        // The face and its icon are drawn only when the frame equals cardId. A negative faceIndex
        // is treated as 0.
        if (frame == cardId) {
            drawCardFace(x, y, faceIndex);
            drawSprite(graphics, 67, 15 + cardIconFrame(faceIndex), x, y, uiSprites, true);
        }
        // The hover sound plays once for each newly highlighted card: recording highlightedCard
        // stops repeat frames on the same card from playing it again, and it plays only while
        // sound 12 is idle.
        if (playHover && highlightedCard != cardId && isSoundIdle(12)) {
            GloftDEHO.playSound(12);
            highlightedCard = cardId;
        }
        if (bobbing) {
            drawSprite(graphics, 11, 6, x + 35, pointerY + 52, uiSprites, true);
        }
    }

    static final void drawCardFace(int x, int y, int face) throws Exception {
        // Clips to the card's inner 25x42 window, and draws the face art centred at (x+17, y+26).
        graphics.setClip(x + 5, y + 5, 25, 42);
        drawSprite(graphics, 67, 19 + face, x + 17, y + 26, uiSprites, true);
        // Adds an overlay by face number (face+1); faces with no case keep only the base art.
        switch (face + 1) {
            case 1:
                drawSprite(graphics, 5, 66, x, y, uiSprites, true);
                break;
            case 2:
                drawSprite(graphics, 5, 67, x, y, uiSprites, true);
                break;
            case 3:
                fonts[0].drawString(graphics, GloftDEHO.getString(169), x + 17, y + 1 + 41 + 2, 3, 1, true);
                break;
            case 6:
                drawSprite(graphics, 5, 69, x, y, uiSprites, true);
                break;
            case 9:
                drawLine(x + 17 - 10, y + 2 + 26, x + 17 + 10, y + 2 + 26, 0);
                drawSprite(graphics, 5, 68, x, y, uiSprites, true);
                break;
            case 10:
                drawSprite(graphics, 52, 4, x, y, uiSprites, true);
                break;
            case 11:
                drawSprite(graphics, 52, 5, x, y, uiSprites, true);
                break;
            case 12:
                drawSprite(graphics, 5, 70, x, y, uiSprites, true);
                break;
            case 13:
                fonts[0].drawString(graphics, "?", x + 19 + 2 - 1, y + 1 + 9, 20, 0, true);
                break;
            case 16:
                drawSprite(graphics, 5, 71, x, y, uiSprites, true);
                break;
            case 17:
                drawSprite(graphics, 52, 6, x, y, uiSprites, true);
                break;
            case 18:
                drawSprite(graphics, 52, 7, x, y, uiSprites, true);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 320, 225);
    }
/*
 * Holds the game's shared state in static fields and plays the computer opponent's turn.
 * resetAiState sets up aiState and a difficulty tier; updateAi then measures both units' route
 * lengths through estimatePathCost, advances a small state machine and picks a move, a slot, an
 * item for the opponent, a dodge flag and a step count. estimatePathCost simulates movement by
 * writing route fields into a Unit and recursing through searchPathCost at junctions, then
 * restores them. Most thresholds are [min, max] pairs interpolated by World.stage. The
 * remaining methods save or rewind round state and send each frame to a handler chosen by
 * gameState.
 */

  static boolean atJunction;
  static int tickCount;
  static boolean keyPressed;
  static boolean confirmed = false;
  static int lastScore = 0;
  static boolean buttonLatched = false;
  static boolean aiDone;
  /**
   * Point cost of each of the six slots in updateAi's weighted pick; a slot is dropped when its
   * cost exceeds the current player's points, so the last slot, costing 0, can never be dropped.
   */
  static int[] delays = {
      10, 15, 20, 25, 30, 0};
  static int saveClock;
  static int gameEndTick;
  static int levelIndex2;
  static int activePlayer;
  static boolean hasPrevLevel;

  /**
   * Null after resetAiState(true); updateAi indexes it directly, so resetAiState(false) must run
   * before the first updateAi call.
   */
  static int[] aiState;
  /**
   * One row per AI state (aiState[6]); a candidate move is adopted only if it appears in the row
   * of the current state.
   */
  static int[][] moveTable = { {0, 1, 2}, {0, 1, 2}, {0, 3} };
  /**
   * Rows are indexed by tile value plus one, so a tile of -1 uses row 0; each row holds the [min,
   * max] pair that limits how often one tile may be picked in a row.
   */
  static byte[][] weights = { {3, 2}, {3, 2}, {3, 2}, {3, 2}, {3, 2}, {3, 2}, {9, 9}, {3, 2}, {3, 2}, {3, 2}, {3, 2} };
  /**
   * [min, max] pairs, one per slot; updateAi copies them before overriding, so the shared table is
   * never modified by a pick.
   */
  static byte[] baseWeights = { 2, 3, 1, 2, 1, 2, 1, 2, 1, 1, 6, 4 };
  // per pattern (aiState[5]): [tile, min, max] weights of the tiles ahead (tile types of
  // World.tileAt: -1 none, 0/1 points, 2 chest, 5 the objective, 8 mini game, 9 plain)
  static int[][] patternTable = { {},
      {5, 30, 50, 2, 6, 8, 0, 4, 4, 1, 3, 3, 8, 3, 5, 9, 1, 1, -1, 1, 1},
      {5, 30, 50, 2, 4, 4, 0, 3, 3, 1, 2, 2, 8, 2, 2, 9, 1, 1, -1, 1, 1},
      {5, 40, 60, 2, 2, 2, 0, 2, 2, 1, 2, 2, 8, 1, 1, 9, 1, 1, -1, 1, 1} };
  static byte[] spriteDataB;
  static byte[] spriteDataC;
  /**
   * Per move, 18 item [min, max] pairs, so a move's block starts at aiState[5] * 36.
   */
  static byte[] attackWeights;
  /**
   * Moves that have a dodge entry; the matching index i selects the pair at 2i in dodgeChance and
   * dodgeGate.
   */
  static byte[] moveKeys = { 1, 2 };
  static byte[] dodgeChance;
  static byte[] dodgeGate;
  /**
   * Filled by mode 2 of searchPathCost with the tile value at every second step, then overwritten
   * in place by updateAi with per-step weights.
   */
  static int[] scoreBuffer = new int[6];
  /**
   * Branch chosen by the last top-level mode 1 search; mode 2 follows it instead of trying every
   * branch.
   */
  static int bestMoveIndex;
  static boolean useSecond;
  /**
   * Result of the dodge roll at the end of updateAi; reset to false on every call before the roll.
   */
  static boolean shouldDodge;
  /**
   * -1 when no item was given to the opponent; 0 after an item was written into opp.items[0].
   */
  static int pickedSlot;
  /**
   * Chosen slot index; stays 5 when the roll passes every cumulative weight.
   */
  static int fallbackSlot;

  /**
   * Reset / activate the computer-AI's per-round state, or drop it
   * when {@code flag} is set.
   * <p>
   * Field map of {@link #aiState}:
   *  - 0 = path length difference
   *  - 1 = opponent path length
   *  - 2/3 = energy snapshots
   *  - 4 = which unit is ahead (1 or 2)
   *  - 5 = chosen move
   *  - 6 = state
   *  - 7 = turn
   *  - 9 = turns without a state change
   *  - 11 = own path length
   *  - 13/14 = last picked tile and how often it was picked in a row
   */
  static final void resetAiState(boolean flag) {
    // Dropping the array frees the AI state; callers must not call updateAi until it is rebuilt.
    if (flag) {
      aiState = null;
      return;
    }
    aiState = new int[15];
    difficulty = 0;
    // Tier from World.stage + 1: 17 and above gives 2, 9 to 16 gives 1, otherwise 0; for
    // example trialMode 8 gives 9 and so tier 1.
    if (World.stage + 1 >= 17) {
      difficulty = 2;
    } else if (World.stage + 1 >= 9) {
      difficulty = 1;
    }
    // Opening move per tier: tier 2 starts with move 1, tier 1 with move 0 and tier 0 with move 2.
    aiState[5] = difficulty == 2 ? 1 : difficulty == 1 ? 0 : 2;
    aiState[6] = 0;
    aiState[9] = aiState[10] = 0;
    pickedSlot = -1;
    // -255 matches no tile value, so the first tile picked in updateAi starts a fresh repeat count
    // of 1.
    aiState[13] = -255;
    aiState[14] = 0;
  }

  /**
   * Linearly interpolate a threshold over turns 0..23.
   */
  static final int interpolateByTurn(int min, int max) {
    // The result is not clamped: values of World.stage above 23 keep moving past max.
    return interpolateOverRange(min, max, 0, 23);
  }

  /**
   * Generic linear interpolation: returns {@code min + (max-min)*(turn-start)/span}
   * for the current turn counter.
   */
  static final int interpolateOverRange(int min, int max, int start, int span) {
    // Integer division truncates; for min 3, max 8, start 0, span 23 and trialMode 12 the result
    // is 3 + 5*12/23 = 3 + 2 = 5.
    return min + ((max - min) * (World.stage - start)) / span;
  }

  /**
   * Test whether {@code aiState[i]} meets or exceeds an interpolated
   * threshold {@code interpolateByTurn(a, b)} for the current turn.
   */
  static final boolean isAboveThreshold(int i, int a, int b) {
    // Callers that pass the same value for a and b get that value back unchanged, because max -
    // min is zero, which turns this into a fixed threshold test.
    if (aiState[i] >= interpolateByTurn(a, b)) {
      return true;
    }
    return false;
  }

  /**
   * Per-turn AI dispatcher. Decides:
   *  * The state in {@code aiState[6]} and the move in {@code aiState[5]},
   *    limited to the moves listed in {@code moveTable}.
   *  * A weighted slot choice ({@code fallbackSlot}).
   *  * An item for the opponent via {@code spriteDataC}/{@code attackWeights}.
   *  * The dodge flag via {@code dodgeChance}/{@code dodgeGate}.
   *  * The step count {@code baseWidth} from the tiles ahead.
   */
  static final void updateAi(boolean usePlayer, boolean stateChanged,
                             boolean evaluate) {
    final Walker me = units[activeIndex];
    final Walker opp = units[levelIndex2];
    if (evaluate) {
      /* Step 1: refresh aiState[11] (own path), aiState[1] (opp path),
                     aiState[0] (delta), aiState[2..3] (energy). */
      aiState[11] = estimatePathCost(me, me.pathIndex, me.needPath, me.nodeId, me.pos[0] >> 6,
                                     me.pos[1] >> 6, me.stepsLeft, me.facing, 64, 1, null);
      if (aiState[11] != 32768) {
        aiState[11] /= 2;
      }
      aiState[1] = estimatePathCost(opp, opp.pathIndex, opp.needPath, opp.nodeId, opp.pos[0] >> 6,
                                    opp.pos[1] >> 6, opp.stepsLeft, opp.facing, 64, 1, null);
      if (!aiDone) {
        if (aiState[1] != 32768) {
          aiState[1] /= 2;
        }
      } else {
        // While aiDone is set both lengths are equal, which forces the difference in aiState[0] to
        // zero just below.
        aiState[1] = aiState[11];
      }
      // Example: own path 10, opponent path 6 gives spacing 4, aiState[0] = -4, aiState[4] = 2
      // (opponent ahead), and finally aiState[0] = 4 once the sign has been recorded in
      // aiState[4].
      final int spacing = Math.abs(aiState[11] - aiState[1]);
      if (aiState[11] == aiState[1] || aiDone) {
        aiState[0] = 0;
      } else if (aiState[11] > aiState[1]) {
        aiState[0] = -spacing;
      } else {
        aiState[0] = spacing;
      }
      aiState[2] = prevEnergy;
      aiState[3] = checkpointA;
      aiState[4] = aiState[0] < 0 ? 2 : 1;
      aiState[7] = World.stage;
      aiState[8] = 0;
      aiState[0] = Math.abs(aiState[0]);
    }

    int patternIndex = -1;
    int nextState = -1;
    /* Step 2: state-machine transitions when stateChanged. */
    if (stateChanged) {
      switch (aiState[6]) {
        case 0:
          int base, range;
          if (difficulty == 1) {
            base = 9;
            range = 7;
          } else if (difficulty == 2) {
            base = 17;
            range = 6;
          } else {
            base = 0;
            range = 8;
          }
          // Waiting limit that drops from 3 to 1 across the tier's span; for tier 0 with trialMode
          // 4 it is 3 + (-2)*4/8 = 2.
          int v = interpolateOverRange(3, 1, base, range);
          // aiState[9] counts state-changing turns spent without a transition, so this becomes
          // true after v such turns in state 0.
          boolean waitedLong = isAboveThreshold(9, v, v);
          int v1 = interpolateByTurn(10, 3);
          int v2 = interpolateByTurn(1, 5);
          // Stay in this state only while every condition holds.
          if (!waitedLong && isAboveThreshold(1, v2, v2) && isAboveThreshold(11, v2, v2)
              && (aiState[4] != 1 || !isAboveThreshold(0, v1, v1)) && aiState[2] == 0) {
            break;
          }
          nextState = 1;
          break;

        case 1:
          // Moves to state 2 once the opponent is within an interpolated distance of the goal,
          // clearing aiState[12].
          if (aiState[1] <= interpolateByTurn(5, 1)) {
            nextState = 2;
            aiState[12] = 0;
          }
          break;
        case 2:
          nextState = 1;
          aiState[12] = 0;
          break;
        case -1:
          nextState = 1;
          break;
      }
    }
    if (nextState != -1) {
      // State transition.
      aiState[6] = nextState;
      aiState[9] = 0;
      if (nextState == 1) {
        aiState[5] = 0;
      } else if (nextState == 2) {
        if (me.energy < opp.energy || World.stage == 0) {
          aiState[5] = 3;
        } else {
          aiState[5] = 0;
        }
      }
    } else if (!usePlayer && stateChanged) {
      // Only the computer's state-changing turns count towards the waiting limit tested in state
      // 0.
      aiState[9]++;
    }
    // ---- Pick new move ----
    int[] candidates = {-1, -1, -1, -1};
    byte[] thresholds = {0, 0, 0};
    int attempts = 0;
    // Move 0 already used up one attempt, so it gets a single pass; any other move may fall back
    // to 0 and get a second pass.
    if (aiState[5] == 0) {
      attempts = 1;
    }
    int forcedMove = 0;
    thresholds[0] = (byte) interpolateByTurn(3, 8);
    if (!stateChanged) {
      if (aiState[4] == 2 && isAboveThreshold(0, thresholds[0], thresholds[0])) {
        aiState[5] = 2;
      }
      // This check runs after the one above, so a large lead overrides a move 2 set there and
      // forces move 1 with pattern 2.
      if (aiState[4] == 1 && isAboveThreshold(0, 7, 7)) {
        aiState[5] = 1;
        patternIndex = 2;
        forcedMove = 1;
      }
    }
    if (stateChanged) {
      while (attempts < 2) {
        fillInts(candidates, -1);
        int candidateCount = 0;
        // Move 3 has no case here, so it produces no candidates and the loop ends with move 3
        // kept.
        switch (aiState[5]) {
          case 0:
            thresholds[1] = (byte) interpolateByTurn(3, 5);
            thresholds[2] = (byte) interpolateByTurn(10, 10);
            if (aiState[4] == 2 && isAboveThreshold(0, thresholds[1], thresholds[1]) &&
                isAboveThreshold(1, thresholds[2], thresholds[2])) {
              candidateCount++;
              candidates[0] = 2;
            }
            thresholds[1] = (byte) interpolateByTurn(6, 1);
            thresholds[2] = (byte) interpolateByTurn(6, 6);
            if (aiState[4] == 1 && isAboveThreshold(0, thresholds[1], thresholds[1]) &&
                isAboveThreshold(1, thresholds[2], thresholds[2])) {
              // Writing at candidateCount puts this candidate after move 2 when both conditions
              // hold, so move 2 is tried first.
              candidates[candidateCount++] = 1;
            }
            break;
          case 1:
            if (stateChanged) {
              thresholds[1] = (byte) interpolateByTurn(2, 5);
            } else {
              thresholds[1] = 0;
            }
            if (aiState[4] == 2 && isAboveThreshold(0, thresholds[1], thresholds[1])) {
              candidateCount++;
              candidates[0] = 0;
            }
            thresholds[1] = (byte) interpolateByTurn(5, 1);
            if (!isAboveThreshold(0, thresholds[1], thresholds[1])) {
              if (aiState[4] == 1) {
                candidates[candidateCount++] = 0;
              }
            }
            break;
          case 2:
            thresholds[1] = (byte) interpolateByTurn(6, 1);
            if (aiState[4] == 1 && isAboveThreshold(0, thresholds[1], thresholds[1])) {
              candidateCount++;
              candidates[0] = 0;
            }
            thresholds[1] = (byte) interpolateByTurn(1, 5);
            if (!isAboveThreshold(0, thresholds[1], thresholds[1])) {
              if (aiState[4] == 2) {
                candidates[candidateCount++] = 0;
              }
            }
            break;
        }
        // Take the first candidate that the current state allows.
        if (candidateCount > 0) {
          for (int i = 0; i < candidateCount; i++) {
            final int val2 = candidates[i];
            for (int j = 0; j < moveTable[aiState[6]].length; j++) {
              if (val2 == moveTable[aiState[6]][j]) {
                aiState[5] = val2;
                // Setting i to candidateCount ends the outer loop as well as the inner break.
                i = candidateCount;
                break;
              }
            }
          }
        }
        // Falling back to move 0 retries the candidate pass once as move 0; a non-zero result sets
        // attempts to 5 to leave the loop.
        if (aiState[5] == 0) {
          attempts++;
          continue;
        }
        attempts = 5;
      }
    } else if (forcedMove == 0) {
      patternIndex = 0;
      if (aiState[5] == 2) {
        patternIndex = 1;
      }
    }
    useSecond = false;
    if (!usePlayer && stateChanged) {
      // Only the computer's state-changing turns roll this flag; it makes step tiles of 0 count as
      // 3 for the repeat check further down.
      useSecond = GloftDEHO.random(0, 100 + 1) <= interpolateByTurn(spriteDataB[aiState[5] * 2 + 0],
                                                                     spriteDataB[aiState[5] * 2 + 1]);
    }
    // ---- Weighted slot selection ----
    if (usePlayer) {
      byte[] slotWeights = new byte[baseWeights.length];
      for (int i = 0; i < slotWeights.length; i++) {
        slotWeights[i] = baseWeights[i];
      }
      // Move 2 removes slots 1, 2 and 4, leaving slot 3 at weight 1 and the remaining slots at
      // their base pairs.
      if (aiState[5] == 2) {
        slotWeights[3] = 0;
        slotWeights[2] = 0;
        slotWeights[5] = slotWeights[4] = 0;
        slotWeights[7] = slotWeights[6] = 1;
        slotWeights[9] = slotWeights[8] = 0;
      }
      if (aiState[5] == 1) {
        slotWeights[3] = 3;
        slotWeights[2] = 3;
        slotWeights[5] = slotWeights[4] = 3;
        slotWeights[7] = slotWeights[6] = 2;
        slotWeights[8] = 1;
        slotWeights[9] = 2;
      }
      // A locked unit can never land on slots 2 or 4.
      if (units[currentIndex].lockState != 0) {
        slotWeights[4] = slotWeights[5] = slotWeights[8] = slotWeights[9] = 0;
      }
      int total = 0;
      for (int i = 0; i < delays.length; i++) {
        if (delays[i] > units[currentPlayer].score) {
          slotWeights[2 * i + 1] = slotWeights[2 * i] = 0;
        }
        // Each slot's weight is its [min, max] pair interpolated for the current World.stage;
        // for example interpolated weights 2, 0, 3, 0, 0, 1 give a total of 6, and a roll of 3
        // passes sums 2, 2, 5 and lands on slot 2.
        total += interpolateByTurn(slotWeights[2 * i], slotWeights[2 * i + 1]);
      }
      int roll = GloftDEHO.random(0, total + 1);
      int sum = 0;
      fallbackSlot = 5;
      for (int i = 0; i < slotWeights.length / 2; i++) {
        sum += interpolateByTurn(slotWeights[2 * i], slotWeights[2 * i + 1]);
        if (roll < sum) {
          fallbackSlot = i;
          break;
        }
      }
    }
    // ---- Item choice for the opponent ----
    pickedSlot = -1;
    if (usePlayer) {
      int oppItems = 0;
      int myItems = 0;
      boolean doShuffle = false;
      for (int i = 0; i < opp.slots.length; i++) {
        if (opp.slots[i] != 0) {
          oppItems++;
        }
      }
      for (int i = 0; i < me.slots.length; i++) {
        if (me.slots[i] != 0) {
          myItems++;
        }
      }
      // The chance of giving the opponent an item comes from the move's spriteDataC pair, compared
      // with a roll from GloftDEHO.random(0, 101).
      if (interpolateByTurn(spriteDataC[aiState[5] * 2],
                            spriteDataC[aiState[5] * 2 + 1]) > GloftDEHO.random(0, 100 + 1)) {
        doShuffle = true;
      }
      // Nothing is given when the opponent holds no item at all, even if the roll succeeded.
      if (oppItems > 0 && doShuffle) {
        byte[] itemWeights = new byte[18];
        for (int i = 0; i < itemWeights.length; i++) {
          itemWeights[i] = (byte) interpolateByTurn(attackWeights[
              aiState[5] * itemWeights.length * 2 + 2 * i],
                                                    attackWeights[
                                                        aiState[5] * itemWeights.length * 2 +
                                                        2 * i + 1]);
        }
        // Each zeroed weight removes one item from the draw because of points, energy, tier,
        // distances, held items or the lock state of the current units.
        if (me.score < 10) {
          itemWeights[10] = itemWeights[17] = 0;
        }
        if (me.score < 20) {
          itemWeights[9] = 0;
        }
        if (me.energy <= 0 || difficulty == 0) {
          itemWeights[11] = 0;
        }
        if (aiState[1] <= 3) {
          itemWeights[5] = 0;
        }
        if (aiState[4] == 2 || aiState[0] == 0) {
          itemWeights[4] = 0;
        }
        if (myItems <= 0) {
          itemWeights[12] = 0;
        }
        if (aiState[4] == 2 && aiState[11] > 6) {
          itemWeights[15] = 0;
        }
        if (!units[currentPlayer].actionEnabled) {
          itemWeights[1] = itemWeights[2] = 0;
        }
        if (hasPrevLevel) {
          itemWeights[2] = 0;
          itemWeights[14] = 0;
          if (activePlayer != currentPlayer) {
            itemWeights[4] = itemWeights[5] = itemWeights[0] = itemWeights[1] = 0;
          } else {
            itemWeights[8] = 0;
          }
        }
        if (units[currentIndex].lockState != 0) {
          itemWeights[4] = itemWeights[6] = itemWeights[7] = itemWeights[8] = itemWeights[10] = 0;
        }
        int totalWeight = 0;
        for (int i = 0; i < itemWeights.length; i++) {
          totalWeight += itemWeights[i];
        }
        if (totalWeight > 0) {
          // Cumulative pick: with weights 0, 2, 3 the roll lands on item index 1 for 1 or 2 and on
          // index 2 for 3 to 5.
          int roll = GloftDEHO.random(0, totalWeight) + 1;
          int sum = 0;
          int i;
          for (i = 0; i < itemWeights.length; i++) {
            sum += itemWeights[i];
            if (roll <= sum) {
              break;
            }
          }
          // Items are stored one-based so that 0 keeps meaning an empty entry, the value counted
          // as empty above.
          opp.slots[0] = (byte) (i + 1);
          pickedSlot = 0;
        } else {
          pickedSlot = -1;
        }
      }
    }
    // the chained action (updateMarkerArrival) uses the slot picked as chainIndex
    chainIndex = pickedSlot;
    // ---- Dodge macro table ----
    shouldDodge = false;
    int dodgeIndex = 0;
    boolean dodge = false;
    // Setting i to moveKeys.length stops at the first matching entry.
    for (int i = 0; i < moveKeys.length; i++) {
      if (moveKeys[i] == aiState[5]) {
        dodgeIndex = i * 2;
        dodge = true;
        i = moveKeys.length;
      }
    }
    /* Dodge only when the interpolated chance beats a roll of 0..10
         and the path difference reaches the gate for the current move. */
    if (dodge && interpolateByTurn(dodgeChance[dodgeIndex], dodgeChance[dodgeIndex + 1]) <=
        GloftDEHO.random(0, 10 + 1)) {
      dodge = false;
    }
    // The gate pair is compared with the path difference, so a dodge also needs the units far
    // enough apart for the current move.
    if (dodge &&
        !isAboveThreshold(0, dodgeGate[dodgeIndex],
                          dodgeGate[dodgeIndex + 1])) {
      dodge = false;
    }
    if (dodge) {
      shouldDodge = true;
    }
    boolean doComputerTarget = !usePlayer;
    // ---- Step count from the tiles ahead (computer) ----
    if (doComputerTarget) {
      // Look-ahead in steps: 6 normally, 4 for move 2 and 3 for move 3 on a state-changing turn;
      // the search budget is twice this because tiles are recorded every second step.
      int nSteps = 6;
      if (stateChanged) {
        if (aiState[5] == 2) {
          nSteps = 4;
        }
        if (aiState[5] == 3) {
          nSteps = 3;
        }
      }
      // Fills scoreBuffer with the tiles along the path.
      if (stateChanged) {
        // A state-changing turn scores the tiles ahead of the opponent, otherwise the tiles ahead
        // of this unit; the return value is ignored because mode 2 only fills scoreBuffer.
        estimatePathCost(opp, opp.pathIndex, opp.needPath, opp.nodeId, opp.pos[0] >> 6,
                         opp.pos[1] >> 6, opp.stepsLeft, opp.facing, nSteps * 2, 2, null);
      } else {
        estimatePathCost(me, me.pathIndex, me.needPath, me.nodeId, me.pos[0] >> 6,
                         me.pos[1] >> 6, me.stepsLeft, me.facing, nSteps * 2, 2, null);
      }
      // tiles keeps the raw tile values, since scoreBuffer is turned into weights in place below.
      final int[] tiles = new int[scoreBuffer.length];
      final int pattern = stateChanged ? aiState[5] : patternIndex;
      int total = 0;
      if (pattern != 0) {
        for (int i = 0; i < nSteps; i++) {
          // patternTable[pattern]: [tile, min, max] x N weight overrides
          final int[] overrides = patternTable[pattern];
          tiles[i] = scoreBuffer[i];
          int tile = scoreBuffer[i];
          if (useSecond && tile == 0) {
            tile = 3;
          }
          // Drop a tile that was picked too often in a row.
          if (aiState[13] == tile) {
            // A tile picked aiState[14] times in a row reaches its limit from weights and gets
            // weight 0 for this turn; tiles[i] has already saved its value.
            int limit = interpolateByTurn(weights[scoreBuffer[i] + 1][0],
                                          weights[scoreBuffer[i] + 1][1]);
            if (aiState[14] >= limit) {
              scoreBuffer[i] = 0;
              continue;
            }
          }
          for (int j = 0; j < overrides.length / 3; j++) {
            if (overrides[j * 3 + 0] == scoreBuffer[i]) {
              // A tile with no matching triple keeps its raw tile value as its weight.
              scoreBuffer[i] = interpolateByTurn(overrides[j * 3 + 1], overrides[j * 3 + 2]);
              break;
            }
          }
          // Patterns 2 and 3 favour near steps and the rest favour far ones; with 4 steps pattern
          // 2 multiplies by 4, 3, 2, 1, while 6 steps in pattern 1 multiply by 1 to 6.
          if (pattern != 2 && pattern != 3) {
            scoreBuffer[i] *= i + 1;
          } else {
            scoreBuffer[i] *= nSteps - 1 - i + 1;
          }
          total += scoreBuffer[i];
        }
        // With minStep -1 the test i >= minStep - 1 always holds; minStep 3 or 2 makes the pick
        // skip the first 2 or 1 steps.
        int minStep = -1;
        if (pattern != 2 && !stateChanged) {
          if (difficulty == 0 && aiDone) {
            minStep = 3;
          } else if (difficulty == 1 && aiDone) {
            minStep = 2;
          }
        }
        int roll = GloftDEHO.random(0, total) + 1;
        int sum = 0;
        // When the roll passes no allowed step, chosen stays 0 and the unit moves one step.
        int chosen = 0;
        for (int i = 0; i < nSteps; i++) {
          sum += scoreBuffer[i];
          if (i >= minStep - 1 && roll <= sum) {
            chosen = i;
            break;
          }
        }
        baseWidth = chosen + 1;
        if (stateChanged && !usePlayer) {
          if (useSecond && tiles[chosen] == -1) {
            tiles[chosen] = 2;
          }
          // Tracks the tile value picked in a row so that the limit check above can exclude it on
          // later turns.
          if (aiState[13] == tiles[chosen]) {
            aiState[14]++;
          } else {
            aiState[13] = tiles[chosen];
            aiState[14] = 1;
          }
        }
      } else {
        // Pattern 0 ignores the tiles and picks a step count with GloftDEHO.random(1, 7), clearing
        // the repeat tracking.
        baseWidth = GloftDEHO.random(1, 6 + 1);
        aiState[13] = -255;
        aiState[14] = 0;
      }
    }
    // aiDone affects only the call that follows its being set.
    aiDone = false;
  }

  /**
   * Walks a unit along its route without changing it. Wraps
   * {@link #searchPathCost} and restores the unit's route state,
   * {@code animFrame} and {@code atJunction} afterwards.
   * @param  u       unit to simulate
   * @param  x, y, z segment, junction flag and next segment to start from
   * @param  x1, y1  start tile
   * @param  i, j    steps left on the segment and direction
   * @param  k       step budget
   * @param  l       0 = reach {@code entity}, 1 = reach a tile of type 5,
   *                 2 = record the tiles passed into {@code scoreBuffer}
   * @return         number of steps, or 32768 when unreachable (always for mode 2)
   */
  static final int estimatePathCost(Walker u, int x, boolean y, int z, int x1,
                                    int y1, int i, int j, int k, int l,
                                    Walker entity) {
    // Route fields, animFrame and atJunction are saved here so that the simulated steps leave the
    // unit and those globals exactly as they were.
    boolean savedNeedPath = u.needPath;
    int savedPathIndex = u.pathIndex;
    int savedBranch = animFrame;
    int savedNodeId = u.nodeId;
    int savedFacing = u.facing;
    int savedStepsLeft = u.stepsLeft;
    boolean savedAtJunction = atJunction;
    // -1 tells searchPathCost that no branch has been chosen yet, so the first junction it reaches
    // is explored.
    animFrame = -1;
    int steps = searchPathCost(u, x, y, z, x1, y1, i, j, k, l, entity, 0, 0);
    u.needPath = savedNeedPath;
    u.pathIndex = savedPathIndex;
    animFrame = savedBranch;
    u.nodeId = savedNodeId;
    u.facing = savedFacing;
    u.stepsLeft = savedStepsLeft;
    atJunction = savedAtJunction;
    return steps;
  }

  /**
   * Recursive path search. At a junction every branch is tried and
   * the shortest one is taken (mode 2 follows {@code bestMoveIndex}
   * instead).
   *
   * Called by {@link #estimatePathCost}; do not call directly.
   */
  static final int searchPathCost(Walker u, int x, boolean y, int z, int x1,
                                  int y1, int i, int j, int k, int l,
                                  Walker entity, int i1, int j1) {
    boolean flag = false;
    int dx = 0;
    int dy = 0;
    // The target test runs before stepping, so a unit already on its target returns the starting
    // count.
    int x_ = x1;
    int y_ = y1;
    int steps = i1;
    while (!flag) {
      int tx = x_ + dx;
      int ty = y_ + dy;
      if (l == 0) {
        // position is shifted right by 6 to convert it to a tile coordinate, the same scale the
        // walk uses.
        if (tx == entity.pos[0] >> 6 && ty == entity.pos[1] >> 6) {
          flag = true;
        }
      } else if (l == 1 && World.tileAt(tx, ty) == 5) {
        flag = true;
      }
      // With no steps left on the segment the walk continues on the next segment, now marked as at
      // a junction.
      if (i == 0) {
        y = true;
        x = z;
      }
      int numChoices = World.pathSegments[x].length;
      int best = 0;
      int[] results = {0, 0, 0};
      // Branching happens only at the end of a segment with more than one route and no branch
      // already committed; a committed branch is followed through the stepping code.
      if (numChoices > 1 &&
          animFrame == -1 && i == 0) {
        if (l == 2) {
          animFrame = bestMoveIndex;
          // Two steps are taken off the count, as the other modes do when they add a branch
          // result, and two steps of budget are given back.
          steps -= 2;
          k += 2;
          return searchPathCost(u, x, y, z, tx, ty, i, j, k, l, entity,
                                steps, j1 + 1);
        } else {
          for (int i2 = 0; i2 < numChoices; i2++) {
            animFrame = i2;
            results[i2] = searchPathCost(u, x, y, z, tx, ty, i, j, k, l,
                                         entity, 0, j1 + 1);
            // With <=, equal lengths go to the later branch.
            if (results[i2] <= results[best]) {
              best = i2;
            }
          }
        }
        if (results[best] == 32768) {
          return 32768;
        } else {
          // Only a mode 1 search started directly by estimatePathCost records its best branch for
          // later mode 2 searches.
          if (l == 1 && j1 == 0) {
            bestMoveIndex = best;
          }
          return steps + results[best] - 2;
        }
      } else {
        if (numChoices <= 1 && animFrame != -1) {
          animFrame = -1;
        }
        // The local route state is written into the unit so that u.step advances it, then read
        // back; animFrame is reset so the next junction is explored again.
        u.needPath = y;
        u.pathIndex = x;
        u.nodeId = z;
        u.facing = j;
        u.stepsLeft = i;
        u.selectRoute(false);
        animFrame = -1;
        y = u.needPath;
        x = u.pathIndex;
        z = u.nodeId;
        j = u.facing;
        i = u.stepsLeft;
        // Eight directions, counter-clockwise from +x.
        switch (j) {
          default:
            break;
          case 0:
            dx++;
            break;
          case 1:
            dx++;
            dy--;
            break;
          case 2:
            dy--;
            break;
          case 3:
            dx--;
            dy--;
            break;
          case 4:
            dx--;
            break;
          case 5:
            dx--;
            dy++;
            break;
          case 6:
            dy++;
            break;
          case 7:
            dx++;
            dy++;
            break;
        }
        i--;
        steps++;
        // Every second step records the tile reached, so steps 2, 4 and 6 fill scoreBuffer[0], [1]
        // and [2]; a negative starting count delays the first entry.
        if (l == 2 && steps > 0 && steps % 2 == 0) {
          int matid = World.tileAt(x1 + dx, y1 + dy);
          scoreBuffer[steps / 2 - 1] = matid;
        }
        // Running out of budget returns 32768, and this is the only way a mode 2 walk ends.
        if (k <= 0) {
          return 32768;
        }
        k--;
      }
    }
    if (l != 0 && l != 1) {
      return 32768;
    } else {
      return steps;
    }
  }

  /**
   * Loads the saved state, clears both active units' per-round fields and
   * records the active unit's energy and the current clock.
   */
  static final void saveAndResetUnits() {
    // Both indices are read before saveState runs and are used after it for the reset.
    int active = activeIndex;
    int computer = levelIndex2;
    saveState(false);
    units[active].actionTimer = 0;
    units[active].actionTarget = -1;
    units[active].actionStarted = units[active].actionEnabled = units[active].actionShown = units[active].actionPending = units[active].
        actionDone = false;
    units[computer].actionTimer = 0;
    units[computer].actionTarget = -1;
    units[computer].actionStarted = units[computer].actionEnabled = units[computer].actionShown = units[computer].actionPending = units[computer].
        actionDone = false;
    // saveClock keeps the clock at this save; rewindClock measures the time elapsed since then.
    prevEnergy = units[active].energy;
    saveClock = (int) clockMillis;
  }

  static final boolean checkFinished() {
    // Returns true only between rewindClock, which sets autoPlay, and the next resetRound, which
    // clears it.
    saveState(false);
    if (autoPlay) {
      return true;
    }
    return false;
  }

  /**
   * Reset stage
   */
  static final void resetRound() {
    autoPlay = false;
    saveState(true);
  }

  static final void rewindClock() {
    autoPlay = true;
    int endFrame = gameEndTick;
    // Saves gameEndTick reduced by the time elapsed since saveAndResetUnits, then restores the
    // in-memory value; for example 20000 with a clock that moved from 5000 to 8000 is saved as
    // 17000 and stays 20000.
    gameEndTick -= (int) clockMillis - saveClock;
    saveState(true);
    gameEndTick = endFrame;
  }

  final void updateScreenState()
      throws Exception {
    boolean noLoad = false;
    // A busy frame in any state other than 4, 0, 7, 6 or 49 is marked as loading and re-enters its
    // saved state before the handler runs.
    if (busy) {
      switch (gameState) {
        case 4:
          break;
        case 0:
          break;
        case 7:
          break;
        case 6:
          break;
        default:
          if (gameState == 49) {
            break;
          }
          loading = true;
          noLoad = true;
          break;
      }
    }
    if (busy && noLoad) {
      enterSavedState(gameState, lastState);
    }
    boolean l = loading;
    switch (gameState) {
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 33:
      case 34:
      case 35:
      case 51:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 46:
        // the unit animation that setActorAnim starts (animPlaying, run here as on the board while
        // the level is loaded) is what the steps wait on as animating; stage 46 step 18's
        // battleStarted is what stage 33 reads as inBattle
        if (units != null && sprites != null) {
          tickAnim(animActor);
        }
        animating = animPlaying;
        inBattle = battleStarted;
        runStateMachine();
        if (lastState != 146 && lastState != 102) {
          drawHud2();
          // A negative keyState[14] makes the frame re-enter the saved state after drawing the
          // HUD.
          if (keyState[14] < 0) {
            enterSavedState(gameState, lastState);
          }
        }
        break;

      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 47:
        updateHoldState();
        break;

      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 21:
      case 22:
      case 23:
      case 29:
      case 30:
      case 31:
      case 32:
      case 43:
      case 44:
      case 45:
      case 48:
      case 49:
      case 50:
      case 58:
      case 59:
      case 60:
        updateSpecialStates();
        if (firstRun) {
          drawHud2();
          if (keyState[14] < 0) {
            enterSavedState(gameState, lastState);
          }
        }
        firstRun = true;
        break;

      case 36:
      case 5:
      case 4:
      case 0:
      case 6:
      case 7:
      case 1:
        updateState();
        break;

      case 8:
        updateFrame();
        if (lastState == 1) {
          if (firstRun) {
            drawHud2();
            if (keyState[14] < 0) {
              enterSavedState(gameState, lastState);
            }
          }
          firstRun = true;
        }
        break;
    }
    // loading is captured before dispatch: if it was already set at that point it is cleared here,
    // but if a handler set it during this call it survives until the next call clears it.
    if (!l && loading) {
      loading = true;
    } else if (l && loading) {
      loading = false;
    }
    busy = false;
  }
/*
 * Loads and rebuilds game resources as a state machine driven by gameState, with all shared data
 * held in static fields that other methods read. State 4 loads shared tables, sounds, images and
 * the saved card deck. State 5 unloads the previous screen, then either calls initLevel or
 * prepares state 6. State 6 frees level memory and falls straight into state 7. State 7 builds a
 * level one loadStep per call and redraws the loading screen each time, so the caller must keep
 * calling updateState until step 9 switches the stage.
 */

   static int mode;
    /**
     * Set when the hidden key sequence in gameState 48 has reached step 6 and the key at index 6
     * is pressed again.
     */
    
   static boolean cheatEnabled;
   static boolean resetFlag;
   static int lastResult;
   static boolean hudShown;
   static boolean drawEnabled;
   static int cursor;
   static boolean flashRed = false;
   static byte[] levelData;
   static boolean flipped;
   static boolean isShaking;
	static boolean inDialog = false;
   static boolean fadeActive;
	static int missCount = 0;
	static int afterState;
	static int afterAction;
	static int countdown;
   static boolean isBlinking;
	static boolean autoFlag;
	static int activeCount;
	static boolean bombFlag;
	static boolean isLocked2;
	static boolean endFlag;
	static boolean endFlag2;
	static boolean isRespawning;
	static int killCount;
	static boolean isScrolling;
   static byte[] pathData;
	static boolean hudVisible2;
   static boolean drawHud;
	static boolean flashOn;
	static boolean fromBack;
   static boolean bannerVisible;
	static int saveVersion;
	static boolean bonusFlag;
   static boolean bonusPending;
 	static boolean canRetreat;
	static boolean hintB;
	static boolean hasTurnStarted;
	static boolean hitA;
   static int bonusCode;
	static int[] bonusTable;
   static int moveBonus;
	static byte[] menuData;
	static byte[] spriteDataA;
 
	static boolean isLoaded;  

// ---------------------------------------------------------------------------
final void updateState() throws Exception
{
	switch(gameState)
	{
		// Does no loading itself and only hands over to stage 4 through setGameState.
		case 0:
			isLoaded=false;
			setGameState(4);
			break;
		case 1:
			enterState4();
			break;
		// Reads entries 9 to 17 of pack "/35" into the shared tables; the pack must stay open
		// between openResource and closePack.
		case 4:
			World.stage = 0;
			GloftDEHO.openResource("/35");
			attackWeights = readByteArray(9);
			spriteDataC = readByteArray(10);
			dodgeChance = readByteArray(11);
			dodgeGate = readByteArray(12);
			spriteDataA = readByteArray(13);
			spriteDataB = readByteArray(14);
			dataBytesA = readByteArray(15);
			dataBytesB = readByteArray(16);
			stageGroups = readByteArray2D(17);
			// the quiz's answers (1 to 3) of its 92 questions, after the 66 + stage tables
			quizAnswers = readByteArray(90);
			GloftDEHO.closePack();
			// Clears the whole 320 by 225 area to colour 0 before drawing starts.
			graphics.setClip(0,0,320,225);
			fillRect(0,0,320,225,0);
			GloftDEHO.initMidi(9,250);
			GloftDEHO.openResource("/33");
			GloftDEHO.loadSound(0);
			GloftDEHO.closePack();
			System.gc();
			GloftDEHO.loadTables("/0", 0, 1, 2);
			// Each null-then-new pair drops the old array before the new one is allocated, so both
			// need not be live at once.
			if (images != null)
			{
				images = null;
			}
			images = new Image[5];
			if (images2 != null)
			{
				images2 = null;
			}
			images2 = new Image[1];
			loadImage("/6", 0, true);
			if (uiSprites != null)
			{
				uiSprites = null;
			}
			uiSprites = new Animation[ 75 ];
			// fonts
			if (fonts != null)
			{
				fonts = null;
			}
			fontSmall = buttonSprites = fonts = new Sprite[1];
			setGameState(48);
			lastState = 101;
			mirrored = false;
			loadStep = 0;
			loadTable();
			isCameraFixed = true;
			graphics.setClip(0,0,320,225);
			fillRect(0,0,320,225,0);
			if (flags != null)
			{
				flags = null;
			}
			flags = new int[4];
			// the two options of the settings screens: [1] is the second toggle (type 1 dialogs)
			cardPos = new int[2];
			if (cardDeck != null)
			{
				cardDeck = null;
			}
			cardDeck = new byte[24];
			if (cardCounts != null)
			{
				cardCounts = null;
			}
			cardCounts = new byte[5];
			// When saveState(false) returns true, the 24 deck bytes are copied from
			// menuData[14..37] and saveVersion from menuData[9]. Otherwise a fresh deck is built
			// with only entry 0 set, saveVersion 1, and it is written back with saveState(true).
			if(saveState(false))
			{
				for(int i=0; i<24; i++)
				{
					cardDeck[i] =menuData[14 + i];
				}
				saveVersion = menuData[9];
			}
			else
			{
				cardCounts[0] = 1;
				cardDeck[0] = 1;
				saveVersion = 1;
				saveState(true);
			}
			countdown = 0;
			hoverIndex = -1;
			mapIndex = -1;
			cheatEnabled = false;
			break;
		case 5:
			// Shows a loading screen only while busy, passing true as the second argument only
			// when saveMode is 2.
			if (busy)
			{
				graphics.setClip(0,0,320,225);
				loadingDone = false;
				drawLoadingScreen(false, (saveMode == 2));
				soundOn = true;
			}
			Debug.log("(2) AFTER INTER-LEVEL MINIGAME FULLY UNLOADED");
			unloadStep = 0;
			// Loops until unloadStepResources has set unloadStep to -1; each call advances the
			// unload by one phase.
			while(unloadStep != -1)
			{
				unloadStepResources(false);
			}
			Debug.log("AFTER MASSIVE UNLOADING AFTER TOM GAME");
			// Any saveMode other than 2 starts the level directly through initLevel; only value
			// 2 loads images from "/27" and goes through stages 6 and 7.
			if(saveMode != 2)
			{
				initLevel();
				break;
			}
			GloftDEHO.loadPack("/27", 0, false);
			GloftDEHO.loadPackRange("/27", 3, 1, true);
			loadStep = 0;
			loadingDone = false;
			GloftDEHO.closePack();
			System.gc();
			setGameState(6);
			break;
		case 6:
			// Drops entries 2 and 3 of the first font's ready array before the level images and
			// sounds are released, to reduce memory before loading.
			if (fonts[0] != null)
			{
				if(fonts[0].images!= null)
				{
					fonts[0].images[2] = null;
					fonts[0].images[3] = null;
					System.gc();
				}
			}
			saveState(true);
			images[2] = null;
			images[1] = null;
			World.sprites = null;
			World.instances = null;
			GloftDEHO.releaseMedia();
			Debug.log("***** AFTER unload any existing sound");
			GloftDEHO.initMidi(9,250);
			System.gc();
			// There is no break here, so load step 0 of state 7 runs in the same call right after
			// this cleanup.
			setGameState(7);
			// falls through to start loading the level
		case 7:
			// load progress
			loadingProgress = 100 * loadStep / 9 / 10;
			// Only the first step loads the background images from "/27" and "/7", before the
			// loading screen is drawn below.
			if (loadStep == 0)
			{
				GloftDEHO.loadPack("/27", 0, true);
				System.gc();
				loadImage("/7", 0, true);
				System.gc();
			}
			drawLoadingScreen(true,true);
			// Any exception thrown by a step is swallowed, and loadStep still advances, so a
			// failed step is never retried.
			try
			{
				switch (loadStep)
				{
					case 0:
						if (sprites3 != null)
						{
							sprites3 = null;
						}
						sprites3 = new Sprite[14];
						if (uiSprites != null)
						{
							uiSprites = null;
						}
						uiSprites = new Animation[75];
						break;
					case 1:
						hudVisible2 = false;
						saveMode = 0;
						dead = false;
						activeCount = 0;
						soundOn = false;
						dialogDone = false;
						flipped = true;
						isBossFight = false;
						attacking = false;
						phaseIndex = 0;
						flashColor = 1089535;
						slotCount = 16;
						bonusValue = 1;
						cursorX = 4;
						comboCount = -1;
						World.stageBytesUnused = 0;
						// currentPlayer is taken from activeIndex only after loadLevel has run, so
						// it reflects the loaded level.
						loadLevel(World.stage);
						currentPlayer = activeIndex;
						currentIndex = currentPlayer;
						// pick the next slot that is free and differs from the current one
						while( notContains(dataE, currentIndex - 1) || currentIndex == currentPlayer )
						{
							// Cycles through the numbers 1 to slotCount: with 16 slots, 16 % 16 +
							// 1 = 1. For example, currentPlayer 3 starts the loop at 3, which
							// equals currentPlayer, so it moves to 4 and stops there if dataE
							// contains 3, that is 4 - 1.
							currentIndex = currentIndex % slotCount + 1;
						}
						levelIndex2 = currentIndex;
						hasNetwork = false;
						hudShown = false;
						fireHeld = false;
						isMenuOpen = false;
						drawEnabled = true;
						isLoading = false;
						actionDone = false;
                  blockerFound = false;
						animPlaying = false;
						isCheat = false;
						bonusFlag = false;
						bannerVisible = false;
						battleWon = false;
						hasPrevLevel = false;
						isShaking = false;
						canRetreat = false;
						hintB = false;
						hasTurnStarted = false;
						blocked = false;
						timeLeft = 120; 
						combo = 0;
						hitCount = 0;
						missCount = 0;
						afterState = -1;
						afterAction = -1;
		   			difficulty2 = 0;
						World.bonusAvailable = false;
						// Marks the bonus as available when any entry of World.stageIds equals
						// stage + 1.
						for(int i = 0; i < World.stageIds.length; i++ )
						{
							if(World.stageIds[i] == World.stage + 1)
							{
								World.bonusAvailable = true;
								break;
							}
						}
						hitA = false;
						isScrolling = false;
						isArmed = false;
						canMove2 = false;
						isBlinking = false;
						moveBonus = 0;
						bubbleCount = 0;
						hasMoved = false;
						bubblesActive = false;
						isBusy = false;
						aiDone = true;
	   				isCompleted = false;
						introShown = false;
						cursorX3 = -1;
						bonusCode = -1;
						bombFlag = false;
						isShown = false;
						helpOpened = false;
						isActive = true;
						autoFlag = false;
						isLocked2 = false;
						endFlag = false;
						lastRoundMatched = true;
						inDialog = false;
						endFlag2 = false;
						isRespawning = false;
					   saveClock = 0;
						killCount = 0;
						fromBack = true;
						bonusPending = false;
						scoreArray[7] = baseScore;
						scoreArray[6] = coinDisplayIndex;

						break;

					case 2:

						if( levelData != null )
						{
							levelData = null;
						}
						levelData = new byte[ slotCount ];
						if( collisionResult != null )
						{
							collisionResult = null;
						}
						collisionResult = new int[2];
						if( comboTable != null )
						{
							comboTable = null;
						}
						comboTable = new int[10];
						if( bubbles != null )
						{
							bubbles = null;
						}
						bubbles = new int[40];
						if( pathData != null )
						{
							pathData = null;
						}
						pathData = new byte[3];
						if( bonusTable != null )
						{
							bonusTable = null;
						}
						bonusTable = new int[5];
						if( cellSeen != null )
						{
							cellSeen = null;
						}
						cellSeen = new boolean[slotCount];
						if( actorFlags != null )
						{
							actorFlags = null;
						}
						actorFlags = new boolean[slotCount];
						if( keyBuffer != null )
						{
							keyBuffer = null;
						}
						keyBuffer = new byte[8];
						World.bufferWidth = 0;
						fillInts(bubbles, 0);
						if( uiSprites != null )
						{
							uiSprites = null;
						}
						uiSprites = new Animation[ 75 ];
						if( units != null )
						{
							units = null;
						}
						// One more than slotCount + cursorX + bonusValue, so with the values from
						// step 1 this is 1 + 16 + 4 + 1 = 22. Slot units are used from index 1 to
						// slotCount, and index 0 is left for other use.
						units = new Walker[ 1 + slotCount + cursorX + bonusValue ];
						if( sprites2 != null )
						{
							sprites2 = null;
						}
						sprites2 = new Sprite[ 1 + slotCount + cursorX + bonusValue ];
						sprites = new Animation[ 1 + slotCount + cursorX + bonusValue ];
						layoutReels(true);
						layoutGrid(true);
						GloftDEHO.loadPackRange("/27", 1, 1, true);
						// Picks the pack by stage / 6 and the entry by stage % 6: stage 8 loads
						// entry 2 of pack "/29".
						GloftDEHO.loadPackRange( "/" + ( 28 + World.stage / 6 ), World.stage % 6, 2, true );
						if( buttonSprites != null )
						{
							buttonSprites = null;
						}
						buttonSprites = fonts;
						if( crowdSprites != null )
						{
							crowdSprites = null;
						}
						crowdSprites = new Sprite[17];
						if( bubbles2 != null )
						{
							bubbles2 = null;
						}
						bubbles2 = new Sprite[6];
						if( backgroundSprites != null )
						{
							backgroundSprites = null;
						}
						backgroundSprites = new Sprite[3];
						if( buttonSprites2 != null )
						{
							buttonSprites2 = null;
						}
						buttonSprites2 = new Sprite[2];
						break;
					case 3:
					{

						// sprites
						GloftDEHO.openResource("/20");
						// Loads an animation set only for indexes contained in dataA. Sets 12 and
						// 13 use mode 2, are played right away and record lastSceneIndex 0 or 1;
						// all others use mode 1.
						for(int i = 0; i < 16; i++)
						{
							if(!notContains(dataA, i))
							{
								if(i == 12)
								{
									lastSceneIndex = 0;
									loadAnimSet(12, 0, sprites2, "/20", 2, false, false, true);
									playAnim(12, 0, sprites2);
								}
								else if(i == 13)
								{
									lastSceneIndex = 1;
									loadAnimSet(13, 0, sprites2, "/20", 2, false, false, true);
									playAnim(13, 1, sprites2);
								}
								else
								{
									loadAnimSet(0 + i, 0, sprites2, "/20", 1, false, false, true);
								}
							}
						}
					}
					// Set 20 is loaded only when dataC contains 0.
					if(!notContains(dataC, 0))
					{
						loadAnimSet(20, 0, sprites2, "/20", 1, false, false, true);
					}
					GloftDEHO.closePack();
					break;
					case 4:
					{

						GloftDEHO.openResource("/35");
					   World.stageColumn = World.stage;
					   // Entries 0 to 7 of pack "/35" each give one byte per stage, and the byte
					   // for the current stage goes to stageBytes[i].
					   for(int i = 0; i < 8; i++)
					   {
						   byte[] chestData = readByteArray(0 + i);
						   World.spawnCounts[i] = chestData[ World.stageColumn ];
					   }
						byte[][] tempArr2 = readByteArray2D(8);
				   	World.pathMoves = tempArr2[ World.stageColumn ];
						// Per-stage tables are read from entries offset by the stage index from
						// bases 18, 42 and 66.
						byte[][] tempArr3 = readByteArray2D(18 + World.stageColumn);
						World.slotPositions = tempArr3;
						byte tempArr4[][] = readByteArray2D(42 + World.stageColumn);
						World.spawnPoints = tempArr4;
						World.pathSegments = readShortArray2D(66 + World.stageColumn);
						GloftDEHO.closePack();
						World.bufferWidth = 336;
						World.bufferHeight = 201;
						break;
					}
					case 5:
						World.build();
						break;
					case 6:
						currentLevel = World.stage;
						new World(currentLevel, false, false);
						break;
					case 7:
						reloadSetB();
						break;
					// Step 8 has no case and passes through default, so one call does no work
					// before this final step.
					case 9:
					{
						levelFinished = true;
						World.cameraX = 0;
						World.cameraY = 0;
						initialized = false;
						if(actorDone != null)
						{
							actorDone = null;
						}
						actorDone = new boolean[slotCount];
						resetFlag = false;
						// Marks every slot done except activeIndex - 1, and resets cellSeen to
						// true and actorFlags to false for every slot.
						for(int i = slotCount - 1; i >= 0 ; i--)
						{
							if(i == activeIndex - 1)
							{
								actorDone[i] = false;
							}
							else
							{
								actorDone[i] = true;
							}
							cellSeen[i] = true;
							actorFlags[i] = false;
						}
						clearTiles = false;
						drawSprites = false;
						drawHud = false;
						dirty = false;
						// Is false when currentPlayer still equals the activeIndex it was copied
						// from in step 1, since only that slot was left not done.
						flashOn = actorDone[currentPlayer - 1];
						selectedIndex = -1;
						// no board step to return to: the opening dialogue ends in the wipe (stage
						// 33 step 46), not in the victory exchange of a catch (returnState 64)
						returnState = 0;

						// After the increment at the end of the method this becomes 0, ready for
						// the next level load.
						loadStep = -1;
						doneFlag = false;
						lastState = 39;
						mirrored = false;
						setGameState(33);
						clearKeyStates();
						initStack();
						// A stage flag of 0 parses the level and switches straight to stage 8. Any
						// other value closes the pack and sets up the scenario, with dialogDone
						// taken from stepCell.
						if(World.levelUnlocked[ World.stage ] == 0)
						{
							buttonLatched = false;
							parseLevel(World.stage);
							beginPhase(true, currentPlayer);
							restartHints(true);
							mirrored = false;
							lastState = 1;
							setGameState(8);
						}
						else
						{
	  						GloftDEHO.closePack();
	   					Debug.log("***** BEFORE INIT SCENARIO");
				   		parseLevel(World.stage);
				   		loadDialog(0, 7);
				   		dialogDone = stepCell();
						}
	  					Debug.log("***** AFTER INIT SCENARIO");
	   				// Same pack scheme as in step 2 with base 2: stage 8 reads entry 2 of pack
	   				// "/2" + 1, that is "/3".
	   				GloftDEHO.openResource( "/" + ( 2 + World.stage / 6 ) );
	   				pixelData = GloftDEHO.readResource( World.stage % 6 );
	   				GloftDEHO.closePack();
	   				Debug.log("***** BEFORE INIT CG ==> Scene 0");
	   				loadScript(0);
	   				Debug.log("***** AFTER INIT CG");
	   				reloadSetA();
	  					Debug.log("INTERFACE_ALL_2_INTERFACE BUILDED");
						// Starts at 1 and runs to slotCount inclusive, so units must hold at least
						// slotCount + 1 entries.
						for(int i = 1; i <= slotCount; i++)
						{
		  				units[i].visible = true;
		  				units[i].phase = 0;
		  				units[i].timer = 0;
						}
						atJunction = false;
						System.gc();

						resetRound(true);
						initSlots();
						headerHeight = 0;
						clearBubbles();
						resetAiState(false);
						Debug.log("***** BEFORE LOADING SOUNDS Snd_init");
						GloftDEHO.openResource("/33");
						// Loads sounds 1 to 7 from pack "/33"; a sound that throws is skipped
						// while the others still load.
						for(int i = 1; i < 8; i++)
						{
							try
							{
								GloftDEHO.loadSound(0 + i);
								Debug.log("***** AFTER LOADING SOUND " + i);
							}
							catch(Exception ex)
							{

								continue;
							}
						}
						GloftDEHO.closePack();
						Debug.log("***** AFTER CLOSING ANY OPENED PACK ");
						// With confirmFlag set, every stage except 23 restores units and switches
						// to stage 8 in replay mode, with respawning set and the banner active.
						if(confirmFlag && World.stage != 23)
						{
							saveAndResetUnits();
							isRespawning = true;
							buttonLatched = false;
							beginPhase(true, currentPlayer);
							hudShown = false;
							restartHints(true);
							bannerActive = true;
							isReplay = true;
							fadeActive = false;
							mirrored = false;
							lastState = 1;
							setGameState(8);
						}
						break;
					}
					default:

						break;
				}
			}
			catch(Exception ex)
			{

			}
			// loadStep is -1 only after step 9 has run, so this logs once when the load has ended.
			if(loadStep == -1)
			{
				Debug.log("LEVEL LOAD ENDED s_game_state=" + gameState);
			}
			loadStep++;
			break;
		default:
			break;
	}

	}
/*
 * Runs one step of the game states that sit outside the main play loop: a pipe-rotation board
 * (states 9 to 14), a scripted sequence with its own mini game (21 to 23), a balance mini game (58
 * to 60), the HUD slide transitions (29 to 32), a level action menu (45), the front-end screens
 * with loading, splash, link and confirm pages (48), the pause menu (49) and a 24-entry level list
 * (50). Every path reads and writes the shared static fields, draws into the static Graphics and
 * returns, so all progress is carried in those fields between calls. gameState and lastState pick
 * the branch, initialized and stateReady mark the first pass through a state, and setGameState
 * hands control on. Each mini game goes through the same order: intro screen, one-time load, play,
 * result, then a loading screen that unloads resources step by step before returnToAlbum. Timers
 * are int snapshots of clockMillis, and the pause menu shifts them forward by the paused span on
 * resume.
 */

/**
 * Canvas that also implements Runnable; nearly all of its state is static, so the fields below are
 * shared by every update and drawing routine and keep their values across frames and state
 * changes.
 */

    static boolean optionsOpened;
    /**
     * Where the menu loader in lastState 102 continues when no splash is shown; lastState 166 reads
     * -1 here as "the confirm dialog exits the application" and any other value as "start a new
     * game".
     */
    static int nextSubState;
    /**
     * Set to -10000 together with targetY when the balance game starts; -1 is only the initial
     * value.
     */
    static int targetX = -1;
    static int targetY = -1;
    static int idleCounter = 0;
    static Sprite[] mapSheets;
    static Sprite[] actorSheets;
    static Sprite[] effectSheets;
    static Sprite[] popupSheets;
    static boolean mapVisible;
    static int currentActor;
    static boolean viewLocked;
    static int savedSubState;
    static boolean textScrolling;
    /**
     * First-pass flag of the mini game and unload states: while false the state draws its intro or
     * loading screen, sets the flag and returns, so that screen is shown before the slower loading
     * or unloading runs on the next call.
     */
    static boolean stateReady;
    static int textOffset;
    static short[] textIndices;
    static int hintTimer;
    static int subStateStartTime;
    /**
     * Moment the current state was entered from a transition; the mini game intro states show only
     * a loading message for the first 1000 ms after it.
     */
    static int transitionTime;
    /**
     * Set once the current mini game's resources are loaded, so the intro screen loads only once
     * and accepts the confirm key only afterwards; cleared again when pipe play starts.
     */
    static boolean miniGameLoaded;
    static int scoreTarget;
    static int bonusTarget;
    static boolean showArrows = false;
    static boolean arrowUp;
    static boolean arrowDown;
    static boolean arrowLeft;
    static boolean arrowRight;
    static boolean popupVisible;
    static int chapterStartTime;
    static boolean chapterShown;
    static boolean endingShown = false;
    static boolean transitionRunning = false;
    static boolean showPressKey = false;
    static int loadingFrame;
    static int levelEnterTime = 0;
    static boolean unitBusy;
    static int popupTime;
    static boolean notEnoughPopup;
    static boolean showLevelIntro = false;
    /**
     * Working slots of the balance game: [0] points, [1] run time in ms, [2] balance value kept
     * within -127..127, [5] drift direction of +1 or -1, [6] tutorial page counter, [7] drift kept
     * within -15..15, [8] push kept within -22..22, [9] time accumulated toward the next tick,
     * [10] time the drift has followed its direction, [11] balance timer kept within -1000..1000
     * and [12] tick period in ms.
     */
    static int[] saloonState = new int[13];
    /**
     * Time base for the balance game's tutorial pages and its end message; compared against
     * clockMillis as a long.
     */
    static long saloonTimer;
    static boolean firstLinkOpened = false;
    static boolean secondLinkOpened = false;
    static int savedCounter = 0;
    static int savedStage = 0;
    static int stepTime;
    static boolean chapterMusicStarted;
    static int cheatStep;
    static int cheatLevel;
    static int chapterIndex;
    static int chapterPage;
    static boolean chapterSkipped;
    static boolean chapterReady;
    static boolean showSplash = true;
    /**
     * After loadSaveData, entries 7 and 6 are copied into savedCounter and savedStage, but only
     * when freshStart is false.
     */
    static int[] savedValues = {0, 0, 0, 0, 0, 0, 0, 0};
    static boolean fullRepaint = true;
    /**
     * Lowered by one, never below zero, when the pause menu resumes into gameState 35.
     */
    static int retryCount;
    static boolean showProgress;
    static boolean linkFinished;
    static boolean freshStart;
    static boolean continueGame;
    /**
     * Records which main-menu entry opened the question in lastState 173: 0 for the first entry, 1
     * for the level select entry; it decides where the second answer leads after the progress is
     * reset.
     */
    static int confirmAction;
    static int playTime;
    /**
     * Start of the running play-time span, or 0 when no span is running; the pause menu folds the
     * span into playTime on entry and restarts it on resume.
     */
    static int playTimeStart;
    /**
     * Unit indices; when quitting from the pause menu, every unit whose index is listed here has
     * animation 0 set on its first sprite.
     */
    static byte[] unlockedMask;
    static int levelIntroStep;
    static boolean hudExpanded;
    static int[] menuOffsets;
    static boolean highlightActive;
    static int selectScroll;
    static boolean selectRedraw;
    static int lastMiniGame;
    static int indicatorFrame;
    static boolean indicatorVisible;
    static boolean popupActive;
    static int menuChoice;
    static int menuTime;
    /**
     * Highlighted entry of whichever menu is active; the pause flow also stores -1 or -2 here to
     * remember whether the confirm dialog was opened by "quit to menu" or by "exit".
     */
    static byte menuIndex;
    static int pauseStartTime;
    static int scoreCounter;
    static boolean menuRedraw;
    static boolean submenuActive;
    static boolean titleVisible;
    /**
     * Snapshot taken before pausing: [0] gameState, [1] lastState, [2] 1 if initialized was set,
     * [3] menuIndex; resuming restores all four.
     */
    /**
     * Holds level, id, mirrored flag and active row, saved by `enterSavedState` before they are
     * reset.
     */
    static int[] pauseReturn = new int[4];
    /**
     * Value drawn by drawLoadingScreen; the menu loader derives it as 100 * loadStep / 2 / 10, so
     * load steps 1, 2 and 3 give 5, 10 and 15.
     */
    static int loadingProgress;
    static boolean hintVisible;
    /**
     * uiSprites slots holding the animations of the loaded mini game, set by loadMiniGame. When
     * non-null at the moment the player quits from the pause menu, releaseMiniGame is called
     * before the menu reloads.
     */
    static int[] miniGameData;
    static boolean dialogVisible;
    /**
     * State that the forward transition hands over to when it finishes in gameState 31, and the
     * reverse one in gameState 32.
     */
    static int transitionTarget;
    /**
     * lastState restored when the reverse transition in gameState 32 completes.
     */
    static int transitionSubState;
    static int pendingSelection;
    /**
     * Step counter for unloadStepResources; the unload loops here start it at 0 and spin until it
     * becomes -1, so they rely on unloadStepResources setting -1 when it has nothing left to
     * release.
     */
    static byte unloadStep;
    /**
     * clockMillis of the last cursor move or action; inputLocked clears once 300 ms have passed
     * since it.
     */
    static int inputLockTime;
    static int cursorRow;
    static int cursorCol;
    /**
     * Cell the cursor occupied before the latest move; the play frame erases the cursor there and
     * then copies the current cell into it.
     */
    static int prevRow;
    static int prevCol;
    /**
     * Asks the next play frame to redraw the board in its true mode plus the flow; set after every
     * action and on a full redraw.
     */
    static boolean boardDirty;
    static boolean timerDirty;
    static boolean tickPlayed;
    /**
     * True on the frames where the timer is drawn in its warning look during the last part of the
     * round.
     */
    static boolean timerWarning;
    static boolean piecesDirty;
    /**
     * Milliseconds since pipeStartTime, recomputed each play frame; the round is lost after 50 000
     * and the timer warns after 25 000.
     */
    static int pipeElapsed;
    /**
     * clockMillis when pipe play began; a retry sets it to -1, and because the time bar and the
     * 50-second timeout both require a positive start, a retried board has no time limit.
     */
    static int pipeStartTime;
    static int pipeBonus;
    /**
     * Result of the round: true when the path trace succeeds, false on timeout or after the loss
     * animation; the result states 11 and 13 branch on it.
     */
    static boolean levelWon;
    static int gameClockStart;
    /**
     * Indexed with currentActor - 1, so actor numbers start at 1; a true entry makes the level
     * menu in gameState 45 run its cursor automatically.
     */
    static boolean[] actorCompleted;
    /**
     * Both tile arrays are cleared when the pause menu resumes into gameState 35.
     */
    static boolean[] tilesVisited;
    static boolean[] tilesMarked;
    /**
     * Set to 45 and 158 with returnSubState before the level menu hands off to gameState 46, so
     * that state knows to come back to the menu's closing step.
     */
    static int returnState;
    static int returnSubState;
    /**
     * Entry the level menu cursor walks to by itself when the actor is completed; -1 means there
     * is no target and the menu cancels instead.
     */
    static int autoSelectTarget;
    /**
     * Milliseconds of the last frame; the balance game adds it to its run time, tick and balance
     * timers.
     */
    static long frameDelta;

    /**
     * Dispatches on gameState and performs one step of that state: read keyState, draw, and
     * possibly set gameState or lastState for the next call. Exceptions from the loaders and draw
     * helpers propagate, except in the menu load step, which prints its own exception and retries
     * the same step on the next call.
     */
    final void updateSpecialStates() throws Exception
    {
        switch (gameState)
        {
            // Pipe game intro: during the first second after transitionTime only a loading message
            // is shown, then the intro panel is drawn once, the board is loaded on the following
            // call, and the intro is redrawn each call until confirm starts play.
            case 9:
                if (elapsedSince(transitionTime) < 1000)
                {
                    showLoadingMessage(GloftDEHO.getString(52), true);
                    stateReady = false;
                    return;
                }
                // A full redraw request sends this state back through the first-pass intro drawing
                // on this same call.
                if (loading)
                {
                    stateReady = false;
                }
                if (!stateReady)
                {
                    drawMiniGameIntro(97, 231, 12, 98, 13, 99, true, 9);
                    stateReady = true;
                    return;
                }
                if (!miniGameLoaded)
                {
                    // Loading and board setup run only once per visit because miniGameLoaded
                    // guards them; System.gc follows the load to reclaim memory before the board
                    // arrays are built.
                    loadPipeGame();
                    System.gc();
                    pipeMode = 0;
                    generatePipeGrid();
                    // The cursor starts in the last row and last column, and prevRow/prevCol match
                    // it so no stale cursor is erased on the first play frame.
                    cursorRow = 3;
                    cursorCol = 6;
                    prevRow = 3;
                    prevCol = 6;
                    // Connections are computed before the two tracePipePath calls, which run
                    // between the same two corner cells in opposite directions, so the flow drawn
                    // on the first play frame already matches the starting tiles.
                    updatePipeConnections();
                    tracePipePath(6, 3, 1, 0, 0, 4);
                    tracePipePath(0, 0, 4, 6, 3, 1);
                    miniGameLoaded = true;
                    Debug.log("**** AFTER LOADING MIKE MINIGAME ****");
                }
                drawMiniGameIntro(97, 231, 12, 98, 13, 99, false, 9);
                // Confirm is only accepted once loading has finished; it switches to play, clears
                // the round flags, records pipeStartTime and draws every layer once, so later play
                // frames only have to redraw what is marked dirty.
                if (keyState[5] < 0 && miniGameLoaded)
                {
                    setGameState(10);
                    stateReady = false;
                    miniGameLoaded = false;
                    boardDirty = true;
                    timerDirty = false;
                    messageVisible = false;
                    inputLocked = false;
                    hintLevel = 0;
                    pipeBonus = 0;
                    pipeStartTime = (int) clockMillis;
                    drawPipeBackground(false, false);
                    drawPipeTimer(0, false);
                    drawPipeBoard(false);
                    drawPipeFlow(0);
                    drawPipeCursor(cursorRow, cursorCol);
                    drawPipeTimeBar(0);
                    // The piece slot and current piece exist only in placement mode, so they are
                    // drawn only when pipeMode is 1.
                    if (pipeMode == 1)
                    {
                        drawCell(-1, 1, false);
                        drawPipe(-1, 1, heldTile);
                    }
                    drawSoftkeys();
                    drawPipeBackground(true, true);
                    fullRepaint = false;
                    return;
                }
                break;
            // Pipe game play frame: redraw the dirty layers, handle at most one input, then test
            // for a win, the timeout and the exit key. Every move or action sets inputLocked,
            // which clears after 300 ms, so a held direction moves the cursor at most about three
            // cells per second.
            case 10:
                if (loading)
                {
                    drawPipeBackground(false, false);
                    timerDirty = true;
                    boardDirty = true;
                }
                // With timing disabled by a retry, the exit key leads to unload state 14; the exit
                // check further down does the same in every case.
                if (pipeStartTime <= -1 && keyState[13] < 0)
                {
                    stateReady = false;
                    setGameState(14);
                }
                // Example: a start of 10 000 and a clockMillis of 36 050 give 26 050 ms, which is
                // past the 25-second mark used by the timer warning.
                pipeElapsed = (int) (clockMillis - pipeStartTime);
                if (inputLocked && (int) (clockMillis - inputLockTime) >= 300)
                {
                    inputLocked = false;
                }
                // after 25 seconds the timer flashes once per second
                if (pipeStartTime != -1 && pipeStartTime >= 0 && pipeElapsed % 1000 < 100 && pipeElapsed > 25000)
                {
                    // The warning look is drawn during the first 100 ms of each second: with 26
                    // 050 ms, 26 050 % 1000 is 50, below 100, so this frame draws the warning and
                    // clears tickPlayed.
                    timerDirty = true;
                    tickPlayed = false;
                    timerWarning = true;
                }
                else if (!tickPlayed)
                {
                    // tickPlayed lets the plain timer be redrawn only once after each warning
                    // frame instead of on every frame.
                    timerDirty = true;
                    tickPlayed = true;
                    timerWarning = false;
                }
                if (timerDirty)
                {
                    // Whenever the timer changes, the board in its false mode and the flow are
                    // painted again after it; boardDirty below asks for the board in its true mode
                    // instead.
                    drawPipeTimer(pipeElapsed, timerWarning);
                    drawPipeBoard(false);
                    drawPipeFlow(pipeElapsed);
                    timerDirty = false;
                }
                if (boardDirty)
                {
                    drawPipeBoard(true);
                    drawPipeFlow(pipeElapsed);
                    boardDirty = false;
                }
                // After a move the cursor is erased at its old cell first, then the old position
                // is brought up to date so it is erased only once.
                if (prevCol != cursorCol || prevRow != cursorRow)
                {
                    erasePipeCursor(prevRow, prevCol);
                    prevCol = cursorCol;
                    prevRow = cursorRow;
                }
                updateHints();
                if (messageVisible)
                {
                    // While a hint message shows, the header is repainted with its speech bubble,
                    // and in placement mode the piece slot, which sits in the header, is marked
                    // dirty so it reappears on top of it.
                    drawPipeBackground(true, true);
                    if (pipeMode == 1)
                    {
                        piecesDirty = true;
                    }
                }
                graphics.setClip(0, 0, 320, 225);
                if (piecesDirty)
                {
                    drawCell(-1, 1, false);
                    drawPipe(-1, 1, heldTile);
                    piecesDirty = false;
                }
                // The cursor is erased and drawn again at its current cell on every frame, not
                // only after a move.
                erasePipeCursor(cursorRow, cursorCol);
                drawPipeCursor(cursorRow, cursorCol);
                // The time bar is drawn only while timing is active, that is, with a positive
                // start time.
                if (pipeStartTime != -1 && pipeStartTime > 0)
                {
                    drawPipeTimeBar(pipeElapsed);
                }
                drawPressureGauge(pipeElapsed);
                if (!inputLocked)
                {
                    // Key 4 moves right and key 3 left within columns 0 to 6, key 1 and key 2 move
                    // between rows 0 to 3; at an edge the cursor stays put but input is still
                    // locked for 300 ms.
                    if (keyState[4] > 0)
                    {
                        if (cursorCol < 6)
                        {
                            prevCol = cursorCol;
                            cursorCol++;
                        }
                        inputLocked = true;
                        inputLockTime = (int) clockMillis;
                    }
                    else if (keyState[3] > 0)
                    {
                        if (cursorCol > 0)
                        {
                            prevCol = cursorCol;
                            cursorCol--;
                        }
                        inputLocked = true;
                        inputLockTime = (int) clockMillis;
                    }
                    else if (keyState[1] > 0)
                    {
                        if (cursorRow > 0)
                        {
                            prevRow = cursorRow;
                            cursorRow--;
                        }
                        inputLocked = true;
                        inputLockTime = (int) clockMillis;
                    }
                    else if (keyState[2] > 0)
                    {
                        if (cursorRow < 3)
                        {
                            prevRow = cursorRow;
                            cursorRow++;
                        }
                        inputLocked = true;
                        inputLockTime = (int) clockMillis;
                    }
                    else if (keyState[5] < 0)
                    {
                        // The action key either rotates the tile under the cursor, written back at
                        // row * 7 + col (row 2, column 5 is index 19), or places the current piece
                        // and draws the next; connections are then recomputed and the first trace
                        // decides the win.
                        if (pipeMode == 0)
                        {
                            pipeTiles[cursorRow * 7 + cursorCol] = rotateMask(pipeTiles[cursorRow * 7 + cursorCol], 1);
                        }
                        else if (pipeMode == 1)
                        {
                            placeHeldTile(cursorCol, cursorRow);
                            pickNextTile();
                            piecesDirty = true;
                        }
                        updatePipeConnections();
                        if (tracePipePath(6, 3, 1, 0, 0, 4))
                        {
                            // A successful trace ends the round as a win: resultTime is stamped,
                            // the cursor and progress display are cleared, and the result setup in
                            // state 12 runs on the next call.
                            levelWon = true;
                            resultTime = (int) clockMillis;
                            erasePipeCursor(cursorRow, cursorCol);
                            drawPressureGauge(0);
                            setGameState(12);
                        }
                        inputLocked = true;
                        inputLockTime = (int) clockMillis;
                        // The reverse trace runs after every action, whether or not the round was
                        // won, and the board is marked dirty so the next frame shows the new flow.
                        tracePipePath(0, 0, 4, 6, 3, 1);
                        boardDirty = true;
                    }
                }
                if (keyState[13] < 0)
                {
                    stateReady = false;
                    setGameState(14);
                }
                // After 50 seconds of timed play the round is lost; a retried board, with
                // pipeStartTime at -1, never reaches this.
                if (pipeElapsed > 50000 && pipeStartTime != -1 && pipeStartTime > 0)
                {
                    levelWon = false;
                    setGameState(12);
                }
                graphics.setClip(0, 0, 320, 225);
                drawSoftkeys();
                drawSoftKeyBar(false, 18);
                finishFrame();
                return;
            // Result screen: after a win it shows the win or lose message and waits for confirm or
            // exit; after a loss it waits 2 seconds and then offers a two-entry menu where entry 0
            // retries the board and entry 1 leaves.
            case 11:
                {
                    // On a full redraw only the overlay, plus the dialog frame when there was no
                    // win, is painted this call; the content follows on the next call.
                    if (loading)
                    {
                        drawLoadingOverlay();
                        if (!levelWon)
                        {
                            drawPipeBackground(true, true);
                        }
                        return;
                    }
                    // menuShown stays 0 until the choice menu has been drawn this frame, so
                    // confirm cannot act on a menu the player has not seen yet.
                    int menuShown = 0;
                    // resultTime is stamped only on the first pass, which starts the 2-second wait
                    // before the menu appears.
                    if (!initialized)
                    {
                        initialized = true;
                        resultTime = (int) clockMillis;
                    }
                    if (levelWon)
                    {
                        drawPipeBackground(true, false);
                        graphics.setClip(0, 16, 320, 54);
                        addSparkle();
                        updateSparkles(false, 73, false);
                        if (!resultShown)
                        {
                            resultShown = true;
                        }
                        if (!messageVisible)
                        {
                            drawResultTitle();
                        }
                        else
                        {
                            drawMessage();
                        }
                        hintLevel = 10;
                        if (keyState[13] < 0)
                        {
                            stateReady = false;
                            setGameState(14);
                        }
                    }
                    else
                    {
                        updateResultAnimation();
                        if (elapsedSince(resultTime) > 2000)
                        {
                            inputLocked = false;
                            menuShown = 1;
                            graphics.setClip(0, 0, 320, 225);
                            // Up from entry 0 wraps to 1 and down uses (menuChoice + 1) % 2, so
                            // the two entries alternate in both directions.
                            drawOptionListShort(215, true, 156, 2, menuChoice, -1, 88, 140, 144, true, 0);
                            if (keyState[1] < 0)
                            {
                                menuChoice--;
                                if (menuChoice < 0)
                                {
                                    menuChoice = 1;
                                }
                            }
                            else if (keyState[2] < 0)
                            {
                                menuChoice = (menuChoice + 1) % 2;
                            }
                            drawSoftkeys(false, false);
                        }
                    }
                    graphics.setClip(0, 0, 320, 225);
                    if (levelWon)
                    {
                        drawSoftkeys();
                        graphics.translate(0, -16);
                        drawSoftkeys(false, false);
                        graphics.translate(0, 16);
                        drawSoftKeyBar(false, 18);
                    }
                    // Confirm is accepted either on the win screen or on the loss screen once the
                    // choice menu is showing.
                    if (keyState[5] < 0 && (!levelWon && menuShown != 0 || levelWon))
                    {
                        // Retry keeps the current tiles: timing is disabled with -1, the flow is
                        // traced again from the board as it is, and the board is repainted before
                        // play resumes.
                        if (!levelWon && menuChoice != 1)
                        {
                            pipeStartTime = -1;
                            messageVisible = false;
                            setGameState(10);
                            updatePipeConnections();
                            tracePipePath(6, 3, 1, 0, 0, 4);
                            tracePipePath(0, 0, 4, 6, 3, 1);
                            drawPipeBackground(false, false);
                            drawPipeTimer(0, false);
                            drawPipeBoard(false);
                        }
                        else
                        {
                            // Leaving goes through unload state 14 after the input state is reset.
                            clearKeyStates();
                            graphics.translate(graphics.getTranslateX(), graphics.getTranslateY());
                            setGameState(14);
                        }
                    }
                    finishFrame();
                    return;
                }
            // One-shot step between the round and its result: the flow and the water rise are set
            // up, the final board is drawn with the cells linked to the start, result flags are
            // cleared, a small two-colour strip is painted within the clip at x 224 to 240, and state
            // 13 takes over on the next call.
            case 12:
                {
                    startFlow();
                    initWaterRise();
                    tracePipePath(0, 0, 4, 6, 3, 1);
                    drawPipeBoard(false);
                    drawPipeFlow(pipeElapsed);
                    drawGridBorder();
                    clearKeyStates();
                    setHint(0, 0, 99, 0, 3);
                    resultShown = false;
                    messageVisible = false;
                    popupActive = false;
                    graphics.setClip(224, 180, 16, 29);
                    graphics.setColor(6336728);
                    graphics.fillRect(229, 180, 6, 29);
                    graphics.setColor(11591928);
                    graphics.fillRect(230, 180, 4, 29);
                    graphics.setClip(0, 0, 320, 225);
                    updatePipeConnections();
                    setGameState(13);
                    drawSoftkeys();
                    drawSoftKeyBar(false, 18);
                    finishFrame();
                    return;
                }
            // After a win, the flow runs along the path until drawFlow returns true, then a second
            // small strip is painted and state 11 shows the message; after a loss, the water
            // rises until waterFull, and state 11 opens with menu entry 0, the retry,
            // preselected.
            case 13:
                if (loading)
                {
                    // A full redraw paints only the overlay on this call and the result continues
                    // on the next.
                    drawLoadingOverlay();
                    return;
                }
                if (levelWon)
                {
                    if (drawFlow())
                    {
                        graphics.setColor(6336728);
                        graphics.fillRect(85, 71, 6, 13);
                        graphics.setColor(11591928);
                        graphics.fillRect(86, 71, 4, 13);
                        setGameState(11);
                    }
                    drawSoftKeyBar(false, 18);
                    if (keyState[13] < 0)
                    {
                        stateReady = false;
                        setGameState(14);
                    }
                }
                else
                {
                    updateResultAnimation();
                    if (waterFull)
                    {
                        levelWon = false;
                        resultTime = (int) clockMillis;
                        menuChoice = 0;
                        tickPlayed = false;
                        setGameState(11);
                    }
                }
                finishFrame();
                return;
            // Pipe game unload: the first call shows the loading screen at progress 1 and returns
            // so it is visible; the next call releases everything in one loop and returns to the
            // album.
            case 14:
                fullRepaint = false;
                if (!stateReady)
                {
                    graphics.setClip(0, 0, 320, 225);
                    loadingDone = false;
                    loadingProgress = 1;
                    drawLoadingScreen(false, false);
                    stateReady = true;
                    return;
                }
                // release the mini game step by step until the unloader reports -1
                unloadStep = 0;
                while (unloadStep != -1)
                {
                    // The whole unload runs inside this one call, so the loading screen is not
                    // updated between steps.
                    unloadStepResources(false);
                }
                Debug.log("AFTER MASSIVE UNLOADING AFTER PIPE GAME");
                returnToAlbum();
                return;
            // Intro of the second mini game, following the same pattern as state 9: one second of
            // loading message, the intro panel drawn once, a one-time load, then the intro redrawn
            // until confirm; a repaint request also sends it back to the first pass.
            case 21:
                if (busy)
                {
                    stateReady = false;
                }
                if (elapsedSince(transitionTime) < 1000)
                {
                    showLoadingMessage(GloftDEHO.getString(52), true);
                    stateReady = false;
                    return;
                }
                if (!stateReady)
                {
                    drawMiniGameIntro(101, 230, 15, 102, 13, 103, true, 9);
                    stateReady = true;
                    return;
                }
                if (!miniGameLoaded)
                {
                    loadTomGame();
                    System.gc();
                    miniGameLoaded = true;
                }
                drawMiniGameIntro(101, 230, 15, 102, 13, 103, false, 9);
                if (keyState[5] < 0 && miniGameLoaded)
                {
                    // initRunGame prepares the scene and lastSpawnTime becomes the time base of
                    // phase 0; the pause menu shifts it by the paused span.
                    setGameState(22);
                    initRunGame();
                    lastSpawnTime = (int) clockMillis;
                    fullRepaint = false;
                    return;
                }
                break;
            // Phase 0 is driven by the time elapsed since lastSpawnTime, while phases 1 and 2 count
            // frames in tickCounter, so their timing depends on the frame rate.
            case 22:
                {
                    if (jumpType == 0)
                    {
                        updatePlayer(elapsedSince(lastSpawnTime));
                        drawGame(elapsedSince(lastSpawnTime), true);
                        graphics.setClip(0, 0, 320, 225);
                        drawLives();
                        drawTimer(elapsedSince(lastSpawnTime));
                    }
                    else if (jumpType == 1)
                    {
                        playerY = 170;
                        showPressKey = true;
                        graphics.setClip(0, 0, 320, 225);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 225);
                        drawGame(prevX, false);
                        graphics.setClip(0, 0, 320, 225);
                        // Phase 1 shows the sprite and message for ticks 0 to 40, 41 frames in
                        // all, then switches to a message box that waits for confirm.
                        if (tickCounter <= 40)
                        {
                            playerFrame = 9;
                            quizLimit = 10;
                            drawSprite(graphics, 26, 3, 0, 225, uiSprites, true);
                            drawTextPanel(105, 0, 0, true);
                            dialogVisible = true;
                            showArrows = false;
                        }
                        else
                        {
                            showArrows = false;
                            drawCenteredText(108, 0);
                            if (keyState[5] < 0)
                            {
                                stateReady = false;
                                setGameState(23);
                            }
                            // fonts[0] draws string 9 near the bottom while the message box waits
                            // for confirm.
                            fonts[0].drawString(graphics, GloftDEHO.getString(9), 160, 215, 3, 1, true);
                        }
                        drawSoftKeyBar(false, 18);
                        tickCounter++;
                    }
                    else if (jumpType == 2)
                    {
                        playerY = 170;
                        showPressKey = true;
                        graphics.setClip(0, 0, 320, 225);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 225);
                        drawGame(prevX, false);
                        graphics.setClip(0, 0, 320, 225);
                        // Phase 2 bounces nextY by 10 per frame: ticks 0 to 2 move it up 30, ticks
                        // 3 and 4 down 20, ticks 5 and 6 up 20, ticks 7 to 9 down 30, so it ends
                        // where it started; afterwards nextX moves 4 per frame until it passes 330.
                        if (tickCounter <= 2)
                        {
                            nextY -= 10;
                        }
                        else if (tickCounter <= 4)
                        {
                            nextY += 10;
                        }
                        else if (tickCounter <= 6)
                        {
                            nextY -= 10;
                        }
                        else if (tickCounter <= 9)
                        {
                            nextY += 10;
                        }
                        else if (nextX <= 330)
                        {
                            nextX += 4;
                        }
                        else if (tickCounter <= 50)
                        {
                            playerFrame = 9;
                            quizLimit = 10;
                            drawSprite(graphics, 26, 4, 0, 225, uiSprites, true);
                            drawTextPanel(106, 0, 0, true);
                            showArrows = false;
                        }
                        else
                        {
                            drawCenteredText(107, 0);
                            if (keyState[5] < 0)
                            {
                                stateReady = false;
                                setGameState(23);
                            }
                            fonts[0].drawString(graphics, GloftDEHO.getString(9), 160, 215, 3, 1, true);
                        }
                        drawSoftKeyBar(false, 18);
                        tickCounter++;
                    }
                    // Sparkles are drawn on top of whichever phase ran, as long as dialogVisible
                    // is set.
                    if (dialogVisible)
                    {
                        addSparkle();
                        updateSparkles(true, 225, true);
                    }
                    // The exit key leaves this mini game through state 14's unload loop.
                    if (keyState[13] < 0)
                    {
                        stateReady = false;
                        setGameState(14);
                        return;
                    }
                    break;
                }
            // Unload of the second mini game: same two-call pattern as state 14, but with progress
            // 0 and releaseMiniGame called before the step-by-step unload.
            case 23:
                fullRepaint = false;
                if (!stateReady)
                {
                    graphics.setClip(0, 0, 320, 225);
                    loadingDone = false;
                    loadingProgress = 0;
                    drawLoadingScreen(false, false);
                    stateReady = true;
                    return;
                }
                releaseMiniGame();
                unloadStep = 0;
                while (unloadStep != -1)
                {
                    unloadStepResources(false);
                }
                Debug.log("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                returnToAlbum();
                return;
            // Starts the forward slide, takes one step right away if it is not already done,
            // paints the HUD and status bar in full, and lets state 31 keep stepping on later
            // calls.
            case 29:
                pendingSelection = -1;
                startTransition(1);
                if (!transitionDone)
                {
                    stepTransition(1);
                }
                drawTopBar(true, false);
                drawPanelFrame(true);
                setGameState(31);
                return;
            // Starts the reverse slide; the world is painted once behind it if it has not been
            // yet, and state 32 keeps stepping on later calls.
            case 30:
                startTransition(-1);
                highlightActive = false;
                hintVisible = false;
                if (!initialized)
                {
                    initialized = true;
                    World.paint(graphics);
                }
                if (!transitionDone)
                {
                    stepTransition(-1);
                }
                tutorialStep = 0;
                drawTopBar(true, hudExpanded);
                drawPanelFrame(true);
                setGameState(32);
                return;
            // Steps the forward slide and repaints only the 20-pixel top bar, the HUD in the right
            // half and the status bar in the left. When it finishes, transitionTime is stamped,
            // which is what the mini game intros measure their one second from.
            case 31:
                if (!transitionDone)
                {
                    stepTransition(1);
                    graphics.setClip(160, 0, 160, 20);
                    drawTopBar(false, hudExpanded);
                    graphics.setClip(0, 0, 160, 20);
                    drawPanelFrame(false);
                    return;
                }
                transitionTime = (int) clockMillis;
                tutorialStep = 0;
                setGameState(transitionTarget);
                return;
            // Steps the reverse slide like state 31; when done it restores transitionSubState,
            // clears the first-pass flags and stamps subStateStartTime so the restored state
            // starts its own setup and timing afresh.
            case 32:
                if (!initialized)
                {
                    initialized = true;
                    World.paint(graphics);
                }
                if (!transitionDone)
                {
                    stepTransition(-1);
                    graphics.setClip(160, 0, 160, 20);
                    drawTopBar(false, hudExpanded);
                    graphics.setClip(0, 0, 160, 20);
                    drawPanelFrame(false);
                    return;
                }
                // The clip keeps only the play area between the top and bottom bars, y 20 to 205,
                // for the state being entered.
                graphics.setClip(0, 20, 320, 185);
                setGameState(transitionTarget);
                transitionRunning = false;
                initialized = false;
                lastState = transitionSubState;
                nextSubState = -1;
                subStateStartTime = (int) clockMillis;
                stateReady = false;
                return;
            // Level action menu with entries 0 to 5. actorDone is read once at the top, so the
            // automatic cursor mode stays fixed for the whole call even if an action changes the
            // actor's entry.
            case 45:
                {
                    boolean actorDone = actorCompleted[currentActor - 1];
                    switch (lastState)
                    {
                        case 157:
                            {
                                // First-pass setup: the cursor starts on entry 0, the step timer
                                // is stamped, and autoSelectTarget is cleared to -1.
                                if (!initialized)
                                {
                                    showArrows = false;
                                    popupActive = false;
                                    initialized = true;
                                    menuChoice = 0;
                                    resetMenuAnimation(true);
                                    stepTime = (int) clockMillis;
                                    autoSelectTarget = -1;
                                }
                                World.paint(graphics);
                                graphics.setClip(0, 0, 320, 225);
                                drawTopBar(true, hudExpanded);
                                drawPanelFrame(true);
                                // For a completed actor, black bands cover y 20 to 35 and 190 to
                                // 205 before the banner is drawn.
                                if (actorCompleted[currentActor - 1])
                                {
                                    fillRect(0, 20, 320, 15, 0);
                                    fillRect(0, 190, 320, 15, 0);
                                    updateStartBanner();
                                }
                                drawSelector();
                                compactSlots(currentActor, true);
                                drawActor(currentActor, 0, 0, actorCompleted[currentActor - 1], true, actorCompleted[currentActor - 1]);
                                // The menu scrolls each frame unless the actor is completed or key
                                // 14 is being pressed.
                                if (!actorCompleted[currentActor - 1] && keyState[14] >= 0)
                                {
                                    drawKeypad(false);
                                }
                                boolean confirmed = false;
                                int cancelled = 0;
                                if (actorDone)
                                {
                                    // the cursor walks by itself to the target entry
                                    if (autoSelectTarget == -1)
                                    {
                                        updateAi(true, true, true);
                                        autoSelectTarget = fallbackSlot;
                                        menuAnimating = false;
                                    }
                                    // Every 500 ms the cursor moves one entry toward
                                    // autoSelectTarget and confirms when it arrives: a target of 3
                                    // from entry 0 reaches 3 after three steps and confirms on the
                                    // fourth, about 2 seconds in; with no target it cancels
                                    // instead.
                                    if ((int) (clockMillis - stepTime) >= 500)
                                    {
                                        if (autoSelectTarget == -1)
                                        {
                                            cancelled = 1;
                                        }
                                        else if (autoSelectTarget > menuChoice)
                                        {
                                            menuChoice++;
                                        }
                                        else if (autoSelectTarget < menuChoice)
                                        {
                                            menuChoice--;
                                        }
                                        else
                                        {
                                            confirmed = true;
                                        }
                                        stepTime = (int) clockMillis;
                                    }
                                }
                                else if (keyState[1] < 0 && menuChoice > 0)
                                {
                                    menuChoice--;
                                }
                                else if (keyState[2] < 0 && menuChoice < 5)
                                {
                                    menuChoice++;
                                }
                                else
                                {
                                    confirmed = keyState[5] < 0;
                                    cancelled = keyState[13] < 0 ? 1 : 0;
                                }
                                if (confirmed)
                                {
                                    int closeMenu = 1;
                                    // When checkLevelCost returns -1, a popup is shown and the
                                    // menu stays open; otherwise the chosen entry starts its
                                    // action.
                                    if (getCost(currentActor, menuChoice) == -1)
                                    {
                                        notEnoughPopup = true;
                                        popupTime = (int) clockMillis;
                                        closeMenu = 0;
                                    }
                                    else
                                    {
                                        switch (menuChoice)
                                        {
                                            // Entry 0 starts the level intro in gameState 8 at
                                            // lastState 55, recording progress value 10.
                                            case 0:
                                                setGameState(8);
                                                levelIntroStep = 1;
                                                initialized = false;
                                                showLevelIntro = true;
                                                lastState = 55;
                                                nextSubState = 55;
                                                subtractScore(currentActor, 10, false);
                                                break;
                                            // Entry 1 puts the actor into mode 4, marks the unit
                                            // busy and opens gameState 8 at lastState 64.
                                            case 1:
                                                setTurnPhase(4, false);
                                                unitBusy = true;
                                                setGameState(8);
                                                lastState = 64;
                                                initialized = false;
                                                subtractScore(currentActor, 15, true);
                                                break;
                                            // Entry 2 works only while the unit is in mode 0: it
                                            // moves the unit, sets it walking in direction 8 for 3
                                            // steps and opens gameState 46 at lastState 17,
                                            // returning to this menu's closing step afterwards. In
                                            // any other mode the menu stays open.
                                            case 2:
                                                if (units[currentUnit].mode == 0)
                                                {
                                                    setActorState(currentUnit, 20);
                                                    setGameState(46);
                                                    lastState = 17;
                                                    initialized = false;
                                                    units[currentUnit].moving = true;
                                                    units[currentUnit].facing = 8;
                                                    units[currentUnit].steps = 3;
                                                    returnState = 45;
                                                    returnSubState = 158;
                                                    subtractScore(currentActor, 20, true);
                                                    break;
                                                }
                                                closeMenu = 0;
                                                break;
                                            // Entry 3 triggers event 5 with value 0 and opens
                                            // gameState 46 at lastState 22, with the same return
                                            // point as entry 2.
                                            case 3:
                                                triggerEvent(5, 0);
                                                setGameState(46);
                                                lastState = 22;
                                                initialized = false;
                                                returnState = 45;
                                                returnSubState = 158;
                                                subtractScore(currentActor, 25, true);
                                                break;
                                            // Entry 4 likewise requires mode 0 and opens gameState
                                            // 46 at lastState 171; in any other mode the menu stays
                                            // open.
                                            case 4:
                                                if (units[currentUnit].mode == 0)
                                                {
                                                    setGameState(46);
                                                    lastState = 171;
                                                    initialized = false;
                                                    returnState = 45;
                                                    returnSubState = 158;
                                                    subtractScore(currentActor, 30, true);
                                                    break;
                                                }
                                                closeMenu = 0;
                                                break;
                                            // Entry 5 leaves through the closing step without
                                            // starting anything.
                                            case 5:
                                                lastState = 158;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // The menu is closed here only when an action was started;
                                    // cost failures and unit-mode refusals leave it open.
                                    if (closeMenu != 0)
                                    {
                                        closeLevelMenu();
                                    }
                                }
                                else if (cancelled != 0)
                                {
                                    lastState = 158;
                                }
                                // The cursor is drawn every frame, in its confirmed look on the
                                // frame an entry is confirmed.
                                updateShop(confirmed);
                                return;
                            }
                        // Closing takes two calls: the first closes the menu and returns so the
                        // close is drawn, the second returns to gameState 8 at lastState 53 and
                        // stamps levelEnterTime.
                        case 158:
                            if (!initialized)
                            {
                                initialized = true;
                                closeLevelMenu();
                                return;
                            }
                            setGameState(8);
                            levelEnterTime = (int) clockMillis;
                            lastState = 53;
                            initialized = false;
                            return;
                        default:
                            return;
                    }
                }
            // Front-end screens: loading, splash, sound question, title, main menu and its sub
            // screens, link browsing, chapter pages and confirm dialogs. Every lastState that ends
            // with break continues into handleMenuTouch and the hidden key sequence below.
            case 48:
                switch (lastState)
                {
                    case 101:
                        // Entry step: a white screen with splash image 0 is shown, 14 menu sprite
                        // sheet slots are created, the menu pack is opened, and loading continues
                        // in lastState 102 with loadStep 0.
                        if (!initialized)
                        {
                            graphics.setClip(0, 0, 320, 225);
                            fillRect(0, 0, 320, 225, 16777215);
                            graphics.drawImage(images[0], 160, 112, 3);
                            if (sprites3 != null)
                            {
                                sprites3 = null;
                            }
                            sprites3 = new Sprite[14];
                            GloftDEHO.loadPack("/27", 0, false);
                            GloftDEHO.loadPackRange("/27", 3, 1, true);
                            menuTime = (int) clockMillis;
                            initialized = false;
                            loadStep = 0;
                            showProgress = false;
                            freshStart = true;
                            lastState = 102;
                        }
                        break;
                    case 102:
                        // A repaint during a loading screen that shows progress sets loadingDone,
                        // changing what drawLoadingScreen paints.
                        if (busy && showProgress)
                        {
                            loadingDone = true;
                        }
                        // One load step per call: step 0 loads menu resources and font 0, step 1
                        // loads pack 6 items and either the splash images or sounds 0 and 6;
                        // loadStep is incremented only if the step did not throw, so a failing
                        // step is retried on the next call.
                        try
                        {
                            switch (loadStep)
                            {
                                case 0:
                                    loadMenuResources();
                                    loadFontData(0, 4);
                                    initFont(0, fonts[0]);
                                    break;
                                case 1:
                                    loadImage("/6", 1, false);
                                    loadImage("/6", 2, false);
                                    if (menuOffsets != null)
                                    {
                                        menuOffsets = null;
                                    }
                                    menuOffsets = new int[3];
                                    // With a splash pending, items 3 and 4 of pack 6 are loaded
                                    // for the splash page; otherwise menu sounds 0 and 6 are
                                    // loaded from pack 33 and memory is collected.
                                    if (showSplash)
                                    {
                                        loadImage("/6", 3, false);
                                        loadImage("/6", 4, true);
                                    }
                                    else
                                    {
                                        GloftDEHO.openResource("/33");
                                        GloftDEHO.loadSound(0);
                                        GloftDEHO.loadSound(6);
                                        GloftDEHO.closePack();
                                        System.gc();
                                    }
                                    GloftDEHO.closePack();
                                    menuIndex = 0;
                                    Debug.log("MAIN MENU LOAD ENDED");
                                    break;
                                default:
                                    break;
                            }
                            loadStep++;
                        }
                        catch (Exception ex)
                        {
                            System.out.println(new StringBuffer().append("exception : ").append(ex).toString());
                            ex.printStackTrace();
                        }
                        if (showProgress)
                        {
                            // Example: after the second step loadStep is 2, giving 100 * 2 / 2 /
                            // 10 = 10.
                            loadingProgress = 100 * loadStep / 2 / 10;
                            graphics.setClip(0, 0, 320, 225);
                            drawLoadingScreen(false, false);
                        }
                        else if (busy)
                        {
                            graphics.setClip(0, 0, 320, 225);
                            fillRect(0, 0, 320, 225, 16777215);
                            graphics.drawImage(images[0], 160, 112, 3);
                        }
                        // Loading ends once loadStep has reached 3 and, when a splash is due, at
                        // least 3 seconds have passed since menuTime, so the splash image stays up
                        // long enough to be seen.
                        if (loadStep >= 3 && (!showSplash || clockMillis - menuTime >= 3000L))
                        {
                            initialized = false;
                            if (showSplash)
                            {
                                // With a splash the first splash page follows; otherwise
                                // nextSubState is entered, starting the menu music for the main
                                // menu or the game load for level select.
                                lastState = 161;
                                stepTime = (int) clockMillis;
                            }
                            else
                            {
                                lastState = nextSubState;
                                if (lastState == 106)
                                {
                                    startSound(0, 0, 1);
                                }
                                if (lastState == 109)
                                {
                                    startGameLoad();
                                }
                            }
                        }
                        fullRepaint = false;
                        break;
                    case 103:
                        // The sound question: a repaint preselects entry 1 and forces the redraw
                        // that happens only while initialized is false.
                        if (busy)
                        {
                            menuIndex = 1;
                            initialized = false;
                        }
                        if (!initialized)
                        {
                            fillRect(0, 0, 320, 225, 0);
                            fonts[0].drawString(graphics, GloftDEHO.getText(1, 1), 160, 58, 3, 1, true);
                            // The marker sits at 320 * (1 + menuIndex) / 3 - 2, so x 104 for entry
                            // 0 and x 211 for entry 1, next to the two answers.
                            graphics.drawImage(images[2], 320 * (1 + menuIndex) / 3 - 2, 183, 10);
                            fonts[0].drawString(graphics, GloftDEHO.getText(2, 1), 108, 185, 3, 1, menuIndex == 0);
                            fonts[0].drawString(graphics, GloftDEHO.getText(3, 1), 212, 185, 3, 1, menuIndex == 1);
                            initialized = true;
                            clearKeyStates();
                        }
                        if (keyState[3] < 0 || keyState[3] < 0 || keyState[4] < 0 || keyState[4] < 0)
                        {
                            // Either horizontal key toggles between the two answers, and the
                            // screen is redrawn on the next call.
                            menuIndex = (byte) ((menuIndex + 1) % 2);
                            initialized = false;
                        }
                        // The screen stays here until confirm; confirming entry 0 turns sound on,
                        // and music playback is requested either way.
                        if (keyState[5] >= 0 && keyState[5] >= 0)
                        {
                            break;
                        }
                        resetMenuAnimation(true);
                        soundEnabled = menuIndex == 0;
                        startSound(0, 0, 1);
                        initialized = false;
                        lastState = 104;
                        break;
                    case 104:
                        {
                            if (!initialized)
                            {
                                resetMenuAnimation(true);
                                initialized = true;
                            }
                            graphics.setClip(0, 0, 320, 225);
                            playAnim(2, 0, sprites3);
                            try
                            {
                                drawSprite(graphics, 71, 0, 0, 0, uiSprites, true);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            playAnim(3, 0, sprites3);
                            drawSprite(graphics, 72, 0, 0, 113, uiSprites, true);
                            // Addition binds tighter than the bit mask, so the mask is applied to
                            // 2 plus the first character height.
                            int barHeight = 2 + fonts[0].heights[0] & 0xff;
                            graphics.setClip(0, 0, 320, 225);
                            drawSprite(graphics, 69, 0, 160, 112, uiSprites, true);
                            menuRedraw = false;
                            if (keyState[5] < 0)
                            {
                                showPressKey = false;
                                initialized = false;
                                lastState = 105;
                            }
                            else
                            {
                                toggleFlagTimed(500);
                            }
                            // When showPressKey is set, a black bar sized from the font height is
                            // painted above the bottom edge and the press-key string is drawn
                            // inside it.
                            if (showPressKey)
                            {
                                fillRect(80, 225 - barHeight - 7, 160, barHeight, 0);
                                fonts[0].drawString(graphics, GloftDEHO.getText(5, 1), 160, 218, 33, 1, true);
                            }
                            break;
                        }
                    // The first pass only sets the cursor and menuTime; later calls draw the
                    // background and run playIntro until it returns true, then the main menu opens
                    // on entry 1 if progress exists and on entry 0 otherwise.
                    case 105:
                        if (!initialized)
                        {
                            menuChoice = 0;
                            menuTime = (int) clockMillis;
                            initialized = true;
                            break;
                        }
                        graphics.setClip(0, 0, 320, 225);
                        playAnim(2, 0, sprites3);
                        drawSprite(graphics, 71, 0, 0, 0, uiSprites, true);
                        playAnim(3, 0, sprites3);
                        drawSprite(graphics, 72, 0, 0, 113, uiSprites, true);
                        graphics.setClip(0, 0, 320, 225);
                        if (playIntro(false))
                        {
                            if (cardDeck[0] >= 2)
                            {
                                menuIndex = 1;
                            }
                            else
                            {
                                menuIndex = 0;
                            }
                            titleAnimating = false;
                            titleVisible = true;
                            initialized = false;
                            lastState = 106;
                            startSound(0, 0, 1);
                        }
                        break;
                    // Main menu with entries 0 to 7. Entry 1 exists only when progress exists and
                    // entries 2 and 3 only when the promotion screen is active; moves skip
                    // the missing entries and stop at 0 and 7 without wrapping.
                    case 106:
                        {
                            if (busy)
                            {
                                initialized = false;
                            }
                            if (!initialized)
                            {
                                clearKeyStates();
                                graphics.setClip(0, 0, 320, 225);
                                menuRedraw = true;
                                initialized = true;
                            }
                            else
                            {
                                // After the first pass, only the region below y 66 is repainted.
                                graphics.setClip(0, 66, 320, 159);
                            }
                            int hasProgress = cardDeck[0] >= 2 ? 1 : 0;
                            int nextScreen = -1;
                            playAnim(2, 0, sprites3);
                            drawSprite(graphics, 71, 0, 0, 0, uiSprites, true);
                            playAnim(3, 0, sprites3);
                            drawSprite(graphics, 72, 0, 0, 113, uiSprites, true);
                            if (keyState[1] < 0)
                            {
                                // skip the entries that are not available
                                if (!GloftDEHO.active && !GloftDEHO.active && menuIndex == 4)
                                {
                                    menuIndex--;
                                }
                                // Example moving up from entry 4 with neither link and no
                                // progress: the first check gives 3, the step gives 2, the link
                                // checks give 1, and the progress check gives 0.
                                menuIndex--;
                                if (!GloftDEHO.active && menuIndex == 2)
                                {
                                    menuIndex--;
                                }
                                if (!GloftDEHO.active && menuIndex == 3)
                                {
                                    menuIndex--;
                                }
                                if (hasProgress == 0 && menuIndex == 1)
                                {
                                    menuIndex--;
                                }
                                if (menuIndex < 0)
                                {
                                    menuIndex = 0;
                                }
                            }
                            else if (keyState[2] < 0)
                            {
                                // Example moving down from entry 0 with no progress and neither
                                // link: 1 is skipped to 2, 2 to 3 and 3 to 4.
                                menuIndex++;
                                if (hasProgress == 0 && menuIndex == 1)
                                {
                                    menuIndex++;
                                }
                                if (!GloftDEHO.active && menuIndex == 2)
                                {
                                    menuIndex++;
                                }
                                if (!GloftDEHO.active && menuIndex == 3)
                                {
                                    menuIndex++;
                                }
                                if (menuIndex > 7)
                                {
                                    menuIndex = 7;
                                }
                            }
                            else if (keyState[5] < 0 || keyState[14] < 0)
                            {
                                switch (menuIndex)
                                {
                                    case 0:
                                        // With progress, entry 0 opens the confirm dialog in
                                        // lastState 166, where confirming starts a new game.
                                        // Without progress it starts loading at once unless
                                        // hasActiveGame reports a game, in which case the question
                                        // in lastState 173 asks first.
                                        if (cardDeck[0] >= 2)
                                        {
                                            menuChoice = 1;
                                            initialized = false;
                                            lastState = 166;
                                            nextSubState = 0;
                                        }
                                        else
                                        {
                                            if (!checkFinished())
                                            {
                                                continueGame = false;
                                                scoreCounter = 0;
                                                World.stage = 0;
                                                loadStep = 0;
                                                loadingDone = false;
                                                graphics.setClip(0, 0, 320, 225);
                                                loadingProgress = 0;
                                                drawLoadingScreen(true, true);
                                                loadingDone = false;
                                                GloftDEHO.stopAllSounds();
                                                System.gc();
                                                setGameState(6);
                                                return;
                                            }
                                            confirmAction = 0;
                                            nextScreen = 173;
                                        }
                                        continueGame = false;
                                        break;
                                    case 1:
                                        // Entry 1 with an active game asks the question first;
                                        // otherwise it reads the save data and opens level select,
                                        // taking the saved counter and stage unless freshStart is
                                        // set.
                                        if (checkFinished())
                                        {
                                            confirmAction = 1;
                                            nextScreen = 173;
                                            break;
                                        }
                                        continueGame = false;
                                        nextScreen = 109;
                                        loadSaveData();
                                        if (!freshStart)
                                        {
                                            savedCounter = savedValues[7];
                                            savedStage = savedValues[6];
                                        }
                                        break;
                                    case 2:
                                        // Entries 2 and 3 open the promotion screen only if it is still
                                        // active, then switch to the browsing screen with all
                                        // sounds stopped.
                                        if (GloftDEHO.active)
                                        {
                                            GloftDEHO.startScene(GloftDEHO.getString(96), 0);
                                            lastState = 159;
                                            firstLinkOpened = true;
                                            showConnecting(true);
                                            GloftDEHO.stopAllSounds();
                                        }
                                        break;
                                    case 3:
                                        if (GloftDEHO.active)
                                        {
                                            GloftDEHO.startScene(GloftDEHO.getString(96), 0);
                                            lastState = 159;
                                            secondLinkOpened = true;
                                            showConnecting(true);
                                            GloftDEHO.stopAllSounds();
                                        }
                                        break;
                                    case 4:
                                        nextScreen = 110;
                                        break;
                                    case 5:
                                        nextScreen = 112;
                                        optionsOpened = true;
                                        break;
                                    case 6:
                                        nextScreen = 111;
                                        break;
                                    case 7:
                                        // Entry 7 opens the confirm dialog with nextSubState -1,
                                        // so confirming exits the application instead of starting
                                        // a game.
                                        initialized = false;
                                        menuChoice = 1;
                                        lastState = 166;
                                        nextSubState = -1;
                                        GloftDEHO.stopSound(0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The menu is not drawn on the frame a link is opened, because the
                            // browsing screen takes over.
                            if (lastState != 159)
                            {
                                drawOptionsPanel(menuRedraw);
                            }
                            if (menuRedraw)
                            {
                                menuRedraw = false;
                            }
                            // Leaving for a sub screen stops the menu sound unless sound is off or
                            // the target is lastState 110; for level select the menu sounds and
                            // font images 2 and 3 are also released before the game load starts.
                            if (nextScreen != -1)
                            {
                                initialized = false;
                                lastState = nextScreen;
                                if (soundEnabled && lastState != 110)
                                {
                                    GloftDEHO.stopSound(0);
                                    if (lastState == 109)
                                    {
                                        GloftDEHO.unloadSound(0);
                                        GloftDEHO.unloadSound(6);
                                    }
                                    System.gc();
                                }
                                if (lastState == 109)
                                {
                                    fonts[0].images[2] = null;
                                    fonts[0].images[3] = null;
                                    System.gc();
                                    startGameLoad();
                                }
                                menuTime = (int) clockMillis;
                            }
                            break;
                        }
                    case 108:
                        // Return point of every sub screen: the first call only stamps menuTime,
                        // the second reloads font 0, picks the default entry and redraws the main
                        // menu in full.
                        if (!initialized)
                        {
                            menuTime = (int) clockMillis;
                            initialized = true;
                            break;
                        }
                        if (cardDeck[0] >= 2)
                        {
                            menuIndex = 1;
                        }
                        else
                        {
                            menuIndex = 0;
                        }
                        loadFontData(0, 4);
                        initFont(0, fonts[0]);
                        initialized = false;
                        menuRedraw = true;
                        lastState = 106;
                        break;
                    case 109:
                        // Level select: the back key returns through lastState 108, and when
                        // updateSelectScreen reports a choice the level load starts in gameState 6
                        // from loadStep 0.
                        if (!initialized)
                        {
                            resetMenuAnimation(true);
                            selectScroll = 0;
                            selectRedraw = true;
                            initialized = true;
                            initLevelSelect();
                        }
                        if (keyState[13] < 0)
                        {
                            submenuActive = false;
                            initialized = false;
                            lastState = 108;
                        }
                        if (updateMenuSelection(true, -1, false))
                        {
                            loadStep = 0;
                            loadingDone = false;
                            setGameState(6);
                        }
                        break;
                    case 110:
                        // Each of the three sub screens sets up on its first pass, draws every
                        // frame and returns to the main menu through lastState 108 on the back key.
                        if (!initialized)
                        {
                            menuIndex = 0;
                            selection = 0;
                            initialized = true;
                        }
                        drawSettingsMenu();
                        if (keyState[13] < 0)
                        {
                            submenuActive = false;
                            initialized = false;
                            lastState = 108;
                        }
                        break;
                    case 111:
                        if (!initialized)
                        {
                            initialized = true;
                            // The about text starts at scroll position 49.
                            aboutIndex = 49;
                            entryStartTime = (int) clockMillis;
                            submenuActive = false;
                        }
                        drawVersionScreen();
                        if (keyState[13] < 0)
                        {
                            submenuActive = false;
                            initialized = false;
                            lastState = 108;
                        }
                        break;
                    case 112:
                        if (!initialized)
                        {
                            menuIndex = 0;
                            selection = 0;
                            running = true;
                            initialized = true;
                        }
                        drawLevelSelect();
                        if (keyState[13] < 0)
                        {
                            submenuActive = false;
                            initialized = false;
                            lastState = 108;
                        }
                        break;
                    case 159:
                        {
                            // While neither confirm key is pressed, the directional and back keys
                            // are translated into the codes that GloftDEHO.handleKey takes; a
                            // confirm key sends 5.
                            int keyCode = 0;
                            if (keyState[5] >= 0 && keyState[14] >= 0)
                            {
                                if (keyState[3] < 0)
                                {
                                    keyCode = 3;
                                }
                                else if (keyState[4] < 0)
                                {
                                    keyCode = 4;
                                }
                                else if (keyState[2] < 0)
                                {
                                    keyCode = 2;
                                }
                                else if (keyState[1] < 0)
                                {
                                    keyCode = 1;
                                }
                                else if (keyState[13] < 0)
                                {
                                    keyCode = 6;
                                }
                            }
                            else
                            {
                                keyCode = 5;
                            }
                            // (the link has finished: stage 34 step 147 set exitRequested)
                            // When handleKey returns true and the link has finished, the menu pack
                            // is reloaded and loading restarts in lastState 102 with a progress
                            // bar, heading for the main menu; otherwise control goes back to the
                            // intro in lastState 105.
                            if (GloftDEHO.handleKey(keyCode))
                            {
                                if (exitRequested)
                                {
                                    drawBanner(false, -1);
                                    fillRect(0, 0, 320, 96, 16777215);
                                    fillRect(0, 86, 320, 2, 8899839);
                                    drawLine(0, 96, 320, 96, 6328552);
                                    drawLine(0, 97, 320, 97, 0);
                                    GloftDEHO.loadPack("/27", 0, false);
                                    fonts[0].drawString(graphics, GloftDEHO.getString(96), 160, 68, 17, 0, true);
                                    GloftDEHO.loadPack("/27", 0, false);
                                    GloftDEHO.loadPackRange("/27", 3, 1, true);
                                    showSplash = false;
                                    initialized = false;
                                    showProgress = true;
                                    loadStep = 0;
                                    nextSubState = 106;
                                    lastState = 102;
                                    clearKeyStates();
                                    setGameState(48);
                                    cheatLevel = -1;
                                    cheatStep = 0;
                                    return;
                                }
                                initialized = false;
                                lastState = 105;
                                break;
                            }
                            GloftDEHO.paintGame(graphics);
                            break;
                        }
                    case 161:
                        // First splash page, then the second: each stays until 3 seconds have
                        // passed, or until confirm once at least 1 second has passed, so confirm
                        // at 600 ms is ignored and confirm at 1200 ms moves on.
                        fillRect(0, 0, 320, 225, 0);
                        graphics.drawImage(images[3], 162, 82, 3);
                        graphics.drawImage(images[4], 160, 75 + images[3].getHeight() + 7, 17);
                        if (clockMillis - stepTime < 3000L && (keyState[5] >= 0 || clockMillis - stepTime < 1000L))
                        {
                            break;
                        }
                        stepTime = (int) clockMillis;
                        lastState = 162;
                        clearKeyStates();
                        break;
                    case 162:
                        fillRect(0, 0, 320, 225, 0);
                        fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(48, 1), 280, false), 160, 112, 3, 1, false);
                        if (clockMillis - stepTime < 3000L && (keyState[5] >= 0 || clockMillis - stepTime < 1000L))
                        {
                            break;
                        }
                        // The splash images are dropped once both pages have been shown, and the
                        // sound question opens with entry 1 selected.
                        images[0] = null;
                        images[3] = null;
                        images[4] = null;
                        lastState = 103;
                        initialized = false;
                        menuIndex = 1;
                        clearKeyStates();
                        break;
                    case 163:
                        // chapterIndex is reset before loadSaveData; any other value afterwards
                        // leads to the chapter pages with a fade, and -1 goes straight to the game
                        // load and level select.
                        chapterIndex = -1;
                        loadSaveData();
                        if (chapterIndex != -1)
                        {
                            indicatorFrame = 2;
                            chapterMusicStarted = false;
                            startFade(35);
                            lastState = 164;
                        }
                        else
                        {
                            startGameLoad();
                            lastState = 109;
                        }
                        initialized = false;
                        break;
                    case 164:
                        {
                            // The page of rankBytes at chapterPage is drawn each frame, while
                            // the fade runs until updateFade(35) reports done; the chapter music
                            // starts only once, guarded by chapterMusicStarted.
                            updateMenuSelection(initialized, rankBytes[chapterPage], false);
                            drawTitleStrip(indicatorFrame, 207, 24);
                            fillRect(0, -2, 320, 3, 16777215);
                            if (initialized)
                            {
                                fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(7, 1), 165, false), 75, -16, 6, 0, false);
                            }
                            if (!initialized)
                            {
                                if (updateFade(35))
                                {
                                    initialized = true;
                                    indicatorFrame = 0;
                                    menuTime = (int) clockMillis;
                                    if (!chapterMusicStarted)
                                    {
                                        chapterMusicStarted = true;
                                        startSound(6, 0, 1);
                                    }
                                }
                                break;
                            }
                            if (keyState[5] >= 0 && keyState[14] >= 0)
                            {
                                break;
                            }
                            // Each confirm shows the next page; with pages 3, 5 and then 0,
                            // confirming on the second page finds 0 at index 2 and starts the game
                            // load.
                            chapterPage++;
                            if (chapterPage > rankBytes.length - 1 || rankBytes[chapterPage] == 0)
                            {
                                startGameLoad();
                                lastState = 109;
                            }
                            initialized = false;
                            break;
                        }
                    // Confirm dialog: a repaint resets the answer to entry 1. Answer 0 either
                    // starts a new game or, when nextSubState is -1, exits the application; answer
                    // 1 returns to the main menu.
                    case 166:
                        if (busy)
                        {
                            initialized = false;
                            menuChoice = 1;
                        }
                        if (!initialized)
                        {
                            initialized = true;
                            menuRedraw = true;
                        }
                        drawConfirmDialog();
                        if (keyState[5] < 0)
                        {
                            if (menuChoice == 0)
                            {
                                if (nextSubState != -1)
                                {
                                    scoreCounter = 0;
                                    World.stage = 0;
                                    loadStep = 0;
                                    loadingDone = false;
                                    graphics.setClip(0, 0, 320, 225);
                                    loadingProgress = 0;
                                    drawLoadingScreen(true, true);
                                    loadingDone = false;
                                    GloftDEHO.stopAllSounds();
                                    System.gc();
                                    prepareNewGame();
                                    System.gc();
                                    // The new-game path assigns gameState directly after
                                    // prepareNewGame and returns right away.
                                    gameState = 6;
                                    return;
                                }
                                GloftDEHO.midlet.destroyApp(true);
                                break;
                            }
                            initialized = false;
                            lastState = 108;
                        }
                        break;
                    case 170:
                        {
                            // Chapter title: the chapter after World.stage is loaded once,
                            // and confirm is accepted only after chapterReady has been set,
                            // leading on to lastState 163.
                            if (!initialized)
                            {
                                chapterIndex = World.stage;
                                loadChapter(chapterIndex + 1);
                                initialized = true;
                                chapterSkipped = false;
                                chapterStartTime = (int) clockMillis;
                                titleAnimating = false;
                                titleVisible = true;
                                chapterReady = false;
                                clearKeyStates();
                            }
                            updateMenuSelection(initialized, chapterIndex + 1, true);
                            fonts[0].drawString(graphics, GloftDEHO.getString(297), 161, -15, 17, 0, true);
                            fonts[0].drawString(graphics, GloftDEHO.getString(297), 160, -16, 17, 1, true);
                            if (keyState[5] >= 0 && keyState[14] >= 0 || !chapterReady)
                            {
                                break;
                            }
                            lastState = 163;
                            break;
                        }
                    case 173:
                        // Continue question: answer 0 resumes the saved game in gameState 6.
                        // Answer 1 resets level progress and then, depending on confirmAction,
                        // opens level select with the menu sounds and font images released, or
                        // starts a new game from level 0.
                        if (busy)
                        {
                            initialized = false;
                            menuChoice = 1;
                        }
                        if (!initialized)
                        {
                            initialized = true;
                            menuRedraw = true;
                        }
                        drawConfirmDialog(316);
                        if (keyState[5] < 0)
                        {
                            if (menuChoice == 0)
                            {
                                continueGame = true;
                                loadStep = 0;
                                loadingDone = false;
                                setGameState(6);
                                break;
                            }
                            resetRound();
                            continueGame = false;
                            if (confirmAction == 1)
                            {
                                initialized = false;
                                lastState = 109;
                                loadSaveData();
                                if (!freshStart)
                                {
                                    savedCounter = savedValues[7];
                                    savedStage = savedValues[6];
                                }
                                if (soundEnabled)
                                {
                                    GloftDEHO.stopSound(0);
                                    GloftDEHO.unloadSound(0);
                                    GloftDEHO.unloadSound(6);
                                    System.gc();
                                }
                                fonts[0].images[2] = null;
                                fonts[0].images[3] = null;
                                System.gc();
                                startGameLoad();
                                menuTime = (int) clockMillis;
                                break;
                            }
                            scoreCounter = 0;
                            World.stage = 0;
                            loadStep = 0;
                            loadingDone = false;
                            graphics.setClip(0, 0, 320, 225);
                            loadingProgress = 0;
                            drawLoadingScreen(true, true);
                            loadingDone = false;
                            GloftDEHO.stopAllSounds();
                            System.gc();
                            setGameState(6);
                        }
                        break;
                    default:
                        break;
                }
                // handleMenuTouch runs after every front-end lastState that ends with break, but
                // not after those that return.
                handleMenuTouch();
                // key sequence that opens the level select screen
                if (keyState[1] < 0 && cheatStep == 0 || keyState[6] < 0 && cheatStep == 1 || keyState[6] < 0 && cheatStep == 2 || keyState[4] < 0 && cheatStep == 3
                        || keyState[2] < 0 && cheatStep == 4 || keyState[6] < 0 && cheatStep == 5)
                {
                    // Each correct key moves cheatStep on by one and ends the call; a wrong key
                    // does not reset the count, only key 11 does.
                    cheatStep++;
                    return;
                }
                if (keyState[3] < 0 && cheatStep == 6)
                {
                    // At step 6, key 3 opens the level list starting on level 1, while key 6 sets
                    // cheatEnabled instead.
                    cheatLevel = 0;
                    setGameState(50);
                    return;
                }
                if (keyState[6] < 0 && cheatStep == 6)
                {
                    cheatEnabled = true;
                    return;
                }
                if (keyState[11] < 0)
                {
                    cheatStep = 0;
                    return;
                }
                break;
            case 49:
                switch (lastState)
                {
                    case 113:
                        // Pause menu with four entries that wrap both ways. Entry 0 resumes, 1
                        // asks to quit to the main menu, 2 opens the second pause screen, and 3
                        // asks to exit the application.
                        if (!initialized)
                        {
                            // On entry the running play-time span is folded into playTime and the
                            // pause start is stamped for the later timer shift.
                            pauseStartTime = (int) clockMillis;
                            if (playTimeStart > 0)
                            {
                                playTime += elapsedSince(playTimeStart);
                                playTimeStart = 0;
                            }
                            loading = true;
                            menuIndex = 0;
                            initialized = true;
                        }
                        drawPauseMenu();
                        pendingAction = menuIndex;
                        if (keyState[1] < 0)
                        {
                            menuIndex--;
                            if (menuIndex < 0)
                            {
                                menuIndex = 3;
                            }
                            break;
                        }
                        if (keyState[2] < 0)
                        {
                            menuIndex = (byte) ((menuIndex + 1) % 4);
                            break;
                        }
                        if (keyState[5] < 0)
                        {
                            switch (menuIndex)
                            {
                                case 0:
                                    initialized = false;
                                    // Resuming restores gameState, lastState, initialized and
                                    // menuIndex from the snapshot and forces a full redraw.
                                    menuIndex = (byte) pauseReturn[3];
                                    initialized = pauseReturn[2] == 1;
                                    lastState = pauseReturn[1];
                                    setGameState(pauseReturn[0]);
                                    clearKeyStates();
                                    loading = true;
                                    // Resuming into gameState 35 always restarts it at lastState 91
                                    // with the cutscene's flags cleared and its index stepped back.
                                    if (gameState == 35)
                                    {
                                        lastState = 91;
                                        for (int i = 0; i < cellSeen.length; i++)
                                        {
                                            cellSeen[i] = false;
                                        }
                                        for (int i = 0; i < doneFlags.length; i++)
                                        {
                                            doneFlags[i] = false;
                                        }
                                        if (cutsceneIndex > 0)
                                        {
                                            cutsceneIndex--;
                                        }
                                    }
                                    // If sound 0 is in state 4 it is resumed; otherwise sound 7
                                    // restarts only for state 35, state 8 when the last mini game
                                    // was 9, and states 33 or 34 outside the listed subStates,
                                    // which are the ones already restored from the snapshot.
                                    if (soundEnabled)
                                    {
                                        int pausedState = pauseReturn[0];
                                        if (GloftDEHO.playerStates[0] == 4)
                                        {
                                            GloftDEHO.resumeTrack(0);
                                        }
                                        else if (pausedState == 35 || pausedState == 8 && lastMiniGame == 9 || pausedState == 33 && lastState != 39 && lastState != 46
                                                && lastState != 99 && lastState != 100 && lastState != 47 && lastState != 48 && lastState != 88 && lastState != 90
                                                && lastState != 89
                                                || pausedState == 34 && lastState != 154 && lastState != 155 && lastState != 85 && lastState != 86 && lastState != 146)
                                        {
                                            GloftDEHO.playSound(7, 0, 1000);
                                        }
                                    }
                                    // shift the running timers by the time spent paused
                                    playTime += elapsedSince(pauseStartTime);
                                    // Example: with pipeStartTime 10 000, a pause at 40 000 and a
                                    // resume at 52 000, it becomes 22 000, so the pipe timer
                                    // carries on from 30 000 ms.
                                    playTimeStart = (int) clockMillis;
                                    lastSpawnTime += elapsedSince(pauseStartTime);
                                    if (pipeStartTime > -1)
                                        pipeStartTime += elapsedSince(pauseStartTime);
                                    gameClockStart += elapsedSince(pauseStartTime);
                                    return;
                                case 1:
                                    // Before the quit confirmation, while a level is loaded, every
                                    // unit listed in dataA gets animation 0 on its first sprite;
                                    // unit entries are read from index 1.
                                    if (units != null)
                                    {
                                        for (int i = 0; i < slotCount; i++)
                                        {
                                            if (!notContains(dataA, i))
                                            {
                                                sprites[units[i + 1].ids[0]].setAnim(0);
                                            }
                                        }
                                    }
                                    menuChoice = 1;
                                    menuIndex = -1;
                                    lastState = 169;
                                    break;
                                case 2:
                                    initialized = false;
                                    lastState = 168;
                                    break;
                                case 3:
                                    menuIndex = -2;
                                    menuChoice = 1;
                                    lastState = 169;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 114:
                        // Transition into the pause menu: the slide runs with the top bar redrawn
                        // each step, and the menu opens in lastState 113 when it is done.
                        if (!initialized)
                        {
                            startTransition(1);
                            initialized = true;
                            transitionDone = false;
                        }
                        if (!transitionDone)
                        {
                            stepTransition(1);
                            graphics.setClip(0, 0, 320, 225);
                            drawTopBar(false, hudExpanded);
                            drawPanelFrame(false);
                            break;
                        }
                        initialized = false;
                        lastState = 113;
                        break;
                    case 168:
                        // Second pause screen with three wrapping entries; entry 2 returns to the
                        // main pause menu, doing the same sound restore and timer shift as a
                        // resume.
                        if (!initialized)
                        {
                            menuIndex = 0;
                            selection = 0;
                            initialized = true;
                            loading = true;
                        }
                        drawPauseMenu();
                        pendingAction = menuIndex;
                        if (keyState[1] < 0)
                        {
                            menuIndex--;
                            if (menuIndex < 0)
                            {
                                menuIndex = 2;
                            }
                            break;
                        }
                        if (keyState[2] < 0)
                        {
                            menuIndex = (byte) ((menuIndex + 1) % 3);
                            break;
                        }
                        if (keyState[5] < 0 && menuIndex == 2)
                        {
                            lastState = 113;
                            menuIndex = 0;
                            initialized = false;
                            if (soundEnabled)
                            {
                                int pausedState = pauseReturn[0];
                                if (GloftDEHO.playerStates[0] == 4)
                                {
                                    GloftDEHO.resumeTrack(0);
                                }
                                else if (pausedState == 35 || pausedState == 8 && lastMiniGame == 9 || pausedState == 33 && lastState != 39 && lastState != 46 && lastState != 99
                                        && lastState != 100 && lastState != 47 && lastState != 48 && lastState != 88 && lastState != 90 && lastState != 89
                                        || pausedState == 34 && lastState != 154 && lastState != 155 && lastState != 85 && lastState != 86 && lastState != 146)
                                {
                                    GloftDEHO.playSound(7, 0, 1000);
                                }
                            }
                            // lastState 113 stamps pauseStartTime again on its next first pass, so
                            // the next resume shifts only by the time after this point.
                            playTime += elapsedSince(pauseStartTime);
                            playTimeStart = (int) clockMillis;
                            lastSpawnTime += elapsedSince(pauseStartTime);
                            if (pipeStartTime > -1)
                                pipeStartTime += elapsedSince(pauseStartTime);
                            gameClockStart += elapsedSince(pauseStartTime);
                        }
                        break;
                    case 169:
                        // Confirm dialog of the pause menu: answer 0 quits to the main menu when
                        // menuIndex is -1 and exits the application otherwise; answer 1 returns to
                        // the pause menu.
                        if (busy)
                        {
                            drawPauseMenu();
                            menuChoice = 1;
                        }
                        drawConfirmDialog();
                        if (keyState[5] < 0)
                        {
                            if (menuChoice == 0)
                            {
                                if (menuIndex == -1)
                                {
                                    graphics.setClip(0, 0, 320, 225);
                                    loadingDone = false;
                                    loadingProgress = 0;
                                    drawLoadingScreen(false, false);
                                    // If an unload has just finished, this call only resets
                                    // unloadStep to 0 and waits for the next confirm; otherwise
                                    // steps 0 to 7 run one after another with the loading screen
                                    // redrawn after each.
                                    if (unloadStep == -1)
                                    {
                                        unloadStep = 0;
                                        break;
                                    }
                                    for (int step = 0; step <= 7; step++)
                                    {
                                        unloadStep = (byte) step;
                                        unloadStepResources(false);
                                        drawLoadingScreen(false, false);
                                    }
                                    // The menu pack is reopened and loading restarts at lastState
                                    // 102 with a progress bar and the main menu as its target; the
                                    // mini game is released first if its data is still held.
                                    GloftDEHO.loadPack("/27", 0, false);
                                    GloftDEHO.loadPackRange("/27", 3, 1, true);
                                    showSplash = false;
                                    initialized = false;
                                    showProgress = true;
                                    loadStep = 0;
                                    nextSubState = 106;
                                    lastState = 102;
                                    clearKeyStates();
                                    if (miniGameData != null)
                                    {
                                        releaseMiniGame();
                                    }
                                    setGameState(48);
                                    cheatLevel = -1;
                                    cheatStep = 0;
                                    return;
                                }
                                GloftDEHO.midlet.destroyApp(true);
                                break;
                            }
                            lastState = 113;
                            menuIndex = 0;
                            initialized = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 50:
                // Level list: 24 entries on a white screen at y = 10 + i * 8, so level 12 sits at
                // y 98; the entry equal to cheatLevel is drawn in the second font style.
                graphics.setColor(16777215);
                graphics.setClip(0, 0, 320, 225);
                graphics.fillRect(0, 0, 320, 225);
                fonts[0].drawString(graphics, "SELECT THE LEVEL", 160, 0, 17, 0);
                for (int i = 0; i < 24; i++)
                {
                    if (i == cheatLevel)
                    {
                        fonts[0].drawString(graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(i + 1)).toString(), 106,
                                10 + i * 8, 20, 1);
                    }
                    else
                    {
                        fonts[0].drawString(graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(i + 1)).toString(), 106,
                                10 + i * 8, 20, 0);
                    }
                }
                // Keys 1 and 2 move within levels 0 to 23 without wrapping; confirm resets
                // progress and loads the chosen level in gameState 6.
                if (keyState[1] < 0 && cheatLevel > 0)
                {
                    cheatLevel--;
                    return;
                }
                if (keyState[2] < 0 && cheatLevel < 23)
                {
                    cheatLevel++;
                    return;
                }
                if (keyState[5] < 0)
                {
                    continueGame = false;
                    resetRound();
                    loadStep = 0;
                    World.stage = cheatLevel;
                    loadingDone = false;
                    setGameState(6);
                    return;
                }
                break;
            case 58:
                {
                    // Balance game intro: the first pass draws the panel; the next call loads the
                    // game, keeps the current lastState and sets up the first tutorial step; after
                    // that the panel is redrawn each call until confirm starts play.
                    int showIntro = 0;
                    if (busy)
                    {
                        stateReady = false;
                    }
                    if (!stateReady)
                    {
                        drawMiniGameIntro(217, 229, 15, 218, -1, -1, true, 9);
                        stateReady = true;
                    }
                    else
                    {
                        if (!miniGameLoaded)
                        {
                            initLevel(24);
                            savedSubState = lastState;
                            miniGameLoaded = true;
                            lastState = 148;
                            saloonState[0] = 0;
                            saloonState[1] = 0;
                            saloonState[6] = 0;
                        }
                        else
                        {
                            showIntro = 1;
                        }
                        if (miniGameLoaded && keyState[5] < 0)
                        {
                            setGameState(59);
                            stateReady = false;
                            initialized = false;
                            // The camera target is moved far off screen and the camera reset
                            // before play begins.
                            targetX = -10000;
                            targetY = -10000;
                            snapToMarker(0);
                            showIntro = 0;
                            fullRepaint = false;
                        }
                    }
                    if (showIntro != 0)
                    {
                        drawMiniGameIntro(217, 229, 15, 218, -1, -1, false, 9);
                        // While the intro waits, 16 is added to the run-time slot each frame; the
                        // tutorial's first step sets it back to 0.
                        saloonState[1] += 16;
                        return;
                    }
                    break;
                }
            case 59:
                {
                    fullRepaint = false;
                    if (saloonState[6] > 0)
                    {
                        fillRect(0, 0, 320, 225, 0);
                    }
                    graphics.translate(0, -20);
                    graphics.setClip(0, 0, 320, 225);
                    int mainIndex = World.findSprite(1, 0);
                    Animation mainSprite = World.instances[mainIndex];
                    int secondIndex = World.findSprite(2, 0);
                    Animation secondSprite = World.instances[secondIndex];
                    int thirdIndex = World.findSprite(3, 0);
                    Animation thirdSprite = World.instances[thirdIndex];
                    if (saloonState[6] > 0)
                    {
                        World.paint(graphics);
                        fullRepaint = true;
                    }
                    graphics.translate(0, -20);
                    // The balance value in -127..127 becomes a gauge position: Java division
                    // truncates, so -127 gives -63 + 64 = 1 and 127 gives 127.
                    int gaugePos = saloonState[2] / 2 + 64;
                    switch (lastState)
                    {
                        case 148:
                            {
                                // Tutorial step 0 resets the slots and places the second and third
                                // actors on the first one with matching world data; step 1 waits
                                // one frame, and step 2 shows a message box until confirm.
                                if (saloonState[6] <= 2)
                                {
                                    if (saloonState[6] == 0)
                                    {
                                        showArrows = false;
                                        saloonState[1] = 0;
                                        saloonState[0] = 0;
                                        saloonState[2] = 0;
                                        saloonState[5] = 1;
                                        saloonState[7] = 0;
                                        saloonState[8] = 0;
                                        saloonState[9] = 0;
                                        saloonState[12] = 200;
                                        dialogVisible = false;
                                        World.targetX = -1000;
                                        World.targetY = -1000;
                                        mainSprite.setAnim(1);
                                        secondSprite.setAnim(mainSprite.sequence + 3);
                                        secondSprite.posX = mainSprite.posX;
                                        secondSprite.posY = mainSprite.posY;
                                        World.entityData[secondIndex][1] = World.entityData[mainIndex][1];
                                        World.entityData[secondIndex][2] = World.entityData[mainIndex][2];
                                        thirdSprite.setAnim(mainSprite.sequence);
                                        thirdSprite.posX = mainSprite.posX;
                                        thirdSprite.posY = mainSprite.posY;
                                        World.entityData[thirdIndex][1] = World.entityData[mainIndex][1];
                                        World.entityData[thirdIndex][2] = World.entityData[mainIndex][2];
                                        saloonState[6]++;
                                        break;
                                    }
                                    if (saloonState[6] == 1)
                                    {
                                        saloonState[6]++;
                                        break;
                                    }
                                    showArrows = false;
                                    drawCenteredText(220, 0);
                                    if (keyState[5] < 0)
                                    {
                                        saloonState[6]++;
                                        saloonTimer = clockMillis;
                                    }
                                    break;
                                }
                                // From step 3 on, pages from text 221 upward advance by themselves
                                // after 700 ms (1500 ms for page 1); once the counter reaches 6,
                                // that is page 5, play begins in lastState 151.
                                int page = saloonState[6] - 1;
                                showArrows = false;
                                drawTextAt(221 + page - 2, 0, 0, true);
                                long pageTime = clockMillis - saloonTimer;
                                if (page != 1 && pageTime >= 700L || pageTime >= 1500L)
                                {
                                    saloonState[6]++;
                                    saloonTimer = clockMillis;
                                }
                                if (page > 4)
                                {
                                    lastState = 151;
                                }
                                break;
                            }
                        case 149:
                        case 150:
                            // End screens: 149 shows sparkles and keeps the actors moving, 150
                            // does not; after 1 second a message box waits for confirm, which
                            // leads to unload state 60.
                            if (lastState == 149)
                            {
                                dialogVisible = true;
                            }
                            else
                            {
                                dialogVisible = false;
                            }
                            if (clockMillis - saloonTimer > 1000L)
                            {
                                showArrows = false;
                                if (lastState == 150)
                                {
                                    drawCenteredText(226, 0);
                                }
                                else
                                {
                                    drawCenteredText(225, 0);
                                }
                                if (keyState[5] < 0)
                                {
                                    setGameState(60);
                                }
                            }
                            if (lastState == 149)
                            {
                                updateSaloonActors(mainSprite, secondSprite, thirdSprite, mainIndex, secondIndex);
                            }
                            break;
                        case 151:
                            {
                                // The run time sets the speed: before 15 s one tick every 200 ms,
                                // from 15 s every 150 ms, and from 30 s every 100 ms; each change
                                // waits until the current animation finishes.
                                if (saloonState[1] < 15000)
                                {
                                    mainSprite.setAnim(1);
                                    saloonState[12] = 200;
                                }
                                else if (saloonState[1] < 30000)
                                {
                                    if (mainSprite.isFinished())
                                    {
                                        mainSprite.setAnim(2);
                                        saloonState[12] = 150;
                                    }
                                }
                                else if (mainSprite.isFinished())
                                {
                                    mainSprite.setAnim(3);
                                    saloonState[12] = 100;
                                }
                                World.entityData[mainIndex][3] = (short) mainSprite.sequence;
                                // During 15 to 17 s and 30 to 32 s string 227 flashes, shown in
                                // the first 250 ms of every 500.
                                if ((saloonState[1] >= 15000 && saloonState[1] <= 17000 || saloonState[1] >= 30000 && saloonState[1] <= 32000)
                                        && clockMillis % 500L < 250L)
                                {
                                    fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(227), 300, true), 160, 112, 17, 1, true);
                                }
                                // 0: centred, 1: near the edge, 2: out of balance
                                int zone = 0;
                                // Example: a balance value of 50 gives gauge 89, within 85..109,
                                // so zone 1; 43..84 is zone 0, and 17 or less or 110 or more is
                                // zone 2.
                                if (gaugePos > 17 && gaugePos < 110)
                                {
                                    if (gaugePos <= 42 || gaugePos >= 85)
                                    {
                                        zone = 1;
                                    }
                                }
                                else
                                {
                                    zone = 2;
                                }
                                // The second actor's animation follows the zone, except that a
                                // balance timer at -1000 overrides it with animation 8.
                                if (saloonState[11] <= -1000)
                                {
                                    secondSprite.setAnim(8);
                                }
                                else if (zone == 0)
                                {
                                    secondSprite.setAnim(mainSprite.sequence + 3);
                                }
                                else if (zone == 1)
                                {
                                    secondSprite.setAnim(6);
                                }
                                else if (zone == 2)
                                {
                                    secondSprite.setAnim(7);
                                }
                                thirdSprite.setAnim(mainSprite.sequence);
                                updateSaloonActors(mainSprite, secondSprite, thirdSprite, mainIndex, secondIndex);
                                // The balance timer rises by the frame time in zone 2, falls in
                                // zone 0, and resets to 0 in zone 1, each time kept within
                                // -1000..1000.
                                if (zone == 2)
                                {
                                    saloonState[11] += (int) frameDelta;
                                    if (saloonState[11] > 1000)
                                    {
                                        saloonState[11] = 1000;
                                    }
                                }
                                else if (zone == 0)
                                {
                                    saloonState[11] -= (int) frameDelta;
                                    if (saloonState[11] < -1000)
                                    {
                                        saloonState[11] = -1000;
                                    }
                                }
                                else
                                {
                                    saloonState[11] = 0;
                                }
                                // Key 4 pushes -6 and key 3 pushes +6. Without a key, a push of 6
                                // or more pulls back by 6, and anything between -5 and 5 is reset
                                // to 0.
                                int push = 0;
                                if (keyState[4] > 0)
                                {
                                    push = -6;
                                }
                                else if (keyState[3] > 0)
                                {
                                    push = 6;
                                }
                                else if (saloonState[8] >= 6)
                                {
                                    push = -6;
                                }
                                else if (saloonState[8] <= -6)
                                {
                                    push = 6;
                                }
                                else
                                {
                                    saloonState[8] = 0;
                                }
                                // Each time the tick accumulator reaches the period, points are
                                // added (20 in zone 0 when the balance timer is at -1000, 10
                                // otherwise in zone 0, 2 in zone 1, none in zone 2) and the
                                // balance value moves by drift plus push.
                                if (saloonState[9] >= saloonState[12])
                                {
                                    if (zone == 0)
                                    {
                                        if (saloonState[11] <= -1000)
                                        {
                                            saloonState[0] += 20;
                                        }
                                        else
                                        {
                                            saloonState[0] += 10;
                                        }
                                    }
                                    else if (zone == 1)
                                    {
                                        saloonState[0] += 2;
                                    }
                                    else if (zone == 2)
                                    {
                                        saloonState[0] += 0;
                                    }
                                    // After at least 500 ms of drift along its direction, while
                                    // the player pushes in zone 0 or 1, a draw of
                                    // GloftDEHO.random(0, 101) of 10 or less reverses the drift
                                    // direction.
                                    if (saloonState[10] >= 500 && (zone == 0 || zone == 1) && push != 0
                                            && GloftDEHO.random(0, 101) <= 10)
                                    {
                                        saloonState[5] *= -1;
                                        saloonState[10] = 0;
                                    }
                                    // Subtracting the period keeps the remainder, so a period of
                                    // 200 and an accumulator of 230 carry 30 into the next tick.
                                    saloonState[9] -= saloonState[12];
                                    // Example: direction 1, drift 12, push slot 0 and push -6 give
                                    // drift 15 after the clamp, push slot -6, and a balance change
                                    // of 9.
                                    int drift = 3 * saloonState[5];
                                    saloonState[7] += drift;
                                    saloonState[7] = GloftDEHO.clamp(saloonState[7], -15, 15);
                                    saloonState[8] += push;
                                    saloonState[8] = GloftDEHO.clamp(saloonState[8], -22, 22);
                                    saloonState[2] += saloonState[7] + saloonState[8];
                                    saloonState[2] = GloftDEHO.clamp(saloonState[2], -127, 127);
                                }
                                saloonState[1] += (int) frameDelta;
                                saloonState[9] += (int) frameDelta;
                                // The direction timer runs only while the drift is zero or has the
                                // same sign as the direction.
                                if (saloonState[7] >= 0 && saloonState[5] > 0 || saloonState[7] <= 0 && saloonState[5] < 0)
                                {
                                    saloonState[10] += (int) frameDelta;
                                }
                                // Reaching 30 s ends the run in lastState 149.
                                if (saloonState[1] >= 30000)
                                {
                                    secondSprite.setAnim(8);
                                    lastState = 149;
                                }
                                // A balance timer at 1000, after a full second in zone 2, ends the
                                // run: the second actor plays animation 9 on the first actor's
                                // spot, the third is moved off screen, and lastState 150 follows,
                                // or 149 if 30 s have already passed.
                                if (saloonState[11] >= 1000)
                                {
                                    secondSprite.setAnim(9);
                                    secondSprite.posX = mainSprite.posX;
                                    secondSprite.posY = mainSprite.posY;
                                    World.entityData[secondIndex][1] = World.entityData[mainIndex][1];
                                    World.entityData[secondIndex][2] = World.entityData[mainIndex][2];
                                    World.entityData[thirdIndex][1] = -1000;
                                    World.entityData[thirdIndex][2] = -1000;
                                    if (saloonState[1] >= 30000)
                                    {
                                        lastState = 149;
                                    }
                                    else
                                    {
                                        lastState = 150;
                                    }
                                    saloonTimer = clockMillis;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, 320, 225);
                    // The gauge and its two arrows appear once the tutorial has passed its first
                    // two steps; each arrow is drawn first in black one pixel down and right, then
                    // in colour on top.
                    if (lastState != 148 || saloonState[6] > 1)
                    {
                        drawPie(graphics, gaugePos, 128, 155);
                        for (int layer = 1; layer >= 0; layer--)
                        {
                            graphics.setColor(layer == 0 ? 16742400 : 0);
                            graphics.fillTriangle(124 + layer, 171 + layer + 32 - 16, 124 + layer, 155 + layer + 32 - 16, 116 + layer,
                                    163 + layer + 32 - 16);
                            graphics.fillTriangle(198 + layer, 171 + layer + 32 - 16, 198 + layer, 155 + layer + 32 - 16, 206 + layer,
                                    163 + layer + 32 - 16);
                        }
                    }
                    // The time bar below the play area is filled to 318 * runTime / 30000 pixels,
                    // so 159 at 15 s; after 30 s it blinks unless an end screen is showing.
                    if (saloonState[6] > 1)
                    {
                        graphics.setClip(0, 0, 320, 410);
                        graphics.setColor(0);
                        graphics.fillRect(0, 205, 320, 410);
                        fillRect(0, 199, 320, 12, 6381921);
                        if (saloonState[1] < 30000 || lastState == 149 || lastState == 150 || saloonState[1] % 500 < 250)
                        {
                            fillRect(1, 200, 318 * saloonState[1] / 30000, 10, 65280);
                        }
                    }
                    graphics.translate(0, 20);
                    if (dialogVisible)
                    {
                        addSparkle();
                        updateSparkles(true, 225, true);
                    }
                    // On lastState 150 the press-key string is drawn whenever toggleFlagTimed(500) returns
                    // true and key 14 is not pressed.
                    if ((lastState == 150 || lastState == 150) && toggleFlagTimed(500) && keyState[14] >= 0)
                    {
                        fonts[0].drawString(graphics, GloftDEHO.getString(9), 160, 223, 33, 1, true);
                    }
                    if (saloonState[6] > 1 && keyState[14] >= 0)
                    {
                        drawSoftKeyBar(false, 18);
                    }
                    // The exit key leaves through state 14's unload loop.
                    if (keyState[13] < 0)
                    {
                        setGameState(14);
                        return;
                    }
                    break;
                }
            // Balance game unload: same two-call pattern as state 23, with releaseMiniGame before
            // the step-by-step unload and a return to the album afterwards.
            case 60:
                fullRepaint = false;
                if (!stateReady)
                {
                    graphics.setClip(0, 0, 320, 225);
                    loadingDone = false;
                    loadingProgress = 0;
                    drawLoadingScreen(false, false);
                    stateReady = true;
                    return;
                }
                releaseMiniGame();
                unloadStep = 0;
                while (unloadStep != -1)
                {
                    unloadStepResources(false);
                }
                Debug.log("AFTER MASSIVE UNLOADING AFTER SALOON GAME");
                returnToAlbum();
                return;
            default:
                break;
        }
    }
// 游戏主界面

	static int menuCursor;
	static boolean visible;
	/**
	 * Value 168 switches `drawPauseMenu` to its three-item settings layout; 113 is set when the
	 * confirm dialog opens.
	 */
	/**
	 * Second-level state used inside gameState 45, 48, 49 and 59; it is also restored from
	 * pauseReturn when the pause menu resumes and from transitionSubState when a reverse
	 * transition ends.
	 */
	/**
	 * Step within the current stage. Cases assign it directly and the new step runs on the next
	 * frame, so a change is usually paired with clearing mirrored so the new step does its entry
	 * work.
	 */
	static int lastState;
	static int hoverIndex = -1;
	static Sprite[] itemSprites;
	static boolean softkeysShown;
	static boolean hudDirty;
	static boolean popupOpen;
	static int nextIndex;
	static boolean retryAllowed;
	static int timerStart;
	static int timerLimit;
	static int targetCol;
	static int targetRow;
	static boolean ready2;
	static int stageStartTime;
	static boolean cutscenePlaying;
	static int unlockStage;
	static int unlockTitle;
	static int unlockText;
	static boolean dialogDrawn = false;
	static boolean cutsceneActive;
	static boolean menuLocked;
	static boolean menuReady;
	static boolean turnStarted;
	static boolean[] actorActive;
	static boolean aiTurn;
	static int aiDelay;
	static boolean aiThinking = false;
	static int savedState = 0;
	static boolean achievedFlag = false;
	static int achievementId = 0;
	static boolean achievementShown = false;
	static boolean animating;
	static int effectId;
	static boolean swapPending = false;
	static boolean selectionLocked;
	static boolean succeeded;
	static boolean cutsceneBackdrop;
	static Animation activeDialog;
	/**
	 * Reel minigame state: [0] is how many reels have been stopped (0 to 3), [1..3] are each
	 * reel's horizontal offset in 0..319, [4] counts frames after all reels stop, [5..7] are the
	 * face indices shown, and [8..10] are the stop targets, where -1 means spinning and -2 means
	 * stopped.
	 */
	static int[] reelState = new int[11];
	static Image[] faceImages;
	static boolean counterAttack;
	static int destCol;
	static int destRow;
	static int resultStep;
	static int resultStepTime;
	static boolean resultStepInit;
	static int shownBonus = 0;
	static int bonusPercent = 0;
	static int totalScore = 0;
	static int targetScore = 0;
	static int savedScore = 0;
	static int rank = 0;
	static int battleSubState;
	static int battleStage;
	static boolean soundPlayed;
	static int loadTarget;
	/**
	 * Entries 0 to 3 record that a minigame intro has been seen and are indexed by minigameType
	 * (the reel game sets entry 3 itself); entries 5 to 7 are set when finishing a level unlocks a
	 * story stage in step 146.
	 */
	static boolean[] eventFlags = new boolean[8];
	static int attackerIndex;
	static boolean showLoading = true;
	static int cutsceneIndex;
	static boolean dialogMode;
	static boolean scoresComputed;
	static int saveMode;
	static boolean returnToMenu;
	static boolean showingMessage;
	static boolean rankShown;
	static boolean turnFinished;
	static boolean settingsChanged;
	/**
	 * Step that sub-state 174 returns to once its 1500 ms banner has been shown.
	 */
	static int ctrlFlag = -1;
	static int levelStartTime;
	static int pausedTime;
	static byte[] slotFlags;
	static int leaderIndex;
	static int[] endingState = new int[2];
	static int moveType;
	static int attackPower;
	static int maxDamage;
	static boolean scoreTick;
	static boolean flashing;
	static int loadingStage;
	static int hitTarget;
	static int itemsLeft;
	static boolean attackPending;
	static boolean actorHudVisible;
	static boolean showCursor;
	static int messageIndex;
	static boolean inBattle;
	static boolean menuVisible2;
	static boolean menuFlag;
	static int portraitOffset;
	static int victoryStart;
	static int backdrop;
	static int backdropX;
	static int backdropY;
	static boolean turnInitialized;
	static int victoryFramePending;
	static boolean dialogReady;
	static boolean choiceMade;
	static int choiceIndex;
	static boolean victoryDone;
	static boolean battleStarted;
	static boolean cameraArrived;
	static boolean cameraMoved;
	static boolean actorMoved;
	static int trapCol;
	static int trapRow;
	static boolean cutsceneLoaded;
	static int dialogTextId;
	static int dialogFrame;
	static int dialogCutscene;
	static boolean dialogDone;
	static int lastRound;
	static int cutsceneStart;
	static byte[] quizAnswers;
	static int quizIndex;
	static int quizTime;
	static int quizPhase;
	static int quizResult;
	static int answerColor;
	static boolean[] cinematicActor;
	static int moveStart;
	static boolean moving2;
	static int moveStartTick;
	static int targetY2;
	static int targetX2;
	static int fromY;
	static int fromX;
	static int cutsceneTime;
	static int returnStage;
	/**
	 * Time window of each script step in ms since cutsceneTime: [0] is the start and [1] the end,
	 * and a step is active while the elapsed time is strictly above the start and no more than the
	 * end. loadScript reads them as the stream values multiplied by 100.
	 */
	static int[][] tileOffsets;
	static int actionCount;
	static boolean fireNow;
	static int minigameType;
	static int minigameScore;
	static int pairsLeft;
	static boolean pairMatched;
	/**
	 * Start (clockMillis) of the current step of the battle sequence (stage 46); each step times
	 * its phases with elapsedSince(phaseTime).
	 */
	static int phaseTime;
	/** Set as a battle step of stage 46 starts its hit or effect. */
	static boolean showEffects;
	/**
	 * Stage the battle sequence goes to after its closing pause (step 33); -1 goes back to the
	 * board at afterState. setReturnStage sets it.
	 */
	static int nextStage = -1;
	/** When set, the end of a battle sends the current unit on through step 53 of the board. */
	static boolean returnToMap;
	/** Reel game (stage 55): its panel and bottom bar are redrawn while this is set. */
	static boolean redrawBoard;
	/** Rounds played in the card (3 rounds) and reel (1 round) games; card game text 55 + round. */
	static int roundIndex;
	/** Card game (stage 54): cards turned in the current pick (0 to 2). */
	static int cardsPicked;
	/** Card game: pairs found in a row, reset by a miss. */
	static int matchStreak;
	/** Card game: points of the found pairs, 3 each; the game's score. */
	static int matchPoints;
	/** Card game: set once the current pair's points are counted. */
	static boolean matchCounted;
	/** Card game: boards cleared since the board last grew (every third board grows it). */
	static int boardLevel;
	/** Quiz (stage 53): row (0 to 2) of the right answer, marked after the choice. */
	static int answerIndex;
	/** Reel game: set while a winning result is shown. */
	static boolean slotBonus;

	// 游戏状态机
	final void runStateMachine() throws Exception {
		// Drives one frame of the game: the outer switch on gameState picks the stage, an inner
		// switch on lastState picks the step within it, and each case both advances state and
		// draws that frame. Moves between stages use setGameState plus a new lastState; most steps run
		// their one-time setup while mirrored is false and then set it true. The stages shown are
		// the maze minigame, level-end dialogue and cutscenes, the result and rank screens with
		// saving, timed cutscene scripts, the battle action sequences, the quiz, card, slot and
		// reel minigames, and a random success roll. Timing comes from clockMillis and
		// elapsedSince, and input from keyState.
		switch (gameState) {
	
		// 迷宫小游戏初始化
		case 24:
			// Entry to the maze: it builds the grid, clears the per-step flags, and hands off
			// through stage 30 with transitionTarget/transitionSubState naming stage 25 and step 142 as the
			// destination.
			buildMaze();
			moving2 = false;
			mirrored = false;
			setGameState(30);
			transitionTarget = 25;
			transitionSubState = 142;
			break;

		// 迷宫逻辑更新
		case 25:
			// The side panel is redrawn only on the first play frame (142) or when the screen has
			// to be rebuilt, which keeps the per-frame cost to the board and top bar.
			if (loading || lastState == 142) {
				drawPanelFrame(false);
			}
			
			switch (lastState) {
			case 142:
				lastState = 143;
				headerHeight = 13;
				break;
			
			// 迷宫移动逻辑
			case 143:
				// A new step starts only when no 400 ms move is under way. Each direction checks
				// both the 0..5 grid bound and that the target cell is not a wall before changing
				// gridX/gridY.
				if (!stepInProgress) {
					// Moving up subtracts 64 from the view Y target while gridY drops by one. The
					// view offset always moves opposite to the grid step, so moving right
					// (gridX+1) moves targetX2 by -64.
					if (keyState[7] > 0 && gridY > 0 && mapGrid[gridX][gridY - 1] != 0) {
						stepInProgress = true;
						moveStartTick = (int)clockMillis;
						targetY2 = pathY2 - 64;
						targetX2 = pathX2;
						gridY--;
						// The cell is checked before it is marked, so a 2 here means the player
						// has walked back onto a visited cell, and mazeSteps = 2 ends the game as
						// a loss below.
						if (mapGrid[gridX][gridY] == 2) {
							mazeSteps = 2;
						}
						moveStart = (int)clockMillis;
						moving2 = true;
						facing = 1;
					}
					else if (keyState[8] > 0 && gridX < 5 && mapGrid[gridX + 1][gridY] != 0) {
						stepInProgress = true;
						moveStartTick = (int)clockMillis;
						targetX2 = pathX2 - 64;
						targetY2 = pathY2;
						gridX++;
						if (mapGrid[gridX][gridY] == 2) {
							mazeSteps = 2;
						}
						moveStart = (int)clockMillis;
						moving2 = true;
						facing = 0;
					}
					else if (keyState[9] > 0 && gridX > 0 && mapGrid[gridX - 1][gridY] != 0) {
						stepInProgress = true;
						moveStartTick = (int)clockMillis;
						targetX2 = pathX2 + 64;
						targetY2 = pathY2;
						gridX--;
						if (mapGrid[gridX][gridY] == 2) {
							mazeSteps = 2;
						}
						moveStart = (int)clockMillis;
						moving2 = true;
						facing = 2;
					}
					else if (keyState[10] > 0 && gridY < 5 && mapGrid[gridX][gridY + 1] != 0) {
						stepInProgress = true;
						moveStartTick = (int)clockMillis;
						targetY2 = pathY2 + 64;
						targetX2 = pathX2;
						gridY++;
						if (mapGrid[gridX][gridY] == 2) {
							mazeSteps = 2;
						}
						moveStart = (int)clockMillis;
						moving2 = true;
						facing = 3;
					}
					// 更新移动起点
					fromX = pathX2;
					fromY = pathY2;
				} else {
					// 插值移动动画
					int elapsed = (int)(clockMillis - moveStartTick);
					// Linear slide over 400 ms: with fromY = 0 and targetY2 = -64, 200 ms in gives
					// 0 + (-64)*200/400 = -32. After 400 ms the position is snapped to the target
					// exactly, so integer rounding never leaves it short.
					pathY2 = fromY + (targetY2 - fromY) * elapsed / 400;
					pathX2 = fromX + (targetX2 - fromX) * elapsed / 400;
					if (elapsed >= 400) {
						stepInProgress = false;
						lastMoveTime = (int)clockMillis;
						pathY2 = targetY2;
						pathX2 = targetX2;
					}
					// 标记格子已走过
					int moveEnd;
					// Marking the cell as visited waits 200 ms into the slide, so the old cell's
					// state stays on screen until the move is half done.
					if (moving2 && (moveEnd = (int)(clockMillis - moveStart)) >= 200) {
						moving2 = false;
						mapGrid[gridX][gridY] = 2;
					}
				}
				// 踩到走过的格子失败，全部走完成功
				if (mazeSteps == 2) {
					succeeded = false;
					mirrored = false;
					lastState = 144;
				} else if (!stepInProgress) {
					// Scans all 36 cells for a remaining 1. The break leaves only the inner loop,
					// but any 1 clears allVisited and nothing sets it back, so one unvisited cell
					// is enough to keep playing.
					int allVisited = 1;
					for (int row = 0; row < 6; row++) {
						for (int col = 0; col < 6; col++) {
							if (mapGrid[row][col] == 1) { allVisited = 0; break; }
						}
					}
					// Reaching here means every reachable cell is 2: this is a win, and mazeSteps
					// = 1 keeps the loss test above from firing on later frames.
					if (allVisited != 0) {
						mazeSteps = 1;
						succeeded = true;
						mirrored = false;
						lastState = 144;
					}
				}
				// 绘制迷宫
				World.paint(graphics);
				drawBoard();
				drawTopBar(false, false);
				fonts[0].drawString(graphics, GloftDEHO.getString(113), 160, 1, 17, 0, 1);
				fonts[0].drawString(graphics, GloftDEHO.getString(114), 160, 15, 17, 0);
				break;
			
			// 迷宫结果显示
			case 144:
				// The result sound plays once on entry, and moveStartTick is reused as the start
				// time of the result display.
				if (!mirrored) {
					mirrored = true;
					moveStartTick = (int)clockMillis;
					stepInProgress = true;
					if (succeeded) {
						startSound(6, 0, 1);
					} else {
						startSound(4, 0, 1);
					}
				}
				World.paint(graphics);
				drawBoard();
				headerHeight = 4;
				drawTopBar(false, false);
				minigameWon = succeeded;
				if (elapsedSince(moveStartTick) > 800) {
					drawResult(0, false);
				}
				// The result stays up for at least 800 ms. After that the confirm key leaves
				// early, and at 3800 ms the screen leaves by itself and goes through stage 30 back
				// to stage 8, step 49.
				if ((elapsedSince(moveStartTick) > 800 && keyState[5] < 0) || elapsedSince(moveStartTick) > 3800) {
					mirrored = false;
					headerHeight = 0;
					centerOn(currentPlayer);
					headerHeight = 0;
					setGameState(30);
					transitionTarget = 8;
					transitionSubState = 49;
					moveType = 5;
				}
				break;
			
			case 145:
				centerOn(currentPlayer);
				headerHeight = 0;
				setGameState(30);
				transitionTarget = 8;
				transitionSubState = 50;
				World.paint(graphics);
				drawBoard();
				fonts[0].drawString(graphics, GloftDEHO.getString(0), 160, 0, 17, 0);
				if (!mirrored) {
					mirrored = true;
					// Starting the clock 666 ms early makes the growing rectangle begin at a third
					// of full size instead of at nothing.
					moveStartTick = (int)clockMillis - 666;
				}
				// The rectangle grows from the centre (160, 112) and reaches 320x185 at 2000 ms.
				// For example at 666 ms the width is 320*666/2000 = 106, the height 61, and the
				// left edge is 160 - 53 = 107.
				fillRect(160 - 320 * elapsedSince(moveStartTick) / 2000 / 2,
						112 - 185 * elapsedSince(moveStartTick) / 2000 / 2,
						320 * elapsedSince(moveStartTick) / 2000,
						185 * elapsedSince(moveStartTick) / 2000, 0);
				break;
			}
			break;

		case 33:
			// The skip key (index 6) asks to leave the dialogue, except in step 39, in step 88
			// before its setup has run, and on level 23. The request is kept in blocked and acted
			// on only while dirty is false.
			if (keyState[6] < 0 && lastState != 39 && (lastState != 88 || lastState == 88 && mirrored) && World.stage != 23) {
				blocked = true;
			}
			if (blocked && !dirty) {
				blocked = false;
				achievedFlag = false;
				focusOn(true, currentPlayer);
				ready2 = false;
				resetInput(true);
				mirrored = false;
				if (soundEnabled) {
					GloftDEHO.stopSound(0);
				}
				endFlag = true;
				// nextDelay is the stage passed to setGameState below. It stays 8 except on the two
				// dialogue-mode paths, which move to stage 34 step 154.
				int nextDelay = 8;
				if (menuVisible2) {
					endFlag = true;
					flashing = true;
					lastState = 1;
				}
				else if (!dialogMode) {
					setTurnPhase(4, false);
					if (World.challengeMode) {
						lastState = 9;
					} else {
						lastState = 64;
					}
					turnStarted = false;
					turnInitialized = false;
				} else {
					if (World.challengeMode) {
						lastState = 154;
						nextDelay = 34;
						currentPlayer = nextIndex;
						mirrored = false;
					} else if (units[currentPlayer].lives == lastRound) {
						nextDelay = 34;
						lastState = 154;
						currentPlayer = nextIndex;
						mirrored = false;
					} else {
						prepareActor(currentPlayer);
						centerOn(currentPlayer);
						lastState = 9;
						turnStarted = false;
						showCursor = true;
						endFlag = true;
					}
					dialogMode = false;
					turnInitialized = false;
				}
				setGameState(nextDelay);
				cutsceneBackdrop = false;
				// A pending swap puts actors 1..slotCount back at tile 26. Then every slot listed
				// in dataA has its first sprite reset to animation 0.
				if (swapPending) {
					swapPending = false;
					for (int i = 1; i <= slotCount; i++) {
						World.resetActor(i, World.findEntity(26, -1), false);
					}
					for (int i = 0; i < slotCount; i++) {
						if (!notContains(dataA, i)) {
							Animation anim1;
							(anim1 = sprites[units[i + 1].ids[0]]).setAnim(0);
						}
					}
				}
			}
			
			switch (lastState) {
			case 39:
				// endingState[0] runs this step in phases: 0 sets the backdrop, 1 runs a
				// two-option choice, 2 waits one frame for the mirrored setup, and the next frame
				// moves to step 40.
				if (endingState[0] == 0) {
					endingState[0] = 1;
					setBackdrop(0, 15);
					choiceIndex = 0;
					break;
				}
				else if (endingState[0] == 1) {
					graphics.setClip(0, 0, 320, 225);
					drawScreenFrame(false, -1, 46, false);
					fillRect(0, 188, 320, 22, 16777215);
					fillRect(0, 190, 320, 18, 6328552);
					fillRect(0, 210, 320, 3, 0);
					drawSoftkeys();
					drawOptionListShort(228, true, 156, 2, choiceIndex, -1, 88, 78, 144, true, 0);
					// Up and down wrap choiceIndex between 0 and 1. The returns skip the shared
					// effect update at the end of the stage for that frame.
					if (keyState[1] < 0) {
						choiceIndex--;
						if (choiceIndex < 0) {
							choiceIndex = 1;
							return;
						}
					} else if (keyState[2] < 0) {
						choiceIndex = (choiceIndex + 1) % 2;
						return;
					} else if (keyState[5] < 0) {
						// The choice is stored as endingState[1] = 1 for option 0 and 0 for option
						// 1, then saved at once with saveState.
						endingState[0] = 2;
						if (choiceIndex == 0) {
							endingState[1] = 1;
						} else {
							endingState[1] = 0;
						}
						saveState(true);
						resetInput(true);
					}
					return;
				} else if (!mirrored) {
					dialogDrawn = false;
					mirrored = true;
					break;
				} else {
					confirmed = false;
					mirrored = false;
					dialogDrawn = false;
					menuVisible2 = true;
					lastState = 40;
				}
				break;
			
			case 40:
				if (!mirrored) {
					startSound(7, 0, 1000);
					mirrored = true;
					backdrop = 34;
					setBackdrop(0, 16);
					break;
				}
				else if (confirmed) {
					cutsceneBackdrop = true;
					lastState = 41;
					mirrored = false;
					// If the first script command is opcode 8, the view is scrolled to its
					// coordinates and redrawn before the cutscene begins.
					if (scriptCommands[0][0][0] == 8) {
						centerOnTile(scriptCommands[0][0][1], scriptCommands[0][0][2], 0);
						World.mapChanged = true;
						World.paint(graphics);
					}
					setCameraMode(-1);
				}
				drawScreenFrame(false, -1, 46, false);
				fillRect(0, 188, 320, 22, 16777215);
				fillRect(0, 190, 320, 18, 6328552);
				fillRect(0, 210, 320, 3, 0);
				drawEmblem(160, 42, 2);
				fillRect(0, 22, 320, 18, 12594220);
				fillRect(0, 22, 320, 1, 12632256);
				fonts[0].drawStringShadowed(graphics, GloftDEHO.getText(0, 2), 160, 27, 17, 1, false);
				fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(dialogTextId, 2), 304, false), 160, 160, 3, 0);
				fonts[0].drawStringShadowed(graphics, new StringBuffer().append(GloftDEHO.getString(271)).append(World.stage + 1).toString(), 13, 10, 6, 0, true);
				drawSoftkeys();
				if (confirmed) {
					loadDialog(0, 1);
					dialogDone = stepCell();
				}
				// Confirm either steps the dialogue with stepCell, whose result tells whether it
				// has run out, or, once it is done, sets confirmed. Setting confirmed moves to
				// step 41 on the next frame.
				if (keyState[5] < 0 && !confirmed) {
					if (dialogDone) {
						confirmed = true;
						resetInput(true);
						phaseStartTime = (int)clockMillis;
					} else {
						dialogDone = stepCell();
					}
				}
				break;
			
			case 41:
				if (!cutsceneLoaded) {
					loadCutscene(-1);
					graphics.setClip(0, 0, 320, 225);
					drawStageView(backdrop, 0, 0, false);
					break;
				}
				// A dialogue cell can carry a cutscene (dialogCutscene is not -1). In that case
				// the script stage 35 plays it and then returns to stage 33 step 43 through
				// returnStage/returnSubState.
				if (dialogCutscene != -1) {
					swapPending = true;
					returnStage = 33;
					returnSubState = 43;
					setGameState(35);
					lastState = 91;
				} else {
					dialogDrawn = false;
					showDefaultHint(0);
					lastState = 42;
				}
				mirrored = false;
				clearKeyStates();
				break;
			
			case 42:
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawCenteredText(dialogTextId, 2);
				drawStageView(backdrop, 0, 0, false);
				drawSoftkeys();
				if (keyState[5] < 0) {
					lastState = 43;
				}
				break;
			
			case 43:
				if (dialogDone) {
					showDefaultHint(0);
					lastState = 44;
					// Dialogue set 2 is tried first. When loadDialog reports failure, set 3 is
					// loaded and step 46 is used instead of 44.
					if (!loadDialog(0, 2)) {
						loadDialog(0, 3);
						lastState = 46;
					}
					dialogDrawn = false;
					mirrored = false;
					stepCell();
					dialogDone = false;
					break;
				} else {
					dialogDone = stepCell();
				}
				if (dialogCutscene != -1) {
					returnStage = 33;
					returnSubState = 43;
					setGameState(35);
					lastState = 91;
				} else {
					showDefaultHint(0);
					lastState = 42;
				}
				mirrored = false;
				dialogDrawn = false;
				break;
			
			case 44:
				// The step advances on confirm, or by itself 3500 ms after the dialogue has
				// finished. A finished dialogue leaves for step 99, or for stage 34 step 84 on
				// level 23.
				if (keyState[5] < 0 || dialogDone && elapsedSince(phaseStartTime) > 3500) {
					if (dialogDone) {
						if (World.stage != 23) {
							lastState = 99;
						} else {
							setGameState(34);
							lastState = 84;
						}
						phaseStartTime = (int)clockMillis;
						mirrored = false;
					} else {
						cutsceneActive = false;
						dialogDrawn = false;
						dialogDone = stepCell();
						// Steps that carry a cutscene go to stage 35 and come back to step 45,
						// which continues the same dialogue after playback.
						if (dialogCutscene != -1) {
							swapPending = true;
							cutsceneActive = true;
							returnStage = 33;
							returnSubState = 45;
							drawStageView(backdrop, 0, 0, false);
							setGameState(35);
							lastState = 91;
						} else if (dialogDone) {
							soundPlayed = false;
							resetInput(true);
						}
					}
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(backdrop, 0, 0, false);
				drawSoftkeys();
				if (!cutsceneActive) {
					// Frame id 99 means a text-only dialogue. Any other id draws that UI frame
					// behind the text.
					if (dialogFrame == 99) {
						drawCenteredText(dialogTextId, 2);
					} else {
						drawSprite(graphics, dialogFrame, 0, 0, 225, uiSprites, true);
						drawTextPanel(dialogTextId, 2, 0, false);
					}
				}
				if (dialogDone && !soundPlayed) {
					soundPlayed = true;
					if (soundEnabled) {
						GloftDEHO.stopSound(0);
						GloftDEHO.playSound(5, 0, 1);
					}
					phaseStartTime = (int)clockMillis;
				}
				break;
			
			case 45:
				if (dialogDone) {
					if (World.stage != 23) {
						loadDialog(0, 3);
						lastState = 46;
						stepCell();
					} else {
						setGameState(34);
						lastState = 84;
					}
					mirrored = false;
					dialogDone = false;
					break;
				}
				dialogDone = stepCell();
				if (dialogCutscene != -1) {
					returnStage = 33;
					returnSubState = 45;
					setGameState(35);
					lastState = 91;
				} else {
					showDefaultHint(0);
					lastState = 44;
					if (dialogDone) {
						if (soundEnabled) {
							GloftDEHO.stopSound(0);
							GloftDEHO.playSound(5, 0, 1);
						}
						phaseStartTime = (int)clockMillis;
						resetInput(true);
					}
				}
				dialogDrawn = false;
				mirrored = false;
				cutsceneActive = false;
				break;
			
			case 46:
				if (!mirrored) {
					cutsceneBackdrop = false;
					mirrored = true;
					dialogDrawn = false;
					phaseStartTime = (int)clockMillis;
					showDefaultHint(0);
					playMusic(5, 20);
					World.paint(graphics);
					graphics.setClip(0, 0, 320, 225);
					drawStageView(backdrop, 0, 0, false);
					if (soundEnabled) {
						GloftDEHO.stopSound(0);
						GloftDEHO.playSound(5, 0, 1);
					}
					if (swapPending) {
						swapPending = false;
						for (int i = 1; i <= slotCount; i++) {
							World.resetActor(i, World.findEntity(26, -1), false);
						}
					}
					break;
				} else {
					World.paint(graphics);
					graphics.setClip(0, 0, 320, 225);
					drawCenteredText(dialogTextId, 2);
					drawStageView(backdrop, 0, 0, false);
					drawSoftkeys();
					if (keyState[5] < 0) {
						// When returnState is 64 or 9 the scene goes to the step 100 victory
						// exchange. Otherwise it goes to the step 99 wipe.
						if (returnState == 64 || returnState == 9) {
							menuVisible2 = false;
							lastState = 100;
						} else {
							lastState = 99;
							phaseStartTime = (int)clockMillis;
						}
					}
					break;
				}
			
			case 47:
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				if (!mirrored) {
					drawBanner(true, 14);
					drawPortrait(0);
					// victoryFramePending is set by step 100. The frame is reset once after it
					// finishes, so it can play again later.
					if (victoryFramePending == 1 && isSpriteDone(dialogFrame)) {
						resetCounter(dialogFrame);
						victoryFramePending = 0;
					}
					// The overlay and portrait play for 800 ms before the dialogue box is shown.
					// The start sound is skipped for return states 64 and 9.
					if (elapsedSince(victoryStart) > 800) {
						showDefaultHint(0);
						mirrored = true;
						dialogDrawn = false;
						endCutscene();
						if (returnState != 64 && returnState != 9) {
							startSound(2, 0, 1);
						}
					}
				} else {
					drawPanelFrame(true);
					drawTopBar(true, showCursor);
					drawPortrait(0);
					drawTextPanel(dialogTextId, 2, 0, true);
					drawSoftkeys();
					portraitOffset = 0;
				}
				if (mirrored && keyState[5] < 0) {
					if (dialogDone) {
						lastState = 48;
					} else {
						dialogDone = stepCell();
					}
					mirrored = false;
				}
				break;
			
			case 48:
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				if (!mirrored) {
					if (!inBattle) {
						drawStageView(34, 0, 0, false);
					} else {
						drawPanelFrame(true);
						drawTopBar(true, showCursor);
					}
					mirrored = true;
					victoryDone = true;
					resetInput(true);
				}
				setGameState(39);
				// The return target moves into savedState and returnState is cleared before
				// control goes to stage 39.
				savedState = returnState;
				returnState = 0;
				setReturnStage(false, 8);
				break;
			
			case 88:
				World.paint(graphics);
				updateEffect(effectId);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(34, 0, 0, false);
				if (!mirrored) {
					// the caught objective sparkles (updateEffect here, in stage 46 and in the
					// computer's win at stage 34 step 154)
					startEffect(effectId);
					setActorAnim(currentPlayer, 2, 2);
					dialogMode = true;
					resetInput(true);
					showDefaultHint(0);
					// Marker positions are 8-bit fixed point, so >> 8 gives pixels. The marker Y
					// is drawn 20 pixels lower.
					markerX = World.instances[World.targetIndex].posX >> 8;
					markerY = (World.instances[World.targetIndex].posY >> 8) + 20;
					byte b1 = 0;
					byte b2 = 1;
					// Outside challenge mode the camera offset comes from the current spawn point,
					// and the index then moves round-robin. For example with 3 spawn points, index
					// 2 wraps back to 0.
					if (!World.challengeMode) {
						b1 = World.spawnPoints[World.spawnIndex][0];
						b2 = World.spawnPoints[World.spawnIndex][1];
					}
					World.spawnIndex = (World.spawnIndex + 1) % World.spawnPoints.length;
					World.moveTo(units[currentPlayer].pos[0] >> 6, units[currentPlayer].pos[1] >> 6,
							false, b1, b2);
					mirrored = true;
					dialogDrawn = false;
				} else {
					drawPortrait(0);
					drawTextPanel(messageIndex, 0, 0, false);
				}
				if (mirrored && keyState[5] < 0 && !animating) {
					if (World.challengeMode) {
						blocked = false;
						setGameState(34);
						lastState = 154;
						dialogMode = false;
						currentPlayer = nextIndex;
					} else {
						lastState = 90;
					}
					mirrored = false;
				}
				drawSoftkeys();
				break;
			
			case 89:
				if (!mirrored) {
					playMusic(5, 0);
					++messageIndex;
					mirrored = true;
					dialogDrawn = false;
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(34, 0, 0, false);
				drawPortrait(0);
				drawTextPanel(messageIndex, 0, 0, false);
				drawSoftkeys();
				if (mirrored && keyState[5] < 0) {
					centerOn(currentPlayer);
					lastState = returnState;
					setGameState(8);
					turnStarted = false;
					turnInitialized = false;
					dialogMode = false;
					showCursor = true;
					endFlag = true;
				}
				break;
			
			case 90:
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(34, 0, 0, false);
				drawPortrait(0);
				if (!mirrored) {
					roundStartTime = (int)clockMillis;
					mirrored = true;
					break;
				} else {
					fillBanner(0, 36, 320, 28, 12594220);
					fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(26 + units[currentPlayer].typeIndex), 160, 53, 33, 1, true);
					// Lives are lowered only for the drawRankingRows call and restored straight after,
					// so the display shows one fewer than the stored count.
					units[currentPlayer].lives--;
					drawRankingRows(112);
					units[currentPlayer].lives++;
					// The banner must show for 2000 ms before the softkeys and confirm key are
					// active.
					if (elapsedSince(roundStartTime) > 2000) {
						drawSoftkeys();
						if (keyState[5] < 0) {
							if (units[currentPlayer].lives == lastRound) {
								blocked = false;
								setGameState(34);
								lastState = 154;
								dialogMode = false;
							} else {
								lastState = 89;
							}
							mirrored = false;
						}
					}
					break;
				}
			
			case 99: {
				// 从左向右的黑幕过渡
				int animProgress = 320 * elapsedSince(phaseStartTime) / 500;
				if (elapsedSince(phaseStartTime) > 500) {
					if (!mirrored) {
						animProgress = 320;
						mirrored = true;
					} else {
						playMusic(5, 0);
						cutsceneBackdrop = false;
						if (swapPending) {
							swapPending = false;
							for (int i = 1; i <= slotCount; i++) {
								World.resetActor(i, World.findEntity(26, -1), false);
							}
						}
						setGameState(47);
						lastState = 94;
						mirrored = false;
					}
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(backdrop, 0, 0, false);
				graphics.setClip(0, 0, animProgress, 225);
				fillRect(0, 0, animProgress, 225, 0);
				if (World.challengeMode) {
					fillBanner(0, 6, 320, 22, 2932886);
				}
				drawPortrait(0);
				graphics.setClip(0, 0, 320, 225);
				break;
			}
			
			case 100:
				lastState = 47;
				mirrored = false;
				victoryStart = (int)clockMillis;
				// Return states other than 64 and 9 are turned into 57, and the victory dialogue
				// is loaded with the actor's lives as its first argument.
				if (returnState != 64 && returnState != 9) {
					returnState = 57;
					loadDialog(units[currentPlayer].lives, 5);
				}
				dialogDone = stepCell();
				resetCounter(dialogFrame);
				victoryFramePending = 1;
				break;
			
			case 174:
				// A screen rebuild clears mirrored, which runs the entry work (including
				// the save) again.
				if (loading || busy) {
					mirrored = false;
				}
				if (!mirrored) {
					resetInput(true);
					phaseStartTime = (int)clockMillis;
					mirrored = true;
					saveState(true);
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawBackdrop(34, 0, 0, false, false);
				fillBanner(0, 41, 320, 22, 12594220);
				fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(317), 160, 48, 17, 1, true);
				// After 1500 ms this step goes back to the step saved in ctrlFlag and clears the
				// skip and turn flags.
				if (elapsedSince(phaseStartTime) > 1500) {
					lastState = ctrlFlag;
					mirrored = false;
					dirty = false;
					turnStarted = false;
					blocked = false;
				}
				break;
			}
			updateEffects();
			break;

		case 34:
			// Skipping is not accepted in the result, save and ending steps (85, 86, 146, 154,
			// 155) or on level 23. An accepted skip jumps straight to the step 85 results.
			if (keyState[6] < 0 && lastState != 85 && lastState != 86 && lastState != 146 && lastState != 155 && lastState != 154 && World.stage != 23) {
				blocked = true;
			}
			if (blocked && lastState != 85 && lastState != 86 && lastState != 146) {
				blocked = false;
				mirrored = false;
				lastState = 85;
				unloadStep = 0;
				if (soundEnabled) {
					GloftDEHO.stopSound(0);
				}
			}
			
			switch (lastState) {
			case 80:
				units[rivalIndex].phase = 0;
				units[leaderIndex].phase = 0;
				mirrored = false;
				dialogDrawn = false;
				menuVisible2 = false;
				selectionLocked = false;
				cutsceneIndex = cutsceneStart;
				// Time spent paused is taken out before turning milliseconds into seconds. For
				// example 95000 ms elapsed with 5000 paused gives 90 s.
				timeLeft = ((int)clockMillis - levelStartTime - pausedTime) / 1000;
				// A level whose entry in levelUnlocked is 0 skips the closing dialogue and goes
				// straight to the results.
				if (World.levelUnlocked[World.stage] == 0) {
					lastState = 85;
					unloadStep = 0;
					scoresComputed = false;
					break;
				} else {
					loadDialog(0, 6);
					dialogDone = stepCell();
				}
				
				lastState = 81;
				cutsceneBackdrop = true;
				backdrop = 34;
				if (!GloftDEHO.isPlayerPlaying(0)) {
					startSound(7, 0, 1000);
				}
				if (dialogCutscene != -1) {
					swapPending = true;
					resetInput(true);
					returnStage = 34;
					returnSubState = 82;
					setGameState(35);
					lastState = 91;
				}
				break;
			
			case 81:
				selectionLocked = false;
				if (!mirrored) {
					mirrored = true;
					dialogDrawn = false;
					cutsceneActive = false;
					dialogReady = false;
					resetInput(true);
					showDefaultHint(0);
				}
				if (keyState[5] < 0) {
					if (dialogDone) {
						lastState = 83;
					} else {
						cutsceneActive = false;
						dialogDone = stepCell();
						// Frames other than the text-only id 99 are reset so their animation
						// starts over on each new dialogue cell.
						if (dialogFrame != 99) {
							resetCounter(dialogFrame);
						}
						if (dialogCutscene != -1) {
							swapPending = true;
							cutsceneActive = true;
							resetInput(true);
							returnStage = 34;
							returnSubState = 82;
							drawStageView(backdrop, 0, 0, false);
							setGameState(35);
							lastState = 91;
						}
					}
					mirrored = false;
					dialogDrawn = false;
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(34, 0, 0, false);
				drawSoftkeys();
				if (!cutsceneActive) {
					if (dialogFrame == 99) {
						drawCenteredText(dialogTextId, 2);
					} else {
						drawSprite(graphics, dialogFrame, 0, 0, 225, uiSprites, true);
						drawTextPanel(dialogTextId, 2, 0, false);
					}
				}
				break;
			
			case 82:
				if (dialogDone) {
					lastState = 83;
					mirrored = false;
					showDefaultHint(0);
					break;
				} else {
					dialogDone = stepCell();
					lastState = 81;
					dialogReady = false;
				}
				break;
			
			case 83:
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(34, 0, 0, false);
				drawSoftkeys();
				if (!mirrored) {
					cutsceneBackdrop = true;
					loadDialog(0, 10);
					dialogDone = stepCell();
					dialogDrawn = false;
					mirrored = true;
					break;
				} else {
					drawCenteredText(dialogTextId, 2);
					if (keyState[5] < 0) {
						if (dialogDone) {
							lastState = 84;
							mirrored = false;
							break;
						}
						dialogDone = stepCell();
						dialogDrawn = false;
					}
					break;
				}
			
			case 84:
				graphics.setClip(0, 0, 320, 225);
				drawScreenFrame(false, -1, 46, false);
				fillRect(0, 188, 320, 22, 16777215);
				fillRect(0, 190, 320, 18, 6328552);
				fillRect(0, 210, 320, 3, 0);
				if (!mirrored) {
					cutsceneBackdrop = false;
					dialogDrawn = false;
					resetInput(true);
					setBackdrop(0, 15);
					loadDialog(0, 11);
					dialogDone = stepCell();
					mirrored = true;
				} else {
					drawEmblem(160, 42, 2);
					fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(dialogTextId, 2), 304, false), 160, 160, 3, 0);
					if (keyState[5] < 0) {
						if (dialogDone) {
							mirrored = false;
							// On every level but 23 this moves to the results. Level 23 records a
							// fixed 100 for the next level number and goes to the step 147 ending.
							if (World.stage != 23) {
								resultStep = 4;
								lastState = 85;
								scoresComputed = false;
							} else {
								setApproval(World.stage + 1, 100, true);
								lastState = 147;
							}
							unloadStep = 0;
							if (soundEnabled) {
								GloftDEHO.stopSound(0);
							}
						} else {
							dialogDrawn = false;
							dialogDone = stepCell();
						}
					}
				}
				drawSoftkeys();
				break;
			
			// 关卡结算：逐项显示得分
			case 85:
				// A screen rebuild clears mirrored, so the full static results screen is drawn
				// again on the next pass.
				if (loading || busy) {
					mirrored = false;
				}
				if (!mirrored) {
					graphics.setClip(0, 0, 320, 225);
					drawScreenFrame(false, -1, 46, false);
					drawEmblem(111, 122, 2);
					drawResultRow(true, false, 0);
					drawResultRow(true, false, 1);
					if (!World.challengeMode) {
						drawResultRow(true, false, 2);
					}
					fillBanner(0, 12, 320, 22, 2932886);
					fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(297), 160, 19, 17, 1, true);
					drawResultBackground(16092595);
					drawStatusBar(totalScore, true, false, false, true, -1, -1);
				}
				if (!mirrored) {
					phaseStartTime = (int)clockMillis;
					resultStep = 4;
					mirrored = true;
					// computeScores runs once per visit. totalScore and rank are swapped for the
					// computed values only long enough for recordScore to store them, then put
					// back, so the tally in step 86 starts from the old total.
					if (!scoresComputed) {
						computeScores();
						int savedTotal = totalScore;
						int savedRank = rank;
						totalScore = scoreArray[7];
						rank = scoreArray[6];
						setApproval(World.stage + 1, scoreArray[5], true);
						totalScore = savedTotal;
						rank = savedRank;
						scoresComputed = true;
						savedScore = totalScore;
					}
				} else {
					// The 800 ms timer or the confirm key moves forward only once resultStep
					// reaches 8, which happens after the bonus line is shown.
					if (keyState[5] < 0 || elapsedSince(phaseStartTime) > 800) {
						if (resultStep == 8) {
							mirrored = false;
							lastState = 86;
							totalScore = savedScore;
							unloadStep = 0;
							resultStep = 0;
							break;
						}
						// resultStep starts at 4 in this step, so the confirm key in practice
						// jumps to step 6. Setting blocked then draws every row at once and skips
						// the sounds.
						if (keyState[5] < 0) {
							if (resultStep <= 3) {
								resultStep = 1;
								resultStepTime = (int)clockMillis - 501;
							} else if (resultStep <= 6) {
								resultStep = 6;
							}
							blocked = true;
						}
					}
					
					int shown = 0;
					if (resultStep <= 6) {
						if (!resultStepInit) {
							resultStepTime = (int)clockMillis;
							shown = 0;
							resetCounter(12);
							resultStepInit = true;
							soundPlayed = false;
							Sprite.colorCodesEnabled = false;
						}
						
						// 时间
						if (resultStep == 4 || blocked) {
							// Shows actual and target time as m:ss/m:ss. With levelSeconds 75 and
							// a target entry of 4, this gives "1:15/2:00".
							fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(timeLeft / 60).append(":").append(timeLeft % 60 < 10 ? "0" : "").append(timeLeft % 60).append("/").append(dataBytesA[World.stage] * 30 / 60).append(":").append(dataBytesA[World.stage] * 30 % 60 < 10 ? "0" : "").append(dataBytesA[World.stage] * 30 % 60).toString(), 141, 64, 17, 0, true);
							if (elapsedSince(resultStepTime) > 400 || blocked) {
								if ((shown = scoreArray[0]) == 100) {
									drawSprite(graphics, 12, 37, 210, 62, uiSprites, false);
								}
								fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(shown).append("%").toString(), 210, 64, 24, 1, false);
							}
						}
						
						if (resultStep == 5 || blocked) {
							fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(units[currentPlayer].earned).append("/").append(dataBytesB[World.stage]).toString(), 141, 95, 17, 0, true);
							if (elapsedSince(resultStepTime) > 400 || blocked) {
								if ((shown = scoreArray[2]) == 100) {
									drawSprite(graphics, 12, 37, 210, 93, uiSprites, false);
								}
								fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(shown).append("%").toString(), 210, 95, 24, 1, false);
							}
						}
						
						if (resultStep == 6) {
							if (!World.challengeMode) {
								fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(combo).append("/").append(startFrame).toString(), 141, 126, 17, 0, true);
								if (elapsedSince(resultStepTime) > 400 || blocked) {
									if ((shown = scoreArray[4]) == 100) {
										drawSprite(graphics, 12, 37, 210, 124, uiSprites, false);
									}
									fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(shown).append("%").toString(), 210, 126, 24, 1, false);
								}
							} else {
								blocked = true;
							}
						}
						if (shown == 100 && !soundPlayed && !blocked) {
							startSound(2, 0, 1);
							soundPlayed = true;
						}
						// Each of the rows 4, 5 and 6 is shown for 1000 ms before the next one.
						// When leaving step 6, the bonus percent is taken from scoreArray[5].
						if (elapsedSince(resultStepTime) > 1000 || blocked) {
							resultStep++;
							resultStepInit = false;
							bonusPercent = scoreArray[5];
						}
					} else {
						if (!resultStepInit) {
							setFlag(true);
							resultStepTime = (int)clockMillis;
							resetCounter(12);
							resultStepInit = true;
							shownBonus = 0;
							setApproval(World.stage + 1, bonusPercent, false);
						}
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(247), 160, 160, 10, 0, true);
						if (resultStep != 8 && (shownBonus < bonusPercent || blocked)) {
							shownBonus = bonusPercent;
							resultStep = 8;
							setFlag(true);
							phaseStartTime = (int)clockMillis;
						}
						toggleFlagTimed(500);
						if (confirmPending) {
							// The bonus is drawn digit by digit from frame base 52. For 137, the
							// digits 1, 3 and 7 use frames 53, 55 and 59, and the hundreds digit
							// is left out below 100. A fixed frame 65 follows the digits.
							if (shownBonus / 100 > 0) {
								drawSprite(graphics, 5, 52 + shownBonus / 100, 169, 154, uiSprites, true);
							}
							drawSprite(graphics, 5, 52 + shownBonus % 100 / 10, 176, 154, uiSprites, true);
							drawSprite(graphics, 5, 52 + shownBonus % 100 % 10, 184, 154, uiSprites, true);
							drawSprite(graphics, 5, 65, 193, 154, uiSprites, true);
						}
					}
				}
				drawResultFooter();
				break;
			
			// 累加总分并检查评级变化
			case 86: {
				boolean dirtyFlag1 = false;
				int labelId = -1, labelValue = -1;
				if (!loading && !busy) {
					if (!mirrored) {
						graphics.setClip(0, 0, 320, 225);
						if (resultStep >= 5) {
							drawScreenFrame(false, -1, 46, false);
						}
						drawResultBackground(16092595);
						drawStatusBar(totalScore, true, false, false, true, -1, -1);
						phaseStartTime = (int)clockMillis;
						mirrored = true;
						if (resultStep < 5) {
							resultStep = 0;
							startSound(5, 0, 1);
						}
						targetScore = totalScore;
					}
					if (keyState[5] < 0 && resultStep < 4) {
						// Confirm before step 4 adds every remaining bonus at once:
						// bonusPercent*10 plus 20 points for each unit of scoreArray[1] and of
						// scoreArray[3]. For example 80, 5 and 3 give 800 + 100 + 60 = 960.
						targetScore += bonusPercent * 10;
						targetScore += scoreArray[1] * 10 * 2;
						targetScore += scoreArray[3] * 20;
						totalScore = targetScore;
						resultStep = 4;
						clearKeyStates();
					}
					
					if (resultStep == 0 && elapsedSince(phaseStartTime) > 500) {
						phaseStartTime = (int)clockMillis;
						resultStep = 1;
						scoreTick = false;
						resultStepInit = false;
					}
					
					// Each tally step adds its points once (resultStepInit guards this) and holds
					// for 1200 ms. Steps 2 and 3 are skipped at once when their count is 0.
					if (resultStep == 1) {
						if (!resultStepInit) {
							totalScore += bonusPercent * 10;
							resultStepInit = true;
						}
						dirtyFlag1 = true;
						if (elapsedSince(phaseStartTime) > 1200) {
							phaseStartTime = (int)clockMillis;
							resultStep = 2;
							scoreTick = false;
							resultStepInit = false;
						}
					}
					if (resultStep == 2) {
						if (scoreArray[1] > 0) {
							if (!resultStepInit) {
								totalScore += scoreArray[1] * 10 * 2;
								resultStepInit = true;
							}
							labelId = 244;
							labelValue = scoreArray[1] * 10 * 2;
							dirtyFlag1 = true;
						}
						if (elapsedSince(phaseStartTime) > 1200 || scoreArray[1] <= 0) {
							phaseStartTime = (int)clockMillis;
							resultStep = 3;
							scoreTick = false;
							resultStepInit = false;
						}
					}
					if (resultStep == 3) {
						if (scoreArray[3] > 0) {
							if (!resultStepInit) {
								totalScore += scoreArray[3] * 20;
								resultStepInit = true;
							}
							labelId = 245;
							labelValue = scoreArray[3] * 20;
							dirtyFlag1 = true;
						}
						if (elapsedSince(phaseStartTime) > 800 || scoreArray[3] <= 0) {
							// targetScore gets the same three sums that totalScore collected step
							// by step, so both end at the same value.
							targetScore += bonusPercent * 10;
							targetScore += scoreArray[1] * 10 * 2;
							targetScore += scoreArray[3] * 20;
							phaseStartTime = (int)clockMillis;
							resultStep = 4;
							soundPlayed = false;
						}
					}
					if (resultStep == 4 && keyState[5] < 0) {
						// Finds the rank tier of the new score. With a score of 10000 the first
						// bound it is below is 16300, so the tier is 3.
						int tier = 4;
						for (int t = 0; t < difficultyThresholds.length; t++) {
							if (targetScore < difficultyThresholds[t]) {
								tier = t;
								break;
							}
						}
						// A changed tier plays the rank animation (steps 5 and 6). An unchanged
						// tier goes straight to saving in step 146.
						if (tier != rank) {
							rank = tier;
							if (rank > 4) {
								rank = 4;
							}
							startSound(1, 0, 1);
							resultStep = 5;
							dialogDrawn = false;
							totalScore = targetScore;
							phaseStartTime = (int)clockMillis;
						} else {
							totalScore = targetScore;
							mirrored = false;
							lastState = 146;
							unloadStep = 0;
						}
						rankShown = true;
					}
					// 显示评级变化
					if (resultStep == 5) {
						drawEmblem(111, 122, 2);
						fillRect(0, 80, 320, 20, 16092595);
						drawLine(0, 101, 320, 101, 16092595);
						fonts[0].drawString(graphics, GloftDEHO.getString(263), 160, 67, 3, 0);
						drawTitleBarAt(2, 57);
						if (isSpriteDone(35)) {
							resetCounter(35);
							resultStep = 6;
							phaseStartTime = (int)clockMillis;
							dialogDrawn = false;
							setFlag(true);
							resultStepInit = false;
						}
					}
					if (resultStep == 6) {
						if (!resultStepInit) {
							resultStepInit = true;
							drawEmblem(111, 122, 2);
							fillRect(0, 80, 320, 20, 16092595);
							drawLine(0, 101, 320, 101, 16092595);
						}
						fonts[0].drawString(graphics, GloftDEHO.getString(263), 160, 67, 3, 0);
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(266 + rank), 160, 92, 3, 1, true);
						drawTitleBarAt(0, 57);
						drawTextBox(264, 0, 0, true, 57);
						if (keyState[5] < 0) {
							mirrored = false;
							lastState = 146;
							unloadStep = 0;
							GloftDEHO.stopSound(0);
						}
					}
				} else {
					// During a screen rebuild, before the rank display, the tally restarts from
					// step 85 with the saved total, so points are not added twice.
					mirrored = false;
					if (resultStep < 5) {
						resultStep = 4;
						lastState = 85;
						blocked = true;
						totalScore = savedScore;
					} else {
						resultStep = 5;
						resetCounter(35);
					}
				}
				drawResultBackground(16092595);
				drawStatusBar(totalScore, resultStep <= 4, dirtyFlag1, resultStep >= 4, resultStep <= 4, labelId, labelValue);
				drawResultFooter();
				break;
			}
			
			case 146:
				// When the screen has to be rebuilt, unloadStep is forced to -1 so the unlock
				// animation is loaded again, and either the loading text is drawn or the save is
				// written again.
				if (loading) {
					unloadStep = -1;
					if (unlockStage != -1) {
						graphics.setClip(0, 0, 320, 225);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 320, 225);
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(96), 160, 112, 3, 1, true);
					} else {
						graphics.setClip(0, 0, 320, 225);
						loadingDone = false;
						loadingProgress = saveMode != 2 ? 1 : 0;
						drawLoadingScreen(false, saveMode == 2);
						ready = true;
					}
				}
				if (!mirrored) {
					mirrored = true;
					unlockStage = -1;
					// 检查本关是否触发剧情解锁
					if (saveMode == 0) {
					for (int i = 0; i < World.storyEvents.length; i++) {
						int kind = World.storyEvents[i] >> 6 & 3;
						int level = World.storyEvents[i] & 0x3F;
						if (World.stage + 1 == level) {
							if (kind == 1) {
								eventFlags[7] = true;
								unlockStage = 58;
								unlockTitle = 229;
							} else if (kind == 2) {
								eventFlags[6] = true;
								unlockStage = 21;
								unlockTitle = 230;
							} else if (kind == 3) {
								eventFlags[5] = true;
								unlockStage = 9;
								unlockTitle = 231;
							} else {
								// Kind 0 does not unlock anything: it moves to the next level and
								// to stage 5.
								World.stage++;
								setGameState(5);
							}
						}
						// The first matching event ends the search, and its index picks the text
						// (237 + i).
						if (unlockStage != -1) {
							unlockText = 237 + i;
							break;
						}
					}
					}
				}
				
				// Phase -1 loads the unlock animation, -2 plays it and waits for confirm, -3 frees
				// it and leaves, and 0 draws the loading text or writes the save before
				// processSavePhase runs.
				if (unloadStep == -1) {
					if (unlockStage == -1) {
						unloadStep = -3;
						break;
					}
					GloftDEHO.openResource("/34");
					World.sprites = new Sprite[1];
					loadAnim(0, World.sprites, 0, true, true, 1);
					activeDialog = new Animation(World.sprites[0], 160, 97, null);
					activeDialog.zoom |= 0x20;
					activeDialog.setAnim(0);
					unloadStep = -2;
					break;
				}
				
				if (unloadStep == -2) {
					graphics.setClip(0, 0, 320, 225);
					fillRect(0, 0, 320, 50, 16777215);
					fillRect(0, 50, 320, 100, 0);
					fillRect(0, 150, 320, 3, 16777215);
					fillRect(0, 153, 320, 72, 11131903);
					drawLine(0, 47, 320, 47, 0);
					drawLine(0, 153, 320, 153, 0);
					
					graphics.setClip(91, 59, 138, 77);
					activeDialog.draw(graphics);
					graphics.setClip(0, 0, 320, 225);
					// Animation 0 plays once, then animation 1 starts. The title, blinking prompt
					// and text appear only after animation 1 has also finished.
					if (!activeDialog.isFinished()) {
						activeDialog.advance();
					} else if (activeDialog.sequence == 0) {
						setFlag(true);
						activeDialog.setAnim(1);
					}
					
					fillRect(0, 11, 320, 3, 1089535);
					fonts[0].drawString(graphics, GloftDEHO.getString(232), 160, 2, 17, 0);
					
					// 动画结束
					if (activeDialog.isFinished() && activeDialog.sequence == 1) {
						fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(unlockTitle), 320, true), 160, 25, 17, 1);
						toggleFlagTimed(400);
						if (confirmPending) {
							fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(9), 160, 224, 33, 1, true);
						}
						fonts[0].drawStringShadowed(graphics, wrapText(0, GloftDEHO.getString(unlockText), 256, false), 160, 187, 3, 0, false);
						if (keyState[5] < 0) {
							unloadStep = -3;
						}
					}
					break;
				}
				
				if (unloadStep == -3) {
					activeDialog = null;
					World.sprites = null;
					loadingStage = 52;
					cutscenePlaying = false;
					if (unlockStage == -1) {
						setGameState(5);
					} else {
						setGameState(unlockStage);
						// the mini game's intro starts afresh: its first pass, its load (states 21
						// and 58 leave miniGameLoaded set when play starts) and, for states 9 and
						// 21, its one second of loading message measured from transitionTime
						stateReady = false;
						miniGameLoaded = false;
						transitionTime = (int)clockMillis;
					}
					break;
				}
				
				if (unloadStep == 0) {
					showLoading = false;
					if (unlockStage != -1) {
						graphics.setClip(0, 0, 320, 225);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 320, 225);
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(96), 160, 112, 3, 1, true);
					} else {
						graphics.setClip(0, 0, 320, 225);
						loadingDone = false;
						loadingProgress = saveMode != 2 ? 1 : 0;
						drawLoadingScreen(false, saveMode == 2);
						ready = true;
					}
				}
				unloadStepResources(true);
				break;
			
			case 147:
				graphics.setClip(0, 0, 320, 225);
				drawScreenFrame(false, -1, 46, false);
				fillRect(0, 188, 320, 22, 16777215);
				fillRect(0, 190, 320, 18, 6328552);
				fillRect(0, 210, 320, 3, 0);
				showLoading = false;
				drawEmblem(160, 42, 2);
				fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(21, 2), 304, false), 160, 160, 3, 0);
				drawSoftkeys();
				if (keyState[5] < 0) {
					if (GloftDEHO.active) {
						showingMessage = true;
						showLoading = false;
						GloftDEHO.startScene(GloftDEHO.getString(96), 0);
						graphics.setClip(0, 0, 320, 225);
						if (unloadStep == -1) {
							unloadStep = 0;
						} else {
							// Runs all save phases 0 to 7 in one pass, leaving unloadStep at 7.
							for (int i = 0; i <= 7; i++) {
								unloadStep = (byte)i;
								unloadStepResources(false);
							}
						}
						lastState = 159;
						exitRequested = true;
						setGameState(48);
					} else {
						graphics.setClip(0, 0, 320, 225);
						loadingDone = false;
						loadingProgress = 0;
						drawLoadingScreen(false, false);
						if (unloadStep == -1) {
							unloadStep = 0;
						} else {
							// Writes the save after each phase, then loads pack data and resets
							// the menu and loading state so stage 48 opens step 102 with step 106
							// pending.
							for (int i = 0; i <= 7; i++) {
								unloadStep = (byte)i;
								unloadStepResources(false);
								drawLoadingScreen(false, false);
							}
							GloftDEHO.loadPack("/27", 0, false);
							GloftDEHO.loadPackRange("/27", 3, 1, true);
							loadDone = false;
							mirrored = false;
							returnToMenu = true;
							menuCursor = 0;
							pendingState = 106;
							lastState = 102;
							releaseResources();
							setGameState(48);
							loadTarget = -1;
							loadStep = 0;
							return;
						}
					}
				}
				break;
			
			case 154:
				if (!mirrored) {
					resetInput(true);
					showDefaultHint(0);
					centerOn(leaderIndex);
					setActorAnim(leaderIndex, 20, 1);
					loadDialog(0, 20);
					dialogDone = stepCell();
					// In challenge mode the first dialogue cell is stepped over straight away.
					if (World.challengeMode) {
						dialogDone = stepCell();
					}
					dialogDrawn = false;
					mirrored = true;
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawBackdrop(34, 0, 0, false, false);
				if (dialogFrame != 35) {
					drawSprite(graphics, dialogFrame, 0, 0, 225, uiSprites, true);
				} else {
					drawPortrait(0);
				}
				if (dialogTextId != 0) {
					drawTextPanel(dialogTextId, 2, 0, false);
				} else {
					drawTextPanel(312, 0, 0, false);
				}
				if (!animating) {
					drawSoftkeys();
					if (keyState[5] < 0) {
						if (!dialogDone) {
							dialogDone = stepCell();
							dialogDrawn = false;
						} else {
							lastState = 155;
							mirrored = false;
						}
					}
				}
				updateEffect(effectId);
				break;
			
			case 155:
				if (!mirrored) {
					choiceMade = false;
					mirrored = true;
					choiceIndex = 0;
					resetInput(true);
					setHint(0, 0, 99, 15, 3);
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawBackdrop(34, 0, 0, false, false);
				menuFlag = true;
				drawSoftkeys(true, true);
				if (keyState[1] < 0) {
					choiceIndex--;
					if (choiceIndex < 0) {
						choiceIndex = 1;
					}
				} else if (keyState[2] < 0) {
					choiceIndex++;
					if (choiceIndex > 1) {
						choiceIndex = 0;
					}
				}
				fillBanner(0, 56, 320, 22, 12594220);
				fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(306), 160, 63, 17, 1, true);
				drawOptionListShort(258, true, 156, 2, choiceIndex, -1, 122, 104, 76, true, 0);
				if (keyState[5] < 0) {
					releaseResources();
					// Option 0 saves with saveMode 2, which makes step 146 use save slot 0. Option
					// 1 uses saveMode 1 and slot 1.
					if (choiceIndex == 0) {
						mirrored = false;
						lastState = 146;
						unloadStep = 0;
						saveMode = 2;
					} else {
						mirrored = false;
						lastState = 146;
						unloadStep = 0;
						saveMode = 1;
					}
					settingsChanged = false;
					applySettings();
				}
				break;
			}
			break;

		// 过场脚本播放
		case 35:
			switch (lastState) {
				case 91:
					drawStageView(backdrop, 0, 0, false);
					cutsceneTime = (int)clockMillis;
					dialogDrawn = false;
					if (objectPositions != null) {
						// The table of tile positions is rebuilt for each cutscene with room for
						// 20 entries.
						objectPositions = (int[][])null;
					}
					objectPositions = new int[20][2];
					loadScript(cutsceneIndex);
					// The index moves forward as each cutscene starts, so consecutive calls play
					// the cutscenes in order.
					++cutsceneIndex;
					firstFrame = true;
					lastState = 93;
					break;

				case 93:
					// 画面需要重建时重新开始当前过场
					if (loading || busy) {
						lastState = 91;
						for (int i = 0; i < cellSeen.length; i++) cellSeen[i] = false;
						for (int i = 0; i < doneFlags.length; i++) doneFlags[i] = false;
						if (cutsceneIndex > 0) --cutsceneIndex;
					}
					// Skip leaves the script at once for the return stage and step, except on
					// level 23.
					if (keyState[6] < 0 && World.stage != 23) {
						blocked = true;
						World.mapChanged = true;
						setGameState(returnStage);
						lastState = returnSubState;
					}
					// 按时间执行当前时间段内的脚本指令
					int step = 0;
					// Only the first step whose window contains the current time is run each frame
					// (the break after the commands). The end check runs for each step tested
					// before that one.
					while (step < actionCount) {
						if (elapsedSince(cutsceneTime) > tileOffsets[step][0] && elapsedSince(cutsceneTime) <= tileOffsets[step][1]) {
							if (!scriptDone[step]) {
								scriptDone[step] = true;
								fireNow = true;
							} else {
								fireNow = false;
							}
							
							for (int j = 0; j < scriptLengths[step]; j++) {
								switch (scriptCommands[step][j][0]) {
									case 2:
										if (fireNow) {
											showActor(scriptCommands[step][j][1]);
										}
										break;
									case 3:
										if (fireNow) {
											hideActor(scriptCommands[step][j][1]);
										}
										break;
									case 4:
										if (fireNow) {
											activateActor(scriptCommands[step][j][1]);
											placeActor(scriptCommands[step][j][1], scriptCommands[step][j][2], scriptCommands[step][j][3]);
										} else if (elapsedSince(cutsceneTime) - tileOffsets[step][0] >= tileOffsets[step][1] - tileOffsets[step][0] - 100) {
											placeActor(scriptCommands[step][j][1], scriptCommands[step][j][4] << 6, scriptCommands[step][j][5] << 6);
										} else {
											// Linear tile motion: moving from tile (2,3) to (6,3)
											// in a 1000 to 3000 ms window, at 2000 ms x = 128 +
											// (384-128)*1000/2000 = 256, which is tile 4.
											placeActor(scriptCommands[step][j][1], 
												(scriptCommands[step][j][2] << 6) + ((scriptCommands[step][j][4] << 6) - (scriptCommands[step][j][2] << 6)) * (elapsedSince(cutsceneTime) - tileOffsets[step][0]) / (tileOffsets[step][1] - tileOffsets[step][0]),
												(scriptCommands[step][j][3] << 6) + ((scriptCommands[step][j][5] << 6) - (scriptCommands[step][j][3] << 6)) * (elapsedSince(cutsceneTime) - tileOffsets[step][0]) / (tileOffsets[step][1] - tileOffsets[step][0]));
										}
										break;
									case 5:
										if (fireNow) {
											showCaption(scriptCommands[step][j][1]);
										}
										break;
									case 6:
										if (fireNow) {
											hideCaption(scriptCommands[step][j][1]);
										}
										break;
									case 7:
										if (fireNow) {
											placeEffect(scriptCommands[step][j][1], scriptCommands[step][j][6], scriptCommands[step][j][2] << 6, scriptCommands[step][j][3] << 6);
										} else {
											placeEffect(scriptCommands[step][j][1], scriptCommands[step][j][6],
												(scriptCommands[step][j][2] << 6) + ((scriptCommands[step][j][4] << 6) - (scriptCommands[step][j][2] << 6)) * (elapsedSince(cutsceneTime) - tileOffsets[step][0]) / (tileOffsets[step][1] - tileOffsets[step][0]),
												(scriptCommands[step][j][3] << 6) + ((scriptCommands[step][j][5] << 6) - (scriptCommands[step][j][3] << 6)) * (elapsedSince(cutsceneTime) - tileOffsets[step][0]) / (tileOffsets[step][1] - tileOffsets[step][0]));
										}
										break;
									case 8:
										if (fireNow) {
											setActorFacing(scriptCommands[step][j][1], scriptCommands[step][j][2]);
										}
										break;
								}
							}
							break;
						}
						// Once the time passes the end of the last step, control goes back to the
						// saved stage and step and the world is marked for a redraw.
						if (elapsedSince(cutsceneTime) > tileOffsets[actionCount - 1][1]) {
							World.mapChanged = true;
							setGameState(returnStage);
							lastState = returnSubState;
						}
						step++;
					}

					// 第一帧不重绘世界
					if (firstFrame) {
						firstFrame = false;
					} else {
						graphics.setClip(0, 0, 320, 225);
						World.paint(graphics);
						graphics.setClip(0, 0, 320, 225);
					}
					drawStageView(backdrop, 0, 0, false);
					if (dialogTextId != 0) {
						drawCenteredText(dialogTextId, 2);
					}
					break;
			}
			break;

		case 46:
			updateEffect(effectId);
			World.paint(graphics);
			graphics.setClip(0, 0, 320, 225);
			drawStageView(backdrop, backdropX, backdropY, true);
			drawTopBar(true, showCursor);
			drawPanelFrame(true);
			// A cinematic actor (indexed from 1, so the array index is one less) gets black
			// letterbox bars at the top and bottom.
			if (cinematicActor[currentPlayer - 1]) {
				fillRect(0, 20, 320, 15, 0);
				fillRect(0, 190, 320, 15, 0);
				drawCinemaBars();
			}
			if (!counterAttack && hudVisible) {
				drawProgressBanner(currentPlayer, true);
			}
			
			Walker current = units[currentPlayer];
			Walker target = units[nextIndex];
			
			switch (lastState) {
			case 16:
				if (!mirrored) {
					setActorAnim(currentPlayer, 18, 1);
					mirrored = true;
					phaseTime = (int)clockMillis;
					current.updateScreenPos();
					break;
				}
				// The projectile rises from 50 px above the actor to the top of the screen over
				// 500 ms. With a screen Y of 150 it sits at 100, then 50 at 250 ms, then 0.
				moveProjectile(target.effectIndex, current.screenPos[0], current.screenPos[1] - 50 - (current.screenPos[1] - 50) * elapsedSince(phaseTime) / 500);
				if (!animating && elapsedSince(phaseTime) > 500) {
					if (!counterReady) {
						setActorState(nextIndex, 20);
					} else {
						playMusic(5, 20);
					}
					lastState = afterState;
					phaseTime = (int)clockMillis;
					mirrored = false;
					break;
				}
				break;
			
			case 17:
				if (!mirrored) {
					phaseTime = (int)clockMillis;
					mirrored = true;
					target.updateScreenPos();
					break;
				}
				target.highlighted = false;
				if (elapsedSince(phaseTime) < 750) {
					int progress;
					// The drop is capped at the actor's Y minus 50, so it stops just above the
					// target however late the frame is.
					if ((progress = (target.screenPos[1] - 50) * elapsedSince(phaseTime) / 750) > target.screenPos[1] - 50) {
						progress = target.screenPos[1] - 50;
					}
					moveProjectile(target.effectIndex, target.screenPos[0], progress);
				} else if (elapsedSince(phaseTime) > 750 && elapsedSince(phaseTime) < 950) {
					target.highlighted = true;
					flashLevel = 128 * elapsedSince(phaseTime + 750) / 200;
				} else if (elapsedSince(phaseTime) > 950 && elapsedSince(phaseTime) < 1750) {
					target.highlighted = true;
					flashLevel = 0;
					showEffects = true;
				} else if (elapsedSince(phaseTime) > 1750 && !animating) {
					if (flashLevel == 0) {
						flashLevel = 1;
						setActorAnim(nextIndex, 20, 1);
					} else {
						mirrored = false;
						afterState = 5;
						lastState = 32;
						break;
					}
				}
				break;
			
			case 18:
				if (!mirrored) {
					showEffects = true;
					phaseTime = (int)clockMillis;
					mirrored = true;
					setActorAnim(nextIndex, 20, 1);
					break;
				} else if (!animating) {
					afterState = 5;
					attackerIndex = nextIndex;
					battleStage = 46;
					battleSubState = 32;
					setGameState(8);
					lastState = 54;
					mirrored = false;
					battleStarted = true;
					break;
				}
				break;
			
			case 19:
				if (!mirrored) {
					phaseTime = (int)clockMillis;
					mirrored = true;
					break;
				} else {
					flashLevel = 0;
					target.highlighted = true;
					if (elapsedSince(phaseTime) < 750) {
						target.highlighted = false;
					} else if (elapsedSince(phaseTime) > 750 && elapsedSince(phaseTime) < 950) {
						flashLevel = 128 * elapsedSince(phaseTime + 750) / 200;
					} else if (elapsedSince(phaseTime) > 950 && elapsedSince(phaseTime) < 1750) {
						// 继续等待
					} else {
						attackPower = 10;
						actorHudVisible = false;
						mirrored = false;
						target.highlighted = true;
						resetCounter(target.portrait);
						lastState = 20;
					}
					break;
				}

			case 20:
				if (!mirrored) {
					drawSprite(graphics, target.portrait, 1, 0, 225, uiSprites, true);
					if (isSpriteDone(target.portrait)) {
						phaseTime = (int)clockMillis;
						mirrored = true;
						dialogDrawn = false;
						attackHit = true;
						// The hit stands only if attackPower is no greater than the target's
						// defense. A miss marks the target defeated and jumps to the cleanup steps
						// 32 and 33.
						if (attackPower > target.defense) {
							attackHit = false;
						}
						break;
					}
					break;
				}
				
				if (elapsedSince(phaseTime) > 2000) {
					target.highlighted = false;
					mirrored = false;
					actorHudVisible = true;
					if (!attackHit) {
						attackPower = 0;
						afterState = 5;
						setReturnStage(true, 8);
						lastState = 32;
						target.defeated = true;
						target.hurtFrames = 8;
						break;
					} else {
						lastState = 23;
						break;
					}
				}
				drawSprite(graphics, target.portrait, 0, 0, 225, uiSprites, true);
				drawTextPanel(attackHit ? 206 : 207, 0, 0, true);
				break;
			
			case 21:
				if (!mirrored) {
					showEffects = true;
					phaseTime = (int)clockMillis;
					cameraArrived = false;
					mirrored = true;
					break;
				} else {
					if (elapsedSince(phaseTime) > 800) {
						// While the camera has not arrived or moved, the hit is applied once the
						// actor reports ready. The end wait needs 3000 ms and no running
						// animation.
						if (!cameraArrived || !cameraMoved) {
							if (isActorReady(nextIndex)) {
								applyHit(nextIndex, cinematicActor[nextIndex - 1]);
								setActorAnim(nextIndex, 20, 1);
							}
							break;
						} else if (!animating && elapsedSince(phaseTime) > 3000) {
							afterState = 5;
							setReturnStage(true, 8);
							lastState = 32;
							mirrored = false;
							break;
						}
					}
					break;
				}
			
			case 22:
				if (!mirrored) {
					phaseTime = (int)clockMillis;
					cameraArrived = false;
					mirrored = true;
					cameraMoved = false;
					byte[] pos1;
					// findFreeCell fills the two-byte array with a column and row, which become
					// the trap target the camera moves to first.
					readStartPos(pos1 = new byte[]{0, 0});
					trapCol = pos1[0];
					trapRow = pos1[1];
					World.moveTo(World.entityData[World.targetIndex][5], World.entityData[World.targetIndex][6], false, 0, 1);
				}
				// Runs in order: the camera moves to the trap cell, then the actor walks to the
				// next spawn point, then after 100 ms the sequence ends. Each part waits for its
				// move call to return true.
				if (!cameraMoved) {
					if (moveCameraTo(trapCol, trapRow)) {
						cameraMoved = true;
						actorMoved = false;
						cameraArrived = false;
						targetCol = World.spawnPoints[World.spawnIndex][0];
						targetRow = World.spawnPoints[World.spawnIndex][1];
						centerOnTile(targetCol, targetRow, 0);
						World.spawnIndex = (World.spawnIndex + 1) % World.spawnPoints.length;
						break;
					}
				} else if (!actorMoved) {
					if (moveActorTo(targetCol, targetRow)) {
						actorMoved = true;
						World.moveTo(0, 1, false, targetCol, targetRow);
						break;
					}
				} else if (elapsedSince(phaseTime) > 100) {
					afterState = 5;
					setReturnStage(true, 8);
					lastState = 32;
					mirrored = false;
					break;
				}
				break;

			case 23:
				if (!mirrored) {
					showEffects = true;
					phaseTime = (int)clockMillis;
					mirrored = true;
					damageShown = true;
					flashLevel = 0;
					break;
				} else if (elapsedSince(phaseTime) > 750 && elapsedSince(phaseTime) < 2150) {
					// Damage is applied on every frame of the 750 to 2150 ms window, and
					// attackPower is capped at maxDamage.
					applyDamage(nextIndex, attackPower);
					if (maxDamage < attackPower) {
						attackPower = maxDamage;
					}
					hudVisible = false;
					break;
				} else if (elapsedSince(phaseTime) > 2150 && elapsedSince(phaseTime) < 3650) {
					if (flashLevel == 0) {
						flashLevel = 1;
						setActorAnim(nextIndex, 20, 1);
						break;
					}
					break;
				} else if (elapsedSince(phaseTime) > 3650 && !animating) {
					mirrored = false;
					if (returnToMap) {
						setActorState(currentPlayer, 20);
					} else {
						setTurnPhase(4, false);
						endTurn();
					}
					lastState = 25;
					break;
				}
				break;
			
			case 24:
				if (!mirrored) {
					showEffects = true;
					markerStartTime = (int)clockMillis;
					markerStep = 1;
					mirrored = true;
					popBit(nextIndex, false);
					break;
				}
				flashLevel = 0;
				target.highlighted = false;
				if (elapsedSince(phaseTime) < 750) {
					target.highlighted = false;
				} else if (elapsedSince(phaseTime) >= 750 && elapsedSince(phaseTime) <= 950) {
					target.highlighted = true;
					flashLevel = 128 * elapsedSince(phaseTime + 750) / 200;
				} else if (elapsedSince(phaseTime) > 950 && elapsedSince(phaseTime) < 1750) {
					target.highlighted = true;
				} else if (itemsLeft > 0) {
					// Items are dropped one per pass from the end of the list, each slot cleared
					// once its marker has flown off (updateMarkerDeparture). Clearing mirrored runs
					// the entry setup (popBit) again before the next drop.
					if (updateMarkerDeparture(nextIndex)) {
						itemsLeft--;
						target.slots[itemsLeft] = 0;
						if (itemsLeft > 0) {
							mirrored = false;
							break;
						} else {
							setActorAnim(nextIndex, 20, 1);
							break;
						}
					}
					break;
				} else if (!animating) {
					afterState = 5;
					setReturnStage(true, 8);
					lastState = 32;
					mirrored = false;
					break;
				}
				break;
			
			case 25: {
				if (!mirrored) {
					hitCount = -1;
					hitTarget = -1;
					hudVisible = true;
					showEffects = true;
					phaseTime = (int)clockMillis;
					mirrored = true;
					startSelection(currentPlayer, 0, true);
					break;
				}
				
				// When updateAttack succeeds while an attack is pending, the pending flag is
				// cleared and the actor's return animation starts. The step ends once that
				// animation has finished.
				if (updateStageOne(currentPlayer, attackPower) && attackPending) {
					attackPending = false;
					setActorAnim(currentPlayer, 2, 2);
					break;
				}
				if (!attackPending && !animating) {
					mirrored = false;
					setReturnStage(true, 8);
					afterState = 5;
					lastState = 32;
				}
				
				break;
			}
			
			case 26:
				if (!mirrored) {
					phaseTime = (int)clockMillis;
					mirrored = true;
					if (!counterAttack) {
						current.updateScreenPos();
					}
					nextStage = -1;
					break;
				}
				if (counterAttack) {
					current.updateScreenPos();
				}
				current.highlighted = false;
				if (elapsedSince(phaseTime) > 750 && elapsedSince(phaseTime) < 950) {
					current.highlighted = true;
					flashLevel = 128 * elapsedSince(phaseTime + 750) / 200;
					if (counterAttack && !soundPlayed) {
						startSound(4, 0, 1);
						soundPlayed = true;
					} else {
						break;
					}
				} else if (elapsedSince(phaseTime) > 950 && elapsedSince(phaseTime) < 1750) {
					current.highlighted = true;
					flashLevel = 0;
					break;
				} else if (elapsedSince(phaseTime) > 1750 && !animating) {
					if (flashLevel == 0) {
						flashLevel = 1;
						setUnitBonus(currentPlayer, 4);
						if (!counterAttack) {
							setActorAnim(currentPlayer, 20, 1);
						}
						break;
					} else {
						mirrored = false;
						afterState = 59;
						lastState = 32;
						break;
					}
				}
				break;
			
			case 27:
				if (!mirrored) {
					showEffects = true;
					actorActive[currentPlayer - 1] = false;
					mirrored = true;
					phaseTime = (int)clockMillis;
					break;
				}
				if (elapsedSince(phaseTime) > 500) {
					lastState = afterState;
					mirrored = false;
				}
				break;
			
			case 28:
				if (!mirrored) {
					byte[] pos2;
					readStartPos(pos2 = new byte[]{0, 0});
					if (World.stage < 19) {
						int objectIndex;
						if ((objectIndex = World.findObject(3, pos2[0], pos2[1])) == -1) {
							objectIndex = World.findObject(4, pos2[0], pos2[1]);
						}
						if (objectIndex == -1) {
							objectIndex = World.findObject(2, pos2[0], pos2[1]);
						}
						// Object positions pack the column in bits 8-15 and the row in bits 0-7.
						// For example 0x0305 gives column 3, row 5. The lookup tries object type
						// 3, then 4, then 2.
						destCol = World.pathCells[objectIndex] >> 8 & 0xFF;
						destRow = World.pathCells[objectIndex] & 0xFF;
					} else {
						// Boss levels (19 and above) use the spawn point before the current one.
						// Adding the length before the modulo keeps index 0 from going negative.
						destCol = World.bossPositions[World.stage - 19][(World.spawnIndex + World.spawnPoints.length - 1) % World.spawnPoints.length][0];
						destRow = World.bossPositions[World.stage - 19][(World.spawnIndex + World.spawnPoints.length - 1) % World.spawnPoints.length][1];
					}
					setActorAnim(currentPlayer, 17, 1);
					mirrored = true;
					break;
				}
				if (!animating) {
					current.hidden = true;
					World.moveActor(currentPlayer, destCol, destRow, true, false);
					lastState = 30;
					mirrored = false;
					phaseTime = (int)clockMillis;
					break;
				}
				break;
			
			case 29:
				if (!mirrored) {
					destCol = target.pos[0] >> 6;
					destRow = target.pos[1] >> 6;
					setActorAnim(currentPlayer, 17, 1);
					mirrored = true;
					break;
				}
				if (!animating) {
					World.moveActor(currentPlayer, destCol, destRow, true, false);
					lastState = 30;
					mirrored = false;
					phaseTime = (int)clockMillis;
					break;
				}
				break;
			
			case 30:
				if (!mirrored) {
					if (elapsedSince(phaseTime) > 800) {
						current.hidden = false;
						Animation anim2;
						(anim2 = sprites[current.ids[0]]).setAnim(0);
						setActorAnim(currentPlayer, 22, 1);
						setActorState(currentPlayer, 20);
						mirrored = true;
					}
					break;
				} else if (!animating) {
					showEffects = true;
					lastState = 31;
					mirrored = false;
					phaseTime = (int)clockMillis;
					break;
				}
				break;
			
			case 31:
				if (!mirrored) {
					if (elapsedSince(phaseTime) > 500) {
						setActorAnim(currentPlayer, 2, 2);
						mirrored = true;
					}
					break;
				} else if (!animating) {
					lastState = 32;
					mirrored = false;
					afterState = 53;
					turnFinished = true;
					break;
				}
				break;
			
			// One-frame step that clears mirrored before the common 600 ms pause in step 33.
			case 32:
				mirrored = false;
				lastState = 33;
				break;
				
			case 33:
				if (!mirrored) {
					mirrored = true;
					phaseTime = (int)clockMillis;
					break;
				}
				if (elapsedSince(phaseTime) > 600) {
					// With no queued stage (nextStage -1) the sequence goes back to stage 8 at
					// afterState. returnToMap forces step 53 instead, and a cinematic actor ends
					// the turn.
					if (nextStage == -1) {
						setGameState(8);
						lastState = afterState;
						mirrored = false;
						battleStarted = false;
						if (returnToMap) {
							setActorState(currentPlayer, 20);
							lastState = 53;
						}  else if (cinematicActor[currentPlayer - 1])  {
							setTurnPhase(4, false);
							endTurn();
						}
						returnToMap = false;
						pendingState = -1;
					} else {
						setGameState(nextStage);
						lastState = nextSubState;
						mirrored = false;
					}
					pendingAction = -1;
				}
				break;
			
			case 171:
				if (!mirrored) {
					setActorAnim(currentPlayer, 17, 1);
					mirrored = true;
					break;
				}
				if (!animating) {
					current.hidden = true;
					setActorState(nextIndex, 20);
					setActorAnim(nextIndex, 17, 1);
					lastState = 172;
					mirrored = false;
					break;
				}
				break;
			
			// 两个角色交换位置
			case 172:
				if (!mirrored) {
					if (!animating) {
						target.hidden = true;
						destCol = target.pos[0] >> 6;
						destRow = target.pos[1] >> 6;
						// The two actors swap tiles: the target moves to the current actor's tile
						// now, and the current actor moves to the saved target tile after 300 ms.
						int fromCol = current.pos[0] >> 6;
						int fromRow = current.pos[1] >> 6;
						World.moveActor(nextIndex, fromCol, fromRow, true, false);
						phaseTime = (int)clockMillis;
						mirrored = true;
						break;
					}
					break;
				}
				if (elapsedSince(phaseTime) > 300) {
					World.moveActor(currentPlayer, destCol, destRow, true, false);
					current.hidden = false;
					target.hidden = false;
					lastState = 30;
					mirrored = false;
					// Setting the start 1000 ms in the past lets step 30's 800 ms wait pass at
					// once.
					phaseTime = (int)clockMillis - 1000;
					break;
				}
				break;
			}
			drawSoftkeys();
			if (actorHudVisible) {
				drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, cinematicActor[currentPlayer - 1]);
			}
			break;

		// 小游戏入口
		case 51:
			switch (lastState) {
				case 116:
					if (!mirrored) {
						initMinigame();
						headerHeight = 0;
						prepareActor(currentPlayer);
						resultTime = (int)clockMillis;
						mirrored = true;
					}
					fillGradient(11131647, 16643341, 0, false);
					drawTopBar(true, false);
					drawPanelFrame(true);
					setUnitBonus(currentPlayer, 3);
					drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
					redrawBoard = true;
					minigameScore = 0;
					roundIndex = 0;
					int gameType = minigameType;
					mirrored = false;
					// Minigame types 0 to 3 map to stages 53 to 56 and intro steps 118 to 121.
					// Once eventFlags shows the intro was seen, play starts at 122, 129, 134 or
					// 138 instead.
					setGameState(53 + gameType);
					if (!eventFlags[0 + minigameType]) {
						pendingState = lastState = 118 + gameType;
					} else {
						pendingState = lastState = 118 + gameType;
						if (gameType == 0) {
							mirrored = false;
							lastState = 122;
						} else if (gameType == 1) {
							lastState = 129;
						} else if (gameType == 2) {
							lastState = 134;
						} else if (gameType == 3) {
							lastState = 138;
						}
						pendingState = lastState;
					}
					if (pendingState == 138 || pendingState == 121) {
						fillBanner(0, 56, 320, 22, 2932886);
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(96), 160, 60, 17, 1, true);
					}
					return;
			}
			break;
			
		// 问答小游戏
		case 53:
			System.out.println(new StringBuffer().append("Define.k_state_QUICK_MG_QUIZZ s_game_refreshAll=").append(loading).toString());
			tickMinigame();
			if (loading) {
				drawTopBar(true, false);
				drawPanelFrame(true);
				fillGradient(11131647, 16643341, 0, false);
			}
			
			if (lastState != 118) {
				if (redrawAll) {
					redrawAll = false;
					fillGradient(11131647, 16643341, 0, false);
					if (lastState == 118 || lastState == 122) {
						drawMinigameFrame(currentPlayer);
					}
				}
				if (lastState != 127) {
					graphics.setClip(45, 38, 222, 160);
					if (lastState == 124 || lastState == 125 || lastState == 127 || lastState == 126) {
						drawSprite(graphics, 64, 0, 35, -10, uiSprites, true);
					} else {
						drawSprite(graphics, 64, 1, 35, -10, uiSprites, true);
					}
				}
			}
			 
			if (lastState == 118) {
				drawIntro(70, 71, 14, 72, 13, 73);
			}
			drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
			switch (lastState) {
				case 118:
					if (keyState[5] < 0) {
						// the intro is seen: the next quiz starts at 122 (stage 51 step 116)
						pauseAction(0);
						mirrored = false;
						lastState = 122;
						redrawAll = true;
					}
					break;
				
				// 显示题目
				case 122:
					if (loading) {
						quizTime = (int)clockMillis;
						redrawAll = true;
					}
					if (!mirrored) {
						++quizIndex;
						// Questions wrap after 92. Question n uses text id 1 + 4n, so question 2
						// uses id 9.
						if (quizIndex >= 92) {  // 最多92个题目
							quizIndex = 0;
						}
						selectedChoice = 0;
						quizTime = (int)clockMillis;
						mirrored = true;
					}
					
					// The question stays up until confirm or 12000 ms, then the answer step starts
					// with a fresh timer.
					if (keyState[5] < 0 || elapsedSince(quizTime) > 12000) {
						quizTime = (int)clockMillis;
						lastState = 124;
					}
					
					drawBottomBar(9, 16777215);
					drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
					fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(1 + 4 * quizIndex, 1), 270, false), 160, 38, 3, 0);
					break;

				// 选择答案
				case 124:
					answerColor = -1;
					confirmPending = true;
					if (!mirrored) {
						drawBottomBar(-1, 16777215);
						drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
					}
					if (keyState[5] < 0) {
						quizResult = 0;
						answerIndex = quizAnswers[quizIndex] - 1;
						// quizAnswers holds 1-based answer numbers, so choice 0 matches an answer
						// of 1. quizResult is 1 when right, 0 when wrong and 2 on timeout.
						if (selectedChoice + 1 == quizAnswers[quizIndex]) {
							quizResult = 1;
						}
						setFlag(true);
						quizTime = (int)clockMillis;
						quizPhase = 0;
						lastState = 125;
					} else if (keyState[1] < 0) {
						choiceDelta = -1;
					} else if (keyState[2] < 0) {
						choiceDelta = 1;
					}
					drawQuizAnswers(false, true);
					if (lastState != 125) {
						drawQuizTimeBar(elapsedSince(quizTime));
					}
					// 超时
					if (elapsedSince(quizTime) > 12000) {
						quizResult = 2;
						quizTime = (int)clockMillis;
						lastState = 128;
					}
					break;

				case 125:
					drawQuizAnswers(quizPhase == 0, false);
					if (quizPhase == 0) {
						if (elapsedSince(quizTime) > 1000) {
							resetCounter(12);
							quizPhase = 1;
							quizTime = (int)clockMillis;
							if (quizResult == 1) {
								startSound(6, 0, 1);
							} else {
								startSound(4, 0, 1);
							}
						}
					} else if (quizPhase == 1) {
						confirmPending = true;
						answerColor = quizResult == 1 ? 1820852 : 13919597;  
						// The highlight sits 25 px apart for each answer, starting at 82. The
						// second answer (index 1) is drawn at y 107.
						drawSprite(graphics, 12, 36, 87, 82 + answerIndex * 25, uiSprites, false);
						if (elapsedSince(quizTime) > 1500) {
							minigameWon = quizResult == 1;
							quizTime = (int)clockMillis;
							lastState = 126;
						}
					}
					break;

				case 126:
					drawQuizAnswers(quizPhase == 0, false);
					drawSprite(graphics, 12, 36, 87, 82 + answerIndex * 25, uiSprites, false);
					if (elapsedSince(quizTime) > 2000) {
						lastState = 127;
						mirrored = false;
					}
					break;

				case 127:
					if (!mirrored) {
						redrawAll = true;
						mirrored = true;
						resultTime = (int)clockMillis;
						if (minigameWon) {
							startSound(6, 0, 1);
						}
					} else {
						drawResult(3, true);
					}
					break;

				case 128:
					fonts[0].drawStringShadowed(graphics, GloftDEHO.getText(0, 1), 160, 118, 3, 0, true);
					if (elapsedSince(quizTime) > 1500) {
						minigameWon = false;
						lastState = 127;
						mirrored = false;
					}
					break;
			}
			break;

		// 翻牌配对小游戏
		case 54:
			// A screen rebuild or a tile clear forces a full redraw, and that flag is cleared only
			// after the frame is painted again.
			redrawAll |= loading | clearTiles;
			tickMinigame();
			if (loading || clearTiles) {
				drawTopBar(true, false);
				drawPanelFrame(true);
			}
			
			if (redrawAll) {
				if (lastState == 119 || lastState == 129) {
					drawMinigameFrame(currentPlayer);
				}
				redrawAll = false;
				fillGradient(11131647, 16643341, 0, false);
			}
			if (lastState != 133) {
				if (lastState != 119) {
					drawSprite(graphics, 64, 4, 61, 15, uiSprites, true);
					if (lastState == 132) {
						fillRect(66, 36, 184, 112, pairMatched ? 12117943 : 15955317);
					}
					drawSprite(graphics, 64, 5, 61, 34, uiSprites, true);
					drawCounter(minigameScore, 122, 29, 172, 28);
				} else {
					drawIntro(66, 67, 12, 68, 13, 69);
				}
				graphics.setClip(0, 0, 320, 225);
				if (lastState != 119) {
					drawBottomBar(55 + roundIndex, 16777215);
				} else {
					drawBottomBar(220, 16777215);
				}
			}
			graphics.setClip(0, 0, 320, 225);
			drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
			if (boardReady && lastState != 119 && lastState != 133) {
				drawMemoryGrid();
			}
			switch (lastState) {
				case 119:
					if (keyState[5] < 0) {
						pauseAction(1);
						lastState = 129;
						boardReady = false;
					}
					break;
				case 129:
					boardReady = false;
					drawMinigameFrame(currentPlayer);
					shuffleGrid();
					lastState = 130;
					break;
				case 130:
					cursorIndex = 0;
					roundIndex = 0;
					cardsPicked = 0;
					matchStreak = 0;
					matchPoints = 0;
					cursorColDelta = 0;
					cursorRowDelta = 0;
					lastState = 131;
					confirmPending = true;
					break;

				case 131:
					confirmPending = true;
					if (keyState[1] < 0) {
						cursorRowDelta = -1;
					} else if (keyState[2] < 0) {
						cursorRowDelta = 1;
					} else if (keyState[3] < 0) {
						cursorColDelta = -1;
					} else if (keyState[4] < 0) {
						cursorColDelta = 1;
					} else if (keyState[5] < 0 && cardsPicked < 2 && cellSymbols[cursorIndex] < 50) {
						cardsPicked++;
						arrowHistory[cardsPicked - 1] = (byte) cursorIndex;
						cellSymbols[cursorIndex] += 50;
						// 已选中两张牌，判断是否匹配
						if (cardsPicked == 2) {
							matchCounted = false;
							pairMatched = (cellSymbols[arrowHistory[0]] == cellSymbols[arrowHistory[1]]);
							resultTime = (int)clockMillis;
							setFlag(true);
							if (!pairMatched) {
								beginTimer(200);
							}
							lastState = 132;
						}
					}
					break;

				case 132:
					if (pairMatched) {
						if (!matchCounted) {
							matchCounted = true;
							matchStreak++;
							// Each matched pair adds 3 points once, guarded by matchCounted.
							matchPoints += 3;
							minigameScore = matchPoints;
						}
						toggleFlagTimed(100);
						if (elapsedSince(resultTime) > 1500) {
							lastState = 131;
							cardsPicked = 0;
							// Matched cards are set to 125, which is never below 50, so they can't
							// be picked again.
							cellSymbols[arrowHistory[0]] = 125;
							cellSymbols[arrowHistory[1]] = 125;
							// the cursor moves on to the next card still on the board
							cursorColDelta = 1;
							pairsLeft--;
							if (pairsLeft == 0) {
								// Clearing a board moves up a level. Every third level grows the
								// board, and the size stops at 3.
								boardLevel++;
								if (boardLevel == 3) {
									boardLevel = 0;
									cachedCellCountModifier++;
									if (cachedCellCountModifier == 4) {
										cachedCellCountModifier = 3;
									} else {
										layoutGrid(true);
									}
								}
								boardReady = false;
								lastState = 129;
							}
						}
					} else if (elapsedSince(resultTime) > 1000) {
						cellSymbols[arrowHistory[0]] -= 50;
						cellSymbols[arrowHistory[1]] -= 50;
						lastState = 131;
						cardsPicked = 0;
						matchStreak = 0;
					}
					// Every resolved pick, matched or not, uses one of three rounds, and the game
					// is won if any points were scored.
					if (lastState != 132) {
						roundIndex++;
						if (roundIndex >= 3) {
							minigameWon = minigameScore > 0;
							lastState = 133;
							mirrored = false;
						}
					}
					break;

				case 133:
					if (!mirrored) {
						redrawAll = true;
						mirrored = true;
						resultTime = (int)clockMillis;
						if (minigameWon) {
							startSound(6, 0, 1);
						} else {
							startSound(4, 0, 1);
						}
						break;
					} else {
						drawResult(minigameScore, true);
						break;
					}
			}
			break;

		case 55:
			redrawAll |= loading | clearTiles;
			redrawBoard |= loading | clearTiles;
			tickMinigame();
			if (loading || clearTiles) {
				drawTopBar(true, false);
				drawPanelFrame(true);
			}
			 
			if (lastState == 120) {
				if (loading) {
					fillGradient(11131647, 16643341, 0, false);
				}
				drawIntro(74, 75, 13, 76, -1, -1);
			} else {
				if (redrawAll) {
					fillGradient(11131647, 16643341, 0, false);
					redrawAll = false;
				}
				graphics.setClip(0, 20, 320, 185);
				if (lastState != 137) {
					if (redrawBoard) {
						if (lastState == 120 || lastState == 134) {
							drawMinigameFrame(currentPlayer);
						}
						if (lastState == 136) {
							fillRect(0, 95, 320, 35, reelWin ? 12117943 : 15955317);
						} else {
							fillRect(0, 95, 320, 35, 12161515);
						}
						drawSprite(graphics, 64, 2, 72, 33, uiSprites, true);
						drawBottomBar(58, 16777215);
						redrawBoard = false;
					}
					graphics.setClip(61, 15, 200, 150);
					drawReels();
					if (lastState != 136) {
						drawCounter(minigameScore, 118, 69, 168, 68);
					}
				}
			}
			drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
			switch (lastState) {
				case 120:
					if (keyState[5] < 0) {
						pauseAction(2);
						redrawAll = true;
						lastState = 134;
						minigameScore = 0;
					}
					break;
				case 134:
					fillBytes(reelResults, 99);
					slotPos = 0;
					lastState = 135;
					break;
				case 135:
					// Each confirm locks the next of three slots. The value 99, written by
					// fillBytes, marks a slot as not yet read.
					if (keyState[5] < 0 && slotPos < 3 && slotPos < 3) {
						reelResults[slotPos] = (byte) getCenterSymbol(slotPos);
						slotPos++;
						redrawAll = true;
						redrawBoard = true;
					}
					if (slotPos == 3) {
						boolean allGood = true;
						for (int i = 0; i < 3; i++) {
							// Scoring waits until all three slots hold a read value of at least
							// 50.
							if (reelResults[i] < 50 || reelResults[i] == 99) {
								allGood = false;
							}
						}
						if (allGood) {
							int gain;
							reelWin = (gain = evaluateReels()) != 0;
							minigameScore += gain;
							if (reelWin) {
								slotBonus = true;
							}
							setFlag(true);
							redrawBoard = true;
							resultTime = (int)clockMillis;
							lastState = 136;
						}
					}
					break;

				case 136:
					if (elapsedSince(resultTime) > 1250) {
						slotBonus = false;
						roundIndex++;
						redrawBoard = true;
						lastState = 134;
						// Only one round is played: after the 1250 ms result display the game
						// ends, and it is won when minigameScore is above 0.
						if (roundIndex >= 1) {
							minigameWon = minigameScore > 0;
							lastState = 137;
							mirrored = false;
						}
					} else {
						redrawBoard = true;
						toggleFlagTimed(156);
						graphics.setClip(70, 114, 101, 15);
						for (int i = 0; i < 5; i++) {
							if (i != 1) {
								// The sweep lines cross the 101 px bar every 625 ms, reaching x =
								// 70 + 101*1250/625 = 272 by the end of the display.
								drawLine(70 + 101 * elapsedSince(resultTime) / 625 + i, 114, 70
										+ 101 * elapsedSince(resultTime) / 625 + i - 5, 129, 15002879);
							}
						}
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(resultMessageId), 160, 75, 3, 1, true);
					}
					break;

				case 137:
					if (!mirrored) {
						redrawAll = true;
						mirrored = true;
						resultTime = (int)clockMillis;
						if (minigameWon) {
							startSound(6, 0, 1);
						}
						break;
					} else {
						drawResult(minigameScore, true);
						break;
					}
			}
			break;

		// 转轮小游戏
		case 56: {
			int bestH = -1;
			for (int i = 0; i < 3; i++) {
				Animation anim3;
				// The tallest face animation (bounds in 8-bit fixed point) sets the reel height.
				// It stays -1 when no face sprite is loaded, and the reels then wait.
				if ((anim3 = uiSprites[19 + reelState[5 + i]]) != null && anim3.owner != null) {
					anim3.setAnim(0);
					int[] bounds = anim3.getFrameBuffer();
					int h3;
					if ((h3 = (bounds[3] - bounds[1]) >> 8) > bestH) {
						bestH = h3;
					}
				}
			}
			
			redrawAll |= loading;
			if (loading) {
				fillGradient(11131647, 16643341, 0, false);
				drawTopBar(true, false);
				drawPanelFrame(true);
			}
			
			if (World.backBuffer == null || lastState == 141) {
				if (lastState == 121) {
					drawIntro(234, 235, 1, 236, -1, -1);
				} else if (redrawAll) {
					if (lastState == 121 || lastState == 138) {
						drawMinigameFrame(currentPlayer);
					}
					redrawAll = false;
					fillGradient(11131647, 16643341, 0, false);
					if (lastState != 141) {
						drawBottomBar(236, 16777215);
					}
				}
				drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
			}
			switch (lastState) {
				case 121:
					if (World.backBuffer != null) {
						lastState = 138;
					} else {
						redrawAll = true;
						if (keyState[5] < 0) {
							lastState = 139;
						}
						break;
					}
					break;

				case 138:
					reelState[0] = 0;
					reelState[1] = GloftDEHO.random(0, 320);
					reelState[2] = GloftDEHO.random(0, 320);
					reelState[3] = GloftDEHO.random(0, 320);
					reelState[8] = -1;
					reelState[9] = -1;
					reelState[10] = -1;
					reelState[4] = 0;

					// 随机选择三张不同的脸
					// (faces of the level's characters: the sets of its table A, in sprites2)
					int count = 0;
					for (int i = 0; i < 16; i++) {
						if (sprites2[i] != null) {
							count++;
						}
					}
					int[] picks = new int[count];
					int slot = 0;
					for (int i = 0; i < 16; i++) {
						if (sprites2[i] != null) {
							picks[slot++] = i;
						}
					}
					// Picks three different faces from the loaded ones. Each pick is set to -1 to
					// block repeats, and face 11 is never chosen.
					for (int i = 0; i < 3; i++) {
						int pick;
						do {
							pick = GloftDEHO.random(0, slot);
						} while (picks[pick] == -1 || picks[pick] == 11);
						reelState[5 + i] = picks[pick];
						picks[pick] = -1;
					}

					if (bestH != -1) {
						// 释放后台缓冲以腾出内存
						World.backBuffer = null;
						World.graphics = null;
						System.gc();
						if (!eventFlags[3]) {
							lastState = 121;
							eventFlags[3] = true;
						} else {
							redrawAll = true;
							lastState = 139;
						}
						Debug.log("After freeing BB");
						if (faceImages == null) {
							faceImages = new Image[6];
							for (int i = 0; i < 6; i++) {
								// Only even entries are drawn, with animation 0. Each odd entry
								// refers to the same image as the entry before it.
								if ((i & 1) == 0) {
									faceImages[i] = Image.createImage(106, bestH);
									Graphics faceGraphics = faceImages[i].getGraphics();
									Animation anim4;
									(anim4 = uiSprites[19 + reelState[5 + i / 2]]).posX = 0;
									anim4.posY = bestH << 8;
									anim4.setAnim(i % 2 * 3);
									anim4.draw(faceGraphics);
									System.gc();
								} else {
									faceImages[i] = faceImages[i - 1];
								}
								Debug.log(new StringBuffer().append("After face creation ").append(i).toString());
							}
						}
						fillGradient(11131647, 16643341, 0, false);
						redrawAll = true;
						drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
					}
					break;

				case 139:
				case 140: {
					int pickIndex;
					// 按键停止下一条转轮
					if (keyState[5] == 1 && reelState[0] < 3 && ((pickIndex = reelState[0]) == 0 || reelState[8 + pickIndex - 1] == -2)) {
						reelState[0]++;
						int start;
						int s1 = start = reelState[1 + pickIndex];
						int s2 = (start + 106) % 320;
						int zone;
						// The reel stops on the face under the centre line at x 160. For an offset
						// of 100, 160 lies in [100, 206), so the target is 106. For an offset of
						// 30, 160 lies in [136, 242), the second face, so the target is 0.
						if (160 >= s1 && 160 < s1 + 106) {
							zone = 0;
						} else if (160 >= s2 && 160 < s2 + 106) {
							zone = 1;
						} else {
							zone = 2;
						}
						if (zone == 0) {
							reelState[8 + pickIndex] = 106;
						} else if (zone == 1) {
							reelState[8 + pickIndex] = 0;
						} else {
							reelState[8 + pickIndex] = 212;
						}
						reelState[1 + pickIndex] = reelState[8 + pickIndex];
						reelState[8 + pickIndex] = -2;
						if (reelState[0] == 3) {
							lastState = 140;
							reelState[4] = -1;
						}
					}
					graphics.setColor(16777215);
					graphics.fillRect(0, 53, 320, bestH + 4);
					graphics.setClip(0, 0, 320, 225);
					graphics.setColor(16711680);
					for (int i = 0; i < 3; i++) {
						int stop = reelState[8 + i];
						// The reel area is split into three horizontal bands, one for each reel,
						// and the last band gets the leftover rows. With bestH 50 the bands are
						// 16, 16 and 18 rows.
						graphics.setClip(0,  55 + i * (bestH / 3), 320, i == 2 ? bestH / 3 + (bestH - bestH / 3 * 3) : bestH / 3);
						if (stop <= -1 || reelState[4] % 4 > 1) {
							for (int k = 0; k < 3; k++) {
								Image image = faceImages[k % 3 * 2 + 0];
								Animation anim5;
								int[] bounds2;
								int w1 = ((bounds2 = (anim5 = uiSprites[19 + reelState[5 + k % 3]]).getFrameBuffer())[2] - bounds2[0]) >> 8;
								int drawX = reelState[1 + i] + k * 106 + (106 - w1) / 2;
								if (lastState == 140) {
									if (minigameWon) {
										if (reelState[4] % 4 > 2) {
											image = faceImages[k % 3 * 2 + 0];
										} else {
											image = faceImages[k % 3 * 2 + 1];
										}
									}
									graphics.drawImage(image, drawX, 55 + bestH, 36);
								} else {
									graphics.drawImage(image, drawX, 55 + bestH, 36);
								}

								// A face that runs past the right edge is drawn again 320 px to
								// the left, so the reel wraps around without a gap.
								if (drawX + 106 >= 320) {
									graphics.drawImage(image, drawX - 320, 55 + bestH, 36);
								}
							}
						}
						// Reels move 5, 7 and 10 px a frame, and the middle reel turns the other
						// way.
						int speed = 5;
						if (i == 1) {
							speed = 7;
						} else if (i == 2) {
							speed = 10;
						}

						if (stop > -1) {
							int dist = reelState[8 + i] - reelState[1 + i];
							int travel = dist;
							if (dist < 0) {
								travel += 320;
							}
							int step;
							// Approaching the stop point, each move is the reel speed times the
							// remaining distance divided by 320, but never less than 3 px.
							if ((step = speed * travel / 320) < 3) {
								step = 3;
							}
							if (travel <= step) {
								if (reelState[0] == 3) {
									lastState = 140;
									reelState[4] = -1;
								}
								reelState[1 + i] = reelState[8 + i];
								reelState[8 + i] = -2;
							} else {
								reelState[1 + i] += step * (i == 1 ? -1 : 1);
							}
						} else if (stop != -2) {
							reelState[1 + i] += speed * (i == 1 ? -1 : 1);
						}
						if (reelState[1 + i] < 0) {
							reelState[1 + i] += 319;
						}
						reelState[1 + i] %= 320;
					}
					graphics.setClip(0, 0, 320, 225);
					graphics.fillTriangle(152, 53 + bestH + 4, 168, 53 + bestH + 4, 160, 53 + bestH + 4 - 8);
					graphics.fillTriangle(152, 53, 168, 53, 160, 61);
					found:
					if (lastState == 140 && reelState[4] >= 0) {
						if (reelState[4] == 0)	{
							// 三条转轮停在同一张脸上即为胜利
							minigameWon = true;
							for (int i5 = 1; i5 < 3; i5++) {
								// The game is won when all three offsets divided by 106 are equal,
								// meaning every reel stopped on the same face.
								if (reelState[1 + i5 - 1] / 106 != reelState[1 + i5] / 106) {
									minigameWon = false;
									break found;
								}
							}
							break found;
						}
						else {
							// For frames 1 to 8 after the stop the actor's expression flashes: it
							// is neutral when the count mod 6 is 4 or 5, otherwise happy or sad
							// depending on the result. From frame 9 the game moves to step 141.
							if (reelState[4] <= 8) {
								redrawAll = true;
								if (reelState[4] % 6 > 3) {
									units[currentPlayer].frameOffset = 0;
								} else {
									if (minigameWon) {
										units[currentPlayer].frameOffset = 3;
									} else {
										units[currentPlayer].frameOffset = 4;
									}
								}
							} else {
								lastState = 141;
								mirrored = false;
							}
						}
					}
					reelState[4]++;
				}
					break;

				case 141:
					if (!mirrored) {
						// 释放脸部图片内存
						faceImages = null;
						System.gc();
						Debug.log("After freeing images");
						redrawAll = true;
						mirrored = true;
						resultTime = (int)clockMillis;
						if (minigameWon) {
							startSound(6, 0, 1);
						} else {
							startSound(4, 0, 1);
						}
						System.gc();
						break;
					} else {
						// 重建后台缓冲
						if (World.backBuffer == null)
						{
							// Runs the garbage collector repeatedly before creating the full-size
							// back buffer again, to free the memory the face images used.
							for (int i = 0; i < 50; i++) {
								System.gc();
							}
							System.gc();
							World.backBuffer = Image.createImage(World.bufferWidth, World.bufferHeight);
							Debug.log("After recreating BB");
						}
						drawResult(minigameWon ? 5 : 0, true);
						break;
					}
			}
			break;
		}

		case 57:
			centerOnEntity(currentPlayer, 54, 66);
			World.paint(graphics);
			stageStartTime = (int)clockMillis;
			ready = false;
			achievementShown = false;
			fillRect(0, 20, 320, 15, 0);
			fillRect(0, 190, 320, 15, 0);
			drawPanelFrame(true);
			drawActor(currentPlayer, 0, 0, true, true, true);
			drawCinemaBars();
			// The success limit comes from the spriteDataA pair of the computer's move aiState[5]. The move
			// succeeds when a random roll does not exceed it. For example a limit of 60 with a
			// roll of 45 succeeds.
			int limit = interpolateByTurn(spriteDataA[aiState[5] * 2 + 0], spriteDataA[aiState[5] * 2 + 1]);
			int roll;
			succeeded = (roll = GloftDEHO.random(0, 101)) <= limit;
			if (succeeded) {
				retryAllowed = false;
			}
			minigameWon = succeeded;
			moveType = 3;
			// moveType depends on the AI tier difficulty: 3 by default, 5 at tier 1 and 10 at tier 2.
			if (difficulty == 1) {
				moveType = 5;
			} else if (difficulty == 2) {
				moveType = 10;
			}
			pendingState = -1;
			lastState = 49;
			setGameState(8);
			break;
		}

	}

    /**
     * Set while the run loop goes on; stop() clears it, and GloftDEHO starts no track while it is
     * false.
     */
    static boolean gameRunning;
    static byte keyIndex;

    public GameScreen() {
        // The 128x160 build's canvas was a Nokia FullCanvas; this Canvas asks for the whole screen.
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        clearScreen();
    }

    /**
     * pauseApp's and hideNotify's work: frames stop until clearScreen, and the busy frame after
     * that redraws in full and, in play, opens the pause menu (state 49) through enterSavedState.
     */
    static final void pause() {
        paused = true;
        busy = true;
    }

    /**
     * The resume's work (startApp and showNotify).
     */
    static final void clearScreen() {
        // This discards presses whose releases arrived while hidden.
        clearKeyStates();
        paused = false;
        // This drops the hidden time, so the next frameDelta does not add it to clockMillis.
        frameTime = System.currentTimeMillis();
    }

    /**
     * Ends the run loop after the current frame.
     */
    static final void stop() {
        gameRunning = false;
    }

    public final void run() {
        GloftDEHO.loadConfig();
        gameRunning = true;
        try {
            while (gameRunning) {
                // After handing the promotion link to the platform, the app exits.
                if (GloftDEHO.selectedText != null) {
                    GloftDEHO.midlet.platformRequest(GloftDEHO.selectedText);
                    GloftDEHO.selectedText = null;
                    GloftDEHO.midlet.destroyApp(true);
                }
                lastFrameTime = System.currentTimeMillis();
                paintPending = true;
                repaint();
                // wait for paint() to finish the frame
                while (paintPending) {
                    try {
                        Thread.sleep(2L);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                // Frames are capped at 66 ms, about 15 per second.
                while (System.currentTimeMillis() - lastFrameTime < 66L) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (Exception ex) { }
                }
            }
        }
        catch (Exception ex) {
            GloftDEHO.midlet.destroyApp(true);
        }
    }

    public final void paint(Graphics g) {
        long nowMs = System.currentTimeMillis();
        frameDelta = (nowMs - frameTime);
        frameTime = nowMs;

        // Returning here leaves paintPending set, so run() waits until a paint after clearScreen
        // clears paused.
        if (paused) {
            return;
        }
        clockMillis += frameDelta;
        snapshotKeys();
        try
        {
            graphics = g;
            updateScreenState();
        } catch (Exception ex) {
            ex.printStackTrace();
            GloftDEHO.midlet.destroyApp(true);
        }
        // This must come last, since it lets run() start the next frame.
        paintPending = false;
    }

    // key state: positive while held (frame count), negative once released
    public final void keyPressed(int keyCode) {
        keyIndex = keyToAction(keyCode);
        // Platform auto-repeat is ignored while the key is already counted as held.
        if (keyHoldStates[keyIndex] > 0)
            return;
        // A press in the frame right after a release starts over at 1.
        if (keyHoldStates[keyIndex] < 0) {
            keyHoldStates[keyIndex] = 0;
        }
        // Capped at 126 so the byte count cannot pass 127 and wrap negative.
        if (keyHoldStates[keyIndex] < 126)
            keyHoldStates[keyIndex] = (byte)(keyHoldStates[keyIndex] + 1);
    }

    public final void keyReleased(int keyCode) {
        keyIndex = keyToAction(keyCode);
        if (keyHoldStates[keyIndex] > 0)
        {
            // The negative count is read once by snapshotKeys, then cleared.
            keyHoldStates[keyIndex] = (byte)(keyHoldStates[keyIndex] * -1);
        }
    }

    // actions: 1-4 up/down/left/right, 5 fire, 6-12 keys 0, 1, 3, 7, 9, * and #, 13/14 soft keys
    public final byte keyToAction(int keyCode)
    {
        switch (keyCode) {
        case -1:
        case 1:
        case 50:
            return 1;
        case -2:
        case 6:
        case 56:
            return 2;
        case -3:
        case 2:
        case 52:
            return 3;
        case -4:
        case 5:
        case 54:
            return 4;
        case -5:
        case 53:
            return 5;
        case -7:
            return 14;
        case -6:
            return 13;
        case 48:
            return 6;
        case 49:
            return 7;
        case 51:
            return 8;
        case 55:
            return 9;
        case 57:
            return 10;
        case 42:
            return 11;
        case 35:
            return 12;
        }
        // Unknown keys land on action 0, which no shown code reads.
        return 0;
    }

    public final void snapshotKeys() {
        // Arrays must hold at least 23 entries; actions only go up to 14.
        for (keyIndex = 0;
          keyIndex < 23;
          keyIndex = (byte)(keyIndex + 1)) {
            // A held key reads 1, 2, 3 ... on successive frames; after release it reads the
            // negated count for one frame, then 0.
            keyState[keyIndex] = keyHoldStates[keyIndex];
            if (keyHoldStates[keyIndex] != 0)
            {
                if (keyHoldStates[keyIndex] < 0) {
                    keyHoldStates[keyIndex] = 0;
                } else if (keyHoldStates[keyIndex] < 126) {
                    keyHoldStates[keyIndex] = (byte)(keyHoldStates[keyIndex] + 1);
                    // soft keys report a single press
                    if (keyIndex >= 13)
                        keyHoldStates[keyIndex] = (byte)(keyHoldStates[keyIndex] * -1);
                }
            }
        }
    }

    /**
     * The game's one progress record (record 1 of store "DEHO"), held in menuData: menuData[9] is
     * saveVersion, menuData[10..13] gameEndTick (high byte first) and menuData[14..37] the 24
     * cardDeck bytes. saveState(false) reads it into menuData and returns true when a save
     * existed; saveState(true) writes those values into menuData and stores it.
     */
    static final boolean saveState(boolean write) {
        try {
            RecordStore store = RecordStore.openRecordStore("DEHO", true);
            if (!write) {
                if (store.getNumRecords() == 0) {
                    store.closeRecordStore();
                    menuData = new byte[38];
                    return false;
                }
                menuData = store.getRecord(1);
            } else {
                menuData[9] = (byte) saveVersion;
                for (int i = 0; i < 4; i++) {
                    menuData[10 + i] = (byte) (gameEndTick >> 24 - 8 * i);
                }
                System.arraycopy(cardDeck, 0, menuData, 14, 24);
                if (store.getNumRecords() == 0) {
                    store.addRecord(menuData, 0, menuData.length);
                } else {
                    store.setRecord(1, menuData, 0, menuData.length);
                }
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * What the game reloads when the promotion screen closes: the string tables of pack /27,
     * entry 0 into table A and entry 3 into table B; close closes the pack after the second read.
     */
    static final void loadLevelItemSet(boolean close) throws Exception {
        GloftDEHO.loadPack("/27", 0, false);
        GloftDEHO.loadPackRange("/27", 3, 1, close);
    }

    // Moved from the 128x160 build (GameCanvas.findRecord). Scans the dialogue table byte by byte
    // for the occurrence-th value equal to tag right after a 254 marker and leaves its row in
    // scriptIndex, so the next stepCell reads the row after it.
    static final boolean loadDialog(int occurrence, int tag) {
        int value = 0;
        int row = 0;
        int matches = 0;
        boolean afterMarker = false;
        int firstColumn = 1; // 1 = first byte of the row, 0 = second byte
        // The table is read as one flat sequence, both bytes of row 0 then row 1 and so on. It
        // must contain a 255, since the scan stops only there.
        while (value != 255) {
            value = (scriptData[row][((firstColumn != 0) ? 0 : 1)] & 0xFF);
            if ((afterMarker) && (value == tag)) {
                if (matches == occurrence) {
                    // The tag may sit in either column, and scriptIndex is its row.
                    scriptIndex = row;
                    return true;
                }
                matches++;
            }
            if (value == (254)) afterMarker = true;
            else afterMarker = false;
            if (firstColumn == 0) row++;
            firstColumn = (firstColumn == 0) ? 1 : 0;
        }
        return false;
    }

    /**
     * Switches the camera to mode (2 recentres on the current player's sprite) and runs that mode
     * once, so a new pan starts at once; snap makes it jump there instead of panning.
     */
    static final void centerCamera(int mode, boolean snap) {
        cameraMode = mode;
        World.loading = snap;
        followTarget(mode, currentPlayer);
    }

    /**
     * Sets the animation of the map object standing on tile (tileX, tileY), the tile triggerEvent
     * reads from cursorWidths.
     */
    static final void fillRectAt(int tileX, int tileY, int anim) {
        for (int i = 0; i < World.entityCount; i++) {
            if (World.entityData[i].length > 6 && World.entityData[i][5] == tileX && World.entityData[i][6] == tileY) {
                World.instances[i].setAnim(anim);
            }
        }
    }

    /**
     * Character types fall into the bands of the AI difficulty in resetAiState: 17 and above is
     * tier 2, 9 to 16 tier 1, the rest tier 0.
     */
    static final int getTier(int type) {
        return type >= 17 ? 2 : type >= 9 ? 1 : 0;
    }

    /**
     * Without store, draws an item (1 to 18) for the unit. With store, puts item into the unit's
     * first empty slot and returns that slot, or -1 when every slot is full.
     */
    static final int selectSlotItem(int unitIndex, boolean store, int item) {
        if (!store) {
            return GloftDEHO.random(1, 19);
        }
        for (int i = 0; i < units[unitIndex].slots.length; i++) {
            if (units[unitIndex].slots[i] == 0) {
                units[unitIndex].slots[i] = (byte) item;
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the current player can use item (zero-based) now, with the limits the computer keeps
     * in updateAi, which are the other player's (nextIndex; updateAi's "me" when the computer
     * chooses): item 9 needs it to have 20 points, items 10 and 17 10 points, item 11 energy left
     * and item 12 an item held; items 4, 6, 7, 8 and 10 need it free (mode 0), as the level menu's
     * entries 2 and 4 do.
     */
    static final boolean isUsable(int item) {
        Walker unit = units[nextIndex];
        if (unit.mode != 0 && (item == 4 || item == 6 || item == 7 || item == 8 || item == 10)) {
            return false;
        }
        if (item == 9) {
            return unit.score >= 20;
        }
        if (item == 10 || item == 17) {
            return unit.score >= 10;
        }
        if (item == 11) {
            return unit.energy > 0;
        }
        if (item == 12) {
            return countFilledSlots(currentPlayer) > 0;
        }
        return true;
    }

    /**
     * Uses an item of the unit (the player on turn, currentPlayer). With fromSlot, slot is the
     * unit's slot holding it, which is emptied and the slots close up; otherwise slot is the item
     * itself. An item the unit cannot use now (or no item) is refused: it stays, messageId takes
     * the item and false is returned. A used item starts its stage 46 sequence as the level menu's
     * entries do, aimed at the other player (nextIndex, the target every step reads, so target is
     * not needed), and shown over it (effectIndex); steps 32 and 33 bring play back to the board:
     * item 5 swaps the two units (step 171, the menu's entry 4), item 6 takes the unit to the
     * objective (step 28), item 13 is thrown at the other player (step 16) and takes its items
     * (step 24). lastState is also the chest's prevScreenId, the step it closes at. The other
     * items have no sequence in the code and only leave their slot.
     */
    static final boolean applyAction(int unitIndex, int slot, int target, boolean fromSlot) {
        int item = !fromSlot ? slot : slot < 0 ? 0 : units[unitIndex].slots[slot];
        if (item == 0 || !isUsable(item - 1)) {
            messageId = item;
            return false;
        }
        if (fromSlot) {
            units[unitIndex].slots[slot] = 0;
            compactSlots(unitIndex, true);
        }
        units[nextIndex].effectIndex = item;
        int step = item == 5 ? 171 : item == 6 ? 28 : item == 13 ? 16 : -1;
        if (step != -1) {
            // step 16 goes on at afterState: step 24, which takes itemsLeft items
            afterState = 24;
            itemsLeft = countFilledSlots(nextIndex);
            setReturnStage(true, 8);
            gameState = 46;
            lastState = prevScreenId = step;
            mirrored = false;
        }
        return true;
    }

    /**
     * Describes item (one-based; 0, an empty slot, shows nothing) with string 188+item-1 in a
     * panel centred on (160, 160). The panel is barWidth*2 wide, so it opens with the info bar, and
     * the text shows once the bar is full.
     */
    static final void drawItemInfo(int item) throws Exception {
        if (item == 0) {
            return;
        }
        String text = GloftDEHO.getString(188 + item - 1);
        drawPanel(160, 160, barWidth * 2, measureWrappedLines(0, text, 240, false) + 10, true, false, 0, 2);
        if (barWidth >= 127) {
            fonts[0].drawString(graphics, wrapText(0, text, 240, false), 160, 161, 3, 0, true);
        }
    }

    /**
     * Asks whether to use the item now: text 301 (dialogChoice 0, use) and 302 (1, keep) at
     * y 195; left and right change the choice and key 5 answers, returning true. On the computer's
     * turn (auto) and once answered, keys are not read and only the choice made is shown. visible
     * false hides the options for this frame, which makes the answer blink.
     */
    static final boolean updateItemEffect(int item, boolean visible, boolean answered, boolean auto) throws Exception {
        boolean done = false;
        if (!answered && !auto) {
            if (keyState[3] < 0 || keyState[4] < 0) {
                dialogChoice = 1 - dialogChoice;
            } else if (keyState[5] < 0) {
                done = true;
            }
        }
        if (visible) {
            if (!answered || dialogChoice == 0) {
                fonts[0].drawString(graphics, GloftDEHO.getString(301), 110, 195, 3, 1, dialogChoice == 0);
            }
            if (!answered || dialogChoice == 1) {
                fonts[0].drawString(graphics, GloftDEHO.getString(302), 210, 195, 3, 1, dialogChoice == 1);
            }
        }
        return done;
    }

    /**
     * The counter of the unit starts at count, the most it will show, and its digits' jitter
     * starts again.
     */
    static final void initUnitCounter(int unitIndex, int count, boolean visible) {
        counterMax = count;
        counterVisible = visible;
        shakeStarted = false;
    }

    /** Clears the softkey strip's centred icon area, width pixels wide, to black. */
    static final void clearSoftkeyArea(int width) {
        fillRect(160 - width / 2, 205, width, 20, 0);
    }

    /** Marks the softkey strip and its label for a full redraw after a transition starts. */
    static final void refreshStatus() {
        softkeysDirty = true;
        hintLabelDirty = true;
        repaintNeeded = true;
    }

    /** Draws the unit's portrait icon, frame 2 of its portrait animation, centred on x, y. */
    static final void drawIcon(int portrait, int x, int y) {
        drawSprite(graphics, portrait, 2, x, y, uiSprites, true);
    }

    /** Draws badge frame badge of the icon animation 36 centred on x, y. */
    static final void drawBadge(int badge, int x, int y) {
        drawSprite(graphics, 36, badge, x, y, uiSprites, true);
    }

    /**
     * Frame of a card's corner icon, 15 plus this, following the face's overlay in drawCardFace:
     * 0 for the art of sprite 5, 1 for the coin frames of sprite 52, 2 for text and 3 for none.
     */
    static final int cardIconFrame(int face) {
        switch (face + 1) {
            case 1: case 2: case 6: case 9: case 12: case 16:
                return 0;
            case 10: case 11: case 17: case 18:
                return 1;
            case 3: case 13:
                return 2;
        }
        return 3;
    }

    /**
     * Shows the map object of a hand card as used (animation 1) or free (animation 0), after the
     * cellSeen of the card that maps to it; restart rewinds it to its first frame.
     */
    static final void selectAnim(short objectId, boolean restart) {
        for (int i = 0; i < heights.length; i++) {
            if (heights[i] == objectId) {
                World.instances[objectId].setAnim(cellSeen[i] ? 1 : 0);
            }
        }
        if (restart) {
            World.instances[objectId].frame = 0;
            World.instances[objectId].frameTick = 0;
        }
    }

    /**
     * With no opponent to go back to, the finished minigame is dealt again from the arrays it
     * used: the pair grid is reshuffled and the reels spin from the start.
     */
    static final void resetMinigame(int id) {
        if (cellSymbols != null) {
            shuffleGrid();
        }
        if (reelResults != null) {
            layoutReels(false);
        }
    }

    /**
     * After minigame id played against an opponent, the story goes on with that opponent's
     * dialogue at stage and step, in place of the menu state quitToMenu set.
     */
    static final void returnToDialog(int id, int stage, int step) {
        gameState = stage;
        lastState = step;
    }

    /**
     * Loads the pipe game's sheets, entries 0 to 7 of pack "/8", as the animations the board draws
     * from uiSprites: 0 cursor, 1 gauge marker, 2 pipes, 3 flow, 4 header, 31 speech bubble, 46
     * and 47 gauge.
     */
    static final void loadPipeGame() throws Exception {
        loadMiniGame("/8", new int[] {0, 1, 2, 3, 4, 31, 46, 47});
        GloftDEHO.closePack();
    }

    /**
     * Loads the chase game of gameState 21 to 23: entries 0 to 8 of pack "/9" are the sheets of
     * uiSprites 56 (player), 57 (the one chased), 58 to 62 (items), 63 (scenery) and 73 (life
     * icon); entry 9 is quizTexts, the rows of item types that spawnItem reads in order.
     */
    static final void loadTomGame() throws Exception {
        loadMiniGame("/9", new int[] {56, 57, 58, 59, 60, 61, 62, 63, 73});
        quizTexts = readByteArray2D(9);
        GloftDEHO.closePack();
    }

    /**
     * Opens pack and turns its entry i into sheet i of gameSprites, wrapped by the animation
     * uiSprites[slots[i]]; miniGameData keeps the slots for releaseMiniGame. The pack is left open.
     */
    static final void loadMiniGame(String pack, int[] slots) throws Exception {
        GloftDEHO.openResource(pack);
        gameSprites = new Sprite[slots.length];
        for (int i = 0; i < slots.length; i++) {
            loadAnimSet(i, 0, gameSprites, pack, 1, false, false, true);
            createSprite(i, slots[i], gameSprites, uiSprites);
        }
        miniGameData = slots;
    }

    /**
     * Drops what loadMiniGame and the chase game hold: the animations in the uiSprites slots of
     * miniGameData, the sheets in gameSprites, quizTexts and itemSlots. The balance game loads no
     * sheets, so miniGameData may already be null.
     */
    static final void releaseMiniGame() {
        for (int i = 0; miniGameData != null && i < miniGameData.length; i++) {
            uiSprites[miniGameData[i]] = null;
        }
        miniGameData = null;
        gameSprites = null;
        quizTexts = null;
        itemSlots = null;
        System.gc();
    }

    /**
     * State 8, play on the board: the turn machine of the two players, the player (activeIndex)
     * and the computer (levelIndex2, actorDone). The step is lastState:
     * 1 the turn: its banners, then the choice (other code enters it after a level load or the
     * level's opening dialogue); 2 the player's items; 53 the roll, after the level menu;
     * 3 the steps shown; 4 the move; 6 the arrival, whose cell starts 7, 8 (points), 10, 11 (a
     * chest), 97 (the objective's quiz round), 55 (a mini game), stage 46 (an attack) or stage 33
     * (the computer at the objective); 64 the end of the turn. Other code comes back at 5 (stage
     * 46), 9 (a dialogue: the turn starts afresh), 49 and 50 (mini games), 54 (a battle that
     * stage 46 queued in battleStage and battleSubState), 55 (level menu entry 0), 59 (stage 46)
     * and 64 (a dialogue, level menu entry 1). The map, the panel and the top bar are drawn under
     * every step.
     */
    final void updateFrame() throws Exception {
        World.paint(graphics);
        graphics.setClip(0, 0, 320, 225);
        drawPanelFrame(true);
        drawTopBar(true, showCursor);
        tickAnim(animActor);
        Walker unit = units[currentPlayer];
        boolean computer = actorDone[currentPlayer - 1];
        switch (lastState) {
            // The level's start banner (string 4) once, the banner of the player on turn for
            // 1500 ms, then the choice: the computer goes into the level menu, whose cursor
            // updateAi drives; the player opens it with fire (its entry 5 moves without buying
            // anything) or, holding items, picks one with the right soft key.
            case 1:
                if (!turnStarted || !buttonLatched || flashing) {
                    startTurn();
                    break;
                }
                if (!hudShown) {
                    updateStartBanner();
                    if (introFinished) {
                        hudShown = true;
                        turnTime = (int) clockMillis - 1500;
                    }
                    break;
                }
                if (elapsedSince(turnTime) < 1500) {
                    drawProgressBanner(currentPlayer, !computer);
                    break;
                }
                if (!computer) {
                    updateOffscreenArrow();
                }
                if (computer || keyState[5] < 0) {
                    setGameState(45);
                    lastState = 157;
                    // the menu's first pass is `initialized`, the stage 46 sequences it starts
                    // test `mirrored`
                    initialized = mirrored = false;
                } else if (keyState[13] < 0 && countFilledSlots(currentPlayer) > 0) {
                    compactSlots(currentPlayer, true);
                    messageId = -1;
                    lastSelected = 1;
                    animStartTime = (int) clockMillis;
                    lastState = 2;
                }
                break;
            // Left and right pick an item, fire uses it (applyAction; one the player cannot use
            // now stays), the right soft key goes back.
            case 2: {
                int held = countFilledSlots(currentPlayer);
                moveDelta = keyState[3] < 0 ? -1 : keyState[4] < 0 ? 1 : keyState[5] < 0 ? 99 : keyState[13] < 0 ? 98 : 0;
                handleSlotInput(160, 112, currentPlayer, pathX);
                // an item with a sequence is in stage 46 (applyAction)
                if (gameState == 8 && (actionTaken || countFilledSlots(currentPlayer) < held)) {
                    actionTaken = false;
                    lastState = 1;
                }
                break;
            }
            // Half a second after the level menu closed (step 158 stamps levelEnterTime) the die
            // is rolled.
            case 53:
                // stage 46 comes back here after a unit moved (steps 30, 31): a sequence that ended
                // the turn (step 33, the computer) leaves the next turn to start, one after the roll
                // (an item from a chest) ends it
                if (!turnStarted || turnInitialized) {
                    lastState = turnStarted ? 64 : 1;
                    break;
                }
                if (elapsedSince(levelEnterTime) > 500) {
                    startMove(0);
                }
                break;
            // The steps stand over the unit for a second; then the unit sets off on its route,
            // first choosing a branch if it stands on a junction.
            case 3:
                drawUnitCounter(currentPlayer, cooldownTime);
                if (elapsedSince(turnTime) > 1000) {
                    if (unit.stepsLeft == 0) {
                        unit.needPath = true;
                        unit.pathIndex = unit.nodeId;
                    }
                    if (unit.needPath && World.pathSegments[unit.pathIndex].length != 1) {
                        animFrame = 0;
                        atJunction = arrowVisible = true;
                        World.selectAnimation(currentPlayer);
                    } else {
                        unit.selectRoute(false);
                    }
                    cameraFollow = true;
                    lastState = 4;
                }
                break;
            // One tile per Walker.advance, the view following. At a junction (atJunction) the player
            // turns the arrow with the direction keys and takes that branch with fire; the
            // computer's branch is drawn by selectRoute. The objective (tile 5) ends the move.
            case 4:
                if (atJunction) {
                    if (computer) {
                        unit.selectRoute(true);
                    } else {
                        int branches = World.pathSegments[unit.pathIndex].length;
                        if (keyState[3] < 0 || keyState[1] < 0) {
                            animFrame = (animFrame + branches - 1) % branches;
                        } else if (keyState[4] < 0 || keyState[2] < 0) {
                            animFrame = (animFrame + 1) % branches;
                        }
                        World.selectAnimation(currentPlayer);
                        if (keyState[5] < 0) {
                            unit.selectRoute(false);
                        }
                    }
                    arrowVisible = cutscene = atJunction;
                    break;
                }
                if (!computer) {
                    updateOffscreenArrow();
                }
                if (moveCount > 0) {
                    followTarget(2, currentPlayer);
                    unit.walking = true;
                    unit.advance(unit.facing);
                    if (confirmed) {
                        confirmed = false;
                        // the tile's centre was reached before this frame's stride
                        if (World.tileAt(unit.pos[0] >> 6, unit.pos[1] >> 6) == 5) {
                            moveCount = unit.animIndex = unit.distance = 0;
                            unit.stepping = false;
                            unit.setPosition((unit.pos[0] >> 6 << 6) + 32, (unit.pos[1] >> 6 << 6) + 32);
                        }
                    }
                    break;
                }
                cameraFollow = false;
                sprites[unit.ids[0]].setAnim(0);
                lastState = 6;
                break;
            // The cell reached decides: the other player's cell starts the attack of stage 46
            // (step 19); the objective (tile 5) the player's quiz round or the computer's catch in
            // stage 33 (step 88, back here at returnState); tiles 0 and 1 give points, tile 2 a
            // chest with an item, tile 8 a mini game. Any other cell ends the turn.
            case 6: {
                int col = unit.pos[0] >> 6;
                int row = unit.pos[1] >> 6;
                int tile = World.tileAt(col, row);
                mirrored = false;
                lastState = 64;
                if (units[nextIndex].pos[0] >> 6 == col && units[nextIndex].pos[1] >> 6 == row) {
                    hudVisible = false;
                    actorHudVisible = true;
                    setReturnStage(true, 8);
                    setGameState(46);
                    lastState = 19;
                } else if (tile == 5 && computer) {
                    unit.lives++;
                    returnState = 64;
                    setGameState(33);
                    lastState = 88;
                } else if (tile == 5) {
                    // drawHud3 names the player currentUnit
                    currentUnit = currentPlayer;
                    gameState2 = 1;
                    stateEntered = false;
                    lastTick2 = (int) clockMillis;
                    lastState = 97;
                } else if (tile == 0 || tile == 1) {
                    startSelection(currentPlayer, 0, true);
                    lastState = 7 + tile;
                } else if (tile == 2 && computer) {
                    // the chest may chain into an item the computer uses (updateMarkerArrival)
                    chainPending = true;
                    selectSlotItem(currentPlayer, true, selectSlotItem(currentPlayer, false, -1));
                    unit.updateScreenPos();
                    markerX = unit.screenPos[0];
                    markerY = unit.screenPos[1];
                    markerStep = markerFrame = 1;
                    markerAngle = 0;
                    markerStartTime = (int) clockMillis;
                    lastState = 11;
                } else if (tile == 2) {
                    startSelection(currentPlayer, 1, true);
                    bossMode = false;
                    lastState = 10;
                } else if (tile == 8) {
                    lastState = 55;
                }
                break;
            }
            // Points: a burst of 10 (tile 0) or a rising 5 (tile 1).
            case 7:
                if (updateStageOne(currentPlayer, 10)) {
                    lastState = 64;
                }
                break;
            case 8:
                if (updateStageTwo(currentPlayer, 5)) {
                    lastState = 64;
                }
                break;
            // The chest: the player draws an item and uses or keeps it; over the computer's unit
            // the chest only swings in and out, its item already stored.
            case 10:
                if (updateStageThree(currentPlayer) && gameState == 8) {
                    lastState = 64;
                }
                break;
            // the computer takes its chain prompt (step 4) at once
            case 11:
                promptConfirmed = true;
                if (updateMarkerArrival(currentPlayer) && gameState == 8) {
                    lastState = 64;
                }
                break;
            // The objective's quiz round. A right answer moves the objective on (drawHud3 step 9:
            // pushBit and the next spawn point); with checkpointA of them the player wins the
            // level, and stage 34 step 80 runs the closing dialogue and the results.
            case 97:
                drawHud3();
                // a right answer (drawHud3 step 10) shows the unit's row of rounds for 800 ms
                if (drawSprites) {
                    drawSprites = !playWinAnimation(unit.level);
                }
                if (gameState2 == 17) {
                    // a round won: the quiz's next level, and one more of the unit's stars
                    // (lives, as stage 33 counts the computer's catches)
                    if (gotStar) {
                        unit.level++;
                        unit.lives++;
                    }
                    lastState = 64;
                    if (unit.slotsFilled >= checkpointA) {
                        leaderIndex = activeIndex;
                        rivalIndex = levelIndex2;
                        setGameState(34);
                        lastState = 80;
                    }
                }
                break;
            // Back from stage 46: a sequence that ended the turn (endTurn) leaves the next turn to
            // start; one bought in the level menu before the roll goes back to the menu's closing
            // step (returnState 45, returnSubState 158), which then rolls at step 53; after the
            // roll the turn is over.
            case 5:
                lastState = 64;
                if (!turnStarted) {
                    lastState = 1;
                } else if (!turnInitialized && returnState == 45) {
                    returnState = 0;
                    setGameState(45);
                    lastState = returnSubState;
                    initialized = false;
                } else if (!turnInitialized) {
                    // an item used before the roll (step 2): the turn goes on
                    lastState = 1;
                }
                break;
            // A mini game (level menu entry 0, tile 8): rollDifficulty picks a quick game of
            // stage 51 (number choiceA) or the maze (24), entered through the slide of state 29;
            // the computer only rolls its chance in stage 57. All come back at step 49 or 50.
            case 55:
                if (computer) {
                    setGameState(57);
                    break;
                }
                rollDifficulty();
                minigameId = choiceA + 1;
                aiOpponent = new boolean[4];
                transitionTarget = resultCode;
                setGameState(29);
                lastState = 116;
                break;
            // A won mini game moves the unit moveType steps; a lost one (50: the maze) ends the
            // turn, as does a counter of stage 46 (59).
            case 49:
                lastState = 64;
                if (minigameWon) {
                    startMove(moveType);
                }
                break;
            case 50:
            case 59:
                lastState = 64;
                break;
            // A battle that stage 46 queued.
            case 54:
                setGameState(battleStage);
                lastState = battleSubState;
                mirrored = false;
                break;
            // The turn is over and passes to the other player; at 9 the turn of currentPlayer
            // starts afresh.
            case 64:
                endTurn();
                lastState = 1;
                break;
            case 9:
                turnStarted = false;
                lastState = 1;
                break;
        }
    }

    /**
     * Start of the board turn of currentPlayer at step 1. The other player becomes nextIndex,
     * the target of stage 46 and the one endTurn passes to; the unit is free again (mode 0) and in
     * view, and turnTime starts its banner. A turn lost to level menu entry 1 (unitBusy) passes at
     * once. The level's first turn (the load clears buttonLatched; after the opening dialogue
     * stage 33 sets flashing) sets its goals: checkpointA objectives (drawSlots) for the
     * player, as many catches (lastRound, stage 33 step 90) for the computer and quiz rounds
     * (levelCount, drawHud3), one per spawn point of the objective.
     */
    static final void startTurn() {
        nextIndex = currentPlayer == activeIndex ? levelIndex2 : activeIndex;
        if (unitBusy) {
            unitBusy = false;
            endTurn();
            return;
        }
        turnStarted = true;
        turnInitialized = false;
        // the level menu's names: currentActor pays and acts, currentUnit is the unit it aims at
        // (entries 2 and 4); actorCompleted (menu) and cinematicActor (stage 46) are actorDone
        currentActor = currentPlayer;
        // updateShop and updateAi read that unit as currentIndex, which the level's load also
        // takes as the player other than currentPlayer
        currentUnit = currentIndex = nextIndex;
        actorCompleted = cinematicActor = actorDone;
        setActorState(currentPlayer, 0);
        prepareActor(currentPlayer);
        centerOn(currentPlayer);
        beginPhase(true, currentPlayer);
        compactSlots(currentPlayer, true);
        turnTime = introTimer = (int) clockMillis;
        if (!buttonLatched || flashing) {
            buttonLatched = true;
            flashing = false;
            levelStartTime = turnTime;
            // drawRankingRows (drawLives to the victory exchange) shows starCount of them
            checkpointA = lastRound = levelCount = starCount = World.spawnPoints.length;
            // the objective's counter (pushBit/popBit) counts up to checkpointA, which the load's
            // initStack did not know yet
            initStack();
            leaderIndex = levelIndex2;
            rivalIndex = activeIndex;
            // the top bar shows the checkpoints (drawSlots), no title
            showCursor = true;
            targetIndex = -1;
        }
    }

    /**
     * Rolls (steps 0: setScale asks updateAi, as the die) or takes steps, to be shown at step 3:
     * moveCount counts tiles, two per step, and animIndex the steps left over the unit.
     */
    static final void startMove(int steps) {
        setScale(steps);
        moveCount = lastKey;
        units[currentPlayer].animIndex = units[currentPlayer].lastAnimIndex = cooldownTime;
        initUnitCounter(currentPlayer, cooldownTime, true);
        turnInitialized = true;
        confirmed = false;
        turnTime = (int) clockMillis;
        lastState = 3;
    }

    /**
     * Start time of the banner of the turn (step 1 of state 8) and of the steps shown (step 3).
     */
    static int turnTime;

    /**
     * States 37 to 41 and 47. Stage 33 enters 39 at the end of the victory exchange (step 48), with
     * the step to resume in savedState, and 47 after the wipe that closes the level's opening
     * dialogue (step 99).
     */
    final void updateHoldState() throws Exception {
        World.paint(graphics);
        graphics.setClip(0, 0, 320, 225);
        if (gameState == 39) {
            // back to play, at the step stage 33 kept in savedState (its queued return is used)
            setGameState(8);
            lastState = savedState;
            nextStage = -1;
        } else if (gameState == 47) {
            // the opening is over: the board's first turn, as when the dialogue is skipped
            setGameState(8);
            lastState = 1;
            flashing = true;
            menuVisible2 = false;
        }
        mirrored = false;
    }

    /**
     * Moved from the 176x208 build (LevelBuilder.updateEmitter, which ran emitter 2 there). Keeps
     * effect id on the special actor (World.targetIndex) as the view scrolls, then updates and
     * draws it; the box is the one that build starts the emitter over, the actor's full width and
     * two thirds of its height.
     */
    static final void updateEffect(int id) throws Exception {
        int[] box = World.entityBounds[World.targetIndex];
        int spanX = box[2] - box[0];
        int spanY = (box[3] - box[1]) * 2 / 3;
        effects[id].originX = box[0] - World.cameraX;
        effects[id].originY = box[1] - World.cameraY + 20;
        if ((effects[id].originX >= -spanX || effects[id].originX <= 320 + spanX)
                && (effects[id].originY >= 20 - spanY || effects[id].originY <= 205 + spanY)) {
            effects[id].updateParticles();
            effects[id].renderParticles(false);
        }
    }

    /**
     * Starts effect id over the special actor as that build's LevelBuilder.initEmitter starts
     * its emitter 2 (Game.emitters[2].start = configure): sparks in a box of the actor's full
     * width and two thirds of its height, three every 100 ms, each lasting a second.
     */
    static final void startEffect(int id) {
        int[] box = World.entityBounds[World.targetIndex];
        effects[id].configure(box[0] - World.cameraX, box[1] - World.cameraY + 20, box[2] - box[0], (box[3] - box[1]) * 2 / 3, 0, 255, 10, 3, 1000, 10, 2, 1, 1, 2, 1, 2, 1, true);
    }

    // Draws frame of the emblem sheet (uiSprites 69, the crest the options panel shows at 160,45)
    // at x, y.
    static final void drawEmblem(int x, int y, int frame) {
        drawSprite(graphics, 69, frame, x, y, uiSprites, true);
    }

    // Draws the narrator portrait (uiSprites 35, dialogue frame id 35) where dialogue frames
    // stand, in the bottom-left corner, moved right by portraitOffset.
    static final void drawPortrait(int frame) {
        drawSprite(graphics, 35, frame, portraitOffset, 225, uiSprites, true);
    }

    // Draws a unit's bubble effect, frame effect of the bubble sheet (uiSprites 10), at x, y: the
    // battle steps move it between two units, Walker.draw keeps it over a highlighted unit.
    static final void moveProjectile(int effect, int x, int y) {
        drawSprite(graphics, 10, effect, x, y, uiSprites, true);
    }

    // Edges the letterbox bars (y 20 to 34 and 190 to 204) with a white line on their inner side.
    static final void drawCinemaBars() {
        drawLine(0, 35, 320, 35, 16777215);
        drawLine(0, 189, 320, 189, 16777215);
    }

    // Redraws the header row of the player who plays the minigame: checkpoint icons and score.
    static final void drawMinigameFrame(int actor) throws Exception {
        drawSlots(actor);
        drawBanner(actor, false);
    }

    // Sets up a quick minigame: the quiz, pairs, slot or reel game (minigameType 0 to 3) that
    // rollDifficulty picked in choiceA before the board entered stage 51, and builds the pairs
    // grid at its smallest size and the slot reels.
    static final void initMinigame() {
        minigameType = choiceA;
        cachedCellCountModifier = 0;
        layoutGrid(true);
        layoutReels(true);
    }

    // Shows the unit in its idle animation (0) at its current screen position.
    static final void prepareActor(int actor) {
        units[actor].hidden = false;
        sprites[units[actor].ids[0]].setAnim(0);
        units[actor].updateScreenPos();
    }

    // Passes the turn to the other player, nextIndex (set when the turn started, the target of
    // stage 46); the board then starts that player's turn afresh.
    static final void endTurn() {
        currentPlayer = nextIndex;
        turnStarted = false;
        turnInitialized = false;
        centerOn(currentPlayer);
    }

    // Puts the current player's unit in mode (4: its turn is over); started tells the board
    // whether that turn still counts as running.
    static final void setTurnPhase(int mode, boolean started) {
        setActorState(currentPlayer, mode);
        turnStarted = started;
    }

    // Sets the unit's mode, which the board tests before it lets the unit act (0 is free): the
    // level menu reads it as mode, updateShop as status and updateAi as lockState, each to block
    // entries 2 and 4.
    static final void setActorState(int actor, int mode) {
        units[actor].mode = units[actor].status = units[actor].lockState = mode;
    }

    // Names where a finished sequence goes: toBoard sends steps 32 and 33 of stage 46 back to the
    // board at afterState (nextStage -1); otherwise stage is queued, with the step kept in
    // savedState.
    static final void setReturnStage(boolean toBoard, int stage) {
        nextStage = toBoard ? -1 : stage;
        nextSubState = savedState;
    }

    // Lands a hit on the unit: it flashes hurt for 8 frames and the view goes to it (a cinematic
    // unit is fitted into the letterboxed view as in the success roll, any other is centred);
    // step 21 then waits for the unit's reaction.
    static final void applyHit(int actor, boolean cinematic) {
        units[actor].hurtFrames = 8;
        units[actor].highlighted = true;
        if (cinematic) {
            centerOnEntity(actor, 54, 66);
        } else {
            centerOn(actor);
        }
        cameraArrived = true;
        cameraMoved = true;
    }

    // True once the unit's current animation has played to its end.
    static final boolean isActorReady(int actor) {
        return sprites[units[actor].ids[0]].isFinished();
    }

    // Step 23 calls this on every frame of its damage window. On the first (damageShown, set as
    // the window opens) the attack's points go from the target to the attacker; maxDamage keeps
    // what the target had, which caps attackPower. Every frame shows the points lost above the
    // target.
    static final void applyDamage(int target, int power) {
        if (damageShown) {
            damageShown = false;
            subtractScore(target, power, true);
            maxDamage = previousScore;
            addScore(currentPlayer, power < maxDamage ? power : maxDamage);
        }
        units[target].updateScreenPos();
        drawNumberWobble(units[target].screenPos[0], units[target].screenPos[1] - 59, power < maxDamage ? power : maxDamage, 1, 5, 52, 62, true);
    }

    // Pans the view toward tile col, row one followTarget step per call, and returns true once it
    // has arrived. The pan starts on the call that finds cameraArrived false, with the tile 20
    // pixels above the view centre as centerOnTile puts it.
    static final boolean moveCameraTo(int col, int row) {
        if (!cameraArrived) {
            int[] screen = {0, 0};
            World.tileToScreen(col << 6, row << 6, screen);
            lastKey3 = screen[0] + World.cameraX - 160;
            lastIndex2 = screen[1] + World.cameraY - 112 + 20;
            inputLocked = true;
            cameraArrived = true;
        }
        followTarget(0, currentPlayer);
        return !inputLocked;
    }

    // Walks the current player's unit toward the centre of tile col, row by at most 8 position
    // units (an eighth of a tile) on each axis per call; once there it is seated on the tile's cell
    // and route, as steps 28 and 29 end their moves, and true is returned.
    static final boolean moveActorTo(int col, int row) throws Exception {
        Walker walker = units[currentPlayer];
        int dx = (col << 6) + 32 - walker.pos[0];
        int dy = (row << 6) + 32 - walker.pos[1];
        int stepX = dx > 8 ? 8 : dx < -8 ? -8 : dx;
        int stepY = dy > 8 ? 8 : dy < -8 ? -8 : dy;
        walker.setPosition(walker.pos[0] + stepX, walker.pos[1] + stepY);
        if (stepX == dx && stepY == dy) {
            World.moveActor(currentPlayer, col, row, true, false);
            return true;
        }
        return false;
    }

    // Brings the view back onto the unit; snap also has the map redrawn at once.
    static final void focusOn(boolean snap, int actor) {
        centerOn(actor);
        if (snap) {
            World.mapChanged = true;
        }
    }

    // Mode -1 holds the view where a script put it and ends any pan; the other modes follow the
    // current player as followTarget's modes do.
    static final void setCameraMode(int mode) {
        if (mode == -1) {
            inputLocked = false;
            lastKey3 = World.cameraX;
            lastIndex2 = World.cameraY;
        } else {
            followTarget(mode, currentPlayer);
        }
    }

    // Gets the level's cutscenes ready to play, from script index on, or from the level's first
    // one (cutsceneStart) for -1; each loadScript then reads the stage's script stream.
    static final void loadCutscene(int index) {
        cutsceneIndex = index == -1 ? cutsceneStart : index;
        cutsceneLoaded = true;
    }

    // Leaves cutscene mode: the next dialogue cutscene loads afresh and the bars go.
    static final void endCutscene() {
        cutsceneLoaded = false;
        cutsceneActive = false;
        cutsceneBackdrop = false;
    }

    // Sets the colours of the bars stage 46 draws round a battle (drawStageView(backdrop,
    // backdropX, backdropY, true)): their fill and the line drawn in each.
    static final void setBackdrop(int color, int lineColor) {
        backdropX = color;
        backdropY = lineColor;
    }

    // Frees the level before the game leaves it for the save or the menu: the map's images and
    // instances (World.resetView) and the unit sheets of "/20", as the 128x160 build's
    // closeResource frees its level.
    static final void releaseResources() {
        World.resetView();
        sprites2 = null;
        System.gc();
    }

    // Puts the sound option in force once the options are settled: with it off nothing may keep
    // playing.
    static final void applySettings() throws Exception {
        if (!soundEnabled) {
            GloftDEHO.stopAllSounds();
        }
    }

    /**
     * Start time of the fade that startFade begins and updateFade draws.
     */
    static int fadeStart;

    // Moved from the 128x160 build (GameCanvas.clearInput): forgets every key, the raw counts
    // included, so nothing pressed before reaches the next screen.
    static final void clearKeyStates() {
        for (int i = 0; i < keyState.length; i++) {
            keyHoldStates[i] = (keyState[i] = 0);
        }
    }

    // Drops this frame's key presses; with held, the keys still down are forgotten too and must
    // be pressed anew.
    static final void resetInput(boolean held) {
        if (held) {
            clearKeyStates();
            return;
        }
        for (int i = 0; i < keyState.length; i++) {
            keyState[i] = 0;
        }
    }

    // Moved from the 128x160 build (GameCanvas.loadRecordTable). Loads the dialogue table of
    // phase (here the stage) from entry 0 of pack /1: a table starts where a 0 follows the marker
    // 254, and the phase-th one is read as a row count (plus 2) followed by byte pairs. loadDialog
    // and stepCell then walk it.
    static final void parseLevel(int phase) throws Exception {
        GloftDEHO.openResource("/1");
        GloftDEHO.seekResource(0);
        int numRead = 0;
        int data = 0;
        boolean first = false;
        do {
            data = readNumber();
            if ((first) && (data == 0)) {
                if (numRead == phase) {
                    // The stored row count is two more than the number of byte pairs that follow.
                    int n = readNumber() - 2;
                    scriptData = null;
                    scriptData = new byte[n][2];
                    for (int i = 0; i < n; i++) {
                        scriptData[i][0] = (byte) (readNumber() & 0xFF);
                        scriptData[i][1] = (byte) (readNumber() & 0xFF);
                    }
                }
                numRead++;
            }
            // first records whether the previous number was the 254 marker, so only a 0 right
            // after 254 starts a table.
            first = data == 254;
        } while (data != 255);
        GloftDEHO.closePack();
    }

    // One step of releasing what a level loaded, the step held in unloadStep (0 to 7); it moves
    // unloadStep on and sets it to -1 after the last step. releaseSounds also frees the level's
    // sounds 1 to 7 in the last step.
    static final void unloadStepResources(boolean releaseSounds) throws Exception {
        switch (unloadStep) {
            case 0:
                sprites = null;
                sprites2 = null;
                break;
            case 1:
                // buttonSprites stays: it is the font the level load shares (fonts).
                crowdSprites = null;
                bubbles2 = null;
                backgroundSprites = null;
                buttonSprites2 = null;
                break;
            case 2:
                units = null;
                break;
            case 3:
                levelData = null;
                cellSeen = null;
                actorFlags = null;
                actorDone = null;
                comboTable = null;
                // bubbles stays: the sparkles and the water of an unlocked mini game use it.
                pathData = null;
                bonusTable = null;
                keyBuffer = null;
                collisionResult = null;
                break;
            case 4:
                pixelData = null;
                scriptData = null;
                break;
            case 5:
                images[1] = null;
                images[2] = null;
                break;
            case 6:
                images2[0] = null;
                break;
            case 7:
                // uiSprites stays: the screen after a level's end (an unlocked mini game's intro,
                // the menus) draws its icons before it loads anything.
                sprites3 = null;
                if (releaseSounds) {
                    for (int i = 1; i < 8; i++) {
                        GloftDEHO.unloadSound(i);
                    }
                }
                break;
            default:
                break;
        }
        System.gc();
        unloadStep = (byte) (unloadStep < 7 ? unloadStep + 1 : -1);
    }

    // After a mini game has been unloaded: the game goes on through the load state 5, as after
    // a stage that unlocked none (stage 34 step 146): World.stage is still the stage just played,
    // whose chapter page (48/170) rates it.
    final void returnToAlbum() {
        setGameState(5);
    }

    // State 1 hands over to the shared loading of state 4.
    final void enterState4() {
        setGameState(4);
    }

    // Starts the wipe of the play area behind the HUD: direction 1 covers it with black from the
    // left (updateSlideIn), -1 uncovers it again (updateSlideOut).
    static final void startTransition(int direction) {
        slideX = direction > 0 ? 0 : 320;
        lastActionTime = (int) clockMillis;
        transitionDone = false;
        transitionRunning = true;
    }

    static final void stepTransition(int direction) throws Exception {
        transitionDone = direction > 0 ? updateSlideIn() : updateSlideOut();
    }

    // Ends a pipe game frame: a full redraw asked for by the pause menu has now been done.
    static final void finishFrame() {
        loading = false;
    }

    // Full redraw of the pipe screen under the result: background, board and flow.
    static final void drawLoadingOverlay() throws Exception {
        drawPipeBackground(false, false);
        drawPipeBoard(false);
        drawPipeFlow(pipeElapsed);
        loading = false;
    }

    // The level action menu is closed: the board and HUD are drawn again without it.
    static final void closeLevelMenu() throws Exception {
        notEnoughPopup = false;
        World.paint(graphics);
        graphics.setClip(0, 0, 320, 225);
        drawTopBar(true, hudExpanded);
        drawPanelFrame(true);
    }

    // The menus' interface: the slot table of pack /34 entry 15 leaves out the play HUD (slot
    // 39, the pause key icon), so canStartPlay stays false in the menus.
    static final void loadMenuResources() throws Exception {
        loadInterface(15);
    }

    // The play interface (level load): the slot table of entry 16 has the play HUD too.
    static final void reloadSetA() throws Exception {
        loadInterface(16);
    }

    // Interface art, pack /34 after the unlock animation of entry 0: entries 1 to 14 are the
    // sheets of sprites3 with three palettes each, and entry table gives for each of the 75
    // uiSprites slots the sheet it shows, 255 for none.
    static final void loadInterface(int table) throws Exception {
        if (sprites3 == null) {
            sprites3 = new Sprite[14];
        }
        if (uiSprites == null) {
            uiSprites = new Animation[75];
        }
        Sprite[] sheets = new Sprite[15];
        GloftDEHO.openResource("/34");
        for (int sheet = 0; sheet < 14; sheet++) {
            loadAnimSet(1 + sheet, 0, sheets, "/34", 3, false, false, true);
            sprites3[sheet] = sheets[1 + sheet];
        }
        byte[] slots = GloftDEHO.readResource(table);
        GloftDEHO.closePack();
        for (int slot = 0; slot < uiSprites.length; slot++) {
            uiSprites[slot] = null;
            if ((slots[slot] & 255) != 255) {
                createSprite(slots[slot] & 255, slot, sprites3, uiSprites);
            }
        }
    }

    // Load step 7: the board's squares and paths of the world built in steps 5 and 6, and the
    // markers after the squares (World.characterBase).
    static final void reloadSetB() {
        World.initSpawnEntities();
        World.buildPathCells();
        World.buildPathCosts();
        World.findPlayerEntity();
    }

    // Restarts the menu animations from now: the title move of playIntro, the tab slide of the
    // level select rows and its ticker; animate marks the menu as animating.
    static final void resetMenuAnimation(boolean animate) {
        menuAnimating = animate;
        menuTime = (int) clockMillis;
        isRowSliding = false;
        isQueueReset = true;
    }

    // Moves the title (uiSprites 69) from the middle of the title screen, y 112, up to its place
    // above the main menu, y 45, in 500 ms from menuTime; skip puts it there at once. True once
    // it is there.
    static final boolean playIntro(boolean skip) {
        int y = 45;
        if (!skip && elapsedSince(menuTime) < 500) {
            y = 112 - 67 * elapsedSince(menuTime) / 500;
        }
        drawSprite(graphics, 69, 0, 160, y, uiSprites, true);
        return y == 45;
    }

    // While a link opens, the screen shows string 96 (clear blanks it first).
    static final void showConnecting(boolean clear) throws Exception {
        graphics.setClip(0, 0, 320, 225);
        if (clear) {
            fillRect(0, 0, 320, 225, 0);
        }
        fonts[0].drawString(graphics, GloftDEHO.getString(96), 160, 112, 3, 1, true);
    }

    static final void startFade(int speed) {
        fadeStart = (int) clockMillis;
    }

    // Opens black bands from the middle of the screen outwards, speed pixels every 100 ms; true
    // once the screen is open. At speed 35 that takes about 320 ms.
    static final boolean updateFade(int speed) {
        int band = 113 - speed * elapsedSince(fadeStart) / 100;
        if (band <= 0) {
            return true;
        }
        fillRect(0, 0, 320, band, 0);
        fillRect(0, 225 - band, 320, band, 0);
        return false;
    }

    // Touch on the front end: a tap on the left or right end of the bottom bar works as that soft
    // key, any other tap as the fire key; the press reaches keyState on the next frame.
    static final void handleMenuTouch() {
        if (!pointerDown) {
            return;
        }
        pointerDown = false;
        int key = 5;
        if (pointerY >= 205 && pointerX < 80) {
            key = 14;
        } else if (pointerY >= 205 && pointerX >= 240) {
            key = 13;
        }
        keyHoldStates[key] = -1;
    }

    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = true;
    }

    // Reads the progress record: freshStart tells that there was none. The stages it makes
    // reachable are opened and listed in rankBytes; the first of them becomes chapterIndex.
    static final void loadSaveData() {
        freshStart = !saveState(false);
        if (!freshStart) {
            for (int i = 0; i < 24; i++) {
                cardDeck[i] = menuData[14 + i];
            }
            saveVersion = menuData[9];
        }
        firstActive = -1;
        startGameLoad();
        unlockReachable();
        chapterPage = 0;
        if (rankBytes[0] != 0) {
            chapterIndex = rankBytes[0];
        }
    }

    // New game over existing progress: only stage 1 stays open and the record is written.
    static final void prepareNewGame() {
        fillBytes(cardDeck, 0);
        fillBytes(cardCounts, 0);
        cardDeck[0] = 1;
        cardCounts[0] = 1;
        autoPlay = false;
        World.stage = 0;
        saveState(true);
    }

    // Rows of the level select: group g holds the stages of region g (stageRegions) in stage
    // order and shows uiSprites 19 + g as its art; a group is listed once one of its stages is
    // open.
    static final void startGameLoad() {
        rowItemOptions = new byte[5][];
        rowItemData = new byte[5][2];
        for (int g = 0; g < 5; g++) {
            int count = 0;
            for (int s = 0; s < stageRegions.length; s++) {
                if (stageRegions[s] == g) {
                    count++;
                }
            }
            rowItemOptions[g] = new byte[count];
            rowItemData[g][0] = (byte) (19 + g);
            rowItemData[g][1] = (byte) count;
            cardCounts[g] = 0;
            count = 0;
            for (int s = 0; s < stageRegions.length; s++) {
                if (stageRegions[s] == g) {
                    rowItemOptions[g][count++] = (byte) (s + 1);
                    if (getApproval(s + 1) != 0) {
                        cardCounts[g] = 1;
                    }
                }
            }
        }
    }

    // First frame of the level select: opens what has become reachable, puts the cursor on the
    // first open stage and counts the completion.
    static final void initLevelSelect() {
        firstActive = -1;
        unlockReachable();
        selectFirstActive();
        computeProgress();
        isDetailView = false;
        scrollDirection = 0;
    }

    // Chapter title after a stage: the level select rows are built and the stage's rating from
    // the score of the finished run (scoreArray[5]) is recorded, so updateMenuSelection can show
    // the rating going up (and then sets chapterReady).
    static final void loadChapter(int stage) {
        startGameLoad();
        setApproval(stage, scoreArray[5], true);
        elapsed2 = (int) clockMillis;
        isWarningShown = false;
    }
}
