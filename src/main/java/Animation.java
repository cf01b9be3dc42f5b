import javax.microedition.lcdui.Graphics;

final class Animation {

    /** current x position, fixed point with 8 fractional bits */
    int posX;
    /** current y position, fixed point with 8 fractional bits */
    int posY;
    /**	zoom passed to the sprite draw calls */
    int zoom;

    /**	current animation (sequence index) */
    int sequence;
    /**	current frame	*/
    int frame;
    /**	ticks spent on the current frame	*/
    int frameTick;
    /**	rectangle filled by getFrameBuffer	*/
    int[] frameBuffer;

    /**	owner sprite file from where this animation instance comes from	*/
    Sprite owner;

    /**	true if visible */
    boolean visible;
    /**	true if mirrored */
    boolean mirrored;
    /**	true if drawn whatever its size, frame count or screen position */
    boolean forceDraw;
    /**	kind of the object shown, and its direction */
    int type;
    int dirX;
    int dirY;


    Animation() {}


    Animation( Sprite ce, int i, int j, Animation anim ) {

        posX = i << 8;
        posY = j << 8;
        owner = ce;
    }


    final void setAnim(int seq) {

        if( seq < 0 || seq >= owner.sequenceSizes.length ) {

            seq = 0;
        } 
        if( seq != sequence ) {

            sequence = seq;
            frame = frameTick = 0;
        } 
    } 


    final boolean isFinished() {

        if( frame != owner.getFrameCount(sequence) - 1 )
            return false;

        int frameDelay = 0;

        if( (frameDelay = owner.getFrameDelay(sequence, frame)) == 0 )
            return true;
        if( frameTick != frameDelay - 1 )
            return false;
        else
            return true;
    }


    public final void draw(Graphics g) {

        if( owner == null )   return;

        // decide draw coordinates
        int posX = this.posX;
        int posY = this.posY;
        int xd = Animation.toPixelX(posX);
        int yd = Animation.toPixelY(posY);

        // the owner's images are not built yet
        if( owner.images == null ) {


            if( Sprite.loadedSprite != null ) {
                Sprite.loadedSprite.clearCache();
            } 

            // clean up to make space for the new one
            Sprite.sequence = null;
            System.gc();
            for( int i = 0; i < owner.paletteCount; i++ ) {

                owner.addFrame( i, 0, -1, -1, i );
                System.gc();
            } 

            Sprite.loadedSprite = owner;
        } 

        if( frameTick >= 0 ) {

            owner.drawPiece( g, sequence, frame, xd, yd, zoom, 0, 0 );
        } else if( sequence >= 0 ) {

            owner.paintAnim( g, sequence, xd, yd, zoom );
        } else if( frame >= 0 ) {

            owner.drawFrame( g, frame, xd, yd, zoom, 0, 0 );
        } 

        return;
    } 


    final void advance() {

        if( owner == null )   return;

        if( frameTick < 0 ) {
            return;
        } 

        int frameDelay = owner.getFrameDelay(sequence, frame);
        if( frameDelay == 0 ) {
            return;
        } 

        if( ++frameTick >= frameDelay ) {

            frameTick = 0;
            frame++;
            if( frame >= owner.getFrameCount(sequence) ) {
                frame = 0;
            } 
        } 
    } 


    final int[] getFrameBuffer() {

        frameBuffer = new int[4];
        if( owner != null ) {

            if( frameTick >= 0 ) {

                owner.fillPieceBuffer(frameBuffer, sequence, frame, posX, posY, zoom, 0, 0);
            } else if( sequence >= 0 ) {

                owner.getAnimRect(frameBuffer, sequence, posX, posY, zoom);
            } else if( frame >= 0 ) {

                owner.computeFrameBounds(frameBuffer, frame, posX, posY, zoom, 0, 0);
            } 
        } 

        return frameBuffer;
    } 


    final int[] getFrameOffsets(int i) {

        int pos[] = {
            posX >> 8, posY >> 8
        };

        return owner.transformBounds(sequence, frame, pos, zoom, i);
    } 


    static final int toPixelX(int val) { return val >> 8; }

    static final int toPixelY(int val) { return val >> 8; }

}
