/*
 * Saves a challenge into the current flow's value map only when the activation token needs one, so
 * a later request can read it back under the same key.
 */
package unnamed;

/**
 * Keeps the challenge an activation code was computed with, so the request that sends the code
 * (ActivationFlow.sendActivation) carries the same challenge.
 */
public final class ChallengeStore {
    private ChallengeStore() {
    }

    /** Stores a non-empty challenge under CHALLENGE_KEY of the current flow when the token asks for one. */
    public static void store(ActivationData token, String challenge) {
        // For a null token, a zero challenge length or an empty challenge, nothing is written, so
        // any older value under the key stays.
        if (token != null && token.getChallengeLength() > 0 && !ActivationUtils.isEmpty(challenge)) {
            AbstractFlowManager.getInstance().getCurrentFlow().getValues().put("CHALLENGE_KEY", challenge);
        }
    }
}
