import javax.microedition.lcdui.Graphics;

public final class Walker {

    byte[] ids;
    int[] pos;
    int[] bounds;
    static int[] direction;
    static int[] velocity;
    boolean stepping;
    boolean pathChanged;
    boolean hidden;
    int offsetX;
    int offsetY;
    int tileX;
    int tileY;
    boolean walking;
    int steps;
    boolean needPath;
    int pathIndex;
    int nodeId;
    int stepsLeft;
    int facing;
    int distance;
    int targetX;
    int targetY;
    int waitTicks;
    int lastWait;
    byte[] flags;
    int animIndex;
    int lastAnimIndex;
    int[] screenPos;
    int laneOffset;
    int cycle;
    int progress;
    boolean alternate;
    int typeIndex;
    int moveCounter;
    int effectIndex;
    int prevEffect;
    int extraCount;
    boolean showBubble;
    boolean pendingFlag;
    boolean frozen;
    boolean auxFlag;
    boolean blocked;
    boolean attacking;
    boolean stateFlag;
    boolean hasTimer;
    int startTime;
    int spare;
    byte phase;
    boolean skipDraw;
    static byte[] DIRECTION_OFFSETS = new byte[] { 1, 0, 1, -1, 0, -1, -1, -1, -1, 0, -1, 1, 0, 1, 1, 1 };

    final void setPosition(int x, int y) {
        this.removeFromCell((this.pos[0] >> 6) + (this.pos[1] >> 6) * MapLoader.mapCols);
        this.pos[0] = x;
        this.pos[1] = y;
        this.addToCell((this.pos[0] >> 6) + (this.pos[1] >> 6) * MapLoader.mapCols);
    }

    // Each cell packs up to four actor ids, one per 4-bit slot.
    final void removeFromCell(int cell) {
        for (int slot = 0; slot < 4; slot++) {
            if ((MapLoader.occupancy[cell] >> slot * 4 & 0xf) == (this.ids[1] & 0xff)) {
                MapLoader.occupancy[cell] &= ~(15 << slot * 4);
                return;
            }
        }
    }

    final void addToCell(int cell) {
        for (int slot = 0; slot < 4; slot++) {
            if ((MapLoader.occupancy[cell] >> slot * 4 & 0xf) == 0) {
                int id = this.ids[1] & 0xff;
                MapLoader.occupancy[cell] |= (id & 0xf) << slot * 4;
                return;
            }
        }
    }

