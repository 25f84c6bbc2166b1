package project.gynoculart2d.com.utils;

// The zoomable single-picture preview (zoom code in TouchImageView).

import android.content.Context;
import android.util.AttributeSet;

import project.gynoculart2d.com.TouchImageView;

/**
 * All behaviour is inherited from TouchImageView; this class adds nothing.
 */
public class TouchImageView_SingleImagePreview extends TouchImageView {

    public TouchImageView_SingleImagePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
