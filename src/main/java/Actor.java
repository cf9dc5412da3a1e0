import javax.microedition.lcdui.Graphics;

/**
 * Everything that lives in a level: the player, enemies, the boss, pickups, slope markers and the
 * triggers of rooms and cutscenes. Positions are world pixels: x across, and z the height of the
 * feet, growing downward like the screen's y. fixedX and fixedZ hold the same position in 8.8
 * fixed point, and fixedStepX and fixedStepZ the speed per frame.
 */
public final class Actor
{
    /**
     * Kinds, in the order of the kind table in /c.
     */
    public static final int kindPlayer = 0;
    public static final int kindThug = 1;
    public static final int kindBoss = 2;
    public static final int kindPickup = 3;
    public static final int kindMarker = 4;
    public static final int kindTrigger = 5;
    public static final int kindBrute = 6;
    public static final int kindGuard = 7;
    /**
     * Fields of a kind's row in kindData.
     */
    private static final int rowSprite = 0;
    private static final int rowBody = 1;
    private static final int rowAttack = 2;
    private static final int rowHealth = 3;
    private static final int rowSpeed = 4;
    private static final int rowDamage = 5;
    private static final int rowPoints = 6;
    private static final int rowFront = 7;
    /**
     * Flag bits. 1 and 1024 are read by GameScreen: 1 faces left, 1024 makes the camera snap.
     */
    public static final int flagFaceLeft = 1;
    public static final int flagHidden = 2;
    public static final int flagAwake = 4;
    public static final int flagScripted = 8;
    public static final int flagGone = 16;
    public static final int flagFired = 32;
    public static final int flagOnGround = 64;
    public static final int flagSnap = 1024;
    /**
     * Player states that GameScreen reads: 0 standing, 1 walking, 6 rising, 9 falling, 23-25 the
     * chained attacks, 29 the jump attack, 26-28 the energy attack, 36 hurt, 42 knocked down, 67
     * dying, 68 dead. Enemies use the same numbers.
     */
    public static final int stateStand = 0;
    public static final int stateWalk = 1;
    public static final int stateRise = 6;
    public static final int stateFall = 9;
    public static final int stateAttack = 23;
    public static final int stateEnergy = 26;
    public static final int stateJumpAttack = 29;
    public static final int stateHurt = 36;
    public static final int stateDown = 42;
    public static final int stateDying = 67;
    public static final int stateDead = 68;
    /**
     * Key masks: left or 4, right or 6, up or 2, fire or 5, and 7.
     */
    private static final int keyLeft = 260;
    private static final int keyRight = 1032;
    private static final int keyJump = 65;
    private static final int keyAttack = 262656;
    private static final int keyEnergy = 2048;
    private static final int gravity = 128;
    private static final int jumpSpeed = -1664;
    private static final int maxFall = 2048;
    private static final int energyCost = 10;
    /**
     * States in which a fighter takes no orders and slides to a stop.
     */
    private static final int[] busyStates = {stateHurt, stateDown, stateDying, stateDead};
    /**
     * Script commands of the 8-byte entries in GameScreen.objectFrameData: frame (short), command,
     * arg, a (short), b (short).
     */
    private static final int commandShow = 1;
    private static final int commandWalk = 2;
    private static final int commandFace = 3;
    private static final int commandDialog = 4;
    private static final int commandFlash = 5;
    private static final int commandHide = 6;
    private static final int commandState = 7;
    public static Actor player;
    public static Actor[] actors;
    public static int actorCount;
    public static short[][] boxes;
    public static int boxCount;
    /**
     * Counts down the opening of a room, while the HUD is hidden. -1 when no opening runs.
     */
    public static int scriptTimer = -1;
    /**
     * Frames of play in the current level, for MathUtil.timeBonus().
     */
    public static int levelFrames;
    public static short[][] kindData;
    /**
     * Actors near the view, updated and drawn this frame, in drawing order after sortForDraw().
     */
    private static Actor[] list;
    private static int listCount;
    private static boolean roomCleared;
    private static int shakeTimer;
    private static int[] effectX = new int[8];
    private static int[] effectZ = new int[8];
    private static int[] effectAnim = new int[8];
    private static int[] effectTimer = new int[8];
    public int kind;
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
    public int timer;
    public int cooldown;
    public int health;
    public int maxHealth;
    public int energy;
    public int maxEnergy;
    public int score;
    public int killCount;
    public int comboCount;
    public boolean comboActive;
    public int comboTimer;
    public int comboBest;
    public int treasureCount;
    public int deathCount;
    public int costume;
    public int stunTimer;
    public int invincibleTimer;
    private boolean attackQueued;
    private int checkpoint = -1;
    private byte[] script;
    private int scriptPos;
    private int walkTarget = -1;
    private int walkSpeed;
    private int savedX;
    private int savedZ;
    private int savedState;
    private int savedHealth;
    private int savedFlags;
    private int savedScore;
    private int savedKillCount;
    private int savedTreasureCount;
    private int savedComboBest;
    private int savedMaxHealth;
    private int savedMaxEnergy;
    
