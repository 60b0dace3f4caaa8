/*
 * Runs the MIDlet lifecycle. The first startApp starts a GameCanvas and bumps the static
 * startCount; every later startApp creates the Game screen if none is held, resumes it and makes
 * it current. pauseApp and destroyApp pause the held screen, and resetScreen drops it so the next
 * showScreen builds a new one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    private Game screen;
    public static int startCount = 0;

    public void startApp() throws MIDletStateChangeException {
        if (startCount == 0) {
            new GameCanvas(this).start();
            startCount++;
        } else {
            showScreen();
        }
    }

    public void pauseApp() {
        if (screen != null) {
            screen.pause();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (screen != null) {
            screen.pause();
            // notifyDestroyed is reached only when a screen is held; with none, destroyApp returns
            // without doing anything.
            notifyDestroyed();
        }
    }

    public void resetScreen() {
        screen = null;
    }

    public void showScreen() throws MIDletStateChangeException {
        Display display = Display.getDisplay(this);
        if (screen == null) {
            screen = new Game(this);
        }
        screen.resume();
        display.setCurrent(screen);
    }

    public void clearScreen() {
        resetScreen();
    }

    public void restoreScreen() throws MIDletStateChangeException {
        showScreen();
    }
}
