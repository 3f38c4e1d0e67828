/**
 * Test-only KanjiQ: sets the public propertiesBlocked flag so that a test starts behind the expiry
 * check (and, as on a device that blocks application properties, with no "Exit App." in the menu).
 */
public class TestKanjiQMIDlet extends KanjiQMIDlet {

    /**
     * The flag is set in the constructor, so it is in place before the host starts the MIDlet.
     */
    public TestKanjiQMIDlet() {
        propertiesBlocked = true;
    }
}