    /**
     * Reads the box count and the actor kinds from /c. Each kind is a count byte, then its values
     * as shorts (see the row fields).
     */
    public static void readCommonData()
        throws Exception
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
    
    /**
     * Reads the level's actors from the open /s stream: a count byte, then per actor its kind, x and
     * z, a flag byte and four params. Slot 0 is the player.
     */
    public static void createActors()
        throws Exception
    {
        actorCount = GameScreen.readSignedByte();
        actors = new Actor[actorCount];
        list = new Actor[actorCount];
        for(int i = 0; i < actorCount; i++)
        {
            Actor a = new Actor();
            a.kind = GameScreen.readSignedByte();
            a.x = GameScreen.readShortValue();
            a.z = GameScreen.readShortValue();
            a.flags = GameScreen.readSignedByte();
            for(int j = 0; j < 4; j++)
            {
                a.params[j] = GameScreen.readShortValue();
            }
            actors[i] = a;
        }
        player = actors[0];
    }
    
    /**
     * Puts every actor in its starting state. Health follows the difficulty: a quarter more per
     * step.
     */
    public static void initLevel()
    {
        levelFrames = 0;
        scriptTimer = -1;
        shakeTimer = 0;
        MathUtil.shakeX = 0;
        MathUtil.shakeY = 0;
        MathUtil.healthBoostTimer = 0;
        MathUtil.energyBoostTimer = 0;
        MathUtil.lockedTarget = null;
        for(int i = 0; i < actorCount; i++)
        {
            Actor a = actors[i];
            a.fixedX = a.x << 8;
            a.fixedZ = a.z << 8;
            a.fixedStepX = 0;
            a.fixedStepZ = 0;
            a.state = stateStand;
            a.timer = 0;
            a.maxHealth = kindData[a.kind][rowHealth] * (4 + GameScreen.difficulty) / 4;
            a.health = a.maxHealth;
            // A trigger's state is its type: 7 a room, 0 a cutscene.
            if(a.kind == kindTrigger && a.params[2] != 0)
            {
                a.state = 7;
            }
        }
        resetActors();
    }
    
    public static void unloadLevel()
    {
        actors = null;
        list = null;
        actorCount = 0;
        listCount = 0;
    }
    
    /**
     * Drops the moving parts that a restart does not restore: the effects, the shake and a room's
     * opening.
     */
    public static void resetActors()
    {
        listCount = 0;
        scriptTimer = -1;
        roomCleared = false;
        shakeTimer = 0;
        MathUtil.shakeX = 0;
        MathUtil.shakeY = 0;
        for(int i = 0; i < effectTimer.length; i++)
        {
            effectTimer[i] = 0;
        }
    }
    
    /**
     * Maximum health and energy are the ones saved by the level before, or the starting values in
     * the first level.
     */
    public void resetPlayer()
    {
        int from = GameScreen.levelIndex > 0 ? GameScreen.levelIndex - 1 : 0;
        maxHealth = GameScreen.levelMaxHealth[from];
        maxEnergy = GameScreen.levelMaxEnergy[from];
        health = maxHealth;
        energy = maxEnergy;
        score = 0;
        killCount = 0;
        comboCount = 0;
        comboActive = false;
        comboTimer = 0;
        comboBest = 0;
        treasureCount = 0;
        deathCount = 0;
        stunTimer = 0;
        invincibleTimer = 0;
        checkpoint = -1;
        flags &= ~flagFaceLeft;
    }
    
    /**
     * Puts the player back at the last checkpoint's snapshot, standing, with full health and a
     * moment of invincibility, and snaps the camera to it. A restart during play (gameState 7)
     * starts the level's song again.
     */
    public void respawn()
    {
        restoreState();
        health = maxHealth;
        stunTimer = 0;
        invincibleTimer = 30;
        setAction(stateStand, 0);
        flags |= flagSnap | flagAwake;
        GloftBEOW.listener.setCameraTarget(x, z - 48);
        if(GameScreen.gameState == 7)
        {
            GameScreen.playSong(2);
        }
    }
    
    /**
     * Level score: the points of the enemies defeated, 50 per hit of the best combo, 500 per
     * treasure and the time bonus, less 500 per death, within 0..32767.
     */
    public int computeScore()
    {
        int total = score + comboBest * 50 + treasureCount * 500 + MathUtil.timeBonus() - deathCount * 500;
        if(total < 0)
        {
            total = 0;
        }
        return total > 32767 ? 32767 : total;
    }
    
