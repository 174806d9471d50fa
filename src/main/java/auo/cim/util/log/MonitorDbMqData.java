/*
 * Plain holder of database and message-queue status fields for one system; the constructor sets
 * every string to empty, so none starts null.
 */
package auo.cim.util.log;

public class MonitorDbMqData {
    public String dbCurrentStatus;
    public String dbFailMsg;
    public String dbLmTime;
    public String dbLogId;
    public String mqCurrentStatus;
    public String mqFailMsg;
    public String mqLmTime;
    public String mqLogId;
    public String sysName;

    public MonitorDbMqData(){
        sysName = "";
        dbCurrentStatus = "";
        dbFailMsg = "";
        dbLogId = "";
        dbLmTime = "";
        mqCurrentStatus = "";
        mqFailMsg = "";
        mqLogId = "";
        mqLmTime = "";
    }
}
