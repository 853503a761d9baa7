/*
 * Displays a byte count as text through FileSizeUtils.formatSize, so callers pass raw bytes rather
 * than a formatted string.
 */
package com.vellelix.cleanmyphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelix.cleanmyphone.utils.FileSizeUtils;

/**
 * Shows a memory size.
 */
public class SizeTextView extends TextView {

    public SizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param size bytes, shown as FileSizeUtils.formatSize(size)
     */
    public void setMemorySize(long size) {
        setText(FileSizeUtils.formatSize(size));
    }
}
