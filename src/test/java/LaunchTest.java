/*
 * Launches the real KanjiQMIDlet, not the test subclass, so the expiry check runs. Without a valid
 * key it shows the expiry form, and Exit App. ends the MIDlet. With a JAD whose rs gives the site
 * and whose ts fails the hash check, the form still says it has expired, names that site and
 * offers Exit App.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Started as a user starts it, with no valid timestamp key, KanjiQ says it has expired. */
public class LaunchTest extends HeadlessHost {

    @Test
    public void withoutKeyShowsExpiryFormAndExitAppEndsTheMidlet() {
        launch("KanjiQMIDlet");
        Displayable form = await("KanjiQ");
        assertTrue(form instanceof Form);
        assertTrue(text(form).contains("This MIDlet has expired!"));
        assertTrue(text(form).contains("Please download the latest version from www.learning-apps.example"));

        Object midlet = MIDletBridge.getCurrentMIDlet();
        press("Exit App.");
        // A different current MIDlet after Exit App. shows that the first one was ended.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void siteFromRsAndKeyFailingTheHashCheckStillExpire() throws Exception {
        File jad = File.createTempFile("kanjiq", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // The property rs supplies the site named in the message, and this ts fails the check.
        out.write("rs: www.example.org\nts: 1234\n");
        out.close();

        launch("KanjiQMIDlet", "--propertiesjad", jad.getPath());
        Displayable form = await("KanjiQ");
        assertTrue(text(form).contains("This MIDlet has expired!"));
        assertTrue(text(form).contains("Please download the latest version from www.example.org"));
        assertNotNull(command("Exit App."));
    }
}
