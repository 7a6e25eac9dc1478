/*
 * Wraps a three-part scheduling message of account id and JSON payload, and replays it to the
 * Ernie handler as an absence timer start event for that account.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.StratconMessage;

public class AbsenceWindowEventHandler extends StratconMessage {
	private int account_id;
	private String json;

	public String getPrefix() {
		return "net.fenletra.ernie.AbsenceWindowEventHandler.schedule";
	}
	public int numparts() {
		return 3;
	}

	public AbsenceWindowEventHandler() {
		super();
	}

	public AbsenceWindowEventHandler(String[] parts) throws Exception {
		super(parts);
		account_id = Integer.parseInt(parts[1]);
		json = parts[2];
	}
	public void handle(IEventHandler eh) {
	   ErnieEventHandler realeh = (ErnieEventHandler)eh;
	   try {
	        // The payload is passed unchanged as the fourth part of an ErnieEvent; a failure is
	        // only logged.
	        realeh.processMessage(account_id, new ErnieEvent( new String[] { "net.fenletra.ernie.ErnieEvent", "absence_timer", "start", json }));
	   } catch (Exception e) { Ernie.logException(e); }
	}
}