    final void draw(Graphics graphics) throws Exception {
        int[] buf = new int[]{0, 0};
        SpriteAnim sprite = GameCanvas.sprites[this.ids[0]];
        if (this.phase == 0 || this.phase == 3) {
            MapLoader.tileToScreen(this.pos[0], this.pos[1], buf);
            sprite.posX = (buf[0] + 0) << 8;
            sprite.posY = (buf[1] + 20 + 0) << 8;
            this.bounds = sprite.getFrameBuffer();
            int side = 0;
            while (side < 4) {
                this.bounds[side] = this.bounds[side] >> 8;
                ++side;
            }
        }
        if (this.phase == 1 || this.phase == 3) {
            ++this.phase;
            if (this.phase == 4) {
                sprite.posY += this.bounds[3] - this.bounds[1] << 8;
            }
        }
        if (this.phase != 0) {
            graphics.setClip(this.bounds[0], this.bounds[1], this.bounds[2] - this.bounds[0], this.bounds[3] - this.bounds[1]);
        }
        if (MapLoader.rectsOverlapStrict(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0, 20, 240, 280)) {
            if (!this.hidden && (GameCanvas.levelIndex < 24 && (!GameCanvas.hasBit(GameCanvas.blockMap, this.ids[0] - 1) && !GameCanvas.gateFlag || !GameCanvas.hasBit(GameCanvas.edgeMap, this.ids[0] - 1) && (GameCanvas.gateFlag || GameCanvas.gameState == 33) || this.ids[0] > GameCanvas.enemyCount + GameCanvas.bonusCount) || GameCanvas.levelIndex >= 24)) {
                if (GameCanvas.gameState == 35) {
                    this.skipDraw = false;
                }
                if (!GameCanvas.gateFlag) {
                    if (this.ids[0] > GameCanvas.enemyCount + GameCanvas.bonusCount) {
                        int k;
                        boolean flag = false;
                        for (k = 0; k < MapLoader.emptyMarker.length; ++k) {
                            if (MapLoader.emptyMarker[k] != MapLoader.mapStage) continue;
                            flag = true;
                            break;
                        }
                        if (flag) {
                            if (!this.skipDraw && GameCanvas.drawClip) {
                                sprite.draw(graphics);
                            }
                            sprite.advance();
                        }
                    } else {
                        if (!this.skipDraw && GameCanvas.drawClip) {
                            sprite.draw(graphics);
                        }
                        sprite.advance();
                    }
                } else if (GameCanvas.shownActors[this.ids[0]]) {
                    if (!this.skipDraw && GameCanvas.drawClip) {
                        sprite.draw(graphics);
                    }
                    sprite.advance();
                }
            }
            if (this.animIndex > 0 && !GameCanvas.autoAdvance && GameCanvas.gameState != 43 && GameCanvas.cameraFollow && GameCanvas.gameState != 35) {
                this.drawTimer(graphics);
            }
            if (this.showBubble) {
                if (!GameCanvas.cameraFollow2) {
                    this.updateScreenPos();
                } else {
                    graphics.setClip(0, 0, 240, 320);
                }
                GameCanvas.drawEffect(this.effectIndex, this.screenPos[0], this.screenPos[1] - (GameCanvas.cameraFollow2 ? 15 : 50) - GloftDEHO.fromFixed(GloftDEHO.sin(GameCanvas.bobAngle) * 20));
            }
            if (this.hasTimer) {
                this.updateScreenPos();
                int angle = 128 * GameCanvas.elapsedSince(this.startTime) / 300;
                if (angle > 128) {
                    angle = 128;
                }
                GameCanvas.drawEffect(this.effectIndex, this.screenPos[0], this.screenPos[1] - 50 - GloftDEHO.fromFixed(GloftDEHO.sin(angle) * 20));
            }
            MapLoader.drawActor(graphics, this);
        }
        if (this.phase != 0) {
            graphics.setClip(0, 20, 240, 280);
        }
    }

