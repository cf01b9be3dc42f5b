/*
 * Moves and draws one actor on an isometric tile grid, keeping its position in sub-tile units with
 * 64 units per tile. setPosition keeps World.layerFlags in step by removing the actor's id from
 * its old cell before writing it into the new one. advance walks one 16-unit step per call through
 * moveBy and moveStep; after each full tile it counts down the segment's tiles and the shared
 * GameScreen.moveCount, then either calls selectRoute for the next segment or stops at a junction.
 * predictOffset replays the same route logic ahead of time without moving the actor and restores
 * the route state it touches. draw places the sprite, clips it, draws it and adds the countdown
 * and effect overlays. reset must run before draw or updateScreenPos, because it allocates
 * screenPos.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker {

    /**
     * ids[0] indexes GameScreen.sprites and ids[1] is the id written into map cells; the
     * constructor sets both to the same actor id.
     */
    byte[] ids;
    /**
     * Map position in sub-tile units; pos >> 6 gives the tile, so one tile spans 64 units.
     */
    int[] pos;
    /**
     * Sprite frame rectangle as left, top, right, bottom in pixels, refreshed by draw while phase
     * is 0 or 3.
     */
    int[] bounds;
    /**
     * Shared by every Walker: each constructor reallocates these arrays and each moveStep
     * overwrites them with its own normalized direction.
     */
    static int[] direction;
    static int[] velocity;
    /**
     * True from the first advance call on a tile until that tile is finished; while it is set,
     * advance ignores its dir argument.
     */
    boolean stepping;
    /**
     * Set by selectRoute when it loads a new segment, so the next advance call only turns the
     * sprite instead of moving it.
     */
    boolean pathChanged;
    boolean hidden;
    /**
     * Direction vector chosen by advance; moveStep uses only its signs for the move but its full
     * values for direction and velocity.
     */
    int offsetX;
    int offsetY;
    int tileX;
    int tileY;
    boolean walking;
    /**
     * Animation sequence that advance passes to setAnim for the current direction.
     */
    int steps;
    /**
     * needPath tells selectRoute to read segment pathIndex; nodeId is the segment the current one
     * leads to.
     */
    boolean needPath;
    int pathIndex;
    int nodeId;
    /**
     * Tiles left on the current segment, lowered once per finished tile.
     */
    int stepsLeft;
    /**
     * Facing 0 to 7, read from bits 5 to 7 of a pathMoves entry.
     */
    int facing;
    /**
     * Sub-tile units walked on the current tile; advance treats 64 as a finished tile.
     */
    int distance;
    int targetX;
    int targetY;
    int waitTicks;
    int lastWait;
    byte[] slots;
    /**
     * Countdown that drawTimer shows, lowered every second tile; lastAnimIndex trails it until the
     * transition sprite ends.
     */
    int animIndex;
    int lastAnimIndex;
    /**
     * Pixel anchor under the actor, filled by updateScreenPos.
     */
    int[] screenPos;
    int cycle;
    int progress;
    boolean alternate;
    int typeIndex;
    int moveCounter;
    /**
     * Projectile moved by draw while highlighted or timed; reset sets it to -1.
     */
    int effectIndex;
    int prevEffect;
    int extraCount;
    boolean highlighted;
    boolean pendingFlag;
    boolean frozen;
    boolean auxFlag;
    boolean blocked;
    boolean attacking;
    boolean stateFlag;
    /**
     * Set once by startTimer; draw then raises the effect based on the time elapsed since
     * startTime.
     */
    boolean hasTimer;
    int startTime;
    int spare;
    /**
     * Draw phase: 0 and 3 recompute bounds, 1 and 3 step the phase forward, and any nonzero phase
     * clips drawing to bounds.
     */
    byte phase;
    boolean skipDraw;
    // the unit's game data: score and purse, lives, stats, portrait and the card/action state
    int score;
    int earned;
    int lives;
    int level;
    int energy;
    int defense;
    int status;
    int lockState;
    int mode;
    int timer;
    int typeId;
    int portrait;
    int badgeId;
    int animId;
    int baseFrame;
    int frameOffset;
    int hurtFrames;
    int slotsFilled;
    int specialCount;
    int actionTarget;
    int actionTimer;
    boolean actionStarted;
    boolean actionEnabled;
    boolean actionShown;
    boolean actionPending;
    boolean actionDone;
    boolean animating;
    boolean moving;
    boolean visible;
    boolean defeated;
    static byte[] directionDeltas = new byte[] { 1, 0, 1, -1, 0, -1, -1, -1, -1, 0, -1, 1, 0, 1, 1, 1 };

    /**
     * The cell index is tileX + tileY * World.mapWidth. The old cell must be cleared before pos
     * changes, because its index comes from pos. Example: pos (130, 70) with mapWidth 20 is tile
     * (2, 1), which is cell 22.
     */
    final void setPosition(int x, int y) {
        this.removeFromCell((this.pos[0] >> 6) + (this.pos[1] >> 6) * World.mapWidth);
        this.pos[0] = x;
        this.pos[1] = y;
        this.addToCell((this.pos[0] >> 6) + (this.pos[1] >> 6) * World.mapWidth);
    }

    // Each cell packs up to four actor ids, one per 4-bit slot.
    final void removeFromCell(int cell) {
        // Clears only the first slot whose nibble equals the id, and does nothing if no slot
        // matches.
        for (int slot = 0; slot < 4; slot++) {
            if ((World.layerFlags[cell] >> slot * 4 & 0xf) == (this.ids[1] & 0xff)) {
                World.layerFlags[cell] &= ~(15 << slot * 4);
                return;
            }
        }
    }

    /**
     * Writes the low four bits of the id into the first slot that reads 0, which means empty. If
     * all four slots are taken, the id is not stored.
     */
    final void addToCell(int cell) {
        for (int slot = 0; slot < 4; slot++) {
            if ((World.layerFlags[cell] >> slot * 4 & 0xf) == 0) {
                int id = this.ids[1] & 0xff;
                World.layerFlags[cell] |= (id & 0xf) << slot * 4;
                return;
            }
        }
    }

    final void draw(Graphics graphics) throws Exception {
        int[] buf = new int[]{0, 0};
        Animation sprite = GameScreen.sprites[this.ids[0]];
        // Phases 0 and 3 set the sprite to the tile's screen point, 20 pixels lower for the top
        // bar, in 8-bit fixed point. The frame rectangle is then shifted back down to whole
        // pixels.
        if (this.phase == 0 || this.phase == 3) {
            World.tileToScreen(this.pos[0], this.pos[1], buf);
            sprite.posX = (buf[0] + 0) << 8;
            sprite.posY = (buf[1] + 20 + 0) << 8;
            this.bounds = sprite.getFrameBuffer();
            int side = 0;
            while (side < 4) {
                this.bounds[side] = this.bounds[side] >> 8;
                ++side;
            }
        }
        // Phases 1 and 3 move the phase on by one. Reaching 4 lowers the sprite by the frame
        // height; for example, a top of 40 and a bottom of 90 move it down 50 pixels.
        if (this.phase == 1 || this.phase == 3) {
            ++this.phase;
            if (this.phase == 4) {
                sprite.posY += this.bounds[3] - this.bounds[1] << 8;
            }
        }
        if (this.phase != 0) {
            graphics.setClip(this.bounds[0], this.bounds[1], this.bounds[2] - this.bounds[0], this.bounds[3] - this.bounds[1]);
        }
        // Only an actor whose rectangle meets the play area from (0, 20) to (320, 185) is drawn or
        // gets overlays.
        if (World.rectsOverlapStrict(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0, 20, 320, 185)) {
            // Below level 24, the sprite shows if its slot is in dataA with reveal off, in dataE
            // while revealing or in state 33, or if its id is past slotCount + cursorX. From level
            // 24 on, none of these lists are checked.
            if (!this.hidden && (GameScreen.currentLevel < 24 && (!GameScreen.notContains(GameScreen.dataA, this.ids[0] - 1) && !GameScreen.revealAll || !GameScreen.notContains(GameScreen.dataE, this.ids[0] - 1) && (GameScreen.revealAll || GameScreen.gameState == 33) || this.ids[0] > GameScreen.slotCount + GameScreen.cursorX) || GameScreen.currentLevel >= 24)) {
                if (GameScreen.gameState == 35) {
                    this.skipDraw = false;
                }
                // Without revealAll, actors past slotCount + cursorX are drawn only when
                // World.stage appears in World.markerIds. With revealAll, only actors flagged in
                // shownActors are drawn. advance still runs when skipDraw or drawEnabled
                // suppresses the draw, so the animation keeps time.
                if (!GameScreen.revealAll) {
                    if (this.ids[0] > GameScreen.slotCount + GameScreen.cursorX) {
                        int k;
                        boolean flag = false;
                        for (k = 0; k < World.markerIds.length; ++k) {
                            if (World.markerIds[k] != World.stage) continue;
                            flag = true;
                            break;
                        }
                        if (flag) {
                            if (!this.skipDraw && GameScreen.drawEnabled) {
                                sprite.draw(graphics);
                            }
                            sprite.advance();
                        }
                    } else {
                        if (!this.skipDraw && GameScreen.drawEnabled) {
                            sprite.draw(graphics);
                        }
                        sprite.advance();
                    }
                } else if (GameScreen.shownActors[this.ids[0]]) {
                    if (!this.skipDraw && GameScreen.drawEnabled) {
                        sprite.draw(graphics);
                    }
                    sprite.advance();
                }
            }
            // The countdown badge appears only while animIndex is positive and cameraFollow is on,
            // outside states 35 and 43.
            if (this.animIndex > 0 && !GameScreen.autoAdvance && GameScreen.gameState != 43 && GameScreen.cameraFollow && GameScreen.gameState != 35) {
                this.drawTimer(graphics);
            }
            if (this.highlighted) {
                // With cameraFollow2, the clip opens to the full 320 by 225 screen and screenPos
                // keeps its last value. The effect then floats 15 pixels up instead of 50 and bobs
                // with the sine of flashLevel.
                if (!GameScreen.cameraFollow2) {
                    this.updateScreenPos();
                } else {
                    graphics.setClip(0, 0, 320, 225);
                }
                GameScreen.moveProjectile(this.effectIndex, this.screenPos[0], this.screenPos[1] - (GameScreen.cameraFollow2 ? 15 : 50) - GloftDEHO.fromFixed(GloftDEHO.sin(GameScreen.flashLevel) * 20));
            }
            if (this.hasTimer) {
                this.updateScreenPos();
                // The angle grows linearly with elapsed time and stops at 128: an elapsed time of
                // 150 gives 64, and anything from 300 on gives 128.
                int angle = 128 * GameScreen.elapsedSince(this.startTime) / 300;
                if (angle > 128) {
                    angle = 128;
                }
                GameScreen.moveProjectile(this.effectIndex, this.screenPos[0], this.screenPos[1] - 50 - GloftDEHO.fromFixed(GloftDEHO.sin(angle) * 20));
            }
            World.drawActor(graphics, this);
        }
        // Puts back the play-area clip for later drawing.
        if (this.phase != 0) {
            graphics.setClip(0, 20, 320, 185);
        }
    }

    /**
     * Builds the actor's sprite into GameScreen.sprites at actorId, from set type or from set 16 +
     * type when altSet is true, then resets the actor. If sprites2 has no entry at index type, it
     * returns before setting ids or calling reset, so slots and screenPos stay null. An exception
     * from createSprite is printed and construction carries on.
     */
    Walker(int actorId, int type, boolean altSet, int variant) {
        int setIndex = 0 + type;
        this.pos = new int[2];
        this.pos[0] = 0;
        this.pos[1] = 0;
        this.ids = new byte[2];
        Walker.direction = new int[2];
        Walker.velocity = new int[2];
        if (GameScreen.sprites2[setIndex] == null) {
            return;
        }
        try {
            if (!altSet) {
                GameScreen.createSprite(0 + type, actorId, GameScreen.sprites2, GameScreen.sprites);
            } else {
                GameScreen.createSprite(16 + type, actorId, GameScreen.sprites2, GameScreen.sprites);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.ids[1] = (byte)actorId;
        this.ids[0] = (byte)actorId;
        Animation sprite = GameScreen.sprites[this.ids[0]];
        if (this.ids[0] > GameScreen.slotCount + GameScreen.cursorX) {
            sprite.setAnim(0);
        }
        this.reset(type, variant);
    }

    /**
     * Returns the actor to idle: animation 0, wait counters at 0, three zeroed slots, screenPos at
     * (0, 0), no effect (-1) and all flags shown cleared. animId and portrait become 19 + type, so
     * type 2 gives 21. pos, ids and route state are left as they are.
     */
    final void reset(int type, int variant) {
        this.hidden = false;
        this.stepping = false;
        Animation sprite = GameScreen.sprites[this.ids[0]];
        sprite.setAnim(0);
        this.waitTicks = 0;
        this.lastWait = this.waitTicks;
        if (this.slots != null) {
            this.slots = null;
        }
        this.slots = new byte[3];
        int k = 0;
        while (k < this.slots.length) {
            this.slots[k] = 0;
            ++k;
        }
        this.animIndex = 0;
        if (this.screenPos != null) {
            this.screenPos = null;
        }
        this.screenPos = new int[2];
        this.screenPos[0] = 0;
        this.screenPos[1] = 0;
        this.animId = 19 + type;
        this.cycle = 0;
        this.typeIndex = type;
        // the unit's label reads its type as typeId, and stage 46 draws its card as its portrait
        this.typeId = type;
        this.portrait = this.animId;
        this.progress = 0;
        this.alternate = false;
        this.moveCounter = 0;
        this.effectIndex = -1;
        this.prevEffect = -1;
        this.highlighted = false;
        this.pendingFlag = false;
        this.frozen = false;
        this.blocked = false;
        this.attacking = false;
        this.stateFlag = false;
    }

    final void moveBy(int dx, int dy, int animState, int tileNum, boolean accumulateDist, boolean checkObstacles, boolean limitDist) throws Exception {
        this.moveStep(dx, dy, animState, tileNum, accumulateDist, checkObstacles, limitDist, false);
    }

    /**
     * Sets the sprite's animation and zoom, moves by one step, optionally adds the step to
     * distance, and records the direction in the shared vectors.
     */
    final void moveStep(int dx, int dy, int animState, int tileNum, boolean accumulateDist, boolean checkObstacles, boolean limitDist, boolean isSnap) throws Exception {
        Animation sprite = GameScreen.sprites[this.ids[0] & 0xFF];
        sprite.setAnim(animState);
        sprite.zoom = tileNum;
        int speed = 0;
        int distPerFrame = 0;
        int newX;
        int newY;
        if (!isSnap) {
            // Each nonzero axis moves exactly 16 units, a quarter tile, whatever the size of dx or
            // dy. For example, dx 85 and dy -85 give +16 and -16. A snap move leaves pos
            // unchanged.
            newX = this.pos[0] + (dx == 0 ? 0 : dx / Math.abs(dx) * 16000) / 1000;
            newY = this.pos[1] + (dy == 0 ? 0 : dy / Math.abs(dy) * 16000) / 1000;
        } else {
            newX = this.pos[0];
            newY = this.pos[1];
        }
        // distance adds the x change if x moved, otherwise the y change. A diagonal step therefore
        // also adds 16, and four steps make 64. When neither axis moved, the squared length is 0.
        if (accumulateDist) {
            if (newX != this.pos[0]) {
                this.distance += Math.abs(newX - this.pos[0]);
            } else if (newY != this.pos[1]) {
                this.distance += Math.abs(newY - this.pos[1]);
            } else {
                long distSq = (long)((newX - this.pos[0]) * (newX - this.pos[0]) + (newY - this.pos[1]) * (newY - this.pos[1]));
                this.distance += GloftDEHO.sqrt(distSq);
            }
        }
        // Without obstacle checks, the move is skipped once limitDist is set and the already-added
        // distance exceeds 64. With checks, it tries the full move, then x alone, then y alone,
        // each against radius 32, and stays put if all three are blocked.
        if (!checkObstacles) {
            if (!limitDist || (limitDist && this.distance <= 64)) {
                this.setPosition(newX, newY);
            }
        } else if (!World.isBlockedArea(newX, newY, 32)) {
            this.setPosition(newX, newY);
        } else if (!World.isBlockedArea(newX, this.pos[1], 32)) {
            this.setPosition(newX, this.pos[1]);
        } else if (!World.isBlockedArea(this.pos[0], newY, 32)) {
            this.setPosition(this.pos[0], newY);
        }
        // Stores the normalized map direction, then the same move projected onto World's isometric
        // axes and shifted down by 6 bits before normalizing.
        Walker.direction[0] = dx;
        Walker.direction[1] = dy;
        World.normalizeVec(Walker.direction);
        Walker.velocity[0] = dx * World.isoXAxis[0] + dy * World.isoYAxis[0] >> 6;
        Walker.velocity[1] = dx * World.isoXAxis[1] + dy * World.isoYAxis[1] >> 6;
        World.normalizeVec(Walker.velocity);
    }

    /**
     * Called repeatedly to walk one 16-unit step. dir (0 to 7) is read only when a new tile
     * begins; any other value keeps the previous vector.
     */
    final void advance(int dir) throws Exception {
        if (!this.stepping) {
            this.stepping = true;
            this.tileX = this.pos[0] >> 6;
            this.tileY = this.pos[1] >> 6;
            switch (dir) {
                case 0: {
                    this.offsetX = 119;
                    this.offsetY = 0;
                    this.steps = 4;
                    break;
                }
                case 1: {
                    this.offsetX = 85;
                    this.offsetY = -85;
                    this.steps = 8;
                    break;
                }
                case 2: {
                    this.offsetX = 0;
                    this.offsetY = -119;
                    this.steps = 8;
                    break;
                }
                case 3: {
                    this.offsetX = -128;
                    this.offsetY = -128;
                    this.steps = 6;
                    break;
                }
                case 4: {
                    this.offsetX = -119;
                    this.offsetY = 0;
                    this.steps = 6;
                    break;
                }
                case 5: {
                    this.offsetX = -85;
                    this.offsetY = 85;
                    this.steps = 1;
                    break;
                }
                case 6: {
                    this.offsetX = 0;
                    this.offsetY = 119;
                    this.steps = 1;
                    break;
                }
                case 7: {
                    this.offsetX = 128;
                    this.offsetY = 128;
                    this.steps = 4;
                }
            }
        }
        int spareX = 0;
        int spareY = 0;
        // A full tile is done, so stepping is cleared for the next tile to read dir again, and
        // distance restarts at 0.
        if (this.distance >= 64) {
            // Counts a pass for this actor in startPasses when the tile ends on World's player
            // tile.
            if (this.pos[0] >> 6 == World.playerTileX && this.pos[1] >> 6 == World.playerTileY) {
                GameScreen.startPasses[this.ids[1] - 1]++;
            }
            this.stepping = false;
            this.walking = false;
            this.distance = 0;
            GameScreen.firstFrame = true;
            Animation sprite = GameScreen.sprites[this.ids[0] & 0xFF];
            // While fadeIn is set, the actor snaps to the tile centre; for example, pos (200, 70)
            // becomes (224, 96). fadeIn flips at the end of any tile that does not return earlier.
            if (GameScreen.fadeIn) {
                this.targetX = (this.pos[0] >> 6 << 6) + 32;
                this.targetY = (this.pos[1] >> 6 << 6) + 32;
                this.setPosition(this.targetX, this.targetY);
            }
            --this.stepsLeft;
            --GameScreen.moveCount;
            GameScreen.confirmed = true;
            // On every even value of the shared move count, the countdown drops, counter 10
            // restarts, and carryA or carryB takes one point from or gives one point to the
            // current player.
            if (GameScreen.moveCount % 2 == 0) {
                --this.animIndex;
                GameScreen.resetCounter(10);
                if (GameScreen.carryA) {
                    GameScreen.subtractScore(GameScreen.currentPlayer, 1, true);
                }
                if (GameScreen.carryB) {
                    GameScreen.addScore(GameScreen.currentPlayer, 1);
                }
            }
            // At the end of a segment, the next one is read from nodeId. A segment with more than
            // one branch sets up a junction with the arrow, sound and camera, then returns unless
            // the current player is marked done.
            if (this.stepsLeft == 0) {
                this.needPath = true;
                this.pathIndex = this.nodeId;
                if (World.pathSegments[this.pathIndex].length != 1) {
                    GameScreen.animFrame = 0;
                    GameScreen.atJunction = true;
                    if (GameScreen.soundEnabled) {
                        GloftDEHO.stopSound(0);
                        GloftDEHO.playSound(0);
                    }
                    GameScreen.cutscene = true;
                    GameScreen.centerCamera(2, true);
                    GameScreen.arrowVisible = true;
                    GameScreen.resetInput(true);
                    World.selectAnimation(this.ids[0] & 0xFF);
                    sprite.setAnim(0);
                    if (!GameScreen.actorDone[GameScreen.currentPlayer - 1]) return;
                }
            }
            // Otherwise the next segment is loaded straight away; advancePath does nothing unless
            // needPath was set.
            if (GameScreen.moveCount != 0 && !GameScreen.atJunction) {
                this.walking = true;
                this.advancePath();
            }
            if (GameScreen.moveCount == 0) {
                sprite.setAnim(0);
                return;
            }
            GameScreen.fadeIn = !GameScreen.fadeIn;
        }
        int spareStep = 0;
        // A newly loaded segment spends one call turning in place through isSnap, so the sprite
        // faces the new way before it moves.
        if (!this.pathChanged) {
            this.moveBy(this.offsetX, this.offsetY, this.steps, 0, true, false, true);
            return;
        }
        this.moveStep(this.offsetX, this.offsetY, this.steps, 0, true, false, true, true);
        this.pathChanged = false;
    }

    final void advancePath() {
        this.selectRoute(false);
    }

    /**
     * Loads the next route step only when needPath is set. Each pathSegments entry packs the next
     * node in bits 8 to 15 and a pathMoves index in bits 0 to 7. That pathMoves byte holds the
     * facing in bits 5 to 7 and the tile count in bits 0 to 4. Example: entry 0x0305 gives nodeId
     * 3 and pathMoves[5]; a value of 0x43 there gives facing 2 and 3 tiles.
     */
    final void selectRoute(boolean randomize) {
        if (this.needPath) {
            this.pathChanged = true;
            this.needPath = false;
            // A single-branch segment is taken directly and leaves atJunction unchanged.
            if (World.pathSegments[this.pathIndex].length == 1) {
                this.nodeId = World.pathSegments[this.pathIndex][0] >> 8 & 0xFF;
                int tile = World.pathSegments[this.pathIndex][0] & 0xFF;
                this.facing = World.pathMoves[tile] >> 5 & 7;
                this.stepsLeft = World.pathMoves[tile] & 0x1F;
                return;
            }
            // A random pick can choose any branch. A scripted pick reads the next bit of
            // choiceBits, so only branch 0 or 1 can be chosen. Without randomize, the branch is
            // whatever GameScreen.animFrame already holds.
            if (randomize) {
                if (GameScreen.choiceBitIndex == -1) {
                    GameScreen.animFrame = GloftDEHO.random(0, World.pathSegments[this.pathIndex].length);
                } else {
                    GameScreen.animFrame = GameScreen.choiceBits >> GameScreen.choiceBitIndex & 1;
                    ++GameScreen.choiceBitIndex;
                }
            }
            this.nodeId = World.pathSegments[this.pathIndex][GameScreen.animFrame] >> 8 & 0xFF;
            int tile = World.pathSegments[this.pathIndex][GameScreen.animFrame] & 0xFF;
            this.facing = World.pathMoves[tile] >> 5 & 7;
            this.stepsLeft = World.pathMoves[tile] & 0x1F;
            GameScreen.atJunction = false;
        }
    }

    /**
     * Previews from the actor's own tile, always taking branch 0.
     */
    final int[] predictOffset(int count, boolean checkCells) {
        return predictOffset(count, checkCells, 0, false, 0, 0, 0);
    }

    final int[] predictOffset(int count, boolean checkCells, int choice) {
        return predictOffset(count, checkCells, choice, false, 0, 0, 0);
    }

    final int[] predictOffset(int count, boolean checkCells, int choice, boolean findGoal, int goalX, int goalY, int slot) {
        return predictOffset(count, checkCells, choice, findGoal, goalX, goalY, slot, false);
    }

    /**
     * Walks count tiles along the route without moving the actor and returns the summed isometric
     * pixel offset. The route fields, GameScreen.animFrame and atJunction are restored afterwards.
     * A choice of -1 lets each junction pick randomly; any other value forces that branch.
     * findGoal starts at the player tile and stops at the goal; fromCell starts at
     * World.pathCells[slot] after using up one route step.
     */
    final int[] predictOffset(int count, boolean checkCells, int choice, boolean findGoal, int goalX, int goalY, int slot, boolean fromCell) {
        int[] buf = new int[]{0, 0};
        boolean savedNeedPath = this.needPath;
        int savedPathIndex = this.pathIndex;
        int savedBranch = GameScreen.animFrame;
        int savedNodeId = this.nodeId;
        int savedFacing = this.facing;
        int savedStepsLeft = this.stepsLeft;
        int stepCount = 0;
        boolean savedAtJunction = GameScreen.atJunction;
        int extraX = 0;
        int extraY = 0;
        int cellDX = 0;
        int cellDY = 0;
        int startX;
        int startY;
        if (!findGoal && !fromCell) {
            startX = this.pos[0] >> 6;
            startY = this.pos[1] >> 6;
        } else if (fromCell) {
            // pathCells packs x in bits 8 to 15 and y in bits 0 to 7.
            startX = World.pathCells[slot] >> 8 & 0xFF;
            startY = World.pathCells[slot] & 0xFF;
            if (this.stepsLeft == 0) {
                this.needPath = true;
                this.pathIndex = this.nodeId;
            }
            this.selectRoute(true);
            --this.stepsLeft;
        } else {
            World.pathDone = false;
            startX = World.playerTileX;
            startY = World.playerTileY;
        }
        int step = 0;
        while (step < count) {
            GameScreen.animFrame = choice;
            ++stepCount;
            if (this.stepsLeft == 0) {
                this.needPath = true;
                this.pathIndex = this.nodeId;
            }
            this.selectRoute(choice == -1);
            // Each facing adds one cell step and its screen offset; for example, facing 0 then
            // facing 1 gives (48, 8) with cellDX 2 and cellDY -1.
            switch (this.facing) {
                case 0: {
                    buf[0] += 16;
                    buf[1] += 8;
                    ++cellDX;
                    break;
                }
                case 1: {
                    buf[0] += 32;
                    ++cellDX;
                    --cellDY;
                    break;
                }
                case 2: {
                    buf[0] += 16;
                    buf[1] -= 8;
                    --cellDY;
                    break;
                }
                case 3: {
                    buf[1] -= 16;
                    --cellDX;
                    --cellDY;
                    break;
                }
                case 4: {
                    buf[0] -= 16;
                    buf[1] -= 8;
                    --cellDX;
                    break;
                }
                case 5: {
                    buf[0] -= 32;
                    --cellDX;
                    ++cellDY;
                    break;
                }
                case 6: {
                    buf[0] -= 16;
                    buf[1] += 8;
                    ++cellDY;
                    break;
                }
                case 7: {
                    buf[1] += 16;
                    ++cellDX;
                    ++cellDY;
                    break;
                }
            }
            if (findGoal && goalX == startX + cellDX && goalY == startY + cellDY) {
                World.pathDone = true;
                // Packs the state for resuming from here: bit 0 needPath, bits 1 to 6 pathIndex, 7
                // to 12 nodeId, 13 to 15 facing, 16 to 23 stepsLeft, and 24 to 31 moveCount.
                World.pathCosts[slot] = ((this.needPath ? 1 : 0) | (this.pathIndex & 0x3F) << 1 | (this.nodeId & 0x3F) << 7 | (this.facing & 0x7) << 13 | (this.stepsLeft & 0xFF) << 16 | (GameScreen.moveCount & 0xFF) << 24);
                break;
            }
            // pathFound is set only when the last previewed tile lands on the goal.
            if (fromCell && step == count - 1 && startX + cellDX == goalX && startY + cellDY == goalY) {
                World.pathFound = true;
            }
            // The preview stops at a path cell. Tile type 5 sets lineOpen and records the step
            // number. Another unit on the cell, other than the current player, is recorded with
            // its id and step number.
            if (checkCells) {
                final int cellX = startX + cellDX;
                final int cellY = startY + cellDY;
                if (World.isPathCellXY(cellX, cellY)) {
                    break;
                }
                if (World.tileAt(cellX, cellY) == 5) {
                    GameScreen.lineOpen = true;
                    GameScreen.lastAnim = stepCount;
                }
                int id = 1;
                while (id <= GameScreen.slotCount) {
                    if (id != GameScreen.currentPlayer && cellX == GameScreen.units[id].pos[0] >> 6 && cellY == GameScreen.units[id].pos[1] >> 6) {
                        GameScreen.armed = true;
                        GameScreen.damageTaken = id;
                        GameScreen.pendingDamage = stepCount;
                    }
                    ++id;
                }
            }
            --this.stepsLeft;
            ++step;
        }
        // Puts back the saved route state; choiceBitIndex, advanced by scripted picks, is not
        // among the restored values.
        this.needPath = savedNeedPath;
        this.pathIndex = savedPathIndex;
        GameScreen.animFrame = savedBranch;
        this.nodeId = savedNodeId;
        this.facing = savedFacing;
        this.stepsLeft = savedStepsLeft;
        GameScreen.atJunction = savedAtJunction;
        return buf;
    }

    /**
     * Draws UI sprite 10 fifty pixels above the actor. While animIndex is unchanged and hasKey is
     * false, it shows frame 39 + animIndex. Otherwise it plays frame 26 + lastAnimIndex until that
     * sprite finishes; lastAnimIndex then catches up and hasKey is cleared.
     */
    final void drawTimer(Graphics graphics) throws Exception {
        this.updateScreenPos();
        if (this.animIndex == this.lastAnimIndex && !GameScreen.hasKey) {
            GameScreen.drawSprite(graphics, 10, 39 + this.animIndex, this.screenPos[0], this.screenPos[1] - 50, GameScreen.uiSprites, true);
        } else {
            GameScreen.drawSprite(graphics, 10, 26 + this.lastAnimIndex, this.screenPos[0], this.screenPos[1] - 50, GameScreen.uiSprites, true);
            if (GameScreen.isSpriteDone(10)) {
                GameScreen.resetCounter(10);
                this.lastAnimIndex = this.animIndex;
                GameScreen.hasKey = false;
                return;
            }
        }
    }

    /**
     * The anchor is the tile's screen point plus 20 pixels for the top bar. Types flagged in
     * shiftBubble are nudged 12 pixels sideways and 5 up or down according to the sprite sequence;
     * sequence 11, for example, gives (+12, +5).
     */
    final void updateScreenPos() {
        this.screenPos[0] = 0;
        this.screenPos[1] = 0;
        World.tileToScreen(this.pos[0], this.pos[1], this.screenPos);
        this.screenPos[0] += 0;
        this.screenPos[1] += 20;
        int dx = 0;
        int dy = 0;
        if (GameScreen.shiftBubble[this.typeIndex]) {
            Animation sprite = GameScreen.sprites[this.ids[0]];
            if (sprite.sequence == 9 || sprite.sequence == 10) {
                dx = 12;
                dy = -5;
            } else if (sprite.sequence == 11 || sprite.sequence == 12) {
                dx = 12;
                dy = 5;
            } else if (sprite.sequence == 13 || sprite.sequence == 14) {
                dx = -12;
                dy = 5;
            } else if (sprite.sequence == 15 || sprite.sequence == 16) {
                dx = -12;
                dy = -5;
            }
        }
        this.screenPos[0] += dx;
        this.screenPos[1] += dy;
    }

    /**
     * Records the start time only while hasTimer is false, so repeated calls do not restart the
     * rise that draw shows.
     */
    final void startTimer() {
        if (!this.hasTimer) {
            this.hasTimer = true;
            this.startTime = (int) GameScreen.clockMillis;
        }
    }
}
