package zenlevex.nfcard.otp.api;

/**
 * Callbacks of the NFC OTP card tasks. onUiChange runs on the UI thread before the task starts;
 * onResult gets the status (0 for success, otherwise the card or transport error code) and the
 * task's result.
 */
public interface ApiAsyncTaskListener<T> {

    void onUiChange();

    void onResult(int status, T result);
}
