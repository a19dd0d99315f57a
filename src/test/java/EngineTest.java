/*
 * Checks the engine from a running new game: the title and main menus, walking through gate 0
 * between zones 1 and 0, pausing, and the order of queued events. Each test sends keys and frames
 * through FarmTest helpers and reads HorseEngine's static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, walking through a gate, pause and options, and the event queue. */
public class EngineTest extends FarmTest {

    @Test
    public void titleLeadsToMainMenuAndNewGameToTheHouse() {
        // Clearing these two fields makes runAction(1) start from the title. Menu 1, then menu 3
        // after FIRE, and item 1 starts the game in zone 1.
        HorseEngine.gameStarted = false;
        HorseEngine.menuDepth = 0;
        HorseEngine.runAction(1, false);
        assertEquals(1, topMenu());
        press(FIRE);
        assertEquals(3, topMenu());
        select(1);
        assertEquals(0, HorseEngine.menuDepth);
        assertEquals(1, HorseEngine.player[11]);
        assertEquals(2, HorseEngine.countHorses(5, 2, -1, true));
        // Only boxes 0-3 and 10 start open (bit 17), with 99 in the 7-bit field at bit 18. Every
        // other box has 0 in both.
        for (int b = 0; b < 11; b++) {
            boolean open = b < 4 || b == 10;
            assertEquals(open, (HorseEngine.stableBoxes[b][1] >> 17 & 1) == 1);
            assertEquals(open ? 99 : 0, HorseEngine.stableBoxes[b][1] >> 18 & 0x7f);
        }
        assertTrue(HorseEngine.money > 0 && HorseEngine.itemCounts[0] > 0);
        assertNotNull(HorseEngine.entities[HorseEngine.placeOccupants[HorseEngine.stableBoxes[1][0]]]);
    }

    @Test
    public void walkingThroughTheHouseGateOpensItChangesZoneAndClosesBehind() {
        // Twelve frames down open gate 0. Thirty more reach zone 0 with banner text 300, and 12
        // idle frames close the gate behind.
        hold(DOWN, 12);
        assertTrue(HorseEngine.isGateActive(0));
        hold(DOWN, 30);
        assertEquals(0, HorseEngine.player[11]);
        assertEquals(HorseEngine.getText(300), HorseEngine.bannerTexts[0]);
        run(12);
        assertFalse(HorseEngine.isGateActive(0));
        hold(UP, 40);
        assertEquals(1, HorseEngine.player[11]);
    }

    @Test
    public void pauseFreezesTheFarmAndTogglesSound() {
        HorseEngine.pause();
        engine.update();
        assertEquals(2, topMenu());
        int time = HorseEngine.gameTime;
        run(5);
        // gameTime stays still while paused. After item 0 resumes, it grows by one per frame, so 5
        // frames give time + 5.
        assertEquals(time, HorseEngine.gameTime);
        select(1);
        assertEquals(1, HorseEngine.options[3]);
        select(1);
        assertEquals(0, HorseEngine.options[3]);
        select(0);
        run(5);
        assertEquals(time + 5, HorseEngine.gameTime);
        press(RIGHT_SOFT);
        assertEquals(2, topMenu());
    }

    @Test
    public void eventQueueKindsRunInOrder() {
        int horse = HorseEngine.placeOccupants[HorseEngine.stableBoxes[0][0]];
        HorseEngine.openMenu(12, 301, 101, false);
        HorseEngine.openMenu(12, 302, 101, false);
        assertEquals(1, HorseEngine.menuDepth);
        HorseEngine.openMenu(12, 423, 4, false);
        HorseEngine.openMenu(12, 426, 7, false);
        // Posted in this order, 501 leaves one menu open. 21 shows a dialog that starts with the
        // box 0 horse's name, and 20 waits until FIRE dismisses it.
        HorseEngine.postEvent(501, 1, 0, 0);
        HorseEngine.postEvent(21, 61, 60, horse);
        HorseEngine.postEvent(20, 454, 114, 0);
        engine.update();
        assertEquals(1, HorseEngine.menuDepth);
        assertEquals(21, HorseEngine.dialogKind);
        assertTrue(HorseEngine.dialogText.startsWith(HorseEngine.horseName(HorseEngine.entities[horse])));
        press(FIRE);
        assertEquals(20, HorseEngine.dialogKind);
        int money = HorseEngine.money;
        // DOWN then FIRE declines kind 20, so no money moves. With 20000, accepting costs 10000
        // and opens box 4.
        press(DOWN);
        press(FIRE);
        assertEquals(money, HorseEngine.money);
        HorseEngine.money = 20000;
        HorseEngine.postEvent(20, 454, 114, 0);
        engine.update();
        press(FIRE);
        assertEquals(10000, HorseEngine.money);
        assertEquals(1, HorseEngine.stableBoxes[4][1] >> 17 & 1);
        // Event 506 closes every menu.
        HorseEngine.postEvent(506, 0, 0, 0);
        engine.update();
        assertEquals(0, HorseEngine.menuDepth);
    }
}
