/*
 * Loads and rebuilds game resources as a state machine driven by gameState, with all shared data
 * held in static fields that other methods read. State 4 loads shared tables, sounds, images and
 * the saved card deck. State 5 unloads the previous screen, then either calls initLevel or
 * prepares state 6. State 6 frees level memory and falls straight into state 7. State 7 builds a
 * level one loadStep per call and redraws the loading screen each time, so the caller must keep
 * calling updateState until step 9 switches the stage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
   /**
    * Selects the branch in updateState; cases 2 and 3 have no branch and fall to default, which
    * does nothing.
    */
   static int gameState;
   /**
    * Index of the next level-building step in state 7; step 9 sets it to -1 so the closing
    * increment brings it back to 0.
    */
   static int loadStep;
   static boolean busy;
   static Unit[] units;
   static Animation[] sprites;
   static boolean running;
   // ------------------------ var globals ------------------------ //
   static int screenId;
   static int selectedIndex;
   static int lastKey3 = -1;
   static int lastIndex2 = -1;
   static int currentLevel = 0;
   static int mode;
   static boolean cheatEnabled;
   static int scrollOffset;
   //sprites
   static Sprite[] sprites2;
   static Sprite[] buttonSprites;
   static Sprite[] backgroundSprites;
   static Sprite[] buttonSprites2;
   static Sprite[] crowdSprites;
   static Sprite[] bubbles2;
   static Sprite[] sprites3;
   static Animation[] uiSprites;
   static Sprite[] fonts;
	static Image[] images;
   static Image[] images2;
   static boolean audioOn;
   static boolean hasNetwork;
   static boolean isBossFight;
   static boolean attacking;
   static int currentPlayer;
   static int currentIndex;
   /**
    * Set to 16 in load step 1; it sizes levelData, cellSeen, actorFlags and actorDone, and bounds
    * the slot search and the units loop.
    */
   static int slotCount;
   static int cursorX;
   static int bonusValue;
   static boolean resetFlag;
   static int bestScore;
   static int lastResult;
   static int scoreValue;
   static int comboCount;
   static boolean mirrored;
   static boolean hudShown;
   static boolean soundOn;
   static boolean drawEnabled;
   static int cursor;
   static boolean dirty = false;
   static boolean battleWon;
   static boolean fireHeld;
   static boolean isMenuOpen;
   static boolean dead;
   static boolean actionDone;
   static boolean[] cellSeen;
   static boolean[] actorFlags;
   static boolean blockerFound;
   static boolean isLoading;
   static int startTime;
   static int lastKey2 = 0;
   static boolean buttonLatched = false;
   static boolean flashRed = false;
	static boolean actionDone2;
   static int animEndFrame;
   static int phaseIndex = 0;
   static byte[] levelData;
   static boolean isCheat;
   static boolean flipped;
   static boolean isShaking;
	static boolean inDialog = false;
   static boolean fadeActive;
	/**
	 * Starting value, which load step 1 restores for every level.
	 */
	static int timeLeft = 120;
	static int combo = 0;
	static int hitCount = 0;
	static int missCount = 0;
	static byte[] dataBytesA;
	static byte[] dataBytesB;
	static int baseScore = 0;
	static int coinDisplayIndex = 0;
	static int afterState;
	static int afterAction;
	static int countdown;
   static int hoverIndex;
   static byte[][] stageGroups;
   static boolean isCameraFixed;
	static boolean blocked;
	/**
	 * Eight score slots; load step 1 copies baseScore into index 7 and coinDisplayIndex into index
	 * 6.
	 */
	static int[] scoreArray = {
	0,0,0,0,0,0,0,0
	};

	static int difficulty2;
   static boolean isBlinking;
	static boolean autoFlag;
   static int difficulty3;
	static boolean aiDone;
	static int activeCount;
	static boolean initialized;
	static boolean bombFlag;
	static boolean helpOpened;
	static boolean isActive;
	static boolean levelFinished;
	static boolean isLocked2;
	static int mapIndex;
	static boolean endFlag;
	static boolean isMusicOn;
	static boolean confirmFlag;
	static boolean endFlag2;
	static boolean isRespawning;
   static int deathCount;
	static int killCount;
   static int lastSceneIndex = -1;
	static byte[] dataA;
	static byte[] dataC;
	static byte[] dataE;
   static int activeIndex;
	static int levelIndex2;
   static boolean bannerActive;
	static boolean isReplay;
   static int flashColor;
	static int headerHeight;
	static int cursorX3;
	static boolean isScrolling;
   static byte[] pathData;
   static int[] collisionResult;
   static boolean canMove2;
	static boolean isArmed;
	static boolean hudVisible2;
   static boolean introShown;
   static boolean clearTiles;
   static boolean drawSprites;
   static boolean drawHud;
	static boolean flashOn;
	static boolean fromBack;
   static boolean bannerVisible;
	static int[] flags;
	static boolean isBusy;
	static boolean doneFlag;
   static byte[] cardDeck;
	static byte[] cardCounts;
	static int saveVersion;
	static int loadProgress;
   static boolean backgroundDrawn;
	static boolean bonusFlag;
	static byte[] keyBuffer;
   static boolean bonusPending;
 	static boolean canRetreat;
	static boolean hintB;
	static boolean hasTurnStarted;
	static boolean hitA;
	static int[] bubbles;
	static int bubbleCount;
	static int[] comboTable;
	static boolean bubblesActive;
	static boolean hasMoved;
	static boolean isShown;
   static int bonusCode;
   /**
    * Load state 5 sets this to 0 and calls unloadStep until it becomes -1.
    */
   static byte dialogPhase;
	static boolean actionReady;
	static int[] bonusTable;
   static boolean[] actorDone;
	static byte[] pixelData;
	static boolean hasPrevLevel;
   static int moveBonus;
	static boolean isCompleted;
	static byte[] menuData;
	static byte[] spriteDataA;
	static byte[] spriteDataB;
   static byte[] spriteDataC;
	static byte[] attackWeights;
	static byte[] dodgeChance;
	static byte[] dodgeGate;
 
	static boolean isLoaded;
	static Graphics graphics;  

