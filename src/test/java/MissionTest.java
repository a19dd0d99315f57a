/*
 * Follows mission slot 0 from a client's arrival to its end. missionOfType rebuilds the slot until
 * it holds the wanted type. The tests read these fields of missions[0]: 0 the type (0 empty, -1
 * declined), 1 the client's entity index, 3 the horse's entity id, 6 the payment on acceptance and
 * 7 the fee or reward. Fields 4 and 5 are read per type. A test stands next to the client, presses
 * FIRE, and takes the item labelled 451 to accept or 452 to decline. It then checks money,
 * activeMission and whether the entities still exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Clients arrive along the route, offers are accepted or declined, missions complete or are abandoned. */
public class MissionTest extends FarmTest {

    int[] client;
    int[] horse;

    /** Mission slot 0 gets a new client of this type. */
    void missionOfType(int type) {
        // Before rebuilding a filled slot, the horse of the mission being replaced is removed.
        while (HorseEngine.missions[0][0] != type) {
            if (HorseEngine.missions[0][0] != 0) {
                HorseEngine.removeEntity(HorseEngine.getEntity(HorseEngine.missions[0][3]));
            }
            HorseEngine.clearMission(0);
            HorseEngine.createMission(0);
        }
        // Field 1 is an entity index and field 3 an entity id, hence entities[] for one and
        // getEntity for the other.
        client = HorseEngine.entities[HorseEngine.missions[0][1]];
        horse = HorseEngine.getEntity(HorseEngine.missions[0][3]);
    }

    /** A new day brings a client (type 3 here) who walks the route nodes to the drop-off and waits. */
    void clientArrives() {
        missionOfType(3);
        assertEquals(3, horse[6]);
        // Waits up to 2000 frames for the client's field 16 to reach 2. At that point field 4's
        // low byte is 5, and the horse is not yet led (field 12 is -1).
        for (int k = 0; k < 2000 && client[16] != 2; k++) {
            run(1);
        }
        assertEquals(2, client[16]);
        assertEquals(5, client[4] & 0xff);
        assertEquals(-1, horse[12]);
        // Place 3 packs x in the high and y in the low 16 bits of its second word. The horse must
        // be within 8 pixels of it.
        run(100);
        assertTrue(HorseEngine.isNear(horse[0], horse[1], (short) (HorseEngine.places[3 * 2 + 1] >>> 16),
                (short) (HorseEngine.places[3 * 2 + 1] & 0xffff), 8));
    }

    void talkToClient() {
        // Standing 10 pixels right of the client in zone 0 lets FIRE open its menu 124.
        HorseEngine.player[0] = client[0] + 10;
        HorseEngine.player[1] = client[1];
        HorseEngine.player[11] = 0;
        press(FIRE);
        assertEquals(124, topMenu());
        // the player walks back into the house, out of the client's way
        placePlayer(5, 6, 1);
    }

    @Test
    public void aClientArrivesAndIsAcceptedThenTheMissionIsAbandonedForItsFee() {
        clientArrives();
        talkToClient();
        int money = HorseEngine.money;
        // Accepting makes slot 0 the active mission and pays field 6. It also stalls the horse in
        // one of boxes 0-9, recorded in its field 18.
        choose(451);
        assertEquals(0, HorseEngine.activeMission);
        assertEquals(money + HorseEngine.missions[0][6], HorseEngine.money);
        assertTrue(horse[18] < 10);
        assertEquals(HorseEngine.entityId(horse), HorseEngine.placeOccupants[HorseEngine.stableBoxes[horse[18]][0]]);
        // the client's horse is not the farm's to sell
        HorseEngine.horseList = new int[][] {horse};
        HorseEngine.selectedIndex = 0;
        HorseEngine.postEvent(115, 0, 0, 0);
        engine.update();
        // Event 115 opens no dialog for this horse. The client's field 16 turns 3 after acceptance
        // and returns to 0 within 600 frames, still in slot 0.
        assertEquals(0, HorseEngine.dialogKind);
        assertEquals(3, client[16]);
        run(600);
        assertEquals(0, client[16]);
        assertEquals(client, HorseEngine.entities[HorseEngine.missions[0][1]]);
        placePlayer(5, 6, 1);
        money = HorseEngine.money;
        int fee = HorseEngine.missions[0][7];
        press(FIRE);
        // Item 425, used from the house, abandons the mission. It charges the fee in field 7,
        // removes client and horse, and empties the slot.
        choose(425);
        press(FIRE);
        assertEquals(money - fee, HorseEngine.money);
        assertEquals(-1, HorseEngine.activeMission);
        assertNull(HorseEngine.getEntity(HorseEngine.entityId(horse)));
        assertEquals(-1, HorseEngine.entityId(client));
        assertEquals(0, HorseEngine.missions[0][0]);
    }

