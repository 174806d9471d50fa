package auo.cim.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class LogIdGeneratorTest {

    @Test
    public void idsAreHexWithTheAddressFirstAndDiffer() throws Exception {
        String[] octets = InetAddress.getLocalHost().getHostAddress().split("\\.");
        String address = "";
        for (int i = 1; i <= 3; i++) {
            address += String.format("%02X", new Object[] {Integer.valueOf(octets[i])});
        }

        String first = LogIdGenerator.getID();
        String second = Logger.getNewLogId();
        assertTrue(first.matches("[0-9A-F]{15}"));
        assertEquals(address, first.substring(0, 6));
        assertEquals(address, second.substring(0, 6));
        assertFalse(first.equals(second));
    }
}
