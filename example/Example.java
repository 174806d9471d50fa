/*
 * Sets up log4j from a properties file and gets a Logger tied to a new log ID, a system name and a
 * transaction name. It turns on the error cache, then writes one line at each level from debug to
 * error and reports a transaction that took 5300 ms. Last, it prints the shared error list and the
 * per-system table of slow transactions.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import auo.cim.util.log.Logger;
import auo.cim.util.log.MonitorBadPerformanceTrxData;
import auo.cim.util.log.MonitorErrorData;
import auo.cim.util.log.PropertyConfigurator;

/**
 * The library's example: logs a few lines under one log ID, lets an error dump the buffered lines,
 * reports a slow transaction and prints both monitor lists.
 */
public class Example {

    public static void main(String[] args) {
        PropertyConfigurator.configure("example/log4j.properties");
        Logger logger = Logger.getLogger(Example.class, Logger.getNewLogId(), "ORDER_SYS", "shop.trx.PlaceOrder");
        // The cache is on before the first line is written, so the error line can dump the
        // buffered lines that came before it. LoggerTest's checks show that only debug and info
        // lines end up in such a dump.
        Logger.enableErrorCache();

        logger.debug("reading order 42");
        logger.info("order 42 has 3 items");
        logger.warn("item 7 is low on stock");
        logger.error("order 42 could not be saved");
        logger.announceBadPerformanceTrx("17-10:00:00", 5300);

        ArrayList errors = Logger.getMonitorErrorData();
        // The loop holds the list's monitor while it reads, so no writer that locks the same list
        // can change it partway through.
        synchronized (errors) {
            for (int i = 0; i < errors.size(); i++) {
                MonitorErrorData data = (MonitorErrorData) errors.get(i);
                System.out.println("error: " + data.sysName + " " + data.trxName + " " + data.errKey
                        + " " + data.errMsg + " " + data.logId + " " + data.lmTime);
            }
        }
        // The keys are system names such as "ORDER_SYS", and each value is an ArrayList of
        // MonitorBadPerformanceTrxData for that system.
        Hashtable slow = Logger.getMonitorBadTrasnactionTrxData();
        synchronized (slow) {
            Enumeration systems = slow.keys();
            while (systems.hasMoreElements()) {
                ArrayList list = (ArrayList) slow.get(systems.nextElement());
                for (int i = 0; i < list.size(); i++) {
                    MonitorBadPerformanceTrxData data = (MonitorBadPerformanceTrxData) list.get(i);
                    System.out.println("slow: " + data.sysName + " " + data.trxName + " " + data.logId
                            + " " + data.lmTime + " " + data.executeTime + " ms");
                }
            }
        }
    }
}
