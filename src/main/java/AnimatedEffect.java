import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map object whose behaviour depends on state (its type). action holds the live state, and the
 * state that persists is stored through getTimer/setTimer, keyed by state and lastState.
 */
public final class AnimatedEffect extends Walker
{
    private static Image[] effectImages = null;

    private static CartoonData effectFrames = null;

    private static Image[] markImages = null;

    private static CartoonData markFrames = null;

    public final void update()
    {
        switch (state)
        {
            case 0:
                return;

            case 1:
                // The countdown stops at zero and never goes negative.
                if (walkFrame > 0)
                {
                    walkFrame--;
                }

                switch (action)
                {
                    case 0:
                    case 1:
                        return;

                    case 3:
                        // draw sets busy only on the frame after an animation cycle finishes, so
                        // this switch waits for one full pass before it records state 1 and sets
                        // the two tiles at tileCol and tileCol + 1 to 0.
                        if (busy)
                        {
                            action = 1;
                            setSpeed((short) 2);
                            setTimer(state, lastState, 1);
                            TileMap.getInstance().setTileValue(tileRow, tileCol, (short) 0);
                            TileMap.getInstance().setTileValue(tileRow, tileCol + 1, (short) 0);
                        }
                        return;

                    default:
                        return;
                }

            // idleFrame counts ticks. In phases 0 and 1 it wraps from 10 back to 0, and draw uses
            // that 0..9 cycle to blink. Phases 2 and 3 last until the count passes 10, then
            // switch: 2 goes to 1 and stores 1, and 3 goes to 0 and stores 0.
            case 2:
                switch (action)
                {
                    case 0:
                    case 1:
                        idleFrame++;
                        if (idleFrame >= 10)
                        {
                            idleFrame = 0;
                            return;
                        }
                        break;

                    case 2:
                        idleFrame++;
                        if (idleFrame > 10)
                        {
                            idleFrame = 0;
                            action = 1;
                            setTimer(state, lastState, 1);
                            return;
                        }
                        break;

                    case 3:
                        idleFrame++;
                        if (idleFrame > 10)
                        {
                            idleFrame = 0;
                            action = 0;
                            setTimer(state, lastState, 0);
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    public final void draw(Graphics canvas)
    {
        // Nothing is drawn unless arrived is set.
        if (!arrived)
        {
            return;
        }

        switch (state)
        {
            case 0:
                return;

            case 1:
            {
                canvas.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                // Type 1 draws 8 px right of and 16 px below its position, while type 7 draws at
                // the raw position.
                int drawX = pixelX - TileMap.cameraX + 8;
                int drawY = pixelY - TileMap.cameraY + 16;
                hasTarget = false;
                pathDone = false;
                CartoonData.draw(canvas, effectImages, effectFrames, effectFrames.frameIndices[speed][stepTimer], drawX, drawY, hasTarget, false);
                busy = false;
                idleTicks++;
                // Advance to the next frame once the current one has been shown long enough
                if (idleTicks > effectFrames.frameFlags[speed][stepTimer])
                {
                    // On the last frame stepTimer wraps to 0 and busy is raised. The next draw
                    // clears busy again, so busy is true for exactly one frame per cycle.
                    stepTimer++;
                    idleTicks = 0;
                    if (stepTimer >= effectFrames.frameIndices[speed].length)
                    {
                        stepTimer = 0;
                        busy = true;
                    }
                }

                return;
            }

            case 2:
                canvas.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                switch (action)
                {
                    case 0:
                        return;

                    case 1:
                        // Three outlines take turns on successive ticks: yellow 24 px (0xFFFF00),
                        // magenta 12 px (0xFF00FF) and cyan 6 px (0x00FFFF).
                        switch (idleFrame % 3)
                        {
                            case 0:
                                canvas.setColor(16776960);
                                canvas.drawRect(pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, 24, 24);
                                return;

                            case 1:
                                canvas.setColor(16711935);
                                canvas.drawRect(pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, 12, 12);
                                return;

                            case 2:
                                canvas.setColor(65535);
                                canvas.drawRect(pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, 6, 6);
                                return;

                            default:
                                return;
                        }

                    case 2:
                    case 3:
                        // Grey fill on even ticks only, so the square blinks while action 2 or 3
                        // counts down.
                        if ((idleFrame % 2) != 1)
                        {
                            canvas.setColor(128, 128, 128);
                            canvas.fillRect(pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, 24, 24);
                        }
                        break;

                    default:
                        break;
                }

                return;

            case 3:
                return;

            case 4:
            {
                canvas.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                int drawX = pixelX - TileMap.cameraX;
                int drawY = pixelY - TileMap.cameraY;
                canvas.setColor(255);
                // Solid blue (0x0000FF) block, one tile wide and three tiles tall (24 x 72 px).
                canvas.fillRect(drawX, drawY, 24, 72);
                return;
            }

            case 5:
                return;

            case 6:
                return;

            case 7:
            {
                canvas.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                int drawX = pixelX - TileMap.cameraX;
                int drawY = pixelY - TileMap.cameraY;
                hasTarget = false;
                pathDone = false;
                CartoonData.draw(canvas, markImages, markFrames, markFrames.frameIndices[speed][stepTimer], drawX, drawY, hasTarget, false);
                busy = false;
                idleTicks++;
                if (idleTicks > markFrames.frameFlags[speed][stepTimer])
                {
                    stepTimer++;
                    idleTicks = 0;
                    if (stepTimer >= markFrames.frameIndices[speed].length)
                    {
                        stepTimer = 0;
                        busy = true;
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    public final boolean handleInput(short trigger, short choice)
    {
        // The counter is reset so the timed phases in update always start counting from zero.
        idleFrame = (byte) 0;
        // Type 0 always returns false, and types 3, 5, 6 and unknown types always return true. The
        // other types return true only when trigger is 1.
        switch (state)
        {
            case 0:
                action = 1;
                return false;

            case 1:
                // Type 1 starts opening only while its stored state is 0. Otherwise action is left
                // as it is.
                if (getTimer(state, lastState) == 0L)
                {
                    setSpeed((short) 0);
                    action = 3;
                }

                return (trigger == 1);

            case 2:
                // Stored state 0 leads to action 2, which later stores 1. Any other state leads to
                // action 3, which later stores 0, so each input toggles the state.
                if (getTimer(state, lastState) == 0L)
                {
                    action = 2;
                }
                else
                {
                    action = 3;
                }

                return (trigger == 1);

            case 3:
                action = 1;
                setTimer(state, lastState, 1);
                return true;

            case 4:
                action = 1;
                return (trigger == 1);

            case 5:
                action = 1;
                setTimer(state, lastState, 1);
                return true;

            case 6:
                // Choice 0..2 becomes action and stored state 1..3. Any other choice changes
                // nothing but still returns true.
                switch (choice)
                {
                    case 0:
                        action = 1;
                        setTimer(state, lastState, 1);
                        break;

                    case 1:
                        action = 2;
                        setTimer(state, lastState, 2);
                        break;

                    case 2:
                        action = 3;
                        setTimer(state, lastState, 3);
                        break;

                    default:
                        break;
                }

                return true;

            case 7:
                setSpeed((short) 0);
                action = 2;
                return (trigger == 1);

            case 8:
                action = 2;
                return (trigger == 1);

            case 9:
                if (getTimer(state, lastState) == 0L)
                {
                    action = 3;
                }

                return (trigger == 1);

            default:
                return true;
        }
    }

    /**
     * Types 4 and 6 read with last argument 2 and the other listed types with 1. An unknown type
     * reads as 0.
     */
    public static long getTimer(int type, int id)
    {
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
                return Game.instance.getBitField(type, id, 1);

            case 4:
            case 6:
                return Game.instance.getBitField(type, id, 2);

            default:
                return 0L;
        }
    }

    /**
     * The grouping must match getTimer, or a value would be written and read under different
     * arguments. An unknown type is ignored.
     */
    public static void setTimer(int type, int id, int value)
    {
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
                Game.instance.setBitField(type, id, value, 1);
                return;

            case 4:
            case 6:
                Game.instance.setBitField(type, id, value, 2);
                break;

            default:
                break;
        }
    }
}
