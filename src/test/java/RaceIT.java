/*
 * The race as a player plays it: from the main menu through the tutorial offer's "no", the cup,
 * race and car select and the pre-race dialog into the intro, the countdown and the race;
 * boost, steering, brake and drift; laps and the finish; the results, the unlocks list and the
 * post-race dialog back to race select; the rewards read back on the next start. Then the rules
 * the race rests on: the road ahead and the camera (a jump, a pickup, towers at the line), the
 * helicopter marking the player anew for each attack, and being busted (the chaser called in
 * behind the line), the respawn, a bust that costs one point where the race's type says so and
 * a lost race that keeps the progress; the game-complete notice after a win with every car and
 * paint owned. Last, the tutorial race, card by card and drill by drill.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

public class RaceIT {
    Phone phone;

    @After
    public void quit() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }

    static Phone toMainMenu(Phone phone) throws Exception {
        phone.waitFor(16, 90000);
        phone.key(Phone.FIRE).waitFor(17, 30000);
        phone.key(Phone.FIRE).waitFor(18, 30000);
        phone.frames(2);
        return phone;
    }

    /** Main menu, cups, the tutorial offer's first choice (no), cup 0, race 0, the owned car. */
    static Phone toRace(Phone phone) throws Exception {
        return toRace(phone, 0);
    }

    /** As toRace, to the given open race of cup 0. */
    static Phone toRace(Phone phone, int race) throws Exception {
        phone.key(Phone.RIGHT).key(Phone.FIRE).waitFor(61, 30000);
        phone.frames(2);
        phone.key(Phone.FIRE).waitFor(27, 30000);
        phone.frames(2);
        phone.key(Phone.FIRE).waitFor(28, 30000);
        phone.frames(2);
        for (int i = 0; i < 4 && MenusIT.cursor(phone, 2) != race; i++) {
            phone.key(Phone.RIGHT).frames(2);
        }
        phone.key(Phone.FIRE).waitFor(29, 30000);
        phone.frames(2);
        phone.key(Phone.FIRE).waitFor(56, 120000);
        phone.waitFor(53, 60000);
        return phone;
    }

    static Field field(Object car, String name) throws Exception {
        Field f = car.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int car(Phone phone, String car, String name) throws Exception {
        Object c = phone.get(car);
        return ((Number) field(c, name).get(c)).intValue();
    }

    static void setCar(Phone phone, String car, String name, Object value) throws Exception {
        Object c = phone.get(car);
        field(c, name).set(c, value);
    }

    /** Holds the frame loop (the run loop draws nothing while ready is set) for a change. */
    static void hold(Phone phone) throws Exception {
        phone.set("suspended", true);
        Thread.sleep(300);
    }

    static void go(Phone phone) throws Exception {
        phone.set("suspended", false);
        phone.frames(1);
    }

    /** Puts the player on a segment of a lap, where it was on the last frame too. */
    static void place(Phone phone, int lap, int segment, int x, int speed) throws Exception {
        hold(phone);
        for (String[] f : new String[][] {{"lap", "prevLap"}, {"trackPos", "prevTrackPos"},
                {"yPos", "prevY"}, {"xPos", "prevX"}}) {
            int v = f[0].equals("lap") ? lap : f[0].equals("trackPos") ? segment : f[0].equals("yPos") ? 0 : x;
            setCar(phone, "player", f[0], v);
            setCar(phone, "player", f[1], v);
        }
        setCar(phone, "player", "speed", speed);
        go(phone);
    }

    /** Ends lap 1 and then the last lap (2) at the line. */
    static void finish(Phone phone) throws Exception {
        int segments = (Integer) phone.get("trackLength");
        place(phone, 1, segments - 2, 0, 150000);
        phone.frames(30);
        place(phone, 2, segments - 2, 0, 150000);
    }

    /** Takes the rival out of the race with the given number of places still ahead. */
    static void rivalAhead(Phone phone, int places) throws Exception {
        hold(phone);
        setCar(phone, "rivalCar", "counter", places);
        setCar(phone, "rivalCar", "active", false);
        phone.set("trafficSpawning", false);
        setCar(phone, "trafficCar", "active", false);
        go(phone);
    }

    static int[][] rows(Phone phone, String name) throws Exception {
        Object v = phone.get(name);
        if (v instanceof byte[][]) {
            byte[][] b = (byte[][]) v;
            int[][] r = new int[b.length][];
            for (int i = 0; i < b.length; i++) {
                r[i] = new int[b[i].length];
                for (int j = 0; j < b[i].length; j++) {
                    r[i][j] = b[i][j];
                }
            }
            return r;
        }
        return (int[][]) v;
    }

    @Test
    public void careerRaceFromCupsToResultsAndTheRewardsAreSaved() throws Exception {
        phone = toRace(toMainMenu(Phone.start()));
        int segments = (Integer) phone.get("trackLength");
        assertEquals(2, phone.get("lapCount"));
        assertEquals(3, phone.get("rank"));
        rivalAhead(phone, 0);

        // Boost takes energy and a boost mode, steering moves the car left, braking ends the boost.
        int energy = (Integer) phone.get("energy");
        phone.hold(Phone.UP, 4);
        assertTrue(car(phone, "player", "mode") >= 2);
        assertTrue((Integer) phone.get("energy") < energy);
        int x = car(phone, "player", "xPos");
        phone.hold(Phone.LEFT, 6);
        assertTrue(car(phone, "player", "xPos") < x);
        // Braking zeroes the boost timer (running out leaves it below zero); once the key is up the
        // car drives on in mode 1.
        phone.hold(Phone.DOWN, 4);
        assertEquals(0, car(phone, "player", "boostTimer"));
        assertTrue(car(phone, "player", "mode") < 2);
        // Drift: key 1 at speed in a long curve (cup 0 races on track 3, which curves one way
        // from segment 60 to 79).
        place(phone, 1, 62, 0, 150000);
        phone.hold('1', 3);
        assertTrue(((int[]) phone.get("counters"))[8] > 0);

        // The line ends lap 1; lap 2 is the last, and crossing the line after it finishes the
        // race, won with no place ahead.
        place(phone, 1, segments - 2, 0, 150000);
        phone.frames(30);
        assertEquals(2, car(phone, "player", "lap"));
        assertEquals(Boolean.FALSE, phone.get("raceFinished"));
        place(phone, 2, segments - 2, 0, 150000);
        phone.frames(30);
        assertEquals(Boolean.TRUE, phone.get("raceFinished"));
        assertEquals(Boolean.TRUE, phone.get("raceWon"));
        assertEquals(0, phone.get("rank"));

        // The win is booked once the result shows: medal, money, the race counted, saved.
        phone.frames(30);
        int won = (Integer) phone.get("raceEarnings");
        assertTrue(won > 0);
        assertEquals(won, phone.get("coins"));
        assertEquals(0, rows(phone, "raceMedals")[0][0]);
        phone.key(Phone.FIRE).waitFor(37, 60000);
        phone.frames(2);
        phone.key(Phone.FIRE).waitFor(39, 30000);
        phone.frames(2);
        assertTrue(rows(phone, "raceStatus")[0][1] != 0);
        phone.key(Phone.FIRE).waitFor(28, 30000);
        phone.quit();

        phone = toMainMenu(Phone.start(phone.store));
        assertEquals(won, phone.get("coins"));
        assertEquals(0, rows(phone, "raceMedals")[0][0]);
        assertTrue(rows(phone, "raceStatus")[0][1] != 0);
    }

    @Test
    public void theCupsThirdRaceStartsWithAFullBarAndRuns() throws Exception {
        // Cup 0's third race is of type 3: the intro fills the bar, and the race goes on.
        phone = toMainMenu(Phone.start());
        hold(phone);
        byte[] cup = ((byte[][]) phone.get("raceStatus"))[0];
        cup[1] = 2;
        cup[2] = 1;
        go(phone);
        toRace(phone, 2);
        assertEquals(3, ((byte[]) phone.get("raceSettings"))[4]);
        assertEquals(4096, phone.get("energy"));
        phone.frames(30);
        assertEquals(53, phone.state());
        assertEquals(Boolean.FALSE, phone.get("raceFinished"));
    }

    @Test
    public void theHelicoptersNextAttackMarksThePlayerWhereItIsThen() throws Exception {
        // Cup 1's location has the helicopter; its first race takes car 2, owned.
        phone = toMainMenu(Phone.start());
        hold(phone);
        ((byte[][]) phone.get("raceStatus"))[1][0] = 1;
        ((byte[]) phone.get("upgradeLevels"))[2] = 2;
        ((byte[]) phone.get("raceSettings"))[1] = 1;
        go(phone);
        toRace(phone, 0);
        hold(phone);
        Class<?> car = phone.midlet.getClass().getClassLoader().loadClass("Car");
        call(car, null, "spawnHelicopter");
        Object heli = phone.get("helicopter");
        // Aiming marks the player; after the attack it flies back (state 1) and aims again.
        setCar(phone, "player", "screenX", 60);
        setCar(phone, "helicopter", "aiState", 5);
        call(car, heli, "drawHelicopterAttack");
        assertEquals(60, car(phone, "helicopter", "playerMarkX"));
        setCar(phone, "player", "screenX", 100);
        setCar(phone, "helicopter", "aiState", 1);
        call(car, heli, "updateHelicopter", 4096);
        assertEquals(0, car(phone, "helicopter", "aiState"));
        setCar(phone, "helicopter", "aiState", 5);
        call(car, heli, "drawHelicopterAttack");
        assertEquals(100, car(phone, "helicopter", "playerMarkX"));
        go(phone);
    }

    @Test
    public void theRoadLiesAheadAndTheCameraFollowsAJumpAndAPickupIsTaken() throws Exception {
        phone = toRace(toMainMenu(Phone.start()));
        rivalAhead(phone, 3);
        // On the straight at speed: the road points ahead, each narrower than the one before,
        // and the camera stays at its height, not lowered by the speed.
        place(phone, 1, 2, 0, 150000);
        phone.frames(3);
        int[] widths = (int[]) phone.get("segScreenWidth");
        for (int i = 2; i < 6; i++) {
            assertTrue("road point " + i, widths[i] > 0 && widths[i] < widths[i - 1]);
        }
        assertTrue(car(phone, "player", "speed") > 50000);
        assertEquals(0, phone.get("cameraLift"));

        // The pickup event of segment 20 puts an energy pickup on segment 40 at x -200.
        phone.set("energy", 0);
        place(phone, 1, 15, -200, 150000);
        for (int i = 0; i < 400 && car(phone, "player", "trackPos") < 45; i++) {
            phone.frames(1);
        }
        assertEquals(1, ((int[]) phone.get("counters"))[3]);
        assertTrue((Integer) phone.get("energy") > 0);

        // The ramp of segment 180 throws the car up, and the camera rises with it.
        place(phone, 1, 176, 0, 200000);
        int height = 0;
        int camera = 0;
        for (int i = 0; i < 60; i++) {
            phone.frames(1);
            height = Math.max(height, car(phone, "player", "height"));
            camera = Math.max(camera, (Integer) phone.get("cameraLift"));
        }
        assertTrue(height > 0);
        assertTrue(camera > 0);

        // Towers on the lap's last and first segments, in view across the line: the frame draws.
        int segments = (Integer) phone.get("trackLength");
        place(phone, 1, segments - 3, 0, 0);
        hold(phone);
        byte[] flags = (byte[]) phone.get("segmentScenery");
        flags[0] = flags[segments - 1] = (byte) 0xC0;
        call(phone.canvasClass, null, "renderScene");
        go(phone);
    }

    @Test
    public void bustedHalvesTheMoneyARespawnFollowsAndALostRaceKeepsTheProgress() throws Exception {
        // This time the race is the first of a new career, started from the main menu's first
        // entry without race select.
        phone = toMainMenu(Phone.start());
        phone.set("coins", 12345);
        phone.key(Phone.FIRE).waitFor(56, 120000).waitFor(53, 60000);
        rivalAhead(phone, 3);

        // Called in just past the line, the chaser starts 1500 behind, on the lap before.
        place(phone, 1, 0, 0, 0);
        hold(phone);
        Class<?> car = phone.midlet.getClass().getClassLoader().loadClass("Car");
        call(car, null, "spawnChaser");
        assertEquals(0, car(phone, "chaserCar", "lap"));
        assertEquals((Integer) phone.get("trackLength") - 2, car(phone, "chaserCar", "trackPos"));

        // The chaser level with the slow player busts it: half the money goes (rounded down; the
        // chaser may bump the car for a bonus while it waits), the bust is counted as a crash and
        // the player respawns, back in the race.
        bust(phone);
        phone.waitFor(54, 20000).waitFor(57, 30000);
        int[] stats = (int[]) phone.get("statValues");
        int lost = -stats[14];
        int left = (Integer) phone.get("raceEarnings");
        assertTrue(lost >= 500 && (left == lost || left == lost + 1));
        assertEquals(1, stats[15]);
        assertEquals(1, phone.get("crashCount"));
        phone.waitFor(53, 20000);
        Object player = phone.get("player");
        assertEquals(Boolean.FALSE, field(player, "crashed").get(player));

        // Where the race's type is 2, a bust costs one point, not half of them.
        phone.set("raceSettings", withEntry((byte[]) phone.get("raceSettings"), 4, 2));
        bust(phone);
        phone.waitFor(54, 20000).waitFor(57, 30000);
        assertTrue((Integer) phone.get("raceEarnings") >= 999);
        assertEquals(lost + 1, -((int[]) phone.get("statValues"))[14]);
        assertEquals(2, ((int[]) phone.get("statValues"))[15]);

        // Finished with three places ahead, the race is lost, and the retry prompt's other
        // choice leads to the results and back to race select.
        phone.waitFor(53, 20000);
        finish(phone);
        phone.waitFor(51, 60000);
        assertEquals(Boolean.FALSE, phone.get("raceWon"));
        phone.frames(2);
        phone.key(Phone.UP).key(Phone.FIRE).waitFor(37, 60000);
        phone.frames(2);
        phone.key(Phone.FIRE).waitFor(28, 30000);
        assertEquals(12345, phone.get("coins"));
        assertEquals(-1, rows(phone, "raceMedals")[0][0]);
        assertTrue(rows(phone, "raceStatus")[0][0] != 0);
    }

    @Test
    public void aWinWithEveryCarAndPaintOwnedShowsTheGameCompleteNoticeOnceThenTheCredits() throws Exception {
        phone = toRace(toMainMenu(Phone.start()));
        rivalAhead(phone, 0);
        hold(phone);
        for (byte[] car : (byte[][]) phone.get("raceStatus")) {
            java.util.Arrays.fill(car, (byte) 2);
        }
        go(phone);
        finish(phone);
        phone.frames(60);
        phone.key(Phone.FIRE).waitFor(37, 60000);
        while (phone.state() != 40) {
            assertTrue(phone.state() == 37 || phone.state() == 39);
            phone.frames(2);
            phone.key(Phone.FIRE);
        }
        phone.frames(2);
        phone.key(Phone.FIRE).waitFor(22, 30000);
        assertEquals(2, phone.get("completionState"));
    }

    @Test
    public void theTutorialGoesStepByStepThroughItsDrillsAndOnToTheCups() throws Exception {
        phone = toMainMenu(Phone.start());
        phone.key(Phone.RIGHT).key(Phone.FIRE).waitFor(61, 30000);
        phone.frames(2);
        phone.key(Phone.DOWN).key(Phone.FIRE).waitFor(58, 120000);

        // Cards wait for a key; drills run for a while or until they are done: braking, a drift
        // held in a curve, a boost, a full bar (from the energy pickups at x -200, over a few
        // tries: card 29 between them) and a super boost. A drill done in time skips the
        // reminder card after it.
        java.util.List<Integer> cards = java.util.Arrays.asList(0, 1, 3, 9, 12, 14, 15, 18, 22, 23, 27, 29, 31, 34, 36);
        java.util.Set<Integer> seen = new java.util.TreeSet<Integer>();
        long end = System.currentTimeMillis() + 900000;
        while (phone.state() == 58) {
            assertTrue("tutorial still at its drills", System.currentTimeMillis() < end);
            int step = (Integer) phone.get("tutorialStep");
            seen.add(step);
            if (cards.contains(step)) {
                phone.frames(2);
                phone.key(Phone.FIRE);
            } else if (step == 10) {
                phone.hold(Phone.DOWN, 3);
            } else if (step == 16) {
                int segment = car(phone, "player", "trackPos");
                if (segment < 60 || segment > 70) {
                    place(phone, car(phone, "player", "lap"), 62, 0, 150000);
                }
                phone.hold('1', 10);
            } else if (step == 24) {
                phone.key(Phone.FIRE);
            } else if (step == 28) {
                int x = car(phone, "player", "xPos");
                if (x > -150 || x < -250) {
                    phone.hold(x > -150 ? Phone.LEFT : Phone.RIGHT, 2);
                } else {
                    phone.frames(1);
                }
            } else if (step == 32) {
                phone.key(Phone.FIRE);
                assertEquals(6, car(phone, "player", "mode"));
            } else {
                phone.frames(1);
            }
        }
        assertFalse(seen.contains(11) || seen.contains(17) || seen.contains(25) || seen.contains(33));
        assertTrue(seen.contains(35));
        phone.waitFor(27, 60000);
        assertEquals(Boolean.FALSE, phone.get("tutorialRace"));
    }

    /** Calls a method of the game's (static where target is null) with int arguments. */
    static void call(Class<?> type, Object target, String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        java.lang.reflect.Method m = type.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(target, values);
    }

    static byte[] withEntry(byte[] b, int i, int v) {
        b[i] = (byte) v;
        return b;
    }

    /** The chaser running level with the standing player, 450 to its side. */
    static void bust(Phone phone) throws Exception {
        hold(phone);
        for (String f : new String[] {"lap", "trackPos", "yPos"}) {
            setCar(phone, "chaserCar", f, car(phone, "player", f));
        }
        setCar(phone, "chaserCar", "xPos", car(phone, "player", "xPos") + 450);
        setCar(phone, "chaserCar", "aiState", 1);
        setCar(phone, "chaserCar", "crashed", false);
        setCar(phone, "chaserCar", "hit", false);
        setCar(phone, "chaserCar", "active", true);
        setCar(phone, "player", "speed", 0);
        setCar(phone, "player", "targetSpeed", 0);
        phone.set("raceEarnings", 1000);
        go(phone);
    }
}
