/*
 * Shows sales-style statistics for one list: four counters and two monthly line charts, one for
 * installs and one for shares. onCreate binds the views, draws zero-valued placeholder charts and
 * then calls loadStats. loadStats shows any cached JSON from ResultsDatabase at once and may start
 * StatsFetchTask to post a request to the server. The statData field is the shared channel: the
 * cache read, the network task and populateStats all read or overwrite it. A good response is
 * drawn again on the main thread and then saved to the database on a separate thread.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the statistics screen; the row of the Activity interface's onClick is unused, and each
 * clickable view gets its own listener in onCreate.
 */
public class ViewStat extends Activity implements View.OnClickListener{

	ActivityTracker serverClient;
	/**
	 * Latest stats JSON. loadStats fills it from the cache, and doInBackground overwrites it with
	 * the server body; populateStats and the save thread read it.
	 */
	String statData = "";
	/**
	 * True only when the cached JSON had status "1". onPreExecute then skips the blocking progress
	 * dialog because cached numbers are already on screen.
	 */
	Boolean localDataValid = false;
	ListView listItems;
	ProgressDialog unusedDialog = null;
	ProgressDialog progressDialog = null;
	Dialog statsDialog;
	/**
	 * Values come from the launching intent's extras; showRefer equal to "0" hides the referral
	 * tile in onCreate.
	 */
	String vendorId = "", listId = "", showRefer = "";
	TextView installCountText, shareCountText, referralCountText, contactCountText;
	/**
	 * X-axis labels shared by both charts. It starts as twelve short month names and populateStats
	 * replaces it with the "date" fields of the install series.
	 */
	ArrayList<String> months = new ArrayList<String>();
	LineChartView installChart, shareChart;
	/**
	 * needsUpdate stays true when the cache is valid, so a server refresh still runs after cached
	 * data is shown; without a valid cache the refresh runs only if isOnlineOrAlert returns true.
	 * A JSON parse failure also leaves needsUpdate true.
	 */
	public void loadStats() {
		
		
		localDataValid = false;
		Boolean needsUpdate = true;
		ResultsDatabase mainDatabase = ResultsDatabase.getInstance();
		
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
		
		statData = mainDatabase.fetchAppStatJson(listId);
		
		Logger.logInfo("db message: ", "local stat data "+statData);
		
		try {
			if (statData != null && statData.length() > 0) { // some old cache exists
				JSONObject arrJsonObject = new JSONObject(statData);
				if (arrJsonObject.getString("status").equalsIgnoreCase("1")) { // valid data exists
					localDataValid = true;
					populateStats();
					
				} else {
					localDataValid = false;
					// With no usable cache, the online check both decides whether to fetch and
					// handles any alert to the user.
					needsUpdate = serverClient.isOnlineOrAlert();
				}
			} else {
				localDataValid = false;
				needsUpdate = serverClient.isOnlineOrAlert();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		serverClient.runGarbageCollection();
		fetchIfNeeded(needsUpdate);
	}
	/**
	 * Starts a fresh StatsFetchTask on each call, since an AsyncTask instance can run only once.
	 */
	public void fetchIfNeeded(Boolean needsUpdate) {
		if (needsUpdate) {
			new StatsFetchTask().execute();
		}
	}
	/**
	 * Creates one axis label per entry in months at positions 0..n-1, which match the x values
	 * produced in populateStats, and then draws a single gray filled straight-segment line.
	 */
	public void buildInstallChart(List<PointValue> values) {
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		for (int i = 0; i < months.size(); ++i) {
			AxisValue axisValue = new AxisValue(i);
			axisValue.setLabel(months.get(i));
			axisValues.add(axisValue);
		}

		Line line = new Line(values);
		line.setColor(Color.parseColor("#aaaaaa")).setCubic(false);
		line.setAreaTransparency(100);
		line.setFilled(true);
		line.setStrokeWidth(2);
		List<Line> lines = new ArrayList<Line>();
		lines.add(line);

		LineChartData data = new LineChartData(lines);

		// Modify data targets
		Axis axisX = new Axis(axisValues);

		axisX.setHasLines(true).setTextColor(Color.parseColor("#565656"));
		
		Axis axisY = new Axis();
		// Keeps the Y-axis label width to three characters so the chart area is not squeezed.
		axisY.setHasLines(true).setMaxLabelChars(3).setTextColor(Color.parseColor("#565656"));
		data.setAxisXBottom(axisX);
		data.setAxisYLeft(axisY);

		

		// Set data
		installChart.setLineChartData(data);

	}
	/**
	 * Parses statData again and fills the UI only when status is "1". Each entry of
	 * "app_install_month" becomes a point (index, count). For example,
	 * [{"date":"Jan","count":"5"},{"date":"Feb","count":"8"}] gives (0,5) and (1,8), labeled Jan
	 * and Feb. "count" must be an integer string for Integer.valueOf.
	 */
	public void populateStats() {
		try {
			if (statData != null && statData.length() > 0) { // some old cache exists
				JSONObject arrJsonObject = new JSONObject(statData);

				if (arrJsonObject.getString("status").equalsIgnoreCase("1")) { // valid data exists
					
					installCountText.setText(arrJsonObject.getString("app_install_count"));
					referralCountText.setText(arrJsonObject.getString("referral_count"));
					shareCountText.setText(arrJsonObject.getString("app_share_count"));
					contactCountText.setText(arrJsonObject.getString("contact_count"));
					
					List<PointValue> values = new ArrayList<PointValue>();
					// months is rebuilt here so labels match the install entries; both build
					// methods read it, so this must happen before either is called.
					months = new ArrayList<String>();
					
					JSONArray installPerMonth = arrJsonObject.getJSONArray("app_install_month");
					for (int i = 0; i < installPerMonth.length(); i++) {
						JSONObject nextDetails = installPerMonth.getJSONObject(i);
						int xVal = i;
						int yVal = Integer.valueOf(nextDetails.getString("count"));
						values.add(new PointValue(xVal, yVal));
						months.add(nextDetails.getString("date"));
					}
					buildInstallChart(values);
					
					
					// The share series gets x positions only; its labels are the install dates at
					// the same index.
					List<PointValue> shareValues = new ArrayList<PointValue>();
					JSONArray sharePerMonth = arrJsonObject.getJSONArray("app_share_month");
					for (int i = 0; i < sharePerMonth.length(); i++) {
						JSONObject nextDetails = sharePerMonth.getJSONObject(i);
						int xVal = i;
						int yVal = Integer.valueOf(nextDetails.getString("count"));
						
						shareValues.add(new PointValue(xVal, yVal));
					}
					buildShareChart(shareValues);
					
					
					return;
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Uses the same styling as buildInstallChart; the X labels are whatever months holds after
	 * populateStats, so the label count follows the install series.
	 */
	public void buildShareChart(List<PointValue> values) {
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		for (int i = 0; i < months.size(); ++i) {
			AxisValue axisValue = new AxisValue(i);
			axisValue.setLabel(months.get(i));
			axisValues.add(axisValue);
		}

		Line line = new Line(values);
		line.setColor(Color.parseColor("#aaaaaa")).setCubic(false);
		line.setAreaTransparency(100);
		line.setFilled(true);
		line.setStrokeWidth(2);
		List<Line> lines = new ArrayList<Line>();
		lines.add(line);

		LineChartData data = new LineChartData(lines);

		// Modify data targets
		Axis axisX = new Axis(axisValues);

		axisX.setHasLines(true).setTextColor(Color.parseColor("#565656"));
		
		Axis axisY = new Axis();
		axisY.setHasLines(true).setMaxLabelChars(3).setTextColor(Color.parseColor("#565656"));
		data.setAxisXBottom(axisX);
		data.setAxisYLeft(axisY);

		// Set data
		shareChart.setLineChartData(data);

	}

	@Override
	public void onBackPressed() {

		Intent data = new Intent();
		// The result is set before finishing so the caller receives RESULT_OK with an empty
		// intent.
		setResult(RESULT_OK, data);
		finish();

		super.onBackPressed();

	}
	/**
	 * Runs the server refresh. The response is returned through the statData field, not the
	 * AsyncTask result, which is always null.
	 */
	class StatsFetchTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... args) {
			
			DefaultHttpClient client = HttpClientFactory
					.createClient();
			HttpPost httppost = new HttpPost(Endpoints.viewStat);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);

				SharedPreferences settings = getSharedPreferences(
						"MyPrefsFile", 0);

				nameValuePairs.add(new BasicNameValuePair("vendor_id",
						vendorId));
				// office_id is always sent empty; the list is selected by vendor_id and list_id
				// from the intent extras.
				nameValuePairs.add(new BasicNameValuePair("office_id", ""));
				nameValuePairs.add(new BasicNameValuePair("list_id",
						listId));
				nameValuePairs.add(new BasicNameValuePair("app_id",
						Endpoints.appId));
				// An empty user_id is sent when the preference was never stored.
				nameValuePairs.add(new BasicNameValuePair("user_id", settings
						.getString("user_id", "")));

				Logger.logInfo("nameValuePairs", "" + nameValuePairs);

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = client.execute(httppost);
				// The body replaces statData here. If the request throws, statData keeps its
				// earlier value (the cached JSON or ""), and onPostExecute works with that.
				statData = serverClient.readStream(response.getEntity()
						.getContent()).toString();

			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
			return null;
		}

		

		protected void onPostExecute(String result) {
			
			try {
				// Only a status "1" response is redrawn and cached; any other response leaves the
				// screen as it was.
				if (statData != null && statData.length() > 0) {
					JSONObject arrJsonObject = new JSONObject(
							statData);

					Logger.logInfo("remote stat data", "" + arrJsonObject);

					if (arrJsonObject.getString("status").equalsIgnoreCase(
							"1")) {
						
						populateStats();

						// The database write runs off the main thread, after the UI is already
						// updated, and is keyed by listId so loadStats finds it next time.
						new Thread(new Runnable() {
							public void run() {
								ResultsDatabase mainDatabase = ResultsDatabase.getInstance();

								SharedPreferences settings = getSharedPreferences(
										"MyPrefsFile", 0);
								Boolean isPrivate = false;

								Boolean success = mainDatabase.saveAppStatData(
										statData, listId);
								Logger.logInfo("db message: ",
										"update local stat success="
												+ success);

								mainDatabase.init(ViewStat.this);

							}
						}).start();
					} 
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The dialog is closed whatever the outcome, including a parse failure; it exists only
			// when onPreExecute created it.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			super.onPostExecute(result);
		}

		

		protected void onPreExecute() {
			// With valid cached data on screen, the refresh runs silently without the dialog.
			if (!localDataValid) {
				progressDialog = new ProgressDialog(ViewStat.this,
						ProgressDialog.THEME_TRADITIONAL);
				progressDialog.setMessage("Please Wait");
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
			super.onPreExecute();
		}

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.view_stat);
		
		serverClient = new ActivityTracker(this);
		serverClient.runGarbageCollection();
		
		// This must run before loadStats, which reads the cache through
		// ResultsDatabase.getInstance.
		ResultsDatabase.initializeInstance(new ClientDbHelper(this)); // set database helper

		Bundle extras = getIntent().getExtras();

		// Without extras the three ids stay "", so the request sends empty vendor and list ids.
		if (extras != null) {
			vendorId = extras.getString("vendor_id");
			listId = extras.getString("list_id");
			showRefer = extras.getString("show_refer");
		}
		((TextView) findViewById(R.id.websiteText))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						Intent myIntent = new Intent(Intent.ACTION_VIEW);
						myIntent.setData(Uri.parse("http://admin.statsportal.example"));
						startActivityForResult(myIntent, 2);
					}

				});
		RelativeLayout referralMain = (RelativeLayout) findViewById(R.id.referralMain);
		RelativeLayout contactMain = (RelativeLayout) findViewById(R.id.contactMain);
		RelativeLayout emptyMain = (RelativeLayout) findViewById(R.id.emptyMain);

		

		// Hiding referrals removes its tile, keeps the empty spacer's space with INVISIBLE, and
		// gives the contact tile a zero width so its 0.1 weight decides its width.
		if (showRefer.equalsIgnoreCase("0")) {
			referralMain.setVisibility(View.GONE);
			emptyMain.setVisibility(View.INVISIBLE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			    0, ViewGroup.LayoutParams.MATCH_PARENT );
			layoutParams.weight = 0.1f;
			layoutParams.setMargins(0, 0, 0, 0);

			contactMain.setLayoutParams(layoutParams);
		}
		ImageView backArrow = (ImageView) findViewById(R.id.back);
		backArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();

				setResult(RESULT_OK, data);
				finish();

			}

		});

