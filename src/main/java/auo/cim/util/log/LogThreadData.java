/*
 * Fixed-size ring buffer of recent log lines for one thread, plus that thread's log ID, system
 * name and transaction name. Once the buffer is full, addRecord overwrites the oldest slot.
 * getRecord reads around the ring from the next write position, so lines come out oldest first.
 */
package auo.cim.util.log;

import java.util.ArrayList;

public class LogThreadData {
    
    private Thread _currentThread;
    private int _index;
    private String _logId;
    private String[] _recordArray;
    private int _recordSize;
    private String _systemName;
    private String _trxName;
    
    /**
     * size must be above zero, because with zero slots the first addRecord throws
     * ArrayIndexOutOfBoundsException.
     */
    protected LogThreadData(int size) {
        _recordSize = size;
        _index = 0;
        _recordArray = new String[size];
        for ( int i=0; i<size; i++ )
        {
            _recordArray[i] = new String();
        } 
    }
    
    protected void addRecord(String record) {
        if (_index < _recordSize) {
            _recordArray[_index] = record;
            _index++;
        } else {
            _index = 0;
            _recordArray[_index] = record;
            _index++;
        }

    }
    
    protected void emptyRecord() {
        // Clears the contents but keeps _index, so writing goes on at the same slot; getRecord
        // skips the empty slots.
        _recordArray =  new String[_recordSize];
        for ( int i=0; i<_recordSize; i++ ) {
            _recordArray[i] = new String();
        } 
    }

    protected Thread getCurrentThread() {
        return _currentThread;
    }
    
    protected String getLogId() {
        return _logId;
    }

    protected ArrayList getRecord() {
        ArrayList result  = new ArrayList();
        try {
            // Starting at _index visits the oldest slot first, so [d,b,c] with _index 1 yields b,
            // c, d.
            int iDumpIndex = _index;
            for ( int i=0; i<_recordSize; i++ ) {
                if ( iDumpIndex < _recordSize ) {
                    // Skips slots that were never written or were cleared by emptyRecord.
                    if (_recordArray[iDumpIndex] != null && !_recordArray[iDumpIndex].equals("")) {
                        result.add(_recordArray[iDumpIndex]);
                    }               
                    iDumpIndex++;
                }
                else {
                    iDumpIndex = 0;
                    if ( _recordArray[iDumpIndex] != null &&  !_recordArray[iDumpIndex].equals("")) {
                        result.add(_recordArray[iDumpIndex]);
                     }
                  
                    iDumpIndex++;
                }
            }
        }  catch ( Exception ex) {
            // On failure the lines collected so far are still returned.
            ex.printStackTrace(); 
        }
        return result;
    }
    
    protected String getSystemName() {
        return _systemName;
    }
    
    protected String getTrxName() {
        return _trxName;
    }
    
    protected void setCurrentThread(Thread thread) {
        _currentThread = thread;
    }
    
    protected void setLogId(String logId) {
        _logId = logId;
    }
    
    protected void setSystemName(String sysName) {
        _systemName = sysName;
    }
    
    protected void setTrxName(String trxName) {
        // Keeps only the text after the last dot, so "a.b.MyTrx" becomes "MyTrx"; a null name
        // throws NullPointerException.
        if ( trxName.indexOf(".") >= 0) {
            _trxName = trxName.substring(trxName.lastIndexOf(".")+1);
        } else{
            _trxName = trxName;
        }
    }
}
