/*
 * Script command handlers and renderers for the dialog box, the pop-up message panels, the
 * save-record list, screen flashes and party changes. Most handlers read their operands from
 * ctx.args starting at index 2, and set ctx.done when the command is finished; the per-tick
 * methods do nothing while inDialog is true. Dialog text moves through one fixed path. selectEntry
 * wraps the text with wrapText and parseTextMarkup builds style arrays for the first two lines.
 * After that, advanceTextCursor steps the reveal every tick and drawDialogText paints it every
 * frame, and all of them share ctx.charStyles, ctx.charPos and ctx.lineLengths. The panels share
 * the static ScriptContext.zoomDivisor: the tick methods set it to 4 when a panel ends, and the
 * draw methods count it down one step per frame for a zoom-in, drawing their text only once it is
 * back to 1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds no state of its own; every handler works on the ScriptContext it is given or on the static
 * Game, Images, Map and Inventory state.
 */
public final class DialogScreen {
    public static void placeActor(ScriptContext ctx) {
        // Picks one of args[2] candidate placements using the index from SpriteUtil.randomInt over
        // 0 to args[2]-1. The operand slots are read relative to that index: x from args[index+4],
        // y from args[index+3] and animation from args[index+5].
        int index = SpriteUtil.randomInt(0, ctx.args[2] - 1);
        // Tile coordinates become pixel centres of 24-pixel tiles, so tile 3 gives 3*24+12 = 84.
        Game.hero.posX = ctx.args[index + 4] * 24 + 12;
        Game.hero.posY = ctx.args[index + 3] * 24 + 12;
        Game.hero.updateFrame();
        Game.hero.setFacing((byte) 0);
        Game.hero.setAnimation((byte) ctx.args[index + 5]);
        // The position, facing and animation are all set first and then committed together by
        // applyChanges.
        Game.hero.applyChanges();
    }

    /**
     * Must run before flashScreen, which refills and finally clears the buffer allocated here;
     * args[2] sets how many further toggles follow.
     */
    public static void initColorBuffer(ScriptContext ctx) {
        ctx.flashCount = ctx.args[2];
        // 1600 ints is one 40x40 block of ARGB pixels, the size drawTileGrid passes to drawRGB.
        Game.world.flashBuffer = new int[1600];
        for (int i = 0; i < Game.world.flashBuffer.length; ++i) {
            Game.world.flashBuffer[i] = ScriptContext.flashColor;
        }
    }

    /**
     * Called once per tick. Each call swaps flashColor between its two values and repaints the
     * whole buffer in the new colour, so the screen alternates. A flashCount of N gives N+1 calls
     * before the buffer is released and the command ends. Any flashColor other than the two listed
     * is left as it is.
     */
    public static void flashScreen(ScriptContext ctx) {
        switch (ScriptContext.flashColor) {
            case -16777216: {
                ScriptContext.flashColor = -782063;
                break;
            }
            case -782063: {
                ScriptContext.flashColor = -16777216;
                break;
            }
        }
        int i = 0;
        while (i < Game.world.flashBuffer.length) {
            Game.world.flashBuffer[i] = ScriptContext.flashColor;
            ++i;
        }
        // The count is checked after the repaint, so the call that finds it at zero still shows
        // one last colour before the buffer is dropped.
        if (ctx.flashCount > 0) {
            --ctx.flashCount;
            return;
        }
        Game.world.flashBuffer = null;
        ctx.flashCount = 0;
        ctx.done = true;
    }

