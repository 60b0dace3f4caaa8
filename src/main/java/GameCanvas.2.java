/*
 * Paints one frame of a turn-based battle screen on a MIDP Canvas. The branch it takes depends on
 * the static mode byte. drawScene clears the screen to a colour chosen by MainCanvas.currentMapId,
 * then draws the enemy actors and MainCanvas.party in an order that depends on the mode. On top of
 * that it layers overlays for the mode, such as the command menu, the skill list, effect
 * animations, markers, unit stats and the post-battle result panels. Most overlay state is held in
 * fields that other code writes and this method only reads; the exception is the result mode,
 * where it also polls keys and moves MainCanvas.battleState forward. After the switch it always
 * draws the battle bars and the bottom frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields are shared by every instance and keep their values between frames and between
 * battles. Values such as mode, activeIndex and attempts hold whatever was last written until
 * other code resets them.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Image iconImage;
    /**
     * Enemy units. Overlays index it with activeIndex2 or activeUnit, and actorEffects and markers
     * are indexed in parallel with it. Those arrays therefore need at least as many slots as there
     * are actors.
     */
    public static Monster[] actors;
    /**
     * Selects the drawScene branch. A value with no case still gets the background, the battle
     * bars and the bottom frame.
     */
    private static byte mode;
    private boolean active;
    private static Panel itemPanel;
    /**
     * Drawn at a fixed point only while moveMode is 2, in modes 50 and 56.
     */
    private static Panel auraEffect;
    /**
     * Usually drawn at (dropCount, cooldown); in mode 50 it is drawn at an offset from the target
     * actor instead.
     */
    private static Panel attackEffect;
    /**
     * Drawn as a single static frame while moveMode is 1. Its anchor is a party member or a
     * screen-centre offset, depending on the mode.
     */
    private static Panel panelBack;
    /**
     * One wounded animation per enemy, drawn at that enemy's own position when its stance is 7.
     */
    private static Panel[] actorEffects;
    /**
     * In modes 49 and 60, slots 0 through levelIndex are animated at the matching buttonPositions
     * entries.
     */
    private static Panel[] itemSlots;
    /**
     * Indexed by party slot in modes 43 and 53, and by actor slot in mode 51. Its length must
     * cover whichever of the two arrays is larger.
     */
    private static Panel[] markers;
    public static boolean finished;
    private String[] labels;
    public short[][] targetList;
    private int[][] cellValues;
    public static int phase;
    /**
     * Index into MainCanvas.party for the member whose position anchors effects in modes 7, 42, 52
     * and 55.
     */
    private short selectedIndex;
    /**
     * Index into actors for the current target. Its hitPoints, getMaxLife and attackScale are
     * passed to drawUnitStats in many modes.
     */
    private short activeIndex2;
    /**
     * Index into MainCanvas.party for the acting member. Its form picks the attack-effect frame
     * windows in modes 6 and 36, and its skills fill the list in mode 30.
     */
    private static short activeIndex;
    private static short activeUnit;
    private int cursorX2;
    private int frameCount;
    /**
     * Sub-step within the current mode. Values 0, 1 and 2 decide which of the optional overlays is
     * drawn.
     */
    private byte moveMode;
    private int cycle;
    /**
     * Current frame of the acting member's animation. In modes 6 and 36 only certain ranges of it
     * show the hit effect.
     */
    private int animFrame;
    private int animTimer;
    /**
     * When 1, the skill menu shows the not-enough dialog. drawScene sets it back to 0 once the
     * dialog has been shown for 12 frames.
     */
    private static int confirmFlag;
    /**
     * Frame counter for that dialog, also reset to 0 when it closes.
     */
    private int lackPowerTicks;
    private short effectId;
    private int actionTimer;
    private byte hitPoints;
    public static boolean paused;
    /**
     * Command menu labels. Every entry except the last is drawn from this array, while the last
     * row always shows a fixed escape string. The array length therefore sets the row count and
     * the position of the escape row.
     */
    private String[] names;
    /**
     * Highlighted command row, from 0 to names.length - 1. The last value is the escape row.
     */
    private static byte menuRow;
    /**
     * Selected row in the skill list. It must be a valid index into the acting member's skills,
     * because the description text is looked up through it.
     */
    public static byte cursorX;
    /**
     * The skill list is drawn only when the member has no more skills than this.
     */
    private byte pageSize;
    private short actionCode;
    /**
     * Recomputed from the target actor in every mode-10 frame, so the ice effect follows the
     * target if it moves.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Used as the x coordinate for attackEffect, paired with cooldown as the y.
     */
    private int dropCount;
    private int cooldown;
    private byte difficulty;
    /**
     * Last itemSlots index drawn, inclusive. Both itemSlots and buttonPositions need at least
     * levelIndex + 1 entries.
     */
    private byte levelIndex;
    private boolean dirty;
    /**
     * Mode 58 uses it as the vertical offset of the sliding result panels; it is 0 once they have
     * arrived.
     */
    int attackScale;
    /**
     * Per-hero result rows indexed through MainCanvas.partyOrder. Columns 0 and 1 are drawn as a
     * pair at the bottom of each panel, and columns 2, 3 and 4 beside the first, second and fourth
     * label.
     */
    private int[][] expTable;
    /**
     * Set when the result screen hands over to battleState 9.
     */
    private static boolean finished2;
    private int boxHeight;
    /**
     * Gates the confirm key in battleState 8, so a press only counts after the box animation has
     * finished.
     */
    private boolean animationDone;
    /**
     * Number of confirmed presses in battleState 8. It is compared with targetList.length to
     * decide when the result screen ends.
     */
    public static byte attempts;
    /**
     * x and y pairs, one per itemSlots entry.
     */
    private int[][] buttonPositions;
    /**
     * When true, most effect modes draw the activation dialog on top of everything else in the
     * branch.
     */
    private boolean exitFlag;

    /**
     * Renders one whole frame. The switch picks the layers for the current mode, and the shared
     * frame around it is always drawn afterwards.
     */
    public final void drawScene(Graphics g) {
        try {
            // Maps without a case keep 0, which setColor treats as black. Maps that share a case
            // share a backdrop.
            int bg = 0;
            switch (MainCanvas.currentMapId) {
                case 1:
                case 2:
                    bg = 11326553;
                    break;
                case 7:
                case 8:
                    bg = 12779520;
                    break;
                case 13:
                case 14:
                case 25:
                    bg = 1659477;
                    break;
                default:
                    break;
            }
            g.setColor(bg);
            // The full-screen fill is the only thing that erases the previous frame, so it must
            // run before any sprite is drawn.
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            switch (mode) {
                case 0:
                case 3: {
                    int linePos = 0;
                    // In most modes the enemies are painted first, so party sprites overlap them
                    // wherever they cross.
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    break;
                }
                case 1: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    break;
                }
                case 2:
                case 61: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    Graphics graphics = g;
                    GameCanvas canvas = this;
                    // Command menu panel: an outer outline, a filled border band, a lighter inner
                    // fill and a rectangle framing the rows.
                    graphics.setColor(76, 56, 47);
                    graphics.drawRect(2, 42, 54, 132);
                    graphics.setColor(167, 120, 56);
                    graphics.fillRect(3, 43, 53, 131);
                    graphics.setColor(255, 219, 140);
                    graphics.fillRect(5, 45, 49, 126);
                    graphics.setColor(167, 120, 56);
                    graphics.drawRect(8, 47, 43, 110);
                    int textOffset = 0;
                    // Stops one short of names.length because the last row is the escape entry,
                    // which is drawn separately below.
                    for (int row = 0; row < canvas.names.length - 1; row++) {
                        // The selected row is framed and drawn in a darker colour. Row 0 gets only
                        // an underline at its bottom edge, because the framing rectangle's top
                        // already borders it.
                        if (menuRow == row) {
                            graphics.setColor(167, 120, 56);
                            if (row == 0) {
                                graphics.drawLine(8, 46 + MainCanvas.fontHeight + 1, 51, 46 + MainCanvas.fontHeight + 1);
                            } else {
                                graphics.drawRect(8, 46 + row * (MainCanvas.fontHeight + 2), 43, MainCanvas.fontHeight + 2);
                            }
                            graphics.setColor(110, 47, 0);
                            // Shifts the selected label 2 pixels right, and the reset after
                            // drawing keeps the shift from carrying into the next row. Example: an
                            // unselected label is drawn at x 15 and the selected one at x 17,
                            // matching the escape row's 15 and 17.
                            textOffset += 2;
                        } else {
                            graphics.setColor(202, 134, 60);
                        }
                        // Rows are spaced fontHeight + 2 apart starting at y 50. With a fontHeight
                        // of 12, row 3 lands at y 92.
                        graphics.drawString(canvas.names[row], textOffset + 2 + 3 + 5 + 5, 50 + row * (MainCanvas.fontHeight + 2), 0);
                        textOffset = 0;
                    }
                    // The escape row gets the same highlight rectangle as the other rows before
                    // its text is drawn.
                    if (menuRow == canvas.names.length - 1) {
                        graphics.setColor(167, 120, 56);
                        graphics.drawRect(8, 46 + (canvas.names.length - 1) * (MainCanvas.fontHeight + 2), 43, MainCanvas.fontHeight + 2);
                    }
                    // the last row is the escape entry, greyed out when escaping is not possible
                    if (menuRow == canvas.names.length - 1 && MainCanvas.escapeValue < 0) {
                        graphics.setColor(10066380);
                        graphics.drawString("逃跑", 15, 50 + (canvas.names.length - 1) * (MainCanvas.fontHeight + 2), 0);
                        // Each escape case breaks out of the switch after drawing, so only one of
                        // the three escape draws happens per frame.
                        break;
                    }
                    if (menuRow == canvas.names.length - 1 && MainCanvas.escapeValue >= 0) {
                        graphics.setColor(110, 47, 0);
                        graphics.drawString("逃跑", 17, 50 + (canvas.names.length - 1) * (MainCanvas.fontHeight + 2), 0);
                        break;
                    }
                    // Reached only when the escape row is not selected: normal unselected colour
                    // at the unshifted x.
                    graphics.setColor(202, 134, 60);
                    graphics.drawString("逃跑", 15, 50 + (canvas.names.length - 1) * (MainCanvas.fontHeight + 2), 0);
                    break;
                }
                case 4: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    // Mode 4 always shows the target's stats. Modes 5 and 18 show them only while
                    // active is false.
                    drawUnitStats(g, actors[activeIndex2].hitPoints, actors[activeIndex2].getMaxLife(), actors[activeIndex2].attackScale);
                    break;
                }
                case 5:
                case 18: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    if (!active) {
                        drawUnitStats(g, actors[activeIndex2].hitPoints, actors[activeIndex2].getMaxLife(), actors[activeIndex2].attackScale);
                    }
                    break;
                }
                case 6:
                case 36: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    if (MainCanvas.party[activeIndex].form == 1) {
                        // Windows are inclusive. Form 1 shows the hit effect on frames 4–7 and
                        // 11–13, while form 0's two windows meet and cover frames 1–8 without a
                        // gap. Any other form shows it only while the target's stance is 7.
                        if (animFrame >= 4 && animFrame <= 7 || animFrame >= 11 && animFrame <= 13) {
                            attackEffect.drawAnim(g, MainCanvas.woundedFrames, MainCanvas.effectWoundedSet, dropCount, cooldown);
                        }
                    } else if (MainCanvas.party[activeIndex].form == 0) {
                        if (animFrame >= 1 && animFrame <= 4 || animFrame >= 5 && animFrame <= 8) {
                            attackEffect.drawAnim(g, MainCanvas.woundedFrames, MainCanvas.effectWoundedSet, dropCount, cooldown);
                        }
                    } else if (actors[activeIndex2].getStance() == 7) {
                        attackEffect.drawAnim(g, MainCanvas.woundedFrames, MainCanvas.effectWoundedSet, dropCount, cooldown);
                    }
                    // The party is drawn after the effect, so in these modes party sprites sit
                    // above the hit animation.
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    if (!active) {
                        drawUnitStats(g, actors[activeIndex2].hitPoints, actors[activeIndex2].getMaxLife(), actors[activeIndex2].attackScale);
                    }
                    // Mode 36 shares this branch but leaves out the target marker, which is placed
                    // 60 pixels above the target.
                    if (mode == 6) {
                        drawMarkers(g, actors[activeIndex2].posX, actors[activeIndex2].posY - 60);
                    }
                    break;
                }
                case 7: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    drawMarkers(g, MainCanvas.party[selectedIndex].posX - 20, MainCanvas.party[selectedIndex].posY - 70);
                    break;
                }
                case 8: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    break;
                }
                case 10: {
                    // The anchor is taken from the target on each call rather than stored once;
                    // the +8 places the ice effect slightly below the target's origin.
                    anchorX = actors[activeIndex2].posX;
                    anchorY = actors[activeIndex2].posY + 8;
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    if (moveMode == 1) {
                        itemPanel.drawAnim(g, MainCanvas.iceFrames, MainCanvas.skillIceSet, anchorX, anchorY);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    if (actors[activeIndex2].getStance() == 7) {
                        attackEffect.drawAnim(g, MainCanvas.woundedFrames, MainCanvas.effectWoundedSet, dropCount, cooldown);
                    }
                    // The activation dialog is drawn before the stats, so the stats stay visible
                    // over it.
                    if (exitFlag) {
                        drawActivationDialog(g);
                    }
                    drawUnitStats(g, actors[activeIndex2].hitPoints, actors[activeIndex2].getMaxLife(), actors[activeIndex2].attackScale);
                    break;
                }
                case 12:
                case 34:
                    // Here the party is drawn first and the enemies over it, which reverses the
                    // usual order.
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    drawTitleText(g);
                    break;
                case 13: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    break;
                }
                case 14: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    break;
                }
                case 30: {
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    // Skill menu. Each row of skills holds a skill id in column 0 and a use count
                    // in column 1. The id selects the name (text 0) and description (text 2) in
                    // SkillData.skillTexts, and the cost (stat 4) in SkillData.skillStats.
                    String[][] skillTexts = SkillData.skillTexts;
                    short[][] skillStats = SkillData.skillStats;
                    short[][] skills = MainCanvas.party[activeIndex].skills;
                    byte selected = cursorX;
                    Graphics graphics = g;
                    GameCanvas canvas = this;
                    // Three frames: the list on the left, the details panel from x 107 to the
                    // right edge, and a small title tab sized to two characters.
                    panelFrame(graphics, 3, 21, 103, 120);
                    panelFrame(graphics, 107, 21, MainCanvas.screenWidth - 107 - 2, 120);
                    panelFrame(graphics, 12, 2, (MainCanvas.charWidth << 1) + 10, MainCanvas.fontHeight + 5);
                    graphics.setColor(10975283);
                    graphics.drawRect(9, 27, 91, 109);
                    graphics.setColor(115, 54, 7);
                    graphics.drawString("仙术", 20, 4, 0);
                    // The confirm and back soft-key hints sit on the bottom text line, one
                    // fontHeight above the screen edge.
                    UiPainter.drawConfirm(graphics, 6, MainCanvas.screenHeight - 2 - MainCanvas.fontHeight, 0);
                    UiPainter.drawBack(graphics, 205, MainCanvas.screenHeight - 2 - MainCanvas.fontHeight, 0);
                    graphics.setColor(115, 54, 7);
                    graphics.drawString("等级", 110, 99, 0);
                    graphics.drawString("次数", 110, 99 + MainCanvas.fontHeight + 3, 0);
                    // The level and the selected skill's remaining count go beside their labels,
                    // offset by two character widths.
                    graphics.drawString(new StringBuffer().append("").append(MainCanvas.party[activeIndex].getSkillLevel()).toString(),
                            110 + (MainCanvas.charWidth << 1) + 2, 99, 0);
                    graphics.drawString(new StringBuffer().append("").append(MainCanvas.party[activeIndex].skills[cursorX][1]).toString(),
                            110 + (MainCanvas.charWidth << 1), 99 + MainCanvas.fontHeight + 3, 0);
                    graphics.drawString("名称", 12, 32, 0);
                    graphics.drawString("消耗神", 52, 32, 0);
                    graphics.setColor(0);
                    graphics.drawLine(17, 32 + MainCanvas.fontHeight + 2, 95, 32 + MainCanvas.fontHeight + 2);
                    // Wraps the selected skill's description to 75 pixels. It is computed once per
                    // frame, before the list loop that draws it.
                    String[] description = TextUtil.wrapText(skillTexts[skills[selected][0]][2], 75, 0);
                    // The list is drawn without scrolling. Row s sits at y 60 + s × fontHeight, so
                    // the rows only fit when the count stays within pageSize.
                    if (skills.length <= canvas.pageSize) {
                        for (short s = 0; s < skills.length; s++) {
                            if (s == selected) {
                                graphics.setColor(114, 52, 5);
                            } else {
                                graphics.setColor(202, 134, 60);
                            }
                            graphics.drawString(skillTexts[skills[s][0]][0], 17, 60 + s * MainCanvas.fontHeight, 0);
                            // A stored cost of -1 leaves the cost column empty for that skill.
                            if (skillStats[skills[s][0]][4] != -1) {
                                graphics.drawString(new StringBuffer().append("").append(skillStats[skills[s][0]][4])
                                        .toString(), 72, 60 + s * MainCanvas.fontHeight, 0);
                            }
                            if (skills.length > 0) {
                                graphics.setColor(0);
                                for (int line = 0; line < description.length; line++) {
                                    graphics.drawString(description[line], 111, 34 + line * MainCanvas.fontHeight, 0);
                                }
                            }
                        }
                    } else {
                        graphics.drawString("fire.drawFireMenue中出错啦！！！", 10, 10, 0);
                    }
                    // The dialog runs while confirmFlag is 1. The check uses a post-increment, so
                    // ticks 0 to 10 fail and the 12th frame (tick 11) closes the box and clears
                    // both counters.
                    if (confirmFlag == 1) {
                        // The text is drawn only once animateDialogBox returns true, so it is not
                        // painted while the box is still opening.
                        if (animateDialogBox(g, (MainCanvas.screenWidth >> 1) - 45, (MainCanvas.screenHeight >> 1) - 18, 90, 25, false)) {
                            g.setColor(245, 213, 169);
                            g.drawString("神不足!!", MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight >> 1) - 10, 17);
                        }
                        if (lackPowerTicks++ > 10) {
                            resetBoxAnimation();
                            confirmFlag = 0;
                            lackPowerTicks = 0;
                        }
                    }
                    break;
                }
                case 32:
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    // Mode 32 draws both unit groups and then the item panel over them.
                    drawItemPanel(g);
                    break;
                case 42:
                case 62: {
                    // Read once, so every party iteration below compares the same code.
                    short code = this.actionCode;
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                        // Only action codes 6204, 6205 and 6206 leave finished true. 6207, 6208
                        // and every other code set it false, and since each iteration writes the
                        // same value, the result after the loop equals a single assignment.
                        if (code != 6204 && code != 6205 && code != 6206) {
                            if (code != 6207 && code != 6208) {
                                finished = false;
                            } else {
                                finished = false;
                            }
                        } else {
                            finished = true;
                        }
                    }
                    // The static panel is anchored on the chosen party member's origin.
                    if (moveMode == 1) {
                        panelBack.drawAt(g, MainCanvas.party[selectedIndex].posX, MainCanvas.party[selectedIndex].posY);
                    }
                    if (!active) {
                        drawUnitStats(g, actors[activeIndex2].hitPoints, actors[activeIndex2].getMaxLife(), actors[activeIndex2].attackScale);
                    }
                    // Mode 62 shares this branch but never shows the activation dialog.
                    if (exitFlag && mode == 42) {
                        drawActivationDialog(g);
                    }
                    break;
                }
                case 43: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                        // Markers are drawn 10 pixels above each living party member, using the
                        // party index into markers.
                        if (moveMode == 1 && MainCanvas.party[i].life > 0) {
                            markers[i].drawAt(g, MainCanvas.party[i].posX, MainCanvas.party[i].posY - 10);
                        }
                    }
                    if (exitFlag) {
                        drawActivationDialog(g);
                    }
                    break;
                }
                case 49:
                case 60: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                        // Only mode 60 animates wounded enemies individually. Mode 49 instead uses
                        // the single attackEffect at (dropCount, cooldown) for the current target.
                        if (mode == 60 && actors[i].visible && actors[i].getStance() == 7) {
                            actorEffects[i].drawAnim(g, MainCanvas.woundedFrames, MainCanvas.effectWoundedSet, actors[i].posX - 5, actors[i].posY - 10);
                        }
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    // Loops to levelIndex inclusive. With levelIndex 2, slots 0, 1 and 2 are
                    // animated at buttonPositions[0..2], and only while moveMode is 0.
                    for (int i = 0; i <= levelIndex; i++) {
                        if (moveMode == 0) {
                            itemSlots[i].drawAnim(g, MainCanvas.huoFrames, MainCanvas.effectHuoSet, buttonPositions[i][0], buttonPositions[i][1]);
                        }
                    }
                    if (moveMode == 1) {
                        // The static panel is placed 25 pixels up and left of screen centre.
                        panelBack.drawAt(g, (MainCanvas.screenWidth >> 1) - 25, (MainCanvas.screenHeight >> 1) - 25);
                    }
                    if (mode == 49 && actors[activeIndex2].getStance() == 7) {
                        attackEffect.drawAnim(g, MainCanvas.woundedFrames, MainCanvas.effectWoundedSet, dropCount, cooldown);
                    }
                    drawSelectionMarker(g);
                    if (exitFlag) {
                        drawActivationDialog(g);
                    }
                    // Mode 60 leaves out the target stats because its effect targets every enemy.
                    if (mode == 49) {
                        drawUnitStats(g, actors[activeIndex2].hitPoints, actors[activeIndex2].getMaxLife(), actors[activeIndex2].attackScale);
                    }
                    break;
                }
                case 50: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    if (moveMode == 2) {
                        // The aura is drawn before the party, so party sprites overlap it.
                        auraEffect.drawAt(g, actors[activeIndex2].posX, actors[activeIndex2].posY + 5);
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    // Unlike most modes, the hit effect here follows the target actor, using the
                    // same -5 and -10 offsets as actorEffects.
                    if (actors[activeIndex2].getStance() == 7) {
                        attackEffect.drawAnim(g, MainCanvas.woundedFrames, MainCanvas.effectWoundedSet, actors[activeIndex2].posX - 5, actors[activeIndex2].posY - 10);
                    }
                    // The selection marker appears only in phase 2 of this mode.
                    if (phase == 2) {
                        drawSelectionMarker(g);
                    }
                    if (exitFlag) {
                        drawActivationDialog(g);
                    }
                    drawUnitStats(g, actors[activeIndex2].hitPoints, actors[activeIndex2].getMaxLife(), actors[activeIndex2].attackScale);
                    break;
                }
                case 51: {
                    int linePos = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                        // Hidden actors get neither the wounded effect nor a marker, even though
                        // paintWithDamage was called for them.
                        if (actors[i].visible) {
                            if (actors[i].getStance() == 7) {
                                actorEffects[i].drawAnim(g, MainCanvas.woundedFrames, MainCanvas.effectWoundedSet, actors[i].posX - 5, actors[i].posY - 10);
                            }
                            // Markers here are indexed by actor slot and placed 8 pixels below
                            // each visible enemy while moveMode is 0.
                            if (moveMode == 0) {
                                markers[i].drawAt(g, actors[i].posX, actors[i].posY + 8);
                            }
                        }
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    if (exitFlag) {
                        drawActivationDialog(g);
                    }
                    break;
                }
                case 52:
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    // The ice animation is drawn on the chosen party member, 10 pixels below its
                    // origin, after both groups, so it appears on top.
                    if (moveMode == 1) {
                        itemPanel.drawAnim(g, MainCanvas.iceFrames, MainCanvas.skillIceSet, MainCanvas.party[selectedIndex].posX, MainCanvas.party[selectedIndex].posY + 10);
                    }
                    if (exitFlag) {
                        drawActivationDialog(g);
                    }
                    drawTitleText(g);
                    break;
                case 53:
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                        // Every party member whose getPhase is not 13 receives the ice animation
                        // through its own markers slot.
                        if (moveMode == 1 && MainCanvas.party[i].getPhase() != 13) {
                            markers[i].drawAnim(g, MainCanvas.iceFrames, MainCanvas.skillIceSet, MainCanvas.party[i].posX, MainCanvas.party[i].posY + 10);
                        }
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    if (exitFlag) {
                        drawActivationDialog(g);
                    }
                    drawTitleText(g);
                    break;
                case 55:
                case 57:
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                    }
                    if (moveMode == 1) {
                        // Mode 57 places the panel at one of two screen-centre offsets, depending
                        // on whether the acting enemy's timer has reached 120.
                        if (mode == 57) {
                            if (actors[activeUnit].timer >= 120) {
                                panelBack.drawAt(g, (MainCanvas.screenWidth >> 1) + 50, (MainCanvas.screenHeight >> 1) + 30);
                            } else {
                                panelBack.drawAt(g, (MainCanvas.screenWidth >> 1) + 40, (MainCanvas.screenHeight >> 1) + 70);
                            }
                        } else if (effectId != 3100) {
                            panelBack.drawAt(g, MainCanvas.party[selectedIndex].posX, MainCanvas.party[selectedIndex].posY + 5);
                        } else {
                            panelBack.drawAtWithFlags(g, MainCanvas.party[selectedIndex].posX, MainCanvas.party[selectedIndex].posY + 5, true, false);
                        }
                    }
                    drawTitleText(g);
                    if (mode == 55) {}
                    break;
                case 56:
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].paintWithDamage(g);
                        if (actors[i].visible) {
                            if (actors[i].getStance() == 7) {
                                actorEffects[i].drawAnim(g, MainCanvas.woundedFrames, MainCanvas.effectWoundedSet, actors[i].posX - 5, actors[i].posY - 10);
                            }
                            if (moveMode == 2) {
                                auraEffect.drawAt(g, (MainCanvas.screenWidth >> 1) - 10, 50);
                            }
                        }
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    if (exitFlag) {
                        drawActivationDialog(g);
                    }
                    break;
                case 58: {
                    // Result screen. Three equal columns span the screen minus a 4-pixel margin;
                    // with a screenWidth of 240 each column is 78 pixels and column i starts at x
                    // 4 + 78 × i.
                    int columnWidth = (MainCanvas.screenWidth - 4) / 3;
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        MainCanvas.party[i].draw(g);
                    }
                    Graphics graphics = g;
                    GameCanvas canvas = this;
                    // the result panels slide in from above
                    attackScale += 50;
                    if (canvas.attackScale >= 0) {
                        canvas.attackScale = 0;
                    }
                    int panelWidth = (MainCanvas.screenWidth - 4) / 3;
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        // Everything inside a panel adds attackScale to its y, so the whole panel
                        // moves as one block during the slide.
                        UiPainter.drawPanel(graphics, 4 + panelWidth * i, 5 + canvas.attackScale, panelWidth - 1, 135);
                        graphics.setColor(10975283);
                        graphics.drawRect(8 + panelWidth * i, 39 + canvas.attackScale, panelWidth - 11, 97);
                        // When the first hero id is 3 or less, two fixed names are drawn into the
                        // first two columns at y 13. Otherwise each column shows the name of the
                        // hero that partyOrder places there.
                        if (MainCanvas.playerData.heroIds[0] <= 3) {
                            graphics.drawString("少女", (panelWidth - 3) / 2 + 3, 13, 17);
                            graphics.drawString("皇甫麟", panelWidth + (panelWidth - 3) / 2 + 3, 13, 17);
                        } else {
                            graphics.drawString(UiPainter.heroNames[MainCanvas.party[MainCanvas.partyOrder[i]].nameId], panelWidth * i + (panelWidth - 3) / 2 + 3, 13, 17);
                        }
                        // Label images are cut from UiPainter.wordImage by source x: a 22-pixel
                        // label, then three 11-pixel ones and a 33-pixel one, stacked down the
                        // panel.
                        ImageTools.drawRegion(0, 0, 22, 11, 12 + panelWidth * i, 41 + canvas.attackScale, graphics, UiPainter.wordImage, 0, 0);
                        ImageTools.drawRegion(22, 0, 11, 11, 12 + panelWidth * i, 53 + canvas.attackScale, graphics, UiPainter.wordImage, 0, 0);
                        ImageTools.drawRegion(33, 0, 11, 11, 12 + panelWidth * i, 65 + canvas.attackScale, graphics, UiPainter.wordImage, 0, 0);
                        ImageTools.drawRegion(44, 0, 11, 11, 12 + panelWidth * i, 77 + canvas.attackScale, graphics, UiPainter.wordImage, 0, 0);
                        ImageTools.drawRegion(99, 0, 33, 11, 11 + panelWidth * i, 101 + canvas.attackScale, graphics, UiPainter.wordImage, 0, 0);
                        // Each number lines up with the label row above it: column 3 at y 55, the
                        // level at 67, column 4 at 79 and column 2 at 43.
                        UiPainter.drawNumber(graphics, iconImage, canvas.expTable[MainCanvas.partyOrder[i]][3], 50 + panelWidth * i, 55 + canvas.attackScale);
                        UiPainter.drawNumber(graphics, iconImage, MainCanvas.party[MainCanvas.partyOrder[i]].getLevel(), 50 + panelWidth * i, 67 + canvas.attackScale);
                        UiPainter.drawNumber(graphics, iconImage, canvas.expTable[MainCanvas.partyOrder[i]][4], 50 + panelWidth * i, 79 + canvas.attackScale);
                        UiPainter.drawNumber(graphics, iconImage, canvas.expTable[MainCanvas.partyOrder[i]][2], 50 + panelWidth * i, 43 + canvas.attackScale);
                        // Columns 0 and 1 are drawn as a pair at y 113, with a 5×7 separator cut
                        // from iconImage at source x 50 between them.
                        UiPainter.drawNumber(graphics, iconImage, canvas.expTable[MainCanvas.partyOrder[i]][0], 26 + panelWidth * i, 113 + canvas.attackScale);
                        ImageTools.drawRegion(50, 0, 5, 7, 28 + panelWidth * i, 113 + canvas.attackScale, graphics, iconImage, 0, 0);
                        UiPainter.drawNumber(graphics, iconImage, canvas.expTable[MainCanvas.partyOrder[i]][1], 53 + panelWidth * i, 113 + canvas.attackScale);
                    }
                    // In battleState 11, a select press or key 17 moves the battle straight to
                    // state 99.
                    if (MainCanvas.battleState == 11 && (MainCanvas.isSelectPressed() || MainCanvas.consumeKey(17))) {
                        MainCanvas.battleState = 99;
                    }
                    for (int i = 0; i < MainCanvas.party.length; i++) {
                        // Only a living member with an equipId other than -1, not silenced, ready
                        // and with role 3 gets this second drawing of the column 0 and 1 pair. Its
                        // x shifts 5 pixels per unit of digitCount.
                        if (MainCanvas.party[MainCanvas.partyOrder[i]].life > 0 && MainCanvas.party[MainCanvas.partyOrder[i]].equipId != -1
                                && !MainCanvas.party[MainCanvas.partyOrder[i]].silenced
                                && MainCanvas.party[MainCanvas.partyOrder[i]].ready && MainCanvas.party[MainCanvas.partyOrder[i]].role == 3) {
                            UiPainter.drawNumber(g, iconImage, expTable[MainCanvas.partyOrder[i]][0], 10 + digitCount(MainCanvas.party[i].displayValue) * 5 + columnWidth * i - 3,
                                    113 + attackScale);
                            ImageTools.drawRegion(50, 0, 5, 7, 29 + columnWidth * i, 113 + attackScale, g, iconImage, 0, 0);
                            UiPainter.drawNumber(g, iconImage, expTable[MainCanvas.partyOrder[i]][1], 54 + columnWidth * i, 113 + attackScale);
                        }
                    }
                    if (MainCanvas.battleState == 8) {
                        GameCanvas canvas2 = this;
                        // A press is counted only after the box animation has finished, and
                        // resetBoxAnimation runs before any state change so the next box starts
                        // fresh.
                        if (animationDone && (MainCanvas.isSelectPressed() || MainCanvas.consumeKey(17))) {
                            canvas2.resetBoxAnimation();
                            if (MainCanvas.battleState == 8) {
                                // With no targetList, the first counted press ends the screen and
                                // moves to battleState 9. The break leaves the switch, so the bars
                                // and frame below are still drawn.
                                if (canvas2.targetList == null) {
                                    finished2 = true;
                                    MainCanvas.battleState = 9;
                                    break;
                                }
                                // For one target, attempts goes from 0 to 1 on the first press
                                // without ending, and the second press (2 > 1) ends the screen.
                                if (canvas2.targetList.length == 1) {
                                    if (++attempts > canvas2.targetList.length) {
                                        finished2 = true;
                                        MainCanvas.battleState = 9;
                                    }
                                    break;
                                }
                                // For two or more targets the screen always ends on the third
                                // press (attempts 3 > 2), whatever the actual length. Because the
                                // length test comes first, an empty non-null array matches neither
                                // branch, so attempts does not grow and state 8 stays.
                                if (canvas2.targetList.length > 1 && ++attempts > 2) {
                                    finished2 = true;
                                    MainCanvas.battleState = 9;
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // The battle bars are drawn after every branch, so they lie over sprites and overlays
            // in every mode.
            drawBattleBars(g);
            // bottom frame and soft-key icon
            Graphics graphics = g;
            short screenW = MainCanvas.screenWidth;
            short screenH = MainCanvas.screenHeight;
            graphics.setColor(256);
            // Three nested rectangles, each 1 pixel further in, frame the bottom 65 pixels of the
            // screen. The middle one uses a different colour.
            graphics.drawRect(0, screenH - 65, screenW - 1, 64);
            graphics.setColor(16692816);
            graphics.drawRect(1, screenH - 65 + 1, screenW - 3, 62);
            graphics.setColor(256);
            graphics.drawRect(2, screenH - 65 + 2, screenW - 5, 60);
            // The soft-key triangle and its backing fill, 2 pixels larger than the image, appear
            // only before battleState 8, so the result states drop them.
            if (MainCanvas.battleState < 8) {
                graphics.setColor(167, 120, 56);
                graphics.fillRect(0, screenH - MainCanvas.triangleImage.getHeight() - 2, MainCanvas.triangleImage.getWidth() + 2, MainCanvas.triangleImage.getHeight() + 2);
                graphics.drawImage(MainCanvas.triangleImage, 1, MainCanvas.screenHeight - MainCanvas.triangleImage.getHeight(), 0);
            }
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
    }

}
