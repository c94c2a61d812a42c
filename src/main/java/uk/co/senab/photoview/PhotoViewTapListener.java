package uk.co.senab.photoview;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Handles double and single taps for a PhotoViewAttacher; once the attacher is null, every handler
 * returns false.
 */
public class PhotoViewTapListener implements GestureDetector.OnDoubleTapListener {

    /**
     * Replaceable through setAttacher; each handler reads it fresh, so a swap takes effect on the
     * next tap.
     */
    private PhotoViewAttacher attacher;

    public PhotoViewTapListener(PhotoViewAttacher attacher){
        this.setAttacher(attacher);
    }

    public void setAttacher(PhotoViewAttacher attacher) {
        this.attacher = attacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (this.attacher == null) {
            return false;
        }

        try {
            float scale = this.attacher.getScale();
            float x = e.getX();
            float y = e.getY();

            // Double tap cycles zoom: below medium goes to medium, from medium up to below maximum
            // goes to maximum, and maximum or above goes back to minimum, each centred on the tap
            // point.
            if (scale < this.attacher.getMediumScale()) {
                this.attacher.setScale(this.attacher.getMediumScale(), x, y, true);
            } else if (scale >= this.attacher.getMediumScale() && scale < this.attacher.getMaximumScale()) {
                this.attacher.setScale(this.attacher.getMaximumScale(), x, y, true);
            } else {
                this.attacher.setScale(this.attacher.getMinimumScale(), x, y, true);
            }

        } catch (ArrayIndexOutOfBoundsException e2) {
        }

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (this.attacher == null) {
            return false;
        }
        ImageView imageView = this.attacher.getImageView();
        // Check for the image, and only trigger the listener if the event
        // was inside
        if (null != this.attacher.getOnPhotoTapListener()) {
            // Photo taps are reported as fractions of the displayed image: with left 100 and width
            // 400, a tap at x 300 gives (300 - 100) / 400 = 0.5.
            RectF displayRect = this.attacher.getDisplayRect();
            if (null != displayRect) {
                float x = e.getX(), y = e.getY();

                // Check to see if the user tapped on the photo
                if (displayRect.contains(x, y)) {

                    float xResult = (x - displayRect.left)
                            / displayRect.width();
                    float yResult = (y - displayRect.top)
                            / displayRect.height();

                    this.attacher.getOnPhotoTapListener().onPhotoTap(imageView, xResult, yResult);
                    // A tap on the photo returns here, so the view tap listener is not also
                    // called.
                    return true;
                }
            }
        }

        // Lets check if there's a view tap listener
        if (this.attacher.getOnViewTapListener() != null) {
            this.attacher.getOnViewTapListener().onViewTap(imageView, e.getX(),
                    e.getY());
        }

        // Returns false even when the view listener ran.
        return false;
    }

}
