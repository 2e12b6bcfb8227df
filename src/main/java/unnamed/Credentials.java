package unnamed;

/**
 * This class holds credentials (username password).
 */
final class Credentials {

    /** The username.*/
    String username;

    /** The password.*/
    String password;

    /**
     * Constructor.
     *
     * @param username the username.
     * @param password the password
     */
    public Credentials(String username, String password) {
        // Both values are stored as given; null is not rejected.
        this.username = username;
        this.password = password;
    }
}
