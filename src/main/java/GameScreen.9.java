/*
 * Draws the menu-side screens of a canvas-based game and keeps the per-stage progress they show.
 * cardDeck holds one byte per stage, indexed by stage number minus one: 0 means locked, unlock
 * sets 1, and setApproval raises it to a rating of 2 to 4. unlockReachable opens stages whose
 * required stages in stageGroups are rated, recording them in rankBytes and marking their groups
 * in cardCounts. Screen methods read the shared static keyState each frame and act when an entry
 * is negative, then paint through the static graphics. Particle effects live in comboTable and
 * bubbles as ints packing four bytes, where 0 marks a free slot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Game canvas that paints and drives the UI screens.
public final class GameScreen extends Canvas implements Runnable {
    static boolean loading;
    static boolean busy;
    static Animation[] sprites;
    static boolean running;
    static int screenId;
    static int selectedIndex;
    static Sprite[] sprites2;
    static Sprite[] buttonSprites;
    static Sprite[] backgroundSprites;
    static Sprite[] sprites3;
    static Animation[] uiSprites;
    static Sprite[] fonts;
    static boolean inputLocked;
    static boolean isBossFight;
    static boolean attacking;
    static boolean dialogOpen2;
    static int levelIndex;
    static int currentPlayer;
    static int currentIndex;
    static int slotCount;
    static int cursorX;
    static int bonusValue;
    static boolean auxFlag;
    static boolean cheatFlag;
    static int cameraLeft;
    static int elapsed2;
    /**
     * Chooses the 750 or 500 passed to animStart for delayed grid cells, and while set lets a
     * delayed cell draw at all.
     */
    static boolean confirmPending = false;
    static boolean vibrateOn;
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
     * slots left at 0.
     */
    static byte[] rankBytes = {0, 0, 0, 0, 0};
    static int lastLevel;
    static int lastScore2;
    static boolean clickedFlag;
    static boolean clickPending;
    static byte[][] stageGroups;
    static int coinCount;
    static boolean autoPlay;
    static boolean confirmFlag;
    static int[] cardPos;
    static int scrollX;
    static int scrollY;
    static int entryStartTime;
    static int aboutIndex;
    static byte activeGroup;
    static int activeIndex2;
    static int highlightGroup;
    static boolean isRowSliding;
    static byte[] cardDeck;
    static byte[] cardCounts;
    static byte[][] rowItemOptions;
    static int[] bubbles;
    static int bubbleCount;
    static int[] comboTable;
    static boolean bubblesActive;
    static boolean hasMoved;
    static boolean isShown;
    static boolean levelStarted;
    static int rotationA;
    static int rotationB;
    static int swayAmp;
    static boolean loaded;
    static int swayTimer;
    static Graphics graphics;
    static byte[] keyState;
    static long clockMillis;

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
            lastScore2 = previous;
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
        exist(true, true);
        // Re-read after the write, so this is the rating now in effect, which is the old one when
        // no branch matched.
        lastLevel = getApproval(stage);
    }

    /**
     * Sets the stage to 1 whatever it held and then saves, so calling it on a rated stage would
     * drop its rating; unlockReachable only calls it on stages still at 0.
     */
    static final void unlock(int stage)
    {
        cardDeck[stage - 1] = 1;
        save(true);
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
            animStart(confirmPending ? 750 : 500);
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
                vibrateOn = !vibrateOn;
                // Turning the first option on plays an effect at once and turning it off stops any
                // effect that is playing.
                if(vibrateOn)
                {
                    playEffect(0, 0, 1);
                } else
                {
                    GloftDEHO.stopEffect();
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
        fonts[0].drawText(graphics, GloftDEHO.getString(289), 148, 93, 10, selection != 0 ? 0 : 1, selection == 0);
        // The value text moves 10 pixels right on the highlighted row, and strings 156 and 157 are
        // chosen by the current state.
        fonts[0].drawText(graphics, GloftDEHO.getString(vibrateOn ? 156 : 157), 170 + (selection != 0 ? 0 : 10) + 3, 93, 3, selection != 0 ? 0 : 1, selection != 0);
        fonts[0].drawText(graphics, GloftDEHO.getString(290), 148, 112, 10, selection != 1 ? 0 : 1, selection == 1);
        fonts[0].drawText(graphics, GloftDEHO.getString(cardPos[1] == 1 ? 156 : 157), 170 + (selection != 1 ? 0 : 10) + 3, 112, 3, selection != 1 ? 0 : 1, selection != 1);
        graphics.translate(0, -11);
        showPrompt(true);
    }

    // Draw the caption for screens that show one.
    static final void drawScreenCaption() throws Exception
    {
        // Only screen 106 has a caption; every other screen draws nothing here.
        switch(screenId)
        {
        case 106:
            fonts[0].drawText(graphics, GloftDEHO.getString(303), 1, 224, 36, 1, true);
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
        int wave = GloftDEHO.sine(angle);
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
        fonts[0].drawText(graphics, GloftDEHO.getString(titleId), 160, 38, 3, 0, true);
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
                fonts[0].drawWrappedText(graphics, wrapText(0, GloftDEHO.getString(titleId + item + 1), 208, false), 106, 46 + (item + 1) * spacing - 5, 6, 0);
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
            text = text + "\n" + ((MIDlet)GloftDEHO.instance).getAppProperty("MIDlet-Version");
        }
        fonts[0].drawTextPage(graphics, text, 160, 112, 3, 0, 1);
        fonts[0].prepareText(text);
        // Each page is held for 2000 ms plus a time that grows with font height; a font height of
        // 12 gives 2400 ms.
        if(elapsedSince(entryStartTime) > 2000 + Sprite.fontHeight * 100 / 3)
        {
            // The slide start time is captured only on the first frame of the slide, so the
            // transition runs from a fixed start.
            if(!isRowSliding)
            {

                elapsed2 = (int)clockMillis;
                isRowSliding = true;
            }
            // When the slide reports it has finished, the page advances and its timer restarts.
            if(drawSlideTransition(0, 112 - Sprite.fontHeight / 2, 320, Sprite.fontHeight, 8, elapsed2, -1, 0xf8f8f8, true, 2, false))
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
    static final void updateParticles()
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
            for(int n = 0; n < World.objects.length; n++)
            {
                // Only map objects whose first type byte is 2 block a spawn; their bounds are
                // shifted by the camera and a 20-pixel top offset into screen space.
                if(World.objectTypes[n][0] + 1 != 3)
                {
                    continue;
                }
                if(x >= World.objectBounds[n][0] - World.cameraX && x <= World.objectBounds[n][2] - World.cameraX && y >= World.objectBounds[n][1] - World.cameraY + 20 && y <= World.objectBounds[n][3] - World.cameraY + 20)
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
            graphics.drawImage(World.mapImage, -scrollX + shift, 20 - scrollY, 20);
            graphics.setClip(shift + 168 * 2 - scrollX, y, scrollX + 2 * shift, 2);
            graphics.drawImage(World.mapImage, 168 * 2 - scrollX + shift, 20 - scrollY, 20);
        } else
        {
            // Rows near the bottom clip one pixel higher and take their source from a shifted
            // vertical offset.
            graphics.setClip(0, y - 1, 168 * 2 - scrollX + shift, 2);
            graphics.drawImage(World.mapImage, -scrollX + shift, 20 + (185 - scrollY) + 16, 20);
            graphics.setClip(shift + 168 * 2 - scrollX, y - 1, scrollX + 2 * shift, 2);
            graphics.drawImage(World.mapImage, 168 * 2 - scrollX + shift, 20 + (185 - scrollY) + 16, 20);
        }
    }


}
