/*
 * Tests a slot in two steps: isSupported requires everything isValid does plus isSealed, and a
 * null slot or one that is not a ChallengePolicy fails both.
 */
package unnamed;

/**
 * Checks on a token's slot (crypto application) before a code is computed with it.
 */
public final class SlotChecks {
    private SlotChecks() {
    }

    /** The slot exists and is active. */
    public static boolean isValid(PacketEntry slot) {
        return slot instanceof ChallengePolicy && ((ChallengePolicy) slot).isChecked();
    }

    /** The slot is active and sealed (verified), so it can derive a shared secret. */
    public static boolean isSupported(PacketEntry slot) {
        return isValid(slot) && slot.isSealed();
    }
}