    Walker(int actorId, int type, boolean altSet, int variant) {
        int setIndex = 0 + type;
        this.pos = new int[2];
        this.pos[0] = 0;
        this.pos[1] = 0;
        this.ids = new byte[2];
        Walker.direction = new int[2];
        Walker.velocity = new int[2];
        if (GameCanvas.spriteSets[setIndex] == null) {
            return;
        }
        try {
            if (!altSet) {
                GameCanvas.createSprite(0 + type, actorId, GameCanvas.spriteSets, GameCanvas.sprites);
            } else {
                GameCanvas.createSprite(16 + type, actorId, GameCanvas.spriteSets, GameCanvas.sprites);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.ids[1] = (byte)actorId;
        this.ids[0] = (byte)actorId;
        SpriteAnim sprite = GameCanvas.sprites[this.ids[0]];
        if (this.ids[0] > GameCanvas.enemyCount + GameCanvas.bonusCount) {
            sprite.setSequence(0);
        }
        this.reset(type, variant);
    }

    final void reset(int type, int variant) {
        this.hidden = false;
        this.stepping = false;
        SpriteAnim sprite = GameCanvas.sprites[this.ids[0]];
        sprite.setSequence(0);
        this.waitTicks = 0;
        this.lastWait = this.waitTicks;
        if (this.flags != null) {
            this.flags = null;
        }
        this.flags = new byte[3];
        int k = 0;
        while (k < this.flags.length) {
            this.flags[k] = 0;
            ++k;
        }
        this.animIndex = 0;
        if (this.screenPos != null) {
            this.screenPos = null;
        }
        this.screenPos = new int[2];
        this.screenPos[0] = 0;
        this.screenPos[1] = 0;
        this.laneOffset = 19 + type;
        this.cycle = 0;
        this.typeIndex = type;
        this.progress = 0;
        this.alternate = false;
        this.moveCounter = 0;
        this.effectIndex = -1;
        this.prevEffect = -1;
        this.showBubble = false;
        this.pendingFlag = false;
        this.frozen = false;
        this.blocked = false;
        this.attacking = false;
        this.stateFlag = false;
    }

    final void moveBy(int dx, int dy, int animState, int tileNum, boolean accumulateDist, boolean checkObstacles, boolean limitDist) throws Exception {
        this.moveStep(dx, dy, animState, tileNum, accumulateDist, checkObstacles, limitDist, false);
    }

    final void moveStep(int dx, int dy, int animState, int tileNum, boolean accumulateDist, boolean checkObstacles, boolean limitDist, boolean isSnap) throws Exception {
        SpriteAnim sprite = GameCanvas.sprites[this.ids[0] & 0xFF];
        sprite.setSequence(animState);
        sprite.zoom = tileNum;
        int speed = 0;
        int distPerFrame = 0;
        int newX;
        int newY;
        if (!isSnap) {
            newX = this.pos[0] + (dx == 0 ? 0 : dx / Math.abs(dx) * 16000) / 1000;
            newY = this.pos[1] + (dy == 0 ? 0 : dy / Math.abs(dy) * 16000) / 1000;
        } else {
            newX = this.pos[0];
            newY = this.pos[1];
        }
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
        if (!checkObstacles) {
            if (!limitDist || (limitDist && this.distance <= 64)) {
                this.setPosition(newX, newY);
            }
        } else if (!MapLoader.isBlockedArea(newX, newY, 32)) {
            this.setPosition(newX, newY);
        } else if (!MapLoader.isBlockedArea(newX, this.pos[1], 32)) {
            this.setPosition(newX, this.pos[1]);
        } else if (!MapLoader.isBlockedArea(this.pos[0], newY, 32)) {
            this.setPosition(this.pos[0], newY);
        }
        Walker.direction[0] = dx;
        Walker.direction[1] = dy;
        MapLoader.normalizeVec(Walker.direction);
        Walker.velocity[0] = dx * MapLoader.isoXAxis[0] + dy * MapLoader.isoYAxis[0] >> 6;
        Walker.velocity[1] = dx * MapLoader.isoXAxis[1] + dy * MapLoader.isoYAxis[1] >> 6;
        MapLoader.normalizeVec(Walker.velocity);
    }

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
        if (this.distance >= 64) {
            if (this.pos[0] >> 6 == MapLoader.startTileX && this.pos[1] >> 6 == MapLoader.startTileY) {
                GameCanvas.startPasses[this.ids[1] - 1]++;
            }
            this.stepping = false;
            this.walking = false;
            this.distance = 0;
            GameCanvas.firstFrame = true;
            SpriteAnim sprite = GameCanvas.sprites[this.ids[0] & 0xFF];
            if (GameCanvas.fadeIn) {
                this.targetX = (this.pos[0] >> 6 << 6) + 32;
                this.targetY = (this.pos[1] >> 6 << 6) + 32;
                this.setPosition(this.targetX, this.targetY);
            }
            --this.stepsLeft;
            --GameCanvas.cellSize;
            GameCanvas.confirmed = true;
            if (GameCanvas.cellSize % 2 == 0) {
                --this.animIndex;
                GameCanvas.resetImage(10);
                if (GameCanvas.carryA) {
                    GameCanvas.subtractStat(GameCanvas.playerIndex, 1, true);
                }
                if (GameCanvas.carryB) {
                    GameCanvas.addWealth(GameCanvas.playerIndex, 1);
                }
            }
            if (this.stepsLeft == 0) {
                this.needPath = true;
                this.pathIndex = this.nodeId;
                if (MapLoader.routeGraph[this.pathIndex].length != 1) {
                    GameCanvas.cursorX = 0;
                    GameCanvas.dirty = true;
                    if (GameCanvas.isMusicOn) {
                        GloftDEHO.stopSound(0);
                        GloftDEHO.playSound(0);
                    }
                    GameCanvas.cutscene = true;
                    GameCanvas.placeCamera(2, true);
                    GameCanvas.busy = true;
                    GameCanvas.resetCells(true);
                    MapLoader.selectAnimation(this.ids[0] & 0xFF);
                    sprite.setSequence(0);
                    if (!GameCanvas.visited[GameCanvas.playerIndex - 1]) return;
                }
            }
            if (GameCanvas.cellSize != 0 && !GameCanvas.dirty) {
                this.walking = true;
                this.advancePath();
            }
            if (GameCanvas.cellSize == 0) {
                sprite.setSequence(0);
                return;
            }
            GameCanvas.fadeIn = !GameCanvas.fadeIn;
        }
        int spareStep = 0;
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

    final void selectRoute(boolean randomize) {
        if (this.needPath) {
            this.pathChanged = true;
            this.needPath = false;
            if (MapLoader.routeGraph[this.pathIndex].length == 1) {
                this.nodeId = MapLoader.routeGraph[this.pathIndex][0] >> 8 & 0xFF;
                int tile = MapLoader.routeGraph[this.pathIndex][0] & 0xFF;
                this.facing = MapLoader.tileTypes[tile] >> 5 & 7;
                this.stepsLeft = MapLoader.tileTypes[tile] & 0x1F;
                return;
            }
            if (randomize) {
                if (GameCanvas.pendingMusic == -1) {
                    GameCanvas.cursorX = GloftDEHO.random(0, MapLoader.routeGraph[this.pathIndex].length);
                } else {
                    GameCanvas.cursorX = GameCanvas.choiceBits >> GameCanvas.pendingMusic & 1;
                    ++GameCanvas.pendingMusic;
                }
            }
            this.nodeId = MapLoader.routeGraph[this.pathIndex][GameCanvas.cursorX] >> 8 & 0xFF;
            int tile = MapLoader.routeGraph[this.pathIndex][GameCanvas.cursorX] & 0xFF;
            this.facing = MapLoader.tileTypes[tile] >> 5 & 7;
            this.stepsLeft = MapLoader.tileTypes[tile] & 0x1F;
            GameCanvas.dirty = false;
        }
    }

    final int[] predictOffset(int count, boolean checkCells) {
        return predictOffset(count, checkCells, 0, false, 0, 0, 0);
    }

    final int[] predictOffset(int count, boolean checkCells, int choice) {
        return predictOffset(count, checkCells, choice, false, 0, 0, 0);
    }

    final int[] predictOffset(int count, boolean checkCells, int choice, boolean findGoal, int goalX, int goalY, int slot) {
        return predictOffset(count, checkCells, choice, findGoal, goalX, goalY, slot, false);
    }

    final int[] predictOffset(int count, boolean checkCells, int choice, boolean findGoal, int goalX, int goalY, int slot, boolean fromCell) {
        int[] buf = new int[]{0, 0};
        boolean savedNeedPath = this.needPath;
        int savedPathIndex = this.pathIndex;
        int savedCursor = GameCanvas.cursorX;
        int savedNodeId = this.nodeId;
        int savedFacing = this.facing;
        int savedStepsLeft = this.stepsLeft;
        int stepCount = 0;
        boolean savedDirty = GameCanvas.dirty;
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
            startX = MapLoader.pathCells[slot] >> 8 & 0xFF;
            startY = MapLoader.pathCells[slot] & 0xFF;
            if (this.stepsLeft == 0) {
                this.needPath = true;
                this.pathIndex = this.nodeId;
            }
            this.selectRoute(true);
            --this.stepsLeft;
        } else {
            MapLoader.pathDone = false;
            startX = MapLoader.startTileX;
            startY = MapLoader.startTileY;
        }
        int step = 0;
        while (step < count) {
            GameCanvas.cursorX = choice;
            ++stepCount;
            if (this.stepsLeft == 0) {
                this.needPath = true;
                this.pathIndex = this.nodeId;
            }
            this.selectRoute(choice == -1);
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
                MapLoader.pathDone = true;
                MapLoader.pathCosts[slot] = ((this.needPath ? 1 : 0) | (this.pathIndex & 0x3F) << 1 | (this.nodeId & 0x3F) << 7 | (this.facing & 0x7) << 13 | (this.stepsLeft & 0xFF) << 16 | (GameCanvas.cellSize & 0xFF) << 24);
                break;
            }
            if (fromCell && step == count - 1 && startX + cellDX == goalX && startY + cellDY == goalY) {
                MapLoader.pathFound = true;
            }
            if (checkCells) {
                final int cellX = startX + cellDX;
                final int cellY = startY + cellDY;
                if (MapLoader.isPathCellXY(cellX, cellY)) {
                    break;
                }
                if (MapLoader.findBlockFlags(cellX, cellY) == 5) {
                    GameCanvas.lineOpen = true;
                    GameCanvas.lastAnim = stepCount;
                }
                int id = 1;
                while (id <= GameCanvas.enemyCount) {
                    if (id != GameCanvas.playerIndex && cellX == GameCanvas.units[id].pos[0] >> 6 && cellY == GameCanvas.units[id].pos[1] >> 6) {
                        GameCanvas.armed = true;
                        GameCanvas.damageTaken = id;
                        GameCanvas.pendingDamage = stepCount;
                    }
                    ++id;
                }
            }
            --this.stepsLeft;
            ++step;
        }
        this.needPath = savedNeedPath;
        this.pathIndex = savedPathIndex;
        GameCanvas.cursorX = savedCursor;
        this.nodeId = savedNodeId;
        this.facing = savedFacing;
        this.stepsLeft = savedStepsLeft;
        GameCanvas.dirty = savedDirty;
        return buf;
    }

