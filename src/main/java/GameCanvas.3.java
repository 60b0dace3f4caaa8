/*
 * Runs the battle screen. It paints the party's life and energy bars and a monster's stats using
 * digit glyphs cut from one sprite sheet. It places the party and the monsters on fixed battle
 * cells chosen by group size, rolls enemy drops and pays them out, and steps the experience and
 * level-up display after a battle. Most state is static and shared: mode, changed through setMode,
 * decides which set-up runs and which branch of updateBattle acts, while phase and frameCounter
 * carry progress from one call to the next. rollDrops must run before grantSpoils, which does
 * nothing while drops is null, and updateBattle only acts in mode 58 with finished2 set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	// sprite sheet holding the digit glyphs and small icons
	public static Image iconImage;

	// the monsters in battle
	public static Monster[] actors;

	// the current mode the game is set to
	private static byte mode;

	/**
	 * Names drawn above each party column when levelInfo[0] of MainCanvas.instance is 3 or less;
	 * otherwise MenuScreen.heroNames is used. Both are indexed through partyOrder, not by column.
	 */
	private String[] labels;

	/**
	 * Turn-order list; setMode shifts every gauge in it so that heroes[0] reads zero.
	 */
	public static Walker[] heroes;

	/**
	 * Put into state 1 when mode 10 is entered.
	 */
	private static Panel itemPanel;

	/**
	 * Put into state 0 when mode 6 or 36 is entered.
	 */
	private static Panel attackEffect;

	/**
	 * Recreated one per actor on entering mode 56 or 60, and one per marker slot on entering mode
	 * 51 or 53.
	 */
	private static Panel[] actorEffects;

	private static Panel[] itemSlots;

	/**
	 * Recreated one per party member on entering mode 43.
	 */
	private static Panel[] markers;

	// the drops won from an enemy group; row 0 holds the gold
	public short[][] drops;

	/**
	 * Tick count used by advanceStatsTick; reset zeroes it, and it is clamped to the wait it was
	 * last checked against.
	 */
	public static int frameCounter;

	// battle positions of the party and of the monsters, one row per group size
	private int[][] gridCells, cellValues;

	/**
	 * Step of the level-up sequence in mode 58: 0 counts experience and raises levels, 1 and 2
	 * read attack and vitality, 3 loads the next threshold, and 4 either loops back to 0 or closes
	 * the results.
	 */
	public static int phase;

	private short selectedIndex;

	private short activeIndex2;

	/**
	 * Party index whose gauge is pushed back on entering mode 14; reset sets it to -1.
	 */
	private static short activeIndex;

	/**
	 * Monster index whose gauge is pushed back on entering mode 3.
	 */
	private static short activeUnit;

	private int cursorX2;

	private byte moveMode;

	private int cycle;

	/**
	 * During level-ups, deadCount grows by one for each levelling member on every pass of phase 0,
	 * and bonusTurns grows by two for each member that finishes in phase 4; the results close once
	 * bonusTurns reaches deadCount.
	 */
	byte deadCount, bonusTurns;

	/**
	 * Set to 12 each time the turn order is reshuffled in modes 3 and 14.
	 */
	private static int animFrames;

	private int current;

	/**
	 * The gauge of heroes[0] taken before shifting, so that the front of the turn order reads zero
	 * afterwards.
	 */
	private static int baseBg;

	private byte hitPoints;

	private static short bonusRoll;

	private static byte menuRow;

	public static byte cursorX, cursorY;

	private byte pageSize;

	private int dropCount;

	private int cooldown;

	/**
	 * unitTable rows are reached by monster level minus 6. Column 0 identifies the monster, and
	 * column 14 is a one-based row into dropTable, or -1 for none. dropTable rows hold the gold
	 * range in columns 1 and 2, then item and percent-chance pairs from column 3.
	 */
	public static short[][] unitTable, dropTable;

	int attackScale;

	/**
	 * Per party member: column 0 is the experience to gain, 1 is the next-level threshold, and 3
	 * and 4 are the attack and vitality read after a level-up.
	 */
	private int[][] dmgTable;

	/**
	 * Displayed counters that chase dmgTable: column 0 climbs toward the experience gained, 2
	 * keeps the new level, and 3 and 4 step toward attack and vitality.
	 */
	private int[][] expTable;

	/**
	 * Must be true for updateBattle to do anything; it is cleared whenever the results screen is
	 * left.
	 */
	private static boolean finished2;

	private int boxHeight;

	private Inventory reward;


	private void drawBattleBars(Graphics g) {
		// x positions of each party member's column
		final int[] x = new int[] {21, 65, 120};

		// y is the top of the panel; wh and modalH are the rows of the life bar and the energy
		// bar, 32 and 15 pixels above the bottom edge.
		final int y = MainCanvas.screenHeight - 60, wh = MainCanvas.screenHeight - 32, modalH = MainCanvas.screenHeight - 15;

		// The two fills leave a light strip 3 pixels deep above the dark panel.
		g.setColor(0xffdb8c);
		g.fillRect(0, y - 5, MainCanvas.screenWidth, 62);
		g.setColor(0x4d3a31);
		g.fillRect(0, y - 2, MainCanvas.screenWidth, 55);

		for (int i = 0; i < MainCanvas.party.length; i++) {
			g.setColor(0xca863c);
			// Names are drawn at a fixed y of 150, not relative to y.
			if (MainCanvas.instance.levelInfo[0] <= 3) g.drawString(labels[MainCanvas.partyOrder[i]], x[i], 150, 0);
			else g.drawString(MenuScreen.heroNames[MainCanvas.partyOrder[i]], x[i], 150, 0);

			final int tx = x[i]-13;
			final short life = MainCanvas.party[MainCanvas.partyOrder[i]].life;
			final int maxLife = MainCanvas.party[MainCanvas.partyOrder[i]].getMaxLife();
			final short energy = MainCanvas.party[MainCanvas.partyOrder[i]].energy;
			final int maxEnergy = MainCanvas.party[MainCanvas.partyOrder[i]].getMaxEnergy();

			g.setColor(0xff3333);
			// Bars are scaled to 33 pixels: life 40 of 80 gives (40*33)/80 = 16. Integer division
			// rounds down, so a bar fills completely only at the full value.
			g.fillRect(tx + 12, wh, (life * 33) / maxLife, 3);
			g.setColor(0x663399);
			g.fillRect(tx + 12, modalH, (energy * 33) / maxEnergy, 3);

			// tx + 15 - 40 + 55 works out to x[i] + 17, where the current value ends
			// right-aligned. The maximum ends 7 plus 3 pixels per digit further right, e.g. x[i] +
			// 33 for a three-digit maximum.
			drawNumber(g, life, tx + 15 - 4*10 + 55, wh - 6);
			drawNumber(g, maxLife, tx + 15 - 4*10 + 55 + 7 + 3 * digitCount(maxLife), wh - 6);
			// The 5x7 cell at x 50, right after the ten digit cells, is drawn at the current
			// value's right edge, between the two numbers.
			SpriteUtil.drawRegion(g, iconImage, 50, 0, 5, 7, tx + 15 - 4*10 + 55, wh - 6, 0);
			
			drawNumber(g, energy, tx + 15 - 4*10 + 55, modalH - 6);
			drawNumber(g, maxEnergy, tx + 15 - 4*10 + 55 + 7 + 3 * digitCount(maxEnergy), modalH - 6);
			SpriteUtil.drawRegion(g, iconImage, 50, 0, 5, 7, tx + 15 - 4*10 + 55, modalH - 6, 0);
		}

		// The corner image gets a 2-pixel backing and is shown only in modes 30 and 32.
		if (GameCanvas.mode == 30 | GameCanvas.mode == 32) {
			g.setColor(0xa77838);
			g.fillRect(MainCanvas.screenWidth - MainCanvas.cornerImage.getWidth() - 2, MainCanvas.screenHeight - MainCanvas.cornerImage.getHeight() - 2, MainCanvas.cornerImage.getWidth() + 2, MainCanvas.cornerImage.getHeight() + 2);
			g.drawImage(MainCanvas.cornerImage, MainCanvas.screenWidth - MainCanvas.cornerImage.getWidth() - 2, MainCanvas.screenHeight - MainCanvas.cornerImage.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws stats above actors[activeIndex2], so activeIndex2 must hold a valid actor index. amt
	 * and maxAmt are a current and maximum value; speed is printed on the row below.
	 */
	private void drawUnitStats(Graphics g, int amt, int maxAmt, int speed) {
		// The bar is scaled to 46 pixels: amt 50 of 100 gives 23.
		final int x = actors[activeIndex2].posX-20, y = actors[activeIndex2].posY-65, width = (amt * 46) / maxAmt;

		// Values of 1000 or more are not printed; the last of 13 equal-width cells of the sheet is
		// repeated six times in their place.
		if (amt >= 1000) {
			SpriteUtil.drawRegion(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, x + 22, y + 8, 0); 
			SpriteUtil.drawRegion(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, x + 22 + 5, y + 8, 0);
			SpriteUtil.drawRegion(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, x + 22 + 5 + 5, y + 8, 0);
			SpriteUtil.drawRegion(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, (x + 37) + 5, y + 8, 0);
			SpriteUtil.drawRegion(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, ((x + 37) + 5) + 5, y + 8, 0);
			SpriteUtil.drawRegion(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 13 * 12, 0, GameCanvas.iconImage.getWidth() / 13, 7, (((x + 37) + 5) + 5) + 5, y + 8, 0);
		} else {
			drawNumber(g, amt, x + 37, y + 8);
			// The maximum ends 6 plus 4 pixels per digit past the current value's right edge.
			drawNumber(g, maxAmt, (x + 37) + 6 + (digitCount(maxAmt) << 2), y + 8);
		}
		
		SpriteUtil.drawRegion(g, GameCanvas.iconImage, 50, 0, 5, 7, x + 37, y + 8, 0);
	
		drawNumber(g, speed, x + 5, y + 14);
		
		// draw the progress bar
		g.setColor(0xffffff);
		// A 48-pixel white frame with a 3-pixel red fill inset by one pixel, so a full bar of 46
		// leaves one pixel of frame on each side.
		g.fillRect(x + 4, y + 22, 48, 5);
		g.setColor(0xff3333);
		g.fillRect(x + 5, y + 23, width, 3);
	}
	
	// draws the number right-aligned, ending at x
	private static void drawNumber(Graphics g, int number, int x, int y) {
		// Digits are 5x7 cells, with digit d taken from x 5*d of the sheet. They are drawn lowest
		// first, stepping left 4 pixels so neighbours overlap by one: 123 at x 50 puts 3 at 45, 2
		// at 41 and 1 at 37. Negative numbers draw nothing.
		if (number < 0) return;

		// Zero needs its own case because the loop below would draw nothing for it.
		if (number == 0) SpriteUtil.drawRegion(g, GameCanvas.iconImage, 0, 0, 5, 7, x - 5, y, 0);
		else {
			while (number > 0) {
				// get the lowest digit
				final int digit = number % 10;
				
				SpriteUtil.drawRegion(g, GameCanvas.iconImage, 5 * digit, 0, 5, 7, x - 5, y, 0);
	
				x -= 4;
	
				number /= 10;
			}
		}
	}
	
	/**
	 * Counts decimal digits for layout: 0 to 9 gives 1 and up to 99999 gives 5. Negatives give 0,
	 * and anything from 100000 up gives 1.
	 */
	private static int digitCount(int number) {
		int digitCount = 0;
		
		if (number < 0) digitCount = 0;
		else {
			if (number < 10) digitCount = 1;
			else {
				if (number < 100) digitCount = 2;
				else {
					if (number < 1000) digitCount = 3;
					else {
						if (number < 10000) digitCount = 4;
						else {
							if (number < 100000) digitCount = 5;
							else digitCount = 1;
						}
					}
				}
			}
		}
		
		// return the digit count
		return digitCount;
	}
	

	/**
	 * Clears the selection so that no combatant or menu entry is active, and refills the slot
	 * states when a save slot is in use.
	 */
	public final void reset() {
			// reset the current combatant and active menu index
			activeIndex = activeIndex2 = selectedIndex = -1;
			
			// reset the loop control
			frameCounter = 0;
			bonusRoll = 0;
			
			// test if a slot is being used
			if (MainCanvas.slotIndex >= 0) {
				// set the size of the inventory for this slot
				MainCanvas.instance.slotStates = new byte[MainCanvas.instance.currentSlot()];

				// The array length comes from currentSlot(); each entry is a random pick from
				// unitStats, narrowed to byte.
				for (byte i = 0; i < MainCanvas.instance.slotStates.length; ++i)
					MainCanvas.instance.slotStates[i] = (byte) MainCanvas.instance.unitStats[SpriteUtil.randomRange(0, (short) (MainCanvas.instance.unitStats.length - 1))];
			}
	}

	/**
	 * Builds drops: row 0 is {0, gold}, and each later row is {item, count}.
	 */
	public final void rollDrops() {
		// every monster needs a drop table before anything is rolled
		for (short i = 0; i < actors.length; ++i) {
			// The row is chosen by level minus 6, so each actor's level must be at least 6.
			final short monster = unitTable[actors[i].level - 6][0];
			
			// the current block for the monster
			short block = 0;
			
			// The scan keeps the last row whose column 0 matches the monster.
			for (short k = 0; k < unitTable.length; ++k)
				if (monster == unitTable[k][0]) block = k;

			// If any monster has no drop table, the method returns at once and drops is not
			// replaced, so nothing is rolled for the group.
			if (unitTable[block][14] == -1) return;
		}

		// drops is replaced only after every monster has passed the check above.
		drops = new short[1][2];

		// roll the gold for each monster
		for (short i = 0; i < actors.length; ++i) {
			// Column 14 is one-based, hence the minus one.
			final int index = unitTable[actors[i].level - 6][14] - 1;

			// Gold is the sum of one roll per monster within that monster's range.
			drops[0][1] += (short) SpriteUtil.randomRange(dropTable[index][1], dropTable[index][2]);
		}

		for (short i = 0; i < actors.length; ++i) {
			// A pair counts only when neither value is -1; the item drops when random(100) comes
			// out below the chance value.
			final int index = unitTable[actors[i].level - 6][14] - 1;

			// run through the item and chance pairs of the drop table
			for (short k = 3; k < dropTable[index].length; k += 2)
				if (dropTable[index][k] != -1 && dropTable[index][k + 1] != -1 && SpriteUtil.random(100) < dropTable[index][k + 1]) {
					// get the item index
					final short item = dropTable[index][k];

					// find the row already holding this item
					short block2;

					// A linear search; block2 ends at drops.length when the item is not yet
					// listed.
					for (block2 = 0; block2 < drops.length; ++block2)
						if (drops[block2][0] == item) break;
						
					// A new item is appended as a row with count 1; a repeat of the same item
					// raises its count instead.
					if (block2 >= drops.length) {
						short[] row = { item, 1 };
						
						drops = SpriteUtil.insertRow(drops, (short) drops.length, row);
					} else ++drops[block2][1];
				}
		}
	}
	
	public final void grantSpoils() {
		// test if any drops were won
		if (drops == null) return;

		// add the gold received for defeating the enemies
		Inventory.maxLevel += drops[0][1];
		
		// The gold total is clamped to the range 0 to Inventory.infinity after the addition.
		if (Inventory.maxLevel > Inventory.infinity) Inventory.maxLevel = Inventory.infinity;
		if (Inventory.maxLevel < 0) Inventory.maxLevel = 0;

		// add each item for the enemy drops
		for (int index1 = 1; index1 < drops.length; ++index1) {
			// attempt to add each item to the party's inventory
			if (drops[index1][1] > 0) Inventory.getInstance().addSlot(drops[index1][0], drops[index1][1]);
		}
	}
	
	/**
	 * Places the party and the monsters on the battle cells for their group size: gridCells row
	 * n-1 holds x,y pairs for n party members, and cellValues row n-1 does the same for n
	 * monsters. Group sizes outside 1 to 3 party members or 1 to 4 monsters leave positions
	 * unchanged.
	 */
	public final void restoreStats() {
		// maintain the new party position - left to right arrangement
		if (MainCanvas.party.length == 1) {
			MainCanvas.party[0].posX = gridCells[0][0];
			MainCanvas.party[0].posY = gridCells[0][1];
		}

		if (MainCanvas.party.length == 2) {
			// With two members, party[1] takes the first cell and party[0] the second.
			MainCanvas.party[1].posX = gridCells[1][0];
			MainCanvas.party[1].posY = gridCells[1][1];
			MainCanvas.party[0].posX = gridCells[1][2];
			MainCanvas.party[0].posY = gridCells[1][3];
		}

		if (MainCanvas.party.length == 3) {
			// With three members, the cells go in the order party[1], party[0], party[2].
			MainCanvas.party[1].posX = gridCells[2][0];
			MainCanvas.party[1].posY = gridCells[2][1];
			MainCanvas.party[0].posX = gridCells[2][2];
			MainCanvas.party[0].posY = gridCells[2][3];
			MainCanvas.party[2].posX = gridCells[2][4];
			MainCanvas.party[2].posY = gridCells[2][5];
		}
		
		// maintain the new aligned actor positions
		if (actors.length == 1) {
			actors[0].posX = cellValues[0][0];
			actors[0].posY = cellValues[0][1];
		}
		
		if (actors.length == 2) {
			actors[0].posX = cellValues[1][0];
			actors[0].posY = cellValues[1][1];
			actors[1].posX = cellValues[1][2];
			actors[1].posY = cellValues[1][3];
		}
		
		if (actors.length == 3) {
			// With three monsters, the cells go to actors 0, 2 and 1 in that order.
			actors[0].posX = cellValues[2][0];
			actors[0].posY = cellValues[2][1];
			actors[2].posX = cellValues[2][2];
			actors[2].posY = cellValues[2][3];
			actors[1].posX = cellValues[2][4];
			actors[1].posY = cellValues[2][5];
		}
		
		if (actors.length == 4) {
			// With four monsters, the cells are filled in reverse actor order, from 3 down to 0.
			actors[3].posX = cellValues[3][0];
			actors[3].posY = cellValues[3][1];
			actors[2].posX = cellValues[3][2];
			actors[2].posY = cellValues[3][3];
			actors[1].posX = cellValues[3][4];
			actors[1].posY = cellValues[3][5];
			actors[0].posX = cellValues[3][6];
			actors[0].posY = cellValues[3][7];
		}
	}
	
	/**
	 * Re-applies battle positions every tick and reports when wait ticks have passed since
	 * frameCounter was last zeroed. The counter is clamped to wait, so later calls keep returning
	 * true: with wait 3, starting from zero, the calls return false, false, then true.
	 */
	public final boolean advanceStatsTick(int wait) {
		++frameCounter;

		// maintain the new party position - left to right arrangement
		if (MainCanvas.party.length == 1) {
			MainCanvas.party[0].posX = gridCells[0][0];
			MainCanvas.party[0].posY = gridCells[0][1];

			MainCanvas.party[1].posX = gridCells[1][0];
			MainCanvas.party[1].posY = gridCells[1][1];
			MainCanvas.party[0].posX = gridCells[1][2];
			MainCanvas.party[0].posY = gridCells[1][3];

			MainCanvas.party[1].posX = gridCells[2][0];
			MainCanvas.party[1].posY = gridCells[2][1];
			MainCanvas.party[0].posX = gridCells[2][2];
			MainCanvas.party[0].posY = gridCells[2][3];
			MainCanvas.party[2].posX = gridCells[2][4];
			MainCanvas.party[2].posY = gridCells[2][5];
		}

		// maintain the new aligned actor positions
		if (actors.length == 1) {
			// Monster cells use the same layout as restoreStats.
			actors[0].posX = cellValues[0][0];
			actors[0].posY = cellValues[0][1];
		}

		if (actors.length == 2) {
			actors[0].posX = cellValues[1][0];
			actors[0].posY = cellValues[1][1];
			actors[1].posX = cellValues[1][2];
			actors[1].posY = cellValues[1][3];
		}

		if (actors.length == 3) {
			actors[0].posX = cellValues[2][0];
			actors[0].posY = cellValues[2][1];
			actors[2].posX = cellValues[2][2];
			actors[2].posY = cellValues[2][3];
			actors[1].posX = cellValues[2][4];
			actors[1].posY = cellValues[2][5];
		}

		if (actors.length == 4) {
			actors[3].posX = cellValues[3][0];
			actors[3].posY = cellValues[3][1];
			actors[2].posX = cellValues[3][2];
			actors[2].posY = cellValues[3][3];
			actors[1].posX = cellValues[3][4];
			actors[1].posY = cellValues[3][5];
			actors[0].posX = cellValues[3][6];
			actors[0].posY = cellValues[3][7];
		}

		if (frameCounter >= wait) {
			frameCounter = wait;
			return true;
		}

		return false;
	}
	
	/**
	 * Stores the mode and runs its one-time set-up; modes without a case only change the stored
	 * value.
	 */
	public static void setMode(byte value) {
		// set the next game mode to use for a battle
		mode = value;
		
		switch (mode) {
		case 1:
			beginBattle();
			return;

		case 2:
			// heroes[0] defines zero, and heroes in phase 13 keep their gauges unshifted: gauges
			// 30, 45 and 70 become 0, 15 and 40.
			baseBg = heroes[0].gauge;

			// shift the gauges of everyone still standing to the zero offset
			for (short i = 0; i < heroes.length; ++i)
				if (heroes[i].getPhase() != 13) heroes[i].gauge -= baseBg;
			
			cursorX = 0;
			cursorY = 0;
			
			return;
			
		case 3:
			baseBg = heroes[0].gauge;

			// shift all gauges to the zero offset
			for (short i = 0; i < heroes.length; ++i)
				heroes[i].gauge -= baseBg;

			// push the acting monster back in the turn order
			actors[activeUnit].gauge += 100-actors[activeUnit].getDefense();

			// After the shift, the acting monster's gauge grows by 100 minus its defense (defense
			// 30 adds 70), and then the list is reordered by rotateFrontToMin.
			rotateFrontToMin(heroes);
			
			animFrames = 12;
			
			return;

		case 6:
			attackEffect.setState((byte) 0);
			return;

		case 10:
			itemPanel.setState((byte) 1);
			return;

		case 14:
			baseBg = heroes[0].gauge;

			// shift all gauges to the zero offset
			for (short i = 0; i < heroes.length; ++i)
				heroes[i].gauge -= baseBg;

			// push the acting party member back in the turn order
			MainCanvas.party[activeIndex].gauge += 100-MainCanvas.party[activeIndex].getSpeed();

			// Same as mode 3, but the party member's gauge grows by 100 minus speed; speed 40 adds
			// 60.
			rotateFrontToMin(heroes);
			
			animFrames = 12;
			
			return;

		case 36:
			attackEffect.setState((byte) 0);
			return;

		case 43:
			// markers must have at least party.length slots.
			for (int i = 0; i < MainCanvas.party.length; ++i) markers[i] = new Panel();
			return;

		case 51:
		case 53:
			// markers.length bounds both arrays, so actorEffects must be at least as long as
			// markers.
			for (int i = 0; i < markers.length; ++i) {
				markers[i] = new Panel();
				actorEffects[i] = new Panel();
			}
			return;

		case 56:
		case 60:
			// actorEffects must have at least actors.length slots.
			for (int i = 0; i < actors.length; ++i) actorEffects[i] = new Panel();
			break;

		default:
			break;
		}
	}

	public static byte getMode() {
		return mode;
	}
	
	public final void updateBattle() {
		switch (mode) {
		case 58:
			if (finished2) {
				switch (phase) {
				case 0:
					for (int i = 0; i < MainCanvas.party.length; i++) {
						// Fallen members get expState 0 so that they never block the closing
						// checks below.
						if (MainCanvas.party[i].life <= 0) MainCanvas.party[i].expState = 0;
					}

					// count the gained experience up a tenth at a time
					for (int i = 0; i < MainCanvas.party.length; i++) {
						// While attackScale is 0, each tick adds a tenth of the gain: 250 gained
						// climbs by 25 a tick and is clamped and committed on the tenth tick.
						// Reaching dmgTable[i][1] marks a level-up.
						if (attackScale == 0 && finished2 && MainCanvas.party[i].life > 0) {
							expTable[i][0] += dmgTable[i][0] / 10;
							if (expTable[i][0] >= dmgTable[i][0]) {
								expTable[i][0] = dmgTable[i][0];
								MainCanvas.party[i].setExp(dmgTable[i][0]);
							}
							if (expTable[i][0] >= dmgTable[i][1]) MainCanvas.party[i].levelUp = true;
						}
					}

					// Members who are alive and fully counted get expState 0.
					switch (MainCanvas.party.length) {
					case 1:
						if (MainCanvas.party[0].life > 0 && expTable[0][0] >= dmgTable[0][0]) {
							expTable[0][0] = dmgTable[0][0];
							MainCanvas.party[0].expState = 0;
						}
						break;
					case 2:
						if (MainCanvas.party[0].life > 0 && expTable[0][0] >= dmgTable[0][0]) {
							expTable[0][0] = dmgTable[0][0];
							MainCanvas.party[0].expState = 0;
						}
						if (MainCanvas.party[1].life > 0 && expTable[1][0] >= dmgTable[1][0]) {
							expTable[1][0] = dmgTable[1][0];
							MainCanvas.party[1].expState = 0;
						}
						break;
					case 3:
						if (MainCanvas.party[0].life > 0 && expTable[0][0] >= dmgTable[0][0]) {
							expTable[0][0] = dmgTable[0][0];
							MainCanvas.party[0].expState = 0;
						}
						if (MainCanvas.party[1].life > 0 && expTable[1][0] >= dmgTable[1][0]) {
							expTable[1][0] = dmgTable[1][0];
							MainCanvas.party[1].expState = 0;
						}
						if (MainCanvas.party[2].life > 0 && expTable[2][0] >= dmgTable[2][0]) {
							expTable[2][0] = dmgTable[2][0];
							MainCanvas.party[2].expState = 0;
						}
						break;
					default:
						break;
					}

					// nobody levelled up: store the experience and leave the results
					if (MainCanvas.party.length == 3 && MainCanvas.party[0].expState == 0 && MainCanvas.party[1].expState == 0 && MainCanvas.party[2].expState == 0 && !MainCanvas.party[0].levelUp
							&& !MainCanvas.party[1].levelUp && !MainCanvas.party[2].levelUp) {
						// expState -1 marks a member as done, and MainCanvas.state 11 is where
						// control goes after the results. The same close-out is repeated for
						// parties of two and one.
						MainCanvas.party[0].expState = -1;
						MainCanvas.party[1].expState = -1;
						MainCanvas.party[2].expState = -1;
						if (MainCanvas.party[0].life > 0) MainCanvas.party[0].setExp(dmgTable[0][0]);
						if (MainCanvas.party[1].life > 0) MainCanvas.party[1].setExp(dmgTable[1][0]);
						if (MainCanvas.party[2].life > 0) MainCanvas.party[2].setExp(dmgTable[2][0]);
						moveMode = -1;
						phase = 0;
						finished2 = false;
						MainCanvas.state = 11;
					}
					if (MainCanvas.party.length == 2 && MainCanvas.party[0].expState == 0 && MainCanvas.party[1].expState == 0 && !MainCanvas.party[0].levelUp && !MainCanvas.party[1].levelUp) {
						MainCanvas.party[0].expState = -1;
						MainCanvas.party[1].expState = -1;
						if (MainCanvas.party[0].life > 0) MainCanvas.party[0].setExp(dmgTable[0][0]);
						if (MainCanvas.party[1].life > 0) MainCanvas.party[1].setExp(dmgTable[1][0]);
						moveMode = -1;
						phase = 0;
						finished2 = false;
						MainCanvas.state = 11;
					}
					if (MainCanvas.party.length == 1 && MainCanvas.party[0].expState == 0 && !MainCanvas.party[0].levelUp) {
						MainCanvas.party[0].expState = -1;
						if (MainCanvas.party[0].life > 0) MainCanvas.party[0].setExp(dmgTable[0][0]);
						moveMode = -1;
						phase = 0;
						finished2 = false;
						MainCanvas.state = 11;
					}

					// raise the level of everyone who levelled up
					for (int i = 0; i < MainCanvas.party.length; i++) {
						// Runs on every phase-0 pass for each pending level-up; levelDone keeps a
						// member who has already finished from being raised again.
						if (MainCanvas.party[i].life > 0 && MainCanvas.party[i].expState != -1 && MainCanvas.party[i].levelUp) {
							deadCount++;
							if (!MainCanvas.party[i].levelDone) {
								// The level rises by exactly one per pass; further levels come
								// from phase 4 sending control back to phase 0.
								MainCanvas.party[i].setLevel((short) (MainCanvas.party[i].getLevel() + 1));
								MainCanvas.party[i].setExp(dmgTable[i][0]);
							}
							expTable[i][2] = MainCanvas.party[i].getLevel();
							MainCanvas.party[i].statStep = 0;
						}
					}

					// Phase 1 starts only when no member is marked done; for three members the
					// return after the switch has the same effect.
					switch (MainCanvas.party.length) {
					case 1:
						if (MainCanvas.party[0].expState != -1) {
							if (MainCanvas.party[0].life > 0) MainCanvas.party[0].setExp(dmgTable[0][0]);
							phase = 1;
							return;
						}
						break;
					case 2:
						if (MainCanvas.party[0].expState != -1 && MainCanvas.party[1].expState != -1) {
							if (MainCanvas.party[0].life > 0) MainCanvas.party[0].setExp(dmgTable[0][0]);
							if (MainCanvas.party[1].life > 0) MainCanvas.party[1].setExp(dmgTable[1][0]);
							phase = 1;
							return;
						}
						break;
					case 3:
						if (MainCanvas.party[0].expState != -1 && MainCanvas.party[1].expState != -1 && MainCanvas.party[2].expState != -1) {
							if (MainCanvas.party[0].life > 0) MainCanvas.party[0].setExp(dmgTable[0][0]);
							if (MainCanvas.party[1].life > 0) MainCanvas.party[1].setExp(dmgTable[1][0]);
							if (MainCanvas.party[2].life > 0) MainCanvas.party[2].setExp(dmgTable[2][0]);
							phase = 1;
						}
						break;
					default:
						break;
					}
					return;

				case 1:
					for (int i = 0; i < MainCanvas.party.length; i++) {
						if (MainCanvas.party[i].life > 0 && MainCanvas.party[i].expState != -1 && MainCanvas.party[i].levelUp) {
							// Phase 1 reads the new attack for display; the displayed value is
							// clamped to it and then stepped by one.
							dmgTable[i][3] = MainCanvas.party[i].getAttack();
							if (expTable[i][3] >= dmgTable[i][3]) expTable[i][3] = dmgTable[i][3];
							expTable[i][3]++;
							MainCanvas.party[i].statStep = 1;
							phase = 2;
						}
					}
					return;

				case 2:
					for (int i = 0; i < MainCanvas.party.length; i++) {
						if (MainCanvas.party[i].life > 0 && MainCanvas.party[i].expState != -1 && MainCanvas.party[i].levelUp) {
							// Phase 2 does the same for vitality in column 4.
							dmgTable[i][4] = MainCanvas.party[i].getVitality();
							if (expTable[i][4] >= dmgTable[i][4]) expTable[i][4] = dmgTable[i][4];
							expTable[i][4]++;
							MainCanvas.party[i].statStep = 2;
							phase = 3;
						}
					}
					return;

				case 3:
					for (int i = 0; i < MainCanvas.party.length; i++) {
						if (MainCanvas.party[i].life > 0 && MainCanvas.party[i].expState != -1 && MainCanvas.party[i].levelUp) {
							expTable[i][3]++;
							expTable[i][4]++;
							if (expTable[i][3] >= dmgTable[i][3]) expTable[i][3] = dmgTable[i][3];
							if (expTable[i][4] >= dmgTable[i][4]) expTable[i][4] = dmgTable[i][4];
							// Phase 3 steps both displayed stats once more, clamps them, and loads
							// the threshold for the next level into both tables.
							dmgTable[i][1] = MainCanvas.party[i].getNextExp();
							expTable[i][1] = dmgTable[i][1];
							MainCanvas.party[i].statStep = 3;
							phase = 4;
						}
					}
					return;

				case 4:
					for (int i = 0; i < MainCanvas.party.length; i++) {
						if (MainCanvas.party[i].life > 0 && MainCanvas.party[i].expState != -1 && MainCanvas.party[i].levelUp) {
							MainCanvas.party[i].statStep = -1;
							// A member below the new threshold is finished and adds 2 to
							// bonusTurns; at or above it, phase 0 runs again for another level.
							if (expTable[i][0] < dmgTable[i][1]) {
								MainCanvas.party[i].levelDone = true;
								bonusTurns += 2;
							}
							// enough experience is left for another level
							if (expTable[i][0] >= dmgTable[i][1]) phase = 0;
						}
					}
					for (int i = 0; i < MainCanvas.party.length; i++) {
						// Closing needs bonusTurns to be at least deadCount; the first member who
						// meets this zeroes both counters and leaves to state 11.
						if (MainCanvas.party[i].levelDone && MainCanvas.party[i].life > 0 && bonusTurns >= deadCount) {
							MainCanvas.party[i].expState = -1;
							MainCanvas.party[i].levelUp = false;
							MainCanvas.party[i].levelDone = false;
							bonusTurns = 0;
							deadCount = 0;
							phase = 0;
							finished2 = false;
							MainCanvas.state = 11;
						}
					}
					break;

				default:
					break;
				}
			}
			break;

		default:
			break;
		}
	}
}
