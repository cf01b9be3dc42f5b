import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class SplashScreen {
	static final void draw(Graphics g) {
		// the font is fetched but not applied
		Font.getFont(0, 1, 8);
		GameScreen.setClipArea(g, 0, 0, 320, 205);
	}
}
