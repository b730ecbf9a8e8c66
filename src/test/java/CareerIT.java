/*
 * The career as a player starts it: the tutorial offer, cup select, race select, the race info
 * pages and the pre-race dialog; the car dealer and tuning; the quick race setup. Then the rules
 * they rest on: what a new career opens, what a purchase costs and that it is saved, and how the
 * parts move the stats the screens show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class CareerIT {
    static int cursor(Phone phone, int slot) throws Exception {
        return MenusIT.cursor(phone, slot);
    }

    /** The key, then a few frames for the screen to act on it. */
    static Phone tap(Phone phone, int keyCode) throws Exception {
        phone.key(keyCode).frames(3);
        return phone;
    }

    static byte[][] bytes2(Phone phone, String field) throws Exception {
        return (byte[][]) phone.get(field);
    }

    @Test
    public void tutorialOfferThenCupsRacesInfoAndTheDialogLeadToTheRace() throws Exception {
        // A new career opens cup 0 with its first race, owns cars 0 and 1, and on every car its
        // paints and stock parts; everything else is locked.
        Phone phone = MenusIT.toMainMenu(Phone.start());
        byte[][] races = bytes2(phone, "raceStatus");
        for (int cup = 0; cup < races.length; cup++) {
            for (int race = 0; race < races[cup].length; race++) {
                assertEquals("cup " + cup + " race " + race, cup == 0 && race == 0 ? 1 : 0, races[cup][race]);
            }
        }
        byte[] cars = (byte[]) phone.get("upgradeLevels");
        for (int car = 0; car < cars.length; car++) {
            assertEquals("car " + car, car < 2 ? 2 : 0, cars[car]);
        }
        byte[][][] parts = (byte[][][]) phone.get("upgradeGrid");
        for (int car = 0; car < parts.length; car++) {
            for (int kind = 0; kind < parts[car].length; kind++) {
                for (int level = 0; level < parts[car][kind].length; level++) {
                    assertEquals(kind == 0 || level == 0 ? 2 : 0, parts[car][kind][level]);
                }
            }
        }

        // The first visit to the cups offers the tutorial: yes starts the tutorial race.
        MenusIT.open(phone, 1, 61);
        phone.key(Phone.UP).key(Phone.FIRE).waitFor(58, 60000);
        assertEquals(Boolean.TRUE, phone.get("tutorialRace"));
        phone.quit();
        SaveIT.waitUntilDestroyed(phone);

        // Another new career: no opens cup select, and that is saved.
        phone = MenusIT.toMainMenu(Phone.start());
        MenusIT.open(phone, 1, 61);
        phone.key(Phone.FIRE).waitFor(27, 20000);
        assertEquals(1, MenusIT.record(phone)[SaveLayout.tutorialOfferedOffset]);

        // Cup 1 is locked: confirming it does nothing. Cup 0 opens its races.
        tap(phone, Phone.RIGHT);
        assertEquals(1, cursor(phone, 1));
        tap(phone, Phone.FIRE);
        assertEquals(27, phone.state());
        tap(phone, Phone.LEFT).key(Phone.FIRE).waitFor(28, 20000);
        phone.frames(2);

        // Only the open race can be picked; '0' shows the race info pages.
        tap(phone, Phone.RIGHT);
        assertEquals(0, cursor(phone, 2));
        phone.key('0').waitFor(62, 20000);
        phone.frames(2);
        int page = cursor(phone, 3);
        tap(phone, Phone.RIGHT);
        assertEquals((page + 1) % 6, cursor(phone, 3));
        MenusIT.back(phone, 28);

        // Race 1 opened (as winning race 0 does): its car is confirmed at the dealer, then its
        // pre-race dialog waits for a key and leads to the race.
        bytes2(phone, "raceStatus")[0][1] = 1;
        tap(phone, Phone.RIGHT);
        assertEquals(1, cursor(phone, 2));
        phone.key(Phone.FIRE).waitFor(29, 20000);
        phone.frames(2);
        phone.key(Phone.FIRE).waitFor(43, 20000);
        phone.frames(5);
        assertEquals(43, phone.state());
        assertEquals(221, phone.get("lineTextId"));
        phone.key(Phone.FIRE).waitFor(46, 30000);
        assertEquals(1, ((byte[]) phone.get("raceSettings"))[2]);
        phone.quit();
    }

    @Test
    public void dealerSellsAndPaintsCarsTuningSellsPartsAndPaintAllSaved() throws Exception {
        Phone phone = MenusIT.toMainMenu(Phone.start());
        byte[] cars = (byte[]) phone.get("upgradeLevels");
        int[][] carDefs = (int[][]) phone.get("carModels");
        int carPrice = carDefs[2][6];
        // Car 2 on sale (as the career opens it), with less money than it costs.
        cars[2] = 1;
        phone.set("coins", carPrice - 1);
        MenusIT.open(phone, 2, 29);
        tap(phone, Phone.RIGHT);
        tap(phone, Phone.RIGHT);
        assertEquals(2, cursor(phone, 1));
        // Not enough money: the notice has one choice and buys nothing.
        tap(phone, Phone.FIRE);
        assertEquals(Boolean.TRUE, phone.get("arrowsHidden"));
        tap(phone, Phone.UP);
        tap(phone, Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("arrowsHidden"));
        assertEquals(carPrice - 1, phone.get("coins"));
        assertEquals(1, cars[2]);
        // A locked car can't be confirmed.
        tap(phone, Phone.RIGHT);
        tap(phone, Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("arrowsHidden"));
        tap(phone, Phone.LEFT);

        // With the money: yes buys it, the price moves to the money spent, the car is chosen.
        int money = carPrice + 20000;
        phone.set("coins", money);
        tap(phone, Phone.FIRE);
        tap(phone, Phone.UP);
        tap(phone, Phone.FIRE);
        assertEquals(2, cars[2]);
        assertEquals(money - carPrice, phone.get("coins"));
        assertEquals(carPrice, phone.get("coinsSpent"));
        assertEquals(2, ((byte[]) phone.get("raceSettings"))[0]);
        // Its second colour, confirmed: back to the main menu it came from.
        tap(phone, Phone.DOWN);
        phone.key(Phone.FIRE).waitFor(18, 20000);
        phone.frames(2);
        assertEquals(1, bytes2(phone, "carParts")[2][0]);

        // Tuning ('0' at the dealer): engine stage 1 on sale, refused without the money, bought
        // with it; the stats bar previews it.
        byte[][] parts = ((byte[][][]) phone.get("upgradeGrid"))[2];
        parts[1][1] = 1;
        int partPrice = ((byte[][][]) phone.get("costTable"))[1][1][0] * 1000;
        MenusIT.open(phone, 2, 29);
        assertEquals(2, cursor(phone, 1));
        phone.key('0').waitFor(31, 20000);
        phone.frames(2);
        tap(phone, Phone.RIGHT);
        phone.key(Phone.FIRE).waitFor(32, 20000);
        phone.frames(2);
        assertEquals(1, phone.get("bonusTotal"));
        tap(phone, Phone.DOWN);
        assertNotEquals(((int[]) phone.get("carStats"))[1], ((int[]) phone.get("previewStats"))[1]);
        money = (Integer) phone.get("coins");
        phone.set("coins", partPrice - 1);
        tap(phone, Phone.FIRE);
        tap(phone, Phone.FIRE);
        assertEquals(1, parts[1][1]);
        phone.set("coins", money);
        tap(phone, Phone.FIRE);
        tap(phone, Phone.UP);
        tap(phone, Phone.FIRE);
        assertEquals(2, parts[1][1]);
        assertEquals(1, bytes2(phone, "carParts")[2][1]);
        assertEquals(money - partPrice, phone.get("coins"));
        assertEquals(carPrice + partPrice, phone.get("coinsSpent"));
        assertEquals(((int[]) phone.get("carStats"))[1], ((int[]) phone.get("previewStats"))[1]);
        // A locked part can't be chosen.
        tap(phone, Phone.DOWN);
        tap(phone, Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("arrowsHidden"));
        assertEquals(1, bytes2(phone, "carParts")[2][1]);

        // Paint, the first category: the third colour, confirmed, returns to the categories.
        MenusIT.back(phone, 31);
        tap(phone, Phone.LEFT);
        phone.key(Phone.FIRE).waitFor(32, 20000);
        phone.frames(2);
        tap(phone, Phone.DOWN);
        phone.key(Phone.FIRE).waitFor(31, 20000);
        assertEquals(2, bytes2(phone, "carParts")[2][0]);
        phone.quit();
        SaveIT.waitUntilDestroyed(phone);

        // Started again: the purchases and choices are back.
        phone = Phone.start(phone.store).waitFor(16, 90000);
        assertEquals(2, ((byte[]) phone.get("upgradeLevels"))[2]);
        assertEquals(2, ((byte[][][]) phone.get("upgradeGrid"))[2][1][1]);
        assertEquals(2, bytes2(phone, "carParts")[2][0]);
        assertEquals(1, bytes2(phone, "carParts")[2][1]);
        assertEquals(2, ((byte[]) phone.get("raceSettings"))[0]);
        assertEquals(money - partPrice, phone.get("coins"));
        assertEquals(carPrice + partPrice, phone.get("coinsSpent"));
        phone.quit();
    }

    @Test
    public void quickRaceTakesModeLocationAndValueRandomisesAndStarts() throws Exception {
        Phone phone = MenusIT.open(MenusIT.toMainMenu(Phone.start()), 3, 59);
        // Row 1, the mode; down to row 2, the location; down to row 3, the value.
        int mode = cursor(phone, 1);
        tap(phone, Phone.RIGHT);
        assertEquals((mode + 1) % 8, cursor(phone, 1));
        tap(phone, Phone.DOWN);
        // The first location not open yet (a new career opens location 0 only) can't start.
        while (cursor(phone, 2) == 0) {
            tap(phone, Phone.RIGHT);
        }
        tap(phone, Phone.FIRE);
        assertEquals(59, phone.state());
        tap(phone, Phone.DOWN);
        int value = cursor(phone, 3);
        tap(phone, Phone.RIGHT);
        assertEquals((value + 1) % 6, cursor(phone, 3));
        assertEquals(cursor(phone, 3), ((byte[]) phone.get("raceSettings"))[4]);
        // '0' picks all three at random, the location among the open ones.
        tap(phone, '0');
        assertEquals(0, cursor(phone, 2));
        mode = cursor(phone, 1);
        phone.key(Phone.FIRE).waitFor(46, 30000);
        assertEquals(Boolean.TRUE, phone.get("customRace"));
        assertEquals(mode, phone.get("gameMode"));
        assertEquals(0, phone.get("quickRaceCup"));
        phone.quit();
    }

    /** Each part kind moves at least one shown stat; the 0-100 time only falls, the rest only rise. */
    @Test
    public void partsRaiseTheStatsAndLowerTheSprintTime() throws Exception {
        Phone phone = MenusIT.toMainMenu(Phone.start());
        Method compute = phone.canvasClass.getDeclaredMethod("computeStats", int[].class, byte[].class);
        Method scale = phone.canvasClass.getDeclaredMethod("scaleValue", int.class, int.class, int[].class);
        compute.setAccessible(true);
        scale.setAccessible(true);
        short[][] stock = (short[][]) phone.get("carBaseStats");
        byte[] saveData = (byte[]) phone.get("partCounts");
        int[] weights = new int[5];
        for (int car = 0; car < stock.length; car++) {
            for (int kind = 1; kind < 8; kind++) {
                for (int level = 0; level < saveData[kind]; level++) {
                    byte[] fitted = new byte[8];
                    fitted[kind] = (byte) level;
                    compute.invoke(null, weights, fitted);
                    boolean moved = false;
                    for (int row = 0; row < 4; row++) {
                        int shown = (Integer) scale.invoke(null, (int) stock[car][row], row + 1, weights);
                        String where = "car " + car + " part " + kind + "." + level + " row " + row;
                        if (level == 0) {
                            assertEquals(where, stock[car][row], shown);
                        } else if (row == 2) {
                            assertTrue(where, shown <= stock[car][row]);
                        } else {
                            assertTrue(where, shown >= stock[car][row]);
                        }
                        moved |= shown != stock[car][row];
                    }
                    assertTrue("car " + car + " part " + kind + "." + level, level == 0 || moved);
                }
            }
        }
        phone.quit();
    }
}
