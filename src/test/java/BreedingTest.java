/*
 * Drives a whole breeding cycle on the new farm from FarmTest. The two starting horses come from
 * boxes 0 and 1 and are released in zone 5. Breeding then starts from a menu, and runTo pushes the
 * clock forward in jumps of 602. The tests read HorseEngine's static breedingStage, breedingHorses
 * and foalCache. breedingHorses slots 0 and 1 hold stallion and mare, and slot 2 the foal. Stage 0
 * waits for conception, 1 follows it, and -1 marks breeding over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Parents released in the meadow, conception, the named foal, growing up; taking a parent out. */
public class BreedingTest extends FarmTest {

    /**
     * Later asserts compare by identity, so this must be the very array the engine keeps in
     * breedingHorses.
     */
    int[] stallion;
    int[] mare;

    /** Leads each starting horse into the meadow and releases it there through the meadow's menu. */
    void releaseParents() {
        // A box's first word indexes placeOccupants, which gives the entity index of the horse
        // standing in it.
        stallion = HorseEngine.entities[HorseEngine.placeOccupants[HorseEngine.stableBoxes[0][0]]];
        mare = HorseEngine.entities[HorseEngine.placeOccupants[HorseEngine.stableBoxes[1][0]]];
        placePlayer(5, 35, 5);
        int[][] parents = {stallion, mare};
        for (int k = 0; k < 2; k++) {
            GameCanvas.mountHorse(parents[k], HorseEngine.player);
            // Field 11 is the zone, as placePlayer shows for the player; the release order puts
            // the stallion in slot 0 and the mare in slot 1.
            parents[k][11] = 5;
            press(FIRE);
            choose(421);
        }
        assertSame(stallion, HorseEngine.breedingHorses[0]);
        assertSame(mare, HorseEngine.breedingHorses[1]);
    }

    /**
     * Sets the clock one below time and runs a single tick, then one engine frame that the menu
     * and dialog asserts after each call rely on.
     */
    void runTo(int time) {
        HorseEngine.gameTime = time - 1;
        HorseEngine.tick();
        engine.update();
    }

    @Test
    public void twoParentsGiveANamedFoalInItsOwnBoxThatGrowsUp() {
        releaseParents();
        press(FIRE);
        choose(433);
        assertEquals(0, HorseEngine.breedingStage);
        press(FIRE);
        GameCanvas.setStat(stallion, 6, 99);
        GameCanvas.setStat(mare, 6, 99);
        // RANDOM is seeded to 7 in FarmTest, so the number of steps is the same every run. time is
        // one step ahead when the loop ends: conception at 602 leaves it at 1204.
        int time = 602;
        while (HorseEngine.breedingStage == 0) {
            runTo(time);
            time += 602;
        }
        assertEquals(1, HorseEngine.breedingStage);
        press(FIRE);
        // This step brings the birth. Menu 112 offers a name whose index foalCache[1] holds until
        // the choice clears the cache.
        runTo(time);
        assertEquals(112, topMenu());
        int name = HorseEngine.foalCache[1];
        press(RIGHT_SOFT);
        select(1);
        int[] foal = HorseEngine.breedingHorses[2];
        assertNotNull(foal);
        assertEquals(HorseEngine.getText(HorseEngine.breedsByGender[HorseEngine.foalGender][name]), HorseEngine.horseName(foal));
        assertNull(HorseEngine.foalCache);
        assertEquals(5, foal[11]);
        // The place of box 10 keeps x in the top 16 bits of its second word, read as a signed
        // short. The foal itself takes box 2, after the parents' boxes.
        assertEquals((short) (HorseEngine.places[HorseEngine.stableBoxes[10][0] * 2 + 1] >>> 16), foal[0]);
        assertEquals(HorseEngine.entityId(foal), HorseEngine.placeOccupants[HorseEngine.stableBoxes[2][0]]);
        // After a birth at 1204, the steps 1806, 2408 and 3010 grow the foal. Its field 13 drops
        // to 0, and breeding ends with text 277.
        for (int k = 0; k < 3; k++) {
            time += 602;
            runTo(time);
        }
        assertEquals(-1, HorseEngine.breedingStage);
        assertEquals(0, foal[13]);
        assertTrue(HorseEngine.dialogText.equals(HorseEngine.getText(277)));
    }

