/*
 * Binds the detail screen layout: inflate builds the view tree with no parent and looks up each
 * view once by id, so callers reach the views as fields of the binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.viewbinding.ViewBinding;
import com.bluechip.iphone14.wallpaper.R;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/** The view binding of res/layout/detail_activity.xml. */
public final class DetailActivityBinding implements ViewBinding {
    private final View rootView;
    public final SubsamplingScaleImageView imageView;
    public final ProgressBar imageLoading;
    public final ImageView imvFavorite;
    public final View imvSetWallpaper;
    public final View imvDownload;
    public final View imvShare;
    public final View imvBack;

    private DetailActivityBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id the layout lacks, and the field then stays null.
        imageView = rootView.findViewById(R.id.image_view);
        imageLoading = rootView.findViewById(R.id.image_loading);
        imvFavorite = rootView.findViewById(R.id.imv_favorite);
        imvSetWallpaper = rootView.findViewById(R.id.imv_set_wallpaper);
        imvDownload = rootView.findViewById(R.id.imv_download);
        imvShare = rootView.findViewById(R.id.imv_share);
        imvBack = rootView.findViewById(R.id.imv_back);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static DetailActivityBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false the root is returned unattached;
        // setContentView adds it to the window later.
        return new DetailActivityBinding(inflater.inflate(R.layout.detail_activity, null, false));
    }
}
