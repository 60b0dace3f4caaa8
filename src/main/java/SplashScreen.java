/*
 * Draws the startup and exit screens one frame per call. paintSplash steps through ten timed
 * stages, paintLogo asks whether to start with sound on or off, and paintExit and paintExitConfirm
 * lead through the exit prompts. Stage changes rely on timers[0]: checkTimer compares it with
 * GameCanvas.getGuardedTime, and resetTimer restamps it after each change. Each screen hands over
 * by calling Game.setState and clearing keys. Images load on first need and stay in the shared
 * instance.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SplashScreen {
    private Image[] splashImages;
    private byte splashIndex;
    private Image exitImage1;
    private Image exitImage2;
    private Image logoImage;
    /**
     * Index into the splash sequence, 0 to 9; it only ever moves forward.
     */
    private int stage;
    private static Player splashSound;
    private long[] timers;
    /**
     * Counts paintLogo calls so that the prompt is held back for its first 19 frames.
     */
    private static byte frameCounter = 0;
    /**
     * Set on the logo screen; it also decides whether the splash sound plays.
     */
    public static boolean soundOn = true;
    private static SplashScreen instance = null;

    public SplashScreen() {
        this.splashImages = new Image[5];
        this.splashIndex = 0;
        this.stage = 0;
        this.timers = new long[1];
    }

    public final void paintSplash(Graphics g) {
        // A slot is loaded on any call where it is still null, so the first call loads all five.
        for (int i = 0; i < this.splashImages.length; i++) {
            if (this.splashImages[i] == null) {
                this.splashImages[i] = GameUtils.loadImage("/splashImage" + i + ".png");
            }
        }

        // Clears the whole screen before each stage draws, so stage 0 shows only the cleared
        // background.
        g.setColor(16777215);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        switch (stage) {
            case 0:
                // The sound is created once and started with a loop count of 1. The STARTED check
                // keeps later calls from restarting it while it plays.
                if (soundOn) {
                    if (splashSound == null) {
                        splashSound = MusicPlayer.getInstance().createPlayer(1, "/sound1.mid");
                    }
                    try {
                        if (splashSound.getState() != 400) {
                            splashSound.setLoopCount(1);
                            splashSound.start();
                        }
                    } catch (MediaException exception) {
                        exception.printStackTrace();
                    }
                }
                // Stage 0 lasts 3000 ms. Because timers[0] starts at 0, this first wait counts
                // from time 0 of getGuardedTime, not from the first call. Every later stage counts
                // from the stamp that resetTimer leaves.
                if (checkTimer(3000, (byte) 0)) {
                    resetTimer((byte) 0);
                    stage++;
                    return;
                }
                break;
            case 1:
                g.drawImage(this.splashImages[0], 0, 0, 0);
                if (checkTimer(1000, (byte) 0)) {
                    resetTimer((byte) 0);
                    stage++;
                    return;
                }
                break;
            case 2:
                g.drawImage(this.splashImages[0], 0, 0, 0);
                // Anchor 3 centres the overlay just left of and above the screen centre; on a 240
                // by 320 screen that is (119, 154).
                g.drawImage(this.splashImages[1], (Game.screenWidth >> 1) - 1,
                        (Game.screenHeight >> 1) - 6, 3);
                // Stages 2 to 7 show overlays 1, 2, 3, 1, 2, 3 for 80 ms each, then stage 8 holds
                // overlay 4 for 2000 ms.
                if (checkTimer(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    stage++;
                    return;
                }
                break;
            case 3:
                g.drawImage(this.splashImages[0], 0, 0, 0);
                g.drawImage(this.splashImages[2], (Game.screenWidth >> 1) - 1,
                        (Game.screenHeight >> 1) - 6, 3);
                if (checkTimer(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    stage++;
                    return;
                }
                break;
            case 4:
                g.drawImage(this.splashImages[0], 0, 0, 0);
                g.drawImage(this.splashImages[3], (Game.screenWidth >> 1) - 1,
                        (Game.screenHeight >> 1) - 6, 3);
                if (checkTimer(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    stage++;
                    return;
                }
                break;
            case 5:
                g.drawImage(this.splashImages[0], 0, 0, 0);
                g.drawImage(this.splashImages[1], (Game.screenWidth >> 1) - 1,
                        (Game.screenHeight >> 1) - 6, 3);
                if (checkTimer(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    stage++;
                    return;
                }
                break;
            case 6:
                g.drawImage(this.splashImages[0], 0, 0, 0);
                g.drawImage(this.splashImages[2], (Game.screenWidth >> 1) - 1,
                        (Game.screenHeight >> 1) - 6, 3);
                if (checkTimer(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    stage++;
                    return;
                }
                break;
            case 7:
                g.drawImage(this.splashImages[0], 0, 0, 0);
                g.drawImage(this.splashImages[3], (Game.screenWidth >> 1) - 1,
                        (Game.screenHeight >> 1) - 6, 3);
                if (checkTimer(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    stage++;
                    return;
                }
                break;
            case 8:
                g.drawImage(this.splashImages[0], 0, 0, 0);
                g.drawImage(this.splashImages[4], (Game.screenWidth >> 1) - 1,
                        (Game.screenHeight >> 1) - 6, 3);
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                if (checkTimer(2000, (byte) 0)) {
                    resetTimer((byte) 0);
                    stage++;
                    return;
                }
                break;
            case 9:
                g.drawImage(this.splashImages[0], 0, 0, 0);
                g.drawImage(this.splashImages[4], (Game.screenWidth >> 1) - 1,
                        (Game.screenHeight >> 1) - 6, 3);
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                // Stage 9 hands over to game state 15 and drops the splash images, the logo and
                // the sound reference.
                Game.setState((byte) 15);
                this.splashImages = null;
                this.logoImage = null;
                splashSound = null;
                Game.resetKeys();
        }

    }

    /**
     * Returns true once delay ms have passed since timers[index]. On success it zeroes the slot,
     * so the caller must call resetTimer next or the following wait would count from 0.
     */
    private boolean checkTimer(int delay, byte index) {
        long currentTime = this.timers[index] + delay;
        if (currentTime > GameCanvas.getGuardedTime()) {
            return false;
        }
        this.timers[index] = 0L;
        return true;
    }

    private void resetTimer(byte index) {
        this.timers[index] =
                GameCanvas.getGuardedTime();
    }

    public final void paintLogo(Graphics g) {
        if (this.logoImage == null) {
            this.logoImage = GameUtils.loadImage("/mainlogo.png");
        }
        frameCounter++;
        g.drawImage(this.logoImage, 0, 0, 20);
        g.setColor(0);
        // For the first 19 calls a band below y = 240 is painted over. From the 20th call the
        // counter is held at 30 and the key checks run.
        if (frameCounter < 20) {
            g.fillRect(0, 240, 240, 320);
        } else {
            frameCounter = 30;
            // Key 18 or the action key starts with volume 3 and sound on; key 17 starts muted.
            // Both lead to game state 50.
            if ((Game.consumeKey(18)) || (Game.isActionPressed())) {
                MusicPlayer.volume = 3;
                soundOn = true;
                Game.setState((byte) 50);
                Game.resetKeys();
            }
            if (Game.consumeKey(17)) {
                MusicPlayer.volume = 0;
                soundOn = false;
                Game.setState((byte) 50);
                Game.resetKeys();
            }
        }
        if (frameCounter > 100) {
            frameCounter = 0;
        }

    }

    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    /**
     * Loads both exit images together; paintExitConfirm relies on this, since it draws exitImage2
     * without loading it.
     */
    public final void paintExit(Graphics g) {
        if (this.exitImage1 == null) {
            this.exitImage1 = GameUtils.loadImage("/exit1.png");
            this.exitImage2 = GameUtils.loadImage("/exit2.png");
        }
        g.drawImage(this.exitImage1, 0, 0, 20);
        // Key 17 goes to state 6 and key 18 to state 53.
        if (Game.consumeKey(17)) {
            Game.setState((byte) 6);
            Game.resetKeys();
        } else if (Game.consumeKey(18)) {
            Game.setState((byte) 53);
            Game.resetKeys();
        }
    }

    public final void paintExitConfirm(Graphics g) {
        g.drawImage(this.exitImage2, 0, 0, 20);
        if (Game.consumeKey(17)) {
            // Key 17 first asks the platform to open a web page and then exits; key 18 exits
            // directly.
            openWebsite();
            Game.instance.exit();
            Game.resetKeys();
        } else if (Game.consumeKey(18)) {
            Game.instance.exit();
            Game.resetKeys();
        }
    }

    /**
     * If the platform cannot handle the request, ConnectionNotFoundException is caught and
     * ignored, so the exit continues.
     */
    static void openWebsite() {
        try {
            Game.midlet.platformRequest("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel");
        } catch (ConnectionNotFoundException exception) {
        }
    }
}
