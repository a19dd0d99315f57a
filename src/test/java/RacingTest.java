/*
 * Drives the engine through a race entry, a paid lesson and a timed course ride, using the
 * inherited key, menu and frame helpers, then checks money, engine fields and the led horse's
 * slots. Each test starts with leadFirstHorse, which mounts the horse from box 0 and moves it into
 * the player's zone just ahead of them. The race and lesson send the horse away as a companion, so
 * the tests check that the player leads nothing until the result dialog or a fetch returns it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Races, the training lesson, riding the course. */
public class RacingTest extends FarmTest {

    /**
     * Takes the occupant of box 0's place, mounts it on the player and puts it in the given zone
     * one 12-unit tile above the player, so a FIRE press at that spot acts on a led horse.
     */
    int[] leadFirstHorse(int zone) {
        int[] horse = HorseEngine.entities[HorseEngine.placeOccupants[HorseEngine.stableBoxes[0][0]]];
        GameCanvas.mountHorse(horse, HorseEngine.player);
        horse[11] = zone;
        horse[0] = HorseEngine.player[0];
        horse[1] = HorseEngine.player[1] - 12;
        return horse;
    }

    @Test
    public void aRaceEntryComesBackWithItsResultAndPrize() {
        placePlayer(5, 6, 1);
        int[] horse = leadFirstHorse(1);
        press(FIRE);
        choose(423);
        select(2);
        // Dialog kind 20 is the confirmation step, and the fee is only charged after both FIRE
        // presses accept it.
        assertEquals(20, HorseEngine.dialogKind);
        int money = HorseEngine.money;
        press(FIRE);
        press(FIRE);
        assertEquals(money - HorseEngine.raceFees[1], HorseEngine.money);
        // While racing, the horse is in zone 9 and the player leads nothing (-1).
        assertEquals(9, horse[11]);
        assertEquals(-1, HorseEngine.player[12]);
        run(1800);
        assertEquals(117, topMenu());
        // The finishing place sits in the upper 16 bits of slot 22, from 1 to 12.
        int place = horse[22] >> 16;
        assertTrue(place >= 1 && place <= 12);
        // The prize is credited on top of the fee already paid and also recorded in slot 32; the
        // horse comes back in zone 2.
        assertEquals(money - HorseEngine.raceFees[1] + HorseEngine.prizeMoney, HorseEngine.money);
        assertEquals(HorseEngine.prizeMoney, horse[32]);
        assertEquals(2, horse[11]);
        press(FIRE);
        assertEquals(0, HorseEngine.menuDepth);
    }

    @Test
    public void aLessonRaisesTheChosenSkill() {
        placePlayer(14, 22, 6);
        int[] horse = leadFirstHorse(6);
        int skill = GameCanvas.getSecondaryStat(horse, 3);
        int money = HorseEngine.money;
        press(FIRE);
        choose(436);
        assertEquals(6, topMenu());
        select(3);
        // Choosing skill 3 costs 200 at once, and slot 15 of the horse is set to 12 while the
        // lesson runs with a companion entity.
        assertEquals(money - 200, HorseEngine.money);
        assertEquals(12, horse[15]);
        assertTrue(HorseEngine.companionId >= 0);
        run(1210);
        assertTrue(GameCanvas.getSecondaryStat(horse, 3) > skill);
        assertEquals(21, HorseEngine.dialogKind);
        assertEquals(HorseEngine.getText(603), HorseEngine.dialogTitle);
        press(FIRE);
        // The horse is fetched from a different spot than the one where it was handed in, and it
        // is led again afterwards.
        placePlayer(20, 34, 6);
        press(FIRE);
        choose(437);
        assertEquals(horse, HorseEngine.entities[HorseEngine.player[12]]);
    }

    @Test
    public void aLessonRunsAloneAndEndsWhenItsHorseIsFetched() {
        placePlayer(14, 22, 6);
        int[] horse = leadFirstHorse(6);
        press(FIRE);
        choose(436);
        select(3);
        // While the horse is away, the rebuilt menu must not offer command 102, so a second lesson
        // cannot be booked.
        HorseEngine.buildMenu(101, 306);
        for (int k = 0; k < HorseEngine.itemCount; k++) {
            assertTrue(HorseEngine.itemCommands[k] != 102);
        }
        HorseEngine.postEvent(100, 6, 0, 0);
        engine.update();
        choose(437);
        // Fetching the horse early clears the course state to -1, and after it the horse settles
        // in state 3 with no lesson-result dialog.
        assertEquals(-1, HorseEngine.courseState);
        run(1300);
        assertEquals(3, horse[6]);
        assertEquals(0, HorseEngine.dialogKind);
    }

    @Test
    public void aLessonWithoutAHorseTakesNoMoney() {
        placePlayer(14, 22, 6);
        int money = HorseEngine.money;
        // Event 102 with no horse led only shows a message (kind 21), and a later skill choice
        // (event 135) charges nothing.
        HorseEngine.postEvent(102, 0, 0, 0);
        engine.update();
        assertEquals(21, HorseEngine.dialogKind);
        press(FIRE);
        HorseEngine.postEvent(135, 3, 0, 0);
        engine.update();
        assertEquals(money, HorseEngine.money);
        assertEquals(21, HorseEngine.dialogKind);
    }

    @Test
    public void aCourseRideScoresATimedJumpFaultsMissedOnesAndEndsAtTheEntrance() {
        placePlayer(7, 30, 0);
        int[] horse = leadFirstHorse(0);
        press(FIRE);
        assertTrue(HorseEngine.courseMode);
        int start = HorseEngine.courseStart;
        // Slot 13 counts the course points passed from courseStart; FIRE is pressed between the
        // third and fourth, which earns 10 points.
        while (horse[13] != start + 3) {
            run(1);
        }
        press(FIRE);
        while (horse[13] != start + 4) {
            run(1);
        }
        assertEquals(10, HorseEngine.courseScore);
        for (int k = 0; k < 2000 && !HorseEngine.courseFinished; k++) {
            run(1);
        }
        assertTrue(HorseEngine.courseFinished);
        // The two jumps the rider does not time are counted as faults, and finishing locks the
        // keys for 3000 ms.
        assertEquals(2, HorseEngine.courseFaults);
        assertTrue(HorseEngine.courseTimer > 0);
        assertEquals(3000, HorseEngine.canvas.keyLockMs);
        run(30);
        HorseEngine.postEvent(130, 0, 0, 0);
        engine.update();
        assertFalse(HorseEngine.courseMode);
        // Ending the course puts the horse at the centre of tile (8,30) and the player at tile
        // (7,30), with the horse still led; riding UP afterwards proves control is back.
        assertEquals(8 * 12 + 6, horse[0]);
        assertEquals(30 * 12 + 6, horse[1]);
        assertEquals(7 * 12 + 6, HorseEngine.player[0]);
        assertEquals(horse, HorseEngine.entities[HorseEngine.player[12]]);
        hold(UP, 24);
        run(30);
        assertTrue(horse[1] < 27 * 12);
    }
}
