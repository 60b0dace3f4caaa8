/*
 * Runs one script command at a time, one frame per call: loadCommands installs a short array, and
 * runFrame dispatches on its element 1. Element 0 seeds delayCounter. Each opcode does one-time
 * setup the first time it runs, guarded by commandIndex. After that it draws and advances every
 * frame until it sets finished; while skip is true, progress is usually held. Once finished is
 * set, the value left in delayCounter picks a call on Game.screen.getScript() (proceed, endBranch,
 * jumpTo or a recorded choice), and reset drops the command. Many opcodes hand their setup,
 * drawing or updates to EventUi or Game.screen.ui, which receive this runner and share its public
 * fields.
 */
import javax.microedition.lcdui.Graphics;

public final class EventScriptRunner {
    /**
     * Set when the current command completes. runFrame then does the follow-up dispatch and reset.
     * After that, every call returns at once until loadCommands clears the flag.
     */
    public boolean finished = false;
    /**
     * Element 0 seeds delayCounter, element 1 selects the opcode in runFrame, and the rest are
     * operands whose meaning depends on the opcode. runFrame needs at least two elements.
     */
    public short[] commandArgs = null;
    /**
     * A positive value counts down once per frame and calls proceed on reaching 0. When the
     * command finishes, -1, -2, -3, -5 or -6 each select a follow-up script call; any other value
     * selects none.
     */
    public short delayCounter = 0;
    // Stays 0 until the current command has run its one-time setup.
    private short commandIndex = 0;

    /**
     * Per-command step counter: the transition step in opcode 9, shake frames left in opcode 7,
     * and repetitions left in opcode 2.
     */
    public short frameCounter = 0;

    /**
     * Wrapped dialog lines for opcode 0, menu choices for opcode 1, and the four reward labels for
     * opcode 15.
     */
    public String[] optionTexts = null;
    /**
     * Speaker name for opcode 0, menu title for opcode 1, and a fixed title for opcode 15.
     */
    public String messageText = "";
    /**
     * Copied from actor.isReady() during opcode 0 setup.
     */
    public boolean targetReady = false;
    /**
     * The actor the current command acts on, looked up with Game.findActor from two operands. It
     * may be null when nothing matches.
     */
    Actor actor = null;

    /**
     * Shared counter: characters of the menu title shown in opcode 1, frames counted up to 24 in
     * opcodes 15 and 19, and frames counted down from 24 in opcode 16. loadCommands does not reset
     * it, so each of these opcodes returns it to 0 when it finishes.
     */
    public short revealIndex = 0;
    /**
     * Frame chosen for the speaker in opcode 0. It starts at -1 and keeps its last value from one
     * command to the next.
     */
    public short animFrame = -1;
    /**
     * Holds the route from findPath for opcode 4 and a single [x, y] point for opcodes 6 and 7
     * (camera target, saved view origin). For opcode 15 it holds one row of four reward ids or
     * amounts.
     */
    public int[][] pathPoints = null;
    public byte[] bufferA = new byte[2];
    public byte[] bufferB = new byte[2];
    public byte[][] bufferRows = new byte[2][];

    /**
     * Number of menu choices in opcode 1; opcode 0 sets it to 0.
     */
    public byte optionCount = 0;
    /**
     * Highlighted choice in opcode 1, which the -2 follow-up also uses to pick a jump target.
     * Opcode 12 reuses it to hold the index of the map object it drives.
     */
    public byte selectedIndex = 0;
    /**
     * Transition style, 0 to 6, for opcode 9.
     */
    public byte effectType = 0;
    /**
     * Current x of the highlighted choice in opcode 1. It moves left and back so that long text
     * scrolls through the clipped panel.
     */
    public short scrollOffset = 0;
    /**
     * Resting x for scrollOffset, equal to the left edge of the option column.
     */
    public short scrollOrigin = 0;
    /**
     * True while the marquee moves left, false while it moves back.
     */
    public boolean scrollForward = true;
    /**
     * Characters per dialog line in opcode 0: the screen width less one character on each side,
     * divided by the character width.
     */
    public byte columnCount;

    /**
     * Shared by every runner. Opcodes 15 and 19 advance only while it is 1 or less, and set it
     * back to 4 when they finish.
     */
    public static byte timeScale = 4;
    public static int scriptTag = -782063;

    /**
     * Installs a new command and clears the per-command state that setup code tests. commands must
     * be non-null with at least two elements, because element 0 is read here and element 1 by
     * runFrame. revealIndex, frameCounter, animFrame and the menu fields keep their previous
     * values.
     */
    public final void loadCommands(short[] commands) {
        commandArgs = commands;
        // Zero makes the next runFrame call run the opcode's setup.
        commandIndex = 0;
        finished = false;
        this.optionTexts = null;
        this.actor = null;
        this.pathPoints = null;
        this.delayCounter = this.commandArgs[0];
    }

    /**
     * Advances the loaded command by one frame. When skip is true, most opcodes still run setup
     * and drawing but hold timers, movement and input; opcode 14 also waits for a non-skip frame
     * before its setup. A RuntimeException is printed and the frame ends with the command still
     * loaded. Because commandIndex was raised first, setup is not repeated.
     */
    public final void runFrame(boolean skip) {
        try {
            // After reset commandArgs is null, and this guard keeps the switch from reading it
            // until loadCommands runs again.
            if (finished) {
                return;
            }
            // Records whether the countdown below already called proceed this frame, so opcode 5
            // does not arrange a second call.
            boolean proceeded = false;
            // The countdown runs whatever the opcode is. Example: a delayCounter of 3 calls
            // proceed on the third call, while the opcode keeps running until it sets finished.
            if (delayCounter > 0) {
                delayCounter--;
                if (delayCounter == 0) {
                    Game.screen.getScript().proceed();
                    proceeded = true;
                }
            }
            // Each opcode tests commandIndex == 0 to run its setup once, then raises it. Code
            // after that test runs on every frame.
            switch (commandArgs[1]) {
                // Opcode 39 stores operand 2 as Game.storyStage and finishes on its first frame.
                case 39:
                    if (commandIndex == 0) {
                        commandIndex++;
                        Game.storyStage = commandArgs[2];
                        finished = true;
                    }
                    break;

                // Opcode 40 hands its setup to EventUi and finishes at once.
                case 40:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand40(this);
                        finished = true;
                    }
                    break;

                // Opcode 10 places an actor. Operands 2 and 3 identify it, and 4 and 5 give the
                // tile row and column (4 equal to -1 means the player's tile). Operand 6 sets the
                // facing, and 7 equal to 1 centres the camera on the actor.
                case 10:
                    if (commandIndex == 0) {
                        commandIndex++;
                        this.actor = Game.findActor(commandArgs[2], this.commandArgs[3]);
                        // A missing actor skips the setup below, and the command still ends.
                        if (this.actor != null && this.actor.kind < 3 && this.actor.kind >= 0) {
                            this.actor.visible = true;
                        }
                        if (this.actor != null) {
                            if (this.commandArgs[4] != -1) {
                                this.actor.placeAtTile(this.commandArgs[4], this.commandArgs[5]);
                            } else {
                                // Row and column are passed in the same order as operands 4 and 5,
                                // so operand 4 is the row.
                                this.actor.placeAtTile(Game.player.tileRow, Game.player.tileCol);
                            }
                            this.actor.setDirection((byte) this.commandArgs[6]);
                            this.actor.applyAnimation();
                            if (this.commandArgs[7] == 1) {
                                // The camera takes the actor's pixel position, and updateCamera
                                // applies it.
                                Game.screen.cameraX = this.actor.posX;
                                Game.screen.cameraY = this.actor.posY;
                                Game.screen.updateCamera();
                            }
                        }
                        finished = true;
                    }
                    break;

                // For opcodes handed to EventUi with no per-frame code here, such as 33, this
                // switch never sets finished. The command stays loaded, ticking only the
                // delayCounter countdown, until finished becomes true through the runner passed to
                // EventUi.
                case 33:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand33(this);
                    }
                    break;

                // Opcode 11 writes 30 into element 10 of the state row for actor index operand 2,
                // then finishes.
                case 11:
                    if (commandIndex == 0) {
                        commandIndex++;
                        Game.screen.actorStates[this.commandArgs[2]][10] = 30;
                        finished = true;
                    }
                    break;

                // Opcode 34 passes skip to its EventUi setup, which runs once; nothing here
                // advances it afterwards.
                case 34:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand34(this, skip);
                    }
                    break;

