/*
 * Stand-in for the third-party ad SDK's MTGMediaView: the media of a campaign, here a solid
 * placeholder showing the campaign's name. It plays no video, so the video options are taken and
 * not kept.
 */
package com.mintegral.msdk.nativex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mintegral.msdk.out.Campaign;

public class MTGMediaView extends FrameLayout {
    private TextView content;

    public MTGMediaView(Context context) {
        super(context);
        content = new TextView(context);
        content.setTextColor(Color.WHITE);
        content.setBackgroundColor(Color.rgb(0x33, 0x99, 0x66));
        content.setGravity(Gravity.CENTER);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAllowLoopPlay(boolean allow) {
    }

    public void setIsAllowFullScreen(boolean allow) {
    }

    public void setAllowVideoRefresh(boolean allow) {
    }

    public void setNativeAd(Campaign campaign) {
        content.setText(campaign == null ? "" : campaign.getAppName());
    }
}
