/*
 * Checks when the game's music plays, by reading the song number and the MMAPI Player that
 * GameScreen keeps in its statics after driving the menus with a Phone. A song starts only after
 * the sound question is answered yes, stops when the screen is hidden or sound is turned off, and
 * starts again when the screen is shown or sound is turned back on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/**
 * The songs play through MicroEmulator's MIDI player, on the silent sound stand-in.
 */
public class MusicTest
{
    private Phone phone;

    @After
    public void close() throws Exception
    {
        phone.close();
    }

    /**
     * Gives -1 when no player exists, otherwise the MMAPI state, where 400 is STARTED and 200 is
     * REALIZED.
     */
    private int playerState() throws Exception
    {
        Object player = phone.get("GameScreen", "currentPlayer");
        // javax.* classes come from the emulator's own class loader, so the type is shared.
        return player == null ? -1 : ((javax.microedition.media.Player)player).getState();
    }

    @Test
    public void titleSongPlaysAfterYesStopsWhileHiddenAndPlaysAgainWhenShown() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(true);
        assertEquals(0, phone.num("currentSong"));
        assertEquals(400, playerState());
        // hideNotify and showNotify are called directly on the MIDlet's listener, as the display
        // does when the screen is hidden and shown.
        Object screen = phone.screen();
        phone.call(screen, "GameScreen", "hideNotify");
        assertEquals(-1, phone.num("currentSong"));
        assertEquals(200, playerState());
        // The stopped player is kept so that, once showNotify has replaced it, its MIDI sequencer
        // can be checked closed.
        Object stopped = phone.get("GameScreen", "currentPlayer");
        phone.call(screen, "GameScreen", "showNotify");
        assertEquals(0, phone.num("currentSong"));
        assertEquals(400, playerState());
        assertFalse("the replaced player's sequencer is closed", ((javax.sound.midi.Sequencer)Phone.field(stopped, "sequencer")).isOpen());
    }

    @Test
    public void soundOffInOptionsStopsTheSongAndOnPlaysTheTitleSongAgain() throws Exception
    {
        phone = new Phone("memory");
        phone.toMenu(true);
        // Options is the second entry of the filtered menu; its first item switches sound off and
        // then on again.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitState(16);
        phone.press(Phone.FIRE);
        assertEquals(-1, phone.num("currentSong"));
        assertEquals(200, playerState());
        phone.press(Phone.FIRE);
        assertEquals(0, phone.num("currentSong"));
        assertEquals(400, playerState());
    }

    @Test
    public void answeringNoPlaysNothing() throws Exception
    {
        // With the answer No no song is chosen and no player is made.
        phone = new Phone("memory");
        phone.toMenu(false);
        assertEquals(-1, phone.num("currentSong"));
        assertNull(phone.get("GameScreen", "currentPlayer"));
    }
}
