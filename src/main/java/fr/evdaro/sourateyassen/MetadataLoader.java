/*
 * Reads a track's tags from an asset file descriptor on a background thread and hands the
 * resulting TrackInfo to a callback on the main thread. If the descriptor is null or reading
 * fails, the result is an empty TrackInfo. Once the task is cancelled, the callback is dropped and
 * nothing is delivered. Throwables escaping the read are rethrown unchanged through sneakyThrow.
 */
package fr.evdaro.sourateyassen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask implements InfoTask {

    private TrackInfoCallback listener;

    public MetadataLoader(TrackInfoCallback listener) {
        super();
        this.listener = listener;
    }

    /**
     * Only the first descriptor is read; any further ones are ignored.
     */
    private static TrackInfo loadMetadata(AssetFileDescriptor... afd) {
        try {
            if (afd[0] != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    AssetFileDescriptor fileDescriptor = afd[0];
                    // The start offset and length limit reading to the asset's own slice of the
                    // underlying file.
                    retriever.setDataSource(fileDescriptor.getFileDescriptor(),
						    fileDescriptor.getStartOffset(),
						    fileDescriptor.getLength());
		            // When the artist is missing, the album artist is used instead.
		            return new TrackMetadataBuilder()
		                .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
		                .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever
			          .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever
			          .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
		                .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
		                .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
		                .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
		                .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
                } catch (IllegalArgumentException e) {
                    // Failures while setting the source or extracting tags are printed, and the
                    // method falls through to the empty result.
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    // The retriever is released on every path, including after the built value is
                    // returned.
                    retriever.release();
                }
            }
            // Reached when the descriptor is null or extraction threw.
            return TrackInfo.empty();
        } catch (Throwable t) {
            // An empty array fails at afd[0], and the resulting exception leaves through here
            // unchanged.
            throw sneakyThrow(t);
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) { 
        // The screens pass the descriptor alone, which a raw execute wraps in an Object[].
        return loadMetadata((AssetFileDescriptor) params[0]); 
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener guarantees no callback reaches the caller after cancellation.
        listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) { 
        TrackInfo info = (TrackInfo) result;
        // Both checks are needed: isCancelled covers a cancel that races completion, and the null
        // check covers a listener already cleared.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfoLoaded(info);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates with its own
        // type; the return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
