/*
 * Static helpers that reset the graphics clip and request garbage collection.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ScreenSetup {

	final static void resetClip(Graphics g) {

		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		// Fixed 240x320 area, independent of the real display size.
		g.setClip(0, 0, 240, 320);
	}

	final static void collectGarbage(String reason){
		
		
		// Only a hint; the VM may defer collection.
		System.gc();
		
	}

}
