/*
 * Maintenance update message built from a split line in which indices 2 to 10 give the action,
 * item, type, comma-separated priorities, start and stop times, account id, maintenance id and
 * active flag. Handling ignores the event handler and passes everything to
 * Maintenance.mqModifyMaintenance.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.StratconMessage;

import java.util.ArrayList;

public class FaultMaintenanceEventHandler extends StratconMessage {
    private String action;
    private String maintenance_item;
    private String maintenance_type;
    private ArrayList<Integer> priorities;
    private String start_on_string;
    private String stop_on_string;
    private String maintenance_id;
    private int account_id;
    private String active;

    public FaultMaintenanceEventHandler() { }
    public FaultMaintenanceEventHandler(String [] parts) throws Exception {
        super(parts);
        String priority_string;
        String account_string;

        priorities = new ArrayList<Integer>();

        action = parts[2];
        maintenance_item  = parts[3];
        maintenance_type  = parts[4];
        priority_string   = parts[5];
        start_on_string   = parts[6];
        stop_on_string    = parts[7];
        account_string    = parts[8];
        maintenance_id    = parts[9];
        active            = parts[10];

        // A non-numeric account id throws out of the constructor, so the message is never built.
        account_id = Integer.parseInt(account_string);
        String[] priority_string_array = priority_string.split(",");

        // Empty entries are skipped and unparseable ones are logged and dropped, so "1,,x,3"
        // yields [1, 3].
        for (int i = 0; i < priority_string_array.length; i++) {
            try {
                if(!priority_string_array[i].isEmpty())
                    priorities.add(Integer.parseInt(priority_string_array[i]));
            } catch(Exception e) { Ernie.logException(e); }
        }
    }
    @Override
    public void handle(IEventHandler eh) {
        // Start and stop times are parsed only here, so a malformed time fails at handle time
        // rather than at construction.
        Maintenance.mqModifyMaintenance(action, account_id, maintenance_type,
                maintenance_item, maintenance_id, priorities, Integer.parseInt(start_on_string),
                Integer.parseInt(stop_on_string), active);
    }
    /**
     * Eleven parts match indices 0 to 10 read by the constructor.
     */
    public int numparts() { return 11; }
    public String getPrefix() { return "net.fenletra.ernie.FaultMaintenanceEventHandler.update"; }
}
