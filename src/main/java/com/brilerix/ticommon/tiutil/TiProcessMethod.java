/*
 * Routes connection events to handlers. Each accepted socket gets this object as its event
 * listener. Each new transaction goes to the handler indexed by its request method. A disconnect
 * goes to the disconnect handler with a null transaction.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketAccept;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;

public class TiProcessMethod implements TiEventSocketAccept,TiTransactionReceived {
    private TiProcessInterface[] _processers;
    private TiProcessInterface _disconnected;
    
    public TiProcessMethod(TiProcessInterface[] processors){
        _processers=processors;
    }
    public void setOnDisconnected(TiProcessInterface onDisconnected){
        _disconnected=onDisconnected;
    }
    
    @Override
    public void accept(TiConnection socket) {
         socket.setEvent(this);
    }

    @Override
    public void transactionCreated(TiConnection con,TiTransaction transaction){
         
        // The method number must be positive, inside the array and point to a non-null entry;
        // otherwise the transaction is ignored, so index 0 is never dispatched.
        if(transaction.getRequest().getMethod()>0&&
                transaction.getRequest().getMethod()
                < _processers.length   
                && _processers[transaction.getRequest().getMethod()]!=null)
             _processers[transaction.getRequest().getMethod()].process(con, transaction);
    }

    @Override
    public void disconnected(TiConnection con) {
        if(_disconnected!=null)
            _disconnected.process(con, null);
    }

}
