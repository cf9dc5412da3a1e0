import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packed MIDlet in MicroEmulator's Headless mode in this process, presses keys through
 * its display, and reads and calls the game's statics, which live in the MIDlet's class loader.
 */
public class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, POUND = 35;
    private final ClassLoader loader;

    /**
     * rms is "memory" or "file" (kept under user.home, set by the build to target/home).
     */
    public Phone(String rms) throws Exception
    {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--resizableDevice", "352", "416",
                "--propertiesjad", "src/main/MANIFEST.MF", "GloftBEOW"});
        Object midlet = MIDletBridge.getCurrentMIDlet();
        if(midlet == null || midlet == before || !midlet.getClass().getName().equals("GloftBEOW"))
        {
            throw new IllegalStateException("the MIDlet did not start: " + midlet);
        }
        loader = midlet.getClass().getClassLoader();
    }

    public Class<?> type(String name) throws Exception
    {
        return loader.loadClass(name);
    }

    public Object get(String className, String field) throws Exception
    {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public int num(String field) throws Exception
    {
        return num("GameScreen", field);
    }

    public int num(String className, String field) throws Exception
    {
        return ((Number)get(className, field)).intValue();
    }

    public void set(String className, String field, Object value) throws Exception
    {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * A field of an object of the game, such as Actor.player's.
     */
    public static Object field(Object target, String name) throws Exception
    {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static void setField(Object target, String name, Object value) throws Exception
    {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    public Object call(Object target, String className, String method) throws Exception
    {
        Method m = type(className).getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    public Object screen() throws Exception
    {
        return get("GloftBEOW", "listener");
    }

    public void down(int key)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public void up(int key)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /**
     * Presses and releases one key, then waits three frames, so each press is a frame's edge of
     * its own.
     */
    public void press(int... keys) throws Exception
    {
        for(int key : keys)
        {
            down(key);
            up(key);
            frames(3);
        }
    }

    /**
     * Holds a key for a number of frames.
     */
    public void hold(int key, int count) throws Exception
    {
        down(key);
        frames(count);
        up(key);
        frames(2);
    }

    public void frames(int count) throws Exception
    {
        int start = num("frameCounter");
        long end = System.currentTimeMillis() + 2000 + count * 200L;
        while(num("frameCounter") < start + count && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public void await(String what, int seconds, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + num("gameState")
                        + ", subState " + num("subState") + ")");
            }
            Thread.sleep(20);
        }
    }

    public void awaitState(int state) throws Exception
    {
        await("gameState " + state, 40, () -> num("gameState") == state);
    }

    /**
     * From the start to the main menu: the language menu on a first start (left soft key picks the
     * language under the cursor), the intro pages and the preload, then the sound question
     * answered with the given choice (the cursor starts on No) and any key on the title.
     */
    public void toMenu(boolean sound) throws Exception
    {
        await("language menu or intro", 40, () -> num("gameState") == 80 || num("gameState") == 11);
        if(num("gameState") == 80)
        {
            press(SOFT_LEFT);
        }
        awaitState(12);
        if(sound)
        {
            press(DOWN);
        }
        press(FIRE);
        awaitState(2);
        press(FIRE);
        awaitState(3);
        frames(2);
    }

    /**
     * From the main menu of a first start: New game on the given difficulty, then the intro text
     * skipped with the left soft key, until play runs.
     */
    public void newGame(int difficulty) throws Exception
    {
        press(FIRE);
        awaitState(22);
        for(int i = 0; i < difficulty; i++)
        {
            press(DOWN);
        }
        press(FIRE);
        awaitPlay();
    }

    /**
     * From the main menu of a first start: cheat combo 0 unlocks every level, then Continue opens
     * the level picker (on the last level), which starts the given level.
     */
    public void startLevel(int level) throws Exception
    {
        press(POUND, STAR, '0', POUND);
        frames(2);
        press(FIRE);
        awaitState(5);
        for(int i = num("levelIndex"); i > level; i--)
        {
            press(UP);
        }
        press(FIRE);
        awaitPlay();
    }

    public Object actor(int slot) throws Exception
    {
        return ((Object[])get("Actor", "actors"))[slot];
    }

    public static int num(Object target, String field) throws Exception
    {
        return ((Number)field(target, field)).intValue();
    }

    /**
     * Presses fire every three frames until the condition holds.
     */
    public void fight(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out fighting for " + what);
            }
            press(FIRE);
        }
    }

    /**
     * Waits for a level's intro text, skips it and waits for play.
     */
    public void awaitPlay() throws Exception
    {
        await("the intro text", 40, () -> num("gameState") == 7 && num("subState") == 9);
        press(SOFT_LEFT);
        await("play", 5, () -> num("subState") == 1);
    }

    public Object player() throws Exception
    {
        return get("Actor", "player");
    }

    public int playerNum(String field) throws Exception
    {
        return ((Number)field(player(), field)).intValue();
    }

    /**
     * Moves the player to world position (x, z) between two frames.
     */
    public void place(int x, int z) throws Exception
    {
        Object p = player();
        setField(p, "x", x);
        setField(p, "z", z);
        setField(p, "fixedX", x << 8);
        setField(p, "fixedZ", z << 8);
        frames(2);
    }

    /**
     * In the first level: moves the player past the trigger of the opening cutscene and skips
     * the cutscene with the left soft key.
     */
    public void skipCutscene() throws Exception
    {
        place(280, 208);
        await("the cutscene", 5, () -> get("GameScreen", "activeObject") != null);
        press(SOFT_LEFT);
        await("the end of the cutscene", 5, () -> get("GameScreen", "activeObject") == null);
    }

    /**
     * Ends the MIDlet's frame loop, as Exit does, so the next Phone starts alone.
     */
    public void close() throws Exception
    {
        set("GameScreen", "exitRequested", Boolean.TRUE);
        Thread.sleep(300);
    }
}
