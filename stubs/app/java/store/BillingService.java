package store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the app store's billing service, which can't be had here. Setup always succeeds.
 * Every purchase answers unpaid, unless a test's own call to approveNextPurchase() lets the next
 * one go through. Answers arrive later on the main thread, as the store's do.
 */
public class BillingService {
    public interface Listener {
        void onFinished(boolean purchased, String error);
    }

    private static boolean nextPurchaseApproved;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingService(Context context) {
    }

    /** For tests only: the next purchase is paid. */
    public static void approveNextPurchase() {
        nextPurchaseApproved = true;
    }

    public void startSetup(final Listener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(false, "");
            }
        });
    }

    public void purchase(Activity activity, String sku, String payload, final Listener listener) {
        final boolean paid = nextPurchaseApproved;
        nextPurchaseApproved = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(paid, paid ? "" : "Payment not completed");
            }
        });
    }
}
