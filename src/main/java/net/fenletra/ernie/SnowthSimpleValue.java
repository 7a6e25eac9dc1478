/*
 * Ignores its input and returns the "v" value read from the SnowthNumericExData at construction;
 * build() makes one instance per data item. A selector other than empty or "v" reads that named
 * field instead.
 */
package net.fenletra.ernie;

import net.fenletra.snowth.SnowthNumericExData;

public class SnowthSimpleValue extends SnowthTransformValue {
    protected Double v;
    public SnowthSimpleValue() { }
    public SnowthSimpleValue(SnowthNumericExData _d) {
        super(_d);
        v = d.getValue("v");
    }
    public SnowthSimpleValue build(SnowthNumericExData _d) {
        return new SnowthSimpleValue(_d);
    }
    public Double transform(Double in) {
        return v;
    }
    public Double transform(Double in, String selector) {
        if(selector == null || selector.equals("") || selector.equals("v"))
            return transform(in);
        return d.getValue(selector);
    }
}
