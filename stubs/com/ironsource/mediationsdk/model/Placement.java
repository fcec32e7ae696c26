// Stand-in for the IronSource ad SDK: the placement of a rewarded video.
package com.ironsource.mediationsdk.model;

/**
 * Unlike the SDK's placement, this has no reward name or amount.
 */
public class Placement {
}
