package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.event.NoitMetricText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds synthetic text metric messages from JSON and hands them to the event handler.
 */
public class TextPreLoader {

  protected IEventHandler eh;

  public TextPreLoader() {}

  public TextPreLoader(IEventHandler eh) {
    this.eh = eh;
  }

  public NoitMetricText createMessage(JSONObject jo, String name) throws JSONException {
    NoitMetricText nmt;
    try {
      // Fields are "M", agent, "0", then target`module`name`id joined by backticks, the metric
      // name, "s" and the value. A missing key throws; a construction failure returns null.
      nmt = new NoitMetricText(new String[]{"M", 
                          jo.getString("agent"),
                          "0", 
                          jo.getString("target")+"`"+jo.getString("module")+"`"+jo.getString("name")+"`"+jo.getString("id"),
                          name,
                          "s",
                          jo.getString("value")
                         });
    } catch (JSONException e) {
      throw e;
    } catch (Exception e) {
      return null;
    }
    return nmt;
  }

  /**
   * Any failure, including a handler that was never set, is logged and dropped.
   */
  public void injectMessage(JSONObject jo, String name) {
    try {
      NoitMetricText m = createMessage(jo, name);
      if (m != null) eh.processMessage (m);
    } catch(Exception e)
    {
      Ernie.logException(e);
      return;
    }
  }

}
