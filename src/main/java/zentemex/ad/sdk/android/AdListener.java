/*
 * Callbacks a MasAdView reports to on success or failure of first and refreshed ad loads.
 */
package zentemex.ad.sdk.android;

public interface AdListener
{

    public abstract void onReceiveAd(MasAdView ad);

    public abstract void onFailedToReceiveAd(MasAdView ad);

    public abstract void onReceiveRefreshedAd(MasAdView ad);

    public abstract void onFailedToReceiveRefreshedAd(MasAdView ad);
}
