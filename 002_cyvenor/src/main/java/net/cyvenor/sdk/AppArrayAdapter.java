/*
 * Backs a list screen of app offers. getView inflates a "cyvenor_row" view or reuses one and lets
 * each DaoApp fill it. getList first checks the network, then posts the list request and parses
 * the reply line by line into itemList. populateList hides Android-type offers whose package is
 * already installed. A UI-thread step then swaps the adapter's contents for itemList, or shows a
 * dialog when nothing was parsed. itemList is shared between parsing and that UI step, and reloads
 * lock on the parent activity.
 */
package net.cyvenor.sdk;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.cyvenor.util.ErrorDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * [CyvenorSDK]: Wall list
 *
 */
public class AppArrayAdapter extends ArrayAdapter<DaoApp> {

	/**
	 * Owner activity; it supplies system services, the install list, runOnUiThread and
	 * setListAdapter, and its monitor serialises reloads.
	 */
	private ListActivity parentActivity;
	private AppInformation appInformation;
	/**
	 * Compared with Const.LIST_TYPE_DAILY to choose the "listdaily" endpoint instead of "list".
	 */
	private int listType = 0;
	/**
	 * Sent to the server as the "minp" parameter.
	 */
	private int minimumPoints = 0;
	/**
	 * A separate copy of the constructor list, so clearing and refilling it during a reload does
	 * not touch the adapter's shown rows until the UI-thread step replaces them.
	 */
	private List<DaoApp> itemList = null;

	public AppArrayAdapter(Context context, int id, ListActivity activity, AppInformation app, int listType, int minimumPoints, boolean inits, List<DaoApp> list) {
		super(context, id, list);
		itemList = new ArrayList<DaoApp>(list);
		this.parentActivity = activity;
		this.appInformation = app;
		this.minimumPoints = minimumPoints;
		this.listType = listType;

		WindowManager wManager = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		Display display = wManager.getDefaultDisplay();
		display.getMetrics(dm);
	}


	/**
	 * Returns null if the row layout can't be resolved or inflated, and leaves a reused view
	 * unbound when the item is null.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		DaoApp daoApp = null;
        View v = convertView;

		daoApp = getItem(position);

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            try {
            	int layoutId = 0;
            	layoutId = Const.getProperLayoutId("cyvenor_row");
                v = vi.inflate(layoutId, null);
            } catch (Exception e) {
				e.printStackTrace();
				return null;
            }
        }

        if (daoApp != null) {
        	daoApp.setRowViewData(v);
	    }

		return v;
	}


	/**
	 * The body is started with t.run(), not start(), so the request and parsing happen on the
	 * calling thread; only the final adapter update is posted to the UI thread.
	 */
	public void getList(){
		Thread t = null;

		// Check network connectivity
		ConnectivityManager cm = (ConnectivityManager)parentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();

		final ErrorDialog dlg = new ErrorDialog(this.parentActivity, "no available connection!", "ERROR");

	    // With no active network, or one that isn't connected, a "no available connection!" dialog
	    // is shown and neither itemList nor the adapter changes.
	    if(netInfo == null) {
	    	this.endProcess(dlg);
	    	return;
	    }

	    if(! netInfo.isConnected()) {
	    	this.endProcess(dlg);
	    	return;
	    }

		// Inside the anonymous Runnables "this" would be the Runnable, so the adapter is captured
		// here for notifyDataSetChanged and setListAdapter.
		final ArrayAdapter<DaoApp> self = this;

		t = new Thread(new Runnable(){
			public void run(){
				synchronized(parentActivity) {
					itemList.clear();

					AppRequest appRequest = new AppRequest(appInformation);
					List<NameValuePair> param = null;
					param = new ArrayList<NameValuePair>();
		            param.add(new BasicNameValuePair("minp", String.valueOf(minimumPoints)));
		            param.add(new BasicNameValuePair("cuid" , appInformation.getEndUserId()));
		            param.add(new BasicNameValuePair("lcl" , Locale.getDefault().toString()));

					String targetListUrl = Const.getUrl("list");
	                if(Const.LIST_TYPE_DAILY==listType) {
	                	targetListUrl = Const.getUrl("listdaily");
	                }
	                PackageManager pm = parentActivity.getPackageManager();
	                // Used by populateList to drop offers for packages already on the device.
	                List<ApplicationInfo> iAppList = pm.getInstalledApplications(0);
	                List<ApplicationInfo> uninstallAppList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
	                String exceptionMessage = null;
	                try {
						String listResponse = appRequest.post(targetListUrl, param);

						if(! "".equals(listResponse)) {
							// The reply is newline-separated rows of tab-separated fields. A row
							// with fewer than 8 fields is skipped, and a row with 12 fields fills
							// every optional field.
							String[] listResponseRows = listResponse.split("\n");

							String columns[] = null;
							DaoApp daoApp = null;

							for(int i = 0; i < listResponseRows.length; i++) {
								// Stops parsing as soon as the activity is finishing; rows already
								// parsed stay in itemList.
								if(parentActivity.isFinishing()) {
									break;
								}

								if(listResponseRows[i] == null) {
									continue;
								}

								columns = listResponseRows[i].split("\t");
								daoApp = new DaoApp();

								if(columns != null && columns.length >= 8) {
									// A non-numeric points, max-count or download-count field
									// throws from parseInt inside populateList. That aborts the
									// remaining rows and lands in the catch below.
									populateList(daoApp, columns, iAppList, uninstallAppList);
								}
								if(columns != null) {
								}
							}
						}

					} catch (ConnectionPoolTimeoutException e) {
						exceptionMessage = e.getMessage();
						e.printStackTrace();
					} catch (ConnectTimeoutException e) {
						exceptionMessage = e.getMessage();
						e.printStackTrace();
					} catch (InterruptedIOException e) {
						exceptionMessage = e.getMessage();
						e.printStackTrace();
					} catch (IOException e) {
						exceptionMessage = e.getMessage();
						e.printStackTrace();
					} catch (Exception e) {
						exceptionMessage = e.getMessage();
						e.printStackTrace();
					}
					finally
					{
						// Only matters when itemList ends up empty. An exception with a message
						// gives an "ERROR" dialog with that text. An empty reply, or an exception
						// with a null message, gives the "Oops!" retry text.
						final String dlgMessage;
						final String dlgTitle;

						if(exceptionMessage != null) {
							dlgMessage = exceptionMessage;
							dlgTitle = "ERROR";
						} else {
							dlgMessage = "No items for you now. Retry later!";
							dlgTitle = "Oops!";
						}

						parentActivity.runOnUiThread(new Runnable() {
							public void run() {
								MLog.d("load list finished.");

								if ( ! parentActivity.isFinishing()) {
									// The adapter is emptied first, so an empty result leaves a
									// blank list plus the dialog. Otherwise itemList is copied in
									// and the adapter is (re)attached to the activity.
									removeAllFromArrayAdapterList();

									if(itemList.size() == 0) {
										self.notifyDataSetChanged();

										ErrorDialog dlg = new ErrorDialog(parentActivity, dlgMessage, dlgTitle);
										dlg.show();
									} else {
										addAllToArrayAdapterList(itemList);

										parentActivity.setListAdapter(self);
										self.notifyDataSetChanged();
									}
								}
							}
						});

					}

				} // synchronized
			}
		});

		t.run();
	}

