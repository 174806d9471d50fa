/*
 * Plain record of one slow transaction; every field starts empty or zero, never null.
 */
package auo.cim.util.log;

public class MonitorBadPerformanceTrxData {
    public long executeTime;
    public String logId;
    public String lmTime;
    public String sysName;
    public String trxName;

    public MonitorBadPerformanceTrxData(){
        sysName = "";
        trxName = "";  
        executeTime = 0;
        logId = "";
        lmTime = "";
    }
}
