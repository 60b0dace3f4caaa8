/*
 * Plays frame-timed sprite animations from a CartoonData set. setFrameSet picks a data table and
 * image array from Game, setSequence chooses a row of frames, and each draw call paints the
 * current frame and then advances a tick counter. Each frame is held for a per-frame number of
 * ticks, so the animation speed depends on how often a draw method is called. finished is true
 * only after the draw call on which the sequence wraps. A separate static mode value is shared by
 * every instance and is set through categorize, categorizeAlt or setMode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {
   public CartoonData frameSet;
   public Image[] images;
   public short sequence;
   public short frame;
   private short elapsed;
   public boolean finished;
   public boolean active = true;
   public byte pose = 0;
   public byte flip = 0;
   public byte anchor = 0;
   private byte frameSetType = -1;
   private int lastFrame = 0;
   public static byte codeA = 5;
   public static byte codeB = 6;
   public static byte codeC = 7;
   public static byte codeD = 0;
   public static byte codeE = 0;
   public static byte codeF = 1;
   public static byte codeG = 0;
   public static byte codeH = 1;
   public static byte codeI = 3;
   public static byte codeJ = 4;
   public static byte codeK = 6;
   public static byte codeL = 5;
   public static byte codeM = 2;
   public static byte codeN = 0;
   public static byte codeO = 1;
   public static byte codeP = 2;
   public static byte codeQ = 1;
   public static byte codeR = 2;
   public static byte codeS = 3;
   public static byte codeT = 4;
   public static byte codeU = 0;
   public static byte codeV = 1;
   public static byte codeW = 2;
   public static byte codeX = 3;
   public static byte codeY = 0;
   public static byte codeZ = 1;
   public static byte codeAa = 2;
   public static byte codeAb = 3;
   public static byte codeAc = 4;
   public static byte codeAd = 5;
   public static byte codeAe = 6;
   private static byte mode = 0;
   boolean paused = false;
   // Cleared by the battle when an attack effect should play once.
   boolean looping = true;

   /**
    * Restarts at frame 0 with a fresh tick count and re-enables drawing. Call it after
    * setFrameSet, since sequence indexes the rows of whichever set is current.
    */
   public final void setSequence(short sequence) {
      this.sequence = sequence;
      this.frame = 0;
      this.elapsed = 0;
      this.finished = false;
      this.active = true;
   }

   /**
    * Maps the position within the sequence to a frame number in the set; it throws when sequence
    * or frame lies outside the current table.
    */
   private int getFrameIndex() {
      return this.frameSet.frameIndices[this.sequence][this.frame];
   }

   /**
    * Returns the position within the sequence, not the frame number that getFrameIndex gives, and
    * also records it in lastFrame.
    */
   public final int getFrame() {
      this.lastFrame = this.frame;
      return this.lastFrame;
   }

   /**
    * Maps 0-11 onto three bands and stores the result in the shared static mode: 0-2 and 10-11
    * give 0, 3-4 and 8-9 give 1, and 5-7 give 2. Any other value leaves mode unchanged and returns
    * its previous value.
    */
   public static int categorize(int value) {
      switch(value) {
      case 0:
      case 1:
      case 2:
         mode = 0;
         break;
      case 3:
      case 4:
         mode = 1;
         break;
      case 5:
      case 6:
      case 7:
         mode = 2;
         break;
      case 8:
      case 9:
         mode = 1;
         break;
      case 10:
      case 11:
         mode = 0;
      }

      return mode;
   }

   /**
    * Uses the same scheme with two bands: 0-2 and 9-11 give 0, and 3-8 give 1. For example, 6
    * gives 1 here but 2 from categorize. Values outside 0-11 return the current mode untouched.
    */
   public static int categorizeAlt(int value) {
      switch(value) {
      case 0:
      case 1:
      case 2:
         mode = 0;
         break;
      case 3:
      case 4:
         mode = 1;
         break;
      case 5:
      case 6:
         mode = 1;
         break;
      case 7:
      case 8:
         mode = 1;
         break;
      case 9:
      case 10:
      case 11:
         mode = 0;
      }

      return mode;
   }

   public static void setMode(byte newMode) {
      mode = newMode;
   }

   public static int getMode() {
      return mode;
   }

   // Counts ticks on the current frame; returns true when the sequence wraps around.
   private boolean advance() {
      ++this.elapsed;
      // A frame is held while elapsed is at or below its frameFlags value, so a value of 2 shows
      // the frame for three ticks and a value of 0 for one.
      if (this.elapsed > this.frameSet.frameFlags[this.sequence][this.frame]) {
         ++this.frame;
         this.elapsed = 0;
         // On a wrap the caller stores the true result into finished, and the next call returns
         // false again, so finished lasts a single draw.
         if (this.frame >= this.frameSet.frameIndices[this.sequence].length) {
            this.frame = 0;
            return true;
         }
      }

      return false;
   }

   public final int getFrameData(int unused) {
      return CartoonData.getRectCount(this.frameSet, this.sequence, this.frame, 0);
   }

   /**
    * Draws with the supplied data and images, but the frame number and timing still come from this
    * player's own frameSet, so both tables must share the same sequence layout.
    */
   public final void drawWithFrameSet(Graphics graphics, Image[] frameImages, CartoonData data, int x, int y) {
      if (this.active) {
         CartoonData.draw(graphics, frameImages, data, this.getFrameIndex(), x, y, false, false);
         // Drawing happens before advancing, so each call shows the frame that was current on
         // entry. While paused, or while Game.finished is set, the frame stays put.
         if (!this.paused && !Game.finished) {
            this.finished = this.advance();
         }
      }

   }

   public final void drawAt(Graphics graphics, int x, int y) {
      if (this.active) {
         CartoonData.draw(graphics, this.images, this.frameSet, this.getFrameIndex(), x, y, false, false);
         if (!this.paused && !Game.finished) {
            this.finished = this.advance();
         }
      }

   }

   /**
    * Works like drawAt but passes the horizontal and vertical flip flags through to
    * CartoonData.draw.
    */
   public final void drawFlipped(Graphics graphics, int x, int y, boolean flipX, boolean flipY) {
      if (this.active) {
         CartoonData.draw(graphics, this.images, this.frameSet, this.getFrameIndex(), x, y, flipX, flipY);
         if (!this.paused && !Game.finished) {
            this.finished = this.advance();
         }
      }

   }

   // Types follow Game's loading steps 21-48: 0 huang, 1 xu, 2 biaoqing, 3 hui ... 9 yujiandan,
   // 10 yujianqun (it shares yujiandan's frames) ... 18 effect_lei.
   public final void setFrameSet(byte type) {
      // The type is recorded before the switch runs, and a type outside 0-19 leaves frameSet and
      // images as they were. Types 18 and 19 select the same set. Types 11 and 16 take their
      // images from Game's icon and effect arrays rather than from a dedicated frame array.
      switch(this.frameSetType = type) {
      case 0:
         this.frameSet = Game.animSetI;
         this.images = Game.animFramesP;
         break;
      case 1:
         this.frameSet = Game.animSetR;
         this.images = Game.animFramesR;
         break;
      case 2:
         this.frameSet = Game.animSetT;
         this.images = Game.animFramesT;
         break;
      case 3:
         this.frameSet = Game.animSetN;
         this.images = Game.animFramesN;
         break;
      case 4:
         this.frameSet = Game.animSetE;
         this.images = Game.animFramesE;
         break;
      case 5:
         this.frameSet = Game.actionEffectSet;
         this.images = Game.actionEffectFrames;
         break;
      case 6:
         this.frameSet = Game.animSetU;
         this.images = Game.animFramesU;
         break;
      case 7:
         this.frameSet = Game.animSetV;
         this.images = Game.animFramesV;
         break;
      case 8:
         this.frameSet = Game.animSetW;
         this.images = Game.animFramesW;
         break;
      case 9:
         this.frameSet = Game.animSetX;
         this.images = Game.animFramesX;
         break;
      case 10:
         this.frameSet = Game.animSetY;
         this.images = Game.animFramesX;
         break;
      case 11:
         this.frameSet = Game.animSetF;
         this.images = Game.iconImages;
         break;
      case 12:
         this.frameSet = Game.animSetZ;
         this.images = Game.animFramesZ;
         break;
      case 13:
         this.frameSet = Game.animSetAA;
         this.images = Game.animFramesAA;
         break;
      case 14:
         this.frameSet = Game.animSetAB;
         this.images = Game.animFramesAB;
         break;
      case 15:
         this.frameSet = Game.animSetAC;
         this.images = Game.animFramesAC;
         break;
      case 16:
         this.frameSet = Game.animSetAD;
         this.images = Game.effectImages;
         break;
      case 17:
         this.frameSet = Game.animSetAE;
         this.images = Game.animFramesAE;
         break;
      case 18:
      case 19:
         this.frameSet = Game.animSetG;
         this.images = Game.animFramesG;
      }

   }

   /**
    * Plays row segment of any data table using this player's frame and elapsed counters. It
    * ignores active, paused and Game.finished, and it never sets finished; a wrap only resets
    * frame to 0.
    */
   public final void drawSegment(Graphics graphics, int segment, int x, int y, CartoonData data, Image[] frameImages, boolean flipX, boolean flipY, boolean unused) {
      // A RuntimeException, such as an index outside data's tables, is printed and swallowed, so
      // the method returns normally.
      try {
         CartoonData.draw(graphics, frameImages, data, data.frameIndices[segment][this.frame], x, y, flipX, flipY);
         ++this.elapsed;
         if (this.elapsed > data.frameFlags[segment][this.frame]) {
            ++this.frame;
            this.elapsed = 0;
            if (this.frame >= data.frameIndices[segment].length) {
               this.frame = 0;
            }
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
      }

   }
}
