package com.selnoren.app97;

/**
 * Passes the result of an online info lookup for one item back to the owning activity.
 */
final class Audio267018$16 implements com.selnoren.app97.OnlineInfoTask.Callback {

    final Audio267018 owner;
    final AudioItem item;

    Audio267018$16(Audio267018 audio267018, AudioItem item) {
        owner = audio267018;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcast)
    {
        // The item captured at construction goes with the info so the owner knows which entry it
        // belongs to.
        owner.handleShoutcastInfo(item, shoutcast);
    }

    @Override
    public final void onError(String lastErrorPage, int errorTypeIndex)
    {
        // Only these error types keep the returned page
        switch (errorTypeIndex)
        {
            case -3:
            case -1:
                owner.lastErrorPage = lastErrorPage;
                break;
            default:
                break;
        }
    }
}
