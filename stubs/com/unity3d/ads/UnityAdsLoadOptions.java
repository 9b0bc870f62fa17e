// Stand-in for Unity Ads' UnityAdsLoadOptions: a load with no options.
package com.unity3d.ads;

public class UnityAdsLoadOptions {
}
