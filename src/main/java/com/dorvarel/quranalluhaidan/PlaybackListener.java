/*
 * Passes Shoutcast load callbacks for one AudioItem to Radio84656: a finished load goes to
 * handleLoadResult together with the item, and status reports can only set lastBadHtml.
 */
package com.dorvarel.quranalluhaidan;

final class PlaybackListener implements ShoutcastInfoTask.LoadListener {
    final Radio84656 radio;
    final AudioItem item;

    PlaybackListener(Radio84656 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The item given at construction is paired with the result here.
        radio.handleLoadResult(item, result);
    }
    
    @Override
    public final void onLoadStatus(final String badHtml, final int errorState) {
        switch (errorState) {
        // Only the bad-values and bad-page states store badHtml. All other states are ignored.
        case ShoutcastInfoTask.STATUS_BAD_VALUES:
        case ShoutcastInfoTask.STATUS_BAD_PAGE:
            radio.lastBadHtml = badHtml;
            break;
        default:
            break;
    }
    }
}
