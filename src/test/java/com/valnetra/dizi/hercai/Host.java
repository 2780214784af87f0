package com.valnetra.dizi.hercai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Does the device's part for the app under Robolectric: binds and runs its services as Android
 * would, and tells the MediaPlayer stand-in the tracks it may play.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;

    Host() throws Exception {
        TestSupport.freshBroadcasts();
        Audio284681_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Assets are told apart by where they start in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audio284681_track_files);
        String[] types = res.getStringArray(R.array.Audio284681_track_types);
        for (int i = 0; i < files.length; i++) {
            playable(files[i], AudioItem.Type.valueOf(types[i]));
        }
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        for (String action : new String[] {"START", "PLAY"}) {
            bindable(new Intent("com.example.dizi.hercai.audio.action." + action, null, app, AudioService.class), player);
        }
        bindable(new Intent(app, AudioCacheService.class), cache);
    }

    private void bindable(Intent intent, android.app.Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The data source the player stand-in sees for a track. */
    String source(String file, AudioItem.Type type) throws IOException {
        if (type != AudioItem.Type.ASSET) {
            return file;
        }
        try (AssetFileDescriptor fd = app.getAssets().openFd(file)) {
            return "asset@" + fd.getStartOffset();
        } catch (java.io.FileNotFoundException absent) {
            return file;
        }
    }

    void playable(String file, AudioItem.Type type) throws IOException {
        int millis = type.isLiveStream() ? 3600000 : 3000;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source(file, type)), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    static final String ID = "Audio284681/playlist_771181_622955_284681";
    ActivityController<Audio284681> controller;
    Audio284681 screen;

    /** A list of these tracks: file and type, in pairs; titled "Track n" and described "About track n". */
    Playlist tracks(String... fileAndType) throws IOException {
        int n = fileAndType.length / 2;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = fileAndType[2 * i];
            types[i] = fileAndType[2 * i + 1];
            titles[i] = "Track " + i;
            descriptions[i] = "About track " + i;
            playable(files[i], AudioItem.Type.valueOf(types[i]));
        }
        return new Playlist.PlaylistExpander(ID, "Tracks").expand(files, titles, descriptions, types).build();
    }

    /** Opens the screen as the launcher does, after saving this list where the screen loads it from. */
    Audio284681 launch(Playlist saved) throws Exception {
        if (saved != null) {
            try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio284681_playlist.json", 0))) {
                new Playlist.PlaylistIo(saved).write(out);
            }
        }
        controller = Robolectric.buildActivity(Audio284681.class).setup();
        screen = controller.get();
        run();
        return screen;
    }

    /** Chooses a context-menu item: group is the action, the item id the track. */
    void select(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the services the app started, in order, until none is left. */
    void run() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                player.onStartCommand(intent, 0, round);
            } else if (service == AudioCacheService.class) {
                // The stand-in lists binds among starts; Android hands only starts (with an action) on.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, round);
                }
            } else {
                handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get(), intent);
            }
        }
    }
}
