/*
 * Starts the application. The first startApp, while launchCount is 0, runs a GameCanvas loader
 * thread. Later calls go through showCanvas, which creates a Game when none is held, starts its
 * thread and makes it the current display. pauseApp and destroyApp stop that thread. releaseCanvas
 * and dropCanvas clear the reference so the next showCanvas builds a new Game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet — entry point for the J2ME application.
 *
 * Creates the game canvas and manages the application lifecycle
 * (start, pause, resume, destroy).
 */
public class MainMidlet extends MIDlet {

    // ===================== Fields =====================

    private Game gameCanvas;
    /**
     * Static, so it persists beyond one MIDlet instance; after the increment in startApp, resumes
     * skip the loader.
     */
    public static int  launchCount = 0;

    // ===================== MIDlet Lifecycle =====================

    public void startApp()
        throws MIDletStateChangeException {
        if (launchCount == 0) {
            GameCanvas splashLoader = new GameCanvas(this);
            splashLoader.startThread();
            launchCount++;
        } else {
            showCanvas();
        }
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.stopThread();
        }
    }

    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException {
        if (gameCanvas != null) {
            gameCanvas.stopThread();
            // notifyDestroyed runs only when a canvas exists; with gameCanvas null, destroyApp
            // does nothing.
            notifyDestroyed();
        }
    }

    // ===================== Public Helpers =====================

    public void releaseCanvas() {
        gameCanvas = null;
    }

    public void showCanvas()
        throws MIDletStateChangeException {
        Display display = Display.getDisplay(this);
        if (gameCanvas == null) {
            gameCanvas = new Game(this);
        }
        // Runs on every call, including reuse of a canvas whose thread pauseApp stopped.
        gameCanvas.startThread();
        display.setCurrent(gameCanvas);
    }

    public void dropCanvas() {
        releaseCanvas();
    }

    public void restoreCanvas()
        throws MIDletStateChangeException {
        showCanvas();
    }
}
