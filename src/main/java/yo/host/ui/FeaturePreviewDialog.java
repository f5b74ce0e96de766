package yo.host.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import java.util.Locale;

import rs.lib.android.ui.DisplayUtil;
import rs.lib.locale.Platform;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;

/**
 * Shows a feature of the full version to a free user, at once when made. The feature can be
 * opened while preview days are left, or after an ad once they are over (when ad owners are
 * given); the other way is buying the full version.
 */
public class FeaturePreviewDialog {
    private final Activity activity;
    private final int purchaseSource;
    private final AlertDialog dialog;
    private final ImageView imageView;
    private final TextView daysView;
    private int daysLeft;
    private RewardedVideoOwner rewardedVideoOwner;
    private InterstitialOwner interstitialOwner;
    private OpenListener openListener;

    public FeaturePreviewDialog(Activity activity, String title, String text, int purchaseSource) {
        this.activity = activity;
        this.purchaseSource = purchaseSource;
        int padding = DisplayUtil.dpToPx(activity, 16);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, 0);
        imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        content.addView(imageView);
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setPadding(0, padding, 0, 0);
        content.addView(textView);
        daysView = new TextView(activity);
        daysView.setGravity(Gravity.CENTER_HORIZONTAL);
        daysView.setPadding(0, padding / 2, 0, 0);
        content.addView(daysView);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(Platform.translate("Open"), (DialogInterface d, int which) -> onOpenClick())
                .setNeutralButton(Platform.translate("Get Full Version"), (DialogInterface d, int which) -> PurchaseLauncher.launch(activity, purchaseSource))
                .create();
        dialog.show();
        update();
    }

    public void setImage(int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * A newer image from the web: url + ".png", or url + "_" + lang + ".png" for users of that
     * language. The bundled image stays when it can't be had.
     */
    public void setImageUrl(String url, String lang) {
        boolean localized = lang != null && lang.equals(Locale.getDefault().getLanguage());
        Picasso.get().load(url + (localized ? "_" + lang : "") + ".png").noPlaceholder().into(imageView);
    }

    public void setDaysLeft(int days) {
        daysLeft = days;
        update();
    }

    public void setAdOwners(RewardedVideoOwner rewardedVideoOwner, InterstitialOwner interstitialOwner) {
        this.rewardedVideoOwner = rewardedVideoOwner;
        this.interstitialOwner = interstitialOwner;
        if (!isAdLoaded()) {
            if (!rewardedVideoOwner.isLoading()) rewardedVideoOwner.load();
            if (!interstitialOwner.isLoading()) interstitialOwner.load();
        }
        update();
    }

    public void setOnOpenListener(OpenListener listener) {
        openListener = listener;
    }

    private boolean isAdLoaded() {
        return rewardedVideoOwner != null && rewardedVideoOwner.isLoaded() || interstitialOwner != null && interstitialOwner.isLoaded();
    }

    /**
     * Open needs preview days left, or an ad ready once they are over.
     */
    private void update() {
        boolean adsOffered = rewardedVideoOwner != null || interstitialOwner != null;
        daysView.setText(daysLeft > 0 ? Platform.translate("Days left") + ": " + daysLeft : adsOffered ? Platform.translate("Watch a video to open") : "");
        Button open = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (open != null) open.setEnabled(daysLeft > 0 || adsOffered && isAdLoaded());
    }

    private void onOpenClick() {
        if (openListener != null) openListener.onOpen();
    }

    public interface OpenListener {
        void onOpen();
    }
}
