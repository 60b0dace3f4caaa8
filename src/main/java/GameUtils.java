/*
 * Provides static helpers for drawing clipped and transformed image regions and digit strips,
 * readers for a "PKG0" resource pack and for short grids, random and rectangle tests, array insert
 * and remove helpers, and a text wrapper that measures glyphs and inline markers. The rest is
 * paired save and load methods over RMS record stores. Each save method writes game state into
 * record 1 of a store whose name ends with Game.animFrame3, and its load partner must read the
 * same fields in the same order. Role saving is staged: syncRoleSlots and captureRoleSlots copy
 * the live party into the static roleSlots and roleStats buffers, saveRoles writes those buffers,
 * and loadRoles rebuilds the heroes and Game.players from them. loadSkills and loadPromo then
 * depend on which heroes loadRoles left non-null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** GameUtils — Game 小工具集
 *  以 static 类型全局变量、成员方法完成游戏辅助功能 */
public final class GameUtils
{
	// 图片绘制变幻（与 Sprite.TRANS_* 取值一致）
	public static int transformNone = 0;
	public static int transformMirror = 2;
	public static int transformMirrorRot180 = 1;
	public static int transformRot270 = 6;
	public static int transformRot180 = 3;
	public static int transformRot90 = 5;
	public static int transformMirrorRot90 = 7;
	public static int transformMirrorRot270 = 4;
	
	/**
	 * Shared zero-length result that loadPackedFile returns when the header does not match, the
	 * name is absent, or the resource cannot be opened; every such call returns this same
	 * instance.
	 */
	private static final byte[] emptyBytes = new byte[0];
	/**
	 * One Random is shared by randomBelow, randomRangeSum (through randomBelow), randomNonNegative
	 * and randomInt, so every call advances the same sequence.
	 */
	private static Random random = new Random();
	/**
	 * Written by syncRoleSlots and loadRoles and saved by saveRoles; loadRoles reads exactly three
	 * bytes into it.
	 */
	private static byte[] roleSlots = new byte[3];  // 上阵 3 角色 ID列表，5 表示空位
	/**
	 * One row per hero slot (leadPlayer, altPlayer, footerPanel) with nine columns: lastDirection,
	 * maxHealth, maxStamina, maxEnergy, price, tileCol, tileRow, direction, and a leader marker (0
	 * for the leader, otherwise -1). A -1 in column 0 marks the slot as empty. captureRoleSlots
	 * fills it, saveRoles writes it and loadRoles reads it back.
	 */
	private static int[][]roleStats = new int[3][9];
	
	/* 以指定锚点绘制图片 */
	public final static void drawSubImage(Graphics g, Image imgSrc, int dstX, int dstY, int anchor, int trans) {
		// Draws the whole image under the given transform; anchor | 0 leaves the anchor unchanged,
		// and an anchor of 0 is treated by MIDP Graphics as TOP | LEFT.
		g.drawRegion(imgSrc, 0, 0, imgSrc.getWidth(), imgSrc.getHeight() // 源图片坐标信息
				, trans, dstX, dstY, anchor | 0);
	}
	
	/* 将图片以指定区域绘画 */
	public final static void drawClippedImage(int x, int y, int width, int height
	    , int dstX, int dstY, Graphics g, Image imgSrc, int unused0, int unused1)
	{
		// The clip is placed at the destination and the image is drawn shifted by (-x, -y), so
		// source point (x, y) lands at (dstX, dstY). For example, x = 16 and dstX = 100 draw the
		// image at 84, and only columns 16 onward show through the clip. The last two parameters
		// are not read.
		g.setClip(dstX, dstY, width, height); // 设置裁剪区域
		drawSubImage(g, imgSrc, dstX - x, dstY - y, 0, 0);
		// The clip is reset to the full screen, not to any clip the caller had set before.
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}
	
