/*
 * Loads bitmaps for rows in the background. It checks a shared in-memory LruCache first, then a
 * file in the app cache directory, then the network. queueImageRequest starts an ImageRequest
 * AsyncTask: doInBackground finds the bitmap, and onPostExecute either puts it in the ImageView or
 * reveals the fallback TextView. Both steps compare the view's Integer tag with the request's
 * position, so a recycled view that now shows another row is left untouched. Callers must set that
 * tag before queueing, and the static cache is created lazily on first use and shared by all
 * requests.
 */
package com.belritro.privilegemovies.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader
{
    /**
     * Shared by every request; its keys are the cacheName values, which also name the files on
     * disk.
     */
    private static LruCache<String, Bitmap> bitmapCache;

    /**
     * Creates the cache only once; later calls keep the existing instance and its contents.
     */
    public static void initCache()
    {
        if (bitmapCache == null)
        {
            // maxMemory is in bytes, so dividing by 1024 gives kilobytes, matching sizeOf's unit;
            // for example, a 256 MB limit gives 262144 KB and a 32768 KB cache.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;    // use 1/8 the available memory for this memory cache.

            bitmapCache = new LruCache<String, Bitmap>(cacheSize)
            {
                // Integer division rounds down, so a 100x100 ARGB_8888 bitmap of 40000 bytes
                // counts as 39 KB.
                @Override
                protected int sizeOf(String key, Bitmap bitmap)
                {
                    // The cache size will be measured in kilobytes rather than number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * The two null execute arguments are ignored, because doInBackground reads only the
     * constructor fields. The position must match the Integer tag already set on iv. name is the
     * cache key, and a null name skips both caches.
     */
    public static void queueImageRequest(Context c, ImageView iv, TextView tv, int position, String url, String name)
    {
        new ImageRequest(c, iv, tv, position, url, name).execute(null, null);
    }

    private static class ImageRequest extends AsyncTask<Object, Object, Bitmap>
    {
        /**
         * Weak references let a view or context be collected while the task is pending, so uses
         * re-read get() and check for null.
         */
        WeakReference<ImageView> imageView;
        WeakReference<TextView> textView;
        WeakReference<Context> context;
        int position;
        String imageUrl;
        String cacheName;

        ImageRequest(Context c, ImageView iv, TextView tv, int position, String url, String cacheName)
        {
            context = new WeakReference<>(c);
            imageView = new WeakReference<>(iv);
            this.textView = new WeakReference<>(tv);
            this.position = position;
            imageUrl = url;
            this.cacheName = cacheName;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Object... param)
        {
            // A null URL ends the task at once, and onPostExecute treats that as a failure and
            // shows the fallback text.
            if (imageUrl == null)
            {
                return null;
            }

            try
            {
                // A malformed URL throws here and reaches the outer catch, which returns null
                // before any cache lookup.
                URL url = new URL(imageUrl);

                if (imageView == null)
                {
                    return null;
                }

                // Checked before any work so that rows scrolled away skip the load; a view with no
                // tag throws on unboxing, and the outer catch turns that into a null result.
                ImageView iv = imageView.get();
                if (iv == null || (Integer) iv.getTag() != position)
                {
                    return null;
                }

                // Ensures the static cache exists even if nothing called initCache earlier.
                ImageLoader.initCache();

                Bitmap bitmap = null;

                if (cacheName != null)
                {
                    bitmap = bitmapCache.get(cacheName);
                }

                try
                {
                    // The disk is consulted only on a memory miss; the file is named by cacheName
                    // inside the app cache directory.
                    if (bitmap == null && context.get() != null && cacheName != null)
                    {
                        File cacheDir = context.get().getCacheDir();
                        File cacheFile = new File(cacheDir, cacheName);
                        if (cacheFile.exists())
                        {
                            FileInputStream fis = new FileInputStream(cacheFile);
                            // decodeStream returns null for an unreadable file; LruCache.put then
                            // throws on the null value, and the inner catch swallows it so the
                            // code falls through to the network.
                            bitmap = BitmapFactory.decodeStream(fis);
                            fis.close();

                            if (cacheName != null)
                            {
                                bitmapCache.put(cacheName, bitmap);
                            }
                        }
                    }
                }
                catch (Exception e) { }

                // A bitmap found in memory or on disk is returned without any network access.
                if (bitmap != null)
                {
                    return bitmap;
                }

                // Network fallback with 1.5-second connect and read timeouts; a timeout or
                // connection error throws into the outer catch and yields null.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(1500);
                connection.setReadTimeout(1500);
                connection.setDoInput(true);
                connection.connect();

                InputStream in = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();

                // The downloaded bitmap goes into memory first, so the next request for this name
                // is served from memory.
                if (cacheName != null)
                {
                    bitmapCache.put(cacheName, bitmap);
                }

                try
                {
                    // A PNG copy is written only when no file exists yet, so an existing disk
                    // entry is never overwritten; PNG ignores the quality value, and write
                    // failures are swallowed while the bitmap is still returned.
                    if (bitmap != null && context.get() != null)
                    {
                        File cacheDir = context.get().getCacheDir();
                        File cacheFile = new File(cacheDir, cacheName);
                        if (!cacheFile.exists())
                        {
                            cacheFile.createNewFile();
                            FileOutputStream fos = new FileOutputStream(cacheFile);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                        }
                    }
                }
                catch (Exception e) { }

                return bitmap;

            }
            catch (Exception e)
            {
                // Exceptions are logged and mapped to null, the same signal that a stale position
                // produces.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);
            // If the image has been retrieved, then onPostExecute attempts to
            // set the ImageView with the specific position for that task. If
            // the view is no longer present or now shows another position,
            // the result is discarded.
            try
            {
                // A null result covers every failure path, including stale position and timeouts.
                // The fallback text is shown only while the view still shows this position.
                if (result == null)
                { // Indicates failure, so show the fallback text view, if there is one

                    if (textView != null && textView.get() != null && imageView.get() != null
                            && (Integer) imageView.get().getTag() == position)
                    {
                        TextView tv = textView.get();
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else if (imageView != null)
                {
                    ImageView iv = imageView.get();
                    if (iv == null)
                    {
                        return;
                    }

                    // Unboxing a null tag throws, which the catch below logs; the image is set
                    // only while the tag still equals this task's position.
                    Integer curPos = ((Integer) iv.getTag());

                    if (curPos == position)
                    {
                        iv.setImageBitmap(result);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }
}
