/*
 * Cuts atlas images into per-frame Images of cellWidth by cellHeight, reading cells left to right,
 * then top to bottom. splitSingle fills TileMap.lightImages from one image, and splitArray fills
 * the static frames array from one image per row. Layout 2 means the given images are used whole.
 * Both stop early when the cell counts do not fit frameCounts.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {
    public byte layout = 0;
    public int frameTotal = 0;
    public byte columns = 0;
    public short rows = 0;
    public short[] frameCounts = null;
    public short frameWidth = 0;
    public short frameHeight = 0;
    public short cellWidth = 0;
    public short cellHeight = 0;
    public byte[][] masks = null;
    public short[][] offsets = null;
    public static Image[] frames = null;

    public final void splitSingle(Image image) {
        if (layout == 2) {
            TileMap.lightImages = new Image[1];
            TileMap.lightImages[0] = image;
            return;
        }
        // Example: a 96 by 48 image with 24 by 24 cells gives 2 rows of 4. frameCounts[0] must
        // then be exactly 8, or lightImages is left unchanged.
        int rowCount = image.getHeight() / cellHeight;
        int colCount = image.getWidth() / cellWidth;
        if (rowCount * colCount != frameCounts[0]) {
            return;
        }
        TileMap.lightImages = new Image[frameCounts[0]];
        for (int i = 0; i < rowCount; i++) {
            for (int k = 0; k < colCount; k++) {
                TileMap.lightImages[i * colCount + k] =
                        Image.createImage(image, k * cellWidth, i * cellHeight, cellWidth, cellHeight, Sprite.TRANS_NONE);
            }

        }
    }

    public final void splitArray(Image[] images) {
        if (layout == 2) {
            frames = new Image[images.length];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = images[i];
            }
            return;
        }
        // Other layouts need exactly one source image per row.
        if (images.length != rows) {
            return;
        }
        // The total frame count is the sum of frameCounts. Each source image supplies its own
        // count from its first cells, and index runs on across images.
        int total = 0;
        int index = 0;
        for (int index1 = 0; index1 < rows; index1++) {
            total += frameCounts[index1];
        }
        frames = new Image[total];
        for (int index1 = 0; index1 < rows; index1++) {
            int rowCount = images[index1].getHeight() / cellHeight;
            int colCount = images[index1].getWidth() / cellWidth;
            // An image with too few cells stops the split, leaving frames allocated with the
            // remaining slots null.
            if (rowCount * colCount < frameCounts[index1]) {
                return;
            }
            int end = index + frameCounts[index1];
            for (int k = 0; k < rowCount && index < end; k++) {
                for (int j = 0; j < colCount && index < end; j++) {
                    frames[index] = Image.createImage(images[index1], j * cellWidth, k * cellHeight, cellWidth,
                            cellHeight, Sprite.TRANS_NONE);
                    index++;
                }

            }

        }

    }

}
