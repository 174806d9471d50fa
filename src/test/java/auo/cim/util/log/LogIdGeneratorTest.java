/*
 * Checks the log IDs from LogIdGenerator. Each ID is 15 upper-case hex digits, and the first six
 * are the last three octets of the local IPv4 address. Two calls in a row, and calls from several
 * threads at once, must give different IDs. A host name that resolves only to ::1 must give the
 * prefix 000001.
 */
package auo.cim.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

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
        // Logger.getNewLogId is expected to give the same address prefix as LogIdGenerator.getID.
        String second = Logger.getNewLogId();
        assertTrue(first.matches("[0-9A-F]{15}"));
        assertEquals(address, first.substring(0, 6));
        assertEquals(address, second.substring(0, 6));
        assertFalse(first.equals(second));
    }

    @Test
    public void idsFromConcurrentThreadsDiffer() throws Exception {
        // The set is synchronized because four threads add to it at once. Duplicate IDs would
        // merge, so a size of 8000 (4 × 2000) shows that every ID was unique.
        final Set ids = Collections.synchronizedSet(new HashSet());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 2000; i++) {
                        ids.add(LogIdGenerator.getID());
                    }
                }
            };
            threads[t].start();
        }
        // Joining every thread makes sure all adds are done before the set is counted.
        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }
        assertEquals(8000, ids.size());
    }

    @Test
    public void anIpv6HostFallsBackToTheLoopbackAddress() throws Exception {
        File hosts = File.createTempFile("hosts", ".txt");
        hosts.deleteOnExit();
        FileWriter writer = new FileWriter(hosts);
        // The temporary hosts file maps the local host name to ::1 only, so the child JVM finds no
        // IPv4 address for it.
        writer.write("::1 " + InetAddress.getLocalHost().getHostName() + "\n");
        writer.close();
        // A separate JVM is needed because jdk.net.hosts.file takes effect only at startup. The
        // child runs LogIdGenerator's main method with the test's classpath.
        Process process = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
                "-Djdk.net.hosts.file=" + hosts.getPath(), "-cp", System.getProperty("java.class.path"),
                "auo.cim.util.log.LogIdGenerator"}).redirectErrorStream(true).start();
        // Error output is merged into standard output, so if the child fails, its first line of
        // trace shows up in the assertion message.
        String out = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertEquals(0, process.waitFor());
        assertTrue(out, out.matches("000001[0-9A-F]{9}"));
    }
}
