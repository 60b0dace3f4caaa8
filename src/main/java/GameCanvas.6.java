/*
 * Draws a banner overlay on a battle screen and computes combat damage between the party in
 * MainCanvas.party and the enemy actors in the static actors array. Every damage routine reads the
 * same selection state: activeIndex is the acting party member, activeIndex2 the targeted actor,
 * selectedIndex the party member being hit, activeUnit the acting actor, cursorX the chosen entry
 * of the attacker's path, and effectId the enemy's order id. That state must be set before a
 * routine runs, because the routines read it directly and take no arguments. Results go into
 * actors[].power for hits on enemies and into party[].damage for hits on the party. checkAllReady
 * sets paused, allDone and MainCanvas.battleState from the status of both sides.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also implements Runnable. The members below hold battle state as fields, and most
 * of it is static, so it is shared by every instance.
 */
public final class GameCanvas extends Canvas
        implements Runnable {

    public static Image bannerImage;
    /**
     * The enemy side. Because actors[i] is assigned to a Walker variable in attackEnemy, Monster
     * is a Walker subtype. Each entry's power field receives the damage the party deals to it.
     */
    public static Monster[] actors;
    /**
     * drawMarkers compares this with 6, 7, 10 and 51 to decide which overlay block may run.
     */
    private static byte mode;
    private boolean active;
    public static Walker[] heroes;
    private static Panel attackEffect;
    private static Panel[] actorEffects;
    private static Panel[] itemSlots;

    public static int frameCounter;

    /**
     * Combined with mode to form the windows in drawMarkers, for example phase 3 to 5 when mode is
     * 6.
     */
    public static int phase;

    /**
     * Index into MainCanvas.party of the member that receives damage in rollEffect, applyEffect,
     * calcBaseDamage and computeTargetArea.
     */
    private short selectedIndex;
    /**
     * Index into actors of the single enemy hit by attackEnemy, calcDamage, applyCounter and
     * applyRecoil.
     */
    private short activeIndex2;
    /**
     * Index into MainCanvas.party of the attacker, whose attack, level value, best slot and path
     * feed every party-side damage formula.
     */
    private static short activeIndex;
    /**
     * Index into actors of the enemy whose pickAttackType decides the multipliers when the party
     * is hit.
     */
    private static short activeUnit;
    private int cursorX2;
    private int cycle;

    /**
     * drawMarkers requires at least 2 in mode 6 and at least 5 in mode 7 before it draws.
     */
    private static int attackTick;
    /**
     * drawMarkers requires this to be at least 10, which already implies the separate
     * greater-than-zero test.
     */
    private int pressIndex;
    private int menuMode2;
    private int battleFlag;
    byte bonusTurns;
    /**
     * Converted by Inventory.indexOfOrder into a row of Inventory.orderIds for enemy-side damage.
     */
    private short effectId;
    /**
     * Selects the case in drawMarkers. Values 0 to 3 are used in every block, and 4 and 5 only in
     * the mode 10 or 51 block.
     */
    private int actionTimer;

    /**
     * In cases 4 and 5 of drawMarkers the banner is drawn only while this is false.
     */
    private boolean confirmed;
    private boolean active2;

    /**
     * Set by checkAllReady: true only when every party member reports status 13.
     */
    public static boolean paused;
    private static boolean allDone;
    private static short bonusRoll;
    /**
     * Column into the attacker's path array. path[cursorX][0] is the Inventory.orderIds row used
     * for skill damage.
     */
    public static byte cursorX;

    private byte pageSize;
    /**
     * applySkillDamage compares this with 3, and applyRecoil scales damage for values 0 to 4.
     */
    private byte currentIndex;

    /**
     * Indexed by a party member's level. attackEnemy reads column 6 as the attacker's hit bonus.
     */
    public static short[][] skillTable;
    /**
     * Indexed by an actor's level minus 6, so actor levels below 6 would give a negative index.
     * Column 6 lowers the hit chance, columns 3 and 4 form defence, column 0 chooses the
     * resistance path, and columns 9 to 11 hold resistances.
     */
    public static short[][] unitTable;
    private static int angle;
    int attackScale;
    private String[][] labels2;

    /**
     * Draws the whole bannerImage with its top-left corner at (x, y) when one of three mode and
     * phase windows is open. Each window is tested on its own, so more than one can draw in the
     * same call.
     */
    private void drawMarkers(Graphics graphics, int x, int y) {
        // In the first two blocks, case 0 draws only when the block's Walker flag is true. In
        // cases 1 to 3 both branches make the same full-image call, so the banner is drawn
        // whatever the flag is.
        if ((mode == 6) && ((phase > 2) && (phase < 6)) && (attackTick >= 2)) {
            switch (actionTimer) {
                case 0:
                    if (Walker.debugMode) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }

                    break;
                case 1:
                    // Sets the current color to 65280 before drawing. The drawClippedImage call
                    // that follows may rely on it.
                    graphics.setColor(65280);
                    if (!Walker.debugMode) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 2:
                    graphics.setColor(65280);
                    if (!Walker.debugMode) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 3:
                    if (!Walker.debugMode) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
            }
        }
        // Same pattern as the block above, but this one is gated by Walker.paused, phases 1 to 2
        // and an attackTick of at least 5.
        if ((mode == 7) && ((phase > 0) && (phase < 3)) && (attackTick >= 5)) {
            switch (actionTimer) {
                case 0:
                    if (Walker.paused) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }

                    break;
                case 1:
                    graphics.setColor(65280);
                    if (!Walker.paused) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 2:
                    graphics.setColor(65280);
                    if (!Walker.paused) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 3:
                    if (!Walker.paused) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
            }
        }
        // Needs mode 10 or 51, menuMode2 equal to 1, active2 set and pressIndex at least 10.
        if (((mode == 10) || (mode == 51))
                && (menuMode2 == 1)
                && (active2)
                && (pressIndex > 0)
                && (pressIndex >= 10)) {
            // Cases 0 to 3 follow the same pattern with Walker.showGrid. Cases 4 and 5 instead
            // draw only while confirmed is false and then leave the method.
            switch (actionTimer) {
                case 0:
                    if (Walker.showGrid) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 1:
                    if (!Walker.showGrid) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 2:
                    if (!Walker.showGrid) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 3:
                    if (!Walker.showGrid) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    } else {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                    }
                    break;
                case 4:
                    graphics.setColor(65280);
                    if (!confirmed) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                        return;
                    }
                    break;
                case 5:
                    graphics.setColor(65280);
                    if (!confirmed) {
                        drawClippedImage(graphics, bannerImage,
                                x, y,
                                0, 0,
                                bannerImage.getWidth(),
                                bannerImage.getHeight());
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Calls setActive(false) on every party member and then on every actor. It assumes neither
     * array and none of their entries is null.
     */
    private static void resetAllActors() {
        for (short i = 0; i < MainCanvas.party.length; i = (short)(i + 1)) {
            MainCanvas.party[i].setActive(false);
        }
        for (short i = 0; i < actors.length; i = (short)(i + 1)) {
            actors[i].setActive(false);
        }
    }

    /**
     * Calls setEnabled(false) on every member of both sides. setSelected does the same for one
     * side only.
     */
    private static void deselectAll() {
        for (short i = 0; i < MainCanvas.party.length; i = (short)(i + 1)) {
            MainCanvas.party[i].setEnabled(false);
        }
        for (short i = 0; i < actors.length; i = (short)(i + 1)) {
            actors[i].setEnabled(false);
        }
    }

    // side 0 selects a party member, any other side selects an actor
    private static void setSelected(int index, int side) {
        // Clears the whole chosen side before enabling one entry. An index outside that side's
        // array therefore leaves nothing enabled on it, for example index 5 with a party of 4. Any
        // exception, such as from a null entry, is discarded and the call returns quietly.
        try {
            if (side == 0) {
                for (short i = 0; i < MainCanvas.party.length; i = (short)(i + 1)) {
                    MainCanvas.party[i].setEnabled(false);
                }

                if ((index < 0) || (index >= MainCanvas.party.length)) return;
                MainCanvas.party[index].setEnabled(true);

                return;
            }

            for (short i = 0; i < actors.length; i = (short)(i + 1)) {
                actors[i].setEnabled(false);
            }

            if ((index < 0) || (index >= actors.length)) return;
            actors[index].setEnabled(true);
        } catch (Exception e) {
        }
    }

    /**
     * Resolves a party member's normal attack on actors[activeIndex2] and writes the result into
     * that actor's power field, which stays 0 on a miss.
     */
    private void attackEnemy() {
        int i = 0;
        // Cleared first, so a miss leaves 0 rather than the previous hit's value.
        actors[this.activeIndex2].power = 0;

        // The hit threshold is 85 plus the attacker's skillTable bonus minus the target's
        // unitTable penalty. For example, 85 + 5 - 10 = 80 hits whenever SpriteUtil.random(100)
        // returns less than 80. Walker.debugMode makes every attack hit.
        if ((SpriteUtil.random(100) <
                (85 + skillTable[MainCanvas.party[activeIndex].level]
                        [6] - unitTable[actors[this.activeIndex2].level - 6]
                [6])) || (Walker.debugMode)) {
            short s1 = (short)MainCanvas.party[activeIndex].getAttack();

            Walker target = actors[this.activeIndex2];
            // Defence is the target's unitTable column 3 times its attackScale, plus column 4. For
            // example, 4 * 3 + 8 = 20.
            short s2 = (short)(unitTable[target.level - 6][3] * target.attackScale + unitTable[target.level - 6][4]);

            // The attacker's level value is added as a percentage bonus in the formula below.
            short s3 = (short)MainCanvas.party[activeIndex].getLevelValue();

            // resistance of the target against the attacker's kind
            {
                if ( unitTable[actors[this.activeIndex2].level - 6][0] == 14) {
                    int[] tmp = null;
                    if (MainCanvas.party[activeIndex].getKind() == 0) {
                        i = tmp[2];
                    } else {
                        if (MainCanvas.party[activeIndex].getKind() == 1) {
                            i = tmp[0];
                        } else  if (MainCanvas.party[activeIndex].getKind() == 2) {
                            i = tmp[1];
                        }
                    }
                } else {
                    // Attacker kind 0 reads resistance column 11, kind 1 reads column 9, kind 2
                    // reads column 10, and any other kind has no resistance.
                    i = (MainCanvas.party[activeIndex].getKind() == 0) ? unitTable[actors[this.activeIndex2].level - 6][11]
                            :
                            (MainCanvas.party[activeIndex].getKind() == 1) ? unitTable[actors[this.activeIndex2].level - 6][9]
                                    :
                                    (MainCanvas.party[activeIndex].getKind() == 2) ? unitTable[actors[this.activeIndex2].level - 6][10]
                                            : 0;
                }

            }


            short s4;
            // Damage is (attack minus defence) times (100 + level value - resistance) percent,
            // plus 0 to 2 before dividing by 100, with a floor of 1. For example, attack 50,
            // defence 20, level value 10, resistance 30 and a roll of 1 give (30 * 80 + 1) / 100 =
            // 24.
            if ((s4 = (short)(((s1 - s2) * (100 + s3 - (short)i) + SpriteUtil.randomRange(0, 2)) / 100)) <= 0) {
                s4 = 1;
            }

            // In debug mode damage is raised by half, so 24 becomes 36.
            if (Walker.debugMode) {
                actors[this.activeIndex2].power = (short)(s4 * 3 / 2);
            }

            // getCost acts here as a percent chance of a 2.5x hit, for example 24 becoming 60. It
            // applies only in debug mode and also sets Walker.soundOn.
            int j = MainCanvas.party[activeIndex].getCost();
            if ((SpriteUtil.random(100) < j) && (Walker.debugMode)) {
                Walker.soundOn = true;
                actors[this.activeIndex2].power = (short)(s4 * 5 / 2);
            }

            // Returning here keeps the boosted value. If Walker.soundOn is already true while
            // debug mode is off, the method also returns here and power stays 0.
            if ((Walker.debugMode) || (Walker.soundOn)) {
                return;
            }
            actors[this.activeIndex2].power = s4;
        }
    }

    /**
     * Computes the attacker's skill value aimed at party member selectedIndex. It has no type
     * multiplier.
     */
    private void computeTargetArea() {
        int i = 0;
        int j = MainCanvas.party[activeIndex].path[cursorX][0];
        // The order's id, taken as an absolute value, is turned into a row of Inventory.rewards by
        // findIndexById.
        int indx = findIndexById(Math.abs(Inventory.orderIds[j][1]));


        // Half the attacker's attack is added as a flat bonus. Attack 21 gives 10 because the
        // shift rounds down.
        int k = MainCanvas.party[activeIndex].getAttack() >> 1;

        // (order level + skill level) * main reward + sub reward + half attack. For example, (2 +
        // 1) * 10 + 5 + 10 = 45.
        short s = (short)((Inventory.orderIds[j][2] + MainCanvas.party[activeIndex].getSkillLevel()) * Inventory.rewards[indx][Inventory.kindMain] + Inventory.rewards[indx][Inventory.kindSub] + k);

        // A result that is zero or negative, including one that wrapped when cast to short, is
        // raised to 1.
        if (s <= 0) s = 1;

        // Members with no hit points left keep their previous damage value.
        if (MainCanvas.party[this.selectedIndex].hitPoints > 0)
            MainCanvas.party[this.selectedIndex].damage = s;
    }

    /**
     * Applies the chosen path skill to every actor in turn and stores each result as that actor's
     * power.
     */
    private void computeAreaDamage() {
        int i = 0;


        int j = MainCanvas.party[activeIndex].path[cursorX][0];
        int k = findIndexById(Math.abs(Inventory.orderIds[j][1]));
        int m = MainCanvas.party[activeIndex].getBestSlot();

        short s1 = (short)(MainCanvas.party[activeIndex].getAttack() >> 1);
        try {
            // The try block discards any exception, so a bad index stops the loop quietly and
            // leaves the remaining actors as they were.
            for (short s2 = 0; s2 < actors.length; s2 = (short)(s2 + 1)) {
                actors[s2].power = 0;
                // A failed Monster.rollChance ends the whole loop. The actor at this position
                // keeps the 0 it was just given, and later actors are neither reset nor updated in
                // this call.
                if (!Monster.rollChance())
                    break;
                // Same base as computeTargetArea, but half attack is added on the next line and
                // there is no floor of 1.
                i = (short)((Inventory.orderIds[j][2] + MainCanvas.party[activeIndex].getSkillLevel()) * Inventory.rewards[k][Inventory.kindMain] + Inventory.rewards[k][Inventory.kindSub]);

                i += s1;

                // The attacker's best slot is compared with the target's attack type. The matching
                // pairs give 100, and the pairs 0 against 1, 1 against 2 and 2 against 0 give 150.
                // The reverse pairs give 50. The level value is added to that percentage, so base
                // 45, level value 10 and the 150 pair give 45 * 160 / 100 = 72.
                switch (m) {
                    case 0:
                        switch (actors[s2].pickAttackType()) {
                            case 0:
                                i = (short)i * (100 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 1:
                                i = (short)i * (150 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 2:
                                i = (short)i * (50 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        }


                        break;
                    case 1:
                        switch (actors[s2].pickAttackType()) {
                            case 0:
                                i = (short)i * (50 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 1:
                                i = (short)i * (100 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 2:
                                i = (short)i * (150 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        }

                        break;
                    case 2:
                        switch (actors[s2].pickAttackType()) {
                            case 0:
                                i = (short)i * (150 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 1:
                                i = (short)i * (50 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 2:
                                i = (short)i * (100 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        }

                }


                // The cast to short can wrap very large values. A type outside 0 to 2 leaves the
                // unscaled base.
                actors[s2].power = (short)i;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Computes the damage that actors[activeUnit]'s order, found through effectId, deals to each
     * party member. Results are written into party[m].damage.
     */
    private void calcAreaDamage() {
        int i = 0;

        short s = (short)Inventory.indexOfOrder(this.effectId);
        // Unlike the party-side routines, this uses the absolute order id directly as the rewards
        // row, without findIndexById.
        int j = Math.abs(Inventory.orderIds[s][1]);

        int k = actors[activeUnit].pickAttackType();
        for (int m = 0; m < MainCanvas.party.length; m++) {
            MainCanvas.party[m].damage = 0;
            // A failed Unit.roll ends the loop. Members after this one keep whatever damage they
            // had before.
            if (!Unit.roll())
                break;
            // The base is (order level + 1) * main reward + sub reward. There is no attack or
            // level bonus.
            i = (short)((Inventory.orderIds[s][2] + 1) * Inventory.rewards[j][Inventory.kindMain] + Inventory.rewards[j][Inventory.kindSub]);

            // The same 150, 100 and 50 percent pairs as the party-side table, but with the actor's
            // type against the member's best slot and no level bonus. For example, base 40, type 1
            // and slot 2 give 60.
            switch (k) {
                case 0:
                    switch (MainCanvas.party[m].getBestSlot()) {
                        case 0:
                            MainCanvas.party[m].damage = (short)i * 100 / 100;
                            break;
                        case 1:
                            MainCanvas.party[m].damage = (short)i * 150 / 100;
                            break;
                        case 2:
                            MainCanvas.party[m].damage = (short)i * 50 / 100;
                    }

                    break;
                case 1:
                    switch (MainCanvas.party[m].getBestSlot()) {
                        case 0:
                            MainCanvas.party[m].damage = (short)i * 50 / 100;
                            break;
                        case 1:
                            MainCanvas.party[m].damage = (short)i * 100 / 100;
                            break;
                        case 2:
                            MainCanvas.party[m].damage = (short)i * 150 / 100;
                    }

                    break;
                case 2:
                    switch (MainCanvas.party[m].getBestSlot()) {
                        case 0:
                            MainCanvas.party[m].damage = (short)i * 150 / 100;
                            break;
                        case 1:
                            MainCanvas.party[m].damage = (short)i * 50 / 100;
                            break;
                        case 2:
                            MainCanvas.party[m].damage = (short)i * 100 / 100;
                    }

            }

        }
    }

    /**
     * Single-target version for party member selectedIndex. It returns the stored damage, which is
     * 0 on a miss.
     */
    private int rollEffect() {
        short i = (short)calcBaseDamage();
        MainCanvas.party[this.selectedIndex].damage = 0;
        // Fails only when the roll is below 5. The multiply by 10 and divide by 10 leaves the
        // value unchanged.
        if (SpriteUtil.random(100) >= 5) {
            MainCanvas.party[this.selectedIndex].damage = (short)(i * 10 / 10);
        }

        return MainCanvas.party[this.selectedIndex].damage;
    }

    /**
     * Same as calcAreaDamage except for the miss test: it uses a plain SpriteUtil.random(100)
     * below 5, and the result is written after the type switch.
     */
    private void computeSplash() {
        int i = 0;

        short s1 = (short)Inventory.indexOfOrder(effectId);
        int j = Math.abs(Inventory.orderIds[s1][1]);

        int k = actors[activeUnit].pickAttackType();
        for (int m = 0; m < MainCanvas.party.length; m++) {
            MainCanvas.party[m].damage = 0;
            // A miss ends the loop. Members after this one keep their earlier damage.
            if (SpriteUtil.random(100) < 5) break;
            i = (short)((Inventory.orderIds[s1][2] + 1) * Inventory.rewards[j][Inventory.kindMain] + Inventory.rewards[j][Inventory.kindSub]);
            switch (k) {
                case 0:
                    switch (MainCanvas.party[m].getBestSlot()) {
                        case 0:
                            i = (short)i * 100 / 100;
                            break;
                        case 1:
                            i = (short)i * 150 / 100;
                            break;
                        case 2:
                            i = (short)i * 50 / 100;
                    }


                    break;
                case 1:
                    switch (MainCanvas.party[m].getBestSlot()) {
                        case 0:
                            i = (short)i * 50 / 100;
                            break;
                        case 1:
                            i = (short)i * 100 / 100;
                            break;
                        case 2:
                            i = (short)i * 150 / 100;
                    }

                    break;
                case 2:
                    switch (MainCanvas.party[m].getBestSlot()) {
                        case 0:
                            i = (short)i * 150 / 100;
                            break;
                        case 1:
                            i = (short)i * 50 / 100;
                            break;
                        case 2:
                            i = (short)i * 100 / 100;
                    }

            }

            // If the type or slot is outside 0 to 2, the unscaled base is stored.
            MainCanvas.party[m].damage = (short)i;
        }
    }

    /**
     * Same result as rollEffect, but the value is not returned.
     */
    private void applyEffect() {
        short s = (short)calcBaseDamage();
        MainCanvas.party[this.selectedIndex].damage = 0;
        if (SpriteUtil.random(100) >= 5) {
            MainCanvas.party[this.selectedIndex].damage = s;
        }
    }

    /**
     * Applies calcDamage to actors[activeIndex2], with a miss when the roll is below 5.
     */
    private void applyCounter() {
        // This call is outside the try, so an exception from it reaches the caller, unlike the
        // assignments below.
        short s = (short)calcDamage();

        try {
            actors[this.activeIndex2].power = 0;
            if (SpriteUtil.random(100) < 5) {
                return;
            }
            actors[this.activeIndex2].power = s;
        } catch (Exception e) {
        }
    }

    /**
     * Applies a path skill to every actor, with the same base and type table as computeAreaDamage,
     * then scales the result by skill id.
     */
    private void applySkillDamage() {
        int i = 0;


        int j = MainCanvas.party[activeIndex].path[cursorX][0];

        // Column 0 of the order row is the skill id that the final switch tests.
        int slot = Inventory.orderIds[j][0];

        int k = findIndexById(Math.abs(Inventory.orderIds[j][1]));


        int m = MainCanvas.party[activeIndex].getBestSlot();
        int n = MainCanvas.party[activeIndex].getAttack() >> 1;
        try {
            for (short s1 = 0; s1 <  actors.length; s1 = (short)(s1 + 1)) {
                actors[s1].power = 0;
                // Here a failed roll skips only this actor, which keeps power 0, and the loop goes
                // on to the next one. computeAreaDamage stops at the same point instead.
                if (!Monster.rollChance())
                    continue;
                // Half attack is already part of this base, so the type table scales it too.
                i = (short)((Inventory.orderIds[j][2] + MainCanvas.party[activeIndex].getSkillLevel()) * Inventory.rewards[k][Inventory.kindMain] + Inventory.rewards[k][Inventory.kindSub] + n);



                switch (m) {
                    case 0:
                        switch (actors[s1].pickAttackType()) {
                            case 0:
                                i = (short)i * (100 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 1:
                                i = (short)i * (150 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 2:
                                i = (short)i * (50 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        }


                        break;
                    case 1:
                        switch (actors[s1].pickAttackType()) {
                            case 0:
                                i = (short)i * (50 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 1:
                                i = (short)i * (100 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 2:
                                i = (short)i * (150 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        }

                        break;
                    case 2:
                        switch (actors[s1].pickAttackType()) {
                            case 0:
                                i = (short)i * (150 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 1:
                                i = (short)i * (50 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                                break;
                            case 2:
                                i = (short)i * (100 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        }

                }



                // some skills scale the damage by 0.8 or 1.2
                switch (slot) {

                    // Only the four ids in this switch ever write power. For any other skill id
                    // every actor is left at 0.
                    case 3010:
                    case 3011:
                        // Panel mode 0 gives 80 percent through the shift by 3 and divide by 10.
                        // Mode 1 gives 120 percent, so 72 becomes 57 or 86. Any other mode leaves
                        // power at 0.
                        switch (Panel.getMode()) {
                            case 0:
                                actors[s1].power = (short)((i << 3) / 10);
                                break;
                            case 1:
                                actors[s1].power = (short)(i * 12 / 10);
                        }

                        break;
                    // These ids use 80 percent when currentIndex is 3 or less, and 120 percent
                    // otherwise.
                    case 3110:
                    case 3111:
                        if (this.currentIndex <= 3) {
                            actors[s1].power = (short)((i << 3) / 10);
                            break;
                        }
                        actors[s1].power = (short)(i * 12 / 10);
                        break;
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Single-target form of the party skill formula against actors[activeIndex2]. It includes half
     * attack, the type table and the level bonus, but no floor of 1 and no miss roll.
     */
    private int calcDamage() {
        int i = MainCanvas.party[activeIndex].getBestSlot();

        int j = MainCanvas.party[activeIndex].path[cursorX][0];
        int indx = findIndexById(Math.abs(Inventory.orderIds[j][1]));

        int k = MainCanvas.party[activeIndex].getAttack() >> 1;

        int m = 0;

        m = (short)((Inventory.orderIds[j][2] + MainCanvas.party[activeIndex].getSkillLevel()) * Inventory.rewards[indx][Inventory.kindMain] + Inventory.rewards[indx][Inventory.kindSub] + k);


        // For example, base 45 with best slot 2 against type 0 and level value 10 gives 45 * 160 /
        // 100 = 72.
        switch (i) {
            case 0:
                switch (actors[this.activeIndex2].pickAttackType()) {
                    case 0:
                        m = (short)m * (100 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        break;
                    case 1:
                        m = (short)m * (150 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        break;
                    case 2:
                        m = (short)m * (50 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                }


                break;
            case 1:
                switch (actors[this.activeIndex2].pickAttackType()) {
                    case 0:
                        m = (short)m * (50 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        break;
                    case 1:
                        m = (short)m * (100 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        break;
                    case 2:
                        m = (short)m * (150 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                }

                break;
            case 2:
                switch (actors[this.activeIndex2].pickAttackType()) {
                    case 0:
                        m = (short)m * (150 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        break;
                    case 1:
                        m = (short)m * (50 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                        break;
                    case 2:
                        m = (short)m * (100 + MainCanvas.party[activeIndex].getLevelValue()) / 100;
                }

        }

        // The value can be zero or negative. Callers store it unchanged.
        return m;
    }

    /**
     * Damage the order for effectId deals to party member selectedIndex, scaled by
     * actors[activeUnit]'s type against the member's best slot, with no level bonus.
     */
    private int calcBaseDamage() {
        int i = 0;

        short j = (short)Inventory.indexOfOrder(effectId);
        int indx = Math.abs(Inventory.orderIds[j][1]);
        // Rewards row 30 is read from row 1 instead.
        if (indx == 30) indx = 1;

        int k = actors[activeUnit].pickAttackType();

        // For example, order level 3, main reward 10 and sub reward 0 give (3 + 1) * 10 + 0 = 40.
        i = (short)((Inventory.orderIds[j][2] + 1) * Inventory.rewards[indx][Inventory.kindMain] + Inventory.rewards[indx][Inventory.kindSub]);


        switch (k) {
            case 0:
                switch (MainCanvas.party[this.selectedIndex].getBestSlot()) {
                    case 0:
                        i = (short)i * 100 / 100;
                        break;
                    case 1:
                        i = (short)i * 150 / 100;
                        break;
                    case 2:
                        i = (short)i * 50 / 100;
                }

                break;
            case 1:
                switch (MainCanvas.party[this.selectedIndex].getBestSlot()) {
                    case 0:
                        i = (short)i * 50 / 100;
                        break;
                    case 1:
                        i = (short)i * 100 / 100;
                        break;
                    case 2:
                        i = (short)i * 150 / 100;
                }

                break;
            case 2:
                switch (MainCanvas.party[this.selectedIndex].getBestSlot()) {
                    case 0:
                        i = (short)i * 150 / 100;
                        break;
                    case 1:
                        i = (short)i * 50 / 100;
                        break;
                    case 2:
                        i = (short)i * 100 / 100;
                }

        }

        return i;
    }

    /**
     * A reduced form of calcDamage written into actors[activeIndex2].power, with the fraction
     * chosen by currentIndex.
     */
    private void applyRecoil() {
        short s1 = (short)calcDamage();

        // The roll is taken before the try, and a roll below 5 leaves power at 0.
        int i = SpriteUtil.random(100);
        try {
            actors[this.activeIndex2].power = 0;
            if (i < 5) {
                return;
            }
            // currentIndex 0, 3 and 4 keep 30 percent, so 72 becomes 21. Values 1 and 2 keep 20
            // percent, so 72 becomes 14. Any other value leaves power at 0.
            switch (this.currentIndex) {
                case 0:
                    s1 = (short)(s1 * 3 / 10);
                    actors[this.activeIndex2].power = s1;
                    break;
                case 1:
                case 2:
                    s1 = (short)((s1 << 1) / 10);
                    actors[this.activeIndex2].power = s1;
                    break;
                case 3:
                case 4:
                    s1 = (short)(s1 * 3 / 10);
                    actors[this.activeIndex2].power = s1;
            }
        }
        catch (Exception e)
        {
        }
    }



    // true when every party member or every actor has status 13
    private static boolean checkAllReady() {
        // Both flags start true and battleState starts at 7. Each flag is cleared by the first
        // member of its side whose status is not 13, so an empty side counts as all done.
        int i = 0;
        paused = true;
        allDone = true;
        MainCanvas.battleState = 7;

        for (int j = 0; j < MainCanvas.party.length; j++) {
            if (MainCanvas.party[j].getStatus() != 13) {
                paused = false;
                // This 6 lasts only if every actor has status 13, because the actor loop sets the
                // state back to 7 as soon as one actor does not.
                MainCanvas.battleState = 6;
                break;
            }
        }
        for (int j = 0; j < actors.length; j++) {
            if (GameCanvas.actors[j].getStatus() != 13) {
                allDone = false;
                MainCanvas.battleState = 7;
                break;
            }
        }

        // Both flags are already computed, so | and || give the same result. For example, a party
        // that is all at status 13 facing one actor that is not gives paused true, allDone false,
        // battleState 7 and a return of true.
        return paused | allDone;
    }
}
