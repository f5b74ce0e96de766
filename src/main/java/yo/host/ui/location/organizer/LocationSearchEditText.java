package yo.host.ui.location.organizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The search field. Back pressed while the soft keyboard is up closes the keyboard; the listener
 * is told so the panel knows the keyboard is gone.
 */
public class LocationSearchEditText extends AppCompatEditText {
    public interface OnEditTextImeBackListener {
        void onImeBack(LocationSearchEditText ctrl, String text);
    }

    private OnEditTextImeBackListener myImeBackListener;

    public LocationSearchEditText(Context context) {
        super(context);
    }

    public LocationSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationSearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
        myImeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && myImeBackListener != null) {
            myImeBackListener.onImeBack(this, getText() == null ? "" : getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
