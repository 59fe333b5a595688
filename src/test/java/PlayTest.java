/*
 * Plays the levels of the shared game in name order, each test starting from the level and
 * position the previous one left. Helpers move the player by writing its entity array,
 * entities[0], and find level objects in the fxLayer linked list or in the enemy slots; tests then
 * wait for the game loop to react and assert on score, lives, coins, health and flags. In the
 * player array, [1] and [2] are x and y, with y growing upward as jumpHeight's maximum shows, and
 * [10] and [11] are their 20-pixel cells.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing the levels, as a player does; a test only places the player where a job happens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Set in a_ and reused by every later test, so the tests after it cannot run on their own.
     */
    static GameCanvas game;

    static int[] player() {
        return game.entities[0];
    }

    /**
     * The head node holds no entity, so the scan starts at head.next; the live data array is
     * returned, so callers see later changes.
     */
    static int[] find(EntityNode head, int type) {
        for (EntityNode node = head.next; node != null; node = node.next) {
            if (node.data[0] == type) {
                return node.data;
            }
        }
        return null;
    }

    /**
     * Scans slots 1 to 12 only; slot 0 is the player.
     */
    static int[] findSlot(int type) {
        for (int slot = 1; slot < 13; ++slot) {
            if (game.entities[slot][0] == type) {
                return game.entities[slot];
            }
        }
        return null;
    }

    /** Drops the player from x, y. */
    static void place(int x, int y) {
        int[] player = player();
        // Clearing the platform stops the player riding a lift or spring; [9] = -1 and playerState
        // 2 are what landed waits to see cleared, so the player falls from the given point.
        game.platform = null;
        player[1] = x;
        player[2] = y;
        player[8] = 0;
        player[9] = -1;
        // The cells must follow the new position: x 470 gives cell 23.
        player[10] = x / 20;
        player[11] = y / 20;
        game.playerState = 2;
    }

    static void landed() throws Exception {
        Phone.waitFor(5000, new Phone.Condition() {
            public boolean holds() {
                return game.playerState == 0 && player()[9] >= 0;
            }
        });
    }

    /** Waits for the message box or level-clear screen to take keys. */
    static void answer(final int phase, long ms) throws Exception {
        Phone.waitFor(ms, new Phone.Condition() {
            public boolean holds() {
                return game.inMenu && game.menuPhase == phase;
            }
        });
        // The extra 300 ms passes before the caller's key press reaches the box.
        Thread.sleep(300);
    }

    static void playing(final int level) throws Exception {
        Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                // All four must hold because a level loads over several frames; landed then waits
                // for the player to touch ground.
                return game.gameActive && !game.loadingFlag && game.gameState == 0 && game.currentLevel == level;
            }
        });
        landed();
    }

    @Test
    public void a_newGameLoadsLevelOneWithHud() throws Exception {
        game = Phone.mainMenu();
        Phone.press(Phone.FIRE);
        playing(1);
        // Loading must have counted all 657 of 657 steps and closed its box.
        assertEquals(657, GameUtil.loadTotal);
        assertEquals(657, GameUtil.loadProgress);
        assertFalse(GameUtil.loadingOpen);
        // Coins show as two digits, score as four.
        assertEquals("08", game.coinText);
        assertEquals("0000", game.scoreText);
        assertEquals("1", game.livesText);
        assertEquals(100, player()[3]);
    }

    @Test
    public void b_keysWalkJumpLookShootAndShowMapAndPanel() throws Exception {
        int[] player = player();
        int x = player[1];
        Phone.hold(Phone.RIGHT, 400);
        assertTrue(player[1] > x);
        x = player[1];
        // '4' walks left and leaves the facing value [7] at -1.
        Phone.hold('4', 400);
        assertTrue(player[1] < x);
        assertEquals(-1, player[7]);

        int ground = player[2];
        // Heights are measured from the ground y: a 50 ms tap must rise more than 20, a 1500 ms
        // hold more than 20 above that.
        int tapped = jumpHeight(50) - ground;
        int held = jumpHeight(1500) - ground;
        assertTrue(tapped > 20);
        assertTrue(held > tapped + 20);

        // Holding '8' sets [12] to 6 and releasing it puts it back to 0.
        game.keyPressed('8');
        Thread.sleep(300);
        assertEquals(6, player[12]);
        game.keyReleased('8');
        Thread.sleep(300);
        assertEquals(0, player[12]);

        // A shot costs one coin, so the count drops from 8 to 7.
        Phone.press(Phone.FIRE);
        Phone.waitFor(2000, new Phone.Condition() {
            public boolean holds() {
                return game.coinCount == 7;
            }
        });
        boolean shot = false;
        // At least one of the 100 effects rows must be of type 0 after the shot.
        for (int index = 0; index < 100; ++index) {
            shot |= game.effects[index][0] == 0;
        }
        assertTrue(shot);
        Thread.sleep(600);
        // With no coins, '5' must fire nothing and flash the coin counter; the count goes back to
        // 8 afterwards.
        game.coinCount = 0;
        Phone.press('5');
        assertEquals(0, game.coinCount);
        assertTrue(game.coinFlashTimer > 0);
        game.coinCount = 8;

        // '*' opens the full map, where '6' pans the camera by 15 and '5' closes it.
        Phone.press('*');
        assertTrue(game.showFullMap);
        int cameraX = game.cameraX;
        Phone.press('6');
        assertEquals(cameraX + 15, game.cameraX);
        Phone.press('5');
        assertFalse(game.showFullMap);

        // '0' slides the panel up into view within half a second.
        Phone.press('0');
        Thread.sleep(500);
        assertTrue(game.panelY < game.viewHeight);
    }

    /** Drops the player onto an entity and waits until it is gone from the list. */
    static void pickUp(final int[] entity) throws Exception {
        // Drops the player 8 right of and 5 above the entity's position.
        place(entity[1] + 8, entity[2] + 5);
        Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                for (EntityNode node = game.fxLayer.next; node != null; node = node.next) {
                    // Compares arrays by reference, so another entity of the same type left in the
                    // list does not count.
                    if (node.data == entity) {
                        return false;
                    }
                }
                return true;
            }
        });
        landed();
    }

    @Test
    public void c_pickupsHazardsAndEnemies() throws Exception {
        int score = game.score;
        // Type 16 adds 5 and type 18 adds 90 more, 95 in all, shown as "0095".
        pickUp(find(game.fxLayer, 16));
        assertEquals(score + 5, game.score);
        pickUp(find(game.fxLayer, 18));
        assertEquals(score + 95, game.score);
        assertEquals("0095", game.scoreText);
        pickUp(find(game.fxLayer, 29));
        assertEquals(2, game.livesCount);
        assertEquals("2", game.livesText);
        int coins = game.coinCount;
        pickUp(find(game.fxLayer, 30));
        assertEquals(coins + 20, game.coinCount);

        int[] spikes = find(game.fxLayer, 34);
        // Dropping onto spikes from 30 above costs 10 of the 100, and starts the hurt flash and
        // invulnerability timers.
        place(spikes[1] + 10, spikes[2] + 30);
        Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return player()[3] < 100;
            }
        });
        assertEquals(90, player()[3]);
        assertTrue(game.hurtFlashTimer > 0 && game.invulnTimer > 0);
        assertTrue(game.healthBarFill > 0);

        // Landing on the first type-1 enemy from 30 above turns its type to -1 and leaves the
        // player's value at 90.
        final int[] stomped = findSlot(1);
        place(stomped[1], stomped[2] + 30);
        Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return stomped[0] == -1;
            }
        });
        assertEquals(90, player()[3]);

        // The stomped enemy's type is now -1, so this finds the next type-1 slot.
        final int[] shot = findSlot(1);
        // Up to six attempts: stand 92 left of the enemy at height 60, face right, fire and wait
        // 1.5 s; the loop stops as soon as its type changes.
        for (int tries = 0; tries < 6 && shot[0] == 1; ++tries) {
            place(shot[1] - 92, 60);
            player()[7] = 1;
            landed();
            Phone.press(Phone.FIRE);
            Thread.sleep(1500);
        }
        assertEquals(-1, shot[0]);
    }

    @Test
    public void d_itemsThenExitClearTheLevel() throws Exception {
        // Picking up the type-22 item counts one of one and slides the panel into view; within 200
        // ms hintRight is set.
        pickUp(find(game.fxLayer, 22));
        assertEquals(1, game.itemCount);
        assertEquals(1, game.collectedCount);
        assertEquals(1, game.collectedItems[0]);
        assertTrue(game.panelY < game.viewHeight);
        Thread.sleep(200);
        assertTrue(game.hintRight);

        int[] exit = find(game.fxLayer, 14);
        place(exit[1], 60);
        landed();
        int score = game.score;
        // UP at the type-14 exit opens the level-clear box, phase 11; FIRE then loads level 2,
        // raises maxLevel to 2 and stores the score at the exit as bestScore.
        Phone.press(Phone.UP);
        answer(11, 3000);
        assertEquals(game.texts[3][1], game.textMessage);
        Phone.press(Phone.FIRE);
        playing(2);
        assertEquals(2, game.maxLevel);
        assertEquals(score, game.bestScore);
    }

    @Test
    public void e_springsAndLiftsCarryThePlayer() throws Exception {
        int[] spring = find(game.fxLayer, 12);
        // Landing on a type-12 spring makes it the platform with the player standing 12 above its
        // y; a 50 ms tap there rises more than 80, against more than 20 on plain ground.
        place(spring[1], spring[2] + 60);
        Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return game.platform != null && game.platform.data[0] == 12;
            }
        });
        int ground = player()[2];
        assertEquals(ground, spring[2] + 12);
        assertTrue(jumpHeight(50) - ground > 80);

        final int[] lift = find(game.fxLayer, 32);
        int top = lift[2];
        place(lift[1] + 15, lift[2] + 60);
        Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return game.platform != null && game.platform.data == lift;
            }
        });
        Thread.sleep(1500);
        // After 1.5 s the lift's [2] has dropped by at least its own [8], with the rider kept 28
        // above it and the cell row recomputed.
        assertTrue(lift[2] <= top - lift[8]);
        assertEquals(lift[2] + 28, player()[2]);
        assertEquals(player()[2] / 20, player()[11]);
    }

    @Test
    public void f_fallingOutOfTheWorldCostsALifeAndRestarts() throws Exception {
        int startX = game.entities[0][1];
        // Dropped at x 470 from height 100, the player falls out of the world; message box phase
        // 10 shows texts[3][0] and FIRE restarts level 2 within 30 of x 51.
        place(470, 100);
        answer(10, 8000);
        assertEquals(game.texts[3][0], game.textMessage);
        Phone.press(Phone.FIRE);
        playing(2);
        assertTrue(game.playing);
        assertTrue(Math.abs(player()[1] - 51) < 30);
    }

    @Test
    public void g_pauseMenuResumesRestartsTogglesSoundAndGoesBack() throws Exception {
        // '#' opens the pause menu, FIRE on its first entry resumes, and RIGHT_SOFT both opens and
        // closes it.
        Phone.press('#');
        assertTrue(game.showingMenu);
        assertSame(game.menuItems, GameUtil.activeMenu);
        Phone.press(Phone.FIRE);
        assertTrue(game.gameActive && !game.showingMenu);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(game.showingMenu);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(game.gameActive && !game.showingMenu);

        boolean sound = GameCanvas.soundOn;
        // Moves away from the level start so the restart below is visible.
        place(300, 60);
        landed();
        // In the pause menu, entry 1 toggles sound and the menu stays open; two more DOWNs reach
        // entry 3, which restarts the level.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        playing(2);
        assertEquals(!sound, GameCanvas.soundOn);
        assertTrue(Math.abs(player()[1] - 51) < 30);

        // Set before leaving so the options saved on the way back to the main menu carry 5.
        game.maxLevel = 5;
        backToMainMenu();
        // OPT holds an int, two bytes and a boolean, skipped here, then the sound flag and the max
        // level.
        assertTrue(GameUtil.openRecord("OPT", 7));
        GameUtil.readInt(0);
        GameUtil.readByte((byte) 0);
        GameUtil.readByte((byte) 0);
        GameUtil.readBoolean();
        assertEquals(!sound, GameUtil.readBoolean());
        assertEquals(5, GameUtil.readByte((byte) 0));
        GameUtil.closeRecord();
    }

    @Test
    public void h_continueAndLevelListStartTheirLevels() throws Exception {
        // The main cursor is on entry 1, and row 8 column 2, 0 for a fresh player, is now 1; FIRE
        // there starts level maxLevel, 5, with bestScore as the score.
        assertEquals(1, game.menuLayout[0][3]);
        assertEquals(1, game.menuLayout[8][2]);
        game.bestScore = 123;
        Phone.press(Phone.FIRE);
        playing(5);
        assertEquals(123, game.score);

        backToMainMenu();
        // The level list offers maxLevel entries; choosing a level from it starts with score 0.
        assertEquals(5, game.menuLayout[3][2]);
        pickLevel(2);
        assertEquals(0, game.score);
    }

    /** From play, back to the main menu through the pause menu. */
    static void backToMainMenu() throws Exception {
        // '#' then four '8' presses take the pause cursor to entry 4, whose FIRE leaves for the
        // main menu.
        Phone.press('#');
        Phone.type("8888");
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, new Phone.Condition() {
            public boolean holds() {
                return GameUtil.activeMenu == game.menuLayout;
            }
        });
    }

    /** From the main menu, a level from the level list. */
    static void pickLevel(int level) throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // UP wraps from the first level to the last, as MenuTest shows, so this loop reaches any
        // index in the list.
        while (game.menuLayout[3][3] != level - 1) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        playing(level);
    }

    @Test
    public void i_bubblesCarryThePlayerUp() throws Exception {
        backToMainMenu();
        pickLevel(5);
        int[] spawner = find(game.fxLayer, 35);
        // Stands 40 left of the type-35 spawner until a type-15 bubble has [15] below 2 and [9]
        // more than 60 greater than its [2].
        place(spawner[1] - 40, 60);
        Phone.waitFor(8000, new Phone.Condition() {
            public boolean holds() {
                int[] bubble = find(game.fxLayer, 15);
                return bubble != null && bubble[15] < 2 && bubble[9] - bubble[2] > 60;
            }
        });
        final int[] bubble = find(game.fxLayer, 15);
        // Dropped 40 above the bubble, the player rides it: within a second y must rise by more
        // than 5 while playerState stays 0.
        place(bubble[1], bubble[2] + 40);
        Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return game.platform != null && game.platform.data == bubble;
            }
        });
        Thread.sleep(300);
        int y = player()[2];
        Thread.sleep(1000);
        assertTrue(player()[2] > y + 5);
        assertEquals(0, game.playerState);
    }

    @Test
    public void j_clearingLevelTenCompletesTheGameAndRollsTheCredits() throws Exception {
        // Raising maxLevel lets the level list offer level 10.
        game.maxLevel = 10;
        backToMainMenu();
        pickLevel(10);
        pickUp(find(game.fxLayer, 22));
        pickUp(find(game.fxLayer, 22));
        // Every item is collected before the exit is used.
        assertEquals(game.itemCount, game.collectedCount);
        place(find(game.fxLayer, 14)[1], 60);
        landed();
        Phone.press(Phone.UP);
        answer(11, 3000);
        Phone.press(Phone.FIRE);
        // After the level-clear box comes message box phase 10 with texts[3][2]; FIRE opens the
        // credits, which close on their own within 40 s to the main menu with no game running.
        answer(10, 3000);
        assertEquals(game.texts[3][2], game.textMessage);
        Phone.press(Phone.FIRE);
        Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return game.showingScreen;
            }
        });
        assertEquals("CREDITS", GameUtil.textLines[0]);
        Phone.waitFor(40000, new Phone.Condition() {
            public boolean holds() {
                return !game.showingScreen && GameUtil.activeMenu == game.menuLayout;
            }
        });
        assertFalse(game.gameActive);
    }

    /** The highest the player gets with up held this long. */
    static int jumpHeight(long ms) throws Exception {
        // Starts from the ground so the first sample is the ground y.
        landed();
        int[] player = player();
        int top = player[2];
        game.keyPressed(Phone.UP);
        long release = System.currentTimeMillis() + ms;
        boolean held = true;
        boolean jumped = false;
        do {
            // [9] going below 0 is the sign that the jump began; it is recorded so the loop does
            // not stop before take-off.
            jumped |= player[9] < 0;
            if (held && System.currentTimeMillis() > release) {
                game.keyReleased(Phone.UP);
                held = false;
            }
            top = Math.max(top, player[2]);
            Thread.sleep(5);
        } while (held || !jumped || player[9] < 0 || game.playerState != 0);
        return top;
    }
}
