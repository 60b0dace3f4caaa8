/*
 * Reads a custom palette-indexed image format and expands it into one ARGB int per pixel, either
 * into a PackedImage's own arrays or into a MIDP Image. Every decoder reads the same big-endian
 * header: a skipped int, width, height, palette count, the palette ints, a pack-mode byte, then a
 * length-prefixed block of packed bytes. The pack mode then picks a bit layout. Modes 2 to 5 pack
 * 1, 2, 3 or 4 index bits per pixel, low bits first, and modes 6 to 9 are run-length forms.
 * loadData and loadResourceImage then recolor every non-zero pixel for theme 4 by passing it
 * through adjustColor and then multiplyColor. The bulk loaders fetch byte arrays with GameUtils
 * and feed each one to the private byte-array decoders.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * An instance keeps the header values, the palette and the packed bytes after loading, plus the
 * decoded pixels, until release drops the arrays.
 */
public final class PackedImage
{
	private byte packMode; //pixel pack mode
	public int width; //image width
	private int height; //image height
	/**
	 * Holds width * height ARGB values in the same row-major order that createImage passes to
	 * Image.createRGBImage; it stays null if loading fails before allocation.
	 */
	public int[] pixels; //unpacked pixel data
	/**
	 * Indexed by decoded pixel values; a packed index at or above paletteSize throws
	 * ArrayIndexOutOfBoundsException during decoding.
	 */
	private int[] palette; //palette entries
	private int paletteSize; //number of palette entries
	/**
	 * Kept after decoding, so an instance holds both the packed and the unpacked form until
	 * release is called.
	 */
	private byte[] pixelData; //packed pixel data

	/**
	 * Leaves every field at its default, so pixels is null until some code fills it.
	 */
	public PackedImage()
	{
	}

	/**
	 * Decodes at once; a theme of 4 recolors the result and any other value leaves the palette
	 * colors unchanged.
	 */
	public PackedImage(String fileName, int theme)
	{
		loadData(fileName, theme);
	}

	/**
	 * Used by loadSprites to decode one entry of a packed file, without any theme recolor.
	 */
	private PackedImage(byte[] bytes)
	{
		parseData(bytes);
	}

	/**
	 * Shifts one bit per pass rather than using n << shift, so a shift of 32 or more gives 0
	 * instead of the wrapped result Java's masked shift count would give.
	 */
	private static final int shiftLeft(int n, int shift)
	{
		while(shift-- > 0)
		{
			n <<= 1;
		}
		return n;
	}

	/**
	 * Returns the smallest bit width that can hold every index from 0 to paletteSize - 1, with a
	 * floor of 1.
	 */
	private static final int bitsNeeded(int paletteSize)
	{
		//count bits needed per pixel index
		int bits = 0;
		// Counts the significant bits of the highest index, e.g. paletteSize 5 gives n = 4, then
		// 2, then 1, so bits = 3.
		for(int n = paletteSize - 1; n != 0; n >>>= 1)
		{
			++bits;
		}
		// A single-entry palette has highest index 0, which the loop scores as 0 bits; forcing 1
		// keeps paletteMask at 1 rather than 0.
		if(paletteSize == 1)
		{
			bits = 1;
		}
		return bits;
	}

