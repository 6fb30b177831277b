/*
 * Dialogs are made only through Builder. The setters can be called in any order, and build()
 * creates a new dialog from dlg_alert and wires its buttons; the caller still has to show it. The
 * click handlers read the listeners from the builder when a button is pressed, so setting a
 * listener on the builder after build changes what an already built dialog does.
 */
package com.cyrelio.hzpinche;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * The app's question and message dialog (layout dlg_alert). DIALOGTYPE_ALERT shows one button,
 * DIALOGTYPE_CONFIRM two. A button runs its listener, if one was given, and then dismisses.
 */
public class CommonAlertDialog extends Dialog {
	public static final int DIALOGTYPE_ALERT = 0;
	public static final int DIALOGTYPE_CONFIRM = 1;

	/**
	 * Private, so dialogs come only from Builder.build.
	 */
	private CommonAlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		/**
		 * By default the dialog is a one-button alert with an empty message and the button texts
		 * from the layout.
		 */
		private int nType = DIALOGTYPE_ALERT;
		private String szMessage = "";
		private String szPositiveTitle = null;
		private String szNegativeTitle = null;
		private View.OnClickListener positiveListener = null;
		private View.OnClickListener negativeListener = null;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Any value other than DIALOGTYPE_CONFIRM behaves as an alert.
		 */
		public Builder type(int type) {
			nType = type;
			return this;
		}

		public Builder message(String message) {
			szMessage = message;
			return this;
		}

		public Builder positiveTitle(String title) {
			szPositiveTitle = title;
			return this;
		}

		public Builder negativeTitle(String title) {
			szNegativeTitle = title;
			return this;
		}

		public Builder positiveListener(View.OnClickListener listener) {
			positiveListener = listener;
			return this;
		}

		public Builder negativeListener(View.OnClickListener listener) {
			negativeListener = listener;
			return this;
		}

		public CommonAlertDialog build() {
			final CommonAlertDialog dialog = new CommonAlertDialog(context);
			// Must come before setContentView, because a window feature cannot be requested once
			// the content has been set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dlg_alert);
			// The transparent window background lets the layout draw its own background without
			// the default dialog background behind it.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			TextView txtMessage = (TextView) dialog.findViewById(R.id.txt_message);
			txtMessage.setText(szMessage);

			Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
			if (szPositiveTitle != null)
				btnOk.setText(szPositiveTitle);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before dismiss, so it still sees the dialog open.
					if (positiveListener != null)
						positiveListener.onClick(v);
					dialog.dismiss();
				}
			});

			Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
			if (nType == DIALOGTYPE_CONFIRM) {
				if (szNegativeTitle != null)
					btnCancel.setText(szNegativeTitle);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (negativeListener != null)
							negativeListener.onClick(v);
						dialog.dismiss();
					}
				});
			} else {
				// GONE rather than INVISIBLE, so the hidden button takes up no space in the
				// layout.
				btnCancel.setVisibility(View.GONE);
			}

			return dialog;
		}
	}
}
