/*
 * Carries the reply to a password-reset request; Gson maps the JSON key email_sent onto a flag
 * telling whether the reset email went out.
 */
package pro.theboard.network.data.models.auth;

import com.google.gson.annotations.SerializedName;

public class ForgotPasswordModel {

    @SerializedName("email_sent")
    private boolean isEmailSentSuccessfully;

    public boolean isEmailSentSuccessfully() {
        return isEmailSentSuccessfully;
    }

    public void setEmailSentSuccessfully(boolean emailSentSuccessfully) {
        isEmailSentSuccessfully = emailSentSuccessfully;
    }
}
