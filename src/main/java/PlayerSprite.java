/*
 * Runs the level's interactive map objects, one per record, choosing the kind from the record's
 * first entry. The kinds include a platform that carries the hero along waypoints, a three-tile
 * column that steps up and down, tiles that block until triggered, a jet that hurts and pushes the
 * hero, and looping scenery or creatures that pace between two points. setState copies the record
 * and lazily loads that kind's images into static fields shared by every instance. It also turns
 * tile row and column into pixels on a 24-pixel grid and restores saved progress through
 * queryFlag. paint draws relative to the camera and advances the frame counters, raising busy when
 * an animation row completes; updateCase, run each tick, reads busy, moves objects, marks map
 * tiles and saves progress with setFlag. setState must run before paint or updateCase, since both
 * read the images and record it sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The inherited Walker fields are reused as per-kind counters. hitPoints is a waypoint index for
 * kind 0 and a step index for kind 4. idleFrame is a blink counter or a hit latch, walkFrame a
 * rest counter, and speed picks the animation row read as frameIndices[speed].
 */
public final class PlayerSprite extends Walker {
    /**
     * Two pixel points for the pacing kinds 216, 217 and 221: row 0 is the start position taken
     * from pixelX/pixelY, and row 1 is the far end built from the record. Each row holds x then y.
     */
    private int[][] anchors = new int[2][2];

    /**
     * These static images are shared by every instance and stay loaded across setState calls. Most
     * are loaded only while still null, so the first object of a kind pays the load cost.
     */
    private static Image fireImage = null;
    private static Image boxImage = null;
    private static Image boxHighlightImage = null;
    private static Image wallImage = null;
    private static Image wallImageA = null;
    private static Image wallImageB = null;
    private static Image pillarImage1 = null;
    private static Image pillarImage2 = null;
    private static Image ftfImage = null;
    /**
     * Each Frames/Sprite pair serves one animated kind. The CartoonData's frameIndices[row][step]
     * names the frame drawn at each step, and frameFlags[row][step] is how many extra paints that
     * step is held.
     */
    private static Image[] huobaFrames = null;
    private static CartoonData huobaSprite = null;
    private static Image[] lazhuFrames = null;
    private static CartoonData lazhuSprite = null;
    private static Image[] menFrames = null;
    private static CartoonData menSprite = null;
    private static Image[] jiguanFrames = null;
    private static CartoonData jiguanSprite = null;
    private static Image[] penghuoFrames = null;
    private static CartoonData penghuoSprite = null;
    private static Image[] yanjiangFrames = null;
    private static CartoonData yanjiangSprite = null;
    private static Image[] kuangkenFrames = null;
    private static CartoonData kuangkenSprite = null;
    private static Image[] qipaoFrames = null;
    private static CartoonData qipaoSprite = null;
    private static Image[] shikuaiFrames = null;
    private static CartoonData shikuaiSprite = null;
    private static Image[] pubuFrames = null;
    private static CartoonData pubuSprite = null;
    private static Image[] hehuaFrames = null;
    private static CartoonData hehuaSprite = null;
    private static Image[] huaFrames = null;
    private static CartoonData huaSprite = null;
    private static Image[] hudieFrames = null;
    private static CartoonData hudieSprite = null;
    private static Image[] gouFrames = null;
    private static CartoonData gouSprite = null;
    private static Image[] jiFrames = null;
    private static CartoonData jiSprite = null;
    private static Image[] cunpanFrames = null;
    private static CartoonData cunpanSprite = null;
    private static Image[] dengFrames = null;
    private static CartoonData dengSprite = null;
    private static Image[] guangFrames = null;
    private static CartoonData guangSprite = null;
    private static Image[] tuziFrames = null;
    private static CartoonData tuziSprite = null;

    /**
     * Private copy of the level record. Entry 0 is the kind. For kinds below 200, entry 1 is the
     * id under which progress is saved, and entries 2 and 3 are row and column. For kinds 200 and
     * above, entries 1 and 2 are row and column, and 3 and 4 are usually draw offsets or a second
     * anchor.
     */
    public short[] stateData;
    /**
     * Step cycle for kind 4 only: each entry is 0 for the base row, 1 for one row down and 2 for
     * one row up.
     */
    private byte[] moveDirections = null;
    /**
     * Walk state for kind 217: 0 waits for the hero, 1 adds stepSizes to x until anchor 1 is
     * reached, and 2 subtracts until anchor 0 is reached.
     */
    private byte phase = 0;
    /**
     * Index into anchors of the end a pacing creature is heading to or resting at. It is drawn at
     * random as 0 or 1.
     */
    private byte facing = 0;

