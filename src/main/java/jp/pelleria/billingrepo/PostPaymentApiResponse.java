/*
 * Reply body of the payment POST; isSuccess just reads the success flag.
 */
package jp.pelleria.billingrepo;

public class PostPaymentApiResponse {
    public boolean success;
    public String message;
    public String chargeId;
    public int err_code;
    public boolean isSuccess() {
        return success;
    }

}