    public void setAction(int action, int time)
    {
        state = action;
        timer = time;
        fixedStepX = 0;
        attackQueued = false;
    }
    
    public boolean hasFlag(int f)
    {
        return (flags & f) != 0;
    }
    
    public void saveState()
    {
        savedX = x;
        savedZ = z;
        savedState = state;
        savedHealth = health;
        savedFlags = flags;
        savedScore = score;
        savedKillCount = killCount;
        savedTreasureCount = treasureCount;
        savedComboBest = comboBest;
        savedMaxHealth = maxHealth;
        savedMaxEnergy = maxEnergy;
    }
    
    /**
     * Returns to the snapshot. A player returns to what it had gained by then and keeps its health
     * and deaths; respawn() sets its health. A slope marker on the left end registers its pair
     * again.
     */
    public void restoreState()
    {
        x = savedX;
        z = savedZ;
        fixedX = x << 8;
        fixedZ = z << 8;
        fixedStepX = 0;
        fixedStepZ = 0;
        timer = 0;
        walkTarget = -1;
        script = null;
        if(this != player)
        {
            state = savedState;
            health = savedHealth;
            flags = savedFlags & ~flagScripted;
        } else
        {
            score = savedScore;
            killCount = savedKillCount;
            treasureCount = savedTreasureCount;
            comboBest = savedComboBest;
            maxHealth = savedMaxHealth;
            maxEnergy = savedMaxEnergy;
            energy = Math.min(energy, maxEnergy);
        }
        if(kind == kindMarker && params[1] == 1)
        {
            GameScreen.addCollisionPair(this, actors[params[0]], false);
        }
    }
    
    /**
     * Rebuilds the list of actors to update and draw: those not gone or hidden that are awake or
     * within 48 px of the view. Coming near the view wakes an actor.
     */
    public static void refreshList()
    {
        listCount = 0;
        if(actors == null)
        {
            return;
        }
        for(int i = 0; i < actorCount; i++)
        {
            Actor a = actors[i];
            if(a.hasFlag(flagGone | flagHidden) || a.kind == kindMarker)
            {
                continue;
            }
            if(a.x > GameScreen.cameraBounds[0] - 48 && a.x < GameScreen.cameraBounds[2] + 48)
            {
                a.flags |= flagAwake;
            }
            if(a.hasFlag(flagAwake))
            {
                list[listCount++] = a;
                // A boss on the scene shows its health bar.
                if(a.kind == kindBoss && a.health > 0 && GameScreen.focusActor != a)
                {
                    GameScreen.setFocusActor(a, a.maxHealth);
                }
            }
        }
    }
    
    /**
     * One frame of the level. While a cutscene runs (objectRunning and not room) only the actors
     * of its group move and the player gets no input.
     */
    public static void updateAll(boolean objectRunning, boolean room)
    {
        boolean cutscene = objectRunning && !room;
        if(!cutscene && GameScreen.subState == 1 && GameScreen.gameState == 7)
        {
            levelFrames++;
        }
        if(MathUtil.healthBoostTimer > 0)
        {
            MathUtil.healthBoostTimer--;
        }
        if(MathUtil.energyBoostTimer > 0)
        {
            MathUtil.energyBoostTimer--;
        }
        if(shakeTimer > 0)
        {
            shakeTimer--;
            MathUtil.shakeX = GameScreen.randomRange(-3, 3);
            MathUtil.shakeY = GameScreen.randomRange(-2, 2);
        } else
        {
            MathUtil.shakeX = 0;
            MathUtil.shakeY = 0;
        }
        if(scriptTimer >= 0)
        {
            scriptTimer--;
        }
        for(int i = 0; i < listCount; i++)
        {
            Actor a = list[i];
            if(a.scripting())
            {
                a.runScript();
            } else
            if(!cutscene)
            {
                a.update();
            } else
            if(a == player)
            {
                a.move();
            }
            a.timer++;
        }
        for(int i = 0; i < effectTimer.length; i++)
        {
            if(effectTimer[i] > 0)
            {
                effectTimer[i]--;
            }
        }
        if(roomCleared)
        {
            roomCleared = false;
            GameScreen.releaseActiveObject();
            GameScreen.setCameraBounds(-1, -1, 0);
            GameScreen.setCameraBounds(-1, -1, 1);
        }
    }
    
    private void update()
    {
        if(kind == kindPlayer)
        {
            updatePlayer();
        } else
        if(kind == kindPickup)
        {
            if(player.health > 0 && overlaps(player, player.box(rowBody), this, box(rowBody)))
            {
                collect();
            }
        } else
        if(kind == kindTrigger)
        {
            updateTrigger();
        } else
        {
            updateEnemy();
        }
    }
    
