package fr.evdaro.sourateyassen;

/**
 *         Runnable that displays the track info for the specified track.
 * 
 */
final class ShowTrackInfoRunnable3 implements Runnable {

    final Audio23807 activity;
    final AudioItem item;

    ShowTrackInfoRunnable3(Audio23807 audioactivity, AudioItem audioItem) {
        activity = audioactivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the dialog with only the title and URL, and no fetched info.
        activity.removeDialog(3);
        Audio23807.stopBlinkingTimeCurrent(activity);
        // Blinking is stopped and restarted so each display starts from a fresh blink cycle.
        Audio23807.blinkTimeCurrent(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoUrl = item.getUrl();
        Audio23807.setStopBlinkingTimeOut(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
