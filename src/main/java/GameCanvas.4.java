/*
 * Advances a turn-based battle scene by one frame. update() first moves any party member idle in
 * phase 4 whose speedX has dropped under 20 percent of computeMaxHp() into phase 8. It then
 * branches on getState() into a small step machine for that state, and the shared phase field
 * records the current step between calls. Each step nudges positions or starts an Effect, then
 * waits on animDone, done or a timer before it advances, so one state takes many calls to finish.
 * Party members are reached through Battle.party and opponents through the static actors array;
 * most states end by clearing their working fields, setting phase to 0 and calling setMode,
 * usually with 13.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static Image iconImage;
   public static Actor[] actors;
   /**
    * Counts up by 2 per frame in step 4 of state 7 and ends that step once past 20; step 7 of that
    * state puts it back to 0.
    */
   private short cursorPos;
   private boolean active;
   /**
    * 我方领导人
    */
   public static Hero[] heroes;
   //各种特效
   private static Effect auraEffect;
   private static Effect attackEffect;
   private static Effect hitEffect;
   private static Effect skillEffect;
   /**
    * One entry per actor, indexed like actors, for the hit effect shown on each target of a group
    * attack.
    */
   private static Effect[] actorEffects;
   /**
    * Indexed by missile number in states 49 and 60, so it needs at least levelIndex + 1 entries.
    */
   private static Effect[] itemSlots;
   /**
    * Indexed by actor in state 51 and by party member in states 43 and 53, so it must be at least
    * as long as both arrays.
    */
   private static Effect[] markers;

   public static boolean finished;
   /**
    * Set to 0 after a key 8 press is accepted in the states that wait for one.
    */
   public static int keyState;

   private int[][] cellValues;
   /**
    * Every branch starts its work in step 0, so branches set phase back to 0 before calling
    * setMode; a stale value would drop the next state into a middle step.
    */
   public static int phase;
   /**
    * menuIndex and subIndex hold the mover's starting x and y in states 6, 7 and 36, and are where
    * it is put back on return.
    */
   private int menuIndex;
   private int subIndex;
   /**
    * pageIndex and rowIndex hold the point the mover heads for; the per-frame steps of states 6
    * and 36 come from the gap between these and menuIndex and subIndex.
    */
   private int pageIndex;
   private int rowIndex;
   /**
    * Index into Battle.party of the member that receives a counter, heal, drain or item.
    */
   private short selectedIndex;
   /**
    * Index into actors of the opponent being hit; set to -1 when a sequence ends, and group
    * branches leave it on the last targeted actor they loop over.
    */
   private short activeIndex2;
   /**
    * Index into Battle.party of the member who is acting.
    */
   private static short activeIndex;
   /**
    * Index into actors of the acting opponent in the counter, drain and item states; -1 marks that
    * none is acting, which step 4 of state 7 tests before moving it.
    */
   private static short activeUnit;
   private int cursorX2;
   private int frameCount;
   /**
    * Written at each stage of an effect sequence (0, 1, 2 or 3) and set back to -1 when the
    * sequence finishes.
    */
   private byte moveMode;
   private int cycle;
   /**
    * Frame counter for the timing windows of states 6 and 7; it is pre-incremented before each
    * test, and sequences end with it at -1 so the first test reads 0.
    */
   private static int attackTick;
   private int animFrame;
   /**
    * Same role as attackTick for the skill windows of states 10 and 51, which open at 10 and close
    * after 16; reset to -1 at the end.
    */
   private int pressIndex;
   private int menuMode2;
   /**
    * returnX and animFrame2 hold the target's x and y plus 5, the spot a blocking party member is
    * pushed to in state 7.
    */
   private int returnX;
   private int animFrame2;
   /**
    * animTimer and cache keep the counter target's own x and y so step 3 of state 7 can put it
    * back after a block.
    */
   private int animTimer;
   private int cache;
   private int battleFlag;
   public static byte sideCode;
   private static int animFrames;
   private int current;
   public static int menuMode;
   private int lackPowerTicks;
   private short effectId;
   /**
    * Countdown that splits each timing window into two halves: while above 2, a won rollChance()
    * gives the plain result; once below 3, it gives the strong one. Sequences leave it at 6.
    */
   private int actionTimer;
   private boolean confirmed;
   private boolean active2;
   private int pauseTimer;
   /**
    * Set to 0 at the start and 5 at the end of the damage shown in states 10, 51 and 52, and
    * raised by 1 per connecting frame in state 52.
    */
   private byte hitPoints;
   /**
    * One entry per party member, indexed like Battle.party: state 53 counts hits into it, sets 5
    * on the final hit and clears all entries before leaving.
    */
   private byte[] colorBuf;
   public static boolean paused;
   private static boolean allDone;
   private static short bonusRoll;
   private String[] names;
   private static byte menuRow;
   private byte pageSize;
   private static byte cursor;
   private short actionCode;
   private int anchorX;
   private int anchorY;
   private int dropCount;
   private int cooldown;
   private byte difficulty;
   /**
    * Highest missile index in states 49 and 60; missiles 0 to levelIndex fly, so 2 gives three
    * missiles. Both states set it back to 0 when they finish.
    */
   private byte levelIndex;
   /**
    * Missile that is currently moving in states 49 and 60; the others wait until it has had its
    * turn.
    */
   private byte currentIndex;
   /**
    * Frames the current missile has moved; after 4 frames the next missile takes over even if this
    * one is still travelling.
    */
   private byte indexHold;
   private boolean dirty;
   /**
    * Counts boosted frames of a turn in state 2: each boosted frame adds 3, so from 0 the boost
    * lasts 8 frames (0, 3, ..., 21).
    */
   private static int angleBase;
   private static int angle;
   /**
    * Rotation still to apply in state 2, in degrees; positive turns angle up and negative turns it
    * down, 10 per frame.
    */
   private static int angleDelta;
   private int boxHeight;
   private String[][] textLines;
   /**
    * Row n is missile n; index 0 is its x and index 1 its y.
    */
   private int[][] missilePos;
   private boolean exitFlag;

   /**
    * Every wait inside is counted in calls, so the 21-frame pauses, the timing windows and the
    * run-up steps are all measured in frames of this method.
    */
   public final void update() {
      // Integer division decides the 20 percent test: speedX 39 with max 200 gives 19 and switches
      // to phase 8, while 20 of 100 gives 20 and does not. States 6 and 7 are left out so the
      // attack and counter sequences keep the phases they set.
      for(int idx = 0; idx < Battle.party.length; idx++) {
         if(Battle.party[idx].getPhase() == 4 && Battle.party[idx].speedX * 100 / Battle.party[idx].computeMaxHp() < 20 && getState() != 6 && getState() != 7) {
            Battle.party[idx].setPhase((byte)8);
         }
      }

      // Each case handles one state and keeps its progress in phase between calls; a state with no
      // case does nothing here except the input pass at the end.
      switch(getState()) {
      // These calls repeat on every frame for as long as getState() stays 1.
      case 1:
         resetAllActors();
         phase = 0;
         finished = false;
         pickUnitOrTower();
         resetBoxAnimation();
         break;
      case 2:
         // Turns angle 10 per frame toward angleDelta, and while angleBase is under 24 a frame
         // adds 30 more: with angleDelta 200 and angleBase 0 the first frame turns 40 and leaves
         // 160. With angleDelta 20 and a boost the frame leaves -20, and the branch below then
         // turns angle back 10 and leaves -10.
         if(angleDelta > 0) {
            angleDelta -= 10;
            angle += 10;
            if(angleBase < 24) {
               angle += 30;
               angleDelta -= 30;
               angleBase += 3;
            }

            // 370 becomes 10; exactly 360 is left as it is.
            if(angle > 360) {
               angle %= 360;
            }
         }

         // Negative remainder turns back 10 per frame, and angleDelta is clamped at 0 so it cannot
         // swing positive again; an angle under 0 is wrapped by adding 360.
         if(angleDelta < 0) {
            angleDelta += 10;
            angle -= 10;
            if(angleDelta > 0) {
               angleDelta = 0;
            }

            if(angle < 0) {
               angle += 360;
            }
         }

         resetBoxAnimation();
         break;
      case 3:
         resetBoxAnimation();
         rollOutcome();
         break;
      case 6:
         // melee attack by a party member on an actor
         switch(phase) {
         // The target point is 15 past the actor on both axes, the start point is the member's own
         // position, and cycle, from getStepCount(), divides the gap into per-frame steps.
         case 0:
            dropCount = actors[activeIndex2].x - 15;
            cooldown = actors[activeIndex2].y - 22;
            menuIndex = Battle.party[activeIndex].x;
            subIndex = Battle.party[activeIndex].y;
            pageIndex = actors[activeIndex2].x + 15;
            rowIndex = actors[activeIndex2].y + 15;
            this.cycle = Battle.party[activeIndex].getStepCount(Battle.party[activeIndex].kind);
            Battle.party[activeIndex].setPhase((byte)9);
            phase = 1;
            break;
         case 1:
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].setPhase((byte)10);
               // Each frame moves by (start - target) / cycle: with start x 200, target x 115 and
               // cycle 4, that is 85 / 4 = 21 pixels per frame. cycle is a divisor here and in
               // steps 2, 5 and 6, so it must not be 0.
               Battle.party[activeIndex].x -= (menuIndex - pageIndex) / this.cycle;
               Battle.party[activeIndex].y -= (subIndex - rowIndex) / this.cycle;
               phase = 2;
            }
            break;
         case 2:
            Battle.party[activeIndex].x -= (menuIndex - pageIndex) / this.cycle;
            Battle.party[activeIndex].y -= (subIndex - rowIndex) / this.cycle;
            // The clamps stop the member at the target point; because they test for going under
            // pageIndex and rowIndex, they catch overshoot only for a member that starts right of
            // and below it.
            if(Battle.party[activeIndex].x < pageIndex) {
               Battle.party[activeIndex].x = pageIndex;
            }
            if(Battle.party[activeIndex].y < rowIndex) {
               Battle.party[activeIndex].y = rowIndex;
            }
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].setPhase((byte)11);
               phase = 3;
            }
            break;
         case 3:
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].setPhase((byte)4);
               Battle.resetInput();
               phase = 4;
            }
            break;
         case 4:
            // timing window for a stronger hit
            if(++attackTick >= 2 && attackTick <= 8) {
               actionTimer--;
               // Once below 3, a lost roll just waits for the next tick.
               if(actionTimer < 3) {
                  if(Battle.rollChance()) {
                     actionTimer = 0;
                     Hero.critical = true;
                     showAttackResult();
                     Battle.party[activeIndex].setPhase((byte)5);
                     phase = 5;
                  }
                  break;
               }
               if(actionTimer > 2 && Battle.rollChance()) {
                  actionTimer = -1;
                  Hero.critical = false;
                  showAttackResult();
                  Battle.party[activeIndex].setPhase((byte)5);
                  phase = 5;
               }
               break;
            }
            // With no won roll, tick 9 forces a plain hit, so this step never outlasts the window.
            if(attackTick > 8) {
               actionTimer = -1;
               Hero.critical = false;
               showAttackResult();
               Battle.party[activeIndex].setPhase((byte)5);
               phase = 5;
            }
            break;
         case 5:
            animFrame++;
            // A positive attackHit(0) marks the frame the swing connects: the actor's hurt phase 7
            // and the hit effect start there, while damage waits for the swing animation to end.
            if(Battle.party[activeIndex].attackHit(0) > 0) {
               hitEffect.setAnimation((byte)0);
               hitEffect.setFrame((short)0);
               actors[activeIndex2].setPhase((byte)7);
            }
            // Damage is applied once, when the swing finishes; damageTimer 10 is set first, and
            // step 7 waits for it to reach 0 before checking for defeat.
            if(Battle.party[activeIndex].animDone) {
               actors[activeIndex2].damageTimer = 10;
               actors[activeIndex2].applyDamage();
               Battle.party[activeIndex].x += (menuIndex - pageIndex) / this.cycle;
               Battle.party[activeIndex].y += (subIndex - rowIndex) / this.cycle;
               Battle.party[activeIndex].setPhase((byte)12);
               phase = 6;
            }
            break;
         case 6:
            Battle.party[activeIndex].x += (menuIndex - pageIndex) / this.cycle;
            Battle.party[activeIndex].y += (subIndex - rowIndex) / this.cycle;
            // Walks back with the same step and clamps at the start; when the animation ends the
            // position is set exactly, which also removes the rounding of the integer step (85 / 4
            // leaves 1 pixel).
            if(Battle.party[activeIndex].x > menuIndex) {
               Battle.party[activeIndex].x = menuIndex;
            }
            if(Battle.party[activeIndex].y > subIndex) {
               Battle.party[activeIndex].y = subIndex;
            }
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].x = menuIndex;
               Battle.party[activeIndex].y = subIndex;
               Battle.party[activeIndex].setPhase((byte)11);
               animFrame = -1;
               phase = 7;
            }
            break;
         case 7:
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].setPhase((byte)4);
               // A member whose effectTimer is 0 and speedX 0 or less goes to phase 13 with speedX
               // 0 and statusTimer 999, and updateHeroes() runs; a beaten actor below is handled
               // the same way.
               if(Battle.party[activeIndex].effectTimer == 0 && Battle.party[activeIndex].speedX <= 0) {
                  Battle.party[activeIndex].setPhase((byte)13);
                  Battle.party[activeIndex].speedX = 0;
                  Battle.party[activeIndex].statusTimer = 999;
                  updateHeroes(heroes);
                  phase = 8;
               }
               // Step 8 starts either when the attacker is beaten or when both the actor's
               // damageTimer and the attacker's effectTimer are 0.
               if(actors[activeIndex2].damageTimer == 0) {
                  if(actors[activeIndex2].speedX <= 0) {
                     actors[activeIndex2].setPhase((byte)13);
                     actors[activeIndex2].speedX = 0;
                     actors[activeIndex2].statusTimer = 999;
                     updateHeroes(heroes);
                  }
                  if(Battle.party[activeIndex].effectTimer == 0) {
                     phase = 8;
                  }
               }
            }
            break;
         case 8:
            // Repeats the low-speedX test for the attacker, which the top of update() skips in
            // state 6, except while the attacker is stunned.
            if(Battle.party[activeIndex].getPhase() == 4 && Battle.party[activeIndex].speedX * 100 / Battle.party[activeIndex].computeMaxHp() < 20 && !Battle.party[activeIndex].stunned) {
               Battle.party[activeIndex].setPhase((byte)8);
            }
            if(actors[activeIndex2].animDone) {
               // When the actor's animation ends, the window fields return to their start values
               // (actionTimer 6, attackTick -1), the hit effect is shown again and both flags are
               // cleared before mode 13.
               actionTimer = 6;
               confirmed = false;
               attackTick = -1;
               animFrame = -1;
               hitEffect.visible = true;
               Hero.critical = false;
               Hero.bonusActive = false;
               phase = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 7:
         // counter attack by an actor on a party member
         switch(phase) {
         case 0:
            // The actor keeps its own start in menuIndex and subIndex and will jump to 3 times the
            // target's dirX and dirY away from it; the target's position and the pushed-back spot
            // for a block are saved too.
            menuIndex = actors[activeUnit].x;
            subIndex = actors[activeUnit].y;
            pageIndex = Battle.party[selectedIndex].x - Battle.party[selectedIndex].dirX * 3;
            rowIndex = Battle.party[selectedIndex].y - Battle.party[selectedIndex].dirY * 3;
            animTimer = Battle.party[selectedIndex].x;
            cache = Battle.party[selectedIndex].y;
            returnX = Battle.party[selectedIndex].x + 5;
            animFrame2 = Battle.party[selectedIndex].y + 5;
            phase = 1;
            break;
         case 1:
            actors[activeUnit].x = pageIndex;
            actors[activeUnit].y = rowIndex;
            actors[activeUnit].layer = 1;
            // Only a member that is not stunned, asleep or guarding gets a block window; otherwise
            // the counter lands at once, with Hero.blocked as step 7 last left it, false.
            if(!Battle.party[selectedIndex].stunned && !Battle.party[selectedIndex].asleep && !Battle.party[selectedIndex].guarding) {
               // With actionTimer at 6, ticks 5 to 7 bring it to 5, 4 and 3, and a won roll gives
               // an unblocked hit; ticks 8 to 11 bring it to 2 down to -1, and a won roll sets
               // Hero.blocked and the guard phase 15.
               if(++attackTick >= 5 && attackTick <= 11) {
                  actionTimer--;
                  if(actionTimer < 3) {
                     if(Battle.rollChance()) {
                        Hero.blocked = true;
                        actionTimer = 0;
                        Battle.party[selectedIndex].setPhase((byte)15);
                        showCounterResult();
                        actors[activeUnit].setPhase((byte)5);
                        phase = 2;
                     }
                     break;
                  }
                  if(actionTimer > 2 && Battle.rollChance()) {
                     actionTimer = -1;
                     Hero.blocked = false;
                     showCounterResult();
                     actors[activeUnit].setPhase((byte)5);
                     phase = 2;
                  }
                  break;
               }
               // Tick 11 is still handled by the window above, so this fallback runs only from
               // tick 12 on.
               if(attackTick > 10) {
                  actionTimer = -1;
                  Hero.blocked = false;
                  showCounterResult();
                  actors[activeUnit].setPhase((byte)5);
                  phase = 2;
               }
               break;
            }
            // Reached at once when the member cannot block.
            showCounterResult();
            actors[activeUnit].setPhase((byte)5);
            phase = 2;
            break;
         case 2:
            if(actors[activeUnit].counterHit(0) > 0) {
               // On the connecting frame an unblocked member takes hurt phase 7, while a blocking
               // one stays in phase 15 and is pushed to returnX and animFrame2.
               if(!Hero.blocked) {
                  Battle.party[selectedIndex].setPhase((byte)7);
               } else {
                  Battle.party[selectedIndex].setPhase((byte)15);
                  Battle.party[selectedIndex].x = returnX;
                  Battle.party[selectedIndex].y = animFrame2;
               }
            }
            // When the actor's animation ends, the member gets effectTimer 10 before
            // applyCounterDamage(), and the actor returns to its start.
            if(actors[activeUnit].animDone) {
               Battle.party[selectedIndex].effectTimer = 10;
               applyCounterDamage();
               actors[activeUnit].x = menuIndex;
               actors[activeUnit].y = subIndex;
               actors[activeUnit].setPhase((byte)4);
               phase = 3;
            }
            break;
         case 3:
            // After a block, waits for the guard animation, puts the member back on its saved spot
            // and plays phase 9; without a block it goes straight on.
            if(Hero.blocked) {
               if(Battle.party[selectedIndex].animDone) {
                  Battle.party[selectedIndex].x = animTimer;
                  Battle.party[selectedIndex].y = cache;
                  Battle.party[selectedIndex].setPhase((byte)9);
                  phase = 4;
               }
               break;
            }
            phase = 4;
            break;
         case 4:
            actors[activeUnit].layer = 0;
            if(Battle.party[selectedIndex].animDone) {
               Battle.party[selectedIndex].setPhase((byte)4);
            }
            if(activeUnit != -1) {
               actors[activeUnit].x = menuIndex;
               actors[activeUnit].y = subIndex;
            }
            // A member at speedX 0 or less is given phase 13 and statusTimer 999 on every frame of
            // this step, with updateHeroes() each time.
            if(Battle.party[selectedIndex].speedX <= 0) {
               Battle.party[selectedIndex].setPhase((byte)13);
               Battle.party[selectedIndex].statusTimer = 999;
               updateHeroes(heroes);
            }
            // Gives the step 11 frames: cursorPos goes 2, 4, ..., 22 and the step ends on the
            // frame it passes 20.
            cursorPos += 2;
            if(cursorPos > 20) {
               phase = 5;
            }
            break;
         case 5:
            phase = 7;
            break;
         case 6:
            if(actors[activeUnit].damageTimer == 0) {
               actors[activeUnit].resolveCounter();
               phase = 7;
            }
            break;
         // Clears everything the counter used; activeUnit becomes -1 to mark that no opponent is
         // acting.
         case 7:
            Battle.party[selectedIndex].guarding = false;
            sideCode = 0;
            cursorPos = 0;
            actionTimer = 6;
            activeUnit = -1;
            confirmed = false;
            Hero.blocked = false;
            Hero.bonusActive = false;
            attackTick = -1;
            phase = 0;
            Battle.resetInput();
            setMode((byte)13);
            break;
         default:
            break;
         }
         break;
      case 10:
         switch(phase) {
         case 0:
            // Step 0 saves points around the target actor; step 1 starts the aura and skill text
            // and then goes straight to step 4.
            anchorX = actors[activeIndex2].x;
            anchorY = actors[activeIndex2].y + 5;
            dropCount = actors[activeIndex2].x - 5;
            cooldown = actors[activeIndex2].y - 10;
            phase = 1;
            break;
         case 1:
            moveMode = 1;
            auraEffect.setFrame((short)0);
            hitPoints = 0;
            showSkillText();
            phase = 4;
            break;
         case 2:
            // Damage lands on each frame where auraEffect.tick(0) is positive, and a finished aura
            // is held on its last frame; the step moves on after 30 frames, or at once when
            // difficulty is 5.
            if(auraEffect.tick(0) > 0) {
               actors[activeIndex2].setPhase((byte)7);
               actors[activeIndex2].damageTimer = 10;
               hitEffect.setAnimation((byte)0);
               hitEffect.setFrame((short)0);
               actors[activeIndex2].applyDamage();
            }
            if(auraEffect.done) {
               auraEffect.frame = (short)(auraEffect.sprite.frames[auraEffect.action].length - 1);
            }
            frameCount++;
            if(difficulty != 5 && frameCount <= 30) {
               break;
            }
            menuMode2 = 1;
            phase = 3;
            break;
         case 3:
            hitPoints = 5;
            auraEffect.frame = (short)(auraEffect.sprite.frames[auraEffect.action].length - 1);
            pressIndex++;
            // Same window as the attack, counted by pressIndex from 10 to 16: with actionTimer 6,
            // presses 10 to 12 can win the plain outcome from failStart, and 13 to 16 the strong
            // one that sets Hero.skillBonus and starts from successStart. After 16 the plain
            // outcome is forced.
            if(pressIndex >= 10 && pressIndex <= 16) {
               actionTimer--;
               if(actionTimer < 3) {
                  if(Battle.rollChance()) {
                     moveMode = 1;
                     confirmed = true;
                     Hero.skillBonus = true;
                     showSkillText();
                     actionTimer = 0;
                     auraEffect.setFrame((short)Effect.successStart);
                     phase = 4;
                  }
                  break;
               }
               if(actionTimer > 2 && Battle.rollChance()) {
                  moveMode = 1;
                  active2 = false;
                  confirmed = false;
                  Hero.skillBonus = false;
                  showSkillText();
                  actionTimer = 0;
                  auraEffect.setFrame((short)Effect.failStart);
                  phase = 4;
               }
               break;
            }
            if(pressIndex > 16) {
               moveMode = 1;
               active2 = false;
               Hero.skillBonus = false;
               confirmed = false;
               showSkillText();
               actionTimer = 0;
               auraEffect.setFrame((short)Effect.failStart);
               phase = 4;
            }
            break;
         case 4:
            // Damage lands on each connecting aura frame; once the aura is done it is hidden.
            if(auraEffect.tick(0) > 0) {
               actors[activeIndex2].setPhase((byte)7);
               hitEffect.setAnimation((byte)0);
               hitEffect.setFrame((short)0);
               actors[activeIndex2].damageTimer = 10;
               actors[activeIndex2].applyDamage();
            }
            if(auraEffect.done) {
               auraEffect.visible = false;
               phase = 5;
            }
            break;
         case 5:
            Battle.party[activeIndex].setPhase((byte)4);
            // Moves on once any hit slot of the actor is 0, first marking the actor beaten if its
            // speedX is 0 or less; with no zero slot the step repeats every frame.
            for(int idx = 0; idx < actors[activeIndex2].hitSlots.length; idx++) {
               if(actors[activeIndex2].hitSlots[idx] == 0) {
                  if(actors[activeIndex2].speedX <= 0) {
                     actors[activeIndex2].setPhase((byte)13);
                     actors[activeIndex2].statusTimer = 999;
                     updateHeroes(heroes);
                  }
                  phase = 6;
               }
            }
            break;
         case 6:
            // If the acting member has stopped animating the first time this step runs, the state
            // moves on at once. Otherwise exitFlag latches and the step holds until pauseTimer
            // passes 20, 21 frames, even if the animation ends sooner. Both are cleared on the way
            // out, so the next sequence starts with the latch open.
            if(!Battle.party[activeIndex].isAnimating() && !exitFlag) {
               phase = 7;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               pauseTimer = 0;
               exitFlag = false;
               phase = 7;
            }
            break;
         case 7:
            // Ends the skill once the actor's animation ends, restoring every field the window and
            // aura used, including difficulty 1 and a visible aura.
            if(actors[activeIndex2].animDone) {
               actors[activeIndex2].flashTimer = 0;
               activeIndex2 = -1;
               frameCount = 0;
               auraEffect.action = 0;
               difficulty = 1;
               phase = 0;
               moveMode = -1;
               active2 = true;
               auraEffect.visible = true;
               Hero.skillBonus = false;
               actionTimer = 6;
               confirmed = false;
               pressIndex = -1;
               menuMode2 = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 12:
      case 34:
         switch(phase) {
         case 0:
            // An actor with power 100 or more waits here for key 8, and the press is consumed by
            // clearing keyState; below 100 it goes on without a press.
            if(actors[activeUnit].power >= 100) {
               if(isKeyPressed(8)) {
                  keyState = 0;
                  phase = 1;
               }
               break;
            }
            phase = 1;
            break;
         case 1:
            // effectId 3001, 3100 or 3102 uses a single-target item and moves to mode 55; 3111
            // uses a group item and moves to mode 57. Any other value leaves phase at 1, so this
            // test repeats each frame.
            switch(effectId) {
            case 3001:
            case 3100:
            case 3102:
               phase = 0;
               useItem();
               setMode((byte)55);
               break;
            case 3111:
               phase = 0;
               useGroupItem();
               setMode((byte)57);
               break;
            default:
               break;
            }
            break;
         case 2:
            // An actor with power 100 or more waits for key 8 before the return to mode 13;
            // activeUnit then becomes -1.
            if(actors[activeUnit].power >= 100) {
               if(!isKeyPressed(8)) {
                  break;
               }
               keyState = 0;
            }
            phase = 0;
            activeUnit = -1;
            setMode((byte)13);
            break;
         default:
            break;
         }
         break;
      case 13:
         // With no actions left, mode 1 and battleState 5 take over; otherwise, while allDone is
         // set, every actor's targeted flag is cleared each frame.
         if(!hasActionsLeft()) {
            setMode((byte)1);
            Battle.battleState = 5;
            break;
         }
         if(allDone) {
            for(int idx = 0; idx < actors.length; idx++) {
               actors[idx].targeted = false;
            }
         }
         break;
      case 14:
         switch(phase) {
         case 0:
            Battle.party[activeIndex].setPhase((byte)15);
            phase = 1;
            break;
         case 1:
            // battleFlag is counted only on frames where the animation is done, because &&
            // short-circuits; the post-increment compares the old value, so mode 1 starts on the
            // fourth such frame (old value 3).
            if(Battle.party[activeIndex].animDone && battleFlag++ > 2) {
               setMode((byte)1);
               battleFlag = 0;
               phase = 0;
            }
            break;
         default:
            break;
         }
         break;
      case 36:
         switch(phase) {
         case 0:
            // Like state 6 but in two leaps: the target is the actor's own position, which keeps
            // its earlier value when activeIndex2 is -1; the member jumps half the gap, then lands
            // 3 times its dirX and dirY from the actor.
            menuIndex = Battle.party[activeIndex].x;
            subIndex = Battle.party[activeIndex].y;
            if(activeIndex2 != -1) {
               pageIndex = actors[activeIndex2].x;
               rowIndex = actors[activeIndex2].y;
            }
            Battle.party[activeIndex].setPhase((byte)9);
            phase = 1;
            break;
         case 1:
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].setPhase((byte)10);
               // Half of (start - target) with integer division, so a gap of 85 moves 42; step 4
               // adds the same half back.
               Battle.party[activeIndex].x -= (menuIndex - pageIndex) / 2;
               Battle.party[activeIndex].y -= (subIndex - rowIndex) / 2;
               phase = 2;
            }
            break;
         case 2:
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].setPhase((byte)11);
               Battle.party[activeIndex].x = pageIndex + Battle.party[activeIndex].dirX * 3;
               Battle.party[activeIndex].y = rowIndex + Battle.party[activeIndex].dirY * 3;
               phase = 3;
            }
            break;
         case 3:
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].setPhase((byte)5);
               phase = 4;
            }
            break;
         case 4:
            if(Battle.party[activeIndex].attackHit(0) > 0) {
               actors[activeIndex2].setPhase((byte)7);
            }
            if(Battle.party[activeIndex].animDone) {
               // Both damageTimer and shakeTimer get 20 frames here, twice the 10 used elsewhere,
               // before applyDamage().
               actors[activeIndex2].damageTimer = 20;
               actors[activeIndex2].shakeTimer = 20;
               Battle.party[activeIndex].x += (menuIndex - pageIndex) / 2;
               Battle.party[activeIndex].y += (subIndex - rowIndex) / 2;
               Battle.party[activeIndex].setPhase((byte)12);
               actors[activeIndex2].applyDamage();
               phase = 5;
            }
            break;
         case 5:
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].x = menuIndex;
               Battle.party[activeIndex].y = subIndex;
               Battle.party[activeIndex].setPhase((byte)11);
               phase = 6;
            }
            break;
         case 6:
            if(Battle.party[activeIndex].getPhase() == 11 && Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].setPhase((byte)4);
            }
            // Once damageTimer is 0, a beaten actor gets phase 13 and statusTimer 999; this state
            // calls refreshHeroes() and sets animFrames to 12.
            if(actors[activeIndex2].damageTimer == 0) {
               if(actors[activeIndex2].speedX <= 0) {
                  actors[activeIndex2].setPhase((byte)13);
                  actors[activeIndex2].statusTimer = 999;
                  refreshHeroes(heroes);
                  animFrames = 12;
               }
               phase = 7;
            }
            break;
         case 7:
            if(actors[activeIndex2].animDone) {
               phase = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 42:
         switch(phase) {
         case 0:
            moveMode = 0;
            Battle.party[activeIndex].setPhase((byte)6);
            phase = 1;
            break;
         case 1:
            // The heal effect is set back to frame 0 on every frame until the caster's animation
            // ends, so it runs only from step 2 on.
            skillEffect.setAnimation((byte)12);
            skillEffect.setFrame((short)0);
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].setPhase((byte)4);
               moveMode = 1;
               phase = 2;
            }
            break;
         case 2:
            // When the effect is done, the target gets effectTimer 10 and healTarget() runs; step
            // 3 waits for that timer before restoreState().
            if(skillEffect.done) {
               Battle.party[selectedIndex].effectTimer = 10;
               healTarget();
               moveMode = -1;
               phase = 3;
            }
            break;
         case 3:
            if(Battle.party[selectedIndex].effectTimer == 0) {
               Battle.party[selectedIndex].restoreState();
               phase = 4;
            }
            break;
         case 4:
            // The target stays out of idle phase 4 until speedX is over 20 percent of
            // computeMaxHp(); below that the step repeats every frame.
            if(Battle.party[selectedIndex].speedX * 100 / Battle.party[selectedIndex].computeMaxHp() > 20) {
               Battle.party[selectedIndex].setPhase((byte)4);
               phase = 5;
            }
            break;
         case 5:
            // Same latch as in state 10; on leaving, actors and effects are reset, active is
            // cleared and mode 1 starts.
            if(!Battle.party[activeIndex].isAnimating() && !exitFlag) {
               moveMode = -1;
               phase = 0;
               resetAllActors();
               resetEffects();
               active = false;
               setMode((byte)1);
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               exitFlag = false;
               pauseTimer = 0;
               phase = 0;
               resetAllActors();
               resetEffects();
               active = false;
               setMode((byte)1);
            }
            break;
         default:
            break;
         }
         break;
      case 43:
         switch(phase) {
         case 0:
            moveMode = 0;
            Battle.party[activeIndex].setPhase((byte)6);
            phase = 1;
            break;
         case 1:
            // Every party slot's marker is held at animation 12, frame 0, until the caster's
            // animation ends.
            for(int idx = 0; idx < Battle.party.length; idx++) {
               markers[idx].setAnimation((byte)12);
               markers[idx].setFrame((short)0);
            }
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].setPhase((byte)4);
               moveMode = 1;
               phase = 2;
            }
            break;
         case 2:
            // A done marker gives a living member (speedX above 0) effectTimer 10, and the step
            // moves on as soon as any marker is done.
            for(int idx = 0; idx < Battle.party.length; idx++) {
               if(markers[idx].done) {
                  if(Battle.party[idx].speedX > 0) {
                     Battle.party[idx].effectTimer = 10;
                  }
                  moveMode = -1;
                  phase = 3;
               }
            }
            break;
         case 3:
            // restoreState() runs for each living member whose effectTimer has reached 0; the step
            // ends on the first frame any of them does.
            for(int idx = 0; idx < Battle.party.length; idx++) {
               if(Battle.party[idx].speedX > 0 && Battle.party[idx].effectTimer == 0) {
                  Battle.party[idx].restoreState();
                  phase = 4;
               }
            }
            break;
         case 4:
            // Every member over 20 percent returns to phase 4, then the latch from state 10
            // decides when mode 1 starts.
            for(int idx = 0; idx < Battle.party.length; idx++) {
               if(Battle.party[idx].speedX * 100 / Battle.party[idx].computeMaxHp() > 20) {
                  Battle.party[idx].setPhase((byte)4);
               }
            }
            if(!Battle.party[activeIndex].isAnimating() && !exitFlag) {
               moveMode = -1;
               phase = 0;
               resetEffects();
               resetAllActors();
               active = false;
               setMode((byte)1);
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               exitFlag = false;
               pauseTimer = 0;
               phase = 0;
               resetEffects();
               resetAllActors();
               moveMode = -1;
               active = false;
               setMode((byte)1);
            }
            break;
         default:
            break;
         }
         break;
      case 49:
         switch(phase) {
         case 0:
            // Sets up the missiles and starts the launch animation on the slot at levelIndex.
            initMissiles();
            itemSlots[levelIndex].setAnimation((byte)2);
            itemSlots[levelIndex].setFrame((short)0);
            moveMode = 0;
            phase = 1;
            break;
         case 1:
            frameCount++;
            // dirty is set from frame 11, or from frame 1 when levelIndex is 4; the flight starts
            // on frame 13 in both cases, with frameCount reset.
            if(levelIndex != 4 && frameCount <= 10) {
               break;
            }
            dirty = true;
            if(frameCount > 12) {
               phase = 2;
               frameCount = 0;
            }
            break;
         case 2:
            // missiles fly towards the target one after another
            if(currentIndex <= levelIndex) {
               // Each frame closes half the gap to 15 past the actor, rounded down. From x 100 to
               // an actor at 40: 100 - 75 / 2 = 63, then 63 - 38 / 2 = 44, then 44 - 19 / 2 = 35,
               // which the clamp raises to 40, so the missile lands in three frames.
               missilePos[currentIndex][0] -= (missilePos[currentIndex][0] - actors[activeIndex2].x + 15) / 2;
               missilePos[currentIndex][1] -= (missilePos[currentIndex][1] - actors[activeIndex2].y + 15) / 2;
               if(missilePos[currentIndex][0] < actors[activeIndex2].x) {
                  missilePos[currentIndex][0] = actors[activeIndex2].x;
               }
               if(missilePos[currentIndex][1] < actors[activeIndex2].y) {
                  missilePos[currentIndex][1] = actors[activeIndex2].y;
               }
               dropCount = actors[activeIndex2].x - 5;
               cooldown = actors[activeIndex2].y - 10;
               // Reaching the actor's x counts as a hit: the slot is hidden and the actor takes
               // damage with its hurt phase and hit effect.
               if(missilePos[currentIndex][0] <= actors[activeIndex2].x) {
                  playMissileHit();
                  actors[activeIndex2].setPhase((byte)7);
                  itemSlots[currentIndex].visible = false;
                  actors[activeIndex2].damageTimer = 10;
                  hitEffect.setAnimation((byte)0);
                  hitEffect.setFrame((short)0);
                  actors[activeIndex2].applyDamage();
               }
               // The current missile keeps the turn while it is short of the actor and has flown
               // fewer than 4 frames; then the next one starts. Once all up to levelIndex have
               // flown, currentIndex goes back to 0.
               if(indexHold++ <= 2 && missilePos[currentIndex][0] > actors[activeIndex2].x) {
                  break;
               }
               currentIndex++;
               indexHold = 0;
               break;
            }
            currentIndex = 0;
            phase = 3;
            break;
         case 3:
            // A zero hit slot with speedX 0 or less marks the actor beaten; phase becomes 4 after
            // the first slot is looked at, so an actor with no hit slots keeps the state here.
            for(int idx = 0; idx < actors[activeIndex2].hitSlots.length; idx++) {
               if(actors[activeIndex2].hitSlots[idx] == 0 && actors[activeIndex2].speedX <= 0) {
                  actors[activeIndex2].setPhase((byte)13);
                  actors[activeIndex2].speedX = 0;
                  actors[activeIndex2].statusTimer = 999;
                  updateHeroes(heroes);
               }
               phase = 4;
            }
            break;
         case 4:
            if(!Battle.party[activeIndex].isAnimating() && !exitFlag) {
               phase = 5;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               exitFlag = false;
               pauseTimer = 0;
               phase = 5;
            }
            break;
         case 5:
            // Shows every item slot again and clears the missile fields, so the next launch starts
            // from levelIndex 0.
            if(actors[activeIndex2].animDone) {
               actors[activeIndex2].flashTimer = 0;
               for(int idx = 0; idx < itemSlots.length; idx++) {
                  itemSlots[idx].visible = true;
               }
               activeIndex2 = -1;
               frameCount = 0;
               phase = 0;
               moveMode = -1;
               levelIndex = 0;
               active2 = true;
               dirty = false;
               confirmed = false;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 50:
         switch(phase) {
         case 0:
            phase = 1;
            break;
         case 1:
            moveMode = 1;
            // Step 1 goes on to step 3, which switches the hidden attack effect to animation 8
            // from frame 0.
            attackEffect.setFrame((short)0);
            showSkillText();
            phase = 3;
            break;
         case 2:
            attackEffect.looping = false;
            attackEffect.setFrame((short)Effect.loopEnd);
            phase = 3;
            break;
         case 3:
            moveMode = 2;
            attackEffect.visible = false;
            attackEffect.setAnimation((byte)8);
            attackEffect.setFrame((short)0);
            phase = 4;
            break;
         case 4:
            // Only a targeted actor is marked on connecting frames; the damage itself is applied
            // in step 5, once damageTimer is back to 0.
            if(attackEffect.tick(0) > 0 && actors[activeIndex2].targeted) {
               hitEffect.setAnimation((byte)0);
               hitEffect.setFrame((short)0);
               actors[activeIndex2].damageTimer = 10;
               actors[activeIndex2].setPhase((byte)7);
            }
            if(attackEffect.done) {
               moveMode = -1;
               attackEffect.visible = false;
               phase = 5;
            }
            break;
         case 5:
            // Moves on only for a targeted actor whose damageTimer is 0; until then the step
            // repeats.
            if(actors[activeIndex2].targeted && actors[activeIndex2].damageTimer == 0) {
               actors[activeIndex2].applyDamage();
               if(actors[activeIndex2].speedX <= 0) {
                  actors[activeIndex2].setPhase((byte)13);
                  actors[activeIndex2].statusTimer = 999;
                  updateHeroes(heroes);
               }
               phase = 6;
            }
            break;
         case 6:
            if(!Battle.party[activeIndex].isAnimating() && !exitFlag) {
               phase = 7;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               exitFlag = false;
               pauseTimer = 0;
               phase = 7;
            }
            break;
         case 7:
            if(actors[activeIndex2].animDone) {
               confirmed = false;
               phase = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 51:
         switch(phase) {
         case 0:
            // Every actor slot gets a marker at animation 1 from frame 0 before the group skill
            // text; step 0 goes straight to step 3.
            moveMode = 0;
            for(int idx = 0; idx < actors.length; idx++) {
               markers[idx].setAnimation((byte)1);
               markers[idx].setFrame((short)0);
            }
            hitPoints = 0;
            showGroupSkillText();
            phase = 3;
            break;
         case 1:
            for(int idx = 0; idx < actors.length; idx++) {
               if(actors[idx].targeted && markers[idx].tick(0) > 0) {
                  actors[idx].setPhase((byte)7);
                  actors[idx].damageTimer = 10;
                  actorEffects[idx].setAnimation((byte)0);
                  actorEffects[idx].setFrame((short)0);
                  actors[idx].applyDamage();
               }
            }
            menuMode2 = 1;
            phase = 2;
            break;
         case 2:
            hitPoints = 5;
            pressIndex++;
            for(int idx = 0; idx < actors.length; idx++) {
               markers[idx].frame = (short)(markers[idx].sprite.frames[markers[idx].action].length - 1);
            }
            // Group form of the skill window on pressIndex 10 to 16, with the caster held in phase
            // 6 during it; both outcomes restart every marker, from successStart or failStart, and
            // reset pressIndex to 0.
            if(pressIndex >= 10 && pressIndex <= 16) {
               actionTimer--;
               for(int idx = 0; idx < actors.length; idx++) {
                  Battle.party[activeIndex].setPhase((byte)6);
                  if(actionTimer < 3) {
                     if(Battle.rollChance()) {
                        confirmed = true;
                        Hero.skillBonus = true;
                        actionTimer = 0;
                        pressIndex = 0;
                        for(idx = 0; idx < actors.length; idx++) {
                           markers[idx].setAnimation((byte)1);
                           markers[idx].setFrame((short)Effect.successStart);
                        }
                        phase = 3;
                     }
                  } else if(actionTimer > 2 && Battle.rollChance()) {
                     active2 = false;
                     confirmed = false;
                     Hero.skillBonus = false;
                     actionTimer = 0;
                     pressIndex = 0;
                     for(idx = 0; idx < actors.length; idx++) {
                        markers[idx].setAnimation((byte)1);
                        markers[idx].setFrame((short)Effect.failStart);
                     }
                     phase = 3;
                  }
               }
               break;
            }
            if(pressIndex > 16) {
               active2 = false;
               Hero.skillBonus = false;
               confirmed = false;
               actionTimer = 0;
               pressIndex = 0;
               for(int idx = 0; idx < actors.length; idx++) {
                  markers[idx].setAnimation((byte)1);
                  markers[idx].setFrame((short)Effect.failStart);
               }
               phase = 3;
            }
            break;
         case 3:
            // For each targeted actor, a connecting marker frame flashes it for 5 frames and sets
            // damageTimer 10; activeIndex2 ends on the last targeted actor.
            for(int idx = 0; idx < actors.length; idx++) {
               if(actors[idx].targeted) {
                  activeIndex2 = (short)idx;
                  if(markers[idx].tick(0) > 0) {
                     actors[idx].setPhase((byte)7);
                     actorEffects[idx].setAnimation((byte)0);
                     actorEffects[idx].setFrame((short)0);
                     showGroupSkillText();
                     actors[idx].flashTimer = 5;
                     actors[idx].damageTimer = 10;
                  }
               }
               // applyDamage() runs for every actor whose marker is done, hiding that marker; any
               // done marker ends the step.
               if(markers[idx].done) {
                  actors[idx].applyDamage();
                  markers[idx].visible = false;
                  phase = 4;
               }
            }
            break;
         case 4:
            Battle.party[activeIndex].setPhase((byte)4);
            // Beaten checks for every targeted actor with a zero hit slot; the step ends when any
            // such slot is found.
            for(int idx = 0; idx < actors.length; idx++) {
               if(actors[idx].targeted) {
                  activeIndex2 = (short)idx;
                  for(int slot = 0; slot < actors[idx].hitSlots.length; slot++) {
                     if(actors[idx].hitSlots[slot] == 0) {
                        if(actors[idx].speedX <= 0) {
                           actors[idx].setPhase((byte)13);
                           actors[idx].statusTimer = 999;
                           updateHeroes(heroes);
                        }
                        phase = 5;
                     }
                  }
               }
            }
            break;
         case 5:
            if(!Battle.party[activeIndex].isAnimating() && !exitFlag) {
               phase = 6;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               pauseTimer = 0;
               exitFlag = false;
               phase = 6;
            }
            break;
         case 6:
            // Waits on the last targeted actor's animation, then clears flashes, markers and
            // window fields for every actor.
            if(actors[activeIndex2].animDone) {
               actors[activeIndex2].flashTimer = 0;
               activeIndex2 = -1;
               frameCount = 0;
               difficulty = 1;
               phase = 0;
               moveMode = -1;
               active2 = true;
               for(int idx = 0; idx < actors.length; idx++) {
                  actors[idx].flashTimer = 0;
                  markers[idx].action = 0;
                  markers[idx].visible = true;
               }
               Hero.skillBonus = false;
               actionTimer = 6;
               confirmed = false;
               pressIndex = -1;
               menuMode2 = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 52:
         switch(phase) {
         case 0:
            // Above power 120 the actor takes cast phase 6 here and returns to phase 4 in step 2;
            // at 120 or below it keeps its phase.
            if(actors[activeUnit].power > 120) {
               moveMode = 0;
               actors[activeUnit].setPhase((byte)6);
            }
            phase = 1;
            break;
         case 1:
            moveMode = 1;
            auraEffect.setAnimation((byte)1);
            auraEffect.setFrame((short)Effect.castStart);
            phase = 2;
            break;
         case 2:
            if(actors[activeUnit].power > 120) {
               actors[activeUnit].setPhase((byte)4);
            }
            // Each connecting aura frame hurts the target and adds 1 to hitPoints; once done, the
            // aura restarts from failStart for the second part.
            if(auraEffect.tick(0) > 0) {
               Battle.party[selectedIndex].setPhase((byte)7);
               hitPoints++;
            }
            if(auraEffect.done) {
               auraEffect.setFrame((short)Effect.failStart);
               phase = 3;
            }
            break;
         case 3:
            // Second part: each connecting frame calls applyDrain(), sets hitPoints to 5 and
            // effectTimer 10, and calls refreshStatus().
            if(auraEffect.tick(0) > 0) {
               Battle.party[selectedIndex].setPhase((byte)7);
               applyDrain();
               hitPoints = 5;
               Battle.party[selectedIndex].effectTimer = 10;
               Battle.party[selectedIndex].refreshStatus();
            }
            if(auraEffect.done) {
               moveMode = -1;
               auraEffect.visible = false;
               phase = 4;
            }
            break;
         case 4:
            if(Battle.party[selectedIndex].animDone) {
               if(Battle.party[selectedIndex].speedX <= 0) {
                  Battle.party[selectedIndex].setPhase((byte)13);
                  Battle.party[selectedIndex].statusTimer = 999;
                  updateHeroes(heroes);
                  phase = 5;
               } else {
                  phase = 5;
               }
            }
            break;
         case 5:
            // Power under 120 ends the state at once; 120 or more waits for key 8. An actor at
            // exactly 120 skipped the cast pose in step 0 yet still waits for the key.
            if(actors[activeUnit].power < 120) {
               hitPoints = 0;
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
               break;
            }
            if(isKeyPressed(8)) {
               keyState = 0;
               hitPoints = 0;
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 53:
         switch(phase) {
         case 0:
            if(actors[activeUnit].power > 12) {
               moveMode = 0;
               actors[activeUnit].setPhase((byte)6);
            }
            phase = 1;
            break;
         case 1:
            for(int idx = 0; idx < Battle.party.length; idx++) {
               // Every party slot's marker switches to animation 1, but only members not in phase
               // 13 get the castStart frame.
               markers[idx].setAnimation((byte)1);
               if(Battle.party[idx].getPhase() != 13) {
                  markers[idx].setFrame((short)Effect.castStart);
               }
            }
            moveMode = 1;
            phase = 2;
            break;
         case 2:
            if(actors[activeUnit].power > 12) {
               actors[activeUnit].setPhase((byte)4);
            }
            for(int idx = 0; idx < Battle.party.length; idx++) {
               if(markers[idx].tick(0) > 0) {
                  Battle.party[idx].setPhase((byte)7);
                  drainEffect();
                  // colorBuf counts hits per member; the first part ends when any marker is done,
                  // restarting markers from failStart for members not in phase 13.
                  colorBuf[idx]++;
               }
               if(markers[idx].done) {
                  if(Battle.party[idx].getPhase() != 13) {
                     markers[idx].setFrame((short)Effect.failStart);
                  }
                  phase = 3;
               }
            }
            break;
         case 3:
            for(int idx = 0; idx < Battle.party.length; idx++) {
               if(markers[idx].tick(0) > 0) {
                  Battle.party[idx].setPhase((byte)7);
                  // Second part: a connecting frame sets colorBuf to 5 and effectTimer 10; a done
                  // marker is hidden and ends the part.
                  colorBuf[idx] = 5;
                  Battle.party[idx].effectTimer = 10;
               }
               if(markers[idx].done) {
                  moveMode = -1;
                  markers[idx].visible = false;
                  phase = 4;
               }
            }
            break;
         case 4:
            for(int idx = 0; idx < Battle.party.length; idx++) {
               // refreshStatus() runs for every member and beaten ones get phase 13; step 5
               // follows whenever the party is not empty.
               Battle.party[idx].refreshStatus();
               if(Battle.party[idx].speedX <= 0) {
                  Battle.party[idx].setPhase((byte)13);
                  Battle.party[idx].statusTimer = 999;
                  updateHeroes(heroes);
               }
               phase = 5;
            }
            break;
         case 5:
            // colorBuf is cleared on every frame of this step, before the power test: under 12
            // ends the state, otherwise key 8 is awaited.
            for(int idx = 0; idx < colorBuf.length; idx++) {
               colorBuf[idx] = 0;
            }
            if(actors[activeUnit].power < 12) {
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
               break;
            }
            if(isKeyPressed(8)) {
               keyState = 0;
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 55:
         switch(phase) {
         case 0:
            // Above power 12 the actor takes phase 6 first; step 1 follows either way.
            if(actors[activeUnit].power > 12) {
               moveMode = 0;
               actors[activeUnit].setPhase((byte)6);
               phase = 1;
               break;
            }
            phase = 1;
            break;
         case 1:
            moveMode = 1;
            // effectId 3000 or 3001 picks animation 8 and 3100 or 3102 picks 16; any other id
            // keeps skillEffect's animation but still calls useItem().
            switch(effectId) {
            case 3000:
            case 3001:
               skillEffect.setAnimation((byte)8);
               skillEffect.setFrame((short)0);
               break;
            case 3100:
            case 3102:
               skillEffect.setAnimation((byte)16);
               skillEffect.setFrame((short)0);
               break;
            default:
               break;
            }
            useItem();
            phase = 2;
            break;
         case 2:
            // Each connecting frame hurts the target and sets effectTimer 10.
            if(skillEffect.tick(0) > 0) {
               Battle.party[selectedIndex].setPhase((byte)7);
               Battle.party[selectedIndex].effectTimer = 10;
            }
            if(skillEffect.done) {
               moveMode = -1;
               phase = 3;
            }
            break;
         case 3:
            // After the target's animation, refreshStatus() runs and a beaten target gets phase
            // 13; both paths go to step 4, which ends the state.
            if(Battle.party[selectedIndex].animDone) {
               Battle.party[selectedIndex].refreshStatus();
               if(Battle.party[selectedIndex].speedX <= 0) {
                  Battle.party[selectedIndex].setPhase((byte)13);
                  Battle.party[selectedIndex].statusTimer = 999;
                  updateHeroes(heroes);
                  phase = 4;
               } else {
                  phase = 4;
               }
            }
            break;
         case 4:
            phase = 0;
            activeUnit = -1;
            setMode((byte)13);
            break;
         default:
            break;
         }
         break;
      case 56:
         switch(phase) {
         case 0:
            phase = 1;
            break;
         case 1:
            // Step 1 starts the attack effect and the magic text, then skips to step 3.
            moveMode = 1;
            attackEffect.setFrame((short)0);
            showMagicText();
            phase = 3;
            break;
         case 2:
            attackEffect.looping = false;
            attackEffect.setFrame((short)Effect.loopEnd);
            phase = 3;
            break;
         case 3:
            moveMode = 2;
            attackEffect.visible = false;
            attackEffect.setAnimation((byte)8);
            attackEffect.setFrame((short)0);
            phase = 4;
            break;
         case 4:
            // On each connecting frame every targeted actor gets hurt phase 7, its own
            // actorEffects entry and damageTimer 10; activeIndex2 ends on the last one.
            if(attackEffect.tick(0) > 0) {
               for(short s = 0; s < actors.length; s++) {
                  if(actors[s].targeted) {
                     activeIndex2 = s;
                     actorEffects[s].setAnimation((byte)0);
                     actorEffects[s].setFrame((short)0);
                     actors[s].damageTimer = 10;
                     actors[s].setPhase((byte)7);
                  }
               }
            }
            // moveMode 3 and the switch back to animation 8 mark the damage stage that follows.
            if(attackEffect.done) {
               moveMode = 3;
               attackEffect.visible = false;
               attackEffect.setAnimation((byte)8);
               phase = 5;
            }
            break;
         case 5:
            // Each targeted actor whose damageTimer has reached 0 takes damage and, at speedX 0 or
            // less, phase 13; the step ends in the first frame where any of them does.
            if(attackEffect.done) {
               for(int idx = 0; idx < actors.length; idx++) {
                  if(actors[idx].targeted) {
                     activeIndex2 = (short)idx;
                     if(actors[idx].damageTimer == 0) {
                        actors[idx].applyDamage();
                        if(actors[idx].speedX <= 0) {
                           actors[idx].setPhase((byte)13);
                           actors[idx].statusTimer = 999;
                           updateHeroes(heroes);
                        }
                        moveMode = -1;
                        attackEffect.visible = false;
                        phase = 6;
                     }
                  }
               }
            }
            break;
         case 6:
            if(!Battle.party[activeIndex].isAnimating() && !exitFlag) {
               phase = 7;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               pauseTimer = 0;
               exitFlag = false;
               phase = 7;
            }
            break;
         case 7:
            if(actors[activeIndex2].animDone) {
               activeIndex2 = -1;
               confirmed = false;
               phase = 0;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 57:
         switch(phase) {
         case 0:
            // Power of 120 or more sets moveMode 0 and cast phase 6 on the actor; step 1 follows
            // in any case.
            if(actors[activeUnit].power >= 120) {
               moveMode = 0;
               if(actors[activeUnit].power != 12) {
                  actors[activeUnit].setPhase((byte)6);
               }
            }
            phase = 1;
            break;
         case 1:
            // effectId 3010 or 3011 picks animation 8; 3102, 3110 or 3111 picks 16; other ids keep
            // the current animation.
            switch(effectId) {
            case 3010:
               skillEffect.setAnimation((byte)8);
               skillEffect.setFrame((short)0);
               break;
            case 3011:
               skillEffect.setAnimation((byte)8);
               skillEffect.setFrame((short)0);
               break;
            case 3102:
            case 3110:
            case 3111:
               skillEffect.setAnimation((byte)16);
               skillEffect.setFrame((short)0);
               break;
            default:
               break;
            }
            moveMode = 1;
            phase = 2;
            break;
         case 2:
            if(actors[activeUnit].power > 120) {
               actors[activeUnit].setPhase((byte)4);
            }
            for(int idx = 0; idx < Battle.party.length; idx++) {
               // On connecting frames only living members, speedX above 0, get hurt phase 7 and
               // effectTimer 10.
               if(skillEffect.tick(0) > 0 && Battle.party[idx].speedX > 0) {
                  Battle.party[idx].setPhase((byte)7);
                  Battle.party[idx].effectTimer = 10;
               }
            }
            if(skillEffect.done) {
               moveMode = -1;
               phase = 3;
            }
            break;
         case 3:
            for(int idx = 0; idx < Battle.party.length; idx++) {
               Battle.party[idx].refreshStatus();
               if(Battle.party[idx].speedX <= 0) {
                  Battle.party[idx].setPhase((byte)13);
                  Battle.party[idx].statusTimer = 999;
                  updateHeroes(heroes);
               }
               phase = 4;
            }
            break;
         case 4:
            // Same ending as state 52: power under 120 ends at once, otherwise key 8 is awaited.
            if(actors[activeUnit].power < 120) {
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
               break;
            }
            if(isKeyPressed(8)) {
               keyState = 0;
               phase = 0;
               activeUnit = -1;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 60:
         switch(phase) {
         case 0:
            // Unlike state 49 the slot keeps its current animation and only restarts from frame 0;
            // the launch wait in step 1 is the same.
            initMissiles();
            itemSlots[levelIndex].setFrame((short)0);
            moveMode = 0;
            phase = 1;
            break;
         case 1:
            frameCount++;
            if(levelIndex != 4 && frameCount <= 10) {
               break;
            }
            dirty = true;
            if(frameCount > 12) {
               phase = 2;
               frameCount = 0;
            }
            break;
         case 2:
            // missiles rise off the top of the screen one after another
            if(currentIndex <= levelIndex) {
               // Each missile rises 60 per frame and is parked at -20 once above the top: from y
               // 150 it goes 90, 30, then -30, which becomes -20. Each gets 4 frames before the
               // next starts.
               missilePos[currentIndex][1] -= 60;
               if(missilePos[currentIndex][1] < 0) {
                  missilePos[currentIndex][1] = -20;
               }
               if(indexHold++ > 2) {
                  currentIndex++;
                  indexHold = 0;
               }
               break;
            }
            // After the last missile, the magic effect starts and damage follows the same pattern
            // as state 56.
            skillEffect.setAnimation((byte)16);
            skillEffect.setFrame((short)0);
            showMagicText();
            moveMode = 1;
            phase = 3;
            break;
         case 3:
            if(skillEffect.tick(0) > 0) {
               for(int idx = 0; idx < actors.length; idx++) {
                  if(actors[idx].targeted) {
                     actorEffects[idx].setAnimation((byte)0);
                     actorEffects[idx].setFrame((short)0);
                     actors[idx].damageTimer = 10;
                     actors[idx].setPhase((byte)7);
                  }
               }
            }
            if(skillEffect.done) {
               moveMode = -1;
               phase = 4;
            }
            break;
         case 4:
            // activeIndex2 follows the targeted actors, so step 6 waits on the last one.
            for(int idx = 0; idx < actors.length; idx++) {
               if(actors[idx].targeted) {
                  activeIndex2 = (short)idx;
                  if(actors[idx].damageTimer == 0) {
                     actors[idx].applyDamage();
                     if(actors[idx].speedX <= 0) {
                        actors[idx].setPhase((byte)13);
                        actors[idx].statusTimer = 999;
                        updateHeroes(heroes);
                     }
                     phase = 5;
                  }
               }
            }
            break;
         case 5:
            if(!Battle.party[activeIndex].isAnimating() && !exitFlag) {
               phase = 6;
               break;
            }
            pauseTimer++;
            exitFlag = true;
            if(pauseTimer > 20) {
               exitFlag = false;
               pauseTimer = 0;
               phase = 6;
            }
            break;
         case 6:
            if(actors[activeIndex2].animDone) {
               // Restores item slots and missile counters, including currentIndex, for the next
               // launch.
               for(int idx = 0; idx < itemSlots.length; idx++) {
                  itemSlots[idx].visible = true;
               }
               activeIndex2 = -1;
               frameCount = 0;
               currentIndex = 0;
               phase = 0;
               moveMode = -1;
               levelIndex = 0;
               dirty = false;
               active2 = true;
               confirmed = false;
               setMode((byte)13);
            }
            break;
         default:
            break;
         }
         break;
      case 61:
         // the party runs off the right edge of the screen
         switch(phase) {
         case 0:
            // Every living member starts phase 9; step 1 follows even if none is alive, as long as
            // the party is not empty.
            for(int idx = 0; idx < Battle.party.length; idx++) {
               if(Battle.party[idx].speedX > 0) {
                  Battle.party[idx].setPhase((byte)9);
               }
               phase = 1;
            }
            break;
         case 1:
            for(int idx = 0; idx < Battle.party.length; idx++) {
               // Members with a finished animation move 20 right and 30 down per frame; the run
               // ends once any member is more than 20 past Battle.screenWidth.
               if(Battle.party[idx].animDone) {
                  Battle.party[idx].setPhase((byte)12);
                  Battle.party[idx].x += 20;
                  Battle.party[idx].y += 30;
               }
               if(Battle.party[idx].x > Battle.screenWidth + 20) {
                  phase = 2;
               }
            }
            break;
         case 2:
            // battleState 99 and leaveBattle() close the battle, then mode 0 starts with menuMode
            // 1 and paused cleared.
            Battle.battleState = 99;
            paused = false;
            menuMode = 1;
            leaveBattle();
            phase = 0;
            setMode((byte)0);
            break;
         default:
            break;
         }
         break;
      case 62:
         switch(phase) {
         case 0:
            moveMode = 0;
            Battle.party[activeIndex].setPhase((byte)6);
            phase = 1;
            break;
         case 1:
            // getItemId() 3220 or 3230 plays animation 12 from frame 0, and any other id plays
            // animation 8 from altStart; either is held there until the user's animation ends.
            if(getItemId() != 3220 && getItemId() != 3230) {
               skillEffect.setAnimation((byte)8);
               skillEffect.setFrame((short)Effect.altStart);
            } else {
               skillEffect.setAnimation((byte)12);
               skillEffect.setFrame((short)0);
            }
            if(Battle.party[activeIndex].animDone) {
               Battle.party[activeIndex].setPhase((byte)4);
               moveMode = 1;
               phase = 2;
            }
            break;
         case 2:
            if(skillEffect.done) {
               Battle.party[selectedIndex].effectTimer = 10;
               moveMode = -1;
               phase = 3;
            }
            break;
         case 3: {
            short code = this.actionCode;
            // After effectTimer runs out, actionCode picks the outcome. 6204 to 6206 call
            // clearStatus() on a living target, 6207 or 6208 also call restoreState(), and 6201 to
            // 6203 only restoreState() on a living target. 6209 or 6210 restore and reset phase,
            // and 6211 also clears status, both even for a beaten target; other codes change
            // nothing.
            if(Battle.party[selectedIndex].effectTimer == 0) {
               if(code != 6204 && code != 6205 && code != 6206) {
                  if(code != 6207 && code != 6208) {
                     if(code == 6211) {
                        Battle.party[selectedIndex].setPhase((byte)4);
                        Battle.party[selectedIndex].clearStatus();
                        Battle.party[selectedIndex].restoreState();
                        // statusTimer is 100 minus getStatusLevel(), so a level of 30 gives 70.
                        Battle.party[selectedIndex].statusTimer = (short)(100 - Battle.party[selectedIndex].getStatusLevel());
                     } else if(code != 6209 && code != 6210) {
                        if((code == 6201 || code == 6202 || code == 6203) && Battle.party[selectedIndex].speedX > 0) {
                           Battle.party[selectedIndex].restoreState();
                        }
                     } else {
                        Battle.party[selectedIndex].setPhase((byte)4);
                        Battle.party[selectedIndex].restoreState();
                        Battle.party[selectedIndex].statusTimer = (short)(100 - Battle.party[selectedIndex].getStatusLevel());
                     }
                  } else if(Battle.party[selectedIndex].speedX > 0) {
                     Battle.party[selectedIndex].clearStatus();
                     Battle.party[selectedIndex].restoreState();
                  }
               } else if(Battle.party[selectedIndex].speedX > 0) {
                  Battle.party[selectedIndex].clearStatus();
               }
               phase = 4;
            }
            break;
         }
         case 4:
            // Only a target above 20 percent returns to phase 4; the state then resets actors and
            // effects and hands back to mode 1 in the same frame.
            if(Battle.party[selectedIndex].speedX * 100 / Battle.party[selectedIndex].computeMaxHp() > 20) {
               Battle.party[selectedIndex].setPhase((byte)4);
            }
            phase = 0;
            resetAllActors();
            resetEffects();
            active = false;
            setMode((byte)1);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Runs after the state step on every call, including the frame in which a state calls
      // setMode.
      processInput();
   }
}
