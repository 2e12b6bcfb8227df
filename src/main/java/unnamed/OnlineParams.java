/*
 * Holds the single user id string of an online activation, fixed at construction and read back by
 * getUserId.
 */
package unnamed;

/**
 * What the online activation keeps between the user id screen (12) and the password screen (29).
 */
public final class OnlineParams {
    private final String userId;

    public OnlineParams(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
