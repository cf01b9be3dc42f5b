import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** How a level's tables are read from its pack, and how a sprite's images are built. */
public class LoadingTest {
    static void set(String name, Object value) throws Exception {
        Field f = GloftDEHO.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Level 2's entry in pack /1 (the seek's leading byte first): its tables A, E, B, C and D
     * each hold their size's values and end in 253, and 255 ends the pack.
     */
    @Test
    public void levelTablesFilledToTheirSizeEndAt253() throws Exception {
        set("resourceName", "/1");
        set("resourceOffsets", new int[8]);
        set("headerSize", 0);
        set("streamPos", 0);
        GloftDEHO.resourceStream = new ByteArrayInputStream(new byte[] {0, (byte) 254, 2, 7,
            2, 1, 2, (byte) 253, 1, 3, (byte) 253, 1, 4, (byte) 253, 1, 5, (byte) 253, 1, 6, (byte) 253, (byte) 255});
        GameScreen.loadLevel(2);
        assertEquals(7, GameScreen.activeIndex);
        assertArrayEquals(new byte[] {1, 2}, GameScreen.dataA);
        assertArrayEquals(new byte[] {6}, GameScreen.dataD);
        assertNull("the pack is closed", GloftDEHO.resourceStream);
    }

    /** Palette 1's images taken from palette 0's, before palette 1 has a row of its own. */
    @Test
    public void imagesFromACachedPaletteGetTheirOwnRow() {
        Sprite sprite = new Sprite();
        sprite.frameCount = 2;
        sprite.paletteCount = 2;
        sprite.images = new Image[2][];
        sprite.images[0] = new Image[2];
        sprite.addDefaultFrame(1, 0, -1, 0);
        assertEquals(2, sprite.images[1].length);
    }
}
