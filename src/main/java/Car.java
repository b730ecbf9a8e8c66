/**
 * A vehicle on the track: the player's car (kind 0), rivals, the chaser,
 * pickups, traffic, obstacles and the helicopter all share this class.
 */
final class Car {
    /**
     * Picks the behaviour in draw, tryHit, onHit and the update methods. In the code here 0 is the
     * player, 1 the rival, 2 traffic, 3 the chaser, 4 a pickup and 6 the obstacle. The constructor
     * stores it through a byte cast.
     */
    int kind;
    /**
     * Every per-car update returns at once while this is false. Pickups, obstacles and traffic
     * clear it themselves once they fall far enough from the player.
     */
    boolean active;
    /**
     * A state number whose meaning depends on kind. The chaser uses 1 and 2, the rival 0 to 3, the
     * obstacle and traffic 0 to 2, and the helicopter 0 to 5. respawn resets it to -1.
     */
    int aiState;
    /**
     * Row index into health for this car; spawnChaser uses row 7. For the rival it is also the
     * place that repositionRival raises or lowers and that drawIndicator turns into an icon.
     * respawn sets 2 for the player.
     */
    int counter;
    /**
     * Twelve shape values. Entries 0 and 1 divide the steering changes in applySpeed. Entries
     * 6-lane and 6+lane are the right and left half widths at the current lean, and entry 9 is the
     * length used by the overlap tests.
     */
    short[] sizes;
    int level;
    /**
     * Rate at which applySpeed blends speed toward targetSpeed. For the player, updatePhysics
     * rewrites it from speedUnit each frame according to the mode.
     */
    int acceleration;
    /**
     * Speed removed per 4096 frame units while targetSpeed is zero.
     */
    int deceleration;
    /**
     * Four target speeds indexed by mode 0 to 3. Modes 5 and 6 extrapolate beyond entry 3 using
     * the gap between entries 2 and 3.
     */
    int[] speeds;
    /**
     * Ascending speed limits between gears. The static gear index is stepped up or down across
     * them each frame.
     */
    int[] thresholds;
    /**
     * Player drive mode. -1 holds the car before the start, 0 is braking, 1 is cruising, and 2, 3,
     * 5, 6 and 7 are boost levels. Modes 0 to 2 index speeds directly.
     */
    int mode;
    int speed;
    /**
     * The value speed is blended toward. It is negative for oncoming traffic, which draw, tryHit
     * and updateTraffic all test.
     */
    int targetSpeed;
    /**
     * Speed change from the last blend step in applySpeed, without the constant push.
     * updatePhysics uses it to tell when the displayed speed changed.
     */
    private int speedDelta;
    /**
     * Distance moved along the track in the last step, in the 1024-per-cell units of yPos. tryHit
     * treats it as forward motion because yPos itself wraps every cell.
     */
    private int stepSize;
    /**
     * Steering strength for player lean and skids. clampSteer overwrites it with the steering
     * offset divided by 64. A pickup reuses it for its spawn cell and later for its along-track
     * gap to the player.
     */
    int turnRate;
    /**
     * Sideways velocity. It is added to xPos each step as lateralSpeed*frames>>12, halved while
     * airborne.
     */
    int lateralSpeed;
    /**
     * For the player, a lean from -2 to 2 (negative means left) that picks sprites and half
     * widths. Other cars use -1, 0 or 1 after a hit. Pickups store a drawFrame slot here, so it
     * must not reach the sizes lookups for them.
     */
    int lane;
    /**
     * Lean from the previous frame. It gives hysteresis to the lean thresholds and detects entry
     * into full lean.
     */
    private int prevLane;
    /**
     * 0 when not drifting, 1 for a left drift and 2 for a right drift.
     */
    private int driftSide;
    /**
     * True for the first frame of a drift, so the lean shows only 1 before going to 2.
     */
    private boolean driftStarting;
    /**
     * Requests that the drift stop after the next lean update. Road edges, low speed and a
     * flattening curve set it.
     */
    private boolean driftEnding;
    /**
     * Track cell index, kept in 0..trackLength-1 by advanceTrack. Together with lap and yPos it
     * gives the car's position along the track.
     */
    int trackPos;
    private int prevTrackPos;
    /**
     * Lateral position, where 0 is the road centre and negative is left. leftBound and rightBound
     * use the same scale.
     */
    int xPos;
    private int prevX;
    /**
     * Offset inside the current cell, kept in 0..1023 by advanceTrack.
     */
    int yPos;
    private int prevY;
    /**
     * Height above the road. Zero means grounded, and any non-zero value makes applySpeed run the
     * jump integration.
     */
    int height;
    /**
     * Highest height reached in the current jump. It scales the landing shake in updatePhysics.
     */
    private int maxHeight;
    int lap;
    int prevLap;
    /**
     * Screen position computed by project; screenY includes height.
     */
    int screenX;
    int screenY;
    /**
     * Screen y of the ground under the car, used for the player's shadow.
     */
    private int shadowY;
    /**
     * Sprite scale from project. 4096 is full size, reached at depth 640.
     */
    private int scale;
    /**
     * Road pitch under moving cars. Pickups use it for their lateral gap, the obstacle for its
     * along-track offset, and the helicopter as a plain flag.
     */
    private int slope;
    /**
     * Reward type for pickups and flame layout for the player. For traffic it is the lane x the
     * car steers back to.
     */
    private int subtype;
    /**
     * Vertical velocity with 12 extra fraction bits. Gravity in applySpeed removes 2200 per frame
     * unit.
     */
    private int jumpVelocity;
    /**
     * True only for the step in which height returned to zero.
     */
    private boolean landed;
    /**
     * 0 while fully on the road, 1 when partly past a road edge, 2 when wholly past it.
     */
    private int sideContact;
    /**
     * Side last crossed, 1 left and 2 right. It is not reset when the car returns to the road, so
     * read it together with sideContact.
     */
    private int contactSide;
    /**
     * Set by onHit. While true, applySpeed leaves speed and lateral speed alone, and it stays set
     * until updateCrash's timer runs out.
     */
    boolean hit;
    /**
     * Countdown for hit and crash animations. Crashes start at 12288 and side bumps at 1638.
     * drawCrash picks its phase from this value.
     */
    int animTimer;
    /**
     * Marks a car in its crash sequence. The helicopter sets it at spawn and never reads it in the
     * shown code.
     */
    boolean crashed;
    /**
     * Makes the rival cap its speed from speeds[2] instead of speeds[1].
     */
    private boolean fastMode;
    /**
     * Countdown in frame units: 1228 for a pickup sliding to the player, 4096 for helicopter
     * glides, 2048 for the chaser's sideways backing off.
     */
    private int timeLeft;
    /**
     * Flame placement tables, indexed by player lean plus 2 or by 5. Each holds byte triplets read
     * in draw.
     */
    static byte[][] flameLayouts;
    /**
     * Random vertical jitter added to the player sprite, refreshed by updateBobTimer.
     */
    private static int bobOffset;
    private static int bobTimer;
    /**
     * Set to 3276 when the player brakes. Above 2048 it lets the after-finish smoke emit while
     * the car is straight.
     */
    static int brakeGlow;
    /**
     * Remaining time of the roadside-object hit flash, counted down from 1638 in updatePhysics.
     */
    static int hitFlashTimer;
    private static int hitSprite;
    private static int hitFrame;
    private static int hitOffset;
    /**
     * Half of the player's speed above 261688, recomputed in applySpeed only for kind 0. Because
     * it is static, every car's effective speed subtracts the player's last value.
     */
    private static int speedExcess;
    /**
     * Index into thresholds shown as the gear, kept at or above 1 by the stepping loops.
     */
    static int gear;
    /**
     * Single shared effect slot. Its frame is -1 when empty, and its duration and priority come
     * from startEffect.
     */
    private static int effectFrame;
    private static int effectElapsed;
    private static int effectDuration;
    private static int effectPriority;
    /**
     * Skid sequence to draw under the player, or -1 for none.
     */
    static int skidSprite;
    private static int skidTimer;
    /**
     * Health per car row: [row][0] is current and [row][1] is the maximum restored by resetHealth.
     */
    static int[][] health;
    static Sprite carSprites = null;
    static Sprite chaserSprites = null;
    static Sprite effectSprites = null;
    static Sprite flameSprites = null;
    static Sprite shadowSprites = null;
    static Sprite heliSprites = null;
    /**
     * Sideways curve drift applied to the player in the last step. tryHit and onHit add it to the
     * player's lateral speed when judging pushes.
     */
    private static int curveDrift;
    static int rumbleTimer;
    static int sparkTimer;
    static int boostTimer;
    private static float boostScale;
    /**
     * raceTime at which braking cancelled a boost, or -1 until that happens.
     */
    static int boostEndTime = -1;
    /**
     * Base acceleration shared by all cars, copied by copyFrom. The player's modes multiply it.
     */
    static int speedUnit;
    /**
     * Screen point the drop starts from. A 0,0 pair means it is not yet captured for the current
     * attack.
     */
    private int dropStartX = 0;
    private int dropStartY = 0;
    /**
     * Player screen position captured when aiming starts; both the drop path and the hit test use
     * it.
     */
    private int playerMarkX = 0;
    private int playerMarkY = 0;
    private boolean aligned = false;
    /**
     * Current drop and marker screen positions, static so drawHelicopterAttack and
     * updateHelicopter share them.
     */
    private static int dropX = 0;
    private static int dropY = 0;
    private static int markerX = 0;
    private static int markerY = 0;
    /**
     * Counts updateHelicopter calls, not frames, so phase lengths depend on how often the update
     * runs.
     */
    private static int heliTicks;
    /**
     * Phase lengths in ticks: 50 hovering, then 20 aiming, then 20 dropping, so a full attack ends
     * around tick 90.
     */
    private static int heliHoverTicks = 50;
    private static int heliAimTicks = 20;
    private static int heliDropTicks = 20;
    /**
     * Incremented per spawnObstacle call only on track 5. Every fourth value after lap 0
     * selects the wide obstacle variant.
     */
    static int obstacleSpawnCount = 0;
    /**
     * Ring buffer of five smoke puffs for the after-finish animation. smokeIndex is the next
     * slot to overwrite.
     */
    private static int[] smokeLife = new int[5];
    private static int[] smokeMaxLife = new int[5];
    private static int[] smokeX = new int[5];
    private static int[] smokeY = new int[5];
    private static int smokeTimer = 0;
    private static int smokeIndex = 0;

    /**
     * Sets only kind and an empty four-entry speeds array. Tuning comes from copyFrom and position
     * from respawn.
     */
    Car(int kind) {
        this.kind = (byte) kind;
        this.speeds = new int[4];
    }

    /**
     * respawn runs first, while this car still has its own speeds, so the targetSpeed it sets
     * comes from the old table. The tuning is then copied over. The source needs 4 speeds and 12
     * sizes, and thresholds gets a fresh array of the source's length.
     */
    final void copyFrom(Car other) {
        respawn(0, 0, 0, 0);
        this.deceleration = other.deceleration;
        this.acceleration = other.acceleration;
        // speedUnit is static, so every copy replaces the shared base acceleration with the
        // source's value.
        speedUnit = other.acceleration;
        for (int idx = 0; idx < 4; idx++) this.speeds[idx] = other.speeds[idx];
        this.thresholds = new int[other.thresholds.length];
        for (int idx = 0; idx < other.thresholds.length; idx++) this.thresholds[idx] = other.thresholds[idx];
        this.sizes = new short[12];
        for (int idx = 0; idx < 12; idx++) this.sizes[idx] = other.sizes[idx];
        this.turnRate = other.turnRate;
        this.level = other.level;
    }

    /** Pickup update: a collected pickup is pulled towards the player. */
    final void updatePickup(int frames) {
        // Inactive pickups do nothing. A freed slot is reused by the pickup spawner in
        // scanTrackEvents.
        if (!this.active) return;
        // A collected pickup is pinned to a point half the player's length ahead and slides in
        // over 1228 units. The gaps stored by tryHit are scaled by timeLeft/1228. For example, a
        // lateral gap of 600 with timeLeft 614 puts it 300 from the player.
        if (this.hit) {
            this.xPos = GameCanvas.player.xPos;
            this.yPos = GameCanvas.player.yPos + (GameCanvas.player.sizes[9] >> 1);
            this.trackPos = GameCanvas.player.trackPos;
            this.lap = GameCanvas.player.lap;
            if (this.timeLeft > 0) {
                this.timeLeft -= frames;
                if (this.timeLeft < 0) this.timeLeft = 0;
                this.xPos -= this.slope * this.timeLeft / 1228;
                this.advanceTrack(-(this.turnRate * this.timeLeft) / 1228);
                return;
            }
            // When the slide ends the slot is freed, and crashed is cleared so a later spawn
            // starts clean.
            this.active = false;
            this.crashed = false;
            return;
        }
        // Uncollected pickups stand still, but their previous position must track the current one
        // so tryHit's swept test covers only this frame.
        this.prevY = this.yPos;
        this.prevTrackPos = this.trackPos;
        this.prevX = this.xPos;
        this.prevLap = this.lap;
        this.lateralSpeed = 0;
        // Removes the pickup once it is more than one cell (1024) behind the player.
        if (this.distanceTo(GameCanvas.player) < -1024) this.active = false;
    }