    /**
     * Any exception thrown here, such as an index past the end of a short record or a failed image
     * load, is caught and dropped. Setup simply stops at that step, and arrived has already been
     * set, so paint still draws the object.
     */
    public final void setState(short[] stateData) {
        try {
            this.stateData = new short[stateData.length];
            System.arraycopy(stateData, 0, this.stateData, 0, this.stateData.length);
            this.state = this.stateData[0];
            this.arrived = true;
            this.action = 0;

            // Loop counter shared by every branch that fast-forwards an animation before its first
            // paint.
            int tick;

            switch (this.state) {
                case 0:
                    // Both pillar images are loaded together, so testing only the first one is
                    // enough to know the pair is ready.
                    if (pillarImage1 == null) {
                        pillarImage1 = Image.createImage("/futai1.png");
                        pillarImage2 = Image.createImage("/futai2.png");
                    }

                    // Kinds 0 to 8 keep the record's save id in lastState, and every later
                    // queryFlag or setFlag call uses it.
                    this.lastState = this.stateData[1];
                    this.action = 0;

                    // Entries from index 2 onwards are (row, col) waypoint pairs. A clear flag
                    // puts the platform at the first pair with index 4 aimed at the second pair. A
                    // set flag puts it at the last pair with index length-4 aimed back at the pair
                    // before it. For example, with length 8 a set flag starts the platform at
                    // entries 6 and 7 and targets entries 4 and 5.
                    if (PlayerSprite.queryFlag(this.state, (int)this.lastState) == 0L) {
                        this.setTileOrigin(this.stateData[2], this.stateData[3]);
                        this.hitPoints = 4;
                    } else {
                        this.setTileOrigin(this.stateData[this.stateData.length - 2], this.stateData[this.stateData.length - 1]);
                        this.hitPoints = (short)(this.stateData.length - 4);
                    }

                    // The platform's own tile is cleared to 0. updateCase keeps this rule on every
                    // move: the tile it leaves goes back to 1 and the tile it reaches becomes 0.
                    TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)0);
                    break;

                case 1:
                    if (menSprite == null) {
                        menSprite = CartoonData.load("/men.ct");
                        menFrames = CartoonData.loadAtlas(menSprite, "/men.mpng", 0);
                    }

                    // walkFrame is only counted down in updateCase, and isIdle reports kind 1
                    // settled once it reaches 0.
                    this.walkFrame = 0;
                    this.lastState = this.stateData[1];
                    this.setTileOrigin(this.stateData[2], this.stateData[3]);

                    // With a clear flag the object is shut: row 1 plays and both its tile and the
                    // tile to its right are marked 1. A set flag means it was already opened, so
                    // it plays row 2 and leaves those tiles untouched.
                    if (PlayerSprite.queryFlag(this.state, (int)this.lastState) == 0L) {
                        this.setSpeed((short)1);
                        this.action = 0;
                        TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)1);
                        TileMap.getInstance().setTileValue(this.tileRow, this.tileCol + 1, (short)1);
                    } else {
                        this.action = 1;
                        this.setSpeed((short)2);
                    }
                    break;

                case 2:
                    this.lastState = this.stateData[1];
                    this.setTileOrigin(this.stateData[2], this.stateData[3]);
                    // The saved bit, 0 or 1, becomes the action directly, so a switch triggered in
                    // an earlier visit shows as on.
                    this.action = (byte)PlayerSprite.queryFlag(this.state, (int)this.lastState);
                    break;

                case 3:
                    // Three 8-pixel-wide frames sit side by side in fireImage; paint shows one at
                    // a time through an 8×16 clip.
                    if (fireImage == null) {
                        fireImage = PackedImage.loadResourceImage("/fire_1.mpng");
                    }

                    this.lastState = this.stateData[1];
                    this.setTileOrigin(this.stateData[2], this.stateData[3]);
                    this.action = (byte)PlayerSprite.queryFlag(this.state, (int)this.lastState);
                    break;

                case 4:
                    // The cycle runs base row, one row down, base row, one row up. hitPoints holds
                    // the current index in it.
                    this.moveDirections = new byte[] { 0, 1, 0, 2 };
                    this.lastState = this.stateData[1];
                    // The saved 2-bit value goes into action only briefly. A value of 0 maps to
                    // index 0 at the base row, 1 maps to index 1 one row lower, and any other
                    // value maps to index 3 one row higher. action is then reset to 0.
                    this.action = (byte)PlayerSprite.queryFlag(this.state, (int)this.lastState);

                    if (this.action == 0) {
                        this.hitPoints = 0;
                        this.setTileOrigin(this.stateData[2], this.stateData[3]);
                    } else if (this.action == 1) {
                        this.hitPoints = 1;
                        this.setTileOrigin(this.stateData[2] + 1, this.stateData[3]);
                    } else {
                        this.hitPoints = 3;
                        this.setTileOrigin(this.stateData[2] - 1, this.stateData[3]);
                    }

                    this.action = 0;
                    this.idleFrame = 0;
                    // The column covers three stacked tiles starting at its top row, and all three
                    // are marked 1 while it stands there.
                    TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)1);
                    TileMap.getInstance().setTileValue(this.tileRow + 1, this.tileCol, (short)1);
                    TileMap.getInstance().setTileValue(this.tileRow + 2, this.tileCol, (short)1);
                    break;

                case 5:
                    // boxImage is drawn for action 0 and boxHighlightImage for action 1, which is
                    // the saved bit.
                    if (boxImage == null) {
                        boxImage = PackedImage.loadResourceImage("/box_1.mpng");
                        boxHighlightImage = PackedImage.loadResourceImage("/box1_1.mpng");
                    }

                    this.lastState = this.stateData[1];
                    this.setTileOrigin(this.stateData[2], this.stateData[3]);
                    this.action = (byte)PlayerSprite.queryFlag(this.state, (int)this.lastState);
                    // The box tile is marked 1 whatever the saved state is.
                    TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)1);
                    break;

                case 6:
                    // The wall picture depends on entry 4. When it is 0, entry 5 picks one of two
                    // variants by the values 5000 and 5001; any other value loads nothing. When
                    // entry 4 is non-zero, the common image is used. These images are reloaded on
                    // every setup of this kind.
                    if (this.stateData[4] == 0) {
                        switch (this.stateData[5]) {
                            case 5000:
                                wallImageA = PackedImage.loadResourceImage("/w_2_1.mpng");
                                break;

                            case 5001:
                                wallImageB = PackedImage.loadResourceImage("/w_3_1.mpng");
                                break;
                        }
                    } else {
                        wallImage = PackedImage.loadResourceImage("/w_1_1.mpng");
                    }

                    // The saved 2-bit value becomes the action, so paint and isIdle see the same
                    // state the wall was left in.
                    this.lastState = this.stateData[1];
                    this.setTileOrigin(this.stateData[2], this.stateData[3]);
                    this.action = (byte)PlayerSprite.queryFlag(this.state, (int)this.lastState);
                    break;

                case 7:
                    // Loads the animated mechanism that blocks until triggered.
                    if (jiguanSprite == null) {
                        jiguanSprite = CartoonData.load("/jiguan.ct");
                        jiguanFrames = CartoonData.loadImages(jiguanSprite, "/jiguan.pkg", "jiguan");
                    }

                    this.lastState = this.stateData[1];
                    // setTileDiagonal places the pixel point one tile right and one tile down from
                    // the tile's corner.
                    this.setTileDiagonal(this.stateData[2], this.stateData[3]);

                    // A clear flag plays row 1 while waiting for a trigger. A set flag plays row
                    // 2, the state reached after triggering.
                    if (PlayerSprite.queryFlag(this.state, (int)this.lastState) == 0L) {
                        this.setSpeed((short)1);
                        this.action = 0;
                    } else {
                        this.setSpeed((short)2);
                        this.action = 1;
                    }
                    break;

                case 8:
                    // Kind 8 does not restore action from its flag, so it always starts at action
                    // 0 whatever was saved.
                    if (lazhuSprite == null) {
                        lazhuSprite = CartoonData.load("/lazhu.ct");
                        lazhuFrames = CartoonData.loadImages(lazhuSprite, "/lazhu.pkg", "lazhu");
                    }

                    this.lastState = this.stateData[1];
                    // Record entries 4 and 5 are kept as the pixel offset paint adds when drawing.
                    this.setTileBelowRight(this.stateData[2], this.stateData[3]);
                    break;

                case 10:
                    // Loads the looping flame drawn by paint case 10.
                    if (huobaSprite == null) {
                        huobaSprite = CartoonData.load("/huoba.ct");
                        huobaFrames = CartoonData.loadImages(huobaSprite, "/huoba.pkg", "huoba");
                    }

                    // The tile fields are set by hand instead of through a helper, using a
                    // 48-pixel vertical offset; for example row 2, col 3 gives pixelX 84 and
                    // pixelY 96.
                    this.tileRow = this.stateData[2];
                    this.tileCol = this.stateData[3];
                    this.pixelX = this.tileCol * 24 + 12;
                    this.pixelY = this.tileRow * 24 + 48;
                    this.setSpeed((short)0);
                    break;

                // This image is reloaded on every setup of this kind, with no null check.
                case 200:
                    ftfImage = Image.createImage("/ftf.png");
                    this.setTileOrigin(this.stateData[1], this.stateData[2]);
                    break;

                // Loads the jet animation whose current frame decides, in updateCase, whether the
                // hero is hurt.
                case 201:
                    if (penghuoSprite == null) {
                        penghuoSprite = CartoonData.load("/penghuo.ct");
                        penghuoFrames = CartoonData.loadImages(penghuoSprite, "/penghuo.pkg", "penghuo");
                    }

                    // Half sizes of the damage box, so the box is 32×16 pixels centred on
                    // pixelX/pixelY.
                    this.halfWidth = 16;
                    this.halfHeight = 8;
                    this.setTile(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)0);
                    // idleFrame serves as a hit latch here. 0 means the jet can hurt the hero; it
                    // becomes 1 after a hit and goes back to 0 when paint finishes the animation
                    // row.
                    this.idleFrame = 0;

                    // Advance the animation by the stored number of ticks
                    tick = 0;

                    // Fast-forwards the animation by stateData[5] ticks, using the same hold rule
                    // paint uses, so it starts partway into its cycle. For example, with hold
                    // counts {2,2} and 4 ticks it ends at step 1 with idleTicks 1. A count of 0
                    // leaves it at step 0.
                    while (tick != this.stateData[5]) {
                        ++tick;

                        // A step advances once idleTicks exceeds its hold count, so a hold of 2
                        // keeps the step for 3 ticks. stepTimer wraps to 0 past the row's last
                        // step.
                        if (++this.idleTicks > penghuoSprite.frameFlags[this.speed][this.stepTimer]) {
                            ++this.stepTimer;
                            this.idleTicks = 0;

                            if (this.stepTimer >= penghuoSprite.frameIndices[this.speed].length) {
                                this.stepTimer = 0;
                            }
                        }
                    }
                    break;

                // Kinds 202 and 203 share one asset; 202 plays row 0 and loads only while null.
                case 202:
                    if (yanjiangSprite == null) {
                        yanjiangSprite = CartoonData.load("/yjpl.ct");
                        yanjiangFrames = CartoonData.loadImages(yanjiangSprite, "/yjpl.pkg", "yanjiang");
                    }

                    this.setTile(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)0);
                    break;

                case 203:
                    // Unlike 202, kind 203 reloads the shared asset on every setup and plays row
                    // 1.
                    yanjiangSprite = CartoonData.load("/yjpl.ct");
                    yanjiangFrames = CartoonData.loadImages(yanjiangSprite, "/yjpl.pkg", "yanjiang");
                    this.setTile(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)1);
                    break;

                case 204:
                    // This asset is reloaded on each setup. Entries 1 and 2 set the origin, and
                    // entries 3 and 4 are the draw offset.
                    kuangkenSprite = CartoonData.load("/yjdm.ct");
                    kuangkenFrames = CartoonData.loadImages(kuangkenSprite, "/yjdm.pkg", "kuangken");
                    this.setTileOrigin(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)0);
                    break;

                case 205:
                    // Kinds 205 and 206 share an asset and differ only in the row: 205 plays row 1
                    // and 206 plays row 0. Both reload on every setup.
                    qipaoSprite = CartoonData.load("/yjqp.ct");
                    qipaoFrames = CartoonData.loadImages(qipaoSprite, "/yjqp.pkg", "qipao");
                    this.setTile(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)1);
                    break;

                case 206:
                    // Same asset as kind 205, played on row 0.
                    qipaoSprite = CartoonData.load("/yjqp.ct");
                    qipaoFrames = CartoonData.loadImages(qipaoSprite, "/yjqp.pkg", "qipao");
                    this.setTile(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)0);
                    break;

                case 207:
                    // Kinds 207 and 208 share this asset, with 207 on row 1 and 208 on row 0.
                    shikuaiSprite = CartoonData.load("/yjsk.ct");
                    shikuaiFrames = CartoonData.loadImages(shikuaiSprite, "/yjsk.pkg", "shikuai");
                    this.setTile(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)1);
                    break;

                case 208:
                    // Same asset as kind 207, reloaded and played on row 0.
                    shikuaiSprite = CartoonData.load("/yjsk.ct");
                    shikuaiFrames = CartoonData.loadImages(shikuaiSprite, "/yjsk.pkg", "shikuai");
                    this.setTile(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)0);
                    break;

                // Kinds 209, 210 and 211 share one asset and play rows 0, 1 and 2. The load is
                // guarded on the frame array, not the CartoonData.
                case 209:
                    if (pubuFrames == null) {
                        pubuSprite = CartoonData.load("/pubu.ct");
                        pubuFrames = CartoonData.loadAtlas(pubuSprite, "/pubu.mpng", 0);
                    }

                    this.setTileBelowRight(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)0);

                    // The same fast-forward as the jet kind, here on row 0 of the shared asset.
                    tick = 0;

                    while (tick != this.stateData[5]) {
                        ++tick;

                        if (++this.idleTicks > pubuSprite.frameFlags[this.speed][this.stepTimer]) {
                            ++this.stepTimer;
                            this.idleTicks = 0;

                            if (this.stepTimer >= pubuSprite.frameIndices[this.speed].length) {
                                this.stepTimer = 0;
                            }
                        }
                    }
                    break;

                case 210:
                    // Row 1 of the shared asset, fast-forwarded by stateData[5] ticks.
                    if (pubuFrames == null) {
                        pubuSprite = CartoonData.load("/pubu.ct");
                        pubuFrames = CartoonData.loadAtlas(pubuSprite, "/pubu.mpng", 0);
                    }

                    this.setTileBelowRight(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)1);

                    tick = 0;

                    while (tick != this.stateData[5]) {
                        ++tick;

                        if (++this.idleTicks > pubuSprite.frameFlags[this.speed][this.stepTimer]) {
                            ++this.stepTimer;
                            this.idleTicks = 0;

                            if (this.stepTimer >= pubuSprite.frameIndices[this.speed].length) {
                                this.stepTimer = 0;
                            }
                        }
                    }
                    break;

                case 211:
                    // Row 2 of the shared asset, fast-forwarded by stateData[5] ticks.
                    if (pubuFrames == null) {
                        pubuSprite = CartoonData.load("/pubu.ct");
                        pubuFrames = CartoonData.loadAtlas(pubuSprite, "/pubu.mpng", 0);
                    }

                    this.setTileBelowRight(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)2);

                    tick = 0;

                    while (tick != this.stateData[5]) {
                        ++tick;

                        if (++this.idleTicks > pubuSprite.frameFlags[this.speed][this.stepTimer]) {
                            ++this.stepTimer;
                            this.idleTicks = 0;

                            if (this.stepTimer >= pubuSprite.frameIndices[this.speed].length) {
                                this.stepTimer = 0;
                            }
                        }
                    }
                    break;

                case 213:
                    // Loads a looping scenery animation, which is fast-forwarded below.
                    if (hehuaFrames == null) {
                        hehuaSprite = CartoonData.load("/hehua.ct");
                        hehuaFrames = CartoonData.loadImages(hehuaSprite, "/hehua.pkg", "hehua");
                    }

                    this.setTileBelowRight(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)0);

                    tick = 0;

                    while (tick != this.stateData[5]) {
                        ++tick;

                        if (++this.idleTicks > hehuaSprite.frameFlags[this.speed][this.stepTimer]) {
                            ++this.stepTimer;
                            this.idleTicks = 0;

                            if (this.stepTimer >= hehuaSprite.frameIndices[this.speed].length) {
                                this.stepTimer = 0;
                            }
                        }
                    }
                    break;

                case 214:
                    // Loads a looping scenery animation; unlike the others, this kind also blocks
                    // its tile.
                    if (huaFrames == null) {
                        huaSprite = CartoonData.load("/hua.ct");
                        huaFrames = CartoonData.loadImages(huaSprite, "/hua.pkg", "hua");
                    }

                    this.setTileBelowRight(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)0);
                    // Marks this kind's tile 1 so it occupies the map cell it stands on.
                    TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)1);

                    tick = 0;

                    while (tick != this.stateData[5]) {
                        ++tick;

                        if (++this.idleTicks > huaSprite.frameFlags[this.speed][this.stepTimer]) {
                            ++this.stepTimer;
                            this.idleTicks = 0;

                            if (this.stepTimer >= huaSprite.frameIndices[this.speed].length) {
                                this.stepTimer = 0;
                            }
                        }
                    }
                    break;

                case 215:
                    // Loads a scenery animation that paint draws 12 pixels left of the pixel
                    // point.
                    if (hudieFrames == null) {
                        hudieSprite = CartoonData.load("/hudie.ct");
                        hudieFrames = CartoonData.loadImages(hudieSprite, "/hudie.pkg", "hudie");
                    }

                    // Placed with the diagonal offset, i.e. one tile right and one tile down from
                    // the tile corner.
                    this.setTileDiagonal(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)0);

                    tick = 0;

                    while (tick != this.stateData[5]) {
                        ++tick;

                        if (++this.idleTicks > hudieSprite.frameFlags[this.speed][this.stepTimer]) {
                            ++this.stepTimer;
                            this.idleTicks = 0;

                            if (this.stepTimer >= hudieSprite.frameIndices[this.speed].length) {
                                this.stepTimer = 0;
                            }
                        }
                    }
                    break;

                case 216:
                    // Loads a creature that paces between two anchors when idle.
                    if (gouFrames == null) {
                        gouSprite = CartoonData.load("/gou.ct");
                        gouFrames = CartoonData.loadImages(gouSprite, "/gou.pkg", "gou");
                    }

                    this.setTileBelowRight(this.stateData[1], this.stateData[2]);
                    // The start anchor is the position just computed.
                    this.anchors[0][0] = this.pixelX;
                    this.anchors[0][1] = this.pixelY;
                    // The far anchor uses the same formula as setTileBelowRight: x is col*24+12
                    // and y is row*24+24. For example, entry 4 = 2 and entry 3 = 5 give (60, 144).
                    // Because both ends share that offset, the x distance between them is always a
                    // multiple of 24.
                    this.anchors[1][0] = this.stateData[4] * 24 + 12;
                    this.anchors[1][1] = this.stateData[3] * 24 + 24;
                    // Starts facing direction 1 (flipped sprite), resting on row 0, with pathStep
                    // 3 used as the stepSizes index.
                    this.setDirection((byte)1);
                    this.pathStep = 3;
                    this.setSpeed((short)0);
                    break;

                case 217:
                    // Loads a creature that walks from one anchor to the other when the hero comes
                    // near.
                    if (jiFrames == null) {
                        jiSprite = CartoonData.load("/ji.ct");
                        jiFrames = CartoonData.loadImages(jiSprite, "/ji.pkg", "ji");
                    }

                    this.setTileBelowRight(this.stateData[1], this.stateData[2]);
                    this.anchors[0][0] = this.pixelX;
                    this.anchors[0][1] = this.pixelY;
                    this.anchors[1][0] = this.stateData[4] * 24 + 12;
                    this.anchors[1][1] = this.stateData[3] * 24 + 24;
                    this.setDirection((byte)1);
                    this.pathStep = 3;
                    this.setSpeed((short)0);
                    break;

                case 218:
                    // Loads a looping animation placed by setTileBelow and drawn 48 pixels below
                    // that point.
                    if (cunpanFrames == null) {
                        cunpanSprite = CartoonData.load("/cunpan.ct");
                        cunpanFrames = CartoonData.loadAtlas(cunpanSprite, "/cunpan.mpng", 0);
                    }

                    // setTileBelow does nothing while GameCanvas.isBusy() is true, so position
                    // fields keep whatever they held before.
                    this.setTileBelow(this.stateData[1], this.stateData[2]);
                    this.setSpeed((short)0);

                    tick = 0;

                    while (tick != this.stateData[5]) {
                        ++tick;

                        if (++this.idleTicks > cunpanSprite.frameFlags[this.speed][this.stepTimer]) {
                            ++this.stepTimer;
                            this.idleTicks = 0;

                            if (this.stepTimer >= cunpanSprite.frameIndices[this.speed].length) {
                                this.stepTimer = 0;
                            }
                        }
                    }
                    break;

                case 219:
                    // Loads an animation whose facing comes from the record.
                    if (dengFrames == null) {
                        dengSprite = CartoonData.load("/deng.ct");
                        dengFrames = CartoonData.loadAtlas(dengSprite, "/deng.mpng", 0);
                    }

                    this.setTileBelow(this.stateData[1], this.stateData[2]);
                    // Record entry 3 is the direction, and paint flips the sprite when it equals
                    // 1.
                    this.setDirection((byte)this.stateData[3]);
                    TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)1);
                    this.setSpeed((short)0);
                    break;

                case 220:
                    // Loads an animation drawn three tiles above its pixel point.
                    if (guangFrames == null) {
                        guangSprite = CartoonData.load("/guang.ct");
                        guangFrames = CartoonData.loadAtlas(guangSprite, "/guang.mpng", 0);
                    }

                    // The row is pushed down by 3 and paint subtracts 72 pixels, so the two
                    // cancel. For row 4, pixelY is 7*24+24 = 192 and it is drawn at
                    // camera-relative 120, which is 4*24+24.
                    this.setTileDiagonal(this.stateData[1] + 3, this.stateData[2]);
                    this.setSpeed((short)0);
                    break;

                case 221:
                    // Loads the mirrored pacing creature: here row 3 is rest and row 0 is walking,
                    // the reverse of kind 216.
                    if (tuziFrames == null) {
                        tuziSprite = CartoonData.load("/tuzi.ct");
                        tuziFrames = CartoonData.loadAtlas(tuziSprite, "/tuzi.mpng", 0);
                    }

                    // Anchors are built exactly as for kind 216.
                    this.setTileBelowRight(this.stateData[1], this.stateData[2]);
                    this.anchors[0][0] = this.pixelX;
                    this.anchors[0][1] = this.pixelY;
                    this.anchors[1][0] = this.stateData[4] * 24 + 12;
                    this.anchors[1][1] = this.stateData[3] * 24 + 24;
                    this.setDirection((byte)1);
                    this.pathStep = 3;
                    // Starts resting on row 3, where updateCase counts down before choosing a
                    // destination.
                    this.setSpeed((short)3);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the object relative to TileMap.cameraX/cameraY and, for animated kinds, advances
     * stepTimer and idleTicks once per call. Animation speed therefore follows the paint rate. The
     * busy flag updateCase reads is true only after the paint on which a row wrapped back to step
     * 0.
     */
    public final void paint(Graphics g) {
        // arrived is set by setState; until then there is nothing loaded to draw.
        if (!this.arrived) {
            return;
        }

        int drawX;
        int drawY;

        switch (this.state) {
            case 0:
                // Kind 0 also acts on the hero: standing on it raises the platform picture and
                // snaps the hero to the platform's centre.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

                // The hero is on the platform when its point lies inside the platform's 24×24 tile
                // rectangle.
                if (GameUtils.pointInRect(Game.hero.pixelX, Game.hero.pixelY, this.pixelX, this.pixelY, 24, 24)) {
                    // The snap happens only on the first paint after the hero steps on, moving the
                    // hero to (pixelX+12, pixelY+17). Later paints leave the hero where updateCase
                    // carries it.
                    if (this.frameTick != 27) {
                        this.frameTick = 27;
                        Game.hero.pixelY = this.pixelY + 17;
                        Game.hero.pixelX = this.pixelX + 12;
                    }
                } else {
                    this.frameTick = 34;
                }

                // The top image is drawn frameTick pixels above the base: 27 with the hero on it
                // and 34 without, so it visibly sinks 7 pixels under the hero.
                drawX = this.pixelX - TileMap.cameraX - 2;
                drawY = this.pixelY - TileMap.cameraY + 34 - 2;
                // The base image is drawn 2 pixels right of the top image's x.
                g.drawImage(pillarImage2, drawX + 2, drawY, 0);
                g.drawImage(pillarImage1, drawX, drawY - this.frameTick, 0);
                break;

            case 1:
                // The same draw-and-advance pattern is repeated by every animated kind below: draw
                // frameIndices[speed][stepTimer], clear busy, then count the hold.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                // Drawn half a tile right and one tile down from the tile corner.
                drawX = this.pixelX - TileMap.cameraX + 12;
                drawY = this.pixelY - TileMap.cameraY + 24;
                // hasTarget is passed to CartoonData.draw as its first boolean argument, so
                // clearing it here draws this kind unflipped.
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, menFrames, menSprite, menSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                // busy is cleared every frame and set only when the row wraps. A row of 3 steps
                // each holding 1 raises it on every sixth paint.
                this.busy = false;

                // Worked example: with a hold of 1 at this step, idleTicks goes 1 then 2, and on
                // the second paint it exceeds 1, so stepTimer advances and idleTicks resets.
                if (++this.idleTicks > menSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= menSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 2:
                // Kind 2 has no images and is drawn with plain rectangles; action 0 draws nothing.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

                switch (this.action) {
                    case 0:
                    default:
                        break;

                    case 1:
                        // idleFrame runs 0 to 9 in updateCase, so the outline shrinks through 24,
                        // 12 and 6 pixels in three colours. Because 10 is not a multiple of 3, the
                        // cycle goes 0,1,2,0,1,2,0,1,2,0.
                        switch (this.idleFrame % 3) {
                            case 0:
                                g.setColor(16776960);
                                g.drawRect(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 24, 24);
                                break;

                            case 1:
                                g.setColor(16711935);
                                g.drawRect(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 12, 12);
                                break;

                            case 2:
                                g.setColor(65535);
                                g.drawRect(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 6, 6);
                        }
                        break;

                    case 2:
                    case 3:
                        // During either switching action, a grey tile is filled only on even
                        // idleFrame values, so it blinks until updateCase ends the action.
                        if (this.idleFrame % 2 != 1) {
                            g.setColor(128, 128, 128);
                            g.fillRect(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 24, 24);
                        }
                }
                break;

            case 3:
                // The clip is an 8×16 window at the object's screen position, so only one 8-pixel
                // frame of the strip shows.
                g.setClip(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 8, 16);

                switch (this.action) {
                    case 0:
                    default:
                        break;

                    case 1:
                        // Shifting the strip left by 0, 8 or 16 pixels brings frame 0, 1 or 2
                        // under the window. Each branch restores the full clip before returning
                        // early.
                        switch (this.idleFrame % 3) {
                            case 0:
                                g.setColor(16776960);
                                g.drawImage(fireImage, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                return;

                            case 1:
                                g.drawImage(fireImage, this.pixelX - TileMap.cameraX - 8, this.pixelY - TileMap.cameraY, 0);
                                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                return;

                            case 2:
                                g.drawImage(fireImage, this.pixelX - TileMap.cameraX - 16, this.pixelY - TileMap.cameraY, 0);
                                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                return;

                            default:
                                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                return;
                        }
                }

                // The full-screen clip is restored because the next object drawn may not set its
                // own clip.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                break;

            case 4:
                // The column is drawn as a filled 24×72 rectangle, covering the three tiles it
                // marks.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                g.setColor(255);
                g.fillRect(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 24, 72);
                break;

            case 5:
                // The 22×24 clip limits the box image to one tile; an action other than 0 or 1
                // draws nothing.
                g.setClip(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 22, 24);

                switch (this.action) {
                    case 0:
                        g.drawImage(boxImage, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                        break;

                    case 1:
                        g.drawImage(boxHighlightImage, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                }

                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                break;

            case 6:
                // Walls draw only for action 1, or for action 3 when entry 6 is 1. Action 2 and
                // action 3 with any other entry 6 draw nothing, matching isIdle's rule.
                g.setClip(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 22, 24);

                switch (this.action) {
                    default:
                        break;

                    case 1:
                        // Picks the same variant setState loaded: entry 4 equal to 0 uses entry 5
                        // to choose the image.
                        if (this.stateData[4] == 0) {
                            switch (this.stateData[5]) {
                                case 5000:
                                    g.drawImage(wallImageA, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                                    break;

                                case 5001:
                                    g.drawImage(wallImageB, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                            }

                            break;
                        }

                        g.drawImage(wallImage, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                        break;

                    case 3:
                        // Action 3 is shown only when record entry 6 is 1; otherwise the wall
                        // stays undrawn.
                        if (this.stateData[6] == 1) {
                            if (this.stateData[4] == 0) {
                                switch (this.stateData[5]) {
                                    case 5000:
                                        g.drawImage(wallImageA, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                                        break;

                                    case 5001:
                                        g.drawImage(wallImageB, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                                }

                                break;
                            }

                            g.drawImage(wallImage, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                        }
                }

                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                break;

            case 7:
                // Drawn at the diagonal point with no extra offset.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX;
                drawY = this.pixelY - TileMap.cameraY;
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, jiguanFrames, jiguanSprite, jiguanSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > jiguanSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= jiguanSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 8:
                // Drawn only when the map's mode is non-zero. In mode 0 the frame counters do not
                // advance, so busy stays as last set.
                if (TileMap.getInstance().mode != 0) {
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    // Record entries 4 and 5 are the drawing offset in pixels.
                    drawX = this.pixelX - TileMap.cameraX + this.stateData[4];
                    drawY = this.pixelY - TileMap.cameraY + this.stateData[5];
                    this.hasTarget = false;
                    this.pathDone = false;
                    CartoonData.draw(g, lazhuFrames, lazhuSprite, lazhuSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                    this.busy = false;

                    if (++this.idleTicks > lazhuSprite.frameFlags[this.speed][this.stepTimer]) {
                        ++this.stepTimer;
                        this.idleTicks = 0;

                        if (this.stepTimer >= lazhuSprite.frameIndices[this.speed].length) {
                            this.stepTimer = 0;
                            this.busy = true;
                        }
                    }
                }
                break;

            case 10:
                // Drawn 24 pixels above pixelY, which setState set 48 below the tile row, so the
                // net draw point is one tile below the row.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX;
                // Worked example: row 2 gives pixelY 96, and with a camera at 0 the sprite is
                // drawn at y 72.
                drawY = this.pixelY - TileMap.cameraY - 24;
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, huobaFrames, huobaSprite, huobaSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > huobaSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= huobaSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 200:
                // A static image drawn at the tile corner; it does not animate.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                g.drawImage(ftfImage, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                break;

            case 201:
                // Record entries 3 and 4 shift the jet's picture; the damage box in updateCase
                // stays centred on the unshifted pixel point.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX + this.stateData[3];
                drawY = this.pixelY - TileMap.cameraY + this.stateData[4];
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, penghuoFrames, penghuoSprite, penghuoSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > penghuoSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= penghuoSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                        // Clearing the hit latch at the end of each cycle allows at most one hit
                        // per animation cycle.
                        this.idleFrame = 0;
                    }
                }
                break;

            case 202:
            case 203:
                // Kinds 202 and 203 draw the same asset; which row plays was chosen in setState.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX + this.stateData[3];
                drawY = this.pixelY - TileMap.cameraY + this.stateData[4];
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, yanjiangFrames, yanjiangSprite, yanjiangSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > yanjiangSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= yanjiangSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 204:
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX + this.stateData[3];
                drawY = this.pixelY - TileMap.cameraY + this.stateData[4];
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, kuangkenFrames, kuangkenSprite, kuangkenSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > kuangkenSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= kuangkenSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 205:
            case 206:
                // Kinds 205 and 206 draw the same asset on the row picked in setState, offset by
                // entries 3 and 4.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX + this.stateData[3];
                drawY = this.pixelY - TileMap.cameraY + this.stateData[4];
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, qipaoFrames, qipaoSprite, qipaoSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > qipaoSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= qipaoSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 207:
            case 208:
                // Kinds 207 and 208 share this drawing code and the offset taken from entries 3
                // and 4.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX + this.stateData[3];
                drawY = this.pixelY - TileMap.cameraY + this.stateData[4];
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, shikuaiFrames, shikuaiSprite, shikuaiSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > shikuaiSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= shikuaiSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 209:
            case 210:
            case 211:
            case 212:
                // Every kind in this group draws the shared asset with the record's entries 3 and
                // 4 as offset.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX + this.stateData[3];
                drawY = this.pixelY - TileMap.cameraY + this.stateData[4];
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, pubuFrames, pubuSprite, pubuSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > pubuSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= pubuSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 213:
                // Drawn at the pixel point plus the record's offset in entries 3 and 4.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX + this.stateData[3];
                drawY = this.pixelY - TileMap.cameraY + this.stateData[4];
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, hehuaFrames, hehuaSprite, hehuaSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > hehuaSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= hehuaSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 214:
                // Drawn at the pixel point with no record offset, unlike the neighbouring scenery
                // kinds.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX;
                drawY = this.pixelY - TileMap.cameraY;
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, huaFrames, huaSprite, huaSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > huaSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= huaSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 215:
                // The x offset is fixed at 12 pixels left, while y still takes record entry 4.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                // setTileDiagonal added 24 to x, so the net x is half a tile right of the tile
                // corner.
                drawX = this.pixelX - TileMap.cameraX - 12;
                drawY = this.pixelY - TileMap.cameraY + this.stateData[4];
                this.hasTarget = false;
                this.pathDone = false;
                CartoonData.draw(g, hudieFrames, hudieSprite, hudieSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > hudieSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= hudieSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 216:
                // Pacing creatures mirror their sprite by direction: direction 1 sets hasTarget,
                // which draw receives as its first boolean.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX;
                drawY = this.pixelY - TileMap.cameraY;
                this.hasTarget = false;

                // updateCase flips direction between 1 and 3 at each anchor, so the sprite turns
                // around on arrival.
                if (this.direction == 1) {
                    this.hasTarget = true;
                }

                // Graphics anchor 3 combines HCENTER and VCENTER, so the shadow is centred on the
                // creature's point beneath the sprite.
                g.drawImage(GameCanvas.shadowImage, drawX, drawY, 3);
                CartoonData.draw(g, gouFrames, gouSprite, gouSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > gouSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= gouSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 217:
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX;
                drawY = this.pixelY - TileMap.cameraY;
                this.hasTarget = false;

                if (this.direction == 1) {
                    this.hasTarget = true;
                }

                CartoonData.draw(g, jiFrames, jiSprite, jiSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > jiSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= jiSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 218:
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX;
                // setTileBelow put pixelY one tile above the row, and adding 48 draws it one tile
                // below the row, the same spot setTileBelowRight would give.
                drawY = this.pixelY - TileMap.cameraY + 48;
                this.hasTarget = false;

                if (this.direction == 1) {
                    this.hasTarget = true;
                }

                CartoonData.draw(g, cunpanFrames, cunpanSprite, cunpanSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > cunpanSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= cunpanSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 219:
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX;
                drawY = this.pixelY - TileMap.cameraY;
                this.hasTarget = false;

                if (this.direction == 1) {
                    this.hasTarget = true;
                }

                CartoonData.draw(g, dengFrames, dengSprite, dengSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > dengSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= dengSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 220:
                // Faces by direction like the pacing kinds, though setState never calls
                // setDirection for this kind.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX;
                // Subtracting 72 undoes the three-row shift setState added, placing the sprite at
                // the record's own row.
                drawY = this.pixelY - TileMap.cameraY - 72;
                this.hasTarget = false;

                if (this.direction == 1) {
                    this.hasTarget = true;
                }

                CartoonData.draw(g, guangFrames, guangSprite, guangSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > guangSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= guangSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
                break;

            case 221:
                // Drawn like kind 216, with a centred shadow and a flip for direction 1; only the
                // movement rows differ.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                drawX = this.pixelX - TileMap.cameraX;
                drawY = this.pixelY - TileMap.cameraY;
                this.hasTarget = false;

                if (this.direction == 1) {
                    this.hasTarget = true;
                }

                // The shadow is drawn before the sprite so the sprite covers it.
                g.drawImage(GameCanvas.shadowImage, drawX, drawY, 3);
                CartoonData.draw(g, tuziFrames, tuziSprite, tuziSprite.frameIndices[this.speed][this.stepTimer], drawX, drawY, this.hasTarget, false);
                this.busy = false;

                if (++this.idleTicks > tuziSprite.frameFlags[this.speed][this.stepTimer]) {
                    ++this.stepTimer;
                    this.idleTicks = 0;

                    if (this.stepTimer >= tuziSprite.frameIndices[this.speed].length) {
                        this.stepTimer = 0;
                        this.busy = true;
                    }
                }
        }
    }

    /**
     * Per-tick logic for the kinds that move, change state or affect the hero. Kinds 5 and 6 need
     * none, and most scenery kinds only animate in paint. Several branches wait on busy, which
     * paint sets, so paint must run between updates for those transitions to fire.
     */
    public final void updateCase() {
        int oldX;
        int oldY;
        int targetX;
        int targetY;
        short nextStep;
        byte previousFacing;
        int playerX;
        int playerY;
        int distance;
        int currentX;

        // Kinds without a case here, including 10 and 200 to 215 other than 201, have no per-tick
        // logic.
        switch (this.state) {
            case 0:
                // Action 0 is parked, 1 is travelling and 2 has arrived and waits for the hero to
                // step off.
                switch (this.action) {
                    case 0:
                    default:
                        break;

                    case 1:
                        // A clear flag means travelling outward through the waypoint list; a set
                        // flag means travelling back toward the first pair.
                        if (PlayerSprite.queryFlag(this.state, (int)this.lastState) == 0L) {
                            oldX = this.pixelX;
                            oldY = this.pixelY;
                            // The tile being left goes back to 1 before moving, and the newly
                            // entered tile is cleared afterwards, so only the platform's current
                            // tile reads 0.
                            TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)1);
                            // hitPoints points at the row entry of the target pair and the column
                            // follows it, which is why the x target reads index hitPoints+1.
                            targetX = this.stateData[this.hitPoints + 1] * 24;
                            targetY = this.stateData[this.hitPoints] * 24;

                            // Only one axis moves per tick, x first then y, 8 pixels at a time.
                            // Waypoints are multiples of 24, so 8-pixel steps land exactly: for
                            // example, x from 48 to 96 takes 6 ticks.
                            if (this.pixelX < targetX) {
                                this.pixelX += 8;
                            } else if (this.pixelX > targetX) {
                                this.pixelX -= 8;
                            } else if (this.pixelY < targetY) {
                                this.pixelY += 8;
                            } else if (this.pixelY > targetY) {
                                this.pixelY -= 8;
                            }

                            // Re-derives the tile from the new pixels, so the tile cleared next is
                            // the one now under the platform.
                            this.syncTileFromPixels();
                            TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)0);
                            // Carry the player along with the platform
                            Game.hero.pixelX += this.pixelX - oldX;
                            Game.hero.pixelY += this.pixelY - oldY;
                            // The hero's tile is resynced after its pixels were shifted by the
                            // platform's move.
                            Game.hero.syncTileFromPixels();

                            // The hero is turned toward the remaining travel. The checks run in
                            // order and are not exclusive, so when both x and y still differ the
                            // vertical direction is set last and wins. The codes are 0 up, 1
                            // right, 2 down and 3 left, matching the pixel deltas.
                            if (oldX - targetX > 0) {
                                Game.hero.setDirection((byte)3);
                                Game.hero.updateFrame();
                            }

                            if (oldX - targetX < 0) {
                                Game.hero.setDirection((byte)1);
                                Game.hero.updateFrame();
                            }

                            if (oldY - targetY > 0) {
                                Game.hero.setDirection((byte)0);
                                Game.hero.updateFrame();
                            }

                            if (oldY - targetY < 0) {
                                Game.hero.setDirection((byte)2);
                                Game.hero.updateFrame();
                            }

                            // The cursor follows the hero and the camera is re-centred every tick
                            // of travel.
                            Game.instance.cursorX = Game.hero.pixelX;
                            Game.instance.cursorY = Game.hero.pixelY;
                            Game.instance.centerCamera();

                            // On reaching a waypoint, the index moves to the next pair. Past the
                            // end it stops: action 2, flag set, and index length-4 ready for the
                            // return. With length 8: index 4, then 6, then 8, which is 8 or more,
                            // so it parks and resets to 4.
                            if (this.pixelX == targetX && this.pixelY == targetY) {
                                this.hitPoints += 2;

                                if (this.hitPoints >= this.stateData.length) {
                                    this.action = 2;
                                    PlayerSprite.setFlag(this.state, (int)this.lastState, 1);
                                    this.hitPoints = (short)(this.stateData.length - 4);
                                }
                            }
                        } else {
                            // Mirror of the outward branch, with hitPoints moving down the list
                            // instead.
                            oldX = this.pixelX;
                            oldY = this.pixelY;
                            TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)1);
                            targetX = this.stateData[this.hitPoints + 1] * 24;
                            targetY = this.stateData[this.hitPoints] * 24;

                            if (this.pixelX < targetX) {
                                this.pixelX += 8;
                            } else if (this.pixelX > targetX) {
                                this.pixelX -= 8;
                            } else if (this.pixelY < targetY) {
                                this.pixelY += 8;
                            } else if (this.pixelY > targetY) {
                                this.pixelY -= 8;
                            }

                            this.syncTileFromPixels();
                            TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)0);
                            Game.hero.pixelX += this.pixelX - oldX;
                            Game.hero.pixelY += this.pixelY - oldY;
                            Game.hero.syncTileFromPixels();

                            if (oldX - targetX > 0) {
                                Game.hero.setDirection((byte)3);
                                Game.hero.updateFrame();
                            }

                            if (oldX - targetX < 0) {
                                Game.hero.setDirection((byte)1);
                                Game.hero.updateFrame();
                            }

                            if (oldY - targetY > 0) {
                                Game.hero.setDirection((byte)0);
                                Game.hero.updateFrame();
                            }

                            if (oldY - targetY < 0) {
                                Game.hero.setDirection((byte)2);
                                Game.hero.updateFrame();
                            }

                            Game.instance.cursorX = Game.hero.pixelX;
                            Game.instance.cursorY = Game.hero.pixelY;
                            Game.instance.centerCamera();

                            if (this.pixelX == targetX && this.pixelY == targetY) {
                                // Return trip example with length 8: from index 4 the platform
                                // reaches pair 4-5 and index becomes 2. It then reaches pair 2-3
                                // and index becomes 0, below 2, so it parks with the flag cleared
                                // and the index reset to 4.
                                this.hitPoints -= 2;

                                if (this.hitPoints < 2) {
                                    this.action = 2;
                                    PlayerSprite.setFlag(this.state, (int)this.lastState, 0);
                                    this.hitPoints = 4;
                                }
                            }
                        }
                        break;

                    case 2:
                        // Action 2 holds until the hero's point leaves the 24×24 tile, and only
                        // then returns to 0, where isIdle reports true.
                        if (!GameUtils.pointInRect(Game.hero.pixelX, Game.hero.pixelY, this.pixelX, this.pixelY, 24, 24)) {
                            this.action = 0;
                        }
                }

                return;

            case 1:
                // walkFrame counts down to 0 here; isIdle uses 0 as this kind's settled state.
                if (this.walkFrame > 0) {
                    --this.walkFrame;
                }

                switch (this.action) {
                    case 0:
                    case 1:
                    default:
                        break;

                    case 3:
                        // After a trigger, action 3 waits for busy, i.e. for the triggering row 0
                        // to play through once. Only then does it switch to row 2, save the flag
                        // and clear both blocked tiles.
                        if (this.busy) {
                            this.action = 1;
                            this.setSpeed((short)2);
                            PlayerSprite.setFlag(this.state, (int)this.lastState, 1);
                            TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)0);
                            TileMap.getInstance().setTileValue(this.tileRow, this.tileCol + 1, (short)0);
                        }
                }

                return;

            case 2:
                // Action 0 or 1 just cycles the blink counter 0 to 9. Actions 2 and 3 count past
                // 10, i.e. 11 updates from 0, before settling on the new state and saving it.
                switch (this.action) {
                    case 0:
                    case 1:
                        ++this.idleFrame;

                        if (this.idleFrame >= 10) {
                            this.idleFrame = 0;
                        }
                        break;

                    case 2:
                        // Turning on: after the count, action becomes 1 and flag 1, so paint
                        // switches from the grey blink to the outline cycle.
                        ++this.idleFrame;

                        if (this.idleFrame > 10) {
                            this.idleFrame = 0;
                            this.action = 1;
                            PlayerSprite.setFlag(this.state, (int)this.lastState, 1);
                        }
                        break;

                    case 3:
                        ++this.idleFrame;

                        // Turning off: after the count, action and flag both return to 0, and
                        // paint draws nothing.
                        if (this.idleFrame > 10) {
                            this.idleFrame = 0;
                            this.action = 0;
                            PlayerSprite.setFlag(this.state, (int)this.lastState, 0);
                        }
                }

                return;

            case 3:
                // Lit fire (action 1) cycles idleFrame 0 to 9, which paint reduces modulo 3 to
                // pick the strip frame.
                switch (this.action) {
                    case 0:
                    default:
                        break;

                    case 1:
                        ++this.idleFrame;

                        if (this.idleFrame >= 10) {
                            this.idleFrame = 0;
                        }
                }

                return;

            case 4:
                switch (this.action) {
                    case 0:
                    default:
                        break;

                    case 1:
                        // The next step in the four-step cycle decides the target row: base, one
                        // below or one above the record's row. For example, at index 1 the next
                        // index is 2, value 0, so the target is back to the base row.
                        nextStep = (short)((this.hitPoints + 1) % this.moveDirections.length);
                        targetY = this.stateData[2] * 24;

                        // Only the values 1 and 2 shift the target; 0 keeps the base row computed
                        // above.
                        switch (this.moveDirections[nextStep]) {
                            case 1:
                                targetY = (this.stateData[2] + 1) * 24;
                                break;

                            case 2:
                                targetY = (this.stateData[2] - 1) * 24;
                        }

                        // Moves 6 pixels per tick and returns until the target is reached, so a
                        // one-row move takes 24/6 = 4 ticks.
                        if (this.pixelY > targetY) {
                            this.pixelY -= 6;
                            return;
                        }

                        if (this.pixelY < targetY) {
                            this.pixelY += 6;
                            return;
                        }

                        // On arrival, the three tiles at the old row are cleared, the tile
                        // position is re-derived from pixels, and the three tiles at the new row
                        // are marked. Clearing must come before syncing, or the old tiles would
                        // stay marked.
                        TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)0);
                        TileMap.getInstance().setTileValue(this.tileRow + 1, this.tileCol, (short)0);
                        TileMap.getInstance().setTileValue(this.tileRow + 2, this.tileCol, (short)0);
                        this.syncTileFromPixels();
                        TileMap.getInstance().setTileValue(this.tileRow, this.tileCol, (short)1);
                        TileMap.getInstance().setTileValue(this.tileRow + 1, this.tileCol, (short)1);
                        TileMap.getInstance().setTileValue(this.tileRow + 2, this.tileCol, (short)1);
                        // The step index advances and the direction value of the new step is saved
                        // in the 2-bit field, which setState later maps back to a position.
                        this.hitPoints = nextStep;
                        PlayerSprite.setFlag(this.state, (int)this.lastState, this.moveDirections[this.hitPoints]);
                        this.action = 0;
                }

                return;

            case 5:
                return;

            case 6:
                return;

            case 7:
                switch (this.action) {
                    case 0:
                    case 1:
                    default:
                        break;

                    case 2:
                        if (this.busy) {
                            this.action = 1;
                            this.setSpeed((short)2);
                            PlayerSprite.setFlag(this.state, (int)this.lastState, 1);
                        }
                }

                return;

            case 8:
                switch (this.action) {
                    case 0:
                    case 1:
                    default:
                        break;

                    case 2:
                        if (PlayerSprite.queryFlag(this.state, (int)this.lastState) == 0L) {
                            this.action = 1;
                            PlayerSprite.setFlag(this.state, (int)this.lastState, 1);
                        } else {
                            this.action = 0;
                            PlayerSprite.setFlag(this.state, (int)this.lastState, 0);
                        }
                }

                return;

            case 201:
                // A hit needs three things at once: the hero's point inside the 32×16 box, the
                // latch open (idleFrame 0), and getRectCount with last argument 0 reporting at
                // least one rectangle for the frame now showing. The latch closes at once, so
                // overlapping frames in one cycle hit only once.
                if (GameUtils.pointInRect(Game.hero.pixelX, Game.hero.pixelY, this.pixelX - this.halfWidth, this.pixelY - this.halfHeight, this.halfWidth << 1, this.halfHeight << 1) && this.idleFrame == 0 && CartoonData.getRectCount(penghuoSprite, this.speed, this.stepTimer, 0) > 0) {
                    this.idleFrame = 1;

                    // The hero's stepCount drops by healStep, which is capped at 4 and at
                    // stepCount-1, so it never goes below 1. At 1 no damage is dealt. For example,
                    // 10 becomes 6, and 3 becomes 1.
                    if (Game.hero.stepCount > 1) {
                        Game.hero.hitTimer = 10;
                        Game.hero.healStep = 4;

                        if (Game.hero.stepCount <= Game.hero.healStep) {
                            Game.hero.healStep = (short)(Game.hero.stepCount - 1);
                        }

                        // The reduced value is passed to setHealth after stepCount itself is
                        // updated.
                        Game.hero.stepCount -= Game.hero.healStep;
                        Game.hero.setHealth(Game.hero.stepCount);
                    }

                    // Push the player back against its facing direction
                    switch (Game.hero.getDirection()) {
                        // Direction 0 pushes +10 in y and 3 pushes +10 in x, each opposite the
                        // matching facing; tryMove decides whether the push is taken.
                        case 0:
                            Game.hero.tryMove((short)0, (short)10);
                            break;

                        case 1:
                            Game.hero.tryMove((short)-10, (short)0);
                            break;

                        case 2:
                            Game.hero.tryMove((short)0, (short)-10);
                            break;

                        case 3:
                            Game.hero.tryMove((short)10, (short)0);
                    }
                }

                return;

            case 216:
                // When both anchors share the same x there is nowhere to walk, and the creature
                // just stays on its resting row.
                if (this.anchors[0][0] != this.anchors[1][0]) {
                    switch (this.speed) {
                        case 0:
                            // Resting: every third update draws a random destination, 0 or 1.
                            // Walking starts only when it differs from the current one, so on
                            // average half the draws leave it resting.
                            ++this.walkFrame;

                            if (this.walkFrame >= 3) {
                                this.walkFrame = 0;
                                previousFacing = this.facing;
                                // The result is used as an anchors index, so only 0 and 1 are
                                // valid here.
                                this.facing = (byte)(GameUtils.randomNonNegative() % 2);

                                if (previousFacing != this.facing) {
                                    this.setSpeed((short)1);
                                }
                            }

                            return;

                        case 1:
                            // Walking moves 3 pixels a tick, left for direction 3 and right
                            // otherwise.
                            if (this.direction == 3) {
                                this.pixelX -= 3;
                            } else {
                                this.pixelX += 3;
                            }

                            // Within 3 pixels of the destination x, it snaps to that anchor's
                            // exact x and y, so a step that would overshoot still ends on the
                            // anchor.
                            if (Math.abs(this.pixelX - this.anchors[this.facing][0]) <= 3) {
                                this.pixelX = this.anchors[this.facing][0];
                                this.pixelY = this.anchors[this.facing][1];

                                // Direction flips on arrival so the next walk, and the sprite's
                                // mirror, point back toward the other anchor.
                                if (this.direction == 3) {
                                    this.direction = 1;
                                } else {
                                    this.direction = 3;
                                }

                                this.setSpeed((short)0);
                            }

                            this.syncTileFromPixels();
                    }
                }

                return;

            case 217:
                // Phase 0 watches the hero's distance; phases 1 and 2 carry the creature to the
                // opposite anchor and then return to 0.
                switch (this.phase) {
                    case 0:
                        playerX = Game.hero.pixelX;
                        playerY = Game.hero.pixelY;

                        // The distance is measured to a point one tile below pixelY and triggers
                        // under 40 pixels. For example, dx 24 and dy 32 give exactly 40, which
                        // does not trigger.
                        if ((distance = (int)Trig.sqrt((this.pixelX - playerX) * (this.pixelX - playerX) + (this.pixelY + 24 - playerY) * (this.pixelY + 24 - playerY))) < 40) {
                            currentX = this.pixelX;

                            // Starting exactly at anchor 0 sends it toward anchor 1; any other x,
                            // including an overshoot from the last walk, sends it toward anchor 0.
                            if (currentX == this.anchors[0][0]) {
                                this.phase = 1;
                                this.direction = 1;
                            } else {
                                this.phase = 2;
                                this.direction = 3;
                            }

                            this.setSpeed((short)1);
                            return;
                        }

                        break;

                    case 1:
                        // There is no snapping: it stops on the first tick at or past anchor 1's x
                        // and keeps whatever overshoot stepSizes produced.
                        this.pixelX += Walker.stepSizes[this.pathStep][0];

                        if (this.pixelX >= this.anchors[1][0]) {
                            this.phase = 0;
                            this.setSpeed((short)0);
                            this.direction = 3;
                            return;
                        }

                        break;

                    case 2:
                        // Return walk toward anchor 0, ending on the first tick at or before its x
                        // and turning to face direction 1.
                        this.pixelX -= Walker.stepSizes[this.pathStep][0];

                        if (this.pixelX <= this.anchors[0][0]) {
                            this.phase = 0;
                            this.setSpeed((short)0);
                            this.direction = 1;
                            return;
                        }
                }

                return;

            case 221:
                // The mirror of kind 216 with the rows swapped: row 0 walks and row 3 rests.
                if (this.anchors[0][0] != this.anchors[1][0]) {
                    switch (this.speed) {
                        case 0:
                            // Walking: 3 pixels per tick, snapping and flipping direction once
                            // within 3 pixels of the destination anchor's x.
                            if (this.direction == 3) {
                                this.pixelX -= 3;
                            } else {
                                this.pixelX += 3;
                            }

                            if (Math.abs(this.pixelX - this.anchors[this.facing][0]) <= 3) {
                                this.pixelX = this.anchors[this.facing][0];
                                this.pixelY = this.anchors[this.facing][1];

                                if (this.direction == 3) {
                                    this.direction = 1;
                                } else {
                                    this.direction = 3;
                                }

                                this.setSpeed((short)3);
                            }

                            this.syncTileFromPixels();
                            break;

                        case 3:
                            // Resting: every third update draws a random destination and starts
                            // walking only if it changed.
                            ++this.walkFrame;

                            if (this.walkFrame >= 3) {
                                this.walkFrame = 0;
                                previousFacing = this.facing;
                                this.facing = (byte)(GameUtils.randomNonNegative() % 2);

                                if (previousFacing != this.facing) {
                                    this.setSpeed((short)0);
                                }
                            }
                    }

                    return;
                }
        }
    }

    /**
     * Reports whether the object has settled, i.e. whether a pending action or animation has
     * finished. Any kind without a case here always reads as not idle.
     */
    public final boolean isIdle() {
        // Kinds 0, 4 and 7 are settled at action 0; kind 1 once walkFrame is 0; kind 8 at action 0
        // or 1.
        switch (this.state) {
            case 0:
                if (this.action == 0) {
                    return true;
                }

                break;

            // walkFrame is never raised in this class, so after setState this kind reads idle.
            case 1:
                if (this.walkFrame == 0) {
                    return true;
                }

                break;

            case 4:
                if (this.action == 0) {
                    return true;
                }

                break;

            // A wall is settled when in the same state paint draws it in: action 1, or action 3
            // with record entry 6 equal to 1.
            case 6:
                if (this.action == 1) {
                    return true;
                }

                if (this.action == 3 && this.stateData[6] == 1) {
                    return true;
                }

                break;

            case 7:
                if (this.action == 0) {
                    return true;
                }

                break;

            // Kind 8 is busy only during action 2, the single update in which updateCase toggles
            // it.
            case 8:
                if (this.action < 2) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Starts the reaction of this object to a trigger. The returned boolean is true for most
     * kinds; for kinds 1, 2, 4, 7, 8 and 9 it is true only when trigger equals 1, and kind 0
     * always returns false.
     */
    public final boolean handleInput(short trigger, short variant) {
        // Resets the shared counter, so blink and step timings start from zero on each trigger.
        this.idleFrame = 0;

        switch (this.state) {
            case 0:
                this.action = 1;
                return false;

            // Only an unopened object (flag 0) is set to row 0 and action 3; updateCase then
            // finishes the opening once row 0 completes.
            case 1:
                if (PlayerSprite.queryFlag(this.state, (int)this.lastState) == 0L) {
                    this.setSpeed((short)0);
                    this.action = 3;
                }

                if (trigger == 1) {
                    return true;
                }

                return false;

            // Toggles the switch: off goes to the turning-on action 2 and on goes to the
            // turning-off action 3. updateCase completes either one after the count.
            case 2:
                if (PlayerSprite.queryFlag(this.state, (int)this.lastState) == 0L) {
                    this.action = 2;
                } else {
                    this.action = 3;
                }

                if (trigger == 1) {
                    return true;
                }

                return false;

            // Lighting saves the flag at once; paint starts the flame through the action set here.
            case 3:
                this.action = 1;
                PlayerSprite.setFlag(this.state, (int)this.lastState, 1);
                return true;

            // Starts one step of the column's cycle; updateCase moves it and saves the new step.
            case 4:
                this.action = 1;

                if (trigger == 1) {
                    return true;
                }

                return false;

            case 5:
                this.action = 1;
                PlayerSprite.setFlag(this.state, (int)this.lastState, 1);
                return true;

            // variant picks the wall state 1, 2 or 3 and saves it in the 2-bit field. Any other
            // variant changes nothing but still returns true.
            case 6:
                switch (variant) {
                    case 0:
                        this.action = 1;
                        PlayerSprite.setFlag(this.state, (int)this.lastState, 1);
                        break;

                    case 1:
                        this.action = 2;
                        PlayerSprite.setFlag(this.state, (int)this.lastState, 2);
                        break;

                    case 2:
                        this.action = 3;
                        PlayerSprite.setFlag(this.state, (int)this.lastState, 3);
                }

                return true;

            case 7:
                this.setSpeed((short)0);
                this.action = 2;

                if (trigger == 1) {
                    return true;
                }

                return false;

            case 8:
                this.action = 2;

                if (trigger == 1) {
                    return true;
                }

                return false;

            // Kind 9 only reacts here and in the flag helpers; setState has no setup branch for
            // it.
            case 9:
                if (PlayerSprite.queryFlag(this.state, (int)this.lastState) == 0L) {
                    this.action = 3;
                }

                if (trigger == 1) {
                    return true;
                }

                return false;
        }

        // Kinds without a case here, such as 5 and the scenery kinds, accept any trigger without
        // changing state.
        return true;
    }

    /**
     * Maps each kind to the width of its saved field in Game's bit store: 1 bit for kinds 0 to 3,
     * 5 and 7 to 9, and 2 bits for kinds 4 and 6, whose states go beyond on/off.
     */
    public static long queryFlag(int type, int id) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
                // The width is the last argument; type and id pick the field.
                return Game.instance.getBitField(type, id, 1);

            case 4:
            case 6:
                // Two-bit fields hold 0 to 3, enough for the column's 0, 1, 2 and the wall's 1, 2,
                // 3.
                return Game.instance.getBitField(type, id, 2);

            // Kinds without saved state always read 0, so their setState branches take the
            // clear-flag path.
            default:
                return 0L;
        }
    }

    /**
     * Writes progress under the same kind-to-width mapping queryFlag reads with; kinds not listed
     * are ignored.
     */
    public static void setFlag(int type, int id, int value) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
                // One-bit kinds are written with 0 or 1 only in this class.
                Game.instance.setBitField(type, id, value, 1);
                break;

            case 4:
            case 6:
                Game.instance.setBitField(type, id, value, 2);
        }
    }

    /**
     * Pixel point is half a tile right of the column's corner and one tile above the row: row 3,
     * col 1 gives (36, 48).
     */
    private void setTileBelow(int row, int col) {
        Object placeholder = null;

        // While GameCanvas.isBusy() is true, the position is left unchanged.
        if (GameCanvas.isBusy()) {
            return;
        }

        this.tileCol = col;
        this.tileRow = row;
        this.pixelX = this.tileCol * 24 + 12;
        this.pixelY = this.tileRow * 24 - 24;
    }

    /**
     * Pixel point is half a tile right and one tile below the row's top: row 3, col 1 gives (36,
     * 96).
     */
    private void setTileBelowRight(int row, int col) {
        this.tileCol = col;
        this.tileRow = row;
        this.pixelX = this.tileCol * 24 + 12;
        this.pixelY = this.tileRow * 24 + 24;
    }

    /**
     * Pixel point is the tile's top-left corner: row 3, col 1 gives (24, 72).
     */
    private void setTileOrigin(int row, int col) {
        this.tileCol = col;
        this.tileRow = row;
        this.pixelX = this.tileCol * 24;
        this.pixelY = this.tileRow * 24;
    }

    /**
     * Pixel point is one tile right and one tile down from the corner: row 3, col 1 gives (48,
     * 96).
     */
    private void setTileDiagonal(int row, int col) {
        this.tileCol = col;
        this.tileRow = row;
        this.pixelX = this.tileCol * 24 + 24;
        this.pixelY = this.tileRow * 24 + 24;
    }
}
