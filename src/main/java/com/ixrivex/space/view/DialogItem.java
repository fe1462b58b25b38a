/*
 * Public-field holder for one dialog entry: click listener, text, drawable and resourceId.
 */
package com.ixrivex.space.view;

import android.graphics.drawable.Drawable;
import android.view.View;

public class DialogItem {
    public View.OnClickListener listener;
    public CharSequence text;
    public Drawable drawable;
    public int resourceId;
}
