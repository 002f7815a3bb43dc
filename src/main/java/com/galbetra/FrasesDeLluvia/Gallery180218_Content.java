/*
 * Opens one photo from an asset folder and shows it in an ImageView that fills the screen. The
 * photo is named by its position in a string-array resource. Subclasses reuse this screen for
 * other galleries by passing a different title, array and folder.
 */
package com.galbetra.FrasesDeLluvia;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows the photo of Gallery180218 at position extra "index_position" as large as the screen allows. */
public class Gallery180218_Content extends AppCompatActivity {

    private final int titleRes;
    private final int photosRes;
    private final String folder;

    /**
     * The system creates the activity through this public no-argument constructor, which fixes the
     * values for this gallery.
     */
    public Gallery180218_Content() {
        this(R.string.Gallery180218_activity_title, R.array.Gallery180218_photo_files, "Gallery180218/gallery_0/");
    }

    /** A gallery's detail screen: its title, its photo array and the asset folder of the photos. */
    protected Gallery180218_Content(int titleRes, int photosRes, String folder) {
        this.titleRes = titleRes;
        this.photosRes = photosRes;
        this.folder = folder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleRes);
        String[] photos = getResources().getStringArray(photosRes);
        int index = getIntent().getIntExtra("index_position", -1);
        // A missing extra defaults to -1, which, like an index past the end of the array, closes
        // the screen at once.
        if (index < 0 || index >= photos.length) {
            finish();
            return;
        }
        ImageView photo = new ImageView(this);
        try {
            InputStream in = getAssets().open(folder + photos[index]);
            try {
                photo.setImageDrawable(Drawable.createFromStream(in, photos[index]));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A photo that cannot be read leaves the ImageView empty instead of closing the
            // screen.
            e.printStackTrace();
        }
        setContentView(photo);
    }
}
