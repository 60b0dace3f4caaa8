/*
 * Runs a canvas-based game's title, save-slot and text screens. Static fields hold the screen
 * size, the current screen state and shared party and save data. Each paint method draws one
 * screen, polls keys in the same call and moves to another screen through setState, so every state
 * change happens inside a paint pass. hideNotify and showNotify stop and restore music by screen
 * state when the canvas loses or regains the display. The load helpers turn a level or scene index
 * into a resource file name and load only for the indices listed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
  public static short screenWidth;

  public static short screenHeight;

  public static byte charWidth;

  public static byte lineHeight;

  /**
   * Current screen number. It is changed by setState and read by hideNotify, showNotify,
   * restoreMusic and paintAbout to pick their behaviour.
   */
  private static byte screenState;

  /**
   * Track number that restoreMusic hands to the music player when play resumes outside a phase.
   */
  public static short pendingValue;

  public static short selectedIndex2 = -1;

  public static Hero[] players;

  public Hero altPlayer;

  public Hero leadPlayer;

  public Hero footerPanel;

  public static Hero hero;

  public short[] actorTypes;

  public short[] flags;

  public static short phase;

  public static boolean inBattle2;

  public static boolean inMenu;

  public static boolean finished;

  public static boolean loading;

  public MenuScreen menu;

  public static int animFrame3;

  /**
   * Five save slots with two strings each. Column 0 holds "空" for an empty slot, otherwise the
   * line drawn under the slot heading. Column 1 is appended to the heading.
   */
  public static String[][] saveRecords = new String[5][2];

  /**
   * Selected entry on the title menu, an index into menuLabels that wraps at both ends.
   */
  byte menuIndex;

  private static short loadStep;

  public byte battleResult;

  public static Image[] ambientImages;

  public static Image[] cursorImages;

  public static Image[] actionEffectFrames;

  private byte subState;

  private static CartoonData boxSet;

  private static Image[] boxFrames;

  private Image backImage2;

  private Image barImage;

  private Image copyrightImage;

  private int introTicks;

  private short animFrame;

  private short animTick;

  /**
   * Selected save slot on the save menu, from 0 to MenuScreen.categoryCount - 1. On confirm it is
   * copied into animFrame3.
   */
  byte mode;

  public boolean visible;

  private String[] aboutTexts;

  private String[] descList;

  /**
   * First visible line of descList on the text screen, kept between 0 and descList.length -
   * frameCount2.
   */
  private int dialogScroll;

  /**
   * Number of text lines that fit in the text screen's window.
   */
  private int frameCount2;

  private String[] dialogLines;

  private int tick;

  private int bufferB;

  private boolean helpShown;

  private String caption;

  public static boolean dataLoaded;

  /**
   * Draws the shared dialog chrome: a title bar, a body and a framed content panel. With fullPanel
   * the panel starts at y 38. Otherwise a dark header band fills y 35 to 63 and the panel starts
   * at y 68.
   */
  private static void drawDialogFrame(Graphics graphics, boolean fullPanel) {

    int width = screenWidth;
    int height = screenHeight;

    graphics.setColor(0xa77838);
    graphics.fillRect(0, 0, width, 50);
    graphics.setColor(0xffdb8c);
    graphics.fillRect(0, 35, width, height);
    // (1 << 8) is 0x000100, a near-black used for all the dark outline lines.
    graphics.setColor((1 << 8));
    graphics.drawLine(0, 33, width, 33);
    graphics.setColor(0xfeb650);
    graphics.drawLine(0, 34, width, 34);
    graphics.setColor((1 << 8));
    graphics.drawLine(0, 35, width, 35);

    if (fullPanel) {
      MenuScreen.drawPanel(graphics, 4, 38, width - 9, height - 40);
    } else {
      // header band below the title bar
      graphics.setColor(0x4d3a31);
      graphics.fillRect(0, 35, width, 28);
      graphics.setColor((1 << 8));
      graphics.drawLine(0, 63, width, 63);
      graphics.setColor(0xfeb650);
      graphics.drawLine(0, 64, width, 64);
      graphics.setColor((1 << 8));
      graphics.drawLine(0, 65, width, 65);
      MenuScreen.drawPanel(graphics, 4, 68, width - 9, height - 70);
    }
    graphics.setColor((1 << 8));
    graphics.drawRect(0, 0, width - 1, height - 1);
    graphics.setColor(0xfeb650);
    graphics.drawRect(1, 1, width - 3, height - 3);
    graphics.setColor((1 << 8));
    graphics.drawRect(2, 2, width - 5, height - 5);
    // Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, so the back icon sits in the bottom-right
    // corner inside the border.
    graphics.drawImage(MenuScreen.backIcon, width - 3, height - 2, 40);
    graphics.drawImage(MenuScreen.frameImage, 0, 0, 0);
    // One corner image is reused for all four corners through mirror and rotation transforms, so
    // only one image needs loading.
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage,
        width - MenuScreen.frameImage.getWidth(), 0, 0,
        GameUtils.transformMirror);
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage, 0,
        height - MenuScreen.frameImage.getHeight(), 0,
        GameUtils.transformMirrorRot180);
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage,
        width - MenuScreen.frameImage.getWidth(),
        height - MenuScreen.frameImage.getHeight(), 0, GameUtils.transformRot180);
    // title box, 140 pixels wide, centered
    int _x = (width - 140) >> 1;
    graphics.setColor((1 << 8));
    graphics.drawRect(_x + (1 << 2), (1 << 2), 140 - 8, 27);
    graphics.drawRect(_x + 3 * (1 << 1), 3 * (1 << 1), 140 - 12, 27 - (1 << 2));
    graphics.setColor(0xfeb650);
    graphics.drawRect(_x + (1 << 2) + 1, (1 << 2) + 1, 140 - 8 - (1 << 1),
        27 - (1 << 1));
    graphics.setColor(0x4d3a31);
    graphics.fillRect(_x + 7, 7, 127, 22);
    graphics.drawImage(MenuScreen.frameImage, _x + (1 << 2), (1 << 2), 0);
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage,
        _x + (1 << 2) + 140 - 7 - MenuScreen.frameImage.getWidth(),
        (1 << 2), 0, GameUtils.transformMirror);
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage,
        _x + (1 << 2), 32 - MenuScreen.frameImage.getHeight(), 0,
        GameUtils.transformMirrorRot180);
    GameUtils.drawSubImage(graphics, MenuScreen.frameImage,
        _x + (1 << 2) + 140 - 7 - MenuScreen.frameImage.getWidth(),
        32 - MenuScreen.frameImage.getHeight(), 0, GameUtils.transformRot180);

  }

  private void paintTitle(Graphics graphics) {
    if (ScreenGuard.isTitleBlocked()) {
      return;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    // Images load only on the first call and stay cached in static or instance fields afterwards.
    if (boxSet == null) {
      boxSet = CartoonData.load("/fengmian.ct");
      boxFrames =
          CartoonData.loadGxzImages(boxSet, "fengmian", "f");

    }
    if (barImage == null) {
      barImage =
          ResourceLoader.loadImage("/tiao.mpng");
    }
    if (copyrightImage == null) {
      copyrightImage =
          ResourceLoader.loadImage("/2010.mpng");
    }
    if (backImage2 == null) {
      backImage2 =
          ResourceLoader.loadImage("/LOGO-32.mpng");
    }
    // Only the animation draw and frame advance are guarded; a runtime failure there is printed
    // and painting continues.
    try {

      CartoonData.draw(graphics, boxFrames, boxSet,
          boxSet.frameIndices[0][animFrame], 0, 0, false, false);
      animTick++;
      // A frame advances once animTick exceeds its frameFlags entry. With an entry of 2, the ticks
      // go 1, 2, 3 and the frame is drawn for three calls.
      if (animTick > boxSet.frameFlags[0][animFrame]) {
        animFrame++;
        animTick = 0;
        if (animFrame >= boxSet.frameIndices[0].length) {
          // The last frame is held, so the animation plays once and then stays still.
          animFrame = (short) (boxSet.frameIndices[0].length - 1);
        }
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    // wait until the cover animation has reached its last frame
    if (animFrame < boxSet.frameIndices[0].length - 1) {
      return;
    }
    graphics.drawImage(backImage2, screenWidth >> 1, 10, Graphics.TOP
        | Graphics.HCENTER);
    // One more bar appears per call while introTicks is 0, 1 or 2 (zero, one, then two bars).
    // Calls 3 to 5 show all three bars. The menu appears only from the seventh call.
    if (introTicks < 3) {
      for (int i = 0; i < introTicks; i++) {
        graphics.drawImage(barImage, i * barImage.getWidth(), 284, 0);
      }
      introTicks++;
      return;
    }
    for (int i = 0; i < 3; i++) {
      graphics.drawImage(barImage, i * barImage.getWidth(), 284, 0);
    }
    if (introTicks < 6) {
      introTicks++;
      return;
    }
    graphics.drawImage(copyrightImage, screenWidth - copyrightImage.getWidth()
        >> 1, screenHeight - copyrightImage.getHeight() - 1, 0);
    // The two arrows beside the label alternate between 50 and 51 pixels from centre, so they
    // twitch in step with the blink.
    if (menu.isBlinkOn(MenuScreen.blinkDivisor, 2)) {
      graphics.drawImage(MenuScreen.mapImage, (screenWidth >> 1)
          - 50 - MenuScreen.mapImage.getWidth(), screenHeight - 33, 0);
      GameUtils.drawSubImage(graphics, MenuScreen.mapImage,
          (screenWidth >> 1) + 50, screenHeight - 33, 0,
          GameUtils.transformMirror);
    } else {
      graphics.drawImage(MenuScreen.mapImage, (screenWidth >> 1)
          - 51 - MenuScreen.mapImage.getWidth(), screenHeight - 33, 0);
      GameUtils.drawSubImage(graphics, MenuScreen.mapImage,
          (screenWidth >> 1) + 51, screenHeight - 33, 0,
          GameUtils.transformMirror);
    }
    // outline around the menu label
    graphics.setColor(0x00072d);
    graphics.drawString(menuLabels[menuIndex], screenWidth >> 1,
        screenHeight - 34, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(menuLabels[menuIndex], screenWidth >> 1,
        screenHeight - 32, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(menuLabels[menuIndex], (screenWidth >> 1) - 1,
        screenHeight - 33, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(menuLabels[menuIndex], (screenWidth >> 1) + 1,
        screenHeight - 33, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(menuLabels[menuIndex], (screenWidth >> 1) - 1,
        screenHeight - 34, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(menuLabels[menuIndex], (screenWidth >> 1) + 1,
        screenHeight - 34, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(menuLabels[menuIndex], (screenWidth >> 1) - 1,
        screenHeight - 32, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(menuLabels[menuIndex], (screenWidth >> 1) + 1,
        screenHeight - 32, Graphics.TOP | Graphics.HCENTER);
    // This compares string references, not contents. The red colour applies when the label array
    // holds this same literal.
    if (menuLabels[menuIndex] == "更多游戏") {
      graphics.setColor(0xff0000);
    } else {
      graphics.setColor(0xffffff);
    }
    graphics.drawString(menuLabels[menuIndex], screenWidth >> 1,
        screenHeight - 33, Graphics.TOP | Graphics.HCENTER);
    // Confirm acts on the highlighted entry. Every branch clears keys first so the press is not
    // seen again by the next screen.
    if (pollKey(17) || isConfirmPressed()) {
      resetKeys();
      switch (menuIndex) {
        case 0:
          // A new game clears loaded data and all party references before moving on.
          dataLoaded = false;
          players = null;
          leadPlayer = null;
          footerPanel = null;
          altPlayer = null;
          menu.resetAnim();
          setState((byte) 31);
          return;
        case 1:
          // These are the selection fields paintSaveMenu reads, reset so the slot list opens at
          // the top.
          mode = 0;
          MenuScreen.scrollOffset = 0;
          MenuScreen.cursorRow = 0;
          setState((byte) 23);
          return;

        case 2:
          MoreGames.init();
          MoreGames.launch();
          return;
        case 3:

          setState((byte) 10);
          return;
        case 4:
          setState((byte) 11);
          subState = 0;
          return;
        case 5:
          descList = aboutTexts;

          setState((byte) 12);
          return;
        case 6:
          // The caption is wrapped to a width of ten characters for the text screen.
          descList = GameUtils.wrapText(caption, charWidth * 10, 0);
          setState((byte) 30);
          return;
        case 7:
          setState((byte) 52);
          break;
        default:
          break;
      }
      return;
    }
    if (pollKey(10) || pollKey(4)) {
      resetKeys();
      // Moving back from entry 2 lands on 1. If all five slots are empty it steps again to 0, so
      // the load entry can never stay selected.
      menuIndex--;
      // skip the load entry when no save record exists
      if (menuIndex == 1
          && saveRecords[0][0].equals("空")
          && saveRecords[1][0].equals("空")
          && saveRecords[2][0].equals("空")
          && saveRecords[3][0].equals("空")
          && saveRecords[4][0].equals("空")) {
        menuIndex--;
      }
      if (menuIndex < 0) {
        // From entry 0 the index wraps to the last label. The skip check above is not repeated
        // after the wrap.
        menuIndex = (byte) (menuLabels.length - 1);
        return;
      }

    } else if (pollKey(12)
        || pollKey(6)) {
      resetKeys();
      menuIndex++;
      // Moving forward from 0 skips entry 1 the same way when no slot holds a save.
      if (menuIndex == 1
          && saveRecords[0][0].equals("空")
          && saveRecords[1][0].equals("空")
          && saveRecords[2][0].equals("空")
          &&
          saveRecords[3][0].equals("空")
          && saveRecords[4][0].equals("空")) {
        menuIndex++;
      }
      if (menuIndex > menuLabels.length - 1) {
        menuIndex = 0;
      }
    }
  }

  /**
   * Save-slot list. It shows three slots at a time in 71-pixel rows, with a scroll bar. mode is
   * the absolute slot, cursorRow its visible row (0 to 2) and scrollOffset the first visible slot,
   * so mode always equals scrollOffset + cursorRow.
   */
  private void paintSaveMenu(Graphics graphics) {
    MenuScreen.drawBackground(graphics);
    graphics.drawImage(MenuScreen.tileImage, screenWidth >> 1, 10,
        Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(
        MenuScreen.slotImage7, (screenWidth >> 1) - 1, 10, Graphics.TOP
        | Graphics.HCENTER);
    MenuScreen.drawPanel(graphics, 4, 45, 231, screenHeight - 100);
    // The bar image is drawn twice under two clips: its top at y 47, then its bottom anchored at y
    // 264 (BOTTOM | LEFT). Together they form one bar that the screen height leaves room for.
    graphics.setClip(5, 47, 10, 150);
    graphics.drawImage(MenuScreen.scrollBarImage, 5, 47, 0);
    graphics.setClip(5, 190, 10, 150);
    graphics.drawImage(MenuScreen.scrollBarImage, 5, 264,
        (1 << 5)
            | (1 << 2));
    graphics
        .setClip(0, 0, screenWidth, screenHeight);
    // The thumb is pinned at y 248 at the last offset. Otherwise it moves proportionally; with
    // categoryCount 5 and offset 1, y is 71 + 177 / 2 = 159.
    if (MenuScreen.scrollOffset == MenuScreen.categoryCount
        - 3) {
      graphics.drawImage(MenuScreen.scrollThumbImage, 6, 248, 0);
    } else {
      graphics.drawImage(MenuScreen.scrollThumbImage, 6, 71
          + (MenuScreen.scrollOffset * 177) / (MenuScreen.categoryCount - 3), 0);
    }
    int i;
    // The loop reads saveRecords[i] up to scrollOffset + 2, so scrollOffset must stay at or below
    // categoryCount - 3, which the key handling below enforces.
    for (i = MenuScreen.scrollOffset; i < 3 + MenuScreen.scrollOffset; i++) {
      MenuScreen.drawPanel(graphics, 19, 50 + 71 * (i - MenuScreen.scrollOffset),
          211, 67);
      graphics.setColor(0xa77833);
      MenuScreen.drawBorder(graphics, 23, 54 + 71 * (i - MenuScreen.scrollOffset),
          203, 59);
      graphics.setColor(0x000000);

      if (saveRecords[i][0].equals("空")) {
        graphics.drawString(
            "记录" + (i + 1) + ": " + "无记录",
            screenWidth >> 1,
            60 + 71 * (i - MenuScreen.scrollOffset),
            Graphics.TOP | Graphics.HCENTER);
      } else {
        graphics.drawString("记录" + (i + 1) + ": "
            + saveRecords[i][1], screenWidth >> 1, 60 + 71 * (i - MenuScreen.scrollOffset),
            Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(
            saveRecords[i][0], screenWidth >> 1, 60 + 71
            * (i - MenuScreen.scrollOffset) + lineHeight, Graphics.TOP
            | Graphics.HCENTER);
      }

    }
    if (menu.isBlinkOn(MenuScreen.blinkDivisor, 2)) {
      graphics.setColor(0xffffff);
    } else {
      graphics.setColor(0xa77833);
    }
    // The highlight border blinks between white and the frame colour on the cursor row.
    MenuScreen.drawBorder(graphics, 23, 54 + 71 * MenuScreen.cursorRow, 203,
        59);
    if (pollKey(11) || pollKey(2)) {
      mode--;
      // Moving back from the first slot wraps to the last, placing the cursor on the bottom row
      // with the list scrolled fully down.
      if (mode < 0) {
        mode = (byte) (MenuScreen.categoryCount - 1);
        MenuScreen.cursorRow = 2;
        MenuScreen.scrollOffset =
            (short) (MenuScreen.categoryCount - 3);
        return;
      }

      // Inside the list the cursor moves up a row, and scrolls the list only when it is already on
      // the top row.
      MenuScreen.cursorRow--;
      if (MenuScreen.cursorRow < 0) {
        MenuScreen.cursorRow = 0;
        MenuScreen.scrollOffset--;
        if (MenuScreen.scrollOffset < 0) {
          MenuScreen.scrollOffset = 0;
        }
      }
    }
    if (pollKey(13)
        || pollKey(8)) {
      mode++;
      // Moving forward past the last slot wraps to the first and scrolls back to the top.
      if (mode >= MenuScreen.categoryCount) {
        mode = 0;
        MenuScreen.cursorRow = 0;
        MenuScreen.scrollOffset = 0;
        return;
      }
      MenuScreen.cursorRow++;
      // Past the bottom row the cursor stays on row 2 and the list scrolls, clamped at
      // categoryCount - 3.
      if (MenuScreen.cursorRow >= 3) {
        MenuScreen.cursorRow = 2;
        MenuScreen.scrollOffset++;
        if (MenuScreen.scrollOffset >= MenuScreen.categoryCount
            - 3) {
          MenuScreen.scrollOffset =
              (short) (MenuScreen.categoryCount - 3);
        }
      }
    }
    if (isConfirmPressed() || pollKey(17)) {
      // Confirm on an empty slot does nothing.
      if (saveRecords[mode][0].equals("空")) {
        return;
      }
      // Loading starts from step 0 with the chosen slot passed on in animFrame3.
      loadStep = 0;
      battleResult = 1;
      animFrame3 = mode;
      setState((byte) 9);
    }
    if (pollKey(18)) {
      setState((byte) 6);
    }
  }

  /**
   * Maps a scene index to its display name for indices 0 to 45 and 101 to 104. Any other index
   * returns null, so callers must handle a missing name.
   */
  public static String getPlaceName(int placeIndex) {
    String name = null;
    switch (placeIndex) {
      case 0:
        name = "废矿";
        break;
      case 1:
        name = "岳家镇东";
        break;
      case 2:
        name = "岳家镇";
        break;
      case 3:
        name = "岳家镇客栈";
        break;
      case 4:
        name = "剑竹居";
        break;
      case 5:
        name = "孪流阳";
        break;
      case 6:
        name = "孪流阴";
        break;
      case 7:
        name = "妖界之门壹";
        break;
      case 8:
        name = "妖界之门贰";
        break;
      case 9:
        name = "妖界之门叁";
        break;
      case 10:
        name = "回忆之城";
        break;
      case 11:
        name = "昆仑";
        break;
      case 12:
        name = "无名小镇";
        break;
      case 13:
        name = "内城";
        break;
      case 14:
        name = "里昆仑";
        break;
      case 15:
        name = "星祺屋";
        break;
      case 16:
        name = "妖界壁";
        break;
      case 17:
        name = "魔界殿";
        break;
      case 18:
        name = "民宅";
        break;
      case 19:
        name = "许半仙宅";
        break;
      case 20:
        name = "柳宅";
        break;
      case 21:
        name = "武器店";
        break;
      case 22:
        name = "蛇女屋";
        break;
      case 23:
        name = "羽民屋";
        break;
      case 24:
        name = "奇珍屋";
        break;
      case 25:
        name = "黑枫林 ";
        break;
      case 26:
        name = "封魔法阵";
        break;
      case 27:
        name = "神秘商店";
        break;
      case 28:
        name = "群居屋";
        break;
      case 29:
        name = "客栈走廊";
        break;
      case 30:
        name = "梅箫居";
        break;
      case 31:
        name = "废矿十二";
        break;
      case 32:
        name = "废矿九";
        break;
      case 33:
        name = "废矿三";
        break;
      case 34:
        name = "废矿十六";
        break;
      case 35:
        name = "废矿五";
        break;
      case 36:
        name = "废矿八";
        break;
      case 37:
        name = "废矿六";
        break;
      case 38:
        name = "废矿十";
        break;
      case 39:
        name = "废矿十三";
        break;
      case 40:
        name = "废矿二十";
        break;
      case 41:
        name = "废矿十五";
        break;
      case 42:
        name = "废矿七";
        break;
      case 43:
        name = "废矿十一";
        break;
      case 44:
        name = "废矿十七";
        break;
      case 45:
        name = "废矿十八";
        break;
      case 101:
        name = "丞相府";
        break;
      case 102:
        name = "妓院";
        break;
      case 103:
        name = "绣楼";
        break;
      case 104:
        name = "王府宅";
        break;
    }
    return name;
  }

  /**
   * Loads story units from "/juqing_<level>.dat" only for the listed levels. Level 23 and any
   * level above 29 load nothing.
   */
  private void loadStory(int level) {
    switch (level) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
        loadUnits("/juqing_" + level + ".dat");
        break;
    }
  }

  /**
   * Enemy files exist only for the listed templates. Template 1 loads only once flags[0] has
   * reached 3, so its enemies appear later in progress.
   */
  private void loadEnemies(int enemyTemplateIndex) {
    switch (enemyTemplateIndex) {
      case 0:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 16:
      case 25:
        loadActors("/enemy_"
            + enemyTemplateIndex + ".dat");
    }
    if (enemyTemplateIndex == 1) {
      if (flags[0] >= 3) {
        loadActors("/enemy_"
            + enemyTemplateIndex + ".dat");
      }
    }
  }

  /**
   * Loads NPC data for the listed scene indices; 5, 8, 23, 30, 31 and indices above 32 load none.
   */
  private void loadNpcs(int index) {
    switch (index) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 32:
        loadNpcData("/NPC_" + index + ".dat");
        break;
    }
  }

  /**
   * Only these scene indices have a things file; any other index leaves the current thing data
   * untouched.
   */
  private void loadThings(int index) {
    if (index == 0 || index == 1 || index == 2 || index == 5 || index == 6 || index == 7 || index == 8
        || index == 9 || index == 14 || index == 16 || index == 17) {
      loadThingData("/things_" + index + ".dat");
    }
  }

  /**
   * Some scenes share a map file: 18 to 20 use map 18, 30 uses map 4, 27 uses map 24, and 22, 23
   * and 28 use map 22. Every other index uses its own number.
   */
  private static void loadMap(int index) {
    // several scenes share one map file
    int mapId = index;
    switch (index) {
      case 18:
      case 19:
      case 20:
        mapId = 18;
        break;
      case 30:
        mapId = 4;
        break;
      case 27:
        mapId = 24;
        break;
      case 28:
      case 22:
      case 23:
        mapId = 22;
        break;
    }

    TileMap.getInstance().loadMap("/map_" + mapId + ".map");
  }

  /**
   * Called when the canvas is hidden. In state 7 the play is marked finished and the menu reset
   * only when no battle, help, menu or loading is active and phase is none of 2, 6, 8, 9, 10, 11,
   * 21, 31 and 42. State 14 is always marked finished. Music always stops and held keys are
   * cleared.
   */
  protected final void hideNotify() {
    visible = false;
    switch (screenState) {
      case 7:
        if (!finished && !helpShown && !inBattle2) {

          if (phase != 6) {
            if (phase == 8) {} else if (phase != 9) {
              if (phase != 10) {
                if (phase != 2) {
                  if (phase != 11) {
                    if (phase != 21) {
                      if (phase != 31) {
                        if (phase != 42) {
                          if (!inMenu) {
                            if (!loading) {
                              finished = true;
                              menuIndex = 0;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        break;
      case 14:
        finished = true;
        menuIndex = 0;
        break;
    }
    MusicPlayer.stop();
    resetKeys();
  }

  /**
   * Called when the canvas is shown again. It restarts the music that fits the current state, but
   * never after a finish. Keys are cleared so presses made while hidden are dropped.
   */
  protected final void showNotify() {
    visible = true;
    switch (screenState) {

      case 7:
        if (!finished) {
          restoreMusic();
        }
        break;
      case 6:
        MusicPlayer.getInstance().setTrack((short) 99);
        break;
      case 10:
      case 11:
      case 12:
      case 18:
      case 23:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
        if (!finished) {
          MusicPlayer.getInstance().setTrack((short) 99);
        }
        break;
      case 24:
        if (!finished) {
          MusicPlayer.getInstance().setTrack((short) 88);
        }
        break;
    }
    resetKeys();
  }

  /**
   * State 14 and any positive phase keep silence. Otherwise the track saved in pendingValue
   * resumes.
   */
  private static void restoreMusic() {
    if (screenState == 14) {
      return;
    }
    if (phase > 0) {
      return;
    }
    MusicPlayer.getInstance().setTrack(
        pendingValue);
  }

  /**
   * Scrolling text screen for descList. The heading depends on whether the state is 12. A list
   * that fits in frameCount2 lines is drawn whole and cannot scroll.
   */
  private void paintAbout(Graphics graphics) {
    if (ScreenGuard.isAboutBlocked()) {
      return;
    }
    drawDialogFrame(graphics, true);
    graphics.setColor(0xffdb8c);
    if (screenState == 12) {
      graphics.drawString("关于", screenWidth >> 1, 8, Graphics.TOP
          | Graphics.HCENTER);
    } else {
      graphics.drawString("上部简介", screenWidth >> 1, 8, Graphics.TOP
          | Graphics.HCENTER);
    }
    graphics.setColor(0x000000);
    if (descList.length <= frameCount2) {
      for (int i = 0; i < descList.length; i++) {
        graphics.drawString(descList[i], 120, 70 + i * lineHeight, Graphics.TOP
            | Graphics.HCENTER);
      }
    } else {
      // scroll arrows: down only at the top, up only at the bottom
      if (dialogScroll == 0) {
        if (menu.isBlinkOn(MenuScreen.blinkDivisor, 2)) {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, screenHeight - 50, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformMirrorRot270);
        } else {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, screenHeight - 49, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformMirrorRot270);
        }
      } else if (dialogScroll == descList.length - frameCount2) {
        if (menu.isBlinkOn(MenuScreen.blinkDivisor,
            2)) {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, 55, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformRot90);
        } else {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, 54, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformRot90);
        }
      } else {
        if (menu.isBlinkOn(MenuScreen.blinkDivisor,
            2)) {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, screenHeight - 50, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformMirrorRot270);
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, 55, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformRot90);
        } else {
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, screenHeight - 49, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformMirrorRot270);
          GameUtils.drawSubImage(
              graphics, MenuScreen.mapImage, 120, 54, Graphics.TOP
              | Graphics.HCENTER, GameUtils.transformRot90);
        }
      }
      for (int i = dialogScroll; i < frameCount2
          + dialogScroll; i++) {
        graphics.drawString(descList[i], 120, 70 + (i - dialogScroll) * lineHeight,
            Graphics.TOP | Graphics.HCENTER);
      }
    }
    if (pollKey(11) || pollKey(2)) {
      dialogScroll--;
      if (dialogScroll < 0) {
        dialogScroll = 0;
      }
    }
    if (pollKey(13)
        || pollKey(8)) {
      dialogScroll++;
      // With 12 lines and an 8-line window the scroll stops at 4, so the window never runs past
      // the list end.
      if (dialogScroll > descList.length - frameCount2) {
        dialogScroll = descList.length - frameCount2;
      }
    }
    if (pollKey(18)) {
      // Leaving resets the scroll so the next text starts at its first line.
      dialogScroll = 0;
      setState((byte) 6);
    }
  }
}
