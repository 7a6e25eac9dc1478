/*
 * Adapts SnowthTransformFetch for simple transforms by supplying SnowthSimpleValue objects and
 * tagging the transform map with a "simple" context.
 */
package net.fenletra.ernie.transforms;

import com.omniti.reconnoiter.StratconConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fenletra.ernie.FaultRulesNumeric;
import net.fenletra.ernie.SnowthSimpleValue;
import net.fenletra.ernie.SnowthTransformFetch;
import net.fenletra.ernie.SnowthTransformValue;

public class SnowthSimpleFetch extends SnowthTransformFetch {
  public SnowthSimpleFetch(StratconConfig conf) {
    super(conf);
  }
  @Override
  public SnowthTransformValue getTransformValue() { return new SnowthSimpleValue(); }
  @Override
  public void populateTransformMap(HashMap<String,String> tmap, UUID id, String target, FaultRulesNumeric.WindowingFunction winfunc, String transform_name, Map<String,String> transform_properties, long ms) {
    // The superclass fills the map first; the put that follows replaces any "context" entry it
    // wrote, because HashMap.put overwrites an existing key.
    super.populateTransformMap(tmap, id, target, winfunc, transform_name, transform_properties, ms);
    tmap.put("context", "simple");
  }
}
