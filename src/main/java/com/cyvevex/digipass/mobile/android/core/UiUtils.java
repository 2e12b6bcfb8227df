/*
 * Static helpers the screens use to build their body and report errors. createDetailsLayout adds a
 * RelativeLayout to the given root, draws its background through LayoutBackground and adds an
 * optional overlay through applyOverlay. It then lays a ScrollView over the body and returns the
 * vertical LinearLayout inside it, where callers add their items. Images come from the assets
 * through loadDrawable, so DPMobileApplication.onCreate must have run. prepareForDialog depends on
 * the application's current activity being set.
 */
package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;

import unnamed.ApiException;
import unnamed.LayoutBackground;

/**
 * Helpers of the activity: error reporting, images from the assets and the screen body layout.
 */
public final class UiUtils {
	/**
	 * One shared params object, so mutating it changes every view that was given it.
	 */
	public static final LinearLayout.LayoutParams DEFAULT_LAYOUT_PARAMS = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	private UiUtils() {
	}

	/**
	 * Reports an error that ends a UI step; callable from any thread.
	 */
	public static void handleException(Throwable t) {
		// Only logs; nothing is shown to the user and nothing is rethrown.
		Logger.error(t);
	}

	/**
	 * @param name image name under images/, or null
	 * @return the image, or null for a null name
	 */
	public static BitmapDrawable loadDrawable(String name) throws ApiException {
		// A null name is not an error: createDetailsLayout passes a null background straight
		// through this path.
		if (name == null) {
			return null;
		}
		try {
			InputStream in = DPMobileApplication.getAssetManager().open("images/" + name);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				return new BitmapDrawable(DPMobileApplication.getAppContext().getResources(), bitmap);
			} finally {
				// Closed in finally so the asset stream is released even when decoding or drawable
				// creation throws.
				in.close();
			}
		} catch (IOException e) {
			// A missing asset becomes an ApiException naming the image, e.g. "Unable to load the
			// image logo.png".
			throw new ApiException("Unable to load the image " + name, e);
		}
	}

	/**
	 * Puts the image at the bottom centre of the layout, behind its other views.
	 */
	public static void applyOverlay(String image, RelativeLayout layout) throws ApiException {
		ImageView overlay = new ImageView(layout.getContext());
		overlay.setImageDrawable(loadDrawable(image));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Index 0 puts the overlay first in drawing order, so the ScrollView added later draws
		// over it.
		layout.addView(overlay, 0, lp);
	}

	/**
	 * Adds the screen body under the header: the background (image and panels of the given alpha),
	 * the overlay image, and a scrolling vertical layout for the items, which is returned.
	 *
	 * @param fill true to let the body take the rest of the screen, false to wrap its content
	 * @param editable true to resize the window for the keyboard rather than cover the body
	 */
	public static LinearLayout createDetailsLayout(LinearLayout root, String backgroundImage, String overlayImage,
			int alpha, boolean fill, boolean editable) throws ApiException {
		Context ctx = root.getContext();
		RelativeLayout body = new RelativeLayout(ctx);
		// With fill the body takes the root's full height; otherwise it is only as tall as its
		// content.
		body.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				fill ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT));
		body.setBackgroundDrawable(new LayoutBackground(body, loadDrawable(backgroundImage), alpha));
		root.addView(body);
		// The overlay is added before the ScrollView so it stays behind the scrolled items.
		if (overlayImage != null) {
			applyOverlay(overlayImage, body);
		}

		ScrollView scroll = new ScrollView(ctx);
		body.addView(scroll, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		LinearLayout details = new LinearLayout(ctx);
		details.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(details, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
				ScrollView.LayoutParams.WRAP_CONTENT));

		// The soft-input mode can only be set through an activity window; with any other context
		// the mode stays as it was.
		if (ctx instanceof Activity) {
			((Activity) ctx).getWindow().setSoftInputMode(editable
					? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					: WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		}
		return details;
	}

	/**
	 * Hides the keyboard before a dialog opens.
	 */
	public static void prepareForDialog() {
		Activity activity = DPMobileApplication.getCurrentActivity();
		// Does nothing without a current activity or a focused view, since hiding the keyboard
		// needs the focused view's window token.
		View focus = activity == null ? null : activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