	/**
	 * Copies entries one at a time into the adapter's own list; null or empty input does nothing.
	 */
	private void addAllToArrayAdapterList(List<DaoApp> list) {
		if(list == null || list.isEmpty()) {
			return;
		}

		for(int i = 0; i < list.size(); i++) {
			this.add(list.get(i));
		}
	}


	private void removeAllFromArrayAdapterList() {
		if(this.getCount() <=0 ) {
			return;
		}

		// Walks from the last index down, so each removal never shifts an index still to be
		// visited.
		for(int i = getCount()-1; i > -1; i--) {
			remove(getItem(i));
		}
	}

	/**
	 * Field mapping: 0 id, 1 name, 2 points (also reward points), 3 price, 4 summary, 5 max count,
	 * 6 download count, 7 download and Android URL, then optional 8 iPhone URL, 9 reward currency,
	 * 10 app type, 11 outcome condition. The icon URL is the "image" base plus id plus
	 * "/icon.png".
	 */
	private void populateList(DaoApp daoApp, String[] columns, List<ApplicationInfo> iAppList, List<ApplicationInfo> uninstallAppList) {

		daoApp.setAppId(columns[0]);
		daoApp.setAppId(columns[0]);
		daoApp.setAppName(columns[1]);
		daoApp.setPoint(Integer.parseInt(columns[2]));
		daoApp.setRewardPoint(Integer.parseInt(columns[2]));
		daoApp.setPrice(columns[3]);
		daoApp.setSummary(columns[4]);
		daoApp.setMaxcount(Integer.parseInt(columns[5]));
		daoApp.setDlcount(Integer.parseInt(columns[6]));
		daoApp.setDlurl(columns[7]);
		daoApp.setAndroidUrl(columns[7]);
		daoApp.setImg(Const.getUrl("image") + columns[0] + "/icon.png");

		if(columns.length >= 9) {
			daoApp.setIphoneUrl(columns[8]);
		}
		if(columns.length >= 10) {
			daoApp.setRewardCurrency(columns[9]);
		}
		if(columns.length >= 11) {
			try {
				// An unparsable type field falls back to Const.APP_TYPE_ANDROID, so the
				// installed-package filter below then applies.
				daoApp.setAppType(Integer.parseInt(columns[10]));
			} catch (Exception e) {
				daoApp.setAppType(Const.APP_TYPE_ANDROID);
				MLog.d(daoApp.getAppId() + " " + daoApp.getAppName());
			}
		}
		if(columns.length >= 12) {
			try {
				daoApp.setOutcomeCondition(columns[11]);
			} catch (Exception e) {
				daoApp.setOutcomeCondition("");
				MLog.d("AppArrayActivity", e.getClass().getName() + " " + e.getMessage());
			}
		}

		// App type 1 entries are skipped when the package is already installed
		if(Const.APP_TYPE_ANDROID == daoApp.getAppType()) {
			boolean isInstalled = false;

		    // Case-insensitive linear scan of every installed application for each parsed row.
		    for(ApplicationInfo ai : iAppList) {
		        if(ai.packageName.equalsIgnoreCase(daoApp.getPackageName())) {
		            isInstalled = true;
		            break;
		        }
		    }
		    if(!isInstalled){
		        itemList.add(daoApp);
		    }
		} else {
	        itemList.add(daoApp);
		}
	}

	/**
	 * Shows the dialog through runOnUiThread from a short-lived thread, so the caller returns
	 * before the dialog appears.
	 */
	private void endProcess(final ErrorDialog dlg) {
		Thread thread = new Thread(new Runnable(){
			public void run(){
				parentActivity.runOnUiThread(new Runnable() {
		            public void run() {
                    	dlg.show();
                    }
				});
	        }
		});
		thread.start();
	}

}
