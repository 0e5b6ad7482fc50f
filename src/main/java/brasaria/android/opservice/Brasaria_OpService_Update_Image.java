/*
 * Eager singleton holding a package-visible list of image paths that code in this package fills.
 * clearImageData empties it, and the list is final, so all holders share it.
 */
package brasaria.android.opservice;

import java.util.ArrayList;
import java.util.List;

/**
 * The images picked to go with a question.
 */
public class Brasaria_OpService_Update_Image {

	private static final Brasaria_OpService_Update_Image mUpdate_Image = new Brasaria_OpService_Update_Image();
	final List<String> mImagePaths = new ArrayList<String>();

	public static Brasaria_OpService_Update_Image getInstance() {
		return mUpdate_Image;
	}

	public void clearImageData() {
		mImagePaths.clear();
	}
}
