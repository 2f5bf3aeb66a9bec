// Stand-in for the IM SDK's avatar view.
package io.rong.imkit.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AsyncImageView extends ImageView {
    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No remote download, unlike the SDK view.
     */
    public void setAvatar(Uri uri) {
        setImageURI(uri);
    }
}
