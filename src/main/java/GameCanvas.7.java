/*
 * Runs a turn-based battle screen. Enemy attacks roll hit, damage and critical against members of
 * PotableCanvas.party, and skills switch the battle mode. Menus, panels and reward dialogs are
 * drawn, the dialogs through a shared growing-box helper. Battle state sits in fields that the
 * methods read instead of taking as parameters (mode, phase, activeUnit, activeIndex, targetIndex,
 * actors), so those indices must be valid before any method runs. The file also holds an RC4
 * keystream, a SHA-1 block function and a string hash, which share the buffer fields declared
 * last.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
	implements Runnable {

	public static Image pointerImage;
	public static Monster[] actors;
	private static byte mode;
	private static Effect[] hitEffects;
	private static Effect[] sparks;
	/**
	 * Row 0 holds the money amount in column 1. Later rows hold an item id in column 0 and a count
	 * in column 1, and an id of -1 ends the list.
	 */
	public short[][] drops;
	private int[][] positions;
	public static int phase;
	private short targetIndex;
	private short enemyTargetIndex;
	private static short activeUnit;
	private static short activeIndex;
	private int cycle;
	private int measureTimes;
	private int standTimer;
	private int turnState;
	private int waitTimer;
	private int delayTimer;
	public static int eventCode;
	private static int animFrames;
	private short mapId;
	private boolean pointerBlink;
	private boolean busy;
	private byte difficulty;
	private static short bonusRoll;
	private static byte menuRow;
	public static byte skillCursor;
	private static byte itemCursor;
	private byte menu_page_size;
	private static byte cursor;
	private static byte menuStyle;
	private int touchX;
	private int touchY;
	private byte touch;
	/**
	 * Indexed by a party member's classId. Column 6 feeds the hit roll, and columns 13 to 15 are
	 * the resistances that calcEnemyDamage picks from.
	 */
	public static short[][] unitTable;
	/**
	 * Indexed by an enemy's classId minus 6, so enemy class ids start at 6. Column 21 is summed by
	 * computeAverageLevel.
	 */
	public static short[][] enemyTable;
	private boolean hidePointer;
	int turnCount;
	private int[][] liveStats;
	private int[][] statSnapshot;
	public int avgLevel;
	private int boxWidth;
	private int boxHeight;
	private boolean animationDone;
	/**
	 * Selects the reward dialog stage drawn by drawRewardDialog: 0 shows experience, 1 shows
	 * money, 2 shows the item list.
	 */
	public static byte animTime;
	private Inventory inventory;
	private String[][] itemList;
	private int[][] sparkPositions;
	public static String activatedSpell;
	private boolean ready;
	/**
	 * RC4 permutation state. blockIndex and bufferLen keep its two indices between rc4Crypt calls.
	 */
	private final byte[] keyBuffer = new byte[256];
	private int blockIndex;
	private int bufferLen;
	private int bufferOffset;
	private int bufferMark;
	private int bufferLimit;
	private int bufferCount;
	private int bufferIndex;
	private long bufferTime;
	private int bufferFill;
	private byte[] blockBuffer;
	private int[] bufferInts;
	private static int accessLevel;

	//rolls the active enemy's attack against the targeted party member
	private void calcEnemyDamage() {
		// A hit needs a roll below 85 plus the enemy's column 6 minus the target's column 6. With
		// 10 and 5 the threshold is 90, so a roll of 92 misses, but the early return only happens
		// while BattleUnit.evasionActive is set. Damage is preset to 0, so a miss leaves 0.
		try {
			PotableCanvas.party[targetIndex].damage = 0;
			int roll = SpriteUtil.randomInt(100);
			if (!(roll < 85 + (enemyTable[actors[activeIndex].classId - 6][6] - unitTable[PotableCanvas.party[targetIndex].classId][6])) && BattleUnit.evasionActive) {
				return;
			}
			BattleUnit attacker = actors[activeIndex];
			// Attack grows linearly with level. For example, column 1 of 3, level 10 and column 2
			// of 5 give 35.
			short attack = (short) (enemyTable[attacker.classId - 6][1] * attacker.level + enemyTable[attacker.classId - 6][2]);
			short defense = (short) PotableCanvas.party[targetIndex].getAgility();
			short resist;
			chooseResist: {
				if (enemyTable[actors[activeIndex].classId - 6][0] == 14) {
					int[] elementBonus = null;
					if (elementBonus[0] > 0) {
						resist = unitTable[PotableCanvas.party[targetIndex].classId][15];
						break chooseResist;
					}
					if (elementBonus[1] > 0) {
						resist = unitTable[PotableCanvas.party[targetIndex].classId][13];
						break chooseResist;
					}
					if (elementBonus[2] > 0) {
						resist = unitTable[PotableCanvas.party[targetIndex].classId][14];
						break chooseResist;
					}
				}
				// The first positive enemy column among 9, 10 and 11 picks the target's resistance
				// column 15, 13 or 14. With none positive, resistance is 0.
				resist = enemyTable[actors[activeIndex].classId - 6][9] > 0 ? unitTable[PotableCanvas.party[targetIndex].classId][15]
						: enemyTable[actors[activeIndex].classId - 6][10] > 0 ? unitTable[PotableCanvas.party[targetIndex].classId][13]
						: enemyTable[actors[activeIndex].classId - 6][11] > 0 ? unitTable[PotableCanvas.party[targetIndex].classId][14] : (short) 0;
			}
			short result;
			// Resistance is a percentage cut. Attack 35, agility 15 and resist 20 give 20*80/100 =
			// 16. Any result at or below zero is raised to 1, so a hit always deals damage.
			if ((result = (short) ((attack - defense) * (100 - resist) / 100)) <= 0) {
				result = 1;
			}
			// An undefended target can take a critical hit, rolled against the enemy's column 6.
			// This code only sets BattleUnit.criticalHit to true and never clears it.
			if (!PotableCanvas.party[targetIndex].defending) {
				BattleUnit critAttacker = actors[activeIndex];
				short critChance = enemyTable[critAttacker.classId - 6][6];
				if (SpriteUtil.randomInt(100) < critChance) {
					BattleUnit.criticalHit = true;
				}
				if (BattleUnit.criticalHit && !BattleUnit.evasionActive) {
					PotableCanvas.party[targetIndex].damage = (short) (result << 1);
				} else {
					PotableCanvas.party[targetIndex].damage = result;
				}
				// Evasion runs after the critical step and overrides it, halving the base result
				// (16 becomes 8).
				if (BattleUnit.evasionActive) {
					PotableCanvas.party[targetIndex].damage = (short) (result >> 1);
				}
			} else {
				// A defending target takes half damage on 70 of 100 rolls and none on the rest.
				if (SpriteUtil.randomInt(100) >= 30) {
					PotableCanvas.party[targetIndex].damage = (short) (result >> 1);
					return;
				}
				PotableCanvas.party[targetIndex].damage = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the damage stored by calcEnemyDamage, so both must run with the same targetIndex. Hit
	 * points at or below zero switch the member to status 13.
	 */
	private void applyDamage() {
		PotableCanvas.party[targetIndex].hitPoints -= PotableCanvas.party[targetIndex].damage;
		PotableCanvas.party[targetIndex].setHpValue(PotableCanvas.party[targetIndex].hitPoints);
		if (PotableCanvas.party[targetIndex].hitPoints <= 0) {
			PotableCanvas.party[targetIndex].setStatus((byte) 13);
		}
	}

	private void drawItemMenu(Graphics g) {
		drawPanel(g, 3, 21, 103, 120);
		drawPanel(g, 107, 21, PotableCanvas.screenWidth - 107 - 2, 120);
		drawPanel(g, 12, 2, (PotableCanvas.charWidth << 1) + 10, PotableCanvas.fontHeight + 5);
		g.setColor(10975283);
		g.drawRect(9, 27, 91, 109);
		g.setColor(115, 54, 7);
		g.drawString("道具", 20, 4, 0);
		SoftKeys.drawLeft(g, 6, PotableCanvas.screenHeight - 2 - PotableCanvas.fontHeight, 0);
		SoftKeys.drawRight(g, 205, PotableCanvas.screenHeight - 2 - PotableCanvas.fontHeight, 0);
		g.setColor(0);
		g.drawLine(17, 32 + PotableCanvas.fontHeight + 2, 95, 32 + PotableCanvas.fontHeight + 2);
		g.drawString("名称", 17, 32, 0);
		g.drawString("数量", 69, 32, 0);
		g.setColor(0);
		g.drawLine(15, 32 + PotableCanvas.fontHeight + 2, 95, 32 + PotableCanvas.fontHeight + 2);
		// itemList rows hold the id, name, description and count in columns 0 to 3, as filled by
		// buildItemList.
		if (itemList.length > 0) {
			if (itemList.length <= menu_page_size) {
				for (short s = 0; s < itemList.length; s++) {
					if (s == itemCursor) {
						g.setColor(114, 52, 5);
					} else {
						g.setColor(202, 134, 60);
					}
					g.drawString(itemList[s][1], 17, 60 + s * PotableCanvas.fontHeight, 0);
					g.drawString(itemList[s][3], 72, 60 + s * PotableCanvas.fontHeight, 0);
				}
			} else {
				//only one page of rows, starting at the scroll offset
				for (short s = (short) cursor; s < menu_page_size + cursor; s++) {
					if (s == itemCursor) {
						g.setColor(114, 52, 5);
					} else {
						g.setColor(202, 134, 60);
					}
					g.drawString(itemList[s][1], 17, 60 + (s - cursor) * PotableCanvas.fontHeight, 0);
					g.drawString(itemList[s][3], 72, 60 + (s - cursor) * PotableCanvas.fontHeight, 0);
				}
			}
			// The selected item's description is wrapped to 75 pixels and drawn in the right-hand
			// panel.
			String[] lines = TextUtil.wrapText(itemList[itemCursor][2], 75, 0);
			g.setColor(0);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], 111, 34 + i * PotableCanvas.fontHeight, 0);
			}
		}
	}

	private void drawPointer(Graphics g) {
		// In modes 50 and 56 during phase 2, the pointer sits 5 left of and 80 above the active
		// unit. In other cases it sits 17 left of and 75 above the unit, and only under the listed
		// mode and phase pairs while hidePointer is false.
		if (mode != 50 && mode != 56 || phase != 2) {
			if ((turnState != 1 && phase == 1 || mode == 51 && phase == 1 || mode == 10 && phase == 2) && !hidePointer) {
				drawClipped(g, pointerImage, PotableCanvas.party[activeUnit].x - 17, PotableCanvas.party[activeUnit].y - 75, 0, 0, pointerImage.getWidth(), pointerImage.getHeight());
			}
			return;
		}
		if (!pointerBlink) {
			drawClipped(g, pointerImage, PotableCanvas.party[activeUnit].x - 5, PotableCanvas.party[activeUnit].y - 80, 0, 0, pointerImage.getWidth(), pointerImage.getHeight());
			return;
		}
		drawClipped(g, pointerImage, PotableCanvas.party[activeUnit].x - 5, PotableCanvas.party[activeUnit].y - 80, 0, 0, pointerImage.getWidth(), pointerImage.getHeight());
	}

	private static int getSelectedSkillId() {
		// The skill slot's column 0 is a row of Inventory.skillData, and that row's column 0 is
		// the id that useSkill switches on.
		return Inventory.skillData[PotableCanvas.party[activeUnit].skills[skillCursor][0]][0];
	}

	private void useSkill() {
		// Selection and targets are cleared and phase reset before the new mode is set, so every
		// skill starts its mode from phase 0.
		clearSelection();
		resetTargets();
		phase = 0;
		switch (getSelectedSkillId()) {
			case 3000:
			case 3001:
				setMode((byte) 50);
				break;
			case 3010:
			case 3011:
				setMode((byte) 56);
				break;
			case 3100:
				setMode((byte) 49);
				break;
			case 3102:
				{
					short skillId = PotableCanvas.party[activeUnit].skills[skillCursor][0];
					int bonus = PotableCanvas.party[activeUnit].getIntellect() >> 1;
					try {
						actors[enemyTargetIndex].magicDamage = 0;
						// On 5 of 100 rolls the magicDamage preset to 0 is kept, so the skill does
						// nothing.
						if (SpriteUtil.randomInt(100) >= 5) {
							short power;
							// Damage is (skill column 2 + magic power) times the multiplier, plus
							// the offset and half the intellect. For example, (20 + 10) * 2 + 5 +
							// 12/2 = 71. Negative values clamp to 0.
							if ((power = (short) ((Inventory.skillData[skillId][2] + PotableCanvas.party[activeUnit].getMagicPower()) * Inventory.effectTable[1][Inventory.multiplierColumn] + Inventory.effectTable[1][Inventory.offsetColumn] + bonus)) <= 0) {
								power = 0;
							}
							actors[enemyTargetIndex].magicDamage = power;
						}
					} catch (Exception e) {}
					setMode((byte) 49);
					break;
				}
			case 3110:
			case 3111:
				setMode((byte) 60);
				break;
			case 3200:
				setMode((byte) 10);
				break;
			case 3210:
				setMode((byte) 51);
				break;
			case 3220:
				setMode((byte) 42);
				break;
			default:
				break;
		}
		// Runs for every id, including ones that match no case.
		PotableCanvas.party[activeUnit].finishAction();
	}

	private static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The clip is narrowed to w by h at x,y while the whole image is drawn there. The clip is
		// then put back at the origin with the saved width and height.
		g.setClip(x, y, w, h);
		g.drawImage(image, x, y, 0);
		g.setClip(0, 0, clipWidth, clipHeight);
	}

	private static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(76, 56, 47);
		g.drawRect(x, y, w, h);
		g.setColor(10975288);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(16767884);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(76, 56, 47);
		// Every panel call also repaints the fixed bottom strip at (5,230), 231 by 24, with its
		// inner fill.
		g.fillRect(5, 230, 231, 24);
		g.setColor(166, 122, 56);
		g.fillRect(7, 232, 228, 20);
	}

	public final void saveStatSnapshot() {
		for (int i = 0; i < PotableCanvas.party.length; i++) {
			statSnapshot[i][0]=PotableCanvas.party[i].getAttack();
			statSnapshot[i][1]=PotableCanvas.party[i].getDefense();
			statSnapshot[i][2]=PotableCanvas.party[i].getMagic();
			statSnapshot[i][3]=PotableCanvas.party[i].getIntellect();
			statSnapshot[i][4]=PotableCanvas.party[i].getAgility();
			// Column 5 is zeroed. statSnapshot needs party.length rows of at least six ints.
			statSnapshot[i][5]=0;
		}
	}
	
	public final void saveLiveStats() {
		for (int i = 0; i < PotableCanvas.party.length; i++) {
			// Only living members are refreshed, so fallen members keep their last values. Attack
			// includes getEffectiveStat, which reads avgLevel, so computeAverageLevel should run
			// first.
			if(PotableCanvas.party[i].hitPoints>0) {
				liveStats[i][0]=PotableCanvas.party[i].getAttack()+PotableCanvas.party[i].getEffectiveStat(avgLevel,PotableCanvas.getAreaLevel(PotableCanvas.currentMapId));
				liveStats[i][1]=PotableCanvas.party[i].getDefense();
				liveStats[i][2]=PotableCanvas.party[i].getMagic();
				liveStats[i][3]=PotableCanvas.party[i].getIntellect();
				liveStats[i][4]=PotableCanvas.party[i].getAgility();
			}
		}
	}

	public final void computeAverageLevel() {
		short count=0;
		int total=0;
		
		for (short i = 0; i < PotableCanvas.party.length; i++) {
			if(PotableCanvas.party[i].hitPoints<=0) {count++;}
		}
		
		for (int i = 0; i < actors.length; i++) {
			total+=enemyTable[actors[i].classId-6][21];
		}
		// The column 21 values of all actors are divided among the living members. For example, 8
		// + 12 = 20 with three members and one down gives 10. At least one member must be alive.
		avgLevel=(total/(PotableCanvas.party.length-count));
	}
	
	/**
	 * boxWidth and boxHeight are half-sizes. Starting at 10 makes the next animateDialogBox call
	 * draw a small box at the center.
	 */
	public final void resetBoxAnimation(){
		animationDone=false;
		boxWidth=10;
		boxHeight=10;
	}
	
	public final boolean animateDialogBox(Graphics g,int x,int y,int w,int h,boolean display) {

		
		g.setColor(0x0100);
		// The frame is centered on the target rectangle, with boxWidth and boxHeight as its
		// current half-extents.
		g.drawRect(x+4+w/2-boxWidth,y+4+h/2-boxHeight,(boxWidth<<1)-8,(boxHeight<<1));
		g.drawRect(x+6+w/2-boxWidth,y+6+h/2-boxHeight,(boxWidth<<1)-12,(boxHeight<<1)-4);
		g.setColor(0xFEB650);
		g.drawRect(x+5+w/2-boxWidth,y+5+h/2-boxHeight,(boxWidth<<1)-10,(boxHeight<<1)-2);
		
		g.setColor(0x4D3A31);
		g.fillRect(x+7+w/2-boxWidth,y+7+h/2-boxHeight,(boxWidth<<1)-13,(boxHeight<<1)-5);
		// Completion is an exact match, so the growth steps below clamp to the half-size. The key
		// image bobs by tick % 3 pixels.
		if(boxWidth==w/2&&boxHeight==h/2) {
			if(display) {
				g.drawImage(PotableCanvas.keyImage,
					x+w/2+boxWidth-PotableCanvas.charWidth-5,
					y-5+h-PotableCanvas.fontHeight+(PotableCanvas.tick%3)
					,0);
			}
			animationDone=true;
			return true;
		}
		
		//grow the box by a quarter of its size each frame
		if(boxHeight<h/2) {
			boxHeight+=h/4;
			if(boxHeight>h/2) {
				boxHeight=h/2;
			}
		}
		if(boxWidth<w/2) {
			boxWidth+=w/4;
			if(boxWidth>w/2) {
				boxWidth=w/2;
			}
		}
		
		return false;
	}


	public final void drawRewardDialog(Graphics g) {
		int sum=0;
		// The experience shown is the sum of getEffectiveStat over living members.
		for (int i = 0; i < PotableCanvas.party.length; i++) {
			if(PotableCanvas.party[i].hitPoints>0) {
				sum+=PotableCanvas.party[i].getEffectiveStat(avgLevel,PotableCanvas.getAreaLevel(PotableCanvas.currentMapId));
			}
		}
		int exp=sum;
		if(animTime==0) {
			if(animateDialogBox(g,
				(PotableCanvas.screenWidth>>1)-75,84,
				150,PotableCanvas.fontHeight+40,true)) {
				
					g.setColor(0xF5D5A9);
					g.drawString("获得经验值 "
					,PotableCanvas.screenWidth>>1
					,100
					,Graphics.HCENTER|Graphics.TOP);
					g.drawString(""+exp
					,PotableCanvas.screenWidth>>1
					,120
					,Graphics.HCENTER|Graphics.TOP);
			}
		}
		if(drops!=null) {
			if(animTime==1) {
				if(animateDialogBox(g,
				(PotableCanvas.screenWidth>>1)-75,84,
				150,PotableCanvas.fontHeight+20,true)) {
					g.setColor(0xF5D5A9);
					g.drawString("获得"
					,(PotableCanvas.screenWidth>>1)-75+15
					,100
					,Graphics.TOP|Graphics.LEFT);
					g.drawString("金钱 X "+drops[0][1]
					,(PotableCanvas.screenWidth>>1)-75+15+(PotableCanvas.charWidth<<1)
					,100
					,Graphics.TOP|Graphics.LEFT);
				}
			}
			if(animTime==2) {
				// This return only happens when drops has fewer than two rows.
				if(animTime>drops.length) {return;}
				if(animateDialogBox(g,
				(PotableCanvas.screenWidth>>1)-75,84,
				150,PotableCanvas.fontHeight*(drops.length-1)+20,true)) {
					//row 0 holds the money, item drops start at row 1
					int i=1;
					// Items are listed until the first id of -1 or the end of the array. The box
					// height assumes every row after row 0 is shown.
					while(i<drops.length&&drops[i][0]!=-1) {
						final String[] name=(Inventory.getInstance().getNames(drops[i][0]));
						
						g.setColor(0xF5D5A9);
						g.drawString("获得  "
						,(PotableCanvas.screenWidth>>1)-75+15
						,100+(i-1)*PotableCanvas.fontHeight
						,Graphics.TOP|Graphics.LEFT);
						g.drawString(name[0]+" X "+drops[i][1]
						,(PotableCanvas.screenWidth>>1)-75+15+(PotableCanvas.charWidth<<1)
						,100+(i-1)*PotableCanvas.fontHeight
						,Graphics.TOP|Graphics.LEFT);
						i++;
					}
				}
			}
		}

		// Pending keys are cleared on every frame the dialog is drawn.
		PotableCanvas.clearKeys();
	}

	private static void resetMenuState() {

	menuRow=menuStyle=0;

		cursor=0;
		animFrames=12;
		eventCode=0;
	}

	private void buildItemList() {
		itemList = null;
		short count = 0;
		// The row count comes from entries before the first id of -1. Rows are filled from entries
		// with a positive count, so the two sets must match.
		for (int i = 0; i < inventory.items.length && inventory.items[i][0] != -1; i++) {
			count++;
		}
		itemList = new String[count][4];
		short row = 0;
		if (itemList.length > 0) {
			for (int i = 0; i < inventory.items.length; i++) {
				if (inventory.items[i][1] > 0) {
					itemList[row][0] = String.valueOf(inventory.itemData[inventory.items[i][0]][0]);
					itemList[row][1] = inventory.itemTexts[inventory.items[i][0]][0];
					itemList[row][2] = inventory.itemTexts[inventory.items[i][0]][2];
					itemList[row][3] = String.valueOf(inventory.items[i][1]);
					row++;
				}
			}
		}
	}

	/**
	 * Linear search on column 0. An unknown id falls back to row 0.
	 */
	private static int findEffectRow(int id) {
		for (int i = 0; i < Inventory.effectTable.length; i++) {
			if (Inventory.effectTable[i][0] == id) {
				return i;
			}
		}
		return 0;
	}

	private void initSparks() {
		for (int i = 0; i < sparks.length; i++) {
			sparks[i] = new Effect();
			sparks[i].setType((byte) 2);
		}
		// The five sparks form an arc around the active unit: two at 35 above, two outer ones at
		// 60 above, and one at 90 above.
		sparkPositions[0][0] = PotableCanvas.party[activeUnit].x - 15;
		sparkPositions[0][1] = PotableCanvas.party[activeUnit].y - 35;
		sparkPositions[1][0] = PotableCanvas.party[activeUnit].x + 15;
		sparkPositions[1][1] = PotableCanvas.party[activeUnit].y - 35;
		sparkPositions[2][0] = PotableCanvas.party[activeUnit].x + 30;
		sparkPositions[2][1] = PotableCanvas.party[activeUnit].y - 60;
		sparkPositions[3][0] = PotableCanvas.party[activeUnit].x - 2;
		sparkPositions[3][1] = PotableCanvas.party[activeUnit].y - 90;
		sparkPositions[4][0] = PotableCanvas.party[activeUnit].x - 30;
		sparkPositions[4][1] = PotableCanvas.party[activeUnit].y - 60;
	}

	private void drawMapTitle(Graphics g) {
		if (animateDialogBox(g, (PotableCanvas.screenWidth >> 1) - 45, 10, 90, 25, false)) {
			g.setColor(245, 213, 169);
			// Anchor 17 is HCENTER|TOP, so the name is centered on the screen.
			g.drawString(Inventory.mapNames[Inventory.mapIndexOf(mapId)][0], PotableCanvas.screenWidth >> 1, 18, 17);
		}
	}

	private void drawSpellActivated(Graphics g) {
		if (animateDialogBox(g, PotableCanvas.screenWidth / 2 - 75, 88, 150, 50, false)) {
			g.setColor(245, 213, 169);
			g.drawString("激活仙术", PotableCanvas.screenWidth >> 1, 100, 17);
			g.drawString(activatedSpell, PotableCanvas.screenWidth >> 1, 120, 17);
		}
	}

	private short getSelectedItemId() {
		// Column 0 holds the item id as a decimal string, written by buildItemList.
		return (short) Integer.parseInt(itemList[itemCursor][0]);
	}

	//RC4 key schedule
	private void applyDiffusion(byte[] key) {
		int i;
		byte temp;
		
		for(i=0;i<0x100;i++) {
			keyBuffer[i]=(byte)i;
		}
		
		int index=0;
		for(i=0;i<0x100;i++) {
			// keyBuffer entries are signed bytes, so 200 is stored as -56. The sum is still
			// correct modulo 256, and masking with 0xff keeps the index in 0 to 255.
			index=(index+keyBuffer[i]+key[i%key.length])&0xff;
			temp=keyBuffer[i];
			keyBuffer[i]=keyBuffer[index];
			keyBuffer[index]=temp;
		}
		
		// The keystream indices start at zero, so rc4Crypt must run only after this schedule.
		blockIndex=0;
		bufferLen=0;
	}

	private final static int computeStringHash(String str) {
		// getBytes uses the platform default encoding, so non-ASCII text hashes by its encoded
		// bytes.
		byte[] bytes=str.getBytes();
		int hash = 0x93;
        try {
                int len = bytes.length;
                while (len>0) {
                        len--;
                        // Bytes are read from last to first and sign-extended before the XOR. For
                        // "A": 147*147 = 21609 (0x5469), XOR 0x41 gives 0x5428 = 21544.
                        hash = hash * 0x93 ^ bytes[len];
                }
                return hash;
        } catch (Exception e) {
                return hash;
        }
	}

	public static long getGuardedTime() {
		// Returns 0 until accessLevel is at least 1.
		if (accessLevel >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	public static InputStream openResource(Class owner, String name) {
		if (accessLevel >= 1) {
			// With an owner, the name resolves relative to that class. Without one, a leading
			// slash is added and the String class resolves it as an absolute path. Returns null
			// while accessLevel is below 1.
			if (owner != null) {
				return owner.getResourceAsStream(name);
			}
			if (!name.startsWith("/")) {
				name = new StringBuffer().append("/").append(name).toString();
			}
			return "".getClass().getResourceAsStream(name);
		}
		return null;
	}
	
	private String unscrambleString(String enum_string) {
		char enum_char[]=new char[enum_string.length()];
		enum_string.getChars(0, enum_string.length(),enum_char, 0);
		int k=0;
		for(int i=0;i<enum_char.length;i++)
		{
			// Subtraction binds tighter than XOR, so each char is decremented and then XORed with
			// its position. For example, 'c' (99) at position 2 gives 98 ^ 2 = 96.
			enum_char[i] = (char)(enum_char[i]-1^k++);
		}
		return new String(enum_char);
	}

	//RC4 stream cipher
    private final void rc4Crypt(byte[] as, int k, byte[] as1, int k1, int l) {
    	// Continues from the indices saved by the previous call, so successive calls produce one
    	// continuous keystream. Input and output arrays may be the same, and the same call both
    	// encrypts and decrypts.
    	int idx=blockIndex;
    	int ky=bufferLen;
    	byte ctc_temp=0;
    	for (int i=0; i<l; i++) {
    		idx = (idx + 1) & 0xff;
    		ky = (ky + keyBuffer[idx]) & 0xff;
    		ctc_temp = keyBuffer[idx];
    		keyBuffer[idx]=keyBuffer[ky];
    		keyBuffer[ky]=ctc_temp;
	    		as1[k1+i]=(byte)(as[k+i]^keyBuffer[(keyBuffer[idx]+keyBuffer[ky])&0xff]);
		}
		blockIndex = idx;
		bufferLen = ky;
    }

	//SHA-1 initial state
	private final void sha1Init() {
	    // These are the five SHA-1 chaining words. bufferIndex is written twice and ends up
	    // holding the fifth word.
	    bufferOffset = 0x67452301;
	    bufferMark = 0xefcdab89;
	    bufferLimit = 0x98badcfe;
	    bufferCount = 0x10325476;
	    bufferIndex = 0;
	    bufferTime = 0L;
	    bufferFill = 0;
	    bufferIndex = 0xc3d2e1f0;
	    // Allocates the 64-byte block buffer and the 80-word message schedule that
	    // sha1ProcessBlock reuses. bufferTime and bufferFill start at zero.
	    blockBuffer = new byte[64];
	    bufferInts = new int[80];
	}

	/**
	 * Writes n2 with the most significant byte first into by[n] through by[n+3].
	 */
	private static final void writeIntBigEndian(byte by[], int n, int n2) {
		by[n] = (byte) (n2 >>> 24);
		by[n+1] = (byte) (n2 >>> 16);
		by[n+2] = (byte) (n2 >>> 8);
		by[n+3] = (byte) n2;
	}

	//SHA-1 compression of one 64-byte block
	private void sha1ProcessBlock(byte[] by, int i) {
		int[] tmpBlock = bufferInts;
		int l = 0;
		while (l < 16) {
			// The first byte is not masked, but shifting it by 24 pushes its sign extension out of
			// the int.
			tmpBlock[l] = by[i] << 24 | (by[i+1] & 0xff) << 16 | (by[i+2] & 0xff) << 8 | by[i+3] & 0xff;
			l++;
			i += 4;
		}
		// Expands the 16 words to 80, rotating each XOR of earlier words left by one.
		for (int t = 16; t < 80; t++) {
			int x = tmpBlock[t-3]
			^tmpBlock[t-8]
			^tmpBlock[t-14]
			^tmpBlock[t-16];
			tmpBlock[t] = x << 1 | x >>> 31;
		}
		int a = bufferOffset;
		int b = bufferMark;
		int c = bufferLimit;
		int d = bufferCount;
		int e = bufferIndex;
		int t;
		// The four rounds of 20 use the choose, parity, majority and parity functions. The
		// negative constants are the 32-bit patterns 0x8F1BBCDC and 0xCA62C1D6.
		for (t = 0; t < 20; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d)
					+ e + tmpBlock[t]
					+ 0x5A827999;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 40; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d)
					+ e + tmpBlock[t]
					+ 0x6ED9EBA1;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 60; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d)
					+ e + tmpBlock[t]
					+ -0x70E44324;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 80; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d)
					+ e + tmpBlock[t]
					+ -0x359D3E2A;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		// The block's result is added into the chaining words, and bufferTime grows by 512 bits
		// per block. The caller must supply 64 bytes from offset i.
		bufferOffset += a;
		bufferMark += b;
		bufferLimit += c;
		bufferCount += d;
		bufferIndex += e;
	    bufferTime += 64L << 3;
	}
}
