import static org.junit.Assert.*;

import org.junit.Test;

/** Without its payload the splash never raises the stage, so the gate stays shut. */
public class ProtectionTest {
    @Test
    public void gateStaysShutAndChecksRefuseWithoutThePayload() {
        assertNull(GameCanvas.openResource(null, "/map_13.map"));
        assertEquals(0L, GameCanvas.getGuardedTime());
        try {
            GameCanvas.checkIntegrity6();
            fail("the check passed without the payload");
        } catch (NullPointerException refused) {
            // the labels decoded from /_bb are missing
        }
    }
}
