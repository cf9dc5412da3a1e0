/**
 * Scoring rules and the effect timers that the actors set and the HUD reads.
 */
public final class MathUtil
{
    /**
     * The enemy the player's attacks aim at, or null.
     */
    public static Actor lockedTarget;
    public static int healthBoostTimer;
    public static int energyBoostTimer;
    /**
     * Camera offset of a screen shake, added by updateCamera().
     */
    public static int shakeX;
    public static int shakeY;
    
    /**
     * String index of the rank for a level score: 67 for the lowest up to 72 for 12000 or more.
     */
    public static int rankIndex(int score)
    {
        int rank = score / 2400;
        if(rank > 5)
        {
            rank = 5;
        }
        return 67 + rank;
    }
    
    /**
     * 51 points for each second left of the level's par time of 240 s. A frame is 68 ms, so 15
     * frames make about one second.
     */
    public static int timeBonus()
    {
        int left = 240 - Actor.levelFrames / 15;
        return left > 0 ? left * 51 : 0;
    }
}
