import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The sound answer is kept in record 1 across a restart: the second test starts on a restarted
 * phone (fresh game classes, the record store the first test left) and the title loads record 1
 * (Game2.drawSplash → loadRecord(1)) before it asks again.
 */
@RunWith(FreshGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleRestartTest {

    @Test(timeout = 60000)
    public void a_answerSoundOn() {
        GameHarness h = GameHarness.bootToTitle();
        h.press(GameHarness.LEFT_SOFT);
        // The answer writes record 1 at once; byte 1 is the sound flag, 1 for on.
        byte[] r1 = GameHarness.record(1);
        assertNotNull("record 1 written", r1);
        assertEquals("record 1 sound flag", 1, r1[1]);
    }

    @Test(timeout = 60000)
    @FreshGame.Restart
    public void b_afterARestartTheSavedAnswerIsLoaded() {
        // Restart gives fresh classes over the record store a_ left; NAME_ASCENDING runs a_ first.
        GameHarness.bootToTitle();
        assertNotNull("the restarted phone holds record 1", GameHarness.record(1));
        // Game2's soundOn and SoundPlayer's flag start false on a fresh start; record 1 says on.
        assertTrue("Game2.soundOn loaded from record 1",
                GameHarness.getBoolean(Game2.class, "soundOn"));
        assertTrue("SoundPlayer set from record 1",
                GameHarness.getBoolean(SoundPlayer.class, "soundEnabled"));
        // Language 2 is what record 1 byte 2 holds after the answer (see TitleTest).
        assertEquals("language loaded from record 1", 2, Game2.languageId);
    }
}
