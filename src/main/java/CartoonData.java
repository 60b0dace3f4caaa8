/*
 * Loads sprite animation data from a binary resource that starts with a fixed version string into
 * per-frame records, part groups and per-animation step lists, then builds frame images and draws
 * part groups with flips and rotations. load builds the CartoonData. Images come afterwards from
 * loadImages, loadGxzImages, loadAtlas, loadSheets or updateSizes. Each of these sets
 * imagesLoaded, which tells draw whether the image array holds one image per frame or whole sheets
 * to cut regions from. loadRemap fills remapTables, which remapForward, remapBackward and remap
 * use to rewrite frame ids in frameParts in place, so it must run before them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CartoonData{
	/**
	 * Record layout selector read from the file; load uses it to decide whether anchor slots 5 and
	 * 6 are read or copied from width and height.
	 */
	private byte kind;
	/**
	 * When true, draw treats the image array as one image per frame position; when false, as
	 * sheets indexed by frame slot 0, each drawn through a source region.
	 */
	private boolean imagesLoaded;
	private int frameCount;
	private int groupCount;
	private int sheetCount;
	/**
	 * Seven shorts per frame in file order: sheet number, source x, source y, width, height,
	 * anchor x, anchor y. The atlas and sheet loaders treat sheet 255 as a frame with no pixels.
	 */
	private short[] frameData;
	/**
	 * Frame ids in file order, used to build per-frame image file names.
	 */
	private short[] frameIds;
	/**
	 * After load, maps a frame id to its file position; ids that are not present map to 0.
	 */
	private short[] frameMap;
	/**
	 * Per group, four shorts per part: flags (0 to 7 in draw), frame id, x offset, y offset.
	 */
	private short[][] frameParts;
	/**
	 * Per animation, per step, a list of rectangle lists, with four shorts per rectangle.
	 */
	private short[][][][] clipRects;
	/**
	 * Per animation, one short per step as read from the file; frameFlags holds the matching
	 * unsigned byte for each step.
	 */
	public short[][] frameIndices;
	public short[][] frameFlags;
	/**
	 * Per sheet id, flat pairs of (from, to) frame ids.
	 */
	private short[][] remapTables;

	/**
	 * Reads the resource in one pass in a fixed order: header, sheet count, frame records, part
	 * groups, then animations. Returns null when the header does not match or any read throws, so
	 * a truncated file gives null rather than a partial object.
	 */
	public static CartoonData load(String fileName) {
		int i;
		int j;
		int k;
		int iscanfrm1;
		int rectCount;
		int n;
		int offset;
		int r;
		byte kindValue;
		CartoonData cartoonData = new CartoonData();
		try {
			DataInputStream dataInputstream;
			// The header must equal the version string exactly; any other file yields null before
			// anything else is read.
			if (!(dataInputstream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName))).readUTF().equals("CartoonEditV1.0.0"))
					return null;

			// The sheet count is an unsigned byte, so it ranges from 0 to 255.
			cartoonData.sheetCount = (short)(dataInputstream.readByte() & 0xff);

			short sFrameCount = dataInputstream.readShort();
			kindValue = (byte)(dataInputstream.readByte());
			cartoonData.kind = kindValue;
			offset = 0;
			cartoonData.frameCount = sFrameCount;
			cartoonData.frameMap = new short[sFrameCount];
			cartoonData.frameData = new short[sFrameCount * 7];
			// The boolean chooses how frame ids are stored: true reads shorts, false reads
			// unsigned bytes. The rest of each record is the same either way.
			if (dataInputstream.readBoolean()) {
				for(i = 0; i < sFrameCount; i++) {
					cartoonData.frameMap[i] = dataInputstream.readShort();
					cartoonData.frameData[offset] = (short)(dataInputstream.readByte() & 0xff);
					cartoonData.frameData[offset+1] = dataInputstream.readShort();
					cartoonData.frameData[offset+2] = dataInputstream.readShort();
					cartoonData.frameData[offset+3] = dataInputstream.readShort();
					cartoonData.frameData[offset+4] = dataInputstream.readShort();
					// Kinds 0 and 5 read the anchors from the file. Kind 2 sets anchor x to the
					// width. Kind 3 sets anchor x to the width and falls through to set anchor y
					// to the height. Kind 4 sets only anchor y to the height, and other kinds
					// leave both at 0. For example, kind 3 with width 16 and height 24 gives
					// anchor (16, 24).
					switch(cartoonData.kind) {
						case 0:
						case 5:
							cartoonData.frameData[offset+5] = dataInputstream.readShort();
							cartoonData.frameData[offset+6] = dataInputstream.readShort();
							break;
						case 2:
							cartoonData.frameData[offset + 5] = (cartoonData.frameData[offset + 3]);
							break;
						case 3:
							cartoonData.frameData[offset + 5] = (cartoonData.frameData[offset + 3]);
						case 4:
							cartoonData.frameData[offset+6] = (cartoonData.frameData[offset+4]);
							break;
					}
					offset += 7;
				}
			} else {
				for(i = 0; i < sFrameCount; i++) {
					cartoonData.frameMap[i] = (short)(dataInputstream.readByte() & 0xff);
					cartoonData.frameData[offset] = (short)(dataInputstream.readByte() & 0xff);
					cartoonData.frameData[offset+1] = dataInputstream.readShort();
					cartoonData.frameData[offset+2] = dataInputstream.readShort();
					cartoonData.frameData[offset+3] = dataInputstream.readShort();
					cartoonData.frameData[offset+4] = dataInputstream.readShort();
					switch(cartoonData.kind) {
						case 0:
						case 5:
							cartoonData.frameData[offset+5] = dataInputstream.readShort();
							cartoonData.frameData[offset+6] = dataInputstream.readShort();
							break;
						case 2:
							cartoonData.frameData[offset + 5] = (cartoonData.frameData[offset + 3]);
							break;
						case 3:
							cartoonData.frameData[offset + 5] = (cartoonData.frameData[offset + 3]);
						case 4:
							cartoonData.frameData[offset+6] = (cartoonData.frameData[offset+4]);
							break;
					}
					offset += 7;
				}
			}
			sFrameCount = dataInputstream.readShort();
			cartoonData.groupCount = sFrameCount;
			cartoonData.frameParts = new short[sFrameCount][];
			for(i = 0; i < sFrameCount; i++) {
				// The stored count is a number of parts, each taking four shorts, hence the shift
				// by 2: 3 parts give an array of 12.
				j = dataInputstream.readShort() << 2;
				cartoonData.frameParts[i] = new short[j];
				for(k = 0; k < j; k+=4){
					cartoonData.frameParts[i][k] = (short)(dataInputstream.readByte() & 0xff);
					cartoonData.frameParts[i][k+1] = dataInputstream.readShort();
					cartoonData.frameParts[i][k+2] = dataInputstream.readShort();
					cartoonData.frameParts[i][k+3] = dataInputstream.readShort();
				}
			}
			sFrameCount = dataInputstream.readShort();
			cartoonData.frameIndices = new short[sFrameCount][];
			cartoonData.frameFlags = new short[sFrameCount][];
			cartoonData.clipRects = new short[sFrameCount][][][];
			for(i = 0; i < sFrameCount; i++) {
				// For each animation the file holds a step count, then for each step a short, an
				// unsigned byte and a list of rectangle lists.
				iscanfrm1 = dataInputstream.readShort();
				cartoonData.frameIndices[i] = new short[iscanfrm1];
				cartoonData.frameFlags[i] = new short[iscanfrm1];
				cartoonData.clipRects[i] = new short[iscanfrm1][][];
				for(j = 0; j < iscanfrm1; j++) {
					cartoonData.frameIndices[i][j] = dataInputstream.readShort();
					cartoonData.frameFlags[i][j] = (short)(dataInputstream.readByte() & 0xff);
					rectCount = dataInputstream.readShort();
					cartoonData.clipRects[i][j] = new short[rectCount][];
					for(r = 0; r < rectCount; r++) {
						// Each rectangle list stores its rectangle count; the shift by 2 sizes the
						// list at four shorts per rectangle.
						k = dataInputstream.readShort() << 2;
						cartoonData.clipRects[i][j][r] = new short[k];
						for(n = 0; n  < k; n += 4) {
							cartoonData.clipRects[i][j][r][n] = dataInputstream.readShort();
							cartoonData.clipRects[i][j][r][n+1] = dataInputstream.readShort();
							cartoonData.clipRects[i][j][r][n+2] = dataInputstream.readShort();
							cartoonData.clipRects[i][j][r][n+3] = dataInputstream.readShort();
						}
					}
				}
			}
			dataInputstream.close();
			// The ids in file order are kept for building image names, while frameMap is replaced
			// by its inverse so draw can go from an id to its record.
			cartoonData.frameIds = cartoonData.frameMap;
			cartoonData.frameMap = invert(cartoonData.frameMap);
			System.gc();
			return cartoonData;

		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads remap tables from a second resource with the same header. On a header mismatch it
	 * returns with remapTables unchanged; on a read failure it prints the stack trace, possibly
	 * after remapTables has already been replaced.
	 */
	public static void loadRemap(CartoonData cartoonData, String fileName) {
		try {
			DataInputStream dataInputstream;
			if (!(dataInputstream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName))).readUTF().equals("CartoonEditV1.0.0")) return;

			int table;
			short tableCount = (short)(dataInputstream.readByte() & 0xff);
			int tableLength = 0;
			cartoonData.remapTables = new short[tableCount][];
			for(table = 0; table < tableCount; table++) {
				// The byte is the pair count and each pair holds two shorts, so 4 pairs give 8
				// entries.
				tableLength = (short)(dataInputstream.readByte() & 0xff) << 1;
				cartoonData.remapTables[table] = new short[tableLength];
				for(int n = 0; n < tableLength; n++) {
					cartoonData.remapTables[table][n] = dataInputstream.readShort();
				}
			}
			dataInputstream.close();

			System.gc();
			return;

		} catch(Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * Loads one image per frame, named pre0-id_1.mpng, through PackedImage in file order, so
	 * images[i] matches frame position i.
	 */
	public static Image[] loadImages(CartoonData cartoonData, String path, String pre0) {
		String[] imgNames = new String[cartoonData.frameCount];
		int i;
		for(i = 0; i < cartoonData.frameCount; i++) {
			imgNames[i] = new StringBuffer().append(pre0).append("-").append(cartoonData.frameIds[i]).append("_1.mpng").toString();
		}
		Image[] images = PackedImage.loadImages(path, imgNames);
		// Whole-frame images overwrite the sheet region sizes with the real image sizes, which
		// draw uses to mirror anchors.
		for(i = 0; i < cartoonData.frameCount; i++) {
			int offset; 
			cartoonData.frameData[(offset = i * 7) + 3] = (short)images[i].getWidth();
			cartoonData.frameData[offset + 4] = (short)images[i].getHeight();
		}
		cartoonData.imagesLoaded = true;
		return images;
	}

	/**
	 * Draws every part of group part. Each part's frame id becomes a frame position through
	 * frameMap, and its flags are combined with the requested flips. The anchor is then moved into
	 * the transformed image's space, and the image is placed at the group position plus the part
	 * offset minus that anchor. A part value of -1 draws nothing.
	 */
	public static void draw(Graphics graphics, Image[] images,CartoonData cartoonData,int part,int xPos,int yPos,boolean flipX,boolean flipY) {
		if (part == -1) return;
		short[] partData = cartoonData.frameParts[part];
		int variousXPos = 0;
		int variousYPos = 0;
		int transform = 0;
		int frameIndx;
		for(int i = 0; i < partData.length; i += 4) {
			int flags = partData[i];
			frameIndx = partData[i+1];
			int index = cartoonData.frameMap[frameIndx];
			int offset = index * 7;
			int imagesW = cartoonData.frameData[offset+3];
			int imagesH = cartoonData.frameData[offset+4];
			variousXPos = cartoonData.frameData[offset+5];
			variousYPos = cartoonData.frameData[offset+6];
			// Bit 0 of the flags is horizontal mirroring and bit 1 is vertical, so flipping the
			// whole group toggles them for every part.
			if(flipX)
				flags ^= 1;
			if(flipY)
				flags ^= 2;
			int xPos2,yPos2;
			// Each case maps the anchor to where that pixel lands after the transform: for case 1
			// with width 10 and anchor x 3, the anchor becomes 10-3-1 = 6. Cases 4 to 7 swap axes,
			// so width and height trade places.
			switch(flags) {
				case 0:
					transform = 0;
					break;
				case 1:
					variousXPos = imagesW - variousXPos - 1;
					transform = GameUtils.transformMirror;
					break;
				case 2:
					variousYPos = imagesH - variousYPos - 1;
					transform = GameUtils.transformMirrorRot180;
					break;
				case 3:
					variousXPos = imagesW - variousXPos - 1;
					variousYPos = imagesH - variousYPos - 1;
					transform = GameUtils.transformRot180;
					break;
				case 4:
					xPos2 = variousXPos;
					yPos2 = variousYPos;
					variousYPos = xPos2;
					variousXPos = imagesH - yPos2 - 1;
					transform = GameUtils.transformRot90;
					break;
				case 5:
					xPos2 = variousXPos;
					yPos2 = variousYPos;
					variousYPos = xPos2;
					variousXPos = yPos2;
					transform = GameUtils.transformMirrorRot270;
					break;
				case 6:
					xPos2 = variousXPos;
					yPos2 = variousYPos;
					variousXPos = imagesH - yPos2 - 1;
					variousYPos = imagesW-xPos2 - 1;
					transform = GameUtils.transformMirrorRot90;
					break;
				case 7:
					xPos2 = variousXPos;
					yPos2 = variousYPos;
					variousXPos = yPos2;
					variousYPos = imagesW-xPos2 - 1;
					transform =GameUtils.transformRot270;
					break;
			}
			// A flip also mirrors the part offset around the group position: with xPos 100, offset
			// 8 and anchor 6, x is 100-8-6 = 86 when flipped and 100+8-6 = 102 otherwise.
			int xPos3 = flipX?xPos-partData[i+2]-variousXPos:xPos+partData[i+2]-variousXPos;
			int yPos3 = flipY?yPos-partData[i+3]-variousYPos:yPos+partData[i+3]-variousYPos;
			// With loaded images, each frame position has its own image, drawn with anchor 20
			// (top-left in MIDP Graphics). Otherwise slot 0 picks the sheet and slots 1 to 4 give
			// the region to cut.
			if(cartoonData.imagesLoaded){
				GameUtils.drawSubImage(graphics, images[index], xPos3, yPos3, 20, transform);
			} else {
				GameUtils.drawTransformed(graphics, images[cartoonData.frameData[offset]],cartoonData.frameData[offset+1], cartoonData.frameData[offset+2], imagesW, imagesH,xPos3,yPos3, transform);
			}
		}
	}

	/**
	 * Returns how many rectangles a rectangle list holds at four shorts each; a list of 12 shorts
	 * holds 3.
	 */
	public static int getRectCount(CartoonData cartoonData,int animNum,int partNum,int rectNum) {
		return cartoonData.clipRects[animNum][partNum][rectNum].length >>2;
	}

	/**
	 * Rewrites each part's frame id in place using table sheetID, replacing an id equal to a
	 * pair's first value with its second. Pairs are tested from last to first, and a replaced id
	 * is still tested against earlier pairs. So with pairs (4,5),(3,4), an id of 3 becomes 4 and
	 * then 5.
	 */
	public static void remapForward(CartoonData cartoonData, int sheetID) {

		short[][] frameParts = cartoonData.frameParts;
		short[] remapTable = cartoonData.remapTables[sheetID];
		int i;
		int j;
		for(i = cartoonData.groupCount - 1; i >= 0; i--) {
			// Starting at length minus 3 and stepping by 4 visits slot 1 of each part, which is
			// the frame id; a group of 8 shorts visits index 5, then index 1.
			for(j = frameParts[i].length - 3; j >= 0; j-=4) {
				for (int k=remapTable.length-2;k>=0;k-=2)
					if (remapTable[k]==frameParts[i][j])
						frameParts[i][j] = remapTable[k+1];
			}
		}
	}

	/**
	 * Does the reverse of remapForward: an id equal to a pair's second value is replaced by its
	 * first, again testing pairs from last to first.
	 */
	public static void remapBackward(CartoonData cartoonData, int sheetID) {

		short[][] frameParts = cartoonData.frameParts;
		short[] remapTable = cartoonData.remapTables[sheetID];
		int i;
		int j;
		for(i = cartoonData.groupCount - 1; i >= 0; i--) {
			for(j = frameParts[i].length - 3; j >= 0; j-=4) {
				for (int k=remapTable.length-1;k>=0;k-=2)
					if (remapTable[k]==frameParts[i][j])
						frameParts[i][j] = remapTable[k-1];
			}
		}
	}

	/**
	 * Moves frame ids from the table of sheetID1 back to base ids, then on to the table of
	 * sheetID2.
	 */
	public static void remap(CartoonData cartoonData, int sheetID1, int sheetID2) {

		remapBackward(cartoonData, sheetID1);
		remapForward(cartoonData, sheetID2);
	}

	/**
	 * Builds the inverse of a list of non-negative ids: the result has size max+1 and result[id]
	 * holds the id's position. For [5, 2, 7] the result has size 8, with result[5]=0, result[2]=1,
	 * result[7]=2 and 0 elsewhere. For a repeated id, the later position wins.
	 */
	private static short[] invert(short[] arr) {
		int max = 0;
		int i;
		for(i = arr.length - 1; i >= 0; i--)
			if(arr[i] > max) max = arr[i];
		short[] revArr = new short[max + 1];
		for(i = 0; i < arr.length; i++)
			revArr[arr[i]] = (short)i;
		return revArr;
	}

	/**
	 * Cuts every frame out of one packed image, ignoring each frame's sheet number, and builds one
	 * RGB image with alpha per frame. Frames whose sheet byte is 255 get no image and stay null.
	 */
	public static Image[] loadAtlas(CartoonData cartoonData, String fileName, int index) {
		int i;
		int row;
		int rowStart;
		int pos;
		PackedImage imageMaker = new PackedImage(fileName,index);
		i = imageMaker.width;
		int[] pixels = imageMaker.pixels;

		Image[] images;
		// convert the pixels to image data
		int frame = 0;
		row = 0;
		rowStart = 0;
		pos = 0;
		images = new Image[cartoonData.frameCount];
		// get max image size in pixels
		int max_image_data = 0;
		// This first pass only finds the largest width times height, so one pixel buffer can be
		// reused for every frame. Each frame advances pos by seven either way.
		for(frame = 0,pos = 0; frame < cartoonData.frameCount; frame++) {
			if(cartoonData.frameData[pos++] != 0xff) { 
				pos += 2;
				row = cartoonData.frameData[pos++];
				rowStart = cartoonData.frameData[pos++] * row;
				pos += 2;
				if(max_image_data < rowStart) max_image_data = rowStart;
			} else  {
				pos += 6; 
			}
		}
		// convert the image data to rgb data
		int[] image_data = new int[max_image_data];
		for(frame = 0,pos = 0; frame < cartoonData.frameCount; frame++) {
			if(cartoonData.frameData[pos++] != 0xff) { 
				short srcX = cartoonData.frameData[pos++];
				short srcY = cartoonData.frameData[pos++];
				short w = cartoonData.frameData[pos++];
				short h = cartoonData.frameData[pos++];
				pos += 2;
				for(row=0,rowStart=0;row<h;row++) {
					// The row*w term cancels the one added below, so the source index is
					// (srcY+row)*sheetWidth+srcX+col. With sheet width 100, srcX 10, srcY 20, w 4,
					// row 1 and col 2, that gives 2112.
					rowStart = (srcY+row)*i+srcX-row*w;
					for(int col=0;col<w;col++) {
						image_data[row*w+col] = pixels[rowStart+row*w+col];
					}
				}
				// create images
				images[frame] = Image.createRGBImage(image_data, w, h, true);
			} else  {
				pos += 6; 
			}
		}
		cartoonData.imagesLoaded = true;
		imageMaker.release();
		System.gc();
		return images;
	}

	/**
	 * Works like loadAtlas, but over sheetCount packed images named pre0_i followed by pre1,
	 * cutting each frame from the sheet its slot 0 names.
	 */
	public static Image[] loadSheets(CartoonData cartoonData, String path, String pre0, String pre1) {

		// get filenames
		String[] filenames = new String[cartoonData.sheetCount];
		for(int i = 0;i<filenames.length;i++) {
			filenames[i] = new StringBuffer().append(pre0).append("_").append(i).append(pre1).toString();
		}

		// load the sheet files
		PackedImage[] imageMakers = PackedImage.loadSprites(path, filenames);

		// convert the sheets to image data
		Image[] images = null;

		int frame = 0;
		int size = 0;
		int pos = 0;
		images = new Image[cartoonData.frameCount];
		// get max image size in pixels
		int max_image_data = 0;
		for(frame = 0,pos = 0; frame < cartoonData.frameCount; frame++) {
			if(cartoonData.frameData[pos++] != 0xff) { 
				pos += 2;
				int width = cartoonData.frameData[pos++];
				size = cartoonData.frameData[pos++] * width;
				pos += 2;
				if(max_image_data < size) max_image_data = size;
			} else {
				pos += 6;
			}
		}
		// convert the image data to rgb data
		int[] image_data = new int[max_image_data];
		for(frame = 0,pos = 0; frame < cartoonData.frameCount; frame++) {
			// Here the test does not advance pos, so an empty frame is skipped by the full seven
			// slots.
			if(cartoonData.frameData[pos] != 0xff) { 
				// get part data
				short sheet = cartoonData.frameData[pos++];
				short srcX = cartoonData.frameData[pos++];
				short srcY = cartoonData.frameData[pos++];
				short w = cartoonData.frameData[pos++];
				short h = cartoonData.frameData[pos++];
				pos += 2;
				int col;
				for(int row=0,rowStart=0;row<h;row++) {
					rowStart = (srcY+row)*imageMakers[sheet].width+srcX-row*w;
					for(col=0;col<w;col++) {
						image_data[row*w+col] = imageMakers[sheet].pixels[rowStart+row*w+col];
					}
				}
				// create images
				images[frame] = Image.createRGBImage(image_data, w, h, true);
			} else {
				pos += 7;
			}
		}
		cartoonData.imagesLoaded = true;
		System.gc();
		return images;
	}

	/**
	 * Copies the width and height of img[i] into frame position i and switches draw to one image
	 * per frame. img must have no more entries than there are frames.
	 */
	public static void updateSizes(CartoonData cartoonData, Image[] img, Image[] newImg) {
		int i;
		for(i = 0; i < img.length; i++) {
			int offset;
			cartoonData.frameData[(offset = i * 7) + 3] = (short)img[i].getWidth();
			cartoonData.frameData[offset + 4] = (short)img[i].getHeight();
		}
		cartoonData.imagesLoaded = true;
	}

	/**
	 * Loads one image per frame, named pre0-id.gxz, from /path/ through GameUtils.loadImage, then
	 * records the sizes as loadImages does.
	 */
	public static Image[] loadGxzImages(CartoonData cartoonData, String path, String pre0) {
		String[] imgNames = new String[cartoonData.frameCount];
		int i;
		for(i = 0; i < cartoonData.frameCount; i++)
			imgNames[i] = new StringBuffer().append(pre0).append("-").append(cartoonData.frameIds[i]).append(".gxz").toString();

		Image[] images = new Image[imgNames.length];
		for(i = 0; i < imgNames.length; i++) {
			images[i] = GameUtils.loadImage(new StringBuffer().append("/").append(path).append("/").append(imgNames[i]).toString());
		}
		for(i = 0; i < cartoonData.frameCount; i++) {
			int offset;
			cartoonData.frameData[(offset = i * 7) + 3] = (short)images[i].getWidth();
			cartoonData.frameData[offset + 4] = (short)images[i].getHeight();
		}
		cartoonData.imagesLoaded = true;
		return images;
	}

}
