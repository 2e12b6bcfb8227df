/*
 * Rebuilds the default curve parameters from their encoded sequence, re-encodes them and checks
 * two values of the field identifier at element 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Curve parameters read from their encoded sequence and encoded again. */
public class CurveParametersTest {
    @Test
    public void parsedParametersEncodeTheirField() {
        CurveParameters given = new DefaultCurveParams().getParameters();
        CurveParameters parsed = new CurveParameters((EncodedSequence) given.toASN1Primitive());
        FieldIdentifier field = (FieldIdentifier) ((EncodedSequence) parsed.toASN1Primitive()).get(1);
        assertEquals(208, field.value(0));
        assertEquals(83, field.value(3));
    }
}