    private void collect()
    {
        flags |= flagGone;
        if(params[0] == 0)
        {
            player.treasureCount++;
        } else
        if(params[0] == 1)
        {
            player.maxHealth += 10;
            player.health = player.maxHealth;
            MathUtil.healthBoostTimer = 30;
        } else
        {
            player.maxEnergy += 10;
            player.energy = player.maxEnergy;
            MathUtil.energyBoostTimer = 30;
        }
    }
    
    /**
     * Fires once the player passes it: a room (state 7) locks the camera between params[2] and
     * params[3] and opens again when the rest of its group is down; a cutscene plays its group's
     * scripts. params[0] is a slot of the group.
     */
    private void updateTrigger()
    {
        if(!hasFlag(flagFired))
        {
            if(player.x >= x && player.health > 0 && GameScreen.activeObject == null)
            {
                flags |= flagFired;
                GameScreen.activeObject = this;
                GameScreen.activeObjectIndex = GameScreen.findObjectType(params[0]);
                GameScreen.activeObjectFrame = 0;
                GameScreen.spawnActiveObject();
                if(state == 7)
                {
                    GameScreen.setCameraBounds(params[2], -1, 0);
                    GameScreen.setCameraBounds(params[3], -1, 1);
                    scriptTimer = 15;
                }
            }
        } else
        if(state == 7 && GameScreen.activeObject == this && scriptTimer < 0)
        {
            short[] members = GameScreen.objectActorSlots[GameScreen.activeObjectIndex];
            boolean cleared = true;
            for(int i = 0; i < members.length; i++)
            {
                Actor a = actors[members[i]];
                if(a != this && !a.hasFlag(flagGone))
                {
                    cleared = false;
                }
            }
            roomCleared = cleared;
        }
    }
    
    /**
     * The overlay of a running cutscene: black bars, and the skip key's label when it can be
     * skipped.
     */
    public void draw(Graphics g)
    {
        if(kind == kindTrigger)
        {
            if(state != 7)
            {
                ScaledGraphics.setClip(0, 0, 176, 208);
                ScaledGraphics.setColorRgb(0);
                ScaledGraphics.fillRect(0, 0, 176, 20);
                ScaledGraphics.fillRect(0, 188, 176, 20);
                if(params[1] == 1)
                {
                    GameScreen.drawSoftKeys(GameScreen.strings[33], null);
                }
            }
            return;
        }
        int sprite = kindData[kind][rowSprite];
        Sprite s = GameScreen.sprites[sprite];
        if(s == null || invincibleTimer > 0 && GameScreen.frameCounter % 2 == 0)
        {
            return;
        }
        int anim = kind == kindPickup ? params[0] : state;
        if(kind == kindPlayer)
        {
            s.setPalette(costume);
        }
        int frames = s.getFrameCount(anim);
        s.drawAnimFrame(g, anim, timer / 3 % frames, x - GameScreen.cameraX, z - GameScreen.cameraY, hasFlag(flagFaceLeft) ? 1 : 0, 0, 0);
    }
    
    /**
     * Draws the pickups, behind the foreground tiles.
     */
    public static void drawBack(Graphics g, int camX, int camY)
    {
        for(int i = 0; i < listCount; i++)
        {
            Actor a = list[i];
            if(kindData[a.kind][rowSprite] >= 0 && kindData[a.kind][rowFront] == 0)
            {
                a.draw(g);
            }
        }
    }
    
    /**
     * Draws the player's shadow, the fighters in front of the foreground tiles, then the hit
     * effects.
     */
    public static void drawFront(Graphics g, int camX, int camY)
    {
        if(player.hasFlag(flagOnGround))
        {
            // The player's shadow takes the colour of the tile under its feet.
            ScaledGraphics.setColorRgb(GameScreen.tileColor(GameScreen.tileAtPixel(player.x, player.z)));
            ScaledGraphics.fillRect(player.x - 6 - camX, player.z - camY, 12, 1);
        }
        for(int i = 0; i < listCount; i++)
        {
            Actor a = list[i];
            if(kindData[a.kind][rowSprite] >= 0 && kindData[a.kind][rowFront] != 0)
            {
                a.draw(g);
            }
        }
        Sprite s = GameScreen.sprites[1];
        for(int i = 0; i < effectTimer.length; i++)
        {
            if(effectTimer[i] > 0)
            {
                int frames = s.getFrameCount(effectAnim[i]);
                s.drawAnimFrame(g, effectAnim[i], frames - 1 - (effectTimer[i] - 1) * frames / 8, effectX[i] - camX, effectZ[i] - camY, 0, 0, 0);
            }
        }
    }
    
