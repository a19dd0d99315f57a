/*
 * Checks that tutorial messages appear once each, in a fixed order, as the player leaves zones
 * through their gates and after finishing the course, and that none appear when the tutorial is
 * off. The leave helper walks the player out, reports any message dialog and clears it, so calls
 * can be chained.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The tutorial's steps come once each, in order, at the zone exits and after the course; 142 skips them. */
public class TutorialTest extends FarmTest {

    /** Walks the player out of a zone through its gate and returns the message text shown, or null. */
    String leave(int col, int row, int zone, int key) {
        placePlayer(col, row, zone);
        // Steps one key press at a time, at most 40, and stops as soon as a dialog opens or the
        // player's zone changes.
        for (int k = 0; k < 40 && HorseEngine.dialogKind == 0 && HorseEngine.player[11] == zone; k++) {
            hold(key, 1);
        }
        engine.update();
        String text = HorseEngine.dialogKind == 21 ? HorseEngine.dialogText : null;
        // Resets the dialog so the next call starts from a closed dialog.
        HorseEngine.dialogKind = 0;
        return text;
    }

    @Test
    public void stepsComeOnceInOrder() {
        HorseEngine.newGame();
        // Choice 0 turns the tutorial on; the first text appears at once, with hint 124 pending.
        select(0);
        assertEquals(HorseEngine.getText(123), HorseEngine.dialogText);
        assertEquals(124, HorseEngine.tutorialHint);
        press(FIRE);
        assertEquals(HorseEngine.getText(125), leave(5, 7, 1, DOWN));
        // Leaving the same zone again gives nothing, because each step is shown only once.
        assertEquals(null, leave(5, 7, 1, DOWN));
        assertEquals(HorseEngine.getText(126), leave(20, 7, 2, DOWN));
        assertEquals(HorseEngine.getText(127), leave(35, 7, 4, DOWN));
        assertEquals(HorseEngine.getText(128), leave(16, 20, 6, UP));
        assertEquals(128, HorseEngine.tutorialHint);
        // The four zone steps plus the start set the low five flag bits.
        assertEquals(0x1f, HorseEngine.tutorialFlags);
        int[] horse = HorseEngine.entities[HorseEngine.placeOccupants[HorseEngine.stableBoxes[0][0]]];
        GameCanvas.mountHorse(horse, HorseEngine.player);
        placePlayer(7, 30, 0);
        press(FIRE);
        HorseEngine.postEvent(130, 0, 0, 0);
        engine.update();
        assertEquals(HorseEngine.getText(129), HorseEngine.dialogText);
        assertEquals(130, HorseEngine.tutorialHint);
        // Finishing the course shows the last step and switches the tutorial off.
        assertFalse(HorseEngine.tutorialActive);
    }

    @Test
    public void noTutorialShowsNoStep() {
        // Flags of -1 have every bit set, so no step is ever shown and the hint stays at -1.
        assertEquals(-1, HorseEngine.tutorialFlags);
        assertEquals(null, leave(5, 7, 1, DOWN));
        assertEquals(null, leave(20, 7, 2, DOWN));
        assertEquals(-1, HorseEngine.tutorialHint);
    }
}
