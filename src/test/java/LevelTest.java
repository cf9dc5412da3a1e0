/*
 * Plays levels end to end through Phone: walking, jumping and attacking in level 0, reaching the
 * exit and its statistics, the ending after the last level, losing lives and the pause menu.
 * gameState values stand for screens (3 the main menu, 7 play, 8 pause, 10 a confirmation) and
 * subState for steps within a screen, such as 7 for the exit's fade and 8 for the statistics
 * during play. walkToExit() skips the cutscene first, so nothing stops the walk to the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Playing a level: the player on the map, finishing and losing levels, the pause menu and the
 * ending.
 */
public class LevelTest
{
    private Phone phone;

    @After
    public void close() throws Exception
    {
        phone.close();
    }

    /**
     * Walks onto the exit of the first level from just before it.
     */
    private void walkToExit() throws Exception
    {
        phone.skipCutscene();
        // x 1530 is just short of level 0's exit; holding right reaches it and starts the fade in
        // subState 7.
        phone.place(1530, 208);
        phone.down(Phone.RIGHT);
        phone.await("the fade out", 10, () -> phone.num("subState") == 7);
        phone.up(Phone.RIGHT);
    }

    @Test
    public void playerWalksJumpsLandsAndAttacksWhileTheCameraFollows() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(true);
        phone.newGame(0);
        // Play runs song 2, and the player starts on the ground at z 208.
        assertEquals(2, phone.num("currentSong"));
        assertEquals(208, phone.playerNum("z"));
        phone.hold(Phone.RIGHT, 70);
        assertTrue("the wall at x 192 stops the player", phone.playerNum("x") > 150 && phone.playerNum("x") < 192);
        assertTrue(phone.num("cameraX") > 50);
        assertEquals(0, phone.playerNum("flags") & 1);
        // A short hold left turns the player: flag bit 0 set means facing left.
        phone.hold(Phone.LEFT, 2);
        assertEquals(1, phone.playerNum("flags") & 1);
        // The camera keeps its y through the jump, which lifts the player above z 200 before it
        // lands back at 208 in state 0.
        int cameraY = phone.num("cameraY");
        phone.down(Phone.UP);
        phone.await("the jump", 5, () -> phone.playerNum("state") == 6);
        phone.up(Phone.UP);
        phone.frames(3);
        assertTrue(phone.playerNum("z") < 200);
        assertEquals(cameraY, phone.num("cameraY"));
        phone.await("the landing", 5, () -> phone.playerNum("z") == 208 && phone.playerNum("state") == 0);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.num("lastPortrait"));
    }

    @Test
    public void exitShowsTheStatisticsAndTheNextLevelStartsFromTheSavedMaximums() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        phone.newGame(0);
        // Raising maxHealth before the exit checks that the level's end saves it in
        // levelMaxHealth[0] and the next level starts from it with health filled to 40.
        Phone.setField(phone.player(), "maxHealth", 40);
        walkToExit();
        phone.await("the statistics", 10, () -> phone.num("subState") == 8);
        assertEquals(2, phone.num("unlockedLevels"));
        // For scale, MathUtil.timeBonus pays 51 points per second under the 240 s par: 43 seconds
        // in gives (240 − 43) × 51 = 10047.
        short best = ((short[])phone.get("GameScreen", "levelBestScores"))[0];
        assertTrue(best > 10000);
        assertEquals(best, phone.playerNum("score"));
        assertEquals(40, ((short[])phone.get("GameScreen", "levelMaxHealth"))[0]);
        // The statistics screen keeps animTick running: 10 frames add at least 10.
        phone.frames(10);
        assertTrue(phone.num("animTick") >= 10);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(6);
        phone.awaitPlay();
        assertEquals(1, phone.num("levelIndex"));
        assertEquals(40, phone.playerNum("maxHealth"));
        assertEquals(40, phone.playerNum("health"));
    }

    @Test
    public void afterTheLastLevelTheEndingShowsTotalsStoryRanksResultThenCreditsAndMenu() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(true);
        phone.newGame(2);
        // Levels 0 to 2 are ended in turn; after the third the statistics lead to the ending
        // rather than play, so awaitPlay is skipped there.
        for(int level = 0; level < 3; level++)
        {
            // Cheat combo 1 ends the level as its exit does.
            phone.press(Phone.POUND, '0', '7', '9');
            phone.await("the statistics", 10, () -> phone.num("subState") == 8);
            phone.press(Phone.SOFT_LEFT);
            if(level < 2)
            {
                phone.awaitPlay();
            }
        }
        // State 24 comes first, with extraDifficultyUnlocked now set by finishing on difficulty 2.
        phone.awaitState(24);
        assertTrue((Boolean)phone.get("GameScreen", "extraDifficultyUnlocked"));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(23);
        // No enemy or treasure was taken, so both totals are 0; the | breaks the lines when
        // Sprite.drawText shows the text.
        assertEquals("Enemies defeated: 0|Treasures found: 0", phone.get("GameScreen", "endingText"));
        assertEquals(77, phone.num("endingType"));
        // DOWN is held while the story runs; the ranks follow in subState 2, where scrollOffset
        // changes between them, then the result in subState 3 with song 5.
        phone.down(Phone.DOWN);
        phone.await("the ranks", 60, () -> phone.num("subState") == 2);
        phone.up(Phone.DOWN);
        int first = phone.num("scrollOffset");
        phone.await("the ranks to alternate", 5, () -> phone.num("scrollOffset") != first);
        phone.await("the result", 20, () -> phone.num("subState") == 3);
        phone.frames(2);
        assertEquals(5, phone.num("currentSong"));
        phone.press(Phone.SOFT_LEFT);
        // The credits in state 19 include strings[37]; state 13 follows, then the menu in state 3
        // with song 0.
        phone.awaitState(19);
        assertTrue(((String[])phone.get("GameScreen", "strings"))[37].startsWith("Version 1.0.0"));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(13);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(3);
        assertEquals(0, phone.num("currentSong"));
    }

    @Test
    public void losingALifeRestartsTheLevelAtItsLastCheckpointWithItsGainsThenAndItsSong() throws Exception
    {
        // Difficulty 1 starts with 10 lives.
        phone = new Phone("memory");
        phone.toMenu(true);
        phone.newGame(1);
        assertEquals(10, phone.num("lives"));
        phone.skipCutscene();
        // Standing at x 808 records checkpoint column 50 for level 0; the pickups at 904 and 1032
        // then raise maxHealth to 40 and treasureCount to 1.
        phone.place(808, 208);
        assertEquals(50, ((short[])phone.get("GameScreen", "checkpointColumn"))[0]);
        Phone.setField(phone.player(), "invincibleTimer", 1000);
        phone.place(904, 208);
        phone.await("the health boost", 5, () -> phone.playerNum("maxHealth") == 40);
        phone.place(1032, 176);
        phone.await("the treasure", 5, () -> phone.playerNum("treasureCount") == 1);
        // With invincibility off and 1 health at x 488, the next hit costs a life: state 9, 9
        // lives and deathCount 1.
        Phone.setField(phone.player(), "invincibleTimer", 0);
        phone.place(488, 208);
        Phone.setField(phone.player(), "health", 1);
        phone.awaitState(9);
        assertEquals(9, phone.num("lives"));
        assertEquals(1, phone.playerNum("deathCount"));
        phone.press(Phone.SOFT_LEFT);
        // The restart puts the player back at 808 with the checkpoint's values, not the later
        // gains: maxHealth 30, no treasure and bit 16 of the slot-6 actor clear again, while
        // deathCount stays 1 and song 2 plays.
        phone.await("play", 5, () -> phone.num("gameState") == 7 && phone.num("subState") == 1);
        assertEquals(808, phone.playerNum("x"));
        assertEquals(30, phone.playerNum("maxHealth"));
        assertEquals(30, phone.playerNum("health"));
        assertEquals(0, phone.playerNum("treasureCount"));
        assertEquals(1, phone.playerNum("deathCount"));
        assertEquals(0, Phone.num(phone.actor(6), "flags") & 16);
        assertEquals(2, phone.num("currentSong"));
    }

    @Test
    public void losingTheOnlyLifeOnDifficulty3EndsInGameOverThenTheMenu() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        // The fourth difficulty is there once a game was finished on difficulty 2.
        phone.set("GameScreen", "extraDifficultyUnlocked", Boolean.TRUE);
        phone.newGame(3);
        // Difficulty 3 starts with a single life, so one loss leads to state 20; the wipe is done
        // once animTick reaches scrollOffset, and the left soft key returns to the menu.
        assertEquals(1, phone.num("lives"));
        phone.skipCutscene();
        phone.place(488, 208);
        Phone.setField(phone.player(), "health", 1);
        phone.awaitState(20);
        phone.await("the game over wipe", 10, () -> phone.num("animTick") >= phone.num("scrollOffset"));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(3);
    }

    @Test
    public void pauseMenuResumesRestartsWithTheSongAndQuitsAndHidingDuringPlayOpensIt() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(true);
        phone.newGame(0);
        // The left soft key in play opens pause (state 8) and FIRE resumes; hiding and then
        // showing the screen during play opens pause again.
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(8);
        phone.press(Phone.FIRE);
        phone.awaitState(7);
        Object screen = phone.screen();
        phone.call(screen, "GameScreen", "hideNotify");
        phone.call(screen, "GameScreen", "showNotify");
        phone.awaitState(8);
        // Moving the player away from x 40 makes the restart visible in its x.
        phone.place(200, 160);
        // The second pause item asks to restart with confirmMessage 16, the third to quit with 40;
        // the left soft key confirms each one.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitState(10);
        assertEquals(16, phone.num("confirmMessage"));
        phone.press(Phone.SOFT_LEFT);
        phone.await("the restart", 5, () -> phone.num("gameState") == 7 && phone.num("subState") == 1);
        assertEquals(40, phone.playerNum("x"));
        assertEquals(2, phone.num("currentSong"));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(8);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitState(10);
        assertEquals(40, phone.num("confirmMessage"));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(3);
    }
}
