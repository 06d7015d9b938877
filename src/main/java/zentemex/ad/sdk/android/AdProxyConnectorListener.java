package zentemex.ad.sdk.android;

/**
 * Hears how one AdProxyConnector's download ended.
 */
public interface AdProxyConnectorListener
{

    /**
     * Called on the connector's own thread, not the UI thread.
     */
    public abstract void onAssetLoaded(AdProxyConnector connector);

    public abstract void onAssetError(AdProxyConnector connector, Exception exception);
}
