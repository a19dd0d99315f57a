/*
 * Checks the stable side of the game: leading horses in and out of boxes, box upkeep, buying and
 * loading supplies, the horse market, sickness warnings and the info screen. Box state lives in a
 * packed int at stableBoxes[box][1]: the low seven bits, a two-bit feed type at bit 7, seven bits
 * from bit 9, an occupied flag at bit 16, an unlocked flag at bit 17 and seven bits from bit 18.
 * The player's carried load in player[13] uses the same low layout, with bits 0-6, 7-13 and a type
 * from bit 14. Tests mix menu choices made through key presses with events posted straight to the
 * engine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leading horses, boxes, supplies and feeding, the market, needs, info. */
public class StableTest extends FarmTest {

    /**
     * Resolves a box to its horse through the box's place index and the place's occupant entity
     * index.
     */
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
        // Bit 16 of the box word is cleared while the horse is led out and set again once it is
        // put back.
        assertEquals(0, HorseEngine.stableBoxes[1][1] >> 16 & 1);
        hold(DOWN, 20);
        assertTrue(second[1] > 48);
        press(FIRE);
        choose(429);
        assertEquals(-1, HorseEngine.player[12]);
        assertEquals(1, HorseEngine.stableBoxes[1][1] >> 16 & 1);
        // A horse put back takes its x from the high 16 bits of the place's second word, read as a
        // signed short.
        assertEquals((short) (HorseEngine.places[HorseEngine.stableBoxes[1][0] * 2 + 1] >>> 16), second[0]);
    }

    @Test
    public void aBoxHorseChosenByFireIsLedOutThoughTheListChangesOnTheWay() {
        int[] second = horseInBox(1);
        // The player stands two tiles below the boxed horse in the stable zone (2), so FIRE opens
        // the box-horse menu (115) directly.
        HorseEngine.player[0] = second[0];
        HorseEngine.player[1] = second[1] + 24;
        HorseEngine.player[11] = 2;
        press(FIRE);
        assertEquals(115, topMenu());
        choose(441);
        // a menu opened on the way, such as the foal's names (121), drops the list
        HorseEngine.horseList = null;
        run(60);
        assertSame(second, HorseEngine.entities[HorseEngine.player[12]]);
    }

    @Test
    public void anArrowBreaksOffAWalkThatTheTroughBlocks() {
        placePlayer(6, 32, 5);
        press(FIRE);
        choose(435);
        choose(442);
        run(60);
        // State 4 is the walk started by choice 442; any arrow press drops it to 0 and moves the
        // player left of the tile centre.
        assertEquals(4, HorseEngine.player[6]);
        hold(LEFT, 5);
        assertEquals(0, HorseEngine.player[6]);
        assertTrue(HorseEngine.player[0] < 6 * 12 + 6);
    }

    @Test
    public void boxMenuCleansFillsAndCaresForTheHorse() {
        placePlayer(20, 7, 2);
        // The mask clears bits 18-24, so the test can see choice 442 raise that field to 99.
        HorseEngine.stableBoxes[0][1] &= 0xfe03ffff;
        // The carried load is 30 in the low field, 25 in the second field and type 2.
        HorseEngine.player[13] = 30 | 25 << 7 | 2 << 14;
        int[] horse = horseInBox(0);
        GameCanvas.setStat(horse, 3, 10);
        press(FIRE);
        choose(426);
        select(0);
        assertEquals(107, topMenu());
        choose(442);
        assertEquals(99, HorseEngine.stableBoxes[0][1] >> 18 & 0x7f);
        assertEquals(4, HorseEngine.player[6]);
        run(120);
        assertEquals(0, HorseEngine.player[6]);
        press(FIRE);
        choose(426);
        select(0);
        choose(443);
        press(FIRE);
        // Choice 443 moves the carried low amount into the box.
        assertEquals(30, HorseEngine.stableBoxes[0][1] & 0x7f);
        choose(444);
        press(FIRE);
        assertEquals(25, HorseEngine.stableBoxes[0][1] >> 9 & 0x7f);
        assertEquals(2, HorseEngine.stableBoxes[0][1] >> 7 & 3);
        // After both fills, the low 14 bits of the carried load are empty, while the type bits are
        // not checked.
        assertEquals(0, HorseEngine.player[13] & 0x3fff);
        choose(445);
        // Choice 445 raises stat 3 from 10 to 99.
        assertEquals(99, GameCanvas.getStat(horse, 3));
    }

    @Test
    public void anotherFeedAsksBeforeReplacingAndUnlockingCostsTenThousand() {
        // Box 0 already holds 20 of type 1 while the player carries 60 of type 3, so event 112
        // must ask (dialog 20) before replacing.
        HorseEngine.stableBoxes[0][1] |= 20 << 9 | 1 << 7;
        HorseEngine.player[13] = 60 << 7 | 3 << 14;
        HorseEngine.selectedBox = 0;
        HorseEngine.postEvent(112, 1, 0, 0);
        engine.update();
        assertEquals(20, HorseEngine.dialogKind);
        press(FIRE);
        assertEquals(40, HorseEngine.stableBoxes[0][1] >> 9 & 0x7f);
        assertEquals(3, HorseEngine.stableBoxes[0][1] >> 7 & 3);
        // Confirming leaves the box with 40 of type 3 and the player with 20 of the carried 60.
        assertEquals(20, HorseEngine.player[13] >> 7 & 0x7f);
        press(FIRE);
        HorseEngine.money = 12000;
        HorseEngine.postEvent(114, 0, 0, 0);
        engine.update();
        assertEquals(1, HorseEngine.stableBoxes[4][1] >> 17 & 1);
        assertEquals(99, HorseEngine.stableBoxes[4][1] >> 18 & 0x7f);
        // 12000 minus the 10000 cost leaves 2000; the first locked box (4) becomes unlocked, with
        // bits 18-24 at 99.
        assertEquals(2000, HorseEngine.money);
        HorseEngine.postEvent(114, 0, 0, 0);
        engine.update();
        // With only 2000 left, the next unlock fails with a message and box 5 stays locked.
        assertEquals(0, HorseEngine.stableBoxes[5][1] >> 17 & 1);
        assertEquals(21, HorseEngine.dialogKind);
        press(FIRE);
        for (int b = 5; b < 10; b++) {
            HorseEngine.stableBoxes[b][1] |= 1 << 17;
        }
        HorseEngine.money = 12000;
        HorseEngine.postEvent(114, 0, 0, 0);
        engine.update();
        // With boxes 5 to 9 all unlocked, there is no box left to open and no money is taken.
        assertEquals(12000, HorseEngine.money);
    }

    @Test
    public void suppliesAreBoughtLoadedAndEaten() {
        placePlayer(35, 6, 4);
        int money = HorseEngine.money;
        int oats = HorseEngine.itemCounts[1];
        press(FIRE);
        choose(431);
        select(1);
        press(FIRE);
        // One purchase of item 1 costs its listed price and adds 100 to its count.
        assertEquals(money - HorseEngine.itemPrices[1], HorseEngine.money);
        assertEquals(oats + 100, HorseEngine.itemCounts[1]);
        HorseEngine.money = 0;
        choose(431);
        select(3);
        // With no money, the purchase is refused with the dialog titled by text 304.
        assertEquals(HorseEngine.getText(304), HorseEngine.dialogTitle);
        press(FIRE);
        press(RIGHT_SOFT);
        choose(432);
        select(1);
        select(0);
        // Loading sets both carried fields to 100 and the type to 2, and the shop count is not
        // reduced.
        assertEquals(100, HorseEngine.player[13] & 0x7f);
        assertEquals(100, HorseEngine.player[13] >> 7 & 0x7f);
        select(2);
        assertEquals(2, HorseEngine.player[13] >> 14 & 0x7f);
        assertEquals(oats + 100, HorseEngine.itemCounts[1]);
        HorseEngine.postEvent(506, 0, 0, 0);
        placePlayer(34, 22, 3);
        press(FIRE);
        choose(430);
        assertEquals(600, HorseEngine.hayStock);
        int[] horse = horseInBox(0);
        HorseEngine.stableBoxes[0][1] |= 40;
        GameCanvas.setStat(horse, 1, 50);
        // Setting the time to 99 before a tick triggers the feeding step: stat 1 rises from 50 and
        // the box's low field drops below 40.
        HorseEngine.gameTime = 99;
        HorseEngine.tick();
        assertTrue(GameCanvas.getStat(horse, 1) > 50);
        assertTrue((HorseEngine.stableBoxes[0][1] & 0x7f) < 40);
    }

    @Test
    public void closedMarketBuysAtHalfPriceAndOpenMarketSellsHorses() {
        placePlayer(5, 6, 1);
        int[] horse = horseInBox(1);
        GameCanvas.computePrice(horse);
        int price = horse[21];
        int money = HorseEngine.money;
        press(FIRE);
        choose(422);
        assertEquals(113, topMenu());
        choose(439);
        select(1);
        choose(439);
        press(FIRE);
        // Selling while the market is closed pays half of the price computed into slot 21 and
        // removes the horse entity.
        assertEquals(money + price / 2, HorseEngine.money);
        assertNull(HorseEngine.getEntity(HorseEngine.entityId(horse)));
        HorseEngine.postEvent(506, 0, 0, 0);
        // One tick before the opening time, so two frames are enough to open the market.
        HorseEngine.gameTime = 12000 - 600 - 1;
        HorseEngine.menuDepth = 0;
        run(2);
        assertTrue(HorseEngine.marketOpen);
        HorseEngine.money = 100000;
        press(FIRE);
        choose(422);
        assertEquals(101, topMenu());
        choose(438);
        select(0);
        int[] bought = HorseEngine.marketHorses[0];
        choose(438);
        press(FIRE);
        assertNull(HorseEngine.marketHorses[0]);
        // The bought horse leaves the market list and fills box 1, which was freed by the sale.
        assertEquals(1, HorseEngine.stableBoxes[1][1] >> 16 & 1);
        assertSame(bought, horseInBox(1));
        // Closing the market deletes the unsold horses' entities.
        HorseEngine.gameTime = 12000 + 2400 - 1;
        HorseEngine.tick();
        assertTrue(!HorseEngine.marketOpen);
        assertNull(HorseEngine.getEntity(HorseEngine.entityId(HorseEngine.marketHorses[1])));
    }

    @Test
    public void aSickHorseGoesBackToItsBoxAndWarningsComeOnceADay() {
        int[] horse = horseInBox(0);
        placePlayer(20, 7, 2);
        // Event 126 with an entity id and 1 opens that horse's menu, as choosing it from a list
        // would.
        HorseEngine.postEvent(126, HorseEngine.entityId(horse), 1, 0);
        engine.update();
        choose(441);
        run(40);
        assertSame(horse, HorseEngine.entities[HorseEngine.player[12]]);
        GameCanvas.setStat(horse, 2, 30);
        HorseEngine.gameTime = 199;
        HorseEngine.tick();
        // Stat 2 at 30 on the tick at time 199 sends the led horse back to box 0 and raises a
        // warning dialog.
        assertEquals(-1, HorseEngine.player[12]);
        assertEquals(1, HorseEngine.stableBoxes[0][1] >> 16 & 1);
        engine.update();
        assertEquals(HorseEngine.getText(143).substring(0, 8).length(), 8);
        assertEquals(21, HorseEngine.dialogKind);
        press(FIRE);
        GameCanvas.setStat(horse, 2, 5);
        HorseEngine.gameTime = 399;
        HorseEngine.tick();
        engine.update();
        // A second low reading later the same day shows no warning.
        assertEquals(0, HorseEngine.dialogKind);
        HorseEngine.gameTime = 599;
        HorseEngine.tick();
        GameCanvas.setStat(horse, 2, 5);
        HorseEngine.gameTime = 799;
        HorseEngine.tick();
        engine.update();
        // After the day turns, a new warning naming the horse appears.
        assertEquals(21, HorseEngine.dialogKind);
        assertTrue(HorseEngine.dialogText.indexOf(HorseEngine.horseName(horse)) >= 0);
    }

    @Test
    public void infoShowsTheChosenHorse() {
        int[] horse = horseInBox(1);
        HorseEngine.postEvent(126, HorseEngine.entityId(horse), 1, 0);
        engine.update();
        choose(440);
        assertEquals(9, topMenu());
        // Choice 440 opens the info screen (9) on the chosen horse, and FIRE goes back to the list
        // (110).
        assertSame(horse, HorseEngine.infoHorse);
        press(FIRE);
        assertEquals(110, topMenu());
    }
}
