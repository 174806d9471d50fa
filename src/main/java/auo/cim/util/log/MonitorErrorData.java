/*
 * Plain record of one logged error, filled by saveMonitorData; every field starts as an empty
 * string.
 */
package auo.cim.util.log;

public class MonitorErrorData {
    public String errKey;
    public String errMsg;
    public String logId;
    public String lmTime;
    public String sysName;
    public String trxName;

    public MonitorErrorData(){
        sysName = "";
        trxName = "";  
        errKey = "";
        errMsg = "";
        logId = "";
        lmTime = "";
    }
}
