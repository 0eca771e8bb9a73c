package com.selnoren.app97;

import android.os.AsyncTask;

/**
 * The screens' running track-info lookup: an OnlineInfoTask, AssetInfoTask or StreamInfoTask,
 * kept so that it can be cancelled. Results reach the callbacks on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
