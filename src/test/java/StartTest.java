import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The start job without the publisher's protection resource /_bb: MainMIDlet, started the way
 * MicroEmulator starts it, ends at its integrity check and no Game is made.
 */
public class StartTest {
    @Test(timeout = 60000)
    public void endsAtTheIntegrityCheckWithoutTheProtectionResource() {
        // Runs MainMIDlet through MicroEmulator with the system class loader, so the test
        // classpath's classes are used; the checks hold only if the start stopped before a Game
        // was made.
        Headless.main(new String[] {"--appclassloader", "system", "MainMIDlet"});

        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet);
        assertEquals(0, MainMIDlet.startCount);
        assertNull(Game2.engine);
    }
}
