// Stand-in for Unity Ads' UnityAdsShowOptions: a show with no options.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
