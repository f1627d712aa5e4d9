/*
 * Shows a rating prompt in a dialog: a question asking whether the user enjoys the app, followed
 * by either a rate request or a feedback request depending on the answer. onCreateView inflates
 * the layout, binds all six buttons to one shared listener, and puts the app name into the
 * question text. The listener either swaps which sub-layout is visible or acts and then dismisses.
 * onResume sizes the window before the fragment resumes, and show adds the fragment through its
 * own transaction.
 */
package com.elvalia.ratelib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog that hosts integrated rating request
 *
 */
public class RatingRequestDialogFragment extends DialogFragment {

	// Container for rate request;
	View layoutRate;

	// Container for feedback request;
	View layoutFeedBack;

	// Container for yes/no selection. when enjoy
	View layoutEnjoy;

	// used for yes button
	Button buttonEnjoyYes;
	// used for no button
	Button buttonEnjoyNo;

	// used for rate buttons
	Button buttonRateYes;
	/**
	 * Rate step buttons: accept opens a store page, and decline only closes the dialog.
	 */
	Button buttonRateNo;

	/**
	 * Feedback step buttons: accept starts an email chooser, and decline only closes the dialog.
	 */
	Button buttonFeedbackYes;
	Button buttonFeedbackNo;

	TextView textViewEnjoy;

	/**
	 * Set from getActivity in onCreateView; the listener uses it for AppirateUtils calls, package
	 * lookup and intents.
	 */
	Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.integrated_rating_request,
				container);

		activity = getActivity();

		layoutRate = view.findViewById(R.id.irr_rate_layout);
		layoutFeedBack = view.findViewById(R.id.irr_feedback_layout);
		layoutEnjoy = view.findViewById(R.id.irr_nudge_layout);

		buttonEnjoyYes = (Button) view.findViewById(R.id.irr_nudge_accept_btn);
		buttonEnjoyNo = (Button) view.findViewById(R.id.irr_nudge_decline_btn);
		buttonEnjoyYes.setOnClickListener(rateOnClickListener);
		buttonEnjoyNo.setOnClickListener(rateOnClickListener);

		buttonRateYes = (Button) view.findViewById(R.id.irr_rate_accept_btn);
		buttonRateNo = (Button) view.findViewById(R.id.irr_rate_decline_btn);
		buttonRateYes.setOnClickListener(rateOnClickListener);
		buttonRateNo.setOnClickListener(rateOnClickListener);


		buttonFeedbackYes = (Button) view.findViewById(R.id.irr_feedback_accept_btn);
		buttonFeedbackNo = (Button) view.findViewById(R.id.irr_feedback_decline_btn);
		buttonFeedbackYes.setOnClickListener(rateOnClickListener);
		buttonFeedbackNo.setOnClickListener(rateOnClickListener);


		textViewEnjoy = (TextView)view.findViewById(R.id.irr_nudge_text) ;

		// The rate_request_enjoy string is used as a format string, and the application name fills
		// its placeholder.
		final String appName = FeedbackUtil.getApplicationName(activity);
		textViewEnjoy.setText(String.format(getString(R.string.rate_request_enjoy), appName));

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A window feature must be requested before any content is set, so this is done as soon as
		// the dialog is created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Dispatches on the id of the clicked view, and one listener serves all six buttons.
	 */
	View.OnClickListener rateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int buttonId = v.getId() ;

			// Both answers to the question hide it, reveal the next step and call
			// AppirateUtils.markNeverRate.
			if(buttonId == R.id.irr_nudge_accept_btn)
			{
				layoutRate.setVisibility(View.VISIBLE);
				layoutEnjoy.setVisibility(View.GONE);

				AppirateUtils.markNeverRate(activity);
			}
			else if(buttonId == R.id.irr_nudge_decline_btn)
			{
				layoutFeedBack.setVisibility(View.VISIBLE);
				layoutEnjoy.setVisibility(View.GONE);

				AppirateUtils.markNeverRate(activity);
			}
			else if(buttonId == R.id.irr_rate_accept_btn)
			{
				// This stays empty if the PackageManager lookup throws NameNotFoundException,
				// which only prints a stack trace.
				String appPackage = "";
				final PackageManager m = activity.getPackageManager();

				try {
					appPackage = m.getPackageInfo(activity.getPackageName(), 0).packageName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}


				if(AppirateUtils.getAmazonMarket(activity))
				{
					//Open amazon market
					String appDirectPackageUrl = "amzn://apps/android?p=" + appPackage;
					Uri uri = Uri.parse( appDirectPackageUrl );
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}else {

					AppirateUtils.openPlayStoreToRate(activity, appPackage);
				}

				dismiss() ;
			}
			else if(buttonId == R.id.irr_rate_decline_btn)
			{
				dismiss() ;
			}
			else if(buttonId == R.id.irr_feedback_accept_btn)
			{
				// Builds a FeedbackUtil with one recipient and the app name, shows its email
				// chooser, then closes the dialog.
				final String appName = FeedbackUtil.getApplicationName(activity);
				String[] emails = {"feedback@studio.example"};
				FeedbackUtil feedbackUtil = new FeedbackUtil(emails, appName);

				feedbackUtil.showFeedbackEmailChooser(activity);
				dismiss() ;
			}
			else if(buttonId == R.id.irr_feedback_decline_btn)
			{
				dismiss() ;
			}
		}
	};

	@Override
	public void onResume() {
		// Store access variables for window and blank point
		Window window = getDialog().getWindow();
		Point size = new Point();
		// Store dimensions of the screen in `size`
		Display display = window.getWindowManager().getDefaultDisplay();

		int width;
		int height;

		// Display.getSize exists only from API 13 (HONEYCOMB_MR2), so older devices fall back to
		// getWidth and getHeight.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth();
			height = display.getHeight();
		} else {
			display.getSize(size);
			width = size.x;
			// For example, on a 1080x1920 display the window becomes 1036 by 633 pixels, since
			// 1036.8 and 633.6 are truncated by the int casts.
			height = size.y;
		}


		// Set the width and height of the dialog (96% of the screen width and
		// 33% of the screen height)
		window.setLayout((int) (width * 0.96),
				(int) (height * 0.33F));

		// Optional: Center the dialog box
		window.setGravity(Gravity.CENTER);
		// Call super onResume after sizing
		super.onResume();
	}

	/**
	 * Any IllegalStateException from the transaction is swallowed, so in that case the dialog is
	 * silently not shown.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			// Commit allowing state loss so showing after the state is saved does not crash
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		} catch (IllegalStateException ignored) {
		}
	}
}