// ---------------------------------------------------------------------------
final void updateState() throws Exception
{
	switch(gameState)
	{
		// Does no loading itself and only hands over to stage 4 through setStage.
		case 0:
			isLoaded=false;
			setStage(4);
			break;
		case 1:
			enterState4();
			break;
		// Reads entries 9 to 17 of pack "/35" into the shared tables; the pack must stay open
		// between openPack and closePack.
		case 4:
			World.stage = 0;
			GloftDEHO.openPack("/35");
			attackWeights = readByteArray(9);
			spriteDataC = readByteArray(10);
			dodgeChance = readByteArray(11);
			dodgeGate = readByteArray(12);
			spriteDataA = readByteArray(13);
			spriteDataB = readByteArray(14);
			dataBytesA = readByteArray(15);
			dataBytesB = readByteArray(16);
			stageGroups = readByteArray2D(17);
			GloftDEHO.closePack();
			// Clears the whole 320 by 225 area to colour 0 before drawing starts.
			graphics.setClip(0,0,320,225);
			fillRect(0,0,320,225,0);
			GloftDEHO.playSound(9,250);
			GloftDEHO.openPack("/33");
			GloftDEHO.loadSound(0);
			GloftDEHO.closePack();
			System.gc();
			GloftDEHO.loadImages("/0", 0, 1, 2);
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
			fonts = new Sprite[1];
			setStage(48);
			screenId = 101;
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
			// when difficulty3 is 2.
			if (busy)
			{
				graphics.setClip(0,0,320,225);
				backgroundDrawn = false;
				drawLoadingScreen(false, (difficulty3 == 2));
				soundOn = true;
			}
			Log.log("(2) AFTER INTER-LEVEL MINIGAME FULLY UNLOADED");
			dialogPhase = 0;
			// Loops until unloadStep has set dialogPhase to -1; each call is expected to advance
			// the unload by one phase.
			while(dialogPhase != -1)
			{
				unloadStep(false);
			}
			Log.log("AFTER MASSIVE UNLOADING AFTER TOM GAME");
			// Any difficulty3 other than 2 starts the level directly through initLevel; only value
			// 2 loads images from "/27" and goes through stages 6 and 7.
			if(difficulty3 != 2)
			{
				initLevel();
				break;
			}
			GloftDEHO.loadPackImage("/27", 0, false);
			GloftDEHO.loadPackImageAt("/27", 3, 1, true);
			loadStep = 0;
			backgroundDrawn = false;
			GloftDEHO.freeMemory();
			System.gc();
			setStage(6);
			break;
		case 6:
			// Drops entries 2 and 3 of the first font's ready array before the level images and
			// sounds are released, to reduce memory before loading.
			if (fonts[0] != null)
			{
				if(fonts[0].ready!= null)
				{
					fonts[0].ready[2] = null;
					fonts[0].ready[3] = null;
					System.gc();
				}
			}
			saveState(true);
			images[2] = null;
			images[1] = null;
			World.levelImages = null;
			World.stageUnits = null;
			GloftDEHO.unloadSounds();
			Log.log("***** AFTER unload any existing sound");
			GloftDEHO.playSound(9,250);
			System.gc();
			// There is no break here, so load step 0 of state 7 runs in the same call right after
			// this cleanup.
			setStage(7);
			// falls through to start loading the level
		case 7:
			// load progress
			loadProgress = 100 * loadStep / 9 / 10;
			// Only the first step loads the background images from "/27" and "/7", before the
			// loading screen is drawn below.
			if (loadStep == 0)
			{
				GloftDEHO.loadPackImage("/27", 0, true);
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
						difficulty3 = 0;
						dead = false;
						activeCount = 0;
						soundOn = false;
						actionReady = false;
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
						actionDone2 = false;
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
						isMusicOn = true;
						inDialog = false;
						endFlag2 = false;
						isRespawning = false;
					   deathCount = 0;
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
						World.viewWidth = 0;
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
						units = new Unit[ 1 + slotCount + cursorX + bonusValue ];
						if( sprites2 != null )
						{
							sprites2 = null;
						}
						sprites2 = new Sprite[ 1 + slotCount + cursorX + bonusValue ];
						sprites = new Animation[ 1 + slotCount + cursorX + bonusValue ];
						initShuffle(true);
						layoutGrid(true);
						GloftDEHO.loadPackImageAt("/27", 1, 1, true);
						// Picks the pack by stage / 6 and the entry by stage % 6: stage 8 loads
						// entry 2 of pack "/29".
						GloftDEHO.loadPackImageAt( "/" + ( 28 + World.stage / 6 ), World.stage % 6, 2, true );
						if( buttonSprites != null )
						{
							buttonSprites = null;
						}
						buttonSprites = new Sprite[7];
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
						GloftDEHO.openPack("/20");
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

						GloftDEHO.openPack("/35");
					   World.stageColumn = World.stage;
					   // Entries 0 to 7 of pack "/35" each give one byte per stage, and the byte
					   // for the current stage goes to stageBytes[i].
					   for(int i = 0; i < 8; i++)
					   {
						   byte[] chestData = readByteArray(0 + i);
						   World.stageBytes[i] = chestData[ World.stageColumn ];
					   }
						byte[][] tempArr2 = readByteArray2D(8);
				   	World.stageTableA = tempArr2[ World.stageColumn ];
						// Per-stage tables are read from entries offset by the stage index from
						// bases 18, 42 and 66.
						byte[][] tempArr3 = readByteArray2D(18 + World.stageColumn);
						World.stageTableB = tempArr3;
						byte tempArr4[][] = readByteArray2D(42 + World.stageColumn);
						World.stageTableC = tempArr4;
						World.stageShorts = readShortArray2D(66 + World.stageColumn);
						GloftDEHO.closePack();
						World.viewWidth = 336;
						World.viewHeight = 201;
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
						World.scrollX = 0;
						World.scrollY = 0;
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

						// After the increment at the end of the method this becomes 0, ready for
						// the next level load.
						loadStep = -1;
						doneFlag = false;
						screenId = 39;
						mirrored = false;
						setStage(33);
						clearKeyStates();
						initStack();
						// A stage flag of 0 parses the level and switches straight to stage 8. Any
						// other value closes the pack and sets up the scenario, with actionReady
						// taken from stepCell.
						if(World.stageFlags[ World.stage ] == 0)
						{
							buttonLatched = false;
							parseLevel(World.stage);
							beginPhase(true, currentPlayer);
							clearPlayerState(true);
							mirrored = false;
							screenId = 1;
							setStage(8);
						}
						else
						{
	  						GloftDEHO.closePack();
	   					Log.log("***** BEFORE INIT SCENARIO");
				   		parseLevel(World.stage);
				   		findLayoutSection(0, 7);
				   		actionReady = stepCell();
						}
	  					Log.log("***** AFTER INIT SCENARIO");
	   				// Same pack scheme as in step 2 with base 2: stage 8 reads entry 2 of pack
	   				// "/2" + 1, that is "/3".
	   				GloftDEHO.openPack( "/" + ( 2 + World.stage / 6 ) );
	   				pixelData = GloftDEHO.readPackEntry( World.stage % 6 );
	   				GloftDEHO.closePack();
	   				Log.log("***** BEFORE INIT CG ==> Scene 0");
	   				loadLevelData(0);
	   				Log.log("***** AFTER INIT CG");
	   				reloadSetA();
	  					Log.log("INTERFACE_ALL_2_INTERFACE BUILDED");
						// Starts at 1 and runs to slotCount inclusive, so units must hold at least
						// slotCount + 1 entries.
						for(int i = 1; i <= slotCount; i++)
						{
		  				units[i].visible = true;
		  				units[i].state = 0;
		  				units[i].timer = 0;
						}
						audioOn = false;
						System.gc();

						resetGame(true);
						initSlots();
						headerHeight = 0;
						clearBackdrop();
						resetAiState(false);
						Log.log("***** BEFORE LOADING SOUNDS Snd_init");
						GloftDEHO.openPack("/33");
						// Loads sounds 1 to 7 from pack "/33"; a sound that throws is skipped
						// while the others still load.
						for(int i = 1; i < 8; i++)
						{
							try
							{
								GloftDEHO.loadSound(0 + i);
								Log.log("***** AFTER LOADING SOUND " + i);
							}
							catch(Exception ex)
							{

								continue;
							}
						}
						GloftDEHO.closePack();
						Log.log("***** AFTER CLOSING ANY OPENED PACK ");
						// With confirmFlag set, every stage except 23 restores units and switches
						// to stage 8 in replay mode, with respawning set and the banner active.
						if(confirmFlag && World.stage != 23)
						{
							saveAndResetUnits();
							isRespawning = true;
							buttonLatched = false;
							beginPhase(true, currentPlayer);
							hudShown = false;
							clearPlayerState(true);
							bannerActive = true;
							isReplay = true;
							fadeActive = false;
							mirrored = false;
							screenId = 1;
							setStage(8);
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
				Log.log("LEVEL LOAD ENDED s_game_state=" + gameState);
			}
			loadStep++;
			break;
		default:
			break;
	}

	}
}
