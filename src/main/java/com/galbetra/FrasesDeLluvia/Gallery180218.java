package com.galbetra.FrasesDeLluvia;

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
import android.provider.BaseColumns;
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

public class Gallery180218 extends AndromoActivity implements PhotoSelectionListener
{

	// Enables/Disables the "Wallpaper" feature of the photo grid.
	private static boolean wallpaperEnabled = !FeatureFlags.isDisabled();

	// Enables/Disables the "Share" feature of the photo grid.
	private static boolean shareEnabled = true;

	private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();
	// ----------------------------------------------------------------------------
	// Shows a confirmation once a wallpaper requested by this activity has been applied
	final class WallpaperChangeReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only wallpaper changes started here produce the toast. The flag is cleared so later
			// changes made elsewhere stay silent.
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}
	/******************************************************************************************************************/
	// GalleryAdapter Class
	public static final class GalleryAdapter extends RecyclerView.Adapter {

		String[] photoFiles;

		int photoArrayResId = R.array.Gallery180218_photo_index_files;

		private final LayoutInflater inflater;

		private ThumbnailCache imageCache = null;

		Resources resources;

		private int thumbnailSize;

		private PhotoSelectionListener listener;
		/**
		 * Initialize the GalleryAdapter with a context for LayoutInflater.
		 */
		public GalleryAdapter(Context context, int thumbnailSize, PhotoSelectionListener listener) {
			inflater = LayoutInflater.from(context);
			imageCache = ThumbnailCache.getInstance(context);
			this.resources = context.getResources();
			this.photoFiles = this.resources.getStringArray(this.photoArrayResId);
			this.thumbnailSize = thumbnailSize;
			this.listener = listener;
		}

		@Override
		public final int getItemCount() {
			return this.photoFiles.length;
		}

		// onBindViewHolder(), Load the entry photo's resized thumbnail if not loaded already
		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

			// Attempt to retrieve a reference to the thumbnail view. If it's null, we can't display anything.
			ThumbnailHolder thumbHolder = (ThumbnailHolder) viewHolder;
			if ((thumbHolder != null) && (thumbHolder.thumbnail != null)) {

				// Build the asset path of the photo shown by this item.
				final String photoAssetPath = "Gallery180218/gallery_0/" + this.photoFiles[position];
				// Prepare a thumbnail loading task ready for execution if asynchronous loading is necessary
				ThumbnailLoadTask task = new ThumbnailLoadTask(thumbHolder.thumbnail, photoAssetPath);
				// The tag records which asset this recycled view is waiting for. It is set before
				// the cache lookup and cleared only when a cached drawable is shown at once, so a
				// non-null tag means the thumbnail is still pending.
				thumbHolder.thumbnail.setTag(photoAssetPath);

				// Use the cached thumbnail right away if there is one; otherwise the task loads it later.
				BitmapDrawable thumbnailDrawable = this.imageCache.get(photoAssetPath, task);
				if (thumbnailDrawable != null)
				{
					thumbHolder.thumbnail.setImageDrawable(thumbnailDrawable);
					thumbHolder.thumbnail.setTag(null);
				}
			}
		}

		// onCreateViewHolder(), Create and initialize the "ThumbnailHolder" view component
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot must be false, because RecyclerView attaches item views itself.
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent,
					false);
			return new ThumbnailHolder(view, this.thumbnailSize, this.listener);
		}

		/******************************************************************************************************************/
		// ThumbnailHolder Class
		public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			private PhotoSelectionListener clickListener;
			public ThumbnailHolder(View itemView, int thumbnailSize, PhotoSelectionListener listener) {
				super(itemView);
				this.clickListener = listener;
				itemView.setOnClickListener(this);
				// The context menu listener is attached only when at least one option exists, so
				// an item never opens a menu with just a header.
				if (wallpaperEnabled || shareEnabled) {itemView.setOnCreateContextMenuListener(this);}
				this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (this.thumbnail != null) {
					// Every thumbnail is square, with the side computed in onCreate.
					this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public final void onClick(View v) {
				if (this.clickListener != null) {
					// The position can be -1 (RecyclerView.NO_POSITION) while the adapter is
					// changing, and it is passed on unchanged.
					final int position = getAdapterPosition();
					this.clickListener.onPhotoSelected(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				final int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled)
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				if (shareEnabled)
					menu.add(3, position, 0, R.string.photo_context_menu_share);
			}
		}

	}
	/******************************************************************************************************************/

	// Adapter
	GalleryAdapter adapter;
	// List View
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	int permissionRequestCode;
	private int pendingItemId;
	// Theme id
	int themeId = 0xFFFFFFFF;
	private int selectedIndex = -1;

	private boolean wallpaperSetPending = false;

	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

	private int thumbnailSize = 0;

	private int columnCount = 0;

	// 0 = list, 1 = grid
	private int layoutType = 1;

	private Uri exportPhotoToStorage(int itemId, boolean prepareForWallpaper) {

		// Retrieve the asset path of the item and continue only if it's not empty
		String pathToAsset = this.getPhotoAssetPath(itemId);
		File outputFile = null;

		if (pathToAsset != "") {
			// Convert the pathToAsset from a string to a Uri, and make sure it was converted successfully.
			// If so, extract the last part of the pathToAsset and use it as the exported filename.
			Uri photoUri = Uri.parse(pathToAsset);
			if (photoUri != null) {
				String filename = photoUri.getLastPathSegment();
				String extension = filename.substring(filename.lastIndexOf("."));
				// Wallpaper exports always use the base name "wallpaper" and keep the asset's
				// extension. uniquePhotoPath then adds a number when the name is taken.
				if (prepareForWallpaper) {
					if (filename == null || "".equals(filename)) {
						filename = "wallpaper";
						extension = ".jpg";
					} else {
						extension = filename.substring(filename.lastIndexOf("."));
						filename = "wallpaper";
					}
				} else {
					if (filename == null || "".equals(filename)) {
						filename = "image";
						extension = ".jpg";
					}
				}

				File photoFolder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					photoFolder = new File(Environment.getExternalStoragePublicDirectory(
					  Environment.DIRECTORY_PICTURES), File.separator + "Frases de Lluvia");
				} else {
					photoFolder = new File(Environment.getExternalStorageDirectory() +
					  File.separator + "Pictures" + File.separator + "Frases de Lluvia");
				}

				// The folder is created on first export. If it is still missing, the copy fails
				// with an IOException, which is caught below.
				if (!photoFolder.exists())
				   photoFolder.mkdirs();

				String exportFilePath = photoFolder.getAbsolutePath();
				if (exportFilePath != null) {
					// Construct an output path in the pictures folder, checking for duplicate filenames and
					// auto-renaming if necessary
					exportFilePath = uniquePhotoPath(exportFilePath, filename, extension);
				}

				photoUri = null;
				if (exportFilePath != null) {
					photoUri = Uri.parse(exportFilePath);
					if (photoUri != null) {
						outputFile = new File(photoUri.getPath());
					}
				}

				if (outputFile != null) {

					// Finally, open up the source asset and copy its contents to the exported filepath.
					try {
						copyAssetToFile(getResources().getAssets().openFd(pathToAsset), outputFile);
						// The media scanner is told about the file only after the copy returns
						// without an exception. If the copy failed, the partial file is deleted and
						// the Uri still returned; the caller then finds no file and stops.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
					} catch (IOException e) {
						e.printStackTrace();
						outputFile.delete();
					}
				}

				// Return the Uri to the exported photo
				return photoUri;
			}
		}

		return null;
	}

	private static Uri findMediaStoreUri(Context context, File outputFile) {

		// Query the MediaStore using the known photo folder path and filename.  If the image isn't known yet but
		// the file exists, register it with the MediaStore.
		Uri mediaUri = null;
		String path = outputFile.getAbsolutePath();
		// The lookup matches the absolute path in the DATA column. The scan broadcast is
		// asynchronous, so the file may not be indexed yet when this runs.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		  new String[] {BaseColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] {path}, null);

		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} else if (outputFile.exists()) {
			// An existing file that the MediaStore does not know yet is registered here, so there
			// is still a content Uri to hand to other apps.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (cursor != null) {
			cursor.close();
		}

		// Return the Uri to the MediaStore image, or null if it was not found
		return mediaUri;
	}

	private static String uniquePhotoPath(String exportFolder, String filename, String extension) {

		// Construct the initial output filename considering the specified filename and extension.  Check whether
		// the file exists already, and if it does, insert an incrementing number at the end of the filename until
		// we find a filename that is not in use...
		String exportFile = filename + extension;
		File imageFile = new File(exportFolder, exportFile);
		// The loop stops at the first free name. For example, if wallpaper.jpg exists it tries
		// wallpaper1.jpg, then wallpaper2.jpg, and so on.
		for (int suffix = 1; imageFile.exists(); suffix++) {
			exportFile = filename + suffix + extension;
			imageFile = new File(exportFolder, exportFile);
		}

		// Construct the output filepath by concatenating the specified folder with the uniquified filename.
		return "file://" + exportFolder + File.separator + exportFile;
	}

	/**
	 * The copy uses 8 KB chunks until read() returns -1. Both streams are closed in finally, and
	 * any IOException is rethrown so the caller skips the media scan.
	 */
	private static void copyAssetToFile(AssetFileDescriptor inputFd, File outputFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(inputFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(outputFile));

			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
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

	private String getPhotoAssetPath(int itemId) {
		// This reads Gallery180218_photo_files, while the adapter counts and shows
		// Gallery180218_photo_index_files. The item id is an adapter position, so both arrays must
		// have the same order and length.
		String[] photoFiles = getResources().getStringArray(R.array.Gallery180218_photo_files);
		return !"".equals(photoFiles[itemId]) ? "Gallery180218/gallery_0/" + photoFiles[itemId] : "";
	}

	private void setAsWallpaper(int itemId) {

		// Abort early if wallpaper support has been disabled
		if (wallpaperEnabled) {

			// On newer devices, or where the wallpaper support is available, hand the photo to a "Set as..." app.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ||
			  WallpaperSupport.isCropSupported()) {
				launchSetAsIntent(itemId);
			} else {
				// Otherwise, set the photo asset as the system wallpaper directly.
				String photoLocation = getPhotoAssetPath(itemId);
				if (photoLocation != "") {

					try {

						// Attempt to load the photo and set the system wallpaper from it.
						wallpaperSetPending = true;
						InputStream imgStream = getResources().getAssets().open(photoLocation);
						WallpaperManager.getInstance(this).setStream(imgStream);
						imgStream.close();
						this.getActivityTitleForAnalytics();

					} catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void launchSetAsIntent(int itemId) {
		if (wallpaperEnabled) {

			// First, export the photo to the device's storage so it is available in the system's "Pictures" folder.
			// This will make the photo available to the "Set As..." activity.  Then, send it with the ATTACH_DATA
			// Intent wrapped in a chooser.
			String photoLocation = getPhotoAssetPath(itemId);
			if (photoLocation != "") {

				// Export the specified photo to the external storage
				Uri exportUri = exportPhotoToStorage(itemId, wallpaperEnabled);

				// Now attempt to find the photo in the MediaStore and send its Uri with the request.
				Uri mediaUri = findMediaStoreUri(this, new File(exportUri.getPath()));
				if (mediaUri != null) {

					Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					setAsIntent.setDataAndType(mediaUri, "image/*");
					setAsIntent.putExtra("mimeType", "image/*");
					// The receiving "Set as..." app needs these grants to open the MediaStore Uri.
					setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Intent chooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.getActivityTitleForAnalytics();

					try {
						startActivity(chooser);
					} catch (ActivityNotFoundException e) {
						// This is reached when no app handles the chooser. The live wallpaper
						// picker is preferred, and the asset is written directly as a last resort.
						if (WallpaperSupport.canOpenWallpaperPicker()) {
							WallpaperSupport.openWallpaperPicker(this);
						} else {
							try {
								// No "Set as..." app is available, so set the system wallpaper directly.
								if (photoLocation != "") {
									try {
										// Attempt to load the photo and set the system wallpaper from it.
										wallpaperSetPending = true;
										InputStream imgStream = getResources().getAssets().open(photoLocation);
										WallpaperManager.getInstance(this).setStream(imgStream);
										imgStream.close();
										getActivityTitleForAnalytics();
									} catch (IOException ie) {
										wallpaperSetPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
											.show();
									}
								}
							} catch (NullPointerException npe) {
								// ignore, do nothing
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void onPhotoSelected(int itemId) {

		// Open the detail activity for the selected photo.
		try {
			// The detail activity is loaded by name. If the class is absent, the click does
			// nothing.
			final String DETAIL_ACTIVITY_NAME = "com.galbetra.FrasesDeLluvia.Gallery180218_Content";
			Class<?> cls = Class.forName(DETAIL_ACTIVITY_NAME);
			Intent intent = new Intent(this, cls);
			// CLEAR_TOP reuses an existing detail activity in the task instead of stacking another
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", itemId);
			ActivityLauncher.launch(this, intent);
		}catch (ClassNotFoundException e) {
			// Do nothing
		}
	}

	@Override
    protected String getActivityTitleForAnalytics() 
    {
		return getString(R.string.Gallery180218_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() 
    {
        return "Photo Index";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return  true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		boolean handled = false;
		final int itemId = menuItem.getItemId();
		// The item id is the adapter position, which is -1 (RecyclerView.NO_POSITION) when the
		// view had no position as the menu was built. Those items go to the default handling,
		// which keeps -1 out of getPhotoAssetPath.
		if (itemId != RecyclerView.NO_POSITION) {
			switch (menuItem.getGroupId()) {

			case 1:
				if (wallpaperEnabled) {
					// Request code 2 must match the case in onRequestPermissionsResult. The item
					// is remembered because the permission result arrives later, in a separate
					// callback.
					this.permissionRequestCode = 2;
					this.pendingItemId = itemId;

					// Saving the wallpaper needs write access to the external storage.
					if (ContextCompat.
					  checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// Here we will check if we need to ask for permission after a denial
						if (ActivityCompat.
						  shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// Here we pop up the request dialog
							String text = this.getString(R.string.file_save_permission_request);
							// Both dialog buttons share this listener, and only the positive
							// button goes on to request the permission.
							DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == AlertDialog.BUTTON_POSITIVE) {
										ActivityCompat.requestPermissions(Gallery180218.this,
										  new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										  Gallery180218.this.permissionRequestCode);
									}
								}

							};

							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(text).setPositiveButton(android.R.string.ok, onClickListener)
							  .setNegativeButton(android.R.string.cancel, onClickListener);
							builder.create().show();

						} else {
							// Here we request the permission
							ActivityCompat.requestPermissions(this,
							  new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							  2);
						}
					} else {
						setAsWallpaper(this.pendingItemId);
					}
				}
				handled = true;
				break;
			// Group 2 is consumed with no action.
			case 2:
				handled = true;
				break;
			case 3:
				if (shareEnabled) {

					Intent chooser;
					Intent shareIntent;
					if (shareEnabled) {
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						String photoLocation = this.getPhotoAssetPath(itemId);
						if (photoLocation != "") {
							photoLocation = "content://com.galbetra.FrasesDeLluvia.provider.FileAssetProvider/"
							   + photoLocation;
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoLocation));
							chooser = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
						} else {
							chooser = null;
						}
					} else {
						chooser = null;
					}
					if (chooser != null) {
						this.startActivity(chooser);
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		} else
			handled = super.onContextItemSelected(menuItem);

		return handled;
	}

	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Listen for wallpaper changes to confirm a wallpaper set from this activity
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// The receiver is registered in onCreate and unregistered in onDestroy. These must stay
		// paired, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		registerReceiver(this.wallpaperChangeReceiver, filter);

		// 0xFFFFFFFF (-1) means "not set yet", so it is replaced by the theme's id.
		if (this.themeId == 0xFFFFFFFF) {
			this.themeId = LayoutHelper.getThemeId(this);
		}
		this.setToolbarTitle(R.string.Gallery180218_activity_title);
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Set up the recycler if the layout contains one
		if (this.recyclerView != null) {

			// Retrieve the width and minimum dimension of the current device's display to compute a suitable
			// thumbnail size.
			Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// The thumbnail starts as a third of the shorter screen side, and the column count is
			// then rounded up so the thumbnails fill the width. For example, 1000x1920 gives
			// min(333, 640) = 333 and 1000 / 333 = 3, but 3 < 3.003, so there are 4 columns and
			// each thumbnail is 1000 / 4 = 250. For 1080x1920, 1080 / 360 is exactly 3, so the
			// size stays 360.
			this.thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			this.columnCount = display.getWidth() / this.thumbnailSize;
			if (this.columnCount < ((double) display.getWidth() / (double) this.thumbnailSize))
			{
				this.columnCount++;
			}

			// Compute thumbnail size (available width, divided equally between the column count)
			this.thumbnailSize = display.getWidth() / this.columnCount;

			// Initialize the recycler view with the photo data
			this.recyclerView.setHasFixedSize(true);

			switch (this.layoutType)
			{
			case 0:
				this.layoutManager = new LinearLayoutManager(this);
				break;

			case 1:
				this.layoutManager = new GridLayoutManager(this, this.columnCount);
			break;

			default:
				this.layoutManager = new LinearLayoutManager(this);
				break;
			}
			this.recyclerView.setLayoutManager(this.layoutManager);
			this.adapter = new GalleryAdapter(this, this.thumbnailSize, this);
			if (this.layoutType == 1) {
				// Spacing between cells is added only for the grid layout.
				this.recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
			}
			this.recyclerView.setAdapter(this.adapter);
		}
		// Load the banner ad into the content ad layout
		AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.wallpaperChangeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2:
			// grantResults is empty when the request was interrupted. That case is treated as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsWallpaper(this.pendingItemId);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
    {
		this.setContentView(R.layout.photo_index_main);
    }

}
