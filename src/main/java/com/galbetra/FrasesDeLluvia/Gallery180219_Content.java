/*
 * The same detail screen as Gallery180218_Content, pointed at Gallery180219's title, photo array
 * and asset folder.
 */
package com.galbetra.FrasesDeLluvia;

/** Shows the photo of Gallery180219 at position extra "index_position" as large as the screen allows. */
public class Gallery180219_Content extends Gallery180218_Content {

    public Gallery180219_Content() {
        super(R.string.Gallery180219_activity_title, R.array.Gallery180219_photo_files, "Gallery180219/gallery_3/");
    }
}
