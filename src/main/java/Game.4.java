/*
 * Runs the game's main loop on a Canvas. Each pass counts down timers, handles input and logic for
 * one screen, repaints, then sleeps so that a pass lasts at least 80 ms. Input goes to the first
 * open screen in this order: help, the volume screen, the pause menu, and otherwise the switch on
 * gameState, where state 7 drives the map. On the map, any one of these takes the whole frame: a
 * battle phase, a sub-menu, the menu, a pause request, the free camera or a running event.
 * Otherwise enemies patrol and chase the leader, npcs wander, heroes and map objects update, event
 * scripts are tested for triggers, and portals move the leader. Much of this is static state
 * shared with Battle, MenuScreen and TileMap, such as battlePhase, leader and walkers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one Game is expected. run reads instance.warFog, instance.flags, instance.mapObjects and
 * instance.portals, so instance must point at this canvas before the loop thread starts. leader
 * and walkers must also be filled before state 7 runs without a battle.
 */
public final class Game extends Canvas implements Runnable {
  public static Game instance = null;
  /**
   * Milliseconds the last pass spent before sleeping, measured with Battle.now(). run sleeps for
   * whatever is left of 80, so a 30 ms pass sleeps 50 and a pass of 80 or more does not sleep at
   * all.
   */
  private long frameDuration = 0L;
  public Thread thread = null;
  public boolean soundEnabled = true;
  /**
   * Chooses the loop's work. State 6 only keeps sound 99 playing, state 7 runs the map and
   * battles, and any other value only repaints and waits.
   */
  private static byte gameState = 0;
  public static short mapMusic = 0;
  public static short pendingIndex = -1;
  public Walker[] sprites = null;
  public MapObject[] mapObjects = null;
  private Combatant[] enemies = null;
  public Npc[] npcs = null;
  /**
   * The party's heroes. Key 0 hands leadership to the next index, wrapping to 0; the swap shows
   * the new leader and hides the old one.
   */
  public static Hero[] walkers = null;
  public Hero mainHero = null;
  public Hero sideHero = null;
  public byte[] mapBytes = null;
  /**
   * The hero under the player's control. Enemy contact and chasing use its pixels and tile, event
   * areas test its position, portals move it, and the view centres on it.
   */
  public static Hero leader = null;
  private short mapObjectCount = 0;
  private short enemyCount = 0;
  public short npcCount = 0;
  private EventScript[] events = null;
  /**
   * Flags read by event scripts. Row 0 of a script names a flag and the value it must equal,
   * conditions of kind 1 and 7 test ranges, and flags[0] must be below 38 for the menu to open.
   */
  public short[] flags = null;
  /**
   * Index into events of the script that triggered most recently; it is set together with
   * eventRunning.
   */
  public short activeEvent = 0;
  // events below this index trigger on the map, the rest when the map is entered
  private short entryEventStart = 0;
  /**
   * While true, the map pass only calls updateEvent and skips enemies, npcs, heroes, trigger scans
   * and portals; the menu cannot open either.
   */
  public boolean eventRunning = false;
  /**
   * When set, the first map pass that reaches the trigger scan tests only events from
   * entryEventStart upward and skips portals. That pass then clears the flag, so these events get
   * one check per request.
   */
  public boolean checkEntryEvents = false;
  // per portal: three entry tiles, target music, target tile, direction, cooldown at [10]
  public short[][] portals = null;
  public Graphics graphics = null;
  /**
   * Path finder shared by all enemies. The paths it returns for chasing and returning enemies hold
   * a column and a row per step.
   */
  public PathFinder warFog = new PathFinder();
  /**
   * Nonzero means a battle is running and map logic is skipped. The map pass sets it to 1 when an
   * enemy touches the leader; this loop itself acts only on phases 5, 6 and 9.
   */
  public static short battlePhase = 0;
  public static boolean menuOpen = false;
  public static boolean subMenuOpen = false;
  public static boolean pauseOpen = false;
  public static boolean pauseDisabled = false;
  private boolean mapView = false;
  /**
   * Counts passes and goes back to 0 on reaching 10000, so it stays within 0 to 9999.
   */
  public static int frameCounter = 0;
  /**
   * Animation counter, stepped once per pass through 0 to 7.
   */
  public static int animTick = 0;
  private static boolean ready = false;
  public MenuScreen menu = null;
  /**
   * Index in enemies of the enemy whose contact started the current battle; it stays -1 until the
   * first contact.
   */
  public static int caughtEnemy = -1;
  /**
   * Cursor shared by the pause menu, where it runs 0 to 3, and by the help and volume screens,
   * which set it to 2 and 1 when they close.
   */
  byte menuCursor = 0;
  /**
   * Point the view is centred on. It follows the leader's pixels on every map pass and after a
   * hero swap.
   */
  public int viewX;
  public int viewY;
  // Images
  public static Image[] effectImg;
  public static SpriteSheet iCSX1616;
  public static Image[] cNumBar;
  public static SpriteSheet iCSX3248;
  public static SpriteSheet iCSX2624;
  public static Image[] logo;
  public static Image[] bgimg;
  public static SpriteSheet tileSheet;
  public static SpriteSheet actorSheet;
  public static Image[] earth;
  public static SpriteSheet effectSheet;
  public static Image[] battleBg;
  public static Image[] river;
  public static Image[] water;
  private static short cameraStep = 13;
  private int loadStep;
  private boolean soundMenuOpen;
  private boolean helpOpen;
  /**
   * Help page, cycling through 0, 1 and 2.
   */
  private byte helpPage;
  private Image backImage;
  byte subState;
  /**
   * First help line shown; it is kept between 0 and helpLines.length minus helpVisibleRows.
   */
  private int helpScroll;
  private int textOffset;
  private String[] menuTexts;
  private String[] helpLines;
  private int helpVisibleRows;
  private ResourceLoader loader;
  private String[] tipTexts;
  private int loadIndex;
  private int loadTotal;
  private int messageTimer;
  private Image frameImage;
  private String[] messageLines;
  /**
   * While true, state 7 updates nothing, but the loop still repaints and keeps its 80 ms timing.
   */
  private boolean suspended;
  private static SpriteSheet uiSheet;
  private int tickCount;

