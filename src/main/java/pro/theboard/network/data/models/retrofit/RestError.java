/*
 * Holds the message Gson reads from the error key of a failed REST response.
 */
package pro.theboard.network.data.models.retrofit;

import com.google.gson.annotations.SerializedName;

public class RestError {

    @SerializedName("error")
    private String error;

    public String getErrorMessage(){
        return error;
    }
}
