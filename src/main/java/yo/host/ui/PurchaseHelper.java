package yo.host.ui;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import rs.lib.locale.Platform;

import yo.host.HostApp;

/**
 * The ways to the full version: the purchase flow, the store page, and the screen a user who
 * already bought it sees.
 */
public class PurchaseHelper {
    /**
     * The feature number the store page is told about for the sale.
     */
    public static final int SOURCE_SALE = 5;

    public static void openPurchase(Activity activity, boolean fromSale) {
        if (activity == null) return;
        if (HostApp.getInstance().getComponent().getBilling().isPurchased()) {
            showPurchaseScreen(activity, fromSale);
            return;
        }
        openStore(activity);
    }

    public static void openStore(Activity activity) {
        PurchaseLauncher.launch(activity, SOURCE_SALE);
    }

    /**
     * Tells a user who has the full version so; from the sale it also says the sale is not for them.
     */
    public static void showPurchaseScreen(Context context, boolean fromSale) {
        String message = Platform.translate("Full Version");
        if (fromSale) {
            message += "\n" + Platform.translate("You already have the full version");
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(Platform.translate("OK"), null)
                .show();
    }
}
