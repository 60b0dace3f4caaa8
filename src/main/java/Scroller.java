/*
 * Keeps a tile-map view in an off-screen image that wraps around in both directions, so scrolling
 * repaints only the strips that come into view. offsetX and offsetY mark where the view's top-left
 * corner lies inside the buffer. scrollTo updates the offsets and asks the TileMap renderer to
 * paint the new strips. It falls back to a full repaint through redrawAt on the first call, on a
 * move of a full view size or more, and when an offset leaves the buffer partway through a step.
 * drawRegion copies part of the buffer to a target Graphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scroller {
   static Scroller instance;
   TileMap renderer;
   public Image buffer = null;
   public Graphics graphics;
   private int lastX;
   private int lastY;
   short offsetX = 0;
   short offsetY = 0;
   short width;
   short height;
   boolean firstCall = true;
   private boolean wrapped = false;
   private int deltaX = 0;
   private int deltaY = 0;

   Scroller() {
   }

   // Scrolls the wrap-around buffer, repainting only the strips that came into view.
   public final void scrollTo(int x, int y) {
      if (this.firstCall) {
         this.redrawAt(x, y);
         this.firstCall = false;
      } else {
         if (x == this.lastX && y == this.lastY) {
            return;
         }

         // The deltas are old minus new, so moving the view right or down gives negative values.
         // For example, with width 176, moving from lastX 0 to x 8 gives deltaX -8 and offsetX 8,
         // and the strip painted covers world x 168 to 176, 8 pixels wide.
         this.deltaX = this.lastX - x;
         this.deltaY = this.lastY - y;
         if (absolute(this.deltaX) < this.width && absolute(this.deltaY) < this.height) {
            this.offsetX = this.wrapOffset(this.offsetX, this.deltaX, this.width);
            this.offsetY = this.wrapOffset(this.offsetY, this.deltaY, this.height);
            if (this.wrapped) {
               this.redrawAt(x, y);
               this.wrapped = false;
            } else {
               if (this.deltaX < 0) {
                  // The new column is painted in two parts when offsetY is non-zero, because the
                  // buffer's vertical wrap splits it into a lower part and an upper part.
                  this.renderer.paintTileRegion(this.graphics, x + this.width + this.deltaX, y, -this.deltaX, this.height - this.offsetY, this.offsetX + this.deltaX, this.offsetY);
                  if (this.offsetY != 0) {
                     this.renderer.paintTileRegion(this.graphics, x + this.width + this.deltaX, y + this.height - this.offsetY, -this.deltaX, this.offsetY, this.offsetX + this.deltaX, 0);
                  }
               } else if (this.deltaX > 0) {
                  this.renderer.paintTileRegion(this.graphics, x, y, this.deltaX, this.height - this.offsetY, this.offsetX, this.offsetY);
                  if (this.offsetY != 0) {
                     this.renderer.paintTileRegion(this.graphics, x, y + this.height - this.offsetY, this.deltaX, this.offsetY, this.offsetX, 0);
                  }
               }

               if (this.deltaY < 0) {
                  this.renderer.paintTileRegion(this.graphics, x, y + this.height + this.deltaY, this.width - this.offsetX, -this.deltaY, this.offsetX, this.offsetY + this.deltaY);
                  if (this.offsetX != 0) {
                     this.renderer.paintTileRegion(this.graphics, x + this.width - this.offsetX, y + this.height + this.deltaY, this.offsetX, -this.deltaY, 0, this.offsetY + this.deltaY);
                  }
               } else if (this.deltaY > 0) {
                  this.renderer.paintTileRegion(this.graphics, x, y, this.width - this.offsetX, this.deltaY, this.offsetX, this.offsetY);
                  if (this.offsetX != 0) {
                     this.renderer.paintTileRegion(this.graphics, x + this.width - this.offsetX, y, this.offsetX, this.deltaY, 0, this.offsetY);
                  }
               }

               // Only the incremental path records the position here; the full-repaint paths
               // record it in redrawAt.
               this.lastX = x;
               this.lastY = y;
            }
         } else {
            this.redrawAt(x, y);
         }
      }
   }

   private void redrawAt(int x, int y) {
      this.offsetY = 0;
      this.offsetX = 0;
      this.renderer.paintTileRegion(this.graphics, x, y, this.width, this.height, 0, 0);
      this.lastX = x;
      this.lastY = y;
   }

   /**
    * Subtracts delta and wraps by size only when the old offset sat exactly on an edge (0 or
    * size); for example, with size 176, offset 0 and delta 8 give -8, which becomes 168. Crossing
    * an edge from inside sets wrapped, which makes scrollTo repaint everything and reset both
    * offsets.
    */
   private short wrapOffset(short offset, int delta, short size) {
      if ((offset = (short)(offset - delta)) > size) {
         if (offset + delta == size) {
            offset = (short)(offset - size);
         } else {
            this.wrapped = true;
         }
      } else if (offset < 0) {
         if (offset + delta == 0) {
            offset = (short)(offset + size);
         } else {
            this.wrapped = true;
         }
      }

      return offset;
   }

   private static int absolute(int value) {
      if (value < 0) {
         value = -value;
      }

      return value;
   }

   public final void drawRegion(Graphics target, int sourceX, int sourceY, int regionWidth, int regionHeight, int destX, int destY) {
      // Clips to the destination rectangle and shifts the whole buffer so that sourceX,sourceY
      // lands on destX,destY; 20 is TOP|LEFT. The clip is then reset to the view size, not to the
      // caller's earlier clip.
      target.setClip(destX, destY, regionWidth, regionHeight);
      target.drawImage(this.buffer, destX - sourceX, destY - sourceY, 20);
      target.setClip(0, 0, this.width, this.height);
   }
}
