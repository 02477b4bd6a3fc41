/*
 * Shows one wallpaper, taken from the launching intent, in a zoomable image view and lets the user
 * favorite, download, share it or set it as wallpaper. Glide decodes the image into imageBitmap,
 * which download, share and set-wallpaper all read, so those actions do nothing until loading
 * finishes. Results come back through the view model's LiveData (favorite, progress, mediaUri),
 * which observeViewModel turns into icon changes and toasts. On devices below Android 11, storage
 * actions first record their name in viewModel.actionPermision and request permission, and the
 * permission callback replays the recorded action. An interstitial ad is requested in onCreate and
 * shown on back, on wallpaper set and after permission grants, and a new one is requested after
 * each dismissal.
 */
package com.miletix.base.wallpaper.presentation.detail

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bluechip.iphone14.wallpaper.R
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import databinding.DetailActivityBinding
import dialog.SetWallpaperDialog
import dialog.WallpaperSetCallback
import model.Wallpaper
import utils.ScreenHelper
import utils.Utils
import utils.ViewHelper
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DetailActivity :
    BaseBindingActivity<DetailActivityBinding>(DetailActivityBinding::inflate),
    WallpaperSetCallback {
    /**
     * Set only when Glide delivers the decoded image and cleared in onDestroy, so every reader
     * guards it with ?.let.
     */
    var imageBitmap: Bitmap? = null
    private var wallpaper: Wallpaper? = null
    private val screenSize = Point()
    /**
     * Filled in onCreate through ScreenHelper. Its width and height are the target size passed to
     * cropAndSetWallpaper, and they stay 0x0 if measuring throws.
     */
    private val displaySize = Point()
    val viewModel by viewModels<DetailViewModel>()
    private val logTag = "DetailImage"
    /**
     * Flipped by each tap on the image, and drives both the system UI flags and the toolbar
     * buttons.
     */
    private var isFullscreen = false
    /**
     * Assigned in setupAdsVariable, which has to run before any requestInterstitialAd call, or
     * reading this lateinit throws.
     */
    lateinit var adUnit: String
    private var interstitialAd: InterstitialAd? = null
    /**
     * Blocks a second load request in setupAdsVariable while one is pending, and is cleared by
     * either load callback.
     */
    private var adLoading: Boolean = false
    @Inject
    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts. The granted/denied map goes to onPermissionResult.
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result -> onPermissionResult(result) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned from the singleton here, so the logEvent calls below have an instance whether
        // or not injection filled the field.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Must be present for the action buttons, which dereference it with !!. When it is
        // missing, setupViews loads no image.
        wallpaper = intent.getParcelableExtra("KEY_IMAGE_URL")
        try {
            // Both measurements share one try, so if this call throws, displaySize is not set
            // either.
            val size = Utils.getDisplaySize(this.resources, windowManager.defaultDisplay)
            screenSize.set(
                size.x,
                size.y
            )
            ScreenHelper.getScreenSize(windowManager.defaultDisplay).let {
                displaySize.set(
                    it.x, it.y
                )
            }
        } catch (e: Exception) {
            // Sizes keep their defaults when the display can't be measured
        }
        // setupViews runs first so that, when a wallpaper is present, MobileAds.initialize in
        // loadWallpaperImage is called before setupAdsVariable issues the first ad request.
        setupViews()
        observeViewModel()
        setupAdsVariable()

    }

    override fun onPause() {
        super.onPause()
        binding.imageLoading.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        binding.imageLoading.visibility = View.GONE
    }

    override fun onDestroy() {
        // Drops the bitmap reference before the activity is torn down.
        imageBitmap = null
        super.onDestroy()
        // Releases the view's decoded tiles. The bitmap itself is not recycled here, because it
        // was handed over as a cached bitmap.
        binding.imageView.recycle()
    }

    override fun onBackPressed() {
        showInterstitialAd()
        // The ad is shown only if one is loaded. The activity finishes either way, without waiting
        // for the ad.
        super.onBackPressed()
    }

    /**
     * Called by SetWallpaperDialog with the user's choice, which is passed on unchanged. actionAd
     * is set before the ad shows so the dismissal callback can check it. The wallpaper is set
     * right away, not after the ad closes.
     */
    override fun onWallpaperSet(which: Int) {
        viewModel.actionAd = "set_wallpaper_event"
        showInterstitialAd()
        setWallpaper(which)
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(name, context, attrs)
    }

    fun setupViews() {
        // With a 16x zoom limit and a center-crop minimum, the image can never be zoomed out below
        // filling the view. This keeps the visible rect a screen-shaped region when setWallpaper
        // reads it.
        binding.imageView.maxScale = 16f
        binding.imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
        binding.imvSetWallpaper.setOnClickListener { onSetWallpaperClicked() }
        binding.imageView.setOnClickListener { onImageClicked() }
        binding.imvDownload.setOnClickListener { onDownloadClicked() }
        binding.imvFavorite.setOnClickListener { onFavoriteClicked() }
        binding.imvBack.setOnClickListener { onBackClicked() }
        binding.imvShare.setOnClickListener { onShareClicked() }
        wallpaper?.let {
            // A stored type of 1 marks a favorite, matching the 1/0 written by onFavoriteClicked.
            viewModel.favorite.value = it.type == 1
            loadWallpaperImage(it)
        }
    }

    private fun observeViewModel() {
        viewModel.favorite.observe(this) {
            // Null values are skipped in all three observers.
            if (it != null) updateFavoriteIcon(it)
        }
        viewModel.progress.observe(this) {
            if (it != null)
                showSetWallpaperToast(it)
        }
        viewModel.mediaUri.observe(this) {
            if (it != null) onDownloadResult(it)
        }
    }

    private fun updateFavoriteIcon(favorite: Boolean) {
        binding.imvFavorite.setImageDrawable(
            resources.getDrawable(
                if (favorite) R.drawable.ic_favorite else R.drawable.ic_no_favorite
            )
        )
    }

    private fun showSetWallpaperToast(progress: Int) {
        // A toast appears only when progress equals exactly 34. Any other value shows nothing.
        if (progress == 34)
            Toast.makeText(this, resources.getString(R.string.set_wallpaper_success), Toast.LENGTH_SHORT)
                .show()
    }

    private fun onDownloadResult(path: String) {
        wallpaper?.let {
            // The saved path is stored against the wallpaper id before the success toast. Without
            // a wallpaper, neither happens.
            viewModel.updateDownload(it.id, path)
            Toast.makeText(
                this,
                resources.getString(R.string.download_wallpaper_success),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun onFavoriteClicked() {
        firebaseAnalytics.logEvent(
            "set_favorite_wallpaper_event",
            Bundle().apply {
                putString("image_url_key", wallpaper!!.imageUrl)
            })
        // If favorite has no value, the click changes nothing. Otherwise the UI state flips
        // first, and then the flag is stored as 1 or 0.
        viewModel.favorite.value?.let {
            val isFavorite = !it
            viewModel.favorite.value = isFavorite
            viewModel.updateFavorite(if (isFavorite) 1 else 0, wallpaper!!.id)
        }
    }

    private fun onBackClicked() {
        // Goes through onBackPressed so the toolbar back button also shows the interstitial.
        this.onBackPressed()
    }

    private fun onShareClicked() {
        firebaseAnalytics.logEvent(
            "share_image_wallpaper_event",
            Bundle().apply {
                putString("image_url_key", wallpaper!!.imageUrl)
            })
        // Recorded before the permission request so onPermissionResult knows which action to
        // replay.
        viewModel.actionPermision = "share_image_wallpaper_event"
        // Only below Android 11 is the permission checked. On newer versions sharing runs
        // directly, and nothing happens if the bitmap is not loaded yet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !hasStoragePermission())
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        else imageBitmap?.let { Utils.shareImage(this, it) }
    }

    private fun onSetWallpaperClicked() {
        showSetWallpaperDialog()
    }

    private fun onImageClicked() {
        isFullscreen = !isFullscreen
        setFullscreen(isFullscreen)
        // The toolbar buttons are visible exactly when fullscreen is off.
        updateToolbarVisibility(!isFullscreen)
    }

    private fun onDownloadClicked() {
        firebaseAnalytics.logEvent(
            "download_image_event",
            Bundle().apply {
                putString("image_url_key", wallpaper!!.imageUrl)
            })
        viewModel.actionPermision = "download_image_event"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !hasStoragePermission()) {
            permissionLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        } else {
            actionDownload()
        }
    }

    /**
     * If any permission is denied, the recorded action is dropped and no ad is shown. An empty
     * result map leaves nothing denied, so it is treated as a grant.
     */
    private fun onPermissionResult(result: Map<String, Boolean>) {
        val deniedPermissions = result.filter {
            !it.value
        }
        if (deniedPermissions.isEmpty()) {
            when {
                viewModel.actionPermision == "download_image_event" -> actionDownload()
                viewModel.actionPermision == "share_image_wallpaper_event" -> imageBitmap?.let {
                    Utils.shareImage(
                        this,
                        it
                    )
                }
            }
            // The ad is requested to show after the replayed action starts. A download runs on a
            // background coroutine, so it continues while the ad is up.
            showInterstitialAd()
        }
    }

    /**
     * Runs on the IO dispatcher through actionDownload. Below Android 10 it writes a PNG to the
     * root of external storage and registers it with insertImage. On Android 10 and later it
     * inserts a MediaStore row under DCIM plus folderName and streams into the returned uri. Both
     * branches finish by posting to mediaUri.
     */
    private fun saveBitmap(bitmap: Bitmap) {
        val folderName = "/Iphone14WP"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val path = Environment.getExternalStorageDirectory().toString()
            val file = File(
                path,
                wallpaper!!.fileName
            )
            val fos: OutputStream
            try {
                fos = FileOutputStream(file)
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
                if (contentResolver != null) {
                    MediaStore.Images.Media.insertImage(
                        contentResolver, file.absolutePath, file.name, file.name
                    )
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                // The early returns skip posting mediaUri, so no success toast or download record
                // follows a failed write.
                return
            } catch (e: IOException) {
                e.printStackTrace()
                return
            }
            // postValue is used because this runs off the main thread. The observer receives the
            // absolute file path.
            viewModel.mediaUri.postValue(file.absolutePath)
        } else {
            val resolver = contentResolver
            val contentValues = ContentValues()
            contentValues.put(
                MediaStore.MediaColumns.DISPLAY_NAME, wallpaper!!.fileName
            )
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            contentValues.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + folderName
            )
            val imageUri = resolver
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            // The results of insert and openOutputStream are asserted non-null with !!.
            val fos = resolver.openOutputStream(imageUri!!)!!
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
            // Posts the uri's path rather than a filesystem path, and onDownloadResult stores
            // whichever string arrives.
            viewModel.mediaUri.postValue(imageUri.path)
        }
    }

    private fun setFullscreen(value: Boolean) {
        val decor: View = window.decorView
        if (value) {
            // Sticky immersive mode hides the status and navigation bars. A swipe reveals them
            // briefly without clearing these flags.
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            supportActionBar?.show()
        }
    }

    private fun setWallpaper(which: Int) {
        val rect = Rect()
        firebaseAnalytics.logEvent(
            "set_wallpaper_event",
            Bundle().apply {
                putString("image_url_key", wallpaper!!.imageUrl)
            })
        // Fills rect with the part of the source bitmap currently on screen, in bitmap pixels. For
        // example, a 2000x4000 image fully shown on a 1000x2000 view gives (0,0,2000,4000), and
        // zooming in 2x at the center gives (500,1000,1500,3000).
        binding.imageView.visibleFileRect(rect)
        // Without a loaded bitmap nothing is set, although the analytics event above is already
        // logged.
        imageBitmap?.let {
            viewModel.cropAndSetWallpaper(
                srcRect = RectF(rect),
                screenWidth = displaySize.x,
                screenHeight = displaySize.y,
                which = which,
                bitmap = it
            )
        }
    }

    private fun showSetWallpaperDialog() {
        SetWallpaperDialog.newInstance(this).show(supportFragmentManager)
    }

    private fun showInterstitialAd() {
        // The callback is replaced on every call. A replacement ad is requested only after a
        // dismissal, not after a show failure.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(logTag, "Ad was dismissed.")
                interstitialAd = null
                if (viewModel.actionAd == "share_image_wallpaper_event") {
                    imageBitmap?.let { Utils.shareImage(this@DetailActivity, it) }
                }
                requestInterstitialAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(logTag, "Ad failed to show.")
                interstitialAd = null
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(logTag, "Ad showed fullscreen content.")
            }
        }
        // Does nothing when no ad is loaded.
        interstitialAd?.show(this)
    }

    private fun updateToolbarVisibility(show: Boolean) {
        when (show) {
            true -> {
                ViewHelper.show(binding.imvShare)
                ViewHelper.show(binding.imvBack)
                ViewHelper.show(binding.imvFavorite)
                ViewHelper.show(binding.imvDownload)
                ViewHelper.show(binding.imvSetWallpaper)
            }
            else -> {
                ViewHelper.hide(binding.imvShare)
                ViewHelper.hide(binding.imvBack)
                ViewHelper.hide(binding.imvFavorite)
                ViewHelper.hide(binding.imvDownload)
                ViewHelper.hide(binding.imvSetWallpaper)
            }
        }
    }

    private fun requestInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        // Each load result clears adLoading. A failure leaves interstitialAd null, and nothing
        // retries the load.
        InterstitialAd.load(this, adUnit, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(logTag, adError.message)
                interstitialAd = null
                adLoading = false
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                Log.d(logTag, "Ad was loaded.")
                interstitialAd = ad
                adLoading = false
            }
        })
    }

    private fun setupAdsVariable() {
        adUnit = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        // Skips the request when one is already in flight or an ad is already held.
        if (!adLoading && interstitialAd == null) {
            adLoading = true
            requestInterstitialAd()
        }
    }

    private fun loadWallpaperImage(item: Wallpaper) {
        // Decodes with no transformation or animation and skips Glide's memory cache. Through
        // defaultRequestOptions it prefers RGB_565 at 2 bytes per pixel, so a 1080x2340 image
        // takes about 5 MB instead of about 10 MB at ARGB_8888.
        Glide.with(this).asBitmap()
            .load(item.imageUrl)
            .dontTransform()
            .dontAnimate()
            .priority(Priority.IMMEDIATE)
            .apply(createSkipMemoryCacheOptions())
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    try {
                        imageBitmap = resource
                        // cachedBitmap keeps the view from recycling the bitmap, which Glide still
                        // manages and imageBitmap still references.
                        binding.imageView.setImage(ImageSource.cachedBitmap(resource))
                        Utils.setViewVisible(binding.imageLoading, false)
                    } catch (e: Exception) {
                        Log.e("setImageToView", e.toString())
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                }

            })
        // The completion callback is empty, so nothing waits for initialization.
        MobileAds.initialize(this) {}
    }

    fun actionDownload() {
        // Nothing is saved until the image has loaded. Saving runs on the IO dispatcher tied to
        // the activity's lifecycle.
        imageBitmap?.let {
            lifecycleScope.launch(Dispatchers.IO) {
                saveBitmap(bitmap = it)
            }
        }
    }

    private fun createSkipMemoryCacheOptions(): RequestOptions {
        // Adds memory-cache skipping on top of the shared defaults, while the disk cache stays on.
        return defaultRequestOptions().skipMemoryCache(true)
    }

    private fun defaultRequestOptions(): RequestOptions {
        // The 3000 ms timeout limits each network fetch, and AUTOMATIC lets Glide choose which
        // form to keep on disk.
        return RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .format(DecodeFormat.PREFER_RGB_565)
            .timeout(3000)
    }

    /**
     * Consulted only below Android 11, where writing to shared storage needs this permission.
     */
    fun hasStoragePermission() =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

}
