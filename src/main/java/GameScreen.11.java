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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    static boolean isMenuOpen;
    static boolean running;
    static int screenId;
    static int scrollY2;
    static int currentLevel = 0;
    static int selectedIndex;
    static Sprite[] sprites2;
    static Sprite[] buttonSprites;
    static Sprite[] backgroundSprites;
    static Animation[] uiSprites;
    static Image[] images2;
    static boolean ready;
    static int frameDelay;
    static short[] cursorWidths;
    static boolean dialogOpen3;
    static boolean fireHeld;
    static boolean actionDone;
    static boolean facingLeft;
    static boolean dead;
    static int slowFactor;
    static boolean hasSwipe;
    static boolean paused;
    static int elapsed;
    static int frameCounter;
    static boolean pendingRedraw;
    static boolean[] unlockedFlags;
    static boolean confirmPending = false;
    static int lastActionTime = 0;
    /**
     * Set by updatePlayer to 1 when the player gets within 20 pixels of nextX and to 2 when no
     * lives remain or 30000 has passed on the clock since lastSpawnTime; nothing in this code
     * clears it.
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
    static int introX;
    static int playerY;
    static int nextX;
    static int nextY;
    static int endX2;
    static int playerFrame;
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
    static int activeActor;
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
    static int spawnTimer;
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
    static int[][] mapGrid;
    static int facing;
    static int gridX;
    static int gridY;
    static int originX;
    static int originY;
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
     */
    static short[] heights;
    static Graphics graphics;
    /**
     * Read per key index: a positive value at 3 or 4 moves the player left or right, and a
     * negative value at 1 or 5 starts a throw.
     */
    static byte[] keyState;
    /**
     * Shared clock that every stored time here is measured against; stored times are this value
     * cast to int.
     */
    static long clockMillis;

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
                GameScreen.vibrate(100);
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
        GameScreen.drawDecor(buildingScroll1, buildingScroll2, buildingScroll3);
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
            ++buildingX;
        }
        // Removing from the front assumes the expired items are the leading slots, which holds
        // because items are spawned in order and all move left.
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
                GameScreen.groupIndex = GloftDEHO.randomInt(0, GameScreen.quizTexts.length);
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
        // Drops slot 0 and moves every later slot down one, leaving the last slot empty.
        for (int i = 1; i < GameScreen.itemSlots.length; ++i) {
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
        GameScreen.gripX = GameScreen.introX + GameScreen.uiSprites[56].sprite.getAnchorX(idx, 0);
        GameScreen.gripY = GameScreen.playerY + GameScreen.uiSprites[56].sprite.getAnchorY(idx, 0);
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
                GameScreen.gridX = GloftDEHO.randomInt(0, 6);
                GameScreen.gridY = GloftDEHO.randomInt(0, 6);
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
                int dir = GloftDEHO.randomInt(0, 4);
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
            World.getEntityPosition(curZ, sx);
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
            if ((World.tileData[World.tileDataOffset + i * 3 + 1] & 0xFF) != 200) continue;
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
                    World.worldToScreen(GameScreen.originX + c << 6, GameScreen.originY - r << 6, sx);
                    sx[1] = sx[1] + 20;
                    // Closed cells show images2[0], the start cell shows the chosen tile image,
                    // and opened cells draw nothing; anchor 3 is HCENTER | VCENTER.
                    GameScreen.graphics.drawImage(GameScreen.images2[0], sx[0] + 0, sx[1] + 8, 3);
                    continue;
                }
                if (GameScreen.mapGrid[r][c] != 2) continue;
                int[] sx = new int[]{0, 0};
                World.worldToScreen(GameScreen.originX + c << 6, GameScreen.originY - r << 6, sx);
                sx[1] = sx[1] + 20;
                Image[][] imgs = World.layers[0].tileImages;
                GameScreen.graphics.drawImage(imgs[World.tileData[World.tileDataOffset + flagIdx * 3 + 1] & 0xFF][World.tileData[World.tileDataOffset + flagIdx * 3 + 0] & 0xFF], sx[0] + 0, sx[1] + 8, 3);
            }
        }
        int[] sx = new int[]{0, 0};
        World.worldToScreen(GameScreen.pathX2, GameScreen.pathY2, sx);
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
    static final void copyAnimation(Animation src, Animation target, Animation follower, int srcEntity, int dstEntity) {
        int[] pos = src.getScreenPosition(0);
        target.posX = src.posX;
        target.posY = src.posY;
        System.out.println("SET ANIM GIRL " + target.posX + " " + target.posY);
        World.entities[dstEntity][1] = World.entities[srcEntity][1];
        World.entities[dstEntity][2] = World.entities[srcEntity][2];
        // For types 6, 7 and 8 the position is rebuilt from src's screen position plus the camera,
        // 20 higher; posX/posY get it shifted left by 8 while the entity record gets the unshifted
        // values, and the direction is not copied.
        if (target.type == 6 || target.type == 7 || target.type == 8) {
            int px = pos[0] - 0 + World.cameraX;
            int py = pos[1] - 20 + World.cameraY;
            target.posX = px << 8;
            target.posY = py << 8;
            World.entities[dstEntity][1] = (short)px;
            World.entities[dstEntity][2] = (short)py;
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
            if ((entity = World.entities[i]).length < 11 || entity[10] != 1) continue;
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
            World.objects[idx].blocked = true;
        } else {
            World.objects[idx].blocked = false;
        }
    }

}
