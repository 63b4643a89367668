// Stand-in for Unity's player activity, which a game build gets from Unity itself. It only keeps
// track of the activity on screen and tells the bridge when it is destroyed.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.game.iesdk.AdTool;

public class UnityPlayerActivity extends Activity {
    private static UnityPlayerActivity sCurrentActivity;

    public static UnityPlayerActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike Unity's activity, no player view is created here, so android.R.id.content holds
        // only what the bridge adds.
        super.onCreate(savedInstanceState);
        sCurrentActivity = this;
    }

    @Override
    protected void onDestroy() {
        AdTool.onHostActivityDestroy();
        if (sCurrentActivity == this) {
            sCurrentActivity = null;
        }
        super.onDestroy();
    }
}