	/* 绘制数字图片（图片横向分为 11 格，从右向左逐位绘制） */
	public static void drawDigits(Graphics g, Image imgNum, int num, int posX, int posY)
	{
		try
		{
			// Each digit cell is one eleventh of the strip width, and digit d is taken from cell d
			// (source x = cellWidth * d). Zero is drawn as a single cell-0 glyph because the loop
			// below would draw nothing for it.
			if(num == 0) {
				int tmpImgW = imgNum.getWidth() / 11;
				drawTransformed(g, imgNum, 0, 0, tmpImgW, imgNum.getHeight(), posX, posY, 0);
			} else // 非0数值绘制格式
				for(int pos = posX; num > 0; num /= 10) {
					int tmpImgW = imgNum.getWidth() / 11;
					drawTransformed(g, imgNum, tmpImgW * (num % 10), 0, tmpImgW, imgNum.getHeight(), pos, posY, 0);
					pos -= tmpImgW - 1;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 加载PNG格式的图片 */
	public static Image loadImage(String fileName) {
		// Stays null when Image.createImage throws an IOException, for example for a missing
		// resource, so callers must check the result before drawing.
		Image imgCreated = null;
		try {
			imgCreated = Image.createImage(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return imgCreated;
	}
	
	/* 按变换绘制图片区域，旋转 90/270 度时裁剪区域宽高互换 */
	public static void drawTransformed(Graphics g, Image imgSrc, int srcX, int srcY
	    , int wSrc, int hSrc, int posX, int posY, int transformAnchor)
	{
		// None, mirror, mirror-rotate-180 and rotate-180 keep the region's width and height on
		// screen, so the clip is wSrc by hSrc; the four 90/270-degree transforms swap them. A 10
		// by 20 region under rotate-90 covers 20 by 10 on screen. Any other value leaves the clip
		// as it was.
		if(transformAnchor == 0 || transformAnchor == transformMirror || transformAnchor == transformMirrorRot180 || transformAnchor == transformRot180) {
			g.setClip(posX, posY, wSrc, hSrc);
		} else if(transformAnchor == transformRot270 || transformAnchor == transformRot90 || transformAnchor == transformMirrorRot90 || transformAnchor == transformMirrorRot270) {
			g.setClip(posX, posY, hSrc, wSrc);
		}
		// The anchor is always TOP | LEFT, so (posX, posY) is the top-left corner of the
		// transformed region and matches the clip origin set above.
		g.drawRegion(imgSrc, srcX, srcY, wSrc, hSrc, transformAnchor
		    , posX, posY, Graphics.TOP | Graphics.LEFT);
		// The clip is reset to the full screen after every call, so callers that rely on their own
		// clip must set it again.
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}
	
	/* 解析打包数据并返回byte数据 */
	public final static byte[] loadPackedFile(String fileName, String tofind) {
		// Pack layout read here: the UTF string "PKG0", an int entry count, that many (UTF name,
		// int size) pairs, then the entries' bytes back to back in table order.
		byte[] beFind = emptyBytes;
		int i, id, fileSize, remain = 0, index = -1, offset = 0;
		DataInputStream dis = null;
		InputStream is = null;
		try {
			is = new Object().getClass().getResourceAsStream(fileName);
			// getResourceAsStream on Object's class resolves a name without a leading slash
			// relative to the java.lang package. If the resource is missing, the stream is null
			// and the first read throws; the catch then leaves the empty result in place.
			dis = new DataInputStream(is);
			if (0 != dis.readUTF().compareTo("PKG0")) { // 头信息不匹配（非pkg文件）
				return emptyBytes;
			}
			id = dis.readInt(); // 取文件总数目
			// The whole table is scanned. offset sums the sizes of entries before the first match,
			// and index holds the matched entry's size. With entries a:10, b:4, c:7 and tofind
			// "c", offset ends at 14 and index at 7. If the name occurs twice, the offset is that
			// of the first occurrence but the size is that of the last.
			for (i = 0; i < id; i++) {
				String partName = dis.readUTF(); // 依次获取有打包数据中的文件
				fileSize = dis.readInt();
				if (tofind.compareTo(partName)==0) { // 取到指定包内数据源
					index = fileSize;
				}
				if (index == -1) {
					offset += fileSize;
				}
			}
			if (index == -1) { // 没有可用数据源
				return emptyBytes;
			}

			// The stream now sits just past the table at the first data byte, so skipping offset
			// bytes positions it at the wanted entry.
			beFind = new byte[index];
			// skip may move fewer bytes than asked, or none; when it returns 0 or less, a single
			// byte is read instead so the loop still progresses.
			while (offset > 0) {
				long n = dis.skip(offset);
				if (n > 0) {
					offset -= n;
				} else {
					dis.readByte();
					offset--;
				}
			}
			// readFully throws if the pack ends before index bytes; the catch then returns the
			// array already allocated, which may be only partly filled.
			dis.readFully(beFind);
			
			dis.close();
		} catch (Exception e) {
			(new StringBuffer()).append("readPKG===").append(e.toString()).toString();
		} finally {
			// Also runs on the early returns above, closing the stream there too; errors from
			// close are ignored.
			try {
				if (dis != null)
					dis.close();
			} catch (Exception e) {
			}
		}
		return beFind;
	}
	
	/* 解析打包数据并返回byte数据数组(不存在则放空) */
	public final static byte[][] loadPackedFiles(String fileName, String[] tofind) {
									// 取打包文件数据并返回目标文件字节列表
		byte[][] beFind = new byte[tofind.length][];
		// Entries not in tofind leave no trace, and any tofind name absent from the pack leaves
		// its slot null, so callers must null-check each element. The array is still returned when
		// reading fails part way.
		DataInputStream dis = null;
		int i, id = 0;
		try {
			// Unlike loadPackedFile, a missing resource here yields the array of nulls through the
			// catch rather than an empty result.
			dis = new DataInputStream("".getClass().getResourceAsStream(fileName));
			// A header mismatch returns null instead of the array, so callers must handle both a
			// null result and null elements.
			if (0 != dis.readUTF().compareTo("PKG0")) { // 不是标准包文件
				return null;
			}
			id = dis.readInt(); // 取文件包个数

			// The table is read in full first because the data section follows in the same order
			// and is consumed strictly in sequence.
			int[] fileSize2 = new int[id];
			String[] partName2 = new String[id];
			for (i = 0; i < id; i++) {
				partName2[i] = dis.readUTF();
				fileSize2[i] = dis.readInt();
			}
			for (i = 0; i < id; i++) {
				int j;
				// Linear search of tofind; if tofind holds duplicate names, only the first
				// matching slot is filled.
				for (j = 0; j < tofind.length; j++) {
					if (tofind[j].compareTo(partName2[i])==0) {
						break;
					}
				}
				if (j >= tofind.length) { // 未匹配到目标文件，直接跳过
					// Unwanted entries are read into a throwaway buffer to advance the stream, so
					// the whole pack is read even after every target is found. A later entry with
					// an already matched name overwrites that slot.
					dis.readFully(new byte[fileSize2[i]]);
				} else { // 指定文件数据源匹配成功
					beFind[j] = new byte[fileSize2[i]];
					dis.readFully(beFind[j]);
				}
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			(new StringBuffer()).append("readPKG22222===").append(e.toString()).toString();
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (Exception e) {
			}
		}
		return beFind;
	}
	
	/* 随机获取预设范围内的值 */
	public static int randomBelow(int range) {
		// A range of 0 returns 0 instead of dividing by zero.
		if(range == 0)
			return 0;
		// Shifting left then unsigned right by one clears the sign bit, giving a value in [0, 2^31
		// - 1] before the modulo. For example, nextInt() = -7 becomes 2147483641, and with range
		// 10 the result is 1. For a negative range, the result lies in [0, |range|).
		return (random.nextInt() << 1 >>> 1) % range;
	}
	
	/* 随机产生非负值 */
	public static int randomNonNegative() {
		return Math.abs(random.nextInt());
	}
	
	/* 产生随机数 */
	public static int randomInt() {
		return random.nextInt();
	}
	
	/* 判断区域是否与 (0, 0, wDst, hDst) 区域交叉，dstX/dstY 不参与判断 */
	public static boolean rectsOverlap(int x, int y, int w, int h, int dstX, int dstY, int wDst, int hDst) {
		// Edges are inclusive, so a rectangle that only touches the target counts: x = -10 with w
		// = 10 gives x + w = 0 and passes the left test.
		return y + h >= 0 && y <= hDst + 0 && x + w >= 0 && x <= wDst + 0;
	}
	
	/* 判断目标点是否落在指定区域内 */
	public static boolean pointInRect(int tx, int ty, int x, int y, int w, int h) {
		// Both bounds are inclusive, so a rectangle of width w accepts w + 1 columns, from x
		// through x + w.
		return tx >= x && tx <= x + w && ty >= y && ty <= y + h;
	}

	/* 取区间内的随机数 */
	public static int randomRangeSum(int min, int max) {
		// Equal bounds return min without drawing from the shared Random.
		if(min == max)
			return min;
		// Gives max - min + 1 possible values: for min = 3 and max = 5, randomBelow(3) yields 0 to
		// 2 and the result is 3 to 5.
		return randomBelow(max - min + 1) + min; // [min, max]
	}

	/* 读取short类型二维数组 */
	public static short[][] loadShortGrid(String fileName) throws IOException {
		// File layout is a short height, a short width, then height * width big-endian shorts in
		// row-major order. A missing resource gives a null stream, so the first read throws
		// NullPointerException rather than IOException.
		InputStream is = new Object().getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		short h = dis.readShort();
		short w = dis.readShort();
		short[][]grid = new short[h][w];

		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				grid[y][x] = dis.readShort();
		return grid;
	}

	/* 扩展角色列表 */
	private static Hero[] resizeRoles(Hero[]oldArray, int idx, int dxLen)
	{
		// Shifts elements by dxLen around idx. For dxLen > 0 it copies [0, idx) unchanged and
		// moves [idx, oldLen) up by dxLen, leaving dxLen null slots from idx. For dxLen < 0 it
		// drops -dxLen elements starting at idx; length 4, idx 1, dxLen -1 gives old[0], old[2],
		// old[3]. An idx outside the valid range makes System.arraycopy throw.
		int oldLen = oldArray.length;
		Hero[]newArray = new Hero[oldLen + dxLen];
		System.arraycopy(oldArray, 0, newArray, 0, idx);
		if(dxLen > 0) // 扩展
			System.arraycopy(oldArray, idx, newArray, idx + dxLen, oldLen - idx);
		else
			System.arraycopy(oldArray, idx - dxLen, newArray, idx, (oldLen + dxLen) - idx);
		return newArray;
	}
	
	/* 插入角色到列表中 */
	public final static Hero[] insertRole(Hero[]oldArray, short idx, Hero insertR) {
		// Opens one null slot at idx and fills it; idx may equal the old length to append.
		Hero[] newArr = resizeRoles(oldArray, idx, 1);
		newArr[idx] = insertR;
		return newArr;
	}
	
	/* 从列表中移除角色 */
	public final static Hero[] removeRole(Hero[]oldArray, int idx) {
		// Returns a copy one shorter with the element at idx dropped; the input array itself is
		// left unchanged.
		return resizeRoles(oldArray, idx, -1);
	}
	
	/**
	 * Returns a new array one longer with newItem at insertI and later elements shifted up;
	 * insertI may range from 0 to the old length, and the passed array is not modified.
	 */
	public final static Walker[] insertItem(Walker[] itemArray, short insertI, Walker newItem)
	{
		short begin = insertI;
		int oSize = 0;
		Walker[] oldArr = itemArray;
		oSize = itemArray.length;
		Walker[] newArray = new Walker[oSize + 1];
		System.arraycopy(oldArr, 0, newArray, 0, begin);
		System.arraycopy(oldArr, begin, newArray, begin + 1, oSize - begin);
		itemArray = newArray;
		itemArray[insertI] = newItem;
		return itemArray;
	}
	
	/* 保存 JiGuan 记录 */
	public static void saveStats() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			// Game.animFrame3 is appended to each store name, so each of its values selects a
			// separate set of stores; opening with true creates the store on first use.
			RecordStore rs = RecordStore.openRecordStore("JiGuan" + Game.animFrame3, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			// Each attribute is written as a 4-byte int in array order; loadStats reads them back
			// by the same index.
			for (int i = 0; i < Game.instance.attributes.length; i++)
				dos.writeInt(Game.instance.attributes[i]);

			byte[] data = bas.toByteArray();
			// Every store here keeps a single record: the first addRecord on a new store gets ID
			// 1, and later saves overwrite that ID with setRecord.
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			dos.close();
			bas.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 保存选择地图索引 */
	public static void saveMapIndex() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			// Record layout, 7 bytes: a short from Game.pendingValue, a byte map mode, then the
			// two shorts of Hero.defaultPair.
			RecordStore recordstore = RecordStore.openRecordStore("MapIndex" + Game.animFrame3, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			dos.writeShort(Game.pendingValue);
			dos.writeByte(TileMap.getInstance().mode);
			dos.writeShort(Hero.defaultPair[0]);
			dos.writeShort(Hero.defaultPair[1]);
			byte[] data = bas.toByteArray();
			if (recordstore.getNumRecords() > 0)
				recordstore.setRecord(1, data, 0, data.length);
			else
				recordstore.addRecord(data, 0, data.length);
			dos.close();
			bas.close();
			recordstore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 加载 JiGuan 记录 */
	public static void loadStats() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			RecordStore recordstore = RecordStore.openRecordStore("JiGuan" + Game.animFrame3, true);
			// An empty store means nothing was saved yet, and the attributes keep their current
			// values.
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return;
			}
			byte[] data = recordstore.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			// Reads as many ints as the attributes array now holds, so its length must match the
			// one at save time. A shorter record ends in an EOFException that is printed after the
			// earlier entries were already overwritten.
			for (int i = 0; i < Game.instance.attributes.length; i++)
				Game.instance.attributes[i] = dis.readInt();

			dis.close();
			bis.close();
			recordstore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 读取地图索引 */
	public static void loadMapIndex() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			RecordStore recordstore = RecordStore.openRecordStore("MapIndex" + Game.animFrame3, true);
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return;
			}
			byte[] data = recordstore.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			// The first short, written from Game.pendingValue by saveMapIndex, is read into
			// Game.selectedIndex2.
			Game.selectedIndex2 = dis.readShort();
			TileMap.getInstance().mode = dis.readByte();
			Hero.defaultPair[0] = dis.readShort();
			Hero.defaultPair[1] = dis.readShort();
			dis.close();
			bis.close();
			recordstore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 加载剧情ID存档 */
	public static void loadStory() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		int fun = 0;
		try {
			RecordStore recordstore = RecordStore.openRecordStore("Story" + Game.animFrame3, true);
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return;
			}
			byte[] data = recordstore.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			// Layout is short flagCount, short n, then n shorts. The flags array is replaced by a
			// new one of the stored length rather than filled in place.
			Game.instance.flagCount = dis.readShort();
			fun = dis.readShort();
			Game.instance.flags = new short[fun];
			for (short i = 0; i < fun; i++)
				Game.instance.flags[i] = dis.readShort();

			dis.close();
			bis.close();
			recordstore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 保存剧情ID存档 */
	public static void saveStory() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		int dun = 0;
		try {
			RecordStore recordstore = RecordStore.openRecordStore("Story" + Game.animFrame3, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			// flagCount is written separately from the array length, so the two values can differ.
			dos.writeShort(Game.instance.flagCount);
			dun = (short) Game.instance.flags.length;
			dos.writeShort(dun);
			for (short fun2 = 0; fun2 < dun; fun2++)
				dos.writeShort(Game.instance.flags[fun2]);

			byte[] data = bas.toByteArray();
			if (recordstore.getNumRecords() > 0)
				recordstore.setRecord(1, data, 0, data.length);
			else
				recordstore.addRecord(data, 0, data.length);
			dos.close();
			bas.close();
			recordstore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 读取 jiaoxue 记录中的开关 */
	public static void loadSettings() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			RecordStore recordstore = RecordStore.openRecordStore("jiaoxue" + Game.animFrame3, true);
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return;
			}
			byte[] data = recordstore.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			// The five flags are one byte each, in a fixed order that saveSettings must write
			// identically.
			GameCanvas.expGained = dis.readBoolean();
			GameCanvas.itemGained = dis.readBoolean();
			GameCanvas.confirmPending = dis.readBoolean();
			GameCanvas.listLocked = dis.readBoolean();
			GameCanvas.autoAttack = dis.readBoolean();
			dis.close();
			bis.close();
			recordstore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 保存 jiaoxue 记录中的开关 */
	public static void saveSettings() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			RecordStore recordstore = RecordStore.openRecordStore("jiaoxue" + Game.animFrame3, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			dos.writeBoolean(GameCanvas.expGained);
			dos.writeBoolean(GameCanvas.itemGained);
			dos.writeBoolean(GameCanvas.confirmPending);
			dos.writeBoolean(GameCanvas.listLocked);
			dos.writeBoolean(GameCanvas.autoAttack);
			byte[] data = bas.toByteArray();
			if (recordstore.getNumRecords() > 0)
				recordstore.setRecord(1, data, 0, data.length);
			else
				recordstore.addRecord(data, 0, data.length);
			dos.close();
			bas.close();
			recordstore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 保存角色当前信息列表 */
	public static void saveRoles() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			int fun = 0;
			RecordStore rs = RecordStore.openRecordStore("RolePro" + Game.animFrame3, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			// Layout, 113 bytes in all: the three roleSlots bytes, a short partySize, then
			// roleStats as 3 rows of 9 ints. Only the static buffers are written, so syncRoleSlots
			// and captureRoleSlots must have refreshed them from the live party first.
			short count = (short) roleSlots.length;
			for (fun = 0; fun < count; fun++)
				dos.writeByte(roleSlots[fun]);

			dos.writeShort((short) Game.partySize);
			for (fun = 0; fun < roleStats.length; fun++) {
				for (short j = 0; j < roleStats[fun].length; j++)
					dos.writeInt(roleStats[fun][j]);
			}
			byte[] data = bas.toByteArray();
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			dos.close();
			bas.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 读取角色当前信息列表 */
	public static void loadRoles() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			RecordStore recordstore = RecordStore.openRecordStore("RolePro" + Game.animFrame3, true);
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return;
			}
			byte[] data = recordstore.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			// The bound 3 matches roleSlots' length and the three bytes saveRoles writes.
			for (byte i = 0; i < 3; i++)
				roleSlots[i] = dis.readByte();

			Game.partySize = (byte) dis.readShort();
			for (short j = 0; j < roleStats.length; j++) {
				for (short j2 = 0; j2 < roleStats[j].length; j2++)
					roleStats[j][j2] = dis.readInt();
			}
			// Game.players is cleared first and rebuilt below from the heroes restored out of
			// roleStats.
			Game.players = null;
			// Column 0 is -1 only when captureRoleSlots found no hero in this slot. Otherwise an
			// existing hero is updated in place, or a new one is created with setClassType taking
			// the slot number, the saved tile column and row, column 0, and the direction.
			if (roleStats[0][0] != -1) { // 有效ID
				if (Game.instance.leadPlayer == null) {
					Game.instance.leadPlayer = new Hero();
					Game.instance.leadPlayer.setClassType((short) 0, roleStats[0][5], roleStats[0][6], roleStats[0][0], (byte) roleStats[0][7]);
				}
				Game.instance.leadPlayer.lastDirection = (short) roleStats[0][0];
				Game.instance.leadPlayer.maxHealth = (short) roleStats[0][1];
				Game.instance.leadPlayer.maxStamina = (short) roleStats[0][2];
				Game.instance.leadPlayer.maxEnergy = (short) roleStats[0][3];
				Game.instance.leadPlayer.price = roleStats[0][4];
				Game.instance.leadPlayer.tileCol = roleStats[0][5];
				Game.instance.leadPlayer.tileRow = roleStats[0][6];
				Game.instance.leadPlayer.direction = (byte) roleStats[0][7];
				// Every restored hero starts hidden and in action 0; only the one whose column 8
				// is 0 becomes visible, is marked leader and is made Game.hero.
				Game.instance.leadPlayer.visible = false;
				Game.instance.leadPlayer.setAction((byte) 0);
				Game.instance.leadPlayer.refreshStats();
				if (roleStats[0][8] == 0) { // 队伍首领信息
					Game.instance.leadPlayer.isLeader = true;
					Game.instance.leadPlayer.visible = true;
					Game.hero = Game.instance.leadPlayer;
				} else {
					Game.instance.leadPlayer.isLeader = false;
					Game.instance.leadPlayer.visible = false;
				}
				Game.instance.leadPlayer.reset();
			} else {
				Game.instance.leadPlayer = null;
			}
			// Repeats the slot-0 steps for altPlayer, with class type 1.
			if (roleStats[1][0] != -1) {
				if (Game.instance.altPlayer == null) {
					Game.instance.altPlayer = new Hero();
					Game.instance.altPlayer.setClassType((short) 1, roleStats[1][5], roleStats[1][6], roleStats[1][0], (byte) roleStats[1][7]);
				}
				Game.instance.altPlayer.lastDirection = (short) roleStats[1][0];
				Game.instance.altPlayer.maxHealth = (short) roleStats[1][1];
				Game.instance.altPlayer.maxStamina = (short) roleStats[1][2];
				Game.instance.altPlayer.maxEnergy = (short) roleStats[1][3];
				Game.instance.altPlayer.price = roleStats[1][4];
				Game.instance.altPlayer.tileCol = roleStats[1][5];
				Game.instance.altPlayer.tileRow = roleStats[1][6];
				Game.instance.altPlayer.direction = (byte) roleStats[1][7];
				Game.instance.altPlayer.visible = false;
				Game.instance.altPlayer.setAction((byte) 0);
				Game.instance.altPlayer.refreshStats();
				if (roleStats[1][8] == 0) {
					Game.instance.altPlayer.isLeader = true;
					Game.instance.altPlayer.visible = true;
					Game.hero = Game.instance.altPlayer;
				} else {
					Game.instance.altPlayer.isLeader = false;
					Game.instance.altPlayer.visible = false;
				}
				Game.instance.altPlayer.reset();
			} else {
				Game.instance.altPlayer = null;
			}
			// Repeats the same steps for footerPanel, with class type 2.
			if (roleStats[2][0] != -1) {
				if (Game.instance.footerPanel == null) {
					Game.instance.footerPanel = new Hero();
					Game.instance.footerPanel.setClassType((short) 2, roleStats[2][5], roleStats[2][6], roleStats[2][0], (byte) roleStats[2][7]);
				}
				Game.instance.footerPanel.lastDirection = (short) roleStats[2][0];
				Game.instance.footerPanel.maxHealth = (short) roleStats[2][1];
				Game.instance.footerPanel.maxStamina = (short) roleStats[2][2];
				Game.instance.footerPanel.maxEnergy = (short) roleStats[2][3];
				Game.instance.footerPanel.price = roleStats[2][4];
				Game.instance.footerPanel.tileCol = roleStats[2][5];
				Game.instance.footerPanel.tileRow = roleStats[2][6];
				Game.instance.footerPanel.direction = (byte) roleStats[2][7];
				Game.instance.footerPanel.visible = false;
				Game.instance.footerPanel.setAction((byte) 0);
				Game.instance.footerPanel.refreshStats();
				if (roleStats[2][8] == 0) {
					Game.instance.footerPanel.isLeader = true;
					Game.instance.footerPanel.visible = true;
					Game.hero = Game.instance.footerPanel;
				} else {
					Game.instance.footerPanel.isLeader = false;
					Game.instance.footerPanel.visible = false;
				}
				Game.instance.footerPanel.reset();
			} else {
				Game.instance.footerPanel = null;
			}
			// Game.players gets partySize entries: index 0 is always leadPlayer, and indexes 1 and
			// 2 are set only when the matching roleSlots value is not 5, the empty marker. Unset
			// entries stay null.
			Game.players = new Hero[Game.partySize];
			Game.players[0] = Game.instance.leadPlayer;
			if (roleSlots[1] != 5)
				Game.players[1] = Game.instance.altPlayer;
			if (roleSlots[2] != 5)
				Game.players[2] = Game.instance.footerPanel;
			dis.close();
			bis.close();
			recordstore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 同步角色阵型列表 */
	public static void syncRoleSlots() {
		// All three slots are first marked empty with 5, so slots beyond Game.players.length stay
		// empty.
		for (byte i = 0; i < roleSlots.length; i++)
			roleSlots[i] = 5;
		// Slot j takes the state value of Game.players[j]; the party must have at most three
		// members and no null entries.
		for (byte j = 0; j < Game.players.length; j++) 
			roleSlots[j] = (byte) Game.players[j].state; // 以游戏人物列表修改角色位置列表
	}
	
	/* 将当前三个角色的属性记录到 roleStats */
	public static void captureRoleSlots() {
		// Every cell starts at -1, so a missing hero leaves its row all -1 (read by loadRoles as
		// an empty slot) and a non-leader keeps -1 in column 8.
		for (short i = 0; i < roleStats.length; i++) {
			for (short j = 0; j < roleStats[i].length; j++)
				roleStats[i][j] = -1;
		}

		if (Game.instance.leadPlayer != null) { // 第一个角色存放到roleStats首位
			roleStats[0][0] = Game.instance.leadPlayer.lastDirection;
			roleStats[0][1] = Game.instance.leadPlayer.maxHealth;
			roleStats[0][2] = Game.instance.leadPlayer.maxStamina;
			roleStats[0][3] = Game.instance.leadPlayer.maxEnergy;
			roleStats[0][4] = Game.instance.leadPlayer.price;
			roleStats[0][5] = Game.instance.leadPlayer.tileCol;
			roleStats[0][6] = Game.instance.leadPlayer.tileRow;
			roleStats[0][7] = Game.instance.leadPlayer.direction;
			if (Game.instance.leadPlayer.isLeader)
				roleStats[0][8] = 0;
		}
		if (Game.instance.altPlayer != null) {
			roleStats[1][0] = Game.instance.altPlayer.lastDirection;
			roleStats[1][1] = Game.instance.altPlayer.maxHealth;
			roleStats[1][2] = Game.instance.altPlayer.maxStamina;
			roleStats[1][3] = Game.instance.altPlayer.maxEnergy;
			roleStats[1][4] = Game.instance.altPlayer.price;
			roleStats[1][5] = Game.instance.altPlayer.tileCol;
			roleStats[1][6] = Game.instance.altPlayer.tileRow;
			roleStats[1][7] = Game.instance.altPlayer.direction;
			if (Game.instance.altPlayer.isLeader)
				roleStats[1][8] = 0;
		}
		if (Game.instance.footerPanel != null) {
			roleStats[2][0] = Game.instance.footerPanel.lastDirection;
			roleStats[2][1] = Game.instance.footerPanel.maxHealth;
			roleStats[2][2] = Game.instance.footerPanel.maxStamina;
			roleStats[2][3] = Game.instance.footerPanel.maxEnergy;
			roleStats[2][4] = Game.instance.footerPanel.price;
			roleStats[2][5] = Game.instance.footerPanel.tileCol;
			roleStats[2][6] = Game.instance.footerPanel.tileRow;
			roleStats[2][7] = Game.instance.footerPanel.direction;
			if (Game.instance.footerPanel.isLeader)
				roleStats[2][8] = 0;
		}
	}

	/* 保存背包数据 */
	public static void saveInventory() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("beibao" + Game.animFrame3, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			int i2;
			// Each of the eight item groups is written last row first, with index 1 before index 0
			// within a row, 4 bytes per row. loadInventory reads in exactly this order, so the two
			// sets of loops must change together.
			for (i2 = GameData.getInstance().group62Slots.length - 1; i2 >= 0; i2--) {
				for (short j = 1; j >= 0; j--)
					dos.writeShort(GameData.getInstance().group62Slots[i2][j]);
			}
			for (i2 = GameData.getInstance().group40Slots.length - 1; i2 >= 0; i2--) {
				for (short j2 = 1; j2 >= 0; j2--)
					dos.writeShort(GameData.getInstance().group40Slots[i2][j2]);
			}
			for (i2 = GameData.getInstance().group41Slots.length - 1; i2 >= 0; i2--) {
				for (short j3 = 1; j3 >= 0; j3--)
					dos.writeShort(GameData.getInstance().group41Slots[i2][j3]);
			}
			for (i2 = GameData.getInstance().group43Slots.length - 1; i2 >= 0; i2--) {
				for (short j4 = 1; j4 >= 0; j4--)
					dos.writeShort(GameData.getInstance().group43Slots[i2][j4]);
			}
			for (i2 = GameData.getInstance().group42Slots.length - 1; i2 >= 0; i2--) {
				for (short j5 = 1; j5 >= 0; j5--)
					dos.writeShort(GameData.getInstance().group42Slots[i2][j5]);
			}
			for (i2 = GameData.getInstance().group44Slots.length - 1; i2 >= 0; i2--) {
				for (short j6 = 1; j6 >= 0; j6--)
					dos.writeShort(GameData.getInstance().group44Slots[i2][j6]);
			}
			for (i2 = GameData.getInstance().group60Slots.length - 1; i2 >= 0; i2--) {
				for (short j7 = 1; j7 >= 0; j7--)
					dos.writeShort(GameData.getInstance().group60Slots[i2][j7]);
			}
			for (i2 = GameData.getInstance().group64Slots.length - 1; i2 >= 0; i2--) {
				for (short j8 = 1; j8 >= 0; j8--)
					dos.writeShort(GameData.getInstance().group64Slots[i2][j8]);
			}

			// equippedSlots follows, one short per entry, also from last to first.
			for (i2 = GameData.getInstance().equippedSlots.length - 1; i2 >= 0; i2--)
				dos.writeShort(GameData.getInstance().equippedSlots[i2]);

			byte[] data = bas.toByteArray();
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			dos.close();
			bas.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 加载背包数据 */
	public static void loadInventory() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("beibao" + Game.animFrame3, true);
			// Record 1 is read without checking the count. With no record, getRecord throws before
			// resetTables runs, so the tables keep their current contents.
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			GameData.getInstance().resetTables();
			int i2 = 0;
			for (i2 = GameData.getInstance().group62Slots.length - 1; i2 >= 0; i2--) {
				for (short j = 1; j >= 0; j--)
					GameData.getInstance().group62Slots[i2][j] = dis.readShort();
			}
			for (i2 = GameData.getInstance().group40Slots.length - 1; i2 >= 0; i2--) {
				for (short j2 = 1; j2 >= 0; j2--)
					GameData.getInstance().group40Slots[i2][j2] = dis.readShort();
			}
			for (i2 = GameData.getInstance().group41Slots.length - 1; i2 >= 0; i2--) {
				for (short j3 = 1; j3 >= 0; j3--)
					GameData.getInstance().group41Slots[i2][j3] = dis.readShort();
			}
			for (i2 = GameData.getInstance().group43Slots.length - 1; i2 >= 0; i2--) {
				for (short j4 = 1; j4 >= 0; j4--)
					GameData.getInstance().group43Slots[i2][j4] = dis.readShort();
			}
			for (i2 = GameData.getInstance().group42Slots.length - 1; i2 >= 0; i2--) {
				for (short j5 = 1; j5 >= 0; j5--)
					GameData.getInstance().group42Slots[i2][j5] = dis.readShort();
			}
			for (i2 = GameData.getInstance().group44Slots.length - 1; i2 >= 0; i2--) {
				for (short j6 = 1; j6 >= 0; j6--)
					GameData.getInstance().group44Slots[i2][j6] = dis.readShort();
			}
			for (i2 = GameData.getInstance().group60Slots.length - 1; i2 >= 0; i2--) {
				for (short j7 = 1; j7 >= 0; j7--)
					GameData.getInstance().group60Slots[i2][j7] = dis.readShort();
			}
			for (i2 = GameData.getInstance().group64Slots.length - 1; i2 >= 0; i2--) {
				for (short j8 = 1; j8 >= 0; j8--)
					GameData.getInstance().group64Slots[i2][j8] = dis.readShort();
			}
			// The loop runs last to first to mirror saveInventory. An equipped ID indexes
			// itemKeys4 directly, so a saved ID must still be valid for the current table.
			for (i2 = GameData.getInstance().equippedSlots.length - 1; i2 >= 0; i2--) {
				GameData.getInstance().equippedSlots[i2] = dis.readShort();
				// 每 6 格的首格装备需重新应用效果
				if (i2 % 6 == 0 && GameData.getInstance().equippedSlots[i2] != -1)
					GameData.applyEffect(GameData.getInstance().itemKeys4[GameData.getInstance().equippedSlots[i2]][0], true);
			}
			dis.close();
			bis.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 保存技能数据 */
	public static void saveSkills() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("proskill" + Game.animFrame3, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos;
			dos = new DataOutputStream(bas);
			// Layout: int gold, then for each present hero a short count n and n pairs of shorts
			// from primaryCoords. Two pairs, for example, give a 10-byte block. leadPlayer's block
			// is always written; the other two are written only when those heroes exist.
			dos.writeInt(GameData.gold);
			// leadPlayer must be non-null here; otherwise the NullPointerException is printed and
			// no record is written.
			short fun = (short) Game.instance.leadPlayer.primaryCoords.length;
			dos.writeShort(fun);
			for (short i = 0; i < fun; i++) {
				for (short points = 0; points < 2; points++)
					dos.writeShort(Game.instance.leadPlayer.primaryCoords[i][points]);
			}
			if (Game.instance.altPlayer != null) {
				fun = (short) Game.instance.altPlayer.primaryCoords.length;
				dos.writeShort(fun);
				for (short i = 0; i < fun; i++) {
					for (short points = 0; points < 2; points++)
						dos.writeShort(Game.instance.altPlayer.primaryCoords[i][points]);
				}
			}
			if (Game.instance.footerPanel != null) {
				fun = (short) Game.instance.footerPanel.primaryCoords.length;
				dos.writeShort(fun);
				for (short i = 0; i < fun; i++) {
					for (short points = 0; points < 2; points++)
						dos.writeShort(Game.instance.footerPanel.primaryCoords[i][points]);
				}
			}
			byte[] data = bas.toByteArray();
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			dos.close();
			bas.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 加载技能数据 */
	public static void loadSkills() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		int dun = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore("proskill" + Game.animFrame3, true);
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis;
			dis = new DataInputStream(bis);
			GameData.gold = dis.readInt();
			// Which hero blocks are read depends on which heroes are non-null now. These must be
			// the same heroes as at save time, as loadRoles restores them, or later blocks are
			// read into the wrong hero.
			if (Game.instance.leadPlayer != null) {
				dun = dis.readShort();
				// Each array is replaced with a new one sized from the record.
				Game.instance.leadPlayer.primaryCoords = new short[dun][2];
				for (short i = 0; i < dun; i++) {
					for (short points = 0; points < 2; points++)
						Game.instance.leadPlayer.primaryCoords[i][points] = dis.readShort();
				}
			}
			if (Game.instance.altPlayer != null) {
				dun = dis.readShort();
				Game.instance.altPlayer.primaryCoords = new short[dun][2];
				for (short i = 0; i < dun; i++) {
					for (short points = 0; points < 2; points++)
						Game.instance.altPlayer.primaryCoords[i][points] = dis.readShort();
				}
			}
			if (Game.instance.footerPanel != null) {
				dun = dis.readShort();
				Game.instance.footerPanel.primaryCoords = new short[dun][2];
				for (short i = 0; i < dun; i++) {
					for (short points = 0; points < 2; points++)
						Game.instance.footerPanel.primaryCoords[i][points] = dis.readShort();
				}
			}
			dis.close();
			bis.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 保存魔法数据 */
	public static void savePromo() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("promofa" + Game.animFrame3, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos;
			dos = new DataOutputStream(bas);
			// Same layout as saveSkills but without the gold int: for each present hero, a short
			// count, then pairs from secondaryCoords.
			short fun = (short) Game.instance.leadPlayer.secondaryCoords.length;
			dos.writeShort(fun);
			for (short i = 0; i < fun; i++) {
				for (short points = 0; points < 2; points++)
					dos.writeShort(Game.instance.leadPlayer.secondaryCoords[i][points]);
			}
			if (Game.instance.altPlayer != null) {
				fun = (short) Game.instance.altPlayer.secondaryCoords.length;
				dos.writeShort(fun);
				for (short i = 0; i < fun; i++) {
					for (short points = 0; points < 2; points++)
						dos.writeShort(Game.instance.altPlayer.secondaryCoords[i][points]);
				}
			}
			if (Game.instance.footerPanel != null) {
				fun = (short) Game.instance.footerPanel.secondaryCoords.length;
				dos.writeShort(fun);
				for (short i = 0; i < fun; i++) {
					for (short points = 0; points < 2; points++)
						dos.writeShort(Game.instance.footerPanel.secondaryCoords[i][points]);
				}
			}
			byte[] data = bas.toByteArray();
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			dos.close();
			bas.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 加载魔法数据 */
	public static void loadPromo() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		int dun = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore("promofa" + Game.animFrame3, true);
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			// As in loadSkills, blocks are read only for the heroes present now, in slot order.
			if (Game.instance.leadPlayer != null) {
				dun = dis.readShort();
				Game.instance.leadPlayer.secondaryCoords = new short[dun][2];
				for (short i = 0; i < dun; i++) {
					for (short points = 0; points < 2; points++)
						Game.instance.leadPlayer.secondaryCoords[i][points] = dis.readShort();
				}
			}
			if (Game.instance.altPlayer != null) {
				dun = dis.readShort();
				Game.instance.altPlayer.secondaryCoords = new short[dun][2];
				for (short i = 0; i < dun; i++) {
					for (short points = 0; points < 2; points++)
						Game.instance.altPlayer.secondaryCoords[i][points] = dis.readShort();
				}
			}
			if (Game.instance.footerPanel != null) {
				dun = dis.readShort();
				Game.instance.footerPanel.secondaryCoords = new short[dun][2];
				for (short i = 0; i < dun; i++) {
					for (short points = 0; points < 2; points++)
						Game.instance.footerPanel.secondaryCoords[i][points] = dis.readShort();
				}
			}
			dis.close();
			bis.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 保存选项字符串 */
	public static void saveOptionText() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			// The slot texts are refreshed from Game.currentTimeString() and
			// Game.getPlaceName(Game.pendingValue) before saving, so the in-memory saveSlots row
			// matches the record.
			Game.saveSlots[Game.animFrame3][0] = Game.currentTimeString();
			Game.saveSlots[Game.animFrame3][1] = Game.getPlaceName(Game.pendingValue);
			RecordStore rs = RecordStore.openRecordStore("option" + Game.animFrame3, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			dos.writeUTF(Game.saveSlots[Game.animFrame3][0]);
			dos.writeUTF(Game.saveSlots[Game.animFrame3][1]);
			byte[] data = bas.toByteArray();
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			dos.close();
			bas.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 加载选项字符串 */
	public static void loadOptionText() {
		Object obj = null;
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("option" + Game.animFrame3, true);
			// A new store first gets a placeholder record for both texts, so the read of record 1
			// below always finds data.
			if (rs.getNumRecords() == 0) {
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bas);
				Game.saveSlots[Game.animFrame3][0] = "空";
				Game.saveSlots[Game.animFrame3][1] = "空";
				dos.writeUTF(Game.saveSlots[Game.animFrame3][0]);
				dos.writeUTF(Game.saveSlots[Game.animFrame3][1]);
				byte[] data = bas.toByteArray();
				rs.addRecord(data, 0, data.length);
				dos.close();
				bas.close();
			}
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			Game.saveSlots[Game.animFrame3][0] = dis.readUTF();
			Game.saveSlots[Game.animFrame3][1] = dis.readUTF();
			dis.close();
			bis.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final static short[][] insertRow(short[][] oldArr, short addRowIdx, short[] addData)
	{
		int OS = 1;
		short begin = addRowIdx;
		short[][] oldArray = oldArr;
		int oSize = oldArr.length;
		short[][]newArray = new short[oSize + 1][];
		System.arraycopy(oldArray, 0, newArray, 0, begin);
		System.arraycopy(oldArray, begin, newArray, begin + 1, oSize - begin);
		oldArr = newArray;
		oldArr[addRowIdx] = addData;
		return oldArr;
	}

	/* 字符串自动换行功能 */
	public static String[] wrapText(String dataText, int maxWidth, int orient)
	{
		// Line_H serves as the width of one full-size glyph.
		byte Line_H = Game.lineHeight;
		int lineWidth, byWidth, line;
		// byWidth is maxWidth rounded down to a whole number of full-size glyphs: maxWidth 100 and
		// lineHeight 12 give lineWidth 8 and byWidth 96. A maxWidth below the line height makes
		// lineWidth 0; the division below then throws, and an empty array is returned.
		lineWidth = maxWidth / Line_H;
		byWidth = lineWidth * Line_H;
		line = 0;
		String[] dss = null;
		try {
			line = 0;
			// Sized at one full-size glyph per character plus 50 spare lines, since forced breaks
			// can produce more lines than length / lineWidth.
			dss = new String[dataText.length() / lineWidth + 50];
			String dd = "";
			char cc;
			int charStride;
			int currentLineWidth = 0;
			int psi = 0;
			while(psi < dataText.length()) {
				/* 字体像素值 */
				cc = dataText.charAt(psi);
				charStride = Game.font.charWidth(cc);
				// A newline at the start of a line is dropped, so blank lines are never produced;
				// elsewhere it ends the current line through the flush after the if chain.
				if(cc == '\n') { // 遇到换行符
					if(currentLineWidth == 0) {
						psi++;
						continue;
					}
					psi++;
					currentLineWidth = 0;
				}
				else if(cc == '@') {
					// An '@' marker runs from '@' through the next '^' within ten characters, and
					// the digits in between choose its width: 15 for codes 0 to 3, 19 for code 4,
					// 0 otherwise. The marker is copied whole, so "@4^" enters the line as one
					// 19-wide unit.
					String subStr = "@";
					String mm = "";
					int ci = psi;
					{
						for(int i2 = psi + 1; i2 < psi + 1 + 10; i2++) {
							char ck = dataText.charAt(i2);
							if(ck != '^') {
								mm = new StringBuffer().append(mm).append(ck).toString();
							} else {
								ci = i2 + 1;
								break;
							}
						}
					}
					int temp = 0;
					switch(Integer.parseInt(mm)) {
							case 0:
							case 1:
							case 2:
							case 3:
								temp = 15;
								break;
							case 4:
								temp = 19;
								break;
							default:
								break;
					}
					subStr = new StringBuffer().append(subStr).append(mm).toString();
					subStr = new StringBuffer().append(subStr).append('^').toString();
					if(currentLineWidth + temp <= byWidth) {
						dd = new StringBuffer().append(dd).append(subStr).toString();
						psi = ci;
						currentLineWidth += temp;
						continue;
					}
					// If the marker does not fit, the line is flushed and psi stays on the '@', so
					// the marker is retried at the start of the next line.
					currentLineWidth = 0;
					dss[line] = dd;
					line++;
					dd = "";
					continue;
				}
				else if(cc == '&') {
					// An '&' marker copies everything through the next '^' plus the character
					// after it as one unit, and only that character's font width counts toward the
					// line.
					String subStr = "&";
					{
						for(int i2 = psi + 1; i2 < psi + 1 + 10; i2++) {
							char ck = dataText.charAt(i2);
							subStr = new StringBuffer().append(subStr).append(ck).toString();
							if(ck == '^') {
								psi = i2+1;
								break;
							}
						}
					}
					cc = dataText.charAt(psi);
					charStride = Game.font.charWidth(cc);
					subStr = new StringBuffer().append(subStr).append(cc).toString();
					if(currentLineWidth + charStride <= byWidth) {
						dd = new StringBuffer().append(dd).append(subStr).toString();
						currentLineWidth += charStride;
						psi++;
						continue;
					}
					// When the unit does not fit, it starts the next line with its width already
					// counted.
					dss[line] = dd;
					line++;
					currentLineWidth = charStride;
					dd = subStr;
					psi += 1;
					continue;
				}
				else {
					// 其它字符宽度默认为字体高度
					if(!((cc >= '0' && cc <= '9') || (cc >= 'a' && cc <= 'z') || cc >= 'A' && cc <= 'Z'
					    || (cc == ',' || cc == '!' || cc == ':' || cc == '.' || cc == '/'
					    || cc == '?' || cc == ';' || cc == '~' || cc == '(' || cc == ')'
					    || cc == '[' || cc == ']' || cc == '<' || cc == '>' || cc == ' ' || cc == '-' || cc == '@' || cc == '"' || cc == '_'))
						&& cc != '\u3000' && cc != '\u201c' && cc != '\u201d')
						charStride = Line_H;
					// ASCII letters, digits and the listed punctuation, plus the full-width space
					// and curly quotes, keep their font width; every other character counts as
					// Line_H.
					if(currentLineWidth + charStride <= byWidth) {
						dd = new StringBuffer().append(dd).append(cc).toString();
						currentLineWidth += charStride;
						psi++;
						continue;
					}
					// On overflow the width restarts at 0 and one of three cases applies. A
					// character followed by '^' is kept and the '^' skipped. A listed CJK
					// punctuation mark stays at the end of the full line. Any other character is
					// left unconsumed to start the next line. At byWidth 96, eight full-size
					// characters fill a line, and a following '，' still joins it as the ninth.
					currentLineWidth = 0;
					if(psi + 1 < dataText.length() && dataText.charAt(psi + 1) == '^') {
						dd = new StringBuffer().append(dd).append(cc).toString();
						psi += 2;
					} else if(cc == '\uff0c' || cc == '\uff01' || cc == '\u3002' || cc == '\u2026' || cc == '\uff5e' || cc == '\uff0f'
					    || cc == '\u300a' || cc == '\u300b' || cc == '\uff1f' || cc == '\u3001' || cc == '\uff1b' || cc == '\uff1a'
					    || cc == '\uff08' || cc == '\uff09' || cc == '\uff3b' || cc == '\uff3d' || cc == '\u3000'
					    || cc == '\u201c' || cc == '\u201d') {
						// 行尾标点不放到下一行开头
						dd = new StringBuffer().append(dd).append(cc).toString();
						psi += 1;
					}
				}
				dss[line] = dd;
				line++;
				dd = "";
			}
			// Text left over after the loop becomes the last line.
			if(!dd.equals("")) {
				dss[line] = dd;
				line++;
			}
		} catch(Exception e) {
			e.printStackTrace();
		} // 截取后的返回字符串信息
		// Only the filled lines are copied out. If an exception, such as a marker running past the
		// end of the text, stops the loop, the lines completed so far are returned.
		String a[] = new String[line];
		for(int i2 = 0; i2 < line; i2++)
			a[i2] = dss[i2];
		return a;
	}
}
