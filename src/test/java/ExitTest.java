/*
 * Starts the phone, waits for the main menu, moves its cursor with key -3 to entry 7 and fires,
 * passing once the MIDlet has no context left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void theMenuComesByItselfAndExitEndsTheMidlet() throws Exception
    {
        Phone.start();
        Phone.waitFor(() -> GameScreen.state == 0 && !GameScreen.dirty);
        Phone.tap(-3);
        assertEquals(7, Phone.screen.mainMenuCursor[0]);
        Phone.tap(-5);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(GTSMIDlet.instance) == null);
    }
}
