/*
 * Runs the menus, info screens and level rendering of a full-screen game canvas, with all state
 * kept in static fields shared by every method. A menu is built by setItems or initMenu, which
 * fill menuItems and derive the visible list unselectedIndexes; handleInput then moves a focus
 * through that list from keyStates, redraws it through drawMenuItems and returns the choice to
 * per-frame update methods such as updateMenu2. updateIntro and updateCredits page through texts
 * inside a frame drawn by drawFrame. renderScene places level actors relative to a camera on the
 * back buffer and copies it to graphics. graphics and keyStates must be set, and a menu built,
 * before any of these run.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean stateFlag;

    public static boolean gameStarted = false;

    private static byte[] buffer;

    public static Sprite fontRegular;

    public static Sprite sprite;

    public static int lastSelectedIndex = 0;

    public static int lastState = 0;

    public static int tickCount;

    public static int[][] cachedRows = new int[3][];

    public static int score;

    public static int cursorIndex;

    public static int cursorRow2;

    public static int keyState;

    public static boolean soundOn = false;

    public static boolean exitRequested = false;

    public static int currentScreen;

    public static int nextScreen;

    public static int dropDelay;

    public static int animFrame;

    public static int pauseCounter = 0;

    public static boolean fastDrop;

    public static boolean dirty;

    public static boolean autoAdvance;

    // keyStates indices of the key sequence that enables stage cycling
    public static int[] keyIndexes = new int[]{7, 8, 9, 10};

    public static int lastInput = -1;

    public static int cursor;

    public static int stage = 0;

    public static short[][] levelScript;

    public static int bonus;

    public static Sprite[] levelSprites;

    public static Actor[] actors;

    public static int currentPlayer;

    public static boolean helpVisible = false;

    public static int[] baseX;

    public static int[] baseY;

    public static int queueLen;

    public static boolean cameraFollow;

    public static boolean pitchInput;

    public static int[][] enemyPositions;

    public static Image backBuffer;

    public static Graphics backGraphics;

    public static int bufferWidth;

    public static int bufferHeight;

    public static int cameraX;

    public static int cameraY;

    public static int imageX;

    public static int imageY;

    public static int menuOffset;

    public static boolean itemsDirty;

    public static boolean fullRedrawPending;

    public static String[] menuItems;

    public static Vector menuCommands;

    /**
     * Position of the focus within unselectedIndexes, not an index into menuItems.
     */
    private static int focusIndex;
    /**
     * menuItems index found at focusIndex; this is what handleInput returns on confirm.
     */
    private static int chosenValue;

    /**
     * menuItems indices still shown, in ascending order; rebuilt by rebuildUnselected and shrunk
     * by toggleItem.
     */
    private static Vector unselectedIndexes;

    /**
     * First list position drawn; at most three rows show from here.
     */
    private static int scrollOffset;
    /**
     * Y of the row showing item 2, or -20 when that row is off the list or item 2 is hidden.
     */
    private static int hintY;

    public static int[] menuLabelIds;
    public static int animIndex;
    public static int animTick;
    private static int spriteCounter;

    public static boolean needsRedraw;

    public static int alpha;

    public static Graphics graphics;

    /**
     * Indexed by key number; the update methods treat a negative entry as an active key.
     */
    public static byte[] keyStates;

    /**
     * Sets both flags, so the next drawMenuItems call also repaints the header.
     */
    public static final void requestRedraw() {
        fullRedrawPending = true;
        itemsDirty = true;
    }

    /**
     * indices lists the menuItems positions to leave out of the list; null leaves none out, and
     * the visible list is rebuilt either way.
     */
    public static final void setItems(String[] titles, int[] indices) {
        menuItems = titles;
        if (indices != null) {
            menuCommands = new Vector();
            for (int i = 0; i < indices.length; i++)
                menuCommands.addElement(new Integer(indices[i]));
        } else
            menuCommands = null;
        rebuildUnselected();
    }

    /**
     * Linear scan of menuCommands, so true means the index is excluded from the visible list.
     */
    private static boolean isSelected(int idx) {
        if (menuCommands != null) {
            Enumeration e = menuCommands.elements();
            while (e.hasMoreElements())
                if (idx == ((Integer) e.nextElement()).intValue())
                    return true;
        }
        return false;
    }

    /**
     * Only ever adds: a duplicate idx returns at once, otherwise idx is excluded and dropped from
     * the visible list without resetting focus or scroll.
     */
    public static final void toggleItem(int idx) {
        if (menuCommands == null)
            menuCommands = new Vector();
        Enumeration e = menuCommands.elements();
        while (e.hasMoreElements())
            if (idx == ((Integer) e.nextElement()).intValue())
                return;
        menuCommands.addElement(new Integer(idx));
        if (unselectedIndexes == null) {
            rebuildUnselected();
        }else {
            for (int i = 0; i < unselectedIndexes.size(); i++) {
                if (((Integer) unselectedIndexes.elementAt(i)).intValue() == idx) {
                    unselectedIndexes.removeElementAt(i);
                    break;
                }
            }
        }

    }

    public static final void setItem(int idx, String s) {
        menuItems[idx]= s;
        itemsDirty = true;
    }

    /**
     * Collects every index not in menuCommands and puts focus and scroll back on the first row.
     */
    private static void rebuildUnselected() {
        unselectedIndexes = new Vector();
        for (int i = 0; i < menuItems.length; i++)
            if (!isSelected(i)){
                unselectedIndexes.addElement(new Integer(i));
            }

        scrollOffset = 0;
        focusIndex = 0;
        chosenValue = 0;
        itemsDirty = true;
    }

    // returns the chosen item, -3 when the focus moved, -2 on back, -1 otherwise
    public static final int handleInput(boolean isVertical, String softkeyLeft, boolean isStartup,
                                         String softkeyRight, String title,boolean isTitle, int curHighlight) {
        // Redraws the box only when something changed or fastDrop forces it; the soft key bar is
        // drawn every vertical call.
        if(isVertical && (fastDrop || itemsDirty)){
            drawMenuItems(softkeyLeft, isStartup,  softkeyRight, title, isTitle, curHighlight);
            itemsDirty = false;
        }
        if(isVertical){
            drawSoftKeys(softkeyRight, title, 0xFFFFFF);
        }
        int newIndex = -1;
        // Startup mode steps with keys 4 and 3 and never scrolls; otherwise keys 2 and 1 step
        // through a three-row window.
        if(keyStates[4] < 0 && isStartup || keyStates[2] < 0  && !isStartup){
            // Wraps modulo the list size; with five rows, focus 2 and scroll 0, a step gives focus
            // 3, which is at 0 + 3, so scroll becomes 1; from focus 4 it wraps to 0 and scroll
            // resets to 0.
            focusIndex = (focusIndex + 1) % unselectedIndexes.size();
            if(false == isStartup){
                if(focusIndex == 0)
                    scrollOffset = 0;
                else if(focusIndex >= (scrollOffset + 3))
                    scrollOffset = scrollOffset + 1;
            }
            chosenValue = ((Integer) unselectedIndexes.elementAt(focusIndex)).intValue();
            newIndex = -3;
            itemsDirty = true;
        } else if(keyStates[3] < 0 && isStartup || keyStates[1] < 0  && !isStartup){
            focusIndex--;
            if(focusIndex < 0){
                // Stepping back from the first row jumps to the last; with five rows scroll
                // becomes 5 - 3 = 2, so the last three rows show.
                focusIndex = unselectedIndexes.size() - 1;
                if(false == isStartup){
                    scrollOffset = unselectedIndexes.size() - 3;
                }
            }
            else if(false == isStartup && focusIndex < scrollOffset)
                scrollOffset = focusIndex;
            newIndex = -3;
            chosenValue = ((Integer) unselectedIndexes.elementAt(focusIndex)).intValue();
            itemsDirty = true;
        }

        else if(keyStates[13] >= 0 && keyStates[5] >= 0) {
            if(keyStates[14] < 0){
                newIndex = -2;
                itemsDirty = true;
            }
        }
        else {
            newIndex = chosenValue;
            itemsDirty = true;
        }
        return newIndex;
    }

    /**
     * The isVertical parameter receives handleInput's isTitle and picks centred text at x 64 or
     * left-aligned text at x 40.
     */
    private static void drawMenuItems(String softkeyLeft, boolean isStartup,
                                     String softkeyRight, String title, boolean isVertical, int curHighlight) {
        if (fullRedrawPending) {
            paintHeader();
            fullRedrawPending = false;
        }
        fillRectangle(20, 80, 88, 54, 0x471A1F);
        drawRectangle(20, 80, 88, 54, 0xCF1700);
        int x = 0;
        int x2 = 0;
        int align = 0;
        if(isVertical)
            align = 64;
        else{
            align = 40;
        }
        int y = 88 + 4 ;
        // Rows start at y 92 and step by 12, so three rows fill 92 to 116 inside the 54-pixel box.
        for(int i = scrollOffset; i < unselectedIndexes.size() && (i - scrollOffset) < 3; i++){
            boolean focused = focusIndex == i;
            if(focused)
                fillRectangle(20, y - 1, 88, 9, 0xCF1700);
            // The row whose item index equals curHighlight gets the other text colour.
            int color = ((Integer) unselectedIndexes.elementAt(i)).intValue() == curHighlight? 0xff0000
                    : 0xffffff;
            drawText(graphics, menuItems[((Integer) unselectedIndexes.elementAt(i)).intValue()], align , y + 4,
                    (isVertical ? Graphics.HCENTER : Graphics.LEFT) | Graphics.VCENTER, color);
            y = y + 12;
        }

        // scroll arrows above and below the list
        if(unselectedIndexes.size() > 3) {
            graphics.setColor(0xCF1700);
            for(int j = 0; j < 3; j++) {
                graphics.drawLine(64 - j, 82 + j, 64 + j, 82 + j);
            }
            for(int j = 0; j < 3; j++) {
                graphics.drawLine(62 + j, 129 + j, 66 - j, 129 + j);
            }
        }

    }


    /**
     * Nine entries come from consecutive text ids starting at 7; entry 5 gets a suffix that
     * depends on soundOn.
     */
    public static final void initMenu() {
        String[] s = new String[9];
        for (int i = 0; i < s.length; i++) {
            s[i] = getText(7 + i, 0);
            if (i == 5)
                s[i] = s[i] + (soundOn ? getText(36, 1) : getText(37, 1));
        }
        setItems(s, null);
        // Entries 3 and 4 are always hidden, 1 only while help is off and 2 only while
        // ResourceMenu is not loaded.
        if(false == helpVisible)
            toggleItem(1);
        if(false == ResourceMenu.loaded)
            toggleItem(2);
        toggleItem(3);
        toggleItem(4);
    }
    public static final void updateMenu2() throws Exception{

        int choice= handleInput(true, "", false, getText(4, 0), null, true, 2);
        hintY = -20;
        if (ResourceMenu.loaded) {
            int selectedIdx = 0;
            // Counts the list position of item 2; if it is absent the count ends at the list size.
            Enumeration e = unselectedIndexes.elements();
            while (e.hasMoreElements() && ((Integer) e.nextElement()).intValue() != 2){
                selectedIdx++;
            }
            if (selectedIdx >= scrollOffset && selectedIdx <= scrollOffset + 3) {
                // For example, with item 2 at position 1 and scroll 0, hintY = 92 + 12 = 104.
                hintY = 88 + 4 + ((selectedIdx - scrollOffset) * 12);
            }else
                hintY = -20;
        }
        // Negative results (no key, focus moved, back) skip the switch.
        if(choice >= 0){
            animFrame = choice;
            switch (animFrame) {
                case 0:
                    if (helpVisible) {
                        setScreen(20);
                        nextScreen = 7;
                        lastState = 21;
                        break;
                    }
                    setScreen(21);
                    break;
                case 5:
                    // The entry text is replaced at once so the list shows the new sound setting.
                    soundOn = !soundOn;
                    setItem(5, getText(12, 0) + (soundOn ? getText(36, 1) : getText(37, 1)));
                    if(soundOn)
                        playSound(0);
                    else stopSound();
                    break;
                case 6:

                    nextScreen = 7;
                    setScreen(12);
                    break;
                case 7:
                    setScreen(14);
                    break;
                case 8:
                    setScreen(16);
                    nextScreen = 7;
                    lastState = -1;
                    break;
                case 1:
                    setScreen(9);
                    break;
                case 2:
                    ResourceMenu.startScreen("", 0);
                    setScreen(53); gameStarted = true;
                    syncRecordStore(true);
                    stopSound();
                    break;
            }
        }

        // Before the key sequence is complete, each active key equal to keyIndexes[cursor]
        // advances cursor; after four matches autoAdvance stays true and key 8 cycles stage
        // through 0 to 6.
        if (autoAdvance) {
            if (keyStates[8] < 0) {
                lastInput = (lastInput + 1) % 7;
                stage = lastInput;
            }
        } else if (keyStates[keyIndexes[cursor]] < 0) {
            cursor++;
            if (cursor == 4) {
                cursor = 0;
                autoAdvance = true;
                playSound(2);
            }
        }

    }

    public static final void updateIntro() throws Exception{
        // The page is drawn once per change; dirty is cleared first and set again when the page or
        // screen changes.
        if(dirty) {
            dirty = false;
            drawFrame(getText(80, 1), getText(98, 1), getText(8, 1));
            String title = getText(menuLabelIds[animIndex], 1);
            int color = 0x080058;
            int left = 64;
            drawText(graphics, title, left, 24, Graphics.TOP | Graphics.HCENTER, color);
            left = 64;
            // Body text ids follow the page: page n shows text 85 + n.
            drawTextWrapped(graphics, getText(85 + animIndex, 1),
                    left, 84, Graphics.HCENTER | Graphics.VCENTER, color);
        }

        // Back leaves to nextScreen; only a nextScreen of 6 also sets exitRequested.
        if (keyStates[14] < 0) {
            setScreen(nextScreen);
            if(nextScreen == 6 ) {
                exitRequested= true;
            }
            dirty = true;
            return;
        }
        else if (keyStates[13] < 0 || keyStates[5] < 0) {
            // Key 13 or key 5 advances through eight pages, wrapping from 7 to 0.
            animIndex++;
            if (animIndex == 8) {
                animIndex = 0;
            }
            dirty = true;
        }
    }
    public static final void updateCredits() throws Exception {
        // animTick cycles 0 to 35: tick 0 advances the page, ticks 1 to 20 show it, and ticks 21
        // to 35 draw stripes.
        animTick = (animTick + 1) % 36;
        if(dirty) {
            String text = getText(32 + animIndex, 0);
            if(animIndex == 0) {
                // the first page carries a version placeholder
                int startIdx = text.indexOf("X.X.X");
                String leftPart = text.substring(0, startIdx);
                String versionStr = ((MIDlet) GloftDEHO.instance)
                        .getAppProperty("MIDlet-Version");
                String rightPart = text.substring(startIdx + 5, text.length());
                text = leftPart + versionStr + rightPart;
            }
            drawFrame(getText(14, 0), null, getText(8, 1));
            drawTextWrapped(graphics, text, 64, 84, Graphics.HCENTER | Graphics.VCENTER, 0x080058);
            dirty= false;
        }
        if (keyStates[14] < 0) {
            setScreen(6);
            exitRequested= true;
            dirty = true;
        }

        int anim= animTick;
        if (anim == 0) {
            // Page 27 is the last; after it the ticks only idle.
            if (animIndex < 27) {
                animIndex++;
                dirty= true;
            }
        }else if(anim < 21 || animIndex >= 27){
            return;
        }else{
            // growing white stripes before the next page
            for(int i = 0; i < 31; i++){
                // Stripe height is (anim - 20) / 5: 0 for ticks 21 to 24, 1 for 25 to 29, 2 for 30
                // to 34 and 3 at 35, when the 31 stripes spaced 3 pixels apart fill the area from
                // y 38.
                fillRect(graphics, 0, 38 + i * 3, 128, (anim - 20)/5, 0xffffff);
            }
        }

    }
    /**
     * Lays out a 128 by 160 screen: header band at the top, a white content area from y 33 to 135
     * and a label bar at y 148 holding the two optional corner labels.
     */
    private static void drawFrame(String headerText, String leftLabel, String rightLabel) {
        fillRect(graphics, 0, 0, 128, 160, 0xffffff);
        fillRect(graphics, 0, 16, 128, 3, 0x000000);
        fillRect(graphics, 0, 19, 128, 127, 0x9BD5FF);
        fillRect(graphics, 0, 148, 128, 10, 0x6090E8);
        fillRect(graphics, 0, 33, 128, 102, 0xffffff);
        graphics.setColor(0x698ED2);
        graphics.drawLine(0, 34, 128, 34);
        graphics.drawLine(0, 133, 128, 133);
        if (headerText != null) {
            drawText(graphics, headerText, 64 , 0 + 8 , Graphics.HCENTER | Graphics.VCENTER,
                    0x080058);
        }
        if (leftLabel != null) {
            drawText(graphics, leftLabel, 0 + 2, 149, Graphics.TOP | Graphics.LEFT,
                    0x080058);
        }
        if (rightLabel != null) {
            drawText(graphics, rightLabel, 0 + 128 - 2, 149, Graphics.TOP |
                    Graphics.RIGHT, 0x080058);
        }
    }
    /**
     * isHeader opens resName before the read and isGameScreen closes the resource after it, so a
     * batch of loads can share one open resource.
     */
    public static final Sprite createSprite(String resName, int entry, boolean isHeader,
                                             boolean isGameScreen)
            throws Exception {
        if (isHeader)
            openResource(resName);
        Sprite sprite;
        (sprite = new Sprite()).load(readEntry(entry), 0);
        // The counter is tested before it is incremented, so the first, fourth, seventh and later
        // calls in that pattern get bounds 0, 0, -1, -1.
        if (spriteCounter++ % 3 == 0)
            sprite.setBounds(0, 0, -1, -1);
        if (isGameScreen)
            closeResource();
        return sprite;
    }
    public static final Sprite loadSprite(int resId) throws Exception {
        Sprite sprite;
        (sprite = new Sprite()).load(readEntry(resId), 0);
        // Only resource 1 gets a 12-pixel-wide bound.
        if (resId == 1)
            sprite.setBounds(0, 0, 12, -1);
        return sprite;
    }
    public static final void fillScreen(int rgb) {
        // Covers the 144 by 176 back buffer, not the 128 by 160 screen.
        fillRect(backGraphics, 0, 0, 144, 176, rgb);
    }
    public static final void renderFrame() throws Exception {
        renderScene(true);
    }
    /**
     * The back buffer is rebuilt only while needsRedraw is set; later calls with flush just copy
     * the last frame again.
     */
    public static final void renderScene(boolean flush) throws Exception {
        final int startX = 0;
        final int startY = 0;
        String s = null;
        Object obj = null;
        if (needsRedraw) {
            // Unless cameraFollow or pitchInput holds the camera, it centres on the current
            // player; with baseX 300 and width 144 cameraX is 300 - 72 = 228.
            if (!cameraFollow && !pitchInput) {
                cameraX = baseX[currentPlayer] - (bufferWidth >> 1);
                cameraY = baseY[currentPlayer] - (bufferHeight >> 1);
            }
            // Stage picks the background colour; stage 4 and unknown stages leave the previous
            // contents.
            switch (stage) {
                case 0:
                    fillScreen(0xc000);
                    break;
                case 1:
                    fillScreen(0x36DBA9);
                    break;
                case 2:
                    fillScreen(0x0D97EE);
                    break;
                case 3:
                    fillScreen(0xD984FF);
                    break;
                case 4:
                default:
                    break;
                case 5:
                    fillScreen(0xDE791F);
                    break;
                case 6:
                    fillScreen(0x805D35);
                    break;
            }
            final int skipTiles = 0;
            final int skipPixels = 0;
            int viewTop;
            int viewBottom;

            // Screen 40 limits the visible band to y 20 to 156 for culling.
            if(currentScreen == 40) {
                viewTop = 20;
                viewBottom = 156;
            }
            else {
                viewTop = 0;
                viewBottom = 176;
            }
            int j;
            // Only the first bonus entries are drawn, and only those whose type field is below 5.
            for (j = 0; j < bonus; j++) {
                final Actor actor= actors[j];
                short[] levelEntry;
                if ((levelEntry= levelScript[j])[0] < 5) {
                    // Subtraction binds tighter than the shift, so positions become
                    // camera-relative and scaled by 256; entry x 200 with cameraX 150 gives 50 <<
                    // 8 = 12800.
                    actor.x= levelEntry[1] - cameraX << 8;
                    actor.y= levelEntry[2] - cameraY << 8;
                    final int[] aEnemyRect;
                    // The actor is drawn only if its stored rectangle, moved by the camera, meets
                    // the band 0 to 144 by viewTop to viewBottom.
                    if (rectsOverlap((aEnemyRect= enemyPositions[j])[0] - cameraX, aEnemyRect[1] - cameraY, aEnemyRect[2] - cameraX, aEnemyRect[3] - cameraY, startX, viewTop,
                            144, viewBottom)) {
                        actor.setFrame(levelEntry[3]);
                        actor.draw(backGraphics);
                    }
                }
            }
            needsRedraw = false;
        }
        if(flush){
            graphics.drawImage(backBuffer, imageX, imageY, 0);
        }

    }

    public static final void drawTitleScreen() {
        graphics.setClip(0, 0, 128, 160);
        fillRect(graphics, 0, 0, 128, 160, 0x3078F8);
        drawBars(graphics, 0x209800, 125, 0, 35, 128, true, false);
        fillRect(graphics, 0, 0, 128, 10, 0);
        fillRect(graphics, 0, 140, 128, 20, 0);
        levelSprites[3].drawSprite(graphics, 0, 3, 60, 0, 0, 0);
        levelSprites[3].drawSprite(graphics, 1, 28, 75, 0, 0, 0);
        levelSprites[3].drawSprite(graphics, 1, 72, 84, 0, 0, 0);
        levelSprites[3].drawSprite(graphics, 0, -5, 90, 0, 0, 0);
        // Sprite frame 19 only appears while dropDelay equals 48.
        if (dropDelay == 48)
            levelSprites[3].drawSprite(graphics, 19, 51, 28, 0, 0, 0);
        levelSprites[3].drawSprite(graphics, 20, 45, 63, 0, 0, 0);
    }
    /**
     * The two tests differ: left1 equal to right2 means no overlap, but right1 equal to left2
     * still counts; (0,0,10,10) against (10,0,20,10) returns true.
     */
    public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1,
                                              int left2, int top2, int right2, int bottom2) {
        if (left1 >= right2)
            return false;
        if (right1 < left2)
            return false;
        if (top1 >= bottom2)
            return false;
        if (bottom1 < top2)
            return false;
        return true;
    }

    public static final void resetMenu(){
        stopSound();
        dirty = true;
        // currentScreen is read before setScreen(47) is called, so nextScreen and
        // lastSelectedIndex keep the screen being left.
        nextScreen = currentScreen;
        lastSelectedIndex = currentScreen;
        setScreen(47);
        alpha = 0;
        menuOffset = 0;
    }
}
