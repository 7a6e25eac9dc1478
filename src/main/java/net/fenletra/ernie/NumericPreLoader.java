/*
 * Turns a JSON check description plus a metric name into a numeric metric message with value NaN
 * and passes it to the stored event handler.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.event.NoitMetricNumeric;

import org.json.JSONException;
import org.json.JSONObject;

public class NumericPreLoader {
  protected IEventHandler eh;
  
  public NumericPreLoader() { }
  
  public NumericPreLoader(IEventHandler ourLovelyHandler) {
    eh = ourLovelyHandler;
  }
  
  public NoitMetricNumeric createMessage(JSONObject jo, String metric) throws JSONException {
    try {
      // The fourth field joins target, module, name and id with backticks; a missing key raises
      // JSONException.
      NoitMetricNumeric nmn = new NoitMetricNumeric(new String[] { "M", 
                                jo.getString("agent"), "0", 
                                jo.getString("target") + "`" + jo.getString("module") + "`" + jo.getString("name") + "`" + jo.getString("id"),
                                metric, "n", "NaN" });
      return nmn;
    } catch (JSONException e) { throw e; }
    catch (Exception e) { }
    
    return null;
  }
    
  /**
   * A null message is skipped, and any failure during creation or processing is logged instead of
   * thrown.
   */
  public void injectMessage(JSONObject jo, String metric) throws JSONException {
    try {
      NoitMetricNumeric m = createMessage(jo, metric);
      if (null != m) { 
        eh.processMessage(m);
      }
    } catch (Exception e) { Ernie.logException(e); }
    return;
  }
}
