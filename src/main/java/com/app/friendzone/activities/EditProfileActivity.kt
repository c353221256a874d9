/*
 * Screen where the user fills in or edits their profile: name, birthdate, gender, languages, bio,
 * city and avatar. When started with the "fromProfile" extra it is filled from intent extras;
 * otherwise it is a first-run setup seeded from Setting. Dialogs, the Places autocomplete overlay,
 * the camera, the gallery and the cropper feed the fields and the avatar through onActivityResult.
 * Fused location callbacks and Geocoder turn coordinates into a city name. Saving validates the
 * form, sends the update through AuthPresenterImpl and refreshes cached Setting values; the
 * presenter callbacks then drive the save-button animation, navigation and forced logout on 4xx
 * codes.
 */
package com.app.friendzone.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.transition.TransitionManager

import com.app.friendzone.R
import com.app.friendzone.extensions.Try
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.extensions.size
import com.app.friendzone.extensions.toFormatDate
import com.app.friendzone.extensions.toast
import com.app.friendzone.extensions.type
import com.app.friendzone.model.beta.Profile
import com.app.friendzone.presenter.controllers.ApiFilesService
import com.app.friendzone.presenter.controllers.AuthPresenterImpl
import com.app.friendzone.presenter.controllers.UserPresenterImpl
import com.app.friendzone.presenter.interfaces.IApiFilesService
import com.app.friendzone.utils.Constants
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.AuthView
import com.app.friendzone.view.FilesView
import com.app.friendzone.view.UserView
import com.bumptech.glide.Glide
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.theartofdev.edmodo.cropper.CropImage
import com.transitionseverywhere.Rotate

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration

import kotlinx.android.synthetic.main.activity_edit_profile.*

import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Acts as the callback target for three presenters: UserView for profile reloads and location
 * saves, FilesView for avatar uploads, and AuthView for the profile update sent from toNextClick.
 */
class EditProfileActivity : AppCompatActivity(), UserView, FilesView, AuthView {
    
    /**
     * The request codes only need to differ from each other and from CropImage's code, so
     * onActivityResult can tell which screen returned.
     */
    companion object{
        private const val REQUEST_CAMERA: Int = 101
        private const val REQUEST_PICTURE: Int = 102
        private const val PLACE_AUTOCOMPLETE_REQUEST_CODE = 1
        /**
         * 1000 * 30 gives 30000 ms, used as both the normal and the fastest location update
         * interval.
         */
        private const val UPDATE_INTERVAL = (1000 * 30).toLong()
        const val MAX_SIZE_IMAGE_TO_UPLOAD_IN_KB = 1024
        /**
         * Compared against the picked file's byte size divided by 1024, so 10240 KB is the gallery
         * limit checked in onActivityResult.
         */
        const val MAX_SIZE_IMAGE_IN_KB = 10240
    }

    private var rotation = 270 // first time, opposite rotation (Down to UP)
    /**
     * Filled only by a Places autocomplete pick; 0.0 in both means no place was picked, which
     * toNextClick checks before sending coordinates.
     */
    private var longitude: Double = 0.0
    private var latitude: Double = 0.0
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: LocationCallback? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var datePickerDialog: DatePickerDialog? = null
    private var dateFormatter: SimpleDateFormat? = null
    /**
     * Set when a camera or gallery image is chosen and read later, when the crop result arrives,
     * to pass size and type to the upload call.
     */
    private var sizeOfSelectedImage: Long = 0
    private var typeOfSelectedImage: String = ""
    private val userPresenter by lazy { UserPresenterImpl(this, this) }
    /**
     * Language names from resources; checkedItems is created with the same length so an index
     * means the same language in both arrays.
     */
    private var listItems: Array<String>? = null
    private var checkedItems: BooleanArray? = null
    /**
     * Indices into listItems in the order the user ticked them; kept across dialog openings and
     * used to build the comma-separated language text.
     */
    private val mLanguageItems = ArrayList<Int>()
    val setting: Setting by lazy { Setting(this) }
    /**
     * URL of the avatar already shown, taken from Setting on first run or from the "profileAvatar"
     * extra when editing.
     */
    private var uploadPath: String? = null
    
