/*
 * Serializable record of one movie's download, holding its id, bytes received, total bytes and a
 * location code, with completion checks and equality by movie id.
 */
package com.belritro.privilegemovies.download;

import com.belritro.privilegemovies.network.data.MovieItem;

import java.io.Serializable;

public class DownloadItem implements Serializable
{
    private static final long serialVersionUID = 2842187910222924004L;

    public DownloadItem()
    {

    }

    public int movieId;

    public long downloadedSize;
    public long totalSize;

    public int downloadLocation = 0;

    public boolean isComplete()
    {
        // The nonzero check keeps a fresh item with both sizes at 0 from counting as complete; 100
        // of 100 bytes returns true.
        return downloadedSize != 0 && downloadedSize >= totalSize;
    }

    public float getPercentComplete()
    {
        // Returns a fraction, not a percent: 50 of 200 gives 0.25. A totalSize of 0 gives NaN or
        // Infinity without throwing.
        return (float) ((double) downloadedSize / totalSize);
    }

    @Override
    public boolean equals(Object item)
    {
        boolean equal = false;
        if (item instanceof MovieItem)
        {
            equal = (movieId == ((MovieItem) item).mMovieId);
        }
        else if (item instanceof DownloadItem)
        {
            equal = (movieId == ((DownloadItem) item).movieId);
        }
        return equal;
    }

    @Override
    public int hashCode()
    {
        return movieId;
    }
}
