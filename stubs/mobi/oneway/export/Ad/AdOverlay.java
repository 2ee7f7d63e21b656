// Stand-in helper of the full-screen ad SDK stand-in: the solid placeholder view its full-screen ads are
// shown as, laid over the activity's content, with the ad title and a close control.
package mobi.oneway.export.Ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a dimmed full-screen frame that holds a coloured body with the title and a status line,
 * and a close label in the top end corner. addTo lays the frame over the activity's content.
 * onAttached fires only on the first attach, and a click on the body reports onClicked. The close
 * label removes the frame before it reports onClosed. The image URL is only stored as the body's
 * tag, and no image is ever loaded.
 */
final class AdOverlay {

    /**
     * Events of the overlay.
     */
    interface Listener {
        void onAttached();

        void onClicked();

        void onClosed();
    }

    private final FrameLayout root;
    private final TextView status;

    AdOverlay(Activity activity, String title, String imageUrl, int color, final Listener listener) {
        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        root.setClickable(true);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(color);
        body.setGravity(Gravity.CENTER);
        body.setContentDescription(title);
        body.setTag(imageUrl);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        body.addView(titleView);
        status = new TextView(activity);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        body.addView(status);
        FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(body, bodyParams);

        TextView close = new TextView(activity);
        close.setText("X");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        root.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));

        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClicked();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
                listener.onClosed();
            }
        });
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean attached;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (!attached) {
                    attached = true;
                    listener.onAttached();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /**
     * Lays the overlay over the activity's content.
     *
     * @return false if the activity has no content view
     */
    boolean addTo(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return false;
        }
        content.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    void setStatus(String text) {
        status.setText(text);
    }

    void remove() {
        if (root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }
}
