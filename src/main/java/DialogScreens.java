/*
 * Scripted event steps for dialogue and story scenes, each taking the current EventScript and
 * reading its arguments from program, usually from index 2 onward. Most step methods either finish
 * at once by setting script.finished, or are called every tick until they set it. Dialogue works
 * as a pipeline: prepareDialogText wraps the text with wrapText and calls parseMarkup for the
 * first two-line page, advanceTextCursor moves the reveal cursor each tick and turns the page on
 * the action key, and drawDialogBox paints whatever table and scratch currently allow. Pop-up
 * boxes share the static EventScript.fadeTicks zoom counter, which their tick methods reset to 4.
 * Transition effects share Game.instance.values and Game.instance.itemCounts as pixel buffers.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogScreens {
	/**
	 * Frames of blur left in the fade; set by startFade and counted down once per call to
	 * blurFadeFrame.
	 */
	private int fadeFrames = 0;

	/**
	 * program[2] is the number of candidate spots, and each spot takes three entries from index 3:
	 * row, column, direction. With spot 1 the column is program[7], the row is program[6] and the
	 * direction is program[8].
	 */
	public static void placePlayer(EventScript script) {
		int spotCount = script.program[2];
		int spot = GameUtils.randomRangeSum(0, spotCount - 1);
		// Each tile is 24 pixels, and the +12 puts the hero at the tile's centre, so tile column 5
		// gives pixel x 132.
		Game.hero.pixelX = script.program[4 + spot * 3] * 24 + 12;
		Game.hero.pixelY = script.program[3 + spot * 3] * 24 + 12;
		// The tile fields are derived from the new pixel position before the hero is set to action
		// 0 and turned to face the spot's direction.
		Game.hero.syncTileFromPixels();
		Game.hero.setAction((byte) 0);
		Game.hero.setDirection((byte) script.program[5 + spot * 3]);
		Game.hero.updateFrame();
	}

	/**
	 * Sets up a 40 by 40 ARGB block filled with the current EventScript.salt colour. script.count
	 * takes program[2], the number of extra steps stepColorFlash runs before it finishes.
	 */
	public static void initTransitionBuffer(EventScript script) {
		script.count = script.program[2];
		Game.instance.values = new int[40 * 40];
		int i = 0;
		while (i < Game.instance.values.length) {
			Game.instance.values[i] = EventScript.salt;
			i++;
		}
	}

	/**
	 * Called once per tick while the flash runs. Each call toggles EventScript.salt between two
	 * opaque colours and refills the block. Any other salt value is left as it is. With count N
	 * the step runs N+1 times. On the last run it drops the buffer and finishes.
	 */
	public static void stepColorFlash(EventScript script) {
		switch (EventScript.salt) {
		case 0xff000000:
			EventScript.salt = 0xfff41111;
			break;
		case 0xfff41111:
			EventScript.salt = 0xff000000;
			break;
		}
		int i = 0;
		while (i < Game.instance.values.length) {
			Game.instance.values[i] = EventScript.salt;
			i++;
		}
		if (script.count > 0) {
			script.count--;
			return;
		}
		// drawTransitionTiles reads this buffer, so it must not be drawn after this point.
		Game.instance.values = null;
		script.count = 0;
		script.finished = true;
	}

	/**
	 * Tiles the single 40 by 40 block across 6 columns and 8 rows, which covers 240 by 320 pixels.
	 * Alpha is processed, so the buffer's alpha bits take effect. Game.instance.values must have
	 * been set by initTransitionBuffer.
	 */
	public static void drawTransitionTiles(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(0x000000);
		int row = 0;
		while (row < 8) {
			int col = 0;
			while (col < 6) {
				g.drawRGB(Game.instance.values, 0, 40, col * 40, row * 40, 40, 40, true);
				col++;
			}
			row++;
		}
	}

	/**
	 * Sets up a dialogue step. The speaker comes from findActor(program[2], program[3]) and the
	 * caption string from program[5]. The body string is program[6] plus the hero's state, wrapped
	 * to the box width, and then parseMarkup prepares its first two-line page. The portrait frame
	 * comes from program[4].
	 */
	public static void prepareDialogText(EventScript script) {
		script.target = Game.findActor(script.program[2], script.program[3]);
		// For program[2] == -1 the caption index is offset by the found actor's state, so that
		// actor must exist in this case.
		if (script.program[2] == -1) {
			script.caption = Game.instance.getScript().strings[(short) (script.program[5] + script.target.state)];
		} else {
			script.caption = Game.instance.getScript().strings[script.program[5]];
		}
		try {
			// The box leaves one character of margin on each side. With screen width 240 and
			// character width 12 this gives (240 - 24) / 12 = 18 columns, and wrapText receives
			// 216 pixels.
			script.columns = (byte) ((Game.screenWidth - (Game.charWidth << 1)) / Game.charWidth);
			script.lines = wrapText(Game.instance.getScript().strings[(short) (script.program[6] + Game.hero.state)],
					Game.charWidth * script.columns, 0);
			script.lineCount = 0;
			parseMarkup(script);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no actor found, flagged and frame keep their earlier values.
		if (script.target != null) {
			script.flagged = script.target.isMovingOnAxis();
			// Values up to 20 are used directly as the frame. Codes 98 and 99 choose a frame from
			// the actor's state 0 to 2; for example 98 with state 1 gives 7. Any other value above
			// 20, or any other state, leaves frame unchanged.
			if (script.program[4] > 20) {
				switch (script.program[4]) {
				case 98:
					switch (script.target.state) {
					case 0:
						script.frame = 3;
						break;
					case 1:
						script.frame = 7;
						break;
					case 2:
						script.frame = 11;
						break;
					}
					break;
				case 99:
					switch (script.target.state) {
					case 0:
						script.frame = 0;
						break;
					case 1:
						script.frame = 5;
						break;
					case 2:
						script.frame = 9;
						break;
					}
					break;
				}
			} else {
				script.frame = script.program[4];
			}
		}
	}

	/**
	 * Per-tick driver for dialogue text. Nothing moves while checkIntegrity15 returns true or
	 * while paused; otherwise advanceTextCursor runs once.
	 */
	public final void advanceTextIfReady(EventScript script, boolean paused) {
		if (GameCanvas.checkIntegrity15())
			return;
		if (paused)
			return;
		advanceTextCursor(script);
	}

	/**
	 * Draws four nested filled rectangles, each inset from the last, to form a bevelled border.
	 * Mirrored corner images are then placed on all four corners. The last parameter is not read.
	 */
	public static void drawPanelFrame(Graphics g, int x, int y, int w, int h, boolean flag) {
		g.setClip(x, y, w, h);
		g.setColor(0xa77838);
		g.fillRect(x, y, w, h);
		g.setClip(x + 1, y + 1, w - 2, h - 2);
		g.setColor(0xffdb8c);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setClip(x + 2, y + 3, w - 4, h - 5);
		g.setColor(0x000002);
		g.fillRect(x + 2, y + 3, w - 4, h - 5);
		g.setClip(x + 3, y + 4, w - 6, h - 7);
		g.setColor(0x4d3a31);
		g.fillRect(x + 3, y + 4, w - 6, h - 7);
		// The clip is reset before the corner images so they can be drawn at the full rectangle
		// edges. The final reset keeps later drawing from being clipped to the panel.
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.drawImage(MenuScreen.reserveImageB, x, y, 0);
		// Anchor 36 is BOTTOM|LEFT, so this image sits with its bottom edge on y + h.
		g.drawImage(MenuScreen.reserveImageA, x, y + h, 36);
		GameUtils.drawTransformed(g, MenuScreen.reserveImageB, 0, 0, MenuScreen.reserveImageB.getWidth(),
				MenuScreen.reserveImageB.getHeight(), x + w - MenuScreen.reserveImageB.getWidth(), y,
				GameUtils.transformMirror);
		GameUtils.drawTransformed(g, MenuScreen.reserveImageA, 0, 0, MenuScreen.reserveImageA.getWidth(),
				MenuScreen.reserveImageA.getHeight(), x + w - MenuScreen.reserveImageA.getWidth(),
				y + h - MenuScreen.reserveImageA.getHeight(), GameUtils.transformMirror);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}

	/**
	 * The box holds two text lines plus padding and sits 10 pixels above the button image. Its
	 * panel is a fixed 240 pixels wide. Characters on each line are drawn from index 0 up to that
	 * line's cursor in scratch, using the reveal stage in table.
	 */
	public final void drawDialogBox(EventScript script, Graphics g) {
		int boxHeight = (Game.lineHeight << 1) + 10;
		int boxTop = Game.screenHeight - boxHeight - 10 - Game.imgButton.getHeight();
		byte charW = Game.charWidth;
		drawPanelFrame(g, 0, boxTop - 4, 240, boxHeight + 14, false);
		// When flagged and a frame is set, the portrait is drawn at the left and the name tag at
		// the right. Otherwise the portrait is drawn from the screen's right edge with the other
		// draw flag, and the tag is placed at x 3. In both cases the tag is as wide as the
		// caption's characters plus 8 pixels.
		if (script.flagged && script.frame != -1) {
			CartoonData.draw(g, Game.animFramesT, Game.animSetT, script.frame, 3, boxTop - 4, false, false);
			drawPanelFrame(g, Game.screenWidth - (script.caption.length() * Game.charWidth + 6) - 6,
					boxTop - 4 - (Game.lineHeight + 8), script.caption.length() * Game.charWidth + 8,
					Game.lineHeight + 8, false);
			g.setColor(0xffdb8c);
			g.drawString(script.caption, Game.screenWidth - (script.caption.length() * Game.charWidth + 6) - 2,
					boxTop - (Game.lineHeight + 6), 0);
		} else {
			CartoonData.draw(g, Game.animFramesT, Game.animSetT, script.frame, Game.screenWidth, boxTop - 4, true,
					false);
			drawPanelFrame(g, 3, boxTop - 4 - (Game.lineHeight + 8), script.caption.length() * Game.charWidth + 8,
					Game.lineHeight + 8, false);
			g.setColor(0xffdb8c);
			g.drawString(script.caption, 7, boxTop - (Game.lineHeight + 6), 0);
		}
		int textColor = 0xffdb8c;
		int textY = boxTop + 10;
		try {
			byte lineHeight = Game.lineHeight;
			int firstX = 0;
			// A colour markup entry sets this for the next drawn character only, which then resets
			// it to -1.
			int pendingColor = -1;
			if (script.buffer[0] > 0) {
				int i = 0;
				while (i <= script.scratch[0]) {
					char ch = script.lines[script.lineCount].charAt(i);
					// table values 0..3 are the reveal stage of a character, 100+ a colour markup
					switch (script.table[0][i]) {
					// Stage 0 draws grey, or the pending colour lightened by OR-ing in 0x808080.
					// Stages 1 and 2 draw 2 and 1 pixels higher, and stage 3 draws at rest, so
					// each character drops into place over three ticks.
					case 0:
						if (pendingColor == -1)
							g.setColor(128, 128, 128);
						else {
							g.setColor(pendingColor | 0x808080);
							pendingColor = -1;
						}
						g.drawChar(ch, charW + firstX, textY, 0);
						break;
					case 1:
						if (pendingColor == -1)
							g.setColor(textColor);
						else {
							g.setColor(pendingColor);
							pendingColor = -1;
						}
						g.drawChar(ch, charW + firstX, textY - 2, 0);
						break;
					case 2:
						if (pendingColor == -1)
							g.setColor(textColor);
						else {
							g.setColor(pendingColor);
							pendingColor = -1;
						}
						g.drawChar(ch, charW + firstX, textY - 1, 0);
						break;
					case 3:
						if (pendingColor == -1)
							g.setColor(textColor);
						else {
							g.setColor(pendingColor);
							pendingColor = -1;
						}
						g.drawChar(ch, charW + firstX, textY, 0);
						break;
					case 100:
						pendingColor = 0xff0000;
						break;
					case 101:
						pendingColor = 0xff0000;
						break;
					case 102:
						pendingColor = 0xff0000;
						break;
					}
					// Only visible characters advance x. Hidden tag characters (value 4) and
					// marker entries of 10 or more take no width.
					if (script.table[0][i] >= 0 && script.table[0][i] <= 3) {
						firstX += Game.font.charWidth(ch);
					}
					i++;
				}
			}
			int secondX = 0;
			if (script.buffer[1] > 0) {
				// The second line is drawn only once the first line's cursor is on its last index
				// and that character has fully settled.
				if (script.scratch[0] == script.buffer[0] - 1 && script.table[0][script.buffer[0] - 1] >= 3) {
					int i = 0;
					while (i <= script.scratch[1]) {
						char ch = script.lines[script.lineCount + 1].charAt(i);
						switch (script.table[1][i]) {
						case 0:
							if (pendingColor == -1)
								g.setColor(128, 128, 128);
							else {
								g.setColor(pendingColor | 0x808080);
								pendingColor = -1;
							}
							g.drawChar(ch, charW + secondX, textY + lineHeight, 0);
							break;
						case 1:
							if (pendingColor == -1)
								g.setColor(textColor);
							else {
								g.setColor(pendingColor);
								pendingColor = -1;
							}
							g.drawChar(ch, charW + secondX, textY + lineHeight - 2, 0);
							break;
						case 2:
							if (pendingColor == -1)
								g.setColor(textColor);
							else {
								g.setColor(pendingColor);
								pendingColor = -1;
							}
							g.drawChar(ch, charW + secondX, textY + lineHeight - 1, 0);
							break;
						case 3:
							if (pendingColor == -1)
								g.setColor(textColor);
							else {
								g.setColor(pendingColor);
								pendingColor = -1;
							}
							g.drawChar(ch, charW + secondX, textY + lineHeight, 0);
							break;
						case 100:
							pendingColor = 0xff0000;
							break;
						case 101:
							pendingColor = 0xff0000;
							break;
						case 102:
							pendingColor = 0xff0000;
							break;
						}
						if (script.table[1][i] >= 0 && script.table[1][i] <= 3) {
							secondX += Game.font.charWidth(ch);
						}
						i++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The page is done when the last line's final entry has reached stage 3. The end marker
		// then bobs by frameCounter % 3 pixels.
		int pageDone = 0;
		if (script.buffer[1] > 0) {
			if (script.scratch[1] >= script.buffer[1] - 1 && script.table[1][script.buffer[1] - 1] >= 3) {
				pageDone = 1;
			}
		} else if (script.scratch[0] >= script.buffer[0] - 1 && script.table[0][script.buffer[0] - 1] >= 3) {
			pageDone = 1;
		}
		if (pageDone != 0) {
			g.drawImage(Game.endImage, Game.screenWidth - Game.charWidth,
					Game.screenHeight - Game.lineHeight - 10 - Game.imgButton.getHeight() + Game.frameCounter % 3, 0);
		}
	}

	/**
	 * Splits string program[2] into chunks of 8 characters, with the last chunk taking the rest. A
	 * 20-character text gives count 2 + 1 = 3: [0,8), [8,16) and [16,20). A text of 8 or fewer
	 * characters, even an empty one, gives one line holding the whole text.
	 */
	public final void wrapTextLines(EventScript script) {
		short textId = script.program[2];
		try {
			String text = Game.instance.getScript().strings[textId];
			byte count = 1;
			if (text.length() > 8) {
				count = (byte) (text.length() / 8);
				if (text.length() % 8 != 0)
					count++;
			}
			script.lines = new String[count];
			int i = 0;
			while (i < count) {
				if (i == count - 1)
					script.lines[i] = text.substring(i << 3);
				else
					script.lines[i] = text.substring(i << 3, (i << 3) + 8);
				i++;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		Game.instance.repaint();
	}

	/**
	 * Draws the lines from wrapTextLines centred in a box 10 characters wide and one line taller
	 * than the text. The box zooms in from the screen centre while EventScript.fadeTicks is above
	 * 1.
	 */
	public final void drawCenteredText(EventScript script, Graphics g) {
		int height = Game.lineHeight * (script.lines.length + 1);
		int width = Game.charWidth * 10;
		int top = Game.screenHeight / 2 - height / 2;
		int left = Game.screenWidth / 2 - width / 2;
		// Each draw lowers fadeTicks and divides the size by it. Starting from 4, the box is drawn
		// at 1/3, then 1/2, then full size. The text appears on the third draw, when fadeTicks
		// reaches 1.
		if (EventScript.fadeTicks > 1) {
			EventScript.fadeTicks--;
			left = (Game.screenWidth >> 1) - ((Game.screenWidth >> 1) - left) / EventScript.fadeTicks;
			top = (Game.screenHeight >> 1) - ((Game.screenHeight >> 1) - top) / EventScript.fadeTicks;
			width /= EventScript.fadeTicks;
			height /= EventScript.fadeTicks;
		}
		// The box is widened when the line count plus 2, counted in character widths, is at least
		// the default width.
		if ((script.lines.length + 2) * Game.charWidth >= width) {
			drawPanelFrame(g, left, top, (script.lines.length + 2) * Game.charWidth, height, false);
		} else {
			drawPanelFrame(g, left, top, width, height, false);
		}
		if (EventScript.fadeTicks > 1)
			return;
		g.setColor(0xffdb8c);
		short line = 0;
		while (line < script.lines.length) {
			g.drawString(script.lines[line], Game.screenWidth / 2, top + 10 + Game.lineHeight * line, 17);
			line++;
		}
	}

	/**
	 * Holds the box for 24 unpaused ticks after its zoom finishes. It then finishes the step and
	 * resets fadeTicks to 4, so the next box zooms again.
	 */
	public static void tickFadeCounter(EventScript script, boolean paused) {
		if (EventScript.fadeTicks > 1)
			return;
		if (paused)
			return;
		if (script.revealed < 24)
			script.revealed += 1;
		if (script.revealed == 24) {
			script.finished = true;
			script.revealed = 0;
			EventScript.fadeTicks = 4;
		}
	}

	/**
	 * program[4] == 0 adds party member program[2] (1 or 2), and program[4] == 1 removes that
	 * member. Other values change nothing, but the object list is rebuilt and the step finishes in
	 * every case.
	 */
	public static void applyMenuChoice(EventScript script) {
		if (script.program[4] == 0) {
			switch (script.program[2]) {
			case 1:
				Game.instance.addHero((short) 1);
				// A joining member whose lastDirection is below the lead's takes over the lead's
				// lastDirection and price before its stats and skills are rebuilt.
				if (Game.instance.altPlayer.lastDirection < Game.instance.leadPlayer.lastDirection) {
					Game.instance.altPlayer.lastDirection = Game.instance.leadPlayer.lastDirection;
					Game.instance.altPlayer.price = Game.instance.leadPlayer.price;
				}
				Game.instance.altPlayer.refreshStats();
				Game.instance.altPlayer.initSkills();
				break;
			case 2:
				Game.instance.addHero((short) 2);
				if (Game.instance.footerPanel.lastDirection < Game.instance.leadPlayer.lastDirection) {
					Game.instance.footerPanel.lastDirection = Game.instance.leadPlayer.lastDirection;
					Game.instance.footerPanel.price = Game.instance.leadPlayer.price;
				}
				Game.instance.footerPanel.refreshStats();
				Game.instance.footerPanel.initSkills();
				break;
			}
		}
		if (script.program[4] == 1) {
			switch (script.program[2]) {
			case 1:
				Game.removeHero((short) 1);
				break;
			case 2:
				Game.removeHero((short) 2);
				break;
			}
		}
		Game.instance.rebuildObjectList();
		script.finished = true;
	}

	/**
	 * Waits until Game.phase returns to 0; loadTargetList sets it to 1.
	 */
	public static void waitUntilReady(EventScript script, boolean paused) {
		if (paused)
			return;
		if (Game.phase == 0)
			script.finished = true;
	}

	/**
	 * program[2] sets the level. Entries from index 3 that are 2 or less are added as heroes, and
	 * entries from 3 to 49 are collected in order into mapBytes.
	 */
	public static void loadTargetList(EventScript script) {
		Game.selectedIndex = -1;
		byte itemCount = 0;
		Game.level = (byte) script.program[2];
		short i = 3;
		// A first pass counts the entries so mapBytes is sized exactly. For example {_, _, 5, 0,
		// 7, 2, 12} sets level 5, adds heroes 0 and 2, and gives mapBytes {7, 12}.
		while (i < script.program.length) {
			if (script.program[i] <= 2)
				Game.instance.addHero(script.program[i]);
			if (script.program[i] >= 3 && script.program[i] <= 49)
				itemCount++;
			i++;
		}
		Game.instance.mapBytes = new byte[itemCount];
		byte slot = 0;
		short j = 3;
		while (j < script.program.length) {
			if (script.program[j] >= 3 && script.program[j] <= 49) {
				Game.instance.mapBytes[slot] = (byte) script.program[j];
				slot++;
			}
			j++;
		}
		Game.phase = 1;
	}

	/**
	 * Puts the save-slot list back at the first record, with its cursor and scroll at the top.
	 */
	public static void resetScrollState() {
		Game.instance.mode = 0;
		MenuScreen.cursorRow = 0;
		MenuScreen.scrollOffset = 0;
		Game.loading = true;
	}

	/**
	 * Draws the save screen: a framed backdrop, a scroll bar, and three record panels 71 pixels
	 * apart, starting at scrollOffset. The cursor border blinks between white and brown.
	 */
	public static void drawSaveMenu(Graphics g) {
		g.setColor(0x4d3a31);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(0x000100);
		g.drawRect(0, 0, Game.screenWidth - 1, Game.screenHeight - 1);
		g.setColor(0xfeb650);
		g.drawRect(1, 1, Game.screenWidth - 3, Game.screenHeight - 3);
		g.setColor(0x000100);
		g.drawRect(2, 2, Game.screenWidth - 5, Game.screenHeight - 5);
		g.drawImage(MenuScreen.backIcon, Game.screenWidth - 3, Game.screenHeight - 2, 40);
		g.drawImage(MenuScreen.frameImage, 0, 0, 0);
		GameUtils.drawSubImage(g, MenuScreen.frameImage, Game.screenWidth - MenuScreen.frameImage.getWidth(), 0, 0,
				GameUtils.transformMirror);
		GameUtils.drawSubImage(g, MenuScreen.frameImage, 0, Game.screenHeight - MenuScreen.frameImage.getHeight(), 0,
				GameUtils.transformMirrorRot180);
		GameUtils.drawSubImage(g, MenuScreen.frameImage, Game.screenWidth - MenuScreen.frameImage.getWidth(),
				Game.screenHeight - MenuScreen.frameImage.getHeight(), 0, GameUtils.transformRot180);
		g.drawImage(MenuScreen.tileImage, Game.screenWidth >> 1, 10, 17);
		g.drawImage(MenuScreen.slotImage7, (Game.screenWidth >> 1) - 1, 10, 17);
		MenuScreen.drawPanel(g, 4, 45, 231, Game.screenHeight - 100);
		g.setClip(5, 47, 10, 150);
		g.drawImage(MenuScreen.scrollBarImage, 5, 47, 0);
		g.setClip(5, 190, 10, 150);
		g.drawImage(MenuScreen.scrollBarImage, 5, 264, 36);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		// At the last scroll offset the thumb is pinned to y 248. Otherwise it moves 177 pixels
		// over the range; for example, with categoryCount 6 and offset 1 it sits at 71 + 177/3 =
		// 130. When categoryCount is 3 the only offset, 0, takes this first branch, so there is no
		// division by zero.
		if (MenuScreen.scrollOffset == MenuScreen.categoryCount - 3) {
			g.drawImage(MenuScreen.scrollThumbImage, 6, 248, 0);
		} else {
			g.drawImage(MenuScreen.scrollThumbImage, 6,
					71 + MenuScreen.scrollOffset * 177 / (MenuScreen.categoryCount - 3), 0);
		}
		int slot = MenuScreen.scrollOffset;
		while (slot < 3 + MenuScreen.scrollOffset) {
			MenuScreen.drawPanel(g, 19, 50 + 71 * (slot - MenuScreen.scrollOffset), 211, 67);
			g.setColor(0xa77833);
			MenuScreen.drawBorder(g, 23, 54 + 71 * (slot - MenuScreen.scrollOffset), 203, 59);
			g.setColor(0);
			// A record whose first field equals the marker string is shown as empty. Other records
			// show their slot number and place name, with the time string on the line below.
			if (Game.saveRecords[slot][0].equals("空")) {
				g.drawString("记录" + (slot + 1) + ": " + "无记录", Game.screenWidth >> 1,
						60 + 71 * (slot - MenuScreen.scrollOffset), 17);
			} else {
				g.drawString("记录" + (slot + 1) + ": " + Game.saveRecords[slot][1], Game.screenWidth >> 1,
						60 + 71 * (slot - MenuScreen.scrollOffset), 17);
				g.drawString(Game.saveRecords[slot][0], Game.screenWidth >> 1,
						60 + 71 * (slot - MenuScreen.scrollOffset) + Game.lineHeight, 17);
			}
			slot++;
		}
		if (Game.instance.menu.isBlinkOn(MenuScreen.blinkDivisor, 2)) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0xa77833);
		}
		MenuScreen.drawBorder(g, 23, 54 + 71 * MenuScreen.cursorRow, 203, 59);
	}

	/**
	 * mode is the selected record's absolute index. cursorRow is its row within the three-row
	 * window, and scrollOffset is the first visible record, so mode always equals scrollOffset +
	 * cursorRow.
	 */
	public static void handleRecordInput(EventScript script) {
		if (Game.consumeKey(11) || Game.consumeKey(2)) {
			Game.instance.mode--;
			// Moving up from the first record wraps to the last, showing it on the bottom row of
			// the final window.
			if (Game.instance.mode < 0) {
				Game.instance.mode = (byte) (MenuScreen.categoryCount - 1);
				MenuScreen.cursorRow = 2;
				MenuScreen.scrollOffset = (short) (MenuScreen.categoryCount - 3);
				return;
			}
			MenuScreen.cursorRow--;
			if (MenuScreen.cursorRow < 0) {
				MenuScreen.cursorRow = 0;
				MenuScreen.scrollOffset--;
				if (MenuScreen.scrollOffset < 0) {
					MenuScreen.scrollOffset = 0;
				}
			}
		}
		if (Game.consumeKey(13) || Game.consumeKey(8)) {
			Game.instance.mode++;
			// Moving down past the last record wraps to the top. For example, with categoryCount 5
			// mode 4 goes to 0.
			if (Game.instance.mode >= MenuScreen.categoryCount) {
				Game.instance.mode = 0;
				MenuScreen.cursorRow = 0;
				MenuScreen.scrollOffset = 0;
				return;
			}
			MenuScreen.cursorRow++;
			if (MenuScreen.cursorRow >= 3) {
				MenuScreen.cursorRow = 2;
				MenuScreen.scrollOffset++;
				if (MenuScreen.scrollOffset >= MenuScreen.categoryCount - 3) {
					MenuScreen.scrollOffset = (short) (MenuScreen.categoryCount - 3);
				}
			}
		}
		// Confirming writes every part of the game state into the selected slot, then stamps that
		// slot's record with the current time and place name. The step finishes and loading is
		// cleared.
		if (Game.isActionPressed()) {
			Game.animFrame3 = Game.instance.mode;
			Game.resetKeys();
			GameUtils.saveOptionText();
			GameUtils.syncRoleSlots();
			GameUtils.captureRoleSlots();
			GameUtils.saveMapIndex();
			GameUtils.saveStory();
			GameUtils.saveRoles();
			GameUtils.saveSkills();
			GameUtils.saveSettings();
			GameUtils.savePromo();
			GameUtils.saveInventory();
			GameUtils.saveStats();
			Game.saveRecords[Game.animFrame3][0] = Game.currentTimeString();
			Game.saveRecords[Game.animFrame3][1] = Game.getPlaceName(Game.pendingValue);
			Game.loading = false;
			script.finished = true;
		}
		// Key 18 cancels. The script is reset and given a waitTicks of -6 before it finishes.
		if (Game.consumeKey(18)) {
			script.reset();
			script.waitTicks = -6;
			Game.loading = false;
			script.finished = true;
		}
	}

	/**
	 * program[2] is a 1-based index into Hero.defaultPair, and program[3] is added to that entry.
	 */
	public static void addStatValue(EventScript script) {
		Hero.defaultPair[script.program[2] - 1] += script.program[3];
		script.finished = true;
	}

	public static void markStepDone(EventScript script) {
		script.finished = true;
	}

	/**
	 * Map values 21, 9, 24 and 27 each choose a shop stock list. Any other value keeps the stock
	 * set earlier. The menu then opens in state 30 on its first tab.
	 */
	public static void openScreenForState(EventScript script) {
		GameCanvas.getInstance().reset();
		if (Game.pendingValue == 21) {
			MenuScreen.shopStock = MenuScreen.shopItemsA;
		} else if (Game.pendingValue == 9) {
			MenuScreen.shopStock = MenuScreen.shopItemsB;
		} else if (Game.pendingValue == 24) {
			MenuScreen.shopStock = MenuScreen.shopItemsC;
		} else if (Game.pendingValue == 27) {
			MenuScreen.shopStock = MenuScreen.shopItemsD;
		}
		Game.inMenu = true;
		Game.instance.menu.tabIndex = 0;
		MenuScreen.setState((byte) 30);
		script.finished = true;
	}

	/**
	 * Places actor (program[2], program[3]) at pixel position (program[5], program[6]). When
	 * program[7] is 1 the camera is also centred on it. The step finishes even if no actor is
	 * found.
	 */
	public static void setSpritePosition(EventScript script) {
		script.target = Game.findActor(script.program[2], script.program[3]);
		if (script.target != null) {
			script.target.pixelX = script.program[5];
			script.target.pixelY = script.program[6];
			if (script.program[7] == 1) {
				Game.instance.cursorX = script.target.pixelX;
				Game.instance.cursorY = script.target.pixelY;
				Game.instance.centerCamera();
			}
		}
		script.finished = true;
	}

	public static void switchActiveCharacter(EventScript script) {
		// Marking finished does not return, so the swap below still runs when the chosen character
		// is already active.
		if (Game.hero.state == script.program[2]) {
			script.finished = true;
		}
		// Clears blocked and arrived on every player. The chosen character then takes the current
		// hero's position, tiles and facing, and becomes Game.hero. Only the new hero is left
		// blocked and arrived.
		short i = 0;
		while (i < Game.players.length) {
			Game.players[i].blocked = false;
			Game.players[i].arrived = false;
			i++;
		}
		switch (script.program[2]) {
		case 0:
			Game.instance.leadPlayer.pixelX = Game.hero.pixelX;
			Game.instance.leadPlayer.pixelY = Game.hero.pixelY;
			Game.instance.leadPlayer.tileCol = Game.hero.tileCol;
			Game.instance.leadPlayer.tileRow = Game.hero.tileRow;
			Game.instance.leadPlayer.setDirection(Game.hero.direction);
			Game.instance.leadPlayer.setAction((byte) 0);
			Game.instance.leadPlayer.updateFrame();
			Game.hero = Game.instance.leadPlayer;
			break;
		case 1:
			Game.instance.altPlayer.pixelX = Game.hero.pixelX;
			Game.instance.altPlayer.pixelY = Game.hero.pixelY;
			Game.instance.altPlayer.tileCol = Game.hero.tileCol;
			Game.instance.altPlayer.tileRow = Game.hero.tileRow;
			Game.instance.altPlayer.setDirection(Game.hero.direction);
			Game.instance.altPlayer.setAction((byte) 0);
			Game.instance.altPlayer.updateFrame();
			Game.hero = Game.instance.altPlayer;
			break;
		case 2:
			Game.instance.footerPanel.pixelX = Game.hero.pixelX;
			Game.instance.footerPanel.pixelY = Game.hero.pixelY;
			Game.instance.footerPanel.tileCol = Game.hero.tileCol;
			Game.instance.footerPanel.tileRow = Game.hero.tileRow;
			Game.instance.footerPanel.setDirection(Game.hero.direction);
			Game.instance.footerPanel.setAction((byte) 0);
			Game.instance.footerPanel.updateFrame();
			Game.hero = Game.instance.footerPanel;
			break;
		}
		Game.hero.blocked = true;
		Game.hero.arrived = true;
		script.finished = true;
	}

	/**
	 * Sets the map mode to 1 when program[2] is 0, and to 0 for any other value.
	 */
	public static void setSettingFlag(EventScript script) {
		TileMap.getInstance().mode = 0;
		if (script.program[2] == 0) {
			TileMap.getInstance().mode = 1;
		}
		script.finished = true;
	}

	public static void completeStep(EventScript script) {
		script.finished = true;
	}

	/**
	 * Reads (character, skill) pairs from program index 2 onward into points, which holds at most
	 * 3 pairs. Each pair is taught to the lead (0), alt (1) or footer (2) player. The step stays
	 * running so drawSkillList can show the result.
	 */
	public static void loadSkillList(EventScript script) {
		script.caption = "获得技能";
		script.points = new int[3][2];
		short row = 0;
		while (row < script.points.length) {
			short col = 0;
			while (col < script.points[row].length) {
				script.points[row][col] = 0;
				col++;
			}
			row++;
		}
		short pos = 2;
		while (pos < script.program.length) {
			// Pair n starts at program index 2 + 2n, so (pos - 2) / 2 is its row.
			script.points[(pos - 2) / 2][0] = script.program[pos];
			script.points[(pos - 2) / 2][1] = script.program[pos + 1];
			switch (script.program[pos]) {
			case 0:
				Game.instance.leadPlayer.learnSkill(script.program[pos + 1]);
				break;
			case 1:
				Game.instance.altPlayer.learnSkill(script.program[pos + 1]);
				break;
			case 2:
				Game.instance.footerPanel.learnSkill(script.program[pos + 1]);
				break;
			}
			pos += 2;
		}
	}

	/**
	 * Starts a blur fade lasting program[2] frames over a screen capture taken by captureScreen.
	 */
	public final void startFade(EventScript script) {
		fadeFrames = script.program[2];
		Game.instance.captureScreen();
	}

	/**
	 * Draws the captured screen buffer opaque, and only when one exists.
	 */
	public static void drawScreenBuffer(Graphics g) {
		if (Game.instance.itemCounts != null)
			g.drawRGB(Game.instance.itemCounts, 0, Game.screenWidth, 0, 0, Game.screenWidth, Game.screenHeight, false);
	}

	/**
	 * Each call blurs the buffer once. When the frame count is used up, it sets confirmed and
	 * finishes.
	 */
	public final void blurFadeFrame(EventScript script) {
		if (fadeFrames > 0) {
			fadeFrames--;
			int[] pixels = Game.instance.itemCounts;
			// The work is in place, so each pixel is averaged with a neighbour that is already
			// blurred, which smears colour rightward. The buffer must hold at least 240*320
			// values. Alpha is not kept, and red 0x20 beside 0x40 becomes 0x30.
			int i = 1;
			// average each pixel with its left neighbour, channel by channel
			while (i < 240 * 320) {
				int cur = pixels[i];
				int prev = pixels[i - 1];
				pixels[i] = (((cur & 0xff0000) + (prev & 0xff0000) >> 1) & 0xff0000)
						| (((cur & 0x00ff00) + (prev & 0x00ff00) >> 1) & 0x00ff00)
						| (((cur & 0x0000ff) + (prev & 0x0000ff) >> 1) & 0x0000ff);
				i++;
			}
		} else {
			Game.instance.confirmed = true;
			script.finished = true;
		}
	}

	/**
	 * Each unpaused tick, every player that is not blocked but still has arrived set walks toward
	 * the hero. The step finishes on a tick when no player qualifies.
	 */
	public static void moveEnemiesToward(EventScript script, boolean paused) {
		if (paused)
			return;
		int playerX = Game.hero.pixelX;
		int playerY = Game.hero.pixelY;
		boolean allArrived = true;
		int i = 0;
		while (i < Game.players.length) {
			if (!Game.players[i].blocked && Game.players[i].arrived) {
				allArrived = false;
				int walkerX = Game.players[i].pixelX;
				int walkerY = Game.players[i].pixelY;
				// A walker standing on the hero stops its animation, clears arrived and ends this
				// tick. The players after it wait until the next call.
				if (walkerX == playerX && walkerY == playerY) {
					Game.players[i].animMode = 1;
					Game.players[i].walkFrame = 0;
					Game.players[i].updateFrame();
					Game.players[i].arrived = false;
					return;
				}
				int dist = (int) Trig.sqrt((playerX - walkerX) * (playerX - walkerX)
						+ (playerY - walkerY) * (playerY - walkerY));
				// Movement is capped at the step size for the walker's pathStep. A walker 30
				// pixels away with step 4 moves 4 pixels.
				if (dist > Walker.stepSizes[Game.players[i].pathStep][0])
					dist = Walker.stepSizes[Game.players[i].pathStep][0];
				// Trig.angle takes dy first and measures with y up, as Walker.stepAlongPath uses it
				int angle = Trig.angle(playerY - walkerY, playerX - walkerX);
				// Trig results are scaled by 4096, so dividing by it leaves dist times the cosine
				// or sine. dy is negated to turn the y-up angle into screen y.
				int dx = dist * Trig.cos(angle * 25736 / 360) / 4096;
				int dy = -(dist * Trig.sin(angle * 25736 / 360) / 4096);
				byte oldDirection = Game.players[i].direction;
				Game.players[i].moveToward(dx, dy);
				if (oldDirection != Game.players[i].direction)
					Game.players[i].updateFrame();
				Game.players[i].pixelX += dx;
				Game.players[i].pixelY += dy;
				// The walker snaps onto the hero within 1 pixel, so rounding cannot leave it
				// oscillating short of the target.
				if (Math.abs(Game.players[i].pixelX - playerX) <= 1 && Math.abs(Game.players[i].pixelY - playerY) <= 1) {
					Game.players[i].pixelX = playerX;
					Game.players[i].pixelY = playerY;
				}
				Game.players[i].syncTileFromPixels();
			}
			i++;
		}
		if (allArrived) {
			script.finished = true;
		}
	}

	/**
	 * Draws the pairs stored by loadSkillList as "name + skill" lines under the caption. The box
	 * zooms in the same way as drawCenteredText.
	 */
	public final void drawSkillList(EventScript script, Graphics g) {
		int width = Game.charWidth * 10;
		int height = Game.lineHeight * 5;
		int left = Game.screenWidth - width >> 1;
		int top = (Game.screenHeight - height >> 1) + 5;
		if (EventScript.fadeTicks > 1) {
			EventScript.fadeTicks--;
			left = (Game.screenWidth >> 1) - ((Game.screenWidth >> 1) - left) / EventScript.fadeTicks;
			top = (Game.screenHeight >> 1) - ((Game.screenHeight >> 1) - top) / EventScript.fadeTicks;
			width /= EventScript.fadeTicks;
			height /= EventScript.fadeTicks;
		}
		drawPanelFrame(g, left, top, width, height, false);
		if (EventScript.fadeTicks > 1)
			return;
		g.setColor(0xffdb8c);
		g.drawString(script.caption, Game.screenWidth >> 1, top + 5, 17);
		int textY = top + (Game.lineHeight + 5);
		g.setColor(0xffdb8c);
		int i = 0;
		// Rows stop at the first pair that is all zeros, and points holds at most 3 rows.
		while (i < 4 && i < script.points.length) {
			if (script.points[i][0] == 0 && script.points[i][1] == 0)
				break;
			StringBuffer text = new StringBuffer().append("");
			short character = (short) script.points[i][0];
			String name = null;
			switch (character) {
			case 0:
				name = "皇甫麟";
				break;
			case 1:
				name = "温雅";
				break;
			case 2:
				name = "柳菲烟";
				break;
			}
			StringBuffer line = text.append(name).append("获得");
			// The skill name is column 0 of the lookupNames row that findLookupIndex returns for
			// the skill id.
			String[][] skills = GameData.lookupNames;
			GameData.getInstance();
			g.drawString(line.append(skills[GameData.findLookupIndex((short) script.points[i][1])][0]).toString(),
					Game.screenWidth / 2, textY + Game.lineHeight * i, 17);
			i++;
		}
	}

	/**
	 * Builds up to four loss entries in lines and points, then takes them from the inventory.
	 * Nothing is listed or removed unless program[2] is 0.
	 */
	public static void applyItemLoss(EventScript script) {
		script.caption = "失去物品";
		script.lines = new String[4];
		script.points = new int[1][4];
		int i = 0;
		while (i < 4) {
			script.lines[i] = "";
			script.points[0][i] = 0;
			i++;
		}
		if (script.program[2] == 0) {
			// program[3] == 0 makes slot 0 the item with key program[4]. Otherwise slot 0 is a
			// money entry for program[4]. Slots 1 to 3 take item keys program[5..7] when they are
			// positive.
			if (script.program[3] == 0) {
				script.points[0][0] = script.program[4];
				script.lines[0] = GameData.getInstance().getNamesByKey(script.program[4])[0];
			} else {
				script.points[0][0] = script.program[4];
				script.lines[0] = "金钱";
			}
			int j = 1;
			while (j < 4) {
				if (script.program[j + 4] > 0) {
					script.points[0][j] = script.program[j + 4];
					script.lines[j] = GameData.getInstance().getNamesByKey(script.program[j + 4])[0];
				}
				j++;
			}
		}
		// A money entry subtracts its amount from gold. An item entry removes one of that item.
		// When slot 0 holds key 6430, each item entry loses 4 more, which matches the "X 5" shown
		// by drawItemLossList.
		int k = 0;
		while (k < 4) {
			if (!script.lines[k].equals("")) {
				if (script.lines[k].equals("金钱")) {
					GameData.gold -= script.points[0][k];
				} else {
					GameData.getInstance().subtractCount((short) script.points[0][k], (short) 1);
					if (script.points[0][0] == 6430)
						GameData.getInstance().subtractCount((short) script.points[0][k], (short) 4);
				}
			}
			k++;
		}
	}

	/**
	 * Behaves like tickFadeCounter: 24 unpaused ticks after the zoom, then it finishes and re-arms
	 * fadeTicks at 4.
	 */
	public static void tickDelayCounter(EventScript script, boolean paused) {
		if (EventScript.fadeTicks > 1)
			return;
		if (paused)
			return;
		if (script.revealed < 24)
			script.revealed += 1;
		if (script.revealed == 24) {
			script.revealed = 0;
			script.finished = true;
			EventScript.fadeTicks = 4;
		}
	}

	/**
	 * Finishes after 24 unpaused ticks. It ignores fadeTicks and leaves it unchanged.
	 */
	public static void tickCounter(EventScript script, boolean paused) {
		if (paused)
			return;
		if (script.revealed < 24)
			script.revealed += 1;
		if (script.revealed == 24) {
			script.finished = true;
			script.revealed = 0;
		}
	}

	/**
	 * Lists the entries built by applyItemLoss, with names on the left and amounts right-aligned
	 * by anchor 24 (TOP|RIGHT). Money shows its amount, and items show X 1, or X 5 under the 6430
	 * rule.
	 */
	public final void drawItemLossList(EventScript script, Graphics g) {
		if (GameCanvas.checkIntegrity15())
			return;
		int width = Game.charWidth * 10;
		// applyItemLoss always makes four lines, so the box is four lines plus 10 pixels tall.
		int height = Game.lineHeight * script.lines.length + 10;
		int left = Game.screenWidth - width >> 1;
		int top = (Game.screenHeight - height >> 1) + 5;
		if (EventScript.fadeTicks > 1) {
			EventScript.fadeTicks--;
			left = (Game.screenWidth >> 1) - ((Game.screenWidth >> 1) - left) / EventScript.fadeTicks;
			top = (Game.screenHeight >> 1) - ((Game.screenHeight >> 1) - top) / EventScript.fadeTicks;
			width /= EventScript.fadeTicks;
			height /= EventScript.fadeTicks;
		}
		drawPanelFrame(g, left, top, width, height, false);
		if (EventScript.fadeTicks > 1)
			return;
		g.setColor(0xffdb8c);
		g.drawString(script.caption, Game.screenWidth >> 1, top + 4, 17);
		int textY = top + Game.lineHeight;
		g.setColor(0xffdb8c);
		int i = 0;
		while (i < 4) {
			if (script.lines[i].equals(""))
				break;
			g.drawString(script.lines[i], left + Game.charWidth, textY + Game.lineHeight * i, 0);
			if (script.lines[i].equals("金钱")) {
				g.drawString("X " + script.points[0][i], left - Game.charWidth + width, textY + Game.lineHeight * i, 24);
			} else {
				if (script.points[0][0] == 6430 && "失去物品".equals(script.caption)) {
					g.drawString("X 5", left - Game.charWidth + width, textY + Game.lineHeight * i, 24);
				} else {
					g.drawString("X 1", left - Game.charWidth + width, textY + Game.lineHeight * i, 24);
				}
			}
			i++;
		}
	}

	/**
	 * Runs once per tick for a dialogue page. It raises the reveal stage of each shown character,
	 * moves the cursor forward past markup tags, and on the action key either completes the page
	 * at once or turns to the next page.
	 */
	public final void advanceTextCursor(EventScript script) {
		try {
			if (script.buffer[0] > 0) {
				int i = 0;
				while (i <= script.scratch[0]) {
					// Stages rise by one per tick up to 3. Hidden tag characters (4) and marker
					// entries (10 or more) are left alone.
					if (script.table[0][i] < 4) {
						script.table[0][i]++;
						if (script.table[0][i] > 3) {
							script.table[0][i] = 3;
						}
					}
					i++;
				}
				// A cursor on an '@' or '&' marker jumps to the tag's closing '^', looking at most
				// 10 characters ahead.
				if (script.scratch[0] >= 0 && script.scratch[0] < script.buffer[0]) {
					char ch = script.lines[script.lineCount].charAt(script.scratch[0]);
					if (ch == '@') {
						int j = script.scratch[0] + 1;
						while (j < script.scratch[0] + 1 + 10) {
							char c = script.lines[script.lineCount].charAt(j);
							if (c == '^') {
								script.scratch[0] = (byte) j;
								break;
							}
							j++;
						}
					} else {
						if (ch == '&') {
							int j = script.scratch[0] + 1;
							while (j < script.scratch[0] + 1 + 10) {
								char c = script.lines[script.lineCount].charAt(j);
								if (c == '^') {
									script.scratch[0] = (byte) j;
									break;
								}
								j++;
							}
						}
					}
				}
				// The cursor is clamped to the last index. If it lands on an '&' tag, it skips
				// past the '^' so the coloured character appears together with its marker.
				script.scratch[0]++;
				if (script.scratch[0] >= script.buffer[0]) {
					script.scratch[0] = (byte) (script.buffer[0] - 1);
				} else {
					char ch = script.lines[script.lineCount].charAt(script.scratch[0]);
					if (ch == '&') {
						int j = script.scratch[0] + 1;
						while (j < script.scratch[0] + 1 + 10) {
							char c = script.lines[script.lineCount].charAt(j);
							if (c == '^') {
								script.scratch[0] = (byte) j;
								break;
							}
							j++;
						}
						script.scratch[0]++;
						if (script.scratch[0] >= script.buffer[0]) {
							script.scratch[0] = (byte) (script.buffer[0] - 1);
						}
					}
				}
			}
			if (script.buffer[1] > 0) {
				// The second line starts revealing only after the first line's cursor reaches its
				// last index.
				if (script.scratch[0] == script.buffer[0] - 1) {
					int i = 0;
					while (i <= script.scratch[1]) {
						if (script.table[1][i] < 4) {
							script.table[1][i]++;
							if (script.table[1][i] > 3) {
								script.table[1][i] = 3;
							}
						}
						i++;
					}
					if (script.scratch[1] >= 0 && script.scratch[1] < script.buffer[1]) {
						char ch = script.lines[script.lineCount + 1].charAt(script.scratch[1]);
						if (ch == '@') {
							int j = script.scratch[1] + 1;
							while (j < script.scratch[1] + 1 + 10) {
								char c = script.lines[script.lineCount + 1].charAt(j);
								if (c == '^') {
									script.scratch[1] = (byte) j;
									break;
								}
								j++;
							}
						} else {
							if (ch == '&') {
								int j = script.scratch[1] + 1;
								while (j < script.scratch[1] + 1 + 10) {
									char c = script.lines[script.lineCount + 1].charAt(j);
									if (c == '^') {
										script.scratch[1] = (byte) j;
										break;
									}
									j++;
								}
							}
						}
					}
					script.scratch[1]++;
					if (script.scratch[1] >= script.buffer[1]) {
						script.scratch[1] = (byte) (script.buffer[1] - 1);
					} else {
						char ch = script.lines[script.lineCount + 1].charAt(script.scratch[1]);
						if (ch == '&') {
							int j = script.scratch[1] + 1;
							while (j < script.scratch[1] + 1 + 10) {
								char c = script.lines[script.lineCount + 1].charAt(j);
								if (c == '^') {
									script.scratch[1] = (byte) j;
									break;
								}
								j++;
							}
							script.scratch[1]++;
							if (script.scratch[1] >= script.buffer[1]) {
								script.scratch[1] = (byte) (script.buffer[1] - 1);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Without the action key the page keeps animating. The rest of this method only runs
			// on a press.
			if (!Game.isActionPressed())
				return;
			boolean stillRevealing = false;
			// Any character still below stage 3 means the page is still revealing. Either way,
			// both lines jump to fully shown with their cursors at the end.
			if (script.buffer[0] > 0) {
				if (script.table[0][script.buffer[0] - 1] >= 3) {
					int i = script.buffer[0] - 1;
					while (i >= 0) {
						if (script.table[0][i] < 3) {
							stillRevealing = true;
							break;
						}
						i--;
					}
				} else {
					stillRevealing = true;
				}
				script.scratch[0] = (byte) (script.buffer[0] - 1);
				int i = 0;
				while (i <= script.scratch[0]) {
					if (script.table[0][i] <= 3)
						script.table[0][i] = 3;
					i++;
				}
			}
			if (script.buffer[1] > 0) {
				if (script.table[1][script.buffer[1] - 1] >= 3) {
					int i = script.buffer[1] - 1;
					while (i >= 0) {
						if (script.table[1][i] < 3) {
							stillRevealing = true;
							break;
						}
						i--;
					}
				} else {
					stillRevealing = true;
				}
				script.scratch[1] = (byte) (script.buffer[1] - 1);
				int i = 0;
				while (i <= script.scratch[1]) {
					if (script.table[1][i] <= 3)
						script.table[1][i] = 3;
					i++;
				}
			}
			// One press finishes a revealing page. A second press on a finished page turns it.
			if (stillRevealing)
				return;
			// Pages are two lines. The step finishes when no line remains past the current page.
			script.lineCount += 2;
			if (script.lineCount < script.lines.length) {
				parseMarkup(script);
				return;
			}
			script.finished = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the per-character table for the two lines at lineCount and lineCount + 1, and puts
	 * the cursors back at 0. A missing second line leaves buffer[1] at 0 and is skipped.
	 */
	public static void parseMarkup(EventScript script) {
		try {
			script.buffer[0] = 0;
			script.buffer[1] = 0;
			script.scratch[0] = 0;
			script.scratch[1] = 0;
			int i = 0;
			// Lengths are stored as bytes, so each line is assumed to be at most 127 characters.
			while (i < 2 && i + script.lineCount < script.lines.length) {
				script.buffer[i] = (byte) script.lines[i + script.lineCount].length();
				i++;
			}
			if (script.buffer[0] > 0) {
				script.table[0] = new byte[script.buffer[0]];
				int pos = 0;
				while (pos < script.lines[script.lineCount].length()) {
					char ch = script.lines[script.lineCount].charAt(pos);
					// For a tag like "&2^X", the marker gets 2 + 100 = 102, its code characters
					// and the '^' get 4 (hidden), and X stays at stage 0. An '@' tag's marker gets
					// its code plus 10.
					if (ch == '@') {
						String code = "";
						int j = pos + 1;
						while (j < pos + 1 + 10) {
							script.table[0][j] = 4;
							char c = script.lines[script.lineCount].charAt(j);
							if (c == '^') {
								script.table[0][pos] = (byte) (Byte.parseByte(code) + 10);
								// The scan resumes after the '^'. A tag without '^' within 10
								// characters leaves its marker at stage 0.
								pos = (byte) j;
								break;
							}
							code = new StringBuffer().append(code).append(c).toString();
							j++;
						}
					} else if (ch == '&') {
						String code = "";
						int j = pos + 1;
						while (j < pos + 1 + 10) {
							script.table[0][j] = 4;
							char c = script.lines[script.lineCount].charAt(j);
							if (c == '^') {
								script.table[0][pos] = (byte) (Byte.parseByte(code) + 100);
								pos = (byte) j;
								break;
							}
							code = new StringBuffer().append(code).append(c).toString();
							j++;
						}
					}
					pos++;
				}
			}
			// The second line is parsed the same way into table[1].
			if (script.buffer[1] > 0) {
				script.table[1] = new byte[script.buffer[1]];
				int pos = 0;
				while (pos < script.lines[script.lineCount + 1].length()) {
					char ch = script.lines[script.lineCount + 1].charAt(pos);
					if (ch == '@') {
						String code = "";
						int j = pos + 1;
						while (j < pos + 1 + 10) {
							script.table[1][j] = 4;
							char c = script.lines[script.lineCount + 1].charAt(j);
							if (c == '^') {
								script.table[1][pos] = (byte) (Byte.parseByte(code) + 10);
								pos = (byte) j;
								break;
							}
							code = new StringBuffer().append(code).append(c).toString();
							j++;
						}
					} else if (ch == '&') {
						String code = "";
						int j = pos + 1;
						while (j < pos + 1 + 10) {
							script.table[1][j] = 4;
							char c = script.lines[script.lineCount + 1].charAt(j);
							if (c == '^') {
								script.table[1][pos] = (byte) (Byte.parseByte(code) + 100);
								pos = (byte) j;
								break;
							}
							code = new StringBuffer().append(code).append(c).toString();
							j++;
						}
					}
					pos++;
				}
			}
		} catch (NumberFormatException e) {
			// Only a bad number code is caught here. An index error from a tag near a line's end
			// reaches the caller's own catch.
			e.printStackTrace();
		}
	}

	/**
	 * Greedily fills lines up to columns * charWidth pixels, keeping markup tags intact. It
	 * returns a trimmed array of the lines built, and if an exception stops the work part way, the
	 * lines built so far.
	 */
	public static String[] wrapText(String s, int width, int offset) {
		byte charW = Game.charWidth;
		int columns = width / charW;
		int maxWidth = columns * charW;
		int count = 0;
		String[] out = null;
		try {
			// Leaves room for more lines than the text could fill at full width, because newlines
			// and overflow add lines.
			out = new String[s.length() / columns + 50];
			String line = "";
			int lineWidth = 0;
			int pos = 0;
			while (pos < s.length()) {
				char ch = s.charAt(pos);
				int chWidth = Game.font.charWidth(ch);
				// A newline ends a non-empty line. Newlines on an empty line are skipped, so no
				// blank lines are produced.
				if (ch == '\n') {
					if (lineWidth != 0) {
						lineWidth = 0;
						pos++;
						out[count] = line;
						count++;
						line = "";
					} else {
						pos++;
					}
				} else {
					if (ch == '@') {
						String prefix = "@";
						String code = "";
						int next = pos;
						int j = pos + 1;
						while (j < pos + 1 + 10) {
							char c = s.charAt(j);
							if (c == '^') {
								next = j + 1;
								break;
							}
							code = new StringBuffer().append(code).append(c).toString();
							j++;
						}
						int iconWidth = 0;
						// Icon codes 0 to 3 take 15 pixels and code 4 takes 19. Other codes take
						// no width.
						switch (Integer.parseInt(code)) {
						case 4:
							iconWidth = 19;
							break;
						case 0:
						case 1:
						case 2:
						case 3:
							iconWidth = 15;
							break;
						}
						String head = new StringBuffer().append(prefix).append(code).toString();
						String tag = new StringBuffer().append(head).append('^').toString();
						if (lineWidth + iconWidth <= maxWidth) {
							lineWidth += iconWidth;
							line = new StringBuffer().append(line).append(tag).toString();
							pos = next;
						} else {
							// When an icon does not fit, the line is flushed and pos is left
							// unchanged, so the same tag is placed on the new line.
							lineWidth = 0;
							out[count] = line;
							count++;
							line = "";
						}
					} else {
						// A colour tag is kept with the character after it and measured by that
						// character's width. If the pair does not fit, it starts the next line.
						if (ch == '&') {
							String tag = "&";
							int j = pos + 1;
							int end = pos + 1 + 10;
							while (j < end) {
								char c = s.charAt(j);
								tag = new StringBuffer().append(tag).append(c).toString();
								if (c == '^') {
									pos = j + 1;
									break;
								}
								j++;
							}
							char colored = s.charAt(pos);
							int coloredWidth = Game.font.charWidth(colored);
							String piece = new StringBuffer().append(tag).append(colored).toString();
							if (lineWidth + coloredWidth <= maxWidth) {
								lineWidth += coloredWidth;
								line = new StringBuffer().append(line).append(piece).toString();
								pos++;
							} else {
								lineWidth = coloredWidth;
								out[count] = line;
								count++;
								line = piece;
								pos++;
							}
						} else {
							char c = ch;
							// ASCII letters, digits and the listed punctuation use the font's own
							// width. Other characters, except the ideographic space and curly
							// quotes, are counted as a full charWidth.
							boolean narrow = c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
									|| c == ',' || c == '!' || c == ':' || c == '.' || c == '/' || c == '?'
									|| c == ';' || c == '~' || c == '(' || c == ')' || c == '[' || c == ']'
									|| c == '<' || c == '>' || c == ' ' || c == '-' || c == '@' || c == '"'
									|| c == '_';

							if (!narrow && ch != '\u3000' && ch != '\u201c' && ch != '\u201d') {
								chWidth = Game.charWidth;
							}
							if (lineWidth + chWidth <= maxWidth) {
								lineWidth += chWidth;
								line = new StringBuffer().append(line).append(ch).toString();
								pos++;
							} else {
								// On overflow the character is normally left for the next line. A
								// character followed by '^' is placed together with the '^' on the
								// current line.
								lineWidth = 0;
								if (pos + 1 < s.length() && s.charAt(pos + 1) == '^') {
									line = new StringBuffer().append(line).append(ch).toString();
									pos += 2;
								} else {
									c = ch;
									// full-width punctuation is kept on the line it closes
									if (ch == '\uff0c' || c == '\uff01' || c == '\u3002' || c == '\u2026' || c == '\uff5e'
											|| c == '\uff0f' || c == '\u300a' || c == '\u300b' || c == '\uff1f'
											|| c == '\u3001' || c == '\uff1b' || c == '\uff1a' || c == '\uff08'
											|| c == '\uff09' || c == '\uff3b' || c == '\uff3d' || c == '\u3000'
											|| c == '\u201c' || c == '\u201d') {
										line = new StringBuffer().append(line).append(ch).toString();
										pos++;
									}
								}
								// The full line is stored, and the character that did not fit is
								// read again on the next pass.
								out[count] = line;
								count++;
								line = "";
							}
						}
					}
				}
			}
			// Any text left after the loop becomes the last line.
			if (!line.equals("")) {
				out[count] = line;
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Copies only the filled entries, so the caller gets exactly count lines.
		String[] result = new String[count];
		int i = 0;
		while (i < count) {
			result[i] = out[i];
			i++;
		}
		return result;
	}
}
