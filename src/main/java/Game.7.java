/*
 * Prepares, runs the edges of, and tears down a turn-based battle on the game's Canvas, plus a few
 * party and save-slot helpers. runLoadStep is called repeatedly and does one slice of loading per
 * call: map backgrounds, then enemy units built from the type codes in mapBytes with their
 * animations cached in static fields, then the turn list; after the last slice it sets phase to 3.
 * handleEndStep drives what happens after play, and its step 3 releases the battle state so the
 * next runLoadStep starts from scratch. drawFade paints the defeat screen, addHero and removeHero
 * edit the shared static players array, and currentTimeString formats the clock for save slots.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
   /**
    * Shared handle used by runLoadStep to reach instance fields from the loading code.
    */
   public static Game instance = null;
   public static short screenWidth = 0;
   public static short screenHeight = 0;
   /**
    * Raised by addHero and lowered by removeHero, so it moves with party edits; it is a byte.
    */
   public static byte fadeLevel = 0;
   public boolean running = true;
   public static short pendingValue = 0;
   /**
    * Reused Unit objects; when non-null, runLoadStep copies them into GameCanvas.units instead of
    * allocating fresh ones.
    */
   public Walker[] actors2 = null;
   private Unit[] actors = null;
   /**
    * The party, shared statically; runLoadStep, addHero, removeHero and handleEndStep all read or
    * replace this array.
    */
   public static Hero[] players = null;
   public Hero companionA = null;
   /**
    * Placed first in the turn list built by load step 2, ahead of players[1] onward.
    */
   public Hero leadPlayer = null;
   public Hero companionB = null;
   /**
    * One byte per enemy: each is copied into a unit's state and selects its direction value and
    * animation set during load step 1.
    */
   public byte[] mapBytes = null;
   public static Hero activeHero = null;
   public short[] statusValues;
   private short[] actorIds;
   public short enemyCount = 0;
   private Slot[] slots = null;
   public short[] battleStats = null;
   public boolean paused = false;
   public Vector queue = null;
   public short[][] grid = null;
   /**
    * Set to 3 when runLoadStep finishes its last step and back to 0 by the teardown in
    * handleEndStep.
    */
   public static short phase = 0;
   public static boolean inBattle = false;
   public static boolean refreshPending = false;
   public static boolean overlayShown = false;
   /**
    * Fifteen counters, all zeroed by the teardown in handleEndStep.
    */
   public int[] rewardCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   private boolean battleOver = false;
   public int[] itemCounts = null;
   public boolean confirmed = false;
   public MenuScreen menu = null;
   /**
    * Starts at -1, so getSelectedValue must not run until a real index is stored here.
    */
   public static int selectedIndex = -1;
   // 存档槽，空槽的第一项为“空”
   public static String[][] saveSlots = new String[5][2];
   /**
    * Selects the branch handleEndStep runs; step 3 sets it to 0 or 1 depending on whether any save
    * slot is filled.
    */
   byte endStep = 0;
   /**
    * Progress of runLoadStep: 0 to 2 do work, 3 is an empty pass, and the counter wraps to 0 once
    * it passes 3.
    */
   private static short loadStep = 0;
   public static Image backImage = null;
   public static Image bgImageBack = null;
   /**
    * Enemy animation data and atlas frames are loaded once on first need and then shared by every
    * unit of the matching types.
    */
   public static CartoonData maoqiuData;
   public static Image[] animFramesA;
   public static CartoonData jiangshiData;
   public static Image[] ambientImages;
   public static CartoonData hamaData;
   public static Image[] animFramesC;
   public static Image[] effectImages;
   public static Image[] overlayImages;
   public static CartoonData hitEffectData;
   public static CartoonData skillEffectData;
   public static CartoonData huayaoData;
   public static CartoonData buffEffectData;
   public static CartoonData kuiyaoData;
   public static Image[] animFramesL;
   private static CartoonData loopAnimData;
   private static Image[] loopAnimFrames;
   public static CartoonData huohuData;
   public static Image[] animFramesO;
   public static Image[] animFramesQ;
   public static CartoonData spellData;
   public static CartoonData summonData;
   public static Image[] summonFrames;
   public static CartoonData liaoriData;
   public static Image[] animFramesAG;
   public static CartoonData xuehunjiData;
   public static Image[] animFramesAH;
   public static CartoonData auraData;
   public static CartoonData animSetAJ;
   public static Image[] animFramesAJ;
   public static Image panelImage = null;
   public static CartoonData feifeiData;
   public static Image[] animFramesAM;
   public static CartoonData animSetAN;
   public static Image[] animFramesAN;
   public static CartoonData shenvData;
   public static Image[] animFramesAO;
   private byte[] playerSlots;
   /**
    * Rebuilt by load step 1 according to party size: one hero gives {0}, two give {1, 0}, three
    * give {1, 0, 2}.
    */
   public static short[] levelLimits;
   /**
    * offsetY, menuIndex2 and frameCounter2 shift the black cover bars over the three defeat lines
    * in drawFade; all three reset to 0 once frameCounter2 passes screenWidth.
    */
   private int offsetY;
   private int menuIndex2;
   private int frameCounter2;
   /**
    * Full-screen overlay for the defeat fade; allocated only before step 18 and dropped once the
    * text screen takes over.
    */
   int[] fadePixels;
   /**
    * loopFrame indexes frame sequence 0 of loopAnimData, and loopTick counts calls until that
    * frame's delay runs out.
    */
   private short loopFrame;
   private short loopTick;
   private boolean exitRequested;
   private boolean returnToMenu;
   private byte menuCursor;
   private Image bufferImage;
   byte subState;
   public static Image cursorImage = null;
   public static Image arrowImage = null;
   public boolean ready;
   private int scrollOffset;
   private String[] lines;
   private int animCounter;
   private int animTimer;
   private Image snapshot;
   static int counter = 0;
   private static AnimationPlayer flameEffect = new AnimationPlayer();
   private StringBuffer textBuffer;
   private int textLength;
   public static boolean dataLoaded = false;

   // 分步加载战斗资源，每次调用执行一步，全部完成后进入战斗阶段
   private void runLoadStep() {
      // Cleared on every call, including the calls that only advance loadStep.
      instance.itemCounts = null;

      // An exception skips the loadStep increment below, so the failed step is retried on the next
      // call.
      try {
         switch (loadStep) {
            // Only map ids 0, 1, 3, 4, 6 and 8 have backgrounds here; any other id loads none. The
            // null checks keep images loaded earlier, and teardown nulls them so the next battle
            // loads fresh ones.
            case 0:// 加载地图资源
               switch (TileMap.getInstance().mapId) {
                  case 0:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-1_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-1_1.mpng");
                     }
                     break;
                  case 1:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-0_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-0_1.mpng");
                     }
                     break;
                  case 3:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-2_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-2_1.mpng");
                     }
                     break;
                  case 4:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-3_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-3_1.mpng");
                     }
                     break;
                  case 6:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-4_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-4_1.mpng");
                     }
                     break;
                  case 8:
                     if (backImage == null) {
                        backImage = PackedImage.loadResourceImage("/Fight_beijing-5_1.mpng");
                     }

                     if (bgImageBack == null) {
                        bgImageBack = PackedImage.loadResourceImage("/Fight_beijingB-5_1.mpng");
                     }
                     break;
                  default:
                     break;
               }

               // Fixed at three entries, so this copy assumes the party never holds more than
               // three heroes.
               this.playerSlots = new byte[3];

               for (short i = 0; i < players.length; i++) {
                  this.playerSlots[i] = players[i].direction;
               }

               resetKeys();
               GameCanvas.getInstance().reloadStrings();
               break;
            case 1:// 加载角色数据
               for (short i = 0; i < players.length; i++) {
                  // Heroes get scores 0 to n-1, and units get i + 3 further down, so with up to
                  // three heroes the two ranges never overlap.
                  players[i].reset();
                  players[i].score = i;
               }
               byte[] bytes = this.mapBytes;
               // Sized from mapBytes only when no array exists yet; an existing array keeps its
               // length.
               if (GameCanvas.units == null) {
                  GameCanvas.units = new Unit[bytes.length];
               }

               // With no reusable actors, each unit is fresh and takes its type straight from
               // mapBytes.
               if (this.actors == null) {
                  for (int i = 0; i < GameCanvas.units.length; i++) {
                     GameCanvas.units[i] = new Unit();
                     GameCanvas.units[i].state = (short) bytes[i];
                  }
               } else {
                  // When there are more units than actors, every actor is reused and the rest of
                  // the array is filled with new Units; otherwise only the first units.length
                  // actors are taken.
                  if (GameCanvas.units.length > this.actors.length) {
                     for (int i = 0; i < this.actors.length; i++) {
                        GameCanvas.units[i] = this.actors[i];
                     }

                     for (int i = this.actors.length; i < GameCanvas.units.length; i++) {
                        GameCanvas.units[i] = new Unit();
                     }
                  } else {
                     for (short i = 0; i < GameCanvas.units.length; i++) {
                        GameCanvas.units[i] = this.actors[i];
                     }
                  }

                  // Reused actors get their state overwritten from mapBytes, so an actor's old
                  // type never survives into the new battle.
                  for (short i = 0; i < GameCanvas.units.length; i++) {
                     GameCanvas.units[i].state = (short) bytes[i];
                  }
               }

               for (short i = 0; i < GameCanvas.units.length; i++) {
                  Walker walker = GameCanvas.units[i];
                  short type = GameCanvas.units[i].state;
                  int direction = 0;
                  // Maps the enemy type code to a value stored in lastDirection; types 3, 4, 5 and
                  // 24 share one value and most later groups of three share another. For example,
                  // type 10 gives 20 and type 36 gives 35, while a type not listed keeps 0.
                  switch (type) {
                     case 3:
                     case 4:
                     case 5:
                     case 24:
                        direction = 15;
                        break;
                     case 6:
                     case 7:
                     case 8:
                        direction = 17;
                        break;
                     case 9:
                     case 10:
                     case 11:
                        direction = 20;
                        break;
                     case 12:
                     case 13:
                     case 14:
                        direction = 24;
                        break;
                     case 15:
                     case 16:
                     case 17:
                        direction = 27;
                        break;
                     case 18:
                     case 19:
                     case 20:
                        direction = 30;
                        break;
                     case 21:
                     case 22:
                     case 23:
                        direction = 34;
                        break;
                     case 31:
                        direction = 15;
                        break;
                     case 32:
                        direction = 23;
                        break;
                     case 33:
                        direction = 28;
                        break;
                     case 34:
                        direction = 33;
                        break;
                     case 35:
                        direction = 28;
                        break;
                     case 36:
                        direction = 35;
                        break;
                     case 37:
                        direction = 32;
                        break;
                     case 38:
                        direction = 32;
                        break;
                     case 41:
                        direction = 17;
                        break;
                     case 42:
                        direction = 24;
                        break;
                     case 43:
                        direction = 27;
                        break;
                     case 44:
                        direction = 29;
                        break;
                     case 45:
                        direction = 33;
                        break;
                     default:
                        break;
                  }

                  walker.lastDirection = (short) direction;
                  // Units are numbered from 3, so with three enemies the scores are 3, 4 and 5.
                  GameCanvas.units[i].score = (short) (i + 3);
                  Unit unit = GameCanvas.units[i];
                  // Clears any targets left over from a reused actor, marking every slot -1 and
                  // the count 0.
                  for (int j = 0; j < unit.targets.length; j++) {
                     unit.targets[j] = -1;
                  }
                  unit.targetCount = 0;

                  // 按敌人类型加载对应的动画资源
                  switch (unit.state) {
                     case 3:
                     case 9:
                        // Each branch loads its data and atlas only the first time that set is
                        // needed. Several type codes share one set; types 3 and 9, for example,
                        // both get the hama frames. A type with no branch keeps whatever animation
                        // the Unit already had.
                        if (hamaData == null) {
                           hamaData = CartoonData.load("/hama.ct");
                           animFramesC = CartoonData.loadAtlas(hamaData, "/hama_0_1.mpng", 0);
                        }

                        unit.animation = hamaData;
                        unit.frames = animFramesC;
                        break;
                     case 4:
                     case 15:
                     case 18:
                        if (maoqiuData == null) {
                           maoqiuData = CartoonData.load("/maoqiu.ct");
                           animFramesA = CartoonData.loadAtlas(maoqiuData, "/maoqiu_0_1.mpng", 0);
                        }

                        unit.animation = maoqiuData;
                        unit.frames = animFramesA;
                        break;
                     case 5:
                     case 14:
                     case 17:
                        if (animSetAN == null) {
                           animSetAN = CartoonData.load("/niaoren.ct");
                           animFramesAN = CartoonData.loadAtlas(animSetAN, "/niaoren_0_1.mpng", 0);
                        }

                        unit.animation = animSetAN;
                        unit.frames = animFramesAN;
                        break;
                     case 6:
                     case 13:
                     case 16:
                     case 22:
                        if (shenvData == null) {
                           shenvData = CartoonData.load("/shenv.ct");
                           animFramesAO = CartoonData.loadAtlas(shenvData, "/shenv_0_1.mpng", 0);
                        }

                        unit.animation = shenvData;
                        unit.frames = animFramesAO;
                        break;
                     case 7:
                     case 11:
                     case 12:
                        if (jiangshiData == null) {
                           jiangshiData = CartoonData.load("/jiangshi.ct");
                           ambientImages = CartoonData.loadAtlas(jiangshiData, "/jiangshi_0_1.mpng", 0);
                        }

                        unit.animation = jiangshiData;
                        unit.frames = ambientImages;
                        break;
                     case 8:
                     case 10:
                     case 20:
                     case 21:
                     case 24:
                        if (huohuData == null) {
                           huohuData = CartoonData.load("/huohu.ct");
                           animFramesO = CartoonData.loadAtlas(huohuData, "/huohu_0_1.mpng", 0);
                        }

                        unit.animation = huohuData;
                        unit.frames = animFramesO;
                        break;
                     case 19:
                     case 23:
                        if (huayaoData == null) {
                           huayaoData = CartoonData.load("/huayao.ct");
                           animFramesQ = CartoonData.loadAtlas(huayaoData, "/huayao_0_1.mpng", 0);
                        }

                        unit.animation = huayaoData;
                        unit.frames = animFramesQ;
                        break;
                     case 31:
                        if (kuiyaoData == null) {
                           kuiyaoData = CartoonData.load("/kuiyao.ct");
                           animFramesL = CartoonData.loadAtlas(kuiyaoData, "/kuiyao_0_1.mpng", 0);
                        }

                        unit.animation = kuiyaoData;
                        unit.frames = animFramesL;
                        break;
                     case 32:
                        if (animSetAJ == null) {
                           animSetAJ = CartoonData.load("/boluodawang.ct");
                           animFramesAJ = CartoonData.loadAtlas(animSetAJ, "/boluodawang_0_1.mpng", 0);
                        }

                        unit.animation = animSetAJ;
                        unit.frames = animFramesAJ;
                        break;
                     case 33:
                     case 34:
                        if (xuehunjiData == null) {
                           xuehunjiData = CartoonData.load("/xuehunji.ct");
                           animFramesAH = CartoonData.loadAtlas(xuehunjiData, "/xuehunji_0_1.mpng", 0);
                        }

                        unit.animation = xuehunjiData;
                        unit.frames = animFramesAH;
                        break;
                     case 35:
                     case 36:
                     case 37:
                     case 38:
                        if (liaoriData == null) {
                           liaoriData = CartoonData.load("/liaori.ct");
                           animFramesAG = CartoonData.loadAtlas(liaoriData, "/liaori_0_1.mpng", 0);
                        }

                        unit.animation = liaoriData;
                        unit.frames = animFramesAG;
                        break;
                     case 41:
                     case 42:
                     case 43:
                     case 44:
                     case 45:
                        if (feifeiData == null) {
                           feifeiData = CartoonData.load("/feifei.ct");
                           animFramesAM = CartoonData.loadAtlas(feifeiData, "/feifei_0_1.mpng", 0);
                        }

                        unit.animation = feifeiData;
                        unit.frames = animFramesAM;
                        break;
                     default:
                        break;
                  }

                  // Runs after the animation is assigned, because the frame indices come from that
                  // data.
                  unit.loadFrameIndices();
                  unit.visible = true;
                  unit.pathStep = 0;
                  unit.setAction((byte) 4);
                  unit.setDirection((byte) 2);
                  // targetY is 100 minus the unit's damage value; a damage of 20, for example,
                  // gives 80.
                  unit.targetY = (short) (100 - unit.getDamage());
                  Unit healthUnit = GameCanvas.units[i];
                  // stepCount starts at the unit's maximum health.
                  healthUnit.stepCount = (short) healthUnit.getMaxHealth();
                  GameCanvas.units[i].visible = true;
                  GameCanvas.initUnit(GameCanvas.units[i].state);

                  // 按单位自带的状态效果设置计时
                  Unit statusUnit = GameCanvas.units[i];
                  // Column 17 of the unit's stats row names its built-in effect, and taking the
                  // absolute value makes -12 and 12 pick the same effect. The duration then comes
                  // from column 3 of that effect's row.
                  int effectId = Math.abs(GameCanvas.unitStats[statusUnit.findUnitIndex()][17]);
                  short duration = GameData.effectTable[effectId][3];
                  // For effects 3, 4, 12, 13 and 14, the effect's timer slot gets the duration,
                  // that slot is stored as the pending action, and collectItem is called. Any
                  // other id leaves the timers alone.
                  switch (effectId) {
                     case 3:
                        statusUnit.timers[0] = duration;
                        GameCanvas.pendingAction = 0;
                        statusUnit.collectItem();
                        break;
                     case 4:
                        statusUnit.timers[Walker.effectSlot4] = duration;
                        GameCanvas.pendingAction = Walker.effectSlot4;
                        statusUnit.collectItem();
                        break;
                     case 12:
                        statusUnit.timers[Walker.effectSlot12] = duration;
                        GameCanvas.pendingAction = Walker.effectSlot12;
                        statusUnit.collectItem();
                        break;
                     case 13:
                        statusUnit.timers[Walker.effectSlot13] = duration;
                        GameCanvas.pendingAction = Walker.effectSlot13;
                        statusUnit.collectItem();
                        break;
                     case 14:
                        statusUnit.timers[Walker.effectSlot14] = duration;
                        GameCanvas.pendingAction = Walker.effectSlot14;
                        statusUnit.collectItem();
                        break;
                     case 17:
                        // Effect 17 stores -1 rather than a duration from the table.
                        statusUnit.timers[Walker.effectSlot17] = -1;
                        GameCanvas.pendingAction = Walker.effectSlot17;
                        statusUnit.collectItem();
                        break;
                     default:
                        break;
                  }
               }

               // Runs only after every unit has its type, health and effects set, because both
               // calls read the prepared units.
               GameCanvas.getInstance().computeRewards();
               GameCanvas.getInstance().saveBaseStats();
               // Places heroes at fixed orbit values by party size and builds levelLimits to
               // match. A size other than 1 to 3 places no one and leaves levelLimits as it was.
               switch (players.length) {
                  case 1:
                     players[0].placeOnOrbit(287, GameCanvas.iconImageA, GameCanvas.dataRows);
                     levelLimits = new short[1];
                     levelLimits[0] = 0;
                     break;
                  case 2:
                     players[0].placeOnOrbit(287, GameCanvas.iconImageA, GameCanvas.dataRows);
                     players[1].placeOnOrbit(307, GameCanvas.iconImageB, GameCanvas.pageIndex);
                     levelLimits = new short[2];
                     levelLimits[0] = 1;
                     levelLimits[1] = 0;
                     break;
                  case 3:
                     players[0].placeOnOrbit(295, GameCanvas.iconImageA, GameCanvas.dataRows);
                     players[1].placeOnOrbit(312, GameCanvas.iconImageB, GameCanvas.pageIndex);
                     players[2].placeOnOrbit(280, GameCanvas.iconImageC, GameCanvas.battleTurn);
                     levelLimits = new short[3];
                     levelLimits[0] = 1;
                     levelLimits[1] = 0;
                     levelLimits[2] = 2;
                     break;
                  default:
                     break;
               }

               // Enemy placement is written out for one to four units. With five or more, no unit
               // is positioned here.
               switch (GameCanvas.units.length) {
                  case 1:
                     GameCanvas.units[0].setPosition(462, GameCanvas.iconImageA, GameCanvas.dataRows);
                     break;
                  case 2:
                     GameCanvas.units[0].setPosition(496, GameCanvas.iconImageB, GameCanvas.pageIndex);
                     GameCanvas.units[1].setPosition(462, GameCanvas.iconImageA, GameCanvas.dataRows);
                     break;
                  case 3:
                     GameCanvas.units[2].setPosition(455, GameCanvas.iconImageC, GameCanvas.battleTurn);
                     GameCanvas.units[0].setPosition(496, GameCanvas.iconImageB, GameCanvas.pageIndex);
                     GameCanvas.units[1].setPosition(462, GameCanvas.iconImageA, GameCanvas.dataRows);
                     break;
                  case 4:
                     GameCanvas.units[2].setPosition(472, GameCanvas.iconImageA, GameCanvas.dataRows);
                     GameCanvas.units[0].setPosition(510, GameCanvas.iconImageA, GameCanvas.dataRows);
                     GameCanvas.units[1].setPosition(491, GameCanvas.iconImageB, GameCanvas.pageIndex);
                     GameCanvas.units[3].setPosition(455, GameCanvas.iconImageC, GameCanvas.battleTurn);
                     break;
                  default:
                     break;
               }

               // Set once every unit and hero has been placed.
               GameCanvas.setMode((byte) 0);
               break;
            case 2:
               // The turn list is rebuilt from scratch: leadPlayer first, then players from index
               // 1, then every unit. players[0] is never added directly.
               GameCanvas.cards = null;
               GameCanvas.cards = new Walker[1];
               GameCanvas.cards[0] = leadPlayer;

               for (short i = 1; i < players.length; i++) {
                  GameCanvas.cards = GameUtils.insertItem(GameCanvas.cards, (short) GameCanvas.cards.length, players[i]);
               }

               for (short i = 0; i < GameCanvas.units.length; i++) {
                  GameCanvas.cards = GameUtils.insertItem(GameCanvas.cards, (short) GameCanvas.cards.length, GameCanvas.units[i]);
               }

               // The sort fixes the final acting order, and currentSlot 0 starts at its head.
               GameCanvas.sortUnits(GameCanvas.cards);
               GameCanvas.currentSlot = 0;
               break;
            default:
               break;
         }

         // The increment happens after step 3's empty pass, so a full load takes four calls before
         // phase becomes 3 and loadStep returns to 0.
         if (++loadStep > 3) {
            loadStep = 0;
            phase = 3;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final short getSelectedValue() {
      // Returns the id at the current selection. At the initial selectedIndex of -1 this access
      // throws.
      return actorIds[selectedIndex];
   }

   // 失败画面：逐步加深的黑色遮罩与提示文字
   private void drawFade(Graphics graphics, int fadeStep) {
      // Centres the fade image horizontally; it is drawn at a fixed y of 100 from step 2 onward.
      int fadeX = (screenWidth - GameCanvas.fadeImage.getWidth()) / 2;
      GameCanvas.fadeImage.getHeight();
      // The overlay buffer is made lazily on the first call before step 18 and reused until it is
      // cleared.
      if (fadePixels == null && fadeStep < 18) {
         fadePixels = new int[screenWidth * screenHeight];// 创建画布
      }

      if (fadeStep >= 2 && GameCanvas.allPlayersDefeated) {
         graphics.drawImage(GameCanvas.fadeImage, fadeX, 100, 0);
      }

      if (GameCanvas.allPlayersDefeated) {
         // From step 18 on, the overlay is dropped and the screen is cleared to black to show the
         // first line. A black 110x20 bar, shifted right by offsetY, covers the part of the line
         // to its right.
         if (fadeStep >= 18) {
            fadePixels = null;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16642505);
            graphics.drawString("常在江湖走", screenWidth >> 1, (screenHeight >> 1) - 50, 17);
            graphics.setColor(0);
            graphics.fillRect((screenWidth >> 1) - 30 + offsetY, (screenHeight >> 1) - 50, 110, 20);
         }

         // The second and third lines appear at steps 26 and 36, each covered by its own shifting
         // bar driven by menuIndex2 and frameCounter2.
         if (fadeStep >= 26) {
            graphics.setColor(16642505);
            graphics.drawString("哪有不失手", (screenWidth >> 1) + 20, (screenHeight >> 1) - 30, 17);
            graphics.setColor(0);
            graphics.fillRect((screenWidth >> 1) + 20 - 30 + menuIndex2, (screenHeight >> 1) - 30, 110, 20);
         }

         if (fadeStep >= 36) {
            graphics.setColor(16642505);
            graphics.drawString("请重新来过", screenWidth >> 1, screenHeight >> 1, 17);
            graphics.setColor(0);
            graphics.fillRect((screenWidth >> 1) - 30 + frameCounter2, screenHeight >> 1, 110, 20);
         }
      }

      if (frameCounter2 > screenWidth) {
         offsetY = 0;
         menuIndex2 = 0;
         frameCounter2 = 0;
      }

      // 渐变
      if (fadeStep == 10) {
         // The buffer is refilled only at steps 10, 12, 14 and 16, the last being full black.
         // Steps between them redraw the previous fill, since the buffer is kept.
         for (int i = fadePixels.length - 1; i >= 0; i--) {
            fadePixels[i] = 1073741824;
         }
      } else if (fadeStep == 12) {
         for (int i = fadePixels.length - 1; i >= 0; i--) {
            fadePixels[i] = Integer.MIN_VALUE;
         }
      } else if (fadeStep == 14) {
         for (int i = fadePixels.length - 1; i >= 0; i--) {
            fadePixels[i] = -1073741824;
         }
      } else if (fadeStep == 16) {// 全黑
         for (int i = fadePixels.length - 1; i >= 0; i--) {
            fadePixels[i] = -16777216;
         }
      }
      // Drawn last, so the overlay sits above the fade image. It stays until step 18 sets the
      // buffer to null.
      if (fadePixels != null) {
         graphics.drawRGB(fadePixels, 0, 240, 0, 0, 240, 320, true);
      }
   }

   public final void addHero(short heroId) {
      // Heroes are matched by state, so an id already in the party is ignored and the count is
      // left as it is.
      for (int i = 0; i < players.length; i++) {
         if (players[i].state == heroId) {
            return;
         }
      }
      switch (heroId) {
         case 1:
            // Each companion is created once with fixed setup values and reused by later
            // additions. Ids other than 1 and 2 append nothing but still raise fadeLevel.
            if (companionA == null) {
               companionA = new Hero();
               companionA.setup(heroId, 0, 0, 15, (byte) 2);
            }
            players = GameUtils.appendHero(players, (short) players.length, companionA);
            break;
         case 2:
            if (companionB == null) {
               companionB = new Hero();
               companionB.setup(heroId, 0, 0, 15, (byte) 2);
            }
            players = GameUtils.appendHero(players, (short) players.length, companionB);
            break;
         default:
            break;
      }
      fadeLevel++;
   }

   public static void removeHero(short heroId) {
      short index = 0;
      // The last matching hero wins. When no hero matches, index stays 0 and the first hero is
      // removed.
      for (short i = 0; i < players.length; i++) {
         if (players[i].state == heroId) {
            index = i;
         }
      }
      players = GameUtils.removeAt(players, index);
      fadeLevel--;
   }

   private void drawLoopAnimation(Graphics graphics, int x, int y, int anchor, boolean mirrored) {
      try {
         // Always draws at 0, 0 without mirroring, from frame sequence 0.
         CartoonData.drawFrame(graphics, loopAnimFrames, loopAnimData, loopAnimData.frameSequences[0][loopFrame], 0, 0, false, false);
         // The frame advances only while the active hero's action id is 20, after loopTick exceeds
         // the first frame's delay. It wraps to 0 at the end of the sequence.
         if (activeHero.getActionId() == 20) {
            loopTick++;
            if (loopTick > loopAnimData.frameDelays[0][0]) {
               loopFrame++;
               loopTick = 0;
               if (loopFrame >= loopAnimData.frameSequences[0].length) {
                  loopFrame = 0;
               }
            }
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
      }
   }

   private void handleEndStep() {
      switch (endStep) {
         case 0:
            // Runs only when a refresh was requested. With no Session entries, running is cleared
            // and Session.start is called; otherwise running is set. In both cases the records are
            // reloaded and the flag is cleared, so this happens once per request.
            if (refreshPending) {
               if (Session.count > 0) {
                  running = true;
               }
               if (Session.count == 0) {
                  running = false;
                  Session.start();
               }
               reloadRecords();
               refreshPending = false;
               return;
            }
            break;
         case 1:
            exitRequested = true;
            return;
         case 2:
            menuCursor = 0;
            returnToMenu = true;
            return;
         case 3:
            // 退出战斗，释放资源并清空战斗数据
            for (int i = 0; i < players.length; i++) {
               players[i].release();
            }
            fadePixels = null;
            animTimer = 0;
            animCounter = 0;
            inBattle = false;
            battleOver = false;
            GameCanvas.units = null;
            mapBytes = null;
            backImage = null;
            bgImageBack = null;
            GameCanvas.clearBattle();
            GameCanvas.getInstance().battleScene = null;
            releaseResources();
            GameCanvas.getInstance().turnCount = 0;
            GameCanvas.getInstance().actionIndex = 0;
            phase = 0;
            pendingValue = 0;
            leadPlayer = null;
            companionA = null;
            companionB = null;
            refreshPending = false;
            // Every battle stat and reward counter is zeroed, so nothing carries into the next
            // battle.
            for (short i = 0; i < battleStats.length; i++) {
               battleStats[i] = 0;
            }
            for (short i = 0; i < rewardCounts.length; i++) {
               rewardCounts[i] = 0;
            }
            setState((byte) 6);
            // Every entry saveSlots[n][0] must be filled before this point, because equals on a
            // null entry throws. Only when all five slots are empty does endStep go back to 0;
            // otherwise it moves to 1.
            if (saveSlots[0][0].equals("空") && saveSlots[1][0].equals("空") && saveSlots[2][0].equals("空")
                  && saveSlots[3][0].equals("空") && saveSlots[4][0].equals("空")) {
               endStep = 0;
               return;
            }
            endStep = 1;
            break;
         default:
            break;
      }
   }

   // 返回形如 yyyy/MM/dd  HH:mm 的当前时间
   public static String currentTimeString() {
      try {
         Date date = new Date();
         date.getTime();
         Calendar calendar = Calendar.getInstance();
         calendar.setTime(date);
         // Each part is built as a string and zero-padded to two digits, giving year/month/day,
         // two spaces, then hour:minute.
         String year = new StringBuffer().append("").append(calendar.get(Calendar.YEAR)).toString();
         String month = new StringBuffer().append("").append(calendar.get(Calendar.MONTH) + 1).toString();
         // Calendar.MONTH counts from 0, so an index below 9 means a month number below 10. Index
         // 2, for example, becomes 3 and is padded to "03".
         if (calendar.get(Calendar.MONTH) < 9) {
            month = new StringBuffer().append("0").append(month).toString();
         }
         String yearMonth = new StringBuffer().append(year).append("/").append(month).toString();
         String day = new StringBuffer().append("").append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
         if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            day = new StringBuffer().append("0").append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
         }
         String datePart = new StringBuffer().append(yearMonth).append("/").append(day).toString();
         int hourValue = calendar.get(Calendar.HOUR_OF_DAY);
         String hour;
         // Hours use the 24-hour field, so hour 9 becomes "09" and hour 21 stays "21".
         if (hourValue < 10) {
            hour = new StringBuffer().append("0").append(hourValue).toString();
         } else {
            hour = new StringBuffer().append("").append(hourValue).toString();
         }
         String withHour = new StringBuffer().append(datePart).append("  ").append(hour).toString();
         int minuteValue = calendar.get(Calendar.MINUTE);
         String minute;
         if (minuteValue < 10) {
            minute = new StringBuffer().append("0").append(minuteValue).toString();
         } else {
            minute = new StringBuffer().append("").append(minuteValue).toString();
         }
         return new StringBuffer().append(withHour).append(":").append(minute).toString();
      } catch (Exception e) {
         e.printStackTrace();
         // On failure it returns the same "空" marker that save slots use for empty, so a caller
         // sees it as an empty entry.
         return "空";
      }
   }
}
