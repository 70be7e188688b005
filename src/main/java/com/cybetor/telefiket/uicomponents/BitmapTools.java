/*
 * Static helpers for bitmaps, each independent of the others and sharing only the constants below.
 * getIconWithBadge paints a rounded red badge with a number into the top-right corner of a copy of
 * a bitmap resource. loadAsScaledDownJpeg copies a content URI to a temporary file, decodes it
 * subsampled so neither side exceeds MAX_IMAGE_SIDE, rotates it upright from its EXIF tag, and
 * returns JPEG bytes. blur shrinks a bitmap to about 300 pixels on its longer side, blurs that
 * with RenderScript, and stretches the result back over the original in place.
 */
package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.cybetor.telefiket.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapTools {
	private static final String TAG = "BitmapTools";
	private static final int MAX_IMAGE_SIDE = 1440;
	private static final int JPEG_QUALITY = 85;
	
	/**
	 * A badge of 0 returns the resource drawable untouched; any other value, including a negative
	 * one, is drawn as its decimal text. A resource that is not a BitmapDrawable raises a
	 * RuntimeException.
	 */
	public static Drawable getIconWithBadge(Context context, int drawableId, int badge) {
		Drawable drawable = context.getResources().getDrawable(drawableId);
		if (!(drawable instanceof BitmapDrawable))
			throw new RuntimeException("The requested drawable must be a bitmap.");
		
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		
		if (badge != 0) {
			// Copying with the mutable flag yields a new ARGB_8888 bitmap that a Canvas can draw
			// on, so the resource's own bitmap is never painted over.
			Bitmap bmp = bitmapDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.badge_font_size));
			
			String badgeString = "" + badge;
			
			Rect textBounds = new Rect();
			paint.getTextBounds(badgeString, 0, badgeString.length(), textBounds);
			
			
			// Padding is given in dp and converted to pixels; at density 2.0 this is 12 px
			// horizontally and 8 px vertically.
			float hPadding = 6 * context.getResources().getDisplayMetrics().density;
			float vPadding = 4 * context.getResources().getDisplayMetrics().density;

			// The badge is anchored at the top-right corner, sized to the text bounds plus padding
			// on each side.
			RectF badgeRect = new RectF(
					bmp.getWidth() - textBounds.width() - 2 * hPadding, 0,
					bmp.getWidth(), textBounds.height() + 2 * vPadding);

			paint.setColor(context.getResources().getColor(R.color.unread_red));
			
			// Half the shorter side as corner radius makes the ends fully round: a pill for wide
			// numbers, a circle when width equals height.
			float radius = Math.min(badgeRect.width(), badgeRect.height()) / 2;

			canvas.drawRoundRect(badgeRect, radius, radius, paint);

			paint.setColor(Color.WHITE);
			// textBounds.right is the glyph's right edge from the drawing origin, so x puts that
			// edge hPadding from the bitmap's right side; textBounds.top is negative (above the
			// baseline), so vPadding - top places the top of the glyphs vPadding below the
			// bitmap's top.
			canvas.drawText(badgeString, bmp.getWidth() - textBounds.right - hPadding, vPadding - textBounds.top, paint);

			bitmapDrawable = new BitmapDrawable(context.getResources(), bmp);
		}

		return bitmapDrawable;
	}

	
	public static byte[] loadAsScaledDownJpeg(Context context, Uri imageUri) throws IOException {
		File tempFile = null;
		
		try {
			// The content is copied to a file because it is read three times: once for bounds,
			// once for pixels, and once by ExifInterface, which takes a path. The finally block
			// deletes the file on every path, including thrown exceptions.
			tempFile = File.createTempFile("tffmedia", null, context.getCacheDir());
		
			// First, copy the contents into a temporary file
			InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
			if (inputStream == null) {
				Log.e(TAG, "ContentResolver.openInputStream returned null for " + imageUri);
				throw new IOException("Failed to load image");
			}
			
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(tempFile);
				byte[] buffer = new byte[16 * 1024];
				for (;;) {
					// read returns -1 at end of stream, which ends the copy.
					int len = inputStream.read(buffer);
					if (len <= 0)
						break;
					
					outputStream.write(buffer, 0, len);
				}
			}
			finally {
				// Both streams are closed even when the copy fails.
				inputStream.close();
				if (outputStream != null)
					outputStream.close();
			}

			
			// Then, decode the image
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds only outWidth and outHeight are filled in and no pixels are
			// allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(tempFile.getPath(), options);
			
			// inSampleSize doubles until both sides fit: a 4000x3000 image gives 4000/2=2000,
			// still over 1440, then 4000/4=1000 and 3000/4=750, so it stops at 4. If the bounds
			// could not be read, the sizes do not exceed the limit, the loop stays at 1, and the
			// second decode's null result raises the IOException.
			options.inSampleSize = 1;
			while (options.outWidth / options.inSampleSize > MAX_IMAGE_SIDE ||
				options.outHeight / options.inSampleSize > MAX_IMAGE_SIDE)
				options.inSampleSize *= 2;
			
			options.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(tempFile.getPath(), options);
			if (bmp == null) {
				Log.e(TAG, "BitmapFactory.decodeFile returned null for data resolved from " + imageUri);
				throw new IOException("Failed to load image");
			}
			
			
			// Finally, fix the orientation
			ExifInterface exif = new ExifInterface(tempFile.getPath());
			// A missing tag counts as normal. Only the three rotation values are handled; flipped
			// or transposed orientations leave the bitmap unchanged.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
				{
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					// createBitmap with a matrix returns a new rotated bitmap; 90 and 270 degrees
					// swap width and height.
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_180:
				{
					Matrix matrix = new Matrix();
					matrix.postRotate(180);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_270:
				{
					Matrix matrix = new Matrix();
					matrix.postRotate(270);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
					break;
				}
			}
			
			
			// The image is done, compress it as JPEG and return the data
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, result);
			
			return result.toByteArray();
		}
		finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}
	
	/**
	 * Blurs the given bitmap in place, so it must be mutable for the final Canvas. Radius 25 is
	 * applied at the reduced size, so stretching back magnifies it: for a 1200x800 bitmap the
	 * working copy is 300x200, a factor of 4.
	 */
	public static void blur(Context context, Bitmap bitmap) {
		Rect original = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect blurScale;
		if (original.width() > original.height()) {
			// The longer side becomes 300 and the shorter is scaled with integer division, which
			// truncates; square bitmaps take the else branch and become 300x300.
			blurScale = new Rect(0, 0, 300, 300 * original.height() / original.width());
		} else {
			blurScale = new Rect(0, 0, 300 * original.width() / original.height(), 300);
		}

		Bitmap scaledBmp = Bitmap.createBitmap(blurScale.width(), blurScale.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBmp);
		Paint paint = new Paint();
		canvas.drawBitmap(bitmap, original, blurScale, paint);

		// A RenderScript context and its allocations are created per call and all destroyed below
		// before the method returns.
		RenderScript rs = RenderScript.create(context);

		Allocation inputAllocation = Allocation.createFromBitmap(rs, scaledBmp, Allocation.MipmapControl.MIPMAP_NONE,
				Allocation.USAGE_SCRIPT);
		Allocation outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());

		// U8_4 matches the ARGB_8888 layout of scaledBmp.
		ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		// 25 is the largest radius ScriptIntrinsicBlur accepts.
		script.setRadius(25);
		script.setInput(inputAllocation);
		script.forEach(outputAllocation);
		// The blurred pixels are copied back into scaledBmp, which then serves as the source for
		// the upscaling draw.
		outputAllocation.copyTo(scaledBmp);

		script.destroy();
		outputAllocation.destroy();
		inputAllocation.destroy();
		rs.destroy();

		canvas = new Canvas(bitmap);
		// Drawing from blurScale to original stretches the blurred copy over the whole bitmap,
		// replacing its pixels.
		canvas.drawBitmap(scaledBmp, blurScale, original, paint);

		// The temporary bitmap's pixel memory is freed at once rather than left to garbage
		// collection.
		scaledBmp.recycle();
	}
}
