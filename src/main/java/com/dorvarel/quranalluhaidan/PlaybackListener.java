package com.dorvarel.quranalluhaidan;

/**
 * Forwards load results for one AudioItem to the radio, and keeps the failing page only for
 * certain error states.
 */
final class PlaybackListener implements ShoutcastInfoTask.LoadListener {
    final Radio84656 radio;
    final AudioItem item;

    PlaybackListener(Radio84656 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        radio.handleLoadResult(item, result);
    }
    
    @Override
    public final void onLoadStatus(final String badHtml, final int errorState) {
        switch (errorState) {
        // Only states -3 and -1 store badHtml. All other states are ignored.
        case -3:
        case -1:
            radio.lastBadHtml = badHtml;
            break;
        default:
            break;
    }
    }
}
