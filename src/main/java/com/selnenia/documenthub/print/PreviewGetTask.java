/*
 * Loads a preview bitmap for a task id, reading ImageCache first and otherwise asking a
 * CSBDocument built from the service and document ids. Only the five-argument constructor creates
 * that document.
 */
package com.selnenia.documenthub.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selnenia.documenthub.csb.CSBDocument;
import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.csb.ImageGetTask;
import com.selnenia.documenthub.utils.ImageCache;

public class PreviewGetTask extends ImageGetTask {

	private static final String TAG = "PreviewGetTask";
	private CSBDocument doc = null;
	
	public PreviewGetTask(ImageView _image, ProgressBar _progress, Context _context) {
		super(_image, _progress, _context);
	}
	
	public PreviewGetTask(ImageView _image, ProgressBar _progress, Context _context, String sid, String did) {
		super(_image, _progress, _context);
		doc = new CSBDocument(sid, did);
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		
		// Tasks sharing one context take turns, so two rows cannot fetch the same uncached preview
		// at once.
		synchronized(context) {
			Bitmap image = ImageCache.getImage(params[0]);
			
			if(image == null) {
				 
				try {
					image = doc.getPreviewFromTaskID(params[0]);
				} catch (CSBException e) {
					// After a CSBException the image stays null, and that null is still cached and
					// returned.
					e.printStackTrace();
				}

				//  add image to cache
				ImageCache.setImage(params[0], image);
			}
	
			return image;
		}
	}
}
