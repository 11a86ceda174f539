/*
 * Runs HTTP GETs for ApiRequests strictly one at a time on a single daemon thread that is started
 * lazily and fed from a shared priority queue. addRequest wraps each request with the application
 * context and a sequence number, and starts the worker on first use. The worker takes the head of
 * the queue, and send opens the connection, reads the body, carries the nonce forward through
 * DataManager and then calls exactly one listener callback. Because only one request is in flight
 * at a time, each request is sent with the nonce that the previous reply stored.
 */
package com.belritro.privilegemovies.network;

import android.content.Context;
import android.util.Log;

import com.belritro.privilegemovies.Constants;
import com.belritro.privilegemovies.DataManager;
import com.belritro.privilegemovies.network.data.ApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;

/**
 * Sends every ApiRequest on one worker thread. Requests wait in a queue served by priority,
 * REGULAR before LOW, and in the order they were added within a priority. The listener callbacks
 * run on the worker thread.
 */
public class NetworkManager
{
    private static final String TAG = "NetworkManager";

    private static final PriorityBlockingQueue<QueuedRequest> queue = new PriorityBlockingQueue<QueuedRequest>();
    /**
     * Gives every queued request a rising number, which breaks priority ties in arrival order.
     */
    private static final AtomicLong sequence = new AtomicLong();
    private static Thread worker;

    /**
     * Synchronized so that two first calls racing each other cannot both see worker as null and
     * start two threads.
     */
    public static synchronized void addRequest(Context context, ApiRequest request)
    {
        // Holds the application context rather than the caller's, because the request may still be
        // waiting in the queue after the calling screen is gone.
        queue.add(new QueuedRequest(context.getApplicationContext(), request, sequence.getAndIncrement()));

        if (worker == null)
        {
            worker = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    while (true)
                    {
                        try
                        {
                            QueuedRequest next = queue.take();
                            send(next.context, next.request);
                        }
                        catch (InterruptedException e)
                        {
                            return;
                        }
                    }
                }
            }, TAG);
            // A daemon worker does not keep the process alive on its own, and an interrupt while
            // blocked in take ends the loop.
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * GETs the request's URL with the stored nonce. A 200 reply is parsed, its nonce stored when it
     * has one, and handed to receivedResponse; any other status goes to failedWithStatus, and an
     * exception to failedWithException.
     */
    private static void send(Context context, ApiRequest request)
    {
        ApiRequest.ApiResponse response = null;
        BasicStatusLine failedStatus = null;
        Exception failure = null;

        try
        {
            String nonce = DataManager.getStringPreference(context, DataManager.USER_NOUNCE);
            HttpURLConnection connection = (HttpURLConnection) new URL(request.generateHttpRequestUrl(nonce)).openConnection();
            connection.setConnectTimeout(Constants.NETWORK_TIMEOUT);
            connection.setReadTimeout(Constants.NETWORK_TIMEOUT);

            // getResponseCode sends the request and reads the status line, so connection failures
            // and timeouts surface here as exceptions.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK)
            {
                response = request.getResponse();
                // If parsing throws after a 200, both response and failure end up set; the failure
                // branch below is tested first, so the listener then gets failedWithException.
                String nextNonce = response.parseString(readBody(connection.getInputStream()));
                if (nextNonce != null)
                {
                    DataManager.setPreference(context, DataManager.USER_NOUNCE, nextNonce);
                }
            }
            else
            {
                failedStatus = new BasicStatusLine(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
            }
            connection.disconnect();
        }
        catch (Exception e)
        {
            failure = e;
        }

        NetworkResponseListener listener = request.responseListener;
        // Without a listener the reply is dropped, although any new nonce has already been stored
        // above.
        if (listener == null)
        {
            return;
        }

        // A listener's own exception is only logged: it is not a network failure and must not stop
        // the worker.
        try
        {
            if (failure != null)
            {
                listener.failedWithException(request, failure);
            }
            else if (failedStatus != null)
            {
                listener.failedWithStatus(request, failedStatus);
            }
            else
            {
                listener.receivedResponse(request, response);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Listener failed on " + request.getClass().getSimpleName(), e);
        }
    }

    private static String readBody(InputStream is) throws java.io.IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies 4 KB at a time until read returns -1; an empty body decodes to an empty string.
        for (int read = is.read(buffer); read != -1; read = is.read(buffer))
        {
            body.write(buffer, 0, read);
        }
        is.close();
        return body.toString("UTF-8");
    }

    private static class QueuedRequest implements Comparable<QueuedRequest>
    {
        final Context context;
        final ApiRequest request;
        final long order;

        QueuedRequest(Context context, ApiRequest request, long order)
        {
            this.context = context;
            this.request = request;
            this.order = order;
        }

        @Override
        public int compareTo(QueuedRequest other)
        {
            if (request.priority != other.request.priority)
            {
                // A larger priority number sorts first. With equal priorities the lower order
                // wins, so two requests numbered 5 and 7 are taken 5 and then 7.
                return request.priority > other.request.priority ? -1 : 1;
            }
            return Long.compare(order, other.order);
        }
    }
}
