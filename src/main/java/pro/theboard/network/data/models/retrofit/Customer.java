package pro.theboard.network.data.models.retrofit;

/**
 * Credentials sent to sign in or sign up. The anonymous sign-in sends one with both left null.
 */
public class Customer {

    /**
     * Both fields go out under these names. The anonymous sign-in leaves them null.
     */
    private String email;
    private String password;

    public Customer() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
