/*
 * Shows a person's avatar in one of two paired views: a circle-cropped image loaded by Picasso
 * when there is an image view and a non-empty thumbnail URI, otherwise the text view with the
 * name's initial over a background drawable. Every setter stores its values and re-renders through
 * show, so the setters can be called in any order. The view in use is set to VISIBLE and the other
 * to INVISIBLE, so the hidden one keeps its space in the layout.
 */
package my.library.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodor.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;
import jp.wasabeef.picasso.transformations.CropSquareTransformation;
import jp.wasabeef.picasso.transformations.CropTransformation;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import my.library.GeneralUtil;

public class Avatar {

    /**
     * These are indexes into availableTransformation; SIZE_OF_TRANSFORMATION sizes the array and
     * must stay above the largest index.
     */
    private final static int TRANSFORMATION_CROP_CIRCLE = 0;
    private final static int TRANSFORMATION_CROP_SQUARE = 1;
    private final static int TRANSFORMATION_CROP = 2;
    private final static int TRANSFORMATION_ROUNDED_CORNERS = 3;
    private final static int SIZE_OF_TRANSFORMATION = 4;

    private Context context;
    private ImageView imgTarget;
    private TextView txtTarget;

    @NonNull
    private Transformation[] availableTransformation;

    private String fullName;
    private String initial;
    private String thumbnailUri;

    private float alpha;

    public Avatar(Context context, ImageView imgTarget, TextView txtTarget) {
        this.availableTransformation = new Transformation[SIZE_OF_TRANSFORMATION];
        this.context = context;
        this.imgTarget = imgTarget;
        this.txtTarget = txtTarget;

        alpha = 1;

        availableTransformation[TRANSFORMATION_CROP_CIRCLE] = new CropCircleTransformation();
        availableTransformation[TRANSFORMATION_CROP_SQUARE] = new CropSquareTransformation();
        availableTransformation[TRANSFORMATION_CROP] = new CropTransformation(80, 100);
        availableTransformation[TRANSFORMATION_ROUNDED_CORNERS] = new RoundedCornersTransformation(10,10);
    }

    public final void setFullName(String fullName) {
        this.fullName = fullName;
        this.initial = GeneralUtil.getInitial(this.fullName);
        // This re-renders with the stored thumbnail, so the new initial appears only when the text
        // fallback is the view being shown.
        show(thumbnailUri);
    }

    public final void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
        show(this.thumbnailUri);
    }

    /**
     * Both values are set before a single render, which avoids the in-between render that two
     * separate setters would cause.
     */
    public final void setAvatar(String fullName, String thumbnailUri) {
        this.fullName = fullName;
        this.initial = GeneralUtil.getInitial(this.fullName);
        this.thumbnailUri = thumbnailUri;

        show(this.thumbnailUri);
    }

    /**
     * Both views must be non-null here, unlike show, which works when either one is null.
     */
    public final void setAlpha(float alpha) {
        this.alpha = alpha;
        imgTarget.setAlpha(alpha);
        txtTarget.setAlpha(alpha);
    }

    protected void show(@Nullable String thumbnailUri) {
        if (context != null) {
            // Example: a thumbnailUri of "" or null, or no image view at all, takes the text path;
            // a text view is then needed, or nothing changes.
            if (imgTarget == null || thumbnailUri == null || thumbnailUri.equals("")) {
                if (txtTarget != null) {
                    // if no image, show initial
                    txtTarget.setVisibility(View.VISIBLE);
                    if (imgTarget != null)
                        imgTarget.setVisibility(View.INVISIBLE);

                    // set avatar background and initial
                    txtTarget.setBackgroundResource(getAvatarBg(fullName));
                    txtTarget.setText(initial);
                }
            } else {
                // show image
                imgTarget.setVisibility(View.VISIBLE);
                if (txtTarget != null)
                    txtTarget.setVisibility(View.INVISIBLE);

                Picasso.with(context)
                        .load(thumbnailUri)
                        .transform(availableTransformation[TRANSFORMATION_CROP_CIRCLE])
                        .into(imgTarget);

            }
        }
    }

    /**
     * Returns the same drawable whatever the name.
     */
    private int getAvatarBg(String fullName) {
        return R.drawable.avatar_background;
    }

}
