import javax.microedition.lcdui.Graphics;

public final class Actor
{
    public static Actor player;
    public static Actor[] actors;
    public static int actorCount;
    public static short[][] boxes;
    public static int boxCount;
    public static int scriptTimer = -1;
    public static int levelFrames;
    public static short[][] kindData;
    public int x;
    public int z;
    public int fixedX;
    public int fixedZ;
    public int fixedStepX;
    public int fixedStepZ;
    public short pairIndex = -1;
    public int state;
    public short[] params = new short[4];
    public int flags;
    public int health;
    public int maxHealth;
    public int energy;
    public int maxEnergy;
    public int score;
    public int killCount;
    public int comboCount;
    public boolean comboActive;
    public int comboBest;
    public int treasureCount;
    public int deathCount;
    public int costume;
    public int stunTimer;
    public int invincibleTimer;

    public static void readCommonData() throws Exception
    {
        boxCount = GameScreen.readShortValue();
        int kinds = GameScreen.readSignedByte();
        kindData = new short[kinds][];
        for(int k = 0; k < kinds; k++)
        {
            kindData[k] = new short[GameScreen.readSignedByte()];
            for(int i = 0; i < kindData[k].length; i++)
            {
                kindData[k][i] = GameScreen.readShortValue();
            }
        }
    }
    public static void createActors() throws Exception { }
    public static void initLevel() { }
    public static void unloadLevel() { }
    public static void resetActors() { }
    public static void refreshList() { }
    public static void updateAll(boolean objectRunning, boolean room) { }
    public static void sortForDraw() { }
    public static void drawBack(Graphics g, int camX, int camY) { }
    public static void drawFront(Graphics g, int camX, int camY) { }
    public static void activateGroup(short[] slots, int count) { }
    public static void deactivateGroup(short[] slots, int count) { }
    public boolean hasFlag(int f) { return (flags & f) != 0; }
    public void draw(Graphics g) { }
    public void saveState() { }
    public void restoreState() { }
    public void finishScript() { }
    public void resetPlayer() { }
    public void respawn() { }
    public int computeScore() { return 0; }
    public void setAction(int action, int arg) { }
}
