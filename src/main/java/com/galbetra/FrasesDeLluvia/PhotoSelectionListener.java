/*
 * A single callback that a gallery grid calls with the tapped photo's adapter position.
 */
package com.galbetra.FrasesDeLluvia;

/** Told which photo of a gallery grid was tapped; the position may be -1 (RecyclerView.NO_POSITION). */
public interface PhotoSelectionListener {

    void onPhotoSelected(int position);
}
