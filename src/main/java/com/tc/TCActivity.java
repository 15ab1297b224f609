/*
 * Base activity that adds a lazily built action bar, a dialog builder, a share-target dialog and
 * phone calls to TCFragmentActivity. When the content view is set, the window first calls
 * onContentChanged, which copies a KEY_TC_TITLE extra into the bar. TCFragmentActivity then calls
 * onInitActionBar, where the screen fills the same TCActionBar through getTCActionBar. The share
 * dialog turns a list position into one TCShareListener call. The bar's setters drive the two
 * right-hand slots so that only one of the image or the text shows at a time.
 */
package com.tc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Base screen of the app: the TC action bar, dialogs, share choices and phone calls.
 */
public class TCActivity extends TCFragmentActivity {

	/**
	 * Created on first use by getTCActionBar and reused after that, so each child view is looked
	 * up only once per activity.
	 */
	private TCActionBar tcActionBar;

	/**
	 * The TC action bar of the content view (a layout that includes R.layout.tc_action_bar).
	 */
	public TCActionBar getTCActionBar() {
		// Lazy, so the content view must already hold a view with id tc_action_bar; otherwise the
		// TCActionBar constructor gets a null view and fails.
		if (tcActionBar == null) {
			tcActionBar = new TCActionBar(findViewById(R.id.tc_action_bar));
		}
		return tcActionBar;
	}

	/**
	 * A KEY_TC_TITLE extra becomes the action bar's title as the content view is set, before the
	 * screen fills its bar, so a title the screen sets itself wins.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		String title = getIntent().getStringExtra("KEY_TC_TITLE");
		// The presence check keeps a layout with no bar from reaching getTCActionBar; with no
		// extra, the title is left as the layout set it.
		if (title != null && findViewById(R.id.tc_action_bar) != null) {
			getTCActionBar().setTitle(title);
		}
	}

	public void setActivityFullScreen() {
		// Passing the flag as both value and mask turns full screen on for this window without
		// touching its other flags.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Calls the number at once (isDirectCall) or opens the dialer with it.
	 */
	public void call(boolean isDirectCall, String number) {
		// ACTION_CALL places the call with no confirmation and needs the CALL_PHONE permission,
		// while ACTION_DIAL only fills in the dialer. The number is appended after tel: without
		// escaping.
		startActivity(new Intent(isDirectCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public AlertDialog.Builder getAlertDialogBuilder(boolean cancelable, String title, boolean showIcon, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(cancelable).setTitle(title).setMessage(message);
		if (showIcon) {
			// Uses the application's launcher icon resource.
			builder.setIcon(getApplicationInfo().icon);
		}
		return builder;
	}

	/**
	 * A list of the share targets; each choice calls its callback.
	 */
	public Dialog getTCShareDialog(final TCShareListener tcShareListener) {
		return new AlertDialog.Builder(this).setTitle(R.string.tc_share_title)
				.setItems(R.array.tc_share_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the position in tc_share_items, so the array's order must match
						// these cases; any position past 5 goes to mail.
						switch (which) {
						case 0: tcShareListener.onWeixin(); break;
						case 1: tcShareListener.onWeixinTimeline(); break;
						case 2: tcShareListener.onSinaWeibo(); break;
						case 3: tcShareListener.onTencentWeibo(); break;
						case 4: tcShareListener.onQQ(); break;
						case 5: tcShareListener.onSMS(); break;
						default: tcShareListener.onMail(); break;
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}

	/**
	 * One method per share target; each choice in the dialog calls exactly one of them.
	 */
	public interface TCShareListener {
		public void onWeixin();
		public void onWeixinTimeline();
		public void onSinaWeibo();
		public void onTencentWeibo();
		public void onQQ();
		public void onSMS();
		public void onMail();
	}

	/**
	 * Wraps the views of one tc_action_bar layout; getTCActionBar builds it and keeps it for the
	 * activity's lifetime.
	 */
	public class TCActionBar {
		public View tc_action_bar;
		public TextView tc_action_bar_title;
		public ImageView tc_action_bar_left_btn;
		public ImageView tc_action_bar_right_btn;
		public TextView tc_action_bar_right_text;
		public ImageView tc_action_bar_right_second_btn;

		TCActionBar(View bar) {
			tc_action_bar = bar;
			// Each child is looked up once here; a missing id leaves its field null, and the
			// setter that uses it then fails.
			tc_action_bar_title = (TextView) bar.findViewById(R.id.tc_action_bar_title);
			tc_action_bar_left_btn = (ImageView) bar.findViewById(R.id.tc_action_bar_left_btn);
			tc_action_bar_right_btn = (ImageView) bar.findViewById(R.id.tc_action_bar_right_btn);
			tc_action_bar_right_text = (TextView) bar.findViewById(R.id.tc_action_bar_right_text);
			tc_action_bar_right_second_btn = (ImageView) bar.findViewById(R.id.tc_action_bar_right_second_btn);
		}

		public void setTitle(CharSequence title) {
			tc_action_bar_title.setText(title);
		}

		public void setLeftAction(int imgResId, int bgResId, View.OnClickListener listener) {
			setButton(tc_action_bar_left_btn, imgResId, bgResId, listener);
		}

		public void setRightAction(int imgResId, int bgResId, View.OnClickListener listener) {
			// The right slot shows either the image or the text: this overload hides the text, and
			// the text overload hides the image.
			tc_action_bar_right_text.setVisibility(View.GONE);
			setButton(tc_action_bar_right_btn, imgResId, bgResId, listener);
		}

		/**
		 * A text button in place of the right image button.
		 */
		public void setRightAction(String text, int bgResId, View.OnClickListener listener) {
			tc_action_bar_right_btn.setVisibility(View.GONE);
			tc_action_bar_right_text.setText(text);
			// TC_NO_RES_ID keeps the current background.
			if (bgResId != TCFragment.TC_NO_RES_ID) {
				tc_action_bar_right_text.setBackgroundResource(bgResId);
			}
			tc_action_bar_right_text.setOnClickListener(listener);
			tc_action_bar_right_text.setVisibility(View.VISIBLE);
		}

		public void setRightSecondAction(int imgResId, int bgResId, View.OnClickListener listener) {
			setButton(tc_action_bar_right_second_btn, imgResId, bgResId, listener);
		}

		/**
		 * The image and the background each stay as they were when given TC_NO_RES_ID. The
		 * listener is always replaced and the button is made visible, so a button hidden in the
		 * layout appears once it is set.
		 */
		private void setButton(ImageView btn, int imgResId, int bgResId, View.OnClickListener listener) {
			if (imgResId != TCFragment.TC_NO_RES_ID) {
				btn.setImageResource(imgResId);
			}
			if (bgResId != TCFragment.TC_NO_RES_ID) {
				btn.setBackgroundResource(bgResId);
			}
			btn.setOnClickListener(listener);
			btn.setVisibility(View.VISIBLE);
		}
	}
}
