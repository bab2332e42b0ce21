// Stand-in for the points-wall ad SDK: it keeps a local balance that starts unpaid (0 points)
// and that only a test's own call to setPoints changes; no ad service is reached.
package com.uucun.adsdk;

import android.content.Context;
import android.widget.Toast;

public class UUAppConnect
{
	private static UUAppConnect sInstance = null;
	private Context mContext = null;
	private int mPoints = 0;
	private final String mUnit = "金币";

	public static synchronized UUAppConnect getInstance(Context context)
	{
		if (sInstance == null) sInstance = new UUAppConnect();
		sInstance.mContext = context;
		return sInstance;
	}

	public void initSdk() {}

	// For tests only: the balance the wall would have credited.
	public void setPoints(int points) {mPoints = points;}

	public void getPoints(UpdatePointListener listener)
	{
		listener.onSuccess(mUnit, mPoints);
	}

	public void spendPoints(int amount, UpdatePointListener listener)
	{
		if (amount > mPoints)
		{
			listener.onError("余额不足");
			return;
		}
		mPoints -= amount;
		listener.onSuccess(mUnit, mPoints);
	}

	public void showOffers()
	{
		Toast.makeText(mContext, "积分墙（替身）：没有可用的任务", Toast.LENGTH_SHORT).show();
	}
}
