// Stand-in for the splash ad SDK's rewarded video ad class; the project only probes that it exists.
package com.sigmob.windad.rewardedVideo;

public class WindRewardedVideoAd {
}
