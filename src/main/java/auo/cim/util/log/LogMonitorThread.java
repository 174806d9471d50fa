/*
 * Background thread that wakes every 10 seconds and asks Logger to drop the entries of finished
 * threads. It ends when interrupted, and Logger does this through stopMonitor once no entries are
 * left.
 */
package auo.cim.util.log;

class LogMonitorThread extends Thread {
    private static long MONITOR_INTERVAL = 10000;
    private Logger _oLogger = null;
    private boolean isFirst;

    public void run(){
        try{
            while(true){

                if(isFirst){
                    isFirst = false;
                    sleep(MONITOR_INTERVAL);
                }else{
                    Logger.clearCloseThread();
                    sleep(MONITOR_INTERVAL);
                }
            }
        } catch (InterruptedException iEx) {

        }catch (Exception ex) {  

        }
    }

    public void setMonitorLogger(Logger logger) {
        _oLogger = logger;
        return;
    }

    public void stopMonitor(){
        _oLogger = null;
        // When clearCloseThread runs on this same thread, the interrupt sets its own flag, so the
        // next sleep throws InterruptedException and run returns.
        interrupt();
        return;
    }    
   
}
