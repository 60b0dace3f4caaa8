/*
 * Models a key-controlled character of one of three types (state 0, 1 or 2). setClassType picks
 * its collision box, animation set, price, stat slots, level, skills and spells, then fills
 * health, stamina, energy and the wait gauge from level-based maxima. On the map, updateUnit
 * either reads direction keys or follows a scripted target; moveBy shortens steps against NPC
 * boxes, and tryStepDirection tests tile walkability and, when blocked near a corner, stores a
 * detour from warFog.findPath that moveAlongPath then walks. In battle, drawWorld draws the sprite
 * at an orbit point set by rotate or placeOnOrbit, together with floating numbers timed by
 * hitTimer and the status icon rows. Stats come from GameCanvas.unitStats2 columns times the level
 * plus GameData equipment sums and timed status effects, and skills and spells are kept as
 * lookup-table row indices in primaryCoords and secondaryCoords.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Walker {

    public byte moveDir = -1;
    // 傷害數字顯示計時
    public short hitTimer = 0;
    // 本次治療量/傷害量
    public int healStep = 0;

    /**
     * Image strip and animation data chosen per type in setClassType; every draw path passes both
     * to CartoonData.draw, so they must be set before the unit is painted.
     */
    private Image[] frames = null;

    // 動畫數據組
    private CartoonData animSet = null;
    // 價格
    public int price = 0;
    public static short[] defaultPair = {0, 0};

    // 動畫緩衝區
    AnimationPlayer bufferA = new AnimationPlayer();
    AnimationPlayer bufferB = new AnimationPlayer();
    AnimationPlayer bufferC = new AnimationPlayer();

    // 共享緩衝區
    public static AnimationPlayer sharedBuffer = new AnimationPlayer();
    public boolean selected = false;

    // 當前增益狀態ID
    int[] buffIds = new int[4];
    // 當前減益狀態ID
    int[] debuffIds = new int[4];

    // 待顯示的狀態圖標ID
    private int pendingIcon = -1;
    // 圖標顯示計時器
    private byte iconTicks = 0;

    // 沿路徑繞過障礙中
    public boolean isWalking = false;
    // 撞牆時所在的格子列
    private int lastTile = 0;

    // 是否有目標2
    public boolean hasTarget2 = false;
    // 目標位置座標2
    public int targetX2 = 0;
    /**
     * Pixel target for scripted walks: while hasTarget2 is set, updateUnit steers along pathGrid
     * and ends exactly on (targetX2, targetY2) rather than on the centre of the last tile.
     */
    public int targetY2 = 0;

    int hoverIndex = -1;

    // 排序金鑰
    private short sortKey = -1;

    boolean wasAlive = false;

    /**
     * Read only by drawWorld, where together with Walker.secondGlobalFlag it selects the
     * numberImage1 digit set in mode 7.
     */
    public boolean isEnraged = false;

    // 是否為地圖上操控的隊長（Game 換隊長時設定）
    public boolean isLeader = false;
    // 上限快取（Game.refreshStageStats 寫入，存檔時寫出）
    public short maxHealth = 0;
    public short maxStamina = 0;
    public short maxEnergy = 0;
    // 戰後經驗結算狀態（GameCanvas 結算畫面）：0 = 經驗已數完，-1 = 結算完畢
    public byte expState = 0;
    // 數完的經驗已達升級門檻
    public boolean levelUp = false;
    // 本場戰鬥已升級完畢
    public boolean levelDone = false;
    // 升級畫面正在逐行顯示的屬性行（0..3，-1 = 無）
    public byte statStep = -1;
    // 戰鬥中：暈眩、睡眠（不能格擋反擊）、防禦中（指令「防禦」設定，受傷減半）
    public boolean stunned = false;
    public boolean silenced = false;
    public boolean asleep = false;
    public boolean defending = false;

    // 是否已套用動畫變換
    public boolean hasPendingChange = false;
    // 當前變換ID
    private short pendingChangeId = -1;

    // 遊戲數據單例
    private GameData gameData = GameData.getInstance();

    /** 設定角色數據 */
    private static void loadStats(byte index, int race, int stat1, int class_,
                                int stat3, int stat4, int stat5) {
        // Writes slots 0 to 5 of the given character index in GameData; only slot 0 also goes
        // through applyEffect right after being stored, and the other five are plain stores.
        GameData.getInstance().setSlot((short) index, (short) 0, (short) race);
        GameData.getInstance();
        GameData.applyEffect(race, false);
        GameData.getInstance().setSlot((short) index, (short) 1, (short) stat1);
        GameData.getInstance().setSlot((short) index, (short) 2, (short) class_);
        GameData.getInstance().setSlot((short) index, (short) 3, (short) stat3);
        GameData.getInstance().setSlot((short) index, (short) 4, (short) stat4);
        GameData.getInstance().setSlot((short) index, (short) 5, (short) stat5);
    }

    /**
     * 設置角色類型和初始狀態
     */
    public final void setClassType(short state, int tileX, int tileY, int level, byte direction) {
        // 設置角色類型狀態
        this.state = state;
        
        // 初始化顯示屬性
        this.blocked = false;
        
        // All three types share the same 22 by 12 box (half sizes 11 and 6) and radius 43. Only
        // type 0 sets blocked, which later makes it the only type that leaves this method with
        // arrived set, so it is the one that is drawn and updated at once.
        switch (this.state) {
            case 0: // 類型0
                halfWidth = 11;
                halfHeight = 6;
                collisionRadius = 43;
                blocked = true;
                
                animSet = Game.animSetI;
                frames = Game.animFramesP;
                // Price is 9800 plus sumPrice of the level, with the level raised to at least 15;
                // a loaded level of 12 is priced as 15, and sumPrice(15) is 0, so the price is
                // exactly 9800. Type 0 tests mapWidth <= 0 here, while types 1 and 2 test for the
                // "C" format instead.
                if (!Game.dataLoaded || DataLoader.mapWidth <= 0) {
                    price = 9800;
                } else {
                    level = DataLoader.mapWidth;
                    if (level < 15) {
                        level = 15;
                    }
                    price = 9800 + sumPrice(level);
                }
                // The level argument is replaced by the raw DataLoader value, without the floor of
                // 15, so lastDirection can end below 15 even though the price was computed as if
                // it were 15.
                if (Game.dataLoaded && !DataLoader.format.equals("C")) {
                    level = DataLoader.mapWidth;
                    loadStats((byte) 0, DataLoader.indexList[0], DataLoader.indexList[1],
                            DataLoader.indexList[2], DataLoader.indexList[3], DataLoader.indexList[4],
                            DataLoader.indexList[5]);
                } else {
                    // Without downloaded data, or with the "C" format, fixed default slot values
                    // are used. For type 0 with the "C" format and a positive mapWidth, the level
                    // keeps the floored value assigned just above.
                    loadStats((byte) 0, 4011, 4311, 4111, 4211, 4411, 4410);
                }
                break;
                
            case 1: // 類型1
                halfWidth = 11;
                halfHeight = 6;
                collisionRadius = 43;
                
                animSet = Game.animSetN;
                frames = Game.animFramesN;
                if (!Game.dataLoaded || DataLoader.format.equals("C")) {
                    price = 9800;
                } else {
                    level = DataLoader.limitA;
                    if (level < 15) {
                        level = 15;
                    }
                    price = 9800 + sumPrice(level);
                }
                if (Game.dataLoaded && !DataLoader.format.equals("C")) {
                    level = DataLoader.limitA;
                    loadStats((byte) 1, DataLoader.indexList[6], DataLoader.indexList[7],
                            DataLoader.indexList[8], DataLoader.indexList[9], DataLoader.indexList[10],
                            DataLoader.indexList[11]);
                } else {
                    loadStats((byte) 1, 4021, 4361, 4161, 4261, 4461, -1);
                }
                // Types 1 and 2 record their type in lastState; type 0 leaves lastState untouched.
                this.lastState = 1;
                break;
                
            case 2: // 類型2
                halfWidth = 11;
                halfHeight = 6;
                collisionRadius = 43;
                
                animSet = Game.animSetR;
                frames = Game.animFramesR;
                if (!Game.dataLoaded || DataLoader.format.equals("C")) {
                    price = 9800;
                } else {
                    level = DataLoader.limitB;
                    if (level < 15) {
                        level = 15;
                    }
                    price = 9800 + sumPrice(level);
                }
                if (Game.dataLoaded && !DataLoader.format.equals("C")) {
                    level = DataLoader.limitB;
                    loadStats((byte) 2, DataLoader.indexList[12], DataLoader.indexList[13],
                            DataLoader.indexList[14], DataLoader.indexList[15], DataLoader.indexList[16],
                            DataLoader.indexList[17]);
                } else {
                    loadStats((byte) 2, 4041, 4362, 4161, 4261, 4460, -1);
                }
                this.lastState = 2;
                break;
        }
        
        // 沒有下載的數據時，放入初始道具（各一個）
        if (!Game.dataLoaded) {
            GameData.getInstance().addCount((short) 6201, (short) 1);
            GameData.getInstance().addCount((short) 6203, (short) 1);
            GameData.getInstance().addCount((short) 6209, (short) 1);
        }
        
        // 初始化其他屬性
        this.lastDirection = (short) level;
        this.arrived = false;
        
        // Types 1 and 2 end with arrived false, so updateUnit, paint and drawWorld return
        // immediately until other code sets it; reset is one method that sets it to true.
        if (this.blocked) {
            this.arrived = true;
        }
        
        this.pathStep = 0;
        
        // initSkills rebuilds primaryCoords from scratch, so any skill learned before this call is
        // dropped. The spell setup below runs after it.
        initFrames();
        initSkills();
        
        // 初始化技能
        if (Game.dataLoaded && !DataLoader.format.equals("C")) {
            // Row 0 of secondaryCoords takes the first path entry directly, while later entries go
            // through learnSpell, which stores each one as its lookupKeysAlt row index by
            // appending a row. Writing secondaryCoords[i][1] for i above 0 therefore depends on
            // that append having happened.
            switch (this.state) {
                case 0:
                    if (DataLoader.pathsA != null) {
                        for (int i = 0; i < DataLoader.pathsA.length; i++) {
                            if (i == 0) {
                                secondaryCoords[0][0] = DataLoader.pathsA[i][0];
                            } else {
                                learnSpell(DataLoader.pathsA[i][0]);
                            }
                            secondaryCoords[i][1] = DataLoader.pathsA[i][1];
                        }
                    }
                    break;
                    
                case 1:
                    if (DataLoader.pathsB != null) {
                        for (int i = 0; i < DataLoader.pathsB.length; i++) {
                            if (i == 0) {
                                secondaryCoords[0][0] = DataLoader.pathsB[i][0];
                            } else {
                                learnSpell(DataLoader.pathsB[i][0]);
                            }
                            secondaryCoords[i][1] = DataLoader.pathsB[i][1];
                        }
                    }
                    break;
                    
                case 2:
                    if (DataLoader.pathsC != null) {
                        for (int i = 0; i < DataLoader.pathsC.length; i++) {
                            if (i == 0) {
                                secondaryCoords[0][0] = DataLoader.pathsC[i][0];
                            } else {
                                learnSpell(DataLoader.pathsC[i][0]);
                            }
                            secondaryCoords[i][1] = DataLoader.pathsC[i][1];
                        }
                    }
                    break;
            }
        } else {
            switch (this.state) {
                case 0:
                    // Default spells: row 0 gets a fixed row index and one more spell is appended
                    // by id. Zeroing both levels afterwards relies on row 1 existing, which
                    // learnSpell provides when it appends.
                    secondaryCoords[0][0] = 5;
                    learnSpell((short) 3120);
                    break;
                    
                case 1:
                    secondaryCoords[0][0] = 0;
                    learnSpell((short) 3010);
                    break;
                    
                case 2:
                    secondaryCoords[0][0] = 10;
                    learnSpell((short) 3220);
                    break;
            }
            secondaryCoords[0][1] = 0;
            secondaryCoords[1][1] = 0;
        }
        
        // 最終設置
        refreshStats();
        // refreshStats just above fills current health, stamina and energy to their maxima and
        // resets the wait gauge, all from lastDirection and state. Tile, idle action 0, facing and
        // frame are then applied in that order.
        setTile(tileX, tileY);
        setAction((byte) 0);
        setDirection(direction);
        updateFrame();
    }

    /**
     * 添加狀態圖標
     */
    public final void addStatusIcon() {
        // Files GameCanvas.pendingAction into the first free buff or debuff slot, where -1 marks
        // an empty slot. The arrays start as Java zeros, so reset or clearStatuses must run first,
        // or slot 3 looks occupied and nothing is added. An occupied slot 3 blocks adding even
        // when an earlier slot was freed by removeStatusIcon.
        int type;
        
        // 生命值為0時不添加圖標
        if (stepCount <= 0) {
            return;
        }
        
        // 獲取狀態類型
        type = statusKind(GameCanvas.pendingAction);
        
        // statusKind returns 1 only for ids 4 to 8, so every other id, including ids it does not
        // list, is filed as a buff.
        if (type == 0) { // 增益狀態
            // 如果增益槽已滿，不添加
            if (buffIds[3] != -1) {
                return;
            }
            // 檢查是否已存在
            for (int i = 0; i < buffIds.length; i++) {
                if (GameCanvas.pendingAction == buffIds[i]) {
                    return;
                }
            }
            // 添加到空槽
            for (int i = 0; i < buffIds.length; i++) {
                if (buffIds[i] == -1 && GameCanvas.pendingAction != -1) {
                    buffIds[i] = GameCanvas.pendingAction;
                    break;
                }
            }
        } else { // 減益狀態
            // 如果減益槽已滿，不添加
            if (debuffIds[3] != -1) {
                return;
            }
            // 檢查是否已存在
            for (int i = 0; i < debuffIds.length; i++) {
                // pendingIcon is set on each pass before the duplicate test, so reapplying a
                // debuff already held still starts the blinking icon in drawWorld even though no
                // slot changes. The buff branch never sets it.
                pendingIcon = GameCanvas.pendingAction;
                if (GameCanvas.pendingAction == debuffIds[i]) {
                    return;
                }
            }
            // 添加到空槽
            for (int i = 0; i < debuffIds.length; i++) {
                if (debuffIds[i] == -1 && GameCanvas.pendingAction != -1) {
                    debuffIds[i] = GameCanvas.pendingAction;
                    break;
                }
            }
        }
    }

    /**
     * 移除狀態圖標
     */
    public final void removeStatusIcon(int id) {
        int type;
        
        // 獲取狀態類型
        type = statusKind(id);
        
        // statusKind never returns -1, so this branch runs exactly for ids 4 to 8. Every matching
        // slot is cleared, which can leave gaps that addStatusIcon fills from the front.
        if (type == -1 || type != 0) { // 不是增益狀態
            for (int i = 0; i < debuffIds.length; i++) {
                if (debuffIds[i] == id) {
                    debuffIds[i] = -1;
                }
            }
            return;
        }
        
        // 增益狀態
        for (int i = 0; i < buffIds.length; i++) {
            if (buffIds[i] == id) {
                buffIds[i] = -1;
            }
        }
    }

    /**
     * Maps a status id to its column in GameCanvas.buffImage, a strip of 17 equal icons. Several
     * ids share a column, and unlisted ids fall back to column 0, the same as ids 20 and 27. For
     * id 17 the result is 5, and the icon is cut from x = 5 * (width / 17).
     */
    private static int iconIndex(int id) {
        switch (id) {
            case 0:
            case 16:
            case 25:
                return 4;
            case 1:
            case 17:
                return 5;
            case 2:
            case 18:
                return 6;
            case 3:
            case 19:
                return 7;
            case 4:
                return 8;
            case 5:
                return 9;
            case 6:
                return 10;
            case 7:
                return 11;
            case 8:
                return 12;
            case 9:
                return 13;
            case 10:
                return 14;
            case 11:
                return 15;
            case 14:
                return 16;
            case 20:
            case 27:
                return 0;
            case 21:
                return 1;
            case 22:
            case 28:
                return 2;
            case 23:
                return 3;
            default:
                return 0;
        }
    }
    
    /**
     * Returns 1 for ids 4 to 8 and 0 for everything else. The default branch also returns 0, so
     * unknown ids behave as buffs both when they are added and when they are removed.
     */
    private static int statusKind(int id) {
        switch (id) {
            // 增益狀態
            case 0: case 1: case 2: case 3:
            case 9: case 10: case 11: case 12:
            case 13: case 14: case 15: case 16:
            case 17: case 18: case 19:
                return 0; 
                
            // 減益狀態
            case 4: case 5: case 6:
            case 7: case 8:
                return 1; 
                
            // 其他狀態
            default:
                return 0; 
        }
    }

    /**
     * 繪製增益圖標
     */
    public final void drawBuffIcons(Graphics graphics, int mode) {
        int index;
        
        // While paused, neither the drawing nor the expiry sweep below runs, so buff slots whose
        // timers have reached zero stay filled until the next unpaused call.
        if (GameCanvas.isPaused()) {
            return;
        }
        
        // 根據模式計算X偏移
        int offsetX;
        // Mode 0 places the row at x 80 when Game.players holds two or more entries and at x 2
        // otherwise. Mode 2 uses x 160 and any other mode uses x 2. Icons then step right by one
        // icon width per slot, at y 246.
        switch (mode) {
            case 0:
                int party = Game.players.length;
                if (party < 2) {
                    offsetX = 2;
                } else {
                    offsetX = 80;
                }
                break;
            case 1:
                offsetX = 2;
                break;
            case 2:
                offsetX = 160;
                break;
            default:
                offsetX = 2;
                break;
        }
        
        int iconWidth = GameCanvas.buffImage.getWidth();
        
        // 繪製每個增益圖標
        for (index = 0; index < buffIds.length; index++) {
            // An icon is drawn only for a filled slot on a living unit (stepCount above zero)
            // whose status timer, indexed by the same id, is still nonzero.
            if (buffIds[index] != -1 && stepCount > 0 && timers[buffIds[index]] != 0) {
                GameUtils.drawClippedImage(iconIndex(buffIds[index]) * (iconWidth / 17), 0, 
                                  iconWidth / 17, GameCanvas.buffImage.getHeight(), 
                                  offsetX + index * (iconWidth / 17), 246, 
                                  graphics, GameCanvas.buffImage, 0, 0);
            }
            
            // 如果計時器為0，清除增益
            if (buffIds[index] != -1 && timers[buffIds[index]] == 0) {
                // Drawing doubles as the expiry sweep: once the timer for the id reaches zero the
                // slot is freed here, even on a dead unit. A status therefore leaves the row only
                // when this method runs.
                buffIds[index] = -1;
            }
        }
    }

    /**
     * 繪製減益圖標
     */
    public final void drawDebuffIcons(Graphics graphics, int mode) {
        // Same layout as drawBuffIcons but on the row at y 307. There is no pause check here, so
        // debuff slots are drawn and swept even while GameCanvas.isPaused() is true.
        byte index;
        
        // 根據模式計算X偏移
        int offsetX;
        switch (mode) {
            case 0:
                int party = Game.players.length;
                if (party < 2) {
                    offsetX = 2;
                } else {
                    offsetX = 80;
                }
                break;
            case 1:
                offsetX = 2;
                break;
            case 2:
                offsetX = 160;
                break;
            default:
                offsetX = 2;
                break;
        }
        
        int iconWidth = GameCanvas.buffImage.getWidth();
        
        // 繪製每個減益圖標
        for (index = 0; index < debuffIds.length; index++) {
            if (debuffIds[index] != -1 && stepCount > 0 && timers[debuffIds[index]] != 0) {
                GameUtils.drawClippedImage(iconIndex(debuffIds[index]) * (iconWidth / 17), 0, 
                                  iconWidth / 17, GameCanvas.buffImage.getHeight(), 
                                  offsetX + index * (iconWidth / 17), 307, 
                                  graphics, GameCanvas.buffImage, 0, 0);
            }
            
            // 如果計時器為0，清除減益
            if (debuffIds[index] != -1 && timers[debuffIds[index]] == 0) {
                debuffIds[index] = -1;
            }
        }
    }

    /**
     * Battle-scene draw at (moveAccum, frameTick), the screen point that rotate and placeOnOrbit
     * compute. It draws shadow, selection marker, body, pause marker, floating number and debuff
     * popup, and it advances the body animation once per call unless Game.finished is set.
     */
    public final void drawWorld(Graphics graphics) {
        if (!arrived) {
            return;
        }
        
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the shadow is centred on the unit's
        // point.
        graphics.drawImage(GameCanvas.shadowImage, moveAccum, frameTick, 3);
        
        if (visible) {
            // The marker cycles through three 39 by 19 cells of activateMarkImage, chosen by
            // Game.frameCounter % 3, and is placed 20 px left of and 9 px above the unit's point.
            GameUtils.drawTransformed(graphics, Game.activateMarkImage, 0 + (39 * (Game.frameCounter % 3)), 
                            0, 39, 19, moveAccum - 20, frameTick - 9, 0);
        }
        
        boolean frozen = Game.finished;
        hasTarget = false;
        pathDone = false;
        
        // hasTarget is reused as the mirror flag passed to CartoonData.draw, and it is true only
        // while facing direction 1.
        if (direction == 1) {
            hasTarget = true;
        }
        
        // While the STATE_CHEER timer runs the body is not drawn, but the animation below still
        // advances.
        if (timers[Walker.STATE_CHEER] == 0) {
            CartoonData.draw(graphics, frames, animSet, currentFrame(), moveAccum, frameTick, hasTarget, false);
        }
        
        // busy becomes true on the call where the sequence wraps back to its start; updateIdle
        // uses this to end action 7.
        if (!frozen) {
            busy = advanceFrame();
        }
        
        // The marker bobs with Game.frameCounter % 4, sitting 0 to 3 px above a point that is
        // collisionRadius plus the marker's own height above the unit's point.
        if (paused) {
            graphics.drawImage(Game.imgFrame, moveAccum - Game.imgFrame.getWidth() / 2, 
                              frameTick - collisionRadius - Game.imgFrame.getHeight() - Game.frameCounter % 4, 0);
        }
        
        // 繪製傷害/治療數字
        drawNumber: {
            // A dead unit shows no number, except in mode 6 or when GameCanvas' current itemId is
            // 6209, 6210 or 6211; in those cases the amount is still drawn for a unit at zero
            // health.
            if (stepCount <= 0 && GameCanvas.getMode() != 6
                    && GameCanvas.getInstance().itemId != 6209
                    && GameCanvas.getInstance().itemId != 6210
                    && GameCanvas.getInstance().itemId != 6211) {
                break drawNumber;
            }
            
            if (timers[Walker.STATE_FLAG_A] != 0 && GameCanvas.getMode() == 7) {
                break drawNumber;
            }
            
            // The block runs for hitTimer 0 and above outside modes 0 and 1, but nothing is drawn
            // at 0, because drawing below needs hitTimer above zero and the switch covers only 1
            // to 10.
            if (hitTimer >= 0 && GameCanvas.getMode() != 0
                    && GameCanvas.getMode() != 1) {
                int digitCount = MenuScreen.digitCount(healStep);
                Image image;
                Image image2;
                int textOffset;
                
                // 依遊戲狀態選擇數字圖片
                chooseImages: {
                    // Chooses the digit strips: image is used for hitTimer 7 to 10 and image2 for
                    // 1 to 6, and textOffset sets how far above the unit the extra glyph sits. The
                    // first case also raises digitCount by one, which moves that glyph 6 px
                    // further left.
                    if (Walker.firstGlobalFlag && !Walker.secondGlobalFlag && !isEnraged
                            && GameCanvas.getMode() == 7) {
                        image = GameCanvas.numberImage3;
                        image2 = GameCanvas.numberImage3b;
                        digitCount = MenuScreen.digitCount(healStep) + 1;
                        textOffset = 60;
                        break chooseImages;
                    }
                    if ((Walker.secondGlobalFlag || isEnraged) && GameCanvas.getMode() == 7) {
                        image = GameCanvas.numberImage1;
                        image2 = GameCanvas.numberImage1b;
                        textOffset = 50;
                        break chooseImages;
                    }
                    // Outside mode 15: modes 62, 43 and 42 use numberImage4 while the battle is
                    // still running; mode 44 or a finished battle uses fontImage with
                    // numberImage5b; mode 7 uses iconImage2 with digitImageH; anything else uses
                    // numberImage1.
                    if (GameCanvas.getMode() != 15) {
                        if ((GameCanvas.getMode() == 62
                                || GameCanvas.getMode() == 43
                                || GameCanvas.getMode() == 42) && !GameCanvas.battleOver) {
                            image = GameCanvas.numberImage4;
                            image2 = GameCanvas.numberImage4b;
                            textOffset = 56;
                            break chooseImages;
                        }
                        if (GameCanvas.getMode() != 44 && !GameCanvas.battleOver) {
                            if (GameCanvas.getMode() == 7) {
                                image = GameCanvas.iconImage2;
                                image2 = GameCanvas.digitImageH;
                                textOffset = 56;
                            } else {
                                image = GameCanvas.numberImage1;
                                image2 = GameCanvas.numberImage1b;
                                textOffset = 50;
                            }
                        } else {
                            image = GameCanvas.fontImage;
                            image2 = GameCanvas.numberImage5b;
                            textOffset = 56;
                        }
                    } else {
                        image = GameCanvas.numberImage1;
                        image2 = GameCanvas.numberImage1b;
                        textOffset = 50;
                    }
                }
                
                if (hitTimer > 0) {
                    // With the STATE_SIT timer in mode 7, or the STATE_STAND timer in any mode
                    // outside 7, 42, 43, 62, 15 and 44, backgroundImage replaces the number. Its
                    // top is at frameTick - 60 + 2 * hitTimer, so as the timer falls from 10 to 1
                    // it rises from 40 to 58 px above the unit.
                    if (timers[Walker.STATE_SIT] > 0 && GameCanvas.getMode() == 7) {
                        graphics.drawImage(GameCanvas.backgroundImage, moveAccum, frameTick - 60 + (hitTimer << 1), 20);
                        break drawNumber;
                    }
                    
                    if (timers[Walker.STATE_STAND] > 0 && GameCanvas.getMode() != 7
                            && GameCanvas.getMode() != 42
                            && GameCanvas.getMode() != 43
                            && GameCanvas.getMode() != 62
                            && GameCanvas.getMode() != 15
                            && GameCanvas.getMode() != 44) {
                        graphics.drawImage(GameCanvas.backgroundImage, moveAccum, frameTick - 60 + (hitTimer << 1), 20);
                        break drawNumber;
                    }
                    
                    // 繪製傷害數字動畫
                    switch (hitTimer) {
                        // As hitTimer counts down from 10 the number climbs: its baseline is 42,
                        // 44, 48 and 56 px above the unit at 10, 9, 8 and 7, then 58 at 5 or 6, 59
                        // at 3 or 4 and 60 at 1 or 2. Column 10 of the 11-column strip is drawn as
                        // an extra glyph to the left, 6 px per digit.
                        case 1:
                        case 2:
                            Walker.drawCentered(graphics, image2, healStep, moveAccum, frameTick - 40 - 20);
                            GameUtils.drawClippedImage((image2.getWidth() / 11) * 10, 0, image2.getWidth() / 11, image2.getHeight(), moveAccum - (digitCount * 6), frameTick - textOffset - 20, 
                                        graphics, image2, 0, 0);
                            break;
                        case 3:
                        case 4:
                            Walker.drawCentered(graphics, image2, healStep, moveAccum, frameTick - 40 - 19);
                            GameUtils.drawClippedImage((image2.getWidth() / 11) * 10, 0, image2.getWidth() / 11, image2.getHeight(), moveAccum - (digitCount * 6), frameTick - textOffset - 19, 
                                        graphics, image2, 0, 0);
                            break;
                        case 5:
                        case 6:
                            Walker.drawCentered(graphics, image2, healStep, moveAccum, frameTick - 40 - 18);
                            GameUtils.drawClippedImage((image2.getWidth() / 11) * 10, 0, image2.getWidth() / 11, image2.getHeight(), moveAccum - (digitCount * 6), frameTick - textOffset - 18, 
                                        graphics, image2, 0, 0);
                            break;
                        case 7:
                            Walker.drawCentered(graphics, image, healStep, moveAccum, frameTick - 40 - 16);
                            GameUtils.drawClippedImage((image.getWidth() / 11) * 10, 0, image.getWidth() / 11, image.getHeight(), moveAccum - (digitCount * 6), frameTick - textOffset - 16, 
                                        graphics, image, 0, 0);
                            break;
                        case 8:
                            Walker.drawCentered(graphics, image, healStep, moveAccum, frameTick - 40 - 8);
                            GameUtils.drawClippedImage((image.getWidth() / 11) * 10, 0, image.getWidth() / 11, image.getHeight(), moveAccum - (digitCount * 6), frameTick - textOffset - 8, 
                                        graphics, image, 0, 0);
                            break;
                        case 9:
                            Walker.drawCentered(graphics, image, healStep, moveAccum, frameTick - 40 - 4);
                            GameUtils.drawClippedImage((image.getWidth() / 11) * 10, 0, image.getWidth() / 11, image.getHeight(), moveAccum - (digitCount * 6), frameTick - textOffset - 4, 
                                        graphics, image, 0, 0);
                            break;
                        case 10:
                            Walker.drawCentered(graphics, image, healStep, moveAccum, frameTick - 40 - 2);
                            GameUtils.drawClippedImage((image.getWidth() / 11) * 10, 0, image.getWidth() / 11, image.getHeight(), moveAccum - (digitCount * 6), frameTick - textOffset - 2, 
                                        graphics, image, 0, 0);
                            break;
                    }
                }
            }
        }
        
        // 繪製待顯示的狀態圖標（閃爍後消失）
        int iconWidth = GameCanvas.buffImage.getWidth() / 17;
        int iconHeight = GameCanvas.buffImage.getHeight();
        
        // The debuff popup set by addStatusIcon blinks above the head. With iconTicks starting at
        // 0 it is drawn on ticks 0 to 2 and 7 to 11, hidden on 3 to 6, and cleared on the twelfth
        // call, when the post-increment test sees 11. A dead unit clears it at once without
        // drawing it.
        if (pendingIcon != -1) {
            if (stepCount > 0) {
                if (iconTicks < 3 || iconTicks > 6) {
                    GameUtils.drawClippedImage(iconWidth * iconIndex(pendingIcon), 0, 
                                      iconWidth, iconHeight, 
                                      moveAccum - 8, frameTick - 60, 
                                      graphics, GameCanvas.buffImage, 0, 0);
                }
                
                if (iconTicks++ <= 10) {
                    return;
                }
            }
            
            pendingIcon = -1;
            iconTicks = 0;
        }
    }

    /**
     * Map-view draw at the pixel position minus the TileMap camera. It draws the floating number,
     * then the shadow and body for a fixed set of actions, and finally calls render.
     */
    public final void paint(Graphics graphics) {
        int action;
        int digitCount;
        
        if (!arrived) {
            return;
        }
        
        // 傷害數字顯示
        if (hitTimer >= 0) {
            digitCount = MenuScreen.digitCount(healStep);
            int screenX = pixelX - TileMap.cameraX;
            int screenY = pixelY - TileMap.cameraY;
            
            // Numbers climb from 44 px above the unit at hitTimer 10 to 70 px at 1 and 2, using
            // numberImage1b for 1 to 6 and numberImage1 for 7 to 10. The extra glyph sits 5 px per
            // digit to the left and 12 px above the digits.
            switch (hitTimer) {
                case 1:
                case 2:
                    Walker.drawCentered(graphics, GameCanvas.numberImage1b, healStep, screenX, screenY - 40 - 30);
                    GameUtils.drawClippedImage(GameCanvas.numberImage1.getWidth() * 10 / 11, 0, 
                                  GameCanvas.numberImage3.getWidth() / 11, GameCanvas.numberImage1.getHeight(), 
                                  screenX - digitCount * 5, screenY - 52 - 30, graphics, GameCanvas.numberImage1, 0, 0);
                    break;
                case 3:
                case 4:
                    Walker.drawCentered(graphics, GameCanvas.numberImage1b, healStep, screenX, screenY - 40 - 29);
                    GameUtils.drawClippedImage(GameCanvas.numberImage1.getWidth() * 10 / 11, 0, 
                                  GameCanvas.numberImage3.getWidth() / 11, GameCanvas.numberImage1.getHeight(), 
                                  screenX - digitCount * 5, screenY - 52 - 29, graphics, GameCanvas.numberImage1, 0, 0);
                    break;
                case 5:
                case 6:
                    Walker.drawCentered(graphics, GameCanvas.numberImage1b, healStep, screenX, screenY - 40 - 28);
                    GameUtils.drawClippedImage(GameCanvas.numberImage1.getWidth() * 10 / 11, 0, 
                                  GameCanvas.numberImage3.getWidth() / 11, GameCanvas.numberImage1.getHeight(), 
                                  screenX - digitCount * 5, screenY - 52 - 28, graphics, GameCanvas.numberImage1, 0, 0);
                    break;
                case 7:
                    Walker.drawCentered(graphics, GameCanvas.numberImage1, healStep, screenX, screenY - 40 - 26);
                    GameUtils.drawClippedImage(GameCanvas.numberImage1.getWidth() * 10 / 11, 0, 
                                  GameCanvas.numberImage3.getWidth() / 11, GameCanvas.numberImage1.getHeight(), 
                                  screenX - digitCount * 5, screenY - 52 - 26, graphics, GameCanvas.numberImage1, 0, 0);
                    break;
                case 8:
                    Walker.drawCentered(graphics, GameCanvas.numberImage1, healStep, screenX, screenY - 40 - 16);
                    GameUtils.drawClippedImage(GameCanvas.numberImage1.getWidth() * 10 / 11, 0, 
                                  GameCanvas.numberImage3.getWidth() / 11, GameCanvas.numberImage1.getHeight(), 
                                  screenX - digitCount * 5, screenY - 52 - 16, graphics, GameCanvas.numberImage1, 0, 0);
                    break;
                case 9:
                    Walker.drawCentered(graphics, GameCanvas.numberImage1, healStep, screenX, screenY - 40 - 8);
                    GameUtils.drawClippedImage(GameCanvas.numberImage1.getWidth() * 10 / 11, 0, 
                                  GameCanvas.numberImage3.getWidth() / 11, GameCanvas.numberImage1.getHeight(), 
                                  screenX - digitCount * 5, screenY - 52 - 8, graphics, GameCanvas.numberImage1, 0, 0);
                    break;
                case 10:
                    Walker.drawCentered(graphics, GameCanvas.numberImage1, healStep, screenX, screenY - 40 - 4);
                    GameUtils.drawClippedImage(GameCanvas.numberImage1.getWidth() * 10 / 11, 0, 
                                  GameCanvas.numberImage3.getWidth() / 11, GameCanvas.numberImage1.getHeight(), 
                                  screenX - digitCount * 5, screenY - 52 - 4, graphics, GameCanvas.numberImage1, 0, 0);
            }
        }
        
        action = getAction();
        
        // Only actions 0, 1, 3, 7, 8, 16, 17, 18, 20, 27 and 30 draw the shadow and body; for any
        // other action the body is skipped while render below still runs.
        switch (action) {
            case 3:
                drawAt(graphics);
                break;
            case 0:
                drawAt(graphics);
                break;
            case 1:
                drawAt(graphics);
                break;
            case 7:
                drawAt(graphics);
                break;
            case 16:
                drawAt(graphics);
                break;
            case 17:
                drawAt(graphics);
                break;
            case 18:
                drawAt(graphics);
                break;
            case 20:
                drawAt(graphics);
                break;
            case 27:
                drawAt(graphics);
                break;
            case 8:
                drawAt(graphics);
                break;
            case 30:
                drawAt(graphics);
        }
        
        render(graphics);
    }

    // 以鏡頭座標繪製角色
    private void drawAt(Graphics graphics) {
        int screenX = pixelX - TileMap.cameraX;
        int screenY = pixelY - TileMap.cameraY;
        
        graphics.drawImage(GameCanvas.shadowImage, screenX, screenY, 3);
        drawFrame(graphics, screenX, screenY);
    }

    /**
     * Plays sequence 0 of animSet at the fixed point (220, 95) with its own counters frameIndex
     * and frameSubTick; the stepIndex, x, y and mirror arguments are not read. Each frame is held
     * for its frameFlags value plus one call: with a flag of 2 the sub-tick reaches 3 on the third
     * call, and only then does the frame advance.
     */
    public final void animateIdle(Graphics graphics, int stepIndex, int x, int y, boolean mirror) {
        try {
            // Wrapping before the draw keeps an index that is already out of range for this
            // sequence from reaching frameIndices.
            if (frameIndex >= animSet.frameIndices[0].length) {
                frameIndex = 0;
            }
            
            CartoonData.draw(graphics, this.frames, animSet, animSet.frameIndices[0][frameIndex],
                            220, 95, this.hasTarget, false);
            
            frameSubTick++;
            
            if (frameSubTick > animSet.frameFlags[0][frameIndex]) {
                frameIndex++;
                frameSubTick = 0;
                if (frameIndex >= animSet.frameIndices[0].length) {
                    frameIndex = 0;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like animateIdle but for sequence stepIndex at (x, y), counting with repeatCount and
     * spawnDelay and mirroring by hasTarget instead of the mirror argument. Nothing is drawn or
     * advanced while GameCanvas.isPaused() is true.
     */
    public final void animate(Graphics graphics, int stepIndex, int x, int y, boolean mirror) {
        if (GameCanvas.isPaused()) {
            return;
        }
        
        try {
            if (repeatCount >= animSet.frameIndices[stepIndex].length) {
                repeatCount = 0;
            }
            
            CartoonData.draw(graphics, this.frames, animSet, 
                animSet.frameIndices[stepIndex][repeatCount], 
                x, y, this.hasTarget, false);
            
            spawnDelay++;
            
            if (spawnDelay > animSet.frameFlags[stepIndex][repeatCount]) {
                repeatCount++;
                spawnDelay = 0;
                if (repeatCount >= animSet.frameIndices[stepIndex].length) {
                    repeatCount = 0;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current frame at (x, y) and advances it once. The mirror flag is on when facing
     * direction 1, but never during action 4.
     */
    public final void drawFrame(Graphics graphics, int x, int y) {
        this.hasTarget = false;
        this.pathDone = false;
        
        if (this.direction == 1) {
            this.hasTarget = true;
        }
        
        if (this.action == 4) {
            this.hasTarget = false;
        }
        
        CartoonData.draw(graphics, this.frames, this.animSet, currentFrame(), x, y, this.hasTarget, false);
        
        // busy is overwritten on each call with whether this advance wrapped the sequence, so it
        // is true for one call per loop.
        this.busy = advanceFrame();
    }

    /**
     * speed selects the sequence row and stepTimer the position within it; nothing is wrapped
     * here, so both must be in range for animSet.
     */
    private int currentFrame() {
        int frameIndex = animSet.frameIndices[speed][stepTimer];
        return frameIndex;
    }

    // 推進動畫，播完一輪時回傳 true
    private boolean advanceFrame() {
        // idleTicks counts calls spent on the current frame, and stepTimer moves on once it passes
        // that frame's flag. With flags {1, 0} on a two-frame row, frame 0 is drawn for 2 calls
        // and frame 1 for 1, and the call that wraps back to frame 0 returns true.
        idleTicks++;
        if (idleTicks > animSet.frameFlags[speed][stepTimer]) {
            stepTimer++;
            idleTicks = 0;
            if (stepTimer >= animSet.frameIndices[speed].length) {
                stepTimer = 0;
                return true;
            }
        }
        return false;
    }

    public final int frameCount(int frameSet) {
        return animSet.frameIndices[frameSet].length;
    }

    /** 更新單位狀態 */
    public final void updateUnit() {
        // Map-mode tick: hitTimer drops by one per call while above zero, then the unit either
        // walks the scripted path to (targetX2, targetY2) or handles direction keys according to
        // the current action.
        if (!arrived) {
            return;
        }

        // 更新傷害數字顯示計時器
        if (hitTimer > 0) {
            hitTimer--;
        }

        // pathGrid holds tile cells and hitPoints is the index of the waypoint being approached.
        // Entry 0 is treated as the start cell and skipped when the path has more than one cell;
        // an empty path ends the walk.
        if (hasTarget2) {
            if (pixelX == targetX2 && pixelY == targetY2) {
                hasTarget2 = false;
                return;
            }
            
            if (pathGrid.length == 0) {
                hitPoints = 0;
                hasTarget2 = false;
                return;
            }
            
            if (hitPoints == 0 && pathGrid.length > 1) {
                hitPoints = 1;
            }

            // Waypoints aim at tile centres on a 24 px grid, so cell column 3 gives x 84. The last
            // waypoint is replaced by the exact pixel target, so the walk can end away from a tile
            // centre.
            int tarX = pathGrid[hitPoints][0] * 24 + 12;
            int tarY = pathGrid[hitPoints][1] * 24 + 12;
            
            if (hitPoints == pathGrid.length - 1) {
                tarX = targetX2;
                tarY = targetY2;
            }

            // The straight-line distance is capped at stepSizes[pathStep][0] pixels and turned
            // into x and y parts from the angle with Trig.cos and Trig.sin, whose results are
            // divided by 4096.
            int dx = tarX - pixelX;
            int dy = tarY - pixelY;
            int distance = (int) Trig.sqrt(dx * dx + dy * dy);
            int speed = stepSizes[pathStep][0];
            
            if (distance > speed) {
                distance = stepSizes[pathStep][0];
            }
            
            int angle = Trig.atan2(tarY - pixelY, tarX - pixelX);
            dx = distance * Trig.cos(angle * 25736 / 360) / 4096;
            dy = -(distance * Trig.sin(angle * 25736 / 360) / 4096);
            
            // moveToward may change the facing from the step; the frame is refreshed only when it
            // did.
            byte oldDir = direction;
            moveToward(dx, dy);
            
            if (oldDir != direction) {
                updateFrame();
            }

            // moveBy skips the tile test while hasTarget2 is set, but if an NPC box shortens the
            // step, moveBy cancels the scripted walk.
            moveBy((short) dx, (short) dy);
            
            // Coming within 1 px on both axes snaps the unit onto the waypoint, so truncated steps
            // still finish, and moving past the last index ends the walk.
            if (Math.abs(pixelX - tarX) <= 1 && Math.abs(pixelY - tarY) <= 1) {
                pixelX = tarX;
                pixelY = tarY;
                hitPoints++;
                
                if (hitPoints >= pathGrid.length) {
                    hitPoints = 0;
                    hasTarget2 = false;
                }
            }
            
            syncTileFromPixels();
        } else {
            // Action 0 is idle: a key for a direction not yet faced only turns the unit, and the
            // key for the faced direction switches to walking action 20 and takes a step.
            // Directions are checked in the order up, down, left, right, each read from two key
            // codes, and the chain stops at the first key consumeKey reports.
            int action = getAction();
            switch (action & 255) {
                case 0:
                    if (Game.consumeKey(11) || Game.consumeKey(2)) {
                        if (getDirection() != 0) {
                            setDirection((byte) 0);
                            updateFrame();
                        } else {
                            setAction((byte) 20);
                            updateFrame();
                            stepInDirection();
                        }
                    } else if (Game.consumeKey(13) || Game.consumeKey(8)) {
                        if (getDirection() != 2) {
                            setDirection((byte) 2);
                            updateFrame();
                        } else {
                            setAction((byte) 20);
                            updateFrame();
                            stepInDirection();
                        }
                    } else if (Game.consumeKey(10) || Game.consumeKey(4)) {
                        if (getDirection() != 3) {
                            setDirection((byte) 3);
                            updateFrame();
                        } else {
                            setAction((byte) 20);
                            updateFrame();
                            stepInDirection();
                        }
                    } else if (Game.consumeKey(12) || Game.consumeKey(6)) {
                        if (getDirection() != 1) {
                            setDirection((byte) 1);
                            updateFrame();
                        } else {
                            setAction((byte) 20);
                            updateFrame();
                            stepInDirection();
                        }
                    } else if (Game.isActionPressed()) {
                        // With no direction key, the action key sets
                        // Game.instance.checkEntryEvents for Game to act on.
                        Game.instance.checkEntryEvents = true;
                    }
                    break;
                // Actions 1 and 20 keep walking: a detour path from tryStepDirection takes
                // precedence over keys, keys turn or step without changing the action, and with no
                // direction key the unit returns to idle action 0.
                case 1:
                    if (isWalking) {
                        moveAlongPath();
                        break;
                    } else if (Game.consumeKey(11) || Game.consumeKey(2)) {
                        if (getDirection() != 0) {
                            setDirection((byte) 0);
                            updateFrame();
                        } else {
                            stepInDirection();
                        }
                    } else if (Game.consumeKey(13) || Game.consumeKey(8)) {
                        if (getDirection() != 2) {
                            setDirection((byte) 2);
                            updateFrame();
                        } else {
                            stepInDirection();
                        }
                    } else if (Game.consumeKey(10) || Game.consumeKey(4)) {
                        if (getDirection() != 3) {
                            setDirection((byte) 3);
                            updateFrame();
                        } else {
                            stepInDirection();
                        }
                    } else if (Game.consumeKey(12) || Game.consumeKey(6)) {
                        if (getDirection() != 1) {
                            setDirection((byte) 1);
                            updateFrame();
                        } else {
                            stepInDirection();
                        }
                    } else {
                        setAction((byte) 0);
                        updateFrame();
                    }
                    break;
                case 20:
                    if (isWalking) {
                        moveAlongPath();
                    } else if (Game.consumeKey(11) || Game.consumeKey(2)) {
                        if (getDirection() != 0) {
                            setDirection((byte) 0);
                            updateFrame();
                        } else {
                            stepInDirection();
                        }
                    } else if (Game.consumeKey(13) || Game.consumeKey(8)) {
                        if (getDirection() != 2) {
                            setDirection((byte) 2);
                            updateFrame();
                        } else {
                            stepInDirection();
                        }
                    } else if (Game.consumeKey(10) || Game.consumeKey(4)) {
                        if (getDirection() != 3) {
                            setDirection((byte) 3);
                            updateFrame();
                        } else {
                            stepInDirection();
                        }
                    } else if (Game.consumeKey(12) || Game.consumeKey(6)) {
                        if (getDirection() != 1) {
                            setDirection((byte) 1);
                            updateFrame();
                        } else {
                            stepInDirection();
                        }
                    } else {
                        setAction((byte) 0);
                        updateFrame();
                    }
                    break;
            }
        }
    }

    // 沿繞行路徑移動
    private void moveAlongPath() {
        // Walks the detour stored by tryStepDirection, one capped step per call; an empty path
        // ends the detour at once.
        if (pathGrid.length == 0) {
            hitPoints = 0;
            isWalking = false;
            return;
        }
        
        int tarX = pathGrid[hitPoints][0] * 24 + 12;
        int tarY = pathGrid[hitPoints][1] * 24 + 12;
        
        // The first two legs stay on one axis. At index 0, when the next cell's column differs
        // from lastTile, the column where the step was blocked, only y is aligned to the start
        // cell, otherwise only x; at index 1 the choice is reversed. Index 0 reads pathGrid[1], so
        // a path that starts at 0 needs at least two cells.
        if (hitPoints == 0) {
            if (lastTile != pathGrid[hitPoints + 1][0]) {
                tarX = pixelX;
            } else {
                tarY = pixelY;
            }
        } else if (hitPoints == 1) {
            if (lastTile == pathGrid[hitPoints][0]) {
                tarX = pixelX;
            } else {
                tarY = pixelY;
            }
        }
        
        int dx = tarX - pixelX;
        int dy = tarY - pixelY;
        int distance = (int) Trig.sqrt(dx * dx + dy * dy);
        int speed = stepSizes[pathStep][0];
        
        if (distance > speed) {
            distance = stepSizes[pathStep][0];
        }
        
        int angle = Trig.atan2(tarY - pixelY, tarX - pixelX);
        dx = distance * Trig.cos(angle * 25736 / 360) / 4096;
        dy = -(distance * Trig.sin(angle * 25736 / 360) / 4096);
        
        byte oldDir = direction;
        moveToward(dx, dy);
        
        if (oldDir != direction) {
            updateFrame();
        }
        
        moveBy((short) dx, (short) dy);
        
        // Within 1 px the unit snaps onto the waypoint and moves to the next one; after the last
        // one isWalking is cleared and updateUnit hands control back to the keys.
        if (Math.abs(pixelX - tarX) <= 1 && Math.abs(pixelY - tarY) <= 1) {
            pixelX = tarX;
            pixelY = tarY;
            hitPoints++;
            
            if (hitPoints >= pathGrid.length) {
                hitPoints = 0;
                isWalking = false;
                syncTileFromPixels();
                return;
            }
        }
        
        syncTileFromPixels();
    }

    // 朝目前方向前進一步
    private void stepInDirection() {
        // Takes one key-driven step, using stepSizes[pathStep][1] for vertical directions and
        // stepSizes[pathStep][0] for horizontal ones, so the two axes can move at different
        // speeds.
        short dx = 0;
        short dy = 0;
        
        switch (direction) {
            case 0: // 上
                dx = 0;
                dy = (short) -stepSizes[pathStep][1];
                break;
            case 1: // 右
                dx = (short) stepSizes[pathStep][0];
                dy = 0;
                break;
            case 2: // 下
                dx = 0;
                dy = (short) stepSizes[pathStep][1];
                break;
            case 3: // 左
                dx = (short) -stepSizes[pathStep][0];
                dy = 0;
                break;
        }
        
        moveBy(dx, dy);
        
        syncTileFromPixels();
    }

    /**
     * Applies a step in two stages. First, the boxes of the first Game.instance.enemyCount entries
     * of effects may shorten each axis through clampMove. Then, if nothing was shortened, the step
     * goes through tryMove for tiles, except during a detour or scripted walk, where it is added
     * directly.
     */
    private void moveBy(short dx, short dy) {
        short[] moveVector = new short[]{0, 0};

        final int memberCount = Game.instance.enemyCount;

        if (memberCount <= 0) {
            // 地圖上沒有 NPC（Game.effects）時，直接使用原始移動量
            moveVector[0] = dx;
            moveVector[1] = dy;
        } else {
            // 有 NPC 時，使用clampMove限制移動距離，避免與 NPC 重疊
            short[] adjustedMove = new short[]{0, 0};
            short moveY = dy;
            short moveX = dx;

            // Both axes are clamped from the position before the step, since clampMove does not
            // move the unit, so the order of the two calls does not change the result.
            if (moveX == 0) {
                // 只有垂直移動
                if (moveY > 0) {
                    // 向下移動
                    adjustedMove[1] = this.clampMove(moveY, (byte) 2);
                } else if (moveY < 0) {
                    // 向上移動
                    adjustedMove[1] = (short) (-(this.clampMove((short) (-moveY), (byte) 0)));
                }
            } else if (moveY == 0) {
                // 只有水平移動
                if (moveX > 0) {
                    // 向右移動
                    adjustedMove[0] = this.clampMove(moveX, (byte) 1);
                } else if (moveX < 0) {
                    // 向左移動
                    adjustedMove[0] = (short) (-(this.clampMove((short) (-moveX), (byte) 3)));
                }
            } else {
                // 斜向移動
                final int absX = Math.abs(moveX);
                final int absY = Math.abs(moveY);

                if (absX <= absY) {
                    // 水平距離較小，優先處理水平移動
                    if (moveX > 0) {
                        adjustedMove[0] = this.clampMove(moveX, (byte) 1);
                    } else if (moveX < 0) {
                        adjustedMove[0] = (short) (-(this.clampMove((short) (-moveX), (byte) 3)));
                    }

                    if (moveY > 0) {
                        adjustedMove[1] = this.clampMove(moveY, (byte) 2);
                    } else if (moveY < 0) {
                        adjustedMove[1] = (short) (-(this.clampMove((short) (-moveY), (byte) 0)));
                    }
                } else {
                    // 垂直距離較小，優先處理垂直移動
                    if (moveY > 0) {
                        adjustedMove[1] = this.clampMove(moveY, (byte) 2);
                    } else if (moveY < 0) {
                        adjustedMove[1] = (short) (-(this.clampMove((short) (-moveY), (byte) 0)));
                    }

                    if (moveX > 0) {
                        adjustedMove[0] = this.clampMove(moveX, (byte) 1);
                    } else if (moveX < 0) {
                        adjustedMove[0] = (short) (-(this.clampMove((short) (-moveX), (byte) 3)));
                    }
                }
            }

            moveVector = adjustedMove;
        }

        // 應用最終移動向量
        if (moveVector[0] == dx && moveVector[1] == dy) {
            // 移動量未被調整
            if ((this.isWalking) || (this.hasTarget2)) {
                // 直接移動（無需地圖碰撞檢測）
                this.pixelX += dx;
                this.pixelY += dy;
            } else {
                // 依地圖碰撞移動
                tryMove(dx, dy);
            }
        } else {
            // 應用調整後的移動量
            this.pixelX += moveVector[0];
            // A shortened step is added without any tile test and cancels both the detour and the
            // scripted walk, so the unit stops against the NPC and key control resumes.
            this.pixelY += moveVector[1];

            // 停止所有移動
            this.isWalking = false;
            this.hasTarget2 = false;
        }
    }

    // 逐步縮短移動距離，直到不與任何已到位的 NPC（Game.effects 的前 enemyCount 個）重疊
    private short clampMove(short distance, byte direction) {
        // Returns the largest distance, counting down from the requested one to 1, at which this
        // unit's box, shifted whole along the given direction, overlaps no arrived NPC; it returns
        // 0 if every distance overlaps. Moving right by 4 with halfWidth 11 tests a 22 px box
        // starting at pixelX - 7, and on overlap it retries 3, 2 and 1.
        int left = 0;
        int top = 0;
        short allowed = distance;

        while (allowed > 0) {
            boolean free = true;
            for (int index = Game.instance.enemyCount - 1; index >= 0; index--) {
                // Only NPCs whose arrived flag is set count as obstacles, and the first overlap
                // found ends the scan for the current distance.
                if (!Game.instance.effects[index].arrived) {
                    continue;
                }

                switch (direction) {
                    case 0: // 向上移動
                        left = pixelX - halfWidth;
                        top = pixelY - allowed - halfHeight;
                        break;
                    case 1: // 向右移動
                        left = pixelX + allowed - halfWidth;
                        top = pixelY - halfHeight;
                        break;
                    case 2: // 向下移動
                        left = pixelX - halfWidth;
                        top = pixelY + allowed - halfHeight;
                        break;
                    case 3: // 向左移動
                        left = pixelX - allowed - halfWidth;
                        top = pixelY - halfHeight;
                        break;
                    default:
                        break;
                }

                // 當前角色的包圍盒
                int width = halfWidth << 1;
                int height = halfHeight << 1;

                // NPC 的包圍盒
                int otherLeft = Game.instance.effects[index].pixelX - Game.instance.effects[index].halfWidth;
                int otherTop = Game.instance.effects[index].pixelY - Game.instance.effects[index].halfHeight;
                int otherWidth = Game.instance.effects[index].halfWidth << 1;
                int otherHeight = Game.instance.effects[index].halfHeight << 1;

                TileMap.getInstance();
                if (TileMap.rectsOverlap(left, top, width, height, otherLeft, otherTop, otherWidth, otherHeight)) {
                    free = false;
                    break;
                }
            }

            if (!free) {
                allowed--; // 有重疊，減少移動距離
            } else {
                return allowed; // 返回允許的最大移動距離
            }
        }

        return allowed;
    }

    /**
     * Splits a step into single-axis tests for tryStepDirection. A diagonal step runs the shorter
     * axis first, with equal lengths going horizontal first, and because each call moves the unit,
     * the second axis is tested from where the first one left it. A zero step does nothing.
     */
    public final void tryMove(short dx, short dy) {
        if (dx == 0) {
            if (dy > 0) {
                tryStepDirection(dy, (byte) 2);
                return;
            }
            if (dy < 0) {
                tryStepDirection((short) (-dy), (byte) 0);
                return;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                tryStepDirection(dx, (byte) 1);
                return;
            }
            if (dx < 0) {
                tryStepDirection((short) (-dx), (byte) 3);
                return;
            }
        } else {
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);

            if (absX <= absY) {
                if (dx > 0) {
                    tryStepDirection(dx, (byte) 1);
                } else if (dx < 0) {
                    tryStepDirection((short) (-dx), (byte) 3);
                }
                if (dy > 0) {
                    tryStepDirection(dy, (byte) 2);
                } else if (dy < 0) {
                    tryStepDirection((short) (-dy), (byte) 0);
                }
            } else {
                if (dy > 0) {
                    tryStepDirection(dy, (byte) 2);
                } else if (dy < 0) {
                    tryStepDirection((short) (-dy), (byte) 0);
                }
                if (dx > 0) {
                    tryStepDirection(dx, (byte) 1);
                } else if (dx < 0) {
                    tryStepDirection((short) (-dx), (byte) 3);
                }
            }
        }
    }

    // 檢查前方三點；受阻時貼齊格子邊界，並嘗試找一條繞過轉角的路徑
    private void tryStepDirection(short distance, byte direction) {
        // Each case tests three points on the leading edge, at both corners and the middle, at the
        // new position; only if all three are walkable does the unit move the full distance.
        switch (direction) {
            case 0: { // 向上
                boolean pointA = TileMap.getInstance().isWalkableAtPixel(pixelX - halfWidth, pixelY - distance - halfHeight);
                boolean pointB = TileMap.getInstance().isWalkableAtPixel(pixelX, pixelY - distance - halfHeight);
                boolean pointC = TileMap.getInstance().isWalkableAtPixel(pixelX + halfWidth, pixelY - distance - halfHeight);
                if (pointA && pointB && pointC) {
                    pixelY -= distance;
                    return;
                }
                // When blocked, lastTile records the current column and the unit snaps 1 px inside
                // its current tile. For tileRow 5 and halfHeight 6, pixelY becomes 127, leaving
                // the box top at 121, just below the tile edge at 120.
                lastTile = tileCol;
                pixelY = tileRow * 24 + halfHeight + 1;
                // If the cell straight ahead is walkable, a path to it is stored starting at index
                // 0, so moveAlongPath first lines the unit up within its own cell and then
                // continues.
                if (TileMap.getInstance().isWalkableCell(tileRow - 1, tileCol)) {
                    isWalking = true;
                    // isWalkableCell takes the row and then the column, while findPath takes the
                    // column and then the row, for both the start and the goal.
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol, tileRow - 1);
                    hitPoints = 0;
                    return;
                }
                // Otherwise a diagonal detour is tried toward the side the unit leans: left when
                // pixelX is at or left of the tile centre, tileCol * 24 + 12, which is 84 for
                // column 3, and right otherwise. The side cell and the cell diagonally ahead must
                // both be walkable, and such paths start at index 1. If no case applies, the unit
                // simply stays snapped.
                if (TileMap.getInstance().isWalkableCell(tileRow, tileCol - 1)
                        && TileMap.getInstance().isWalkableCell(tileRow - 1, tileCol - 1)
                        && pixelX <= tileCol * 24 + 12) {
                    isWalking = true;
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol - 1, tileRow - 1);
                    hitPoints = 1;
                    return;
                }
                if (TileMap.getInstance().isWalkableCell(tileRow, tileCol + 1)
                        && TileMap.getInstance().isWalkableCell(tileRow - 1, tileCol + 1)
                        && pixelX > tileCol * 24 + 12) {
                    isWalking = true;
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol + 1, tileRow - 1);
                    hitPoints = 1;
                    return;
                }
                break;
            }
            case 1: { // 向右
                boolean pointA = TileMap.getInstance().isWalkableAtPixel(pixelX + distance + halfWidth, pixelY - halfHeight);
                boolean pointB = TileMap.getInstance().isWalkableAtPixel(pixelX + distance + halfWidth, pixelY);
                boolean pointC = TileMap.getInstance().isWalkableAtPixel(pixelX + distance + halfWidth, pixelY + halfHeight);
                if (pointA && pointB && pointC) {
                    pixelX += distance;
                    return;
                }
                // Rightward block: the snap puts the box's right edge 1 px short of the next tile,
                // so tileCol 2 with halfWidth 11 gives pixelX 60 and a right edge of 71 against
                // the tile edge at 72. The detour side is chosen by pixelY against the row centre.
                lastTile = tileCol;
                pixelX = (tileCol + 1) * 24 - halfWidth - 1;
                if (TileMap.getInstance().isWalkableCell(tileRow, tileCol + 1)) {
                    isWalking = true;
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol + 1, tileRow);
                    hitPoints = 0;
                    return;
                }
                if (TileMap.getInstance().isWalkableCell(tileRow - 1, tileCol + 1)
                        && TileMap.getInstance().isWalkableCell(tileRow - 1, tileCol)
                        && pixelY <= tileRow * 24 + 12) {
                    isWalking = true;
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol + 1, tileRow - 1);
                    hitPoints = 1;
                    return;
                }
                if (TileMap.getInstance().isWalkableCell(tileRow + 1, tileCol + 1)
                        && TileMap.getInstance().isWalkableCell(tileRow + 1, tileCol)
                        && pixelY > tileRow * 24 + 12) {
                    isWalking = true;
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol + 1, tileRow + 1);
                    hitPoints = 1;
                    return;
                }
                break;
            }
            case 2: { // 向下
                boolean pointA = TileMap.getInstance().isWalkableAtPixel(pixelX - halfWidth, pixelY + distance + halfHeight);
                boolean pointB = TileMap.getInstance().isWalkableAtPixel(pixelX, pixelY + distance + halfHeight);
                boolean pointC = TileMap.getInstance().isWalkableAtPixel(pixelX + halfWidth, pixelY + distance + halfHeight);
                if (pointA && pointB && pointC) {
                    pixelY += distance;
                    return;
                }
                lastTile = tileCol;
                // Downward block: with tileRow 5 and halfHeight 6, pixelY becomes 137, leaving the
                // box bottom at 143 against the tile edge at 144.
                pixelY = (tileRow + 1) * 24 - halfHeight - 1;
                if (TileMap.getInstance().isWalkableCell(tileRow + 1, tileCol)) {
                    isWalking = true;
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol, tileRow + 1);
                    hitPoints = 0;
                    return;
                }
                if (TileMap.getInstance().isWalkableCell(tileRow, tileCol - 1)
                        && TileMap.getInstance().isWalkableCell(tileRow + 1, tileCol - 1)
                        && pixelX <= tileCol * 24 + 12) {
                    isWalking = true;
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol - 1, tileRow + 1);
                    hitPoints = 1;
                    return;
                }
                if (TileMap.getInstance().isWalkableCell(tileRow, tileCol + 1)
                        && TileMap.getInstance().isWalkableCell(tileRow + 1, tileCol + 1)
                        && pixelX > tileCol * 24 + 12) {
                    isWalking = true;
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol + 1, tileRow + 1);
                    hitPoints = 1;
                    return;
                }
                break;
            }
            case 3: { // 向左
                boolean pointA = TileMap.getInstance().isWalkableAtPixel(pixelX - distance - halfWidth, pixelY - halfHeight);
                boolean pointB = TileMap.getInstance().isWalkableAtPixel(pixelX - distance - halfWidth, pixelY);
                boolean pointC = TileMap.getInstance().isWalkableAtPixel(pixelX - distance - halfWidth, pixelY + halfHeight);
                if (pointA && pointB && pointC) {
                    pixelX -= distance;
                    return;
                }
                lastTile = tileCol;
                // Leftward block: with tileCol 2 and halfWidth 11, pixelX becomes 60, leaving the
                // box's left edge at 49 against the tile edge at 48.
                pixelX = tileCol * 24 + halfWidth + 1;
                if (TileMap.getInstance().isWalkableCell(tileRow, tileCol - 1)) {
                    isWalking = true;
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol - 1, tileRow);
                    hitPoints = 0;
                    return;
                }
                if (TileMap.getInstance().isWalkableCell(tileRow - 1, tileCol - 1)
                        && TileMap.getInstance().isWalkableCell(tileRow - 1, tileCol)
                        && pixelY <= tileRow * 24 + 12) {
                    isWalking = true;
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol - 1, tileRow - 1);
                    hitPoints = 1;
                    return;
                }
                if (TileMap.getInstance().isWalkableCell(tileRow + 1, tileCol - 1)
                        && TileMap.getInstance().isWalkableCell(tileRow + 1, tileCol)
                        && pixelY > tileRow * 24 + 12) {
                    isWalking = true;
                    pathGrid = Game.instance.warFog.findPath(tileCol, tileRow, tileCol - 1, tileRow + 1);
                    hitPoints = 1;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The index argument is not read; the result comes from the current sequence row (speed) and
     * position (stepTimer).
     */
    public final int getSpriteFrame(int index) {
        return CartoonData.getRectCount(animSet, speed, stepTimer, 0);
    }

    // The chosen command is done: the wait gauge starts again from 100 minus defense.
    public final void endCommand() {
        // getDefense is clamped to 1..99, so the gauge restarts between 1 and 99; setAction(13)
        // instead parks it at 999.
        this.targetY = ((short) (100 - getDefense()));
    }

    // The battle action played while casting a skill.
    public final byte getSkillAction() {
        return 12;
    }

    /**
     * stepCount holds current health, pauseTicks stamina, targetX energy and targetY the wait
     * gauge. This refills the first three to their level-based maxima, so it must be called after
     * lastDirection and state are final.
     */
    public final void refreshStats() {
        this.stepCount = ((short) getMaxHealth());
        this.pauseTicks = ((short) getMaxStamina());
        this.targetX = ((short) getMaxEnergy());
        this.targetY = ((short) (100 - getDefense()));
    }

    /**
     * The value is cast to short before it is clamped to 0 up to the maximum, so an int outside
     * the short range wraps first: 40000 becomes -25536 and ends at 0.
     */
    public final void setStamina(int value) {
        this.pauseTicks = ((short) value);

        if (this.pauseTicks > getMaxStamina()) {
            this.pauseTicks = ((short) getMaxStamina());
        }

        if (this.pauseTicks <= 0) {
            this.pauseTicks = 0;
        }
    }

    /**
     * Same clamp as setStamina, applied to targetX against getMaxEnergy, including the wrap from
     * the short cast.
     */
    public final void setEnergy(int value) {
        this.targetX = ((short) value);

        if (this.targetX > getMaxEnergy()) {
            this.targetX = ((short) getMaxEnergy());
        }

        if (this.targetX <= 0) {
            this.targetX = 0;
        }
    }

    public final int getEnergy() {
        return this.targetX;
    }

    // 沿橢圓軌道旋轉
    public final void rotate(int angleOffset) {
        // Moves the orbit angle cameraX by angleOffset and places the battle point on an ellipse
        // around (120, 210), with cameraY as the x radius and mapSeed as the y radius. The
        // position uses the angle before wrapping; afterwards a negative angle gets 360 added once
        // and one above 360 is reduced modulo 360. Angles strictly between 0 and 180 face
        // direction 0 and the rest face 2, so 90 gives 0 and 270 gives 2.
        cameraX += angleOffset;
        int offsetX = cameraY * Trig.cos(25736 * cameraX / 360) / 4096;
        int offsetY = mapSeed * Trig.sin(25736 * cameraX / 360) / 4096;

        this.moveAccum = offsetX + 120;
        this.frameTick = offsetY + 210;

        if (cameraX < 0) {
            cameraX += 360;
        }

        if (cameraX > 360) {
            cameraX %= 360;
        }

        if (cameraX > 0 && cameraX < 180) {
            this.setDirection((byte) 0);
            return;
        }

        this.setDirection((byte) 2);
    }

    /**
     * Sets the angle and both radii outright, then places and faces the unit the same way rotate
     * does; it does nothing while GameCanvas.isInputLocked() is true.
     */
    public final void placeOnOrbit(int angle, int radiusX, int radiusY) {
        if (GameCanvas.isInputLocked()) {
            return;
        }

        cameraX = angle;
        this.cameraY = radiusX;
        this.mapSeed = radiusY;
        int offsetX = cameraY * Trig.cos(25736 * cameraX / 360) / 4096;
        int offsetY = mapSeed * Trig.sin(25736 * cameraX / 360) / 4096;
        this.moveAccum = offsetX + 120;
        this.frameTick = offsetY + 210;
        if (cameraX < 0) {
            cameraX += 360;
        }
        if (cameraX > 360) {
            cameraX %= 360;
        }
        if (cameraX > 0 && cameraX < 180) {
            this.setDirection((byte) 0);
            return;
        }
        this.setDirection((byte) 2);
    }

    /** 重置單位狀態 */
    public final void reset() {
        // Empties both status rows to -1, which addStatusIcon needs before it can file anything.
        // The unit is then hidden yet marked arrived, set to step set 0, action 4 and facing 2,
        // and the wait gauge restarts from defense before the GameData special slots are cleared.
        int i;

        for (i = 0; i < buffIds.length; ++i) {
            buffIds[i] = -1;
        }

        for (i = 0; i < debuffIds.length; ++i) {
            debuffIds[i] = -1;
        }

        this.setVisible(false);
        this.arrived = true;
        this.pathStep = 0;
        this.setAction((byte) 4);
        this.setDirection((byte) 2);
        this.targetY = (short) (100 - getDefense());
        GameData.getInstance().clearSpecialSlots();
    }

    /**
     * Battle-mode tick: hitTimer drops by one per call while above zero. Actions 4 and 5 do
     * nothing more, and action 7 waits until busy reports a finished animation loop, then returns
     * to action 4, turning a STATE_DIE timer of -1 into 0 on the way.
     */
    public final void updateIdle() {
        if (!arrived) {
            return;
        }
        
        if (hitTimer > 0) {
            hitTimer--;
        }

        switch (getAction()) {
            case 4:
                return;
                
            case 5:
                return;
                
            case 7:
                // 動畫播完後回到待機
                if (busy) {
                    if (timers[Walker.STATE_DIE] == -1) {
                        timers[Walker.STATE_DIE] = 0;
                    }
                    setAction((byte) 4);
                }
                break;
        }
    }

    /**
     * With hasKey, a flags[0] value of 0 to 39 gives a bonus of 80 and 40 or more gives 160,
     * because both later checks test 40; a negative flag gives no bonus.
     */
    public final int getDamage() {
        int bonus = 0;

        if (this.hasKey) {
            if (Game.instance.flags[0] >= 0) {
                bonus = 80;
            }
            if (Game.instance.flags[0] >= 40) {
                bonus = 120;
            }
            if (Game.instance.flags[0] >= 40) {
                bonus = 160;
            }
        }
        // Damage is the level times unitStats2 column 1, plus column 2 and the equipment sum.
        // While timers[0] runs, spell row 6 adds (its column 2 plus getSkillBonus for the spell at
        // GameCanvas.skillCursor) times one effectTable entry, plus a second entry. Column 1 = 3,
        // column 2 = 10 and level 20 give 70 before equipment and effects.
        int damage = GameCanvas.unitStats2[state][1] * lastDirection + GameCanvas.unitStats2[state][2]
                + GameData.getInstance().sumStat(state)
                + (timers[0] > 0
                        ? (GameData.lookupKeysAlt[6][2] + getSkillBonus(GameCanvas.skillCursor))
                                * GameData.effectTable[GameData.kindQuad][GameData.kindSingle]
                                + GameData.effectTable[GameData.kindQuad][GameData.kindDouble]
                        : 0);

        // STATE_FLAG_C adds 30, STATE_FLAG_G takes away 50, and STATE_FLAG_N subtracts the same
        // effectTable pair without the multiplier. The result is not clamped and can go negative.
        damage += timers[Walker.STATE_FLAG_C] > 0 ? 30 : 0;
        damage -= timers[Walker.STATE_FLAG_G] > 0 ? 50 : 0;

        return damage - (timers[Walker.STATE_FLAG_N] > 0
                ? GameData.effectTable[GameData.kindQuad][GameData.kindSingle]
                        + GameData.effectTable[GameData.kindQuad][GameData.kindDouble]
                : 0) + bonus;
    }

    /**
     * Same shape as getDamage, using columns 3 and 4, the magic equipment sum and spell row 12
     * while STATE_WALK runs. The key bonus is 30 for flags[0] of 0 to 39 and 70 from 40 on;
     * STATE_FLAG_D adds 30 and STATE_FLAG_H takes away 50.
     */
    public final int getAccuracy() {
        int bonus = 0;

        if (this.hasKey) {
            if (Game.instance.flags[0] >= 0) {
                bonus = 30;
            }
            if (Game.instance.flags[0] >= 40) {
                bonus = 50;
            }
            if (Game.instance.flags[0] >= 40) {
                bonus = 70;
            }
        }
        int accuracy = GameCanvas.unitStats2[state][3] * lastDirection + GameCanvas.unitStats2[state][4]
                + GameData.getInstance().sumMagic(this.state)
                + (timers[Walker.STATE_WALK] > 0
                        ? (GameData.lookupKeysAlt[12][2] + getSkillBonus(GameCanvas.skillCursor))
                                * GameData.effectTable[GameData.kindFive][GameData.kindSingle]
                                + GameData.effectTable[GameData.kindFive][GameData.kindDouble]
                        : 0);

        accuracy += timers[Walker.STATE_FLAG_D] > 0 ? 30 : 0;

        return accuracy - (timers[Walker.STATE_FLAG_H] > 0 ? 50 : 0) + bonus;
    }

    /**
     * Column 5 is not scaled by the level. STATE_RUN adds the spell row 2 term, STATE_FLAG_E adds
     * 20, STATE_FLAG_I takes away 15 and STATE_FLAG_O takes away the effectTable pair. The clamp
     * to 1..99 keeps 100 minus defense, the wait gauge, within 1..99.
     */
    public final int getDefense() {
        int defense = GameCanvas.unitStats2[state][5]
                + GameData.getInstance().sumHealth(state)
                + (timers[Walker.STATE_RUN] > 0
                        ? (GameData.lookupKeysAlt[2][2] + getSkillBonus(GameCanvas.skillCursor))
                                * GameData.effectTable[GameData.kindSix][GameData.kindSingle]
                                + GameData.effectTable[GameData.kindSix][GameData.kindDouble]
                        : 0);

        defense += timers[Walker.STATE_FLAG_E] > 0 ? 20 : 0;
        defense -= timers[Walker.STATE_FLAG_I] > 0 ? 15 : 0;
        defense -= timers[Walker.STATE_FLAG_O] > 0
                ? GameData.effectTable[GameData.kindSix][GameData.kindSingle]
                        + GameData.effectTable[GameData.kindSix][GameData.kindDouble]
                : 0;

        if (defense <= 0) {
            defense = 1;
        }
        if (defense >= 99) {
            defense = 99;
        }
        return defense;
    }

    /**
     * Column 6 plus the speed equipment sum, 20 more with STATE_FLAG_F and 15 less with
     * STATE_FLAG_J; the result is not clamped.
     */
    public final int getEvasion() {
        int evasion = GameCanvas.unitStats2[state][6] + GameData.getInstance().sumSpeed(state);

        evasion += timers[Walker.STATE_FLAG_F] > 0 ? 20 : 0;

        return evasion - (timers[Walker.STATE_FLAG_J] > 0 ? 15 : 0);
    }

    /**
     * Columns 7 and 8 scale with the level. The key bonus is 150 for flags[0] of 0 to 39 and 300
     * from 40 on, so the health clamp and setAction's low-health ratio change when hasKey changes.
     */
    public final int getMaxHealth() {
        int bonus = 0;

        if (this.hasKey) {
            if (Game.instance.flags[0] >= 0) {
                bonus = 150;
            }
            if (Game.instance.flags[0] >= 40) {
                bonus = 250;
            }
            if (Game.instance.flags[0] >= 40) {
                bonus = 300;
            }
        }

        return GameCanvas.unitStats2[state][7] * lastDirection + GameCanvas.unitStats2[state][8] + bonus;
    }

    /**
     * Columns 9 and 10 with no bonus; hasStamina requires exactly this value for skill rows 5 and
     * 17.
     */
    public final int getMaxStamina() {
        int stamina = GameCanvas.unitStats2[state][9] * lastDirection;
        stamina += GameCanvas.unitStats2[state][10];

        return stamina;
    }

    /**
     * Columns 11 and 12 with no bonus; setEnergy clamps against this value.
     */
    public final int getMaxEnergy() {
        int energy = GameCanvas.unitStats2[state][11] * lastDirection;
        energy += GameCanvas.unitStats2[state][12];

        return energy;
    }

    /**
     * Returns the first of columns 13, 14 and 15, as 0, 1 or 2, whose value is above 10, and 0
     * when none is.
     */
    public final int getBestBranch() {
        if (GameCanvas.unitStats2[this.state][13] > 10) {
            return 0;
        }
        if (GameCanvas.unitStats2[this.state][14] > 10) {
            return 1;
        }
        if (GameCanvas.unitStats2[this.state][15] > 10) {
            return 2;
        }
        return 0;
    }

    public final int getBranchLevel() {
        // Pairs a column with an equipment sum by type: type 1 uses column 13 with luck, type 0
        // column 14 with defense, and type 2 column 15 with resist. The result is capped at 100
        // and is 0 for any other type.
        int level = 0;
        switch (this.state) {
            case 1:
                level = GameCanvas.unitStats2[this.state][13];
                level += GameData.getInstance().sumLuck(this.state);
                break;
            case 0:
                level = GameCanvas.unitStats2[this.state][14];
                level += GameData.getInstance().sumDefense(this.state);
                break;
            case 2:
                level = GameCanvas.unitStats2[this.state][15];
                level += GameData.getInstance().sumResist(this.state);
        }

        if (level >= 100) {
            level = 100;
        }

        return level;
    }

    /**
     * Column 15 plus the resist sum, capped at 100, for any type; it returns 0 while input is
     * locked.
     */
    public final int getBranch2Level() {
        if (GameCanvas.isInputLocked()) {
            return 0;
        }

        int level = GameCanvas.unitStats2[this.state][15] + GameData.getInstance().sumResist(this.state);
        if (level >= 100) {
            level = 100;
        }

        return level;
    }

    /**
     * Column 14 plus the defense sum, capped at 100, whatever the type.
     */
    public final int getBranch0Level() {
        int level = GameCanvas.unitStats2[this.state][14] + GameData.getInstance().sumDefense(this.state);
        if (level >= 100) {
            level = 100;
        }

        return level;
    }

    /**
     * Column 13 plus the luck sum, capped at 100, whatever the type.
     */
    public final int getBranch1Level() {
        int level = GameCanvas.unitStats2[this.state][13] + GameData.getInstance().sumLuck(this.state);
        if (level >= 100) {
            level = 100;
        }

        return level;
    }

    /**
     * Orders the types as 1, 0, 2 with keys 0, 1 and 2; any other state returns the last stored
     * key, which is -1 if none was set.
     */
    public final int getSortKey() {
        switch (state) {
            case 0:
                sortKey = 1;
                break;
            case 1:
                sortKey = 0;
                break;
            case 2:
                sortKey = 2;
        }

        return sortKey;
    }

    public final short getLevel() {
        return lastDirection;
    }

    /**
     * The level is capped at maxPathLength, then health, energy and stamina are refilled to the
     * new maxima; unlike refreshStats, this leaves the wait gauge unchanged.
     */
    public final void setLevel(short level) {
        this.lastDirection = level;

        if (this.lastDirection >= maxPathLength) {
            this.lastDirection = maxPathLength;
        }
        this.stepCount = ((short) getMaxHealth());
        this.targetX = ((short) getMaxEnergy());
        this.pauseTicks = ((short) getMaxStamina());
    }

    /** 設置單位動作 */
    public final void setAction(byte action) {

        // Stores the action first, then applies the side effects of particular actions.
        this.action = action;

        // Action 5 gains one stamina, clamped to the maximum.
        if (this.action == 5) {
            this.pauseTicks += 1;
            this.setStamina(this.pauseTicks);
        }
        // Action 13 wipes all statuses, drops hasKey and hasBomb, re-clamps health to a maximum
        // that no longer has the key bonus, parks the gauge at 999 and re-sorts
        // GameCanvas.turnOrder.
        if (this.action == 13) {
            clearStatuses();
            this.hasKey = false;
            this.hasBomb = false;
            this.setHealth(this.stepCount);
            this.targetY = 999;
            GameCanvas.sortUnits(GameCanvas.turnOrder);
        }
        // Only when difficulty is above 0 does action 4 become action 8 below 20% health, outside
        // mode 6 and unless the STATE_FLAG_K timer runs while hasKey is set, and only then does
        // applyAnimation run. The ratio uses integer division: 19 of 100 gives 19, which is below
        // 20.
        if (Game.instance.difficulty > 0) {
            // 生命值低於兩成時改用虛弱動作
            if ((this.timers[Walker.STATE_FLAG_K] == 0 || !this.hasKey) && this.action == 4 && this.stepCount * 100 / this.getMaxHealth() < 20) {
                GameCanvas.getInstance();
                if (GameCanvas.getMode() != 6) {
                    this.action = 8;
                }
            }

            this.applyAnimation();
        }
    }

    /** 清除所有狀態效果 */
    public final void clearStatuses() {
        // Zeroes every status timer and empties both icon rows, so drawBuffIcons and
        // drawDebuffIcons have nothing left to draw or sweep.
        for (int i = 0; i < timers.length; i++) {
            timers[i] = 0;
        }
        for (int i = 0; i < buffIds.length; i++) {
            buffIds[i] = -1;
        }
        for (int i = 0; i < debuffIds.length; i++) {
            debuffIds[i] = -1;
        }
    }

    public final void heal() {
        // Adds healStep through a short cast and clamps with setHealth; a negative healStep lowers
        // health instead.
        this.stepCount = ((short) (this.stepCount + this.healStep));
        this.setHealth(this.stepCount);
    }

    public final void takeDamage() {
        // A positive hit cancels a running STATE_CAST timer before health drops, and setHealth
        // keeps health from going below 0.
        if (healStep > 0 && timers[Walker.STATE_CAST] > 0) {
            timers[Walker.STATE_CAST] = 0;
        }

        this.stepCount = ((short) (this.stepCount - this.healStep));
        this.setHealth(this.stepCount);
    }

    /** 獲得能量 */
    public final void gainEnergy() {
        this.targetX = ((short) (this.targetX + this.healStep));
        this.setEnergy(this.targetX);
    }

    /** 設定生命值 */
    public final void setHealth(int value) {
        // The value is cast to short before the clamp, so values outside the short range wrap
        // before being limited to 0..getMaxHealth().
        this.stepCount = ((short) value);
        // 不能超過上限
        if (this.stepCount > getMaxHealth()) {
            this.stepCount = ((short) getMaxHealth());
        }
        // 不能低於零 
        if (this.stepCount <= 0) {
            this.stepCount = 0;
        }
    }

    public final void learnSkill(short skillId) {
        // Stores skills as lookupKeys row indices at level 1. The duplicate test converts skillId
        // to its row, or 0 if the id is absent, and stops if any known entry equals it; otherwise
        // the matching row is appended, and an id not in the table adds nothing.
        for (int i = 0; i < primaryCoords.length; i++) {
            short known = primaryCoords[i][0];
            short target = skillId;
            short row = 0;

            for (short index = 0; index < GameData.lookupKeys.length; index++) {
                if (target == GameData.lookupKeys[index][0]) {
                    row = index;
                }
            }
            if (known == row) {
                return;
            }
        }

        for (short index = 0; index < GameData.lookupKeys.length; index++) {
            if (GameData.lookupKeys[index][0] == skillId) {
                primaryCoords = appendRow(primaryCoords, (short) primaryCoords.length, new short[]{index, 1});
                break;
            }
        }
    }

    /** 記住法術 */
    public final void learnSpell(short skillId) {
        // Works like learnSkill but on secondaryCoords and lookupKeysAlt with level 0, and nothing
        // is learned while input is locked; the spell rows set in setClassType rely on these
        // appends.
        if (GameCanvas.isInputLocked()) {
            return;
        }

        for (int i = 0; i < secondaryCoords.length; i++) {
            short known = secondaryCoords[i][0];
            short target = skillId;
            short row = 0;

            for (short index = 0; index < GameData.lookupKeysAlt.length; index++) {
                if (target == GameData.lookupKeysAlt[index][0]) {
                    row = index;
                }
            }

            if (known == row) {
                return;
            }
        }

        for (short index = 0; index < GameData.lookupKeysAlt.length; index++) {
            if (GameData.lookupKeysAlt[index][0] == skillId) {
                secondaryCoords = appendRow(secondaryCoords, (short) secondaryCoords.length, new short[]{index, 0});
                break;
            }
        }
    }

    // 在 insertPos 插入一列，回傳加長後的新陣列
    private static short[][] appendRow(short[][] source, short insertPos, short[] newRow) {
        // Returns a new outer array one entry longer: rows before insertPos are kept, rows from
        // insertPos on are shifted up by one, and newRow fills the gap. The rows themselves are
        // shared references. insertPos must be 0..length; with length 2 and insertPos 2, both rows
        // are copied and newRow lands at index 2.
        final int oldLength = source.length;
        
        short[][] newArray = new short[oldLength + 1][];
        
        System.arraycopy(source, 0, newArray, 0, insertPos);
        
        System.arraycopy(source, insertPos, newArray, insertPos + 1, oldLength - insertPos);
     
        newArray[insertPos] = newRow;
        
        return newArray;
    }

    /** 消耗體力 */
    public final int consumeStamina() {
        // The skill is the primaryCoords row under GameCanvas.menuStyle, and its cost is column 3
        // of lookupKeys; a negative cost spends all stamina. The subtraction is not clamped, so
        // stamina stays non-negative only if hasStamina passed first.
        short skillIndex = primaryCoords[GameCanvas.menuStyle][0]; // 取得技能索引
        // 消耗值為負時，體力歸零
        if (GameData.lookupKeys[skillIndex][3] < 0) {
            this.pauseTicks = 0;
            return 0;
        }
        // 否則扣除消耗值
        this.pauseTicks -= GameData.lookupKeys[skillIndex][3];
        return this.pauseTicks;
    }

    /** 檢查體力是否足夠 */
    public final boolean hasStamina() {
        // Rows 5 and 17 need stamina exactly at the maximum; other rows need at least their cost,
        // so a negative cost passes whenever stamina is not negative.
        short skillIndex = primaryCoords[GameCanvas.menuStyle][0];
        if (skillIndex == 5 || skillIndex == 17) { // 技能5或17是特殊技能
            // 特殊技能需要體力滿
            if (this.pauseTicks != getMaxStamina()) {
                return false;
            }
            
            return true;
        } else {
            // 其他技能需要足夠體力
            if (this.pauseTicks >= GameData.lookupKeys[skillIndex][3]) {
                return true;
            }
            return false;
        }
    }

    /**
     * Uses the spell under GameCanvas.skillCursor with cost column 4 of lookupKeysAlt. A negative
     * cost empties energy; otherwise the cost is subtracted without clamping, which relies on
     * hasEnergy having passed.
     */
    public final int consumeEnergy() {
        short skillIndex = secondaryCoords[GameCanvas.skillCursor][0];

        if (GameData.lookupKeysAlt[skillIndex][4] < 0) {
            // 消耗值為負時，能量歸零
            targetX = 0;
            return 0;
        }
        // 否則減去能量
        targetX -= GameData.lookupKeysAlt[skillIndex][4];

        return targetX;
    }
    
    /**
     * Unlike hasStamina there is no full-gauge special case: energy only has to reach the cost.
     */
    public final boolean hasEnergy() {
        short skillIndex = secondaryCoords[GameCanvas.skillCursor][0];
        if (targetX < GameData.lookupKeysAlt[skillIndex][4]) {
            return false;
        }
        return true;
    }

    public final void setPrice(int value) {
        price = value;
    }

    public final int getPrice() {
        return price;
    }

    // 從15級累加到指定等級的價格
    private static int sumPrice(int level) {
        // Sums unitStats2[0][16] * i + unitStats2[0][17] for levels 15 up to level - 1, using row
        // 0 for every type; a level of 15 or lower gives 0. With 2 and 100, sumPrice(17) is 130 +
        // 132 = 262.
        int total = 0;

        for (int i = 15; i < level; ++i) {
            total += GameCanvas.unitStats2[0][16] * i + GameCanvas.unitStats2[0][17];
        }

        return total;
    }

    public final int getBaseGold() {
        // Adds the term for the current level on top of sumPrice's range, so it exceeds the
        // setClassType price by one term: with 2 and 100 at level 16 the price is 9930, while this
        // returns 9800 + 130 + 132 = 10062.
        int total = GameCanvas.unitStats2[0][16] * lastDirection + GameCanvas.unitStats2[0][17];
        for (int i = 15; i < lastDirection; ++i) {
            total += GameCanvas.unitStats2[0][16] * i + GameCanvas.unitStats2[0][17];
        }

        return total + 9800;
    }

    public final void incrementSkill(byte skillId) {
        // Raises a spell's proficiency by one, up to 99, which caps getSkillBonus at 99 / 10 + 1 =
        // 10.
        secondaryCoords[skillId][1] += 1;

        if (secondaryCoords[skillId][1] > 99) {
            secondaryCoords[skillId][1] = 99;
        }
    }

    public final int getSkillBonus(byte skillId) {
        if (GameCanvas.isPaused()) {
            return 0;
        }

        // One plus a tenth of the proficiency: 0 to 9 gives 1 and 25 gives 3. While paused it
        // returns 0, which drops this part from the spell terms in the stat formulas.
        return secondaryCoords[skillId][1] / 10 + 1;
    }

    // 依同系熟練度總和解鎖下一個法術
    public final boolean promoteRank() {
        // Spells are grouped by row index into 0 to 4, 5 to 9, and 10 and up, and the group is
        // chosen by the spell under GameCanvas.skillCursor. The group's proficiencies plus 10,
        // divided by 10, pick the next row within the group: proficiencies 12 and 9 give 31, so
        // row 3 is learned unless it is already known. Totals above 40 return false, so rows 4, 9
        // and 14 are the highest reachable.
        int total = 10;
        
        if (secondaryCoords[GameCanvas.skillCursor][0] < 5) {
            for (int i = 0; i < secondaryCoords.length; ++i) {
                if (secondaryCoords[i][0] < 5) {
                    total += secondaryCoords[i][1];
                }
            }

            if (total > 40) {
                return false;
            }

            for (int i = 0; i < secondaryCoords.length; ++i) {
                if (secondaryCoords[i][0] == total / 10) {
                    return false;
                }
            }

            this.learnSpell(GameData.lookupKeysAlt[total / 10][0]);
            GameCanvas.activatedSpell = GameData.lookupNamesAlt[total / 10][0];
            return true;
        }

        if (secondaryCoords[GameCanvas.skillCursor][0] >= 5 && secondaryCoords[GameCanvas.skillCursor][0] < 10) {
            for (int i = 0; i < secondaryCoords.length; ++i) {
                if (secondaryCoords[i][0] >= 5 && secondaryCoords[i][0] < 10) {
                    total += secondaryCoords[i][1];
                }
            }

            if (total > 40) {
                return false;
            }

            for (int i = 0; i < secondaryCoords.length; ++i) {
                if (secondaryCoords[i][0] == total / 10 + 5) {
                    return false;
                }
            }

            this.learnSpell(GameData.lookupKeysAlt[total / 10 + 5][0]);
            GameCanvas.activatedSpell = GameData.lookupNamesAlt[total / 10 + 5][0];
            return true;
        }

        if (secondaryCoords[GameCanvas.skillCursor][0] >= 10) {
            for (int i = 0; i < secondaryCoords.length; ++i) {
                if (secondaryCoords[i][0] >= 10) {
                    total += secondaryCoords[i][1];
                }
            }

            if (total > 40) {
                return false;
            }

            for (int i = 0; i < secondaryCoords.length; ++i) {
                if (secondaryCoords[i][0] == total / 10 + 10) {
                    return false;
                }
            }

            learnSpell(GameData.lookupKeysAlt[total / 10 + 10][0]);
            GameCanvas.activatedSpell = GameData.lookupNamesAlt[total / 10 + 10][0];
            return true;
        }

        return false;
    }

    public final String getRankName() {
        // Returns the lookupNames entry for the highest rank the level reaches for this type, or
        // an empty string below the lowest threshold, which is 13, 14 or 6 for types 0, 1 and 2.
        String name = "";
        switch (state) {
            case 0:
                if (lastDirection >= 25) {
                    name = GameData.lookupNames[GameData.findLookupIndex((short) 2011)][0];
                    return name;
                }

                if (lastDirection >= 23) {
                    name = GameData.lookupNames[GameData.findLookupIndex((short) 2010)][0];
                    return name;
                }

                if (lastDirection >= 13) {
                    name = GameData.lookupNames[GameData.findLookupIndex((short) 2020)][0];
                    return name;
                }
                break;
            case 1:
                if (lastDirection >= 26) {
                    name = GameData.lookupNames[GameData.findLookupIndex((short) 2112)][0];
                    return name;
                }

                if (lastDirection >= 20) {
                    name = GameData.lookupNames[GameData.findLookupIndex((short) 2111)][0];
                    return name;
                }

                if (lastDirection >= 17) {
                    name = GameData.lookupNames[GameData.findLookupIndex((short) 2121)][0];
                    return name;
                }

                if (lastDirection >= 14) {
                    name = GameData.lookupNames[GameData.findLookupIndex((short) 2110)][0];
                    return name;
                }

                return name;
            case 2:
                if (lastDirection >= 25) {
                    name = GameData.lookupNames[GameData.findLookupIndex((short) 2202)][0];
                    return name;
                }

                if (lastDirection >= 17) {
                    name = GameData.lookupNames[GameData.findLookupIndex((short) 2211)][0];
                    return name;
                }

                if (lastDirection >= 14) {
                    name = GameData.lookupNames[GameData.findLookupIndex((short) 2210)][0];
                    return name;
                }

                if (lastDirection >= 6) {
                    name = GameData.lookupNames[GameData.findLookupIndex((short) 2201)][0];
                    return name;
                }
                break;
            default:
                return name;
        }

        return name;
    }

    public final void unlockRankSkill() {
        // Learns only the skill for the highest band the level reaches, and nothing if
        // primaryCoords already holds that band's getTierId value. Type 1 also learns 2100 from
        // level 6, a band getTierId lacks, so for levels 6 to 13 the early-return test compares
        // against -1.
        switch (state) {
            case 0:
                for (int i = 0; i < primaryCoords.length; ++i) {
                    if (primaryCoords[i][0] == getTierId()) {
                        return;
                    }
                }
        
                if (lastDirection >= 25) {
                    learnSkill((short) 2011);
                    return;
                }
        
                if (lastDirection >= 23) {
                    learnSkill((short) 2010);
                    return;
                }
        
                if (lastDirection >= 13) {
                    learnSkill((short) 2020);
                }
                break;
            case 1:
                for (int i = 0; i < primaryCoords.length; ++i) {
                    if (primaryCoords[i][0] == getTierId()) {
                        return;
                    }
                }
        
                if (lastDirection >= 26) {
                    learnSkill((short) 2112);
                    return;
                }
        
                if (lastDirection >= 20) {
                    learnSkill((short) 2111);
                    return;
                }
        
                if (lastDirection >= 17) {
                    learnSkill((short) 2121);
                    return;
                }
        
                if (lastDirection >= 14) {
                    learnSkill((short) 2110);
                    return;
                }

                if (lastDirection >= 6) {
                    learnSkill((short) 2100);
                }
                break;
            case 2:
                for (int i = 0; i < primaryCoords.length; ++i) {
                    if (primaryCoords[i][0] == getTierId()) {
                        return;
                    }
                }
        
                if (lastDirection >= 25) {
                    learnSkill((short) 2202);
                    return;
                }
        
                if (lastDirection >= 17) {
                    learnSkill((short) 2211);
                    return;
                }
        
                if (lastDirection >= 14) {
                    learnSkill((short) 2210);
                    return;
                }
        
                if (lastDirection >= 6) {
                    learnSkill((short) 2201);
                }
        }
    }

    /** 初始化可學習技能 */
    public final void initSkills() {
        // Rebuilds primaryCoords from one row: a fixed row index per type at level 1, two base
        // skills, then each tier skill up to the current level. learnSkill skips duplicates, so
        // ids repeated between the two switches are added only once. Because it reads
        // lastDirection, the level has to be set first.
        primaryCoords = new short[1][2];
        switch (state) {
            case 1:
                primaryCoords[0][0] = 6;
                this.learnSkill((short) 2100);
                this.learnSkill((short) 2110);
                break;
            case 2:
                primaryCoords[0][0] = 12;
                this.learnSkill((short) 2201);
                this.learnSkill((short) 2210);
                break;
            case 0:
                primaryCoords[0][0] = 0;
                this.learnSkill((short) 2001);
                this.learnSkill((short) 2020);
        }
        
        primaryCoords[0][1] = 1;
        short level = lastDirection;
        switch (state) {
            case 0:
                if (level >= 25) {
                    learnSkill((short) 2020);
                    learnSkill((short) 2010);
                    learnSkill((short) 2011);
                    return;
                }

                if (level >= 23) {
                    learnSkill((short) 2020);
                    learnSkill((short) 2010);
                    return;
                }

                if (level >= 13) {
                    learnSkill((short) 2020);
                }
                break;
            case 1:
                if (level >= 26) {
                    learnSkill((short) 2112);
                    learnSkill((short) 2111);
                    learnSkill((short) 2121);
                    learnSkill((short) 2110);
                    return;
                }

                if (level >= 20) {
                    learnSkill((short) 2111);
                    learnSkill((short) 2121);
                    learnSkill((short) 2110);
                    return;
                }

                if (level >= 17) {
                    learnSkill((short) 2121);
                    learnSkill((short) 2110);
                    return;
                }

                if (level >= 14) {
                    learnSkill((short) 2110);
                }
                break;
            case 2:
                if (level >= 25) {
                    learnSkill((short) 2202);
                    learnSkill((short) 2211);
                    learnSkill((short) 2210);
                    learnSkill((short) 2201);
                    return;
                }

                if (level >= 17) {
                    learnSkill((short) 2210);
                    learnSkill((short) 2211);
                    learnSkill((short) 2201);
                    return;
                }

                if (level >= 14) {
                    learnSkill((short) 2210);
                    learnSkill((short) 2201);
                    return;
                }

                if (level >= 6) {
                    learnSkill((short) 2201);
                }
        }
    }

    /** 應用動畫變換 */
    public final void applyChange(int changeId) {
        // For type 0, prints the current and requested change ids to standard output.
        if (state == 0) {
            System.out.println("curChangeID----------->" + pendingChangeId);
            System.out.println("changeID----------->" + changeId);
        }
        // Repeating the current id does nothing. An active change is remapped straight from the
        // old id to the new one, a first change is applied forward, and in both cases
        // pendingChangeId ends as the id that clearChange passes back.
        if (pendingChangeId == changeId) {
            return;
        }

        if (hasPendingChange) {
            // 已有變換，從舊的改為新的
            CartoonData.remap(animSet, pendingChangeId, changeId);
            pendingChangeId = (short) changeId;
        } else {
            CartoonData.remapForward(animSet, changeId);
            pendingChangeId = (short) changeId;
        }

        hasPendingChange = true;
    }

    /** 恢復原始動畫 */
    public final void clearChange() {
        // Does nothing when no change is active; otherwise it remaps back from pendingChangeId and
        // marks no change active, keeping hasPendingChange and pendingChangeId in step.
        if (pendingChangeId == -1) {
            return;
        }

        CartoonData.remapBackward(animSet, pendingChangeId);

        hasPendingChange = false;
        pendingChangeId = -1;
    }

    // 95% 機率回傳 true
    public static boolean rollChance() {
        // randomBelow(100) values 0 to 4 give false, so a uniform draw fails 5 times in 100.
        if (GameUtils.randomBelow(100) < 5) {
            return false;
        }

        return true;
    }

    // 等級差壓制
    public final int getDamageFactor(int amount, int enemyLevel) {
        // Reduces the amount by how far this unit's level exceeds enemyLevel: a gap of 3 or less
        // keeps it, 4 gives 70% and 5 gives 30%, so an amount of 100 gives 70 and 30. A gap above
        // 5 returns the length of GameCanvas.actors instead, and a dead unit gets 0.
        int factor = 0;
        if (stepCount > 0) {
            if (lastDirection - enemyLevel <= 3) {
                factor = amount;
            } else if (lastDirection - enemyLevel == 4) {
                factor = amount * 7 / 10;
            } else if (lastDirection - enemyLevel == 5) {
                factor = amount * 3 / 10;
            } else if (lastDirection - enemyLevel > 5) {
                factor = GameCanvas.actors.length;
            }
        }

        return factor;
    }

    /**
     * Maps the level to the primaryCoords row value of its band: type 0 gives 2, 3 and 4 from
     * levels 13, 23 and 25; type 1 gives 8 to 11 from 14, 17, 20 and 26; type 2 gives 13 to 16
     * from 6, 14, 17 and 25. Below the first band, or for other types, it returns -1.
     */
    private int getTierId() {
        int tier = -1;
        int level = lastDirection;
        switch (state) {
                case 0:
                    if (level >= 25) {
                        tier = 4;
                        return tier;
                    } else if (level >= 23) {
                        tier = 3;
                        return tier;
                    } else if (level >= 13) {
                        tier = 2;
                        return tier;
                    }
                    break;
                case 1:
                    if (level >= 26) {
                        tier = 11;
                        return tier;
                    } else if (level >= 20) {
                        tier = 10;
                        return tier;
                    } else if (level >= 17) {
                        tier = 9;
                        return tier;
                    } else if (level >= 14) {
                        tier = 8;
                        return tier;
                    }
                    break;
                case 2:
                    if (level >= 25) {
                        tier = 16;
                        return tier;
                    } else if (level >= 17) {
                        tier = 15;
                        return tier;
                    } else if (level >= 14) {
                        tier = 14;
                        return tier;
                    } else if (level >= 6) {
                        tier = 13;
                        return tier;
                    }
        }
        return tier;
    }

    public final boolean canLearn() {
        // Returns false when the band's row is already known or there is no band; otherwise it
        // returns true if the level is at least column 4 of that lookupKeys row. The test in the
        // second loop does not depend on i, so its first pass decides the result.
        final short level = this.lastDirection;

        // 检查是否已经学习过该技能
        for (int i = 0; i < primaryCoords.length; i++) {
            if (primaryCoords[i][0] == getTierId()) {
                return false;
            }
        }

        for (int i = 0; i < primaryCoords.length; i++) {
            if (getTierId() == -1) {
                return false;
            }
            if (level >= GameData.lookupKeys[getTierId()][4]) {
                return true;
            }
        }

        return false;
    }
}
