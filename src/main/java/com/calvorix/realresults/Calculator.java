/*
 * Runs a loan payment calculator screen. Three read methods parse the amount, rate and term fields
 * into the shared fields amount, interestRate and term, and write the values back into the fields
 * in a cleaner form. The calculate button runs all three reads, then checks the inputs in a fixed
 * order. If they pass, it turns the semi-annually compounded percentage into a monthly rate and
 * applies the standard amortization formula. Touching the term field opens a dialog that lists
 * terms 1 to 30 through SectionedAdapter; picking an entry writes both the field and term.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

public class Calculator extends Activity implements OnClickListener,
		OnTouchListener {

	ActivityTracker tracker;
	/**
	 * Holds the values last parsed from the fields; onClick reads them after the read methods have
	 * run.
	 */
	Double amount = 0.0;
	/**
	 * Holds the annual percentage as typed, such as 6 for 6%, until onClick replaces it with the
	 * monthly decimal rate during the calculation.
	 */
	Double interestRate = 0.0;
	Double payment = 0.0;
	EditText amountEditText;
	EditText rateEditText;
	EditText termEditText;

	/**
	 * Loan term in years; the payment formula multiplies it by 12 to get the number of monthly
	 * payments.
	 */
	int term = 0;
	/**
	 * Holds the strings "1" to "30"; each time the term dialog opens they are copied into a new
	 * adapter.
	 */
	ArrayList<String> termList;
	Dialog termDialog;
	ListView termListView;

	/**
	 * Hides the soft keyboard from each of the three fields' windows, so it closes whichever field
	 * had focus.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(amountEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(rateEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(termEditText.getWindowToken(), 0);
	}

	/**
	 * An empty field gives 0. Text that is not a number also gives 0 and returns early, leaving
	 * the field text unchanged so the user can see what was typed.
	 */
	public void readRate() {
		if (rateEditText.getEditableText().toString().trim().length() > 0) {
			try {
				interestRate = Double.parseDouble(rateEditText.getEditableText()
						.toString().trim());
			} catch (NumberFormatException e) {
				interestRate = 0.0;
				return;
			}
			// Rounds to six decimals and shows the same value in the field, so the stored rate
			// matches the text on screen, e.g. 6.5 is shown as 6.500000.
			interestRate = Double.parseDouble(String.format(Locale.US, "%.6f",
					interestRate));
			rateEditText.setText(String.format(Locale.US, "%.6f", interestRate));
			Logger.logInfo("interestRate", "" + interestRate);
		} else {
			interestRate = 0.0;
		}
	}

	/**
	 * An empty field leaves term at its previous value, so a term picked from the dialog is kept.
	 * Text that is not a number sets term to 0, which onClick later rejects.
	 */
	public void readTerm() {
		if (termEditText.getEditableText().toString().trim().length() > 0) {
			try {
				term = Integer.parseInt(termEditText.getEditableText().toString()
						.trim());
			} catch (NumberFormatException e) {
				term = 0;
			}
		}
	}

	/**
	 * An empty field leaves amount unchanged. A negative amount shows an alert and the field keeps
	 * the raw text. A non-negative amount is rounded to cents and shown again with grouping.
	 */
	public void readAmount() {
		// Strips commas first, so text this method wrote earlier with grouping, such as "1,234.5",
		// parses again as 1234.5.
		amountEditText.setText(amountEditText.getEditableText().toString()
				.trim().replace(",", ""));
		if (amountEditText.getEditableText().toString().trim().length() > 0) {
			Logger.logInfo("amountEditText", amountEditText.getEditableText()
					.toString().trim());
			try {
				amount = Double.parseDouble(amountEditText.getEditableText()
						.toString().trim());
			} catch (NumberFormatException e) {
				amount = 0.0;
			}
			if (amount < 0.0) {
				final AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setTitle("");
				alert.setMessage("Amount must be positive and contain only numbers.");
				alert.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						alert.dismiss();
					}
				});
				alert.show();
			} else {
				// Rounds to cents through a US-locale string so the decimal point always parses,
				// e.g. 1234.567 becomes 1234.57 and is shown as "1,234.57".
				amount = Double.parseDouble(String.format(Locale.US, "%.2f", amount));
				DecimalFormat formatter = new DecimalFormat("#,###.##", new DecimalFormatSymbols(Locale.US));
				amountEditText.setText(formatter.format(amount));
			}
			Logger.logInfo("amountBorrowed", "" + amount);
		}
	}

	@Override
	public void onBackPressed() {
		// Returns RESULT_OK to the caller in the same way as the back button in onClick.
		setResult(RESULT_OK, new Intent());
		finish();
		tracker.runGarbageCollection();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calculateBtn:
			hideKeyboard();
			readAmount();
			readRate();
			readTerm();
			Logger.logInfo("amountBorrowed", "" + amount);
			Logger.logInfo("interestRate", "" + interestRate);
			Logger.logInfo("loanTerm", "" + term);
			// Only the first failing check shows an alert. The order is zero amount, zero rate,
			// rate above 5000, then zero term. A zero amount is reported as a $0.0 payment, not as
			// an error.
			if (amount == 0.0) {
				payment = 0.0;
				final AlertDialog alert = new AlertDialog.Builder(this)
						.create();
				alert.setTitle("");
				alert.setMessage("Your monthly payment is \n\n$" + payment);
				alert.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						alert.dismiss();
					}
				});
				alert.show();
			} else if (interestRate == 0.0) {
				final AlertDialog alert = new AlertDialog.Builder(this)
						.create();
				alert.setTitle("");
				alert.setMessage("Interest rate must be positive number.");
				alert.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						alert.dismiss();
					}
				});
				alert.show();
			} else if (interestRate > 5000) {
				final AlertDialog alert = new AlertDialog.Builder(this)
						.create();
				alert.setTitle("");
				alert.setMessage("Interest rate is too big.");
				alert.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						alert.dismiss();
					}
				});
				alert.show();
			} else if (term == 0) {
				final AlertDialog alert = new AlertDialog.Builder(this)
						.create();
				alert.setTitle("");
				alert.setMessage("Term must be positive number.");
				alert.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						alert.dismiss();
					}
				});
				alert.show();
			} else {
				// Convert the semi-annually compounded rate to a monthly rate
				interestRate = (Math.pow((interestRate / 200) + 1,
						(double) 0.1666666667) - 1) * 12;
				// interestRate now holds the nominal annual rate with monthly compounding. The
				// 0.1666666667 exponent is one sixth, one month of a half year. For 6: 6/200 + 1 =
				// 1.03, 1.03^(1/6) ≈ 1.004939, and (1.004939 − 1) × 12 ≈ 0.05927.
				Logger.logInfo("APR", "" + interestRate);

				// Monthly rate r, e.g. 0.05927 / 12 ≈ 0.004939.
				interestRate = (interestRate / 12);
				// (1 + r)^n with n = term × 12 months; for 25 years n = 300 and denom ≈ 4.384.
				Double denom = Math.pow((interestRate + 1), (term * 12));
				Logger.logInfo("denom", "" + denom);
				// Payment = P·r·(1+r)^n / ((1+r)^n − 1). Example: 100000 × 0.004939 × 4.384 /
				// 3.384 is roughly 640.
				payment = ((amount * interestRate * denom) / (denom - 1));
				// Rounds the payment to two decimals for display. The %.2f output uses a '.'
				// separator, which parseDouble expects.
				payment = Double.parseDouble(String.format(Locale.US, "%.2f", payment));

				// Adds thousands grouping and drops trailing zeros, so 1500.50 is shown as
				// "1,500.5".
				DecimalFormat formatter = new DecimalFormat("#,###.##");

				final AlertDialog alert = new AlertDialog.Builder(this)
						.create();
				alert.setTitle("");
				alert.setMessage("Your monthly payment is \n\n$"
						+ formatter.format(payment));
				alert.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						alert.dismiss();
					}
				});
				alert.show();

			}
			break;
		case R.id.back:
			hideKeyboard();
			setResult(RESULT_OK, new Intent());
			finish();
			break;
		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calculator);

		tracker = new ActivityTracker(this);
		tracker.runGarbageCollection();
		SharedPreferences accoutPrefs = getSharedPreferences("MyPrefsFile",
	            MODE_PRIVATE);
		// Theme colors come from the shared preferences file; Color.parseColor needs a color
		// string such as "#RRGGBB" stored under these keys.
		String primaryColor = accoutPrefs.getString("primary_color", "");
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.top_bar);
		ImageView back = (ImageView) findViewById(R.id.back);
		rl.setBackgroundColor(Color.parseColor(primaryColor));
		back.setOnClickListener(this);
		String secondaryColor = accoutPrefs.getString("secondary_color", "");
		Button calculateBtn = (Button) findViewById(R.id.calculateBtn);
		
		// SRC_ATOP tints the button's existing background shape with the secondary color and keeps
		// its outline.
		calculateBtn.getBackground().setColorFilter(Color.parseColor(secondaryColor), PorterDuff.Mode.SRC_ATOP);
		calculateBtn.setOnClickListener(this);

		tracker.runGarbageCollection();
		tracker.runGarbageCollection();
		amountEditText = (EditText) findViewById(R.id.amountTxt);
		rateEditText = (EditText) findViewById(R.id.rateTxt);
		termEditText = (EditText) findViewById(R.id.termTxt);
		// Touch listeners, not click listeners, let onTouch react on ACTION_DOWN and still let the
		// EditText take focus.
		amountEditText.setOnTouchListener(this);
		rateEditText.setOnTouchListener(this);
		termEditText.setOnTouchListener(this);

		// The dialog is built once here and gets a new adapter each time it opens in onTouch.
		termList = new ArrayList<String>();
		for (int i = 1; i < 31; i++)
			termList.add("" + i);
		termDialog = new Dialog(Calculator.this);
		termDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		termDialog.setContentView(R.layout.multi_section_dialog);
		termDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		// A fully transparent background lets the dialog layout's own shape show without the
		// default window frame.
		termDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		termDialog.setCanceledOnTouchOutside(true);
		termListView = (ListView) termDialog.findViewById(R.id.listItems);

		String user_id = accoutPrefs.getString("user_id",
				"");
		String app_user_id=accoutPrefs.getString("id",
				"");
		// Logs that the user opened this screen, using the same preference ids that ConnectSocial
		// sends.
		tracker.trackUserActivity(user_id,app_user_id, "app_general", "Calculator Screen", "");

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// ListView Adapter
	class SectionedAdapter extends BaseAdapter {
		/**
		 * items holds both real entries and "Separator" placeholders for headers, so a position
		 * indexes items directly. headers and subheaders hold the header texts in order.
		 */
		public ArrayList<String> items = new ArrayList<String>();
		public ArrayList<String> headers = new ArrayList<String>();
		public ArrayList<String> subheaders = new ArrayList<String>();
		/**
		 * Positions of header rows inside items, so getItemViewType can look up the row kind.
		 */
		private TreeSet<Integer> separators = new TreeSet<Integer>();

		public void addItem(String item) {
			items.add(item);
			notifyDataSetChanged();
		}

		/**
		 * Appends a placeholder to items and records its index as a separator. The first section
		 * added lands at position 0.
		 */
		public void addSection(String section, String subheader) {
			items.add("Separator");
			headers.add(section);
			subheaders.add(subheader);
			separators.add(items.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is a header row and type 0 is a selectable term row, which matches the 2
			// returned by getViewTypeCount.
			return separators.contains(position) ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and does not reuse convertView.
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			switch (getItemViewType(position)) {
			case 0:
				convertView = vi.inflate(R.layout.section_item, null);
				final TextView itemText = (TextView) convertView
						.findViewById(R.id.item);
				final String value = items.get(position);
				itemText.setText(value);
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Position 0 holds the header in the dialog built by onTouch, so the check
						// skips it. A tap on any row still closes the dialog.
						if (position > 0) {
							termEditText.setText(itemText.getText().toString()
									.trim());
							// Sets term directly, because readTerm is not called again before the
							// next calculation reads it.
							term = Integer.parseInt(itemText.getText()
									.toString().trim());
						}
						termDialog.dismiss();
					}
				});
				break;
			case 1:
				convertView = vi.inflate(R.layout.section_header, null);
				final TextView header = (TextView) convertView
						.findViewById(R.id.header);
				final TextView subheader = (TextView) convertView
						.findViewById(R.id.subheader);
				if (subheaders.get(0).trim().length() == 0)
					subheader.setVisibility(View.GONE);
				header.setText(headers.get(0));

				break;
			}
			return convertView;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts only on ACTION_DOWN, so one tap triggers these reads once and not again on move or
		// up events.
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return false;

		switch (v.getId()) {
		// Touching one field reformats the other fields, so values are cleaned up as the user
		// moves between inputs.
		case R.id.amountTxt:
			Logger.logInfo("amountTxt", "ACTION_DOWN");
			readRate();
			break;
		case R.id.rateTxt:
			Logger.logInfo("rateTxt", "ACTION_DOWN");
			readAmount();
			break;
		case R.id.termTxt:
			Logger.logInfo("termTxt", "ACTION_DOWN");
			readAmount();
			readRate();
			hideKeyboard();

			// Builds the list as header "Select Term" at position 0, then "1" to "30" at positions
			// 1 to 30.
			SectionedAdapter termAdapter = new SectionedAdapter();
			termAdapter.addSection("Select Term", " ");
			for (int i = 0; i < termList.size(); i++) {
				termAdapter.addItem(termList.get(i));
			}
			termListView.setAdapter(termAdapter);
			termListView.setDivider(null);
			termListView.setDividerHeight(0);
			termDialog.show();
			break;
		default:
			return false;
		}
		// Returns false so the EditText still handles the touch itself for focus and cursor
		// placement.
		return false;
	}
}
