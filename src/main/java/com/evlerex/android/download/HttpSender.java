/*
 * Performs HTTP requests on a private HandlerThread and hands the results to a Listener on that
 * thread. The constructor starts the thread and its Handler. send queues a GET as message what 0
 * carrying the URL, and the handler also treats what 1 carrying a String[] of url and body as a
 * POST. Both paths open a connection and report success or failure. They close the response stream
 * and disconnect only after the listener returns, so a listener must read the stream before
 * returning.
 */
package com.evlerex.android.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpSender
{
   public interface Listener
   {
      void onSuccess(String url, InputStream response);

      void onFailure(String url);
   }

   private Handler handler;
   private HandlerThread thread;
   /**
    * Thread priority for the HandlerThread; -1 keeps the thread's default priority.
    */
   int priority;
   Listener listener;
   String threadName;
   private String userAgent;
   private String referer;
   private String host;
   private String cookie;

   private static final String TAG = "HttpSender";

   public HttpSender(int priority, Listener listener, String threadName)
   {
      this.priority = priority;
      this.listener = listener;
      this.threadName = threadName;

      startThread();
   }

   /**
    * Passes -1 so that startThread leaves the priority unchanged.
    */
   public HttpSender(Listener listener, String threadName)
   {
      this(-1, listener, threadName);
   }

   /**
    * Quits the looper: queued requests are discarded, but a request in progress runs to the end.
    */
   public void stop()
   {
      thread.quit();
   }

   public void send(String url)
   {
      // Relies on the handler that the constructors create; the request itself runs later on the
      // sender thread.
      Message.obtain(handler, 0, url).sendToTarget();
   }

   private void notifyFailure(String url, int responseCode)
   {
      if (listener != null)
      {
         listener.onFailure(url);
      }
   }

   private void notifySuccess(String url, InputStream response)
   {
      if (listener != null)
      {
         listener.onSuccess(url, response);
      }
   }

   /**
    * Returns null when the URL is malformed or the connection cannot be opened, and callers turn
    * null into onFailure. The connect and read timeouts are 10000 ms each, that is 10 seconds.
    */
   private HttpURLConnection openConnection(String url)
   {
      HttpURLConnection httpURLConnection = null;

      try
      {
         httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
         httpURLConnection.setConnectTimeout(10000);
         httpURLConnection.setReadTimeout(10000);
         httpURLConnection.setDefaultUseCaches(false);
         httpURLConnection.setUseCaches(false);
         // Each optional header is set only when its value is non-empty.
         if (!TextUtils.isEmpty(userAgent))
         {
            httpURLConnection.setRequestProperty("User-Agent", userAgent);
         }
         if (!TextUtils.isEmpty(referer))
         {
            httpURLConnection.setRequestProperty("Referer", referer);
         }
         if (!TextUtils.isEmpty(host))
         {
            httpURLConnection.setRequestProperty("Host", host);
         }
      }
      catch (MalformedURLException e)
      {
         Log.e(HttpSender.TAG, e.getMessage(), e);
      }
      catch (IOException e)
      {
         Log.e(HttpSender.TAG, e.getMessage(), e);
      }

      return httpURLConnection;
   }

   private void dispatchResponse(String url, int responseCode, InputStream responseStream)
   {
      // Success is HTTP 200, or code -1 (no valid HTTP status) when a stream is present. For
      // example, 204 is reported as a failure even though a stream exists.
      if ((responseCode == HttpURLConnection.HTTP_OK) || ((responseCode == -1) && (responseStream != null)))
      {
         notifySuccess(url, responseStream);
      }
      else
      {
         notifyFailure(url, responseCode);
      }
   }

   /**
    * Used only by post: marks the body as form-encoded and adds the cookie when one is set.
    */
   private void applyHeaders(HttpURLConnection httpURLConnection)
   {
      httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      if (!TextUtils.isEmpty(this.cookie))
      {
         httpURLConnection.setRequestProperty("Cookie", this.cookie);
      }
   }

   /**
    * getLooper blocks until the new thread has prepared its looper, so the Handler is bound to
    * that looper and handleMessage runs on that thread. The priority is set before start.
    */
   private void startThread()
   {
      thread = new HandlerThread(threadName);
      if (priority != -1)
      {
         thread.setPriority(priority);
      }
      thread.start();

      handler = new Handler(thread.getLooper())
      {
         public void handleMessage(Message msg)
         {
            if (msg.what == 0)
            {
               get((String) msg.obj);
            }
            else if (msg.what == 1)
            {
               String[] args = (String[]) msg.obj;
               String url = args[0];
               String data = args[1];
               HttpSender.this.post(url, data);
            }
         }
      };
   }

   /**
    * Closing the buffered stream also closes the connection's output stream, which completes the
    * body before the response is read.
    */
   private void writeBody(OutputStream outputStream, byte[] body) throws IOException
   {
      BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
      bufferedOutputStream.write(body, 0, body.length);
      bufferedOutputStream.flush();
      bufferedOutputStream.close();
   }

   /**
    * An empty URL returns with no listener call at all.
    */
   void get(String url)
   {
      if (TextUtils.isEmpty(url))
      {
         return;
      }

      HttpURLConnection httpURLConnection = openConnection(url);

      if (httpURLConnection == null)
      {
         if (listener != null)
         {
            listener.onFailure(url);
         }
         return;
      }

      InputStream responseStream = null;

      try
      {
         // getInputStream throws IOException for error statuses such as 404, so those reach the
         // catch and become onFailure without passing through dispatchResponse.
         responseStream = httpURLConnection.getInputStream();
         dispatchResponse(url, httpURLConnection.getResponseCode(), responseStream);
      }
      catch (IOException e)
      {
         Log.e(HttpSender.TAG, e.getMessage(), e);

         if (listener != null)
         {
            listener.onFailure(url);
         }
      }
      finally
      {
         // This runs after the listener has returned, so the stream is closed only once the
         // listener is done with it.
         if (responseStream != null)
         {
            try
            {
               responseStream.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
         httpURLConnection.disconnect();
      }
   }

   void post(String url, String body)
   {
      if (TextUtils.isEmpty(url))
      {
         return;
      }

      HttpURLConnection httpURLConnection = openConnection(url);

      if (httpURLConnection == null)
      {
         if (listener != null)
         {
            listener.onFailure(url);
         }
         return;
      }

      InputStream responseStream = null;

      applyHeaders(httpURLConnection);
      // Output is enabled even for an empty body, in which case nothing is written.
      httpURLConnection.setDoOutput(true);

      try
      {
         if (!TextUtils.isEmpty(body))
         {
            // The length is counted in UTF-8 bytes, not characters: "a=é" is 3 characters but 4
            // bytes, and that length is fixed before writing.
            byte[] bytes = body.getBytes("UTF-8");
            httpURLConnection.setFixedLengthStreamingMode(bytes.length);
            writeBody(httpURLConnection.getOutputStream(), bytes);
         }

         responseStream = httpURLConnection.getInputStream();
         dispatchResponse(url, httpURLConnection.getResponseCode(), responseStream);
      }
      catch (IOException e)
      {
         Log.e(HttpSender.TAG, e.getMessage(), e);

         if (listener != null)
         {
            listener.onFailure(url);
         }
      }
      finally
      {
         if (responseStream != null)
         {
            try
            {
               responseStream.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
         httpURLConnection.disconnect();
      }
   }
}
