/*
 * Keeps an off-screen buffer, tileWidth by tileHeight in size, in step with a moving view. It
 * treats the buffer as wrapping around and redraws only the strips the view uncovered. remX and
 * remY hold the current wrap offset, and moveTo passes each exposed strip to renderer.drawRegion
 * with buffer coordinates shifted by that offset. The first move, a jump of a full width or
 * height, or an offset that cannot wrap cleanly leads to drawFull instead, which resets the
 * offset. drawTile copies a rectangle of image through a clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScroller
{
    public Image image = null;

    public Graphics graphics;

    Camera renderer;

    static TileScroller instance;

    short tileWidth;

    short tileHeight;

    private int lastX;

    private int lastY;

    /**
     * Wrap offset into the buffer, kept by wrapOffset and reset to 0 by drawFull.
     */
    short remX;

    short remY;

    /**
     * Forces a full draw on the first moveTo, since lastX and lastY have no meaningful value yet.
     */
    boolean firstMove;

    private boolean wrapped;

    private int deltaX;

    private int deltaY;

    TileScroller()
    {
        remX = (short) 0;
        remY = (short) 0;
        firstMove = true;
        wrapped = false;
        deltaX = 0;
        deltaY = 0;
    }

    public final void moveTo(int x, int y)
    {
        if (firstMove)
        {
            drawFull(x, y);
            firstMove = false;
            return;
        }

        if ((x == lastX) && (y == lastY))
        {
            return;
        }

        // The delta is old minus new, so moving from x 100 to 104 gives deltaX -4, which is the
        // moving-right branch.
        deltaX = (lastX - x);
        deltaY = (lastY - y);
        // A jump of a whole buffer width or height leaves no overlap to reuse.
        if ((abs(deltaX) >= tileWidth) || (abs(deltaY) >= tileHeight))
        {
            drawFull(x, y);
            return;
        }

        remX = wrapOffset(remX, deltaX, tileWidth);
        remY = wrapOffset(remY, deltaY, tileHeight);
        if (wrapped)
        {
            drawFull(x, y); // Offset left its range, so redraw everything
            wrapped = false;
            return;
        }

        if (deltaX < 0)
        {                // Moving right
            // A strip -deltaX wide at the right edge. When remY is not zero, the second call draws
            // the part that wrapped past the bottom of the buffer.
            renderer.drawRegion(graphics, x + tileWidth + deltaX, y, -deltaX, tileHeight - remY, remX + deltaX, remY);
            if (remY != 0)
            {
                renderer.drawRegion(graphics, x + tileWidth + deltaX, y + tileHeight - remY, -deltaX, remY, remX + deltaX, 0);
            }
        }
        else if (deltaX > 0)
        {        // Moving left
            renderer.drawRegion(graphics, x, y, deltaX, tileHeight - remY, remX, remY);
            if (remY != 0)
            {
                renderer.drawRegion(graphics, x, y + tileHeight - remY, deltaX, remY, remX, 0);
            }
        }

        if (deltaY < 0)
        {                // Moving down
            // A strip -deltaY tall at the bottom, split at remX in the same way as the horizontal
            // case.
            renderer.drawRegion(graphics, x, y + tileHeight + deltaY, tileWidth - remX, -deltaY, remX, remY + deltaY);
            if (remX != 0)
            {
                renderer.drawRegion(graphics, x + tileWidth - remX, y + tileHeight + deltaY, remX, -deltaY, 0, remY + deltaY);
            }
        }
        else if (deltaY > 0)
        {        // Moving up
            renderer.drawRegion(graphics, x, y, tileWidth - remX, deltaY, remX, remY);
            if (remX != 0)
            {
                renderer.drawRegion(graphics, x + tileWidth - remX, y, remX, deltaY, 0, remY);
            }
        }

        // cache last position
        lastX = x;
        lastY = y;
    }

    private void drawFull(int x, int y)
    {
        remY = 0;
        remX = 0;
        renderer.drawRegion(graphics, x, y, tileWidth, tileHeight, 0, 0);
        // cache last position
        this.lastX = x;
        this.lastY = y;
    }

    // Shifts a wrap-around offset by the given delta; sets wrapped when it cannot be wrapped cleanly
    private short wrapOffset(short remOffset, int delta, short maxDim)
    {
        remOffset = (short) (remOffset - delta);
        if (remOffset > maxDim)
        {
            if (remOffset + delta == maxDim)
            {
                remOffset -= maxDim;
            }
            else
            {
                wrapped = true;
            }
        }
        else if (remOffset < 0)
        {
            if (remOffset + delta == 0)
            {
                remOffset += maxDim;
            }
            else
            {
                wrapped = true;
            }
        }
        return remOffset;
    }

    private static int abs(int value)
    {
        return value < 0 ? -value : value;
    }

    public final void drawTile(Graphics canvas, int srcX, int srcY, int width, int height, int destX, int destY)
    {
        canvas.setClip(destX, destY, width, height);
        // Anchor 20 is Graphics.TOP | LEFT. The image is offset so that source point (srcX, srcY)
        // lands on (destX, destY), and the clip limits the copy to the requested rectangle.
        canvas.drawImage(this.image, destX - srcX, destY - srcY, 20);
        // Restores a clip that covers the whole buffer for later drawing.
        canvas.setClip(0, 0, this.tileWidth, this.tileHeight);
    }
}
