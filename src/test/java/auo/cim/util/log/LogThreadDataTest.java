/*
 * Uses a LogThreadData of capacity 3 as a ring buffer. A fourth line pushes out the oldest one,
 * getRecord lists the kept lines oldest first, and after emptyRecord the buffer fills again
 * starting from a single line.
 */
package auo.cim.util.log;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class LogThreadDataTest {

    @Test
    public void ringBufferReturnsNewestLinesOldestFirst() {
        LogThreadData data = new LogThreadData(3);
        data.addRecord("a");
        data.addRecord("b");
        data.addRecord("c");
        data.addRecord("d");
        assertEquals(Arrays.asList(new String[] {"b", "c", "d"}), data.getRecord());

        data.emptyRecord();
        data.addRecord("e");
        assertEquals(Arrays.asList(new String[] {"e"}), data.getRecord());
        data.addRecord("f");
        data.addRecord("g");
        assertEquals(Arrays.asList(new String[] {"e", "f", "g"}), data.getRecord());
    }
}
