/*
 * Fetches a featured application's data, page HTML and close-button image in the background, then
 * shows that page in a full-screen dialog and reports each stage to a FeaturedAppDialogListener.
 * prepare stores the user and scenario and starts preload, a retrying background thread that fills
 * static fields. show then starts a thread that waits for preloading to end, posts buildDialog to
 * the UI thread, and blocks on waitLock until showDialog or a page error wakes it. handleAction
 * closes the dialog, restores orientation, starts the next preload and maps each action to a
 * listener callback. All state is static, so there is one dialog at a time, and prepare must be
 * called before show.
 */
package net.cyvenor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public final class FeaturedAppDialog
{
	// Dialog layout definition
	private static final float DIALOG_SIZE_RATIO = 0.9f;
	/**
	 * Alpha out of 255 for the dim black background shown behind the page, about 39% opaque.
	 */
	private static final int SHOWN_BACKGROUND_ALPHA = 100;
	/**
	 * The screen densityDpi is divided by this to scale the close image: at 240 dpi it keeps its
	 * pixel size, at 480 dpi it is doubled.
	 */
	private static final int REFERENCE_DENSITY = 240;
	private static final int CLOSE_BUTTON_RADIUS = 18;

	// Protected elements to be consulted only into package
	protected static final int ACTION_START = 1;
	/**
	 * Action codes passed to handleAction; ACTION_CLICK_IMAGE and ACTION_DOWNLOAD only notify the
	 * listener while a dialog exists.
	 */
	protected static final int ACTION_CLOSE = 2;
	protected static final int ACTION_CLICK_IMAGE = 3;
	protected static final int ACTION_DOWNLOAD = 4;

	// Element to catch user interaction
	private static Dialog dialog = null;

	// Synchronization objects
	private static Object preloadLock = new Object();
	/**
	 * showLock lets only one showWhenReady thread build a dialog at a time; waitLock is the
	 * handshake between that thread and the UI callbacks that end the build.
	 */
	private static Object showLock = new Object();
	private static Object waitLock = new Object();

	// Object to access to main thread
	private static Activity activity;

	// Screen orientation management
	private static int savedOrientation = -1;
	/**
	 * -1 means the page's content bottom has not been measured yet; it is reset on every close.
	 */
	private static int contentHeight = -1;

	// Preload management
	private static FeaturedAppDialogListener listener;
	/**
	 * A null html means nothing is cached or the last preload failed; show and showWhenReady both
	 * check it.
	 */
	private static String html = null;
	private static String packageName = null;
	private static Bitmap closeButtonImage = null;
	/**
	 * Keeps preloading to one thread; a preload requested while this is true is dropped, not
	 * queued with the new parameters.
	 */
	private static boolean preloading = false;
	private static Thread preloadThread = null;

	// Parameter to preload with
	private static String endUserId = null;
	private static String scenario = null;
	/**
	 * Set by prepare and never cleared here; show throws until it is true.
	 */
	private static boolean prepared = false;

	/**
	 * Preload the featured application information
	 * 
	 * @param endUserId
	 * @param scenario
	 */
	public static final void prepare(String endUserId, String scenario) throws UninitializedException
	{
		// Check init in preparing showing
		if (!Factory.isInitialized())
			throw new UninitializedException("Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before !");

		// Holding preloadLock keeps these field updates from interleaving with show.
		synchronized (preloadLock)
		{
			prepared = true;
			FeaturedAppDialog.endUserId = endUserId;
			FeaturedAppDialog.scenario = scenario;
			// The activity passed here comes from Factory, not the one later passed to show.
			FeaturedAppDialog.preload(Factory.activity, FeaturedAppDialog.endUserId, FeaturedAppDialog.scenario);
		}
	}

	/**
	 * Preload featured application information, HTML content and close button image, retrying on failure
	 * 
	 * @param activity
	 * @param endUserId
	 * @param scenario
	 */
	private static void preload(final Activity activity, final String endUserId, final String scenario)
	{
		synchronized (preloadLock)
		{
			// Offline or already preloading: nothing starts and any cached html stays.
			if (FeaturedAppDialog.isNetworkAvailable(activity) && !FeaturedAppDialog.preloading)
			{
				FeaturedAppDialog.preloading = true;

				FeaturedAppDialog.preloadThread = new Thread()
				{
					public void run()
					{
						// If this setting is zero or less, the loop never runs and html stays
						// null.
						int maxRetryPreload = ServerSettings.getIntSetting("maxRetryPreload");

						int attempts = 0;
						// html is cleared first, so until a new page arrives the cached one is
						// gone.
						html = null;
						// Stops at the first non-null html or after the attempt limit; with a
						// limit of 3, two failures and then a success take all 3 attempts.
						while (html == null && attempts < maxRetryPreload)
						{
							// For each retry
							attempts += 1;

							try
							{
								// Fetching
								Map<String, String> requestData = FeaturedAppFetcher.fetchFeaturedApp(activity, endUserId, scenario);
								// A null result means no featured app; the attempt is used up
								// without an exception and the loop tries again.
								if (requestData != null)
								{
									packageName = requestData.get("packageName");

									// Load HTML
									ApiClient apiClient = new ApiClient();
									html = apiClient.get(requestData.get("urlApplication"), null, false, true);

									// The close image is fetched only once; later preloads reuse
									// it and also skip the warm-up web view.
									if (closeButtonImage == null)
									{
										// Load the HTML once in a throwaway web view
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1)
										{
											// Nothing is posted to an activity that is finishing.
											if (!activity.isFinishing())
											{
												activity.runOnUiThread(new Runnable()
												{
													public void run()
													{
														new WebView(activity).loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
													}
												});
											}
										}

										// Load close button image
										InputStream is = (InputStream) new URL(requestData.get("urlCloseButton")).getContent();
										// If the image fails, the catch resets html, so the whole
										// attempt is repeated even though the HTML had loaded.
										closeButtonImage = new BitmapDrawable(is).getBitmap();
									}
								}
							}
							catch (Exception e)
							{
								html = null;
								CyvenorLog.logError(e.getClass() + " " + e.getMessage());
							}
						}

						// Cleared once the loop ends, so the next preload call can start a thread.
						preloading = false;
					}
				};

				preloadThread.start();
			}
		}
	}

	/**
	 * Show dialog with featured app, if not featured application, onNoFeaturedApplication listener event will be launched else, onShowDialog before showing If network not available, onNoFeaturedApplication listener event will be launched.
	 * 
	 * @param activity
	 *            The activity to show into
	 * @param listener
	 *            The listener to capture actions
	 * @throws UninitializedException
	 */
	public static final void show(Activity activity, FeaturedAppDialogListener listener) throws UninitializedException
	{
		// The listener is replaced on each call. The spinner is started before any check, so every
		// path after this must end in a callback that dismisses it.
		synchronized (preloadLock)
		{
			FeaturedAppDialog.listener = listener;
			FeaturedAppDialog.notifyStartWaiting(activity);

			if (!prepared)
			{
				// The listener is told before the exception is thrown.
				FeaturedAppDialog.notifyShowDialogNotPossible(activity);
				throw new UninitializedException("Call FeaturedAppDialog.prepare() before !");
			}

			// If the cached application is already installed, a new preload starts; showWhenReady
			// joins that thread, so the dialog shows the newly fetched app instead.
			if (prepared && html != null && Factory.isPackageInstalled(FeaturedAppDialog.packageName))
			{
				// No more display this featured application, but put next one to the cache
				FeaturedAppDialog.preload(activity, FeaturedAppDialog.endUserId, FeaturedAppDialog.scenario);
			}

			// Offline means no featured application, even when html is cached.
			if (FeaturedAppDialog.isNetworkAvailable(activity))
			{
				FeaturedAppDialog.showWhenReady(activity);
			}
			else
			{
				// Network not available, call error manager
				FeaturedAppDialog.notifyNoFeaturedApplication(activity);
			}
		}
	}

	/**
	 * Show the dialog with HTML display ready
	 * 
	 * @param activity
	 */
	@SuppressWarnings("deprecation")
	private static void showWhenReady(final Activity activity)
	{
		// Runs off the UI thread because it blocks in join and wait.
		new Thread()
		{
			public void run()
			{
				synchronized (showLock)
				{
					// ACTION_START closes any dialog left from an earlier show and restores
					// orientation without calling the listener.
					FeaturedAppDialog.handleAction(ACTION_START);
					CyvenorLog.logDebug("Featured app thread started");

					try
					{
						// Check preloading
						if (preloadThread != null && preloadThread.isAlive())
						{
							try
							{
								// Waits for the running preload so html has its final value.
								preloadThread.join();
							}
							catch (InterruptedException e)
							{
								CyvenorLog.logError(e.getClass() + " " + e.getMessage());
								FeaturedAppDialog.notifyNoFeaturedApplication(activity);
							}
						}

						// Everything loaded
						if (html != null)
						{
							synchronized (waitLock)
							{
								// buildDialog must run on the UI thread. waitLock is held while
								// posting, so the notify from showDialog or onReceivedError, which
								// needs the same lock, cannot arrive before wait starts and be
								// lost.
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										FeaturedAppDialog.buildDialog(activity);
									}
								});

								// Released by the finally in showDialog or by onReceivedError.
								FeaturedAppDialog.waitLock.wait();
							}
						}
						else
						{
							// No featured application
							FeaturedAppDialog.notifyNoFeaturedApplication(activity);
						}
					}
					catch (InterruptedException e)
					{
						CyvenorLog.logError(e.getClass() + " " + e.getMessage());
						FeaturedAppDialog.notifyNoFeaturedApplication(activity);
					}

					CyvenorLog.logDebug("Featured app thread stoped");
				}
			}
		}.start();
	}

	/**
	 * Build featured dialog content to show
	 * 
	 * @param activity
	 */
	private static void buildDialog(final Activity activity)
	{
		// Created first because the web view callbacks below refer to it.
		final ImageView closeButtonView = new ImageView(activity);

		// Init dialog
		FeaturedAppDialog.dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
		// Stored so later callbacks and handleAction reach the same activity.
		FeaturedAppDialog.activity = activity;

		final WebView webView = new WebView(activity);
		final JSController jsController = new JSController(activity, webView);
		final RelativeLayout layout = new RelativeLayout(activity);
		final View overlayView = new View(activity);

		FeaturedAppDialog.dialog.setContentView(layout);

		// Black background with 0 alpha
		ColorDrawable hiddenBackground = new ColorDrawable(Color.BLACK);
		// The window stays fully transparent while the page loads hidden.
		hiddenBackground.setAlpha(0);
		FeaturedAppDialog.dialog.getWindow().setBackgroundDrawable(hiddenBackground);

		// Activate Android button
		FeaturedAppDialog.dialog.setOnKeyListener(new Dialog.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
			{
				// Only the key-down of back is consumed; key-up and other keys pass through.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						FeaturedAppDialog.handleAction(ACTION_CLOSE);
						return true;
					}
				}

				return false;
			}
		});

		// Web view initialization
		webView.setId(1);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			// The software layer is set through reflection; LayerTypeCompat ignores any failure.
			LayerTypeCompat.setLayerType(webView, View.LAYER_TYPE_SOFTWARE);
		}

		webView.getSettings().setJavaScriptEnabled(true);
		// Below API 17 the page's script reaches every public method through the bridge.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// The page reaches jsController as CyvenorJs only on API 17 and above.
			webView.addJavascriptInterface(jsController, "CyvenorJs");
		}
		webView.getSettings().setUserAgentString(new StringBuffer("Cyvenor SDK ver").append("2.1.2").toString());

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// On load completed
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Both views are hidden, then the dialog is shown; they are revealed by the first
				// new picture.
				closeButtonView.setVisibility(View.INVISIBLE);
				view.setVisibility(View.INVISIBLE);
				FeaturedAppDialog.showDialog();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				try
				{
					CyvenorLog.logError(errorCode + " " + description + " " + failingUrl);
					FeaturedAppDialog.notifyNoFeaturedApplication(FeaturedAppDialog.activity);
				}
				finally
				{
					// The waiting thread is always woken, even if logging or notifying throws.
					synchronized (FeaturedAppDialog.waitLock)
					{
						FeaturedAppDialog.waitLock.notify();
					}
				}
			}
		});

		// Finalize loading
		webView.setWebChromeClient(new WebChromeClient()
		{

		});

		webView.setPictureListener(new WebView.PictureListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onNewPicture(WebView webView, Picture picture)
			{
				// INVISIBLE works as a flag: only the first picture after the page finishes
				// reveals the views, and later pictures are ignored.
				if (webView.getVisibility() == View.INVISIBLE)
				{
					// Show interface
					FeaturedAppDialog.notifyShowDialog(FeaturedAppDialog.activity);
					closeButtonView.setVisibility(View.VISIBLE);
					webView.setVisibility(View.VISIBLE);

					// Dim screen to draw the background
					ColorDrawable shownBackground = new ColorDrawable(Color.BLACK);
					shownBackground.setAlpha(SHOWN_BACKGROUND_ALPHA);
					FeaturedAppDialog.dialog.getWindow().setBackgroundDrawable(shownBackground);

					// Intercept click on the semi transparent background
					overlayView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							FeaturedAppDialog.handleAction(ACTION_CLOSE);
						}
					});
				}
			}
		});

		// Action on click on layout
		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// Turns the touch position into page units; a tap at 300 px with scale 1.5
					// gives 200.
					float y = event.getY() / ((WebView) view).getScale();
					// Auto calc content height on first click on white Y
					if (contentHeight == -1)
					{
						// On the first tap the page is drawn to a bitmap and the centre column is
						// scanned upward from the bottom for the first pixel with the same alpha
						// as the top-centre pixel. For an opaque page that is transparent below
						// row 400, contentHeight becomes 400.
						Picture picture = ((WebView) view).capturePicture();
						Bitmap b = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Config.ARGB_8888);
						picture.draw(new Canvas(b));

						final int alpha = Color.alpha(b.getPixel(b.getWidth() / 2, 0));

						if (b.getHeight() > 0)
						{
							for (int i = b.getHeight() - 1; i >= 0; i--)
							{
								if (Color.alpha(b.getPixel(b.getWidth() / 2, i)) == alpha)
								{
									contentHeight = i;
									break;
								}
							}
						}
					}

					// Row 0 always matches, so contentHeight is at least 0 after a scan. At 0,
					// taps never close the dialog.
					if (contentHeight > 0 && y > contentHeight)
					{
						FeaturedAppDialog.handleAction(ACTION_CLOSE);
					}
				}

				// Returns false so the web view still handles the touch, for links and scrolling.
				return false;
			}
		});

		// Set the close button listener and view
		closeButtonView.setId(3);
		closeButtonView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FeaturedAppDialog.handleAction(ACTION_CLOSE);
			}
		});

		// The transparent overlay fills the layout and is added first, so it sits under the web
		// view and catches taps outside it.
		overlayView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(overlayView, overlayParams);

		RelativeLayout.LayoutParams layoutParams;

		// Set dialog size depending of the screen size
		Window window = FeaturedAppDialog.activity.getWindow();
		View mainContent = window.findViewById(android.R.id.content);
		// The square side is 90% of the smaller side of the activity's content view; 1080x1920
		// gives 972.
		int minWidthHeight = (int) (Math.min(mainContent.getWidth(), mainContent.getHeight()) * DIALOG_SIZE_RATIO);
		layoutParams = new RelativeLayout.LayoutParams(minWidthHeight, minWidthHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(webView, layoutParams);

		if (closeButtonImage != null)
		{
			closeButtonView.setImageBitmap(closeButtonImage);

			// Adapt image to DPI
			float density = ((float) FeaturedAppDialog.activity.getResources().getDisplayMetrics().densityDpi / (float) REFERENCE_DENSITY);
			int buttonWidth = (int) (closeButtonImage.getWidth() * density);
			int buttonHeight = (int) (closeButtonImage.getHeight() * density);

			layoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
			// Relies on the ids set above. The button is placed above and right of the web view,
			// then negative margins pull it back over the corner.
			layoutParams.addRule(RelativeLayout.ABOVE, webView.getId());
			layoutParams.addRule(RelativeLayout.RIGHT_OF, webView.getId());

			// Place button at right
			int delta_x = CLOSE_BUTTON_RADIUS - (int) (CLOSE_BUTTON_RADIUS * Math.cos(Math.toRadians(45)));
			// Both deltas are 18 - (int)(18 x 0.7071) = 18 - 12 = 6.
			int delta_y = CLOSE_BUTTON_RADIUS - (int) (CLOSE_BUTTON_RADIUS * Math.sin(Math.toRadians(45)));

			// For a 48x48 button both margins are -30, so the button's centre sits 6 px inside the
			// right edge and 6 px below the top edge.
			layoutParams.setMargins(-(buttonWidth / 2 + delta_y), 0, 0, -(delta_x + buttonHeight / 2));
			layout.addView(closeButtonView, layoutParams);
		}

		// Load response data
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "");
	}

	/**
	 * Show featured application
	 */
	private static void showDialog()
	{
		try
		{
			// Check the window has lived
			if (FeaturedAppDialog.dialog != null && activity != null && !activity.isFinishing())
			{
				// Show only if window has focus or a listener is set
				if (activity.hasWindowFocus() || listener != null)
				{
					// Lock screen orientation
					savedOrientation = activity.getRequestedOrientation();

					int orientationLock;
					// If no orientation was requested, the current one is locked so the dialog
					// does not rotate while shown.
					if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
					{
						orientationLock = savedOrientation;
					}
					else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					{
						orientationLock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					}
					else
					{
						orientationLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					}

					activity.setRequestedOrientation(orientationLock);

					FeaturedAppDialog.dialog.show();
				}
				else
				{
					FeaturedAppDialog.notifyShowDialogNotPossible(activity);
				}
			}
			else
			{
				FeaturedAppDialog.notifyShowDialogNotPossible(activity);
			}
		}
		finally
		{
			// Always wakes the showWhenReady thread so it releases showLock.
			synchronized (FeaturedAppDialog.waitLock)
			{
				FeaturedAppDialog.waitLock.notify();
			}
		}
	}

	/**
	 * Indicate a user action on the dialog
	 * 
	 * @param actionId
	 */
	protected static void handleAction(final int actionId)
	{
		// Non-null once buildDialog ran, even if the dialog was never shown.
		boolean dialogOpening = FeaturedAppDialog.dialog != null;

		// If dialog opening, close it
		if (dialogOpening)
		{
			// Reset content height detection
			contentHeight = -1;

			// Set to null after dismissing so a repeated action does not dismiss it twice.
			FeaturedAppDialog.dialog.dismiss();
			FeaturedAppDialog.dialog = null;

			// If no dialog was ever shown, savedOrientation is still -1, which is
			// SCREEN_ORIENTATION_UNSPECIFIED.
			if (activity != null && !activity.isFinishing())
			{
				// Restore main activity orientation
				activity.setRequestedOrientation(savedOrientation);
			}
		}

		// Preload new one
		if (actionId == ACTION_CLOSE || (actionId == ACTION_DOWNLOAD && dialogOpening))
		{
			// ACTION_CLOSE always starts a preload, even with no dialog; ACTION_DOWNLOAD only does
			// so when one was open.
			FeaturedAppDialog.preload(activity, endUserId, scenario);
		}

		if (actionId == ACTION_START)
		{
			// No listener to notify here
		}
		else if (actionId == ACTION_CLOSE || (actionId == ACTION_CLICK_IMAGE && dialogOpening))
		{
			// The back key, close button, background tap and page tap below the content all send
			// ACTION_CLOSE.
			FeaturedAppDialog.notifyCancelDialog(activity);
		}
		else if (actionId == ACTION_DOWNLOAD && dialogOpening)
		{
			FeaturedAppDialog.notifyDownloadApplication(activity);
		}
	}

	/**
	 * Check the network connection
	 * 
	 * @param context
	 * @return
	 */
	private static boolean isNetworkAvailable(Context context)
	{
		// False when there is no active network or it is not connected.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null)
		{
			if (networkInfo.isConnected())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Notify main activity about the "wait" event with progress dialog on UI thread
	 * 
	 * @param activity
	 */
	private static void notifyStartWaiting(final Activity activity)
	{
		// Each notify method posts to the UI thread and is skipped when the activity is null or
		// finishing or no listener is set.
		if (activity != null && !activity.isFinishing() && listener != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FeaturedAppDialog.listener.onStartWaiting(activity);
				}
			});
		}
	}

	/**
	 * Notify main activity about the "show" event with progress dialog on UI thread
	 * 
	 * @param activity
	 */
	private static void notifyShowDialog(final Activity activity)
	{
		if (activity != null && !activity.isFinishing() && listener != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FeaturedAppDialog.listener.onShowDialog(activity);
				}
			});
		}
	}

	/**
	 * Notify main activity about the "no featured application" event with progress dialog on UI thread
	 * 
	 * @param activity
	 */
	private static void notifyNoFeaturedApplication(final Activity activity)
	{
		if (activity != null && !activity.isFinishing() && listener != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FeaturedAppDialog.listener.onNoFeaturedApplication(activity);
				}
			});
		}
	}

	/**
	 * Notify main activity about the "cancel" event on UI thread
	 * 
	 * @param activity
	 */
	private static void notifyCancelDialog(final Activity activity)
	{
		if (activity != null && !activity.isFinishing() && listener != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FeaturedAppDialog.listener.onCancelDialog(activity);
				}
			});
		}
	}

	/**
	 * Notify main activity about the "download" event on UI thread
	 * 
	 * @param activity
	 */
	private static void notifyDownloadApplication(final Activity activity)
	{
		if (activity != null && !activity.isFinishing() && listener != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FeaturedAppDialog.listener.onDownloadApplication(activity);
				}
			});
		}
	}

	/**
	 * Notify main activity about the "unable to show Dialog" event on UI thread
	 * 
	 * @param activity
	 */
	private static void notifyShowDialogNotPossible(final Activity activity)
	{
		if (activity != null && !activity.isFinishing() && listener != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FeaturedAppDialog.listener.onShowDialogNotPossible(activity);
				}
			});
		}
	}

	/**
	 * Calls View.setLayerType through reflection; any failure is ignored.
	 */
	private static class LayerTypeCompat
	{
		protected static void setLayerType(View view, int layerType)
		{
			try
			{
				// A null Paint is passed as the second argument.
				View.class.getMethod("setLayerType", int.class, Paint.class).invoke(view, layerType, null);
			}
			catch (Exception e)
			{
				// Ignored when the method is not available
			}
		}
	}
}
