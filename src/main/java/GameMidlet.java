import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It creates the one GameCanvas, which shows itself and runs the
 * game in its own thread.
 */
public final class GameMidlet extends MIDlet {
    static GameMidlet midlet;
    // Handed to SoundManager.init; sounds are read as resources through its class.
    static Object context;
    GameCanvas canvas;

    public GameMidlet() {
        midlet = this;
        context = this;
    }

    protected void startApp() {
        // startApp runs again after every pause; the canvas and its thread are made only once.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.initView();
        }
    }

    protected void pauseApp() {
        GameCanvas.stopAudioLoop();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        // notifyDestroyed does not call destroyApp, so it is called here first.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
