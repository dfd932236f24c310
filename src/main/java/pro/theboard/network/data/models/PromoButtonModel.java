/*
 * Plain holder for two button labels, each with a getter and setter, and a numeric input limit
 * that is only read, through getInputLimit.
 */
package pro.theboard.network.data.models;

public class PromoButtonModel {

    private String okLabel;
    private String deleteLabel;
    private int inputLimit;


    public String getOkLabel() {
        return okLabel;
    }

    public String getDeleteLabel() {
        return deleteLabel;
    }

    public int getInputLimit(){
        return inputLimit;
    }

    public void setOkLabel(String okLabel) {
        this.okLabel = okLabel;
    }

    public void setDeleteLabel(String deleteLabel) {
        this.deleteLabel = deleteLabel;
    }
}
