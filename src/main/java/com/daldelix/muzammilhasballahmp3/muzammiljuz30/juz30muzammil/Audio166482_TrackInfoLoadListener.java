package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * Callback for a successful or failed track info lookup.
 *
 */
final class Audio166482_TrackInfoLoadListener implements MetadataFetchTask.TrackListener {

  /**
   * The activity and item this lookup was started for.
   */
  final Audio166482     audio;
  final AudioItem item;

  Audio166482_TrackInfoLoadListener(Audio166482 activity, AudioItem audioItem) {
    audio = activity;
    item  = audioItem;
  }

  @Override
  public final void onMetadataFetched(ShoutcastMetadata trackMeta) {
    // Results are shown against the item captured at creation, not whatever is current now.
    audio.showTrackInfo(item, trackMeta);
  }

  @Override
  public final void onFetchError(String html, int status) {
    // only statuses -3 and -1 keep the returned text
    switch (status) {
    case -3:
    case -1:
      audio.lastBadHtml = html;
    }
  }
}
