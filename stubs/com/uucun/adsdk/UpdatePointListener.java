// Stand-in for the points-wall ad SDK's listener: the members that the app calls.
package com.uucun.adsdk;

public interface UpdatePointListener
{
	void onError(String err);
	void onSuccess(String unit, int total);
}