    /**
     * Orders the list by z, so the actor standing lower is drawn over the one behind it.
     */
    public static void sortForDraw()
    {
        for(int i = 1; i < listCount; i++)
        {
            Actor a = list[i];
            int j = i - 1;
            while(j >= 0 && list[j].z > a.z)
            {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = a;
        }
    }
    
    /**
     * Starts the scripts of the running object's group (GameScreen.activeObjectIndex): each slot
     * follows its own entries.
     */
    public static void activateGroup(short[] slots, int count)
    {
        for(int i = 0; i < count; i++)
        {
            Actor a = actors[slots[i]];
            a.script = GameScreen.objectFrameData[GameScreen.activeObjectIndex][i];
            a.scriptPos = 0;
            a.flags |= flagScripted | flagAwake;
            // Entries of the first frame apply at once, so hidden members appear.
            a.runEntries();
        }
    }
    
    /**
     * Ends the group's scripts; the actors that are still there act on their own again.
     */
    public static void deactivateGroup(short[] slots, int count)
    {
        for(int i = 0; i < count; i++)
        {
            Actor a = actors[slots[i]];
            a.flags &= ~flagScripted;
            a.script = null;
            a.walkTarget = -1;
            if(a.state == stateWalk)
            {
                a.setAction(stateStand, 0);
            }
        }
    }
    
    /**
     * Applies the entries due by the object's current frame, then walks toward a walk target.
     */
    private void runScript()
    {
        runEntries();
        if(walkTarget >= 0)
        {
            int dx = walkTarget - x;
            if(dx == 0)
            {
                walkTarget = -1;
                setAction(stateStand, 0);
            } else
            {
                state = stateWalk;
                int step = dx > 0 ? walkSpeed : -walkSpeed;
                if(dx > 0 ? step > dx : step < dx)
                {
                    step = dx;
                }
                setFacing(dx < 0);
                x += step;
                fixedX = x << 8;
                fixedStepX = 0;
            }
        }
        move();
    }
    
    private void runEntries()
    {
        while(script != null && scriptPos < script.length && Sprite.readShort(script, scriptPos) <= GameScreen.activeObjectFrame)
        {
            applyEntry(scriptPos, false);
            scriptPos += 8;
        }
    }
    
    /**
     * Runs the rest of the script at once: a walk ends at its target.
     */
    public void finishScript()
    {
        while(script != null && scriptPos < script.length)
        {
            applyEntry(scriptPos, true);
            scriptPos += 8;
        }
        if(walkTarget >= 0)
        {
            x = walkTarget;
            fixedX = x << 8;
            walkTarget = -1;
            setAction(stateStand, 0);
        }
    }
    
    private void applyEntry(int pos, boolean instant)
    {
        int command = script[pos + 2];
        int arg = script[pos + 3];
        int a = Sprite.readShort(script, pos + 4);
        int b = Sprite.readShort(script, pos + 6);
        switch(command)
        {
            case commandShow:
                flags &= ~flagHidden;
                flags |= flagAwake;
                x = a;
                z = b;
                fixedX = x << 8;
                fixedZ = z << 8;
                break;
            case commandWalk:
                walkTarget = a;
                walkSpeed = arg;
                if(instant)
                {
                    x = a;
                    fixedX = x << 8;
                    walkTarget = -1;
                }
                break;
            case commandFace:
                setFacing(a == 1);
                break;
            case commandDialog:
                GameScreen.dialogIndex = a;
                break;
            case commandFlash:
                GameScreen.showFlashWhite = a == 1;
                GameScreen.showFlashRed = a == 2;
                break;
            case commandHide:
                flags |= flagHidden;
                if(kind == kindMarker)
                {
                    GameScreen.removeCollisionPair(this);
                }
                break;
            case commandState:
                setAction(a, 0);
                break;
        }
    }
    
    private void setFacing(boolean left)
    {
        if(left)
        {
            flags |= flagFaceLeft;
        } else
        {
            flags &= ~flagFaceLeft;
        }
    }
    
    private boolean busy()
    {
        return GameScreen.containsInt(state, busyStates);
    }
    
    private void updatePlayer()
    {
        if(invincibleTimer > 0)
        {
            invincibleTimer--;
        }
        // The camera snaps to a respawned player for its first 10 frames.
        if(invincibleTimer <= 20)
        {
            flags &= ~flagSnap;
        }
        if(comboTimer > 0 && --comboTimer == 0)
        {
            comboActive = false;
        }
        lockTarget();
        int speed = kindData[kindPlayer][rowSpeed];
        boolean grounded = hasFlag(flagOnGround);
        switch(state)
        {
            case stateStand:
            case stateWalk:
            case stateRise:
            case stateFall:
            case stateJumpAttack:
                int dir = 0;
                if(GameScreen.isHeld(keyLeft))
                {
                    dir = -1;
                } else
                if(GameScreen.isHeld(keyRight))
                {
                    dir = 1;
                }
                fixedStepX = dir * speed;
                if(dir != 0 && state != stateJumpAttack)
                {
                    setFacing(dir < 0);
                }
                if(grounded)
                {
                    if(state != stateStand && state != stateWalk)
                    {
                        state = stateStand;
                    }
                    if(GameScreen.isPressed(keyJump))
                    {
                        fixedStepZ = jumpSpeed;
                        flags &= ~flagOnGround;
                        state = stateRise;
                        timer = 0;
                    } else
                    if(GameScreen.isPressed(keyAttack))
                    {
                        startAttack(stateAttack);
                    } else
                    if(GameScreen.isPressed(keyEnergy))
                    {
                        if(energy >= energyCost || GameScreen.cheatMode)
                        {
                            if(!GameScreen.cheatMode)
                            {
                                energy -= energyCost;
                            }
                            setAction(stateEnergy, 0);
                        } else
                        {
                            GameScreen.hitFlashTimer = 24;
                        }
                    } else
                    {
                        int walking = dir != 0 ? stateWalk : stateStand;
                        if(walking != state)
                        {
                            state = walking;
                            timer = 0;
                        }
                    }
                } else
                {
                    if(state == stateJumpAttack)
                    {
                        if(timer == 2)
                        {
                            hitEnemies(box(rowAttack), 2, false);
                        }
                    } else
                    if(GameScreen.isPressed(keyAttack))
                    {
                        state = stateJumpAttack;
                        timer = 0;
                    } else
                    {
                        state = fixedStepZ < 0 ? stateRise : stateFall;
                    }
                }
                break;
            case stateAttack:
            case stateAttack + 1:
            case stateAttack + 2:
                fixedStepX = 0;
                if(timer == 2)
                {
                    // The third blow of a chain is heavy and knocks the enemy down.
                    hitEnemies(box(rowAttack), state == stateAttack + 2 ? 3 : 2, state == stateAttack + 2);
                }
                if(timer >= 2 && GameScreen.isPressed(keyAttack) && state < stateAttack + 2)
                {
                    attackQueued = true;
                }
                if(timer >= 6)
                {
                    if(attackQueued)
                    {
                        startAttack(state + 1);
                    } else
                    {
                        setAction(stateStand, 0);
                    }
                }
                break;
            case stateEnergy:
            case stateEnergy + 1:
            case stateEnergy + 2:
                fixedStepX = 0;
                if(state == stateEnergy && timer >= 4)
                {
                    setAction(stateEnergy + 1, 0);
                    hitEnemies(9, 6, true);
                    shakeTimer = 8;
                } else
                if(state == stateEnergy + 1 && timer >= 4)
                {
                    setAction(stateEnergy + 2, 0);
                } else
                if(state == stateEnergy + 2 && timer >= 6)
                {
                    setAction(stateStand, 0);
                }
                break;
            case stateHurt:
                if(--stunTimer <= 0)
                {
                    setAction(stateStand, 0);
                }
                break;
            case stateDown:
                if(timer >= 14 && grounded)
                {
                    setAction(stateStand, 0);
                    invincibleTimer = 20;
                }
                break;
            case stateDying:
                fixedStepX = 0;
                if(timer >= 20)
                {
                    setAction(stateDead, 0);
                    if(GameScreen.subState == 1)
                    {
                        GameScreen.subState = 5;
                        GameScreen.frameTimer = 0;
                    }
                }
                break;
        }
        move();
        if(GameScreen.activeObject != null && GameScreen.activeObject.state == 7)
        {
            // A room holds the player inside its walls.
            int left = GameScreen.activeObject.params[2] + 6;
            int right = GameScreen.activeObject.params[3] - 6;
            if(x < left)
            {
                x = left;
            } else
            if(x > right)
            {
                x = right;
            }
            fixedX = x << 8;
        }
        checkFloor();
        GloftBEOW.listener.setCameraTarget(x, z - 48);
    }
    
    private void startAttack(int attack)
    {
        setAction(attack, 0);
        // The attack turns to the locked target.
        Actor t = MathUtil.lockedTarget;
        if(t != null)
        {
            setFacing(t.x < x);
        }
    }
    
    /**
     * The locked target is the nearest enemy still fighting within 60 px.
     */
    private void lockTarget()
    {
        Actor best = null;
        int bestDistance = 60;
        for(int i = 0; i < listCount; i++)
        {
            Actor a = list[i];
            if(a.isEnemy() && a.health > 0)
            {
                int d = GameScreen.approxLength(a.x - x, a.z - z);
                if(d < bestDistance)
                {
                    best = a;
                    bestDistance = d;
                }
            }
        }
        MathUtil.lockedTarget = best;
    }
    
    private boolean isEnemy()
    {
        return kind == kindThug || kind == kindBoss || kind == kindBrute || kind == kindGuard;
    }
    
    /**
     * The tile under the feet: an exit ends the level, a trigger tile is a checkpoint, and a
     * hazard that can be walked into hurts.
     */
    private void checkFloor()
    {
        if(!hasFlag(flagOnGround) || health <= 0 || GameScreen.subState != 1)
        {
            return;
        }
        int tx = x / 16;
        int t = GameScreen.tileAtPixel(x, z);
        if(GameScreen.isExitTile(t))
        {
            GameScreen.saveLevelResult();
            GameScreen.subState = 7;
            GameScreen.frameTimer = 0;
            GameScreen.startUnload();
        } else
        if(GameScreen.isTriggerTile(t))
        {
            if(checkpoint != tx)
            {
                checkpoint = tx;
                GameScreen.saveCheckpoint(tx);
            }
        } else
        if(GameScreen.isHazardTile(t) && GameScreen.isWalkableTile(t))
        {
            damage(2, null, false);
        }
    }
    
    /**
     * Hits every enemy that the box (the kind's attack box, or box 9 for the energy attack) reaches.
     * A landed blow feeds the combo and the energy.
     */
    private void hitEnemies(int box, int damage, boolean heavy)
    {
        if(GameScreen.cheatMode)
        {
            damage = 99;
        }
        for(int i = 0; i < listCount; i++)
        {
            Actor a = list[i];
            if(a.isEnemy() && a.health > 0 && !a.scripting() && overlaps(this, box, a, a.box(rowBody)))
            {
                a.damage(damage, this, heavy);
                comboCount = comboActive ? comboCount + 1 : 1;
                comboActive = true;
                comboTimer = 20;
                if(comboCount > comboBest)
                {
                    comboBest = comboCount;
                }
                if(energy < maxEnergy)
                {
                    energy++;
                }
            }
        }
    }
    
    /**
     * The index of the kind's body or attack box.
     */
    private int box(int field)
    {
        return kindData[kind][field];
    }
    
    /**
     * True while the actor's script still runs: it has entries left or a walk to finish.
     */
    private boolean scripting()
    {
        return hasFlag(flagScripted) && (walkTarget >= 0 || script != null && scriptPos < script.length);
    }
    
    /**
     * True when box boxA around a overlaps box boxB around b. Boxes turn with the actor's facing.
     */
    private static boolean overlaps(Actor a, int boxA, Actor b, int boxB)
    {
        short[] ba = boxes[boxA];
        short[] bb = boxes[boxB];
        int al = a.hasFlag(flagFaceLeft) ? a.x - ba[2] : a.x + ba[0];
        int ar = a.hasFlag(flagFaceLeft) ? a.x - ba[0] : a.x + ba[2];
        int bl = b.hasFlag(flagFaceLeft) ? b.x - bb[2] : b.x + bb[0];
        int br = b.hasFlag(flagFaceLeft) ? b.x - bb[0] : b.x + bb[2];
        return al < br && bl < ar && a.z + ba[1] < b.z + bb[3] && b.z + bb[1] < a.z + ba[3];
    }
    
    /**
     * Takes a hit. from is the attacker, or null for a hazard. The blow knocks the actor away from
     * the attacker; a heavy one knocks it down and shakes the screen.
     */
    private void damage(int amount, Actor from, boolean heavy)
    {
        if(health <= 0 || invincibleTimer > 0 || state == stateDown && kind != kindPlayer)
        {
            return;
        }
        health -= amount;
        spawnEffect(x, z - 16, GameScreen.bloodEnabled ? 0 : 1);
        int angle = from == null ? 192 : GameScreen.arctan2(x - from.x, -12);
        fixedStepX = GameScreen.cosScale(heavy ? 768 : 384, angle);
        fixedStepZ = GameScreen.sinScale(heavy ? 1024 : 384, angle);
        flags &= ~flagOnGround;
        if(heavy)
        {
            shakeTimer = 6;
        }
        if(kind == kindPlayer)
        {
            GameScreen.damageFlashTimer = 16;
            invincibleTimer = 12;
            comboActive = false;
        }
        if(health <= 0)
        {
            setAction(stateDying, 0);
            fixedStepX = GameScreen.cosScale(512, angle);
            if(kind != kindPlayer)
            {
                player.killCount++;
                player.score += kindData[kind][rowPoints];
                if(GameScreen.focusActor == this)
                {
                    GameScreen.clearFocus();
                }
            }
        } else
        if(heavy)
        {
            state = stateDown;
            timer = 0;
        } else
        {
            state = stateHurt;
            timer = 0;
            stunTimer = 6;
        }
    }
    
    private static void spawnEffect(int x, int z, int anim)
    {
        for(int i = 0; i < effectTimer.length; i++)
        {
            if(effectTimer[i] == 0)
            {
                effectX[i] = x;
                effectZ[i] = z;
                effectAnim[i] = anim;
                effectTimer[i] = 8;
                return;
            }
        }
    }
    
    /**
     * Approaches the player along the angle to it and attacks within reach, after a cool-down
     * that shortens with the difficulty. The boss's blows knock the player down.
     */
    private void updateEnemy()
    {
        short[] kd = kindData[kind];
        if(cooldown > 0)
        {
            cooldown--;
        }
        switch(state)
        {
            case stateStand:
            case stateWalk:
                int dx = player.x - x;
                int dz = player.z - z;
                if(player.health <= 0)
                {
                    setAction(stateStand, timer);
                    break;
                }
                setFacing(dx < 0);
                short[] attack = boxes[kd[rowAttack]];
                int reach = attack[2] - 2;
                if(GameScreen.approxLength(dx, dz) > reach || dz < -24)
                {
                    int angle = GameScreen.arctan2(dx, dz);
                    fixedStepX = GameScreen.cosScale(kd[rowSpeed], angle);
                    if(state != stateWalk)
                    {
                        state = stateWalk;
                        timer = 0;
                    }
                } else
                if(cooldown == 0)
                {
                    setAction(stateAttack, 0);
                } else
                {
                    setAction(stateStand, timer);
                }
                break;
            case stateAttack:
                fixedStepX = 0;
                if(timer == 6 && overlaps(this, box(rowAttack), player, player.box(rowBody)) && !player.scripting())
                {
                    player.damage(kd[rowDamage] + GameScreen.difficulty / 2, this, kind == kindBoss);
                }
                if(timer >= 14)
                {
                    cooldown = GameScreen.randomRange(12, 30) - GameScreen.difficulty * 3;
                    setAction(stateStand, 0);
                }
                break;
            case stateHurt:
                if(--stunTimer <= 0 && hasFlag(flagOnGround))
                {
                    setAction(stateStand, 0);
                }
                break;
            case stateDown:
                if(timer >= 12 && hasFlag(flagOnGround))
                {
                    setAction(stateStand, 0);
                    cooldown = 10;
                }
                break;
            case stateDying:
                if(timer >= 16)
                {
                    flags |= flagGone;
                }
                break;
        }
        move();
    }
    
    /**
     * Moves by the speed and gravity against layer 2: tiles that can't be walked into stop the
     * move across, solid tiles and slopes carry the feet, and solid tiles overhead stop a jump.
     */
    private void move()
    {
        int height = -boxes[kindData[kind][rowBody]][1];
        int half = boxes[kindData[kind][rowBody]][2];
        if(fixedStepX != 0)
        {
            int nx = (fixedX + fixedStepX) >> 8;
            int edge = nx + (fixedStepX > 0 ? half : -half);
            if(GameScreen.isWalkableTile(GameScreen.tileAtPixel(edge, z - 1)) && GameScreen.isWalkableTile(GameScreen.tileAtPixel(edge, z - height / 2))
                    && GameScreen.isWalkableTile(GameScreen.tileAtPixel(edge, z - height + 1)))
            {
                fixedX += fixedStepX;
                x = fixedX >> 8;
            } else
            {
                fixedX = x << 8;
            }
            // Knock-back slows down on the ground; walking sets the speed again each frame.
            if(kind != kindPlayer || busy())
            {
                fixedStepX = fixedStepX * 3 / 4;
            }
        }
        fixedStepZ += gravity;
        if(fixedStepZ > maxFall)
        {
            fixedStepZ = maxFall;
        }
        int oldZ = z;
        int nz = (fixedZ + fixedStepZ) >> 8;
        flags &= ~flagOnGround;
        if(fixedStepZ < 0)
        {
            int head = nz - height;
            if(!GameScreen.isWalkableTile(GameScreen.tileAtPixel(x, head)))
            {
                fixedStepZ = 0;
                nz = oldZ;
            }
        }
        fixedZ += fixedStepZ;
        z = nz;
        if(GameScreen.findPair(this, x, z))
        {
            int surface = GameScreen.clampToPair(pairIndex, x, z, fixedStepZ);
            if(surface != z)
            {
                z = surface;
                fixedZ = z << 8;
                fixedStepZ = 0;
            }
            if(GameScreen.isOnPair(this) && fixedStepZ >= 0)
            {
                flags |= flagOnGround;
            }
        }
        if(fixedStepZ >= 0 && !hasFlag(flagOnGround))
        {
            // Lands on the first solid tile top between the old and the new height.
            for(int top = (oldZ + 15) / 16 * 16; top <= z; top += 16)
            {
                if(GameScreen.isSolidTile(GameScreen.tileAtPixel(x, top)))
                {
                    z = top;
                    fixedZ = z << 8;
                    fixedStepZ = 0;
                    flags |= flagOnGround;
                    break;
                }
            }
        }
    }
}
