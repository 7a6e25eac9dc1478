/*
 * Contract for a transform that maps a Double and serializes itself to JSON.
 */
package net.fenletra.ernie;

import org.json.JSONObject;

interface TransformValue {
    Double transform(Double in);
    Double transform(Double in, String passThru);

    public JSONObject toJSON();
}
