/*
 * Implements IEventFactory by building a new EventContext from the given event name on every call.
 */
package com.calbedor.idm.event.impl;

import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.event.IEventFactory;

public class EventFactoryBase implements IEventFactory {

    @Override
    public EventContext createEventContext(String eventName) {
        // Contexts are not cached, so repeated names still yield separate instances.
        EventContext event = new EventContext(eventName);
        return event;
    }
}
