/*
 * Downloads a notice feed over HTTP and parses it as XML, either straight from the response or
 * from a "notice.xml" entry inside a downloaded zip, handing the parsed notices to the
 * UpdateManager through NoticeXmlHandler. fetch stores the context and listener and starts an
 * HttpSender whose callback does the parsing, then finish ends the flow on success or failure.
 * fetch must run before any callback, and zip mode needs a non-null context.
 */
package com.evlerex.android.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class NoticeFetcher {
	private UpdateManager listener;
	private Context context;
	private final boolean zipMode;

	public NoticeFetcher(boolean zipMode) {
		this.zipMode = zipMode;
	}

	/**
	 * With a context, finishUpdateFlow is posted to the main looper so the listener runs on the
	 * main thread whatever thread delivered the callback; without one it runs on the calling
	 * thread. The sender is stopped and cleared right after posting.
	 */
	private void finish() {
		if (context != null) {
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.finishUpdateFlow();
					}
				}
			});
		} else {
			if (listener != null) {
				listener.finishUpdateFlow();
			}
		}

		if (sender != null) {
			sender.stop();
			sender = null;
		}
	}

	private HttpSender.Listener callback = new HttpSender.Listener() {
		@Override
		public void onSuccess(String url, InputStream response) {
			try {
				File temp = null;
				try {
					XMLReader xr = XMLReaderFactory.createXMLReader();
					NoticeXmlHandler handler = new NoticeXmlHandler(listener);
					xr.setContentHandler(handler);
					xr.setErrorHandler(handler);
					// External entities resolve to empty input.
					xr.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					if (zipMode) {
						// The zip is copied to a fixed file in the app's private files directory
						// so ZipFile can open it by path; the finally below deletes it whether
						// parsing worked or not.
						temp = context.getFileStreamPath("notice.zip");
						FileUtils.copyInputStreamToFile(response, temp);

						ZipFile archive = new ZipFile(temp);
						try {
							ZipEntry entry = archive.getEntry("notice.xml");
							InputStream stream = archive.getInputStream(entry);
							xr.parse(new InputSource(stream));
						} finally {
							archive.close();
						}
					} else {
						xr.parse(new InputSource(response));
					}
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (temp != null) {
						temp.delete();
					}
				}
			} finally {
				finish();
			}

		}

		@Override
		public void onFailure(String url) {
			finish();
		}
	};

	private HttpSender sender = null;

	public void fetch(String url, Context context, UpdateManager listener) {
		this.context = context;
		this.listener = listener;
		this.sender = new HttpSender(callback, "NoticeRequestThread");
		this.sender.send(url);
	}

}
