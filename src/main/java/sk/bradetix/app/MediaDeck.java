/*
 * Wraps one ExoPlayer around a queue held as two index-aligned lists of URIs and display names.
 * The constructor restores source, volume and the queue from preferences. Every queue change goes
 * through load, which rebuilds the player's playlist, and then save, which writes the lists back
 * as a JSON array of uri/name objects. Playback starts only while the source is "local".
 */
package sk.bradetix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns the current local music queue, playback source, and persistence. */
final class MediaDeck {
  final ExoPlayer music;
  /**
   * uris and names must stay the same length and aligned by index; load and save read both by the
   * same index.
   */
  final List<Uri> uris = new ArrayList<>();
  final List<String> names = new ArrayList<>();
  final SharedPreferences prefs;
  String source;

  MediaDeck(Context context, SharedPreferences storage) {
    prefs = storage;
    source = storage.getString("music_source", "local");
    music = new ExoPlayer.Builder(context).build();
    // The true flag asks the player to manage audio focus itself.
    music.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
    music.setVolume(storage.getFloat("music_volume", .7f));
    // Repeat-all loops the whole queue instead of stopping after the last item.
    music.setRepeatMode(Player.REPEAT_MODE_ALL);
    try {
      // The "[]" default makes a first run yield an empty queue.
      JSONArray saved = new JSONArray(storage.getString("music_queue", "[]"));
      for (int index = 0; index < saved.length(); index++) {
        JSONObject item = saved.getJSONObject(index);
        uris.add(Uri.parse(item.getString("uri")));
        names.add(item.getString("name"));
      }
      // load runs only after every saved entry parses; a malformed entry skips it.
      load();
    } catch (JSONException ignored) { }
  }

  void load() {
    List<MediaItem> items = new ArrayList<>();
    for (int index = 0; index < uris.size(); index++) {
      items.add(new MediaItem.Builder().setUri(uris.get(index))
          .setMediaMetadata(new MediaMetadata.Builder().setTitle(names.get(index)).build()).build());
    }
    // Replaces the player's whole playlist with the current list contents.
    music.setMediaItems(items);
    // An empty queue is never prepared, so play also guards on emptiness.
    if (!items.isEmpty()) music.prepare();
  }

  void replace(List<Uri> sourceUris, List<String> sourceNames) {
    // Playback is paused before the lists are replaced and reloaded.
    music.pause();
    uris.clear();
    names.clear();
    uris.addAll(sourceUris);
    names.addAll(sourceNames);
    load();
    save();
  }

  void move(int from, int to) {
    // Out-of-range indexes do nothing. This is a swap, not an insert: move(0, 2) on [A, B, C]
    // gives [C, B, A].
    if (from < 0 || to < 0 || from >= uris.size() || to >= uris.size()) return;
    Collections.swap(uris, from, to);
    Collections.swap(names, from, to);
    load();
    save();
  }

  void save() {
    JSONArray stored = new JSONArray();
    try {
      for (int index = 0; index < uris.size(); index++) {
        stored.put(new JSONObject().put("uri", uris.get(index).toString()).put("name", names.get(index)));
      }
      prefs.edit().putString("music_queue", stored.toString()).apply();
    } catch (JSONException ignored) { }
  }

  void source(String value) {
    source = value;
    // Changing source pauses local playback; play then refuses unless the source is "local" again.
    music.pause();
    prefs.edit().putString("music_source", value).apply();
  }

  void volume(float value) {
    // Clamps to 0..1, e.g. 1.4 becomes 1, and stores the value read back from the player.
    music.setVolume(Math.max(0, Math.min(1, value)));
    prefs.edit().putFloat("music_volume", music.getVolume()).apply();
  }

  void play() {
    if (source.equals("local") && !uris.isEmpty()) {
      // An ended player is rewound to its default position so play restarts instead of staying at
      // the end.
      if (music.getPlaybackState() == Player.STATE_ENDED) music.seekToDefaultPosition();
      music.play();
    }
  }

  void toggle() {
    // Play-when-ready reflects the requested state, so toggling pauses even while buffering.
    if (music.getPlayWhenReady()) music.pause();
    else play();
  }

  void step(int direction) {
    // Any direction above 0 goes forward; 0 or below goes back.
    if (direction > 0) music.seekToNextMediaItem();
    else music.seekToPreviousMediaItem();
  }

  String title() {
    int index = music.getCurrentMediaItemIndex();
    // An index outside the names list falls back to a prompt to pick music.
    return index >= 0 && index < names.size() ? names.get(index) : "Vyber hudbu zo súborov";
  }

  void release() {
    music.release();
  }
}
