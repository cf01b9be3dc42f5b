/*
 * Keeps an animated sprite at a position stored with 8 fraction bits and steps through its frame
 * sequences. advance() moves the frame counter on each call. draw and getRenderBuffer pick the
 * same path: an animation frame when tick is non-negative, else a whole sequence, else a single
 * frame.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteInstance {
	int posX; // 8-bit fixed point
	int posY; // 8-bit fixed point
	int anchor;
	Sprite frames;
	int sequence;
	int frame;
	int tick;
	int[] renderBuffer;
	boolean paused;
	boolean mirrored;

	SpriteInstance() {
	}

	SpriteInstance(Sprite sprite, int x, int y, SpriteInstance parent) {
		// Example: x = 10 is stored as 2560.
		posX = x << 8;
		posY = y << 8;
		frames = sprite;
	}

	final void setSequence(int slot) {
		// An out-of-range slot falls back to 0. State resets only on a real change, so asking
		// again for the current sequence does not restart it.
		if (slot < 0 || slot >= frames.animations.length)
			slot = 0;
		if (slot != sequence) {
			sequence = slot;
			frame = 0;
			tick = 0;
		}
	}

	final boolean isSequenceDone() {
		if (frame != frames.getFrameCount(sequence) - 1)
			return false;
		int i = frames.getFrameTime(sequence, frame);
		// Done on the last frame once its final tick is reached, or at once if that frame has time
		// 0.
		return i == 0 || tick == i - 1;
	}
	
    public final void draw(Graphics g) {
        if(frames == null) {
            return;
        }
        int xx = posX, yy = posY;
        int x = toCellX(xx);
        int y = toCellY(yy);
	Sprite spriteSet = frames;
	// rebuild the image cache when switching to a sprite that has none
	if (spriteSet.cachedImages == null) {
	    if (Sprite.SpriteGroup != null) {
			Sprite.SpriteGroup.clearCache();
		}
		Sprite.GameData = null;
		for (int i = 0; i < spriteSet.cacheCount; i++) {
			spriteSet.buildCache(i, 0, -1, -1, i);
		}
		Sprite.SpriteGroup = spriteSet;
	}
	if (tick >= 0) {
		spriteSet.drawAnimFrame(g, sequence, frame, x + 0, y + 0, anchor, 0, 0);
		return;
	}
	if (sequence >= 0) {
		spriteSet.drawAnim(g, sequence, x + 0, y + 0, anchor);
		return;
	}
	if (frame >= 0) {
		spriteSet.drawFrame(g, frame, x + 0, y + 0, anchor, 0, 0);
	}
    }


	final void advance() {
		if (frames == null)
			return;
		if (tick < 0)
			return;
		int i = frames.getFrameTime(sequence, frame);
		// A frame time of 0 holds the current frame indefinitely.
		if (i == 0)
			return;
		tick++;
		if (i > tick)
			return;
		tick = 0;
		frame++;
		// Sequences loop back to frame 0.
		if (frame >= frames.getFrameCount(sequence))
			frame = 0;
	}

	final int[] getRenderBuffer() {
		// A new array is made on each call, and it stays all zeros when there is no sprite.
		renderBuffer = new int[4];
		if (frames == null)
			return renderBuffer;
		if (tick >= 0)
			frames.getAnimFrameRect(renderBuffer, sequence, frame, posX, posY, anchor, 0, 0);
		else if (sequence >= 0)
			frames.getAnimRect(renderBuffer, sequence, posX, posY, anchor);
		else if (frame >= 0)
			frames.getFrameRect(renderBuffer, frame, posX, posY, anchor, 0, 0);
		return renderBuffer;
	}

	final int[] getFrameSlice(int slot) {
		int[] coords = new int[2];
		coords[0] = posX >> 8;
		coords[1] = posY >> 8;
		return frames.getFrameCoords(sequence, frame, coords , anchor, slot);
	}

	static final int toCellX(int x) {
		return (x >> 8) * 1 / 1;
	}

	static final int toCellY(int y) {
		return (y >> 8) * 1 / 1;
	}
}
