/*
 * Drives the game through its title screen, main menu, options submenu, help and credits screens
 * by pressing keys through Phone, then checks the menu rows, cursors and screen flags the game
 * exposes. The tests run in name order on the one game Phone shares, so each starts where the
 * previous one left it.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, main menu, help and credits, as a player uses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_startShowsTitleThenMainMenuWithMovingBackground() throws Exception {
        // Phone.start boots the game only on its first call in the JVM; here it leaves the game on
        // the title screen.
        final GameCanvas game = Phone.start();
        assertTrue(game.inMenu);
        assertNotNull(game.logoSlideImage);
        // LEFT_SOFT answers the title prompt; the soundOn check below shows it picks sound on.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(5000, new Phone.Condition() {
            public boolean holds() {
                return GameUtil.activeMenu == game.menuLayout;
            }
        });
        assertTrue(GameCanvas.soundOn);
        assertNotNull(game.backLayer.next);
        // Columns 1 and 2 of the first background entity are its position, sampled a second apart
        // to see it move.
        int[] flyer = game.backLayer.next.data;
        int x = flyer[1];
        int y = flyer[2];
        Thread.sleep(1000);
        assertTrue(flyer[1] != x || flyer[2] != y);
        assertNotNull(game.fxLayer.next);
        assertEquals(15, game.fxLayer.next.data[0]);
    }

    @Test
    public void b_menuMovesChangesOptionsAndGreysOutContinue() throws Exception {
        GameCanvas game = Phone.mainMenu();
        byte[][] rows = game.menuLayout;
        // Both flags are 0 for a fresh player; test c shows the cheat setting row 9 column 3 to 1
        // once the level list opens up.
        assertEquals(0, rows[8][2]);
        assertEquals(0, rows[9][3]);
        Phone.press(Phone.DOWN);
        // Column 3 of row 0 is the main list's cursor, here moved from entry 0 to entry 1.
        assertEquals(1, rows[0][3]);
        // FIRE on entry 1, then '8' (which moves down like DOWN) and FIRE on entry 2: neither
        // opens a submenu nor starts a game.
        Phone.press(Phone.FIRE);
        Phone.press('8');
        Phone.press(Phone.FIRE);
        assertEquals(0, GameUtil.menuDepth);
        assertTrue(game.menuActive && !game.gameActive);

        Phone.press(Phone.DOWN);
        // '5' selects like FIRE and opens entry 3's submenu, one level deep.
        Phone.press('5');
        assertEquals(1, GameUtil.menuDepth);
        byte sound = rows[4][2];
        Phone.press(Phone.FIRE);
        // 1 - x flips a 0/1 flag, so one FIRE must toggle it.
        assertEquals(1 - sound, rows[4][2]);
        Phone.press(Phone.DOWN);
        byte vibra = rows[5][2];
        Phone.press(Phone.FIRE);
        assertEquals(1 - vibra, rows[5][2]);
        Phone.press(Phone.DOWN);
        for (int press = 1; press <= 4; ++press) {
            Phone.press(Phone.FIRE);
            // This setting cycles through four values: starting at 3, the presses give 0, 1, 2, 3,
            // as (3 + press) % 4 computes, so four presses leave it where it began.
            assertEquals((3 + press) % 4, rows[6][2]);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameUtil.menuDepth);
        Phone.press(Phone.UP);
        // The main cursor stays at 3 while the submenu is open, so one UP gives 2.
        assertEquals(2, rows[0][3]);
    }

    @Test
    public void c_helpScrollsAndClosesThenCreditsCheatOpensAllLevels() throws Exception {
        final GameCanvas game = Phone.mainMenu();
        // Four '8' presses move the cursor from entry 0 to entry 4, Help.
        Phone.type("8888");
        Phone.press(Phone.FIRE);
        assertTrue(game.showingScreen);
        assertEquals("HELP", GameUtil.textLines[0]);
        // Holding DOWN for 600 ms must move the help text's scroll offset off 0.
        Phone.hold(Phone.DOWN, 600);
        assertTrue(GameUtil.textScroll > 0);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(game.showingScreen);
        assertSame(game.menuLayout, GameUtil.activeMenu);

        // One step down from Help is entry 5, Credits.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("CREDITS", GameUtil.textLines[0]);
        // Typing 1379 on the credits screen and closing it raises the max level to 10 and sets row
        // 3's level count and all ten level rows, 16 to 25, to 1.
        Phone.type("1379");
        Phone.press(Phone.FIRE);
        assertFalse(game.showingScreen);
        byte[][] rows = game.menuLayout;
        assertEquals(10, game.maxLevel);
        assertEquals(1, rows[9][3]);
        assertEquals(10, rows[3][2]);
        for (int row = 16; row <= 25; ++row) {
            assertEquals(1, rows[row][2]);
        }
        // Three UPs take the cursor from 5 to entry 2; its FIRE opens submenu 3, the level list.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(3, GameUtil.menuPath[GameUtil.menuDepth]);
        // Ten levels are taller than the box: the list scrolls to keep the cursor shown.
        assertEquals(0, GameUtil.menuScroll);
        // UP from the first level wraps to the last, index 9, which forces the list to scroll.
        Phone.press(Phone.UP);
        assertEquals(9, rows[3][3]);
        assertTrue(GameUtil.menuScroll > 0);
        // DOWN from the last level wraps back to index 0, so the scroll returns to 0.
        Phone.press(Phone.DOWN);
        assertEquals(0, GameUtil.menuScroll);
        Phone.press(Phone.RIGHT_SOFT);
        // Back to a fresh player's menu for the tests that follow.
        GameUtil.cheatFlags[1] = false;
        game.allLevelsUnlocked = false;
        game.maxLevel = 1;
    }
}
