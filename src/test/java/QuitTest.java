/*
 * Changes an option through the menu, sets best values, chooses Exit and waits for the game thread
 * to end. It then overwrites those fields and calls loadOptions through reflection; matching
 * values show they came back from the saved record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Runs last: Exit saves the options to the record store OPT and ends the MIDlet. */
public class QuitTest {
    @Test
    public void exitSavesTheOptionsThatTheNextStartReadsBack() throws Exception {
        final GameCanvas game = Phone.mainMenu();
        // "888" moves the cursor from 0 to Options, 3, and "88" plus FIRE cycles the third row
        // there; RIGHT_SOFT returns with the cursor still on 3.
        Phone.type("888");
        Phone.press(Phone.FIRE);
        Phone.type("88");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        game.bestScore = 4321;
        game.bestLives = 3;
        byte maxLevel = game.maxLevel;
        // Three more steps from 3 reach entry 6, Exit.
        Phone.type("888");
        Phone.press(Phone.FIRE);
        Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return !game.mainThread.isAlive();
            }
        });
        assertEquals(0, game.detailLevel);

        // Each field gets a value unlike the saved one, so a passing check proves loadOptions read
        // the record back.
        game.detailLevel = 3;
        game.bestScore = 0;
        game.bestLives = 0;
        game.maxLevel = 1;
        Phone.call("loadOptions");
        assertEquals(0, game.detailLevel);
        assertEquals(4321, game.bestScore);
        assertEquals(3, game.bestLives);
        assertEquals(maxLevel, game.maxLevel);
    }
}
