// Stand-in for the in-app billing client's result (the billing service is not rebuilt): a
// response code and a message, plain data for the JSON that Unity gets.
package jp.android.trivialdrive.util;

public class IabResult {

    private final int response;
    private final String message;

    /**
     * Kept as given; the real class appends the response description.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
