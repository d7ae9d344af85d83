/*
 * Routes a received broadcast by its request's event number. A negative event goes to Default, an
 * in-range, non-null Events slot handles its own index, and everything else goes to Others.
 * Exceptions are printed and swallowed.
 */
package com.brilerix.im.service.tibroadcast;

public class TiBroadcastProcessMethod implements TiBroadcastProcessEvent {
    public TiBroadcastProcessEvent Default;
    public TiBroadcastProcessEvent[] Events;
    public TiBroadcastProcessEvent Others;

    @Override
    public void process(TiBroadcast broadcast) {
        try {
            int event = broadcast.getRequest().getEvent();
            if (event < 0) {
                if (Default != null) {
                    Default.process(broadcast);
                }
            } else if (Events != null && event < Events.length && Events[event] != null) {
                Events[event].process(broadcast);
            } else if (Others != null) {
                Others.process(broadcast);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
