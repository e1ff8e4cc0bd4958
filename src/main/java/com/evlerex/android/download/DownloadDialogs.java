/*
 * Wraps DownloadManager downloads in a modal progress dialog and reports a DownloadResult.
 * downloadAndUpdate and downloadAndInstall save the file to app-private storage and then pass it
 * to the callback's update or install step. downloadWithResult saves to the public Downloads
 * directory and reports only whether the download worked. The start hook and the dialog run on the
 * calling thread before the request is queued. onComplete runs on the download thread, so UI
 * changes and the result are posted with runOnUiThread, which requires the context to be an
 * Activity.
 */
package com.evlerex.android.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import com.evlerex.android.base.AppResources;

import java.io.File;

public class DownloadDialogs
{
   /**
    * Hooks for downloadAndUpdate. onUpdateStart runs on the calling thread before the dialog
    * appears. update runs on the download thread, and returning false makes the result
    * FAILED_INTERNAL_ERROR. onResult runs on the UI thread.
    */
   public interface UpdateCallback
   {
      void onUpdateStart();

      boolean update(Context context, File file);

      void onResult(DownloadResult result);
   }

   /**
    * Same contract as UpdateCallback, used by downloadAndInstall, with install in place of update.
    */
   public interface InstallCallback
   {
      void onInstallStart();

      boolean install(Context context, File file);

      void onInstallResult(DownloadResult result);
   }

   public interface ResultCallback
   {
      void onDownloadStart();

      void onDownloadResult(DownloadResult result);
   }

   /**
    * FAILED_DOWNLOAD_ERROR means the fetch or the file write failed; FAILED_INTERNAL_ERROR means
    * the file was saved but the update or install step returned false.
    */
   public enum DownloadResult
   {
      SUCCEEDED,
      FAILED_INTERNAL_ERROR,
      FAILED_DOWNLOAD_ERROR;
   }

   /**
    * An empty url makes DownloadManager return before onStart, so no dialog is shown and no
    * callback method is ever called.
    */
   public static void downloadAndUpdate(final Context context, final UpdateCallback callback, String url)
   {
      DownloadManager.download(context, url, new DownloadManager.Callback()
      {
         private ProgressDialog progressDialog;

         public void onStart()
         {
            if (callback != null)
            {
               callback.onUpdateStart();
            }
            progressDialog = ProgressDialog.show(context,
               context.getString(AppResources.Strings.wait), context.getString(AppResources.Strings.downloading));
         }

         // A failed download gives FAILED_DOWNLOAD_ERROR. A download that succeeds but whose
         // update returns false gives FAILED_INTERNAL_ERROR. A successful download gives SUCCEEDED
         // when update returns true, or when the callback is null and no update runs.
         public void onComplete(boolean succeeded, final File downloadedFile)
         {
            final DownloadResult result;
            // The dialog text change is posted to the UI thread because this method runs on the
            // download thread; update below runs here while the new message is queued.
            if (succeeded)
            {
               ((Activity) context).runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     progressDialog.setMessage(context.getString(AppResources.Strings.updating));
                  }
               });

               if (callback != null)
               {
                  // update blocks the download thread until it returns, and the dialog stays open
                  // for that whole time.
                  succeeded = callback.update(context, downloadedFile);
               }

               result = succeeded ? DownloadResult.SUCCEEDED : DownloadResult.FAILED_INTERNAL_ERROR;
            }
            else
            {
               result = DownloadResult.FAILED_DOWNLOAD_ERROR;
            }

            // Dismissed whatever the outcome, before the result callback is posted.
            progressDialog.dismiss();

            if (callback != null)
            {
               ((Activity) context).runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     callback.onResult(result);
                  }
               });
            }
         }
      });
   }

   /**
    * Mirrors downloadAndUpdate step for step, calling the install hooks instead; the dialog shows
    * the same updating message while install runs.
    */
   public static void downloadAndInstall(final Context context, final InstallCallback callback, String url)
   {
      DownloadManager.download(context, url, new DownloadManager.Callback()
      {
         private ProgressDialog progressDialog;

         public void onStart()
         {
            if (callback != null)
            {
               callback.onInstallStart();
            }
            progressDialog = ProgressDialog.show(context,
               context.getString(AppResources.Strings.wait), context.getString(AppResources.Strings.downloading));
         }

         public void onComplete(boolean succeeded, final File downloadedFile)
         {
            final DownloadResult result;
            if (succeeded)
            {
               ((Activity) context).runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     progressDialog.setMessage(context.getString(AppResources.Strings.updating));
                  }
               });

               if (callback != null)
               {
                  succeeded = callback.install(context, downloadedFile);
               }

               result = succeeded ? DownloadResult.SUCCEEDED : DownloadResult.FAILED_INTERNAL_ERROR;
            }
            else
            {
               result = DownloadResult.FAILED_DOWNLOAD_ERROR;
            }

            progressDialog.dismiss();

            if (callback != null)
            {
               ((Activity) context).runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     callback.onInstallResult(result);
                  }
               });
            }
         }
      });

   }

   /**
    * Passes Environment.DIRECTORY_DOWNLOADS to downloadTo, so the file lands in the public
    * Downloads directory, which is created if it is missing. No post-download step runs, so the
    * result is only SUCCEEDED or FAILED_DOWNLOAD_ERROR.
    */
   public static void downloadWithResult(final Context context, final ResultCallback callback, String url)
   {
      DownloadManager.downloadTo(context, url, new DownloadManager.Callback()
      {
         private ProgressDialog progressDialog;

         public void onStart()
         {
            if (callback != null)
            {
               callback.onDownloadStart();
            }
            progressDialog = ProgressDialog.show(context,
               context.getString(AppResources.Strings.wait), context.getString(AppResources.Strings.downloading));
         }

         public void onComplete(boolean succeeded, final File downloadedFile)
         {
            final DownloadResult result;
            if (succeeded)
            {
               result = DownloadResult.SUCCEEDED;
            }
            else
            {
               result = DownloadResult.FAILED_DOWNLOAD_ERROR;
            }

            progressDialog.dismiss();

            if (callback != null)
            {
               ((Activity) context).runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     callback.onDownloadResult(result);
                  }
               });
            }
         }
      }, Environment.DIRECTORY_DOWNLOADS);
   }
}
