/*
 * Shows short, horizontally centered image toasts in response to message codes 100 to 107 and
 * ignores any other code. Codes 100 and 102 show a first frame and post 101 or 103 half a second
 * later, which swaps the image inside the toast already on screen. Codes 104 to 107 show a single
 * frame. The delayed step depends on imageView, which showToast sets.
 */
package com.galsario.remote.session.toolbar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import com.galsario.enterprise.CACHATTO2.R;

public final class ToastHandler extends Handler {
    /**
     * View inside the most recent toast. If another showToast runs before a delayed 101 or 103
     * arrives, the update lands on the newer toast's image.
     */
    private ImageView imageView;

    private Toast toast = null;

    private final Context context;

    public ToastHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                showToast(R.drawable.toast_sharp_to_smooth_01);
                // Runs 500 ms later on this handler's thread and reaches case 101. The toast must
                // still be visible for the change to be seen.
                sendEmptyMessageDelayed(101, 500);
                break;
            }
            case 101: {
                updateImage(R.drawable.toast_sharp_to_smooth_02);
                break;
            }
            case 102: {
                showToast(R.drawable.toast_smooth_to_sharp_01);
                sendEmptyMessageDelayed(103, 500);
                break;
            }
            case 103: {
                updateImage(R.drawable.toast_smooth_to_sharp_02);
                break;
            }
            case 104: {
                showToast(R.drawable.toast_switchto_lock_orientation);
                break;
            }
            case 105: {
                showToast(R.drawable.toast_switchto_unlock_orientation);
                break;
            }
            case 106: {
                showToast(R.drawable.toast_mute);
                break;
            }
            case 107: {
                showToast(R.drawable.toast_unmute);
                break;
            }
            default:
                break;
        }
    }

    private void showToast(int resId) {
        imageView = new ImageView(context);
        imageView.setImageResource(resId);
        toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setView(imageView);
        toast.show();
    }

    private void updateImage(int resId) {
        imageView.setImageResource(resId);
    }
}