    /**
     * Tiles the single 40x40 flash block over the screen. Six columns and eight rows cover 240 by
     * 320 pixels.
     */
    public static void drawTileGrid(Graphics g) {
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0);
        for (int j = 0; j < 8; ++j) {
            for (int i2 = 0; i2 < 6; ++i2) {
                // Scan length 40 matches the block width; the final true tells drawRGB to honour
                // the alpha channel of the ARGB values.
                g.drawRGB(Game.world.flashBuffer, 0, 40, i2 * 40, j * 40, 40, 40, true);
            }
        }
    }

    /**
     * Sets up a dialog page. It finds the speaking actor, picks the title line, wraps the body
     * text to the box width and parses the markup of the first two lines. It also decides whether
     * the title box sits on the right (hasChoice) and which icon is used.
     */
    public static void selectEntry(ScriptContext ctx) {
        ctx.targetActor = Game.findActor(ctx.args[2], ctx.args[3]);
        // An actor operand of -1 offsets the title entry by the found actor's slot, so one script
        // command can serve each party member. Any other value uses args[5] directly.
        if (ctx.args[2] == -1) {
            ctx.title = Game.world.getTextTable().lines[(short) (ctx.args[5] + ctx.targetActor.slot)];
        } else {
            ctx.title = Game.world.getTextTable().lines[ctx.args[5]];
        }
        try {
            // Leaves one glyph of margin on each side. A 240-pixel screen with 12-pixel glyphs
            // gives (240-24)/12 = 18 characters.
            ctx.charsPerLine = (byte) ((Game.screenWidth - (Game.fontWidth << 1)) / Game.fontWidth);
            // The body text index is offset by the current hero's slot. The pixel limit passed is
            // charsPerLine glyphs, 216 in the example above.
            ctx.textLines = DialogScreen.wrapText(Game.world.getTextTable().lines[(short) (ctx.args[6] + Game.hero.slot)], Game.fontWidth * ctx.charsPerLine, 0);
            ctx.lineIndex = 0;
            // lineIndex must be reset before parsing, because parseTextMarkup reads the two lines
            // starting at lineIndex.
            DialogScreen.parseTextMarkup(ctx);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (ctx.targetActor != null) {
            ctx.hasChoice = ctx.targetActor.isInteractive();
            // Values up to 20 are used as the icon index directly. 99 and 98 map the actor's slot
            // 0, 1 and 2 to one of two icon sets. Any other value above 20, or a slot outside 0 to
            // 2, leaves iconIndex unchanged.
            if (ctx.args[4] > 20) {
                switch (ctx.args[4]) {
                    case 99: {
                        switch (ctx.targetActor.slot) {
                            case 0: {
                                ctx.iconIndex = 0;
                                break;
                            }
                            case 1: {
                                ctx.iconIndex = 5;
                                break;
                            }
                            case 2: {
                                ctx.iconIndex = 9;
                                break;
                            }
                        }
                        break;
                    }
                    case 98: {
                        switch (ctx.targetActor.slot) {
                            case 0: {
                                ctx.iconIndex = 3;
                                break;
                            }
                            case 1: {
                                ctx.iconIndex = 7;
                                break;
                            }
                            case 2: {
                                ctx.iconIndex = 11;
                                break;
                            }
                        }
                        break;
                    }
                }
            } else {
                ctx.iconIndex = ctx.args[4];
            }
        }
    }

    /**
     * Per-tick entry for the dialog command; text only advances when inDialog is false.
     */
    public final void advanceTextOnTick(ScriptContext ctx, boolean inDialog) {
        if (!inDialog) {
            advanceTextCursor(ctx);
        }
    }

    /**
     * Paints a bevelled box from four nested filled rectangles and then puts corner images on top.
     * Each rectangle is set up with a matching clip. The third and fourth bands are inset one
     * pixel more at the top than at the bottom, which gives the frame an uneven edge. The dualRing
     * flag is not read.
     */
    public static void drawFramedBox(Graphics g, int offX, int offY, int w, int h, boolean dualRing) {
        g.setClip(offX, offY, w, h);
        g.setColor(10975288);
        g.fillRect(offX, offY, w, h);
        g.setClip(offX + 1, offY + 1, w - 2, h - 2);
        g.setColor(16767884);
        g.fillRect(offX + 1, offY + 1, w - 2, h - 2);
        // For a 100x40 box, this band covers x+2 to x+98 and y+3 to y+38.
        g.setClip(offX + 2, offY + 3, w - 4, h - 5);
        g.setColor(2);
        g.fillRect(offX + 2, offY + 3, w - 4, h - 5);
        g.setClip(offX + 3, offY + 4, w - 6, h - 7);
        g.setColor(5061169);
        g.fillRect(offX + 3, offY + 4, w - 6, h - 7);
        // The corner images reach outside the box, so the clip is widened to the full screen
        // before they are drawn.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.drawImage(Images.cornerTop, offX, offY, 0);
        // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits on offY+h.
        g.drawImage(Images.cornerBottom, offX, offY + h, 36);
        SpriteUtil.drawSprite(g, Images.cornerTop, 0, 0, Images.cornerTop.getWidth(), Images.cornerTop.getHeight(), offX + w - Images.cornerTop.getWidth(), offY, SpriteUtil.anchorRight);
        SpriteUtil.drawSprite(g, Images.cornerBottom, 0, 0, Images.cornerBottom.getWidth(), Images.cornerBottom.getHeight(), offX + w - Images.cornerBottom.getWidth(), offY + h - Images.cornerBottom.getHeight(), SpriteUtil.anchorRight);
        // Later drawing expects an unclipped screen, so the full-screen clip is restored here.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Draws the dialog box, the title tab and up to two lines of partly revealed text, plus a
     * bobbing arrow once the page is fully shown. It only reads the state that advanceTextCursor
     * and parseTextMarkup keep up to date.
     */
    public final void drawDialogText(ScriptContext ctx, Graphics g) {
        // The box's inner height is two text lines plus 10 pixels, despite the variable name.
        int msg1Width = (Game.fontHeight << 1) + 10;
        // Places the box above the dialog frame image. For example, with a 320-pixel screen, a
        // 16-pixel font and a 40-pixel frame, inner height 42 gives 320-42-10-40 = 228.
        int spriteStartY = Game.screenHeight - msg1Width - 10 - Game.dialogFrame.getHeight();
        int xOffset = Game.fontWidth - 6;
        DialogScreen.drawFramedBox(g, 0, spriteStartY - 4, 240, msg1Width + 14, false);
        // When the speaker is interactive and has an icon, the title tab is right-aligned;
        // otherwise it sits at the left edge. Its width is always title length times fontWidth
        // plus 8.
        if (ctx.hasChoice && ctx.iconIndex != -1) {
            DialogScreen.drawFramedBox(g, Game.screenWidth - (ctx.title.length() * Game.fontWidth + 6) - 6, spriteStartY - 4 - (Game.fontHeight + 8), ctx.title.length() * Game.fontWidth + 8, Game.fontHeight + 8, false);
            g.setColor(16767884);
            g.drawString(ctx.title, Game.screenWidth - (ctx.title.length() * Game.fontWidth + 6) - 2, spriteStartY - (Game.fontHeight + 6), 0);
        } else {
            DialogScreen.drawFramedBox(g, 3, spriteStartY - 4 - (Game.fontHeight + 8), ctx.title.length() * Game.fontWidth + 8, Game.fontHeight + 8, false);
            g.setColor(16767884);
            g.drawString(ctx.title, 7, spriteStartY - (Game.fontHeight + 6), 0);
        }
        int textColor = 16767884;
        int textY = spriteStartY + 9;
        try {
            byte lineHeight = Game.fontHeight;
            int xOffset5 = 0;
            int highlight = -1;
            // Styles 0-3 are reveal steps of a glyph; 100-102 tint the next visible glyph red.
            if (ctx.lineLengths[0] > 0) {
                // Walks every character up to the reveal cursor. Style decides where a glyph is
                // drawn and whether it is drawn at all. Styles 4 (hidden tag body) and the '@' tag
                // codes from 10 up match no case, so they draw nothing and take no width.
                for (int n = 0; n <= ctx.charPos[0]; ++n) {
                    char c = ctx.textLines[ctx.lineIndex].charAt(n);
                    // The three visible steps drop each glyph into place. Style 0 is grey at the
                    // baseline, 1 is two pixels up, 2 is one pixel up and 3 is settled at the
                    // baseline.
                    switch (ctx.charStyles[0][n]) {
                        case 0: {
                            // A pending red highlight is used by the next visible glyph only and
                            // then cleared. At style 0, OR-ing in 0x808080 gives a paler red, so
                            // the tinted glyph still fades in.
                            if (highlight == -1) {
                                g.setColor(128, 128, 128);
                            } else {
                                g.setColor(highlight | 0x808080);
                                highlight = -1;
                            }
                            g.drawChar(c, xOffset + xOffset5, textY, 0);
                            break;
                        }
                        case 1: {
                            if (highlight == -1) {
                                g.setColor(textColor);
                            } else {
                                g.setColor(highlight);
                                highlight = -1;
                            }
                            g.drawChar(c, xOffset + xOffset5, textY - 2, 0);
                            break;
                        }
                        case 2: {
                            if (highlight == -1) {
                                g.setColor(textColor);
                            } else {
                                g.setColor(highlight);
                                highlight = -1;
                            }
                            g.drawChar(c, xOffset + xOffset5, textY - 1, 0);
                            break;
                        }
                        case 3: {
                            if (highlight == -1) {
                                g.setColor(textColor);
                            } else {
                                g.setColor(highlight);
                                highlight = -1;
                            }
                            g.drawChar(c, xOffset + xOffset5, textY, 0);
                            break;
                        }
                        case 100: {
                            highlight = 0xFF0000;
                            break;
                        }
                        case 101: {
                            highlight = 0xFF0000;
                            break;
                        }
                        case 102: {
                            highlight = 0xFF0000;
                            break;
                        }
                    }
                    // Only the visible styles move the pen forward, so tags take no horizontal
                    // space on screen.
                    if (ctx.charStyles[0][n] >= 0 && ctx.charStyles[0][n] <= 3) {
                        xOffset5 += Game.font.charWidth(c);
                    }
                }
            }
            int xOffset11 = 0;
            // The second line is drawn only after the first has reached its last character and
            // that character has reached style 3 or above. Hidden tag bodies and tag codes also
            // count as 3 or above. A highlight left pending at the end of line one is carried into
            // line two.
            if (ctx.lineLengths[1] > 0 && ctx.charPos[0] == ctx.lineLengths[0] - 1 && ctx.charStyles[0][ctx.lineLengths[0] - 1] >= 3) {
                for (int i = 0; i <= ctx.charPos[1]; ++i) {
                    char c = ctx.textLines[ctx.lineIndex + 1].charAt(i);
                    switch (ctx.charStyles[1][i]) {
                        case 0: {
                            if (highlight == -1) {
                                g.setColor(128, 128, 128);
                            } else {
                                g.setColor(highlight | 0x808080);
                                highlight = -1;
                            }
                            g.drawChar(c, xOffset + xOffset11, textY + lineHeight, 0);
                            break;
                        }
                        case 1: {
                            if (highlight == -1) {
                                g.setColor(textColor);
                            } else {
                                g.setColor(highlight);
                                highlight = -1;
                            }
                            g.drawChar(c, xOffset + xOffset11, textY + lineHeight - 2, 0);
                            break;
                        }
                        case 2: {
                            if (highlight == -1) {
                                g.setColor(textColor);
                            } else {
                                g.setColor(highlight);
                                highlight = -1;
                            }
                            g.drawChar(c, xOffset + xOffset11, textY + lineHeight - 1, 0);
                            break;
                        }
                        case 3: {
                            if (highlight == -1) {
                                g.setColor(textColor);
                            } else {
                                g.setColor(highlight);
                                highlight = -1;
                            }
                            g.drawChar(c, xOffset + xOffset11, textY + lineHeight, 0);
                            break;
                        }
                        case 100: {
                            highlight = 0xFF0000;
                            break;
                        }
                        case 101: {
                            highlight = 0xFF0000;
                            break;
                        }
                        case 102: {
                            highlight = 0xFF0000;
                            break;
                        }
                    }
                    if (ctx.charStyles[1][i] >= 0 && ctx.charStyles[1][i] <= 3) {
                        xOffset11 += Game.font.charWidth(c);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The page counts as complete when the last line in use has its cursor on its final
        // character and that character is settled. Only the second line is checked if it exists.
        int lineComplete = 0;
        if (ctx.lineLengths[1] > 0) {
            if (ctx.charPos[1] >= ctx.lineLengths[1] - 1 && ctx.charStyles[1][ctx.lineLengths[1] - 1] >= 3) {
                lineComplete = 1;
            }
        } else if (ctx.charPos[0] >= ctx.lineLengths[0] - 1 && ctx.charStyles[0][ctx.lineLengths[0] - 1] >= 3) {
            lineComplete = 1;
        }
        if (lineComplete != 0) {
            // Adding arrowTick % 3 moves the arrow down by 0, 1 or 2 pixels as the tick counter
            // grows.
            g.drawImage(Game.continueArrow, Game.screenWidth - Game.fontWidth, Game.screenHeight - Game.fontHeight - 10 - Game.dialogFrame.getHeight() + Game.arrowTick % 3, 0);
        }
    }

    /**
     * Cuts the text entry args[2] into fixed 8-character pieces, with no wrapping by width.
     * drawCenteredMessage shows these pieces as the lines of a message.
     */
    public final void splitIntoChunks(ScriptContext ctx) {
        byte i;
        short textIndex = ctx.args[2];
        try {
            String text = Game.world.getTextTable().lines[textIndex];
            i = 1;
            // The number of pieces is the length divided by 8, rounded up, and never less than
            // one. A 20-character text gives 3 pieces, [0,8), [8,16) and [16,20). An 8-character
            // or empty text gives one piece.
            if (text.length() > 8) {
                i = (byte)(text.length() / 8);
                if (text.length() % 8 != 0) {
                    ++i;
                }
            }
            ctx.textLines = new String[i];
            int n = 0;
            while (n < i) {
                // Only the last piece takes the remainder, so it may be shorter than 8.
                if (n == i - 1) {
                    ctx.textLines[n] = text.substring(n << 3);
                } else {
                    ctx.textLines[n] = text.substring(n << 3, (n << 3) + 8);
                }
                ++n;
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        // The refresh runs even if the lookup threw, leaving textLines as it was before.
        Game.refreshScreen();
    }

    /**
     * Draws the centred panel for the textLines built by splitIntoChunks. Each call while
     * zoomDivisor is above 1 lowers it and draws only a smaller frame.
     */
    public final void drawCenteredMessage(ScriptContext ctx, Graphics g) {
        int width = Game.fontWidth * 10;
        int height = Game.fontHeight * (ctx.textLines.length + 1);
        int yOffset = Game.screenHeight / 2 - height / 2;
        int xOffset = Game.screenWidth / 2 - width / 2;
        // After a tick method sets the divisor to 4, the next three frames draw it at 3, 2 and 1.
        // Distances from the screen centre, and the size, are divided each time, so the box grows
        // to 1/3, then 1/2, then full size.
        if (ScriptContext.zoomDivisor > 1) {
            ScriptContext.zoomDivisor--;
            xOffset = Game.screenWidth / 2 - (Game.screenWidth / 2 - xOffset) / ScriptContext.zoomDivisor;
            yOffset = Game.screenHeight / 2 - (Game.screenHeight / 2 - yOffset) / ScriptContext.zoomDivisor;
            width /= ScriptContext.zoomDivisor;
            height /= ScriptContext.zoomDivisor;
        }
        // The box is widened when the line count plus two glyphs exceeds the current width. This
        // test compares against the width after scaling.
        if ((ctx.textLines.length + 2) * Game.fontWidth >= width) {
            DialogScreen.drawFramedBox(g, xOffset, yOffset, (ctx.textLines.length + 2) * Game.fontWidth, height, false);
        } else {
            DialogScreen.drawFramedBox(g, xOffset, yOffset, width, height, false);
        }
        // Text appears only on the frame where the divisor has reached 1, so no lines are drawn
        // while the box is still growing.
        if (ScriptContext.zoomDivisor > 1) {
            return;
        }
        g.setColor(16767884);
        for (short line = 0; line < ctx.textLines.length; ++line) {
            // Anchor 17 is TOP|HCENTER, so each line is centred on the screen. The first line sits
            // 10 pixels below the box top.
            g.drawString(ctx.textLines[line], Game.screenWidth / 2, yOffset + 10 + Game.fontHeight * line, 17);
        }
    }

    /**
     * Keeps a panel on screen for 24 non-dialog ticks once its zoom-in has finished. Then it ends
     * the command and sets zoomDivisor to 4, so the next panel zooms in.
     */
    public static void tickAnimation(ScriptContext ctx, boolean inDialog) {
        // The timer is frozen while a draw method is still counting the divisor down, so the 24
        // ticks start only after the zoom.
        if (ScriptContext.zoomDivisor > 1) {
            return;
        }
        if (inDialog) {
            return;
        }
        // The timer stops at 24, so the equality test below fires exactly once per run.
        if (ctx.timer < 24) {
            ++ctx.timer;
        }
        if (ctx.timer == 24) {
            ctx.done = true;
            ctx.timer = 0;
            ScriptContext.zoomDivisor = 4;
        }
    }

    /**
     * args[4] chooses the action and args[2] chooses which member, 1 or 2. Action 0 loads that
     * member and brings it up to memberA's level. Action 1 goes through Game.applyItem. The party
     * is refreshed and the command ends in every case.
     */
    public static void handleMenuChoice(ScriptContext ctx) {
        if (ctx.args[4] == 0) {
            switch (ctx.args[2]) {
                case 1: {
                    Game.world.loadMember((short)1);
                    // The level is only raised, never lowered. When it is raised, memberA's skills
                    // value is assigned as well. Stats are recalculated either way.
                    if (Game.world.memberB.level < Game.world.memberA.level) {
                        Game.world.memberB.level = Game.world.memberA.level;
                        Game.world.memberB.skills = Game.world.memberA.skills;
                    }
                    Game.world.memberB.recalcStats();
                    Game.world.memberB.refreshStats();
                    break;
                }
                case 2: {
                    Game.world.loadMember((short)2);
                    if (Game.world.memberC.level < Game.world.memberA.level) {
                        Game.world.memberC.level = Game.world.memberA.level;
                        Game.world.memberC.skills = Game.world.memberA.skills;
                    }
                    Game.world.memberC.recalcStats();
                    Game.world.memberC.refreshStats();
                    break;
                }
            }
        }
        if (ctx.args[4] == 1) {
            switch (ctx.args[2]) {
                case 1: {
                    Game.applyItem((short)1);
                    break;
                }
                case 2: {
                    Game.applyItem((short)2);
                    break;
                }
            }
        }
        // This also runs when args[4] matched neither action, so the command always ends in one
        // call.
        Game.world.refreshParty();
        ctx.done = true;
    }

    /**
     * Enters record mode with the first record selected and the list scrolled to the top.
     * scrollRecordSelection and drawSaveScreen rely on these three values agreeing.
     */
    public static void resetSelection() {
        Game.world.selectedRecord = 0;
        Images.selectedRow = 0;
        Images.scrollOffset = 0;
        Game.recordMode = true;
    }

    /**
     * Draws the record list as a three-row window over Game.records. scrollOffset is the first
     * record shown, and selectedRow is the highlighted row within the window, from 0 to 2.
     */
    public static void drawSaveScreen(Graphics g) {
        g.setColor(5061169);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(256);
        g.drawRect(0, 0, Game.screenWidth - 1, Game.screenHeight - 1);
        g.setColor(16692816);
        g.drawRect(1, 1, Game.screenWidth - 3, Game.screenHeight - 3);
        g.setColor(256);
        g.drawRect(2, 2, Game.screenWidth - 5, Game.screenHeight - 5);
        // Anchor 40 is BOTTOM|RIGHT, so the banner is pinned to the inner bottom-right corner.
        g.drawImage(Images.bottomBanner, Game.screenWidth - 3, Game.screenHeight - 2, 40);
        g.drawImage(Images.cornerImage, 0, 0, 0);
        SpriteUtil.drawSprite(g, Images.cornerImage, Game.screenWidth - Images.cornerImage.getWidth(), 0, 0, SpriteUtil.anchorRight);
        SpriteUtil.drawSprite(g, Images.cornerImage, 0, Game.screenHeight - Images.cornerImage.getHeight(), 0, SpriteUtil.anchorBottomLeft);
        SpriteUtil.drawSprite(g, Images.cornerImage, Game.screenWidth - Images.cornerImage.getWidth(), Game.screenHeight - Images.cornerImage.getHeight(), 0, SpriteUtil.anchorBottomRight);
        g.drawImage(Images.titleLeft, Game.screenWidth >> 1, 10, 17);
        g.drawImage(Images.titleRight, (Game.screenWidth >> 1) - 1, 10, 17);
        Images.drawPanel(g, 4, 45, 231, Game.screenHeight - 100);
        // The two clips draw the top and the bottom of the scroll bar image separately. The second
        // piece is drawn bottom-anchored (anchor 36) at y 264.
        g.setClip(5, 47, 10, 150);
        g.drawImage(Images.scrollBar, 5, 47, 0);
        g.setClip(5, 190, 10, 150);
        g.drawImage(Images.scrollBar, 5, 264, 36);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // At the last scroll position the thumb is placed at 248 directly. This also covers
        // exactly three records, where both values are 0, so the formula below never divides by
        // zero in that case.
        if (Images.scrollOffset == Images.recordCount - 3) {
            g.drawImage(Images.scrollThumb, 6, 248, 0);
        } else {
            // The thumb moves proportionally over 177 pixels. For example, with 8 records the last
            // offset is 5, so offset 2 gives 71 + 354/5 = 141.
            g.drawImage(Images.scrollThumb, 6, 71 + Images.scrollOffset * 177 / (Images.recordCount - 3), 0);
        }
        // Draws the three visible records, each 71 pixels below the last. Record numbers shown to
        // the player start at 1.
        int row = Images.scrollOffset;
        while (row < 3 + Images.scrollOffset) {
            Images.drawPanel(g, 19, 50 + 71 * (row - Images.scrollOffset), 211, 67);
            g.setColor(10975283);
            Images.drawHighlight(g, 23, 54 + 71 * (row - Images.scrollOffset), 203, 59);
            g.setColor(0);
            // A record whose first field equals this marker string is drawn as a single empty-slot
            // line. Otherwise the second field is drawn, followed by the first field on the next
            // line.
            if (Game.records[row][0].equals("\u7a7a")) {
                g.drawString(new StringBuffer().append("\u8bb0\u5f55").append(row + 1).append(": ").append("\u65e0\u8bb0\u5f55").toString(), Game.screenWidth >> 1, 60 + 71 * (row - Images.scrollOffset), 17);
            } else {
                g.drawString(new StringBuffer().append("\u8bb0\u5f55").append(row + 1).append(": ").append(Game.records[row][1]).toString(), Game.screenWidth >> 1, 60 + 71 * (row - Images.scrollOffset), 17);
                g.drawString(Game.records[row][0], Game.screenWidth >> 1, 60 + 71 * (row - Images.scrollOffset) + Game.fontHeight, 17);
            }
            ++row;
        }
        // The highlight is drawn white while the menu flag tested here is set, and in the frame
        // colour otherwise.
        if (Game.world.menu.hasFlag(Images.confirmKey, 2)) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(10975283);
        }
        Images.drawHighlight(g, 23, 54 + 71 * Images.selectedRow, 203, 59);
    }

    /**
     * Called per tick in record mode. Keys 11 or 2 move to the previous record, and keys 13 or 8
     * move to the next one. The selection wraps at both ends and the three-row window follows it.
     * Game.canSave() saves into the selected slot, and key 18 cancels.
     */
    public static void scrollRecordSelection(ScriptContext ctx) {
        if (Game.isKeyPressed(11) || Game.isKeyPressed(2)) {
            Game.world.selectedRecord--;
            // Wrapping from the first to the last record puts the window at its end. With 8
            // records that gives record 7, row 2 and offset 5. The early return skips the save and
            // cancel checks for this tick.
            if (Game.world.selectedRecord < 0) {
                Game.world.selectedRecord = (byte)(Images.recordCount - 1);
                Images.selectedRow = 2;
                Images.scrollOffset = (short)(Images.recordCount - 3);
                return;
            }
            // The highlight moves within the window first. Only when it passes the top row does
            // the window scroll, and the offset stops at 0.
            if (--Images.selectedRow < 0) {
                Images.selectedRow = 0;
                if (--Images.scrollOffset < 0) {
                    Images.scrollOffset = 0;
                }
            }
        }
        if (Game.isKeyPressed(13) || Game.isKeyPressed(8)) {
            Game.world.selectedRecord++;
            if (Game.world.selectedRecord >= Images.recordCount) {
                Game.world.selectedRecord = 0;
                Images.selectedRow = 0;
                Images.scrollOffset = 0;
                return;
            }
            // Moving down works the same way: the row stops at 2, then the offset grows up to
            // recordCount-3.
            if (++Images.selectedRow >= 3) {
                Images.selectedRow = 2;
                if (++Images.scrollOffset >= Images.recordCount - 3) {
                    Images.scrollOffset = (short)(Images.recordCount - 3);
                }
            }
        }
        // The save path writes the selected slot with commitSave and then runs the refresh
        // sequence. The slot's two text fields are updated afterwards, so drawSaveScreen shows the
        // new record straight away.
        if (Game.canSave()) {
            Game.currentRecord = Game.world.selectedRecord;
            Game.commitSave();
            SpriteUtil.resetCamera();
            SpriteUtil.clearTargets();
            SpriteUtil.updateMap();
            SpriteUtil.redrawMap();
            SpriteUtil.loadPalette();
            SpriteUtil.updateLayers();
            SpriteUtil.resetScroll();
            SpriteUtil.refreshHud();
            SpriteUtil.clearPath();
            SpriteUtil.finishLoad();
            SpriteUtil.saveWorldState();
            Game.records[Game.currentRecord][0] = Game.getSaveName();
            Game.records[Game.currentRecord][1] = Game.describeSave(Game.sceneId);
            Game.recordMode = false;
            ctx.done = true;
        }
        // Cancel resets the context and sets jumpTarget to -6 before ending the command and
        // leaving record mode.
        if (Game.isKeyPressed(18)) {
            ctx.reset();
            ctx.jumpTarget = -6;
            Game.recordMode = false;
            ctx.done = true;
        }
    }

    /**
     * Closes the current menu, picks the background for four known scenes and switches Images to
     * mode 30. Any other scene keeps whatever menuBackground was set before.
     */
    public static void enterPanelScreen(ScriptContext ctx) {
        Controller.getMenu().close();
        if (Game.sceneId == 21) {
            Images.menuBackground = Images.bgSceneA;
        } else if (Game.sceneId == 9) {
            Images.menuBackground = Images.bgSceneB;
        } else if (Game.sceneId == 24) {
            Images.menuBackground = Images.bgSceneC;
        } else if (Game.sceneId == 27) {
            Images.menuBackground = Images.bgSceneD;
        }
        Game.musicChanged = true;
        Game.world.menu.cursor = 0;
        Images.setMode((byte)30);
        ctx.done = true;
    }

    /**
     * Moves the found actor to the raw pixel position in args[5] and args[6], with no tile
     * conversion, unlike placeActor. If args[7] is 1, that position also becomes the world move
     * target. If no actor is found, the command still ends.
     */
    public static void moveItemTo(ScriptContext ctx) {
        ctx.targetActor = Game.findActor(ctx.args[2], ctx.args[3]);
        if (ctx.targetActor != null) {
            ctx.targetActor.posX = ctx.args[5];
            ctx.targetActor.posY = ctx.args[6];
            if (ctx.args[7] == 1) {
                Game.world.targetX = ctx.targetActor.posX;
                Game.world.targetY = ctx.targetActor.posY;
                Game.world.startMove();
            }
        }
        ctx.done = true;
    }

    /**
     * Loads text entry args[2] in map mode, after a sound cue and closing the map, and entry
     * args[3] otherwise.
     */
    public static void useItem(ScriptContext ctx) {
        if (Game.world.inMapMode) {
            SoundPlayer.play(7, 6, 1);
            Game.world.getTextTable().load(ctx.args[2]);
            Map.getInstance().close();
            Map.targetActor = null;
        } else {
            Game.world.getTextTable().load(ctx.args[3]);
        }
        ctx.done = true;
    }

    /**
     * Runs the map through clear, layer 0, update and load in that order. It then leaves map mode
     * and flags the world for a refresh.
     */
    public static void resetGameState(ScriptContext ctx) {
        Map.getInstance().clear();
        Map.getInstance().loading = false;
        Map.getInstance().setLayer((byte)0);
        Map.getInstance().update();
        Map.getInstance().load();
        Game.world.inMapMode = false;
        Game.world.needsRefresh = true;
        ctx.done = true;
    }

    /**
     * Sound is switched on only when args[2] is 0; any other value turns it off.
     */
    public static void setFlagFromChoice(ScriptContext ctx) {
        Settings.getInstance().soundEnabled = 0;
        if (ctx.args[2] == 0) {
            Settings.getInstance().soundEnabled = 1;
        }
        ctx.done = true;
    }

    public static void markDone(ScriptContext ctx) {
        ctx.done = true;
    }

    /**
     * Makes party member args[2] the hero. Every actor is first deselected and hidden, and only
     * the new hero is shown again at the end.
     */
    public static void switchActor(ScriptContext ctx) {
        if (Game.hero.slot == ctx.args[2]) {
            ctx.done = true;
        }
        short i = 0;
        while (i < Game.actors.length) {
            Game.actors[i].selected = false;
            Game.actors[i].visible = false;
            ++i;
        }
        // Members 0 and 1 take over the outgoing hero's position, HP, MP and animation, with
        // facing reset to 0, before they replace it. Member 2 replaces the hero as it is, with
        // none of that state copied.
        switch (ctx.args[2]) {
            case 0: {
                Game.world.memberA.posX = Game.hero.posX;
                Game.world.memberA.posY = Game.hero.posY;
                Game.world.memberA.hp = Game.hero.hp;
                Game.world.memberA.mp = Game.hero.mp;
                Game.world.memberA.setAnimation(Game.hero.animation);
                Game.world.memberA.setFacing((byte)0);
                Game.world.memberA.applyChanges();
                Game.hero = Game.world.memberA;
                break;
            }
            case 1: {
                Game.world.memberB.posX = Game.hero.posX;
                Game.world.memberB.posY = Game.hero.posY;
                Game.world.memberB.hp = Game.hero.hp;
                Game.world.memberB.mp = Game.hero.mp;
                Game.world.memberB.setAnimation(Game.hero.animation);
                Game.world.memberB.setFacing((byte)0);
                Game.world.memberB.applyChanges();
                Game.hero = Game.world.memberB;
                break;
            }
            case 2: {
                Game.hero = Game.world.memberC;
                break;
            }
        }
        Game.hero.selected = true;
        Game.hero.visible = true;
        ctx.done = true;
    }

    /**
     * Records up to three (member slot, skill id) pairs from args[2] onwards and grants each skill
     * straight away. drawSkillPanel later lists the pairs.
     */
    public static void buildSkillList(ScriptContext ctx) {
        ctx.title = "\u83b7\u5f97\u6280\u80fd";
        // The entries are zeroed first, because an all-zero pair marks the end of the list for
        // drawSkillPanel.
        ctx.entries = new int[3][2];
        int i = 0;
        while (i < ctx.entries.length) {
            int n = 0;
            while (n < ctx.entries[i].length) {
                ctx.entries[i][n] = 0;
                ++n;
            }
            ++i;
        }
        // The pairs are read two operands at a time. For example, 6 operands give pairs at indices
        // 2 and 4, which fill entries 0 and 1 and leave entry 2 as the terminator.
        i = 2;
        while (i < ctx.args.length) {
            ctx.entries[(i - 2) / 2][0] = ctx.args[i];
            ctx.entries[(i - 2) / 2][1] = ctx.args[i + 1];
            switch (ctx.args[i]) {
                case 0: {
                    Game.world.memberA.addSkill(ctx.args[i + 1]);
                    break;
                }
                case 1: {
                    Game.world.memberB.addSkill(ctx.args[i + 1]);
                    break;
                }
                case 2: {
                    Game.world.memberC.addSkill(ctx.args[i + 1]);
                    break;
                }
            }
            i += 2;
        }
    }

    public static void markComplete(ScriptContext ctx) {
        ctx.done = true;
    }

    /**
     * Per tick, pulls every visible, unselected actor one step toward the hero. An actor that has
     * reached the hero is absorbed: it gets action 1 and stage 0, and is hidden. The command ends
     * on the first tick that finds no such actor left.
     */
    public static void moveActorsTowardTarget(ScriptContext ctx, boolean inDialog) {
        byte prevAnimation;
        int actorX;
        int actorY;
        if (inDialog) {
            return;
        }
        int heroX = Game.hero.posX;
        int heroY = Game.hero.posY;
        int dx = 0;
        int dy = 0;
        boolean allArrived = true;
        int n = 0;
        while (n < Game.actors.length) {
            if (!Game.actors[n].selected && Game.actors[n].visible) {
                allArrived = false;
                actorX = Game.actors[n].posX;
                actorY = Game.actors[n].posY;
                // Only one arrival is handled per tick. The early return also skips moving the
                // remaining actors on this tick.
                if (actorX == heroX && actorY == heroY) {
                    Game.actors[n].action = 1;
                    Game.actors[n].stage = 0;
                    Game.actors[n].applyChanges();
                    Game.actors[n].visible = false;
                    return;
                }
                int distSq = (heroX - actorX) * (heroX - actorX) + (heroY - actorY) * (heroY - actorY);
                int distance = (int)MathUtil.sqrt(distSq);
                // The step is the remaining distance, capped by the actor type's first speed
                // value. At distance 50 with a cap of 6, the actor moves 6 pixels.
                if (distance > Tables.maxSpeeds[Game.actors[n].typeId][0]) {
                    distance = Tables.maxSpeeds[Game.actors[n].typeId][0];
                }
                // The heading angle is scaled by 25736/360 before sin and cos, and the products
                // are divided by 4096 to give pixel steps. dy is negated to match the direction
                // convention of cos.
                int angle = MathUtil.angleOf(heroX - actorX, heroY - actorY);
                dx = distance * MathUtil.sin(angle * 25736 / 360) / 4096;
                dy = -(distance * MathUtil.cos(angle * 25736 / 360) / 4096);
                // moveBy gets the step; applyChanges runs only if that changed the animation, and
                // the position itself is moved just below.
                prevAnimation = Game.actors[n].animation;
                Game.actors[n].moveBy(dx, dy);
                if (prevAnimation != Game.actors[n].animation) {
                    Game.actors[n].applyChanges();
                }
                Game.actors[n].posX += dx;
                Game.actors[n].posY += dy;
                // Snapping to the hero when within one pixel makes sure the exact-match test above
                // fires on a later tick, despite integer rounding.
                if (Math.abs(Game.actors[n].posX - heroX) <= 1 && Math.abs(Game.actors[n].posY - heroY) <= 1) {
                    Game.actors[n].posX = heroX;
                    Game.actors[n].posY = heroY;
                }
                Game.actors[n].updateFrame();
            }
            ++n;
        }
        if (allArrived) {
            ctx.done = true;
        }
    }

    /**
     * Draws the skill panel, 10 glyphs wide and 5 lines tall, using the same zoom countdown as
     * drawCenteredMessage.
     */
    public final void drawSkillPanel(ScriptContext ctx, Graphics g) {
        int width = Game.fontWidth * 10;
        int height = Game.fontHeight * 5;
        // Subtraction binds tighter than >>, so this is (screenWidth - width) / 2. A 240-pixel
        // screen with 12-pixel glyphs gives x 60.
        int xOffset = Game.screenWidth - width >> 1;
        int yOffset = (Game.screenHeight - height >> 1) + 5;
        if (ScriptContext.zoomDivisor > 1) {
            ScriptContext.zoomDivisor--;
            xOffset = Game.screenWidth / 2 - (Game.screenWidth / 2 - xOffset) / ScriptContext.zoomDivisor;
            yOffset = Game.screenHeight / 2 - (Game.screenHeight / 2 - yOffset) / ScriptContext.zoomDivisor;
            width /= ScriptContext.zoomDivisor;
            height /= ScriptContext.zoomDivisor;
        }
        DialogScreen.drawFramedBox(g, xOffset, yOffset, width, height, false);
        if (ScriptContext.zoomDivisor > 1) {
            return;
        }
        g.setColor(16767884);
        g.drawString(ctx.title, Game.screenWidth >> 1, yOffset + 5, 17);
        yOffset += Game.fontHeight + 5;
        g.setColor(16767884);
        // Lines are drawn until the first pair whose slot and skill id are both 0.
        for (int i = 0; i < 4 && (ctx.entries[i][0] != 0 || ctx.entries[i][1] != 0); ++i) {
            StringBuffer skillName = new StringBuffer().append("");
            short ownerSlot = (short)ctx.entries[i][0];
            String ownerName = null;
            switch (ownerSlot) {
                case 0: {
                    ownerName = "\u7687\u752b\u9e9f";
                    break;
                }
                case 1: {
                    ownerName = "\u6e29\u96c5";
                    break;
                }
                case 2: {
                    ownerName = "\u67f3\u83f2\u70df";
                    break;
                }
            }
            StringBuffer line = skillName.append(ownerName).append("\u83b7\u5f97");
            // The skill name is the first column of the Inventory.names row found for the skill
            // id. The owner name is picked by slot 0 to 2.
            String[][] skillNames = Inventory.names;
            Inventory.getInstance();
            g.drawString(line.append(skillNames[Inventory.findItemIndex((short)ctx.entries[i][1])][0]).toString(), Game.screenWidth / 2, yOffset + Game.fontHeight * i, 17);
        }
    }

    /**
     * Fills up to four lines of lost items, with their amounts in entries[0], and applies the
     * changes at once. A gold line takes away money; any other line is added to the inventory.
     */
    public static void buildLostItemsList(ScriptContext ctx) {
        ctx.title = "\u5931\u53bb\u7269\u54c1";
        ctx.textLines = new String[4];
        ctx.entries = new int[1][4];
        int i = 0;
        while (i < 4) {
            ctx.textLines[i] = "";
            ctx.entries[0][i] = 0;
            ++i;
        }
        if (ctx.args[2] == 0) {
            if (ctx.args[3] == 0) {
                ctx.entries[0][0] = ctx.args[4];
                ctx.textLines[0] = Inventory.getInstance().getItemInfo(ctx.args[4])[0];
            } else {
                ctx.entries[0][0] = ctx.args[4];
                ctx.textLines[0] = "\u91d1\u94b1";
            }
            i = 1;
            while (i < 4) {
                if (ctx.args[i + 4] > 0) {
                    ctx.entries[0][i] = ctx.args[i + 4];
                    ctx.textLines[i] = Inventory.getInstance().getItemInfo(ctx.args[i + 4])[0];
                }
                ++i;
            }
        }
        // The list is applied by line text. The marker string subtracts the amount from gold, and
        // any non-empty item line adds one of that item.
        i = 0;
        while (i < 4) {
            if (!ctx.textLines[i].equals("")) {
                if (ctx.textLines[i].equals("\u91d1\u94b1")) {
                    Inventory.gold -= ctx.entries[0][i];
                } else {
                    Inventory.getInstance().addItem((short)ctx.entries[0][i], (short)1);
                    // When entries[0][0] is 6430, four more are added, five in total;
                    // drawLostItemPanel shows "X 5" under the same test.
                    if (ctx.entries[0][0] == 6430) {
                        Inventory.getInstance().addItem((short)ctx.entries[0][i], (short)4);
                    }
                }
            }
            ++i;
        }
    }

    /**
     * Behaves the same as tickAnimation: it waits 24 ticks after the zoom and then sets
     * zoomDivisor to 4 for the next panel.
     */
    public static void tickWithLimit(ScriptContext ctx, boolean inDialog) {
        if (ScriptContext.zoomDivisor > 1) {
            return;
        }
        if (inDialog) {
            return;
        }
        if (ctx.timer < 24) {
            ++ctx.timer;
        }
        if (ctx.timer == 24) {
            ctx.timer = 0;
            ctx.done = true;
            ScriptContext.zoomDivisor = 4;
        }
    }

    /**
     * Counts 24 non-dialog ticks like the others, but it does not wait for a zoom and does not set
     * zoomDivisor again.
     */
    public static void tickAnimationStep(ScriptContext ctx, boolean inDialog) {
        if (inDialog) {
            return;
        }
        if (ctx.timer < 24) {
            ++ctx.timer;
        }
        if (ctx.timer == 24) {
            ctx.done = true;
            ctx.timer = 0;
        }
    }

    /**
     * Draws the lost-items list in a panel sized to four lines plus 16 pixels, using the same zoom
     * countdown as the other panels.
     */
    public final void drawLostItemPanel(ScriptContext ctx, Graphics g) {
        int width = Game.fontWidth * 10;
        int height = Game.fontHeight * ctx.textLines.length + 16;
        int xOffset = Game.screenWidth - width >> 1;
        int yOffset = (Game.screenHeight - height >> 1) + 5;
        if (ScriptContext.zoomDivisor > 1) {
            ScriptContext.zoomDivisor--;
            xOffset = Game.screenWidth / 2 - (Game.screenWidth / 2 - xOffset) / ScriptContext.zoomDivisor;
            yOffset = Game.screenHeight / 2 - (Game.screenHeight / 2 - yOffset) / ScriptContext.zoomDivisor;
            width /= ScriptContext.zoomDivisor;
            height /= ScriptContext.zoomDivisor;
        }
        DialogScreen.drawFramedBox(g, xOffset, yOffset, width, height, false);
        if (ScriptContext.zoomDivisor > 1) {
            return;
        }
        g.setColor(16767884);
        g.drawString(ctx.title, Game.screenWidth >> 1, yOffset + 4, 17);
        yOffset += Game.fontHeight + 10;
        g.setColor(16767884);
        int n = 0;
        while (n < 4) {
            // The list stops at the first empty line. Names are left-aligned one glyph in from the
            // box edge.
            if (ctx.textLines[n].equals("")) break;
            g.drawString(ctx.textLines[n], xOffset + Game.fontWidth, yOffset + Game.fontHeight * n, 0);
            // Anchor 24 is TOP|RIGHT, so each count ends one glyph from the right edge. Gold shows
            // its amount; other items show 1, or 5 in the 6430 case.
            if (ctx.textLines[n].equals("\u91d1\u94b1")) {
                g.drawString(new StringBuffer().append("X ").append(ctx.entries[0][n]).toString(), xOffset - Game.fontWidth + width, yOffset + Game.fontHeight * n, 24);
            } else if (ctx.entries[0][0] == 6430 && "\u5931\u53bb\u7269\u54c1".equals(ctx.title)) {
                g.drawString("X 5", xOffset - Game.fontWidth + width, yOffset + Game.fontHeight * n, 24);
            } else {
                g.drawString("X 1", xOffset - Game.fontWidth + width, yOffset + Game.fontHeight * n, 24);
            }
            ++n;
        }
    }

    /**
     * Runs once per tick while the dialog is shown and has two phases. The first moves the reveal
     * on by one character. The second runs only when Game.canSave() is true: it completes the
     * page, or moves on to the next page.
     */
    public final void advanceTextCursor(ScriptContext ctx) {
        char ch;
        try {
            int n;
            if (ctx.lineLengths[0] > 0) {
                int n2 = 0;
                // Every glyph up to the cursor moves one visible style further, stopping at 3. For
                // "ab", tick 1 takes a to 1. Tick 2 takes a to 2 and b to 1, and tick 3 takes a to
                // 3 and b to 2. Styles of 4 or more are never changed here.
                while (n2 <= ctx.charPos[0]) {
                    if (ctx.charStyles[0][n2] < 4) {
                        ctx.charStyles[0][n2]++;
                        if (ctx.charStyles[0][n2] > 3) {
                            ctx.charStyles[0][n2] = 3;
                        }
                    }
                    ++n2;
                }
                // A cursor resting on an '@' or '&' is moved to the '^' that closes the tag,
                // searching at most 10 characters ahead.
                if (ctx.charPos[0] >= 0 && ctx.charPos[0] < ctx.lineLengths[0]) {
                    ch = ctx.textLines[ctx.lineIndex].charAt(ctx.charPos[0]);
                    if (ch == '@') {
                        n = ctx.charPos[0] + 1;
                        while (n < ctx.charPos[0] + 1 + 10) {
                            char ch2 = ctx.textLines[ctx.lineIndex].charAt(n);
                            if (ch2 == '^') {
                                ctx.charPos[0] = (byte)n;
                                break;
                            }
                            ++n;
                        }
                    } else if (ch == '&') {
                        n = ctx.charPos[0] + 1;
                        while (n < ctx.charPos[0] + 1 + 10) {
                            ch = ctx.textLines[ctx.lineIndex].charAt(n);
                            if (ch == '^') {
                                ctx.charPos[0] = (byte)n;
                                break;
                            }
                            ++n;
                        }
                    }
                }
                // The cursor moves one place and is held on the last character. Stepping onto an
                // '&' skips straight past its '^', so the tinted glyph starts revealing on the
                // same tick.
                ctx.charPos[0]++;
                if (ctx.charPos[0] >= ctx.lineLengths[0]) {
                    ctx.charPos[0] = (byte)(ctx.lineLengths[0] - 1);
                } else {
                    ch = ctx.textLines[ctx.lineIndex].charAt(ctx.charPos[0]);
                    if (ch == '&') {
                        n = ctx.charPos[0] + 1;
                        while (n < ctx.charPos[0] + 1 + 10) {
                            ch = ctx.textLines[ctx.lineIndex].charAt(n);
                            if (ch == '^') {
                                ctx.charPos[0] = (byte)n;
                                break;
                            }
                            ++n;
                        }
                        ctx.charPos[0]++;
                        if (ctx.charPos[0] >= ctx.lineLengths[0]) {
                            ctx.charPos[0] = (byte)(ctx.lineLengths[0] - 1);
                        }
                    }
                }
            }
            // The second line only starts revealing once the first line's cursor has reached its
            // last character.
            if (ctx.lineLengths[1] > 0 && ctx.charPos[0] == ctx.lineLengths[0] - 1) {
                int n4 = 0;
                while (n4 <= ctx.charPos[1]) {
                    if (ctx.charStyles[1][n4] < 4) {
                        ctx.charStyles[1][n4]++;
                        if (ctx.charStyles[1][n4] > 3) {
                            ctx.charStyles[1][n4] = 3;
                        }
                    }
                    ++n4;
                }
                if (ctx.charPos[1] >= 0 && ctx.charPos[1] < ctx.lineLengths[1]) {
                    ch = ctx.textLines[ctx.lineIndex + 1].charAt(ctx.charPos[1]);
                    if (ch == '@') {
                        n = ctx.charPos[1] + 1;
                        while (n < ctx.charPos[1] + 1 + 10) {
                            ch = ctx.textLines[ctx.lineIndex + 1].charAt(n);
                            if (ch == '^') {
                                ctx.charPos[1] = (byte)n;
                                break;
                            }
                            ++n;
                        }
                    } else if (ch == '&') {
                        n = ctx.charPos[1] + 1;
                        while (n < ctx.charPos[1] + 1 + 10) {
                            ch = ctx.textLines[ctx.lineIndex + 1].charAt(n);
                            if (ch == '^') {
                                ctx.charPos[1] = (byte)n;
                                break;
                            }
                            ++n;
                        }
                    }
                }
                ctx.charPos[1]++;
                if (ctx.charPos[1] >= ctx.lineLengths[1]) {
                    ctx.charPos[1] = (byte)(ctx.lineLengths[1] - 1);
                } else {
                    ch = ctx.textLines[ctx.lineIndex + 1].charAt(ctx.charPos[1]);
                    if (ch == '&') {
                        n = ctx.charPos[1] + 1;
                        while (n < ctx.charPos[1] + 1 + 10) {
                            ch = ctx.textLines[ctx.lineIndex + 1].charAt(n);
                            if (ch == '^') {
                                ctx.charPos[1] = (byte)n;
                                break;
                            }
                            ++n;
                        }
                        ctx.charPos[1]++;
                        if (ctx.charPos[1] >= ctx.lineLengths[1]) {
                            ctx.charPos[1] = (byte)(ctx.lineLengths[1] - 1);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Without the input, only the gradual reveal above happens on this tick.
            if (!Game.canSave()) {
                return;
            }
            // Set when some glyph was still fading in; the key press then only completes the lines.
            int pending = 0;
            // A line is pending if its last glyph has not settled, or if any earlier glyph is
            // still below 3. Either way the whole line is then forced to style 3 and the cursor
            // moved to its end. Hidden bodies and tag codes stay as they are.
            if (ctx.lineLengths[0] > 0) {
                if (ctx.charStyles[0][ctx.lineLengths[0] - 1] >= 3) {
                    int n = ctx.lineLengths[0] - 1;
                    while (n >= 0) {
                        if (ctx.charStyles[0][n] < 3) {
                            pending = 1;
                            break;
                        }
                        --n;
                    }
                } else {
                    pending = 1;
                }
                ctx.charPos[0] = (byte)(ctx.lineLengths[0] - 1);
                int n = 0;
                while (n <= ctx.charPos[0]) {
                    if (ctx.charStyles[0][n] <= 3) {
                        ctx.charStyles[0][n] = 3;
                    }
                    ++n;
                }
            }
            if (ctx.lineLengths[1] > 0) {
                if (ctx.charStyles[1][ctx.lineLengths[1] - 1] >= 3) {
                    int n = ctx.lineLengths[1] - 1;
                    while (n >= 0) {
                        if (ctx.charStyles[1][n] < 3) {
                            pending = 1;
                            break;
                        }
                        --n;
                    }
                } else {
                    pending = 1;
                }
                ctx.charPos[1] = (byte)(ctx.lineLengths[1] - 1);
                int n = 0;
                while (n <= ctx.charPos[1]) {
                    if (ctx.charStyles[1][n] <= 3) {
                        ctx.charStyles[1][n] = 3;
                    }
                    ++n;
                }
            }
            // So the first input finishes an unfinished page, and only an input on a page that is
            // already complete turns it.
            if (pending != 0) {
                return;
            }
            // A page is two wrapped lines. If lines remain, they are parsed as the next page;
            // otherwise the dialog command ends.
            ctx.lineIndex += 2;
            if (ctx.lineIndex < ctx.textLines.length) {
                DialogScreen.parseTextMarkup(ctx);
                return;
            }
            ctx.done = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the current page, the lines at lineIndex and lineIndex+1. It sets their lengths,
     * resets both cursors to 0 and builds a fresh style array for each line, all zero, which means
     * unrevealed.
     */
    public static void parseTextMarkup(ScriptContext ctx) {
        try {
            ctx.lineLengths[0] = 0;
            ctx.lineLengths[1] = 0;
            ctx.charPos[0] = 0;
            ctx.charPos[1] = 0;
            // A missing second line keeps length 0. Lengths are stored as bytes, so lines are
            // expected to stay under 128 characters.
            int n = 0;
            while (n < 2 && n + ctx.lineIndex < ctx.textLines.length) {
                ctx.lineLengths[n] = (byte)ctx.textLines[n + ctx.lineIndex].length();
                ++n;
            }
            // Tag bodies are marked 4 (hidden); the tag's first character stores its number plus 10 ('@') or 100 ('&').
            if (ctx.lineLengths[0] > 0) {
                ctx.charStyles[0] = new byte[ctx.lineLengths[0]];
                n = 0;
                while (n < ctx.textLines[ctx.lineIndex].length()) {
                    char ch = ctx.textLines[ctx.lineIndex].charAt(n);
                    // For "&1^X", the tag's first character gets 1+100 = 101. '1' and '^' get 4,
                    // and X stays 0. drawDialogText turns 101 into a red tint on X.
                    if (ch == '@') {
                        String text = "";
                        // The tag body is marked hidden as it is scanned, the closing '^'
                        // included. The scan is limited to 10 characters after the tag's opening
                        // character.
                        for (int j = n + 1; j < n + 1 + 10; ++j) {
                            ctx.charStyles[0][j] = 4;
                            char ch2 = ctx.textLines[ctx.lineIndex].charAt(j);
                            if (ch2 == '^') {
                                ctx.charStyles[0][n] = (byte)(Byte.parseByte(text) + 10);
                                // The outer loop then goes on after the '^'. If no '^' turns up
                                // within 10 characters, the characters scanned stay hidden and the
                                // loop goes on from the character after the tag's opening
                                // character.
                                n = (byte)j;
                                break;
                            }
                            text = new StringBuffer().append(text).append(ch2).toString();
                        }
                    } else if (ch == '&') {
                        String text = "";
                        for (int j = n + 1; j < n + 1 + 10; ++j) {
                            ctx.charStyles[0][j] = 4;
                            char ch2 = ctx.textLines[ctx.lineIndex].charAt(j);
                            if (ch2 == '^') {
                                ctx.charStyles[0][n] = (byte)(Byte.parseByte(text) + 100);
                                n = (byte)j;
                                break;
                            }
                            text = new StringBuffer().append(text).append(ch2).toString();
                        }
                    }
                    ++n;
                }
            }
            if (ctx.lineLengths[1] > 0) {
                ctx.charStyles[1] = new byte[ctx.lineLengths[1]];
                n = 0;
                while (n < ctx.textLines[ctx.lineIndex + 1].length()) {
                    char ch = ctx.textLines[ctx.lineIndex + 1].charAt(n);
                    if (ch == '@') {
                        String text = "";
                        for (int j = n + 1; j < n + 1 + 10; ++j) {
                            ctx.charStyles[1][j] = 4;
                            char ch2 = ctx.textLines[ctx.lineIndex + 1].charAt(j);
                            if (ch2 == '^') {
                                ctx.charStyles[1][n] = (byte)(Byte.parseByte(text) + 10);
                                n = (byte)j;
                                break;
                            }
                            text = new StringBuffer().append(text).append(ch2).toString();
                        }
                    } else if (ch == '&') {
                        String text = "";
                        for (int j = n + 1; j < n + 1 + 10; ++j) {
                            ctx.charStyles[1][j] = 4;
                            char ch2 = ctx.textLines[ctx.lineIndex + 1].charAt(j);
                            if (ch2 == '^') {
                                ctx.charStyles[1][n] = (byte)(Byte.parseByte(text) + 100);
                                n = (byte)j;
                                break;
                            }
                            text = new StringBuffer().append(text).append(ch2).toString();
                        }
                    }
                    ++n;
                }
            }
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Breaks text into lines no wider than maxPixelWidth, measured in pixels, keeping markup tags
     * intact. Lines break at newlines and on overflow. '@' tags count a fixed width, and each '&'
     * tag is moved as one unit with its tinted character. Some full-width punctuation may run past
     * the edge.
     */
    public static String[] wrapText(String text, int maxPixelWidth, int unused) {
        byte glyphWidth = Game.fontWidth;
        // The limit is rounded down to whole glyphs. With 12-pixel glyphs, 216 stays 216 and 220
        // becomes 216. If the limit is under one glyph, maxChars is 0, the division below throws,
        // and an empty array is returned.
        int maxChars = maxPixelWidth / glyphWidth;
        int maxWidthPixels = maxChars * glyphWidth;
        int lineCount = 0;
        String[] tempLines = null;
        try {
            // This is a working buffer with 50 spare slots beyond the estimate; only the filled
            // part is copied out at the end.
            tempLines = new String[text.length() / maxChars + 50];
            String line = "";
            int currentX = 0;
            int n = 0;
            while (n < text.length()) {
                char ch = text.charAt(n);
                int width = Game.font.charWidth(ch);
                // A newline ends the current line. If the line is still empty, for example
                // straight after a wrap or another newline, the newline is dropped, so no blank
                // lines are produced.
                if (ch == '\n') {
                    if (currentX == 0) {
                        ++n;
                        continue;
                    }
                    ++n;
                    currentX = 0;
                } else {
                    // '@n^' tags take a fixed width by number; '&n^' tags stay attached to the next character.
                    if (ch == '@') {
                        String tag = "@";
                        String number = "";
                        int next = n;
                        for (int i2 = n + 1; i2 < n + 1 + 10; ++i2) {
                            char tagChar = text.charAt(i2);
                            if (tagChar == '^') {
                                next = i2 + 1;
                                break;
                            }
                            number = new StringBuffer().append(number).append(tagChar).toString();
                        }
                        int advance = 0;
                        // Numbers 0 to 3 take 15 pixels and 4 takes 19; any other number takes no
                        // width.
                        switch (Integer.parseInt(number)) {
                            case 0: 
                            case 1: 
                            case 2: 
                            case 3: {
                                advance = 15;
                                break;
                            }
                            case 4: {
                                advance = 19;
                                break;
                            }
                        }
                        String s = new StringBuffer().append(tag).append(number).toString();
                        tag = new StringBuffer().append(s).append('^').toString();
                        // If the tag does not fit, the line is closed and n is left unchanged, so
                        // the same tag is handled again at the start of the new line.
                        if (currentX + advance <= maxWidthPixels) {
                            line = new StringBuffer().append(line).append(tag).toString();
                            n = next;
                            currentX += advance;
                            continue;
                        }
                        currentX = 0;
                        tempLines[lineCount++] = line;
                        line = "";
                        continue;
                    }
                    if (ch == '&') {
                        String tag = "&";
                        // The tag text is copied up to and including '^'. The single character
                        // after it is then measured and kept with the tag.
                        for (int i2 = n + 1; i2 < n + 1 + 10; ++i2) {
                            char tagChar = text.charAt(i2);
                            tag = new StringBuffer().append(tag).append(tagChar).toString();
                            if (tagChar == '^') {
                                n = i2 + 1;
                                break;
                            }
                        }
                        char itemName = text.charAt(n);
                        int itemWidth = Game.font.charWidth(itemName);
                        String s = new StringBuffer().append(tag).append(itemName).toString();
                        if (currentX + itemWidth <= maxWidthPixels) {
                            line = new StringBuffer().append(line).append(s).toString();
                            currentX += itemWidth;
                            ++n;
                            continue;
                        }
                        // On overflow the tag and its character open the next line, and their
                        // width is counted there.
                        tempLines[lineCount++] = line;
                        currentX = itemWidth;
                        line = s;
                        ++n;
                        continue;
                    }
                    boolean isAscii = ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z'
                            || ch == ',' || ch == '!' || ch == ':' || ch == '.' || ch == '/' || ch == '?' || ch == ';'
                            || ch == '~' || ch == '(' || ch == ')' || ch == '[' || ch == ']' || ch == '<' || ch == '>'
                            || ch == ' ' || ch == '-' || ch == '@' || ch == '\"' || ch == '_';
                    // Characters outside the listed ASCII set and the three exceptions are
                    // measured as one full glyph (fontWidth), not by the font's own width.
                    if (!isAscii && ch != '\u3000' && ch != '\u201c' && ch != '\u201d') {
                        width = Game.fontWidth;
                    }
                    if (currentX + width <= maxWidthPixels) {
                        line = new StringBuffer().append(line).append(ch).toString();
                        currentX += width;
                        ++n;
                        continue;
                    }
                    currentX = 0;
                    // On overflow, a character followed by '^' is kept on this line together with
                    // that '^'. Listed full-width punctuation is also kept, running past the edge.
                    // Any other character is not used up and begins the next line.
                    if (n + 1 < text.length() && text.charAt(n + 1) == '^') {
                        line = new StringBuffer().append(line).append(ch).toString();
                        n += 2;
                    } else {
                        // Full-width punctuation may overhang the line instead of starting the next one.
                        boolean isPunctuation = ch == '\uff0c' || ch == '\uff01' || ch == '\u3002' || ch == '\u2026'
                                || ch == '\uff5e' || ch == '\uff0f' || ch == '\u300a' || ch == '\u300b' || ch == '\uff1f'
                                || ch == '\u3001' || ch == '\uff1b' || ch == '\uff1a' || ch == '\uff08' || ch == '\uff09'
                                || ch == '\uff3b' || ch == '\uff3d' || ch == '\u3000' || ch == '\u201c' || ch == '\u201d';
                        if (isPunctuation) {
                            line = new StringBuffer().append(line).append(ch).toString();
                            ++n;
                        }
                    }
                }
                // Reached after a newline or an overflow. The line is stored even if the overflow
                // character was carried over to the next line.
                tempLines[lineCount++] = line;
                line = "";
            }
            // Whatever is left over after the last break becomes the final line.
            if (!line.equals("")) {
                tempLines[lineCount++] = line;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The result is trimmed to the number of lines actually produced.
        String[] out = new String[lineCount];
        int i = 0;
        while (i < lineCount) {
            out[i] = tempLines[i];
            ++i;
        }
        return out;
    }
}