		statsDialog = new Dialog(this);
		statsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		statsDialog.setContentView(R.layout.multi_section_dialog);
		statsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		statsDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// The dialog's list view is bound here; the dialog itself is set up but not shown.
		statsDialog.setCanceledOnTouchOutside(true);
		listItems = (ListView) statsDialog.findViewById(R.id.listItems);
		
		installCountText = (TextView) findViewById(R.id.app_install_count_text);
		shareCountText = (TextView) findViewById(R.id.app_share_count_text);
		referralCountText = (TextView) findViewById(R.id.referral_count_text);
		contactCountText = (TextView) findViewById(R.id.contact_count_text);
		// These default labels cover only the placeholder charts until server dates replace them.
		months = new ArrayList<String> ();
		months.add("Jan");
		months.add("Feb");
		months.add("Mar");
		months.add("Apr");
		months.add("May");
		months.add("Jun");
		months.add("Jul");
		months.add("Aug");
		months.add("Sep");
		months.add("Oct");
		months.add("Nov");
		months.add("Dec");
		
		installChart = (LineChartView) findViewById(R.id.app_install_chart);
		shareChart = (LineChartView) findViewById(R.id.app_share_chart);
		// Viewport calculation fits the axes to whatever data is set; zoom and container scrolling
		// are off so the charts stay fixed.
		installChart.setViewportCalculationEnabled(true);
		installChart.setContainerScrollEnabled(false, null);
		installChart.setOnValueTouchListener(new ValueTouchListener());
		installChart.setZoomEnabled(false);
		shareChart.setViewportCalculationEnabled(true);
		shareChart.setContainerScrollEnabled(false, null);
		shareChart.setOnValueTouchListener(new ValueTouchListener());
		shareChart.setZoomEnabled(false);
		
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar);
		// primary_color must hold a string Color.parseColor accepts, such as "#RRGGBB".
		topBar.setBackgroundColor(Color.parseColor(settings.getString(
				"primary_color", "")));
		
		
		// placeholder charts with zero values until the stats are loaded
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		List<PointValue> blank_values = new ArrayList<PointValue>();
		for (int i = 0; i < months.size(); ++i) {
			blank_values.add(new PointValue(i,0));
			AxisValue axisValue = new AxisValue(i);
			axisValue.setLabel(months.get(i));
			axisValues.add(axisValue);
		}
	
		Line line = new Line(blank_values);
		List<Line> lines = new ArrayList<Line>();
		lines.add(line);
		LineChartData data = new LineChartData(lines);
		
		installChart.setLineChartData(data);
		// Both charts share one zero-valued data object until populateStats gives each its own.
		shareChart.setLineChartData(data);

		
		// Called last among the view setup because populateStats may write to the counters and
		// charts right away from the cache.
		loadStats();
		String userId = settings
				.getString("user_id", "");
		
		serverClient.trackUserActivity(
				userId,
				settings.getString("id", ""),
				"app_general",
				"View Statistics Screen", "");
		// When login is required, the install tiles are relabeled "Members"; otherwise the general
		// description text is set instead.
		if(settings.getString("client_login_require", "").equalsIgnoreCase("1")){
			TextView installStaticText = (TextView) findViewById(R.id.app_install_static_text);
			installStaticText.setText("Members");
			TextView installTileText = (TextView) findViewById(R.id.app_install_chart_tile);
			installTileText.setText("Members");
		}else{
			TextView staticText = (TextView) findViewById(R.id.staticText);
			staticText.setText("Get an Overview of App Downloads, List Shares & Connections Contacted.");
		}
	}
	/**
	 * Shows a toast with the touched point's value truncated to an int; for example, y=7.0 shows
	 * "Selected: 7".
	 */
	private class ValueTouchListener implements LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            Toast.makeText(ViewStat.this, "Selected: " + (int) value.getY(), Toast.LENGTH_SHORT).show();
        }

        /**
         * Deselection needs no action because the toast clears itself.
         */
        @Override
        public void onValueDeselected() {
            
        }

    }
	/**
	 * Required by the implemented interface; no view registers this activity as its listener.
	 */
	@Override
	public void onClick(View v) {
		
	}
	/**
	 * Adds nothing beyond the default pause behavior; a running StatsFetchTask continues after
	 * pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	


}