    @Test
    public void aTrainingMissionCompletesOnTheDailyCheckAndPaysItsReward() {
        clientArrives();
        talkToClient();
        choose(451);
        int reward = HorseEngine.missions[0][7];
        int money = HorseEngine.money;
        // Setting the secondary stat named by field 4 to field 5 meets the target, so only
        // courseMode holds the check back.
        GameCanvas.setSecondaryStat(horse, HorseEngine.missions[0][4], HorseEngine.missions[0][5]);
        // while the player rides the horse on the course, the check waits for another day
        GameCanvas.mountHorse(horse, HorseEngine.player);
        placePlayer(7, 30, 0);
        press(FIRE);
        assertTrue(HorseEngine.courseMode);
        HorseEngine.gameTime = 599;
        HorseEngine.tick();
        assertEquals(0, HorseEngine.activeMission);
        HorseEngine.courseMode = false;
        // With courseMode off, the tick at 1199 pays the reward, ends the mission and removes the
        // horse. The next frame shows a kind 21 dialog with the amount followed by the euro sign.
        HorseEngine.gameTime = 1199;
        HorseEngine.tick();
        assertEquals(money + reward, HorseEngine.money);
        assertEquals(-1, HorseEngine.activeMission);
        assertEquals(-1, HorseEngine.entityId(horse));
        engine.update();
        assertEquals(21, HorseEngine.dialogKind);
        assertTrue(HorseEngine.dialogText.indexOf(reward + "\u20ac") >= 0);
    }

    @Test
    public void aFoalJobLeavesTheHorseMenusAloneAndSellingABreedingJobsStallionSendsTheMareHome() {
        missionOfType(4);
        for (int k = 0; k < 2000 && client[16] != 2; k++) {
            run(1);
        }
        talkToClient();
        choose(451);
        int[] own = HorseEngine.entities[HorseEngine.placeOccupants[HorseEngine.stableBoxes[0][0]]];
        placePlayer(10, 12, 0);
        // While a type 4 job is active, event 126 for the farm's own horse must still open horse
        // menu 115.
        HorseEngine.postEvent(126, HorseEngine.entityId(own), 1, 0);
        engine.update();
        assertEquals(115, topMenu());
        press(RIGHT_SOFT);
        HorseEngine.postEvent(143, 0, 0, 0);
        engine.update();
        press(FIRE);
        // Switching to type 1 removes the type 4 horse first. For this job, field 4 is the
        // stallion's entity index.
        missionOfType(1);
        for (int k = 0; k < 2000 && client[16] != 2; k++) {
            run(1);
        }
        talkToClient();
        choose(451);
        HorseEngine.horseList = new int[][] {HorseEngine.entities[HorseEngine.missions[0][4]]};
        HorseEngine.selectedIndex = 0;
        // Selling the stallion with event 116 ends the mission and removes the mission's horse.
        HorseEngine.postEvent(116, 0, 0, 0);
        engine.update();
        assertEquals(-1, HorseEngine.activeMission);
        assertEquals(-1, HorseEngine.entityId(horse));
    }

    @Test
    public void aDeclinedClientLeavesWithItsHorseAndFreesTheSlot() {
        clientArrives();
        talkToClient();
        choose(452);
        // Declining marks the slot -1 until the client has left with its horse. It then returns to
        // 0.
        assertEquals(-1, HorseEngine.missions[0][0]);
        for (int k = 0; k < 3000 && HorseEngine.missions[0][0] != 0; k++) {
            run(1);
        }
        assertEquals(0, HorseEngine.missions[0][0]);
        assertEquals(-1, HorseEngine.entityId(client));
        assertEquals(-1, HorseEngine.entityId(horse));
    }
}
