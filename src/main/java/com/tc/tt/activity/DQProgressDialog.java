/*
 * Non-cancellable loading dialog, built in code, that shows a frame animation beside a bold red
 * message. The animation starts when the dialog shows and stops when it is dismissed, so it runs
 * only while the dialog is visible. setMessage can be called before or after showing.
 */
package com.tc.tt.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCUtil;

public class DQProgressDialog extends Dialog {
	private TextView textView;
	private AnimationDrawable cmProgressAnimation;

	public DQProgressDialog(Context context) {
		super(context, R.style.tc_bg_dim_enable_dialog);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setBackgroundResource(R.drawable.dq_dialog_bg);

		ImageView progress = new ImageView(context);
		// The cast requires the drawable resource to be an animation list; any other drawable type
		// throws ClassCastException here.
		cmProgressAnimation = (AnimationDrawable) context.getResources().getDrawable(R.drawable.dq_progress_animation);
		progress.setImageDrawable(cmProgressAnimation);
		linearLayout.addView(progress);
		// Layout params exist only after addView, so the sizing has to follow it.
		progress.getLayoutParams().width = TCUtil.dp2px(context, 40);
		progress.getLayoutParams().height = TCUtil.dp2px(context, 36);

		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(getContext().getResources().getColor(R.color.dq_red));
		textView.getPaint().setFakeBoldText(true);
		textView.setTextSize(15);
		linearLayout.addView(textView);
		((LinearLayout.LayoutParams) textView.getLayoutParams()).setMargins(TCUtil.dp2px(context, 10), 0, 0, 0);

		setContentView(linearLayout);
		// The back key cannot dismiss it; the owner must call dismiss.
		setCancelable(false);
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				cmProgressAnimation.start();
			}
		});
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				cmProgressAnimation.stop();
			}
		});
	}

	public void setMessage(String string) {
		// Null or empty input becomes an empty label.
		textView.setText(TextUtils.isEmpty(string) ? "" : string);
	}

}
