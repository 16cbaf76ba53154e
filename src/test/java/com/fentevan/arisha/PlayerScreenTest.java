/*
 * Drives the player activity through Robolectric, with ServiceRunner executing the services it
 * starts. On a first launch no playlist file exists, so the tracks come from the expanded resource
 * arrays and are saved. A recreated activity then reads the saved file. Helpers read the track
 * list's rows and the text of the info dialog that a row click opens.
 */
package com.fentevan.arisha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private final ServiceRunner services = new ServiceRunner();
    private ActivityController<Audioplayer_1592743318_7545e7790b> controller;

    private Audioplayer_1592743318_7545e7790b start() {
        controller = Robolectric.buildActivity(Audioplayer_1592743318_7545e7790b.class).setup();
        return controller.get();
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.tracks);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(((TextView) list().getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /** Runs until the tracks are listed and the manager, done saving, has stopped. */
    private void awaitTracks() {
        // Three rows alone is not enough: the manager must also have stopped, so the save is done
        // before the next step.
        services.runUntil(() -> rows().size() == 3
                && services.get(Audioplayer_1592743318_7545e7790b_PlaylistManager.class) == null);
    }

    private String trackInfo(int row) {
        list().getChildAt(row).performClick();
        // Waits past the progress dialog to the dialog that holds the info.
        services.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void listsExpandedTracksThenSavedOnes() {
        start();
        awaitTracks();
        assertEquals(Arrays.asList("First Light", "River Song", "Night Train"), rows());
        controller.recreate();
        awaitTracks();
        // After recreate the file is found and current, so the manager reports FRESH.
        assertEquals(PlaylistStatus.FRESH,
                Audioplayer_1592743318_7545e7790b_PlaylistManager.readStatus(controller.get()));
    }

    @Test
    public void showsTrackInfo() {
        start();
        awaitTracks();
        assertEquals("Title: First Light\nArtist: Arisha Ensemble\nAlbum: First Recordings\n"
                + "Description: Recorded at dawn\nComment: \nSource: first_light.mp3", trackInfo(0));
        // Fields a track lacks show as empty text.
        assertEquals("Title: Night Train\nArtist: \nAlbum: \nDescription: \nComment: \n"
                + "Source: night_train.mp3", trackInfo(2));
        assertTrue(controller.get().findViewById(R.id.track_info).isEnabled());
        // Without the file, info for a row cannot be fetched and a toast shows the error.
        controller.get().deleteFile("playlist.json");
        list().getChildAt(1).performClick();
        String error = controller.get().getString(R.string.unable_to_get_track_info);
        services.runUntil(() -> ShadowToast.showedToast(error));
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void showsManagerError() throws Exception {
        // A one-byte file that is not JSON makes the load fail.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("playlist.json", 0)) {
            out.write('x');
        }
        TextView message = start().findViewById(R.id.message);
        services.runUntil(() -> message.length() > 0);
        // The message is R.string.playlist_error filled in with the status name.
        assertEquals("Unable to get the playlist (ERROR_LOADING)", message.getText().toString());
    }

    @Test
    public void landscapeShowsMoreColumns() {
        start();
        int portrait = ((GridLayoutManager) list().getLayoutManager()).getSpanCount();
        // Switches the qualifiers to landscape, then starts a new activity.
        RuntimeEnvironment.setQualifiers("+land");
        start();
        GridLayoutManager grid = (GridLayoutManager) list().getLayoutManager();
        int landscape = grid.getSpanCount();
        assertTrue(landscape > portrait);
        ViewGroup parent = (ViewGroup) list().getParent();
        RecyclerView list = list();
        // Detaching and re-attaching the list must not reset its column count.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(landscape, grid.getSpanCount());
    }
}
