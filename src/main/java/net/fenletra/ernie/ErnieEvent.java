/*
 * Message type named by this prefix; split messages must have four parts, and positions 1 to 3
 * become event, type and data.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.event.NoitEvent;

public class ErnieEvent extends NoitEvent {
    String event;
    String type;
    String data;
    public String getPrefix() {
        return "net.fenletra.ernie.ErnieEvent";
    }
    public int numparts() { return 4; }
    public ErnieEvent() {
        super();
    }
    /**
     * parts is handed to the parent first, then read by position; fewer than four parts throws.
     */
    public ErnieEvent(String[] parts) throws Exception {
        super(parts);
        event = parts[1];
        type = parts[2];
        data = parts[3];
    }
    public String getEvent() {
        return event;
    }
    public String getType() {
        return type;
    }
    public String getData() {
        return data;
    }
}