    final void drawTimer(Graphics graphics) throws Exception {
        this.updateScreenPos();
        if (this.animIndex == this.lastAnimIndex && !GameCanvas.hasKey) {
            GameCanvas.drawSprite(graphics, 10, 39 + this.animIndex, this.screenPos[0], this.screenPos[1] - 50, GameCanvas.drawAnchor, true);
        } else {
            GameCanvas.drawSprite(graphics, 10, 26 + this.lastAnimIndex, this.screenPos[0], this.screenPos[1] - 50, GameCanvas.drawAnchor, true);
            if (GameCanvas.isImageReady(10)) {
                GameCanvas.resetImage(10);
                this.lastAnimIndex = this.animIndex;
                GameCanvas.hasKey = false;
                return;
            }
        }
    }

    final void updateScreenPos() {
        this.screenPos[0] = 0;
        this.screenPos[1] = 0;
        MapLoader.tileToScreen(this.pos[0], this.pos[1], this.screenPos);
        this.screenPos[0] += 0;
        this.screenPos[1] += 20;
        int dx = 0;
        int dy = 0;
        if (GameCanvas.shiftBubble[this.typeIndex]) {
            SpriteAnim sprite = GameCanvas.sprites[this.ids[0]];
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

    final void startTimer() {
        if (!this.hasTimer) {
            this.hasTimer = true;
            this.startTime = (int) GameCanvas.clockMillis;
        }
    }
}
