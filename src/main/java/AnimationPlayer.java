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

   public final void setSequence(short sequence) {
      this.sequence = sequence;
      this.frame = 0;
      this.elapsed = 0;
      this.finished = false;
      this.active = true;
   }

   private int getFrameIndex() {
      return this.frameSet.frameIndices[this.sequence][this.frame];
   }

   public final int getFrame() {
      this.lastFrame = this.frame;
      return this.lastFrame;
   }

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
      if (this.elapsed > this.frameSet.frameFlags[this.sequence][this.frame]) {
         ++this.frame;
         this.elapsed = 0;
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

   public final void drawWithFrameSet(Graphics graphics, Image[] frameImages, CartoonData data, int x, int y) {
      if (this.active) {
         CartoonData.draw(graphics, frameImages, data, this.getFrameIndex(), x, y, false, false);
         if (!this.paused && !Game.gamePaused) {
            this.finished = this.advance();
         }
      }

   }

   public final void drawAt(Graphics graphics, int x, int y) {
      if (this.active) {
         CartoonData.draw(graphics, this.images, this.frameSet, this.getFrameIndex(), x, y, false, false);
         if (!this.paused && !Game.gamePaused) {
            this.finished = this.advance();
         }
      }

   }

   public final void drawFlipped(Graphics graphics, int x, int y, boolean flipX, boolean flipY) {
      if (this.active) {
         CartoonData.draw(graphics, this.images, this.frameSet, this.getFrameIndex(), x, y, flipX, false);
         if (!this.paused && !Game.gamePaused) {
            this.finished = this.advance();
         }
      }

   }

   public final void setFrameSet(byte type) {
      switch(this.frameSetType = type) {
      case 0:
         this.frameSet = Game.frameSet0;
         this.images = Game.frameImages0;
         break;
      case 1:
         this.frameSet = Game.frameSet1;
         this.images = Game.frameImages1;
         break;
      case 2:
         this.frameSet = Game.frameSet2;
         this.images = Game.frameImages2;
         break;
      case 3:
         this.frameSet = Game.frameSet3;
         this.images = Game.frameImages3;
         break;
      case 4:
         this.frameSet = Game.frameSet4;
         this.images = Game.frameImages4;
         break;
      case 5:
         this.frameSet = Game.frameSet5;
         this.images = Game.frameImages5;
         break;
      case 6:
         this.frameSet = Game.frameSet6;
         this.images = Game.frameImages6;
         break;
      case 7:
         this.frameSet = Game.frameSet7;
         this.images = Game.frameImages7;
         break;
      case 8:
         this.frameSet = Game.frameSet8;
         this.images = Game.frameImages8;
         break;
      case 9:
         this.frameSet = Game.frameSet9;
         this.images = Game.frameImages9;
         break;
      case 10:
         this.frameSet = Game.frameSet10;
         this.images = Game.frameImages9;
         break;
      case 11:
         this.frameSet = Game.frameSet11;
         this.images = Game.frameImages11;
         break;
      case 12:
         this.frameSet = Game.frameSet12;
         this.images = Game.frameImages12;
         break;
      case 13:
         this.frameSet = Game.frameSet13;
         this.images = Game.frameImages13;
         break;
      case 14:
         this.frameSet = Game.frameSet14;
         this.images = Game.frameImages14;
         break;
      case 15:
         this.frameSet = Game.frameSet15;
         this.images = Game.frameImages15;
         break;
      case 16:
         this.frameSet = Game.frameSet16;
         this.images = Game.frameImages16;
         break;
      case 17:
         this.frameSet = Game.frameSet17;
         this.images = Game.frameImages17;
         break;
      case 18:
      case 19:
         this.frameSet = Game.frameSet18;
         this.images = Game.frameImages18;
      }

   }

   public final void drawSegment(Graphics graphics, int segment, int x, int y, CartoonData data, Image[] frameImages, boolean flipX, boolean flipY, boolean unused) {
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
