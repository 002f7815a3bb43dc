/*
 * Shows a grid of thumbnail images taken from an asset folder, opens a detail screen when one is
 * tapped, and offers a long-press menu to set the image as wallpaper or share it. onCreate sizes
 * the thumbnails from the display and builds PhotoAdapter, which loads thumbnails through a shared
 * cache and reports taps back through PhotoSelectionListener. The wallpaper action first checks
 * external-storage write permission, keeping the chosen index in selectedItemId so
 * onRequestPermissionsResult can resume it. It then copies the asset into the public Pictures
 * folder, registers it with MediaStore and offers a "set as" chooser, writing through
 * WallpaperManager when no chooser route applies. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast when a wallpaper change arrives while
 * wallpaperPending is set.
 */
package com.galbetra.FrasesDeLluvia;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery180219 extends AndromoActivity implements PhotoSelectionListener {
	
    /**
     * Static so the static nested ThumbnailHolder can read it. It is computed once, when the class
     * loads, as the inverse of FeatureFlags.isDisabled().
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isDisabled();
    private static boolean shareEnabled = true;

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private int lastSelectedIndex = -1;
	/**
	 * Set to true just before a direct WallpaperManager write. It is cleared on failure or after
	 * the receiver shows its toast, so a wallpaper change made while it is false shows no toast.
	 */
	private boolean wallpaperPending = false;

	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it in only while it still holds
	 * -1.
	 */
	int themeId = -1;
	
	/**
	 * Kept in a final field so the same receiver object goes to registerReceiver in onCreate and
	 * to unregisterReceiver in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;

    // Mida de les miniatures i nombre de columnes de la graella
    private int thumbSize = 0;
    private int columnCount = 0;

    // Imatge seleccionada al menú contextual
    private int selectedItemId;
    
    // Permet canviar de layout
    private int layoutType = 1;
    
    // Codi de la sol·licitud de permís pendent
    int pendingRequestCode;
	
    /**
     * An inner, non-static class, so it can read and clear the activity's wallpaperPending flag.
     */
    final class WallpaperReceiver extends BroadcastReceiver {

        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Toasts only for changes this activity started with a direct write. Clearing the flag
            // limits it to one toast per write.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Imatge seleccionada
     *
     * @param index
     */
    @Override
    public final void onPhotoSelected(final int index) {
        final Intent intent;

		try {
			// The detail activity is looked up by name at run time. If the class cannot be found,
			// the exception is caught and the tap does nothing.
			intent = new Intent(this, Class.forName("com.galbetra.FrasesDeLluvia.Gallery180219_Content"));
			// If the detail activity is already in the back stack, the activities above it are
			// finished and that instance receives the intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The adapter position is passed on so the detail screen can open at the same image.
			intent.putExtra("index_position", index);
			ActivityLauncher.launch(this, intent);	
			
		} catch (ClassNotFoundException e) {
		}
    }

    /**
     * Analytics: Títol de la pàgina
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery180219_activity_title);
    }

    /**
     * Analytics: Tipus de pàgina
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    /**
     * Obtenció de les classes que formen el menú
     *
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    // Definició de les imatges d'una pàgina determinada
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * The thumbnail list that sets the item count and the item positions. getPhotoAssetPath
         * indexes Gallery180219_photo_files by those same positions, so that array needs at least
         * as many entries, in the same order.
         */
        int filesArrayRes = R.array.Gallery180219_photo_index_files;

        private final LayoutInflater inflater;

        /**
         * Taken from ThumbnailCache.getInstance, so every adapter built with the context uses the
         * same cache.
         */
        private ThumbnailCache imageCache = null;

        Resources resources;

        String[] fileNames;

        private PhotoSelectionListener listener;

        // Permet definir la grandària de la imatge
        private int thumbSize;

        /**
         * The file names are read from resources once, here; getItemCount and onBindViewHolder use
         * this snapshot.
         */
        public PhotoAdapter(final Context context, final int thumbSize, final PhotoSelectionListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.imageCache = ThumbnailCache.getInstance(context);
            this.resources = context.getResources();
            this.fileNames = this.resources.getStringArray(filesArrayRes);
            this.thumbSize = thumbSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return fileNames.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final ThumbnailHolder thumbHolder = (ThumbnailHolder) holder;

            // Skips binding when the inflated entry layout has no thumbnail view, which leaves the
            // cell empty.
            if (thumbHolder == null || thumbHolder.thumbnail == null) {
                return;
            }
            // The asset path serves as the cache key, as the view's tag and as the load task's
            // source.
            final String path = "Gallery180219/gallery_3/" + fileNames[position];
            final ThumbnailLoadTask task = new ThumbnailLoadTask(thumbHolder.thumbnail, path);
            // The tag records which path this view is waiting for. On a cache hit it is cleared
            // right away, because nothing is pending.
            thumbHolder.thumbnail.setTag(path);

            // A non-null result is a cache hit and is shown at once. Otherwise the image is left
            // to the task passed to the cache.
            final BitmapDrawable cachedDrawable = imageCache.get(path, task);

            if (cachedDrawable != null) {
                thumbHolder.thumbnail.setImageDrawable(cachedDrawable);
                thumbHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(v, thumbSize, listener);
        }

        // Definició de la miniatura amb un format determinat
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            private PhotoSelectionListener listener;

            /**
             * Assigna la mida de la miniatura
             *
             */
            public ThumbnailHolder(final View v, final int thumbSize, final PhotoSelectionListener listener) {
                super(v);
                this.listener = listener;
                v.setOnClickListener(this);

                // The long-press menu is hooked up only when at least one of its two entries can
                // appear, so an empty menu is never built.
                if (wallpaperEnabled || shareEnabled) {
                    v.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);

                if (this.thumbnail != null) {
                    // Gives the image a square box thumbSize pixels on each side, the width
                    // onCreate computed per column.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public final void onClick(final View v) {
                if (listener != null) {
                    // The position is read at click time, so it matches the item currently bound
                    // to this holder.
                    final int index = this.getAdapterPosition();
                    listener.onPhotoSelected(index);
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu menu, final View v,
                    final ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes the menu item id and the group id picks the action:
                // 1 is wallpaper and 3 is share. onContextItemSelected reads both values back.
                final int index = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Còpia una imatge d'un directori determinat al directori de les imatges de l'usuari
     *
     * @param contextId Índex de context de la imatge que es guardarà
     * @return Directori URI de la imatge
     */
    private Uri copyAssetToPictures(int contextId, boolean isWallpaper) {

        // contextId is the adapter position. An empty result means the image array has no file at
        // that position.
        String assetSubpath = getPhotoAssetPath(contextId);
        File dir = null;
        File file = null;
        Uri uri = null;
        Uri src = null;

        // Carrega la imatge seleccionada pel usuari
        if (assetSubpath == "") {
            return null;
        }
        // The asset path is parsed as a Uri only to get its last segment, which is the file name.
        src = Uri.parse(assetSubpath);

        if (src == null) {
            return null;
        }

        // Nom de la imatge a guardar
        String srcFileName = src.getLastPathSegment();

        // Extensió de l'arxiu
        String extension = srcFileName.substring(srcFileName.lastIndexOf("."));

        // Tria el nom base i l'extensió segons l'ús de la imatge
        if (isWallpaper) {
            // Wallpaper copies keep the original extension but get the base name "wallpaper". For
            // example, "rain.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is
            // already taken.
            if ((srcFileName != null) && (!"".equals(srcFileName))) {
                extension = srcFileName.substring(srcFileName.lastIndexOf("."));
                srcFileName = "wallpaper";
            } else {
                extension = ".jpg";
                srcFileName = "wallpaper";
            }
        } else {
            // Other copies keep the original file name and extension.
            if ((srcFileName != null) && (!"".equals(srcFileName))) {
                extension = srcFileName.substring(srcFileName.lastIndexOf("."));
            } else {
                extension = ".jpg";
                srcFileName = "image";
            }
        }

        // Defineix el nom de la carpeta en la qual guardar les imatges
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // From FROYO on, the public Pictures directory comes from the platform API; older
            // builds build the same path by hand under external storage.
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Frases de Lluvia");
        } else {
            dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator
                    + "Frases de Lluvia");
        }

        if (!dir.exists()) {
            // mkdirs also creates any missing parent folders.
            dir.mkdirs();
        }

        String filePath = dir.getAbsolutePath();
        if (filePath != null) {
            filePath = uniqueFileUri(filePath, srcFileName, extension);
        }
        if (filePath != null) {
            uri = Uri.parse(filePath);
            if (uri != null) {
                file = new File(uri.getPath());
            }
        }

        if (file != null) {
            try {
                // openFd only works for assets stored uncompressed in the package. Otherwise it
                // throws an IOException, which the catch below handles.
                copyStream(getResources().getAssets().openFd(assetSubpath), file);
                // The media scanner broadcast makes the new file visible to gallery apps. If the
                // copy throws, the failure is logged, the partial file deleted and the uri still
                // returned; the caller then finds no file and stops.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }

        return uri;
    }

    /**
     * Troba o insereix la imatge
     *
     * @param context Context de l'aplicació
     * @param file Arxiu a guardar
     * @return Directori URI de la imatge inserida
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        // Looks for an existing MediaStore row by its DATA path. If none is found, it inserts a
        // new row, but only when the file exists on disk.
        final String path = file.getAbsolutePath();

        // Crea la comanda de la imatge
        final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                    MediaStore.Images.Media._ID
                },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] {
                    path
                }, null);

        // A match is turned into a content Uri by appending the row _ID. For example, id 42 gives
        // EXTERNAL_CONTENT_URI/42.
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(idIndex);
            final Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            // The cursor is closed both on the match path and on the no-match path below.
            cursor.close();
            return uri;
        }
        if (cursor != null) {
            cursor.close();
        }

        if (file.exists()) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            // Inserts a row that sets only the DATA path and returns the Uri from the resolver.
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        // Null means there is no row and no file, and the caller then stops.
        return null;
    }

    /**
     * Genera un únic arxiu que no es repeteixi dins el directori seleccionat
     *
     * @param path Directori on es vol guardar l'arxiu
     * @param fileNameBase Nom base de l'arxiu
     * @param fileNameExt Extensió de l'arxiu
     * @return Directori URI de la imatge no repetida
     */
    private static String uniqueFileUri(String path, String fileNameBase, String fileNameExt) {
        // Tries the base name first, then numbered names. For example, if "image.jpg" and
        // "image1.jpg" both exist, the loop stops at "image2.jpg".
        String fileName = fileNameBase + fileNameExt;

        File file = new File(path, fileName);

        int number = 0;
        while (file.exists()) {
        	number += 1;
            fileName = fileNameBase + number + fileNameExt;
            file = new File(path, fileName);
        }

        return "file://" + path + File.separator + fileName;
    }

    /**
     * Realitza una còpia de la imatge seleccionada
     *
     * @param srcAfd Arxiu original
     * @param dst Directori on es vol guardar la còpia
     */
    private static void copyStream(AssetFileDescriptor srcAfd, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            // Copies in 8 KiB chunks.
            int bufferSize = 8 * 1024;
            byte[] buf = new byte[bufferSize];
            in = new BufferedInputStream(srcAfd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            while (true) {
                // read returns -1 at the end of the stream. Only the bytesRead bytes of each chunk
                // are written, because the last chunk is usually shorter than the buffer.
                int bytesRead = in.read(buf);
                if (bytesRead == -1) {
                    break;
                } else {
                    out.write(buf, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // The exception is rethrown after logging so copyAssetToPictures can delete the
            // partial file.
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the output stream also flushes the buffered bytes to the file, so the copy
            // is complete only after this block.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps an adapter position to "Gallery180219/gallery_3/<name>"; for example, "rain.jpg"
     * becomes "Gallery180219/gallery_3/rain.jpg". It returns "" when the entry is empty. The index
     * must be inside the bounds of Gallery180219_photo_files.
     */
    private String getPhotoAssetPath(int indexPosition) {
        String subPath = "";
        String assetSubPath = "";
        String[] photo_files = getResources().getStringArray(R.array.Gallery180219_photo_files);

        subPath = photo_files[indexPosition];
        if (!"".equals(subPath)) {
            assetSubPath = "Gallery180219/gallery_3/" + subPath;
        }
        return assetSubPath;
    }

    /**
     * Estableix la imatge seleccionada com a fons de pantalla
     *
     * @param indexPos Índex de la imatge a guardar
     */
    private void setWallpaper(final int indexPos) {
        String assetSubPath = "";

        if (!wallpaperEnabled) {
            return;
        }

        // On GINGERBREAD and later, or when cropping is supported, the image goes through the
        // copy-and-chooser route. Otherwise it is written directly from the asset stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                || WallpaperSupport.isCropSupported()) {
            setWallpaperWithChooser(indexPos);
        } else {
            assetSubPath = getPhotoAssetPath(indexPos);

            if (assetSubPath != "") {
                try {
                    // The flag is set before setStream so that the wallpaper-changed broadcast
                    // from this write produces the success toast.
                    wallpaperPending = true;
                    final InputStream is = getResources().getAssets().open(assetSubPath);
                    WallpaperManager.getInstance(this).setStream(is);
                    is.close();

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    // Reset on failure so that a later, unrelated wallpaper change does not show
                    // the success toast.
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Estableix la imatge seleccionada com a fons de pantalla mitjançant un selector
     *
     * @param indexPos Índex de la imatge a guardar
     */
    private void setWallpaperWithChooser(final int indexPos) {
        if (!wallpaperEnabled) {
            return;
        }

        final String assetSubPath = getPhotoAssetPath(indexPos);

        // Realitza una còpia de la imatge i desa el directori original
        if (assetSubPath == "") {
            return;
        }
        Uri uri = null;

        // wallpaperEnabled is always true at this point because of the check above, so the copy is
        // named "wallpaper".
        final Uri exportUri = copyAssetToPictures(indexPos, wallpaperEnabled);
        final File file = new File(exportUri.getPath());
        // Other apps get a MediaStore content Uri for the copy rather than its file path.
        uri = findOrInsertMediaUri(this, file);

        if (uri == null) {
            return;
        }

        // ACTION_ATTACH_DATA is the "set as" action; the receiving app chooses how to use the
        // image, for example as wallpaper.
        final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("mimeType", "image/*");
        // The grant flags let whichever app is picked open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        final Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        // NEW_TASK lets the chosen app start in a task of its own.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getActivityTitleForAnalytics();

        try {
            // When no app handles the chooser, the fallback tries the system wallpaper picker
            // first and then the direct stream write used in setWallpaper.
            startActivity(chooser);
        } catch (final ActivityNotFoundException e) {
            if (WallpaperSupport.canOpenWallpaperPicker()) {
                WallpaperSupport.openWallpaperPicker(this);
                return;
            }

            // Estableix el fons de pantalla directament
            try {
                if (assetSubPath != "") {
                    try {
                        wallpaperPending = true;
                        final InputStream is = getResources().getAssets().open(assetSubPath);
                        WallpaperManager.getInstance(this).setStream(is);
                        is.close();

                        getActivityTitleForAnalytics();
                    } catch (IOException e1) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (NullPointerException e2) {
                // nothing to do
            }
        }
    }

    /**
     * Crea el menú de l'activitat
     *
     * @param menu Menú que es crearà
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Selecciona el menú de l'activitat determinat
     *
     * @param item Element que es selecciona del menú
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the adapter position set in onCreateContextMenu. NO_POSITION means the
        // item was not bound, so the event goes to the base class.
        int contextGroup = -1;
        final int contextId = item.getItemId();

        if (contextId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        contextGroup = item.getGroupId();

        // The group id chooses the action: 1 is wallpaper and 3 is share. When wallpaper is
        // disabled, group 1 falls through to group 2, which does nothing.
        switch (contextGroup) {
            case 1:
                if (wallpaperEnabled) {
                	// The request code and the chosen position are stored so the permission dialog
                	// and onRequestPermissionsResult can resume the same image.
                	pendingRequestCode = 2;
                	selectedItemId = contextId;
                    int permissionCheck = ContextCompat.
                                    checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            // Without the permission, a rationale dialog is shown if the system
                            // says one is due. Only its OK button goes on to request the
                            // permission; Cancel does nothing.
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    String message = getString(R.string.file_save_permission_request);
                                    DialogInterface.OnClickListener listener =
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                ActivityCompat.requestPermissions(Gallery180219.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                            }
                                        }
                                    };
                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(this)
                                                    .setMessage(message)
                                                    .setPositiveButton(android.R.string.ok, listener)
                                                    .setNegativeButton(android.R.string.cancel, listener);
                                    Dialog dialog = builder.create();
                                    dialog.show();
                                } else {
                                    // Code 2 is the same value as pendingRequestCode and is the
                                    // case that onRequestPermissionsResult handles.
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                }
                            } else {
                            	// The permission is already granted, so the wallpaper is set at
                            	// once.
                            	setWallpaper(contextId);
                            }
                    break;
                }
                // nothing to do
            case 2:
                // Group 2 has no action of its own.
                break;
            case 3:
                if (!shareEnabled) {
                    break;
                }

                Intent shareIntent = null;
                String photo_path = "";

                shareIntent = null;
                if (shareEnabled) {
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    // Every file is declared as image/jpeg, whatever its extension.
                    shareIntent.setType("image/jpeg");

                    // Adquireix la ubicació de l'arxiu
                    photo_path = getPhotoAssetPath(contextId);
                    // Comparteix la imatge seleccionada
                    if (photo_path != "") {
                        // The stream points at the app's content provider authority with the asset
                        // path appended, so sharing needs no copy to storage and no permission
                        // request.
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                Uri.parse("content://com.galbetra.FrasesDeLluvia.provider.FileAssetProvider/"
                                        + photo_path));
                        shareIntent = Intent.createChooser(shareIntent,
                                getString(R.string.share_using));
                    } else {
                        // An empty asset path leaves nothing to share, so no activity is started.
                        shareIntent = null;
                    }
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);

        }
        // Every group handled above reports the event as consumed, even when it did nothing.
        return true;
    }

    /**
     * Genera a primera pàgina del catàleg
     *
     * @param savedInstanceState Propietats de la pàgina guardada
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

    	final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    	// Registered here and unregistered in onDestroy, so the receiver lives as long as the
    	// activity.
    	registerReceiver(wallpaperReceiver, wallpaperFilter);

        if (themeId == -1) {
            // Only resolved when themeId still holds the -1 default.
            themeId = LayoutHelper.getThemeId(this);
        }
        setToolbarTitle(R.string.Gallery180219_activity_title);

        // Crea les imatges del catàleg i les passa al format grid
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {
	        	
	        	final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
	        	final Display display = wm.getDefaultDisplay();
	        	// Starts from a third of the shorter screen side, then rounds the column count up
	        	// and shrinks thumbnails to fill the width exactly. For example, 1920x1080 gives
	        	// min(640, 360) = 360 and 1920/360 = 5 columns. Because 5 < 5.33 this becomes 6,
	        	// and the final size is 1920/6 = 320 pixels.
	        	thumbSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
	        	columnCount = display.getWidth() / thumbSize;
	        	if (columnCount < ((double) display.getWidth() / (double) thumbSize)) {
	        		columnCount += 1;
	        	}
	        	thumbSize = display.getWidth() / columnCount;
	        	
	            // Changes to the items do not alter the RecyclerView's own size, so it can skip
	            // measuring itself again.
	            recyclerView.setHasFixedSize(true);
	        
	            // layoutType is always 1 here, so the grid branch runs with columnCount columns.
	            switch (layoutType) {
	                case 0:
	                	layoutManager = new LinearLayoutManager(this);
	                    break;
	                case 1:
	                	layoutManager = new GridLayoutManager(this, columnCount);
	                    break;
	                default:
	                	layoutManager = new LinearLayoutManager(this);
	                    break;
	            }
	            recyclerView.setLayoutManager(layoutManager);
	            adapter = new PhotoAdapter(this, thumbSize, this);

	            // Spacing of 4.0 is added only to the grid layout.
	            if (layoutType == 1) {

	                // Dona espai entre les miniatures
	                recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
	            }

            recyclerView.setAdapter(adapter);
            
        }

        // Crea un anunci a la part inferior de la pantalla
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdBannerLoader.load(this, contentAdLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
     }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    	
        // Matches the registerReceiver call in onCreate; the receiver is unregistered after the
        // base class teardown.
        unregisterReceiver(wallpaperReceiver);
     }
    
    @Override
    protected void setContentView() {
    	// The layout must provide the recycler and contentAdLayout views that onCreate looks up.
    	// Without the recycler, onCreate skips building the grid.
    	setContentView(R.layout.photo_index_main);
    }
    
    @Override
	public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Crea un anunci a la part inferior de la pantalla
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, contentAdLayout);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 2: {
	            // grantResults is empty when the request is interrupted. Only a grant resumes the
	            // wallpaper action, using the position saved in selectedItemId.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setWallpaper(selectedItemId);
	            } 
	            return;
	        }
	    }
	    // Any other request code is passed to the base class.
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
