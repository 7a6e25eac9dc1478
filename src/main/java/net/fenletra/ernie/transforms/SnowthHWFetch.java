/*
 * Specializes the predictive fetch with a fixed extension path and inherits its
 * SnowthPredictionValue factory and predictive map tagging.
 */
package net.fenletra.ernie.transforms;

import com.omniti.reconnoiter.StratconConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fenletra.ernie.FaultRulesNumeric;

public class SnowthHWFetch extends SnowthPredictiveFetch {
  public SnowthHWFetch(StratconConfig conf) {
    super(conf);
  }
  @Override
  public void populateTransformMap(HashMap<String,String> tmap, UUID id, String target, FaultRulesNumeric.WindowingFunction winfunc, String transform_name, Map<String,String> transform_properties, long ms) {
    // The parent fills the map first, so the put below has the final say on the "context" key.
    super.populateTransformMap(tmap, id, target, winfunc, transform_name, transform_properties, ms);
    tmap.put("context", "predictive");
  }
  @Override
  public String extension(Map<String,String> tmap) {
    // The map argument is ignored, so every call returns the same path.
    return "lua/holtwinters";
  }
}
