import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** Starts a silent new farm (no tutorial) with a canvas for pending actions; helpers press keys and run frames. */
public abstract class FarmTest {

    static final int DOWN = -2;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int LEFT = -3;
    static final int FIRE = -5;
    static final int RIGHT_SOFT = -7;

    HorseEngine engine;

    @Before
    public void startFarm() {
        DeviceFactory.setDevice(new J2SEDevice());
        engine = new HorseEngine();
        HorseEngine.canvas = new GameCanvas(engine);
        HorseEngine.options[2] = 0;
        HorseEngine.options[3] = 0;
        HorseEngine.RANDOM.setSeed(7);
        HorseEngine.newGame();
        select(1);
        assertEquals(0, HorseEngine.menuDepth);
    }

    void press(int key) {
        engine.onKeyPressed(key);
        engine.onKeyReleased(key);
        engine.update();
    }

    /** Moves the menu cursor to the item and fires it. */
    void select(int item) {
        int depth = HorseEngine.menuDepth - 1;
        while (HorseEngine.menuSelections[depth] != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Selects the first item of the top menu whose label is this text. */
    void choose(int text) {
        int depth = HorseEngine.menuDepth - 1;
        HorseEngine.buildMenu(HorseEngine.menuStack[depth], HorseEngine.menuTitles[depth]);
        for (int k = 0; k < HorseEngine.itemCount; k++) {
            if (HorseEngine.itemLabels[k].equals(HorseEngine.getText(text))) {
                select(k);
                return;
            }
        }
        throw new AssertionError("no item " + HorseEngine.getText(text));
    }

    void hold(int key, int frames) {
        engine.onKeyPressed(key);
        run(frames);
        engine.onKeyReleased(key);
    }

    void run(int frames) {
        for (int k = 0; k < frames; k++) {
            engine.update();
        }
    }

    /** Puts the player at a tile of a zone. */
    void placePlayer(int col, int row, int zone) {
        HorseEngine.player[0] = col * 12 + 6;
        HorseEngine.player[1] = row * 12 + 6;
        HorseEngine.player[11] = zone;
    }

    int topMenu() {
        return HorseEngine.menuDepth == 0 ? -1 : HorseEngine.menuStack[HorseEngine.menuDepth - 1];
    }
}
