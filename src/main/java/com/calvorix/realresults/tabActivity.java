/*
 * Builds a four-tab screen whose tab contents are chosen from two stored preference flags, and
 * recolors the tab indicators so that the selected tab is blue and the others are gray. onCreate
 * adds one tab per entry in tabClassNames and gives each a TabIndicatorView, then installs click
 * listeners that select and recolor tabs by index. Clicking tabs 1 to 3 also rebuilds that tab's
 * hosted activity after a delay. onTabChanged maps the tab tag back to its index, so tags and
 * indices must stay aligned.
 */
package com.calvorix.realresults;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;

@SuppressWarnings("deprecation")
public class tabActivity
		extends
		TabActivity
		implements TabHost.OnTabChangeListener
{
	/**
	 * Tab tags, in tab order; onTabChanged finds a tab's index by matching its tag against this
	 * array.
	 */
	private static final String[] tabClassNames = { "ListsGroupActivity", "SearchGroupActivity", "DiscountGroupActivity", "MenuGroupActivity" };
	private String[] tabNames = new String[4];
	TabWidget tabWidget;
	TabHost tabHost;
	/**
	 * Set to true once every tab has been added and styled.
	 */
	public boolean ready = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabhost_layout);

		// A missing key reads as an empty string, which matches neither "1" nor "list_dashboard",
		// so the defaults are the "List" label and the AgentDashboard first tab.
		final SharedPreferences agentpref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

		String is_clientlinkt_app = agentpref.getString("is_clientlinkt_app", "");
		String screen2 = agentpref.getString("screen", "");

		tabHost = getTabHost();
		tabWidget = tabHost.getTabWidget();
		tabHost.setOnTabChangedListener(this);

		String listName = "List";
		if(is_clientlinkt_app.equalsIgnoreCase("1"))
		{
			listName = "Lists";
		}

		tabNames[0] = listName;
		tabNames[1] = "Search";
		tabNames[2] = "Discount";
		tabNames[3] = "Menu";

		Logger.logInfo("is_clientlinkt_app", "is_clientlinkt_app=" + is_clientlinkt_app + ", TAB_NAMES=" + tabNames);

		for(int i = 0; i < tabClassNames.length; i++)
		{
			TabHost.TabSpec tab = tabHost.newTabSpec(tabClassNames[i]);
			Intent tabIntent = null;
			// Only tab 0 can host Lists; every other tab starts with AgentDashboard, and tabs 1 to
			// 3 replace it below by matching their label.
			if((is_clientlinkt_app.equalsIgnoreCase("1") || screen2.equalsIgnoreCase("list_dashboard")) && i == 0)
			{
				tabIntent = new Intent(tabActivity.this, Lists.class);
			}
			else
			{
				tabIntent = new Intent(tabActivity.this, AgentDashboard.class);				
			}
			tab.setContent(tabIntent);

			// Label matching never hits tab 0, because its label is "List" or "Lists".
			if(tabNames[i].equalsIgnoreCase("Search"))
			{
				tabIntent = new Intent(tabActivity.this, SearchActivity.class);
				tab.setContent(tabIntent);
			}
			
			else if(tabNames[i].equalsIgnoreCase("Discount"))
			{
					tabIntent = new Intent(tabActivity.this, DiscountList.class);
					tab.setContent(tabIntent);
				}
			
			else if(tabNames[i].equalsIgnoreCase("Menu"))
			{
				tabIntent = new Intent(tabActivity.this, SettingsActivity.class);
				tab.setContent(tabIntent);
			}
			// The indicator gets a one-based position (1 to 4), which TabIndicatorView uses to
			// choose the icon.
			tab.setIndicator(new TabIndicatorView(this, tabNames[i], i + 1));
			tabHost.addTab(tab);
		}

		ready = true;
		tabHost.setBackgroundColor(Color.WHITE);

		// Clears the default background of each indicator so only the blue and gray tint marks the
		// selection.
		for(int pos = 0; pos < tabHost.getTabWidget().getChildCount(); ++pos)
		{
			tabHost.getTabWidget().getChildAt(pos).setBackgroundColor(Color.TRANSPARENT);
		}

		// Runs before the listeners are attached, so the first tab shows blue right away.
		selectTab(0);

		// These listeners replace the widget's own tab clicks, so each one must set the current
		// tab on both the widget and the host. Tab 0 switches without rebuilding its activity.
		tabWidget.getChildAt(0).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Logger.logInfo("setOnClickListener", "0");
				selectTab(0);
				tabWidget.setCurrentTab(0);
				tabHost.setCurrentTab(0);
			}
		});

		tabWidget.getChildAt(1).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectTab(1);
				tabWidget.setCurrentTab(1);
				tabHost.setCurrentTab(1);
				// For example, clicking Search colors tab 1 blue, shows it, and one second later
				// starts a new SearchActivity under the same tag.
				restartCurrentTab();
			}
		});

		tabWidget.getChildAt(2).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectTab(2);
				tabWidget.setCurrentTab(2);
				tabHost.setCurrentTab(2);
				
				restartCurrentTab();
			}
		});

		tabWidget.getChildAt(3).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectTab(3);
				tabWidget.setCurrentTab(3);
				tabHost.setCurrentTab(3);
				restartCurrentTab();
			}
		});
	}

	/**
	 * Posts to a Handler made on the calling thread; the runnable runs there after 1000 ms and
	 * works on whichever tab is current at that time, not the tab current when it was posted.
	 */
	public void restartCurrentTab()
	{

		Handler h = new Handler();
		Runnable r = new Runnable()
		{

			@Override
			public void run()
			{
				LocalActivityManager mgr = getLocalActivityManager();
				String id = tabHost.getCurrentTabTag();
				Class cls = mgr.getCurrentActivity().getClass();
				// Destroys the hosted activity under the tab's tag, then starts a new instance of
				// the same class with a bare intent, so it carries no extras.
				mgr.destroyActivity(id, true);
				Intent wrapper = new Intent(tabActivity.this, cls);
				mgr.startActivity(id, wrapper);
			}
		};

		h.postDelayed(r, 1000);

	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Expects index 0 to 3 and a tab widget child at that index whose first child is a ViewGroup.
	 * Only direct children whose class name is exactly TextView or ImageView are recolored, so
	 * subclasses are left unchanged.
	 */
	public void selectTab(int index)
	{

		// The bound is fixed at four tabs; the null check skips missing children of the
		// non-selected tabs only.
		for(int i = 0; i < 4; i++)
		{
			if(i != index)
			{
				Logger.logInfo("i", i + " should be gray");

				if(tabWidget.getChildAt(i) != null)
				{
					LinearLayout linearLayout = (LinearLayout) tabWidget.getChildAt(i);
					ViewGroup linearLayout2 = (ViewGroup) linearLayout.getChildAt(0);
					for(int j = 0; j < linearLayout2.getChildCount(); j++)
					{
						View nextChild = linearLayout2.getChildAt(j);
						Logger.logInfo("otherChild", "" + nextChild.toString());

						if(nextChild.getClass().getName().equalsIgnoreCase("android.widget.TextView"))
						{
							Logger.logInfo("nextChild", "is textview");
							((TextView) nextChild).setTextColor(Color.parseColor("#929292"));
						}
						else if(nextChild.getClass().getName().equalsIgnoreCase("android.widget.ImageView"))
						{
							Logger.logInfo("nextChild", "is ImageView");
							((ImageView) nextChild).setColorFilter(Color.parseColor("#929292"), PorterDuff.Mode.SRC_ATOP);
						}
					}
				}
			}
			else
			{
				Logger.logInfo("i", i + " should be blue");
			}
		}

		// The selected tab has no null check and is recolored after all the others.
		LinearLayout linearLayout = (LinearLayout) tabWidget.getChildAt(index);
		ViewGroup linearLayout2 = (ViewGroup) linearLayout.getChildAt(0);

		for(int j = 0; j < linearLayout2.getChildCount(); j++)
		{
			View nextChild = linearLayout2.getChildAt(j);
			Logger.logInfo("nextChild", "" + nextChild.toString());

			if(nextChild.getClass().getName().equalsIgnoreCase("android.widget.TextView"))
			{
				Logger.logInfo("nextChild", "is textview");
				((TextView) nextChild).setTextColor(Color.parseColor("#007aff"));
			}
			else if(nextChild.getClass().getName().equalsIgnoreCase("android.widget.ImageView"))
			{
				Logger.logInfo("nextChild", "is ImageView");
				((ImageView) nextChild).setColorFilter(Color.parseColor("#007aff"), PorterDuff.Mode.SRC_ATOP);
			}
		}

	}

	/**
	 * Indicator view that inflates tab_item, sets the label, picks an icon from the one-based
	 * position, and starts out gray.
	 */
	public class TabIndicatorView
			extends
			LinearLayout
	{
		public TabIndicatorView(Context context, String label, int icon)
		{
			super(context);

			setGravity(Gravity.CENTER);

			LayoutInflater inflater = LayoutInflater.from(context);
			ViewGroup v = (LinearLayout) inflater.inflate(R.layout.tab_item, null);

			TextView tv = v.findViewById(R.id.tab_label);
			tv.setText(label);
			tv.setTextColor(Color.parseColor("#929292"));

			ImageView iv = v.findViewById(R.id.tab_icon);

			// For position 1, an icon is set only when neither the flag is "1" nor screen is
			// "list_dashboard"; otherwise the image keeps whatever tab_item supplies.
			if(icon == 1)
			{
				SharedPreferences agentpref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
				String is_clientlinkt_app = agentpref.getString("is_clientlinkt_app", "");
				String screen2 = agentpref.getString("screen", "");
				
				if(!is_clientlinkt_app.equalsIgnoreCase("1") && !screen2.equalsIgnoreCase("list_dashboard"))
				{
					icon=R.mipmap.tab_list;					
					iv.setImageResource(icon);
				}
			}
			else if(icon == 2)
			{
				iv.setImageResource(R.mipmap.tab_search);
			}

			else if(icon == 3)
			{
				iv.setImageResource(R.mipmap.tab_discount);
			}
			else if(icon == 4)
			{
				iv.setImageResource(R.mipmap.tab_menu);

				// notification icon when the agent dashboard has pending invites
				SharedPreferences shpref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

				Logger.logInfo("screen", "in tabactivity " + shpref.getString("screen", ""));
				Logger.logInfo("invite_count", "in tabactivity " + shpref.getString("invite_count", ""));

				// Shows the notification variant only when screen is "agent_dashboard",
				// invite_count is non-empty and not "0", and user_email is non-empty.
				if(shpref.getString("screen", "").equalsIgnoreCase("agent_dashboard") && shpref.getString("invite_count", "").length() > 0 && !shpref.getString("invite_count", "").equalsIgnoreCase("0") && shpref.getString("user_email", "") != null && shpref.getString("user_email", "").length() > 0)
				{
					iv.setImageResource(R.mipmap.tab_menu_notification);

				}
			}

			float scale = 55;
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale, dm);

			addView(v);

			// Every icon starts gray; selectTab later tints the selected one blue.
			iv.setColorFilter(Color.parseColor("#929292"), PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Fires on each change of the current tab, including the setCurrentTab calls in the click
	 * listeners. It hides the soft keyboard and then recolors the tabs.
	 */
	@Override
	public void onTabChanged(String tabId)
	{
		Logger.logInfo("onTabChanged", "");
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);

		for(int i = 0; i < tabHost.getTabWidget().getChildCount(); ++i)
		{
			// The loop runs over the widget's child count but indexes tabClassNames, so the two
			// must have the same length.
			if(tabId.equalsIgnoreCase(tabClassNames[i]))
			{
				selectTab(i);
			}
			else
			{
				tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
}