    /**
     * Swept overlap test against the player. It uses both current and previous positions, so
     * contact is still found when the cars pass through each other within one frame. Pickups
     * collect their reward, the obstacle only reports, and other cars exchange impulses, take
     * damage and call onHit on both sides.
     */
    final boolean tryHit() {
        if (this.hit) return false;
        // In demo mode nothing collides during the first 27 units of tutorialStep.
        if (GameCanvas.tutorialRace && GameCanvas.tutorialStep < 27) return false;
        Car player = GameCanvas.player;
        if (GameCanvas.raceFinished) return false;
        // Cars whose heights differ by more than 100 pass over each other.
        if (Math.abs(this.height - player.height) > 100) return false;
        short halfWidthLeft;
        short halfWidthRight;
        short length;
        // Pickups use a fixed box 150 to each side and 200 long. Other cars use their size table
        // at the current lean.
        if (this.kind == 4) {
            halfWidthLeft = 150;
            halfWidthRight = 150;
            length = 200;
        } else {
            halfWidthLeft = this.sizes[6 + this.lane];
            halfWidthRight = this.sizes[6 - this.lane];
            length = this.sizes[9];
        }
        short playerLeft = player.sizes[6 + player.lane];
        short playerRight = player.sizes[6 - player.lane];
        short playerLength = player.sizes[9];
        // Positive distance means this car is ahead of the player. prevDistance is the same
        // measure from both cars' previous positions.
        int distance = this.distanceTo(player);
        int prevDistance = trackDistance(this.prevLap, this.prevTrackPos, this.prevY,
                player.prevLap, player.prevTrackPos, player.prevY);
        int low;
        int high;
        // Builds the range swept by this car over the step, from the lower distance to the higher
        // one plus its length, and compares it with the player's span 0..playerLength. For
        // example, distances 900 and 1500 against a player length of 500 miss, because low is 900.
        if (prevDistance > distance) {
            low = distance;
            high = prevDistance + length;
        } else {
            low = prevDistance;
            high = distance + length;
        }
        if (playerLength < low || high < 0) return false;
        int minX = this.xPos - halfWidthLeft;
        int maxX = this.xPos + halfWidthRight;
        int playerMinX;
        int playerMaxX;
        // The player's lateral extent covers the whole move from prevX to xPos, widened by its
        // half widths.
        if (player.xPos < player.prevX) {
            playerMinX = player.xPos - playerLeft;
            playerMaxX = player.prevX + playerRight;
        } else {
            playerMinX = player.prevX - playerLeft;
            playerMaxX = player.xPos + playerRight;
        }
        if (playerMaxX < minX || maxX < playerMinX) return false;
        // The obstacle only reports contact; updateObstacle decides what the contact does.
        if (this.kind == 6) {
            return true;
        }
        if (this.kind == 4) {
            this.hit = true;
            boolean showNotice;
            // Reward notices appear only in difficulties 0, 1 and 5 outside modes 2 and 3, and
            // then only while the helicopter is active.
            if (GameCanvas.trackId != 1 && GameCanvas.trackId != 0 && GameCanvas.trackId != 5
                    || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3) {
                showNotice = false;
            } else {
                showNotice = GameCanvas.helicopter.active;
            }
            // subtype comes from objectSprites when the pickup is spawned. Type 1 refills energy by
            // energyScale/4, capped at 4096; for example, energyScale 4096 adds 1024.
            switch (this.subtype) {
                case 0:
                    GameCanvas.pickupsCollected++;
                    GameCanvas.eventFlags |= 0x4000;
                    break;
                case 1:
                    if (GameCanvas.energy < 4096) {
                        GameCanvas.energy += 1024 * GameCanvas.energyScale >> 12;
                        if (GameCanvas.energy > 4096) GameCanvas.energy = 4096;
                        GameCanvas.queueFloatingScore(16, false);
                        GameCanvas.eventFlags |= 0x80000;
                    }
                    GameCanvas.counters[3]++;
                    GameCanvas.counters[1]++;
                    break;
                case 2:
                    GameCanvas.raceEarnings += GameCanvas.rewardAmounts[11];
                    GameCanvas.statValues[13] += GameCanvas.rewardAmounts[11];
                    GameCanvas.eventFlags |= 0x40;
                    GameCanvas.pickupsCollected++;
                    GameCanvas.queueFloatingScore(11, showNotice);
                    GameCanvas.counters[1]++;
                    GameCanvas.counters[2]++;
                    break;
                case 3:
                    GameCanvas.raceEarnings += GameCanvas.rewardAmounts[6];
                    GameCanvas.statValues[13] += GameCanvas.rewardAmounts[6];
                    GameCanvas.pickupsCollected++;
                    GameCanvas.eventFlags |= 0x40;
                    GameCanvas.queueFloatingScore(6, showNotice);
                    GameCanvas.counters[1]++;
                    GameCanvas.counters[2]++;
                    break;
                default:
                    break;
            }
            if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) {
                if (this.subtype == 1) SoundBank.queuePlay(12);
                else SoundBank.queuePlay(13);
            }
            // Starts the 1228-unit slide. slope holds the lateral gap and turnRate the along-track
            // gap to the player, and updatePickup shrinks both to zero.
            this.timeLeft = 1228;
            this.slope = player.xPos - this.xPos;
            this.turnRate = -this.distanceTo(player);
            return true;
        }
        // Oncoming traffic, with a negative target, crashes the player outright instead of
        // exchanging impulses.
        if (this.targetSpeed < 0) {
            player.onHit(0);
            return true;
        }
        // Rival-vs-player impulse
        int moveX = this.xPos - this.prevX;
        // Forward motion uses stepSize, because yPos wraps at every cell boundary and its
        // difference would jump.
        int moveY = this.stepSize;
        int playerMoveX = player.xPos - player.prevX;
        int playerMoveY = player.stepSize;
        int dx = moveX - playerMoveX;
        int dy = moveY - playerMoveY;
        // The chaser always pushes purely sideways, away from the player's previous side. dx is
        // forced to be non-zero so the push has a direction.
        if (this.kind == 3) {
            dy = 0;
            dx = Math.abs(dx);
            if (dx == 0) dx = 1;
            if (this.prevX > player.prevX) dx = -dx;
        }
        // With no relative motion the hit is treated as straight along the track, which also
        // avoids dividing by zero.
        int lengthSq = dx * dx + dy * dy;
        if (lengthSq == 0) {
            dy = 1;
            lengthSq = 1;
        }
        // Splits 4096 between the axes by the squared motion components. For example, dx 3 and dy
        // 4 give lengthSq 25, shareX 1474 and shareY 2621.
        int shareX = (dx * dx << 12) / lengthSq;
        int shareY = (dy * dy << 12) / lengthSq;
        // The lateral push is the lateral speed gap times shareX, halved by the <<11 >>12 pair,
        // with a floor of 500 and the sign of dx. For example, a gap of 2000 that is wholly
        // sideways gives 1000.
        int pushX = Math.abs(this.lateralSpeed - (player.lateralSpeed + curveDrift)) * shareX >> 12 << 11 >> 12;
        if (pushX < 500) pushX = 500;
        if (dx < 0) pushX = -pushX;
        // The forward push is the speed gap times shareY, raised to at least 11377 whenever there
        // is along-track motion. It takes the sign of dy and is limited to -79644 backward.
        int pushY = Math.abs(this.speed - player.speed) * shareY >> 12 << 12 >> 12;
        if (dy != 0 && pushY < 11377) pushY = 11377;
        if (dy < 0) pushY = -pushY;
        if (pushY < -79644) pushY = -79644;
        // The impulses are equal and opposite: the player gains what this car loses.
        this.lateralSpeed -= pushX;
        player.lateralSpeed += pushX;
        // When raceSettings[4] is 5, only a third of the forward push is exchanged.
        if (GameCanvas.raceSettings[4] == 5) {
            this.speed -= pushY / 3;
            player.speed += pushY / 3;
        } else {
            this.speed -= pushY;
            player.speed += pushY;
        }
        // A car struck from behind that is still slower than the player afterwards is set 22755
        // above the player's speed.
        if (pushY < 0 && player.speed > this.speed) this.speed = player.speed + 22755;
        boolean pushedAside = false;
        // Mainly along-track hits (shareY above a quarter) separate the cars along the track while
        // they still overlap sideways. A car coming from ahead is placed just in front of the
        // player; one coming from behind is pulled back to distance 0.
        if (shareY > 1024) {
            if (this.xPos + halfWidthRight > player.xPos - playerLeft
                && this.xPos - halfWidthLeft < player.xPos + playerRight) {
                if (prevDistance > 0 && distance < playerLength) this.advanceTrack(playerLength - distance);
                else if (prevDistance < 0 && distance > 0) this.advanceTrack(-distance);
            }
        } else if (distance >= 0 && distance <= playerLength) {
            if (this.prevX < player.prevX)
                this.xPos = player.xPos - playerLeft - halfWidthRight;
            else
                this.xPos = player.xPos + playerRight + halfWidthLeft;
            pushedAside = true;
        }
        // Damage depends on the player's current mode
        if (GameCanvas.raceSettings[4] == 1) {
            if (player.mode == 2) this.reduceHealth(20);
            else if (player.mode == 3 || player.mode == 7) this.reduceHealth(25);
            else if (player.mode == 5) this.reduceHealth(30);
            else if (player.mode == 6) this.reduceHealth(30);
            else this.reduceHealth(15);
        } else {
            if (player.mode == 2) this.reduceHealth(15);
            else if (player.mode == 3 || player.mode == 7) this.reduceHealth(20);
            else if (player.mode == 5) this.reduceHealth(25);
            else if (player.mode == 6) this.reduceHealth(30);
            else this.reduceHealth(10);
        }
        // onHit codes here: 0 crashes a car with no health left, 1 and 2 are side bumps, and 3
        // only starts the short timer. The player is always bumped away from this car's side.
        int newHealth = this.getHealth();
        if (this.xPos < player.xPos) {
            if (newHealth <= 0) this.onHit(0);
            else if (pushedAside) this.onHit(2);
            else this.onHit(3);
            player.onHit(1);
        } else {
            if (newHealth <= 0) this.onHit(0);
            else if (pushedAside) this.onHit(1);
            else this.onHit(3);
            player.onHit(2);
        }
        return true;
    }

    /** Processes the track cells passed since the last frame. */
    final void scanTrackEvents() {
        // Connected and crashed cars skip the scan.
        if (GameCanvas.raceFinished) return;
        if (this.crashed) return;
        // Half widths follow the current lean, so a leaning player is wider on one side than the
        // other.
        short halfWidthLeft = this.sizes[6 + this.lane];
        short halfWidthRight = this.sizes[6 - this.lane];
        int minX = this.xPos - halfWidthLeft;
        int maxX = this.xPos + halfWidthRight;
        // Walks every cell entered since the last frame, wrapping at trackLength, so events are
        // not skipped when one step crosses several cells. With no cell change the loop does not
        // run, but the wall check below still does.
        int cell = this.prevTrackPos;
        while (cell != this.trackPos) {
            cell = (cell + 1) % GameCanvas.trackLength;
            short event = GameCanvas.segmentEvents[cell];
            // The top four bits of an event select its type, and the remaining bits carry its
            // data.
            int tag = event & 0xf000;

            // Jump ramp: the low 12 bits hold its strength
            if (tag == 28672 && this.height == 0) {
                // Ramp strength is scaled by speed below 227555. For example, strength 400 at half
                // that speed gives a velocity of about 200<<12. Height 1 marks the car airborne
                // for applySpeed.
                int strength = event & 0xfff;
                if (this.speed < 227555)
                    this.jumpVelocity = strength * this.speed / 227555 << 12;
                else
                    this.jumpVelocity = strength << 12;
                this.height = 1;
            }

            // Only the player reacts to the remaining event types.
            if (this.kind == 0) {
                // Cells whose flags have a low byte of 208 crash the player while it touches a
                // road edge.
                if ((GameCanvas.segmentScenery[cell] & 0xff) == 208 && this.sideContact != 0) {
                    this.onHit(0);
                }

                // Barrier events: the low 11 bits index barrierSpans and bit 11 mirrors the spans
                // across the centre line. A missing table ends the whole scan, not just this cell.
                if (tag == 12288) {
                    short[] spans;
                    if ((spans = GameCanvas.barrierSpans[event & 0x7ff]) == null) return;
                    int mirrored = event & 0x800;
                    int spanCount = spans.length;
                    for (int idx = 0; idx < spanCount; idx += 2) {
                        int left = spans[idx];
                        int right = spans[idx + 1];
                        // Mirroring swaps and negates the ends; for example, span 100..300 becomes
                        // -300..-100.
                        if (mirrored != 0) {
                            int oldLeft = left;
                            left = -right;
                            right = -oldLeft;
                        }
                        // overlapLeft is how far the car's left side lies inside the span's right
                        // end, and overlapRight how far its right side lies past the span's left
                        // end. Grazes under 100 push the car outside that end and bump it; deeper
                        // overlap rewinds it to the start of this cell and crashes it.
                        int overlapLeft = right - minX;
                        int overlapRight = maxX - left;
                        if (overlapLeft > 0 && overlapRight > 0) {
                            if (overlapLeft < 100) {
                                this.xPos = right + halfWidthLeft;
                                // prevX is set too, so the next swept test does not cover the
                                // teleport.
                                this.prevX = this.xPos;
                                this.onHit(1);
                            } else if (overlapRight < 100) {
                                this.xPos = left - halfWidthRight;
                                this.prevX = this.xPos;
                                this.onHit(2);
                            } else {
                                this.advanceTrack(-this.yPos + ((cell - this.trackPos - GameCanvas.trackLength) % GameCanvas.trackLength << 10));
                                this.onHit(0);
                            }
                        }
                    }
                    continue;
                }
                // Roadside objects: the low 11 bits index the object tables. A type with zero
                // width ends the whole scan.
                if (tag == 4096) {
                    int objectIdx = event & 0x7ff;
                    short objX = GameCanvas.decorationX[objectIdx];
                    int type = GameCanvas.decorationObjects[objectIdx] & 0xff;
                    int width;
                    if ((width = GameCanvas.objectWidths[type]) == 0) return;
                    // The overlap is measured against the object's width centred on objX.
                    if (objX + (width >> 1) - minX > 0 && maxX - (objX - (width >> 1)) > 0) {
                        if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) SoundBank.queuePlay(17);
                        // Objects without a hit sprite act as ramps and launch the car to height
                        // 200 at once.
                        if (GameCanvas.objectHitSprites[type] == null) {
                            int strength = event & 0xfff;
                            if (this.speed < 227555)
                                this.jumpVelocity = strength * this.speed / 227555 << 12;
                            else
                                this.jumpVelocity = strength << 12;
                            this.height = 200;
                            continue;
                        }
                        // In game mode 3 a hit counts a penalty and costs the player a quarter of
                        // its speed, or half of it unless raceSettings[4] is 5.
                        if (GameCanvas.gameMode == 3) {
                            GameCanvas.penaltySeconds += 1L;
                            if (GameCanvas.raceSettings[4] == 5) GameCanvas.player.speed -= GameCanvas.player.speed >> 2;
                            else GameCanvas.player.speed = GameCanvas.player.speed >> 1;
                        }
                        hitSprite = GameCanvas.objectHitSprites[type][0];
                        hitFrame = GameCanvas.objectHitSprites[type][1];
                        hitFlashTimer = 1638;
                        // The flash position scales the lateral gap by focalLength/640 so it is
                        // drawn next to the car.
                        hitOffset = (objX - this.xPos) * GameCanvas.focalLength / 640;
                        GameCanvas.applyEvent(6);
                        GameCanvas.startScroll(1638, 0, 1, 2);
                    }
                    continue;
                }
                // Pickup spawner. It takes the first free of the two pickup slots and places it 20
                // cells ahead at the object's x. Nothing spawns within 20 cells of the end on the
                // final lap.
                if (tag == 16384) {
                    int objectIdx = event & 0x7ff;
                    short objX = GameCanvas.decorationX[objectIdx];
                    int type = GameCanvas.decorationObjects[objectIdx] & 0xff;
                    if (this.lap >= GameCanvas.lapCount && cell + 20 >= GameCanvas.trackLength) continue;
                    for (int slot = 0; slot < 2; slot++) {
                        Car pickup = GameCanvas.pickups[slot];
                        if (pickup.active) continue;
                        pickup.active = true;
                        pickup.hit = false;
                        pickup.trackPos = cell + 20;
                        pickup.lap = this.lap;
                        // Wraps onto the next lap; for example, with trackLength 500, cell 490
                        // gives position 10 on lap+1.
                        if (pickup.trackPos >= GameCanvas.trackLength) {
                            pickup.trackPos -= GameCanvas.trackLength;
                            pickup.lap++;
                        }
                        pickup.yPos = 0;
                        pickup.xPos = objX;
                        pickup.height = GameCanvas.objectHeights[type];
                        pickup.prevTrackPos = pickup.trackPos;
                        pickup.prevY = pickup.yPos;
                        pickup.prevX = pickup.xPos;
                        pickup.prevLap = pickup.lap;
                        // lane holds the drawFrame slot for this pickup type, and turnRate records
                        // the cell it was spawned from.
                        pickup.lane = type + 11;
                        pickup.subtype = GameCanvas.objectSprites[type][1];
                        pickup.turnRate = cell;
                        break;
                    }
                    continue;
                }
                // A grounded player crossing this tag gets onHit(4), which sets crashed with the
                // long timer but does not launch the car.
                if (tag == 32768) {
                    if (this.height == 0) this.onHit(4);
                    continue;
                }
                if (tag == 24576) {
                    if (this.lap <= GameCanvas.lapCount) {
                    }
                    continue;
                }
                // Traffic setting: 4095 turns traffic off, and any other value sets the spawn
                // interval to value*1000. Traffic only starts if no rival (mode 4) or chaser is
                // present, and stays off in demo mode. Modes 2 and 3 ignore the event.
                if (tag == 36864 && GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3) {
                    int interval = event & 0xfff;
                    if (interval == 4095) {
                        GameCanvas.trafficEnabled = false;
                    } else {
                        GameCanvas.trafficEnabled = true;
                        GameCanvas.trafficInterval = interval * 1000;
                    }
                    if (GameCanvas.gameMode == 4) {
                        if (!GameCanvas.rivalCar.active) GameCanvas.trafficSpawning = GameCanvas.trafficEnabled;
                    } else if (!GameCanvas.chaserCar.active) {
                        GameCanvas.trafficSpawning = GameCanvas.trafficEnabled;
                    }
                    if (GameCanvas.tutorialRace) GameCanvas.trafficSpawning = false;
                }
            }
        }

        if (!this.crashed && this.sideContact != 0) {
            // The low two bits of segmentFlags mark walls: 1 on the left, 2 on the right, 3 on both.
            int walls = GameCanvas.segmentFlags[this.trackPos] & 3;
            boolean wallLeft = walls == 3 || walls == 1;
            boolean wallRight = walls == 3 || walls == 2;
            // The player touching a walled edge is set back just inside it and bumped. The
            // right-side case returns at once.
            if (this.kind == 0) {
                if (this.contactSide == 1 && wallLeft) {
                    this.xPos = this.leftBound() + halfWidthLeft;
                    this.onHit(1);
                }
                if (this.contactSide == 2 && wallRight) {
                    this.xPos = this.rightBound() - halfWidthRight;
                    this.onHit(2);
                    return;
                }
            } else if (this.hit
                    && (this.sideContact == 1 && this.contactSide == 1 && wallLeft
                        || this.sideContact == 1 && this.contactSide == 2 && wallRight
                        || this.sideContact == 2)) {
                this.reduceHealth(this.getHealth());
                this.onHit(0);
            }
        }
    }

    /** Reacts to a hit: 1 = from the left, 2 = from the right, 0 = crash, 4 = fall. */
    private void onHit(int hitCode) {
        // crashed is cleared first, so a side bump also ends a crash already in progress; codes 0
        // and 4 set it again below.
        this.hit = true;
        this.crashed = false;
        try {
            if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) SoundBank.queuePlay(18);
        } catch (Exception ignore) {}
        // Any hit cancels the player's drift, unless raceSettings[4] is 4.
        if (this.kind == 0 && GameCanvas.raceSettings[4] != 4) this.stopDrift();

        if (hitCode == 1) {
            if (this.kind == 0) {
                // Guarantees the player moves right at 50 or more, counting curveDrift, after a hit
                // from the left; the right-side case mirrors this.
                if (this.lateralSpeed + curveDrift < 50) this.lateralSpeed = 50 - curveDrift;
                startEffect(4, 819, 10);
                GameCanvas.startScroll(1638, 1, 0, 2);
            } else {
                // Other cars show the hit through their lean frame, which updateCrash straightens
                // again when the timer ends.
                this.lane = -1;
            }
            this.animTimer = 1638;
        } else if (hitCode == 2) {
            if (this.kind == 0) {
                if (this.lateralSpeed + curveDrift > -50) this.lateralSpeed = -50 - curveDrift;
                startEffect(5, 819, 10);
                GameCanvas.startScroll(1638, 1, 0, 2);
            } else {
                this.lane = 1;
            }
            this.animTimer = 1638;
        } else if (hitCode == 0) {
            this.crashed = true;
            this.animTimer = 12288;
            // Sets the lateral speed so the car travels twice its offset back across the centre
            // during the 12288-unit crash. For example, x 1000 gives -2000*4096/12288 = -666.
            this.lateralSpeed = (-(this.xPos << 1) << 12) / this.animTimer;
            if (GameCanvas.player.crashed) GameCanvas.counters[6]++;
            else if (GameCanvas.chaserCar.crashed) GameCanvas.counters[4]++;
            if (!GameCanvas.player.crashed && !GameCanvas.trafficCar.crashed) GameCanvas.counters[0]++;
            // A grounded crash also launches the car with a random upward velocity.
            if (this.height == 0) {
                this.jumpVelocity = SoundBank.randomRange(600, 1000) << 12;
                this.height = 1;
            }
            // A player crash drops it to mode 1 and ends any boost.
            if (this.kind == 0) {
                this.mode = 1;
                GameCanvas.cameraBlendTimer = 6144;
                boostTimer = 0;
                GameCanvas.startScroll(1638, 0, 1, 4);
            } else if (this.kind != 2) {
                GameCanvas.startSlowMotion();
                GameCanvas.startScroll(2457, SoundBank.randomRange(-1, 2), SoundBank.randomRange(-1, 2), 4);
            }
        } else if (hitCode == 4) {
            this.crashed = true;
            this.animTimer = 12288;
        } else {
            this.animTimer = 1638;
        }

        // Every car except the player reports the hit code to GameCanvas.onCarHit.
        if (this.kind != 0) GameCanvas.onCarHit(this, hitCode);
    }

    /**
     * Places the chaser 1500 behind the player at the player's speed, with health row 7 reset to
     * 30, in state 2. Traffic pauses outside mode 4. Nothing happens in debug mode, while the
     * player is crashed, or when the chaser already exists.
     */
    static void spawnChaser() {
        if (!GameCanvas.busted && !GameCanvas.player.crashed) {
            Car chaser = GameCanvas.chaserCar;
            Car player = GameCanvas.player;
            if (!chaser.active) {
                chaser.respawn(player.lap, player.trackPos, player.yPos, -1500);
                chaser.active = true;
                chaser.xPos = 0;
                chaser.counter = 7;
                chaser.speed = player.speed;
                chaser.targetSpeed = player.speed;
                health[7][1] = 30;
                health[7][0] = health[7][1];
                chaser.aiState = 2;
                GameCanvas.chaserTime = 0;
                if (GameCanvas.gameMode != 4) GameCanvas.trafficSpawning = false;
            }
        }
    }

    /**
     * Outside mode 4 and demo mode, traffic resumes according to its last enabled setting.
     */
    static void removeChaser() {
        GameCanvas.chaserCar.active = false;
        if (GameCanvas.gameMode != 4 && !GameCanvas.tutorialRace)
            GameCanvas.trafficSpawning = GameCanvas.trafficEnabled;
    }

    /**
     * Chaser AI. State 2 closes in from behind and state 1 runs alongside. The player is busted
     * when the chaser is close and the player is slow.
     */
    final void updateChaser(int frames) {
        if (!this.active) return;
        // Once the race is finished, the chaser just matches the player's speed and drives straight.
        if (GameCanvas.raceFinished) {
            this.speed = this.targetSpeed = GameCanvas.player.speed;
            this.lateralSpeed = 0;
            this.lane = 0;
            this.applySpeed(frames, 0, false);
            return;
        }
        // A crashed chaser keeps moving; updateCrash slows it and removes it once it falls behind.
        if (this.crashed) {
            this.applySpeed(frames, 0, false);
            return;
        }

        GameCanvas.chaserTime += frames;

        Car player = GameCanvas.player;
        Car rival = GameCanvas.rivalCar;
        // The chaser never drives faster than the player's speeds[2].
        int playerMaxSpeed = player.speeds[2];
        int playerX = player.xPos;
        int playerSpeed = player.speed;
        // A rival within 2000 of the player, either way, makes the chaser hang back.
        boolean rivalNear = rival.active && !rival.crashed
                && Math.abs(rival.distanceTo(player)) < 2000;
        boolean playerCrashed = player.crashed;
        boolean playerOffRoad = player.sideContact == 2;
        boolean playerSlow = player.speed <= 79644;
        int gapX = Math.abs(this.xPos - player.xPos);
        int gap = Math.abs(this.distanceTo(player));

        // While the player is crashed, the chaser matches its speed, aims 500 to one side of it,
        // and closes the along-track gap by frames*2/4096 of it. For example, a gap of 1000 at 256
        // frames leaves 875.
        if (playerCrashed) {
            this.speed = this.targetSpeed = player.speed;
            int aimX;
            if (this.xPos < playerX) aimX = playerX - 500;
            else aimX = playerX + 500;
            this.applySpeed(frames, this.clampSteer(aimX), false);
            int distance = this.distanceTo(player);
            this.followCar(player, distance + (Math.min(Math.max(frames << 1, 0), 4096) * (0 - distance) >> 12));
            return;
        }

        // Busting needs all of these: the chaser within 500 sideways (or the player wholly off the
        // road), within 150 along the track, and the player's speed at or below 79644.
        if (gapX > 500 && !playerOffRoad || gap > 150 || !playerSlow) {
            switch (this.aiState) {
                case 1: {
                    int aimX;
                    // While the dodge timer runs, the chaser keeps 500 to its own side of the
                    // player; after that it aims straight at the player.
                    if (this.timeLeft >= 0) {
                        this.timeLeft -= frames;
                        if (this.xPos > playerX) aimX = playerX + 500;
                        else aimX = playerX - 500;
                    } else {
                        aimX = playerX;
                    }
                    int steer = this.clampSteer(aimX);
                    if (!this.hit) {
                        // Below its cap the unhit chaser copies the player's speed and track
                        // position, so it stays exactly level with the player. Above the cap it
                        // only drives at the cap.
                        if (playerSpeed <= playerMaxSpeed) {
                            this.speed = playerSpeed;
                            this.targetSpeed = this.speed;
                            this.applySpeed(frames, steer, false);
                            this.trackPos = player.trackPos;
                            this.yPos = player.yPos;
                            this.stepSize = player.stepSize;
                        } else {
                            this.speed = playerMaxSpeed;
                            this.targetSpeed = this.speed;
                            this.applySpeed(frames, steer, false);
                        }
                    } else {
                        // A hit chaser backs off to the side for another 2048 units.
                        this.timeLeft = 2048;
                        this.applySpeed(frames, steer, false);
                    }
                    // It falls back to state 2 when a rival comes near or when it drops behind the
                    // player.
                    if (!rivalNear && this.distanceTo(player) >= 0) {
                        break;
                    }
                    this.aiState = 2;
                    return;
                }
                case 2: {
                    int aimGap;
                    // The target gap is 10 (just ahead) when no rival is near and the chaser is
                    // 300 or more to the side; otherwise it is -220 (behind).
                    if (!rivalNear && Math.abs(this.xPos - playerX) >= 300) aimGap = 10;
                    else aimGap = -220;
                    int distance = trackDistance(this.lap, this.trackPos, this.yPos,
                            player.prevLap, player.prevTrackPos, player.prevY);
                    if (!this.hit) {
                        this.speed = playerSpeed;
                        // Speed is the player's speed plus 22755 per 220 of gap error, or plus a
                        // flat 22755 when more than 220 behind. For example, being 110 behind with
                        // target 10 adds 12411.
                        if (distance > -220) this.speed += 22755 * (aimGap - distance) / 220;
                        else this.speed += 22755;
                        if (this.speed > playerMaxSpeed) this.speed = playerMaxSpeed;
                        this.targetSpeed = this.speed;
                    }
                    // Steers to a point 400 from the player, toward the road centre.
                    this.applySpeed(frames, this.clampSteer(playerX + (playerX < 0 ? 400 : -400)), false);
                    int newGap = this.distanceTo(player);
                    // Once level with or ahead of the player while at least 200 to the side, it
                    // snaps back level and switches to running alongside.
                    if (newGap >= 0 && aimGap >= 0 && Math.abs(this.xPos - playerX) >= 200) {
                        this.advanceTrack(-newGap);
                        this.timeLeft = 2048;
                        this.aiState = 1;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        GameCanvas.bustPlayer();
    }

    /**
     * A new helicopter starts at -20,-20 in state 1 and glides to its hover point over 4096 units.
     */
    static void spawnHelicopter() {
        Car helicopter = GameCanvas.helicopter;
        if (!helicopter.active) {
            helicopter.active = true;
            helicopter.aiState = 1;
            helicopter.xPos = -20;
            helicopter.yPos = -20;
            helicopter.prevX = helicopter.xPos;
            helicopter.prevY = helicopter.yPos;
            helicopter.height = 0;
            helicopter.timeLeft = 4096;
            helicopter.crashed = true;
            helicopter.counter = 0;
        }
    }

    /**
     * Sets event flag 0x400 and restarts the phase tick count for the next appearance.
     */
    static void removeHelicopter() {
        GameCanvas.helicopter.active = false;
        GameCanvas.eventFlags |= 0x400;
        heliTicks = 0;
    }

    /** Helicopter state machine: 0 hover, 1 return, 2 leave, 3 hide, 4 drop, 5 aim. */
    final void updateHelicopter(int frames) {
        // Cycle: hover (0), aim (5), drop (4), then back to the hover point (1) or away (2). State
        // 3 hides it while a hazard lies ahead.
        if (!this.active) return;
        // Debug mode freezes the helicopter where it is.
        if (GameCanvas.busted) {
            heliTicks = 0;
            return;
        }
        // Once the race is finished, it is sent to state 2 once, with its current position as the start of
        // the exit glide.
        if (GameCanvas.raceFinished) {
            heliTicks = 0;
            if (this.aiState != 2) {
                this.aiState = 2;
                this.prevX = this.xPos;
                this.prevY = this.yPos;
                this.timeLeft = 4096;
                this.slope = 0;
                GameCanvas.eventFlags |= 0x400;
            }
        } else if ((GameCanvas.elapsedTime & 0x800L) == 0L) {
            if (this.height == 0) {
                GameCanvas.eventFlags |= 0x200;
                this.height = 1;
            }
        } else if (this.height == 1) {
            GameCanvas.eventFlags |= 0x400;
            this.height = 0;
        }
        // A hazard is any of the seven cells from the player's cell onward whose flags have both
        // bits 6 and 7 set.
        boolean hazardAhead = false;
        for (int ahead = 0; ahead < 7; ahead++) {
            int cell = (GameCanvas.player.trackPos + ahead) % GameCanvas.trackLength;
            if ((GameCanvas.segmentScenery[cell] & 0xc0) == 192) {
                hazardAhead = true;
                break;
            }
        }
        // timeLeft drives the linear glides in states 1 to 3 and stops at zero.
        if (this.timeLeft > 0) {
            this.timeLeft -= frames;
            if (this.timeLeft < 0) this.timeLeft = 0;
        }
        // The hover point lies between the centres of projection slots 4 and 5, blended by
        // cameraSegmentPos/1024.
        int startX = GameCanvas.segScreenX[4] + (GameCanvas.segScreenWidth[4] >> 1);
        int homeX = startX + ((GameCanvas.segScreenX[5] + (GameCanvas.segScreenWidth[5] >> 1) - startX) * GameCanvas.cameraSegmentPos >> 10);
        heliTicks++;
        switch (this.aiState) {
            case 0:
                // Hover motion reuses trackPos as a phase that wraps at 16384. A table index of
                // 512 minus the angle reads a quarter-turn offset of the 2048-entry sine table.
                // The result is up to 10 pixels of sway around homeX and around y 46.
                this.aligned = false;
                if (hazardAhead) {
                    this.aiState = 3;
                    this.prevX = this.xPos;
                    this.prevY = this.yPos;
                    this.timeLeft = 4096;
                    this.slope = 0;
                    return;
                }
                this.trackPos += frames >> 2;
                this.trackPos &= 0x3fff;
                this.xPos = homeX + (10 * (SoundBank.sinTable[512 - (this.trackPos >> 2) & 0x7ff]
                        * SoundBank.sinTable[this.trackPos >> 1 & 0x7ff] >> 12) >> 12);
                this.yPos = 46 + (10 * SoundBank.sinTable[512 - (this.trackPos >> 1) & 0x7ff] >> 12);
                // After heliHoverTicks ticks of hovering it starts aiming.
                if (heliTicks >= heliHoverTicks) {
                    this.aiState = 5;
                    return;
                }
                break;
            case 1:
                // Glides linearly from the saved position to the hover point as timeLeft falls
                // from 4096 to 0, then restarts the hover phase. The drop start, the player's mark
                // and the tick count are cleared for a fresh attack.
                this.dropStartX = 0;
                this.dropStartY = 0;
                this.playerMarkX = 0;
                this.playerMarkY = 0;
                heliTicks = 0;
                this.aligned = false;
                this.xPos = homeX + (this.prevX - homeX) * this.timeLeft / 4096;
                this.yPos = 46 + (this.prevY - 46) * this.timeLeft / 4096;
                if (this.timeLeft == 0) {
                    this.trackPos = 0;
                    this.slope = 1;
                    this.aiState = 0;
                    return;
                }
                break;
            case 2:
                // Glides to -20,-20 over 4096 units and is removed when it arrives.
                this.dropStartX = 0;
                this.dropStartY = 0;
                this.xPos = -20 + (this.prevX - -20) * this.timeLeft / 4096;
                this.yPos = -20 + (this.prevY - -20) * this.timeLeft / 4096;
                if (this.timeLeft <= 0) {
                    removeHelicopter();
                    return;
                }
                break;
            case 3:
                // Hides off-screen while the hazard persists, with the tick count held at 0. Once
                // the road is clear it glides back through state 1.
                heliTicks = 0;
                this.aligned = false;
                this.xPos = -20 + (this.prevX - -20) * this.timeLeft / 4096;
                this.yPos = -20 + (this.prevY - -20) * this.timeLeft / 4096;
                if (!hazardAhead) {
                    this.prevX = this.xPos;
                    this.prevY = this.yPos;
                    this.timeLeft = 4096;
                    this.aiState = 1;
                    return;
                }
                break;
            case 4:
                if (hazardAhead) {
                    this.aiState = 3;
                    this.prevX = this.xPos;
                    this.prevY = this.yPos;
                    this.timeLeft = 4096;
                    this.slope = 0;
                    return;
                }
                // Three ticks before the drop phase ends the attack resolves. A player in mode 2
                // or below whose marked x lies within 15 of the drop is crashed and the helicopter
                // returns. Otherwise it leaves.
                if (heliTicks > heliHoverTicks + heliAimTicks + heliDropTicks - 3) {
                    this.aiState = 2;
                    if (GameCanvas.player.mode < 3 && dropX >= this.playerMarkX - 15
                        && dropX <= this.playerMarkX + 15) {
                        GameCanvas.player.onHit(0);
                        this.aiState = 1;
                        return;
                    }
                    break;
                }
                this.trackPos += frames >> 2;
                this.trackPos &= 0x3fff;
                this.xPos = homeX + (10 * (SoundBank.sinTable[512 - (this.trackPos >> 2) & 0x7ff]
                        * SoundBank.sinTable[this.trackPos >> 1 & 0x7ff] >> 12) >> 12);
                this.yPos = 46 + (10 * SoundBank.sinTable[512 - (this.trackPos >> 1) & 0x7ff] >> 12);
                if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) {
                    SoundBank.queuePlay(19);
                }
                // Leaves once the whole hover, aim and drop time has passed.
                if (heliTicks >= heliHoverTicks + heliAimTicks + heliDropTicks) {
                    this.aiState = 2;
                    return;
                }
                break;
            case 5:
                if (hazardAhead) {
                    this.aiState = 3;
                    this.prevX = this.xPos;
                    this.prevY = this.yPos;
                    this.timeLeft = 4096;
                    this.slope = 0;
                    return;
                }
                this.trackPos += frames >> 2;
                this.trackPos &= 0x3fff;
                this.xPos = homeX + (10 * (SoundBank.sinTable[512 - (this.trackPos >> 2) & 0x7ff]
                        * SoundBank.sinTable[this.trackPos >> 1 & 0x7ff] >> 12) >> 12);
                this.yPos = 46 + (10 * SoundBank.sinTable[512 - (this.trackPos >> 1) & 0x7ff] >> 12);
                // After both the hover and aim ticks it switches to dropping.
                if (heliTicks > heliHoverTicks + heliAimTicks) this.aiState = 4;
                break;
            default:
                break;
        }
    }

    final void drawHelicopter() {
        // Outside debug mode the two frames of sequence 0 alternate with frameCounter.
        if (GameCanvas.busted) {
            heliSprites.draw(GameCanvas.graphics, 0, this.xPos, this.yPos, 0);
            return;
        }
        heliSprites.drawFrame(GameCanvas.graphics, 0, GameCanvas.frameCounter & 1, this.xPos, this.yPos, 0);
    }

    /** Draws the helicopter's aiming marker and the falling drop. */
    final void drawHelicopterAttack() {
        // Draws only in the aim (5) and drop (4) states; other states draw nothing here.
        if (this.aiState == 4) {
            // The drop start is captured once per attack, 15 left of and 40 below the helicopter.
            // States 1 and 2 reset it to 0,0.
            if (this.dropStartX == 0 && this.dropStartY == 0) {
                this.dropStartX = this.xPos - 15;
                this.dropStartY = this.yPos + 40;
            }
            // Ticks into the drop phase. Position updates stop from tick 17, so the drop then
            // freezes where it is.
            int elapsed = heliTicks - (heliHoverTicks + heliAimTicks);
            if (elapsed <= heliDropTicks - 3) {
                // The drop moves linearly toward the helicopter's current x and the marked player
                // y over 20 ticks.
                dropX = this.dropStartX + (this.xPos - this.dropStartX) * elapsed / 20;
                dropY = this.dropStartY + (this.playerMarkY - this.dropStartY) * elapsed / 20;
            }
            if (elapsed < heliDropTicks - 3) {
                heliSprites.drawFrame(GameCanvas.graphics, 1, 0, dropX, dropY, 0);
                return;
            }
            // From tick 17 the impact frame is shown with its sound, but only while the player's
            // mode is 2 or below.
            if (elapsed >= heliDropTicks - 3 && GameCanvas.player.mode <= 2) {
                try {
                    if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) SoundBank.queuePlay(19);
                } catch (Exception ignore) {}
                heliSprites.drawFrame(GameCanvas.graphics, 2, 0, dropX, dropY, 0);
                return;
            }
        } else if (this.aiState == 5) {
            // The player's screen position is captured on the first aim frame, while the pair is
            // still 0,0.
            if (this.playerMarkX == 0 && this.playerMarkY == 0) {
                this.playerMarkX = GameCanvas.player.screenX;
                this.playerMarkY = GameCanvas.player.screenY;
            }
            int elapsed = heliTicks - heliHoverTicks;
            if (elapsed < heliAimTicks) {
                // During aiming the marker follows the helicopter's x, 30 pixels above the marked
                // player.
                markerX = this.xPos;
                markerY = this.playerMarkY - 30;
            }
            // Once the marker is within 15 of the player, aligned stays set until the hover state
            // clears it.
            if (markerX >= this.playerMarkX - 15 && markerX <= this.playerMarkX + 15) {
                this.aligned = true;
            }
            if (elapsed < heliAimTicks && !this.aligned) {
                heliSprites.draw(GameCanvas.graphics, 8, markerX, markerY, 0);
                return;
            }
            if (elapsed < heliAimTicks && this.aligned) {
                heliSprites.drawFrame(GameCanvas.graphics, 3, 0, markerX, markerY, 0);
            }
        }
    }

    /** Projects the car for the given camera; false when it is behind the camera. */
    final boolean project(int camera) {
        // Each camera table gives depth, x and y as a linear function of yPos in >>12 fixed point.
        // Cars at depth zero or less are behind the camera and are not projected.
        int depth = (GameCanvas.segStepDepth[camera] * this.yPos >> 12) + GameCanvas.segDepth[camera];
        if (depth <= 0) return false;
        int viewX = (GameCanvas.segStepX[camera] * this.yPos >> 12) + this.xPos + GameCanvas.segX[camera];
        int viewY = (GameCanvas.segStepHeight[camera] * this.yPos >> 12) + GameCanvas.segHeight[camera];
        viewY -= 100;
        // Perspective divide: x is centred at 88 and y is measured up from horizonY, both scaled
        // by focalLength/depth. For example, viewX 500 with focalLength 200 at depth 1000 gives x
        // 188.
        int projX = 88 + viewX * GameCanvas.focalLength / depth;
        int groundY = GameCanvas.horizonY - viewY * GameCanvas.focalLength / depth;
        int projY;
        // Airborne cars are raised by their height in view space, while shadowY keeps the ground
        // point.
        if (this.height == 0) {
            projY = groundY;
        } else {
            int raisedY = viewY + this.height;
            projY = GameCanvas.horizonY - raisedY * GameCanvas.focalLength / depth;
        }
        // Scale is 2621440/depth; for example, depth 640 gives 4096, which is full size.
        int projScale = 2621440 / depth;
        this.screenX = projX;
        this.screenY = projY;
        this.shadowY = groundY;
        this.scale = projScale;
        return true;
    }

    final void draw() {
        // Picks the drawing by kind. Kinds without a case, and the helicopter, draw nothing here.
        switch (this.kind) {
            case 0: {
                int x = this.screenX;
                int y = this.screenY;
                if (GameCanvas.busted) {
                    // Debug mode draws a side marker 20 pixels from the car and the overlay above
                    // it.
                    GameCanvas.sprites[21].draw(GameCanvas.graphics, this.xPos < 0 ? 2 : 1, x + (this.xPos < 0 ? 20 : -20), y, 0);
                    GameCanvas.drawFloatingScore(x, y - 30);
                }
                // The object-hit flash plays its sequence over the 1638 units counted by
                // hitFlashTimer.
                if (hitFlashTimer > 0) {
                    drawAnimated(GameCanvas.sprites[hitSprite], hitFrame, x + hitOffset, y, 1638 - hitFlashTimer, 1638);
                }
                int bobY = y + bobOffset;
                if (this.crashed) {
                    this.drawCrash(x, bobY);
                } else {
                    if (skidSprite >= 0) {
                        // Skid marks trail opposite the lateral motion; a lateral speed equal to
                        // turnRate shifts them 15 pixels.
                        int skidX = x - 15 * this.lateralSpeed / this.turnRate;
                        drawAnimated(effectSprites, skidSprite, skidX, bobY, skidTimer & 0x3ff, 1024);
                    }
                    int frame;
                    // Going straight uses frame 5 when braking and 2 otherwise. Leans -2..2 map to
                    // frames 0..4.
                    if (this.lane == 0) {
                        frame = this.mode == 0 ? 5 : 2;
                    } else {
                        frame = 2 + this.lane;
                    }
                    this.drawVehicle(x, bobY, frame);
                    // Flame entries appear only in the boost modes, above 1.
                    int boosting = 0;
                    if (this.mode > 1) {
                        boosting = 1;
                    }
                    int offsetY = bobOffset;
                    byte[] flames;
                    // subtype 0 picks the flame table for the current lean; any other subtype uses
                    // table 5.
                    if (this.subtype == 0) {
                        flames = flameLayouts[this.lane + 2];
                    } else {
                        flames = flameLayouts[5];
                    }
                    if (flames != null) {
                        int length = flames.length;
                        int idx = 0;
                        // Each entry: x offset, y offset, flags (bit 7 = mirrored, bit 0 = shown while boosting)
                        while (idx < length) {
                            // Entries are read in triplets, so a table whose length is not a
                            // multiple of three would read past its end.
                            byte dx = flames[idx++];
                            int dy = flames[idx++] + offsetY;
                            byte flags = flames[idx++];
                            boolean mirrored = (flags & 0x80) != 0;
                            // An entry is drawn only when its bit 0 is set and the car is
                            // boosting. The flame row is 0 for mode 2, 1 for modes 3 and 7, and 2
                            // for modes 5 and 6.
                            if ((flags & boosting & 1) != 0) {
                                int flameFrame = 0;
                                if (this.mode != 3 && this.mode != 7) {
                                    if (this.mode == 5 || this.mode == 6) {
                                        flameFrame += 2;
                                    }
                                } else {
                                    flameFrame++;
                                }
                                flameSprites.drawFrame(GameCanvas.graphics, flameFrame, GameCanvas.frameCounter & 1,
                                        this.screenX + dx, this.screenY + dy, mirrored ? 1 : 0);
                            }
                        }
                    }
                }
                // The effect slot is drawn only while airborne or not boosting, shifted 17 pixels
                // per lean step.
                if (this.height != 0 || this.mode <= 1) {
                    int effectX = x - this.lane * 17;
                    if (effectFrame >= 0) {
                        drawAnimated(effectSprites, effectFrame, effectX, bobY, effectElapsed, effectDuration);
                    }
                }
                if (!GameCanvas.busted) {
                    GameCanvas.drawFloatingScore(x, bobY - 30);
                }
                return;
            }
            // Rival, hidden in demo mode. While crashed, the explosion overlays the first 819
            // units of the 12288-unit crash, which is where the 11469 threshold comes from.
            case 1:
                if (!GameCanvas.tutorialRace) {
                    int x = this.screenX;
                    int y = this.screenY;
                    int carScale = this.scale;
                    if (this.crashed) {
                        this.drawCrash(x, y);
                        if (this.animTimer > 11469) {
                            drawAnimated(effectSprites, 19, x, y, 12288 - this.animTimer, 819);
                            return;
                        }
                    } else {
                        int frame;
                        int flip;
                        // Below full scale the rival always uses the straight frame. Closer up,
                        // lane picks the frame and the flip.
                        if (carScale < 4096) {
                            frame = 0;
                            flip = 0;
                        } else {
                            frame = this.lane == 0 ? 0 : 1;
                            flip = this.lane < 0 ? 0 : 1;
                        }
                        GameCanvas.drawFrame(frame, carScale, x, y, flip);
                        // The indicator needs counter 0 or more and is skipped once the race is finished.
                        if (!GameCanvas.raceFinished && this.counter >= 0) {
                            this.drawIndicator(x, y, carScale);
                        }
                    }
                }
                return;
            // Traffic, hidden in demo mode. Oncoming cars, with a negative target speed, use
            // drawFrame slot 3.
            case 2:
                if (!GameCanvas.tutorialRace) {
                    int x = this.screenX;
                    int y = this.screenY;
                    int carScale = this.scale;
                    if (this.crashed) {
                        this.drawCrash(x, y);
                        return;
                    }
                    if (this.targetSpeed < 0) {
                        GameCanvas.drawFrame(3, carScale, x, y, 0);
                        return;
                    }
                    GameCanvas.drawFrame(2, carScale, x, y, 0);
                }
                return;
            // Chaser: lane -1, 0 or 1 selects big-sprite sequence 0, 2 or 4.
            case 3: {
                int x = this.screenX;
                int y = this.screenY;
                int carScale = this.scale;
                if (this.crashed) {
                    this.drawCrash(x, y);
                    return;
                }
                chaserSprites.drawFrame(GameCanvas.graphics, 2 + (this.lane << 1), 0, x, y, 0);
                if (!GameCanvas.raceFinished) {
                    this.drawIndicator(x, y, carScale);
                }
                return;
            }
            // Pickups draw the frame stored in lane and stay hidden during the first 27 tutorialStep
            // units of demo mode.
            case 4:
                if (!GameCanvas.tutorialRace || GameCanvas.tutorialStep > 27) {
                    GameCanvas.drawFrame(this.lane, this.scale, this.screenX, this.screenY, 0);
                }
                return;
            case 6: {
                int x = this.screenX;
                int y = this.screenY;
                int carScale = this.scale;
                // An obstacle in state 0 burns, with the flames sized from drawFrame's return value.
                // The wide track-5 variant adds a second sprite 20 pixels to the right. In
                // state 2 it is knocked aside and explodes over 2867 units.
                if (this.aiState == 0) {
                    drawFlames((GameCanvas.drawFrame(4, carScale, x, y, 0) + 1 << 12) / 3, x, y, 7, 38);
                    if (GameCanvas.trackId == 5 && obstacleSpawnCount % 4 == 0 && GameCanvas.player.lap > 0) {
                        drawFlames((GameCanvas.drawFrame(10, carScale + 1, x + 20, y, 0) + 1 << 12) / 3, x, y, 7, 38);
                        return;
                    }
                } else if (this.aiState == 2) {
                    effectSprites.drawFrame(GameCanvas.graphics, this.xPos > 0 ? 0 : 2, this.animTimer > 0 ? 0 : 1, x, y, 0);
                    if (this.animTimer > 0) {
                        drawAnimated(effectSprites, 19, x, y, 2867 - this.animTimer, 2867);
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    private static void drawFlames(int size, int x, int y, int offsetX, int offsetY) {
        // size is in >>12 units, so each offset is size times a constant divided by 4096. Shifting
        // frameCounter by different amounts keeps the four flames out of step.
        int dx = size * 7 >> 12;
        int dy = size * 38 >> 12;
        effectSprites.drawFrame(GameCanvas.graphics, 9, GameCanvas.frameCounter % 3, x - dx, y - dy, 0);
        effectSprites.drawFrame(GameCanvas.graphics, 10, GameCanvas.frameCounter % 4, x - (size * 9 >> 12), y - dy, 0);
        effectSprites.drawFrame(GameCanvas.graphics, 10, (GameCanvas.frameCounter + 2) % 4, x - (size * 14 >> 12), y - (size * 37 >> 12), 0);
        effectSprites.drawFrame(GameCanvas.graphics, 9, (GameCanvas.frameCounter + 1) % 3, x - (size * 18 >> 12), y - (size * 36 >> 12), 0);
    }

    /** Draws the frame of a sequence that matches elapsed/duration; true once the last frame is reached. */
    private static boolean drawAnimated(Sprite sprite, int sequence, int x, int y, int elapsed, int duration) {
        // Example: an 8-frame sequence at elapsed 500 of duration 1000 shows frame 4. An elapsed
        // value at or past the duration is clamped to the last frame and returns true.
        boolean finished = false;
        int frames = sprite.frameCount(sequence);
        int frame = elapsed * frames / duration;
        if (frame > frames - 1) {
            frame = frames - 1;
            finished = true;
        }
        sprite.drawFrame(GameCanvas.graphics, sequence, frame, x, y, 0);
        return finished;
    }

    /** Draws an arrow or position marker for an opponent. */
    private void drawIndicator(int x, int y, int carScale) {
        // The rival gets one colour and other cars another; the colour is used both for the arrows
        // and by drawTriangle.
        int distance = this.distanceTo(GameCanvas.player);
        if (this.kind == 1) {
            GameCanvas.graphics.setColor(16711680);
        } else {
            GameCanvas.graphics.setColor(255);
        }
        if (!GameCanvas.busted) {
            // A car at most 300 behind and under 1000 ahead, but off either screen edge (x at 176
            // or more, or 0 or less), gets an edge arrow. Otherwise the rival gets its place icon
            // above the car.
            if (distance > -300) {
                boolean offScreen = false;
                if (distance < 1000) {
                    if (x >= 176) {
                        offScreen = true;
                        GameCanvas.drawTriangle(164, 180, 164, 168, 176, 174);
                    } else if (x <= 0) {
                        offScreen = true;
                        GameCanvas.drawTriangle(12, 180, 12, 168, 0, 174);
                    }
                }
                if (!offScreen && this.kind == 1) {
                    int icon;
                    // Outside modes 1 and 4 the icon is the place counter, one higher for the
                    // selected rival. In those modes counter 0 shows icon 9 and any other shows 8.
                    if (GameCanvas.gameMode != 4 && GameCanvas.gameMode != 1) {
                        icon = this.counter;
                        if (GameCanvas.rank == this.counter) {
                            icon++;
                        }
                    } else {
                        icon = this.counter == 0 ? 9 : 8;
                    }
                    GameCanvas.focusLayer.draw(GameCanvas.graphics, icon, x, y + (carScale * -32 >> 12), 0);
                    return;
                }
            } else {
                // Cars further behind get a bottom arrow at their x, pulled toward 0 by 8192/scale
                // when the scale is above 8192.
                if (carScale > 8192) {
                    x = (x << 13) / carScale;
                }
                GameCanvas.drawTriangle(x, 220, x + 6, 214, x - 6, 214);
            }
        }
    }

    final void drawShadow() {
        // The player's shadow follows its lean at ground level and is hidden while crashed.
        // Pickups draw drawFrame slot 5 as their shadow.
        if (this.kind == 0) {
            if (!this.crashed) {
                shadowSprites.draw(GameCanvas.graphics, 4 + this.lane, this.screenX, this.shadowY, 0);
                return;
            }
        } else if (this.kind == 4 && (!GameCanvas.tutorialRace || GameCanvas.tutorialStep > 27)) {
            GameCanvas.drawFrame(5, this.scale, this.screenX, this.screenY, 0);
        }
    }

    /** Starts an effect animation unless one with a lower priority value is running. */
    static void startEffect(int frame, int duration, int priority) {
        // A lower priority value wins; an equal value does not replace the running effect. After
        // clearEffect any request starts, because the frame is -1.
        if (effectFrame == -1 || effectPriority > priority) {
            effectFrame = frame;
            effectElapsed = 0;
            effectDuration = duration;
            effectPriority = priority;
        }
    }

    static void updateEffect(int frames) {
        // elapsed grows only while an effect runs, and the slot clears once it passes the
        // duration.
        if (effectFrame >= 0 && (effectElapsed += frames) > effectDuration) {
            clearEffect();
        }
    }

    static void clearEffect() {
        effectFrame = -1;
        effectElapsed = 0;
        effectPriority = 100;
    }

    /**
     * Crash timeline on animTimer, counting down from 12288. The first 1536 units spin by side.
     * Down to 6144 the explosion plays over 4608 units. After that the wreck frame 6 or 7 is
     * shown.
     */
    private void drawCrash(int x, int y) {
        boolean spinning = true;
        int frame;
        if (this.animTimer > 10752) {
            if (this.xPos < 0) {
                frame = 4;
            } else {
                frame = 0;
            }
        } else if (this.animTimer > 6144) {
            frame = 2;
            if (this.xPos < 0) {
                frame = 0;
            }
            spinning = false;
        } else if (this.xPos < 0) {
            frame = 6;
        } else {
            frame = 7;
        }
        if (spinning) {
            if (this.kind == 0) {
                this.drawVehicle(x, y, frame);
                return;
            }
            if (this.kind == 3) {
                chaserSprites.drawFrame(GameCanvas.graphics, frame, 0, x, y, 0);
                return;
            }
            int flip = 0;
            int model = 0;
            switch (this.kind) {
                case 1:
                    model = 1;
                    break;
                case 2:
                    model = 2;
                    break;
                default:
                    break;
            }
            // Flip bit 2 is set for the wreck frames 6 and 7, and bit 1 for the left-side frames 6
            // and 0.
            if (frame == 6 || frame == 7) {
                flip = 2;
            }
            if (frame == 6 || frame == 0) {
                flip |= 1;
            }
            GameCanvas.drawFrame(model, 4096, x, y, flip);
            return;
        }
        drawAnimated(effectSprites, frame, x, y, 10752 - this.animTimer, 4608);
    }

    /**
     * Copies the other car's track position and then offsets along the track, so the lap and cell
     * wrap correctly. The previous position is left untouched.
     */
    final void followCar(Car car, int offset) {
        this.trackPos = car.trackPos;
        this.yPos = car.yPos;
        this.lap = car.lap;
        this.advanceTrack(offset);
    }

    final int getHealth() { return health[this.counter][0]; }

    private void reduceHealth(int delta) {
        // Only rivals, chasers, and traffic not in a hit animation lose health. It floors at zero;
        // for example, 20 minus 25 gives 0.
        if (this.kind == 1 || this.kind == 3 || this.kind == 2 && this.animTimer <= 0) {
            health[this.counter][0] -= delta;
            if (health[this.counter][0] < 0) health[this.counter][0] = 0;
        }
    }

    final void resetHealth() {
        health[this.counter][0] = health[this.counter][1];
    }

    /** Clamps a target x to the open road and returns the remaining offset. */
    private int clampSteer(int targetX) {
        // Keeps the target sizes[6] inside the open road edges. It also sets turnRate to the
        // offset divided by 64 as a side effect. For example, edges -2000..2000 clamp a target of
        // 2500 to 1800; from x 1000 that returns 800 and sets turnRate to 12.
        short sideMargin = this.sizes[6];
        int minX = this.leftBound() + sideMargin;
        int maxX = this.rightBound() - sideMargin;
        if (targetX < minX) targetX = minX;
        else if (targetX > maxX) targetX = maxX;
        int delta = targetX - this.xPos;
        this.turnRate = delta >> 6;
        return delta;
    }

    /**
     * Rivals race only in modes 0, 1 and 5 outside demo mode, starting at rest 5120 ahead with
     * counter rivalCount-1. Mode 4 instead resets health row 0 to 50, and outside demo mode leaves
     * a single inactive rival with counter 0.
     */
    static void initRival() {
        Car rival = GameCanvas.rivalCar;
        int gameMode;
        if ((gameMode = GameCanvas.gameMode) != 0 && gameMode != 1 && gameMode != 5 || GameCanvas.tutorialRace) {
            if (gameMode == 4) {
                if (!GameCanvas.tutorialRace) {
                    GameCanvas.rivalCount = 1;
                    rival.active = false;
                    rival.counter = 0;
                    rival.fastMode = false;
                }
                health[0][1] = 50;
                health[0][0] = 50;
                rival.resetHealth();
            }
            return;
        }
        rival.respawn(GameCanvas.player.lap, GameCanvas.player.trackPos, GameCanvas.player.yPos, 5120);
        rival.counter = GameCanvas.rivalCount - 1;
        rival.active = true;
        rival.xPos = 0;
        rival.aiState = 0;
        rival.speed = 0;
        rival.resetHealth();
    }

    /** Places the rival ahead of or behind the player. */
    private void repositionRival(boolean ahead, boolean afterCrash) {
        // Only in modes 0, 1 and 5 outside demo mode. After a crash, mode 1 always respawns ahead;
        // elsewhere the rival goes ahead with its counter lowered while the counter is non-zero,
        // and goes behind otherwise. Without a crash, outside mode 1, going ahead lowers the
        // counter and going behind raises it.
        if ((GameCanvas.gameMode == 0 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 5) && !GameCanvas.tutorialRace) {
            if (afterCrash) {
                if (GameCanvas.gameMode == 1) {
                    ahead = true;
                } else if (this.counter != 0) {
                    ahead = true;
                    this.counter--;
                } else {
                    ahead = false;
                }
            } else if (GameCanvas.gameMode != 1) {
                this.counter += ahead ? -1 : 1;
            }
            // Ahead means 5120 in front of the player in state 0, and behind means 1000 back in
            // state 3. Both start at the player's speed with full health.
            this.respawn(GameCanvas.player.prevLap, GameCanvas.player.prevTrackPos, GameCanvas.player.prevY, ahead ? 5120 : -1000);
            if (ahead) this.aiState = 0;
            else this.aiState = 3;
            this.xPos = 0;
            this.active = true;
            this.speed = GameCanvas.player.speed;
            this.resetHealth();
        }
    }

    private static int biasTowardCenter(int targetX) {
        // Moves the target 1500 toward, and possibly past, the centre; for example, 800 becomes
        // -700.
        return targetX + (targetX > 0 ? -500 : 500) * 3;
    }

    final void updateRival(int frames) {
        // Rival AI: speed is capped by its place, the aim point comes from the player and opponent
        // positions, and far gaps trigger a reposition.
        if (!this.active) return;
        if (GameCanvas.raceFinished) {
            this.speed = this.targetSpeed = GameCanvas.player.speed;
            this.lateralSpeed = 0;
            this.applySpeed(frames, 0, false);
            this.lane = 0;
            return;
        }
        if (this.crashed) {
            this.applySpeed(frames, 0, false);
            return;
        }

        Car player = GameCanvas.player;
        int playerX = player.xPos;
        int opponentX = GameCanvas.trafficCar.xPos;
        // The distance is measured to the player's previous position and is positive when the
        // rival is ahead.
        int distance = trackDistance(this.lap, this.trackPos, this.yPos,
                player.prevLap, player.prevTrackPos, player.prevY);
        // The cap is speeds[1] (or speeds[2] in fast mode) times (28 - counter/2)/32. For example,
        // counter 4 gives 26/32 of that speed.
        int cap;
        if (this.fastMode) cap = GameCanvas.player.speeds[2] * (28 - (this.counter >> 1)) >> 5;
        else cap = GameCanvas.player.speeds[1] * (28 - (this.counter >> 1)) >> 5;

        // With the opponent within 500 sideways, the rival aims at the midpoint of player and
        // opponent, shifted toward the centre when the two are within 1000 of each other.
        // Otherwise a rival behind the player aims beside it.
        if (GameCanvas.trafficCar.active && Math.abs(opponentX - this.xPos) < 500) {
            int dx = Math.abs(playerX - opponentX);
            playerX = playerX + opponentX >> 1;
            if (dx < 1000) playerX = biasTowardCenter(playerX);
        } else if (distance < 0) {
            playerX = biasTowardCenter(playerX);
        }

        // Gap bands: beyond 5620 ahead, the rival whose counter equals rivalCount-1 drops to a
        // sixteenth of its cap in state 2, and others are moved behind. Between 2048 and 5620 fast
        // mode ends. From -1000 to 2048 it is state 1. Between -1500 and -1000 nothing changes.
        if (distance > 5620) {
            if (this.counter == GameCanvas.rivalCount - 1) {
                this.aiState = 2;
                cap >>= 4;
            } else {
                this.repositionRival(false, false);
            }
        } else if (distance > 2048) {
            this.fastMode = false;
        } else if (distance > -1000) {
            this.aiState = 1;
        } else if (distance < -1500) {
            // More than 1500 behind, counter 0 outside mode 1 sets targetSpeed to the player's
            // speed, which the unhit branch below then replaces with the cap. Any other rival
            // jumps ahead.
            this.aiState = 3;
            if (this.counter == 0 && GameCanvas.gameMode != 1) this.targetSpeed = player.speed;
            else this.repositionRival(true, false);
        }

        if (this.counter == 0 && distance < 0 && GameCanvas.gameMode == 4) {
            this.fastMode = true;
        }
        if (!this.hit) {
            // An unhit rival eases back toward x 0 by three quarters of its offset per 4096 frame
            // units.
            this.xPos += frames * (-this.xPos * 12 >> 4) >> 12;
            this.targetSpeed = cap;
        }
        this.applySpeed(frames, this.clampSteer(playerX), false);
    }

    static void spawnObstacle() {
        // Runs every call, even while the obstacle is active, so the width is refreshed each time.
        if (GameCanvas.trackId == 5) obstacleSpawnCount++;
        Car obstacle = GameCanvas.obstacleCar;
        if (GameCanvas.trackId == 5 && obstacleSpawnCount % 4 == 0 && GameCanvas.player.lap > 0) obstacle.sizes[6] = 1400;
        else obstacle.sizes[6] = 200;
        // A new obstacle is placed 20 cells ahead of the player, plus raceSettings[3] in mode 4.
        if (obstacle.active) return;
        int ahead = 20;
        if (GameCanvas.gameMode == 4) ahead = GameCanvas.raceSettings[3] + 20;
        obstacle.followCar(GameCanvas.player, ahead << 10);

        // Bits 2-3 and 4-5 of segmentFlags count closed lanes on the left and right. With every lane
        // closed no obstacle is spawned.
        int leftClosed = GameCanvas.segmentFlags[obstacle.trackPos] >> 2 & 3;
        int rightClosed = GameCanvas.segmentFlags[obstacle.trackPos] >> 4 & 3;
        if (leftClosed + rightClosed >= GameCanvas.laneCount) return;

        // Position in eighths of a lane width
        int position;
        // Positions are in eighths of a lane. For example, one closed left lane gives 9, which is
        // one and one eighth lanes from firstLaneX. With 4 lanes and none closed on the right the
        // other side gives 23. The wide variant always takes the left edge.
        if (GameCanvas.trackId == 5 && obstacleSpawnCount % 4 == 0 && GameCanvas.player.lap > 0) position = (leftClosed << 3) + 1;
        else if (SoundBank.randomRange(0, 2) == 0) position = (leftClosed << 3) + 1;
        else position = (GameCanvas.laneCount - rightClosed - 1 << 3) - 1;
        obstacle.xPos = GameCanvas.firstLaneX + (GameCanvas.laneWidth * position >> 3);
        obstacle.active = true;
        obstacle.prevX = obstacle.xPos;
        obstacle.prevY = obstacle.yPos;
        obstacle.prevTrackPos = obstacle.trackPos;
        obstacle.prevLap = obstacle.lap;
        obstacle.aiState = 0;
    }

    final void updateObstacle(int frames) {
        // States: 0 waiting on the road, 1 after crashing the player, 2 knocked aside.
        if (!this.active) return;
        if (this.aiState == 0) {
            if (this.tryHit()) {
                if (GameCanvas.trackId == 5 && obstacleSpawnCount % 4 == 0 && GameCanvas.player.lap > 0) {
                    // The wide track-5 obstacle launches a player within 250 of the centre to
                    // height 250 and stays in place. Anywhere else it crashes the player.
                    if (Math.abs(GameCanvas.player.xPos) < 250) {
                        GameCanvas.player.height = 250;
                        return;
                    }
                    GameCanvas.player.onHit(0);
                    this.aiState = 1;
                    return;
                }
                // In modes 3 and above the player smashes through it: it starts 100 ahead with a
                // 2867-unit explosion.
                if (GameCanvas.player.mode >= 3) {
                    this.aiState = 2;
                    this.slope = 100;
                    this.animTimer = 2867;
                    return;
                }
                GameCanvas.player.onHit(0);
                this.aiState = 1;
                return;
            }
            // An obstacle the player has passed is removed.
            if (this.distanceTo(GameCanvas.player) < 0) {
                this.active = false;
                return;
            }
        } else if (this.aiState == 2) {
            // While knocked aside, its offset ahead of the player falls by 200 per 4096 frame
            // units, so it slides back. x eases toward 200 past the nearer road edge, and the
            // obstacle is removed once 1000 behind.
            if (this.animTimer > 0) this.animTimer -= frames;
            this.followCar(GameCanvas.player, this.slope);
            if (this.xPos > 0) {
                this.xPos += Math.min(Math.max(frames, 0), 4096)
                        * (this.rightBound() + 200 - this.xPos) >> 12;
            } else {
                this.xPos += Math.min(Math.max(frames, 0), 4096)
                        * (this.leftBound() - 200 - this.xPos) >> 12;
            }
            this.slope -= frames * 200 >> 12;
            if (this.slope < -1000) this.active = false;
        }
    }

    /**
     * Places the car at the given lap, cell and offset, then clears all motion, jump and hit
     * state. targetSpeed comes from speeds[1] because mode is set to 1 first. The player also gets
     * its bob reset and counter 2.
     */
    final void respawn(int lap, int trackPos, int yPos, int offset) {
        this.xPos = 200;
        this.prevX = this.xPos;
        this.lap = lap;
        this.trackPos = trackPos;
        this.yPos = yPos;
        this.advanceTrack(offset);
        this.prevLap = this.lap;
        this.prevY = this.yPos;
        this.prevTrackPos = this.trackPos;
        this.height = 0;
        this.jumpVelocity = 0;
        this.slope = 0;
        this.subtype = 0;
        this.speed = 0;
        this.speedDelta = 0;
        this.stepSize = 0;
        this.mode = 1;
        this.targetSpeed = this.speeds[this.mode];
        this.hit = false;
        this.animTimer = 0;
        this.crashed = false;
        this.lateralSpeed = 0;
        this.lane = 0;
        this.prevLane = this.lane;

        if (this.kind == 0) {
            bobOffset = 0;
            bobTimer = 1228;
            this.counter = 2;
        }
        this.aiState = -1;
        this.sideContact = 0;
    }

    final void release() {
        // Drops the tuning arrays; any later update that reads them would fail.
        this.speeds = null;
        this.sizes = null;
        System.gc();
    }

    /** Player update: input, boost, drift, lean and track feedback. */
    final void updatePhysics(int frames) {
        // prevLane is saved before anything changes so lean hysteresis and drift entry compare
        // against the last frame.
        this.prevLane = this.lane;
        updateEffect(frames);
        if (hitFlashTimer > 0) hitFlashTimer -= frames;

        // Once the race is finished, the player coasts down by 113777 per 4096 frame units without
        // steering. Lean, skid and smoke are animated automatically, and the gear only steps down.
        if (GameCanvas.raceFinished) {
            this.lateralSpeed = 0;
            boostTimer = 0;
            this.speed -= frames * 113777 >> 12;
            if (this.speed < 0) this.speed = 0;
            this.targetSpeed = this.speed;
            this.applySpeed(frames, 0, false);
            skidTimer += frames;
            if (!this.crashed) {
                // In mode 1 before the finish the car stays in the braking frame with no skid.
                if (this.lap <= GameCanvas.lapCount && GameCanvas.gameMode == 1) {
                    this.mode = 0;
                    skidSprite = -1;
                    this.lane = 0;
                } else {
                    this.mode = 1;
                    // Above 68266, a straight car leans away from its side after 1228 units, then
                    // steps to full lean every 819 units while showing skid sprites.
                    if (this.speed > 68266) {
                        if (this.lane == 0) {
                            if (skidTimer > 1228) {
                                if (this.xPos > 0) {
                                    this.lane = -1;
                                } else {
                                    this.lane = 1;
                                }
                                skidTimer = 0;
                            }
                            skidSprite = -1;
                        } else if (skidTimer > 819) {
                            skidTimer = 0;
                            if (this.lane < 0) {
                                if (this.lane > -2) {
                                    this.lane--;
                                }
                            } else if (this.lane > 0 && this.lane < 2) {
                                this.lane++;
                            }
                            skidSprite = this.lane < 0 ? 11 : 13;
                        }
                        if (this.height == 0) {
                            // Smoke is emitted while leaning, or while brakeGlow is above 2048.
                            // Puffs live 2048 units, a new one starts every 409 units, and the
                            // oldest of five slots is overwritten.
                            boolean emitSmoke = !(this.lane == 0 && brakeGlow <= 2048);
                            for (int idx = 0; idx < 5; idx++) {
                                if (smokeLife[idx] > 0) {
                                    smokeLife[idx] -= frames;
                                }
                            }
                            if (emitSmoke) {
                                if (smokeTimer > 0) {
                                    smokeTimer -= frames;
                                }
                                if (smokeTimer <= 0) {
                                    smokeLife[smokeIndex] = 2048;
                                    smokeMaxLife[smokeIndex] = 2048;
                                    smokeTimer = 409;
                                    smokeX[smokeIndex] = this.screenX + SoundBank.randomRange(-1, 2);
                                    smokeY[smokeIndex] = this.screenY;
                                    smokeIndex = (smokeIndex + 1) % 5;
                                }
                            }
                        }
                    } else {
                        for (int idx = 0; idx < 5; idx++) {
                            smokeLife[idx] = 0;
                        }
                        smokeTimer = 0;
                        smokeIndex = 0;
                        skidSprite = -1;
                    }
                }
            }
            // Marks the speed display as changed every frame after the finish.
            GameCanvas.eventFlags |= 0x10000;
            while (gear > 1 && this.speed < this.thresholds[gear - 1]) gear--;
            return;
        }

        // On the ground no steering input means the lateral speed decays. In the air the current
        // lateral speed plus a sixteenth of it per 4096 frame units is passed as the target, so
        // sideways motion carries through the jump.
        boolean grounded = this.height == 0;
        int steer;
        if (grounded) steer = 0;
        else steer = this.lateralSpeed + ((this.lateralSpeed >> 4) * frames >> 12);
        byte key15 = GameCanvas.keyBuffer[15];
        byte key11 = GameCanvas.keyBuffer[11];
        byte key6 = GameCanvas.keyBuffer[6];
        byte key3 = GameCanvas.keyBuffer[3];
        // A negative key value counts as a fresh press. A positive value, or -1, counts as held.
        boolean boostPressed = key15 < 0 || key11 < 0 || key6 < 0 || key3 < 0;
        boolean boostHeld = !(key15 <= 0 && key15 != -1 && key11 <= 0 && key11 != -1
                && key6 <= 0 && key6 != -1 && key3 <= 0 && key3 != -1);

        if (!this.crashed && this.mode != -1) {
            // Keys 13 and 5 steer left and 14 and 7 steer right. Keys 2 and 4 start a drift only
            // when no steering key is down.
            if (GameCanvas.keyBuffer[13] > 0 || GameCanvas.keyBuffer[5] > 0) steer = -this.turnRate;
            else if (GameCanvas.keyBuffer[14] > 0 || GameCanvas.keyBuffer[7] > 0) steer = this.turnRate;
            else if (GameCanvas.keyBuffer[2] > 0) this.startDrift(1);
            else if (GameCanvas.keyBuffer[4] > 0) this.startDrift(2);
            // Keys 12 and 9 brake. Otherwise boosting needs the button, at least energyScale/4
            // energy, and in demo mode a tutorialStep of 24 or more. A fresh press climbs from mode
            // 1 to 2, then 3, then 5, or goes straight to 6 with full energy (4096).
            if (GameCanvas.keyBuffer[12] <= 0 && GameCanvas.keyBuffer[9] <= 0) {
                if (boostHeld && GameCanvas.energy >= 1024 * GameCanvas.energyScale >> 12
                        && (!GameCanvas.tutorialRace || GameCanvas.tutorialStep >= 24)) {
                    if (boostPressed) {
                        if (GameCanvas.energy >= 4096) {
                            this.setMode(6);
                            if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) SoundBank.queuePlay(16);
                        } else if (this.mode < 2) {
                            this.setMode(2);
                            if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) SoundBank.queuePlay(16);
                        } else if (this.mode == 2) {
                            this.setMode(3);
                            if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) SoundBank.queuePlay(16);
                        } else if (this.mode == 3) {
                            this.setMode(5);
                            if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) SoundBank.queuePlay(16);
                        }
                    } else if (boostHeld && this.mode == 2 && boostTimer < 12288) {
                        // Holding in mode 2 upgrades to 3 once the boost timer falls below 12288,
                        // that is after 8192 of its 20480 units.
                        this.setMode(3);
                    }
                } else if (boostTimer <= 0) {
                    // Without boost input or energy, mode returns to 1 once the timer has run out.
                    this.mode = 1;
                }
            } else {
                // Braking cancels drift and boost; leftover boost time refunds energy
                if (this.driftSide != 0) this.stopDrift();
                // Braking out of a boost refunds the unused share. For example, half the timer
                // left refunds 512 in modes 2 to 5, or 2048 in mode 6.
                if (this.mode != 0 && this.driftSide == 0) {
                    brakeGlow = 3276;
                    if (this.mode > 1) {
                        if (boostTimer > 0 && this.mode == 6) {
                            boostScale = boostTimer / 20480.0F;
                            GameCanvas.energy = (int) (GameCanvas.energy + 4096.0F * boostScale);
                        } else if (boostTimer > 0 && this.mode >= 2) {
                            boostScale = boostTimer / 20480.0F;
                            GameCanvas.energy = (int) (GameCanvas.energy + 1024.0F * boostScale);
                        }
                        boostTimer = 0;
                        boostEndTime = GameCanvas.tickCount;
                    }
                    this.mode = 0;
                    GameCanvas.cameraBlendTimer = 6144;
                    if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) SoundBank.queuePlay(14);
                }
            }
        }

        // In modes 1, 2, 3 and 7 the car is held at mode -1 until lap 1 at a non-negative cell.
        // Then racing starts and traffic stops.
        if ((GameCanvas.gameMode == 3 || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 7)
                && this.mode == -1 && this.trackPos >= 0 && this.lap == 1) {
            this.mode = 1;
            GameCanvas.trafficSpawning = false;
            GameCanvas.redrawPending = true;
        }

        // Each boost lasts 20480 units. At expiry it renews for another energyScale/4 if the button
        // is still held and energy allows; otherwise it drops to mode 1.
        if (boostTimer > 0) {
            boostTimer -= frames;
            if (boostTimer <= 0) {
                if (boostHeld && GameCanvas.energy >= 1024 * GameCanvas.energyScale >> 12) {
                    boostTimer = 20480;
                    GameCanvas.energy -= 1024 * GameCanvas.energyScale >> 12;
                    GameCanvas.eventFlags |= 0x80000;
                } else {
                    this.mode = 1;
                    GameCanvas.cameraBlendTimer = 6144;
                }
            }
        }

        if (this.mode != -1) {
            // Airborne, the target is the current speed, so there is no change.
            if (!grounded) {
                this.targetSpeed = this.speed;
            } else if (this.mode == 6) {
                // Modes 5 and 6 extrapolate one and two steps past speeds[3] with 2.5x and 3x
                // acceleration. For example, speeds[2] 100000 and speeds[3] 120000 give 140000 and
                // 160000. Mode 0 keeps whatever acceleration it had.
                this.targetSpeed = this.speeds[3] + (this.speeds[3] - this.speeds[2] << 1);
                this.acceleration = speedUnit * 6 / 2;
            } else if (this.mode == 5) {
                this.targetSpeed = this.speeds[3] + (this.speeds[3] - this.speeds[2]);
                this.acceleration = speedUnit * 5 / 2;
            } else if (this.mode == 3 || this.mode == 7) {
                this.targetSpeed = this.speeds[3];
                this.acceleration = (speedUnit << 2) / 2;
            } else if (this.mode == 2) {
                this.targetSpeed = this.speeds[this.mode];
                this.acceleration = speedUnit * 3 / 2;
            } else if (this.mode == 1) {
                this.targetSpeed = this.speeds[this.mode];
                this.acceleration = speedUnit;
            } else {
                this.targetSpeed = this.speeds[this.mode];
            }
        }

        // On a road edge boosting keeps three quarters of its target. Other modes are held to
        // 136533 when partly off the road and 56888 when wholly off it.
        if (this.sideContact != 0 && this.mode != 0 && grounded) {
            if (this.mode >= 2) this.targetSpeed = this.targetSpeed * 3 >> 2;
            else if (this.sideContact == 1) this.targetSpeed = 136533;
            else this.targetSpeed = 56888;
        }
        // Shows the starting effect while a driving mode is selected but the car has not moved.
        if (this.mode > 0 && this.speed == 0) startEffect(18, 4096, 10);

        // Curve drift applies only when grounded and not crashed.
        this.applySpeed(frames, steer, grounded && !this.crashed);

        if (this.prevLap != this.lap) GameCanvas.eventFlags |= 8;

        boolean onGround = this.height == 0;
        // Moving on the ground past an edge shows the off-road effect, or the partial one for the
        // side touched.
        if (this.speed > 0 && onGround) {
            if (this.sideContact == 2) startEffect(17, 2048, 10);
            else if (this.sideContact == 1) startEffect(this.contactSide == 1 ? 15 : 16, 2048, 10);
        }

        if (this.mode != 0 && this.speed != 0) {
            // While drifting, lean is forced to full on the drift side, or to 1 on its first and
            // last frames. Drift time is added in mode 2 and to counters[8], except during the
            // first 15 tutorialStep units of demo mode.
            if (this.driftSide != 0) {
                if (GameCanvas.gameMode == 2) GameCanvas.checkpointTimes[4] += GameCanvas.frameDelta;
                if (!GameCanvas.tutorialRace || GameCanvas.tutorialStep >= 15) GameCanvas.counters[8] += GameCanvas.frameDelta;
                if (this.driftSide == 1) {
                    if (!this.driftStarting && !this.driftEnding) this.lane = -2;
                    else this.lane = -1;
                } else {
                    if (!this.driftStarting && !this.driftEnding) this.lane = 2;
                    else this.lane = 1;
                }
                if (this.driftStarting) this.driftStarting = false;
                if (this.driftEnding) this.stopDrift();
                GameCanvas.applyEvent(4);
            } else {
                // Lean thresholds with hysteresis against the previous lean
                int lateral = this.lateralSpeed;
                // Example with turnRate 1024: lean 1 starts at 200 and lean 2 at 800. Lean 2 is
                // kept down to 700 and lean 1 down to 150. Below those, the lean relaxes one step
                // per frame toward 0.
                int lean1 = this.turnRate * 200 >> 10;
                int lean2 = this.turnRate * 800 >> 10;
                int keep1 = this.turnRate * 150 >> 10;
                int keep2 = this.turnRate * 700 >> 10;
                if (lateral <= -lean2 || lateral <= -keep2 && this.prevLane == -2) this.lane = -2;
                else if (lateral >= lean2 || lateral >= keep2 && this.prevLane == 2) this.lane = 2;
                else if (lateral <= -lean1 || lateral <= -keep1 && this.prevLane == -1) this.lane = -1;
                else if (lateral >= lean1 || lateral >= keep1 && this.prevLane == 1) this.lane = 1;
                else if (this.lane > 0) this.lane--;
                else if (this.lane < 0) this.lane++;
            }
        } else {
            // Braking or standing still always shows a straight car.
            this.lane = 0;
        }

        if (this.landed) {
            // A crashed car landing plays the wreck effect, or the bounce effect if it is still in
            // the air after the bounce.
            if (this.crashed) {
                if (this.height == 0) startEffect(20, 6144, 0);
                else startEffect(19, 2457, 1);
            } else {
                // The shake grows with jump height up to 300. For example, a peak of 150 gives
                // impact 2048, a duration of 1638 and a strength of 3.
                int impact = (this.maxHeight << 12) / 300;
                if (impact > 4096) impact = 4096;
                GameCanvas.startScroll(819 + (impact * 1638 >> 12), 0, 1, impact * 6 >> 12);
                GameCanvas.applyEvent(3);
                startEffect(8, 2048, 10);
            }
        }

        // Raises the speed-changed flag when speed divided by 2048 differs from its value before
        // the last blend step.
        if (this.speed << 1 >> 12 != this.speed - this.speedDelta << 1 >> 12) GameCanvas.eventFlags |= 0x10000;
        // Clamps x to the road plus margin, and reaching the clamp ends a drift. Then gear climbs
        // and falls across thresholds, so a large speed change moves several gears in one frame.
        if (this.xPos >= GameCanvas.roadHalfWidth + GameCanvas.roadMargin) {
            this.xPos = GameCanvas.roadHalfWidth + GameCanvas.roadMargin;
            if (this.driftSide != 0) this.driftEnding = true;
        } else if (this.xPos <= -(GameCanvas.roadHalfWidth + GameCanvas.roadMargin)) {
            this.xPos = -(GameCanvas.roadHalfWidth + GameCanvas.roadMargin);
            if (this.driftSide != 0) this.driftEnding = true;
        }
        while (gear < this.thresholds.length - 1 && this.speed > this.thresholds[gear]) gear++;
        while (gear > 1 && this.speed < this.thresholds[gear - 1]) gear--;

        if (this.speed > 0) {
            // Above 227555 an event fires once per 4096 frame units; above 341333 it is the
            // stronger one. The top display speed is kept in counters[5].
            if (this.speed > 227555) {
                sparkTimer -= frames;
                if (sparkTimer < 0) {
                    sparkTimer += 4096;
                    GameCanvas.applyEvent(this.speed > 341333 ? 1 : 0);
                }
            }
            if (GameCanvas.toDisplaySpeed(this.speed) > GameCanvas.counters[5])
                GameCanvas.counters[5] = GameCanvas.toDisplaySpeed(this.speed);
            // Lane index from the left edge, rounded down, so a point just left of the edge gives
            // -1. Lane i is tested at laneMask bit laneCount-i-1, and a clear bit fires the rumble
            // event once per 4096 frame units.
            int fromEdge = this.xPos + GameCanvas.roadHalfWidth;
            int laneIdx;
            if (fromEdge < 0) laneIdx = fromEdge / GameCanvas.laneWidth - 1;
            else laneIdx = fromEdge / GameCanvas.laneWidth;
            if (laneIdx < GameCanvas.laneCount && laneIdx >= 0
                    && (GameCanvas.laneMask >> GameCanvas.laneCount - laneIdx - 1 & 1) == 0
                    && (rumbleTimer -= frames) < 0) {
                rumbleTimer += 4096;
                GameCanvas.applyEvent(2);
            }
            this.updateBobTimer(frames);
        }

        // Entering or landing in full lean starts a drift toward that side, with driftStarting
        // cleared so the full lean shows at once. Leaving full lean clears the skid, and being
        // airborne always does.
        if (onGround) {
            if (this.prevLane != this.lane || this.landed) {
                if (Math.abs(this.lane) == 2) {
                    skidSprite = this.lane < 0 ? 11 : 13;
                    skidTimer = 0;
                    this.startDrift(this.lane < 0 ? 1 : 2);
                    this.driftStarting = false;
                } else if (Math.abs(this.prevLane) == 2) {
                    skidSprite = -1;
                }
            }
        } else if (skidSprite >= 0) {
            skidSprite = -1;
        }

        if (skidSprite >= 0) {
            // While skidding, raceSettings[4] 4 reports each frame to GameCanvas.applyBonus.
            if (GameCanvas.raceSettings[4] == 4) GameCanvas.applyBonus();
            skidTimer += frames;
        }
    }

    /**
     * Every call restarts the 20480-unit boost timer. Mode 6 empties all energy, mode 7 is free,
     * and other modes cost energyScale/4. Mode 2 shakes with strength 2 and others with 3.
     */
    final void setMode(int mode) {
        this.mode = mode;
        GameCanvas.cameraBlendTimer = 6144;
        if (this.mode == 2) {
            GameCanvas.cameraOffset = 100;
            GameCanvas.startScroll(6144, 0, 1, 2);
        } else {
            GameCanvas.cameraOffset = 50;
            GameCanvas.startScroll(6144, 0, 1, 3);
        }
        boostTimer = 20480;
        if (this.mode == 6) {
            GameCanvas.energy = 0;
            GameCanvas.counters[7]++;
        } else if (this.mode != 7) {
            GameCanvas.energy -= 1024 * GameCanvas.energyScale >> 12;
        }
        GameCanvas.eventFlags |= 0x80000;
    }

    final void updateBobTimer(int frames) {
        // Picks a new random jitter every 1228 units when straight, 819 at lean 1 and 409 at lean
        // 2.
        bobTimer -= frames;
        if (bobTimer <= 0) {
            bobOffset = SoundBank.randomRange(0, 2);
            if (this.lane == 0) bobTimer += 1228;
            else if (Math.abs(this.lane) == 1) bobTimer += 819;
            else bobTimer += 409;
        }
    }

    private void drawVehicle(int x, int y, int frame) {
        // The wheels animate only while the car is moving.
        int wheelFrame = GameCanvas.frameCounter & 1;
        if (this.speed == 0) wheelFrame = 0;
        carSprites.drawFrame(GameCanvas.graphics, frame, wheelFrame, x, y, 0);
    }

    /** Moves an active traffic car, or spawns a new one when the spawn timer runs out. */
    final void updateTraffic(int frames) {
        // Traffic reuses one Car per slot. An inactive car counts down the shared traffic timer
        // and respawns when it expires.
        if (this.active) {
            this.prevX = this.xPos;
            this.prevTrackPos = this.trackPos;
            this.prevY = this.yPos;
            this.prevLap = this.lap;
            // Five cells ahead, tag 32768 switches the car to state 2, which swerves toward an
            // edge just like a hit.
            if ((GameCanvas.segmentEvents[(this.trackPos + 5) % GameCanvas.trackLength] & 0xf000) == 32768) this.aiState = 2;
            if (this.crashed) {
                this.applySpeed(frames, 0, false);
                return;
            }
            if (this.hit) {
                this.aiState = 1;
            } else {
                // Speed moves toward the target by 34133 per 4096 frame units without
                // overshooting.
                if (this.speed != this.targetSpeed) {
                    int delta = frames * 34133 >> 12;
                    if (this.speed < this.targetSpeed) {
                        this.speed += delta;
                        if (this.speed > this.targetSpeed) this.speed = this.targetSpeed;
                    } else {
                        this.speed -= delta;
                        if (this.speed < this.targetSpeed) this.speed = this.targetSpeed;
                    }
                }
                int steerGap;
                // Swerving cars head to the side opposite the player: just inside a wall there, or
                // 200 past an open edge. Their target speed also steps 79644 toward zero each
                // update. State 0 steers back to the lane x saved in subtype.
                if (this.aiState != 0) {
                    int walls = GameCanvas.segmentFlags[this.trackPos] & 3;
                    int aimX;
                    if (GameCanvas.player.xPos - this.xPos < 0) {
                        boolean rightWall = walls == 3 || walls == 2;
                        aimX = rightWall ? this.rightBound() - this.sizes[6] - 50
                                         : this.rightBound() + 200;
                    } else {
                        boolean leftWall = walls == 3 || walls == 1;
                        aimX = leftWall ? this.leftBound() + this.sizes[6] + 50
                                        : this.leftBound() - 200;
                    }
                    if (this.targetSpeed < 0) {
                        this.targetSpeed += 79644;
                        if (this.targetSpeed > 0) this.targetSpeed = 0;
                    } else if (this.targetSpeed > 0) {
                        this.targetSpeed -= 79644;
                        if (this.targetSpeed < 0) this.targetSpeed = 0;
                    }
                    steerGap = aimX - this.xPos;
                } else {
                    steerGap = this.subtype - this.xPos;
                }
                // Lateral speed closes the steering gap by frames*4/4096 of it, at most all of it.
                this.lateralSpeed += Math.min(Math.max(frames << 2, 0), 4096) * (steerGap - this.lateralSpeed) >> 12;
            }
            this.xPos += this.lateralSpeed * frames >> 12;
            // Uses the same step formula as applySpeed, but without curve drift or jumps.
            this.stepSize = (this.speed * frames >> 12) / 40;
            this.advanceTrack(this.stepSize);
            int distance = this.distanceTo(GameCanvas.player);
            // Cars more than 5620 behind or 11764 ahead are removed.
            if (distance < -5620 || distance > 11764) {
                this.active = false;
                return;
            }
        } else if (GameCanvas.trafficSpawning && GameCanvas.screenId != 56
                && (GameCanvas.trafficTimer -= frames) <= 0) {
            // State 56 suppresses spawning, and the timer is reloaded even if no lane is found
            // below.
            GameCanvas.trafficTimer = GameCanvas.trafficInterval;
            // Oncoming cars appear only in difficulties 0 and 2, outside modes 2 and 3, after lap
            // 0, with a 20% chance.
            boolean oncoming;
            if (GameCanvas.trackId != 0 && GameCanvas.trackId != 2
                    || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3 || GameCanvas.player.lap <= 0) {
                oncoming = false;
            } else {
                oncoming = SoundBank.randomRange(0, 100) < 20;
            }
            boolean playerFast = GameCanvas.player.speed > GameCanvas.player.speeds[1] >> 2;
            if (!GameCanvas.raceFinished) {
                this.lateralSpeed = 0;
                this.speedDelta = 0;
                this.stepSize = 0;
                this.height = 0;
                this.hit = false;
                this.animTimer = 0;
                this.crashed = false;
                // New traffic appears 6144 ahead, unless the car is not oncoming and the player is
                // at or below a quarter of speeds[1]; then it appears 1000 behind.
                int offset = !oncoming && !playerFast ? -1000 : 6144;
                this.followCar(GameCanvas.player, offset);
                this.prevY = this.yPos;
                this.prevTrackPos = this.trackPos;
                this.prevX = this.xPos;
                this.prevLap = this.lap;
                int laneTotal;
                int mask;
                // Oncoming cars choose among the lanes outside openLaneCount, with laneMask
                // randomly inverted or not.
                if (oncoming) {
                    int roll = SoundBank.randomRange(0, 30);
                    laneTotal = GameCanvas.laneCount - GameCanvas.openLaneCount;
                    mask = (roll % 2 == 0) ? ~GameCanvas.laneMask : GameCanvas.laneMask;
                } else {
                    laneTotal = GameCanvas.openLaneCount;
                    mask = GameCanvas.laneMask;
                }
                int pick = SoundBank.randomRange(1, laneTotal + 1);
                // A higher pick is slower. For example, with 4 lanes, pick 1 gives 136534 and pick
                // 4 gives 102400. Oncoming cars run at minus an eighth of that.
                this.speed = 147911 - pick * 45511 / laneTotal;
                if (oncoming) this.speed = -(this.speed >> 3);
                this.targetSpeed = this.speed;
                int remaining = pick;
                int laneCount = GameCanvas.laneCount;
                int leftClosed = GameCanvas.segmentFlags[this.trackPos] >> 2 & 3;
                int rightClosed = GameCanvas.segmentFlags[this.trackPos] >> 4 & 3;
                // Take the pick-th lane set in the mask, else the first open one
                int chosen = -1;
                // Counts masked lanes from the left and takes the pick-th one that is not closed.
                // Slot i reads mask bit laneCount-i-1.
                for (int slot = 0; slot < laneCount; slot++) {
                    if ((mask >> laneCount - slot - 1 & 1) == 1) --remaining;
                    if (remaining <= 0 && slot > leftClosed - 1 && slot < laneCount - rightClosed) {
                        chosen = slot;
                        break;
                    }
                }
                // Fallback: the first masked lane that is open. If none exists, the car stays
                // inactive until the timer fires again.
                if (chosen < 0) {
                    for (int slot = 0; slot < GameCanvas.laneCount; slot++) {
                        if ((mask >> laneCount - slot - 1 & 1) == 1
                                && slot > leftClosed - 1 && slot < laneCount - rightClosed) {
                            chosen = slot;
                            break;
                        }
                    }
                }
                if (chosen >= 0) {
                    // The car sits on the lane's start line, and subtype remembers it as the
                    // steering home.
                    this.xPos = GameCanvas.firstLaneX + GameCanvas.laneWidth * chosen;
                    this.subtype = this.xPos;
                    this.lateralSpeed = 0;
                    this.aiState = 0;
                    this.active = true;
                }
            }
        }
    }

    /**
     * Positive when this car is ahead. For example, on the same lap 3 cells ahead with yPos 100
     * against 900, the result is 3*1024 - 800 = 2272.
     */
    final int distanceTo(Car other) {
        return trackDistance(this.lap, this.trackPos, this.yPos, other.lap, other.trackPos, other.yPos);
    }

    /**
     * Combines lap, cell and in-cell offset into one along-track distance in yPos units.
     */
    private static int trackDistance(int aLap, int aPos, int aY, int bLap, int bPos, int bY) {
        return ((aLap - bLap) * GameCanvas.trackLength + (aPos - bPos) << 10) + aY - bY;
    }

    /**
     * Carries yPos overflow into cells and laps. For example, yPos 900 plus 300 gives cell+1 with
     * yPos 176. Only the player's forward moves add the curvature and pitch of each cell left.
     */
    final void advanceTrack(int offset) {
        this.yPos += offset;
        while (this.yPos >= 1024) {
            if (this.kind == 0) {
                GameCanvas.curveSum += GameCanvas.segmentCurves[this.trackPos];
                GameCanvas.hillSum += GameCanvas.segmentHills[this.trackPos];
            }
            this.yPos -= 1024;
            this.trackPos++;
            if (this.trackPos == GameCanvas.trackLength) {
                this.lap++;
                this.trackPos = 0;
            }
        }
        // Backward moves wrap trackPos to the last cell of the lap before.
        while (this.yPos < 0) {
            this.yPos += 1024;
            this.trackPos--;
            if (this.trackPos < 0) {
                this.lap--;
                this.trackPos = GameCanvas.trackLength - 1;
            }
        }
    }

    /** Integrates speed, steering, curve drift and jumps, then updates road-edge contact. */
    private void applySpeed(int frames, int steerTarget, boolean followCurve) {
        // Previous values are saved first so tryHit's sweep and scanTrackEvents' cell walk cover
        // exactly this step.
        this.prevX = this.xPos;
        this.prevY = this.yPos;
        this.prevTrackPos = this.trackPos;
        this.prevLap = this.lap;
        // While a hit is active, speed and lateral speed keep their values.
        if (!this.hit) {
            // A zero target decelerates linearly by deceleration*frames/4096 down to 0, except in
            // mode -1.
            if (this.targetSpeed == 0) {
                this.speedDelta = -(this.deceleration * frames >> 12);
                if (this.mode == -1) this.speedDelta = 0;
                this.speed += this.speedDelta;
                if (this.speed < 0) this.speed = 0;
            } else if (this.mode != -1) {
                // Otherwise speed moves toward the target by frames*acceleration/4096 of the gap,
                // capped at the full gap, plus a constant 2000 per 4096 frame units. For example,
                // 100000 toward 200000 with rate 4096 over 410 frames gains 10009 plus 200.
                int rate = this.acceleration;
                this.speedDelta = this.speed;
                this.speed += Math.min(Math.max(frames * rate >> 12, 0), 4096)
                        * (this.targetSpeed - this.speed) >> 12;
                this.speedDelta = this.speed - this.speedDelta;
                this.speed += frames * 2000 >> 12;
                // A drift below 102400 ends.
                if (this.driftSide != 0 && this.speed < 102400) this.driftEnding = true;
            }
            if (this.speed == 0) {
                this.lateralSpeed = 0;
                if (this.kind == 0) curveDrift = 0;
            } else {
                // A drift ends when the curve goes flat or changes sign between the previous cell
                // and this one.
                if (this.driftSide != 0) {
                    int previous = this.trackPos - 1;
                    if (previous < 0) previous += GameCanvas.trackLength;
                    int curve = GameCanvas.segmentCurves[this.trackPos];
                    int previousCurve = GameCanvas.segmentCurves[previous];
                    if (curve == 0 || ((curve ^ previousCurve) & 0x80000000) != 0)
                        this.driftEnding = true;
                }
                int change;
                // With no steering target, lateral speed decays toward zero by
                // frames*turnRate/sizes[1] and snaps to zero rather than overshoot.
                if (steerTarget == 0) {
                    change = frames * this.turnRate / this.sizes[1];
                    if (Math.abs(change) >= Math.abs(this.lateralSpeed)) {
                        this.lateralSpeed = 0;
                    } else if (this.lateralSpeed >= 0) {
                        if (this.lateralSpeed > 0) this.lateralSpeed -= change;
                    } else {
                        this.lateralSpeed += change;
                    }
                } else {
                    // Steering closes the gap by frames/sizes[0] of it, with a step of at least 1.
                    // The target is cut to a sixteenth while drifting and the step doubles while
                    // airborne.
                    if (this.driftSide != 0) steerTarget >>= 4;
                    change = frames * (steerTarget - this.lateralSpeed) / this.sizes[0];
                    if (this.lateralSpeed != steerTarget && change == 0)
                        change = steerTarget >= 0 ? 1 : -1;
                    if (this.height != 0) change <<= 1;
                    this.lateralSpeed += change;
                }
            }
        }

        int currentSpeed = this.speed;
        if (this.kind == 0) {
            // Half the speed above 261688 is removed from the effective speed; for example, 301688
            // loses 20000.
            if (currentSpeed > 261688) speedExcess = currentSpeed - 261688 - (currentSpeed - 261688 >> 1);
            else speedExcess = 0;
        }
        int effective = currentSpeed - speedExcess;
        if (followCurve && this.driftSide == 0) {
            // Curve drift is the cell's curvature times 4096/91, scaled by effective speed. It is
            // applied only to a grounded, non-drifting player and stored in curveDrift.
            int curve = (GameCanvas.segmentCurves[this.trackPos] << 12) / 91;
            int drift = ((effective << 12) / 91022 * 1100 >> 12) * curve >> 12;
            this.xPos += drift * frames >> 12;
            curveDrift = drift;
        }
        // Airborne cars get only half their lateral speed.
        if (this.height == 0) this.xPos += this.lateralSpeed * frames >> 12;
        else this.xPos += (this.lateralSpeed >> 1) * frames >> 12;
        // The step along the track is effective speed times frames/4096, divided by 40.
        this.stepSize = (effective * frames >> 12) / 40;
        int previousPitch = GameCanvas.segmentHills[this.trackPos];
        this.advanceTrack(this.stepSize);
        this.slope = GameCanvas.segmentHills[this.trackPos];
        this.landed = false;
        if (this.height == 0) {
            // A sudden drop in pitch launches the car
            if (previousPitch - this.slope > 22) {
                // A pitch drop of more than 22 between cells launches the car, with velocity from
                // the quarter-turn-offset table value of the old pitch times the step per frame.
                this.jumpVelocity = SoundBank.sinTable[512 - previousPitch & 0x7ff] * this.stepSize / frames;
                this.height = (this.jumpVelocity >> 12) * frames >> 12;
                this.height -= SoundBank.sinTable[512 - this.slope & 0x7ff] * this.yPos >> 12;
                this.maxHeight = this.height;
            }
        } else {
            // Airborne height rises by the velocity and falls as the road below changes slope, and
            // gravity removes 2200 per frame unit.
            this.height += (this.jumpVelocity >> 12) * frames >> 12;
            this.height -= SoundBank.sinTable[512 - this.slope & 0x7ff] * this.stepSize >> 12;
            if (this.height > this.maxHeight) this.maxHeight = this.height;
            this.jumpVelocity -= frames * 2200;
            // On landing, a crashed moving car falling faster than 4915200 bounces at a quarter of
            // that speed. A car that is not crashed bounces at a third, but only on flat ground.
            // Any other landing settles at height 0.
            if (this.height <= 0) {
                this.landed = true;
                if (this.crashed && this.speed > 0 && this.jumpVelocity < -4915200) {
                    this.jumpVelocity = -this.jumpVelocity / 4;
                    this.height = 1;
                } else if (this.jumpVelocity < -4915200 && this.slope == 0) {
                    this.jumpVelocity = -(this.jumpVelocity / 3);
                    this.height = 1;
                } else {
                    this.jumpVelocity = 0;
                    this.height = 0;
                }
            }
        }
        // Road-edge contact: 1 = partly over the edge, 2 = fully over it
        this.sideContact = 0;
        // The road-edge checks use the half widths at the current lean. The right edge is tested
        // last, so a car past both edges ends with contactSide 2.
        int left = this.xPos - this.sizes[6 + this.lane];
        int right = this.xPos + this.sizes[6 - this.lane];
        int leftEdge = this.leftBound();
        if (left < leftEdge) {
            this.contactSide = 1;
            if (right < leftEdge) this.sideContact = 2;
            else this.sideContact = 1;
        }
        int rightEdge = this.rightBound();
        if (right > rightEdge) {
            this.contactSide = 2;
            if (left > rightEdge) {
                this.sideContact = 2;
                return;
            }
            this.sideContact = 1;
        }
    }

    /**
     * Bits 2-3 of segmentFlags count closed lanes on the left. For example, half width 2000, lane
     * width 1000 and one closed lane give -1000.
     */
    private int leftBound() {
        int closed = GameCanvas.segmentFlags[this.trackPos] >> 2 & 3;
        return -GameCanvas.roadHalfWidth + closed * GameCanvas.laneWidth;
    }

    /**
     * Bits 4-5 of segmentFlags count closed lanes on the right, mirroring leftBound.
     */
    private int rightBound() {
        int closed = GameCanvas.segmentFlags[this.trackPos] >> 4 & 3;
        return GameCanvas.roadHalfWidth - closed * GameCanvas.laneWidth;
    }

    private void stopDrift() {
        this.driftSide = 0;
        this.driftStarting = false;
        this.driftEnding = false;
    }

    /**
     * A drift needs speed of 102400 or more, no hit, drifting enabled, the car on the ground and
     * no drift already running. It refuses side 2 on positive curvature and side 1 on negative
     * curvature.
     */
    private void startDrift(int side) {
        if (this.speed >= 102400 && !this.hit && GameCanvas.driftAllowed && this.height <= 0 && this.driftSide == 0) {
            if (GameCanvas.segmentCurves[this.trackPos] > 0 && side == 2 || GameCanvas.segmentCurves[this.trackPos] < 0 && side == 1) return;
            this.driftSide = side;
            this.driftStarting = true;
            this.driftEnding = false;
            this.lateralSpeed = 0;
            try {
                if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) SoundBank.queuePlay(15);
            } catch (Throwable ignored) {}
        }
    }

    final void updateCrash(int frames) {
        if (this.crashed) {
            // Counts the crash timer down to zero without going below it.
            if (this.animTimer > frames) this.animTimer -= frames;
            else this.animTimer = 0;
            if (this.kind == 0) {
                // A crashed player eases speed and lateral speed toward zero by frames*1.5/4096 of
                // them each step.
                this.speed += Math.min(Math.max(frames * 3 >> 1, 0), 4096) * (0 - this.speed) >> 12;
                this.lateralSpeed += Math.min(Math.max(frames * 3 >> 1, 0), 4096) * (0 - this.lateralSpeed) >> 12;
                boolean helicopterActive;
                if (GameCanvas.trackId != 1 && GameCanvas.trackId != 0 && GameCanvas.trackId != 5
                        || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3) {
                    helicopterActive = false;
                } else {
                    helicopterActive = GameCanvas.helicopter.active;
                }
                // Once the player has nearly stopped, is grounded and the timer is done, it is
                // busted if a pursuer is present outside modes 2, 3 and 7. A pursuer here is the
                // helicopter (in the difficulties that use it), a running chaser, or an obstacle
                // that crashed it. Otherwise the game moves to the next state after a delay of
                // 819.
                if (this.speed < 11377 && Math.abs(this.lateralSpeed) < 50
                        && this.height == 0 && this.animTimer == 0 && !GameCanvas.raceFinished) {
                    if (GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 7
                            && (helicopterActive || GameCanvas.chaserCar.active && !GameCanvas.chaserCar.crashed
                                || GameCanvas.obstacleCar.active && GameCanvas.obstacleCar.aiState == 1)) {
                        GameCanvas.bustPlayer();
                        return;
                    }
                    GameCanvas.respawnDelay = 819;
                    GameCanvas.setStateWithNext(57, 53);
                    return;
                }
            } else if (!GameCanvas.raceFinished) {
                // Other crashed cars are held below 28/32 of the player's speed minus 5688, so
                // they drop behind.
                int limit = (GameCanvas.player.speed * 28 >> 5) - 5688;
                if (limit < this.speed) this.speed = limit;
                if (this.speed <= 0) {
                    this.speed = 0;
                    this.lateralSpeed = 0;
                }
                // More than 1024 behind, the crash clears: a rival reappears ahead and a chaser is
                // removed, while traffic simply carries on.
                if (this.distanceTo(GameCanvas.player) < -1024) {
                    this.hit = false;
                    this.crashed = false;
                    if (this.kind == 1) {
                        this.repositionRival(true, true);
                        return;
                    }
                    if (this.kind == 3) {
                        removeChaser();
                        return;
                    }
                }
            }
        } else if (this.animTimer > 0) {
            this.animTimer -= frames;
            if (this.animTimer <= 0) {
                this.hit = false;
                if (this.kind != 0) this.lane = 0;
            }
        }
    }
}
