/*
 * Builds 15-character uppercase hex IDs from three parts: the last three IPv4 octets of the local
 * host, the low 7 hex digits of the current millisecond, and a 2-digit counter for calls in the
 * same millisecond. getID is static synchronized, so the shared time and counter fields change
 * only under the class lock.
 */
package auo.cim.util.log;

import java.net.InetAddress;

public class LogIdGenerator {
    private final static int HEX        = 16;
    private final static int IP_GET_LENGTH     = 3;
    private final static int ID_LENGTH   = 15;
    private final static int TIME_GET_LENGTH   = 7;

    /**
     * Number of IDs already issued within _lastTime; it goes back to 0 when the millisecond
     * changes.
     */
    private static int       _count      = 0;
    private static long      _lastTime   = 0l;  

    public static synchronized String getID() {
        String ip = null;
        
        try {  
            ip = InetAddress.getLocalHost().getHostAddress();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        
        // Fall back to the loopback address when the host lookup fails or gives nothing, or gives an
        // IPv6 address, which has no dotted octets.
        if (ip == null || ip.length() == 0 || ip.indexOf('.') < 0) {       
            ip = "127.0.0.1";
        }
        
        StringBuffer sb_id = new StringBuffer(ID_LENGTH);
            
        String tmpStr = null;
        
        ip = ip.replace('.','#');

        String[] ips = ip.split("#");

        for(int i = 1; i <= IP_GET_LENGTH; i++) {
            // Each octet becomes two hex digits: 1 gives "01" and 255 gives "FF", so the address
            // above yields "0102FF".
            tmpStr = Integer.toHexString(Integer.parseInt(ips[i])).toUpperCase(); 
            if(tmpStr.length() == 1) {
                sb_id.append('0');
            }

            sb_id.append(tmpStr);
        } 

        long currentTime = System.currentTimeMillis();

        if(currentTime == _lastTime) {
            tmpStr = Long.toHexString(currentTime).toUpperCase();
            // Keeps the last TIME_GET_LENGTH hex digits of the millisecond clock, so this part
            // repeats every 16^7 ms, about three days.
            sb_id.append(tmpStr.substring(tmpStr.length()-TIME_GET_LENGTH));

            _count++;

            // Writes the counter as two hex digits: 17 gives "1" and "1", so "11". From 256 on,
            // the high part has two digits and the ID grows past 15 characters.
            sb_id.append(Integer.toHexString(_count / HEX).toUpperCase()).append(Integer.toHexString(_count % HEX).toUpperCase());
        } else {
            _lastTime = currentTime;
            tmpStr = Long.toHexString(currentTime).toUpperCase();
            sb_id.append(tmpStr.substring(tmpStr.length()-TIME_GET_LENGTH));

            // The first ID in a new millisecond always ends in "00".
            _count = 0;

            sb_id.append(Integer.toHexString(_count / HEX).toUpperCase()).append(Integer.toHexString(_count % HEX).toUpperCase());
        }
        return sb_id.toString();
    } 
    
    public static void  main(String[] args) {  
        System.out.println(LogIdGenerator.getID());
    } 
}
