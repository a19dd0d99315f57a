import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3 leading horses, J4 boxes, J5 supplies and feeding, J6 market, J13 needs, J14 info. */
public class StableTest extends FarmTest {

    int[] horseInBox(int box) {
        return HorseEngine.entities[HorseEngine.placeOccupants[HorseEngine.stableBoxes[box][0]]];
    }

    @Test
    public void theSecondStableHorseIsLedOutAndPutBack() {
        placePlayer(20, 7, 2);
        int[] second = horseInBox(1);
        press(FIRE);
        assertEquals(101, topMenu());
        choose(427);
        select(1);
        assertEquals(115, topMenu());
        choose(441);
        run(60);
        assertSame(second, HorseEngine.entities[HorseEngine.player[12]]);
        assertEquals(3, second[6]);
        assertEquals(0, HorseEngine.stableBoxes[1][1] >> 16 & 1);
        hold(DOWN, 20);
        assertTrue(second[1] > 48);
        press(FIRE);
        choose(429);
        assertEquals(-1, HorseEngine.player[12]);
        assertEquals(1, HorseEngine.stableBoxes[1][1] >> 16 & 1);
        assertEquals((short) (HorseEngine.places[HorseEngine.stableBoxes[1][0] * 2 + 1] >>> 16), second[0]);
    }
}
