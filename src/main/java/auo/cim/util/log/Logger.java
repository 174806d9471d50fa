/*
 * Wraps a log4j logger and puts a level tag and the thread's log ID in brackets before each
 * message, keeping per-thread state in a static table keyed by thread name. With the error cache
 * on, debug and info lines also go into the thread's ring buffer, and each error or fatal call
 * writes that buffer out as one message and empties it. Error and fatal calls also add to a shared
 * bounded list of error records, and announceBadPerformanceTrx adds to bounded per-system lists.
 * Creating any logger starts the monitor thread if needed, and that thread drops the entries of
 * dead threads.
 */
package auo.cim.util.log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Logger {
    
    /**
     * These values equal log4j's syslog equivalents, so they can be compared with
     * getEffectiveLevelInt.
     */
    public static final int DEBUG   = 7;
    public static final int ERROR   = 3;
    public static final int FATAL   = 0;
    public static final int INFO    = 6;
    public static final int WARN    = 4;
    
    /**
     * Off by default, and until enableErrorCache is called saveRecord and dumpRecord do nothing;
     * the flag is static, so it applies to every logger.
     */
    private static boolean _isEnableErrorCache = false;
    private static LogMonitorThread _logMonitorThread = null;
    /**
     * DEFAULT_RECORD_SIZE is a compile-time constant, so it is inlined here even though it is
     * declared further down.
     */
    private static int _recordSize = Logger.DEFAULT_RECORD_SIZE;
    private static SimpleDateFormat _df = null;
    private static final int LOG_NAME_LENGTH = 24;
    /**
     * Upper bound for the error list and for each per-system slow-transaction list.
     */
    private static int _monitorRecordCount = 200;
    private static ArrayList _monitorErrorDataList = new ArrayList();
    private static Hashtable _monitorBadPerfDataHash = new Hashtable();

    static {
        try {
            _df = new SimpleDateFormat("dd-HH:mm:ss");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
  
    private String _appendMessage;
    private LogThreadData _logThreadData;
    /**
     * Always creates new thread data and replaces the current thread's entry, so the buffered
     * lines, names and ID held before under that thread name are dropped.
     */
    private Logger(Class classType, String logId, String sysName, String trxName) {
        _logThreadData = new LogThreadData(_recordSize);
        _logThreadData.setLogId(logId);
        _logThreadData.setSystemName(sysName);
        _logThreadData.setTrxName(trxName);
        _logThreadData.setCurrentThread(Thread.currentThread());
        _threadHash.put(Thread.currentThread().getName(),_logThreadData);
        _logger =  org.apache.log4j.Logger.getLogger(classType);
        _appendMessage =  new StringBuffer().append("[").append(logId).append("]").toString() ;
        enableLogMonitorThread();        
    }

    /**
     * Reuses the thread's entry when one exists and changes only its log ID, so system and
     * transaction names set earlier stay.
     */
    private Logger(Class classType, String logId) {
       _logThreadData = (LogThreadData) _threadHash.get(Thread.currentThread().getName());
       if (_logThreadData == null) {
            _logThreadData = new LogThreadData(_recordSize);
            _logThreadData.setLogId(logId);
            _logThreadData.setCurrentThread(Thread.currentThread());
            _threadHash.put(Thread.currentThread().getName(),_logThreadData);         
            _logger = org.apache.log4j.Logger.getLogger(classType);
            _appendMessage = new StringBuffer().append("[").append(logId).append("]").toString() ;
            enableLogMonitorThread();
        } else {
            _logThreadData.setLogId(logId);
            _logger = org.apache.log4j.Logger.getLogger(classType);
            _appendMessage = new StringBuffer().append("[").append(logId).append("]").toString() ;
            enableLogMonitorThread();
        }
       
    }

    /**
     * Keeps the thread's existing ID and makes a new one only when there is no entry or the entry
     * has no ID; a thread first given ID "X" by the two-argument form also gets "[X]" here.
     */
    private Logger(Class classType) {
        _logThreadData = (LogThreadData) _threadHash.get(Thread.currentThread().getName());
         if (_logThreadData == null){
            _logThreadData = new LogThreadData(_recordSize);
            _logThreadData.setLogId(LogIdGenerator.getID());
            _logThreadData.setCurrentThread(Thread.currentThread());
            _threadHash.put(Thread.currentThread().getName(),_logThreadData);
         } else {
             // An entry without an ID is replaced whole, so any system or transaction name it held
             // is lost.
             if (_logThreadData.getLogId() == null) {
                 _threadHash.remove(Thread.currentThread().getName());
                 _logThreadData = new LogThreadData(_recordSize);
                 _logThreadData.setLogId(LogIdGenerator.getID());
                 _logThreadData.setCurrentThread(Thread.currentThread());
                _threadHash.put(Thread.currentThread().getName(),_logThreadData);
             }
         }      
        _logger =  org.apache.log4j.Logger.getLogger(classType);
        _appendMessage = new StringBuffer().append("[").append(_logThreadData.getLogId()).append("]").toString() ;
        enableLogMonitorThread();
    }
    

    /**
     * Same steps as the Class-based four-argument form, but log4j looks the logger up by name.
     */
    private Logger(String className, String logId, String sysName, String trxName) {
        _logThreadData = new LogThreadData(_recordSize);
        _logThreadData.setLogId(logId);
        _logThreadData.setCurrentThread(Thread.currentThread());
        _logThreadData.setSystemName(sysName);
        _logThreadData.setTrxName(trxName);
        _threadHash.put(Thread.currentThread().getName(),_logThreadData);
        _logger =  org.apache.log4j.Logger.getLogger(className);
        _appendMessage = new StringBuffer().append("[").append(logId).append("]").toString() ;
        enableLogMonitorThread();        
    }

    private Logger(String className, String logId) {
       _logThreadData = (LogThreadData) _threadHash.get(Thread.currentThread().getName());
       if (_logThreadData == null) {
            _logThreadData = new LogThreadData(_recordSize);
            _logThreadData.setLogId(logId);
            _logThreadData.setCurrentThread(Thread.currentThread());
            _threadHash.put(Thread.currentThread().getName(),_logThreadData);         
            _logger = org.apache.log4j.Logger.getLogger(className);
            _appendMessage = new StringBuffer().append("[").append(logId).append("]").toString() ;
            enableLogMonitorThread();
        } else {
            _logThreadData.setLogId(logId);
            _logger = org.apache.log4j.Logger.getLogger(className);
            _appendMessage = new StringBuffer().append("[").append(logId).append("]").toString() ;
            enableLogMonitorThread();
        }
       
    }

    private Logger(String className) {
        _logThreadData = (LogThreadData) _threadHash.get(Thread.currentThread().getName());
         if (_logThreadData == null){
            _logThreadData = new LogThreadData(_recordSize);
            _logThreadData.setLogId(LogIdGenerator.getID());
            _logThreadData.setCurrentThread(Thread.currentThread());
            _threadHash.put(Thread.currentThread().getName(),_logThreadData);
         } else {
             if (_logThreadData.getLogId() == null) {
                 _threadHash.remove(Thread.currentThread().getName());
                 _logThreadData = new LogThreadData(_recordSize);
                 _logThreadData.setLogId(LogIdGenerator.getID());
                 _logThreadData.setCurrentThread(Thread.currentThread());
                 _threadHash.put(Thread.currentThread().getName(),_logThreadData);
             }
         }      
        _logger =  org.apache.log4j.Logger.getLogger(className);
        _appendMessage = new StringBuffer().append("[").append(_logThreadData.getLogId()).append("]").toString() ;
        enableLogMonitorThread();
    }
    
    /**
     * Records a slow transaction under the thread's system name and keeps at most
     * _monitorRecordCount per system by dropping the oldest; iExecuteTime is stored as given.
     */
    public void announceBadPerformanceTrx (String iLmTime, long iExecuteTime) {
        try {
            
            MonitorBadPerformanceTrxData monitorBadPerformanceTrxData = new MonitorBadPerformanceTrxData();
            monitorBadPerformanceTrxData.sysName = _logThreadData.getSystemName();
            monitorBadPerformanceTrxData.trxName = _logThreadData.getTrxName();
            monitorBadPerformanceTrxData.logId = _logThreadData.getLogId();
            monitorBadPerformanceTrxData.lmTime = iLmTime;
            monitorBadPerformanceTrxData.executeTime = iExecuteTime;
           
            synchronized(_monitorBadPerfDataHash) {
                // Hashtable rejects null keys, so for a thread with no system name this throws
                // NullPointerException, nothing is stored, and the catch logs a warning.
                ArrayList dataList = (ArrayList) _monitorBadPerfDataHash.get(_logThreadData.getSystemName());
                if (dataList == null) {
                    dataList = new ArrayList();
                    dataList.add(monitorBadPerformanceTrxData);
                    _monitorBadPerfDataHash.put(_logThreadData.getSystemName(), dataList);
                } else {
                    // Drops the oldest first: with a limit of 200 and 200 entries, entry 0 goes
                    // before the add.
                    if ( dataList.size() >= _monitorRecordCount) {
                        dataList.remove(0);
                    }
                    dataList.add(monitorBadPerformanceTrxData);
                }
            }
        } catch (Exception ex) {
            org.apache.log4j.Logger logger = 
            org.apache.log4j.Logger.getLogger(Logger.class);
            logger.warn("announceBadPerformanceTrx Fail.");
        }
    }
    /**
     * Run by the monitor thread on each pass. Removes entries whose thread has ended; once the
     * table is empty it stops and clears the monitor, and the next logger built starts a new one.
     * It holds the Logger class lock, as enableLogMonitorThread does.
     */
    protected static synchronized void clearCloseThread() throws Exception {
        try{
            if(_threadHash.size() != 0){
                Enumeration em = _threadHash.keys();
                String threadName = null;
                LogThreadData logThreadData = null ;
               
                while(em.hasMoreElements()){
                    try{
                        threadName = (String) em.nextElement();
                        logThreadData = (LogThreadData)_threadHash.get(threadName);
                        // Uses the Thread object stored when the entry was made, not whichever
                        // thread now has that name.
                        if(!logThreadData.getCurrentThread().isAlive()){
                            _threadHash.remove(threadName);
                        }
                    }catch(Throwable th){
                        _threadHash.remove(threadName);
                        th.printStackTrace();
                    }
                }
                    // An empty table after removals means no thread is left to watch.
                    if(_threadHash.size() == 0){
                        _logMonitorThread.stopMonitor();
                        _logMonitorThread = null;
                    }
            } else{
               _logMonitorThread.stopMonitor();
               _logMonitorThread = null;
            }
        } catch(Exception ex){
            throw ex;
        }
    }

    public void debug(Throwable throwable) {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        throwable.printStackTrace(pw);
        // The full stack trace goes to log4j as text, not as a throwable argument.
        _logger.debug(new StringBuffer().append("[D]").append(_appendMessage).append(sw.toString()).toString()) ;
        // The buffered copy has no ID prefix; dumpRecord adds it once for the whole dump.
        saveRecord(new StringBuffer().append("[D]").append(sw.toString()).toString());          
    }

    public void debug(Object object, Throwable throwable) {
        _logger.debug(new StringBuffer().append("[D]").append(_appendMessage).append(object).toString(), throwable);
        // The buffered copy holds only the throwable's toString, not its stack.
        saveRecord(new StringBuffer().append("[D]").append(object).append(throwable).toString());      
    }

    public void debug(Object object) {
        _logger.debug(new StringBuffer().append("[D]").append(_appendMessage).append(object).toString());
        saveRecord(new StringBuffer().append("[D]").append(object).toString());
    }

    public static void disableErrorCache() {
        _isEnableErrorCache = false;
    }

    /**
     * Level "E" writes through log4j error and "F" through fatal; any other value only empties the
     * buffer. Output looks like "[E][ID]Dumping~~\n~~line\n...~~Dumping End\n".
     */
    private void dumpRecord(String level){
        if (Logger._isEnableErrorCache) {
            ArrayList recordList = _logThreadData.getRecord();
            StringBuffer sb = new StringBuffer();
            sb.append("Dumping~~\n");
            for ( int i=0; i<recordList.size(); i++ ) {
                sb.append("~~");
                sb.append(recordList.get(i));
                sb.append("\n");
            }
            sb.append("~~Dumping End\n");
            if (level.equals("E")) {
                _logger.error(new StringBuffer().append("[E]").append(_appendMessage).append(sb.toString()).toString());
            } else if (level.equals("F")) {
                _logger.fatal(new StringBuffer().append("[F]").append(_appendMessage).append(sb.toString()).toString());
            }  
            // Emptied after each dump, so the next error shows only lines logged since.
            _logThreadData.emptyRecord();
        } else {
            return;
        }       
    }

    public static void enableErrorCache() {
            _isEnableErrorCache = true;
    }

    /**
     * Starts one monitor thread when none is running; the monitor keeps a reference to this
     * logger. Holds the class lock, as clearCloseThread does when it stops the monitor.
     */
    private void enableLogMonitorThread(){
        synchronized(Logger.class) {
            if(_logMonitorThread == null){
                _logMonitorThread = new LogMonitorThread();
                _logMonitorThread.setMonitorLogger(this);
                _logMonitorThread.start();
            }
        }
    }

    public void error(Throwable throwable) {

        String message = throwable.toString();
        // Gives a line such as "[E][ID](com.x.Foo-run)message".
        _logger.error(new StringBuffer().append("[E]").append(_appendMessage).append("(").append(getCurtClassMethodName()).append(")").append(message).toString(),throwable);

        // getCurtClassMethodName is called directly again here, so frame 2 is still the caller of
        // error.
        saveMonitorData(getCurtClassMethodName(),message);
        dumpRecord("E");       
    }

    public void error(Object object, Throwable throwable) {
        // Joins both parts with "->", as in "save failed->java.io.IOException: x"; a null object
        // throws NullPointerException.
        String message = new StringBuffer().append(object.toString()).append("->").append(throwable.toString()).toString();
        _logger.error(new StringBuffer().append("[E]").append(_appendMessage).append("(").append(getCurtClassMethodName()).append(")").append(message).toString(),throwable);

        saveMonitorData(getCurtClassMethodName(),message);
        dumpRecord("E");
    }

    public void error(Object object) {
        String message = object.toString();
        _logger.error(new StringBuffer().append("[E]").append(_appendMessage).append("(").append(getCurtClassMethodName()).append(")").append(message).toString());

        saveMonitorData(getCurtClassMethodName(),message);
        dumpRecord("E");
    }

    public void fatal(Throwable throwable) {
        String message = throwable.toString();
        // Logged at log4j error level with an [F] tag; only the dump from dumpRecord goes out at
        // fatal level.
        _logger.error(new StringBuffer().append("[F]").append(_appendMessage).append("(").append(getCurtClassMethodName()).append(")").append(message).toString(),throwable);

          saveMonitorData(getCurtClassMethodName(),message);
          dumpRecord("F");
    }

    public void fatal(Object object, Throwable throwable) {
        String message = new StringBuffer().append(object.toString()).append("->").append(throwable.toString()).toString();
        _logger.error(new StringBuffer().append("[F]").append(_appendMessage).append("(").append(getCurtClassMethodName()).append(")").append(message).toString(),throwable);

        saveMonitorData(getCurtClassMethodName(),message);
        dumpRecord("F");
    }

    /**
     * SimpleDateFormat is not thread-safe, so every thread formats through this lock.
     */
    private static String formatCurrentTime() {
        synchronized(_df) {
            return _df.format(new Timestamp(System.currentTimeMillis()));
        }
    }

    /**
     * Must be called straight from a public logging method, because an extra method in between
     * would shift the frames and name that method instead. The result looks like "com.x.Foo-run".
     */
    private static String getCurtClassMethodName(){
        String classMethodName = "";
        Throwable t = new Throwable(); 
        StackTraceElement[] ste = t.getStackTrace();
        // frame 2 is the code that called the public logging method
        classMethodName = new StringBuffer().append(ste[2].getClassName()).append("-").append(ste[2].getMethodName()) .toString();

        return classMethodName;
    }

    /**
     * log4j's syslog number for the effective level, for example 7 for DEBUG, comparable with the
     * constants above.
     */
    public int getEffectiveLevelInt(){
         return _logger.getEffectiveLevel().getSyslogEquivalent();
    }

    /**
     * Reads the current thread's entry, not this logger's own data; after remove() or cleanup the
     * entry is gone and this throws NullPointerException.
     */
    public String getLogId() {
        LogThreadData logThreadData = (LogThreadData) _threadHash.get(Thread.currentThread().getName());
        return logThreadData.getLogId();
    }

    public static Logger getLogger(String className, String logId, String sysName, String trxName) {
        return new Logger(className, logId, sysName, trxName);
    }

    public static Logger getLogger(String className, String logId) {
        return new Logger(className, logId);
    }

    public static Logger getLogger(String className) {
        return new Logger(className);
    }

    public static Logger getLogger(Class classType, String logId, String sysName, String trxName) {
        return new Logger(classType, logId, sysName, trxName);
    }

    public static Logger getLogger(Class classType, String logId) {
        return new Logger(classType, logId);
    }

    public static Logger getLogger(Class classType) {
        return new Logger(classType);
    }

    /**
     * Returns the live shared table, not a copy; writers synchronize on this same object.
     */
    public static Hashtable getMonitorBadTrasnactionTrxData(){
        return Logger._monitorBadPerfDataHash;
    }

    /**
     * Returns the live shared list; saveMonitorData synchronizes on it when adding.
     */
    public static ArrayList getMonitorErrorData(){
        return Logger._monitorErrorDataList;
    }

    public static String getNewLogId() {
        return LogIdGenerator.getID();
    }

    public int getRecordSize() {
        return _recordSize;
    }

    public void info(Throwable throwable) {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        throwable.printStackTrace(pw);
        _logger.info(new StringBuffer().append("[I]").append(_appendMessage).append(sw.toString()).toString());
        saveRecord(new StringBuffer().append("[I]").append(sw.toString()).toString());
    }

    public void info(Object object, Throwable throwable) {
        _logger.info(new StringBuffer().append("[I]").append(_appendMessage).append(object).toString(),throwable);
        saveRecord(new StringBuffer().append("[I]").append(object).append(throwable).toString());
    }

    public void info(Object object) {
        _logger.info(new StringBuffer().append("[I]").append(_appendMessage).append(object).toString()) ;
        saveRecord(new StringBuffer().append("[I]").append(object).toString());
    }

    /**
     * Drops only the table entry; this logger keeps its data, and the next logger made on this
     * thread starts a new entry.
     */
    public void remove() {
        _threadHash.remove(Thread.currentThread().getName());
    }

    /**
     * Keeps the last _monitorRecordCount error records across all threads, with lmTime in
     * dd-HH:mm:ss form; a lowered limit shrinks the list by only one entry per add.
     */
    private void saveMonitorData(String iErrKey, String iErrMsg){

        if ( _logThreadData != null) {
            
            MonitorErrorData monitorData = new MonitorErrorData();
            monitorData.sysName = _logThreadData.getSystemName();  
            monitorData.trxName = _logThreadData.getTrxName();  
            monitorData.errKey = iErrKey;
            monitorData.errMsg = iErrMsg;
            monitorData.logId = _logThreadData.getLogId();
            monitorData.lmTime = formatCurrentTime();
    
            synchronized(_monitorErrorDataList) {
                if(_monitorErrorDataList.size() >= _monitorRecordCount ){
                    _monitorErrorDataList.remove(0);
                }
                _monitorErrorDataList.add(monitorData);
            }
        }
    }

    private void saveRecord(String log) {
        if (Logger._isEnableErrorCache) {
            // Short name after the last dot, so "com.x.Foo" gives "Foo".
            String logName = _logger.getName().substring(_logger.getName().lastIndexOf(".")+1);
            // Left-pads to 24 characters, so "Foo" gets 21 spaces; longer names stay as they are.
            if (logName.length() < LOG_NAME_LENGTH) {
                StringBuffer sb = new StringBuffer();
                int iSize = LOG_NAME_LENGTH - logName.length();
                for (int i = 0; i < iSize; i++) {
                    sb.append(" ");     
                }
                
                logName = new StringBuffer().append(sb.toString()).append(logName).toString();
            }
           // Stored lines look like "05-13:02:07[                     Foo][D]text".
           _logThreadData.addRecord(new StringBuffer().append(formatCurrentTime())
                                            .append("[").append(logName).append("]").append(log).toString());
        } else {
            return;
        }       
    }

    /**
     * Applies from the next add, and lists already longer lose one entry per add.
     */
    public static void setMonitorRecordCount(int iMonitorRecordCount){
        _monitorRecordCount = iMonitorRecordCount;
    }

    /**
     * Only LogThreadData created after this call uses the new size.
     */
    public static void setRecordSize(int size) {
        _recordSize = size;
    }

    /**
     * Warnings are never buffered, so they never show in a dump.
     */
    public void warn(Throwable throwable) {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        throwable.printStackTrace(pw);
        _logger.warn(new StringBuffer().append("[W]").append(_appendMessage).append(sw.toString()).toString()) ;
    }

    public void warn(Object object, Throwable throwable) {
        _logger.warn(new StringBuffer().append("[W]").append(_appendMessage).append(object).toString(),throwable);
    }
    
    public void warn(Object object) {
        _logger.warn(new StringBuffer().append("[W]").append(_appendMessage).append(object).toString());
    }

    /**
     * Set by every constructor; all log calls go through it.
     */
    private org.apache.log4j.Logger _logger = null;
    private final static int DEFAULT_RECORD_SIZE = 200;//the count of error log cache
    /**
     * Shared by all threads and keyed by thread name, so two live threads with the same name share
     * one entry.
     */
    private static Hashtable _threadHash = new Hashtable();
}
