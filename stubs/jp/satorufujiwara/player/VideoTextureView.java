/*
 * Stand-in for the video library's texture view, which no registry serves: a plain TextureView
 * that a layout can inflate. It shows no picture.
 */
package jp.satorufujiwara.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoTextureView extends TextureView {
    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
