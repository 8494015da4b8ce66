package com.fenvivo.kompilasilaguregeska;

import android.widget.Toast;

    /**
     * Removes dialog 3 and shows a long toast. No track info dialog follows.
     */
    final class TrackInfoErrorTask implements Runnable
    {
        final Audio273131 owner;
        TrackInfoErrorTask(Audio273131 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
