/*
 * Runs the battle's turn order and input. turnOrder holds every combatant sorted by wait time.
 * pickUnitOrTower takes the first unit not in state 13 and opens either the ally command menu
 * (mode 2) or the enemy step (mode 3), and chooseEnemyAction rolls what an enemy does.
 * processInput switches on the static mode byte: menus move cursors, and confirming an action adds
 * 100 minus speed to the actor's wait time and reinserts it with rotateFrontToMin. Cancelling sets
 * the wait time to zero and restores the front with shiftSelectedToFront, which depends on the
 * nextIndex left by the preceding rotation. Timed presses in the action modes feed Meter objects
 * and set damage or effect values, while Game owns the party, key state and pause flag.
 */
import javax.microedition.lcdui.Canvas;

// Battle screen: turn order, command and list menus, and the timed input that decides
// how hard an action lands.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Enemies of this battle, indexed by activeEnemy and enemyTarget; dead ones stay in the array
     * with alive false and are skipped when cycling targets.
     */
    public static Enemy[] enemies;
    private static GameCanvas instance;
    /**
     * Current screen state; processInput switches on it, and transitions go through setMode.
     */
    private static byte mode;
    /**
     * Decides whether target modes 5 and 18 cycle through Game.partyOrder or through living
     * enemies.
     */
    private boolean targetingAllies;
    /**
     * All combatants ordered by wait time, ties by id; the front entry acts next unless it is in
     * state 13.
     */
    public static Walker[] turnOrder;
    /**
     * Marked slot by slot for each combo press in mode 10.
     */
    private static Meter hitMeter;
    /**
     * Read once and then stopped by the timed press in modes 50 and 56.
     */
    private static Meter timingMeter;
    private static Meter[] comboMeters;
    /**
     * Marked on each step press in modes 49 and 60, at indices 1 to 4.
     */
    private static Meter[] stepMeters;
    /**
     * One meter per enemy, all marked together on each area combo press in mode 51.
     */
    private static Meter[] groupMeters;
    private int[][] cells;
    /**
     * Sub-step inside the current mode; reset to 0 when an action starts, and the press handlers
     * react only in specific phases.
     */
    public static int phase;
    private int counter;
    /**
     * Index into Game.party of the targeted ally, always taken from Game.partyOrder.
     */
    private short allyTarget;
    /**
     * Index into enemies of the targeted enemy; the cycling loops keep it on a living enemy.
     */
    private short enemyTarget;
    /**
     * Index into Game.party of the ally whose turn it is, found by id in pickUnitOrTower.
     */
    private static short activeAlly;
    private static short activeEnemy;
    /**
     * Result of chooseEnemyAction: 0 leads to mode 7, 1 to mode 12 with enemySkill loaded, and 2
     * is only stored.
     */
    private int enemyAction;
    private int elapsed;
    private byte stepTimer;
    private int offset;
    private static int hitCount;
    private int resultTimer;
    private int tick;
    private int delay;
    /**
     * Slot that rotateFrontToMin moved the front unit into; shiftSelectedToFront reads it to undo
     * that move, so no other rotation may run in between.
     */
    public static int nextIndex;
    /**
     * Countdown in steps of 2 before pickUnitOrTower chooses the next actor; it is set to 12 when
     * a command commits and to 0 when one is cancelled.
     */
    private static int turnDelay;
    /**
     * Index in turnOrder of the unit now acting.
     */
    private int currentActor;
    /**
     * Set to 1 when a confirmed skill fails canUseSkill; any cursor move or cancelling the skill
     * list clears it.
     */
    private static int cannotUseFlag;
    private int score;
    private short enemySkill;
    private boolean timingDone;
    /**
     * Counts landed combo presses in modes 10 and 51.
     */
    private byte hitsLanded;
    public static boolean enabled;
    private String[] lines;
    /**
     * Selected entry of the five-entry command ring, 0 to 4 with wrap-around.
     */
    private static byte commandCursor;
    /**
     * Absolute index of the highlighted skill in the active ally's skills array.
     */
    public static byte skillCursor;
    /**
     * Absolute index of the highlighted row in itemList.
     */
    private static byte itemCursor;
    /**
     * Number of list rows shown at once; cursorRow is clamped below it when scrolling down.
     */
    private byte visibleRows;
    /**
     * Index of the first list entry on screen, shared by the skill and item lists and reset when
     * either list is left.
     */
    private static byte scrollTop;
    /**
     * Row of the highlighted entry inside the visible window.
     */
    private static byte cursorRow;
    /**
     * Item chosen in mode 18 or 32; its id range decides the targeting and the effect.
     */
    private short itemId;
    private int baseX;
    private int baseY;
    /**
     * Combo presses counted in modes 10 and 51, also the slot passed to markHit, capped at 5.
     */
    private byte comboIndex;
    /**
     * Step presses counted in modes 49 and 60, at most 4.
     */
    private byte stepIndex;
    /**
     * Per-kind enemy stats in row kind - 6; column 15 drives the action roll and column 19 gives
     * the skill used.
     */
    public static short[][] enemyData;
    private boolean dirty;
    /**
     * Ring menu animation state: pickUnitOrTower resets radius 90, spin 360 and angle 0 at each
     * ally turn, and cursor moves set the spin to 60 or -60.
     */
    private static int menuAngle;
    private static int menuRadius;
    private static int menuSpin;
    /**
     * Inventory used for indexOf, itemTable lookups and removeItem.
     */
    private GameData items;
    /**
     * Rows built by buildItemList; its length bounds itemCursor and the scroll window.
     */
    private String[][] itemList;

    // Moves the first unit back to the place its wait time gives it, shifting the others forward.
    private static void rotateFrontToMin(Walker[] units) {
        // The front unit's wait time has just grown. The scan keeps the last index whose wait time
        // is smaller, or equal with a smaller id, so with the rest sorted the front drops behind
        // every unit that acts sooner.
        Walker first = units[0];
        short waitTime = units[0].waitTime;
        nextIndex = 0;
        for (short s = 0; s < units.length; s++) {
            if (waitTime > units[s].waitTime) {
                nextIndex = s;
            }
            if (waitTime == units[s].waitTime && units[0].id > units[s].id) {
                nextIndex = s;
            }
        }
        // Example: wait times 150, 40, 60, 200 give nextIndex 2, so slots 1 and 2 slide down and
        // the old front lands in slot 2, giving 40, 60, 150, 200. With nextIndex 0 the loop body
        // never runs and the order stays.
        for (short s = 0; s < nextIndex; s++) {
            units[s] = units[s + 1];
            if (s == nextIndex - 1) {
                units[nextIndex] = first;
                return;
            }
        }
    }

    // Undoes rotateFrontToMin: brings the unit at nextIndex back to the front.
    private static void shiftSelectedToFront(Walker[] units) {
        // Example: with nextIndex 2, the order 40, 60, 150, 200 becomes 150, 40, 60, 200 again.
        // With nextIndex 0 nothing moves.
        Walker moved = units[nextIndex];
        for (int index = nextIndex; index > 0; index--) {
            units[index] = units[index - 1];
            if (index == 1) {
                units[0] = moved;
                return;
            }
        }
    }

    // Orders units by wait time, ties by id.
    public static void sortUnits(Walker[] units) {
        // Exchange sort: for each slot i1, every later unit that belongs earlier is swapped in.
        // The tie test sees the pair after any swap by the first test, which leaves i2 with the
        // larger wait time, so a pair never swaps twice. Example: (50, id 2), (30, id 1), (50, id
        // 1) becomes (30, id 1), (50, id 1), (50, id 2).
        for (int i1 = 0; i1 < units.length; i1++) {
            for (int i2 = i1 + 1; i2 < units.length; i2++) {
                if (units[i2].waitTime < units[i1].waitTime) {
                    Walker swap = units[i2];
                    units[i2] = units[i1];
                    units[i1] = swap;
                }
                if (units[i2].waitTime == units[i1].waitTime && units[i2].id < units[i1].id) {
                    Walker swap = units[i2];
                    units[i2] = units[i1];
                    units[i1] = swap;
                }
            }
        }
    }

    /**
     * Called repeatedly. While turnDelay is positive each call only subtracts 2, so the 12 set
     * after a command costs six calls. After that, the first unit not in state 13 becomes
     * currentActor, and if every unit is in that state currentActor keeps its old value.
     */
    private void pickUnitOrTower() {
        if (turnDelay > 0) {
            turnDelay -= 2;
            return;
        }
        for (short s = 0; s < turnOrder.length; s++) {
            if (turnOrder[s].getState() != 13) {
                currentActor = s;
                break;
            }
        }
        // Kinds below 3 are party members: the Game.party index is matched by id, the ring
        // animation restarts and the command menu opens. Any other kind is matched by id in
        // enemies and handed to mode 3. An unmatched id leaves the old index in place.
        if (turnOrder[currentActor].kind < 3) {
            for (short s = 0; s < Game.party.length; s++) {
                if (turnOrder[currentActor].id == Game.party[s].id) {
                    activeAlly = s;
                }
            }
            Game.party[activeAlly].setActive(true);
            menuRadius = 90;
            menuSpin = 360;
            menuAngle = 0;
            setMode((byte) 2);
            return;
        }
        for (short s = 0; s < enemies.length; s++) {
            if (turnOrder[currentActor].id == enemies[s].id) {
                activeEnemy = s;
            }
        }
        enemies[activeEnemy].setActive(true);
        setMode((byte) 3);
    }

    /**
     * Reads Game's key state and acts on it according to mode: keys 11/2 and 13/8 step a cursor
     * back or forward, 10/4 and 12/6 cycle targets, 14/5 confirm and 18 cancels. Most branches end
     * by clearing keys, so a single press acts only once.
     */
    private void processInput() {
        // Pause is checked before any mode, so it works in every state, and the pause menu always
        // reopens on its first entry.
        if (Game.isKeyPressed(17)) {
            Game.pauseMenu.selection = 0;
            Game.paused = true;
            Game.clearKeys();
            return;
        }
        switch (mode) {
            // Modes 1 and 3 ignore input and drop pending keys.
            case 1:
                Game.clearKeys();
                return;
            case 2:
                if (Game.isKeyPressed(11) || Game.isKeyPressed(2)) {
                    // menuSpin takes the sign of the move, so the ring turns the way the cursor
                    // went.
                    menuSpin = 60;
                    if (--commandCursor < 0) {
                        commandCursor = 4;
                    }
                }
                if (Game.isKeyPressed(13) || Game.isKeyPressed(8)) {
                    menuSpin = -60;
                    if (++commandCursor > 4) {
                        commandCursor = 0;
                    }
                }
                if (Game.isKeyPressed(14) || Game.isKeyPressed(5)) {
                    switch (commandCursor) {
                        case 0:
                            // An attack charges 100 minus speed before the target is chosen, e.g.
                            // speed 30 adds 70, and reinserts the ally into the turn order;
                            // cancelling in mode 4 reverts this.
                            Game.party[activeAlly].waitTime += 100 - Game.party[activeAlly].getSpeed();
                            rotateFrontToMin(turnOrder);
                            turnDelay = 12;
                            setMode((byte) 4);
                            // The loop leaves enemyTarget on the highest-index living enemy as the
                            // starting target.
                            for (short s = 0; s < enemies.length; s++) {
                                if (enemies[s].alive) {
                                    enemyTarget = s;
                                }
                            }
                            setSelected(enemyTarget, 1);
                            break;
                        case 1:
                            // Silenced allies can open neither the skill list nor the item list;
                            // the press then does nothing.
                            if (!Game.party[activeAlly].silenced) {
                                setMode((byte) 30);
                            }
                            break;
                        case 2:
                            if (!Game.party[activeAlly].silenced) {
                                buildItemList();
                                setMode((byte) 32);
                            }
                            break;
                        case 3:
                            // Defending needs no target: the phase restarts and mode 14 runs, with
                            // no wait time added here.
                            Game.party[activeAlly].defending = true;
                            phase = 0;
                            resetAllActors();
                            setMode((byte) 14);
                            break;
                        case 4:
                            // Fleeing is offered only when Game.fleeOption is not negative.
                            if (Game.fleeOption >= 0) {
                                setMode((byte) 61);
                            }
                            break;
                        default:
                            break;
                    }
                }
                Game.clearKeys();
                return;
            case 3:
                Game.clearKeys();
                return;
            case 4:
                // Precondition: at least one enemy is alive, or the do-while that skips dead
                // enemies cannot end. Modes 5 and 18 rely on the same rule.
                if (Game.isKeyPressed(10) || Game.isKeyPressed(4)) {
                    do {
                        enemyTarget++;
                        if (enemyTarget >= enemies.length) {
                            enemyTarget = 0;
                        }
                    } while (!enemies[enemyTarget].alive);
                    setSelected(enemyTarget, 1);
                }
                if (Game.isKeyPressed(12) || Game.isKeyPressed(6)) {
                    do {
                        enemyTarget--;
                        if (enemyTarget < 0) {
                            enemyTarget = (short) (enemies.length - 1);
                        }
                    } while (!enemies[enemyTarget].alive);
                    setSelected(enemyTarget, 1);
                }
                // Confirming the target starts the attack: actors reset, highlights clear, phase
                // returns to 0 and the ally's command ends before mode 6.
                if (Game.isKeyPressed(14) || Game.isKeyPressed(5)) {
                    System.gc();
                    resetAllActors();
                    deselectAll();
                    phase = 0;
                    Game.party[activeAlly].endCommand();
                    setMode((byte) 6);
                }
                // Cancel returns to the command menu with wait time 0. shiftSelectedToFront uses
                // the nextIndex left by the confirm in mode 2 to put the ally back in front, and
                // the pending delay is cleared.
                if (Game.isKeyPressed(18)) {
                    enemies[enemyTarget].setHighlighted(false);
                    Game.party[activeAlly].waitTime = 0;
                    shiftSelectedToFront(turnOrder);
                    turnDelay = 0;
                    setMode((byte) 2);
                }
                Game.clearKeys();
                return;
            case 5:
                if (Game.isKeyPressed(10) || Game.isKeyPressed(4)) {
                    // Enemy targets step forward through living enemies, while ally targets step
                    // partyCursor backward through partyOrder; both wrap at the ends.
                    if (!targetingAllies) {
                        do {
                            enemyTarget++;
                            if (enemyTarget >= enemies.length) {
                                enemyTarget = 0;
                            }
                        } while (!enemies[enemyTarget].alive);
                        setSelected(enemyTarget, 1);
                    } else {
                        if (--Game.partyCursor < 0) {
                            Game.partyCursor = (byte) (Game.partyOrder.length - 1);
                        }
                        allyTarget = Game.partyOrder[Game.partyCursor];
                        setSelected(allyTarget, 0);
                    }
                }
                if (Game.isKeyPressed(12) || Game.isKeyPressed(6)) {
                    if (!targetingAllies) {
                        do {
                            enemyTarget--;
                            if (enemyTarget < 0) {
                                enemyTarget = (short) (enemies.length - 1);
                            }
                        } while (!enemies[enemyTarget].alive);
                        setSelected(enemyTarget, 1);
                    } else {
                        if (++Game.partyCursor >= Game.partyOrder.length) {
                            Game.partyCursor = 0;
                        }
                        allyTarget = Game.partyOrder[Game.partyCursor];
                        setSelected(allyTarget, 0);
                    }
                }
                // Single-target skills pay their cost only here, once the target is confirmed;
                // area skills in mode 30 pay when chosen.
                if (Game.isKeyPressed(14) || Game.isKeyPressed(5)) {
                    Game.party[activeAlly].spendSkillCost();
                    System.gc();
                    Game.partyCursor = 0;
                    Game.party[activeAlly].resetFrame();
                    Game.party[activeAlly].setAction(Game.party[activeAlly].getSkillAction());
                    runSelectedAction();
                }
                // Backing out returns to the skill list, not the command menu, and restores the
                // turn order as mode 4 does.
                if (Game.isKeyPressed(18)) {
                    if (!targetingAllies) {
                        enemies[enemyTarget].setHighlighted(false);
                    } else {
                        Game.party[allyTarget].setHighlighted(false);
                    }
                    Game.partyCursor = 0;
                    Game.party[activeAlly].waitTime = 0;
                    shiftSelectedToFront(turnOrder);
                    turnDelay = 0;
                    setMode((byte) 30);
                }
                Game.clearKeys();
                return;
            case 6:
                if (!Game.isKeyPressed(14) && !Game.isKeyPressed(5) || phase != 4 || hitCount >= 4) {
                    break;
                }
                return;
            case 7:
                if (!Game.isKeyPressed(14) && !Game.isKeyPressed(5) || phase != 1 || hitCount >= 5) {
                    Game.clearKeys();
                    return;
                }
                return;
            case 8:
                return;
            case 10:
                // In phase 2, each confirm within the first 30 elapsed counts one combo hit, up to
                // five. Each hit raises the target's hitsTaken and hitsLanded, runs applyCounter,
                // and marks hitMeter at comboIndex before comboIndex advances.
                if (!Game.isKeyPressed(14) && !Game.isKeyPressed(5)) {
                    break;
                }
                if (phase == 2 && comboIndex < 5 && elapsed < 30) {
                    enemies[enemyTarget].hitsTaken++;
                    hitsLanded++;
                    applyCounter();
                    hitMeter.markHit((short) comboIndex);
                    comboIndex++;
                }
                // In phase 3, presses are ignored until resultTimer passes 10; only then do they
                // reset commandCursor.
                if (phase == 3 && resultTimer <= 10) {
                    return;
                }
                commandCursor = 0;
                break;
            case 18:
                if (Game.isKeyPressed(10) || Game.isKeyPressed(4)) {
                    if (!targetingAllies) {
                        do {
                            enemyTarget++;
                            if (enemyTarget >= enemies.length) {
                                enemyTarget = 0;
                            }
                        } while (!enemies[enemyTarget].alive);
                        setSelected(enemyTarget, 1);
                    } else {
                        if (--Game.partyCursor < 0) {
                            Game.partyCursor = (byte) (Game.partyOrder.length - 1);
                        }
                        allyTarget = Game.partyOrder[Game.partyCursor];
                        setSelected(allyTarget, 0);
                    }
                }
                if (Game.isKeyPressed(12) || Game.isKeyPressed(6)) {
                    if (!targetingAllies) {
                        do {
                            enemyTarget--;
                            if (enemyTarget < 0) {
                                enemyTarget = (short) (enemies.length - 1);
                            }
                        } while (!enemies[enemyTarget].alive);
                        setSelected(enemyTarget, 1);
                    } else {
                        if (++Game.partyCursor >= Game.partyOrder.length) {
                            Game.partyCursor = 0;
                        }
                        allyTarget = Game.partyOrder[Game.partyCursor];
                        setSelected(allyTarget, 0);
                    }
                }
                // The confirmed item is always consumed. Ids 6201 to 6211 set the targeted ally's
                // effectValue before mode 62, while other ids change no mode here but are still
                // removed and still end the command.
                if (Game.isKeyPressed(14) || Game.isKeyPressed(5)) {
                    System.gc();
                    Game.partyCursor = 0;
                    this.itemId = -1;
                    this.itemId = getSelectedItemId();
                    resetAllActors();
                    deselectAll();
                    phase = 0;
                    switch (this.itemId) {
                        case 6201:
                        case 6202:
                        case 6203:
                        case 6204:
                        case 6205:
                        case 6206:
                        case 6207:
                        case 6208:
                        case 6209:
                        case 6210:
                        case 6211:
                            {
                                short index = this.items.indexOf(this.itemId);
                                // Six times the absolute value of column 3 of the item's row, cast
                                // to short; a value of 25 or -25 gives 150.
                                short amount = (short) (Math.abs(this.items.itemTable[index][3]) * 6);
                                // Only 6209 to 6211 work on an ally at 0 hp or below; any other id
                                // gives such an ally 0.
                                if (Game.party[this.allyTarget].hp <= 0 && this.itemId != 6209 && this.itemId != 6210 && this.itemId != 6211) {
                                    Game.party[this.allyTarget].effectValue = 0;
                                } else {
                                    Game.party[this.allyTarget].effectValue = amount;
                                }
                                setMode((byte) 62);
                                break;
                            }
                        default:
                            break;
                    }
                    // One unit is removed and the list rebuilt whichever branch ran above.
                    this.items.removeItem(this.itemId, (short) 1);
                    this.buildItemList();
                    Game.party[activeAlly].endCommand();
                }
                // Cancel goes back to the item list, and only the ally branch clears
                // targetingAllies.
                if (Game.isKeyPressed(18)) {
                    if (!targetingAllies) {
                        enemies[enemyTarget].setHighlighted(false);
                    } else {
                        targetingAllies = false;
                        Game.party[allyTarget].setHighlighted(false);
                    }
                    Game.partyCursor = 0;
                    Game.party[activeAlly].waitTime = 0;
                    shiftSelectedToFront(turnOrder);
                    turnDelay = 0;
                    setMode((byte) 32);
                }
                Game.clearKeys();
                return;
            case 30:
                // The list scrolls through a window: cursorRow moves until it reaches an edge,
                // then scrollTop moves instead. Wrapping from the first entry to the last jumps
                // the window to the end and returns at once.
                if (Game.isKeyPressed(11) || Game.isKeyPressed(2)) {
                    cannotUseFlag = 0;
                    if (--skillCursor < 0) {
                        skillCursor = (byte) (Game.party[activeAlly].skills.length - 1);
                        cursorRow = 3;
                        scrollTop = (byte) (Game.party[activeAlly].skills.length - visibleRows);
                        return;
                    }
                    if (--cursorRow < 0) {
                        cursorRow = 0;
                        if (--scrollTop < 0) {
                            scrollTop = 0;
                        }
                    }
                }
                // Example with six skills and visibleRows 4: from index 3 on row 3, down gives
                // index 4 with row 3 and scrollTop 1. The next press gives index 5 with scrollTop
                // clamped to 2, and one more wraps to index 0, row 0, scrollTop 0.
                if (Game.isKeyPressed(13) || Game.isKeyPressed(8)) {
                    cannotUseFlag = 0;
                    if (++skillCursor > Game.party[activeAlly].skills.length - 1) {
                        skillCursor = 0;
                        cursorRow = 0;
                        scrollTop = 0;
                        return;
                    }
                    if (++cursorRow >= visibleRows) {
                        cursorRow = (byte) (visibleRows - 1);
                        if (++scrollTop >= Game.party[activeAlly].skills.length - visibleRows) {
                            scrollTop = (byte) (Game.party[activeAlly].skills.length - visibleRows);
                        }
                    }
                }
                if (Game.isKeyPressed(14) || Game.isKeyPressed(5)) {
                    // The skill's action id decides how it is aimed; an unusable skill only sets
                    // cannotUseFlag.
                    if (Game.party[activeAlly].canUseSkill()) {
                        switch (getCurrentActionId()) {
                            // Single-enemy skills start on the highest-index living enemy and wait
                            // for confirmation in mode 5.
                            case 3000:
                            case 3001:
                            case 3100:
                            case 3102:
                            case 3200:
                                this.targetingAllies = false;
                                for (short s = 0; s < enemies.length; s++) {
                                    if (enemies[s].alive) {
                                        this.enemyTarget = s;
                                    }
                                }
                                setSelected(this.enemyTarget, 1);
                                setMode((byte) 5);
                                break;
                            // Skills on all enemies pay their cost and run at once; enemyTarget is
                            // still set to a living enemy first.
                            case 3010:
                            case 3011:
                            case 3110:
                            case 3111:
                            case 3210:
                                {
                                    Game.party[activeAlly].spendSkillCost();
                                    for (short s = 0; s < enemies.length; s++) {
                                        if (enemies[s].alive) {
                                            this.enemyTarget = s;
                                        }
                                    }
                                    setSelected(this.enemyTarget, 1);
                                    resetAllActors();
                                    deselectAll();
                                    Game.party[activeAlly].resetFrame();
                                    Game.party[activeAlly].setAction(Game.party[activeAlly].getSkillAction());
                                    this.runSelectedAction();
                                    break;
                                }
                            case 3020:
                            case 3120:
                            case 3220:
                            case 3221:
                                // Single-ally skills preselect a partyOrder slot by the caster's
                                // kind: kind 0 takes slot 1, kind 1 slot 0 and other kinds slot 2.
                                // Slot 0 is used when fewer than two members are listed.
                                this.targetingAllies = true;
                                if (Game.party[activeAlly].kind == 0) {
                                    Game.partyCursor = 1;
                                } else if (Game.party[activeAlly].kind == 1) {
                                    Game.partyCursor = 0;
                                } else {
                                    Game.partyCursor = 2;
                                }
                                if (Game.partyOrder.length < 2) {
                                    Game.partyCursor = 0;
                                }
                                this.allyTarget = Game.partyOrder[Game.partyCursor];
                                setSelected(this.allyTarget, 0);
                                setMode((byte) 5);
                                break;
                            // Party-wide effect: the same amount is given to every party member as
                            // effectValue, then mode 43 plays the caster's action.
                            case 3230:
                                {
                                    Game.party[activeAlly].spendSkillCost();
                                    short skill = Game.party[activeAlly].skills[skillCursor][0];
                                    int row = findIndexById(Math.abs(GameData.skillTable[skill][1]));
                                    int powerBonus = Game.party[activeAlly].getMagicPower() >> 1;
                                    short amount;
                                    // The amount is (skill column 2 plus power bonus) times the
                                    // scale multiplier, plus the scale offset and half the magic
                                    // power. For example, 10, 2, 3, 5 and 20 give 12 * 3 + 5 + 10
                                    // = 51, and a result of 0 or below becomes 1.
                                    if ((amount = (short) ((GameData.skillTable[skill][2] + Game.party[activeAlly].getPowerBonus())
                                            * GameData.scaleTable[row][GameData.multiplierColumn]
                                            + GameData.scaleTable[row][GameData.offsetColumn] + powerBonus)) <= 0) {
                                        amount = 1;
                                    }
                                    for (int member = 0; member < Game.party.length; member++) {
                                        Game.party[member].effectValue = amount;
                                    }
                                    resetAllActors();
                                    deselectAll();
                                    Game.party[activeAlly].resetFrame();
                                    Game.party[activeAlly].setAction(Game.party[activeAlly].getSkillAction());
                                    setMode((byte) 43);
                                    break;
                                }
                            default:
                                break;
                        }
                        // Every usable skill is charged here, even one still waiting for a target
                        // in mode 5, which is why cancelling there restores the order.
                        Game.party[activeAlly].waitTime += 100 - Game.party[activeAlly].getSpeed();
                        rotateFrontToMin(turnOrder);
                        turnDelay = 12;
                    } else {
                        cannotUseFlag = 1;
                    }
                }
                // Leaving the list resets the scroll window and the failure flag but keeps
                // skillCursor.
                if (Game.isKeyPressed(18)) {
                    cursorRow = 0;
                    scrollTop = 0;
                    cannotUseFlag = 0;
                    setMode((byte) 2);
                }
                Game.clearKeys();
                return;
            case 32:
                // Same windowed scrolling as the skill list, bounded by itemList's length.
                if (Game.isKeyPressed(11) || Game.isKeyPressed(2)) {
                    if (--itemCursor < 0) {
                        itemCursor = (byte) (itemList.length - 1);
                        cursorRow = 3;
                        scrollTop = (byte) (itemList.length - visibleRows);
                        return;
                    }
                    if (--cursorRow < 0) {
                        cursorRow = 0;
                        if (--scrollTop < 0) {
                            scrollTop = 0;
                        }
                    }
                }
                if (Game.isKeyPressed(13) || Game.isKeyPressed(8)) {
                    if (++itemCursor > itemList.length - 1) {
                        itemCursor = 0;
                        cursorRow = 0;
                        scrollTop = 0;
                        return;
                    }
                    if (++cursorRow >= visibleRows) {
                        cursorRow = (byte) (visibleRows - 1);
                        if (++scrollTop >= itemList.length - visibleRows) {
                            scrollTop = (byte) (itemList.length - visibleRows);
                        }
                    }
                }
                if (Game.isKeyPressed(14) || Game.isKeyPressed(5)) {
                    System.gc();
                    // A confirm on an empty list does nothing.
                    if (itemList.length > 0) {
                        this.itemId = -1;
                        this.itemId = getSelectedItemId();
                        switch (this.itemId) {
                            case 6006:
                            case 6007:
                            case 6008:
                            case 6009:
                            case 6010:
                            case 6011:
                            case 6012:
                            case 6013:
                            case 6014:
                                // Ids 6006 to 6014 aim at an enemy, starting on the highest-index
                                // living one.
                                this.targetingAllies = false;
                                for (short s = 0; s < enemies.length; s++) {
                                    if (enemies[s].alive) {
                                        this.enemyTarget = s;
                                    }
                                }
                                setSelected(this.enemyTarget, 1);
                                setMode((byte) 18);
                                break;
                            case 6201:
                            case 6202:
                            case 6203:
                            case 6204:
                            case 6205:
                            case 6206:
                            case 6207:
                            case 6208:
                            case 6209:
                            case 6210:
                            case 6211:
                            case 6212:
                            case 6213:
                            case 6214:
                            case 6215:
                            case 6216:
                            case 6217:
                            case 6218:
                            case 6219:
                            case 6220:
                            case 6221:
                            case 6222:
                            case 6223:
                            case 6224:
                                // Ids 6201 to 6224 aim at an ally, with the same kind-based
                                // preselection as ally skills.
                                this.targetingAllies = true;
                                if (Game.party[activeAlly].kind == 0) {
                                    Game.partyCursor = 1;
                                } else if (Game.party[activeAlly].kind == 1) {
                                    Game.partyCursor = 0;
                                } else {
                                    Game.partyCursor = 2;
                                }
                                if (Game.partyOrder.length < 2) {
                                    Game.partyCursor = 0;
                                }
                                this.allyTarget = Game.partyOrder[Game.partyCursor];
                                setSelected(this.allyTarget, 0);
                                setMode((byte) 18);
                                break;
                            case 6301:
                            case 6302:
                                {
                                    // 6301 and 6302 act on the whole party at once. Each member at
                                    // 0 hp or below gets 0 and the rest get six times the absolute
                                    // column 3 value, and the item is removed here because mode 18
                                    // is skipped.
                                    short selectedId = this.itemId;
                                    short index = this.items.indexOf((short) selectedId);
                                    short amount = (short) (Math.abs(this.items.itemTable[index][3]) * 6);
                                    for (int member = 0; member < Game.party.length; member++) {
                                        if (Game.party[member].hp <= 0 && selectedId != 6209 && selectedId != 6210 && selectedId != 6211) {
                                            Game.party[member].effectValue = 0;
                                        } else {
                                            Game.party[member].effectValue = amount;
                                        }
                                    }
                                    resetAllActors();
                                    deselectAll();
                                    setMode((byte) 43);
                                    this.items.removeItem(this.itemId, (short) 1);
                                    this.buildItemList();
                                    break;
                                }
                            default:
                                break;
                        }
                        // Any confirm on a non-empty list charges 100 minus speed and reorders
                        // turnOrder, as in the skill list.
                        Game.party[activeAlly].waitTime += 100 - Game.party[activeAlly].getSpeed();
                        rotateFrontToMin(turnOrder);
                        turnDelay = 12;
                    }
                }
                if (Game.isKeyPressed(18)) {
                    cursorRow = 0;
                    scrollTop = 0;
                    setMode((byte) 2);
                }
                Game.clearKeys();
                return;
            case 49:
            case 60:
                // In phase 1, each confirm advances stepIndex before marking, so stepMeters 1 to 4
                // are marked and stepTimer restarts; commandCursor resets on every press.
                if (!Game.isKeyPressed(14) && !Game.isKeyPressed(5)) {
                    break;
                }
                if (phase == 1 && stepIndex < 4) {
                    stepIndex++;
                    stepMeters[stepIndex].markHit((short) 0);
                    stepTimer = 0;
                }
                commandCursor = 0;
                return;
            case 50:
            case 56:
                if (!Game.isKeyPressed(14) && !Game.isKeyPressed(5)) {
                    break;
                }
                // timingDone lets only the first press in phase 2 count, and stopping timingMeter
                // freezes its position.
                if (phase == 2 && !timingDone) {
                    Meter.rateTiming(timingMeter.getPosition());
                    if (mode == 50) {
                        // Mode 50 rates the meter with rateTiming and scales calcDamage; mode 56
                        // uses rateMagicTiming and applySkillDamage.
                        Meter.setRating((byte) Meter.rateTiming(timingMeter.getPosition()));
                        short damage = (short) calcDamage();
                        try {
                            enemies[this.enemyTarget].pendingDamage = 0;
                            // Rolls 0 to 4 leave pendingDamage at 0, a 5% miss. Otherwise rating 0
                            // halves the damage, 1 keeps it and 2 multiplies it by 1.5, so 41
                            // becomes 20, 41 or 61 after integer division.
                            if (Rand.nextInt(100) >= 5) {
                                switch (Meter.getRating()) {
                                    case 0:
                                        enemies[this.enemyTarget].pendingDamage = (short) (damage * 5 / 10);
                                        break;
                                    case 1:
                                        enemies[this.enemyTarget].pendingDamage = (short) (damage * 10 / 10);
                                        break;
                                    case 2:
                                        enemies[this.enemyTarget].pendingDamage = (short) (damage * 15 / 10);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception ignored) {}
                    } else {
                        Meter.setRating((byte) Meter.rateMagicTiming(timingMeter.getPosition()));
                        applySkillDamage();
                    }
                    timingMeter.stopped = true;
                    timingDone = true;
                }
                commandCursor = 0;
                System.gc();
                return;
            case 51:
                if (!Game.isKeyPressed(14) && !Game.isKeyPressed(5)) {
                    break;
                }
                // Area combo: in phase 1, up to five presses within elapsed below 30 each run
                // computeAreaDamage. Each press also counts a hit on every enemy in the array and
                // marks that enemy's meter at comboIndex, so groupMeters needs one entry per
                // enemy.
                if (phase == 1 && comboIndex < 5 && elapsed < 30) {
                    hitsLanded++;
                    computeAreaDamage();
                    for (int index = 0; index < enemies.length; index++) {
                        enemies[index].hitsTaken++;
                        groupMeters[index].markHit((short) comboIndex);
                    }
                    comboIndex++;
                }
                // As in mode 10, phase 2 presses are ignored until resultTimer passes 10.
                if (phase == 2 && resultTimer <= 10) {
                    return;
                }
                commandCursor = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Decides an enemy's move from one roll of 0 to 99 against column 15 of its enemyData row.
     */
    private void chooseEnemyAction() {
        Walker unit = enemies[activeEnemy];
        int roll = Rand.nextInt(100);
        short chance;
        int action;
        // Tens digit: chance of action 1, units digit: chance of acting at all, both in steps of 10%.
        if ((chance = enemyData[unit.kind - 6][15]) >= 0) {
            // Example: 37 acts on rolls below 70, choosing action 1 below 30, 2 from 30 to 69, and
            // 0 at 70 or more. A value of 40 has no units digit, so rolls below 40 give 1 and the
            // rest 0, and negative values always give 0.
            if (chance % 10 == 0) {
                action = roll < chance / 10 * 10 ? 1 : 0;
            } else if (roll < chance % 10 * 10) {
                action = roll < chance / 10 * 10 ? 1 : 2;
            } else {
                action = 0;
            }
        } else {
            action = 0;
        }
        enemyAction = action;
        // Both actions pick the ally target from the enemy's behavior. Action 0 clears the enemy's
        // active flag and goes to mode 7, while action 1 keeps it and loads the skill from column
        // 19 before mode 12. Action 2 stays only in enemyAction.
        switch (enemyAction) {
            case 0:
                allyTarget = enemies[activeEnemy].chooseTarget(enemies[activeEnemy].getBehavior());
                enemies[activeEnemy].setActive(false);
                setMode((byte) 7);
                return;
            case 1:
                allyTarget = enemies[activeEnemy].chooseTarget(enemies[activeEnemy].getBehavior());
                enemySkill = enemyData[enemies[activeEnemy].kind - 6][19];
                setMode((byte) 12);
                break;
            default:
                break;
        }
    }
}
