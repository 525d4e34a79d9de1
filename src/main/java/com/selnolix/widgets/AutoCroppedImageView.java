/*
 * Picks how this ImageView scales a bitmap drawable. When the view and the bitmap have the same
 * orientation it stretches with FIT_XY. When they differ it center-crops, or, with face detection
 * on, cuts out a band around the first face's eyes and stretches that. The resource, URI and
 * bitmap setters and onSizeChanged all rerun invalidateScaling, which uses getEyesRect for the eye
 * box. The detection flag comes from the AutoCropped styleable and can be changed later, but it
 * only applies on the next setter or size change.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selnolix.sdk.R;

/**
 * ImageView that detects whether the image is landscape and view is portrait or both view and image are portrait
 * or vice versa, and crops the image or distorts it depending on the view and image orientations
 */
public class AutoCroppedImageView extends ImageView{

	private boolean mShouldDetectFaces;
	
	public AutoCroppedImageView(Context context) {
	    this(context, null);
	}

	public AutoCroppedImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public AutoCroppedImageView(Context context, AttributeSet attrs, int defStyle){
	    super(context, attrs, defStyle);
	    TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AutoCropped);
	    mShouldDetectFaces = ta.getBoolean(R.styleable.AutoCropped_detect_face, false);
	    ta.recycle();
	}

	public void setImageResource(int resource){
	    super.setImageResource(resource);
	    invalidateScaling();
	}

	public void setImageURI(Uri uri){
	    super.setImageURI(uri);
	    invalidateScaling();
	}

	public void setImageBitmap(Bitmap bitmap){
	    super.setImageBitmap(bitmap);
	    invalidateScaling();
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh){
	    super.onSizeChanged(w, h, oldw, oldh);
	    invalidateScaling();
	}
	
	public boolean isDetectingFaces() {
		return mShouldDetectFaces;
	}

	public void seShouldDetectFaces(boolean shouldDetectFaces) {
		this.mShouldDetectFaces = shouldDetectFaces;
	}

	private void invalidateScaling(){
	    Drawable drw = getDrawable();
	    if(drw == null || !(drw instanceof BitmapDrawable)) return;

	    Bitmap bitmap = ((BitmapDrawable)drw).getBitmap();

	    int viewWidth  = this.getWidth();
	    int viewheight = this.getHeight();

	    int bitmapWidth  = bitmap.getWidth();
	    int bitmapHeight = bitmap.getHeight();

	    // Before layout the view size is 0, so this returns early; the later onSizeChanged call
	    // runs the scaling again.
	    if( bitmapWidth <= 0 || bitmapHeight <= 0 || viewWidth <= 0 || viewheight <= 0)return;

	    boolean viewIsPortait   = isPortrait(viewWidth, viewheight);
	    boolean bitmapIsPortait = isPortrait(bitmapWidth, bitmapHeight);

	    // True when exactly one of the two is portrait; a square counts as landscape because
	    // isPortrait is strict.
	    if((viewIsPortait && !bitmapIsPortait)||(!viewIsPortait && bitmapIsPortait)){
	    	if(mShouldDetectFaces){
			    // handles faces and eyes
			    Rect rect = getEyesRect(bitmap);
			    boolean handled = false;
			    
			    // handling eyes if yes
			    if (rect!=null) {
			    	Rect bitmapRect = new Rect();
			    	
			    	// The band keeps the eye box's width and takes the view's aspect ratio.
			    	// Example: a 100px box in a 200x400 view gives ratio 0.5 and a band 200px
			    	// high.
			    	int targetWidth = (int)(rect.width());
			    	float viewAspectRatio = (float)viewWidth/(float)viewheight;
			    	float targetHeight = targetWidth/viewAspectRatio;
			    	
			    	int eyeLevel = (rect.bottom + rect.top) / 2; // eyes position in the bitmap in pixels
			    	
			    	// Only eyes in the upper half of the bitmap are cropped around; lower eyes
			    	// fall back to CENTER_CROP.
			    	if (eyeLevel<=(bitmapHeight/2)) {
				    	// Each residue is 0 when the band fits on that side, or minus the
				    	// overflow. Example: eyeLevel 60 with a 200px band gives residueTop -40,
				    	// so the band is moved to 0..200.
				    	int residueTop = Math.min((int)(eyeLevel-targetHeight/2), 0);
				    	int residueBottom = Math.min((int)(bitmapHeight - (eyeLevel+targetHeight/2)), 0);
				    	
				    	bitmapRect.left = rect.left;
				    	bitmapRect.right = rect.right;
				    	
				    	if (residueTop==0&&residueBottom==0) {
				    		bitmapRect.top = (int)(eyeLevel-targetHeight/2);
				    		bitmapRect.bottom = (int)(eyeLevel+targetHeight/2);
				    		handled = true;
				    	} else if (residueTop < 0 && residueBottom == 0) {
				    		bitmapRect.top = 0;
				    		bitmapRect.bottom = (int)(eyeLevel+targetHeight/2 - residueTop);
				    		handled = true;
				    	} else {
				    		// The band runs past the bottom edge, so it can't be shifted up here
				    		// and a center crop is used.
				    		this.setScaleType(ScaleType.CENTER_CROP);
				    	}
			    	} else {
			    		this.setScaleType(ScaleType.CENTER_CROP);
			    	}
	
				    if (handled) {
					    // Copies the band into a new bitmap with filtering. The band has the
					    // view's ratio, so FIT_XY stretches it evenly. setImageDrawable isn't
					    // overridden, so this doesn't call invalidateScaling again.
					    Bitmap bmCrop = Bitmap.createBitmap(targetWidth, bitmapRect.height(), Bitmap.Config.ARGB_8888);
					    Canvas canvas = new Canvas(bmCrop);
					    Paint paint = new Paint();
					    paint.setFilterBitmap(true);
					    canvas.drawBitmap(bitmap, bitmapRect, new Rect(0, 0, targetWidth, bitmapRect.height()), paint);
					    
					    this.setImageDrawable(new BitmapDrawable(getResources(), bmCrop));
					    this.setScaleType(ScaleType.FIT_XY);
				    }
			    } 
			    
			    // default center cropping case when faces / eyes not detected
			    else {
					this.setScaleType(ScaleType.CENTER_CROP);
			    }
	    	}
	    	else {
				this.setScaleType(ScaleType.CENTER_CROP);
		    }
	    }else{
	        this.setScaleType(ScaleType.FIT_XY);
	    }
	    
	}

	/**
	 * Returns null for an odd width, a failed copy or no face. Otherwise returns a square of side
	 * 2×eyesDistance around the face midpoint, which may reach past the bitmap edges.
	 */
	private Rect getEyesRect(Bitmap bitmap) {
		Rect rect = null;
		// FaceDetector only accepts bitmaps of even width
		if (bitmap.getWidth() % 2 != 0) return rect;
		// Looks for at most one face, matching the one-slot array.
		FaceDetector detector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 1);
		FaceDetector.Face[] faces = new FaceDetector.Face[1];
		// FaceDetector requires an RGB_565 bitmap
		Bitmap bitmap565 = bitmap.copy(Bitmap.Config.RGB_565, true);
		if (bitmap565!=null) {
			int faceCount = detector.findFaces(bitmap565, faces);
			if (faceCount > 0){
				FaceDetector.Face face = faces[0];
				PointF midPoint = new PointF();
				face.getMidPoint(midPoint);
				int eyesDistance = (int)face.eyesDistance();
				rect = new Rect();
				rect.left = (int)midPoint.x - eyesDistance;
				rect.top = (int)midPoint.y - eyesDistance;
				rect.right = (int)midPoint.x + eyesDistance;
				rect.bottom = (int)midPoint.y + eyesDistance;
			}
		}
		
		return rect;
	}
	
	private boolean isPortrait(int width, int height){
	    return width < height;
	}
	
}