    /** Starts breeding in the meadow's menu and lets the mare conceive. */
    void conceive() {
        releaseParents();
        press(FIRE);
        choose(433);
        press(FIRE);
        // Skips the random roll, so the birth comes at the 1204 step.
        HorseEngine.breedingStage = 1;
    }

    @Test
    public void theMareTakenOutBeforeTheBirthStillFoals() {
        conceive();
        // Taking the mare out before the birth must not stop the name menu.
        GameCanvas.mountHorse(mare, HorseEngine.player);
        runTo(1204);
        assertEquals(112, topMenu());
        select(1);
        assertNotNull(HorseEngine.breedingHorses[2]);
    }

    @Test
    public void withNoFreeBoxTheFoalIsNotKept() {
        // With two more horses beside the starting pair, no box is left for the foal. Naming it
        // then keeps no foal, ends breeding and shows text 282.
        GameCanvas.prepareHorse(GameCanvas.createHorse(-1, -1, 1), false);
        GameCanvas.prepareHorse(GameCanvas.createHorse(-1, -1, 1), false);
        conceive();
        runTo(1204);
        select(1);
        assertEquals(-1, HorseEngine.breedingStage);
        assertNull(HorseEngine.breedingHorses[2]);
        assertEquals(HorseEngine.getText(282), HorseEngine.dialogText);
    }

    @Test
    public void aFoalTakenOutBeforeItGrowsUpStillEndsBreeding() {
        conceive();
        runTo(1204);
        select(1);
        int[] foal = HorseEngine.breedingHorses[2];
        HorseEngine.postEvent(100, 5, 0, 0);
        engine.update();
        choose(434);
        select(2);
        choose(448);
        assertSame(foal, HorseEngine.entities[HorseEngine.player[12]]);
        // The growth steps run while the player holds the foal, and breeding must still end.
        for (int time = 1806; time <= 3010; time += 602) {
            runTo(time);
        }
        assertEquals(-1, HorseEngine.breedingStage);
        assertEquals(HorseEngine.getText(277), HorseEngine.dialogText);
    }

    @Test
    public void aFailedConceptionRollGoesBackToStageZero() {
        releaseParents();
        int[][] parents = {stallion, mare};
        for (int k = 0; k < 2; k++) {
            // With stats 6, 5 and 2 at 0 on both parents, the roll at 602 fails. The stage stays
            // 0, and dialogKind 0 means no dialog opened.
            GameCanvas.setStat(parents[k], 6, 0);
            GameCanvas.setStat(parents[k], 5, 0);
            GameCanvas.setStat(parents[k], 2, 0);
        }
        HorseEngine.postEvent(134, 0, 0, 0);
        engine.update();
        press(FIRE);
        runTo(602);
        assertEquals(0, HorseEngine.breedingStage);
        assertEquals(0, HorseEngine.dialogKind);
    }

    @Test
    public void takingAParentOutAtStageZeroCancelsBreeding() {
        releaseParents();
        HorseEngine.postEvent(134, 0, 0, 0);
        engine.update();
        press(FIRE);
        press(FIRE);
        choose(434);
        select(1);
        assertEquals(125, topMenu());
        choose(448);
        // Kind 20 is a yes/no dialog: FIRE confirms. Confirming clears slot 1, hands the mare to
        // the player and sets bit 16 of box 10's second word.
        assertEquals(20, HorseEngine.dialogKind);
        press(FIRE);
        assertEquals(-1, HorseEngine.breedingStage);
        assertNull(HorseEngine.breedingHorses[1]);
        assertSame(mare, HorseEngine.entities[HorseEngine.player[12]]);
        assertEquals(1, HorseEngine.stableBoxes[10][1] >> 16 & 1);
    }
}
