/*
 * Dispatches a transaction to one of several handlers, chosen by the request's event number, with
 * an optional fallback for negative events.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessEvent implements TiProcessInterface {
    private TiProcessInterface[] _processers;
    private TiProcessInterface _default;
    public TiProcessEvent(TiProcessInterface[] processors){
        _processers=processors;
    }
    public TiProcessEvent(TiProcessInterface[] processors,TiProcessInterface defaultProcessor){
        _processers=processors;
        _default=defaultProcessor;
    }
    public void setDefault(TiProcessInterface defaultProcessor)
    {
        _default=defaultProcessor;
    }
   
    
    @Override
 public   void process(TiConnection con,TiTransaction transaction){
   
        // Negative events go to the default handler if one is set. A positive event indexes
        // _processers directly, so slot 0 is never used. An event out of range, or one whose slot
        // is empty, is dropped without notice.
        int event = transaction.getRequest().getEvent( );
        
        if(event<0){
            if(_default!=null)
                _default.process(con, transaction);
        }
        else if(event>0&&event < _processers.length  ){
            if (  _processers[event] != null) 
                  _processers[event].process(con, transaction);
              
        }
    }
    
    
    
    
}
