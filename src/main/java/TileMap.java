/*
 * Loads a level's tile map from a binary resource into an array of SpriteSheet layers and draws it
 * in two forms. One is a full-screen scene at 24 pixels per tile, shown through a shared Scroller
 * buffer and overlaid with markers, sprites, actors and drifting sparks. The other is a framed
 * minimap at 12 pixels per cell with place labels and a hero icon. selectMapForLevel must set
 * mapId before loadFloorTiles and loadMapData, and loadMap must run before buildLowerSprites and
 * buildUpperSprites, which turn sprite layers into position lists and drop those layers.
 * isWalkableCell is the shared cell query for drawing and lookups, and the camera and minimap
 * offsets are kept inside map bounds by clampCamera, moveCamera and centerCamera.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single shared object, reached through getInstance. The camera, view size and scroller are
 * static, while layer data, sprite lists and the minimap state are per instance.
 */
public final class TileMap {
    /**
     * Created on the first getInstance call; the constructor is private, so that call is the only
     * place an instance is made.
     */
    public static TileMap instance = null;
    /**
     * Created or adopted from Scroller.instance on the first paintScene, and then reused for every
     * later frame.
     */
    private static Scroller scroller;
    private CartoonData mapFile = null;
    /**
     * Copied from Game.screenWidth and Game.screenHeight in the constructor. Used to clamp the
     * camera, to size the scroller buffer and to clip scene drawing.
     */
    private static short viewWidth;
    private static short viewHeight;
    /**
     * Top-left corner of the scene view in world pixels, at 24 per tile. It is set by
     * centerCamera, and paintScene subtracts it from every world position.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Filled by loadMap. Index 0 is the floor layer whose size bounds every cell lookup, and
     * mainLayer holds the cell codes. Sprite layers are set to null once their lists are built.
     */
    public SpriteSheet[] layers = null;
    /**
     * Drawn once for each spark when sparkEnabled is set; updateWaterImage loads it or clears it.
     */
    private Image sparkImage = null;
    private Image[] tileImages = null;
    /**
     * Spark positions in world pixels, moved left by sparkSpeed on each paintScene.
     */
    private short[] sparkX = null;
    private short[] sparkY = null;
    private short[] sparkSpeed = null;
    /**
     * Scratch value in paintTileRegion: the floor cell code minus one, so -1 marks an empty cell.
     */
    private short tileIndex = 0;
    /**
     * Layer indices found by loadMap. Here 0 also means none, so buildLowerSprites and
     * buildUpperSprites skip a sprite layer that sits at index 0.
     */
    private byte lowerLayer = 0;
    private byte upperLayer = 0;
    private byte mainLayer = 0;
    /**
     * First counted in loadMap to size lowerSprites, then reused as the fill cursor in
     * buildLowerSprites.
     */
    private short lowerSpriteCount = 0;
    /**
     * One record per sprite: frame id, x, bottom-edge y and flip mask. They are built row by row,
     * so bottom y never decreases along the array, which the depth merge in paintScene needs.
     */
    private short[][] lowerSprites = null;
    /**
     * Indexed by mapId, from 0 to 8. Each row lists the floor tile numbers that loadFloorTiles
     * loads for that map, so the row length is the number of floor images.
     */
    private short[][] floorTileIds = new short[][]{{0}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6}, {0, 1}, {0}, {0, 1, 2}, {0}, {0, 1}, {0}};
    /**
     * Stays -1 until selectMapForLevel runs. floorTileIds and the resource paths need a value from
     * 0 to 8.
     */
    public short mapId = -1;
    /**
     * Passed to CartoonData.loadAtlas. A value of 4 also overrides the scene background colour in
     * paintTileRegion.
     */
    public static short theme = 0;
    private short upperSpriteCount = 0;
    private short[][] upperSprites = null;
    /**
     * A nonzero value makes paintScene draw the backdrop and the upper sprites. A value of 1 also
     * changes the background fill in paintTileRegion.
     */
    public byte mode = 0;
    private short[] ambientX = null;
    private short[] ambientY = null;
    private byte[] ambientType = null;
    public static Image[] lightImages;
    private static Image wallImage;
    private static Image playerIcon;
    public int playerX;
    public int playerY;
    /**
     * Top-left corner of the minimap view in minimap pixels, at 12 per cell, recomputed from
     * playerX and playerY by clampCamera.
     */
    private int viewOffsetX;
    private int viewOffsetY;
    /**
     * Size of the minimap view in pixels. The defaults are 16 × 12 and 20 × 12, and clampCamera
     * shrinks them for small maps.
     */
    private int viewPixelWidth = 192;
    private int viewPixelHeight = 240;
    private Image frameImage;
    /**
     * One AnimationPlayer per marker style in paintScene, each created the first time its style
     * appears in the grid.
     */
    private static AnimationPlayer markerSprite = null;
    private static AnimationPlayer arrowSprite = null;
    private static AnimationPlayer bubbleSprite = null;
    private static AnimationPlayer pulseSprite = null;
    private CartoonData spriteData;
    private Image[] spriteFrames;
    public static boolean sparkEnabled = false;
    /**
     * Scratch state shared by paintMap, paintScene, paintTileRegion and paintLowerSprite. Each
     * method sets these before reading them, and drawX and drawY are overwritten by sprite
     * drawing.
     */
    private int columnCount = 0;
    private int rowCount = 0;
    private int startCol = 0;
    private int endCol = 0;
    private int startRow = 0;
    private int endRow = 0;
    private int drawX = 0;
    private int drawY = 0;
    private int clipWidth = 0;
    private int clipHeight = 0;

    private short frameIndex = 0;

    /**
     * Lazily creates the single instance and returns the same object on every later call.
     */
    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    /**
     * Takes the current screen size as the view size and resets the camera to the origin.
     */
    private TileMap() {
        try {
            viewWidth = Game.screenWidth;
            viewHeight = Game.screenHeight;
            cameraX = 0;
            cameraY = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run before sparks are drawn. Each of the three sparks starts at the right screen edge
     * in world coordinates, at a random height within the view. Its speed is randomNonNegative() %
     * 8 + 3, which gives 3 to 10 pixels per frame. The four ambient points are placed in screen
     * coordinates without the camera.
     */
    public final void initSparks() {
        this.sparkX = new short[3];
        this.sparkY = new short[3];
        this.sparkSpeed = new short[3];

        for (int i = this.sparkX.length - 1; i >= 0; --i) {
            this.sparkX[i] = (short) ((Game.screenWidth + cameraX));
            this.sparkY[i] = (short) (GameUtils.randomNonNegative() % viewHeight + cameraY);
            this.sparkSpeed[i] = (short) (GameUtils.randomNonNegative() % 8 + 3);
        }

        this.ambientX = new short[4];
        this.ambientY = new short[4];
        this.ambientType = new byte[4];

        for (int i = this.ambientX.length - 1; i >= 0; --i) {
            this.ambientX[i] = (short) (GameUtils.randomNonNegative() % Game.screenWidth);
            this.ambientY[i] = (short) (GameUtils.randomNonNegative() % viewHeight);
            this.ambientType[i] = (byte) (GameUtils.randomNonNegative() % 3);
        }

    }

    /**
     * Maps a level number to one of nine map ids. Level 16 or 17 gives map 8, and a level not
     * listed leaves mapId as it was. For example, level 22 sets mapId to 7.
     */
    public final void selectMapForLevel(int level) {
        switch (level) {
            case 0:
                this.mapId = 0;
                return;
            case 1:
            case 2:
            case 10:
            case 11:
                this.mapId = 1;
                return;
            case 3:
            case 4:
            case 18:
            case 19:
            case 20:
            case 21:
            case 29:
            case 30:
                this.mapId = 2;
                return;
            case 5:
            case 6:
                this.mapId = 3;
                return;
            case 7:
            case 8:
            case 9:
            case 26:
                this.mapId = 4;
                return;
            case 12:
                this.mapId = 5;
                return;
            case 13:
            case 14:
            case 25:
                this.mapId = 6;
                return;
            case 15:
            case 22:
            case 23:
            case 24:
            case 27:
            case 28:
                this.mapId = 7;
                return;
            case 16:
            case 17:
                this.mapId = 8;
            default:
        }
    }

    /**
     * Builds one path per tile number listed for the current map; map 1 with tile 2 gives
     * "/map1/floor_2_1.mpng". It then hands the images to the floor layer. loadMap and
     * selectMapForLevel must have run first.
     */
    public final void loadFloorTiles() {
        Image[] floorImages = new Image[this.floorTileIds[this.mapId].length];

        for (int i = floorImages.length - 1; i >= 0; --i) {
            floorImages[i] = PackedImage.loadResourceImage((new StringBuffer()).append("/map").append(this.mapId).append("/floor_").append(this.floorTileIds[this.mapId][i]).append("_1.mpng").toString());
        }

        this.layers[0].splitArray(floorImages);
    }

    /**
     * Returns early for level 9, for maps with fewer than four layers and when layer 3 is absent.
     * For maps 4 and 5 it splits one image into layer 3 while lightImages is null, and for any
     * other map it clears lightImages.
     */
    public final void updateLightOverlay() {
        // Game.pendingValue is the level number; level 9 shares map 4 but has no lamp overlay.
        if (Game.pendingValue == 9) {
            return;
        }
        if (this.layers.length < 4) {
            return;
        }
        if (this.layers[3] == null) {
            return;
        }
        // getInstance() is this same singleton, so this reads the current mapId.
        if (getInstance().mapId != 4 && getInstance().mapId != 5) {
            lightImages = null;
        } else {
            if (lightImages == null) {
                Image[] lights = new Image[1];
                lights[0] = PackedImage.loadResourceImage("/dengguang_0_1.mpng");
                this.layers[3].splitSingle(lights[0]);
                lights[0] = null;
                return;
            }
        }
    }

    /**
     * Reads "/map/map_<mapId>.ct" and builds tileImages from the matching atlas image and theme.
     * mapFile is cleared straight after, so only the frames that sprite drawing indexes are kept.
     */
    public final void loadMapData() {
        this.mapFile = CartoonData.load((new StringBuffer()).append("/map/map_").append(this.mapId).append(".ct").toString());
        this.tileImages = CartoonData.loadAtlas(this.mapFile, (new StringBuffer()).append("/map/map_").append(this.mapId).append("_0_1.mpng").toString(), theme);
        this.mapFile = null;
    }

    /**
     * Only levels 0, 10, 11 and 12 get the spark image; any other level gets null. Because
     * paintScene draws sparkImage whenever sparkEnabled is set, the flag has to agree with this
     * choice.
     */
    public final void updateWaterImage(int level) {
        if (level != 0 && level != 10 && level != 11 && level != 12) {
            this.sparkImage = null;
        } else {
            this.sparkImage = PackedImage.loadResourceImage("/wu02_1.mpng");
        }
    }

    /**
     * Each image loads only while its field is null, so repeated calls reuse what is already
     * loaded.
     */
    public final void loadOverlayImages() {
        if (wallImage == null) {
            wallImage = PackedImage.loadResourceImage("/Map_01_1.mpng");
        }

        if (playerIcon == null) {
            playerIcon = PackedImage.loadResourceImage("/Map_04_1.mpng");
        }

        if (this.frameImage == null) {
            this.frameImage = PackedImage.loadResourceImage("/jiao_1.mpng");
        }

    }

    /**
     * Centres the minimap view on playerX and playerY and clamps it to the map. On the main layer,
     * frameHeight counts columns and frameWidth counts rows. Example: with 30 columns the map is
     * 360 px wide and the view 192, half of it 96. A playerX of 50 gives offset 0, 300 is at least
     * 360 - 96 = 264 and gives 360 - 192 = 168, and 200 gives 104.
     */
    public final void clampCamera() {
        short visibleCols = 16;
        short visibleRows = 20;
        if (this.layers[this.mainLayer].frameHeight < 16) {
            visibleCols = this.layers[this.mainLayer].frameHeight;
        }

        if (this.layers[this.mainLayer].frameWidth < 20) {
            visibleRows = this.layers[this.mainLayer].frameWidth;
        }

        this.viewPixelWidth = visibleCols * 12;
        this.viewPixelHeight = visibleRows * 12;


        if (this.playerX <= this.viewPixelWidth >> 1) {
            this.viewOffsetX = 0;
        } else if (this.playerX >= this.layers[this.mainLayer].frameHeight * 12 - (this.viewPixelWidth >> 1)) {
            this.viewOffsetX = this.layers[this.mainLayer].frameHeight * 12 - this.viewPixelWidth;
        } else {
            this.viewOffsetX = this.playerX - (this.viewPixelWidth >> 1);
        }

        if (this.playerY <= this.viewPixelHeight >> 1) {
            this.viewOffsetY = 0;
        } else if (this.playerY >= this.layers[this.mainLayer].frameWidth * 12 - (this.viewPixelHeight >> 1)) {
            this.viewOffsetY = this.layers[this.mainLayer].frameWidth * 12 - this.viewPixelHeight;
        } else {
            this.viewOffsetY = this.playerY - (this.viewPixelHeight >> 1);
        }

    }

    /**
     * Returns at once when GameCanvas.checkIntegrity6() is true. Otherwise it shifts playerX and
     * playerY by the deltas in minimap pixels. It clamps each to between half the view and the map
     * extent minus half the view, so clampCamera then always takes its centring branch except at
     * the edges.
     */
    public final void moveCamera(int deltaX, int deltaY) {
        Object unused = null;
        if (GameCanvas.checkIntegrity6()) {
            return;
        }
        if (deltaX != 0) {
            getInstance().playerX += deltaX;
            if (getInstance().playerX < this.viewPixelWidth >> 1) {
                getInstance().playerX = this.viewPixelWidth >> 1;
            }

            if (getInstance().playerX > this.layers[this.mainLayer].frameHeight * 12 - (this.viewPixelWidth >> 1)) {
                getInstance().playerX = this.layers[this.mainLayer].frameHeight * 12 - (this.viewPixelWidth >> 1);
            }
        }

        if (deltaY != 0) {
            getInstance().playerY += deltaY;
            if (getInstance().playerY < this.viewPixelHeight >> 1) {
                getInstance().playerY = this.viewPixelHeight >> 1;
            }

            if (getInstance().playerY > this.layers[this.mainLayer].frameWidth * 12 - (this.viewPixelHeight >> 1)) {
                getInstance().playerY = this.layers[this.mainLayer].frameWidth * 12 - (this.viewPixelHeight >> 1);
            }
        }

        this.clampCamera();
    }

    /**
     * Draws the minimap centred on the screen. It draws one 12-pixel square per visible cell, then
     * the grid labels, the hero icon, a triple border with corner images, and arrows on any side
     * where more map can be scrolled into view.
     */
    public final void paintMap(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        short visibleCols = 16;
        short visibleRows = 20;
        if (this.layers[this.mainLayer].frameHeight < 16) {
            visibleCols = this.layers[this.mainLayer].frameHeight;
        }

        if (this.layers[this.mainLayer].frameWidth < 20) {
            visibleRows = this.layers[this.mainLayer].frameWidth;
        }

        this.clipWidth = visibleCols * 12;
        this.clipHeight = visibleRows * 12;
        // The shift applies after the subtraction. For example, a 240-pixel screen and a 192-pixel
        // view give (240 - 192) >> 1 = 24.
        this.drawX = Game.screenWidth - this.clipWidth >> 1;
        this.drawY = Game.screenHeight - this.clipHeight >> 1;
        graphics.setClip(this.drawX, this.drawY, this.clipWidth, this.clipHeight);
        // The end indices include a partly visible cell. For example, offset 104 gives startCol 8
        // and endCol 296 / 12 = 24, so 17 columns are drawn and the clip trims the last one.
        this.startCol = this.viewOffsetX / 12;
        this.endCol = (this.viewOffsetX + this.viewPixelWidth) / 12;
        this.startRow = this.viewOffsetY / 12;
        this.endRow = (this.viewOffsetY + this.viewPixelHeight) / 12;
        if (this.startCol < 0) {
            this.startCol = 0;
        }

        if (this.endCol >= this.layers[this.mainLayer].frameHeight) {
            this.endCol = this.layers[this.mainLayer].frameHeight - 1;
        }

        if (this.startRow < 0) {
            this.startRow = 0;
        }

        if (this.endRow >= this.layers[this.mainLayer].frameWidth) {
            this.endRow = this.layers[this.mainLayer].frameWidth - 1;
        }

        this.columnCount = 0;
        this.rowCount = 0;

        for (int row = this.startRow; row <= this.endRow; ++row) {
            this.columnCount = 0;

            for (int col = this.startCol; col <= this.endCol; ++col) {
                if (this.isWalkableCell(row, col)) {
                    // Shifts the whole grid left by the offset's remainder. With offset 104, 104 %
                    // 12 = 8, so the first column starts 8 px before drawX and is clipped.
                    int cellX = this.drawX + this.columnCount * 12 - this.viewOffsetX % 12;
                    int cellY = this.drawY + this.rowCount * 12 - this.viewOffsetY % 12;
                    graphics.drawImage(wallImage, cellX, cellY, 0);
                } else {
                    int cellX = this.drawX + this.columnCount * 12 - this.viewOffsetX % 12;
                    int cellY = this.drawY + this.rowCount * 12 - this.viewOffsetY % 12;
                    // A cell holding a code from 1 to 10 is filled, with a strip along each edge
                    // and a square at each corner that touches a walkable neighbour. A neighbour
                    // off the map counts as not walkable, so map edges get no strip.
                    graphics.setColor(224360);
                    graphics.fillRect(cellX, cellY, 12, 12);
                    graphics.setColor(8411676);
                    // outline the edges and corners that touch walkable neighbours
                    if (this.isWalkableCell(row - 1, col)) {
                        graphics.fillRect(cellX, cellY, 12, 2);
                    }

                    if (this.isWalkableCell(row + 1, col)) {
                        graphics.fillRect(cellX, cellY + 10, 12, 2);
                    }

                    if (this.isWalkableCell(row, col - 1)) {
                        graphics.fillRect(cellX, cellY, 2, 12);
                    }

                    if (this.isWalkableCell(row, col + 1)) {
                        graphics.fillRect(cellX + 10, cellY, 2, 12);
                    }

                    if (this.isWalkableCell(row - 1, col - 1)) {
                        graphics.fillRect(cellX, cellY, 2, 2);
                    }

                    if (this.isWalkableCell(row - 1, col + 1)) {
                        graphics.fillRect(cellX + 10, cellY, 2, 2);
                    }

                    if (this.isWalkableCell(row + 1, col - 1)) {
                        graphics.fillRect(cellX, cellY + 10, 2, 2);
                    }

                    if (this.isWalkableCell(row + 1, col + 1)) {
                        graphics.fillRect(cellX + 10, cellY + 10, 2, 2);
                    }

                    // Only codes 4 to 10 get the round dot, because the test is code - 1 between 3
                    // and 9.
                    if (this.layers[this.mainLayer].offsets[row][col] - 1 >= 3 && this.layers[this.mainLayer].offsets[row][col] - 1 <= 9) {
                        graphics.setColor(65280);
                        graphics.fillArc(cellX + 2, cellY + 2, 7, 7, 0, 360);
                    }
                }

                ++this.columnCount;
            }

            ++this.rowCount;
        }

        // Each grid row is drawn as a label. Column 3 holds its cell column and column 2 its cell
        // row, with -1 in either one falling back to column 1 or column 0. Column 6 indexes the
        // place name, and column 11 picks the style.
        if (Game.instance.grid != null) {
            for (int i = Game.instance.grid.length - 1; i >= 0; --i) {
                int labelX = this.drawX + Game.instance.grid[i][3] * 12 + 6 - this.viewOffsetX;
                if (Game.instance.grid[i][3] == -1) {
                    labelX = this.drawX + Game.instance.grid[i][1] * 12 + 6 - this.viewOffsetX;
                }

                // Styles -1 to 3 set the arrow orientation and the text anchor. Any other style
                // draws nothing.
                switch (Game.instance.grid[i][11]) {
                    case -1: {
                        int labelY = this.drawY + Game.instance.grid[i][2] * 12 + 3 - this.viewOffsetY;
                        if (Game.instance.grid[i][2] == -1) {
                            labelY = this.drawY + Game.instance.grid[i][0] * 12 + 3 - this.viewOffsetY;
                            graphics.drawImage(Game.imgCharacter, labelX - 6, labelY, 0);
                        } else {
                            graphics.drawImage(Game.imgCharacter, labelX - 12, labelY, 0);
                        }

                        // pendingValue is the level; levels 5 and 6 (both map 3) shift their door labels.
                        if (Game.pendingValue == 6) {
                            labelX += Game.arrowShift;
                        }

                        if (Game.pendingValue == 5) {
                            labelX -= Game.arrowShift;
                        }

                        graphics.setColor(16767884);
                        // Anchor 17 is HCENTER | TOP, so the name is centred on labelX.
                        graphics.drawString(Game.getPlaceName(Game.instance.grid[i][6]), labelX, labelY + 5 - Game.lineHeight, 17);
                        break;
                    }
                    case 0: {
                        int labelY = this.drawY + Game.instance.grid[i][2] * 12 + 3 - this.viewOffsetY;
                        graphics.drawImage(Game.arrowImage, labelX, labelY, 0);
                        graphics.setColor(16767884);
                        graphics.drawString(Game.getPlaceName(Game.instance.grid[i][6]), labelX, labelY + 8, 17);
                        break;
                    }
                    case 1: {
                        int labelY = this.drawY + Game.instance.grid[i][2] * 12 + 6 - this.viewOffsetY;
                        int arrowX = this.drawX + Game.instance.grid[i][3] * 12 + 8 - this.viewOffsetX - Game.arrowShift - 5;
                        GameUtils.drawSubImage(graphics, Game.arrowImage, arrowX, labelY, 0, GameUtils.transformRot270);
                        graphics.setColor(16767884);
                        // Anchor 24 is RIGHT | TOP, which ends the text just left of the rotated
                        // arrow.
                        graphics.drawString(Game.getPlaceName(Game.instance.grid[i][6]), arrowX - 10, labelY + (5 - Game.lineHeight >> 1), 24);
                        break;
                    }
                    case 2: {
                        int labelY = this.drawY + Game.instance.grid[i][2] * 12 + 8 - this.viewOffsetY;
                        GameUtils.drawSubImage(graphics, Game.arrowImage, labelX, labelY - 10, 0, GameUtils.transformMirrorRot180);
                        graphics.setColor(16767884);
                        // Anchor 33 is HCENTER | BOTTOM, which places the text above the arrow.
                        graphics.drawString(Game.getPlaceName(Game.instance.grid[i][6]), labelX - 6, labelY - 8, 33);
                        break;
                    }
                    case 3: {
                        int labelY = this.drawY + Game.instance.grid[i][2] * 12 + 6 - this.viewOffsetY;
                        int arrowX = this.drawX + Game.instance.grid[i][3] * 12 + 3 - this.viewOffsetX + Game.arrowShift + 5;
                        GameUtils.drawSubImage(graphics, Game.arrowImage, arrowX, labelY, 0, GameUtils.transformMirrorRot270);
                        graphics.setColor(16767884);
                        // Anchor 20 is LEFT | TOP, which starts the text to the right of the
                        // arrow.
                        graphics.drawString(Game.getPlaceName(Game.instance.grid[i][6]), arrowX + 10 + 15, labelY + (5 - Game.lineHeight >> 1), 20);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // Hero positions are in 24-pixel world tiles, so halving them puts the icon on the
        // 12-pixel minimap grid.
        int iconX = this.drawX + (Game.hero.pixelX >> 1) - this.viewOffsetX;
        int iconY = this.drawY + (Game.hero.pixelY >> 1) - this.viewOffsetY;
        // Directions 0 to 3 each pick a transform of the same icon, and any other value draws no
        // icon.
        switch (Game.hero.getDirection()) {
            case 0:
                GameUtils.drawSubImage(graphics, playerIcon, iconX - 4, iconY - 5, 0, GameUtils.transformRot90);
                break;
            case 1:
                GameUtils.drawSubImage(graphics, playerIcon, iconX - 4, iconY - 5, 0, GameUtils.transformMirror);
                break;
            case 2:
                GameUtils.drawSubImage(graphics, playerIcon, iconX - 4, iconY - 5, 0, GameUtils.transformMirrorRot270);
                break;
            case 3:
                graphics.drawImage(playerIcon, iconX - 5, iconY - 4, 0);
                break;
            default:
                break;
        }

        // Restores the full clip, because the border and arrows lie outside the map rectangle.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0);
        graphics.drawRect(this.drawX - 1, this.drawY - 1, this.clipWidth + 1, this.clipHeight + 1);
        graphics.setColor(16692816);
        graphics.drawRect(this.drawX - 2, this.drawY - 2, this.clipWidth + 3, this.clipHeight + 3);
        graphics.setColor(0);
        graphics.drawRect(this.drawX - 3, this.drawY - 3, this.clipWidth + 5, this.clipHeight + 5);
        graphics.drawImage(this.frameImage, this.drawX - 3, this.drawY - 3, 0);
        GameUtils.drawSubImage(graphics, this.frameImage, this.drawX + this.clipWidth - 9, this.drawY - 3, 0, GameUtils.transformMirror);
        GameUtils.drawSubImage(graphics, this.frameImage, this.drawX - 3, this.drawY + this.clipHeight - 9, 0, GameUtils.transformMirrorRot180);
        GameUtils.drawSubImage(graphics, this.frameImage, this.drawX + this.clipWidth - 9, this.drawY + this.clipHeight - 9, 0, GameUtils.transformRot180);
        graphics.setColor(16711680);
        // scroll hints when the map is larger than the visible area
        if (this.layers[this.mainLayer].frameHeight > 16) {
            if (this.viewOffsetX > 0) {
                graphics.drawImage(MenuScreen.mapImage, this.drawX - 6 - Game.frameCounter % 3, Game.screenHeight >> 1, 10);
            }

            // The largest offset is the map width minus the view width, so this arrow disappears
            // once the right edge is in view.
            if (this.viewOffsetX < this.layers[this.mainLayer].frameHeight * 12 - this.clipWidth) {
                GameUtils.drawSubImage(graphics, MenuScreen.mapImage, this.drawX + this.clipWidth + 6 + Game.frameCounter % 3, Game.screenHeight >> 1, 6, GameUtils.transformMirror);
            }
        }

        graphics.setColor(16711680);
        if (this.layers[this.mainLayer].frameWidth > 20) {
            if (this.viewOffsetY > 0) {
                GameUtils.drawSubImage(graphics, MenuScreen.mapImage, Game.screenWidth >> 1, this.drawY - 6 - Game.frameCounter % 3, 33, GameUtils.transformRot90);
            }

            if (this.viewOffsetY < this.layers[this.mainLayer].frameWidth * 12 - this.clipHeight) {
                GameUtils.drawSubImage(graphics, MenuScreen.mapImage, Game.screenWidth >> 1, this.drawY + this.clipHeight + 6 + Game.frameCounter % 3, 17, GameUtils.transformMirrorRot270);
            }
        }

    }

    /**
     * Sets firstCall on the shared Scroller, the same flag paintScene sets when it creates the
     * scroller. It does nothing before the first paintScene.
     */
    public static void requestMinimapRefresh() {
        if (scroller != null) {
            Scroller current;
            (current = scroller).firstCall = true;
        }
    }

    /**
     * Returns at once when GameCanvas.checkIntegrity7() is true. Otherwise it draws the scene
     * layers back to front: the scroller buffer, then grid markers, then map sprites merged with
     * actors, then the backdrop and upper sprites when mode is nonzero, and last the sparks.
     */
    public final void paintScene(Graphics graphics) {
        Object unused = null;
        if (GameCanvas.checkIntegrity7()) {
            return;
        }
        // The marker animation data and frames load only once, on the first call.
        if (this.spriteData == null) {
            this.spriteData = CartoonData.load("/jiantou0.ct");
            this.spriteFrames = CartoonData.loadImages(this.spriteData, "/jiantou0.pkg", "jiantou0");
        }

        if (scroller == null) {
            short width = viewWidth;
            short height = viewHeight;
            // An existing Scroller.instance is adopted as it is. A new one gets a buffer the size
            // of the view, this renderer, and firstCall set.
            if (Scroller.instance == null) {
                (Scroller.instance = new Scroller()).buffer = Image.createImage(width, height);
                Scroller.instance.renderer = this;
                Scroller.instance.width = width;
                Scroller.instance.height = height;
                Scroller.instance.graphics = Scroller.instance.buffer.getGraphics();
                Scroller.instance.firstCall = true;
            }

            scroller = Scroller.instance;
        }

        scroller.scrollTo(cameraX, cameraY);
        Scroller current = scroller;
        Scroller view = current;
        // the buffer wraps around, so it is copied to the screen in four quadrants
        current.drawRegion(graphics, 0, 0, view.offsetX, view.offsetY, view.width - view.offsetX, view.height - view.offsetY);
        view.drawRegion(graphics, view.offsetX, 0, view.width - view.offsetX, view.offsetY, 0, view.height - view.offsetY);
        view.drawRegion(graphics, 0, view.offsetY, view.offsetX, view.height - view.offsetY, view.width - view.offsetX, 0);
        view.drawRegion(graphics, view.offsetX, view.offsetY, view.width - view.offsetX, view.height - view.offsetY, 0, 0);
        graphics.setClip(0, 0, viewWidth, viewHeight);

        // Markers use world coordinates, at grid cell × 24 minus the camera. Column 11 picks the
        // animation player and segment. Style 2 takes its y from column 2, and the others take it
        // from column 4.
        if (Game.instance.grid != null) {
            for (int i = Game.instance.grid.length - 1; i >= 0; --i) {
                switch (Game.instance.grid[i][11]) {
                    case 0:
                        if (markerSprite == null) {
                            markerSprite = new AnimationPlayer();
                        }

                        markerSprite.drawSegment(graphics, 0, Game.instance.grid[i][3] * 24 - cameraX + 12, Game.instance.grid[i][4] * 24 - cameraY + 12, this.spriteData, this.spriteFrames, false, true, false);
                        break;
                    case 1:
                        if (pulseSprite == null) {
                            pulseSprite = new AnimationPlayer();
                        }

                        pulseSprite.drawSegment(graphics, 1, Game.instance.grid[i][3] * 24 - cameraX - 12, Game.instance.grid[i][4] * 24 - cameraY - 12, this.spriteData, this.spriteFrames, true, false, false);
                        break;
                    case 2:
                        if (arrowSprite == null) {
                            arrowSprite = new AnimationPlayer();
                        }

                        arrowSprite.drawSegment(graphics, 0, Game.instance.grid[i][3] * 24 - cameraX + 12, Game.instance.grid[i][2] * 24 - cameraY, this.spriteData, this.spriteFrames, false, false, false);
                        break;
                    case 3:
                        if (bubbleSprite == null) {
                            bubbleSprite = new AnimationPlayer();
                        }

                        bubbleSprite.drawSegment(graphics, 1, Game.instance.grid[i][3] * 24 - cameraX + 24, Game.instance.grid[i][4] * 24 - cameraY - 12, this.spriteData, this.spriteFrames, false, false, false);
                        break;
                    default:
                        break;
                }
            }
        }

        // The sprites are in ascending bottom y, and actors are taken from the last index down.
        // The result is back to front only if actors2 is ordered with pixelY growing toward index
        // 0.
        short actorIndex = (short) (Game.instance.actors2.length - 1);
        short spriteIndex;
        // merge the y-sorted map sprites with the actors so nearer objects are drawn last
        if (this.lowerSprites != null) {
            for (spriteIndex = 0; spriteIndex < this.lowerSprites.length; ++spriteIndex) {
                if (actorIndex < 0) {
                    this.paintLowerSprite(graphics, spriteIndex);
                } else {
                    if (this.lowerSprites[spriteIndex][2] < Game.instance.actors2[actorIndex].pixelY) {
                        this.paintLowerSprite(graphics, spriteIndex);
                        continue;
                    }

                    // On a tie in y, the sprite whose x is not to the right of the actor's is
                    // drawn first.
                    if (this.lowerSprites[spriteIndex][2] == Game.instance.actors2[actorIndex].pixelY && this.lowerSprites[spriteIndex][1] <= Game.instance.actors2[actorIndex].pixelX) {
                        this.paintLowerSprite(graphics, spriteIndex);
                        continue;
                    }

                    // After an actor is painted, spriteIndex is stepped back so that the loop's
                    // increment tests the same sprite against the next actor.
                    Game.instance.actors2[actorIndex].paint(graphics);
                    --actorIndex;
                    --spriteIndex;
                }
            }
        }

        // Any actors left lie below every sprite, so they are drawn last, in front.
        if (actorIndex >= 0) {
            for (spriteIndex = actorIndex; spriteIndex >= 0; --spriteIndex) {
                Game.instance.actors2[spriteIndex].paint(graphics);
            }
        }

        // The backdrop is tiled in 8 bands down the full screen, and the upper sprites are drawn
        // over it without the off-screen check that lower sprites get.
        if (this.mode != 0) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

            for (short band = 0; band < 8; ++band) {
                graphics.drawImage(Game.imgBackdrop, 0, band * Game.imgBackdrop.getHeight(), 0);
            }

            if (this.upperSprites != null) {
                for (int i = this.upperSprites.length - 1; i >= 0; --i) {
                    this.setFrameIndex(this.upperSprites[i][0]);
                    this.drawX = this.upperSprites[i][1] - cameraX;
                    this.drawY = this.upperSprites[i][2] - cameraY;
                    switch (this.upperSprites[i][3]) {
                        case 0:
                            // Anchor 36 is LEFT | BOTTOM, matching the bottom-edge y stored in
                            // each record.
                            graphics.drawImage(this.tileImages[this.frameIndex], this.drawX, this.drawY, 36);
                            break;
                        case 1:
                            GameUtils.drawSubImage(graphics, this.tileImages[this.frameIndex], this.drawX, this.drawY, 36, GameUtils.transformMirror);
                            break;
                        case 2:
                            GameUtils.drawSubImage(graphics, this.tileImages[this.frameIndex], this.drawX, this.drawY, 36, GameUtils.transformMirrorRot180);
                            break;
                        case 3:
                            GameUtils.drawSubImage(graphics, this.tileImages[this.frameIndex], this.drawX, this.drawY, 36, GameUtils.transformRot180);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Needs initSparks to have run. Each spark is drawn and then moved left by its speed.
        if (sparkEnabled) {

            for (int i = this.sparkX.length - 1; i >= 0; --i) {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.drawImage(this.sparkImage, this.sparkX[i] - cameraX, this.sparkY[i] - cameraY, 0);
                this.sparkX[i] = (short) (this.sparkX[i] - this.sparkSpeed[i]);
                // respawn at the right edge once it has scrolled off the left side
                if (this.sparkX[i] - cameraX + this.sparkImage.getWidth() < 0) {
                    this.sparkX[i] = (short) (Game.screenWidth + cameraX);
                    this.sparkY[i] = (short) (GameUtils.randomNonNegative() % viewHeight + cameraY);
                    this.sparkSpeed[i] = (short) (GameUtils.randomNonNegative() % 8 + 3);
                }
            }
        }

    }

    /**
     * Paints the floor layer for a world-pixel source rectangle into a destination rectangle. The
     * background colour is set by the last test that matches, so theme 4 wins over mode 1, which
     * wins over map 0. Example: srcX 50 and width 100 give columns 2 to 6, drawn starting 50 % 24
     * = 2 px left of destX.
     */
    public final void paintTileRegion(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        this.startCol = srcX / 24;
        this.endCol = (srcX + width) / 24;
        this.startRow = srcY / 24;
        this.endRow = (srcY + height) / 24;
        if (this.startCol < 0) {
            this.startCol = 0;
        }

        if (this.endCol >= this.layers[0].frameHeight) {
            this.endCol = this.layers[0].frameHeight - 1;
        }

        if (this.startRow < 0) {
            this.startRow = 0;
        }

        if (this.endRow >= this.layers[0].frameWidth) {
            this.endRow = this.layers[0].frameWidth - 1;
        }

        this.columnCount = 0;
        this.rowCount = 0;
        graphics.setClip(destX, destY, width, height);
        graphics.setColor(0);
        if (this.mapId == 0) {
            graphics.setColor(1707814);
        }

        if (this.mode == 1) {
            graphics.setColor(2633051);
        }

        if (theme == 4) {
            graphics.setColor(6049582);
        }

        graphics.fillRect(destX, destY, width, height);

        for (int row = this.startRow; row <= this.endRow; ++row) {
            this.columnCount = 0;

            for (int col = this.startCol; col <= this.endCol; ++col) {
                // Floor codes are one-based. A code of 0 becomes -1 and leaves the background
                // showing.
                this.tileIndex = (short) (this.layers[0].offsets[row][col] - 1);
                if (this.tileIndex >= 0) {
                    // Mask values 1 to 3 pick a mirror or rotation. Mask 0 draws the frame as it
                    // is, with anchor 0, which Graphics treats as TOP | LEFT.
                    switch (this.layers[0].masks[row][col]) {
                        case 0:
                            graphics.drawImage(SpriteSheet.frames[this.tileIndex], destX + this.columnCount * 24 - srcX % 24, destY + this.rowCount * 24 - srcY % 24, 0);
                            break;
                        case 1:
                            GameUtils.drawSubImage(graphics, SpriteSheet.frames[this.tileIndex], destX + this.columnCount * 24 - srcX % 24, destY + this.rowCount * 24 - srcY % 24, 20, GameUtils.transformMirror);
                            break;
                        case 2:
                            GameUtils.drawSubImage(graphics, SpriteSheet.frames[this.tileIndex], destX + this.columnCount * 24 - srcX % 24, destY + this.rowCount * 24 - srcY % 24, 20, GameUtils.transformMirrorRot180);
                            break;
                        case 3:
                            GameUtils.drawSubImage(graphics, SpriteSheet.frames[this.tileIndex], destX + this.columnCount * 24 - srcX % 24, destY + this.rowCount * 24 - srcY % 24, 20, GameUtils.transformRot180);
                            break;
                        default:
                            break;
                    }
                }

                ++this.columnCount;
            }

            ++this.rowCount;
        }

        // Leaves the clip at the full view for the drawing that follows.
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Map 4 shifts its atlas indices down by one. With the -1 applied when records are built, a
     * cell value v there uses tileImages[v - 2].
     */
    private void setFrameIndex(short spriteId) {
        if (this.mapId == 4) {
            this.frameIndex = (short) (spriteId - 1);
        } else {
            this.frameIndex = spriteId;
        }
    }

    /**
     * Draws one lower-map sprite anchored at its bottom-left corner. It returns early when the
     * image rectangle, whose top is drawY minus the image height, does not overlap the screen.
     */
    private void paintLowerSprite(Graphics graphics, short index) {
        Object unused = null;
        if (GameCanvas.checkIntegrity7()) {
            return;
        }
        this.setFrameIndex(this.lowerSprites[index][0]);
        this.drawX = this.lowerSprites[index][1] - cameraX;
        this.drawY = this.lowerSprites[index][2] - cameraY;
        if (!rectsOverlap(this.drawX, this.drawY - this.tileImages[this.frameIndex].getHeight(), this.tileImages[this.frameIndex].getWidth(), this.tileImages[this.frameIndex].getHeight(), 0, 0, Game.screenWidth, Game.screenHeight)) {
            return;
        }

        switch (this.lowerSprites[index][3]) {
            case 0:
                graphics.drawImage(this.tileImages[this.frameIndex], this.drawX, this.drawY, 36);
                break;
            case 1:
                GameUtils.drawSubImage(graphics, this.tileImages[this.frameIndex], this.drawX, this.drawY, 36, GameUtils.transformMirror);
                break;
            case 2:
                GameUtils.drawSubImage(graphics, this.tileImages[this.frameIndex], this.drawX, this.drawY, 36, GameUtils.transformMirrorRot180);
                break;
            case 3:
                GameUtils.drawSubImage(graphics, this.tileImages[this.frameIndex], this.drawX, this.drawY, 36, GameUtils.transformRot180);
                break;
            default:
                break;
        }

    }

    /**
     * Reads a layered map. The UTF header must be "MAP2DV1.0.0", and otherwise it returns with
     * layers unchanged. After a second UTF string and a layer-count byte, each layer gives a flags
     * byte, a count followed by that many shorts, two skipped shorts, then rows, columns and cell
     * sizes, then the cells from last row and last column backwards. Exceptions are printed and
     * not thrown on.
     */
    public final void loadMap(String path) {
        int unusedCounter = 0;
        this.lowerSpriteCount = 0;
        this.upperSpriteCount = 0;
        this.lowerLayer = 0;
        this.upperLayer = 0;
        this.mainLayer = 0;
        Class objectClass = (new Object()).getClass();
        String resourcePath = path;
        Class loaderClass = objectClass;
        Object unusedFirst = null;
        Object unusedSecond = null;
        InputStream input = GameCanvas.openResource(loaderClass, resourcePath);
        DataInputStream data = new DataInputStream(input);

        try {
            String header;
            if (!(header = data.readUTF()).equals("MAP2DV1.0.0")) {
                return;
            }

            data.readUTF();
            byte layerCount = data.readByte();
            this.layers = new SpriteSheet[layerCount];

            for (int layer = 0; layer < layerCount; ++layer) {
                this.layers[layer] = new SpriteSheet();
                // Records the layer's own index, which later decides whether a sprite layer feeds
                // the lower or the upper list.
                this.layers[layer].frameTotal = layer;
                // high nibble: layer kind, low nibble: cell encoding
                byte flags = data.readByte();
                // Example: flags 0x21 gives layout 2, a sprite layer, with encoding 1, two bytes
                // per cell.
                this.layers[layer].layout = (byte) (flags >>> 4);
                this.layers[layer].columns = (byte) (flags & 15);
                this.layers[layer].rows = data.readShort();
                this.layers[layer].frameCounts = new short[this.layers[layer].rows];

                for (int i = 0; i < this.layers[layer].rows; ++i) {
                    this.layers[layer].frameCounts[i] = data.readShort();
                }

                data.readShort();
                data.readShort();
                this.layers[layer].frameWidth = data.readShort();
                this.layers[layer].frameHeight = data.readShort();
                this.layers[layer].cellWidth = data.readShort();
                this.layers[layer].cellHeight = data.readShort();
                // The layout-3 layer becomes mainLayer. It has one signed byte per cell and no
                // flip masks, so codes above 127 read back as negative.
                if (this.layers[layer].layout == 3) {
                    this.mainLayer = (byte) layer;
                    this.layers[layer].offsets = new short[this.layers[layer].frameWidth][this.layers[layer].frameHeight];

                    for (int row = this.layers[layer].frameWidth - 1; row >= 0; --row) {
                        for (int col = this.layers[layer].frameHeight - 1; col >= 0; --col) {
                            this.layers[layer].offsets[row][col] = (short) data.readByte();
                        }
                    }
                } else {
                    this.layers[layer].masks = new byte[this.layers[layer].frameWidth][this.layers[layer].frameHeight];
                    this.layers[layer].offsets = new short[this.layers[layer].frameWidth][this.layers[layer].frameHeight];
                    int row;
                    int col;
                    // each cell packs a two-bit flip mask above the tile number
                    switch (this.layers[layer].columns) {
                        case 0:
                            for (row = this.layers[layer].frameWidth - 1; row >= 0; --row) {
                                for (col = this.layers[layer].frameHeight - 1; col >= 0; --col) {
                                    byte packed = data.readByte();
                                    // & 3 keeps only bits 7 and 6, even though the byte is
                                    // sign-extended before the shift. Example: 0x85 gives mask 2
                                    // and tile 5, and tiles range from 0 to 63.
                                    this.layers[layer].masks[row][col] = (byte) (packed >>> 6 & 3);
                                    this.layers[layer].offsets[row][col] = (short) (packed & 63);
                                    if (this.layers[layer].layout == 2 && this.layers[layer].offsets[row][col] > 0) {
                                        if (this.layers[layer].frameTotal == 1) {
                                            ++this.lowerSpriteCount;
                                        } else {
                                            ++this.upperSpriteCount;
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            for (row = this.layers[layer].frameWidth - 1; row >= 0; --row) {
                                for (col = this.layers[layer].frameHeight - 1; col >= 0; --col) {
                                    short packed = data.readShort();
                                    // The same split for two-byte cells: bits 15 and 14 give the
                                    // mask, and the low 14 bits give tiles from 0 to 16383.
                                    this.layers[layer].masks[row][col] = (byte) (packed >>> 14 & 3);
                                    this.layers[layer].offsets[row][col] = (short) (packed & 16383);
                                    if (this.layers[layer].layout == 2 && this.layers[layer].offsets[row][col] > 0) {
                                        if (this.layers[layer].frameTotal == 1) {
                                            ++this.lowerSpriteCount;
                                        } else {
                                            ++this.upperSpriteCount;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // The sprite layer at index 1 becomes lowerLayer and the one at index 3
                    // becomes upperLayer. Any other index only adds to upperSpriteCount.
                    if (this.layers[layer].layout == 2) {
                        if (this.layers[layer].frameTotal == 1) {
                            this.lowerLayer = (byte) layer;
                        } else if (this.layers[layer].frameTotal == 3) {
                            this.upperLayer = (byte) layer;
                        }
                    }
                }
            }

            data.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Turns the lower sprite layer into records sized by the count from loadMap. Example: value 7
     * at row 3, column 5 gives {6, 120, 96, mask}, where y is the tile's bottom edge. Afterwards
     * the layer entry is null. With no such layer or no sprites, the list is cleared.
     */
    public final void buildLowerSprites() {
        if (this.lowerLayer != 0 && this.lowerSpriteCount != 0) {
            this.lowerSprites = new short[this.lowerSpriteCount][4];
            this.lowerSpriteCount = 0;

            for (int row = 0; row < this.layers[this.lowerLayer].frameWidth; ++row) {
                for (int col = 0; col < this.layers[this.lowerLayer].frameHeight; ++col) {
                    if (this.layers[this.lowerLayer].offsets[row][col] > 0) {
                        this.lowerSprites[this.lowerSpriteCount][0] = (short) (this.layers[this.lowerLayer].offsets[row][col] - 1);
                        this.lowerSprites[this.lowerSpriteCount][1] = (short) (col * 24);
                        this.lowerSprites[this.lowerSpriteCount][2] = (short) (row * 24 + 24);
                        this.lowerSprites[this.lowerSpriteCount][3] = this.layers[this.lowerLayer].masks[row][col];
                        ++this.lowerSpriteCount;
                    }
                }
            }

            this.layers[this.lowerLayer] = null;
        } else {
            this.lowerSpriteCount = 0;
            this.lowerSprites = null;
        }

    }

    /**
     * Works the same way as buildLowerSprites, for the layer at upperLayer, and fills upperSprites
     * for the mode-dependent overlay in paintScene.
     */
    public final void buildUpperSprites() {
        if (this.upperLayer != 0 && this.upperSpriteCount != 0) {
            this.upperSprites = new short[this.upperSpriteCount][4];
            this.upperSpriteCount = 0;

            for (int row = 0; row < this.layers[this.upperLayer].frameWidth; ++row) {
                for (int col = 0; col < this.layers[this.upperLayer].frameHeight; ++col) {
                    if (this.layers[this.upperLayer].offsets[row][col] > 0) {
                        this.upperSprites[this.upperSpriteCount][0] = (short) (this.layers[this.upperLayer].offsets[row][col] - 1);
                        this.upperSprites[this.upperSpriteCount][1] = (short) (col * 24);
                        this.upperSprites[this.upperSpriteCount][2] = (short) (row * 24 + 24);
                        this.upperSprites[this.upperSpriteCount][3] = this.layers[this.upperLayer].masks[row][col];
                        ++this.upperSpriteCount;
                    }
                }
            }

            this.layers[this.upperLayer] = null;
        } else {
            this.upperSpriteCount = 0;
            this.upperSprites = null;
        }

    }

    /**
     * Reads a row total and a column total, then that many shorts row by row into
     * Game.instance.grid, whose rows the label and marker drawing read. Errors are printed and
     * leave grid as far as it was assigned.
     */
    public static void loadCollisionGrid(String path) {
        try {
            InputStream input = (new Object()).getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(input);
            short rowTotal = data.readShort();
            short columnTotal = data.readShort();
            Game.instance.grid = new short[rowTotal][columnTotal];

            for (int row = 0; row < rowTotal; ++row) {
                for (int col = 0; col < columnTotal; ++col) {
                    Game.instance.grid[row][col] = data.readShort();
                }
            }

            data.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Centres the scene camera on a world-pixel target and clamps it to the floor layer. Example:
     * a 240-pixel view on a map 40 columns wide, 960 px. A target of 100 gives 0, a target of 900
     * is at least 960 - 120 = 840 and gives 720, and a target of 500 gives 380.
     */
    public final void centerCamera(int targetX, int targetY) {
        if (targetX <= viewWidth >> 1) {
            cameraX = 0;
        } else if (targetX >= this.layers[0].frameHeight * 24 - (viewWidth >> 1)) {
            cameraX = this.layers[0].frameHeight * 24 - viewWidth;
        } else {
            cameraX = targetX - (viewWidth >> 1);
        }

        if (targetY <= viewHeight >> 1) {
            cameraY = 0;
        } else if (targetY >= this.layers[0].frameWidth * 24 - (viewHeight >> 1)) {
            cameraY = this.layers[0].frameWidth * 24 - viewHeight;
        } else {
            cameraY = targetY - (viewHeight >> 1);
        }

    }

    /**
     * Java division truncates toward zero, so -1 maps to tile 0, not -1.
     */
    public static int pixelToTile(int pixel) {
        return pixel / 24;
    }

    public static int pixelToCell(int pixel) {
        return pixel / 24;
    }

    /**
     * Negative coordinates are rejected before dividing, because truncation would otherwise map x
     * = -5 onto column 0.
     */
    public final boolean isWalkableAtPixel(int x, int y) {
        return x >= 0 && y >= 0 ? this.isWalkableCell(y / 24, x / 24) : false;
    }

    /**
     * Bounds are checked against the floor layer's size, while the code is read from mainLayer.
     * Codes from 1 to 10 return false, and 0, codes above 10 and negative codes return true. A
     * cell off the map returns false.
     */
    public final boolean isWalkableCell(int row, int col) {
        if (col < this.layers[0].frameHeight && row < this.layers[0].frameWidth && col >= 0 && row >= 0) {
            short cell;
            return (cell = this.layers[this.mainLayer].offsets[row][col]) != 0 && cell <= 10 ? false : true;
        } else {
            return false;
        }
    }

    /**
     * Writes to mainLayer only inside the floor layer's bounds, and a position outside them is
     * ignored.
     */
    public final void setTileValue(int row, int col, short value) {
        if (col < this.layers[0].frameHeight && row < this.layers[0].frameWidth && col >= 0 && row >= 0) {
            this.layers[this.mainLayer].offsets[row][col] = value;
        }
    }

    /**
     * Uses strict comparisons, so rectangles that only touch do not overlap, and a rectangle with
     * zero or negative size never overlaps. Example: (0, 0, 10, 10) and (10, 0, 5, 5) give 10 <
     * 10, which is false.
     */
    public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return width1 > 0 && height1 > 0 && width2 > 0 && height2 > 0 ? x1 < x2 + width2 && x2 < x1 + width1 && y1 < y2 + height2 && y2 < y1 + height1 : false;
    }
}
