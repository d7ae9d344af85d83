/*
 * Callback that handles one transaction arriving on a connection. TiProcessMethod passes a null
 * transaction when it reports a disconnect.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.titransaction.TiTransaction;

public interface TiProcessInterface {
   
 public   void process(TiConnection con,TiTransaction transaction); 
     
    
}
