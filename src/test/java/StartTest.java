/*
 * Follows a fresh start in an empty temporary home: the language choice, the title with its
 * animation, the sound menu, and the saved record. It then restarts in the same home.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleAnimationSoundMenuThenMainMenuAndASecondStartKeepsTheChoice() throws Exception {
        String home = Files.createTempDirectory("home").toString();
        Host.start(home);
        Host.chooseLanguage();
        Host.waitUntil(() -> Host.get("state") == 0 && Host.get("titleStep") == 1, 5000);
        assertNotNull(Host.field("titleImage"));
        Host.waitUntil(() -> Host.get("titleStep") == 2, 5000);
        // The title reaches step 2 no sooner than 3 s into the state.
        assertTrue(Host.get("stateElapsed") >= 3000);
        int animation = Host.get("titleSpriteState");
        Host.pause(700);
        // The title sprite's state changes within 700 ms, so it is animating.
        assertNotEquals(animation, Host.get("titleSpriteState"));

        Host.waitUntil(() -> Host.get("state") == 2 && Host.get("menuId") == 1, 5000);
        assertTrue(Host.get("stateElapsed") < 1000);
        assertTrue(GameScreen.isSoundOn());
        Host.press(Host.RIGHT);
        assertFalse(GameScreen.isSoundOn());
        Host.press(Host.FIRE);
        Host.waitForMenu(2);
        // Byte 1 is 0 because sound was turned off before FIRE.
        assertArrayEquals(new byte[] {1, 0, 1, 1, 1, 1, 1}, GameScreen.readRecord("bsc4", 0));

        assertEquals("menu=1 language=en sound=false vibration=true", Host.restart(home));
    }
}