                // Opcode 35 draws and updates every frame without checking skip.
                case 35:
                    if (commandIndex == 0) {
                        commandIndex++;
                        Game.screen.ui.beginCommand35(this);
                    }
                    EventUi.drawCommand35(Game.screen.graphics);
                    Game.screen.ui.updateCommand35(this);
                    break;

                // Opcode 23 shares drawItemGain with opcode 15, and its update receives skip.
                case 23:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand23(this);
                    }
                    Game.screen.ui.drawItemGain(this, Game.screen.graphics);
                    EventUi.updateCommand23(this, skip);
                    break;

                case 24:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand24(this);
                    }
                    Game.screen.ui.drawCommand24(this, Game.screen.graphics);
                    EventUi.updateCommand24(this, skip);
                    break;

                case 31:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand31(this);
                    }
                    break;

                case 20:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand20(this);
                    }
                    break;

                // Opcodes 36 and 38, like 35, draw and update every frame and ignore skip.
                case 36:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand36();
                    }
                    EventUi.drawCommand36(Game.screen.graphics);
                    EventUi.updateCommand36(this);
                    break;

                case 38:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand38(this);
                    }
                    EventUi.drawCommand38(Game.screen.graphics);
                    EventUi.updateCommand38(this);
                    break;

                // Opcode 37 reuses the dialog drawer of opcode 0 with its own update, which
                // receives skip.
                case 37:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand37(this);
                    }
                    Game.screen.ui.drawDialog(this, Game.screen.graphics);
                    Game.screen.ui.updateCommand37(this, skip);
                    break;

                // Opcodes 27 and 21 only finish on their first frame, so the follow-up chosen by
                // delayCounter is their whole effect.
                case 27:
                    if (commandIndex == 0) {
                        commandIndex++;
                        this.finished = true;
                    }
                    break;

                // Opcode 19 stays on screen until revealIndex has been raised 24 times, on
                // non-skip frames while timeScale is 1 or less. Finishing puts revealIndex back to
                // 0 and timeScale to 4 for the next command.
                case 19:
                    if (commandIndex == 0) {
                        commandIndex++;
                        Game.screen.ui.beginCommand19(this);
                    }
                    Game.screen.ui.drawCommand19(this, Game.screen.graphics);

                    if (timeScale <= 1 && !skip) {
                        if (revealIndex < 24) {
                            revealIndex = (short) (revealIndex + 1);
                        }
                        if (revealIndex == 24) {
                            finished = true;
                            revealIndex = 0;
                            timeScale = 4;
                        }
                    }
                    break;

                case 29:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand29(this);
                    }
                    break;

                // Opcode 22 sets finished on every frame rather than only at setup. The result is
                // the same, because finishing resets the command.
                case 22:
                    if (commandIndex == 0) {
                        commandIndex++;
                    }
                    this.finished = true;
                    break;

                case 21:
                    if (commandIndex == 0) {
                        commandIndex++;
                        this.finished = true;
                    }
                    break;

                case 25:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand25(this);
                    }
                    break;

                // Opcode 18 finishes on the first non-skip frame on which Game.pendingTasks is 0,
                // which may be the setup frame itself.
                case 18:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand18(this);
                    }
                    if (!skip && Game.pendingTasks == 0) {
                        this.finished = true;
                    }
                    break;

                // Opcode 13 scans mapObjects from the last index down. Only the first match (the
                // highest index with kind operand 2 and id operand 3) gets fadeTimer 30. The
                // command finishes whether or not anything matched.
                case 13:
                    if (commandIndex == 0) {
                        commandIndex++;
                        for (int i = Game.screen.mapObjects.length - 1; i >= 0; i--) {
                            if (Game.screen.mapObjects[i].kind == this.commandArgs[2] && Game.screen.mapObjects[i].id == this.commandArgs[3]) {

                                Game.screen.mapObjects[i].fadeTimer = 30;
                                break;
                            }
                        }
                        this.finished = true;
                    }
                    break;

                case 17:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand17(this);
                    }
                    break;

                // Opcode 15 grants up to four rewards and shows them: slot 0 is an item or money,
                // and slots 1 to 3 are extra items. pathPoints[0] holds each slot's item id or
                // amount and optionTexts its label. Unused extra slots stay at 0 with an empty
                // label.
                case 15:
                    if (commandIndex == 0) {
                        commandIndex++;
                        messageText = "\u83b7\u5f97\u7269\u54c1";

                        this.optionTexts = new String[4];
                        // A one-row int array reuses pathPoints to store the four granted ids or
                        // amounts.
                        this.pathPoints = new int[1][4];

                        // Slot 0 is left for the branches below. If no map object matches, its
                        // label stays null and its value 0.
                        for (int j = 1; j < 4; j++) {
                            this.optionTexts[j] = "";
                            this.pathPoints[0][j] = 0;
                        }

                        // A non-zero operand 2 takes the rewards from a map object (kind operand
                        // 3, id operand 4), searched from the highest index down. A zero operand 2
                        // takes them from operands 3 to 7.
                        if (commandArgs[2] != 0) {
                            for (int i = Game.screen.mapObjects.length - 1; i >= 0; i--) {

                                if (Game.screen.mapObjects[i].kind == this.commandArgs[3] && Game.screen.mapObjects[i].id == this.commandArgs[4]) {

                                    // The object is marked with state 1 both on the live map
                                    // object and in ObjectRegistry, keyed by kind and id.
                                    Game.screen.mapObjects[i].state = 1;

                                    ObjectRegistry.setState(this.commandArgs[3], this.commandArgs[4], 1);

                                    // params[4] == 0 means params[5] is an item id, added once to
                                    // the inventory. Any other value adds params[5] to
                                    // Inventory.money and labels slot 0 with a fixed literal.
                                    if (Game.screen.mapObjects[i].params[4] == 0) {

                                        this.pathPoints[0][0] = Game.screen.mapObjects[i].params[5];
                                        this.optionTexts[0] = Inventory.getInstance().getItemInfo(Game.screen.mapObjects[i].params[5])[0];
                                        Inventory.getInstance().addItem((short) this.pathPoints[0][0], (short) 1);
                                    } else {

                                        this.pathPoints[0][0] = Game.screen.mapObjects[i].params[5];
                                        this.optionTexts[0] = "\u91d1\u94b1";
                                        Inventory.money = Inventory.money + this.pathPoints[0][0];
                                    }

                                    // Only kind 5 objects grant extras, taken from params[6] and
                                    // params[7], so slot 3 is never filled on this path. A value
                                    // of 0 or less skips the slot.
                                    if (Game.screen.mapObjects[i].kind == 5) {

                                        for (int j = 1; j < 3; j++) {

                                            if (Game.screen.mapObjects[i].params[j + 5] > 0) {
                                                this.pathPoints[0][j] = Game.screen.mapObjects[i].params[j + 5];
                                                this.optionTexts[j] = Inventory.getInstance().getItemInfo(Game.screen.mapObjects[i].params[j + 5])[0];

                                                Inventory.getInstance().addItem((short) this.pathPoints[0][j], (short) 1);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        } else {

                            // Operand 3 == 0 makes operand 4 an item id; otherwise operand 4 is a
                            // money amount. Operands 5 to 7 are extra item ids, each granted when
                            // positive. Example: operands 2 to 7 of 0, 0, 12, 5, 0, 7 grant items
                            // 12, 5 and 7 and leave slot 2 blank.
                            if (this.commandArgs[3] == 0) {

                                this.pathPoints[0][0] = this.commandArgs[4];
                                this.optionTexts[0] = Inventory.getInstance().getItemInfo(this.commandArgs[4])[0];
                                Inventory.getInstance().addItem((short) this.pathPoints[0][0], (short) 1);
                            } else {

                                this.pathPoints[0][0] = this.commandArgs[4];
                                this.optionTexts[0] = "\u91d1\u94b1";
                                Inventory.money = Inventory.money + this.pathPoints[0][0];
                            }

                            for (int j = 1; j < 4; j++) {

                                if (this.commandArgs[j + 4] > 0) {
                                    this.pathPoints[0][j] = this.commandArgs[j + 4];
                                    this.optionTexts[j] = Inventory.getInstance().getItemInfo(this.commandArgs[j + 4])[0];
                                    Inventory.getInstance().addItem((short) this.pathPoints[0][j], (short) 1);
                                }
                            }
                        }
                    }
                    // Drawing starts on the first frame, and the command finishes by the same
                    // 24-step rule as opcode 19. The rewards are granted only once, at setup.
                    Game.screen.ui.drawItemGain(this, Game.screen.graphics);

                    if (timeScale <= 1 && !skip) {
                        if (revealIndex < 24) {
                            revealIndex = (short) (revealIndex + 1);
                        }
                        if (revealIndex == 24) {
                            finished = true;
                            revealIndex = 0;
                            timeScale = 4;
                        }
                    }
                    break;

                // Opcode 8 moves Game.screen.fadeLevel between 0 and 10. If operand 3 == 0, the
                // end value is set at once (0 when operand 2 is 0, else 10) and the command
                // finishes on the first non-skip frame. Otherwise, operand 2 == 0 starts at 10 and
                // drops 4 per non-skip frame: 10, 6, 2, then -2 clamped to 0 and finished. A
                // non-zero operand 2 climbs 0, 4, 8, then 12 clamped to 10.
                case 8:
                    if (commandIndex == 0) {
                        commandIndex++;

                        if (this.commandArgs[2] == 0) {

                            if (this.commandArgs[3] != 0) {
                                Game.screen.fadeLevel = 10;
                            } else {
                                Game.screen.fadeLevel = 0;
                            }

                        } else if (this.commandArgs[3] == 0) {
                            Game.screen.fadeLevel = 10;
                        } else {
                            Game.screen.fadeLevel = 0;
                        }
                    }
                    if (!skip) {
                        if (this.commandArgs[3] == 0) {
                            this.finished = true;
                        } else if (this.commandArgs[2] == 0) {
                            Game.screen.fadeLevel = Game.screen.fadeLevel - 4;

                            if (Game.screen.fadeLevel <= 0) {
                                Game.screen.fadeLevel = 0;
                                this.finished = true;
                            }
                        } else {
                            Game.screen.fadeLevel = Game.screen.fadeLevel + 4;
                            if (Game.screen.fadeLevel >= 10) {
                                Game.screen.fadeLevel = 10;
                                this.finished = true;
                            }
                        }
                    }
                    break;

                case 30:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand30(this);
                    }
                    break;

                // Opcode 16 charges operand 3 from Inventory.money, and an exactly equal balance
                // is enough. If paid, it subtracts the cost, calls recover on every party member,
                // and shows a full-screen panel for 24 non-skip frames before endBranch and
                // finishing. If not, it calls jumpTo(operand 2) and finishes at once without
                // drawing.
                case 16:
                    if (commandIndex == 0) {
                        commandIndex++;

                        if (Inventory.money - this.commandArgs[3] >= 0) {
                            Inventory.money -= this.commandArgs[3];

                            for (short i = 0; i < Game.partyMembers.length; i = (short) (i + 1)) {
                                Game.partyMembers[i].recover();
                            }

                            this.revealIndex = 24;
                        } else {
                            this.revealIndex = 0;

                            Game.screen.getScript().jumpTo(this.commandArgs[2]);
                            this.finished = true;
                        }
                    }

                    // revealIndex is above 0 only on the paid path. The panel is black with a
                    // fixed literal string. Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the
                    // text is centred horizontally with its top at mid-screen.
                    if (this.revealIndex > 0) {
                        Game.screen.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                        Game.screen.graphics.setColor(0);
                        Game.screen.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                        Game.screen.graphics.setColor(16767884);
                        Game.screen.graphics.drawString("\u4f11\u606f\u4e2d.....", Game.screenWidth >> 1, Game.screenHeight >> 1, 17);
                        Game.screen.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    }

                    // Each non-skip frame lowers the count, and the 24th lowering reaches 0 and
                    // ends the branch.
                    if (!skip && this.revealIndex > 0) {
                        this.revealIndex = (short) (this.revealIndex - 1);
                        if (this.revealIndex == 0) {
                            Game.screen.getScript().endBranch();
                            this.finished = true;
                        }
                    }
                    break;

                case 32:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand32(this);
                    }
                    break;

                case 28:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand28(this);
                    }
                    break;

                // Opcode 0 shows a dialog. Operand 6 is the text id, operands 2 and 3 pick the
                // speaking actor, operand 5 is the text id of the speaker name, and operand 4
                // selects the speaker frame.
                case 0:
                    if (commandIndex == 0) {
                        commandIndex++;
                        try {
                            // Example: a 240-pixel screen with 12-pixel characters gives (240 -
                            // 24) / 12 = 18 columns, so lines wrap at 216 pixels.
                            this.columnCount = (byte) ((Game.screenWidth - (Game.charWidth << 1)) / Game.charWidth);
                            this.optionTexts = EventUi.wrapText(Game.screen.getScript().getText(this.commandArgs[6]), Game.charWidth * this.columnCount, 0);
                            this.optionCount = 0;
                            EventUi.prepareDialog(this);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        this.actor = Game.findActor(this.commandArgs[2], this.commandArgs[3]);

                        // When operands 2 and 3 are both -1, the speaker name is a fixed literal
                        // chosen by actor.kind 0 to 2, or empty for other kinds. Otherwise it is
                        // the script text with id operand 5.
                        if (this.commandArgs[2] == -1 && this.commandArgs[3] == -1) {

                            switch (this.actor.kind) {
                                case 0:
                                    this.messageText = "\u7687\u752b\u9e9f";
                                    break;
                                case 1:
                                    this.messageText = "\u6e29\u96c5";
                                    break;
                                case 2:
                                    this.messageText = "\u67f3\u83f2\u70df";
                                    break;
                                default:
                                    this.messageText = "";
                                    break;
                            }
                        } else {
                            this.messageText = Game.screen.getScript().getText(this.commandArgs[5]);
                        }
                        if (this.actor != null) {
                            this.targetReady = this.actor.isReady();
                            // Values up to 20 are used as the frame directly. 99 maps kinds 0, 1,
                            // 2 to frames 0, 5, 9, and 98 maps them to 3, 7, 11. Any other value
                            // above 20, or any other kind, leaves animFrame as it was.
                            if (this.commandArgs[4] > 20) {
                                switch (this.commandArgs[4]) {
                                    case 99:
                                        switch (this.actor.kind) {
                                            case 0:
                                                this.animFrame = 0;
                                                break;
                                            case 1:
                                                this.animFrame = 5;
                                                break;
                                            case 2:
                                                this.animFrame = 9;
                                                break;
                                        }
                                        break;
                                    case 98:
                                        switch (this.actor.kind) {
                                            case 0:
                                                this.animFrame = 3;
                                                break;
                                            case 1:
                                                this.animFrame = 7;
                                                break;
                                            case 2:
                                                this.animFrame = 11;
                                                break;
                                        }
                                        break;
                                }
                            } else {
                                this.animFrame = this.commandArgs[4];
                            }
                        }
                    }
                    // The dialog is drawn every frame, even while skip holds updateDialog back.
                    Game.screen.ui.drawDialog(this, Game.screen.graphics);
                    if (!skip) {
                        Game.screen.ui.updateDialog(this);
                    }
                    break;

                // Opcode 12 calls startAction(operand 4, operand 5) on the map object with kind
                // operand 2 and id operand 3, searched from the highest index. The result of
                // startAction decides whether the command finishes at once.
                case 12:
                    if (commandIndex == 0) {
                        commandIndex++;
                        boolean flag = false;
                        for (int i = Game.screen.mapObjects.length - 1; i >= 0; i--) {
                            if (Game.screen.mapObjects[i].kind == this.commandArgs[2] && Game.screen.mapObjects[i].id == this.commandArgs[3]) {
                                this.selectedIndex = (byte) i;
                                this.finished = Game.screen.mapObjects[i].startAction(this.commandArgs[4], this.commandArgs[5]);
                                flag = true;
                                break;
                            }
                        }
                        // With no matching object, operand 5 is written to ObjectRegistry for that
                        // kind and id, and the command finishes without animating anything.
                        if (!flag) {
                            ObjectRegistry.setState(this.commandArgs[2], this.commandArgs[3], this.commandArgs[5]);
                            this.finished = true;
                        }
                    }
                    // Otherwise the object is updated on each non-skip frame, and the command
                    // finishes on the first frame its state byte changes.
                    if (!skip && !this.finished) {
                        byte previousState = Game.screen.mapObjects[this.selectedIndex].state;
                        Game.screen.mapObjects[this.selectedIndex].update();
                        if (previousState != Game.screen.mapObjects[this.selectedIndex].state) {
                            this.finished = true;
                        }
                    }
                    break;

                // Opcode 9 runs a screen transition. Operand 3 picks effect 0 to 6, or -1 for a
                // value from Utils.randomInt(0, 5). Operand 2 == 0 counts frameCounter up so black
                // shapes shrink away, leaving blackout false. Any other value counts down so the
                // shapes grow to cover the screen, leaving blackout true.
                case 9:
                    if (commandIndex == 0) {
                        commandIndex++;

                        if (this.commandArgs[3] == -1) {
                            this.effectType = (byte) Utils.randomInt(0, 5);
                        } else {
                            this.effectType = (byte) this.commandArgs[3];
                        }
                        // blackout is cleared at the start in both directions. The covering
                        // direction sets it only once its last step is done.
                        Game.screen.blackout = false;

                        if (this.commandArgs[2] == 0) {
                            this.frameCounter = 0;
                            if (this.effectType == 6) {
                                // The 1600 ARGB pixels form one 40 by 40 tile that drawRGB repeats
                                // across the screen. This direction fills it with one constant,
                                // while the covering direction starts from Java's default zeros.
                                Game.screen.fadeBuffer = new int[1600];
                                for (int i = 0; i < Game.screen.fadeBuffer.length; i++) {
                                    Game.screen.fadeBuffer[i] = -16777216;
                                }
                            }
                        } else {
                            switch (this.effectType) {
                                case 6:
                                    this.frameCounter = 0;
                                    Game.screen.fadeBuffer = new int[1600];
                                    break;
                                case 5:
                                    this.frameCounter = 16;
                                    break;
                                case 4:
                                    // Strip effects 4 and 2 start higher by the number of strips,
                                    // so every staggered strip can complete. For a 320-pixel-high
                                    // screen, effect 4 starts at 16 + 20 = 36.
                                    this.frameCounter = (short) (16 + Game.screenHeight / 16);
                                    break;
                                case 3:
                                    this.frameCounter = 16;
                                    break;
                                case 2:
                                    this.frameCounter = (short) (16 + Game.screenWidth / 16);
                                    break;
                                case 1:
                                    this.frameCounter = 16;
                                    break;
                                case 0:
                                    this.frameCounter = 16;
                                    break;
                            }
                        }
                    }
                    // Drawing happens before this frame's step, so the first frame shows the
                    // starting size.
                    Game.screen.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    Game.screen.graphics.setColor(0);
                    switch (this.effectType) {
                        case 6:
                            // 40x40 translucent tiles cover the screen
                            for (int i = 0; i < 8; i++) {
                                for (int j = 0; j < 6; j++) {
                                    Game.screen.graphics.drawRGB(Game.screen.fadeBuffer, 0, 40, (j * 40), (i * 40), 40, 40, true);
                                }
                            }
                            break;
                        // Effects 5 and 3 draw one band in each 16-pixel row or column. Each band
                        // is 16 - frameCounter thick and offset by half of frameCounter, so it
                        // stays centred. At frameCounter 16 the thickness is 0 and nothing shows.
                        case 5:
                            for (int i = 0; i < Game.screenHeight / 16; i++) {
                                Game.screen.graphics.fillRect(0, (i << 4) + this.frameCounter / 2, Game.screenWidth, 16 - this.frameCounter);
                            }
                            break;
                        // Effects 4 and 2 give strip i a length of 16 - frameCounter + strip count
                        // - i, so later strips lag behind. Example with 20 strips at frameCounter
                        // 16: strip 0 is 20 long and strip 19 only 1. A length of zero or less
                        // draws nothing.
                        case 4:
                            for (int i = 0; i < Game.screenHeight / 16; i++) {
                                Game.screen.graphics.fillRect(0, i << 4, Game.screenWidth, 16 - this.frameCounter + Game.screenHeight / 16 - i);
                            }
                            break;
                        case 3:
                            for (int i = 0; i < Game.screenWidth / 16; i++) {
                                Game.screen.graphics.fillRect((i << 4) + this.frameCounter / 2, 0, 16 - this.frameCounter, Game.screenHeight);
                            }
                            break;
                        case 2:
                            for (int i = 0; i < Game.screenWidth / 16; i++) {
                                Game.screen.graphics.fillRect(i << 4, 0, 16 - this.frameCounter + Game.screenWidth / 16 - i, Game.screenHeight);
                            }
                            break;
                        // Effects 1 and 0 fill every 16-pixel cell with a square 16 - frameCounter
                        // on a side. Effect 1 anchors it at the cell's top left, and effect 0
                        // centres it. Example: frameCounter 4 draws a 12-pixel square 2 pixels in
                        // from each edge for effect 0.
                        case 1:
                            for (int i = 0; i < Game.screenHeight / 16; i++) {
                                for (int j = 0; j < Game.screenWidth / 16; j++) {
                                    Game.screen.graphics.fillRect(j << 4, i << 4, 16 - this.frameCounter, 16 - this.frameCounter);
                                }
                            }
                            break;
                        case 0:
                            for (int i = 0; i < Game.screenHeight / 16; i++) {
                                for (int j = 0; j < Game.screenWidth / 16; j++) {
                                    Game.screen.graphics.fillRect((j << 4) + this.frameCounter / 2, (i << 4) + this.frameCounter / 2, 16 - this.frameCounter, 16 - this.frameCounter);
                                }
                            }
                            break;
                    }

                    if (!skip) {
                        // Effect 6 steps the tile through ten constants; the covering table holds
                        // the same values in reverse order. The buffer is dropped once
                        // frameCounter passes 10, after eleven non-skip frames.
                        if (this.effectType == 6) {
                            this.frameCounter = (short) (this.frameCounter + 1);
                            if (this.commandArgs[2] == 0) {
                                for (int i = 0; i < Game.screen.fadeBuffer.length; i++) {
                                    switch (this.frameCounter) {
                                        case 1:
                                            Game.screen.fadeBuffer[i] = -436207616;
                                            break;
                                        case 2:
                                            Game.screen.fadeBuffer[i] = -855638016;
                                            break;
                                        case 3:
                                            Game.screen.fadeBuffer[i] = -1275068416;
                                            break;
                                        case 4:
                                            Game.screen.fadeBuffer[i] = -1694498816;
                                            break;
                                        case 5:
                                            Game.screen.fadeBuffer[i] = -2113929216;
                                            break;
                                        case 6:
                                            Game.screen.fadeBuffer[i] = 1761607680;
                                            break;
                                        case 7:
                                            Game.screen.fadeBuffer[i] = 1342177280;
                                            break;
                                        case 8:
                                            Game.screen.fadeBuffer[i] = 922746880;
                                            break;
                                        case 9:
                                            Game.screen.fadeBuffer[i] = 503316480;
                                            break;
                                        case 10:
                                            Game.screen.fadeBuffer[i] = 0;
                                            break;
                                    }
                                }
                                if (this.frameCounter > 10) {
                                    Game.screen.fadeBuffer = null;
                                    this.finished = true;
                                    Game.screen.blackout = false;
                                }
                            } else {
                                for (int i = 0; i < Game.screen.fadeBuffer.length; i++) {
                                    switch (this.frameCounter) {
                                        case 1:
                                            Game.screen.fadeBuffer[i] = 0;
                                            break;
                                        case 2:
                                            Game.screen.fadeBuffer[i] = 503316480;
                                            break;
                                        case 3:
                                            Game.screen.fadeBuffer[i] = 922746880;
                                            break;
                                        case 4:
                                            Game.screen.fadeBuffer[i] = 1342177280;
                                            break;
                                        case 5:
                                            Game.screen.fadeBuffer[i] = 1761607680;
                                            break;
                                        case 6:
                                            Game.screen.fadeBuffer[i] = -2113929216;
                                            break;
                                        case 7:
                                            Game.screen.fadeBuffer[i] = -1694498816;
                                            break;
                                        case 8:
                                            Game.screen.fadeBuffer[i] = -1275068416;
                                            break;
                                        case 9:
                                            Game.screen.fadeBuffer[i] = -855638016;
                                            break;
                                        case 10:
                                            Game.screen.fadeBuffer[i] = -436207616;
                                            break;
                                    }
                                }
                                if (this.frameCounter > 10) {
                                    Game.screen.fadeBuffer = null;
                                    this.finished = true;
                                    Game.screen.blackout = true;
                                }
                            }
                        } else if (this.commandArgs[2] == 0) {
                            // The clearing direction clamps frameCounter to its top value on
                            // finishing, and the covering direction below clamps it at 0.
                            switch (this.effectType) {
                                case 0:
                                case 1:
                                case 3:
                                case 5:
                                    this.frameCounter = (short) (this.frameCounter + 1);
                                    if (this.frameCounter > 16) {
                                        this.frameCounter = 16;
                                        this.finished = true;
                                        Game.screen.blackout = false;
                                    }
                                    break;
                                case 4:
                                    this.frameCounter = (short) (this.frameCounter + 1);
                                    if (this.frameCounter > 16 + Game.screenHeight / 16) {
                                        this.frameCounter = (short) (16 + Game.screenHeight / 16);
                                        this.finished = true;
                                        Game.screen.blackout = false;
                                    }
                                    break;
                                case 2:
                                    this.frameCounter = (short) (this.frameCounter + 1);
                                    if (this.frameCounter > 16 + Game.screenWidth / 16) {
                                        this.frameCounter = (short) (16 + Game.screenWidth / 16);
                                        this.finished = true;
                                        Game.screen.blackout = false;
                                    }
                                    break;
                            }
                        } else {
                            this.frameCounter = (short) (this.frameCounter - 1);
                            if (this.frameCounter < 0) {
                                this.frameCounter = 0;
                                this.finished = true;
                                Game.screen.blackout = true;
                            }
                        }
                    }
                    break;

                // Opcode 3 changes how an actor looks. Operand 4 of -101 or -100 plays a
                // transformation animation: the frame data and image are loaded once and cached in
                // Game, the actor is hidden while it plays, and its power, solidity and four
                // layers change. -99 hides the actor, 99 shows it, and any other value is set as
                // its action.
                case 3:
                    if (commandIndex == 0) {
                        commandIndex++;
                        this.actor = Game.findActor(commandArgs[2], this.commandArgs[3]);
                        if (this.actor != null) {

                            if (this.commandArgs[4] == -101) {
                                if (Game.transformFrames == null) {
                                    Game.transformFrames = Resources.loadData("/bianshen.ct");
                                    Game.transformImage = Resources.loadImage(Game.transformFrames, "/bianshen.mpng", 0);
                                }
                                GameData.transformAnim.frames = Game.transformFrames;
                                GameData.transformAnim.image = Game.transformImage;
                                // The -101 path sets the four layers to 0 and subtracts 150 power.
                                // The -100 path sets them to -1 and adds 150, so each undoes the
                                // other.
                                this.actor.layers[Actor.LAYER_HEAD] = 0;
                                this.actor.layers[0] = 0;
                                this.actor.layers[Actor.LAYER_WEAPON] = 0;
                                this.actor.layers[Actor.LAYER_ARMOR] = 0;

                                this.actor.power -= 150;
                                this.actor.solid = false;
                                this.actor.interactive = false;
                                this.actor.visible = false;
                                GameData.transformAnim.play((short) 1);

                            } else if (this.commandArgs[4] == -100) {
                                if (Game.transformFrames == null) {
                                    Game.transformFrames = Resources.loadData("/bianshen.ct");
                                    Game.transformImage = Resources.loadImage(Game.transformFrames, "/bianshen.mpng", 0);
                                }
                                GameData.transformAnim.frames = Game.transformFrames;
                                GameData.transformAnim.image = Game.transformImage;
                                this.actor.visible = false;

                                this.actor.layers[Actor.LAYER_HEAD] = -1;
                                this.actor.layers[0] = -1;
                                this.actor.layers[Actor.LAYER_WEAPON] = -1;
                                this.actor.layers[Actor.LAYER_ARMOR] = -1;
                                this.actor.power += 150;
                                this.actor.solid = true;
                                this.actor.interactive = true;
                                GameData.transformAnim.play((short) 0);

                            } else if (this.commandArgs[4] == -99) {
                                this.actor.visible = false;
                                this.finished = true;

                            } else if (this.commandArgs[4] == 99) {
                                this.actor.visible = true;
                                this.finished = true;

                            } else {
                                this.actor.setAction((byte) this.commandArgs[4]);
                                this.actor.applyAnimation();
                            }
                        }
                    }
                    // The animation is drawn each frame at the actor's position relative to
                    // World.viewX and World.viewY, skip or not.
                    Game.screen.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    switch (this.commandArgs[4]) {
                        case -100:
                        case -101:
                            GameData.transformAnim.draw(Game.screen.graphics, this.actor.posX - World.viewX, this.actor.posY - World.viewY, false, false);
                            break;
                    }
                    switch (this.commandArgs[4]) {
                        case -100:
                            // Until the animation is done, the frame returns here and the command
                            // stays active. On completion the actor becomes visible again at frame
                            // 0, with the solidity its path chose. Every other operand finishes on
                            // its first frame.
                            if (GameData.transformAnim.done) {
                                this.actor.solid = true;
                                this.actor.interactive = true;
                                this.actor.visible = true;
                                this.actor.setFrame((short) 0);
                                this.actor.applyAnimation();
                            } else {
                                return;
                            }
                            break;
                        case -101:
                            if (GameData.transformAnim.done) {
                                this.actor.solid = false;
                                this.actor.interactive = false;
                                this.actor.visible = true;
                                this.actor.setFrame((short) 0);
                                this.actor.applyAnimation();
                            } else {
                                return;
                            }
                            break;
                    }
                    this.finished = true;
                    break;

                // Opcode 14 moves the player to map operand 2 and waits for a non-skip frame to do
                // it. Tiles are 24 pixels, and +12 puts the player at the tile centre: row 3,
                // column 5 gives y = 84, x = 132.
                case 14:
                    if (commandIndex == 0 && !skip) {
                        commandIndex = (short) (commandIndex + 1);
                        Game.nextMapId = this.commandArgs[2];
                        // Map id 20 is replaced with 12 when the current map id is 29 and
                        // GameData.progress[0] is at least 3.
                        if (this.commandArgs[2] == 20 && Game.screen.mapIds[0] == 29 && GameData.progress[0] >= 3) {
                            Game.nextMapId = 12;
                        }
                        Game.player.posX = (this.commandArgs[4] * 24 + 12);
                        Game.player.posY = (this.commandArgs[3] * 24 + 12);
                        Game.player.stopMoving();
                        Game.player.setAction((byte) 0);
                        Game.player.setDirection((byte) this.commandArgs[5]);
                        Game.player.applyAnimation();
                        // stepCounter is cleared and state 9 is entered only after the player is
                        // placed.
                        Game.screen.stepCounter = 0;
                        Game.changeState((byte) 9);
                        this.finished = true;
                    }
                    break;

                // Opcode 4 walks an actor. With operand 4 == 0, the target is tile row operand 5
                // and column operand 6 as tile-centre pixels, or the player's tile when operand 6
                // is -1. With operand 4 == 1, it is raw pixel x operand 5 and y operand 6; other
                // values target 0, 0. The path is found once, but the target is recomputed each
                // frame.
                case 4:
                    if (this.commandIndex == 0) {
                        this.commandIndex = (short) (this.commandIndex + 1);

                        int k = 0;
                        int m = 0;
                        switch (this.commandArgs[4]) {
                            case 0:
                                if (this.commandArgs[6] != -1) {
                                    k = this.commandArgs[6] * 24 + 12;
                                    m = this.commandArgs[5] * 24 + 12;
                                } else {
                                    k = Game.player.tileCol * 24 + 12;
                                    m = Game.player.tileRow * 24 + 12;
                                }

                                break;
                            case 1:
                                k = this.commandArgs[5];
                                m = this.commandArgs[6];
                                break;
                        }
                        this.actor = Game.findActor(this.commandArgs[2], this.commandArgs[3]);
                        if (this.actor != null) {
                            this.pathPoints = this.actor.findPath(k, m);
                            // Kind 1 actors end up with action 20 rather than 1, because the
                            // second setAction replaces the first before applyAnimation.
                            this.actor.moveState = 1;
                            this.actor.setAction((byte) 1);
                            if (this.actor.kind == 1) {
                                this.actor.setAction((byte) 20);
                            }
                            this.actor.applyAnimation();
                        }
                    }

                    if (!skip) {

                        int j = 0;
                        int i = 0;

                        switch (this.commandArgs[4]) {
                            case 0:
                                if (this.commandArgs[6] != -1) {
                                    j = this.commandArgs[6] * 24 + 12;
                                    i = this.commandArgs[5] * 24 + 12;

                                } else {
                                    j = Game.player.tileCol * 24 + 12;
                                    i = Game.player.tileRow * 24 + 12;
                                }
                                break;
                            case 1:
                                j = this.commandArgs[5];
                                i = this.commandArgs[6];
                                break;
                        }
                        // followPath returns true on arrival. For the player-tile target it
                        // receives the player's current tile on each frame.
                        boolean flag = this.actor.followPath(this.pathPoints, j >> 0, i >> 0);

                        if (this.commandArgs[7] == 1) {
                            Game.screen.cameraX = this.actor.posX;
                            Game.screen.cameraY = this.actor.posY;
                            Game.screen.updateCamera();
                        }

                        // On arrival the actor is set to action 0 before the command finishes.
                        if (flag) {
                            this.actor.setAction((byte) 0);
                            this.actor.applyAnimation();

                            this.finished = true;
                        }
                    }
                    break;

                // Opcode 5 turns actor (operand 2, operand 3). Operand 4 == -1 uses operand 5 as
                // the direction. Otherwise the actor takes the direction opposite to the other
                // actor's: 0 to 2 and 1 to 3, and back.
                case 5:
                    if (this.commandIndex == 0) {
                        this.commandIndex = (short) (this.commandIndex + 1);

                        this.actor = Game.findActor(this.commandArgs[2], this.commandArgs[3]);
                        if (this.commandArgs[4] == -1) {

                            this.actor.setDirection((byte) this.commandArgs[5]);
                        } else {
                            Actor entity = Game.findActor(this.commandArgs[4], this.commandArgs[5]);

                            // turn to face the other actor
                            switch (entity.getDirection()) {
                                case 0:
                                    this.actor.setDirection((byte) 2);
                                    break;
                                case 1:
                                    this.actor.setDirection((byte) 3);
                                    break;
                                case 2:
                                    this.actor.setDirection((byte) 0);
                                    break;
                                case 3:
                                    this.actor.setDirection((byte) 1);
                                    break;
                            }
                        }
                        this.actor.applyAnimation();
                    }
                    // Here delayCounter is used as a frame wait. Setting it to -1 at the end means
                    // that proceed is called next, unless the countdown above already called it.
                    if (this.delayCounter > 0) {
                        this.delayCounter = (short) (this.delayCounter - 1);
                    } else {
                        // The countdown at the top also lowers delayCounter, so it drops by 2 per
                        // frame here. Example starting at 5: the frames go 5 to 3, then 3 to 1,
                        // then 1 to 0 with proceed called at the top. This case then finishes and
                        // leaves 0, so the end-of-frame dispatch makes no second call.
                        this.finished = true;
                        if (!proceeded) {
                            this.delayCounter = -1;
                        }
                    }
                    break;

                // Opcode 6 scrolls the camera, and operand 4 picks the target. 3 is the player's
                // pixel position, 2 the position of actor (operand 2, operand 3), and 1 raw pixels
                // from operands 2 and 3. 0 is the centre of tile row operand 2, column operand 3,
                // or the player when operand 2 is -1. Other values, or a missing actor, leave 0,
                // 0.
                case 6:
                    if (this.commandIndex == 0) {
                        this.commandIndex++;
                        this.pathPoints = new int[1][2];

                        switch (this.commandArgs[4]) {
                            default:
                                break;

                            case 3:
                                this.pathPoints[0][0] = Game.player.posX;
                                this.pathPoints[0][1] = Game.player.posY;
                                break;

                            case 2:
                                this.actor = Game.findActor(this.commandArgs[2], this.commandArgs[3]);
                                if (this.actor != null) {
                                    this.pathPoints[0][0] = this.actor.posX;
                                    this.pathPoints[0][1] = this.actor.posY;
                                }
                                break;

                            case 1:
                                this.pathPoints[0][0] = this.commandArgs[2];
                                this.pathPoints[0][1] = this.commandArgs[3];
                                break;

                            case 0:
                                if (this.commandArgs[2] != -1) {
                                    this.pathPoints[0][0] = this.commandArgs[3] * 24 + 12;
                                    this.pathPoints[0][1] = this.commandArgs[2] * 24 + 12;
                                } else {
                                    this.pathPoints[0][0] = Game.player.posX;
                                    this.pathPoints[0][1] = Game.player.posY;
                                }
                                break;
                        }

                        // keep the camera inside the map corners
                        int i = 0;
                        // screenX and k are the half-screen sizes; subtracting zero leaves them
                        // unchanged.
                        int screenX = (Game.screenWidth >> 1) - 0 * 24;
                        int k = (Game.screenHeight >> 1) - 0 * 24;

                        // Utils.isNear checks the corners of map 0 in order: top left, top right,
                        // bottom right, bottom left. The first match snaps the camera centre to
                        // that corner's clamped position. Example: a 240 by 320 screen on a
                        // 30-column map gives m = 720 - 120 = 600.
                        if (Utils.isNear(Game.screen.cameraX, Game.screen.cameraY, 0, 0, screenX, k)) {

                            Game.screen.cameraX = screenX;
                            Game.screen.cameraY = k;

                        } else {
                            i = 0;
                            int m = World.getInstance().maps[i].columns * 24 - screenX;
                            if (Utils.isNear(Game.screen.cameraX, Game.screen.cameraY, m, 0, screenX, k)) {

                                Game.screen.cameraX = m;
                                Game.screen.cameraY = k;

                            } else {
                                m = World.getInstance().maps[i].columns * 24 - screenX;
                                int n = World.getInstance().maps[i].rows * 24 - k;
                                if (Utils.isNear(Game.screen.cameraX, Game.screen.cameraY, m, n, screenX, k)) {

                                    Game.screen.cameraX = m;
                                    Game.screen.cameraY = n;

                                } else {
                                    n = World.getInstance().maps[i].rows * 24 - k;
                                    if (Utils.isNear(Game.screen.cameraX, Game.screen.cameraY, 0, n, screenX, k)) {

                                        Game.screen.cameraX = screenX;
                                        Game.screen.cameraY = n;
                                    }
                                }
                            }
                        }
                    }
                    // On non-skip frames, scrollCameraTo moves toward the target using operand 5
                    // and returns true on arrival.
                    if (!skip && Game.screen.scrollCameraTo(this.pathPoints[0][0], this.pathPoints[0][1], this.commandArgs[5])) {

                        this.finished = true;
                    }
                    break;

                // Opcode 7 shakes the view for operand 4 non-skip frames around the origin saved
                // at setup, with ranges from operands 2 and 3. Java's % keeps the sign of
                // nextRandom's result, so each offset is smaller in size than its operand.
                case 7:
                    if (this.commandIndex == 0) {
                        this.commandIndex++;

                        this.pathPoints = new int[1][2];
                        this.pathPoints[0][0] = World.viewX;
                        this.pathPoints[0][1] = World.viewY;
                        this.frameCounter = this.commandArgs[4];
                    }
                    if (!skip) {
                        if (this.frameCounter > 0) {
                            this.frameCounter = (short) (this.frameCounter - 1);

                            World.viewX = this.pathPoints[0][0] +
                                    Utils.nextRandom() % this.commandArgs[2];
                            World.viewY = this.pathPoints[0][1] +
                                    Utils.nextRandom() % this.commandArgs[3];
                        }

                        // Reaching 0 puts the view back exactly at the saved origin. An operand 4
                        // of 0 does this on the first non-skip frame.
                        if (this.frameCounter == 0) {
                            World.viewX = this.pathPoints[0][0];
                            World.viewY = this.pathPoints[0][1];
                            this.finished = true;
                        }
                    }
                    break;

                // Opcode 2 plays action operand 4 on actor (operand 2, operand 3) for operand 5
                // counts, then sets action operand 6. animLoop and animSpeed come from operands 7
                // and 8. Operand 4 == -99 blinks the actor instead, and -1 keeps the current
                // action.
                case 2:
                    try {
                        if (this.commandIndex == 0) {
                            this.commandIndex = (short) (this.commandIndex + 1);
                            try {
                                this.actor = Game.findActor(this.commandArgs[2], this.commandArgs[3]);
                                // A missing actor ends the command at once.
                                if (this.actor != null) {
                                    this.actor.moveX = 0;
                                    this.actor.moveY = 0;

                                    if (this.commandArgs[4] != -1 && this.commandArgs[4] != -99) {
                                        this.actor.setAction((byte) this.commandArgs[4]);
                                        this.actor.applyAnimation();
                                    }
                                    if (this.commandArgs[4] == -99) {
                                        this.actor.visible = false;
                                    }

                                    this.actor.animLoop = (byte) this.commandArgs[7];
                                    this.actor.animSpeed = (byte) this.commandArgs[8];
                                } else {
                                    this.finished = true;
                                }
                                this.frameCounter = this.commandArgs[5];
                            } catch (RuntimeException runtimeException) {
                                runtimeException.printStackTrace();
                            }
                        }
                        // A normal action counts one each time isAnimationDone reports true, while
                        // the blink counts every non-skip frame. Example: operand 5 of 4 with -99
                        // shows, hides, shows and hides over four frames, then forces the actor
                        // visible.
                        if (!skip && !this.finished) {
                            if (this.frameCounter > 0) {
                                if (this.commandArgs[4] == -99) {
                                    if (this.actor.visible) {
                                        this.actor.visible = false;
                                    } else {
                                        this.actor.visible = true;
                                    }
                                    this.frameCounter = (short) (this.frameCounter - 1);
                                } else if (this.actor.isAnimationDone()) {
                                    this.frameCounter = (short) (this.frameCounter - 1);
                                }
                            }
                            // A count of 0 finishes on the first non-skip frame and goes straight
                            // to the final action.
                            if (this.frameCounter == 0) {
                                if (this.commandArgs[4] == -99) {
                                    this.actor.visible = true;
                                } else {
                                    this.actor.setAction((byte) this.commandArgs[6]);
                                    this.actor.applyAnimation();
                                }

                                this.finished = true;
                            }
                        }
                    } catch (RuntimeException runtimeException) {
                        runtimeException.printStackTrace();
                    }
                    break;

                case 26:
                    if (commandIndex == 0) {
                        commandIndex++;
                        EventUi.beginCommand26(this);
                    }
                    break;

                // Opcode 1 is a choice menu. Operand 3 is the title's text id. From index 4, pairs
                // hold each choice's text id and then its jump target, which the -2 follow-up
                // uses. Example: 10 elements give (10 - 4) / 2 = 3 choices, with texts at 4, 6, 8
                // and targets at 5, 7, 9.
                case 1:
                    if (commandIndex == 0) {
                        commandIndex++;

                        this.optionCount = (byte) ((this.commandArgs.length - 4) / 2);
                        this.optionTexts = new String[this.optionCount];

                        // Shift binds looser than minus, so this is the panel's left edge plus one
                        // character. A 240-pixel screen with 12-pixel characters gives (240 - 132)
                        // / 2 + 12 = 66, the same as optionsX below.
                        this.scrollOrigin = (short) ((Game.screenWidth - Game.charWidth * 11 >> 1) +
                                Game.charWidth);
                        this.scrollOffset = this.scrollOrigin;
                        this.selectedIndex = 0;
                        this.scrollForward = true;
                        for (short i = 0, j = 4; j < this.commandArgs.length; j = (short) (j + 2)) {
                            this.optionTexts[i] = Game.screen.getScript().getText(this.commandArgs[j]);
                            i = (short) (i + 1);
                        }
                        this.messageText = Game.screen.getScript().getText(this.commandArgs[3]);
                    }
                    Graphics graphics = Game.screen.graphics;
                    int panelWidth = Game.charWidth * 11;
                    // The panel is 11 characters wide and optionCount + 4 lines tall, centred and
                    // lowered 5 pixels.
                    int panelHeight = Game.lineHeight * (this.optionCount + 4);
                    int panelX = (Game.screenWidth - panelWidth) >> 1;
                    int panelY = ((Game.screenHeight - panelHeight) >> 1) + 5;
                    EventUi.drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, false);
                    int titleY = panelY + Game.lineHeight;
                    graphics.setColor(16767884);
                    // the title is revealed one character at a time
                    graphics.setClip((Game.screenWidth >> 1) - this.messageText.length() * Game.charWidth / 2, titleY + 5,
                            Game.charWidth * this.revealIndex, Game.lineHeight);
                    graphics.drawString(this.messageText, Game.screenWidth >> 1, titleY + 5, 17);
                    int optionsY = titleY + (Game.lineHeight << 1);
                    int optionsX = panelX + Game.charWidth;
                    graphics.setClip(optionsX, optionsY, Game.charWidth * 10 - 5, Game.lineHeight * this.optionCount);
                    // Choices appear only once the whole title is revealed. The highlighted one is
                    // drawn at scrollOffset + 5 in its own colour, and the rest at the column's
                    // left edge.
                    if (this.revealIndex == this.messageText.length()) {
                        for (int i = 0; i < this.optionCount; i++) {
                            graphics.setColor(16767884);
                            if (this.selectedIndex == i) {
                                graphics.drawString(this.optionTexts[i], 5 + this.scrollOffset, optionsY + Game.lineHeight * i, 0);
                            } else {
                                graphics.setColor(12163175);
                                graphics.drawString(this.optionTexts[i], optionsX, optionsY + Game.lineHeight * i, 0);
                            }
                        }
                    }
                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

                    if (!skip) {
                        // The title gains one character per non-skip frame, and a confirm press
                        // shows all of it at once.
                        if (this.revealIndex < this.messageText.length()) {
                            this.revealIndex = (short) (this.revealIndex + 1);

                            if (Game.isConfirmPressed()) {
                                this.revealIndex = (short) this.messageText.length();
                            }
                        } else {
                            // Choices longer than 10 characters scroll one pixel every other
                            // frame. They move left until the text's right end passes 10
                            // characters beyond scrollOrigin, then right until back at
                            // scrollOrigin.
                            if (this.optionTexts[this.selectedIndex].length() > 10 &&
                                    Game.frameCount % 2 == 0) {
                                if (this.scrollForward) {
                                    this.scrollOffset = (short) (this.scrollOffset - 1);

                                    if (this.scrollOffset + Game.font.stringWidth(this.optionTexts[this.selectedIndex]) <
                                            this.scrollOrigin + Game.charWidth * 10) {
                                        this.scrollForward = false;
                                    }
                                } else {

                                    this.scrollOffset = (short) (this.scrollOffset + 1);

                                    if (this.scrollOffset >= this.scrollOrigin) {
                                        this.scrollForward = true;
                                    }
                                }
                            }
                            // Keys 11 or 2 move the selection back one, and keys 13 or 8 forward
                            // one, wrapping at either end and restarting the scroll. Each returns
                            // early, so the same frame does not also test confirm.
                            if (Game.isKeyPressed(11) ||
                                    Game.isKeyPressed(2)) {
                                this.selectedIndex = (byte) (this.selectedIndex - 1);

                                if (this.selectedIndex < 0) {
                                    this.selectedIndex = (byte) (this.optionCount - 1);
                                }
                                this.scrollOffset = this.scrollOrigin;
                                this.scrollForward = true;

                                return;
                            }
                            if (Game.isKeyPressed(13) ||
                                    Game.isKeyPressed(8)) {
                                this.selectedIndex = (byte) (this.selectedIndex + 1);

                                if (this.selectedIndex >= this.optionCount) {
                                    this.selectedIndex = 0;
                                }
                                this.scrollOffset = this.scrollOrigin;
                                this.scrollForward = true;

                                return;
                            }
                            // Keys 10, 4, 12 and 6 end the frame early and change nothing, so
                            // confirm is not tested on that frame.
                            if (Game.isKeyPressed(10) ||
                                    Game.isKeyPressed(4) ||
                                    Game.isKeyPressed(12) ||
                                    Game.isKeyPressed(6)) {

                                return;
                            }
                            // Confirm clears revealIndex for the next menu and finishes; the
                            // follow-up below then acts on the choice.
                            if (Game.isConfirmPressed()) {

                                this.revealIndex = 0;

                                this.finished = true;
                            }
                        }
                    }
                    break;
            }

            // The code left in delayCounter picks the follow-up. -1 proceeds. -2 ends the branch
            // when operand 2 is 1, otherwise jumps to the selected choice's target, and records
            // the choice either way. -3 and -6 end the branch, and -5 jumps to operand 7. Any
            // other value, including 0 or a countdown still running, makes no call.
            if (this.finished) {
                switch (this.delayCounter) {
                    case -1:
                        Game.screen.getScript().proceed();
                        break;
                    case -2:
                        if (this.commandArgs[2] == 1) {

                            Game.screen.getScript().endBranch();
                        } else {

                            Game.screen.getScript().jumpTo(this.commandArgs[5 + (this.selectedIndex << 1)]);
                        }
                        Game.screen.getScript().recordChoice(this.selectedIndex);
                        break;
                    case -3:
                        Game.screen.getScript().endBranch();
                        break;
                    case -5:
                        Game.screen.getScript().jumpTo(this.commandArgs[7]);
                        break;
                    case -6:
                        Game.screen.getScript().endBranch();
                        break;
                }
                // reset leaves finished true, so runFrame returns at once until loadCommands
                // installs the next command.
                reset();
            }
            return;
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
            return;
        }
    }

    /**
     * Drops the command and the arrays and actor it used. Scalar state such as delayCounter,
     * revealIndex and finished keeps its value.
     */
    public final void reset() {
        commandArgs = null;

        this.optionTexts = null;
        this.actor = null;
        this.pathPoints = null;
    }
}
