package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.StratconMessage;

/*
 * EventPulse is a message passed to the event handler as a pulse.
 */
public class EventPulse extends StratconMessage {
    /* Hand this message to the Event Handler. */
    @Override
    public void handle(IEventHandler eh) {
        // The pulse carries no data; delivering itself to the handler is the whole message.
        eh.sendEvent(this);
    }
    /**
     * Prefix used when tracing skipped messages.
     */
    public String getPrefix() { return "pulse"; }
}
