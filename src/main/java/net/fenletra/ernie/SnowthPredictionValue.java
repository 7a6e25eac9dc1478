package net.fenletra.ernie;

import net.fenletra.snowth.SnowthNumericExData;

public class SnowthPredictionValue extends SnowthTransformValue {
    protected Double p;
    protected Double dev;

    /**
     * The no-arg instance leaves p and dev null, so transform() returns null for it. build()
     * creates instances that are filled in.
     */
    public SnowthPredictionValue() { }
    public SnowthPredictionValue(SnowthNumericExData _d) {
        super(_d);
        p = d.getValue("p");
        dev = d.getValue("dev");
    }
    public SnowthPredictionValue build(SnowthNumericExData _d) {
        return new SnowthPredictionValue(_d);
    }
    /**
     * A deviation-scaled distance from the prediction. For example, in=12, p=10, dev=4 gives 0.5.
     * Returns null when p or dev is missing, or when dev is 0.
     */
    public Double transform(Double in) {
        if(p == null || dev == null || dev.doubleValue() == 0.0) return null;
        return (in - p) / dev;
    }
    /**
     * A non-empty selector returns that raw field of the data and ignores in.
     */
    public Double transform(Double in, String selector) {
        if(selector == null || selector.equals("")) return transform(in);
        return d.getValue(selector);
    }
}
