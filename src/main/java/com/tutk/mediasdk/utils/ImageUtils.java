/*
 * Loads contact photos with Glide and fills in nicknames, looking contact ids up
 * case-insensitively in App.sFriendList and stopping at the first match.
 */
package com.tutk.mediasdk.utils;

import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.obj.FriendInfo;

import java.lang.ref.WeakReference;

public class ImageUtils {
	/**
	 * With isbuild set, the default photo shows while the address loads; dontAnimate turns off
	 * Glide's fade-in.
	 */
	public static void setImage(ImageView imageView, String url, boolean isbuild) {
		DrawableTypeRequest<String> drawableTypeRequest = Glide.with(imageView.getContext()).load(url);
		drawableTypeRequest.dontAnimate();

		if (isbuild) {
			drawableTypeRequest.placeholder(R.drawable.ic_photo);
		}

		drawableTypeRequest.into(imageView);
	}

	public static void setImageByID(ImageView imageView, String contactID) {
		// A friend's photo is loaded from its address; any other id shows the default photo.
		for (FriendInfo friendInfo : App.sFriendList) {
			if (friendInfo.mAccountID.equalsIgnoreCase(contactID)) {
				setImage(imageView, friendInfo.mImageUrl, true);
				return;
			}
		}
		// Also reached for a null id, since equalsIgnoreCase(null) is false.
		imageView.setImageResource(R.drawable.ic_photo);
	}


	/**
	 * A null id leaves the view's text unchanged; an id with no friend entry is shown as-is.
	 */
	public static void setNickNameByID(TextView view, String contactId) {
		if (contactId == null) return;

		WeakReference<TextView> textView = new WeakReference<>(view);

		for (FriendInfo friendInfo : App.sFriendList) {
			if (contactId.equalsIgnoreCase(friendInfo.mAccountID)) {
				textView.get().setText(friendInfo.mNickName);
				return;
			}
		}
		textView.get().setText(contactId);
	}
}
