package com.dalnolia.djremixsalamtresnofullbass;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here, where Robolectric is its host (the README's start command, beside the
 * stubs/ track host): starts the launcher activity, does the host's part for the services it
 * starts, prints the tracks it shows, and taps each to print its info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        final Audioplayer_1607559353_228f0e4c58 player =
                Robolectric.buildActivity(Audioplayer_1607559353_228f0e4c58.class).setup().get();
        final RecyclerView trackList = (RecyclerView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        Host host = new Host();
        host.runUntil(() -> trackList.getChildCount() > 0);
        for (int i = 0; i < trackList.getChildCount(); i++) {
            View track = trackList.getChildAt(i);
            System.out.println(((TextView) track.findViewById(android.R.id.text1)).getText() + " - "
                    + ((TextView) track.findViewById(android.R.id.text2)).getText());
            player.showingInfo = false;
            player.errorMessage = null;
            track.performClick();
            host.runUntil(() -> player.showingInfo || player.errorMessage != null);
            System.out.println(player.showingInfo
                    ? "    " + ((TextView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString().replace("\n", "; ")
                    : "    " + player.errorMessage);
        }
    }
}
