/*
 * Draws an already laid-out view into a full-size ARGB bitmap and writes it as a PNG, making the
 * folder if needed. The view needs a width and height, since createBitmap throws on zero.
 */
package com.mivorio.dev452380.app450696;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws a window's decor view into a bitmap (needs native graphics) and writes target/screenshots/NAME.png. */
final class Screenshots {
	private Screenshots() {
	}

	static File save(View root, String name) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
