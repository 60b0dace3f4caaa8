/*
 * Keeps one map character's position, facing, action and animation frame, and walks it along a
 * tile path with per-pixel wall checks. initFrames fills the frame-id fields for the current
 * state. setDirection and setAction call applyAnimation when the game's difficulty is above 0, and
 * updateFrame likewise picks one of those fields from action and direction; both hand the id to
 * setSpeed, which stores it in speed and clears the step counters. findPath gets tile waypoints
 * from the game's warFog, stepAlongPath is called repeatedly to walk them, and tryStep and
 * canOccupy test walkability through the TileMap singleton. stepAlongPath, render and tickTimers
 * advance the character each call, and stepSizes and activeCount are static, so every instance
 * shares them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Walker {
	 public boolean visible = false;
	 public boolean paused = false;
	 /**
	  * Half the collision box width in pixels; tryStep and canOccupy sample points this far left
	  * and right of pixelX.
	  */
	 public byte halfWidth = 0;
	 /**
	  * Half the collision box height in pixels, used the same way above and below pixelY.
	  */
	 public byte halfHeight = 0;
	 public byte collisionRadius = 0;
	 public int cameraX = 0;
	 public int cameraY = 0;
	 /**
	  * Tile coordinates of the character; setTile and syncTileFromPixels keep them matched to
	  * pixelX and pixelY, and tryStep reads them to snap against a wall, so they must be current
	  * before tryStep runs.
	  */
	 public int tileCol = 0;
	 public int tileRow = 0;
	 /**
	  * Map pixel position of the character's centre; tiles are 24 pixels, so a tile's centre is
	  * tile*24+12.
	  */
	 public int pixelX = 0;
	 public int pixelY = 0;
	 public int moveAccum = 0;
	 public int frameTick = 0; 
	 public short stepCount = 0;
	 public short pauseTicks = 0;
	 public short targetX = 0;
	 public short targetY = 0;
	 public boolean arrived = false;
	 public boolean blocked = false;
	 public short state = 0;
	 /**
	  * Variant picked at random by initFrames for some states, counted from 0.
	  */
	 public short animSlot = 0;
	 public short lastState = 0;
	 public int mapSeed = 0;
	 public static boolean firstGlobalFlag = false;
	 public static boolean secondGlobalFlag = false;
	 public static boolean thirdGlobalFlag = false;
	 public static boolean fourthGlobalFlag = false;
	 public byte turnCount = 0;
	 public short speed = 0;
	 public short stepTimer = 0;
	/**
	 * Current frame of the animation drawAnimation is playing; frameSubTick counts the draws
	 * already spent on that frame.
	 */
	public short frameIndex = 0;
	public short repeatCount = 0;
	/**
	 * Set by drawAnimation when the animation wraps to frame 0, and cleared by render after it
	 * takes one from flashTicks.
	 */
	private boolean loopWrapped = false;
	public short idleTicks = 0;
	public short frameSubTick = 0;
	public short spawnDelay = 0;
    /**
     * Cleared by every setSpeed call; isBusy reports it.
     */
    public boolean busy = false;
    public boolean hasTarget = false;
    public boolean pathDone = false;
    public boolean inputLocked = false;
    public byte spriteKind = 0;
    /**
     * Number of full loops of the effect animation still to play; render draws only while it is
     * above 0.
     */
    public byte flashTicks = 0;
    public int[][] pathGrid = null;
    public short hitPoints = 0;
    public short score = 0;
    /**
     * Row of stepSizes that caps each stepAlongPath move.
     */
    public byte pathStep = 0;
    public short lastDirection = -1;
    public short maxPathLength = 99;
     /**
      * Static caps on how far stepAlongPath moves per call, one row per pathStep; only column 0 is
      * read there. Because it is static, the 4 or 8 that updateFrame writes into row 0 for states
      * 1 and 2 applies to every Walker using row 0.
      */
     public static byte[][] stepSizes =
    {
	{ 8, 8 },
	{ 8, 8 },
	{ 8, 8 },
	{ 4, 4 }
    };
     public  byte idleFrame = 0;
     public  byte walkFrame = 0;
    public  byte attackFrame = 0;
    public  byte animMode = 0;
    public boolean hasKey = false;
    public boolean keyLocked = false;
    public boolean hasBomb = false;
    public byte action = 0;
    public byte direction = 0;
    /**
     * Frame ids for each pose, -1 until initFrames assigns them. initFrames writes only the fields
     * its case names, so fields it skips keep -1 or a value left by an earlier state.
     */
    private byte downFrameA = -1;
    private byte upFrameA = -1;
    public byte downFrame = -1;
    private byte leftFrame = -1;
    private byte rightFrame = -1;
    private byte upFrame = -1;
    private byte hurtFrame = -1;
    private byte deathFrame = -1;
    private byte climbFrame = -1;
    public byte jumpFrame = -1;
    private byte fallFrame = -1;
    private byte swimFrame = -1;
    private byte throwFrame = -1;
    private byte pickupFrame = -1;
    private byte pushFrame = -1;
    private byte pullFrame = -1;
    private byte keyFrame = -1;
    private byte keyDownFrame = -1;
    private byte bombFrame = -1;
    private byte keyUpFrame = -1;
    private byte bombLeftFrame = -1;
    private byte bombRightFrame = -1;
    private byte bombUpFrame = -1;
    private byte bombSideFrame = -1;
    private byte bombSpecialFrame = -1;
    private byte idleDirFrame = -1;
    private byte walkDirFrame = -1;
    private byte runDirFrame = -1;
    private byte climbDirFrame = -1;
    private byte climbUpFrame = -1;
    private byte climbDownFrame = -1;
    private byte pushDirFrame = -1;
    private byte pushUpFrame = -1;
    private byte pushDownFrame = -1;
    private byte dieFrame = -1;
    private byte stunFrame = -1;
    private byte castFrame = -1;
    private byte cheerFrame = -1;
    private byte sleepFrame = -1;
    private byte wakeFrame = -1;
    private byte sitFrame = -1;
    private byte standFrame = -1;
    private byte lookFrame = -1;
    private byte swordFrame = -1;
    private byte shieldFrame = -1;
    private byte bowFrame = -1;
    private byte spearFrame = -1;
    private byte axeFrame = -1;
    private byte wandFrame = -1;
    private byte potionFrame = -1;
    private byte scrollFrame = -1;
    private byte gestureFrame = -1;
    /**
     * Shared by all instances: setAction sets it to 1 for action 7 and to 0 for any other action,
     * so the latest call on any Walker decides it.
     */
    public static int activeCount=0;
    public short pathIndex = 0;
    /**
     * Countdown slots indexed by the STATE_ constants below, 0 to 28; tickTimers decrements them.
     */
    public short[] timers = new short[29];
    /**
     * Indices into timers. The STATE_KEY and STATE_BOMB slots drive hasKey and hasBomb, and the
     * STATE_FLAG_A and STATE_FLAG_B slots are not counted down by tickTimers.
     */
    public static short STATE_IDLE = 0; 
    public static short STATE_WALK = 1; 
    public static short STATE_RUN = 2; 
    public static short STATE_CLIMB = 3; 
    public static short STATE_PUSH = 4; 
    public static short STATE_HURT = 5; 
    public static short STATE_DIE = 6; 
    public static short STATE_CAST = 7; 
    public static short STATE_SLEEP = 8; 
    public static short STATE_CHEER = 9; 
    public static short STATE_SIT = 10; 
    public static short STATE_STAND = 11; 
    public static short STATE_KEY = 12; 
    public static short STATE_BOMB = 13; 
    public static short STATE_FLAG_A = 14; 
    public static short STATE_FLAG_B = 15; 
    public static short STATE_FLAG_C = 16; 
    public static short STATE_FLAG_D = 17; 
    public static short STATE_FLAG_E = 18; 
    public static short STATE_FLAG_F = 19; 
    public static short STATE_FLAG_G = 20; 
    public static short STATE_FLAG_H = 21; 
    public static short STATE_FLAG_I = 22; 
    public static short STATE_FLAG_J = 23; 
    public static short STATE_FLAG_K = 24; 
    public static short STATE_FLAG_L = 25; 
    public static short STATE_FLAG_M = 26; 
    public static short STATE_FLAG_N = 27; 
    public static short STATE_FLAG_O = 28; 
    public short[][] primaryCoords = new short[1][2];
    public short[][] secondaryCoords = new short[1][2];
   

    // Assigns the sprite frame indices used by each action for the current character state.
    public final void initFrames()
    {
	// Each case writes only the fields it lists, then returns or breaks; a state with no case
	// leaves every frame field as it was. Example: state 0 sets keyFrame to 28, while state 2
	// leaves keyFrame untouched.
	switch (state)
	    {
		// States -1 and 150 set only the six directional frame ids.
		case -1:
		case 150:
		    {
			idleDirFrame = 0;
			walkDirFrame = 1;
			runDirFrame = 2;
			climbDirFrame = 0;
			climbUpFrame = 1;
			climbDownFrame = 2;
			return;
		    }

		case 0:
		    {
			downFrameA = 12;
			upFrameA = 13;
			downFrame = 14;
			leftFrame = 15;
			rightFrame = 16;
			upFrame = 17;
			hurtFrame = 18;
			deathFrame = 19;
			climbFrame = 20;
			jumpFrame = 21;
			fallFrame = 22;
			swimFrame = 23;
			throwFrame = 24;
			pushFrame = 25;
			pullFrame = 26;
			keyFrame = 28;
			keyDownFrame = 29;
			bombFrame = 30;
			keyUpFrame = 31;
			bombLeftFrame = 32;
			bombRightFrame = 33;
			bombUpFrame = 34;
			bombSideFrame = 35;
			bombSpecialFrame = 36;
			idleDirFrame = 0;
			walkDirFrame = 1;
			runDirFrame = 2;
			climbDirFrame = 3;
			climbUpFrame = 4;
			climbDownFrame = 5;
			pushDirFrame = 6;
			pushUpFrame = 7;
			pushDownFrame = 8;
			dieFrame = 9;
			stunFrame = 11;
			castFrame = 10;
			return;
		    }

		case 1:
		case 109:
		    {
			downFrameA = 8;
			upFrameA = 6;
			downFrame = 7;
			leftFrame = 13;
			rightFrame = 16;
			upFrame = 15;
			hurtFrame = 19;
			deathFrame = 19;
			climbFrame = 9;
			jumpFrame = 10;
			fallFrame = 11;
			swimFrame = 12;
			throwFrame = 20;
			pullFrame = 14;
			idleDirFrame = 0;
			walkDirFrame = 1;
			runDirFrame = 2;
			climbDirFrame = 3;
			climbUpFrame = 4;
			climbDownFrame = 5;
			pushDirFrame = 3;
			pushUpFrame = 4;
			pushDownFrame = 5;
			cheerFrame = 17;
			sleepFrame = 18;
			return;
		    }

		case 2:
		case 111:
		case 119:
		    {
			idleDirFrame = 0;
			walkDirFrame = 1;
			runDirFrame = 2;
			pushDirFrame = 3;
			pushUpFrame = 4;
			pushDownFrame = 5;
			climbDirFrame = 3;
			climbUpFrame = 4;
			climbDownFrame = 5;
			wakeFrame = 6;
			upFrameA = 8;
			downFrame = 9;
			downFrameA = 10;
			leftFrame = 11;
			upFrame = 12;
			rightFrame = 13;
			climbFrame = 14;
			jumpFrame = 15;
			fallFrame = 16;
			swimFrame = 17;
			deathFrame = 18;
			hurtFrame = 19;
			throwFrame = 20;
			sitFrame = 21;
			standFrame = 22;
			lookFrame = 23;
			pullFrame = 26;
			gestureFrame = 27;
			swordFrame = 28;
			shieldFrame = 29;
			bowFrame = 31;
			spearFrame = 33;
			axeFrame = 32;
			wandFrame = 38;
			potionFrame = 39;
			scrollFrame = 40;
			return;
		    }

		case 3:
		case 9:
		case 122:
		    {
			byte slot = 0;
			// The switch below handles slots 0 and 1; any other value from
			// GameUtils.randomRangeSum sets no frame but is still stored in animSlot.
			slot = (byte)GameUtils.randomRangeSum(0, 1);
			switch (slot)
			    {
				case 0:
				    downFrameA = 1;
				    downFrame = 0;
				    upFrameA = 3;
				    leftFrame = 3;
				    rightFrame = 2;
				    throwFrame = 4;
				    idleDirFrame = 0;
				    runDirFrame = 3;
				    walkDirFrame = 10;
				    upFrame = 2;
				    break;
				case 1:
				    downFrameA = 6;
				    downFrame = 5;
				    upFrameA = 8;
				    leftFrame = 8;
				    rightFrame = 7;
				    throwFrame = 9;
				    idleDirFrame = 5;
				    runDirFrame = 8;
				    walkDirFrame = 10;
				    upFrame = 7;
				    break;
			    }
			animSlot = slot;
			return;
		    }

		case 4:
		case 15:
		case 18:
		    {
			byte slot = 0;
			// Six variants of five consecutive ids each: slot n uses ids 5n to 5n+4, so slot 2
			// gives downFrame 10 and throwFrame 14.
			slot = (byte)GameUtils.randomRangeSum(0, 5);
			switch (slot)
			    {
				case 0:
				    downFrame = 0;
				    upFrameA = 1;
				    downFrameA = 2;
				    rightFrame = 3;
				    throwFrame = 4;
				    break;
				case 1:
				    downFrame = 5;
				    upFrameA = 6;
				    downFrameA = 7;
				    rightFrame = 8;
				    throwFrame = 9;					  
				    break;
				case 2:
				    downFrame = 10;
				    upFrameA = 11;
				    downFrameA = 12;
				    rightFrame = 13;
				    throwFrame = 14;
				    break;
				case 3:
				    downFrame = 15;
				    upFrameA = 16;
				    downFrameA = 17;
				    rightFrame = 18;
				    throwFrame = 19;
				    break;
				case 4:
				    downFrame = 20;
				    upFrameA = 21;
				    downFrameA = 22;
				    rightFrame = 23;
				    throwFrame = 24;
				    break;
				case 5:
				    downFrame = 25;
				    upFrameA = 26;
				    downFrameA = 27;
				    rightFrame = 28;
				    throwFrame = 29;
				    break;
			    }
			animSlot = slot;
			return;
		    }

		case 5:
		case 14:
		case 17:
		    {
			byte slot=0;
			// Same five-id layout as the six-variant case, limited to slots 0 and 1.
			slot = (byte)GameUtils.randomRangeSum(0, 1);
			switch (slot)
			    {
				case 0:
				    downFrame = 0;
				    upFrameA = 1;
				    downFrameA = 2;
				    rightFrame = 3;
				    throwFrame = 4;
				    break;
				case 1:
				    downFrame = 5;
				    upFrameA = 6;
				    downFrameA = 7;
				    rightFrame = 8;
				    throwFrame = 9;					  
				    break;
			    }
			animSlot = slot;
			return;
		    }

		case 6:
		case 13:
		case 16:
		case 22:
		case 140:
		    {
			byte slot = 0;
			// Three variants with the same five-id layout, each also forcing idleDirFrame and
			// walkDirFrame to 0.
			slot = (byte)GameUtils.randomRangeSum(0, 2);
			switch (slot)
			    {
				case 0:
				    idleDirFrame = 0;
				    walkDirFrame =  0;
				    downFrame = 0;
				    upFrameA = 1;
				    downFrameA = 2;
				    rightFrame = 3;
				    throwFrame = 4;
				    break;
				case 1:
				    idleDirFrame = 0;
				    walkDirFrame =  0;
				    downFrame = 5;
				    upFrameA = 6;
				    downFrameA = 7;
				    rightFrame = 8;
				    throwFrame = 9;					  
				    break;
				case 2:
				    idleDirFrame = 0;
				    walkDirFrame =  0;
				    downFrame = 10;
				    upFrameA = 11;
				    downFrameA = 12;
				    rightFrame = 13;
				    throwFrame = 14;
				    break;
			    }
			animSlot = slot;
			return;
		    }

		case 7:
		case 11:
		case 12:
		    {
			byte slot = 0;
			// Four variants; this case ends with break rather than return, which also ends the
			// method because nothing follows the switch.
			slot = (byte)GameUtils.randomRangeSum(0, 3);
			switch (slot)
			    {
				case 0:
				    downFrame = 0;
				    upFrameA = 1;
				    downFrameA = 2;
				    rightFrame = 3;
				    throwFrame = 4;
				    break;
				case 1:
				    downFrame = 5;
				    upFrameA = 6;
				    downFrameA = 7;
				    rightFrame = 8;
				    throwFrame = 9;					  
				    break;
				case 2:
				    downFrame = 10;
				    upFrameA = 11;
				    downFrameA = 12;
				    rightFrame = 13;
				    throwFrame = 14;
				    break;
				case 3:
				    downFrame = 15;
				    upFrameA = 16;
				    downFrameA = 17;
				    rightFrame = 18;
				    throwFrame = 19;
				    break;
			    }
			animSlot = slot;
			break;
		    }

		case 8:
		case 10:
		case 20:
		case 21:
		case 24:
		    // Fixed variant 0 with no random pick; animSlot is reset to 0.
		    downFrame = 0;
		    upFrameA = 1;
		    downFrameA = 2;
		    rightFrame = 3;
		    throwFrame = 4;
		    animSlot = 0;
		    return;

		case 19:
		case 23:
		    // Same ids as the fixed case above, but animSlot keeps its previous value.
		    downFrameA = 2;
		    downFrame = 0;
		    upFrameA = 1;
		    rightFrame = 3;
		    throwFrame = 4;
		    return;

		// From here on each case ends with break and leaves animSlot unchanged.
		case 31: case 123:
            downFrameA = 2;
            downFrame = 0;
            upFrameA = 1;
            leftFrame = 3;
            rightFrame = 4;
            throwFrame = 5;
            idleDirFrame = 0;
            runDirFrame = 1;
            upFrame = 4;
            break;
		case 32:case 118:


		    idleDirFrame = 0;
		    runDirFrame=0;
		    walkDirFrame=0;
		    downFrameA=2;
		    downFrame=0;
		    upFrameA=1;
		    rightFrame = 3;
		    upFrame = 3;
		    throwFrame = 4;
		    pickupFrame=5;
		    leftFrame=1;
		    break;
		case 33:
		case 34:
		case 132:
		    idleDirFrame=0;
		    walkDirFrame=0;
		    runDirFrame=0;
		    downFrame=0;
		    downFrameA=1;
		    rightFrame = 2;
		    upFrameA=3;
		    leftFrame=4;
		    throwFrame = 5;

		    break;
		case 35:case 36:case 37:case 38:case 135:
		    idleDirFrame=0;
		    walkDirFrame=1;
		    runDirFrame=2;
		    downFrameA=5;
		    downFrame=3;
		    upFrameA=4;
		    leftFrame=7;
		    rightFrame=6;
		    throwFrame = 8;
		    break;
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 139:

		    idleDirFrame=0;
		    walkDirFrame=0;
		    downFrame=0;
		    upFrameA=1;
		    downFrameA=2;
		    rightFrame=3;
		    throwFrame=4;
		    leftFrame=1;
		    break;
		case 103:
		case 121:

		    idleDirFrame = 5;
		    runDirFrame=5;
		    walkDirFrame=4;

		    break;
		case 104:

		    idleDirFrame=41;
		    walkDirFrame=42;
		    climbUpFrame=43;
		    break;
		case 105:
		    idleDirFrame=44;
		    walkDirFrame=45;
		    climbUpFrame=46;
		    break;
		case 106:

		    idleDirFrame=23;
		    walkDirFrame=24;
		    runDirFrame=25;
		    climbDirFrame=26;
		    climbUpFrame=27;
		    climbDownFrame=28;

		    // Pushing reuses the climb ids just assigned, so these copies must stay after those
		    // assignments.
		    pushDirFrame = climbDirFrame;
		    pushUpFrame = climbUpFrame;
		    pushDownFrame = climbDownFrame;

		    break;
		case 108:

		    idleDirFrame=29;
		    walkDirFrame=30;
		    climbDirFrame=31;
		    climbUpFrame=32;
		    pushDirFrame=climbDirFrame;
		    pushUpFrame=climbUpFrame;

		    break;
		case 110:

		    walkDirFrame=6;
		    break;

		case 112:
		    idleDirFrame = 66;
		    walkDirFrame = 67;
		    runDirFrame = 68;
		    climbDirFrame = 69;
		    climbUpFrame = 70;
		    climbDownFrame = 71;
		    break;
		case 113:

		    idleDirFrame=33;
		    walkDirFrame=33;
		    runDirFrame=33;
		    climbDirFrame=33;
		    climbUpFrame=33;
		    break;
		case 114:case 117:case 120:case 124:
		case 126:case 138:case 191:
		    idleDirFrame=34;
		    walkDirFrame=35;
		    runDirFrame=36;
		    climbDirFrame=37;
		    climbUpFrame = 38;
		    climbDownFrame = 39;
		    throwFrame = 73;
		    break;
		case 115:case 127:case 190:
		    idleDirFrame=13;
		    walkDirFrame=14;
		    runDirFrame=15;
		    climbDirFrame=16;
		    climbUpFrame =17;
		    climbDownFrame = 18;
		    throwFrame = 72;
		    break;
		case 116:

		    idleDirFrame=0;
		    walkDirFrame=1;
		    climbDirFrame=2;
		    climbUpFrame=3;
		    break;
		case 125:

		    idleDirFrame = 19;
		    walkDirFrame = 21;
		    runDirFrame = 21;
		    climbDirFrame = 20;
		    climbUpFrame = 22;
		    climbDownFrame = 22;
		    break;
		case 128:

		    idleDirFrame = 19;
		    walkDirFrame = 21;
		    climbDirFrame = 20;
		    climbUpFrame = 22;
		    break;
		case 129:

		    idleDirFrame = 53;
		    walkDirFrame = 53;
		    runDirFrame = 53;
		    break;
		case 130:

		    downFrame = 0;
		    upFrameA = 1;
		    // leftFrame copies upFrameA, so it reads 1 here.
		    leftFrame = upFrameA;
		    downFrameA = 2;
		    rightFrame = 3;
		    throwFrame = 4;
		    idleDirFrame = 0;
		    walkDirFrame = 0;
		    runDirFrame = 1;

		    break;

		case 131:

		    idleDirFrame = 7;
		    walkDirFrame = 7;
		    runDirFrame = 7;
		    break;

		case 133:

		    idleDirFrame = 47;
		    walkDirFrame = 48;
		    runDirFrame = 48;
		    climbUpFrame = 49;
		    climbDirFrame = 49;
		    climbDownFrame = 49;

		    break;
		case 134:

		    idleDirFrame = 50;
		    walkDirFrame = 51;
		    runDirFrame = 51;
		    climbUpFrame = 52;
		    climbDirFrame = 52;
		    climbDownFrame = 52;
		    pushDirFrame = 52;
		    pushUpFrame = 52;
		    pushDownFrame = 52;
		    break;
		case 136:
		    idleDirFrame = 61;
		    walkDirFrame = 61;
		    runDirFrame = 61;
		    break;
		case 137:
		    idleDirFrame = 55;
		    walkDirFrame = 55;
		    runDirFrame = 55;
		    break;
		case 141:
		    idleDirFrame = 57;
		    break;
		case 142:
		    idleDirFrame = 74;
		    walkDirFrame = 74;
		    climbUpFrame = 75;
		    climbDirFrame = 75;
		    climbDownFrame = 75;
		    pushDirFrame = 75;
		    pushUpFrame = 75;
		    pushDownFrame = 75;
		    break;
		case 143:

		    idleDirFrame = 5;
		    walkDirFrame = 5;
		    runDirFrame = 6;
		    break;
		case 144:
		    idleDirFrame =0;
		    walkDirFrame = 0;
		    runDirFrame = 1;
		    break;
		case 145:
		    idleDirFrame =0;
		    walkDirFrame = 0;
		    runDirFrame = 1;
		    break;
		case 146:
		    idleDirFrame = 15;
		    walkDirFrame = 15;
		    runDirFrame = 16;
		    break;
		case 147:
		    idleDirFrame = 15;
		    walkDirFrame = 15;
		    runDirFrame = 16;
		    break;
		}
    }
   public void paint(Graphics graphics) {
}



    /**
     * Sets direction from a movement vector by its larger component: 0 and 2 for negative and
     * positive dy, 3 and 1 for negative and positive dx, matching the sides tryStep moves.
     * Example: (3,-5) faces 0 and (6,2) faces 1. A zero vector changes nothing.
     */
    public final void moveToward(int dx, int dy)
    {
	if (dx == 0 && dy == 0)
	    {
		return;
	    }
	else if (Math.abs(dx) < Math.abs(dy))
	    {
		if (dy>0)
		    setDirection((byte)2);
		else
		    setDirection((byte)0);
	    }
	else if (Math.abs(dx) > Math.abs(dy))
	    {
		if (dx>0)
		    setDirection((byte)1);
		else
		    setDirection((byte)3);
	    }
	else
	    {
		// Equal components: only reverse a horizontal facing
		switch (direction)
		    {
			// For a diagonal such as (4,4), facing 0 or 2 is kept, while facing 3 with dx 4 turns
			// to 1.
			case 1:
			    {
				if (dx < 0)
				    {
					setDirection((byte)3);
				    }
				break;
			    }

			case 3:
			    {
				if (dx > 0)
				    {
					setDirection((byte)1);
				    }
				break;
			    }
		    }
	    }
    }
    
    /**
     * Every turn goes through here, so the integrity check can veto it: when
     * GameCanvas.checkIntegrity6() returns true, direction stays as it was. With difficulty above
     * 0 the overlay frame is refreshed right after, because applyAnimation reads the new
     * direction.
     */
    public final void setDirection(byte d) {
        if (GameCanvas.checkIntegrity6()) {
            return;
        }
         direction = d;
	{
	    if (Game.instance.difficulty > 0)
		applyAnimation();
	}
    }

    public final byte getDirection() {
        return direction;
    }

    /**
     * In state 109, action 1 is stored as 20, so updateFrame and applyAnimation see 20 for that
     * state.
     */
    public void setAction(byte newAction) {
        if (state == 109 && newAction == 1) {
            newAction = (byte) 20;
        }
        action = newAction;
        if (Game.instance.difficulty > 0) {
            applyAnimation();
        }
	if(action==7) {
	    activeCount=1;
	} else {
	    activeCount=0;
	}
    }

    
    public final byte getAction() {
	return action;
    }

    /**
     * True for directions 1 and 2; false for 0, 3 and any other value.
     */
    public final boolean isMovingOnAxis() {
        switch (direction) {
	case 0:
	case 3:
	    return false;
	case 1:
	case 2:
	    return true;
	}
        return false;
    }

       /**
        * ax is the row and ay the column, and the pixel position becomes that tile's centre.
        * Example: setTile(2,5) gives tileCol 5, tileRow 2, pixelX 132, pixelY 60.
        */
       public final void setTile(int ax, int ay) {
        tileCol = ay;
	tileRow = ax;
        pixelX = (tileCol * 24) + 12;
	pixelY = (tileRow * 24) + 12;
    }

    /**
     * Recomputes the tile from the pixel centre through TileMap. stepAlongPath calls this after
     * every move, so tryStep's wall snapping and the next findPath start from the right tile.
     */
    public final void syncTileFromPixels() {
        tileCol = TileMap.getInstance().pixelToTile(this.pixelX);
        tileRow = TileMap.getInstance().pixelToCell(this.pixelY);
    }

    // Picks the overlay animation for the current action while facing up or down.
    public final void applyAnimation() {
	// Later setSpeed calls win, so when hasKey and hasBomb are both set the bomb frame is the one
	// kept; a direction a case does not list leaves speed unchanged.
	switch (action) {
	case 4:
	    switch (direction) {
	    case 0:
		setSpeed(upFrameA);
		if (hasKey)
		    setSpeed(keyDownFrame);
		if (hasBomb)
		    setSpeed(shieldFrame);
		break;
	    case 2:
		setSpeed(downFrame);
		if (hasKey)
		    setSpeed(keyFrame);
		if (hasBomb)
		    setSpeed(swordFrame);
		break;
	    }
	    break;
	// Cases 5 and 6 use the same frame for all four directions.
	case 5:
	    switch (direction) {
	    case 0:
	    case 1:
	    case 2:
	    case 3:
		setSpeed(downFrameA);
		if (hasKey)
		    setSpeed(bombFrame);
		break;
	    }
	    break;
	case 6:
	    switch (direction) {
	    case 0:
	    case 1:
	    case 2:
	    case 3:
		setSpeed(leftFrame);
		if (hasBomb)
		    setSpeed(bowFrame);
		break;
	    }
	    break;
	case 7:
	    switch (direction) {
	    case 0:
		setSpeed(upFrame);
		if (hasKey)
		    setSpeed(keyUpFrame);
		if (hasBomb)
		    setSpeed(axeFrame);
		break;
	    case 2:
		setSpeed(rightFrame);
		if (hasKey)
		    setSpeed(bombLeftFrame);
		if (hasBomb)
		    setSpeed(spearFrame);
		break;
	    }
	    break;
	case 8:
	    switch (direction) {
	    case 0:
		setSpeed(deathFrame);
		if (hasKey)
		    setSpeed(keyDownFrame);
		if (hasBomb)
		    setSpeed(wandFrame);
		break;
	    case 2:
		setSpeed(hurtFrame);
		if (hasKey)
		    setSpeed(keyFrame);
		if (hasBomb)
		    setSpeed(potionFrame);
		break;
	    }
	    break;
	case 9:
	    switch (direction) {
	    case 0:
	    case 2:
		setSpeed(climbFrame);
		if (hasKey)
		    setSpeed(bombSpecialFrame);
		break;
	    }
	    break;
	case 10:
	    switch (direction) {
	    case 0:
	    case 2:
		setSpeed(jumpFrame);
		if (hasKey)
		    setSpeed(bombRightFrame);
		break;
	    }
	    break;
	case 11:
	    switch (direction) {
	    case 0:
	    case 2:
		setSpeed(fallFrame);
		if (hasKey)
		    setSpeed(bombUpFrame);
		break;
	    }
	    break;
	case 12:
	    switch (direction) {
	    case 0:
	    case 2:
		setSpeed(swimFrame);
		if (hasKey)
		    setSpeed(bombSideFrame);
		break;
	    }
	    break;
	case 13:
	    switch (direction) {
	    case 0:
	    case 2:
		setSpeed(throwFrame);
		if (hasBomb)
		    setSpeed(scrollFrame);
		break;
	    }
	    break;
	case 14:
	    switch (direction) {
	    case 0:
	    case 2:
		setSpeed(pushFrame);
		break;
	    }
	    break;
	case 15:
	    switch (direction) {
	    case 0:
		setSpeed(pullFrame);
		break;
	    case 2:
		setSpeed(pullFrame);
		break;
	    }
	    // These override the direction frame. An active STATE_KEY timer or hasKey gives frame 37,
	    // and an active STATE_BOMB timer or hasBomb then gives 29, which takes precedence.
	    if (timers[STATE_KEY] != 0 || hasKey)
		setSpeed((short) 37);
	    if (timers[STATE_BOMB] != 0 || hasBomb)
		setSpeed((short) 29);
	    break;
	}
    }

    /**
     * Picks the base frame for the current action and direction and passes it to setSpeed. Unlike
     * applyAnimation it has no difficulty check, and an action without a case changes nothing.
     * stepAlongPath calls it whenever the character turns.
     */
    public final void updateFrame() {
	switch (action) {
        case 0:
	    switch (direction) {
	    case 0:
		setSpeed(runDirFrame);
		// A held key or keyLocked replaces the base frame with a key frame; otherwise hasBomb
		// swaps in its own frame.
		if ((!hasKey) && (!keyLocked)) {
		    if (hasBomb) 
			setSpeed(lookFrame);                   
		} else {
		    setSpeed(keyDownFrame);
		}
		break;
	    case 1:
		setSpeed(walkDirFrame);
		if ((!hasKey) &&  (!keyLocked)) {
		    if (hasBomb) 
			setSpeed(standFrame);
		} else {
		    setSpeed(keyFrame);
		}
		
		break;  
	    case 2:
		setSpeed(idleDirFrame);
		if ((!hasKey) &&  (!keyLocked)) {
		    if (hasBomb) 
			setSpeed(sitFrame);
		} else {
		    setSpeed(keyFrame);
		}
		break;
	    case 3:
		setSpeed(walkDirFrame);
		if ((!hasKey) &&  (!keyLocked)) {
		    if (hasBomb) 
			setSpeed(standFrame);
		} else {
		    setSpeed(keyFrame);
		}
		break;
	    } break;
        case 1:
	    
	    // For states 1 and 2, walking shrinks the shared row 0 of stepSizes to 4 pixels per step,
	    // and action 20 sets it back to 8. Because stepSizes is static, this also changes other
	    // Walkers using row 0.
	    if (state < 3) {
		if (state>0) {
		    stepSizes[0][0]=4;
		    stepSizes[0][1]=4;
		}
	    }
	    
	    
	    
	    // States below 100 ignore keys here. From 100 up, animMode 1 chooses key or bomb frames,
	    // and any other animMode falls back to the same frames used below 100.
	    if (state < 100) {
		switch (direction) {
		case 0:
		    setSpeed(climbDownFrame);
		    if (hasBomb) 
			setSpeed(lookFrame);
                      
		    break;
		case 1:
		case 3:
		    setSpeed(climbUpFrame);
		    if (hasBomb) 
			setSpeed(standFrame);
		    break;
		case 2:   
		    setSpeed(climbDirFrame);
		    if (hasBomb) 
			setSpeed(sitFrame);
                      
		    
		    break;
		}                            
	    } else {
		switch (animMode) {
		default:
		    switch (direction) {
		    case 0:
			setSpeed(climbDownFrame);
			if (hasBomb) 
			    setSpeed(lookFrame);             
			break;
		    case 1:
		    case 3:
			setSpeed(climbUpFrame);
			if (hasBomb) 
			    setSpeed(standFrame);
			break;
		    case 2:   
			setSpeed(climbDirFrame);
			if (hasBomb) 
			    setSpeed(sitFrame);
			break;
		    }
			     
		    break;
					
		// Here hasKey beats hasBomb through else-if, unlike the sequential checks in
		// applyAnimation.
		case 1:
		    switch (direction) {
		    case 0:
			setSpeed(runDirFrame);
			if (hasKey) {
			    setSpeed(keyDownFrame);
			} else if (hasBomb) 
			    setSpeed(lookFrame);
			break;
		    case 1:
		    case 3:
			setSpeed(walkDirFrame);
			if (hasKey) {
			    setSpeed(keyFrame);
			} else if (hasBomb) 
			    setSpeed(sitFrame);
			break;
		    case 2:
			setSpeed(idleDirFrame);
			if (hasKey) {
			    setSpeed(keyFrame);
			} else if (hasBomb) 
			    setSpeed(sitFrame);
			break;
		    }
		    break;
		}
	    }          
	    break;
	// Actions 2 to 6 and 16 to 18 use one frame whatever the direction, as long as direction is 0
	// to 3.
	case 2:
	    switch (direction) {
	    case 0:
		setSpeed(downFrameA);
		break;
	    case 1:
	    case 3:
		setSpeed(downFrameA);
		break;
	    case 2:
		setSpeed(downFrameA);
		break;
	    }
	    break;
	case 3:
	    switch (direction) {
	    case 0:
		setSpeed(throwFrame);
		break;
	    case 1:
	    case 3:
		setSpeed(throwFrame);
		break;
	    case 2:
		setSpeed(throwFrame);
		break;
	    }
	    break;
	case 4:
	    switch (direction) {
	    case 0:
		setSpeed(downFrame);
		break;
	    case 1:
	    case 3:
		setSpeed(downFrame);
		break;
	    case 2:
		setSpeed(downFrame);
		break;
	    }
	    break;
	case 5:
	    switch (direction) {
	    case 0:
		setSpeed(downFrameA);
		break;
	    case 1:
	    case 3:
		setSpeed(downFrameA);
		break;
	    case 2:
		setSpeed(downFrameA);
		break;
	    }
	    break;
	case 6:
	    switch (direction) {
	    case 0:
		setSpeed(leftFrame);
		break;
	    case 1:
	    case 3:
		setSpeed(leftFrame);
		break;
	    case 2:
		setSpeed(leftFrame);
		break;
	    }
	    break;
	// Only facing 0 uses upFrame; the other directions use rightFrame.
	case 7:
	    switch (direction) {
	    case 0:
		setSpeed(upFrame);
		break;
	    case 1:
	    case 3:
		setSpeed(rightFrame);
		break;
	    case 2:
		setSpeed(rightFrame);
		break;
	    }
	    break;
	// Facing 2 uses hurtFrame; the other directions use deathFrame.
	case 8:
	    switch (direction) {
	    case 0:
		setSpeed(deathFrame);
		break;
	    case 1:
	    case 3:
		setSpeed(deathFrame);
		break;
	    case 2:
		setSpeed(hurtFrame);
		break;
	    }
	    break;

	case 16:
	    switch (direction) {
	    case 0:
		setSpeed(dieFrame);
		break;
	    case 1:
	    case 3:
		setSpeed(dieFrame);
		break;
	    case 2:
		setSpeed(dieFrame);
		break;
	    }
	    break;
	case 17:
	    switch (direction) {
	    case 0:
		setSpeed(stunFrame);
		break;
	    case 1:
	    case 3:
		setSpeed(stunFrame);
		break;
	    case 2:
		setSpeed(stunFrame);
		break;
	    }
	    break;
	case 18:
	    switch (direction) {
	    case 0:
		setSpeed(castFrame);
		break;
	    case 1:
	    case 3:
		setSpeed(castFrame);
		break;
	    case 2:
		setSpeed(castFrame);
		break;
	    }
	    break;
			
	// Actions 28, 29 and 30 set their frame even when direction is outside 0 to 3.
	case 30:
	    setSpeed(bombFrame);
	    break;
			
	case 20:
	    // Restores the 8-pixel cap that walking in states 1 and 2 lowered to 4.
	    if (state < 3) {
		if (state > 0) {
		    stepSizes[0][0] = 8;
		    stepSizes[0][1] = 8;
		}
	    }
	    switch (direction) {
	    case 0:
		setSpeed(pushDownFrame);
		if (hasBomb) {
		    setSpeed(lookFrame);
		}
		break;
	    case 1:
	    case 3:
		setSpeed(pushUpFrame);
		if (hasBomb) {
		    setSpeed(standFrame);
		}
		break;
	    case 2:
		setSpeed(pushDirFrame);
		if (hasBomb) {
		    setSpeed(sitFrame);
		}
		break;
	    }
	    break;
	case 21:
	    switch (direction) {
	    case 0:
		setSpeed(sleepFrame);
		break;
	    case 1:
	    case 3:
		setSpeed(sleepFrame);
		break;
	    case 2:
		setSpeed(sleepFrame);
		break;
	    }
	    break;
	case 22:
	    switch (direction) {
	    case 0:
		setSpeed(wakeFrame);
		break;
	    case 1:
	    case 3:
		setSpeed(wakeFrame);
		break;
	    case 2:
		setSpeed(wakeFrame);
		break;
	    }
	    break;

	case 27:
	    switch (direction) {
	    case 0:
		setSpeed(cheerFrame);
		break;
	    case 1:
	    case 3:
		setSpeed(cheerFrame);
		break;
	    case 2:
		setSpeed(cheerFrame);
		break;
	    }
	    break;
			
	case 28:
	    setSpeed(gestureFrame);
	    break;
			
	case 29:
	    setSpeed(pickupFrame);
	    break;
	}
	
	
    }


    
 
 
    /**
     * Stores the chosen frame id in speed, restarts stepTimer and idleTicks, and clears busy.
     * Every frame change made by updateFrame and applyAnimation comes through here, so each one
     * restarts those counters.
     */
    public final void setSpeed(short value) {
        speed = value;
        stepTimer = 0;
        idleTicks = 0;
        busy = false;
    }

 

    public final boolean isBusy() {
	return busy;
    }

    /**
     * While flashTicks is above 0, draws the effect animation chosen by spriteKind at the
     * character's screen position, which is the map pixel minus the TileMap camera. Kinds 1 to 7
     * map to animations 0, 1, 4, 5, 7, 6 and 2 of Game.animSetK; other kinds draw nothing.
     */
    public final void render(Graphics g) {
        if (flashTicks > 0) {
          
            // Resets the clip to the whole screen so an earlier clip cannot cut off the effect.
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            switch (spriteKind) {
		case 1:drawAnimation(g, 0, pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, Game.animSetK, Game.animFramesK, false);
                
                break;
		case 2:drawAnimation(g, 1,pixelX - TileMap.cameraX, pixelY - TileMap.cameraY,Game.animSetK, Game.animFramesK, false);
                    break;
		case 3:
		    drawAnimation(g, 4, pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, Game.animSetK, Game.animFramesK,false);
                    break;
		case 4:
		    
		    drawAnimation(g,5,pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, Game.animSetK,Game.animFramesK, false);
                    break;
		case 5:
		    drawAnimation(g,7,pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, Game.animSetK, Game.animFramesK, false);break;
		case 6:
		    drawAnimation(g,6,pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, Game.animSetK, Game.animFramesK, false);break;
		case 7:
		    drawAnimation(g,2,pixelX - TileMap.cameraX, pixelY - TileMap.cameraY,Game.animSetK, Game.animFramesK, false);break;
            }
        }
	// Each completed loop reported by drawAnimation costs one flashTicks, so a flashTicks of 2
	// plays the animation twice and then render stops drawing.
	if (loopWrapped) {
	    flashTicks--;
	    loopWrapped = false;
	}
    }

    /**
     * Asks the game's warFog for a path from the current tile to the tile holding map pixel (x,y);
     * stepAlongPath reads each entry as column then row. tileCol and tileRow must be current, so
     * setTile or syncTileFromPixels has to run first.
     */
    public final int[][] findPath(int x, int y) {
	int[][] path=Game.instance.warFog.findPath(tileCol,tileRow, TileMap.getInstance().pixelToTile(x), TileMap.getInstance().pixelToCell(y));
	return path;
    }

 
    /**
     * Moves one step toward waypoint pathIndex. Returns true once the goal pixel is reached or the
     * last waypoint is passed; call it each tick with the same path. On completion pathIndex goes
     * back to 0, ready for the next path.
     */
    public final boolean stepAlongPath(int[][] path, int goalX, int goalY) {
	if (this.pixelX == goalX && this.pixelY == goalY) {
	    return true;
	}
	// A waypoint's target is its tile centre: column 3, row 2 gives (84,60).
	int nextX=path[pathIndex][0] * 24+12;
	int nextY=path[pathIndex][1] * 24+12;
	// The last waypoint is replaced by the exact goal pixel when the collision box fits there, so
	// the character can stop off-centre; otherwise it stops at the tile centre.
	if (pathIndex == path.length-1 &&
	    canOccupy(goalX, goalY, true)) {
	    nextX=goalX;
	    nextY=goalY;
		       
	}
	int stepLength=0;
	// Step length is the straight distance to the target, capped by stepSizes[pathStep][0]: 20
	// pixels away with a cap of 8 moves 8, and 5 away moves 5.
	if ((stepLength = (int)Trig.sqrt((nextX-pixelX)*
				    (nextX-pixelX)+
				    (nextY-pixelY)*
				    (nextY-pixelY)))>
	    stepSizes[pathStep][0])
	    stepLength=stepSizes[pathStep][0];
	int angle=0;
	angle=Trig.angle((nextY-pixelY),(nextX- pixelX));
	int moveX=0;
	int moveY=0;
	// Integer math truncates each component, so a very short step can come out as 0 on one axis
	// and move along the other only.
	moveX=stepLength*Trig.cos(angle*25736/360)/4096;
	moveY=-(stepLength*Trig.sin(angle*25736/360)/4096);
	byte previousDirection=0;
	previousDirection=direction;
	moveToward(moveX,moveY);
	// The frame is refreshed only when moveToward actually turned the character, so walking
	// straight keeps the current animation running.
	if (previousDirection!=direction) {
	    updateFrame();
	}
	short dy = (short) moveY;
        short dx = (short) moveX;
        // A purely vertical or horizontal step needs one tryStep, and a zero step needs none.
        if (dx == 0) {
            if (dy > 0) {
                tryStep(dy, (byte) 2);
            } else if (dy < 0) {
                tryStep((short) (-dy), (byte) 0);
            }
        } else if (dy == 0) {
            if (dx > 0) {
                tryStep(dx, (byte) 1);
            } else if (dx < 0) {
                tryStep((short) (-dx), (byte) 3);
            }
        } else {
            // When both components are set, the axis with the smaller magnitude moves first, and
            // ties go horizontal: (3,-6) tries 3 right, then 6 up. Each tryStep checks walls on
            // its own, so one axis can move while the other is blocked.
            if (Math.abs(dx) <= Math.abs(dy)) {
                if (dx > 0) {
                    tryStep(dx, (byte) 1);
                } else if (dx < 0) {
                    tryStep((short) (-dx), (byte) 3);
                }
                if (dy > 0) {
                    tryStep(dy, (byte) 2);
                } else if (dy < 0) {
                    tryStep((short) (-dy), (byte) 0);
                }
            } else {
                if (dy > 0) {
                    tryStep(dy, (byte) 2);
                } else if (dy < 0) {
                    tryStep((short) (-dy), (byte) 0);
                }
                if (dx > 0) {
                    tryStep(dx, (byte) 1);
                } else if (dx < 0) {
                    tryStep((short) (-dx), (byte) 3);
                }
            }
        }
	// Being within 1 pixel on both axes counts as arrival: the position snaps to the target and
	// the next waypoint is taken, which absorbs rounding from the integer trig.
	if (Math.abs(this.pixelX -
		     nextX) <= 1 && 
	    Math.abs(this.pixelY - 
		     nextY) <= 1) {
	    this.pixelX = nextX;
	    this.pixelY = nextY;
	    pathIndex++;
	    if (pathIndex >=path.length) {
		pathIndex = 0;
		syncTileFromPixels();
		return true;
	    }
	}
	// Tiles are resynced on every call, because tryStep's snapping reads tileCol and tileRow.
	syncTileFromPixels();
        return false;
    }

 
 
    /**
     * Moves distance pixels toward side (0 up, 1 right, 2 down, 3 left) if three points across the
     * leading edge of the collision box are walkable there. Otherwise the box is pushed against
     * the edge of its current tile. stepAlongPath passes distance as a positive magnitude.
     */
    public final void tryStep(short distance, byte side) {
	boolean firstFree;
	boolean middleFree;
	boolean lastFree;

        switch (side) {
        case 0:
	    firstFree = TileMap.getInstance().isWalkableAtPixel(pixelX - halfWidth, pixelY - distance - halfHeight);
	    middleFree = TileMap.getInstance().isWalkableAtPixel(pixelX, pixelY - distance - halfHeight);
	    lastFree = TileMap.getInstance().isWalkableAtPixel(pixelX + halfWidth, pixelY - distance - halfHeight);
 	    if (firstFree && middleFree && lastFree) {
                pixelY -= distance;
            } else {
                // Blocked upward: the top edge is placed one pixel inside the current row. With
                // tileRow 2 and halfHeight 8, pixelY becomes 57, putting the top edge at 49 within
                // rows 48 to 71.
                pixelY = (tileRow * 24) + halfHeight + 1;
            }
            break;
        case 1:
	    firstFree = TileMap.getInstance().isWalkableAtPixel(pixelX + distance +
	    					     halfWidth, pixelY - halfHeight);
	    middleFree = TileMap.getInstance().isWalkableAtPixel(pixelX + distance +
							      halfWidth, pixelY);
	    lastFree = TileMap.getInstance().isWalkableAtPixel(pixelX + distance +
							      halfWidth, pixelY + halfHeight);
            if (firstFree && middleFree && lastFree) {
                pixelX += distance;
            } else {
                // Blocked to the right: the right edge ends on the current column's last pixel.
                // With tileCol 3 and halfWidth 8, pixelX becomes 87 and the right edge 95, the end
                // of 72 to 95.
                pixelX = ((tileCol + 1) * 24) - halfWidth - 1;
            }
            break;
        case 2:
	    firstFree = TileMap.getInstance().isWalkableAtPixel(pixelX - halfWidth,
						      pixelY + distance + halfHeight);
	    middleFree = TileMap.getInstance().isWalkableAtPixel(pixelX,
						      pixelY + distance + halfHeight);
	    lastFree = TileMap.getInstance().isWalkableAtPixel(pixelX + halfWidth,
			      pixelY + distance + halfHeight);
	    
            if (firstFree && middleFree && lastFree) {
                pixelY += distance;
            } else {
                // Blocked downward: with tileRow 2 and halfHeight 8, pixelY becomes 63 and the
                // bottom edge lands on 71, the current row's last pixel.
                pixelY = ((tileRow + 1) * 24) - halfHeight - 1;
            }
            break;
        case 3:
	    firstFree = TileMap.getInstance().isWalkableAtPixel(pixelX - distance - halfWidth,
						      pixelY - halfHeight);
	    middleFree = TileMap.getInstance().isWalkableAtPixel(pixelX - distance - halfWidth,
		    			      pixelY);
	    lastFree = TileMap.getInstance().isWalkableAtPixel(pixelX - distance - halfWidth,
						      pixelY + halfHeight);
	    
            if (firstFree && middleFree && lastFree) {
                pixelX -= distance;
            } else {
                // Blocked to the left: with tileCol 3 and halfWidth 8, pixelX becomes 81 and the
                // left edge lands on 73, one pixel inside the column.
                pixelX = (tileCol * 24) + halfWidth + 1;
            }
            break;
        }

    }

    
  
    /**
     * Tests whether the collision box centred at (x,y) fits: the centre and all four corners must
     * be walkable. With absolute false, x and y are screen coordinates and the TileMap camera
     * offset is added; with true they are map pixels, as stepAlongPath passes them.
     */
    public final boolean canOccupy(int x, int y, boolean absolute) {
        int centerX = TileMap.cameraX + x;
        int centerY = TileMap.cameraY + y;
        int topLeftX = TileMap.cameraX + x - halfWidth;
        int topLeftY = TileMap.cameraY + y - halfHeight;
        int topRightX = TileMap.cameraX + x + halfWidth;
        int topRightY = TileMap.cameraY + y - halfHeight;
        int bottomLeftX = TileMap.cameraX + x - halfWidth;
        int bottomLeftY = TileMap.cameraY + y + halfHeight;
        int bottomRightX = TileMap.cameraX + x + halfWidth;
	int bottomRightY = TileMap.cameraY + y + halfHeight;
	
	// Absolute mode overwrites all ten values computed above with camera-free ones.
	if (absolute) {
	    centerX=x;
            centerY=y;
            topLeftX=x-halfWidth;
            topLeftY=y-halfHeight;
            topRightX=x+halfWidth;
	    topRightY=y-halfHeight;
            bottomLeftX=x-halfWidth;
            bottomLeftY=y+halfHeight;
            bottomRightX=x+halfWidth;
	    bottomRightY=y+halfHeight;
        }    
                    
        if (TileMap.getInstance().isWalkableAtPixel(centerX, centerY) &&
	    TileMap.getInstance().isWalkableAtPixel(topLeftX, topLeftY) &&
            TileMap.getInstance().isWalkableAtPixel(topRightX, topRightY) &&
            TileMap.getInstance().isWalkableAtPixel(bottomLeftX, bottomLeftY) &&
            TileMap.getInstance().isWalkableAtPixel(bottomRightX, bottomRightY)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Draws value with GameUtils.drawDigits, treating image as 11 equal-width cells and adding
     * half the number's width to x. Example: an image 110 wide gives 10-pixel cells, so 345 spans
     * 3 cells for an offset of 15, and -42 counts one extra cell for the sign, also 15. The
     * drawing is raised by the image height above y.
     */
    public static void drawCentered(Graphics graphics, Image image, int value, int x, int y) {
        int offset = 0;
        int digitWidth = 0;
        digitWidth = image.getWidth() / 11;
	offset = digitWidth * digitCount(value) / 2;
        if (value < 0) {
	    offset = digitWidth * (digitCount(-value) + 1) / 2;

        }
        GameUtils.drawDigits(graphics, image, value, x+offset, y - image.getHeight());
    }

    /**
     * Counts decimal digits for 0 to 99999. Negatives return 0 and values from 100000 up return 1,
     * so drawCentered passes the absolute value.
     */
    private static int digitCount(int value) {

        if (value < 0) {
            return 0;
        }
        if (value < 10) {
            return 1;
        }
        if (value < 100) {
            return 2;
        }
        if (value < 1000) {
            return 3;
        }
        if (value < 10000) {
            return 4;
        }
        if (value < 100000) {
            return 5;
        }
        return 1;
    }

 

    public final void setVisible(boolean logic) {
        visible = logic;
    }
    
    /**
     * Counts every positive timer down by one per call, except the STATE_FLAG_A and STATE_FLAG_B
     * slots, which stay fixed; zero and negative slots are left alone. A STATE_KEY slot reaching 0
     * clears hasKey, and a STATE_BOMB slot clears hasBomb. Example: timers[STATE_KEY] of 3 clears
     * hasKey on the third call.
     */
    public final void tickTimers() {
        short key;
        for (key = 0; key < timers.length; key++) {
	    if (key != STATE_FLAG_B) {
		if (key!=STATE_FLAG_A) {
		    if  (timers[key] > 0) {
			timers[key]--;
			if (key == STATE_KEY && timers[key] == 0) {
			    hasKey = false;
                        }
			if (key == STATE_BOMB &&  timers[key] == 0) {
			    hasBomb = false;
                        }
		    }
		}
	    }
        }
    }

    /**
     * Zeroes only stepTimer; unlike setSpeed, it leaves speed, idleTicks and busy as they are.
     */
    public final void resetStep() {
        stepTimer = 0;
    }

    /**
     * Writes the paused field, not inputLocked; the same integrity check used by setDirection can
     * make the call do nothing.
     */
    public final void setInputLocked(boolean logic) {
        if (GameCanvas.checkIntegrity6()) {
            return;
        }
        paused = logic;
    }
    
 /**
  * Draws frame frameIndex of animation animId from data, then advances it. frameSubTick counts
  * draws, and a frame moves on once the count exceeds its frameFlags entry, so an entry of 2 holds
  * a frame for 3 draws. Reaching the end wraps to 0 and sets loopWrapped for render.
  */
 private void drawAnimation(Graphics g, int animId, int x, int y, CartoonData data, Image[] images,
                                            boolean noCompress) {
        try {
            // Sends a frameIndex left over from a longer animation back to 0 before indexing.
            if (frameIndex >= data.frameIndices[animId].length) {
                frameIndex = 0;
            }
            if (animId > data.frameIndices.length) {
                return;
            }
            CartoonData.draw(g, images, data, data.frameIndices[animId][frameIndex], x, y, false, false);
            frameSubTick++;
            if (frameSubTick > data.frameFlags[animId][frameIndex]) {
                frameIndex++;
                frameSubTick = 0;
                if (frameIndex >= data.frameIndices[animId].length) {
                    frameIndex = 0;
                    loopWrapped = true;
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException, such as an index error from bad data, is printed and
            // swallowed, so one broken animation does not stop the rest of the drawing.
            e.printStackTrace();
        }
    }
  
}
