/*
 * Fetches a URL on a background HttpSender thread and writes the response body to a file named
 * after the URL's last path segment. The file goes either to app-private storage or to a public
 * external directory, and the outcome is reported through Callback. onStart runs synchronously
 * before the request is queued. onComplete runs on the sender's thread, which is then ended by
 * quitting its looper, so a sender handles one request.
 */
package com.evlerex.android.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class DownloadManager
{
   public interface Callback
   {
      void onStart();

      void onComplete(boolean succeeded, File downloadedFile);
   }

   /**
    * The most recently started sender; each download replaces it, and it is not cleared when a
    * download finishes.
    */
   private static HttpSender sender;

   public static void download(Context context, String url, Callback callback)
   {
      doDownload(context, url, callback, false, null);
   }

   public static void downloadTo(Context context, String url, Callback callback, String directory)
   {
      doDownload(context, url, callback, true, directory);
   }

   /**
    * Quitting the looper drops a request that is still queued, but it does not interrupt one
    * already running, whose onComplete still arrives.
    */
   public static void cancel()
   {
      if (sender != null)
      {
         sender.stop();
         sender = null;
      }
   }

   private static void doDownload(final Context context, String url, final Callback callback,
      final boolean withPublicStorage, final String directory)
   {
      if (TextUtils.isEmpty(url))
      {
         return;
      }

      if (callback != null)
      {
         callback.onStart();
      }

      // Each download has its own sender, so that its own callback completes it.
      sender = new HttpSender(Thread.MIN_PRIORITY, new HttpSender.Listener()
      {
         public void onSuccess(String url, InputStream response)
         {
            String fileName = Uri.parse(url).getLastPathSegment();
            File downloadedFile = null;
            boolean succeeded = false;
            try
            {
               if ((fileName == null) || fileName.contains(File.separator))
               {
                  throw new IllegalStateException("Invalid file name: " + fileName);
               }
               if (withPublicStorage)
               {
            		downloadedFile = externalFile(directory, fileName);
               }
               else
               {
            		downloadedFile = context.getFileStreamPath(fileName);
               }
               // The copy must finish here, because HttpSender closes the response stream as soon
               // as this method returns.
               FileUtils.copyInputStreamToFile(response, downloadedFile);
               succeeded = true;
            }
            catch (IllegalStateException e)
            {
               e.printStackTrace();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }

            // After a failed copy, succeeded stays false, but downloadedFile may already point at
            // a file.
            if (callback != null)
            {
               callback.onComplete(succeeded, downloadedFile);
            }

            // This listener runs on the sender's HandlerThread, so this quits that thread's looper
            // and ends the thread.
            Looper.myLooper().quit();
         }

         public void onFailure(String url)
         {
            if (callback != null)
            {
               callback.onComplete(false, null);
            }

            Looper.myLooper().quit();
         }
      }, "DownloadThread");
      sender.send(url);
   }

   /**
    * Ensures the public directory exists, creating it when needed. Each failure throws
    * IllegalStateException, which onSuccess catches and reports as a failed download.
    */
   private static File externalFile(String directory, String fileName)
   {
   	File storageDirectory = Environment.getExternalStoragePublicDirectory(directory);

   	if (storageDirectory == null)
   	{
   		throw new IllegalStateException("Failed to get external storage public directory");
   	}
   	else if (storageDirectory.exists())
   	{
   		if (storageDirectory.isDirectory() == false)
   		{
   			throw new IllegalStateException(storageDirectory.getAbsolutePath() + " already exists and is not a directory");
   		}
   	}
   	else
   	{
   		if (storageDirectory.mkdirs() == false)
   		{
   			throw new IllegalStateException("Unable to create directory: " + storageDirectory.getAbsolutePath());
   		}
   	}

   	return new File(storageDirectory, fileName);
   }
}
