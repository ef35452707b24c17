package com.tutk.p2p.permission;

import com.tutk.libTUTKMedia.inner.OnCheckListener;
import com.tutk.p2p.utils.P2PLogUtils;

/**
 * Licence check of the P2P layer: runs libTUTKMedia's check and logs its answer.
 */
public final class PermissionCheck {

    private static final String TAG = "PermissionCheck";

    public static void check() {
        com.tutk.libTUTKMedia.permission.PermissionCheck.check("TUTKP2P", new OnCheckListener() {
            @Override
            public void result(int status, long value, String msg) {
                // Nothing acts on the answer here; status, value and msg are only logged.
                P2PLogUtils.i(TAG, "check returns " + status + " endtime " + value + " msg " + msg);
            }
        });
    }
}
