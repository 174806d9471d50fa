/*
 * Runs Logger against a log4j WriterAppender attached to the root logger, then reads the captured
 * text to check level tags, log IDs, error keys, cache dumps, the capped monitor lists and the
 * per-thread entries. Logger keeps static state: the error list, the cap, the cache switch and one
 * entry per thread. So setUp clears the error list, and tearDown turns the cache off, sets the cap
 * back to 200 and removes this thread's entry, which lets every test start from the same state.
 */
package auo.cim.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggerTest {

    /**
     * Matches lmTime values such as "01-00:00:02", which are a two-digit day, a dash, then
     * hh:mm:ss.
     */
    private static final String TIME = "\\d\\d-\\d\\d:\\d\\d:\\d\\d";

    private StringWriter _out;
    private WriterAppender _appender;

    @Before
    public void setUp() {
        _out = new StringWriter();
        // With the layout "%p %m%n", each captured line is the log4j level, a space, and the
        // message as Logger built it. So tags like "[E][ID]" come from Logger and not from this
        // layout.
        _appender = new WriterAppender(new PatternLayout("%p %m%n"), _out);
        org.apache.log4j.Logger.getRootLogger().setLevel(Level.DEBUG);
        org.apache.log4j.Logger.getRootLogger().addAppender(_appender);
        // The error list is static and shared across tests, so it is cleared here to make index 0
        // this test's own first entry.
        Logger.getMonitorErrorData().clear();
    }

    @After
    public void tearDown() {
        org.apache.log4j.Logger.getRootLogger().removeAppender(_appender);
        Logger.disableErrorCache();
        Logger.setMonitorRecordCount(200);
        // Removing this thread's entry keeps the next test's one-argument getLogger call from
        // picking up an old log ID.
        Logger.getLogger(LoggerTest.class).remove();
    }

    @Test
    public void configureSetsLevelsThatCompareWithLoggerConstants() {
        Properties properties = new Properties();
        properties.setProperty("log4j.logger.cfg.quiet", "WARN");
        PropertyConfigurator.configure(properties);

        int level = Logger.getLogger("cfg.quiet.Child", "IDCFG").getEffectiveLevelInt();
        assertEquals(Logger.WARN, level);
        // This sets ERROR ≤ WARN < INFO, so a smaller level number means a more severe level.
        assertTrue(level >= Logger.ERROR && level < Logger.INFO);
    }

    @Test
    public void getLoggerFormsKeepOrReplaceTheThreadEntry() {
        Logger.enableErrorCache();
        Logger.getLogger(LoggerTest.class, "ID1", "SYS_G", "a.b.Trx").debug("kept");
        // The two-argument form changes only the log ID. The SYS_G and Trx values from the line
        // above stay in place, as the second error entry shows.
        Logger.getLogger(LoggerTest.class, "ID2").error("second");
        // The String-name form replaces the system and transaction names. The ID3 dump is empty
        // because no debug or info line was written after the ID2 dump.
        Logger.getLogger(LoggerTest.class.getName(), "ID3", "SYS_H", "Plain").error("third");

        String out = _out.toString();
        assertTrue(out.contains("[E][ID2]Dumping~~\n~~"));
        assertTrue(out.contains("[D]kept\n~~Dumping End\n"));
        assertTrue(out.contains("[E][ID3]Dumping~~\n~~Dumping End\n"));
        MonitorErrorData second = (MonitorErrorData) Logger.getMonitorErrorData().get(0);
        assertEquals("SYS_G/Trx/ID2", second.sysName + "/" + second.trxName + "/" + second.logId);
        MonitorErrorData third = (MonitorErrorData) Logger.getMonitorErrorData().get(1);
        assertEquals("SYS_H/Plain/ID3", third.sysName + "/" + third.trxName + "/" + third.logId);

        // The one-argument form reuses this thread's current log ID. After remove(), a new
        // 15-character ID is generated.
        Logger sameId = Logger.getLogger(LoggerTest.class);
        assertEquals("ID3", sameId.getLogId());
        sameId.remove();
        String newId = Logger.getLogger(LoggerTest.class).getLogId();
        assertEquals(15, newId.length());
    }

    @Test
    public void debugInfoWarnReachLog4jAtTheirLevels() {
        Logger logger = Logger.getLogger(LoggerTest.class, "IDL", "SYS_L", "Trx");
        logger.debug("d");
        logger.info("i");
        logger.warn("w");
        logger.debug(new RuntimeException("dt"));
        logger.info("it", new RuntimeException("it2"));
        logger.warn(new RuntimeException("wt"));

        String out = _out.toString();
        assertTrue(out.contains("DEBUG [D][IDL]d\nINFO [I][IDL]i\nWARN [W][IDL]w\n"));
        // When only a Throwable is passed, the message is its toString followed by its stack
        // trace.
        assertTrue(out.contains("DEBUG [D][IDL]java.lang.RuntimeException: dt\n\tat auo.cim.util.log.LoggerTest."));
        assertTrue(out.contains("INFO [I][IDL]it\njava.lang.RuntimeException: it2\n\tat auo.cim.util.log.LoggerTest."));
        assertTrue(out.contains("WARN [W][IDL]java.lang.RuntimeException: wt\n\tat auo.cim.util.log.LoggerTest."));
    }

    @Test
    public void errorAndFatalTagTheLineAndFillTheCappedErrorList() {
        Logger logger = Logger.getLogger(LoggerTest.class, "IDE", "SYS_E", "a.b.ErrTrx");
        // The cap is 2 and three error or fatal lines are written, so the oldest, "first", is
        // dropped and index 0 holds "second".
        Logger.setMonitorRecordCount(2);
        logger.error("first");
        logger.error("second", new IllegalStateException("bad"));
        logger.fatal(new RuntimeException("dead"));

        // The error key is the calling class name, a dash, then the calling method name.
        String key = "auo.cim.util.log.LoggerTest-errorAndFatalTagTheLineAndFillTheCappedErrorList";
        String out = _out.toString();
        assertTrue(out.contains("ERROR [E][IDE](" + key + ")first\n"));
        // A message with a Throwable has "->" and the Throwable's toString added to it, and the
        // full trace follows on the next lines.
        assertTrue(out.contains("ERROR [E][IDE](" + key + ")second->java.lang.IllegalStateException: bad\n"
                + "java.lang.IllegalStateException: bad\n\tat "));
        // Fatal is written at log4j's ERROR level but tagged [F].
        assertTrue(out.contains("ERROR [F][IDE](" + key + ")java.lang.RuntimeException: dead\n"));

        ArrayList list = Logger.getMonitorErrorData();
        assertEquals(2, list.size());
        MonitorErrorData second = (MonitorErrorData) list.get(0);
        assertEquals("SYS_E", second.sysName);
        assertEquals("ErrTrx", second.trxName);
        assertEquals(key, second.errKey);
        assertEquals("second->java.lang.IllegalStateException: bad", second.errMsg);
        assertEquals("IDE", second.logId);
        assertTrue(second.lmTime.matches(TIME));
        assertEquals("java.lang.RuntimeException: dead", ((MonitorErrorData) list.get(1)).errMsg);
    }

    @Test
    public void errorCacheDumpsBufferedLinesOnceWhileEnabled() {
        Logger logger = Logger.getLogger(LoggerTest.class, "IDC", "SYS_C", "Trx");
        Logger.enableErrorCache();
        logger.debug("d1");
        logger.info("i1");
        logger.warn("w1");
        // The dump holds d1 and i1 but not w1. Each buffered line has a time, then the simple
        // class name right-aligned in a 24-character field.
        logger.error("e1");
        logger.fatal("f1", new RuntimeException("x"));
        Logger.disableErrorCache();
        logger.debug("d2");
        logger.error("e2");

        String out = _out.toString();
        String name = "\\[              LoggerTest\\]";
        assertTrue(Pattern.compile("ERROR \\[E\\]\\[IDC\\]Dumping~~\n~~" + TIME + name + "\\[D\\]d1\n~~"
                + TIME + name + "\\[I\\]i1\n~~Dumping End\n").matcher(out).find());
        // The fatal dump is empty because the e1 dump has already emptied the buffer.
        assertTrue(out.contains("FATAL [F][IDC]Dumping~~\n~~Dumping End\n"));
        // Splitting gives three pieces, which means exactly two dumps. After disableErrorCache, e2
        // produces no dump.
        assertEquals(3, out.split("Dumping~~").length);
    }

    @Test
    public void badPerformanceTrxIsGroupedBySystemAndCapped() throws Exception {
        Logger.setMonitorRecordCount(2);
        // The cap applies to each system separately. SYS_P keeps its newest two entries (200 and
        // 300), and trxName is the last segment of "x.SlowTrx".
        Logger logger = Logger.getLogger(LoggerTest.class, "IDP", "SYS_P", "x.SlowTrx");
        logger.announceBadPerformanceTrx("01-00:00:01", 100);
        logger.announceBadPerformanceTrx("01-00:00:02", 200);
        logger.announceBadPerformanceTrx("01-00:00:03", 300);
        Logger.getLogger(LoggerTest.class, "IDQ", "SYS_Q", "OtherTrx").announceBadPerformanceTrx("01-00:00:04", 400);

        ArrayList list = (ArrayList) Logger.getMonitorBadTrasnactionTrxData().get("SYS_P");
        assertEquals(2, list.size());
        MonitorBadPerformanceTrxData oldest = (MonitorBadPerformanceTrxData) list.get(0);
        assertEquals("SlowTrx/IDP/01-00:00:02/200",
                oldest.trxName + "/" + oldest.logId + "/" + oldest.lmTime + "/" + oldest.executeTime);
        assertEquals(1, ((ArrayList) Logger.getMonitorBadTrasnactionTrxData().get("SYS_Q")).size());

        // A new thread that has only a log ID has no system name, so the report cannot be filed
        // and a WARN line is written instead.
        Thread noSystem = new Thread() {
            public void run() {
                Logger.getLogger(LoggerTest.class, "IDN").announceBadPerformanceTrx("01-00:00:05", 500);
            }
        };
        noSystem.start();
        noSystem.join();
        assertTrue(_out.toString().contains("WARN announceBadPerformanceTrx Fail.\n"));
    }

    @Test
    public void clearCloseThreadDropsEndedThreadsOnly() throws Exception {
        Logger.getLogger(LoggerTest.class, "LIVE", "SYS_T", "Trx");
        Thread dead = new Thread("log-test-thread") {
            public void run() {
                Logger.getLogger(LoggerTest.class, "OLD", "SYS_T", "Trx");
            }
        };
        dead.start();
        dead.join();

        // clearCloseThread drops the entry of the thread that has ended but keeps the entry of
        // this live thread.
        Logger.clearCloseThread();

        final String[] ids = new String[1];
        // A new thread with the same name still gets a new log ID, so the purged "OLD" entry is
        // not found again through the thread name.
        Thread sameName = new Thread("log-test-thread") {
            public void run() {
                ids[0] = Logger.getLogger(LoggerTest.class).getLogId();
            }
        };
        sameName.start();
        sameName.join();
        assertFalse("OLD".equals(ids[0]));
        assertEquals("LIVE", Logger.getLogger(LoggerTest.class).getLogId());
    }

    @Test
    public void loggersCreatedTogetherStartOneMonitor() throws Exception {
        // Running fifty rounds raises the chance that concurrent creation hits the race between
        // the threads.
        for (int round = 0; round < 50; round++) {
            Logger stopper = Logger.getLogger(LoggerTest.class);
            stopper.remove();
            Logger.clearCloseThread();
            // Each leftover LogMonitorThread is joined, so every round starts with no monitor
            // running. This loop depends on those monitors ending once the thread entries are
            // cleared.
            for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
                Thread thread = (Thread) it.next();
                if (thread instanceof LogMonitorThread) {
                    thread.join();
                }
            }

            // The barrier lets all eight threads call getLogger at the same moment. The created
            // latch makes sure all eight have registered before counting starts, and done keeps
            // them alive while the count is taken.
            final CyclicBarrier start = new CyclicBarrier(8);
            final CountDownLatch created = new CountDownLatch(8);
            final CountDownLatch done = new CountDownLatch(1);
            Thread[] threads = new Thread[8];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread() {
                    public void run() {
                        try {
                            start.await();
                            Logger.getLogger(LoggerTest.class, "IDM");
                            created.countDown();
                            done.await();
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                };
                threads[i].start();
            }
            created.await();
            int monitors = 0;
            for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
                if (it.next() instanceof LogMonitorThread) {
                    monitors++;
                }
            }
            done.countDown();
            for (int i = 0; i < threads.length; i++) {
                threads[i].join();
            }
            // Exactly one monitor must exist, however many threads created loggers at the same
            // time.
            assertEquals(1, monitors);
        }
    }
}
