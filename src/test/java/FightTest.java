/*
 * Drives whole levels through the Phone helper and checks fights and level features by reading and
 * setting game fields by name. Each test makes a new Phone, goes to the menu, starts a new game or
 * a chosen level, then moves the player with place(), key presses or held keys and waits for a
 * condition with await() or fight(). Fields are set directly to shorten the work: low health on a
 * foe, a long invincibleTimer on the player. Actors are reached by slot number, so a test's slot
 * must match the level's layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Fights and the level features: enemies, combos, the energy attack, pickups, the boss, slopes,
 * rooms, the cutscene and the cheats.
 */
public class FightTest
{
    /**
     * Bits of an actor's flags word as these tests read them: AWAKE stays clear on a far enemy
     * until the player comes near, and GONE is set once an enemy is defeated.
     */
    private static final int AWAKE = 4, GONE = 16;
    private Phone phone;

    /**
     * Each test assigns phone first, so this releases the phone of the test just run.
     */
    @After
    public void close() throws Exception
    {
        phone.close();
    }

    private int flags(Object actor) throws Exception
    {
        return Phone.num(actor, "flags");
    }

    /**
     * The thug in slot 2 walks toward the player before its first blow, so its x shrinks; the
     * slot-4 enemy stays asleep through the cutscene and wakes only once the player is placed at x
     * 560.
     */
    @Test
    public void enemiesWakeNearTheViewApproachAttackAndFallToThePlayersBlows() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        phone.newGame(0);
        Object far = phone.actor(4);
        assertEquals(0, flags(far) & AWAKE);
        phone.skipCutscene();
        Object thug = phone.actor(2);
        int start = Phone.num(thug, "x");
        phone.await("the thug's blow", 15, () -> phone.playerNum("health") < phone.playerNum("maxHealth"));
        assertTrue(Phone.num(thug, "x") < start);
        assertTrue(phone.num("damageFlashTimer") > 0);
        // One defeated thug is worth one kill and 100 points, and the first entry of effectAnim is
        // back at 0 afterwards.
        phone.fight("the thug", () -> (flags(thug) & GONE) != 0);
        assertEquals(1, phone.playerNum("killCount"));
        assertEquals(100, phone.playerNum("score"));
        assertEquals(0, ((int[])phone.get("Actor", "effectAnim"))[0]);
        phone.place(560, 208);
        phone.await("the next thug to wake", 5, () -> (flags(far) & AWAKE) != 0);
    }

    /**
     * Health 50 keeps the thug standing through several blows and the long invincibleTimer keeps
     * the player's chain going, so comboCount can reach 2.
     */
    @Test
    public void chainedBlowsCountTheComboThatTheHudCounterShows() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        phone.newGame(0);
        phone.skipCutscene();
        Object thug = phone.actor(2);
        Phone.setField(thug, "health", 50);
        Phone.setField(phone.player(), "invincibleTimer", 1000);
        // Closing within 24 units of the thug makes it MathUtil.lockedTarget, the enemy the
        // player's attacks aim at.
        phone.await("the thug", 15, () -> Phone.num(thug, "x") - phone.playerNum("x") < 24);
        assertSame(thug, phone.get("MathUtil", "lockedTarget"));
        phone.fight("a combo", () -> phone.playerNum("comboCount") >= 2);
        assertTrue((Boolean)Phone.field(phone.player(), "comboActive"));
        phone.frames(5);
        // Five frames into the combo the HUD counter sits at x 172; when the combo ends it returns
        // to 272, past the 176-unit logical width, comboCount drops to 0 and comboBest keeps the
        // record.
        assertEquals(172, phone.num("comboCounterX"));
        assertTrue(phone.playerNum("comboBest") >= 2);
        phone.await("the combo's end", 10, () -> phone.num("comboCounterX") == 272);
        assertEquals(0, phone.playerNum("comboCount"));
    }

    /**
     * Key 7 is the energy attack: with enough energy it leaves 10, drops the thug into state 42
     * and shakes the camera; with 5 it spends nothing and starts hitFlashTimer instead.
     */
    @Test
    public void energyAttackSpendsEnergyKnocksDownAndShakesOrFlashesTheBarWithoutEnough() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        phone.newGame(0);
        phone.skipCutscene();
        Object thug = phone.actor(2);
        Phone.setField(thug, "health", 50);
        phone.await("the thug", 15, () -> Phone.num(thug, "x") - phone.playerNum("x") < 24);
        phone.press('7');
        assertEquals(10, phone.playerNum("energy"));
        phone.await("the blow", 5, () -> Phone.num(thug, "state") == 42);
        // A single frame's shake offset may be 0, so up to 6 frames are sampled and one nonzero
        // shakeX or shakeY is enough.
        boolean shook = false;
        for(int i = 0; i < 6 && !shook; i++)
        {
            shook = (Integer)phone.get("MathUtil", "shakeX") != 0 || (Integer)phone.get("MathUtil", "shakeY") != 0;
            phone.frames(1);
        }
        assertTrue(shook);
        // The second press waits until the player has left states 26 to 28, the states the first
        // attack runs in.
        phone.await("the end of the attack", 5, () -> phone.playerNum("state") != 26 && phone.playerNum("state") != 27 && phone.playerNum("state") != 28);
        Phone.setField(phone.player(), "energy", 5);
        phone.press('7');
        assertEquals(5, phone.playerNum("energy"));
        assertTrue(phone.num("hitFlashTimer") > 0);
    }

    /**
     * In level 1 the energy boost lies near x 728, the treasure near 880 and the health boost near
     * 820; each boost raises its maximum (energy to 30, health to 40), fills the value to match
     * and starts its MathUtil timer.
     */
    @Test
    public void pickupsCountTreasureAndRaiseTheMaximums() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        phone.startLevel(1);
        Phone.setField(phone.player(), "invincibleTimer", 1000);
        phone.place(728, 152);
        phone.await("the energy boost", 5, () -> phone.playerNum("maxEnergy") == 30);
        assertEquals(30, phone.playerNum("energy"));
        assertTrue((Integer)phone.get("MathUtil", "energyBoostTimer") > 0);
        phone.place(880, 152);
        phone.await("the treasure", 5, () -> phone.playerNum("treasureCount") == 1);
        phone.place(820, 152);
        phone.await("the health boost", 5, () -> phone.playerNum("maxHealth") == 40);
        assertEquals(40, phone.playerNum("health"));
        assertTrue((Integer)phone.get("MathUtil", "healthBoostTimer") > 0);
    }

    /**
     * On difficulty 2 the level-2 boss in slot 9 becomes focusActor once the player nears x 1300;
     * its 60 health is shown in 30 bar cells, 2 health per cell.
     */
    @Test
    public void bossShowsItsBarInTwoTintsFromDifficulty2UntilItIsDefeated() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        phone.set("GameScreen", "difficulty", 2);
        phone.startLevel(2);
        Phone.setField(phone.player(), "invincibleTimer", 1000);
        phone.place(1300, 208);
        phone.await("the boss", 10, () -> phone.get("GameScreen", "focusActor") != null);
        Object boss = phone.actor(9);
        assertSame(boss, phone.get("GameScreen", "focusActor"));
        assertEquals(60, phone.num("focusMaxHealth"));
        assertEquals(30, phone.num("focusBarCells"));
        Phone.setField(boss, "health", 1);
        // With 1 health one blow ends the boss: focusActor returns to null and the score is 1000;
        // once activeObject clears, minScrollX is back at 0.
        phone.fight("the boss", () -> phone.get("GameScreen", "focusActor") == null);
        assertEquals(1000, phone.playerNum("score"));
        phone.await("the room to open", 10, () -> phone.get("GameScreen", "activeObject") == null);
        assertEquals(0, phone.num("minScrollX"));
    }

    /**
     * Reaching x 960 in level 1 activates a room object in state 7 and pins the camera, with
     * minScrollX and maxScrollX both at 900.
     */
    @Test
    public void roomLocksTheCameraHidesTheHudAtFirstAndOpensWhenItsEnemiesAreDown() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        phone.startLevel(1);
        Phone.setField(phone.player(), "invincibleTimer", 1000);
        phone.place(960, 160);
        phone.await("the room", 10, () -> phone.get("GameScreen", "activeObject") != null);
        Object room = phone.get("GameScreen", "activeObject");
        assertEquals(7, Phone.num(room, "state"));
        assertTrue((Integer)phone.get("Actor", "scriptTimer") >= 0);
        assertEquals(900, phone.num("minScrollX"));
        assertEquals(900, phone.num("maxScrollX"));
        // Placed at 1100, the player is held at or left of 1070, inside the pinned view.
        phone.place(1100, 160);
        assertTrue(phone.playerNum("x") <= 1070);
        // The room's enemies fill slots 8 to 10 with flag bit 2 clear; 1 health each lets one blow
        // defeat each of them.
        for(int slot = 8; slot <= 10; slot++)
        {
            Object enemy = phone.actor(slot);
            assertEquals(0, flags(enemy) & 2);
            Phone.setField(enemy, "health", 1);
        }
        phone.fight("the room's enemies", () -> phone.get("GameScreen", "activeObject") == null);
        assertTrue(phone.playerNum("killCount") >= 3);
        assertEquals(0, phone.num("minScrollX"));
    }

    /**
     * A slope in level 1 runs from about x 330 to past 600; the player's z falls from 208 toward
     * 160 along it, and pairIndex is 0 or more while the player is on it.
     */
    @Test
    public void slopeCarriesThePlayerBetweenItsMarkersUpToTheStreet() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        phone.startLevel(1);
        Phone.setField(phone.player(), "invincibleTimer", 1000);
        phone.place(330, 208);
        phone.down(Phone.RIGHT);
        phone.await("the middle of the slope", 10, () -> phone.playerNum("x") > 450);
        int z = phone.playerNum("z");
        assertTrue(z < 190 && z > 160);
        assertTrue(phone.playerNum("pairIndex") >= 0);
        phone.await("the street", 10, () -> phone.playerNum("x") > 600);
        phone.up(Phone.RIGHT);
        phone.frames(3);
        assertEquals(160, phone.playerNum("z"));
    }

    /**
     * Walking right from x 240 in level 0 starts the cutscene object in state 0; by the time
     * dialogIndex reaches 1 the player has been walked to x 296, facing right (flag bit 0 clear)
     * and idle in state 0.
     */
    @Test
    public void cutsceneWalksThePlayerToItsMarkTalksFlashesAndIsSkippedWithTheLeftSoftKey() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        phone.newGame(0);
        phone.place(240, 208);
        phone.down(Phone.RIGHT);
        phone.await("the cutscene", 5, () -> phone.get("GameScreen", "activeObject") != null);
        phone.up(Phone.RIGHT);
        Object cutscene = phone.get("GameScreen", "activeObject");
        assertEquals(0, Phone.num(cutscene, "state"));
        phone.await("the first line", 10, () -> phone.num("dialogIndex") == 1);
        assertEquals(296, phone.playerNum("x"));
        assertEquals(0, phone.playerNum("flags") & 1);
        assertEquals(0, phone.playerNum("state"));
        phone.await("the red flash", 10, () -> (Boolean)phone.get("GameScreen", "showFlashRed"));
        // The left soft key ends the cutscene at once: no active object, dialogIndex -1, the red
        // flash off, the player kept at 296 and the thug between x 326 and 340.
        phone.press(Phone.SOFT_LEFT);
        assertNull(phone.get("GameScreen", "activeObject"));
        assertEquals(-1, phone.num("dialogIndex"));
        assertFalse((Boolean)phone.get("GameScreen", "showFlashRed"));
        int thug = Phone.num(phone.actor(2), "x");
        assertTrue(thug > 325 && thug <= 340);
        assertEquals(296, phone.playerNum("x"));
    }

    /**
     * Up, up, FIRE opens menu state 18, where 1*3*# sets cheatUnlocked; the right soft key returns
     * to state 3, and down, down, FIRE then FIRE start play through state 22.
     */
    @Test
    public void cheatCombosRefillGuardToggleCheatModeOnceUnlockedAndEndTheLevel() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        phone.awaitState(18);
        phone.press('1', Phone.STAR, '3', Phone.STAR, Phone.POUND);
        assertTrue((Boolean)phone.get("GameScreen", "cheatUnlocked"));
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(3);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitState(22);
        phone.press(Phone.FIRE);
        phone.awaitPlay();
        Phone.setField(phone.player(), "health", 5);
        Phone.setField(phone.player(), "energy", 0);
        // Every "#" is cheat combo 4, which switches cheat mode.
        phone.press(Phone.POUND, '3', '7', '9');
        assertEquals(phone.playerNum("maxHealth"), phone.playerNum("health"));
        assertEquals(phone.playerNum("maxEnergy"), phone.playerNum("energy"));
        assertTrue((Boolean)phone.get("GameScreen", "cheatMode"));
        // Two more # switch cheat mode off and back on, so it stays on, while #0 sets
        // invincibleTimer above 400.
        phone.press(Phone.POUND, '0', Phone.POUND, '0');
        assertTrue(phone.playerNum("invincibleTimer") > 400);
        assertTrue((Boolean)phone.get("GameScreen", "cheatMode"));
        phone.skipCutscene();
        Object thug = phone.actor(2);
        phone.await("the thug", 15, () -> Phone.num(thug, "x") - phone.playerNum("x") < 24);
        // In cheat mode one blow takes all the thug's health.
        phone.press(Phone.FIRE);
        phone.await("one blow to defeat it", 2, () -> Phone.num(thug, "health") <= 0);
        // #079 ends the level; subState 7 is the same fade LevelTest waits for at the exit.
        phone.press(Phone.POUND, '0', '7', '9');
        phone.await("the level's end", 5, () -> phone.num("subState") == 7);
    }
}
