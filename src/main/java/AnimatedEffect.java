import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map object whose behaviour depends on level (its type). phase holds the live state, and the
 * state that persists is stored through getTimer/setTimer, keyed by level and colorIndex.
 */
public final class AnimatedEffect extends Walker
{
    private static Image[] effectImages = null;

    private static Animation effectFrames = null;

    private static Image[] markImages = null;

    private static Animation markFrames = null;

    @Override
    public final void update()
    {
        switch (level)
        {
            case 0:
                return;

            case 1:
                // The countdown stops at zero and never goes negative.
                if (animFrame > 0)
                {
                    animFrame--;
                }

                switch (phase)
                {
                    case 0:
                    case 1:
                        return;

                    case 3:
                        // draw sets moving only on the frame after an animation cycle finishes, so
                        // this switch waits for one full pass before it records state 1 and sets
                        // the two tiles at tileX and tileX + 1 to 0.
                        if (moving)
                        {
                            phase = 1;
                            setStepLength((short) 2);
                            setTimer(level, colorIndex, 1);
                            Camera.getInstance().setTile(tileY, tileX, (short) 0);
                            Camera.getInstance().setTile(tileY, tileX + 1, (short) 0);
                        }
                        return;

                    default:
                        return;
                }

            // animSpeed counts ticks. In phases 0 and 1 it wraps from 10 back to 0, and draw uses
            // that 0..9 cycle to blink. Phases 2 and 3 last until the count passes 10, then
            // switch: 2 goes to 1 and stores 1, and 3 goes to 0 and stores 0.
            case 2:
                switch (phase)
                {
                    case 0:
                    case 1:
                        animSpeed++;
                        if (animSpeed >= 10)
                        {
                            animSpeed = 0;
                            return;
                        }
                        break;

                    case 2:
                        animSpeed++;
                        if (animSpeed > 10)
                        {
                            animSpeed = 0;
                            phase = 1;
                            setTimer(level, colorIndex, 1);
                            return;
                        }
                        break;

                    case 3:
                        animSpeed++;
                        if (animSpeed > 10)
                        {
                            animSpeed = 0;
                            phase = 0;
                            setTimer(level, colorIndex, 0);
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

    @Override
    public final void draw(Graphics canvas)
    {
        // Nothing is drawn unless blocked is set.
        if (!blocked)
        {
            return;
        }

        switch (level)
        {
            case 0:
                return;

            case 1:
            {
                canvas.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // Type 1 draws 8 px right of and 16 px below its position, while type 7 draws at
                // the raw position.
                int drawX = pixelX - Camera.offsetX + 8;
                int drawY = pixelY - Camera.offsetY + 16;
                turning = false;
                jumping = false;
                Animation.drawFrame(canvas, (Image[]) null, (byte[][][]) null, ((Animation) null).frames[stepLength][stepCount], drawX, drawY, turning, false);
                moving = false;
                subStep++;
                // Advance to the next frame once the current one has been shown long enough
                if (subStep > ((Animation) null).durations[stepLength][stepCount])
                {
                    // On the last frame stepCount wraps to 0 and moving is raised. The next draw
                    // clears moving again, so moving is true for exactly one frame per cycle.
                    stepCount++;
                    subStep = 0;
                    if (stepCount >= ((Animation) null).frames[stepLength].length)
                    {
                        stepCount = 0;
                        moving = true;
                    }
                }

                return;
            }

            case 2:
                canvas.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                switch (phase)
                {
                    case 0:
                        return;

                    case 1:
                        // Three outlines take turns on successive ticks: yellow 24 px (0xFFFF00),
                        // magenta 12 px (0xFF00FF) and cyan 6 px (0x00FFFF).
                        switch (animSpeed % 3)
                        {
                            case 0:
                                canvas.setColor(16776960);
                                canvas.drawRect(pixelX - Camera.offsetX, pixelY - Camera.offsetY, 24, 24);
                                return;

                            case 1:
                                canvas.setColor(16711935);
                                canvas.drawRect(pixelX - Camera.offsetX, pixelY - Camera.offsetY, 12, 12);
                                return;

                            case 2:
                                canvas.setColor(65535);
                                canvas.drawRect(pixelX - Camera.offsetX, pixelY - Camera.offsetY, 6, 6);
                                return;

                            default:
                                return;
                        }

                    case 2:
                    case 3:
                        // Grey fill on even ticks only, so the square blinks while phase 2 or 3
                        // counts down.
                        if ((animSpeed % 2) != 1)
                        {
                            canvas.setColor(128, 128, 128);
                            canvas.fillRect(pixelX - Camera.offsetX, pixelY - Camera.offsetY, 24, 24);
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
                canvas.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int drawX = pixelX - Camera.offsetX;
                int drawY = pixelY - Camera.offsetY;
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
                canvas.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int drawX = pixelX - Camera.offsetX;
                int drawY = pixelY - Camera.offsetY;
                turning = false;
                jumping = false;
                Animation.drawFrame(canvas, (Image[]) null, (byte[][][]) null, ((Animation) null).frames[stepLength][stepCount], drawX, drawY, turning, false);
                moving = false;
                subStep++;
                if (subStep > ((Animation) null).durations[stepLength][stepCount])
                {
                    stepCount++;
                    subStep = 0;
                    if (stepCount >= ((Animation) null).frames[stepLength].length)
                    {
                        stepCount = 0;
                        moving = true;
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public final boolean handleInput(short trigger, short choice)
    {
        // The counter is reset so the timed phases in update always start counting from zero.
        animSpeed = (byte) 0;
        // Type 0 always returns false, and types 3, 5, 6 and unknown types always return true. The
        // other types return true only when trigger is 1.
        switch (level)
        {
            case 0:
                phase = 1;
                return false;

            case 1:
                // Type 1 starts opening only while its stored state is 0. Otherwise phase is left
                // as it is.
                if (getTimer(level, colorIndex) == 0L)
                {
                    setStepLength((short) 0);
                    phase = 3;
                }

                return (trigger == 1);

            case 2:
                // Stored state 0 leads to phase 2, which later stores 1. Any other state leads to
                // phase 3, which later stores 0, so each input toggles the state.
                if (getTimer(level, colorIndex) == 0L)
                {
                    phase = 2;
                }
                else
                {
                    phase = 3;
                }

                return (trigger == 1);

            case 3:
                phase = 1;
                setTimer(level, colorIndex, 1);
                return true;

            case 4:
                phase = 1;
                return (trigger == 1);

            case 5:
                phase = 1;
                setTimer(level, colorIndex, 1);
                return true;

            case 6:
                // Choice 0..2 becomes phase and stored state 1..3. Any other choice changes
                // nothing but still returns true.
                switch (choice)
                {
                    case 0:
                        phase = 1;
                        setTimer(level, colorIndex, 1);
                        break;

                    case 1:
                        phase = 2;
                        setTimer(level, colorIndex, 2);
                        break;

                    case 2:
                        phase = 3;
                        setTimer(level, colorIndex, 3);
                        break;

                    default:
                        break;
                }

                return true;

            case 7:
                setStepLength((short) 0);
                phase = 2;
                return (trigger == 1);

            case 8:
                phase = 2;
                return (trigger == 1);

            case 9:
                if (getTimer(level, colorIndex) == 0L)
                {
                    phase = 3;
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
                return MainCanvas.instance.getFlag(type, id, 1);

            case 4:
            case 6:
                return MainCanvas.instance.getFlag(type, id, 2);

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
                MainCanvas.instance.setFlag(type, id, value, 1);
                return;

            case 4:
            case 6:
                MainCanvas.instance.setFlag(type, id, value, 2);
                break;

            default:
                break;
        }
    }
}