	/**
	 * Fills width, height, palette, packMode, pixelData and pixels from a resource, then recolors
	 * for theme 4; the run-length modes expect the runs to add up to exactly width * height
	 * pixels, or pixels is indexed out of range.
	 */
	private void loadData(String fileName, int theme)
	{
		DataInputStream dis = new DataInputStream(GameCanvas.openResource("".getClass(), fileName));
		try
		{
			// The header is read in the fixed order the format stores it, and DataInputStream
			// reads each int big-endian; the leading int is read only to skip it.
			dis.readInt(); //read header
			width = dis.readInt(); //read width
			height = dis.readInt(); //read height
			paletteSize = dis.readInt(); //read number of palette entries
			palette = new int[paletteSize]; //create palette array
			for(int i = 0; i < paletteSize; i++)
			{
				palette[i] = dis.readInt(); //read palette entries
			}
			packMode = dis.readByte(); //read pack mode
			pixelData = new byte[dis.readInt()]; //create packed pixel data array
			// readFully either fills the whole array or throws, so a truncated file ends in the
			// catch block rather than leaving a partly zeroed buffer.
			dis.readFully(pixelData, 0, pixelData.length); //read packed pixel data
			dis.close();
		}
		catch(Exception e)
		{
			// Returning here skips allocation, so a freshly built instance keeps pixels null,
			// though fields read before the failure keep their values.
			e.printStackTrace();
			return;
		}
		int numPixels = width * height; //get total pixel count
		pixels = new int[numPixels]; //create pixel array
		int numBits = bitsNeeded(paletteSize); //get number of bits per palette index
		// For example a 16-entry palette gives numBits 4 and mask 15, which picks the index out of
		// the low bits of a mode 6 or mode 9 run byte.
		int paletteMask = shiftLeft(1, numBits) - 1; //get mask for palette indexes
		int i = 0; //packed pixel data array index
		int j = 0; //pixel array index (and number of pixels)
		switch(packMode)
		{
			// One unsigned byte per pixel, so the byte index and the pixel index stay equal.
			case 1:
				for(i = 0; i < numPixels; i++)
				{
					pixels[i] = palette[pixelData[i] & 0xff];
				}
				break;
			// Eight 1-bit indexes per byte, lowest bit first; since >> binds tighter than &, each
			// expression shifts the byte and then masks off the index bits.
			case 2:
				while(j < numPixels)
				{
					pixels[j++] = palette[pixelData[i] & 0x01];
					// Each check stops the loop at the last pixel, so a pixel count that is not a
					// multiple of 8 never writes past the end of pixels.
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 1 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 2 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 3 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 4 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 5 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 6 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 7 & 0x01];
					i++;
				}
				break;
			// Four 2-bit indexes per byte, starting at bit 0; the sign extension of a negative
			// byte only affects bits the mask removes.
			case 3:
				while(j < numPixels)
				{
					pixels[j++] = palette[pixelData[i] & 0x03];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 2 & 0x03];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 4 & 0x03];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 6 & 0x03];
					i++;
				}
				break;
			// Eight 3-bit indexes fill exactly three bytes (24 bits), so i moves forward twice
			// inside the group and once at its end.
			case 4:
				while(j < numPixels)
				{
					pixels[j++] = palette[pixelData[i] & 0x07];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 3 & 0x07];
					if(j >= numPixels)
					{
						break;
					}
					// Pixel 2 takes bits 6 and 7 of the current byte as its low two bits and bit 0
					// of the next byte as its bit 2; ++i moves on to that next byte before it is
					// read.
					pixels[j++] = palette[pixelData[i] >> 6 & 0x03 | pixelData[++i] << 2 & 0x04]; //index spans two bytes
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 1 & 0x07];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 4 & 0x07];
					if(j >= numPixels)
					{
						break;
					}
					// Pixel 5 takes bit 7 of the second byte as its bit 0 and bits 0 and 1 of the
					// third byte as its bits 1 and 2.
					pixels[j++] = palette[pixelData[i] >> 7 & 0x01 | pixelData[++i] << 1 & 0x06]; //index spans two bytes
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 2 & 0x07];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 5 & 0x07];
					i++;
				}
				break;
			// Two 4-bit indexes per byte, low nibble first; an odd pixel count leaves the high
			// nibble of the last byte unread.
			case 5:
				while(j < numPixels)
				{
					pixels[j++] = palette[pixelData[i] & 0x0f];
					if(j < numPixels)
					{
						pixels[j++] = palette[pixelData[i] >> 4 & 0x0f];
					}
					i++;
				}
				break;
			// One byte per run: the low numBits bits hold the index and the bits above hold the
			// length minus one, so with numBits 2 the byte 13 (binary 1101) writes four pixels of
			// palette[1].
			case 6:
				while(j < numPixels)
				{
					int b = pixelData[i++] & 0xff; //low bits: palette index, high bits: run length
					int c = palette[b & paletteMask];
					b >>= numBits;
					// Post-decrement against -1 runs the body b + 1 times, so a stored length of 0
					// still writes one pixel.
					while(b-- > -1)
					{
						pixels[j++] = c;
					}
				}
				break;
			// A byte below paletteSize is a literal index for one pixel; any larger byte b starts
			// a run of b + 1 pixels, e.g. with 16 colors the byte 20 writes 21 copies of the color
			// named by the next byte.
			case 7:
				while(j < numPixels)
				{
					int b;
					int c = 0;
					// Comparing the unsigned byte value against paletteSize is what tells a
					// literal apart from a run marker, so those two ranges must not overlap in the
					// data.
					if((b = pixelData[i++] & 0xff) < paletteSize)
					{
						pixels[j++] = palette[b]; //single pixel
					}
					else
					{
						//run of the color given by the next byte
						while(b-- > -1)
						{
							c = pixelData[i];
							pixels[j++] = palette[c & 0xff];
						}
						i++;
					}
				}
				break;
			// Byte pairs of (length minus one, index): the pair 0, 5 writes a single pixel of
			// palette[5], and the pair 255, 5 writes 256 of them.
			case 8:
				while(j < numPixels)
				{
					int count = pixelData[i++] & 0xff; //run length
					int color = palette[pixelData[i++] & 0xff]; //run color
					while(count-- > -1)
					{
						pixels[j++] = color;
					}
				}
				break;
			// Bit 7 of each lead byte picks the run type; unlike the other modes, the loop ends
			// when the packed bytes run out, not when the pixel count is reached.
			case 9:
				while(i < pixelData.length)
				{
					int b = pixelData[i++] & 0xff;
					// The unsigned byte is at most 255, so shifting right by 7 gives exactly 0 or
					// 1.
					int x = b >> 7; //run type flag
					b &= 0x7f;
					if(x == 0)
					{
						// With the flag clear, the remaining 7 bits work as in mode 6: the index
						// sits in the low numBits bits and the length minus one sits above them.
						int c = palette[b & paletteMask];
						b >>= numBits;
						while(b-- > -1)
						{
							pixels[j++] = c;
						}
					}
					else
					{
						// With the flag set, the 7 bits hold the length minus one, and the color
						// index comes from the following byte, which i then skips.
						while(b-- > -1)
						{
							pixels[j++] = palette[pixelData[i] & 0xff];
						}
						i++;
					}
				}
				break;
		}
		//for theme 4, desaturate and tint the non-transparent pixels
		switch(theme)
		{
			case 4:
				for(i = pixels.length - 1; i >= 0; i--)
				{
					// A value of 0 is fully transparent black, and skipping it keeps it
					// transparent instead of letting the brightening step give it color.
					if(pixels[i] != 0)
					{
						// For example a pixel with RGB 200, 100, 50 becomes gray 125, is
						// brightened to 137, and then multiplied by the tint to RGB 125, 108, 62,
						// with its alpha kept.
						pixels[i] = adjustColor(0, -100, 10, 0, pixels[i]);
						pixels[i] = multiplyColor(3, pixels[i], 0xffeaca74, 0xff000000);
					}
				}
				break;
		}
	}

	/**
	 * Decodes from an in-memory array with the same header and pack modes as loadData but never
	 * recolors, so sprites always keep their palette colors.
	 */
	private void parseData(byte[] bytes)
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
		try
		{
			dis.readInt(); //read header
			width = dis.readInt(); //read width
			height = dis.readInt(); //read height
			paletteSize = dis.readInt(); //read number of palette entries
			palette = new int[paletteSize]; //create palette array
			for(int i = 0; i < paletteSize; i++)
			{
				palette[i] = dis.readInt(); //read palette entries
			}
			packMode = dis.readByte(); //read pack mode
			pixelData = new byte[dis.readInt()]; //create packed pixel data array
			dis.readFully(pixelData, 0, pixelData.length); //read packed pixel data
			dis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		int numPixels = width * height; //get total pixel count
		pixels = new int[numPixels]; //create pixel array
		int numBits = bitsNeeded(paletteSize); //get number of bits per palette index
		int paletteMask = shiftLeft(1, numBits) - 1; //get mask for palette indexes
		int i = 0; //packed pixel data array index
		int j = 0; //pixel array index (and number of pixels)
		// Each case uses the same bit layout as the matching case in loadData, writing into this
		// instance's pixels.
		switch(packMode)
		{
			case 1:
				for(i = 0; i < numPixels; i++)
				{
					pixels[i] = palette[pixelData[i] & 0xff];
				}
				break;
			case 2:
				while(j < numPixels)
				{
					pixels[j++] = palette[pixelData[i] & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 1 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 2 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 3 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 4 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 5 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 6 & 0x01];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 7 & 0x01];
					i++;
				}
				break;
			case 3:
				while(j < numPixels)
				{
					pixels[j++] = palette[pixelData[i] & 0x03];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 2 & 0x03];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 4 & 0x03];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 6 & 0x03];
					i++;
				}
				break;
			case 4:
				while(j < numPixels)
				{
					pixels[j++] = palette[pixelData[i] & 0x07];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 3 & 0x07];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 6 & 0x03 | pixelData[++i] << 2 & 0x04]; //index spans two bytes
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 1 & 0x07];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 4 & 0x07];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 7 & 0x01 | pixelData[++i] << 1 & 0x06]; //index spans two bytes
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 2 & 0x07];
					if(j >= numPixels)
					{
						break;
					}
					pixels[j++] = palette[pixelData[i] >> 5 & 0x07];
					i++;
				}
				break;
			case 5:
				while(j < numPixels)
				{
					pixels[j++] = palette[pixelData[i] & 0x0f];
					if(j < numPixels)
					{
						pixels[j++] = palette[pixelData[i] >> 4 & 0x0f];
					}
					i++;
				}
				break;
			case 6:
				while(j < numPixels)
				{
					int b = pixelData[i++] & 0xff; //low bits: palette index, high bits: run length
					int c = palette[b & paletteMask];
					b >>= numBits;
					while(b-- > -1)
					{
						pixels[j++] = c;
					}
				}
				break;
			case 7:
				while(j < numPixels)
				{
					int b;
					int c = 0;
					if((b = pixelData[i++] & 0xff) < paletteSize)
					{
						pixels[j++] = palette[b]; //single pixel
					}
					else
					{
						//run of the color given by the next byte
						while(b-- > -1)
						{
							c = pixelData[i];
							pixels[j++] = palette[c & 0xff];
						}
						i++;
					}
				}
				break;
			case 8:
				while(j < numPixels)
				{
					int count = pixelData[i++] & 0xff; //run length
					int color = palette[pixelData[i++] & 0xff]; //run color
					while(count-- > -1)
					{
						pixels[j++] = color;
					}
				}
				break;
			case 9:
				while(i < pixelData.length)
				{
					int b = pixelData[i++] & 0xff;
					int x = b >> 7; //run type flag
					b &= 0x7f;
					if(x == 0)
					{
						int c = palette[b & paletteMask];
						b >>= numBits;
						while(b-- > -1)
						{
							pixels[j++] = c;
						}
					}
					else
					{
						while(b-- > -1)
						{
							pixels[j++] = palette[pixelData[i] & 0xff];
						}
						i++;
					}
				}
				break;
		}
	}

	/**
	 * Drops the three arrays so they can be garbage collected; width and height survive, and any
	 * later use of pixels sees null.
	 */
	public final void release()
	{
		pixels = null;
		pixelData = null;
		palette = null;
	}

	/**
	 * Builds one PackedImage per id, in the same order as IDS_SPRITE; GameUtils.loadPackedFiles
	 * must return at least that many entries.
	 */
	public static final PackedImage[] loadSprites(String PAK_FILE_SPRITE, String[] IDS_SPRITE)
	{
		PackedImage[] sprites = null;
		try
		{
			//load PAK file as byte array
			byte[][] pack = GameUtils.loadPackedFiles(PAK_FILE_SPRITE, IDS_SPRITE);
			sprites = new PackedImage[IDS_SPRITE.length];
			for(int i = 0; i < IDS_SPRITE.length; i++)
			{
				// Each entry is decoded in full right here, and a bad entry prints its own trace
				// inside parseData and leaves that sprite with pixels null rather than aborting
				// the loop.
				sprites[i] = new PackedImage(pack[i]);
			}
			return sprites;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Failures raised outside the per-entry decoding, such as while loading the pack,
			// discard any sprites already built and give null.
			return null;
		}
	}

	/**
	 * Decodes a byte array into a local buffer and wraps it as a MIDP Image; no instance fields
	 * are touched and no theme is applied.
	 */
	private static Image createImage(byte[] bytes)
	{
		Image img = null;
		int width = 0, height = 0, paletteSize = 0, mode = 0, bitsNeeded = 0, paletteMask = 0;
		int[] pal = {}, rgbArray = {};
		byte[] pixelData = {};
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);
		try
		{
			dis.readInt(); //read header
			width = dis.readInt(); //read width
			height = dis.readInt(); //read height
			pal = new int[paletteSize = dis.readInt()]; //create palette array
			for(int i = 0; i < paletteSize; i++)
			{
				pal[i] = dis.readInt(); //read palette entries
			}
			mode = dis.readByte(); //read pack mode
			pixelData = new byte[dis.readInt()]; //create packed pixel data array
			dis.read(pixelData, 0, pixelData.length); //read packed pixel data
			dis.close();
			bais.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		int totalWidth = width * height; //get total pixel count
		// A width or height of zero gives an empty array, and every decode loop then stops at
		// once.
		rgbArray = new int[totalWidth]; //create pixel array
		bitsNeeded = bitsNeeded(paletteSize); //get number of bits per palette index
		paletteMask = shiftLeft(1, bitsNeeded) - 1; //get mask for palette indexes
		int i = 0; //packed pixel data array index
		int j = 0; //pixel array index (and number of pixels)
		switch(mode)
		{
			case 1:
				for(i = 0; i < totalWidth; i++)
				{
					rgbArray[i] = pal[pixelData[i] & 0xff];
				}
				break;
			case 2:
				while(j < totalWidth)
				{
					rgbArray[j++] = pal[pixelData[i] & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 1 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 2 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 3 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 4 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 5 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 6 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 7 & 0x01];
					i++;
				}
				break;
			case 3:
				while(j < totalWidth)
				{
					rgbArray[j++] = pal[pixelData[i] & 0x03];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 2 & 0x03];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 4 & 0x03];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 6 & 0x03];
					i++;
				}
				break;
			case 4:
				while(j < totalWidth)
				{
					rgbArray[j++] = pal[pixelData[i] & 0x07];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 3 & 0x07];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 6 & 0x03 | pixelData[++i] << 2 & 0x04]; //index spans two bytes
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 1 & 0x07];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 4 & 0x07];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 7 & 0x01 | pixelData[++i] << 1 & 0x06]; //index spans two bytes
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 2 & 0x07];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 5 & 0x07];
					i++;
				}
				break;
			case 5:
				while(j < totalWidth)
				{
					rgbArray[j++] = pal[pixelData[i] & 0x0f];
					if(j < totalWidth)
					{
						rgbArray[j++] = pal[pixelData[i] >> 4 & 0x0f];
					}
					i++;
				}
				break;
			case 6:
				while(j < totalWidth)
				{
					int b = pixelData[i++] & 0xff; //low bits: palette index, high bits: run length
					int c = pal[b & paletteMask];
					b >>= bitsNeeded;
					while(b-- > -1)
					{
						rgbArray[j++] = c;
					}
				}
				break;
			case 7:
				while(j < totalWidth)
				{
					int b;
					int c = 0;
					if((b = pixelData[i++] & 0xff) < paletteSize)
					{
						rgbArray[j++] = pal[b]; //single pixel
					}
					else
					{
						//run of the color given by the next byte
						while(b-- > -1)
						{
							c = pixelData[i];
							rgbArray[j++] = pal[c & 0xff];
						}
						i++;
					}
				}
				break;
			case 8:
				while(j < totalWidth)
				{
					int count = pixelData[i++] & 0xff; //run length
					int color = pal[pixelData[i++] & 0xff]; //run color
					while(count-- > -1)
					{
						rgbArray[j++] = color;
					}
				}
				break;
			case 9:
				while(i < pixelData.length)
				{
					int b = pixelData[i++] & 0xff;
					int x = b >> 7; //run type flag
					b &= 0x7f;
					if(x == 0)
					{
						int c = pal[b & paletteMask];
						b >>= bitsNeeded;
						while(b-- > -1)
						{
							rgbArray[j++] = c;
						}
					}
					else
					{
						while(b-- > -1)
						{
							rgbArray[j++] = pal[pixelData[i] & 0xff];
						}
						i++;
					}
				}
				break;
		}
		// Passing true makes the platform honor each pixel's alpha byte, so palette entries with
		// alpha 0 draw as transparent.
		img = Image.createRGBImage(rgbArray, width, height, true);
		return img;
	}

	/**
	 * Decodes a resource straight into an Image; a missing resource gives a null stream, so the
	 * first read throws inside the try and the method returns null.
	 */
	public static final Image loadResourceImage(String fileName)
	{
		// Class.getResourceAsStream is called on String's class, so how fileName is resolved
		// depends on that class and on any leading slash in the name.
		DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
		Image img = null;
		int width = 0, height = 0, paletteSize = 0, mode = 0, bitsNeeded = 0, paletteMask = 0;
		int[] pal = {}, rgbArray = {};
		byte[] pixelData = {};
		try
		{
			dis.readInt(); //read header
			width = dis.readInt(); //read width
			height = dis.readInt(); //read height
			pal = new int[paletteSize = dis.readInt()]; //create pal array
			for(int i = 0; i < paletteSize; i++)
			{
				pal[i] = dis.readInt(); //read palette entries
			}
			mode = dis.readByte(); //read pack mode
			pixelData = new byte[dis.readInt()]; //create packed pixel data array
			dis.read(pixelData, 0, pixelData.length); //read packed pixel data
			dis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		int totalWidth = width * height; //get total pixel count
		rgbArray = new int[totalWidth]; //create pixel array
		bitsNeeded = bitsNeeded(paletteSize); //get number of bits per palette index
		paletteMask = shiftLeft(1, bitsNeeded) - 1; //get mask for palette indexes
		int i = 0; //packed pixel data array index
		int j = 0; //pixel array index (and number of pixels)
		switch(mode)
		{
			case 1:
				for(i = 0; i < totalWidth; i++)
				{
					rgbArray[i] = pal[pixelData[i] & 0xff];
				}
				break;
			case 2:
				while(j < totalWidth)
				{
					rgbArray[j++] = pal[pixelData[i] & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 1 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 2 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 3 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 4 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 5 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 6 & 0x01];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 7 & 0x01];
					i++;
				}
				break;
			case 3:
				while(j < totalWidth)
				{
					rgbArray[j++] = pal[pixelData[i] & 0x03];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 2 & 0x03];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 4 & 0x03];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 6 & 0x03];
					i++;
				}
				break;
			case 4:
				while(j < totalWidth)
				{
					rgbArray[j++] = pal[pixelData[i] & 0x07];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 3 & 0x07];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 6 & 0x03 | pixelData[++i] << 2 & 0x04]; //index spans two bytes
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 1 & 0x07];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 4 & 0x07];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 7 & 0x01 | pixelData[++i] << 1 & 0x06]; //index spans two bytes
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 2 & 0x07];
					if(j >= totalWidth)
					{
						break;
					}
					rgbArray[j++] = pal[pixelData[i] >> 5 & 0x07];
					i++;
				}
				break;
			case 5:
				while(j < totalWidth)
				{
					rgbArray[j++] = pal[pixelData[i] & 0x0f];
					if(j < totalWidth)
					{
						rgbArray[j++] = pal[pixelData[i] >> 4 & 0x0f];
					}
					i++;
				}
				break;
			case 6:
				while(j < totalWidth)
				{
					int b = pixelData[i++] & 0xff; //low bits: palette index, high bits: run length
					int c = pal[b & paletteMask];
					b >>= bitsNeeded;
					while(b-- > -1)
					{
						rgbArray[j++] = c;
					}
				}
				break;
			case 7:
				while(j < totalWidth)
				{
					int b;
					int c = 0;
					if((b = pixelData[i++] & 0xff) < paletteSize)
					{
						rgbArray[j++] = pal[b]; //single pixel
					}
					else
					{
						//run of the color given by the next byte
						while(b-- > -1)
						{
							c = pixelData[i];
							rgbArray[j++] = pal[c & 0xff];
						}
						i++;
					}
				}
				break;
			case 8:
				while(j < totalWidth)
				{
					int count = pixelData[i++] & 0xff; //run length
					int color = pal[pixelData[i++] & 0xff]; //run color
					while(count-- > -1)
					{
						rgbArray[j++] = color;
					}
				}
				break;
			case 9:
				while(i < pixelData.length)
				{
					int b = pixelData[i++] & 0xff;
					int x = b >> 7; //run type flag
					b &= 0x7f;
					if(x == 0)
					{
						int c = pal[b & paletteMask];
						b >>= bitsNeeded;
						while(b-- > -1)
						{
							rgbArray[j++] = c;
						}
					}
					else
					{
						while(b-- > -1)
						{
							rgbArray[j++] = pal[pixelData[i] & 0xff];
						}
						i++;
					}
				}
				break;
		}
		//for theme 4, desaturate and tint the non-transparent pixels
		switch(TileMap.theme)
		{
			// The theme here is read from the static TileMap.theme at call time, not from a
			// parameter, so it must be set before images are loaded.
			case 4:
				for(i = rgbArray.length - 1; i >= 0; i--)
				{
					if(rgbArray[i] != 0)
					{
						rgbArray[i] = adjustColor(0, -100, 10, 0, rgbArray[i]);
						rgbArray[i] = multiplyColor(3, rgbArray[i], 0xffeaca74, 0xff000000);
					}
				}
				break;
		}
		img = Image.createRGBImage(rgbArray, width, height, true);
		return img;
	}

	/**
	 * Returns images in the same order as IDS_IMG; an entry that fails to decode is left null,
	 * while a failure in the pack loading itself gives null for the whole array.
	 */
	public static final Image[] loadImages(String PAK_FILE_IMG, String IDS_IMG[])
	{
		Image[] icons = null;
		try
		{
			//load PAK file as byte array
			byte[][] pack = GameUtils.loadPackedFiles(PAK_FILE_IMG, IDS_IMG);
			//decode each entry into an image
			icons = new Image[IDS_IMG.length];
			for(int i = 0; i < IDS_IMG.length; i++)
			{
				//byte array to image
				icons[i] = createImage(pack[i]);
				//release bytes
				pack[i] = null;
			}
			return icons;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Gives null if the pack lookup throws or if createImage fails to decode the bytes.
	 */
	public static final Image loadImage(String PAK_FILE_IMG, String IDS_IMG)
	{
		Image icon = null;
		try
		{
			//load PAK file as byte array
			byte[] pack = GameUtils.loadPackedFile(PAK_FILE_IMG, IDS_IMG);
			//byte array to image
			icon = createImage(pack);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return icon;
	}

	/**
	 * The unsigned shift gives a value from 0 to 255 with no sign bits, even for colors whose top
	 * bit is set.
	 */
	private static int alpha(int color)
	{
		return color >>> 24;
	}

	/**
	 * The arithmetic shift brings the sign bits down with it, and the mask removes them.
	 */
	private static int red(int color)
	{
		return color >> 16 & 0xff;
	}

	private static int green(int color)
	{
		return color >> 8 & 0xff;
	}

	/**
	 * Turns a color into a lightened gray with the same alpha; for example RGB 200, 100, 50 gives
	 * lightness 125, which brightening lifts to 137 on every channel.
	 */
	private static int adjustColor(int method, int saturation, int intensity, int hue, int col1)
	{
		//the arguments are not used; the adjustment values below are fixed
		int a1 = alpha(col1) & 0xff;
		int r1 = red(col1) & 0xff;
		int g1 = green(col1) & 0xff;
		int b1 = col1 & 0xff & 0xff;
		int mode = 0;
		boolean isMax;
		
		if(mode == 0)
		{
			isMax = true;
		}
		else
		{
			int max = Math.max(Math.max(r1, g1), b1);
			int min = Math.min(Math.min(r1, g1), b1);
			switch (mode)
			{
				case 1: isMax = r1 == max; break;
				case 5: isMax = b1 == max; break;
				case 3: isMax = g1 == max; break;
				case 4: isMax = r1 == min; break;
				case 2: isMax = b1 == min; break;
				case 6: isMax = g1 == min; break;
				default: isMax = false;
			}
		}

		if(isMax)
		{
			// With a full negative saturation adjustment, each channel is moved all the way to the
			// lightness l, so all three end up equal.
			int satAdjust = -255;
			int hueShift = 0;
			int max = r1;
			int second = g1;
			int min = b1;
			int[] swapped;
			// These comparisons put the largest channel in max and the smallest in min; only those
			// two feed d and l.
			if(max < second)
			{
				swapped = pairOf(max, second);
				max = swapped[0];
				second = swapped[1];
			}
			if(max < min)
			{
				swapped = pairOf(max, min);
				max = swapped[0];
				min = swapped[1];
			}
			if(min > second)
			{
				min = pairOf(min, second)[0];
			}
			int d = max - min;
			int[] newRGB;
			// A difference of zero means the color is already gray, so the saturation step is
			// skipped and only the brightening applies.
			if(d == 0)
			{
				newRGB = new int[] { r1, g1, b1 };
			}
			else
			{
				int sum = max + min;
				// Lightness is the integer mean of the largest and smallest channel, e.g. (200 +
				// 50) >> 1 = 125.
				int l = sum >> 1;
				int s;
				if(l < 128)
				{
					s = d * 255 / sum;
				}
				else
				{
					s = d * 255 / (510 - sum);
				}
				int middle;
				if(hueShift != 0)
				{
					int h;
					if(max == r1)
					{
						h = (g1 - b1) * 60 / d;
					}
					else if(max == g1)
					{
						h = (b1 - r1) * 60 / d + 120;
					}
					else
					{
						h = (r1 - g1) * 60 / d + 240;
					}
					h += hueShift;
					if(h < 0)
					{
						h += 360;
					}
					else if(h > 360)
					{
						h -= 360;
					}
					int sector = h / 60;
					int f = h % 60;
					if((sector & 1) != 0)
					{
						f = 60 - f;
					}
					int z = (f * 255 + 30) / 60;
					int z2 = z - (z - 128) * (255 - s) / 255;
					int dl = l - 128;
					if(dl > 0)
					{
						z2 += ((255 - z2) * dl + 64) / 128;
					}
					else if(dl < 0)
					{
						z2 += z2 * dl / 128;
					}
					middle = clamp(z2);
					switch(sector)
					{
						case 1:
							swapped = pairOf(max, middle);
							max = swapped[0];
							middle = swapped[1];
							break;
						case 2:
							swapped = pairOf(max, min);
							max = swapped[0];
							min = swapped[1];
							swapped = pairOf(middle, min);
							middle = swapped[0];
							min = swapped[1];
							break;
						case 3:
							swapped = pairOf(max, min);
							max = swapped[0];
							min = swapped[1];
							break;
						case 4:
							swapped = pairOf(max, middle);
							max = swapped[0];
							middle = swapped[1];
							swapped = pairOf(middle, min);
							middle = swapped[0];
							min = swapped[1];
							break;
						case 5:
							swapped = pairOf(middle, min);
							middle = swapped[0];
							min = swapped[1];
							break;
						default:
							break;
					}
				}
				else
				{
					max = r1;
					middle = g1;
					min = b1;
				}
				
				if(satAdjust != 0)
				{
					if(satAdjust > 0)
					{
						satAdjust = 65025 / (satAdjust + s >= 255 ? s : 255 - satAdjust) - 255;
					}
					// With satAdjust at -255, the product (max - l) * -255 / 255 cancels the
					// distance to l exactly, e.g. 200 + 75 * -1 = 125.
					int r = max + (max - l) * satAdjust / 255;
					int g = middle + (middle - l) * satAdjust / 255;
					int b2 = min + (min - l) * satAdjust / 255;
					max = clamp(r);
					middle = clamp(g);
					min = clamp(b2);
				}
				newRGB = new int[] { max, middle, min };
			}
			
			// A positive value moves each channel 25/255 of the way toward 255, e.g. 125 + 130 *
			// 25 / 255 = 125 + 12 = 137.
			int intensityAdjust = 25;
			int r2 = newRGB[0];
			int g2 = newRGB[1];
			int b2 = newRGB[2];
			if(intensityAdjust > 0)
			{
				r2 += (255 - r2) * intensityAdjust / 255;
				g2 += (255 - g2) * intensityAdjust / 255;
				b2 += (255 - b2) * intensityAdjust / 255;
			}
			else if(intensityAdjust < 0)
			{
				r2 += r2 * intensityAdjust / 255;
				g2 += g2 * intensityAdjust / 255;
				b2 += b2 * intensityAdjust / 255;
			}
			r1 = clamp(r2);
			g1 = clamp(g2);
			b1 = clamp(b2);
		}
		// The alpha taken from the input is written back unchanged, so transparency survives the
		// recolor.
		int dst = (a1 << 24) + (r1 << 16) + (g1 << 8) + b1;
		return dst;
	}

	/**
	 * Limits a channel to the range 0 to 255 so that shifting it into the packed int cannot spill
	 * into the neighboring channel.
	 */
	private static int clamp(int val)
	{
		if(val < 0)
		{
			val = 0;
		}
		else if(val > 255)
		{
			val = 255;
		}
		return val;
	}
	
	//returns the two values in swapped order
	private static int[] pairOf(int val, int max)
	{
		// Swaps the values without a temporary, e.g. (3, 7) gives sum 10 and index 3, and returns
		// {7, 3}; if the sum overflows, the subtractions wrap back and the result is still exact.
		int sum = val + max;
		int index = sum - max;
		return new int[] { sum - index, index };
	}

	/**
	 * Scales each channel of a_color by the matching channel of m_color over 255; with the tint
	 * 0xffeaca74 the alpha stays the same and gray 137 becomes RGB 125, 108, 62.
	 */
	private static int multiplyColor(int method, int a_color, int m_color, int mask)
	{
		int a_color2 = alpha(a_color) & 0xff;
		int m_color2 = alpha(m_color) & 0xff;
		int r1 = red(a_color) & 0xff;
		int r2 = red(m_color) & 0xff;
		int g1 = green(a_color) & 0xff;
		int g2 = green(m_color) & 0xff;
		int b1 = a_color & 0xff & 0xff;
		int b2 = m_color & 0xff & 0xff;
		// Both factors are at most 255, so each product over 255 stays within 0 to 255, and
		// integer division rounds down.
		a_color2 = m_color2 * a_color2 / 255;
		r1 = r2 * r1 / 255;
		g1 = g2 * g1 / 255;
		b1 = b2 * b1 / 255;
		if(a_color2 > 255)
		{
			a_color2 = 255;
		}
		if(r1 > 255)
		{
			r1 = 255;
		}
		if(g1 > 255)
		{
			g1 = 255;
		}
		if(b1 > 255)
		{
			b1 = 255;
		}
		if(a_color2 < 0)
		{
			a_color2 &= 0xff;
		}
		if(r1 < 0)
		{
			r1 &= 0xff;
		}
		if(g1 < 0)
		{
			g1 &= 0xff;
		}
		if(b1 < 0)
		{
			b1 &= 0xff;
		}
		// The channels are combined by adding them at their shifts, which equals OR-ing them
		// together because each value fits in its own 8 bits.
		int dst = (a_color2 << 24) + (r1 << 16) + (g1 << 8) + b1;
		return dst;
	}
}
