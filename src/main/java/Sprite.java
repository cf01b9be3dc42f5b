import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

	byte[] types;
	byte[] colors;
	byte[] mask;
	boolean compact;
    static int[] sequence;    
    static Sprite loadedSprite = null;        
    byte extraFlag;
    int flags;
    int frameCount;
    short[] srcX;
    short[] srcY;
    byte[] widths;
    byte[] heights;
    byte[] moduleCounts;
    short[] frameModuleStart;
    byte[] moduleOffsets;
    byte[] moduleData;
    byte[] sequenceSizes;
    short[] sequenceStart;
    byte[] pieceData;
    int[][] palettes;
    int paletteCount;
    private int currentPalette;
    boolean hasTransparency;
    int colorsPerPalette;
    byte[] singleImageData;
    int pixelFormat;
    byte[] pixels;
    short[] pixelOffsets;
    Image[][] images;
    int loadCount = 0;

    static int textWidth;
    static int textHeight;
    static boolean textEndsInside;
    static boolean measureOnly;
    static boolean colorCodesEnabled = false;
    static boolean tagsEnabled;
    static boolean hideTags;
    static int tagLevel = 0;
    static int tagValue;
    byte[] charTable;
    private int lineSpacing = 0;
    static int textStart = -1;
    static int textEnd = -1;
    static boolean bold = false;
    
    final int findPaletteIndex( int color ) {
		int a = 0;				
		int b = 0;
		int c = 0;
		for ( int i = 0 ; i < GameScreen.tableData.length; i += 3 ) {
			a = ((GameScreen.tableData[i+0] & 0xFF) << 16 ) | ((GameScreen.tableData[i+1] & 0xFF) << 8 ) | ((GameScreen.tableData[i+2] & 0xFF));
			if ( (color & 0x00FFFFFF) == (a & 0x00FFFFFF) ) {
				return i /3;
			}
		}							
		return -1;
    }
    final int getPaletteColor( int paletteID ) {
		if ( paletteID < 0 || paletteID >= (GameScreen.tableData.length / 3) ) {
		  return ((255 & 0xFF) << 16 ) | ((0 & 0xFF) << 8 ) | (255 & 0xFF);		  
		}
		int r = GameScreen.tableData[ paletteID*3 + 0];
		int g = GameScreen.tableData[ paletteID*3 + 1];
		int b = GameScreen.tableData[ paletteID*3 + 2];
		int col = ((r & 0xFF) << 16) | ((g & 0xFF) << 8 ) | (b & 0xFF);
		col = col & 0x00FFFFFF;
		return col;		
	}	
	
    final void loadFromBytes( byte[] src, int idx, int channel ) {
		int aux;
		short x;
		short y;
        try {
            // skip the two header bytes
            idx++;
            idx++;
            int imageLength = 0;
            flags = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8) + (((int) src[idx++] & 0xff) << 16) + (((int) src[idx++] & 0xff) << 24);
            this.frameCount = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8);
			if ( this.frameCount > 0 ) {
                if ((flags & 0x00000002) != 0 || (flags & 0x00000020) != 0) {
                    this.srcX = new short[this.frameCount];
                    this.srcY = new short[this.frameCount];
                }                
                this.widths = new byte[this.frameCount];
                this.heights = new byte[this.frameCount];
                aux = 0;
                x = 0;
                y = 0;
                types = new byte[this.frameCount];
                colors = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; i++) {
                    if ((flags & 0x00000020) != 0) {
                        aux = (int) src[idx++] & 0xff;
                        aux += ((int) src[idx++] & 0xff) << 8;
                        this.srcX[i] = (short) aux;
                        aux = (int) src[idx++] & 0xff;
                        aux += ((int) src[idx++] & 0xff) << 8;
                        this.srcY[i] = (short) aux;
                        this.widths[i] = (byte) src[idx++];
                        this.heights[i] = (byte) src[idx++];
                        this.types[i] = 0x03;
                    } else if ((flags & 0x00000002) != 0) {
                        this.srcX[i] = (short) (src[idx++] & 0xff);
                        this.srcY[i] = (short) (src[idx++] & 0xff);
                        this.widths[i] = (byte) src[idx++];
                        this.heights[i] = (byte) src[idx++];
                        this.types[i] = 0x03;
                    } else {
                        aux = src[idx++];
                        if (aux == -1) {
                            byte red = src[idx++];
                            byte green = src[idx++];
                            byte blue = src[idx++];
                            byte opacity = src[idx++];
                            this.widths[i] = (byte) src[idx++];
                            this.heights[i] = (byte) src[idx++];
                            this.types[i] = 1;
                            this.colors[i] = (byte) findPaletteIndex( (opacity & 0xFF) << 24 | (blue  & 0xFF) << 16 | (green & 0xFF) << 8 | (red & 0xFF) );
                        } 
                        else if (aux == -2) 
                        {
                        	byte red = src[idx++];
                            byte green = src[idx++];
                            byte blue = src[idx++];
                            byte opacity = src[idx++];
                            
                            this.widths[i] = (byte) src[idx++];
                            this.heights[i] = (byte) src[idx++];
                            this.types[i] = 2;
                            this.colors[i] =(byte) this.findPaletteIndex( (opacity & 0xFF) << 24 | (blue  & 0xFF) << 16 | (green & 0xFF) << 8 | (red & 0xFF) );
                        } 
                        
                        else {
                            this.widths[i] = (byte) aux;
                            this.heights[i] = (byte) src[idx++];
                            this.types[i] = 0x03;
                        }
                    }
                }
            }
            
            int colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8 );
            if (colAux > 0) {
				this.moduleData = new byte[colAux << 2];
				System.arraycopy( src, idx, this.moduleData, 0, this.moduleData.length );
				idx += this.moduleData.length;			
            }

            colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8 );
           	if ( colAux > 0 )
     		{
				this.moduleCounts = new byte[colAux];
				this.frameModuleStart = new short[colAux];
     			for ( int i = 0; i < this.moduleCounts.length; i++ ) {
					this.moduleCounts[i] = (byte)(int) ((int)src[idx++] & 0x00FF );
					idx++;
					this.frameModuleStart[i] = (short)((int) src[idx++] & 0x00FF);
					this.frameModuleStart[i] += ((int) src[idx++] & 0x00FF) << 8;					
				}	            
                colAux = this.moduleCounts.length << 2;
                this.moduleOffsets = new byte[colAux];
                for (int i = 0; i < colAux; i++) {
                    this.moduleOffsets[i] =  (byte)( src[idx++] );
                }
            }
			
            colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8 );

           	if ( colAux > 0 )
     		{
            	this.pieceData = new byte[colAux*5];
            	System.arraycopy( src, idx, this.pieceData, 0, this.pieceData.length );
            	idx += this.pieceData.length;
			} 
			
            colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8 );

           	if ( colAux > 0 )
     		{
				this.sequenceSizes = new byte[colAux];
				this.sequenceStart = new short[colAux];
     			for ( int i = 0; i < this.sequenceSizes.length; i++ ) {
					this.sequenceSizes[i] = (byte)(int) ((int)src[idx++] & 0x00FF );
					idx++;
					this.sequenceStart[i] = (short)((int) src[idx++] & 0x00FF);
					this.sequenceStart[i] += ((int) src[idx++] & 0x00FF) << 8;				
				}	            
            }
			if ( frameCount <= 0 ) {
				return;
			}

            if ((flags & 0x01000000) != 0) {

                colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8);

                this.paletteCount = (int) (src[idx++] & 0x000000ff);
                int timeCheck = (int) (src[idx++] & 0x000000ff);
                if (channel == -1) {
                    this.palettes = new int[this.paletteCount][];
                } else {
                    this.palettes = new int[(this.paletteCount > channel) ? this.paletteCount : channel][];
                }
                for (int i = 0; i < this.paletteCount; i++) {
                    this.palettes[i] = new int[timeCheck];
                    if (colAux == 0x5515) {
                        // 16-bit entries: top bit is opacity, then 5 bits each of red, green, blue
                        for (int j = 0; j < timeCheck; j++) {
                            int packed = src[idx++] & 0xff;
                            packed += (src[idx++] & 0xff) << 8;
                            int alpha = 0xFF000000;
                            if ((packed & 0x8000) != 0x8000) {
                                alpha = 0x00000000;
                                this.hasTransparency = true;
                            }
                            this.palettes[i][j] = alpha | (packed & 0x00007C00) << 9 | (packed & 0x000003E0) << 6 | (packed & 0x0000001F) << 3;
                        }
                    }
                }

                this.pixelFormat = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8);
                
                if (this.frameCount > 0) {
                    this.pixelOffsets = new short[this.frameCount];
                    int total = 0;
                    int alvo = idx;
                    for (int i = 0; i < this.frameCount; i++) {
                        colAux = ((int) src[alvo++] & 0xff) + (((int) src[alvo++] & 0xff) << 8);
                        this.pixelOffsets[i] = (short) total;
                        alvo += colAux;
                        total += colAux;
                    }

                    this.pixels = new byte[total];

                    for (int i = 0; i < this.frameCount; i++) {
                        colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8);

                        System.arraycopy(src, idx, this.pixels, ((int) this.pixelOffsets[i] & 0xFFFF), colAux);
                        idx += colAux;
                    }
                }
            }
            if ((flags & 0x20000000) != 0) {

                aux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8);
                System.out.println("BS_SINGLE_IMAGE " + aux);
                this.pixels = new byte[aux];
                System.arraycopy(src, idx, this.pixels, 0, aux);

                idx = idx + aux;
                this.paletteCount = (int) (src[idx++] & 0x000000ff);
                this.colorsPerPalette = (int) (src[idx++] & 0x000000ff);
                this.colorsPerPalette = (this.colorsPerPalette == 0) ? 256 : this.colorsPerPalette;
                aux = ((4 + (this.colorsPerPalette * 3)) + (4 + this.colorsPerPalette));
                this.singleImageData = new byte[this.paletteCount * aux];
                System.arraycopy(src, idx, this.singleImageData, 0, (this.paletteCount * aux));

            }
        } catch (Exception e) {
        }
    }

    final void loadLegacy(byte[] src, int idx) throws Exception {
		int aux;
        
        // skip the two header bytes
        idx++;
        idx++;
        flags = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8) + (((int) src[idx++] & 0xff) << 16) + (((int) src[idx++] & 0xff) << 24);
		System.out.println("bs_flags fm= 0x"+Integer.toHexString(flags) );

         if ( (flags & 0x00004000) != 0 ) {
			compact = true;
		} else {
			compact = false;
		}
		
		if ( (flags & 0x00000001) != 0 ) {
            this.frameCount = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8);
			if ( this.frameCount > 0 ) 
			{
                this.widths = new byte[this.frameCount];
                this.heights = new byte[this.frameCount];
                aux = 0;
                types = new byte[this.frameCount];
                colors = new byte[this.frameCount];

                for (int i = 0; i < this.frameCount; i++) 
                {
                    aux = src[idx++];
                    if (aux == -1) 
                    {
                        byte red = src[idx++];
                        byte green = src[idx++];
                        byte blue = src[idx++];
                        byte opacity = src[idx++];
                        this.widths[i] = src[idx++];
                        this.heights[i] = src[idx++];
                        this.types[i] = 0x01;
                        this.colors[i] = (byte) findPaletteIndex( (opacity & 0xFF) << 24 | (blue  & 0xFF) << 16 | (green & 0xFF) << 8 | (red & 0xFF) );
                    } else if (aux == -2) {
                        byte red = src[idx++];
                        byte green = src[idx++];
                        byte blue = src[idx++];
                        byte opacity = src[idx++];
                        this.widths[i] = src[idx++];
                        this.heights[i] = src[idx++];
                        this.types[i] = 0x02;
                        this.colors[i] =(byte) findPaletteIndex( (opacity & 0xFF) << 24 | (blue  & 0xFF) << 16 | (green & 0xFF) << 8 | (red & 0xFF) );
                    } else {
                        this.widths[i] = (byte) aux;
                        this.heights[i] = src[idx++];
                        this.types[i] = 0x03;
                    }
                }
            }
		}
		
        int colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8 );
        if (  colAux>0 ) {
        	if (compact) 
				this.moduleData = new byte[colAux*5];
			else
				this.moduleData = new byte[colAux << 2];
			System.arraycopy( src, idx, this.moduleData, 0, this.moduleData.length );
			idx += this.moduleData.length;			
        }
        
        colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8 );
       	if ( colAux > 0 )
 		{
			this.moduleCounts = new byte[colAux];
			this.frameModuleStart = new short[colAux];
 			for ( int i = 0; i < this.moduleCounts.length; i++ ) {
				this.moduleCounts[i] = (byte)(int) ((int)src[idx++] & 0x00FF );
				idx++;
				this.frameModuleStart[i] = (short)((int) src[idx++] & 0x00FF);
				this.frameModuleStart[i] += ((int) src[idx++] & 0x00FF) << 8;					
			}	            
            colAux = this.moduleCounts.length << 2;
            this.moduleOffsets = new byte[colAux];
            for (int i = 0; i < colAux; i++) {
                this.moduleOffsets[i] =  (byte)( src[idx++] );
            }
        }
		
        colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8 );
       	if ( colAux > 0 )
 		{
            this.pieceData = new byte[colAux*5];
            System.arraycopy( src, idx, this.pieceData, 0, this.pieceData.length );
            idx += this.pieceData.length;
		} 
		
        colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8 );
       	if ( colAux > 0 )
 		{
			this.sequenceSizes = new byte[colAux];
			this.sequenceStart = new short[colAux];
 			for ( int i = 0; i < this.sequenceSizes.length; i++ ) {
				this.sequenceSizes[i] = (byte)(int) ((int)src[idx++] & 0x00FF );
				idx++;
				this.sequenceStart[i] = (short)((int) src[idx++] & 0x00FF);
				this.sequenceStart[i] += ((int) src[idx++] & 0x00FF) << 8;				
			}	            
        }
		
		if ( frameCount <= 0 ) {
			return;
		}

		colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8);
		this.paletteCount = (int) (src[idx++] & 0x000000ff);			
		int timeCheck = (int) (src[idx++] & 0x000000ff);			
		
		this.palettes = new int[255][ ];
		for ( int i = 0; i < this.paletteCount; i++ )
		{				
			this.palettes[i] = new int[timeCheck];
			if ( colAux == 0x5515 )
			{
				// 16-bit entries: top bit is opacity, then 5 bits each of red, green, blue
				for ( int j = 0; j < timeCheck; j++ )
				{
					int packed = (src[idx++] & 0xff );
					packed += ((src[idx++] & 0xff ) << 8 );
					int alpha = 0xFF000000;
					if ( (packed & 0x8000) != 0x8000 ) {
						alpha = 0x00000000;
						this.hasTransparency = true;
					}
					this.palettes[i][j] = alpha | (packed & 0x00007C00) << 9 | (packed & 0x000003E0) << 6 | (packed & 0x0000001F) << 3;
 				}

 			} 
		}
      
		this.pixelFormat = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8);
		int total = 0, alvo;
		if ( this.frameCount > 0 ) {
		    this.pixelOffsets = new short[this.frameCount];
		    total = 0;
            alvo = idx;
		    for (int i = 0; i < this.frameCount; i++) 
		    {
                colAux = ((int) src[alvo++] & 0xff) + (((int) src[alvo++] & 0xff) << 8);
            	this.pixelOffsets[i] = (short)total;
            	alvo += colAux;
            	total +=colAux;
             }

             this.pixels = new byte[total];
             for (int i = 0; i < this.frameCount; i++) 
             {
                colAux = ((int) src[idx++] & 0xff) + (((int) src[idx++] & 0xff) << 8);
                System.arraycopy(src, idx, this.pixels, ((int)this.pixelOffsets[i]&0xFFFF), colAux);
                idx+=colAux;
 			}
		}
        System.out.println("ASprite.Load -- ok "+loadCount++);    
    }
	
    final void build() {
        this.pixels = null;
        this.pixelOffsets = null;
    }

    final void freeRawData() {
        if (palettes != null) {
            for (int j = 0; j < palettes.length; j++) {
                if (palettes[j] != null) {
                    palettes[j] = null;
                }
            }
            palettes = null;
        }
    }

    final void addFrame(int i, int start, int end, int cachedPalette, int fromSparse) {
        int s = -1;
        if (frameCount == 0) {
            return;
        }
        if (sequence==null && end == -1) {
            end = frameCount - 1;
        }
        if ((flags & 0x01000000) != 0)
        {
            if (images == null) {
                images = new Image[paletteCount][];
            }
            
            if (images[fromSparse] == null) {
                images[fromSparse] = new Image[frameCount];
            }
            if (cachedPalette >= 0) {
				for (s = start; s <= end; s++) {
                    images[fromSparse][s] = images[cachedPalette][s];
                }
            } 
            else 
            {
                int oldPal = currentPalette;
                currentPalette = i;
                int w = 0, h = 0;
                boolean isTrue ;
				for (s = start; s <= end; s++) {
                        if ( types[s] == 0x03 )
                        {
                            w = (int) widths[s] & 0xFF;
                            h = (int) heights[s] & 0xFF;
                            if (w > 0 && h > 0) {
                                int[] normalizedPixelData3 = decodePixels(s, 0);
                                if ( normalizedPixelData3 == null )
                                	continue;
                                isTrue = false;
                                for (int j = 0, length = w * h; j < length; j++) {
                                    if ((normalizedPixelData3[j] & 0xff000000) != 0xff000000) {
                                        isTrue = true;
                                        break;
                                    }
                                }
                                images[fromSparse][s] = Image.createRGBImage(normalizedPixelData3, w, h, isTrue);
                                normalizedPixelData3 = null;                                 
                            }
          		    }
                }

                currentPalette = oldPal;
            }
        }

        if ((flags & 0x20000000) != 0)
        {
            if (images == null) {
                images = new Image[paletteCount][];
            }

            try {
                if (images[i] == null) {
                    images[i] = new Image[1];
                }

                // patch the selected palette into the stored image data before decoding it
                int palOffset = (((4 + ((colorsPerPalette) * 3)) + (4 + colorsPerPalette))) * i;
                int s1 = (4 + ((colorsPerPalette) * 3));
                int s2 = (4 + colorsPerPalette);                
                System.arraycopy(singleImageData, palOffset, pixels, 41, s1);
                System.arraycopy(singleImageData, (palOffset + s1), pixels, (41 + s1 + 8), s2);
                images[i][0] = Image.createImage(pixels, 0, pixels.length);                
            } catch (Exception e9) {
                System.out.println("BuildCacheImages error");
                e9.printStackTrace();
            }
        }
    }

    final void addDefaultFrame(int i, int start, int end, int cachedPalette) {
        int s = -1;
        if (frameCount == 0) {
            return;
        }

        if (end == -1) {
            end = frameCount - 1;
        }
        if (images == null) {
            images = new Image[paletteCount][];
        }

        if (cachedPalette >= 0) {
            if (images[i] == null) {
                images[i] = new Image[frameCount];
            }
            for (s = start; s <= end; s++) {
                images[i][s] = images[cachedPalette][s];
            }
        } else {
            int loopFrom = i;
            int loopTo = i + 1;
            
            if ( compact ) {
            	loopFrom = 0;
            	loopTo = this.paletteCount;
			}
			
            int oldPal = currentPalette;
            int[] normalizedPixelData3 = null;
            for (int ai = loopFrom; ai < loopTo; ai++) {
                if (images[ai] == null) {
                    images[ai] = new Image[this.frameCount];
                }

                currentPalette = ai;

				for (s = start; s <= end; s++) {
            		if ( mask==null || (mask[s]>>ai & 0x01) != 0 ) {
            			if ( types[s] == 0x03 )
            			{
							int w = (int) widths[s] & 0xFF;
							int h = (int) heights[s] & 0xFF;
							if (w > 0 && h > 0) {

								normalizedPixelData3 = decodePixels(s, 0);
								if ( normalizedPixelData3 == null )
									continue;
								images[ai][s] = Image.createRGBImage(normalizedPixelData3, w, h, this.hasTransparency);
								normalizedPixelData3 = null;
							}
                    	}
                	}
                }
                normalizedPixelData3 = null;
            }
            currentPalette = oldPal;
        }
        mask = null;
    }

    final void clearCache() {
        images = null;
    }

    final int getFrameDelay(int sequence, int frame) {
    	return (int)(pieceData[(sequenceStart[sequence]+frame)*5+1]&0xff);
    }

    final int getFrameCount(int sequence) {
        return (int) (sequenceSizes[sequence] & 0xFF);
    }

    final int getModuleX(int i, int module) {
        int index = ((this.frameModuleStart[i] + module) << 2);
        return this.moduleData[index + 1];
    }

    final int getModuleY(int i, int module) {
        int index = ((this.frameModuleStart[i] + module) << 2);
        return this.moduleData[index + 2];
    }
    

    final void fillPieceBuffer( int res[], int sequence, int frame, int left,  int right,  int modules,  int w,  int h ) {
		int startModules = (sequenceStart[sequence]+frame)*5;
		int piece = (int)(pieceData[startModules]&0xFF);
		int offsetX, offsetY;
		if ( (modules & 0x01) != 0 )
        {
			offsetX = ((int)w) + pieceData[ startModules + 2 ];
		}
		else
		{
        	offsetX = ((int)w) - pieceData[ startModules + 2 ];
   		}

		if (( modules & 0x02) != 0)
		{
			offsetY = ((int)h) + pieceData[ startModules + 3 ];
		}
		else
		{
			offsetY = ((int)h) - pieceData[ startModules + 3 ];
		}
         
        modules = modules ^ pieceData[(startModules) + 4] & 0x0F;
		computeFrameBounds( res,  piece,  left,   right,   modules, offsetX, offsetY );        
    }

    final void getAnimRect( int res[], int sequence, int left, int right, int modules ) {
		fillPieceBuffer( res, sequence, 0, left, right, modules, 0, 0 );
    }

    final void computeFrameBounds( int res[], int frame, int left, int right, int mod, int w, int h ) {
    	int index = frame<<2;
		byte offX = moduleOffsets[index++];
		byte offY = moduleOffsets[index++];
    	int width = (int)(moduleOffsets[index++]&0xFF);
    	int height = (int)(moduleOffsets[index]&0xFF);

		int offsetX;
		int offsetY;

		if ((mod & 0x01) != 0) {
			offsetX = w+(offX+width);
		}
		else
		{
			offsetX = w - offX;
   		}

   		if ((mod & 0x02) != 0) {
			offsetY = h + (offY+height);
		}
   		else
   		{
   			offsetY = h - offY;
   		}
		res[0] = left - (offsetX<<8);
		res[1] = right - (offsetY<<8);
		res[2] = res[0] + (width<<8);
  		res[3] = res[1] + (height<<8);
    }

    final void setRectBounds( int res[], int frame, int left, int right, int mod ) {
		res[0]=left;
		res[1]=right;
		res[2]=left + ( (int)(widths[ frame ]&0xFF) << 8 );
		res[3]=right + ( (int)(heights[ frame ]&0xFF) << 8 );
    }

    final int[] transformBounds( int sequence, int frame, int cs_box[], int modules, int bone ) {
		int startModules = (sequenceStart[sequence]+frame)*5;
		int piece = (int)(pieceData[startModules]&0xFF);
		
		if (( modules & 0x01) != 0) {
			cs_box[0] += -1*pieceData[ startModules + 2 ];
		} else {
			cs_box[0] -= -1*pieceData[ startModules + 2 ];
		}

		if (( modules & 0x02) != 0) {
			cs_box[1] += -1*pieceData[ startModules + 3 ];
		} else {
			cs_box[1] -= -1*pieceData[ startModules + 3 ];
		}
  	
  		int moduleCount = (int)(moduleCounts[piece]&0xFF);
        int mi, j3;
        for (int j=0; j < moduleCount; j++ ) { 
        	if ( compact )
        		mi = (frameModuleStart[piece] + j) * 5;
			else
				mi = ((frameModuleStart[piece] + j) << 2);
        	j3 = mi;       	
        	int img = (int)(moduleData[j3]&0xFF);
			if (compact) this.currentPalette = (int) moduleData[j3+3];
			if ( types[img] == 0x01 ) {
				if ( bone==0) {
					if (( modules & 0x01) != 0) {
						cs_box[0] -= moduleData[ mi + 1 ];
					} else {
						cs_box[0] += moduleData[ mi + 1 ];
					}
					if (( modules & 0x02) != 0) {
						cs_box[1] -= moduleData[ mi + 2 ];
					} else {
						cs_box[1] += moduleData[ mi + 2 ];
					}
					
					return cs_box;
				}
				bone--;
			}
         }
         return null;
    }

    final void drawPiece( Graphics g, int sequence, int frame, int x, int y, int modules,  int left, int right ) {
		int startModules = (sequenceStart[sequence]+frame)*5;
		int piece = (int)(pieceData[startModules]&0xFF);

		int offsetX, offsetY;
		if ((( modules ) & 0x01) != 0) {
			offsetX = left + pieceData[ startModules + 2 ];
		} else {
        	offsetX = left - pieceData[ startModules + 2 ];
   		}
		if ((( modules ) & 0x02) != 0) {
			offsetY = right + pieceData[ startModules + 3 ];
		} else {
			offsetY = right - pieceData[ startModules + 3 ];
		}
         
        modules = modules ^ pieceData[(startModules) + 4] & 0x0F;
		drawFrame( g, piece, (int)(x-offsetX), (int)(y-offsetY), modules, offsetX , offsetY );
    }

    // a sequence shown without a running frame clock shows its first frame
    final void paintAnim( Graphics g, int sequence, int x, int y, int modules ) {
		drawPiece( g, sequence, 0, x, y, modules, 0, 0 );
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int modules,  int left, int right) {
        int moduleCount = (int) (moduleCounts[frame] & 0xFF);
        
        for (int i = 0; i < moduleCount; i++) {
            drawModule( g,  frame,  i,  x,  y,  modules,  left,  right);
        }
    }

    final void drawModule( Graphics g,  int frame,  int module,  int left,  int right,  int flag,  int x,  int y)    {
        int index;
        if (compact) {
        	index = ((frameModuleStart[frame] + module) * 5);
        } else {
        	index = (frameModuleStart[frame] + module) << 2;
    	}
        int modules = (int) (moduleData[index + (compact?4:3)] & 0xFF);
        int pieceID = (int) (moduleData[index] & 0xFF);
        if ( (flag & 0x01) != 0 ) {     
			left = (int)(left - moduleData[index + 1]);
		} else {
			left = (int)(left + moduleData[index + 1]);
		}
		
			
		if ( (flag & 0x02) != 0 ) {     
			right = (int)(right - moduleData[index + 2]);
		} else {
			right = (int)(right + moduleData[index + 2]);
		}
        
		if ( compact ) 
			this.currentPalette = (int) moduleData[index+3];
		
    	if ( (flag & 0x01 ) != 0) {
    		left-=(int)(widths[pieceID]&0xFF);
  		}

  		if ( (flag & 0x02 ) != 0) {
            right-=(int)(heights[pieceID]&0xFF);
  		}
  		
        if ( true ){
			drawSprite( g,  pieceID,  left,  right, flag^modules&0x0F );
        }
    }

    // transforms passed to drawRegion: 0 none, 1 mirror + rotate 180, 2 mirror, 3 rotate 180
    final void drawSprite(Graphics g,  int frame,  int x,  int y,  int modules)    
    {
        if (types[frame] == 0x03) 
        {
			int w = (int) widths[frame] & 0x00FF;
			int h = (int) heights[frame] & 0x00FF;
            if ( w <= 0 || h <= 0 ) 
        		return;

			Image image=null;
        		        		
			if ( (flags & 0x01000000) != 0 ) {
				if ( images!= null && images[currentPalette] != null ) {
                    image = images[currentPalette][frame];   
                }
                if (image != null) {	                	
					if ((modules & 0x01) != 0) {
						if ((modules & 0x02) != 0) {
							g.drawRegion(image, 0, 0, w, h, 3, x, y, 0);
						} else {
							g.drawRegion(image, 0, 0, w, h, 2, x, y, 0);
						}
					} else if ((modules & 0x02) != 0) {
						g.drawRegion(image, 0, 0, w, h, 1, x, y, 0);
					} else {
						g.drawRegion(image, 0, 0, w, h, 0, x, y, 0);
					}
				}
            }
			if ( (flags & 0x20000000) != 0 ) {
				if (images == null || images[currentPalette] == null) {
					this.addFrame(currentPalette, 0, 0, 0, 0);
				}
				image = images[currentPalette][0];
				if ((modules & 0x01) != 0) {
					if ((modules & 0x02) != 0) {
						g.drawRegion(image, (srcX[frame]&0xffff), (srcY[frame]&0xffff), w, h, 3, x, y, 0);
					} else {
						g.drawRegion(image, (srcX[frame]&0xffff), (srcY[frame]&0xffff), w, h, 2, x, y, 0);
					}
				} else if ((modules & 0x02) != 0) {
					g.drawRegion(image, (srcX[frame]&0xffff), (srcY[frame]&0xffff), w, h, 1, x, y, 0);
				} else {
					g.drawRegion(image, (srcX[frame]&0xffff), (srcY[frame]&0xffff), w, h, 0, x, y, 0);
				}
                
            }
        } 
        else 
        {
        	if (types[frame] == 0x01) {
                g.setColor(getPaletteColor(colors[frame] & 0xFF));               				
                g.drawRect( x, y, (int) (widths[frame] & 0xFF) ,(int) (heights[frame] & 0xFF) );
            } 
            else if (types[frame] == 0x02)
			{
				g.setColor(getPaletteColor(colors[frame] & 0xFF) );				
				g.fillRect( x, y, (int) ((widths[frame] & 0xFF) +1) ,(int) ((heights[frame] & 0xFF) +1) );			    			
            }
        }
    }
   
    final int[] decodePixels(int indexImage, int palOffset) 
    {
		if ( this.pixels == null || this.pixelOffsets == null )
			return null;
				
        int piw = ((int) this.widths[indexImage]) & 0xFF;
        int pih = ((int) this.heights[indexImage]) & 0xFF;
        int[] normalizedPixelData = new int[(piw * pih) + 7];
        int[] pallet = palettes[this.currentPalette];
        if ( pallet == null ){
			return null;
		}
        int j = 0, total = 0;
        byte[] src = pixels;
        int k = (this.pixelOffsets[indexImage] & 0xFFFF);
        int elements = piw * pih;

        switch (this.pixelFormat) {
            // two 4-bit palette indices per byte, high nibble first
            case 0x1600:
                while (j < elements) {
                    total = ((int) src[k] & 0xFF);
                    normalizedPixelData[j] = pallet[((int) (total >> 4) & 0x0F)];
                    j++;
                    normalizedPixelData[j] = pallet[(total) & 0x0F];
                    j++;
                    k++;
                }
                break;
        }
        return normalizedPixelData;
    }

    final void selectFrame(int i) {
       currentPalette = i;
    }
    final int getLineSpacing() {
        return lineSpacing;
    }
    
    final void drawString(Graphics g, String string, int x, int y, int anchor, int cachedPalette, int extra) {    			
        colorCodesEnabled = true;
		drawString(g, string,  x, y,  anchor,  cachedPalette);
    }
    
    final void drawString(Graphics g, String string, int x, int y, int anchor, int cachedPalette)
    {
		boolean bld;
        if ( ((bld=cachedPalette==1)) ) {
            cachedPalette = 0;
        }
        drawString( g,  string,  x,  y,  anchor,  cachedPalette, bld );
    }

    // a one-pixel shadow down and right in palette 0 under the text
    final void drawStringShadowed(Graphics g, String string, int x, int y, int anchor, int cachedPalette, boolean highLights) {
        drawString(g, string, x + 1, y + 1, anchor, 0, highLights);
        drawString(g, string, x, y, anchor, cachedPalette, highLights);
    }
    
    final void measure( String theText ) {
        textWidth = 0;
        textHeight = (int) (heights[0] & 0xFF);
        int newLineCount = 0;
        int i;
        i = (textStart >= 0) ? textStart : 0;
        int m = (textEnd >= 0) ? textEnd : theText.length();
        char c;
        int frame;
        int pal_proc;
        boolean bld = bold;
        pal_proc = 0;
        for (; i < m; i++) {
            c = theText.charAt(i);
            if ((tagsEnabled && (c == 0x3e || c == 0x3c)) || c == 0x25) {
                if (c == 0x25) {
                    bld = !bld;
                }
                if (c == 0x3c) {
                    i++;
                }
                continue;
            }
            if (c > 0x20) {
                if (c > 255) {
                    c = '\u0000';
                }
                frame = charTable[c] & 0xFF;
            } else {
                if (c == ' ') {
                    newLineCount = (int)newLineCount + (int)(((int) (widths[0] & 0xFF)) + moduleData[1] + (bld?1:0));
                    continue;
                } else if (c == '\n') {
					if ((int) newLineCount > textWidth) {
						textWidth = (int) newLineCount;
					}
					newLineCount = 0;
					textHeight = textHeight + lineSpacing + (heights[0] & 0xFF);
                    continue;
                } else if (c == 0x01) {
                    continue;
                } else if ( c == 0x02 ) {
                    // the next character is a frame index, not a character
                    i++;
                    frame = theText.charAt(i);
                } else 
                {
    				continue;
				}
			}
			pal_proc = (int)moduleData[ (frameModuleStart[frame] << 2)] & 0xFF;
			newLineCount = (int)((int)newLineCount + (int)(widths[pal_proc] & 0xFF) + moduleData[ (frameModuleStart[frame] << 2)+1]) + moduleData[1] + (bld?1:0);
					
		}
				
    	if ( newLineCount > textWidth ) {
        	textWidth =  (int)newLineCount;
        }

        if ( textWidth > 0 )
        	textWidth -= moduleData[1];             

        textEndsInside = bld;
    	       
    }
        
    final void drawString(Graphics g, String theText, int x, int y, int anchor, int cachedPalette, boolean highLights)
    {
    	int xOffset, yOffset;
    	int xx = 0;
        int s = 0;
        int i;
        selectFrame(cachedPalette);
		char c;

        y = y - (int)moduleData[2];
        s = -1;        
		        
        if ( ( anchor & 0x2A ) != 0 )	
        {
    		bold = highLights;
        	measure( theText );
        	bold = false;
			if ( ( anchor & 0x08 ) != 0 )
				x -= textWidth;
			
			if ( ( anchor & 0x20 ) != 0 )
				y -= textHeight;
			else if ( ( anchor & 0x02 ) != 0 )
				y -= textHeight>>1;
        }
        xOffset=x;
        yOffset=y;
        int savedPalette = this.currentPalette;
        i = (textStart >= 0) ? textStart : 0;
        int m = (textEnd >= 0) ? textEnd : theText.length();
        
    	
		while ( i < m )
		{
			// horizontally centred text is measured again at the start of each line
			if ( s == -1 && ( (anchor &0x01) != 0)) {
				s = i;
				int j = theText.indexOf('\n', i);
				bold = highLights;
				if (j != -1) {
					measure(theText.substring(i, j));
				} else {
					measure(theText.substring(i, theText.length()));
				}
				bold = false;
				xOffset =  xOffset - (textWidth>>1);
			}

            c = theText.charAt(i++);
            if ( hideTags && c!='>' ) {
            	c = '_';
			}
			if ( c <= 0x20 || (colorCodesEnabled && c == 0x25) || (tagsEnabled && ( c == 0x3c || c == 0x3e ))) {
				if (c == 0x20) {
					xOffset = xOffset + (int) (((int) (widths[0] & 0xFF)) + moduleData[1] + (highLights?1:0));
					continue;
				} else if (c == 0x0A) {
					s = -1;
					xOffset = x;
					yOffset = yOffset + lineSpacing + (int) (((int) (heights[0] & 0xFF)));
					continue;
				} else if (colorCodesEnabled && c == 0x25) {
					highLights = !highLights;
					continue;
				} else if (tagsEnabled && c == 0x3c) {
					c = theText.charAt(i++);
					tagValue = (c - 0x30);
					if (tagValue > tagLevel) {
						hideTags = true;
						continue;
					} else if (tagValue == tagLevel) {
						selectFrame(1);
					}
					continue;
				} else if (tagsEnabled && c == 0x3e) {
					selectFrame(cachedPalette);
					hideTags = false;
					continue;
				} else if (c == 0x00) {
					currentPalette = 0x01;
					continue;
				} else if (c == 0x01) {
					currentPalette = 0x03;
					continue;
				} else if ( c == 0x02 ) {
					// the next character is a frame index, not a character
					xx = theText.charAt(i++);
				} else {
					continue;
				}
    		} else {
    			if (c > 255) {
    				c = '\u0000';
    			}
    			xx = (int)charTable[c] & 0xFF;
    		}
    		int img = (int)moduleData[ (frameModuleStart[xx] << 2)] & 0xFF;
        	drawFrame( g, xx, xOffset, yOffset, 0,0,0);
        	if ( highLights )
        	    drawFrame(g,xx, xOffset+1, yOffset, 0,0,0);
    		xOffset+=(int) (((int)(widths[img] & 0xFF)) + moduleData[ (frameModuleStart[xx] <<2) +1] + moduleData[1] + (highLights?1:0));
		}
        this.currentPalette = savedPalette;
        
        tagsEnabled=false;
        colorCodesEnabled=false;
        hideTags=false;
    }
}
