package com.selnoren.app97;

/**
 * Passes the result of an online info lookup for one item back to the owning activity.
 */
final class Audio267017$16 implements OnlineInfoTask.Callback {

    final Audio267017 owner;
    final AudioItem item;

    Audio267017$16(Audio267017 audio267017, AudioItem item) {
        owner = audio267017;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcast)
    {
        // The item captured at construction is passed along so the owner can tell which entry the
        // info belongs to.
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
