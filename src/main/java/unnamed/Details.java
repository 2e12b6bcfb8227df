/*
 * Holds, as plain mutable fields, the switches and small values that decide how one slot computes
 * its code. The static-vector reader sets them directly and the code engine reads them. There are
 * no checks or defaults beyond Java's false and zero.
 */
package unnamed;

/**
 * How a slot computes its code (read by OcraEngine); filled from the static vector, see
 * ActivationData.
 */
public final class Details {
    public boolean textMode;
    public boolean blockMode;
    public boolean checksumEnabled;
    public boolean hmacRound;
    public boolean useTime;
    public boolean timeTail;
    public boolean timeHead;
    public boolean timeBased;
    public boolean repeatLast;
    public boolean counterEnabled;
    public boolean dualPass;
    public boolean xorFirst;
    public boolean xorSecond;
    public boolean swapHalves;
    public boolean digitPrefix;
    public boolean digitSuffix;
    public boolean altCipher;
    public boolean doubleKey;
    public boolean forwardOnly;
    public byte alphabet;
    public long timeStep;
    public byte zeroPad;
    public byte padHigh;
    public byte padLow;
}
