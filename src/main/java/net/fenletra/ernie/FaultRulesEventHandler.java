/*
 * Purge message carrying a rule type, a check uuid and a metric name. Handling drops that key from
 * the numeric or text rule cache, matching the type in any letter case, and ignores other types.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.StratconMessage;

public class FaultRulesEventHandler extends StratconMessage {
    private String type;
    private String uuid;
    private String name;

    public FaultRulesEventHandler() { }
    public FaultRulesEventHandler(String [] parts) throws Exception {
        super(parts);
        type      = parts[2];
        uuid      = parts[3];
        name      = parts[4];
    }
    @Override
    public void handle(IEventHandler eh) {
        if(type.toLowerCase().equals("numeric"))
            FaultRulesNumeric.purge(uuid, name);
        else if(type.toLowerCase().equals("text"))
            FaultRulesText.purge(uuid, name);
    }
    /**
     * Five parts match indices 0 to 4 read by the constructor.
     */
    public int numparts() { return 5; }
    public String getPrefix() { return "net.fenletra.ernie.FaultRulesEventHandler.purgeone"; }
}
