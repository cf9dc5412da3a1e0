/*
 * Drives the game from a fresh start through the logos, language menu, intro, sound question,
 * title and main menu, then through the main menu's pages, by pressing keys on a Phone and reading
 * the game's statics between presses. Each test starts its own Phone, all but the last with
 * in-memory record stores so every run is a first start, and the @After method ends its frame loop
 * so the next test's MIDlet starts alone. Screen changes are checked as gameState numbers, awaited
 * rather than read at once because the frame loop runs on its own thread. The last test uses file
 * record stores and a restart to check that settings persist.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The screens before a level: start-up, the main menu and its pages, and the saved settings.
 */
public class MenuTest
{
    /**
     * Set by every test; cleared once Exit has ended the MIDlet itself.
     */
    private Phone phone;

    @After
    public void close() throws Exception
    {
        // Null after the Exit test, or when the Phone never started.
        if(phone != null)
        {
            phone.close();
        }
    }

    @Test
    public void startShowsLogosLanguagesIntroPreloadSoundQuestionTitleAndMenu() throws Exception
    {
        phone = new Phone("memory");
        // The first frames show the logo images through overlayImage in gameState 1, before the
        // language menu (80) of a first start appears.
        phone.await("the logo images", 20, () -> phone.get("GameScreen", "overlayImage") != null);
        assertEquals(1, phone.num("gameState"));
        phone.awaitState(80);
        String[][] names = (String[][])phone.get("GameScreen", "menuEntries");
        assertEquals("English", names[0][1]);
        assertEquals("Svenska", names[7][1]);
        // The cursor starts on entry 0 and wraps: UP goes 0 to 7, and three DOWNs go 7, 0, 1, 2,
        // so FIRE picks the third language.
        phone.press(Phone.UP);
        assertEquals(7, phone.num("menuIndex"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.num("menuIndex"));
        phone.press(Phone.FIRE);
        phone.awaitState(11);
        assertEquals(2, phone.num("langIndex"));
        // strings holds the chosen language's text, so entry 4 is now German.
        assertEquals("Neues Spiel", ((String[])phone.get("GameScreen", "strings"))[4]);
        // The game passes through states 26 and 4 to the sound question (12), where the cursor
        // starts on No, so FIRE turns sound off.
        phone.awaitState(26);
        phone.awaitState(4);
        phone.awaitState(12);
        phone.press(Phone.FIRE);
        phone.awaitState(2);
        assertFalse((Boolean)phone.get("GameScreen", "soundEnabled"));
        // Any key leaves the title (2) for the main menu (3), STAR included.
        phone.press(Phone.STAR);
        phone.awaitState(3);
    }

    @Test
    public void resourceBlocksAreReadWholeFromAStreamThatGivesOneByteAtATime() throws Exception
    {
        phone = new Phone("memory");
        phone.awaitState(80);
        // The filter hands back at most one byte per read call, so readFully gets all four bytes
        // only if it keeps reading until the block is full.
        phone.set("GameScreen", "dataStream", new DataInputStream(new FilterInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4}))
        {
            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                return super.read(b, off, 1);
            }
        }));
        byte[] block = new byte[4];
        // readFully is static, so invoke takes null as its target.
        phone.type("GameScreen").getMethod("readFully", byte[].class).invoke(null, block);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, block);
    }

    @Test
    public void continueIsHiddenUntilComboZeroUnlocksEveryLevelThenPicksAnUnlockedLevel() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        // With no progress the main menu uses this six-entry filtered list, without Continue.
        assertArrayEquals(new byte[] {4, 7, 9, 10, 8, 11}, (byte[])phone.get("GameScreen", "filteredMenu"));
        // Cheat combo 0 (#, *, 0, #) sets unlockedLevels to 3, every one of the three levels.
        phone.press(Phone.POUND, Phone.STAR, '0', Phone.POUND);
        assertEquals(3, phone.num("unlockedLevels"));
        // Two more frames run before the check; once progress exists filteredMenu is null and the
        // full menu, Continue first, is used.
        phone.frames(2);
        assertEquals(null, phone.get("GameScreen", "filteredMenu"));
        phone.press(Phone.FIRE);
        // Continue opens the level picker (5) on the last unlocked level, index 2; DOWN wraps it
        // to 0 and two UPs go 0, 2, 1.
        phone.awaitState(5);
        assertEquals(2, phone.num("levelIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("levelIndex"));
        phone.press(Phone.UP, Phone.UP);
        assertEquals(1, phone.num("levelIndex"));
        phone.press(Phone.FIRE);
        // The level that loads is the one chosen, index 1.
        phone.awaitPlay();
        assertEquals(1, phone.num("levelIndex"));
    }

    @Test
    public void newGameAsksOnceProgressExistsThenChoosesDifficultyAndLoadsTheLevel() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        // With no progress New game is the first entry and goes straight to the difficulty menu
        // (22), whose filtered list has three entries.
        phone.press(Phone.FIRE);
        phone.awaitState(22);
        assertEquals(3, ((byte[])phone.get("GameScreen", "filteredMenu")).length);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(3);
        // The flag makes the difficulty menu show its full list, and the combo makes progress
        // exist.
        phone.set("GameScreen", "extraDifficultyUnlocked", Boolean.TRUE);
        phone.press(Phone.POUND, Phone.STAR, '0', Phone.POUND);
        // Continue is now first, so DOWN reaches New game, which now asks for confirmation first
        // (state 10, message 5).
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitState(10);
        assertEquals(5, phone.num("confirmMessage"));
        // The left soft key answers yes.
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(22);
        assertEquals(null, phone.get("GameScreen", "filteredMenu"));
        // UP wraps from the first difficulty to the last, index 3, of the four now listed; the new
        // game starts at the first level with only one unlocked.
        phone.press(Phone.UP, Phone.FIRE);
        phone.awaitState(6);
        assertEquals(3, phone.num("difficulty"));
        assertEquals(0, phone.num("levelIndex"));
        assertEquals(1, phone.num("unlockedLevels"));
    }

    @Test
    public void optionsToggleSoundCycleDifficultyOpenLanguageAndEraseProgressBackToOptions() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        // In the filtered menu DOWN, FIRE opens the options page (16); its first FIRE turns sound
        // on, since toMenu answered No.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitState(16);
        phone.press(Phone.FIRE);
        assertTrue((Boolean)phone.get("GameScreen", "soundEnabled"));
        // DOWN moves to the difficulty item: two presses take it 0, 1, 2 and a third wraps to 0.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(2, phone.num("difficulty"));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.num("difficulty"));
        // The next item opens the language menu (80), and the right soft key returns to options.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitState(80);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(16);
        // unlockedLevels is set so there is progress to erase; the next item asks for confirmation
        // with message 25.
        phone.set("GameScreen", "unlockedLevels", 2);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitState(10);
        assertEquals(25, phone.num("confirmMessage"));
        // Yes erases progress and shows state 17, which keeps options (16) as prevState for the
        // right soft key; the options cursor must still rest on the item with id 24.
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(17);
        assertEquals(0, phone.num("unlockedLevels"));
        assertEquals(16, phone.num("prevState"));
        assertEquals(24, ((byte[])phone.get("GameScreen", "optionMenuItems"))[phone.num("menuCursor")]);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(16);
    }

    @Test
    public void helpScrollsFasterWhileDownIsHeldInfoAndBestScoresGoBackAndExitEndsTheMidlet() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        // In the six-entry menu UP wraps 0 to 5, then goes to 4, the entry with id 8, which opens
        // state 18.
        phone.press(Phone.UP, Phone.UP);
        phone.press(Phone.FIRE);
        phone.awaitState(18);
        // Without keys scrollOffset is 256 after five frames; holding DOWN for six frames must
        // carry it past 256.
        phone.frames(5);
        assertEquals(256, phone.num("scrollOffset"));
        phone.hold(Phone.DOWN, 6);
        assertTrue(phone.num("scrollOffset") > 256);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(3);
        // The next pages are each opened and left with the right soft key: states 17 and 21, the
        // second reporting three levels.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        phone.awaitState(17);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(3);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitState(21);
        assertEquals(3, phone.num("levelCount"));
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(3);
        // Exit asks for confirmation (message 39); yes ends the MIDlet, so the current MIDlet's
        // class changes, and phone is cleared so close is not run on it.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitState(10);
        assertEquals(39, phone.num("confirmMessage"));
        phone.press(Phone.SOFT_LEFT);
        phone.await("the MIDlet to end", 5, () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftBEOW"));
        phone = null;
    }

    @Test
    public void helpPageReadsCombo5AloneWhichSwitchesTheCheatUnlock() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(false);
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        phone.awaitState(18);
        // Other four-key combos do nothing on this page: the state and progress are unchanged and
        // no player exists, so no level started.
        phone.press(Phone.POUND, '0', '7', '9');
        phone.press(Phone.POUND, '3', '7', '9');
        assertEquals(18, phone.num("gameState"));
        assertEquals(0, phone.num("unlockedLevels"));
        assertEquals(null, phone.get("Actor", "player"));
        // Entering 1, *, 3, *, # flips cheatUnlocked each time.
        phone.press('1', Phone.STAR, '3', Phone.STAR, Phone.POUND);
        assertTrue((Boolean)phone.get("GameScreen", "cheatUnlocked"));
        phone.press('1', Phone.STAR, '3', Phone.STAR, Phone.POUND);
        assertFalse((Boolean)phone.get("GameScreen", "cheatUnlocked"));
    }

    @Test
    public void languageDifficultyAndUnlockedLevelsSurviveARestart() throws Exception
    {
        // Record stores left under user.home by an earlier run are removed, so this Phone is a
        // first start that shows the language menu.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        phone = new Phone("file");
        phone.awaitState(80);
        // DOWN, FIRE picks language 1; toMenu then finds the intro (11) and makes no language pick
        // of its own.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.toMenu(false);
        phone.press(Phone.POUND, Phone.STAR, '0', Phone.POUND);
        // With progress Continue comes first, so options is now the third entry; its second item
        // moves difficulty from 0 to 1.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitState(16);
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, phone.num("difficulty"));
        phone.close();
        // The second Phone reads the same files: it skips the language menu for the intro (11),
        // with all three settings restored.
        phone = new Phone("file");
        phone.awaitState(11);
        assertEquals(1, phone.num("langIndex"));
        assertEquals(1, phone.num("difficulty"));
        assertEquals(3, phone.num("unlockedLevels"));
    }

    /**
     * Deletes children before their directory, since File.delete fails on a non-empty one;
     * listFiles gives null for a plain file or a missing path, which ends the recursion. The
     * results of delete are not checked.
     */
    private static void deleteTree(File f)
    {
        File[] children = f.listFiles();
        if(children != null)
        {
            for(File c : children)
            {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
