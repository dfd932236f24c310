package pro.theboard.network.data.models;

/**
 * A support request sent by the user: the reply address, the report text and the reason chosen
 * for it (message).
 */
public class Report {

    /**
     * No field carries SerializedName, so the JSON keys are email, report and message as written
     * here.
     */
    private String email;
    private String report;
    private String message;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
