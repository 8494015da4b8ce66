package com.fenvivo.kompilasilaguregeska;

import android.os.AsyncTask;

/**
 * The common type of the tasks that fetch what the track-info sheet shows, so a screen can keep
 * the running one in one field and cancel it. A cancelled task calls back no more.
 */
abstract class AsyncInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
