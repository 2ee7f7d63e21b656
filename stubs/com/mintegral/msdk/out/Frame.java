/*
 * Stand-in for the third-party ad SDK's Frame: a group of campaigns (never produced here).
 */
package com.mintegral.msdk.out;

public class Frame {
}
