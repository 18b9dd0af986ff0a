package com.melbevio.xpressentry.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.XPressEntry;

import java.io.File;

/**
 * Singleton that keeps only the first Context passed to getInstance. Image paths are resolved
 * against that context's files directory.
 */
public class XPEUserImageDisplayHelper {
    private final Context mContext;
    private static XPEUserImageDisplayHelper instance;

    private XPEUserImageDisplayHelper(Context context) {
        mContext = context;
    }

    public static synchronized XPEUserImageDisplayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new XPEUserImageDisplayHelper(context);
        }
        return instance;
    }

    public void displayResizedUserImage(String g, String imgPath, ImageView imgView, int size) {
        displayImage(g, imgPath, imgView, null, size, R.drawable.blank_face,false);
    }

    public void displayUserImage(String g, String imgPath, ImageView imgView, OnImageClickListener listener) {
        displayImage(g, imgPath, imgView, listener,-1,R.drawable.blank_face,false);
    }

    public void displayUserImage(String g, String imgPath, ImageView imgView,int defaultImageRes, OnImageClickListener listener) {
        displayImage(g, imgPath, imgView, listener,-1,defaultImageRes,false);
    }

    public void displayUserImage(String g, String imgPath, ImageView imgView) {
        displayImage(g, imgPath, imgView, null,-1,R.drawable.blank_face,false);
    }
    public void displayLastScannedUserImage(String g, String imgPath, ImageView imgView) {
        displayImage(g, imgPath, imgView, null,-1,R.drawable.blank_face,true);
    }

    /**
     * Displays a user image based on gender and handheld settings. Supports full-size or resized display.
     *
     * @param g               user gender
     * @param userImgPath     user image path
     * @param imgView         user imgView
     * @param listener        user listener
     * @param size            when positive, the image is resized to 1000x1000
     * @param defaultImageRes image shown when the user image is not displayed
     * @param forLastScanned  when true, no click listener is set
     */
    public void displayImage(String g, final String userImgPath, ImageView imgView, OnImageClickListener listener, int size,int defaultImageRes,boolean forLastScanned) {
        // This method never sets the view back to visible.
        if (!XPressEntry.getInstance().checkDisplayImages()) {
            imgView.setVisibility(View.GONE);
            return;
        }

        // The listener is attached before the path check, so a view showing the default image
        // still reports clicks, with a null or empty path.
        if (!forLastScanned) {
            // Set click listener if smallImage preference is enabled
            if (XPressEntry.getInstance().checkSmallImages()) {
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onImageClick(userImgPath);
                        }
                    }
                });
            }
        }

        if (userImgPath == null || userImgPath.isEmpty()) {
            imgView.setImageResource(defaultImageRes );
            return;
        }

        // Three checks in order bypass the gender check: filter off, handheld admin, or logged
        // user gender unset (-1).
        if (!XPressEntry.getInstance().enableGenderFilter()) {
            loadImage(userImgPath, imgView, size,defaultImageRes);
            return;
        }

        // Check if the logged-in user is a handheld admin
        if (XPressEntry.getInstance().isLoggedUserIsHandheldAdmin()) {
            loadImage(userImgPath, imgView, size,defaultImageRes);
            return;
        }

        // Skip gender filter when the logged user's gender is not set
        if (XPressEntry.getInstance().getLoggedUserGender() == -1) {
            loadImage(userImgPath, imgView, size,defaultImageRes);
            return;
        }

        // Validate gender and display image if matched
        if (g == null || g.isEmpty()) {
            imgView.setImageResource(defaultImageRes );
        } else if (XPressEntry.getInstance().getLoggedUserGender() == Integer.parseInt(g)) {
            loadImage(userImgPath, imgView, size,defaultImageRes);
        } else {
            imgView.setImageResource(defaultImageRes);
        }
    }

    // Helper function for image loading with Picasso
    private void loadImage(String userImgPath, ImageView imgView, int size,int defaultImageRes) {
        // The path is relative to the files directory. For example, "a/b.jpg" becomes
        // <filesDir>/a/b.jpg.
        String file = mContext.getFilesDir() + File.separator + userImgPath;

        // size acts only as a flag: any positive value scales within 1000x1000, keeping the aspect
        // ratio. fit() instead waits for the view to be measured and sizes to its bounds.
        if (size > 0) {
            // Resized image loading
            Picasso.get().load("file://" + file).resize(1000, 1000).centerInside().noFade().error(defaultImageRes).into(imgView);
        } else {
            // Full-size image loading
            Picasso.get().load("file://" + file).fit().centerInside().noFade().error(defaultImageRes).into(imgView);
        }
    }

    /**
     * Same gating as displayImage, but it always falls back to blank_face and never sets a click
     * listener.
     */
    public void displayUserImageBytes(String g, ImageView imgView,final byte[] imgBytes) {
        if (!XPressEntry.getInstance().checkDisplayImages()) {
            imgView.setVisibility(View.GONE);
            return;
        }

        if (imgBytes == null) {
            imgView.setImageResource(R.drawable.blank_face);
            return;
        }

        if (!XPressEntry.getInstance().enableGenderFilter()) {
            loadImageBytes(imgView, imgBytes);
            return;
        }

        // Check if the logged-in user is a handheld admin
        if ( XPressEntry.getInstance().isLoggedUserIsHandheldAdmin()) {
            loadImageBytes(imgView, imgBytes);
            return;
        }

        // Skip gender filter when the logged user's gender is not set
        if ( XPressEntry.getInstance().getLoggedUserGender() == -1) {
            loadImageBytes(imgView, imgBytes);
            return;
        }

        // Validate gender and display image if matched
        if (g == null || g.isEmpty()) {
            imgView.setImageResource(R.drawable.blank_face);
        } else if ( XPressEntry.getInstance().getLoggedUserGender() == Integer.parseInt(g)) {
            loadImageBytes(imgView, imgBytes);
        } else {
            imgView.setImageResource(R.drawable.blank_face);
        }
    }

    // Helper function to load image from byte array
    private void loadImageBytes(ImageView imgView, byte[] imgBytes) {
        if (imgBytes != null) {
            // decodeByteArray returns null for undecodable data, which leaves the view without a
            // bitmap.
            imgView.setImageBitmap(BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length));
        }
    }

    public interface OnImageClickListener {
        void onImageClick(String userImagePath);
    }
}
