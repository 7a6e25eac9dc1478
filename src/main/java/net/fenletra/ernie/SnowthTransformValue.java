/*
 * Base for transform values backed by one Snowth data row: subclasses supply build, which
 * SnowthTransformFetch calls for each fetched row, and toJSON exposes the row's named values.
 */
package net.fenletra.ernie;

import java.util.Map;

import net.fenletra.snowth.SnowthNumericExData;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class SnowthTransformValue implements TransformValue {
  protected SnowthNumericExData d;
  public SnowthTransformValue() { }
  public SnowthTransformValue(SnowthNumericExData _d) { d = _d; }
  /* Builds the concrete transform value for the fetched data. */
  abstract public TransformValue build(SnowthNumericExData d);
  /**
   * Entries the JSON library rejects are skipped rather than failing the whole object.
   */
  public JSONObject toJSON() {
    JSONObject obj = new JSONObject();
    Map<String,Double> details = d.getValues();
    for(Map.Entry<String,Double> e : details.entrySet()) {
      try { obj.put(e.getKey(), e.getValue()); } catch(JSONException e1) { }
    }
    return obj;
  }
}
