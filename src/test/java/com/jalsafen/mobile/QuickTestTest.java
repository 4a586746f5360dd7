package com.jalsafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickTestTest {
    /** The phone's files, as the system picker hands them out. */
    public static class PhoneFiles extends ContentProvider {
        static File folder;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            return name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".wav") ? "audio/wav" : "image/jpeg";
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Intent pick(GravesideArActivity screen, String button) {
        Host.click(screen, button);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        return picker.intent;
    }

    private static boolean playing(GravesideArActivity screen, String name) {
        MediaPlayer player = Host.field(Host.field(screen, "player"), name);
        return player != null && player.isPlaying();
    }

    @Test
    public void standsACutoutPhotoAndPlaysChosenMedia() throws Exception {
        PhoneFiles.folder = Files.createTempDirectory("phone").toFile();
        Host.writeImage(new File(PhoneFiles.folder, "photo.jpg").toPath(), java.awt.Color.WHITE, java.awt.Color.BLUE);
        Files.write(new File(PhoneFiles.folder, "face.mp4").toPath(), new byte[1024]);
        Files.write(new File(PhoneFiles.folder, "voice.wav").toPath(), new byte[1024]);
        Robolectric.setupContentProvider(PhoneFiles.class, "phone.files");
        JSObject quick = new JSObject();
        quick.put("graveId", "quick-test");
        Host host = new Host().call("open", quick);
        GravesideArActivity screen = host.screen(GravesideArActivity.class);

        Host.click(screen, "Play / Pause");
        assertTrue(Host.texts(screen).contains("No speaking media is ready"));

        Intent photoPicker = pick(screen, "Choose photo");
        shadowOf(screen).receiveResult(photoPicker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://phone.files/photo.jpg")));
        Host.waitFor(() -> Host.texts(screen).contains("Photo ready"));
        Bitmap cutout = Host.field(Host.field(screen, "renderer"), "bitmap");
        assertEquals(0, Color.alpha(cutout.getPixel(0, 0)));
        assertEquals(0, Color.alpha(cutout.getPixel(cutout.getWidth() - 1, cutout.getHeight() - 1)));
        assertEquals(255, Color.alpha(cutout.getPixel(cutout.getWidth() / 2, cutout.getHeight() / 2)));

        Uri video = Uri.parse("content://phone.files/face.mp4");
        Uri audio = Uri.parse("content://phone.files/voice.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, video), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, audio), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent mediaPicker = pick(screen, "Choose media");
        Intent chosen = new Intent();
        chosen.setClipData(new ClipData("media", new String[] {"video/mp4", "audio/wav"}, new ClipData.Item(video)));
        chosen.getClipData().addItem(new ClipData.Item(audio));
        shadowOf(screen).receiveResult(mediaPicker, Activity.RESULT_OK, chosen);
        Host.frame(screen);
        Host.click(screen, "Play / Pause");
        Host.waitFor(() -> playing(screen, "videoPlayer") && playing(screen, "audioPlayer"));
    }
}