  /**
   * Body of the canvas's own thread. It loops while thread still refers to the running thread, so
   * setting thread to anything else ends it after the current pass. Repainting is synchronous
   * through serviceRepaints before the pass is timed.
   */
  public final void run() {
    while (thread == Thread.currentThread()) {
      long start = Battle.now();
      // Counts down the grace period; while it is above 0, touching an enemy cannot start a
      // battle.
      if (Battle.graceTicks > 0) {
        Battle.graceTicks--;
      }
      // Keeps frameCounter within 0 to 9999.
      if (++frameCounter >= 10000) {
        frameCounter = 0;
      }

      // The help screen has first claim on input. Either key of a pair changes the page and resets
      // the scroll, so a new page always starts at its top line.
      if (helpOpen) {
        if (pollKey(10) || pollKey(4)) {
          helpScroll = 0;
          // The page steps down and wraps, so going back from page 0 lands on page 2.
          helpPage--;
          if (helpPage < 0) {
            helpPage = 2;
          }
        }
        if (pollKey(12) || pollKey(6)) {
          helpScroll = 0;
          helpPage++;
          if (helpPage > 2) {
            helpPage = 0;
          }
        }
        if (pollKey(11) || pollKey(2)) {
          helpScroll--;
          if (helpScroll < 0) {
            helpScroll = 0;
          }
        }
        if (pollKey(13) || pollKey(8)) {
          helpScroll++;
          // Clamped so the last screenful stays full: with 20 lines and 8 visible rows, scrolling
          // stops at 12.
          if (helpScroll > helpLines.length - helpVisibleRows) {
            helpScroll = helpLines.length - helpVisibleRows;
          }
        }
        // Key 18 leaves help and returns to the pause menu with the cursor on 2.
        if (pollKey(18)) {
          helpOpen = false;
          helpPage = 0;
          menuCursor = 2;
          helpScroll = 0;
        }
      } else if (soundMenuOpen) {
        // Volume stays within 0 to 5. The decrement happens before the test, so at 0 it briefly
        // becomes -1 and is then put back.
        if ((pollKey(10) || pollKey(4)) && --Sound.volume < 0) {
          Sound.volume = 0;
        }
        if ((pollKey(12) || pollKey(6)) && ++Sound.volume > 5) {
          Sound.volume = 5;
        }
        // Leaving with volume 0 turns sound off and stops playback; any other volume turns sound
        // back on.
        if (pollKey(18)) {
          soundEnabled = true;
          if (Sound.volume == 0) {
            soundEnabled = false;
            Sound.stop();
          }
          menuCursor = 1;
          soundMenuOpen = false;
        }
      } else if (pauseOpen) {
        // Key 17 or the action key confirms the entry under menuCursor through updateState. Key 18
        // first sets the cursor to 0 and then confirms, so it always picks entry 0. Each handled
        // press is followed by resetKeys.
        if (!pollKey(17) && !isActionPressed()) {
          if (pollKey(18)) {
            menuCursor = 0;
            updateState();
            resetKeys();
          } else if (pollKey(11) || pollKey(2)) {
            // The cursor cycles through four entries, 0 to 3, wrapping in both directions.
            menuCursor--;
            if (menuCursor < 0) {
              menuCursor = 3;
            }
            resetKeys();
          } else if (pollKey(13) || pollKey(8)) {
            menuCursor++;
            if (menuCursor > 3) {
              menuCursor = 0;
            }
            resetKeys();
          }
        } else {
          updateState();
          resetKeys();
        }
      } else {
        switch (gameState) {
          // Only music runs in this state; there is no other logic.
          case 6:
            Sound.getInstance().play((short) 99);
            break;
          case 7:
            // Map and battle logic; when suspended, the game only repaints.
            if (!suspended) {
              // Any battle phase takes the whole frame, so map enemies, npcs, triggers and portals
              // stay frozen until battlePhase is 0 again.
              if (battlePhase > 0) {
                switch (battlePhase) {
                  case 5:
                    // Party heroes only idle while battle passes run.
                    for (int h = 0; h < walkers.length; h++) {
                      walkers[h].updateIdle();
                    }
                    // For units still in the battle, each countdown moves one step toward 0 and
                    // stops there.
                    for (int u = 0; u < Battle.units.length; u++) {
                      Combatant unit;
                      if ((unit = Battle.units[u]).inBattle) {
                        if (unit.hitTimer > 0) {
                          unit.hitTimer--;
                        }
                        if (unit.flashTimer > 0) {
                          unit.flashTimer--;
                        }
                        if (unit.cooldown > 0) {
                          unit.cooldown--;
                        }
                        for (int t = 0; t < unit.actionTimers.length; t++) {
                          if (unit.actionTimers[t] > 0) {
                            unit.actionTimers[t]--;
                          }
                        }
                        switch (unit.getAction()) {
                          // A busy unit in action 7 is switched to action 4. Its death timer is
                          // started from 0 if it still holds -1.
                          case 7:
                            if (unit.busy) {
                              if (unit.timers[Walker.deathTimerIndex] == -1) {
                                unit.timers[Walker.deathTimerIndex] = 0;
                              }
                              unit.setAction((byte) 4);
                            }
                            break;
                          // A busy unit in action 13 leaves the battle, so on later passes its
                          // timers are no longer counted here.
                          case 13:
                            if (unit.busy) {
                              unit.inBattle = false;
                            }
                            break;
                          default:
                            break;
                        }
                      }
                    }
                    // The battle tick runs after the unit timers, so it sees them already counted
                    // down for this pass.
                    Battle.getInstance().tick();
                    break;
                  case 6:
                    // Phase 6 computes and applies rewards on each pass in which resultState is
                    // still -1; phase 9 runs the end of the battle.
                    if (Battle.getInstance().resultState == -1) {
                      Battle.getInstance().computeRewards();
                      Battle.getInstance().applyRewards();
                    }
                    break;
                  case 9:
                    Battle.getInstance().updateEnd();
                    break;
                  default:
                    break;
                }
                break;
              }
              // An open sub-menu takes input before the main menu, and both come before pause, the
              // free camera and map logic.
              if (subMenuOpen) {
                menu.updateSubMenu();
                break;
              }
              // The menu opens only from plain walking: no menu open, no free camera, no running
              // event, and flags[0] below 38.
              if (!menuOpen && !mapView && !eventRunning && gameState == 7 && flags[0] < 38 && pollKey(18)) {
                menuOpen = true;
                menu.tabIndex = 0;
                MenuScreen.setState((byte) 99);
                // While the menu is open, every hero is put in action 4 and its frame is
                // refreshed.
                for (short s = 0; s < walkers.length; s++) {
                  walkers[s].setAction((byte) 4);
                  walkers[s].updateFrame();
                }
              }
              if (menuOpen) {
                menu.updateInput();
                break;
              }
              // Unless pauseDisabled is set, key 17 stops the sound and opens the pause menu with
              // the cursor on 0.
              if (pollKey(17) && !pauseDisabled) {
                menuCursor = 0;
                Sound.stop();
                pauseOpen = true;
                resetKeys();
                break;
              }
              // Keys tested with isKeyDown pan 13 pixels per pass along one axis. The first pair
              // found held wins, so the camera never moves diagonally. Key 18, key 16 or the
              // action key returns to normal play.
              if (mapView) {
                // free camera browsing of the map
                if (isKeyDown(11) || isKeyDown(2)) {
                  TileMap.getInstance().moveCamera(0, -13);
                } else if (isKeyDown(13) || isKeyDown(8)) {
                  TileMap.getInstance().moveCamera(0, 13);
                } else if (isKeyDown(10) || isKeyDown(4)) {
                  TileMap.getInstance().moveCamera(-13, 0);
                } else if (isKeyDown(12) || isKeyDown(6)) {
                  TileMap.getInstance().moveCamera(13, 0);
                } else if (pollKey(18) || pollKey(16) || isActionPressed()) {
                  mapView = false;
                  resetKeys();
                }
                break;
              }
              // Map music is requested on every pass, so a new mapMusic value, such as one set by
              // a portal, is picked up on the next pass.
              if (gameState == 9) {
                Sound.stop();
              } else {
                Sound.getInstance().play(mapMusic);
              }
              // A running event takes the frame: only updateEvent runs, so no one moves on their
              // own during a script.
              if (eventRunning) {
                updateEvent();
                break;
              }

              // enemies: wait, patrol, chase the leader, walk back
              if (enemyCount > 0) {
                // Enemies are visited from last to first. The first one to touch the leader ends
                // the loop, so at most one battle starts per pass.
                for (int index = enemyCount - 1; index >= 0; index--) {
                  Combatant enemy;
                  // Only visible enemies in action 1 react or move.
                  if ((enemy = enemies[index]).visible && enemy.getAction() == 1) {
                    // While idleTicks counts down, the contact and alert checks are skipped, but
                    // the enemy still moves.
                    if (enemy.idleTicks > 0) {
                      enemy.idleTicks--;
                    } else {
                      int leaderX = leader.pixelX;
                      int leaderY = leader.pixelY;
                      // Contact means within 24 pixels horizontally and 14 vertically. An enemy 20
                      // left and 10 up starts a battle; one 25 left does not.
                      if (Math.abs(leaderX - enemy.pixelX) <= 24 && Math.abs(leaderY - enemy.pixelY) <= 14
                          && Battle.graceTicks == 0) {
                        enemy.setAction((byte) 100);
                        battlePhase = 1;
                      } else if (enemy.aiMode != 4 && enemy.aiMode != 3
                          && Math.abs(leaderX - enemy.pixelX) <= 50
                          && Math.abs(leaderY - enemy.pixelY) <= 50) {
                        // Within 50 pixels on both axes, an enemy that is neither chasing nor
                        // returning starts chasing with its chase count reset.
                        enemy.aiMode = 3;
                        enemy.chaseTicks = 0;
                        enemy.updateFrame();
                      }
                    }
                    // Only a contact changes the action at this point. The enemy is put back in
                    // action 1 with 30 idle ticks, so it cannot start another battle for its next
                    // 30 updates.
                    if (enemy.getAction() != 1) {
                      enemy.idleTicks = 30;
                      enemy.setAction((byte) 1);
                    } else {
                      switch (enemy.aiMode) {
                        case 1: {
                          // The enemy waits three updates, then picks one of its first three
                          // patrol points at random. If it picks the point it is standing on, mode
                          // 2 sends it straight back to waiting.
                          enemy.waitTicks++;
                          if (enemy.waitTicks >= 3) {
                            enemy.waitTicks = 0;
                            enemy.aiMode = 2;
                            byte oldIndex = enemy.patrolIndex;
                            enemy.patrolIndex = (byte) (GameUtils.randomNonNegative() % 3);
                            if (oldIndex != enemy.patrolIndex) {
                              enemy.updateFrame();
                            }
                          }
                          break;
                        }
                        case 2: {
                          // Patrol points are pixel coordinates; chase paths, by contrast, hold
                          // tiles.
                          int targetX = enemy.patrolPoints[enemy.patrolIndex][0];
                          int targetY = enemy.patrolPoints[enemy.patrolIndex][1];
                          if (enemy.pixelX == targetX && enemy.pixelY == targetY) {
                            enemy.aiMode = 1;
                            enemy.waitTicks = 0;
                            enemy.updateFrame();
                            break;
                          }
                          // The step length is the distance to the target, capped at the enemy's
                          // per-pass speed from speedTable.
                          int dist = (int) Trig.sqrt((targetX - enemy.pixelX) * (targetX - enemy.pixelX)
                              + (targetY - enemy.pixelY) * (targetY - enemy.pixelY));
                          if (dist > Walker.speedTable[enemy.speedLevel][0]) {
                            dist = Walker.speedTable[enemy.speedLevel][0];
                          }
                          // Example: a target 30 pixels straight right at speed 4 gives dist 4,
                          // angle 0, cosine 4096, and a step of 4 across and 0 down.
                          int angle = Trig.atan2(targetY - enemy.pixelY, targetX - enemy.pixelX);
                          // degrees to 4096-based fixed-point radians
                          int stepX = dist * Trig.cos(angle * 25736 / 360) / 4096;
                          int stepY = -(dist * Trig.sin(angle * 25736 / 360) / 4096);
                          byte oldDirection = enemy.direction;
                          // The frame is rebuilt only when the facing changes, not on every step.
                          enemy.faceToward(stepX, stepY);
                          if (oldDirection != enemy.direction) {
                            enemy.updateFrame();
                          }
                          enemy.moveBy((short) stepX, (short) stepY);
                          // Steps are truncated to integers. An enemy one pixel off diagonally
                          // gets dist 1 and a cosine near 2896, so its step is 0 on both axes;
                          // snapping within one pixel lets it arrive.
                          if (Math.abs(enemy.pixelX - targetX) <= 1 && Math.abs(enemy.pixelY - targetY) <= 1) {
                            enemy.pixelX = targetX;
                            enemy.pixelY = targetY;
                          }
                          // The tile position is derived from the pixels after every move, so path
                          // searches and trigger tests see it.
                          enemy.syncTileFromPixels();
                          break;
                        }
                        case 3: {
                          // A chase lasts at most 50 updates; after that the enemy switches to
                          // walking back to its patrol point.
                          if (enemy.chaseTicks >= 50) {
                            enemy.chaseTicks = 0;
                            enemy.aiMode = 4;
                            break;
                          }
                          // The path to the leader is searched again every 10 updates, or when the
                          // old path is used up. An empty path always counts as used up, so the
                          // search is retried on the next update.
                          if (enemy.chaseTicks % 10 == 0 || enemy.pathIndex >= enemy.path.length) {
                            enemy.path = instance.warFog.findPath(enemy.tileY, enemy.tileX, leader.tileY, leader.tileX);
                            enemy.pathIndex = 0;
                          }
                          enemy.chaseTicks++;
                          if (enemy.path.length == 0) {
                            enemy.pathIndex = 0;
                            break;
                          }
                          // Path steps are tile columns and rows. Times 24 plus 12 gives the tile
                          // centre, so column 3 becomes pixel 84.
                          int targetX = enemy.path[enemy.pathIndex][0] * 24 + 12;
                          int targetY = enemy.path[enemy.pathIndex][1] * 24 + 12;
                          int dist = (int) Trig.sqrt((targetX - enemy.pixelX) * (targetX - enemy.pixelX)
                              + (targetY - enemy.pixelY) * (targetY - enemy.pixelY));
                          if (dist > Walker.speedTable[enemy.speedLevel][0]) {
                            dist = Walker.speedTable[enemy.speedLevel][0];
                          }
                          int angle = Trig.atan2(targetY - enemy.pixelY, targetX - enemy.pixelX);
                          int stepX = dist * Trig.cos(angle * 25736 / 360) / 4096;
                          int stepY = -(dist * Trig.sin(angle * 25736 / 360) / 4096);
                          byte oldDirection = enemy.direction;
                          enemy.faceToward(stepX, stepY);
                          if (oldDirection != enemy.direction) {
                            enemy.updateFrame();
                          }
                          enemy.moveBy((short) stepX, (short) stepY);
                          if (Math.abs(enemy.pixelX - targetX) <= 1 && Math.abs(enemy.pixelY - targetY) <= 1) {
                            enemy.pixelX = targetX;
                            enemy.pixelY = targetY;
                            // Reaching a tile centre moves on to the next path step.
                            enemy.pathIndex++;
                          }
                          enemy.syncTileFromPixels();
                          break;
                        }
                        case 4: {
                          // The return path is searched once, on the first update in this mode,
                          // toward the tile under the current patrol point. After that, chaseTicks
                          // only marks that the path exists.
                          if (enemy.chaseTicks == 0) {
                            enemy.chaseTicks++;
                            PathFinder finder = instance.warFog;
                            int fromY = enemy.tileY;
                            int fromX = enemy.tileX;
                            TileMap.getInstance();
                            int column = TileMap.pixelToColumn(enemy.patrolPoints[enemy.patrolIndex][0]);
                            TileMap.getInstance();
                            enemy.path = finder.findPath(fromY, fromX, column,
                                TileMap.pixelToRow(enemy.patrolPoints[enemy.patrolIndex][1]));
                            enemy.pathIndex = 0;
                          }
                          // With no path back, chaseTicks returns to 0 so the search is repeated
                          // on the next update.
                          if (enemy.path.length == 0) {
                            enemy.pathIndex = 0;
                            enemy.chaseTicks = 0;
                            break;
                          }
                          int targetX = enemy.path[enemy.pathIndex][0] * 24 + 12;
                          int targetY = enemy.path[enemy.pathIndex][1] * 24 + 12;
                          int dist = (int) Trig.sqrt((targetX - enemy.pixelX) * (targetX - enemy.pixelX)
                              + (targetY - enemy.pixelY) * (targetY - enemy.pixelY));
                          if (dist > Walker.speedTable[enemy.speedLevel][0]) {
                            dist = Walker.speedTable[enemy.speedLevel][0];
                          }
                          int angle = Trig.atan2(targetY - enemy.pixelY, targetX - enemy.pixelX);
                          int stepX = dist * Trig.cos(angle * 25736 / 360) / 4096;
                          int stepY = -(dist * Trig.sin(angle * 25736 / 360) / 4096);
                          byte oldDirection = enemy.direction;
                          enemy.faceToward(stepX, stepY);
                          if (oldDirection != enemy.direction) {
                            enemy.updateFrame();
                          }
                          enemy.moveBy((short) stepX, (short) stepY);
                          if (Math.abs(enemy.pixelX - targetX) <= 1 && Math.abs(enemy.pixelY - targetY) <= 1) {
                            enemy.pixelX = targetX;
                            enemy.pixelY = targetY;
                            enemy.pathIndex++;
                            // At the end of the return path, the enemy goes back to waiting at its
                            // patrol point.
                            if (enemy.pathIndex >= enemy.path.length) {
                              enemy.pathIndex = 0;
                              enemy.chaseTicks = 0;
                              enemy.aiMode = 1;
                              enemy.waitTicks = 0;
                              enemy.updateFrame();
                            }
                          }
                          enemy.syncTileFromPixels();
                          break;
                        }
                        default:
                          break;
                      }
                    }
                  }
                  // Records which enemy caused the battle. The rest of this pass still runs with
                  // battlePhase 1, and the next pass takes up the battle.
                  if (battlePhase == 1) {
                    caughtEnemy = index;
                    break;
                  }
                }
              }

              // npcs: wait, then wander between their points
              if (npcCount > 0) {
                // Npcs follow the same wait-and-wander cycle as patrolling enemies, but between
                // two points, and clampMove limits their movement.
                for (int index = npcCount - 1; index >= 0; index--) {
                  Npc npc;
                  if ((npc = npcs[index]).visible && npc.getAction() == 1) {
                    switch (npc.aiMode) {
                      case 1: {
                        npc.waitTicks++;
                        if (npc.waitTicks >= 3) {
                          npc.waitTicks = 0;
                          npc.aiMode = 2;
                          byte oldIndex = npc.wanderIndex;
                          // Random choice between wander points 0 and 1; the same point may come
                          // up again.
                          npc.wanderIndex = (byte) (GameUtils.randomNonNegative() % 2);
                          if (oldIndex != npc.wanderIndex) {
                            npc.updateFrame();
                          }
                        }
                        break;
                      }
                      case 2: {
                        // Wander points are pixel coordinates.
                        int targetX = npc.wanderPoints[npc.wanderIndex][0];
                        int targetY = npc.wanderPoints[npc.wanderIndex][1];
                        if (npc.pixelX == targetX && npc.pixelY == targetY) {
                          npc.aiMode = 1;
                          npc.waitTicks = 0;
                          npc.updateFrame();
                          break;
                        }
                        int dist = (int) Trig.sqrt((targetX - npc.pixelX) * (targetX - npc.pixelX)
                            + (targetY - npc.pixelY) * (targetY - npc.pixelY));
                        if (dist > Walker.speedTable[npc.speedLevel][0]) {
                          dist = Walker.speedTable[npc.speedLevel][0];
                        }
                        int angle = Trig.atan2(targetY - npc.pixelY, targetX - npc.pixelX);
                        int stepX = dist * Trig.cos(angle * 25736 / 360) / 4096;
                        int stepY = -(dist * Trig.sin(angle * 25736 / 360) / 4096);
                        byte oldDirection = npc.direction;
                        npc.faceToward(stepX, stepY);
                        if (oldDirection != npc.direction) {
                          npc.updateFrame();
                        }
                        // Direction codes used below: 2 for positive dy, 0 for negative dy, 1 for
                        // positive dx, 3 for negative dx. clampMove receives a non-negative
                        // amount, and its result gets the axis sign back.
                        short dy = (short) stepY;
                        short dx = (short) stepX;
                        // how far the npc may move on each axis
                        short[] allowed = {0, 0};
                        if (dx == 0) {
                          if (dy > 0) {
                            allowed[1] = npc.clampMove(dy, (byte) 2);
                          } else if (dy < 0) {
                            allowed[1] = (short) -npc.clampMove((short) -dy, (byte) 0);
                          }
                        } else if (dy == 0) {
                          if (dx > 0) {
                            allowed[0] = npc.clampMove(dx, (byte) 1);
                          } else if (dx < 0) {
                            allowed[0] = (short) -npc.clampMove((short) -dx, (byte) 3);
                          }
                        } else if (Math.abs(dx) <= Math.abs(dy)) {
                          // On a diagonal where the x part is no larger, x is tested first; the
                          // final branch tests y first.
                          if (dx > 0) {
                            allowed[0] = npc.clampMove(dx, (byte) 1);
                          } else if (dx < 0) {
                            allowed[0] = (short) -npc.clampMove((short) -dx, (byte) 3);
                          }
                          if (dy > 0) {
                            allowed[1] = npc.clampMove(dy, (byte) 2);
                          } else if (dy < 0) {
                            allowed[1] = (short) -npc.clampMove((short) -dy, (byte) 0);
                          }
                        } else {
                          if (dy > 0) {
                            allowed[1] = npc.clampMove(dy, (byte) 2);
                          } else if (dy < 0) {
                            allowed[1] = (short) -npc.clampMove((short) -dy, (byte) 0);
                          }
                          if (dx > 0) {
                            allowed[0] = npc.clampMove(dx, (byte) 1);
                          } else if (dx < 0) {
                            allowed[0] = (short) -npc.clampMove((short) -dx, (byte) 3);
                          }
                        }
                        // If both axes allow the whole step, step moves the npc axis by axis in
                        // the same order. Otherwise only the allowed amounts are added to the
                        // pixels directly.
                        if (allowed[0] == dx && allowed[1] == dy) {
                          if (dx == 0) {
                            if (dy > 0) {
                              npc.step(dy, (byte) 2);
                            } else if (dy < 0) {
                              npc.step((short) -dy, (byte) 0);
                            }
                          } else if (dy == 0) {
                            if (dx > 0) {
                              npc.step(dx, (byte) 1);
                            } else if (dx < 0) {
                              npc.step((short) -dx, (byte) 3);
                            }
                          } else if (Math.abs(dx) <= Math.abs(dy)) {
                            if (dx > 0) {
                              npc.step(dx, (byte) 1);
                            } else if (dx < 0) {
                              npc.step((short) -dx, (byte) 3);
                            }
                            if (dy > 0) {
                              npc.step(dy, (byte) 2);
                            } else if (dy < 0) {
                              npc.step((short) -dy, (byte) 0);
                            }
                          } else {
                            if (dy > 0) {
                              npc.step(dy, (byte) 2);
                            } else if (dy < 0) {
                              npc.step((short) -dy, (byte) 0);
                            }
                            if (dx > 0) {
                              npc.step(dx, (byte) 1);
                            } else if (dx < 0) {
                              npc.step((short) -dx, (byte) 3);
                            }
                          }
                        } else {
                          npc.pixelX += allowed[0];
                          npc.pixelY += allowed[1];
                        }
                        // Same one-pixel snap as for enemies, so truncated steps still reach the
                        // point.
                        if (Math.abs(npc.pixelX - targetX) <= 1 && Math.abs(npc.pixelY - targetY) <= 1) {
                          npc.pixelX = targetX;
                          npc.pixelY = targetY;
                        }
                        npc.syncTileFromPixels();
                        break;
                      }
                      default:
                        break;
                    }
                  }
                }
              }

              // Heroes update from last to first, skipping empty slots; the view then follows the
              // leader.
              for (int h = walkers.length - 1; h >= 0; h--) {
                if (walkers[h] != null) {
                  walkers[h].update();
                }
              }
              viewX = leader.pixelX;
              viewY = leader.pixelY;
              // Map objects update after the heroes, so they see the heroes' positions from this
              // pass.
              if (mapObjectCount > 0) {
                for (int o = mapObjectCount - 1; o >= 0; o--) {
                  mapObjects[o].update();
                }
              }

              // look for an event whose trigger and conditions are met
              if (events != null && !eventRunning) {
                // A normal pass scans indices from entryEventStart-1 down to 0; an entry pass
                // scans from the last event down to entryEventStart. With 10 events and
                // entryEventStart 6, that is 5 to 0, or 9 to 6. The highest index that triggers
                // wins and ends the scan.
                int first = entryEventStart - 1;
                short last = 0;
                if (checkEntryEvents) {
                  first = events.length - 1;
                  last = entryEventStart;
                }
                for (int index = first; index >= last; index--) {
                  // Row 0 holds a gating flag index and the value it must have; a negative index
                  // means there is no gate.
                  if (events[index].commands[0][0] < 0
                      || flags[events[index].commands[0][0]] == events[index].commands[0][1]) {
                    // The script is reset, then its trigger rows are read by moving cursor
                    // forward. A script that triggers is left with its cursor just past these
                    // rows.
                    events[index].reset();
                    EventScript script = events[index];
                    boolean triggered;
                    // Column 2 of the current row picks the trigger. Kind 2 fires at once and
                    // skips two rows; any other kind reads an area row, then the conditions.
                    switch (script.commands[script.cursor][2]) {
                      case 2:
                        script.cursor += 2;
                        triggered = true;
                        break;
                      default: {
                        script.cursor++;
                        short[] area = script.commands[script.cursor];
                        boolean inArea = false;
                        // area[0] picks the shape; kind 0 matches anywhere.
                        switch (area[0]) {
                          case 0:
                            inArea = true;
                            break;
                          case 1:
                            // tile rectangles: x, y, width, height
                            for (int k = area.length - 1; k >= 2; k -= 4) {
                              if (leader.tileX >= area[k - 3] && leader.tileX <= area[k - 3] + area[k - 1]
                                  && leader.tileY >= area[k - 2] && leader.tileY <= area[k - 2] + area[k]) {
                                inArea = true;
                                break;
                              }
                            }
                            break;
                          case 2: {
                            // circle: x, y, radius in pixels
                            int dist = (int) Trig.sqrt((leader.pixelX - area[1]) * (leader.pixelX - area[1])
                                + (leader.pixelY - area[2]) * (leader.pixelY - area[2]));
                            // The test is inclusive, so a leader exactly radius pixels away counts
                            // as inside.
                            if (dist <= area[3]) {
                              inArea = true;
                            }
                            break;
                          }
                          case 3:
                            // single tiles: x, y
                            for (int k = area.length - 1; k >= 2; k -= 2) {
                              if (leader.tileX == area[k - 1] && leader.tileY == area[k]) {
                                inArea = true;
                                break;
                              }
                            }
                            break;
                          case 4:
                            // pixel rectangles: x, y, width, height
                            for (int k = area.length - 1; k >= 2; k -= 4) {
                              if (leader.pixelX >= area[k - 3] && leader.pixelX <= area[k - 3] + area[k - 1]
                                  && leader.pixelY >= area[k - 2] && leader.pixelY <= area[k - 2] + area[k]) {
                                inArea = true;
                                break;
                              }
                            }
                            break;
                          default:
                            break;
                        }
                        if (inArea) {
                          script.cursor++;
                          // A row starting with -100 means there are no conditions, so a matching
                          // area alone fires the event.
                          if (script.commands[script.cursor][0] == -100) {
                            script.cursor++;
                            triggered = true;
                            break;
                          }
                          // Otherwise this row holds how many condition rows follow. All of them
                          // must pass, and the first failure stops the check.
                          short conditionCount = script.commands[script.cursor][0];
                          script.cursor++;
                          boolean passed = true;
                          conditions:
                          for (int n = 0; n < conditionCount; n++) {
                            short[] condition = script.commands[script.cursor];
                            switch (condition[0]) {
                              case 0: {
                                // hero must be in action 20
                                if (condition[1] < 0 && leader.getAction() != 20) {
                                  passed = false;
                                  break conditions;
                                }
                                for (int h = walkers.length - 1; h >= 0; h--) {
                                  if (walkers[h].id == condition[1]) {
                                    if (walkers[h].getAction() != 20) {
                                      passed = false;
                                      break conditions;
                                    }
                                    break;
                                  }
                                }
                                break;
                              }
                              case 1: {
                                // flag within one of the ranges
                                short flag = instance.flags[condition[1]];
                                boolean inRange = false;
                                // Pairs from index 2 are inclusive ranges. With flag 5 and ranges
                                // 2 to 4 and 6 to 9, the test fails.
                                for (int k = 2; k < condition.length; k += 2) {
                                  if (flag >= condition[k] && flag <= condition[k + 1]) {
                                    inRange = true;
                                    break;
                                  }
                                }
                                if (!inRange) {
                                  passed = false;
                                  break conditions;
                                }
                                break;
                              }
                              case 2: {
                                // map object state
                                boolean checkActive = false;
                                // Types 0, 4 and 6 only need the matching object to be active.
                                // Types 1 and 9 need state condition[3], plus activity when
                                // condition[4] is 1. Type 7 needs the state when condition[4] is 0
                                // and activity otherwise. Any other type needs the state only.
                                switch (condition[1]) {
                                  case 0:
                                  case 4:
                                  case 6:
                                    checkActive = true;
                                    break;
                                  case 1:
                                  case 9:
                                    if (MapObject.stateOf(condition[1], condition[2]) != condition[3]) {
                                      passed = false;
                                      break conditions;
                                    }
                                    if (condition[4] == 1) {
                                      checkActive = true;
                                    }
                                    break;
                                  case 7:
                                    if (condition[4] == 0) {
                                      if (MapObject.stateOf(condition[1], condition[2]) != condition[3]) {
                                        passed = false;
                                        break conditions;
                                      }
                                      break;
                                    }
                                    checkActive = true;
                                    break;
                                  default:
                                    if (MapObject.stateOf(condition[1], condition[2]) != condition[3]) {
                                      passed = false;
                                      break conditions;
                                    }
                                    break;
                                }
                                if (checkActive) {
                                  // The first object with that type and objectId decides; if none
                                  // is found, the condition passes.
                                  for (int k = instance.mapObjects.length - 1; k >= 0; k--) {
                                    if (instance.mapObjects[k].type == condition[1]
                                        && instance.mapObjects[k].objectId == condition[2]) {
                                      if (!instance.mapObjects[k].isActive()) {
                                        passed = false;
                                        break conditions;
                                      }
                                      break;
                                    }
                                  }
                                }
                                break;
                              }
                              case 3:
                                // portal must not be cooling down
                                if (instance.portals[condition[1]][10] > 0) {
                                  passed = false;
                                  break conditions;
                                }
                                break;
                              case 4:
                                // item count
                                if (condition[2] == 0 && Inventory.getInstance().getCount(condition[1]) != 0) {
                                  passed = false;
                                  break conditions;
                                }
                                if (condition[2] > Inventory.getInstance().getCount(condition[1])) {
                                  passed = false;
                                  break conditions;
                                }
                                break;
                              case 5: {
                                // sprite visibility
                                Walker target = findSprite(condition[1], condition[2]);
                                // 99 requires the sprite to be visible and -99 requires it hidden;
                                // any other value asks for nothing.
                                switch (condition[3]) {
                                  case -99:
                                    if (target.visible) {
                                      passed = false;
                                      break conditions;
                                    }
                                    break;
                                  case 99:
                                    if (!target.visible) {
                                      passed = false;
                                      break conditions;
                                    }
                                    break;
                                  default:
                                    break;
                                }
                                break;
                              }
                              case 6:
                                // current leader
                                if (condition[1] != leader.id) {
                                  passed = false;
                                  break conditions;
                                }
                                break;
                              case 7: {
                                // flag outside all of the ranges
                                short flag = instance.flags[condition[1]];
                                boolean outside = true;
                                // The reverse of kind 1: the flag must lie in none of the ranges.
                                for (int k = 2; k < condition.length; k += 2) {
                                  if (flag >= condition[k] && flag <= condition[k + 1]) {
                                    outside = false;
                                    break;
                                  }
                                }
                                if (!outside) {
                                  passed = false;
                                  break conditions;
                                }
                                break;
                              }
                              default:
                                break;
                            }
                            // Each passed condition moves the cursor on one row; a failure exits
                            // before this point, leaving triggered false.
                            script.cursor++;
                          }
                          if (passed) {
                            script.cursor++;
                            triggered = true;
                            break;
                          }
                        }
                        // Reached when the area does not match or a condition fails.
                        triggered = false;
                        break;
                      }
                    }
                    // The triggered script becomes the active event and the leader's blocked and
                    // arrived flags are cleared. updateEvent then runs later in this same pass.
                    if (triggered) {
                      eventRunning = true;
                      activeEvent = (short) index;
                      leader.blocked = false;
                      leader.arrived = false;
                      break;
                    }
                  }
                }
              }

              // Portals are skipped while an event runs and on an entry pass, so a portal arrival
              // and an entry event check never happen in the same pass.
              if (!eventRunning && !checkEntryEvents && portals != null) {
                for (int p = portals.length - 1; p >= 0; p--) {
                  // A portal still cooling down only counts down and cannot fire. A ready portal
                  // fires when the leader stands on any of its three entry tiles. Only the first
                  // match, from the highest index, is used.
                  if (portals[p][10] > 0) {
                    portals[p][10]--;
                  } else if ((leader.tileX == portals[p][0] && leader.tileY == portals[p][1])
                      || (leader.tileX == portals[p][2] && leader.tileY == portals[p][3])
                      || (leader.tileX == portals[p][4] && leader.tileY == portals[p][5])) {
                    // changeState(9) runs first. The leader is then placed on the target tile with
                    // action 0 and the stored facing, and mapMusic switches to the target's music.
                    changeState((byte) 9);
                    leader.tileX = portals[p][7];
                    leader.tileY = portals[p][8];
                    leader.setAction((byte) 0);
                    leader.setDirection((byte) portals[p][9]);
                    leader.updateFrame();
                    leader.setTile(leader.tileX, leader.tileY);
                    mapMusic = portals[p][6];
                    break;
                  }
                }
              }
              // Cleared after one pass, so entry events are checked only once per request.
              checkEntryEvents = false;
              centerView();
              updateEvent();
              // Key 16 starts the free camera at half the leader's pixel position.
              if (pollKey(16)) {
                mapView = true;
                TileMap.getInstance().cameraX = leader.pixelX >> 1;
                TileMap.getInstance().cameraY = leader.pixelY >> 1;
                TileMap.getInstance().updateCamera();
                resetKeys();
              }
              if (pollKey(0)) {
                resetKeys();
                // hand control to the next hero in the party
                if (walkers.length != 1 && leader.getAction() == 0) {
                  // A swap needs more than one hero and the leader in action 0. The loop finds the
                  // leader's index and takes the next one, wrapping: with three heroes and the
                  // leader at index 2, next becomes 0. If the leader's id is not found, next ends
                  // at walkers.length and no swap happens.
                  int next = 0;
                  int h = 0;
                  while (h < walkers.length) {
                    next++;
                    if (leader.id != walkers[h].id) {
                      h++;
                      continue;
                    }
                    if (next > walkers.length - 1) {
                      next = 0;
                    }
                    break;
                  }
                  for (int k = walkers.length - 1; k >= 0; k--) {
                    if (k == next) {
                      // The new leader takes the old one's pixels, tile and facing and becomes
                      // visible; the old leader is hidden, and the view recentres.
                      walkers[k].pixelX = leader.pixelX;
                      walkers[k].pixelY = leader.pixelY;
                      walkers[k].tileY = leader.tileY;
                      walkers[k].tileX = leader.tileX;
                      walkers[k].setDirection(leader.direction);
                      walkers[k].setAction((byte) 0);
                      walkers[k].updateFrame();
                      walkers[k].isLeader = true;
                      walkers[k].visible = true;
                      leader.isLeader = false;
                      leader.visible = false;
                      leader = walkers[k];
                      viewX = leader.pixelX;
                      viewY = leader.pixelY;
                      centerView();
                      break;
                    }
                  }
                }
              }
            }
            break;
          default:
            break;
        }
      }
      // serviceRepaints waits until painting is done, so the time measured below includes drawing.
      repaint();
      serviceRepaints();
      frameDuration = Battle.now() - start;
      try {
        if (frameDuration < 80L) {
          Thread.sleep(80L - frameDuration);
        }
        // Post-increment followed by reassignment: an old value of 6 becomes 7 and an old value of
        // 7 becomes 0, so animTick runs from 0 to 7.
        animTick = animTick++ > 6 ? 0 : animTick;
      } catch (Exception e) {
      }
    }
  }
}
