package pelmelor;

import static org.junit.Assert.*;

import org.junit.Test;

public class SnmpmgrTest {

    @Test
    public void licenceCheckRefusesTheComponent() {
        try {
            // Constructing the component runs its licence check, which throws here.
            new Snmpmgr();
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("No valid license"));
        }
    }
}
