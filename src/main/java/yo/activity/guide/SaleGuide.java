/*
 * Offers a discounted full version in a dialog, unless billing reports it already purchased, in
 * which case the purchase screen is shown instead. The dialog's banner URL is built from the
 * discount and the UI language. The main fragment is blocked while the dialog is open, and
 * dismissal unblocks it and finishes the guide. Cancelling reads the Remind Me Later checkbox and,
 * when it is ticked, stores the next reminder time in `ReminderOptions` and doubles the stored
 * delay.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import rs.lib.Logger;
import rs.lib.locale.Platform;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.host.HostApp;
import yo.host.config.options.GeneralOptions;
import yo.host.config.options.ReminderOptions;
import yo.host.ui.ImageLoader;
import yo.host.ui.PurchaseHelper;

public class SaleGuide extends Guide {
    private boolean remindMe;
    private boolean isFirstLaunch;

    public SaleGuide(GuideHost host) {
        super(host);
        this.remindMe = false;
    }

    @Override
    protected void launch() {
        this.checkAndShow();
    }

    private void checkAndShow() {
        if (HostApp.getInstance().getComponent().getBilling().isPurchased()) {
            PurchaseHelper.showPurchaseScreen(MainFragments.current().getContext(), true);
            return;
        }
        this.showSaleDialog();
    }

    private void showSaleDialog() {
        // True only when the stored reminder value is 0; the value is then overwritten with -1.
        this.isFirstLaunch = ReminderOptions.getLong(ReminderOptions.KEY_REMIND) == 0;
        ReminderOptions.setLong(ReminderOptions.KEY_REMIND, -1);
        final View layout = LayoutInflater.from(this.getContext()).inflate(R.layout.sale_dialog_layout, null);
        long discount = HostApp.getInstance().getSaleInfo().getDiscountPercent();
        ((TextView) layout.findViewById(R.id.name)).setText("WeatherPane - " + Platform.translate("Full Version"));
        ((TextView) layout.findViewById(R.id.sale)).setText(Platform.translateFormat("Sale! {0}% off", "" + discount));
        TextView summaryView = (TextView) layout.findViewById(R.id.summary);
        String translatedSummary = Platform.translate("No ads, no limitations, all landscapes available") + "\n- " + Platform.translate("Forecast in notification area");
        // The single default summary line is replaced by a three-item bulleted list only when
        // "Forecast in notification area" has a translation.
        if (Platform.findTranslation("Forecast in notification area") != null) {
            translatedSummary = "- " + Platform.translate("No advertising") + "\n- " + Platform.translate("All landscapes available") + "\n- " + Platform.translate("Forecast in notification area");
        }
        summaryView.setText(translatedSummary);
        final CheckBox alertCheckBox = (CheckBox) layout.findViewById(R.id.alert_checkbox);
        alertCheckBox.setVisibility(View.VISIBLE);
        alertCheckBox.setChecked(true);
        alertCheckBox.setText(Platform.translate("Remind Me Later"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getApp().getContext());
        builder.setView(layout).setCancelable(true);

        final Dialog dialog = builder.create();

        final Button buy = (Button) layout.findViewById(R.id.add_button);
        buy.setText(Platform.translate("Get Full Version"));
        buy.setOnClickListener( (view) -> this.onBuyClicked(dialog, view) );

        final ImageView imageView = (ImageView) layout.findViewById(R.id.image);
        // Unlike the buy button, tapping the banner records the checkbox state before opening the
        // store.
        imageView.setOnClickListener( (view) -> this.onGetFullVersionClicked(alertCheckBox, dialog, view) );
        // Built as `sale<discount>/<language>.png`. For example, a 30% discount in German gives
        // `sale30/de.png`, Ukrainian maps to `ru.png`, and a language outside the list, such as
        // "nl", falls back to `en.png`.
        String path = "http://weatherpane.example/img/forever/sale" + discount;
        String language = Platform.normalizeLanguage(Platform.getLanguage());
        if ("uk".equals(language)) {
            // Ukrainian uses the Russian banner
            language = "ru";
        }
        String supportedLanguagesString = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr";
        if (!StringUtils.containsString(supportedLanguagesString.split(","), language)) {
            language = "en";
        }
        path += "/" + language + ".png";
        ImageLoader.loadInto(MainFragments.current().getActivity(), path, R.drawable.ic_yowindow, imageView);
        dialog.setCanceledOnTouchOutside(true);
        // On Android cancel fires before dismiss, so `applyRemindMe` runs before
        // `onSaleDismissed`. Buying through either control only dismisses, so no reminder is
        // stored.
        dialog.setOnCancelListener( (di)-> this.onSaleCancelled(alertCheckBox, di) );
        dialog.setOnDismissListener( (di)->this.onSaleDismissed(alertCheckBox, di) );
        // Paired with `endBlocking` in `onSaleDismissed`, which every close path reaches.
        MainFragments.current().beginBlocking();
        dialog.show();
    }

    private void onBuyClicked(Dialog dialog, View v) {
        openPurchase();
        dialog.dismiss();
    }

    private void onGetFullVersionClicked(CheckBox alertCheckBox, Dialog dialog, View view) {
        remindMe = alertCheckBox.isChecked();
        openPurchase();
        dialog.dismiss();
    }

    private void onSaleCancelled(CheckBox alertCheckBox, DialogInterface dialog) {
        remindMe = alertCheckBox.isChecked();
        applyRemindMe();
    }

    private void onSaleDismissed(CheckBox alertCheckBox, DialogInterface dialog) {
        this.remindMe = alertCheckBox.isChecked();
        MainFragments.current().endBlocking();
        this.finishGuide();

    }



    private void openPurchase() {
        PurchaseHelper.openStore(MainFragments.current().getActivity());
    }

    /**
     * The reminder time uses the delay stored before it doubles. For example, a stored delay of
     * one day sets the reminder to now plus one day and stores two days; the next skip waits two
     * days and stores four.
     */
    private void applyRemindMe() {
        Logger.logDebug("skipped, remindMe=" + remindMe);
        if (remindMe) {
            long now = GeneralOptions.getNowMs();
            long delay = ReminderOptions.getDelay(ReminderOptions.KEY_REMIND);
            // Each skip doubles the delay before the next reminder
            ReminderOptions.setDelay(ReminderOptions.KEY_REMIND, delay * 2);
            long time = now + delay;
            ReminderOptions.setLong(ReminderOptions.KEY_REMIND, time);
        }
        this.complete();
    }

}
