package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.pelnobex.campusm.Dbg;

import org.dom4j.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class NetworkHelper {

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Adds a child element in the parent's namespace holding the content, if there is any. */
	public static Element createdom4jElementWithContent(Element parent, String name, String content) {
		Element element = parent.addElement(name, parent.getNamespaceURI());
		if (content != null) {
			element.setText(content);
		}
		return element;
	}

	/** A link to a document that is downloaded and opened in a viewer rather than shown as a page. */
	public static boolean isFileToDownload(String url) {
		String path = Uri.parse(url).getPath();
		return path != null && path.toLowerCase(Locale.US).matches(".*\\.(pdf|docx?|xlsx?|pptx?)");
	}

	/** Fetches the document into the app's download folder, then opens it with a viewer. */
	public static void downloadAndOpenFileWithURL(final String url, final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Uri.parse(url).getLastPathSegment());
					String type = download(url, file);
					final Intent view = new Intent(Intent.ACTION_VIEW);
					view.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file), type);
					view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.startActivity(view);
						}
					});
				} catch (IOException e) {
					Dbg.e("NetworkHelper", "Download failed: " + url + ": " + e);
				}
			}
		}).start();
	}

	/** Saves what the URL serves to the file and returns its content type. */
	public static String download(String url, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return connection.getContentType();
		} finally {
			connection.disconnect();
		}
	}
}
