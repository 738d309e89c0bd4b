/*
 * Loads an image from a URL on a background thread and puts it into an ImageView. doInBackground
 * reads the first URL through downloadImage, which asks ImageCache first. Only on a miss does it
 * do an HTTP GET and store the decoded Drawable back under the same URL. onPostExecute then sets
 * the image, hides the optional progress bar and shows the view.
 */
package net.cyvenor.util;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GetImageBackgroundTask extends AsyncTask<String, Integer, Drawable>  {
	private ImageView iv;
	private ProgressBar pb;
	private Drawable d = null;
	
	public GetImageBackgroundTask(ImageView iv, ProgressBar pb) {
		this.iv = iv;
		this.pb = pb;
	}

	/**
	 * Without a progress bar, pb stays null, which onPostExecute checks for.
	 */
	public GetImageBackgroundTask(ImageView iv) {
		this.iv = iv;
	}
	
	public Drawable downloadImage(String uri) {
		URL url = null;
		
		try {
			d = ImageCache.getImage(uri);
			if (d == null) {
				url = new URL(uri);
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				http.setRequestMethod("GET");
				http.connect();
				InputStream in = http.getInputStream();
				d = Drawable.createFromStream(in, "a");
				ImageCache.setImage(uri, d);
			}
			
			return d;
		} catch (MalformedURLException e) {
		  e.printStackTrace();
		} catch (IOException e) {
		  e.printStackTrace();
		}
		
		// Reached only after a malformed URL or an I/O failure, both printed; the view then keeps
		// whatever image it already had.
		return null;
	} 
	
  protected Drawable doInBackground(String... uri) {
    return downloadImage(uri[0]);
  }
  
  protected void onPostExecute(Drawable draw) {
  	iv.setAdjustViewBounds(true);
  	if (draw != null) {
  		iv.setImageDrawable(draw);
  	}
  	
  	if (pb != null) {
  		pb.setVisibility(View.GONE);
  	}
  	// The view is made visible even when loading failed.
  	iv.setVisibility(View.VISIBLE);
  }
}
