/*
 * Base screen for picking a single local picture, cropping it and uploading it, then handing the
 * result to a subclass. The chain runs launchPicker(), a pick result, then cropPicture() writing
 * an 800x800 JPEG to tempFile. A crop result then triggers uploadTempFile(), and the upload
 * callback onResult() decodes tempFile for onPictureSelected(). Each step shares tempFile, which
 * is assigned only in isAvailable().
 */
package com.alvevel.spelling.activity.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.XCProgressHUD;

import com.android.camera.CropImageIntentBuilder;
import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.picture.PhotoCatalogLoader;
import com.alvevel.spelling.ui.picture.PictureOptions;
import com.alvevel.spelling.ui.picture.SelectLocalPicturesActivity;
import com.obvalia.account.AvatarUploader;
import com.obvalia.image.ImageUtils;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class PickPictureActivity extends BaseActivity implements AvatarUploader.UploadCallback{
	private final int requestPickCode = 1000;
	protected final int requestClipCode = 1001;
	protected File tempFile;

	@Override
	protected boolean isAvailable() {
		// tempFile stays null until this runs, so the crop, upload and decode steps depend on
		// isAvailable() having been called first.
		tempFile = new File(AppServices.getPathManager().getTempPath() + ".clipped");
		return true;
	}

	protected void launchPicker(){
		AndroidUtils.hideSoftKeyboard(this);

		PictureOptions options = new PictureOptions();
		options.maxCount = 1;
		options.showCamera = false;
		SelectLocalPicturesActivity.open(this, options, requestPickCode);
	}

	protected abstract void onPictureSelected(Bitmap bitmap);

	@Override
	public void onResult(boolean success, String errorMsg) {
		// Hides the progress HUD that uploadTempFile() showed, on both success and failure.
		XCProgressHUD.hide(this);
		if (success) {
			// The bitmap is decoded from the same cropped file that was uploaded, not from the
			// server's copy.
			onPictureSelected(ImageUtils.decodeFile(tempFile.getPath(), 800));
			ToastUtils.showShort(R.string.success);
		}else {
			ToastUtils.showShort(errorMsg);
		}
	}

	protected void uploadTempFile() {
		XCProgressHUD.show(this);
		AppServices.getAccountService().uploadAvatar(tempFile.getAbsolutePath(), this);
	}

	protected void cropPicture(String fileUri) {
		// Any earlier crop output at this shared path is removed before the cropper writes a new
		// one.
		tempFile.delete();

		CropImageIntentBuilder cropItent = new CropImageIntentBuilder(800, 800, Uri.fromFile(tempFile));
		cropItent.setOutlineColor(getResources().getColor(R.color.main_blue));
		cropItent.setOutputFormat(Bitmap.CompressFormat.JPEG.toString());
		cropItent.setSourceImage(Uri.fromFile(new File(fileUri)));

		Intent cropIntent = cropItent.getIntent(this);
		this.startActivityForResult(cropIntent, requestClipCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestPickCode == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// Only the first picked item is cropped. A null or empty list, or a non-OK result,
				// ends the flow silently.
				List<PhotoCatalogLoader.PhotoItem> pics = (ArrayList<PhotoCatalogLoader.PhotoItem>)data.getSerializableExtra("pics");
				if (pics != null && !pics.isEmpty()) {
					cropPicture(pics.get(0).getPath());
				}
			}
		}else if (requestClipCode == requestCode) {
			// A cancelled crop does not upload, so onResult() and onPictureSelected() are never
			// reached.
			if (Activity.RESULT_OK == resultCode) {
				uploadTempFile();
			}
		}
	}

}
