/*
 * Exposes the response's success flag through getStatus; the flag is false when the JSON omits it.
 */
package pro.theboard.network.data.models.retrofit;

public class StatusResponse {

    private boolean success;

    public boolean getStatus() {
        return success;
    }
}