    // ########## ACTIVITY BEGIN #################
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        
        // The date picker and language arrays are set up here first, because the click handlers
        // use datePickerDialog and listItems without null checks.
        Try {
            
            // date picker
            setPickerDateDialog()
    
            // GPS
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    
            // Facebook data is applied before the fromProfile branch, so on the edit path the
            // profile extras overwrite the name and gender it set.
            listItems = resources.getStringArray(R.array.languages) //languages
            checkedItems = BooleanArray(listItems!!.size)
    
            setInfoIfLoggedFacebook()
    
            // The edit path fills everything from extras; the first-run path hides the back arrow,
            // shows any cached avatar and marks the app as opened for the first time.
            if (intent.getBooleanExtra("fromProfile", false)) {
                loadInfoFromUser()
            } else {
                mBackIcon.isVisible(false)
    
                /**loadAvatar*/
                if (setting.avatar != "") {
                    Glide.with(this)
                        .load(setting.avatar)
                        .override(mAvatar.width, mAvatar.height)
                        .circleCrop()
                        .error(R.drawable.camera_icon)
                        .placeholder(R.drawable.camera_icon)
                        .into(mAvatar)
                    uploadPath = setting.avatar
                }
                setting.firstTimeApp = true
            }
    
            // startLocationUpdates runs only after both location permissions are granted; a plain
            // denial asks again, while other declines are left alone.
            askPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) {
                
                startLocationUpdates()
                
            }.onDeclined { e ->
                
                if (e.hasDenied()) {
                    e.askAgain()
                }
            }
        }
    }
    
    /**
     * requests location updates when location permissions are granted
     */
    override fun onResume() {
        super.onResume()
        Try {
            // Updates restart only if startLocationUpdates created a callback and both permissions
            // are held; requestLocationUpdates delivers on this thread's looper.
            if (mLocationCallback != null && isHavePermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && isHavePermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
    
                mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            }
        }
    }
    
    /**
     * stops the location updates when location permissions are granted
     */
    override fun onPause() {
        super.onPause()
        
        Try {
            if (isHavePermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && isHavePermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
    
                // The !! throws if no callback was created, for example when startLocationUpdates
                // never built one.
                mFusedLocationClient?.removeLocationUpdates(mLocationCallback!!);
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cleared before the Try block so a failure in the presenter or button cleanup still
        // leaves no callback reference behind.
        mLocationCallback = null
        Try {
            userPresenter.onDestroy()
            mSaveButton.dispose()
        }
    }
    
    // ########## ACTIVITY END #################
    
    
    /**
     * configures the location request and, when permissions are granted, the location callback
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        Try {
            // High accuracy with a 30 s interval; the same request is wrapped in a
            // LocationSettingsRequest so the device's location settings are checked against it.
            mLocationRequest = LocationRequest()
            mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            mLocationRequest?.interval = UPDATE_INTERVAL
            mLocationRequest?.fastestInterval = UPDATE_INTERVAL

            val builder = LocationSettingsRequest.Builder()
            builder.addLocationRequest(mLocationRequest!!)
            val locationSettingsRequest = builder.build()

            // check location settings
            val settingsClient = LocationServices.getSettingsClient(this)
            settingsClient.checkLocationSettings(locationSettingsRequest)
            
            // The callback is built only when isLocationPermissionsGranted() returns true;
            // otherwise mLocationCallback stays null and onResume never registers updates.
            if (!isLocationPermissionsGranted()) {
                mLocationCallback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult?) {
                        super.onLocationResult(locationResult)
                        if (locationResult != null) {
                            locationResult.lastLocation?.let { location ->
                                setting.latitude = "${location.latitude}"
                                setting.longitude = "${location.longitude}"
                                userPresenter.setLocation(
                                    setting.token,
                                    location.latitude,
                                    location.longitude,
                                    setLocationWithGPS(location.latitude, location.longitude)
                                )
                                
                                // GPS
                                mLocationLayout.isSelected = true
                                // Geocodes again from the strings just stored, to fill the visible
                                // city field with the locality to country fallback chain.
                                setLocationWithGPS(setting.latitude, setting.longitude)
                                mLocationLayout.setOnClickListener {
                                    showMessage()
                                }
                            }
                        }
    
                    }
                }
            }
        }
    }
    
    fun loadInfoFromUser() {
    
        // Any exception in this block stops filling the remaining fields and shows the generic
        // error toast, so fields below a failing line keep their previous text.
        try {
            /** set EditByUser from Profile*/
            mTitleTopBar.text = getString(R.string.edit_profile)
    
                /**loadAvatar*/
                if (intent.getStringExtra("profileAvatar") != null) {
                    uploadPath = intent.getStringExtra("profileAvatar")
                    Glide.with(this)
                        .load(uploadPath)
                        .placeholder(R.drawable.camera_icon)
                        .error(R.drawable.camera_icon)
                        .override(mAvatar.width, mAvatar.height)
                        .circleCrop()
                        .into(mAvatar)
                }
    
                /** output values on fields */
                name.setText(intent.getStringExtra("profileName"))
                
                // The server birthday in yyyy-MM-dd is parsed by toFormatDate and shown as
                // dd-MM-yyyy, the same pattern the date picker writes, so both paths give the same
                // format.
                val date = intent.getStringExtra("profileBirthday")?.toFormatDate("yyyy-MM-dd")
                dateFormatter = SimpleDateFormat("dd-MM-yyyy")
                born.text = dateFormatter!!.format(date)
                
                identify.text = intent.getStringExtra("profileGender")
                mBio.setText(intent.getStringExtra("profileUserInfo"))
                mLanguage.text = intent.getStringExtra("profileLanguages")
                mSaveButton.text = getString(R.string.save_profile)
    
                // When this returns true the city from the extras is shown; otherwise the layout
                // is marked selected, which lets isFormFilled accept an empty city, and the city
                // is geocoded from cached coordinates.
                if (isLocationPermissionsGranted()) {
        
                    mLocation.text = intent.getStringExtra("profileCity")
        
                } else {
        
                    mLocationLayout.isSelected = true
                    mLocationLayout.setOnClickListener {
                        showMessage()
                    }
        
                    /**set GPS*/
                    setLocationWithGPS(setting.latitude, setting.longitude)
                }
    
        } catch (e: Exception) {
        
            toast(R.string.error_generic)
        }
        
    }
    
    fun showMessage() {
        Try {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.msg_location_active))
                .setPositiveButton("OK") { dialog, id -> dialog.cancel() }
                .show()
        }
    }
    
    fun setInfoIfLoggedFacebook() {
        Try {
            /** set data if facebook */
            if (intent.getStringExtra("name") != null) {
                name.setText(intent.getStringExtra("name"))
            }
            /** set data if facebook */
            if (intent.getStringExtra("gender") != null) {
                identify.text = intent.getStringExtra("gender")
            }
        }
    }
    
    private fun setPlaceAutocomplete() {
        try {
            // Places must be initialized once per process before an autocomplete intent can be
            // built; the check avoids initializing it twice.
            if (!Places.isInitialized()) {
                Places.initialize(applicationContext, getString(R.string.googleMapApiKey))
            }
            // LAT_LNG must stay in this list, because onActivityResult reads place.latLng with !!
            // and a place without it would throw.
            val fields = mutableListOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)
    
            val intent = Autocomplete.IntentBuilder(
                AutocompleteActivityMode.OVERLAY, fields
            )
                .build(this) // Start the autocomplete intent.
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
        } catch (e: Exception) {
        }
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check that the result was from the autocomplete widget.
        try {
            if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    // Get the user's selected place from the Intent.
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    // The picked coordinates are stored for toNextClick, and setFieldsWithGeocoder
                    // sends them to the server at once with the city name.
                    latitude = place.latLng!!.latitude
                    longitude = place.latLng!!.longitude
                    setFieldsWithGeocoder(place)
                } else {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropper's result is read before resultCode is checked, so a cancelled crop
                // still calls getActivityResult and getUri.
                val result = CropImage.getActivityResult(data)
                val resultUri = result.getUri()
        
                if (resultCode == Activity.RESULT_OK) {
            
                    val stream: InputStream? = contentResolver.openInputStream(resultUri!!)
                    // use closes the stream after decoding, even when decoding throws.
                    val bitmap = stream.use { BitmapFactory.decodeStream(it) }
            
                    /** upload image to server */
                    val apiFilesService: IApiFilesService = ApiFilesService(this, this)
                    // Size and type come from the earlier gallery pick, not from the cropped
                    // bitmap, so the values checked there are the ones sent.
                    apiFilesService.uploadAvatarAfterVerification(bitmap, typeOfSelectedImage, sizeOfSelectedImage, setting.token)
            
                    /** show loading spinner while uploading */
                    mLoading.isVisible(true)

                }
            } else {
                /** picture from camera */
                if (requestCode == REQUEST_CAMERA) {
                    if (resultCode != Activity.RESULT_OK) {
                        return
                    }

                    // A result with no Uri carries only the thumbnail bitmap, which is sent as jpg.
                    typeOfSelectedImage = data?.data?.type(this) ?: "jpg"
                    sizeOfSelectedImage = data?.data?.size(this) ?: 0

                    /** get picture camera to send server */
                    val imageBitmap = data?.extras?.get("data") as Bitmap

                    /** uploadImage camera to server */
                    val apiFilesService: IApiFilesService = ApiFilesService(this, this)
                    apiFilesService.uploadAvatarAfterVerification(imageBitmap, typeOfSelectedImage, sizeOfSelectedImage, setting.token)

                    /** show loading spinner while uploading */
                mLoading.isVisible(true)
        
                    return
                }

                /** picture from gallery */
                if (requestCode == REQUEST_PICTURE) {
                    if (resultCode == Activity.RESULT_OK) {
                        typeOfSelectedImage = data?.data!!.type(this)
                        sizeOfSelectedImage = data.data!!.size(this)
    
                        /** check size */
                        if ((sizeOfSelectedImage / 1024) > MAX_SIZE_IMAGE_IN_KB) {
                            toast("picture size must be less than 10MB")
                
                        } else {
                            /** check type and crop */
                            if (typeOfSelectedImage == "png" || typeOfSelectedImage == "jpg"){
            
                                // Only png and jpg go to the cropper; the cropped bitmap then
                                // comes back through the CROP_IMAGE_ACTIVITY_REQUEST_CODE branch
                                // for upload.
                                CropImage.activity(data.data).start(this)
            
                            } else {
                                toast("the picture format must be 'png' or 'jpg'")
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e("bag", ex.toString())
        }
    }
    
    private fun setFieldsWithGeocoder(place: Place) {
        try {
            val geocoder = Geocoder(this, Locale.getDefault())
            // Asks for one address; an empty list makes first() throw, which lands in the catch
            // and shows the maps error toast without calling setLocation.
            val list = geocoder.getFromLocation(place.latLng!!.latitude, place.latLng!!.longitude, 1)
            val address: Address = list.first()
            
            // Picks the most specific name available: locality, then sub-admin area, then admin
            // area, then country name.
            mLocation.text = when {
                address.locality != null -> address.locality
                address.subAdminArea != null -> address.subAdminArea
                address.adminArea != null -> address.adminArea
                else -> address.countryName
            }
            userPresenter.setLocation(setting.token, latitude, longitude, mLocation.text.toString())
        } catch (e: Exception) {
            toast(R.string.error_location_maps)
        }
    }
    
    /**
     * Returns only the locality for the server call, or null if geocoding fails or the address has
     * no locality.
     */
    private fun setLocationWithGPS(latitude: Double, longitude: Double): String? {
        
        val geocoder = Geocoder(this, Locale.getDefault())
        return try {
            val list = geocoder.getFromLocation(latitude, longitude, 1)
            val address: Address = list[0]
            address.locality
            
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Takes the coordinate strings cached in Setting; a null or non-numeric value throws and falls
     * to the catch.
     */
    private fun setLocationWithGPS(latitude: String?, longitude: String?) {
        try {
            val geocoder = Geocoder(this, Locale.getDefault())
            val list = geocoder.getFromLocation(latitude!!.toDouble(), longitude!!.toDouble(), 1)
            
            val address: Address = list.first()
            
            mLocation.text = when {
                address.locality != null -> address.locality
                address.subAdminArea != null -> address.subAdminArea
                address.adminArea != null -> address.adminArea
                else -> address.countryName
            }

        } catch (e: Exception) {
            // A single space keeps the field non-empty, so the empty-city check in isFormFilled
            // passes after a failed lookup.
            mLocation.text = " "
        }
    }
    
    fun setPickerDateDialog() {
        Try {
            // Opens on today's date, and the listener writes the chosen day as dd-MM-yyyy into
            // born; the month passed to Calendar.set is zero-based.
            dateFormatter = SimpleDateFormat("dd-MM-yyyy")
            val newCalendar = Calendar.getInstance()
            datePickerDialog = DatePickerDialog(this,
                R.style.CustomDatePickerDialogTheme,DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    
                    val newDate = Calendar.getInstance()
                    newDate.set(year, monthOfYear, dayOfMonth)
                    born.text = dateFormatter!!.format(newDate.time)
                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH))
    
            val mynewCalendar = Calendar.getInstance()
            // The latest selectable day is today minus 18 years, so only users at least 18 years
            // old can be entered.
            mynewCalendar.add(Calendar.YEAR, -18)
            val date = mynewCalendar.timeInMillis
            datePickerDialog!!.datePicker.maxDate = date
        }
    }
    
    private fun getLanguages() {
        Try {
            /*set language for click the languages saved*/
            val listTemp = mLanguage.text.toString().split(", ")
            // Restores ticks from the current text: with "English, French" and listItems [English,
            // French, German], checkedItems becomes [true, true, false] and mLanguageItems gains 0
            // and 1 unless already present.
            listItems?.forEach { item ->
                if (listTemp.contains(item)) {
                    try {
                        checkedItems?.set(listItems?.indexOf(item)!!, true)
                        if (mLanguageItems.contains(listItems?.indexOf(item)!!) == false) {
                            mLanguageItems.add(listItems?.indexOf(item)!!)
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            
            val mBuilder = AlertDialog.Builder(this)
            // The dialog writes ticks straight into checkedItems, so they persist to the next
            // opening; mLanguageItems is kept in step by this listener.
            mBuilder.setMultiChoiceItems(
                listItems,
                checkedItems,
                DialogInterface.OnMultiChoiceClickListener { dialog, position, isChecked ->
                    if (isChecked) {
                        mLanguageItems.add(position)
                    } else {
                        // On a MutableList<Int> this removes the stored value equal to position,
                        // not the element at that index.
                        mLanguageItems.remove(position)
                    }
                })
            
            mBuilder.setPositiveButton("OK") { dialog, which ->
                var item = ""
                // Joins in tick order with ", ", the separator getLanguages splits on: [1, 0]
                // gives "French, English".
                for (i in 0 until mLanguageItems.size) {
                    item = item + listItems!![mLanguageItems[i]]
                    if (i != mLanguageItems.size - 1) {
                        item = item + ", "
                    }
                }
                mLanguage.text = item
            }
            mBuilder.show()
        }
    }
    
    private fun getGenders() {
        Try {
            // Picking an entry writes its text into identify; no index or code is stored, only the
            // localized label.
            val items = arrayOf(getString(R.string.male), getString(R.string.female), getString(R.string.other), getString(R.string.not_say))
            val mBuilder = AlertDialog.Builder(this)
            mBuilder.setItems(items) { dialog, item ->
                identify.text = items[item]
            }
            mBuilder.show()
        }
    }
    
    /**
     * doneLoadingAnimation Button
     * updated false -> show X
     * true -> show check
     */
    override fun onUpdatedUser(updated: Boolean) {
        // The done animation shows a check icon on success and a clear icon on failure; timing of
        // the steps that follow is set by the Constants delays below.
        Try {
            if (updated) {
                mSaveButton.doneLoadingAnimation(getColor(R.color.colorBlue), getDrawable(R.drawable.ic_baseline_check_100)!!.toBitmap())
    
            } else {
                mSaveButton.doneLoadingAnimation(getColor(R.color.colorBlue), getDrawable(R.drawable.ic_baseline_clear_24)!!.toBitmap())
            }
            // The button reverts after 900 ms. When opened from the profile, finish is already
            // posted at 500 ms. Otherwise the tutorial starts 500 ms after the revert, about 1.4 s
            // in total. A failed update stays on this screen.
            Handler().postDelayed({
                mSaveButton.revertAnimation()
    
                // On the edit path the profile is reloaded, and onMeLoaded refreshes the cached
                // Setting values before the screen finishes.
                if (intent.getBooleanExtra("fromProfile", false)) {
                    userPresenter.getMe(setting.token)
        
                } else if (updated) {
                    /**going to tutorial */
                    Handler().postDelayed({
                        startActivity(Intent(this@EditProfileActivity, Tutorial2Activity::class.java))
                    }, Constants.REVERT_ANIMATION_DELAY)
                }
                mSaveButton.isEnabled = true
            }, Constants.DONE_ANIMATION_DELAY)
            
    
        /** finish back profile */
            if (updated && intent.getBooleanExtra("fromProfile", false)) {
        
                Handler().postDelayed({
                    finish()
                }, 500)
            }
        }
    }
    
    override fun onMeLoaded(profile: Profile?, errorCode: Int?) {
    
        mSaveButton.isEnabled = true
    
        // A null code counts as 200; any code whose text starts with 4, such as 401, sets the
        // logout flag and closes the screen.
        if ((errorCode ?: 200).toString().startsWith("4")) {
            setting.isMustLogout = true
            finish()
            return
        }
    
        if (profile != null) {
            setting.profile = profile
            setting.email = profile.email
            setting.name = profile.name
            setting.city = profile.city
            setting.avatar = profile.avatar
            setting.userId = profile._id
            // Takes the string form of interests and turns every space into a comma.
            setting.interests = "${profile.interests}".replace(Regex(" "), ",")
        
            profile.Try {
                // Index 1 is stored as latitude and index 0 as longitude; profile.Try wraps this
                // read, so a missing location does not stop the other fields from being saved.
                val coordinates = profile.location.coordinates
                setting.latitude = "${coordinates[1]}"
                setting.longitude = "${coordinates[0]}"
            }
        }
    }
    
    override fun onUpload(upload: String?, errorCode: Int?, file: File?) {
    
        // Same 4xx rule as onMeLoaded: the logout flag is set and nothing is shown.
        if ((errorCode ?: 200).toString().startsWith("4")) {
            setting.isMustLogout = true
            finish()
            return
        }

        /** LOAD UPLOADED PICTURE */
        if (file != null) {
            // Shows the uploaded file at the avatar's current size as a circle, with the camera
            // icon while loading or on error.
            Glide.with(this)
                .load(file)
                .placeholder(R.drawable.camera_icon)
                .error(R.drawable.camera_icon)
                .circleCrop()
                .override(mAvatar.width, mAvatar.height)
                .into(mAvatar)
        }
    
        /** refresh profile and hide loading spinner after a delay */
        Handler().postDelayed({
    
            // A fresh presenter reloads the profile after 3 s, and the spinner started in
            // onActivityResult is hidden at the same time.
            UserPresenterImpl(this, this).getMe(setting.token)
        mLoading.isVisible(false)
    
        }, 3000)
    }
    
    
    // ####### GPS
    
    @SuppressLint("MissingPermission")
    fun isLocationPermissionsGranted(): Boolean {
    
        // The result is true only when both isNotHavePermission checks are true; an exception from
        // either check gives false.
        return try {
            isNotHavePermission(Manifest.permission.ACCESS_FINE_LOCATION) && isNotHavePermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        
        } catch (e: Exception) {
            false
        }
    }
    
    
    private fun isHavePermission(permission: String): Boolean {
    
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }
    
    private fun isNotHavePermission(permission: String): Boolean {
    
        return isHavePermission(permission).not()
    }
    
    // #################   END  GPS
    
    
    // ### CLICK FUNCTIONS #########
    fun toIdentifyClick(v: View) {
        getGenders()
    }
    
    fun toBackClick(v: View) {
        finish()
    }
    
    fun toSpeakClick(v: View) {
        getLanguages()
    }
    
    fun toCalendarClick(v: View) {
        datePickerDialog!!.show()
    }
    
    fun toLocationClick(v: View) {
        setPlaceAutocomplete()
    }
    
    // Functionality
    
    private fun isFormFilled(): Boolean {
        
            // Errors are cleared first so a field fixed since the last attempt no longer shows its
            // old message.
            name.error = null
            born.error = null
            identify.error = null
            mLanguage.error = null
            mBio.error = null
            mLocation.error = null
        
        
            // Only the first empty field, in this order, gets an error; the city may stay empty
            // when mLocationLayout is selected, as set on the GPS paths.
            if (name.text!!.isEmpty()) {
                name.error = getString(R.string.enter_field)
        
            } else if (born.text.toString().isEmpty()) {
                born.error = getString(R.string.enter_field)
        
            } else if (identify.text.toString().isEmpty()) {
                identify.error = getString(R.string.enter_field)
        
            } else if (mLanguage.text.toString().isEmpty()) {
                mLanguage.error = getString(R.string.enter_field)
        
            } else if (mBio.text.toString().isEmpty()) {
                mBio.error = getString(R.string.enter_field)
        
            } else if (mLocation.text.toString().isEmpty() && mLocationLayout.isSelected.not()) {
                mLocation.error = getString(R.string.enter_field)
            } else {
                return true
            }
        
            return false
    }

    fun toNextClick(v: View) {

        // The button is disabled until onUpdatedUser or onMeLoaded enables it again, which blocks
        // double submits while the request runs.
        if (isFormFilled()) {

            mSaveButton.startAnimation()
            mSaveButton.isEnabled = false

            /** update data profile */
            AuthPresenterImpl(this, this).updateUser(
                setting.token,
                name.text.toString(),
                born.text.toString(),
                mLocation.text.toString(),
                identify.text.toString(),
                mLanguage.text.toString(),
                mBio.text.toString()
            )
    
            // update local profile
            try {
                // Mirrors the submitted values into the cached profile so other screens see them
                // before the server reply; any failure here is ignored.
                val profile = setting.profile
                profile.name = name.text.toString()
                profile.birthdate = born.text.toString()
                profile.city = mLocation.text.toString()
                profile.gender = identify.text.toString()
                profile.language = mLanguage.text.toString()
                profile.userInfo = mBio.text.toString()
                setting.profile = profile
            } catch (e: Exception) {
            }
    
            try {
                // Coordinates are sent only when a place was picked, so both are non-zero, and
                // neither location permission is held.
                if (latitude != 0.0 && longitude != 0.0 && isNotHavePermission(Manifest.permission.ACCESS_FINE_LOCATION) && isNotHavePermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    
                    userPresenter.setLocation(setting.token, latitude, longitude, setLocationWithGPS(latitude, longitude))
                }
            } catch (e: Exception) {
            }
            // If registration throws, Intercom is initialized and registration is retried once; a
            // second failure is ignored.
            try {
                Intercom.client().registerIdentifiedUser(Registration.create().withEmail(setting.email))
            } catch (e: Exception) {
                try {
                    Intercom.initialize(application, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID")
                    Intercom.client().registerIdentifiedUser(Registration.create().withEmail(setting.email))
                } catch (e: Exception) {
                }
            }
    
    
            val attributes = UserAttributes.Builder()
                .withCustomAttribute("name", name.text.toString())
                .withCustomAttribute("birthday", born.text.toString())
                .withCustomAttribute("gender", identify.text.toString())
                .withCustomAttribute("name", name.text.toString())
                .withCustomAttribute("languages", mLanguage.text.toString())
                .build()
            Intercom.client().updateUser(attributes)
        }
    }

    fun rotateClick(icon: View) {
        TransitionManager.beginDelayedTransition(mTopLayout, Rotate())
        // The icon turns to the stored angle, then the angle flips: the first click turns it to
        // 270, the next back to 0.
        icon.rotation = rotation.toFloat()
    
        // Rotate

        rotation = if (rotation == 270) 0 else 270

    }
    
    fun setAvatarClick(v: View) {
    
        // If all three permissions are granted the chooser offers camera and gallery; if any is
        // declined it offers only the gallery.
        askPermission(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) {
            showSelectAvatarDialog(true)
            
        }.onDeclined {
            showSelectAvatarDialog(false)
        }
    }

    private fun showSelectAvatarDialog(isCameraPermissionGranted: Boolean) {
        // The gallery is always the last entry, so in both arrays lastIndex means gallery and any
        // other index means camera.
        val items: Array<String> = if (isCameraPermissionGranted)
            arrayOf(getString(R.string.camera), getString(R.string.gallery))
        else
            arrayOf(getString(R.string.gallery))
        
        val mBuilder = AlertDialog.Builder(this)
        // The gallery path is filtered to images with ACTION_GET_CONTENT; both paths come back
        // through onActivityResult with their request codes.
        mBuilder.setItems(items) { dialog, item: Int ->
            if (item == items.lastIndex) {
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICTURE)
        
            } else {
                val takePicture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                startActivityForResult(takePicture, REQUEST_CAMERA)
            }
            dialog.dismiss()
        }
        mBuilder.show()
    }
    
}
