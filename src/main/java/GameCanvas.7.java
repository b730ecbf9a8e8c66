/*
 * Advances one frame of a race on a segmented, looping track, with all state kept in static fields
 * shared with the rendering side. stepSimulation(dt) runs in a fixed order: drift detection, the
 * player's and the other cars' movement, track events and hits, then the per-mode gold count. It
 * then derives the horizon, smoothed speed, camera and screen offsets and the view shake. Last
 * come the timed spawns of rivals, obstacles and the companion, and mode-specific flags. Game
 * modes 2, 3 and 7 skip every car except the player.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[] saveBuffer;
    static boolean cheatOn;
    static byte[] playerState;
    static int gameMode;
    /**
     * Per-mode thresholds for the gold count: indices 0 to 2 hold three thresholds, and mode 5
     * clears index 3 on every step.
     */
    private static int[] checkpointTimes;
    static boolean connected;
    private static byte[] trackFlags;
    private static int comboCount;
    static int stateFlags;
    /**
     * The gold count from the previous step, used to spot a change and raise flag 16 or set
     * cheatOn.
     */
    private static int enemyCount;
    private static boolean introDone;
    static int cameraOffset;
    private static int expGain;
    private static int engineAngle;
    private static int dropCount;
    static int cameraX3;
    private static int heightValue;
    private static int bgTick;
    static int attackPower;
    static int baseY2;
    static int horizonY;
    private static int dialogX;
    private static int baseY;
    private static int dialogCols;
    private static int baseX;
    private static int cameraZ;
    static int comboMax;
    static int[] curvatureDeltas;
    static int[] headingTable;
    static boolean hasExtendedSprites;
    static Car player;
    static Car enemyObj;
    static boolean hasPrimary;
    static Car bulletSprite;
    static Car camera;
    static Car companionSprite;
    static Car bossSprite;
    static Car[] actors;
    static int goldAmount;
    static int distance;
    static long startTime;
    static int bonus;
    static boolean debugMode;
    private static int bonusPoints;
    static int finishDistance;
    static boolean driftActive;
    static boolean demoMode;
    /**
     * The comboCount seen on the previous step, so the 70 and 100 spawn thresholds fire only when
     * crossed.
     */
    private static int pageCount;
    private static int boostTimer2;
    private static int crashTimer;
    private static int bonusCounter;
    public static int difficulty;
    private static int focusX;
    private static int focusY;
    private static int anchorX;
    private static int anchorY;
    /**
     * Sign of the view shake; it is negated every step so the view swings back and forth.
     */
    private static int cursorBlink;
    private static int cursorFrame;

    private static void stepSimulation(int dt) {
        driftActive = false;
        // Drift is on only if the current segment curves and the next eight segments curve the
        // same way, because a zero or opposite-sign product stops the check. The index wraps
        // modulo comboMax, the segment count, so the check runs across the lap line.
        if (curvatureDeltas[player.trackPos] != 0) {
            boolean ok = true;
            int h;
            for (h = 1; h <= 8; h++) {
                if (curvatureDeltas[(player.trackPos + h) % comboMax]
                        * curvatureDeltas[player.trackPos] <= 0) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                driftActive = true;
            }
        }
        Car car = player;
        car.updatePhysics(dt);
        car.updateRecovery(dt);
        // Only modes other than 2, 3 and 7 have an enemy, companion, bullet and boss car to
        // update.
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            enemyObj.moveOnTrack(dt);
            enemyObj.updateRecovery(dt);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            companionSprite.updateChase(dt);
            companionSprite.updateRecovery(dt);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            bulletSprite.updateAi(dt);
            bulletSprite.updateRecovery(dt);
        }
        if (difficulty == 1 || difficulty == 0 || difficulty == 5) {
            if (gameMode != 2 && gameMode != 3) {
                camera.updatePhase(dt);
            }
        }

        for (int i = 0; i < actors.length; i++) {
            actors[i].advance(dt);
        }
        // Hits are tested only while the player has not finished, and only for active cars.
        player.scanTrackEvents();
        if (!player.done) {
            for (int i = 0; i < actors.length; i++) {
                Car temp = actors[i];
                if (temp.active)
                    temp.tryHit();
            }
            if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                if (companionSprite.active) {
                    companionSprite.scanTrackEvents();
                    companionSprite.tryHit();
                }
            }
            if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                if (enemyObj.active) {
                    enemyObj.tryHit();
                }
            }
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            bossSprite.updateBehavior(dt);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7 && !player.done) {
            if (bulletSprite.active) {
                bulletSprite.scanTrackEvents();
                bulletSprite.tryHit();
            }
        }
        if (!connected) {
            // In mode 4 the count is 1 while the companion is alive but inactive, and 0 once its
            // health is gone. While it is active, the count is 1 only when its gapTo the player is
            // above -100.
            if (gameMode == 4 && !demoMode) {
                if (companionSprite.active) {
                    goldAmount = 0;
                    if (companionSprite.gapTo(player) > -100) {
                        goldAmount++;
                    }
                } else if (companionSprite.getHealth() <= 0) {
                    goldAmount = 0;
                } else {
                    goldAmount = 1;
                }
            } else if (gameMode == 2) {
                // One step is lost each time distance reaches the next threshold: count 3 checks
                // index 0, count 2 checks index 1, and count 1 checks index 2. The guard keeps the
                // index within 0 to 2.
                if (goldAmount > 0 && distance >= checkpointTimes[3 - goldAmount]) {
                    goldAmount--;
                    if (enemyCount != goldAmount) {
                        cheatOn = true;
                    }
                    if (goldAmount < 0) {
                        goldAmount = 0;
                    }
                }
            } else if (gameMode == 3) {
                // Total time is distance plus startTime in thousandths. The count is the first
                // index whose threshold the total does not exceed, or 3 if it reaches index 2.
                if (distance + startTime * 1000L < checkpointTimes[2]) {
                    for (int i = 0; i < 3; i++) {
                        int t = checkpointTimes[i];
                        if (distance + startTime * 1000L <= t) {
                            goldAmount = i;
                            break;
                        }
                    }
                } else {
                    goldAmount = 3;
                }
                if (enemyCount != goldAmount) {
                    cheatOn = true;
                }
            } else if (gameMode == 7) {
                if (goldAmount > 0 && bonus >= checkpointTimes[3 - goldAmount]) {
                    goldAmount--;
                    if (enemyCount != goldAmount) {
                        cheatOn = true;
                    }
                    if (goldAmount < 0) {
                        goldAmount = 0;
                    }
                }
            } else {
                goldAmount = companionSprite.counter;
                if (companionSprite.active && companionSprite.gapTo(player) > -100) {
                    goldAmount++;
                }
            }
        }
        // Flag 16 reports a changed count only in modes 0, 4, 5 and 6. The stored value is updated
        // in every mode.
        if (enemyCount != goldAmount) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2 && gameMode != 7) {
                stateFlags |= 16;
            }
            enemyCount = goldAmount;
        }
        horizonY = 132 + (cameraZ >> 1); // 地平线（高度）
        // Fixed-point smoothing where 4096 is 1.0. With dt=100 the factor is 500, so bgTick moves
        // about 12% of the way toward the player's speed. The clamp keeps it from overshooting.
        bgTick += (player.speed - bgTick) * Math.min(Math.max(dt * 5, 0), 4096) >> 12;
        dropCount = player.trackPos;
        // Segments are 1024 units long. A negative offset means the camera point lies in the
        // previous segment, so it wraps by 1024 and dropCount steps back, wrapping to comboMax-1
        // before segment 0.
        cameraX3 = player.yPos - (640 + cameraOffset);
        if (cameraX3 < 0) {
            cameraX3 += 1024;
            dropCount--;
            if (dropCount < 0)
                dropCount += comboMax;

            expGain = -(curvatureDeltas[player.trackPos] * player.yPos) >> 10;
            heightValue = player.xPos;
            // sinTable has 2048 entries per turn, hence the mask, and values scaled by 4096, hence
            // the >>12. Indexing at 512 minus an angle reads a quarter turn ahead.
            heightValue -= DataReader.sinTable[512 - expGain & 2047] * 1024 >> 12;
            heightValue -= DataReader.sinTable[512 - (expGain + curvatureDeltas[player.trackPos]) & 2047]
                    * player.yPos >> 12;
        } else {
            expGain = curvatureDeltas[player.trackPos] * (1024 - player.yPos) >> 10;
            heightValue = player.xPos;
            heightValue -= DataReader.sinTable[512 - expGain & 2047] * player.yPos >> 12;
        }
        // Same smoothing as bgTick with a factor of dt*3, easing engineAngle toward the heading of
        // the camera's segment.
        engineAngle += (headingTable[dropCount] - engineAngle)
                * Math.min(Math.max(dt * 3, 0), 4096) >> 12; // 斜率
        dialogX = (attackPower + (curvatureDeltas[player.trackPos]
                * player.yPos >> 10))
                << 7;
        // The masked angle from 0 to 2047 is scaled into 0 to 175. For example 1024 gives
        // 176*1024>>11 = 88.
        dialogX = 176 * (dialogX / baseX & 2047) >> 11;
        int pitchY = baseY2 + (headingTable[player.trackPos] * player.yPos >> 10);
        int shift = ((DataReader.sinTable[512 - engineAngle & 2047] << 13) / baseX >> 12) + cameraZ;
        dialogCols = baseY + (pitchY << 2) / baseX + shift + 34; // 屏幕Y坐标（远->近）
        if (!introDone && !debugMode && focusY > 0) {
            // The shake strength falls off linearly as focusY counts down by dt from focusX. Once
            // it runs out, the view offset is reset to zero.
            int shake = (focusY * cursorFrame << 12) / focusX;
            translateView((anchorX * shake >> 12) * cursorBlink,
                    (anchorY * shake >> 12) * cursorBlink); // 视角晃动

            cursorBlink = -cursorBlink;
            focusY -= dt;
            if (focusY <= 0)
                translateView(0, 0);
        }
        if (gameMode == 4 && !demoMode) {
            byte rate = playerState[3];
            if (!bulletSprite.active) {
                boostTimer2 += dt;
                // In mode 4 a rival appears after 20480 units of time without an active bullet
                // car, once comboCount is at least 70.
                if (boostTimer2 >= 20480 && comboCount >= 70) {
                    Car.spawnRival();
                    boostTimer2 = 0;
                }
            }
            if (comboCount >= 100) {
                // Obstacle time runs faster by playerState[3]+1. No obstacle spawns in the last 20
                // segments of the final lap.
                crashTimer += dt * (rate + 1);
                if (crashTimer >= 40960) {
                    if (player.lapNo < finishDistance || player.trackPos <= comboMax - 20) {
                        Car.spawnObstacle();
                        crashTimer = 0;
                    }
                }
            }
            if (player.lapNo >= 2) {
                if (!companionSprite.active && !demoMode) {
                    hasPrimary = hasExtendedSprites;
                }
            }
        } else if (gameMode == 0 || gameMode == 1 || gameMode == 5 || gameMode == 6) {
            // If comboCount fell, pageCount is lowered too, so a later rise crosses 70 or 100
            // again.
            if (pageCount > comboCount)
                pageCount = comboCount;

            if (comboCount >= 70 && pageCount < 70)
                Car.spawnRival();

            if (comboCount >= 100 && pageCount < 100 && (difficulty == 1 || difficulty == 0 || difficulty == 5)
                    && gameMode != 2 && gameMode != 3) {

                bonusCounter++;

                // On difficulty 5 in mode 0, only every second crossing of 100 spawns the
                // companion.
                if (difficulty != 5 || gameMode != 0 || bonusCounter % 2 == 0) {
                    Car.spawnCompanion();
                }
            }
            if (comboCount >= 100) {
                if (crashTimer >= 20480) {
                    if (player.lapNo < finishDistance || player.trackPos <= comboMax - 20) {
                        Car.spawnObstacle();
                        crashTimer = 0;
                    }
                } else {
                    crashTimer += dt;
                }
            }
            // While a bullet car is active its timer stays at 0. A new rival comes 40960 units
            // after it leaves.
            if (comboCount >= 100 && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                if (bulletSprite.active) {
                    boostTimer2 = 0;
                } else if (boostTimer2 >= 40960) {
                    Car.spawnRival();
                    boostTimer2 = 0;
                } else {
                    boostTimer2 += dt;
                }
            }
            pageCount = comboCount;
        }
        // The lap-2 transition is seen only on the step where lapNo first differs from prevLap.
        // The companion then starts beside the player at bonusPoints<<10 with the player's
        // velocity.
        if (gameMode == 4 && !demoMode && player.lapNo == 2 && player.lapNo != player.prevLap) {
            companionSprite.active = true;
            Car cs = companionSprite;
            Car camer = player;
            int zPos = bonusPoints << 10;
            cs.attachTo(camer, zPos);
            companionSprite.aiState = 2;
            companionSprite.velocity = player.velocity;
            hasPrimary = false;
        }
        if (gameMode == 4 && !demoMode && !companionSprite.active && companionSprite.getHealth() > 0
                && player.trackPos % 50 == 0) {
            applyEvent(15);
        }
        if (gameMode == 5) {
            // Flag 32 marks each new lap in mode 5.
            if (player.lapNo != player.prevLap) {
                stateFlags |= 32;
            }
            checkpointTimes[3] = 0;
        }
    }
}
