/*
 * Runs a screen that either creates a new group chat from the user's friends or manages an
 * existing group passed in the launching intent. onCreate reads the optional group and asks
 * userPresenter for friends, and onGetFriends then shows either the group's members and name
 * editor (through setChat) or a selectable friends list. Save goes through chatPresenter: addChat
 * with a generated id for a new group, or addMemberToChat per selected friend for an existing one.
 * A new avatar comes from the camera, or from the gallery followed by cropping, is uploaded
 * through ApiFilesService, and onUpload then applies it to the group with editChat. The presenter
 * callbacks treat any error code whose digits start with "4" as a forced logout, and most UI work
 * runs inside Try, which closes the screen on any exception.
 */
package com.app.friendzone.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.friendzone.R
import com.app.friendzone.adapter.FriendsListAdapter
import com.app.friendzone.extensions.getDefaultAvatarTransform
import com.app.friendzone.extensions.getCompressed
import com.app.friendzone.extensions.getRotated
import com.app.friendzone.extensions.getScaled
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.extensions.size
import com.app.friendzone.extensions.toast
import com.app.friendzone.extensions.type
import com.app.friendzone.model.DataItem
import com.app.friendzone.model.MyChats
import com.app.friendzone.model.User
import com.app.friendzone.model.beta.Answer
import com.app.friendzone.model.beta.Profile
import com.app.friendzone.presenter.controllers.ApiFilesService
import com.app.friendzone.presenter.controllers.ChatPresenterImpl
import com.app.friendzone.presenter.controllers.FilesPresenterImpl
import com.app.friendzone.presenter.controllers.UserPresenterImpl
import com.app.friendzone.ui.MontserratRegularEditText
import com.app.friendzone.ui.MontserratRegularTextView
import com.app.friendzone.utils.Constants
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.ChatView
import com.app.friendzone.view.FilesView
import com.app.friendzone.view.FriendView
import com.app.friendzone.view.UserView
import com.bumptech.glide.Glide
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Random

/**
 * Implements the four view interfaces so that the presenters built with this activity can report
 * their results back through the on... callbacks below.
 */
class GroupsChatActivity : AppCompatActivity(), ChatView, FilesView, FriendView, UserView {

    /**
     * Both presenters get this activity as context and as view; onDestroy releases them.
     */
    private val userPresenter by lazy { UserPresenterImpl(this, this) }
    private val chatPresenter by lazy { ChatPresenterImpl(this, this) }

    /**
     * Filled when a gallery picture is picked and read again when the crop result arrives, because
     * that result carries only the cropped image.
     */
    private var typeOfSelectedImage = ""
    private var sizeOfSelectedImage: Long = 0

    private val setting: Setting by lazy { Setting(this) }

    /**
     * Used only by saveBitmap: the file path for EXIF reads before API 24, the source URI, and the
     * bitmap being prepared.
     */
    private var path: String? = null
    private var fileOpened: File? = null

    private var uriGallery: Uri? = null
    private var bmp: Bitmap? = null

    /**
     * Server path from the last avatar upload, sent as the group image in editChat.
     */
    private var uploadPath: String? = null
    /**
     * Id generated in saveClick for a new group; also the fallback id for an avatar upload when no
     * group was passed in.
     */
    private var firebaseId: String? = null
    /**
     * Friends list from the server; addMemberClick replaces it with only the friends who are not
     * yet members.
     */
    private var mFriendsArray:List<User>? = ArrayList()
    var mFriendsAdapter: FriendsListAdapter? = null
    var mMembersAdapter: FriendsListAdapter? = null

    /**
     * Scroll counters shared by the listeners of both lists, so the last list scrolled down
     * overwrites them.
     */
    var pastVisiblesItems: Int = 0
    var visibleItemCount: Int = 0
    var totalItemCount: Int = 0
    val mPage = 1
    var mTotalPages: Int = 0
    var loadMore: Boolean = false

    var linearLayoutFriendsManager: LinearLayoutManager?=null
    var linearLayoutMembersManager: LinearLayoutManager?=null

    /**
     * Group passed in by the caller; null means the screen is creating a new group, and most
     * handlers branch on this.
     */
    var mChatGroup: MyChats? = null

    /**
     * Releases both presenters after the system teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        userPresenter.onDestroy()
        chatPresenter.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_groups)
        // A missing extra or one that fails the cast leaves mChatGroup null, so the screen falls
        // back to create mode.
        try {
            mChatGroup =  intent.getSerializableExtra("group") as MyChats?
        }catch (e:Exception){
            mChatGroup = null
        }
        finally {
            // Runs in finally, so friends load whether or not the group was read; onGetFriends
            // then decides which layout to show.
            Try{
                userPresenter.getFriends(setting.token)
            }
        }
    }

    /**
     * Switches the screen into edit mode for mChatGroup; it needs a non-null group, otherwise the
     * first !! throws and Try closes the screen.
     */
    private fun setChat() {
        Try {
            findViewById<ImageView>(R.id.editIcon).isVisible(true)
            findViewById<MontserratRegularEditText>(R.id.groupName).apply {
                setText(mChatGroup!!.info)
                setBackgroundColor(getColor(android.R.color.transparent))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.button_txt))
                setTextColor(getColor(R.color.colorBlack))
                // Renames the group on Done, Send or an Enter key-down, only when the field is not
                // empty; returning false leaves the event to the default handling as well.
                setOnEditorActionListener { v, actionId, event ->
                    if(mChatGroup!=null) {
                        if (v.text.toString() != "") {
                            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND) ||
                                ((event?.action == KeyEvent.ACTION_DOWN) && (event.keyCode == KeyEvent.KEYCODE_ENTER))
                            ) {
                                chatPresenter.editChat(
                                    setting.token,
                                    mChatGroup!!.firebaseId,
                                    null,
                                    findViewById<MontserratRegularEditText>(R.id.groupName).text.toString(),
                                    true
                                )
                                // Stored as soon as the edit is requested, before onEditChat
                                // reports the server's answer.
                                Constants().NEW_GROUP_NAME =  findViewById<MontserratRegularEditText>(R.id.groupName).text.toString()
                            }

                        }
                    }
                    false
                }
            }
            // Has its own Try, so a failure here closes the screen while the lines below it still
            // run; Glide shows the camera icon while loading and when the load fails.
            Try{
                Glide
                    .with(this)
                    .load(mChatGroup!!.image)
                    .placeholder(R.drawable.camera_icon)
                    .error(R.drawable.camera_icon)
                    .apply(getDefaultAvatarTransform())
                    .into(findViewById(R.id.mAvatar))
            }
            // Edit mode: the save button and friends list are hidden, and the bottom bar and
            // member list are shown.
            findViewById<ImageView>(R.id.saveGroup).isVisible(false)
            findViewById<LinearLayout>(R.id.bottomLayout).isVisible(true)
            findViewById<RecyclerView>(R.id.friendsRecyclerView).isVisible(false)
            findViewById<RecyclerView>(R.id.membersRecyclerView).isVisible(true)
            // The group's own userList is handed over, not a copy, so members appended later in
            // saveClick go into this same list.
            setMembers(mChatGroup!!.userList,true)
        }
    }

    /// <============== Controllers ==============/ >///
    override fun onGetFriends(friendsResponse: ArrayList<User>?, errorCode: Int?) {
        // A null code counts as 200; for example 401 gives "401", which starts with "4", so the
        // user is flagged for logout and the screen closes.
        if ((errorCode ?: 200).toString().startsWith("4")) {
            setting.isMustLogout = true
            finish()
            return
        } else Try {
            // Stored before branching, so addMemberClick can filter it later even in edit mode.
            mFriendsArray = friendsResponse

            if (mChatGroup != null) {
                setChat()
                findViewById<LinearLayout>(R.id.membersTitle).isVisible(true)
            }
            else {
                // With no friends there is nothing to pick, so the empty message replaces the list
                // and Save is hidden.
                if (mFriendsArray == null || mFriendsArray!!.isEmpty()) {
                    findViewById<RecyclerView>(R.id.friendsRecyclerView).isVisible(false)
                    findViewById<MontserratRegularTextView>(R.id.noFriendsTxt).isVisible(true)
                    findViewById<ImageView>(R.id.saveGroup).isVisible(false)
                } else {
                    findViewById<MontserratRegularTextView>(R.id.noFriendsTxt).isVisible(false)
                    findViewById<RecyclerView>(R.id.friendsRecyclerView).isVisible(true)
                    findViewById<ImageView>(R.id.saveGroup).isVisible(true)
                    mFriendsArray = friendsResponse
                    setFriends(mFriendsArray!!,false)
                }
            }
        }
    }

    /**
     * Each call builds a new layout manager and adapter and adds another scroll listener to the
     * same RecyclerView; the adapter receives a copy of users.
     */
    private fun setFriends(users:List<User>,areMembers:Boolean){
        Try{
            linearLayoutFriendsManager = androidx.recyclerview.widget.LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.friendsRecyclerView).layoutManager = linearLayoutFriendsManager
            findViewById<RecyclerView>(R.id.friendsRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Only downward scrolls (positive dy) update the counters.
                    if (dy > 0) {
                        linearLayoutFriendsManager?.apply {
                            visibleItemCount = childCount
                            totalItemCount = itemCount
                            pastVisiblesItems =findFirstVisibleItemPosition()
                        }
                        if (loadMore) {
                            // Near-end test: with 5 rows visible, the first at position 10 and 18
                            // items, 5 + 10 = 15 >= 18 - 3, so the end counts as reached and
                            // loadMore is cleared while mPage is at most mTotalPages.
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 3) {
                                if (mPage <= mTotalPages) {
                                    loadMore = false
                                }
                            }
                        }
                    }
                }
            })
            mFriendsAdapter = FriendsListAdapter(ArrayList(users), this,areMembers)
            findViewById<RecyclerView>(R.id.friendsRecyclerView).adapter = mFriendsAdapter
        }
    }

    /**
     * Same setup as setFriends, but for the member list; a null users throws at the !! and Try
     * closes the screen.
     */
    fun setMembers(users:ArrayList<User>?,areMembers:Boolean){
        Try{
            linearLayoutMembersManager = androidx.recyclerview.widget.LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.membersRecyclerView).layoutManager = linearLayoutMembersManager
            findViewById<RecyclerView>(R.id.membersRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) {
                        linearLayoutMembersManager?.apply {
                            visibleItemCount = childCount
                            totalItemCount = itemCount
                            pastVisiblesItems =findFirstVisibleItemPosition()
                        }
                        if (loadMore) {
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 3) {
                                if (mPage <= mTotalPages) {
                                    // The inner check repeats the outer one; once the end is
                                    // reached, loadMore ends up false.
                                    if (loadMore) {
                                        loadMore = false
                                    }
                                }
                            }
                        }
                    }
                }
            })
            mMembersAdapter = FriendsListAdapter((users!!), this,areMembers)
            findViewById<RecyclerView>(R.id.membersRecyclerView).adapter = mMembersAdapter
        }
    }

    /**
     * Sorts results by request code: a camera photo is uploaded directly, a gallery pick is
     * checked and sent to cropping, and a crop result is uploaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Try {
            // With plain ACTION_IMAGE_CAPTURE the photo arrives as a small Bitmap under the "data"
            // extra; the type defaults to "jpg" and the size to 0 when the intent has no URI, and
            // a null group id throws so Try closes the screen.
            if (requestCode == REQUEST_CAMERA) {
                if (resultCode == Activity.RESULT_OK) {
                    ApiFilesService(this, this).uploadAvatarAfterVerification(
                        (data?.extras?.get("data")) as Bitmap,
                        data?.data?.type(this) ?: "jpg",
                        data?.data?.size(this) ?: 0,setting.token,(mChatGroup?.firebaseId ?: firebaseId)!!)
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result: CropImage.ActivityResult = CropImage.getActivityResult(data)
                val resultUri: Uri? = result.uri
                if (resultCode == RESULT_OK) {
                    // use closes the input stream once decoding ends; a cancelled crop fails the
                    // resultCode check, so nothing is uploaded.
                    val bitmap = contentResolver.openInputStream(resultUri!!).use { BitmapFactory.decodeStream(it) }
                    // Relies on typeOfSelectedImage and sizeOfSelectedImage from the earlier
                    // REQUEST_PICTURE pick, and on the group's firebase id; a group not yet created
                    // has none, so a null there throws and Try closes the screen.
                    ApiFilesService(this, this).uploadAvatarAfterVerification(
                        bitmap,typeOfSelectedImage,sizeOfSelectedImage,setting.token,(mChatGroup?.firebaseId ?: firebaseId)!!)
                }
            } else if (requestCode == REQUEST_PICTURE) {
                // Type and size are saved here for the crop step, which has only the cropped URI.
                if (resultCode == Activity.RESULT_OK) {
                    typeOfSelectedImage = data?.data!!.type(this)
                    sizeOfSelectedImage = data.data!!.size(this)
                    // The size check uses whole kilobytes from integer division; for example
                    // 5,000,000 bytes gives 4882 KB, which is then compared with
                    // EditProfileActivity.MAX_SIZE_IMAGE_IN_KB.
                    if ((sizeOfSelectedImage/1024)>EditProfileActivity.MAX_SIZE_IMAGE_IN_KB)
                        toast("picture size must be less than 10MB")
                    else if (typeOfSelectedImage != "png" && typeOfSelectedImage != "jpg")
                        toast("the picture format must be 'png' or 'jpg'")
                    else
                        CropImage.activity(data.data)
                            .start(this)
                }
            }
        }
    }

    override fun onAddChat(added: Boolean, errorCode: Int?) {
        if ((errorCode ?: 200).toString().startsWith("4")) {
            setting.isMustLogout = true
            finish()
            return
        } else Try{
            // The screen closes only when the group was actually added; else Save is offered again.
            if (added)
                finish()
            else {
                // Undoes what saveClick did before calling addChat, so the user can try again.
                findViewById<ImageView>(R.id.saveGroup).isEnabled = true
                findViewById<ProgressBar>(R.id.mLoading).isVisible(false)
            }
        }
    }

    override fun onEditChat(edit: Boolean, errorCode: Int?) {
        if ((errorCode ?: 200).toString().startsWith("4")) {
            setting.isMustLogout = true
            finish()
            return
        } else Try{
            // finish() does not stop the next line, so the spinner is hidden in both cases; the
            // screen closes only when no group was loaded.
            if (mChatGroup == null)
                finish()
            findViewById<ProgressBar>(R.id.mLoading).isVisible(false)
        }
    }

    /// <========= On File Upload Path ==========/ >///
    override fun onUpload(upload: String?, errorCode: Int?, file: File?) {
        // Same 4xx test as the other callbacks, done through isMustBeLogout.
        if (isMustBeLogout(errorCode)) {
            setting.isMustLogout = true
            finish()
        } else {
            // Shows the uploaded file as a circle scaled to the avatar view's current size.
            if (file != null)
                Glide
                    .with(this)
                    .load(file)
                    .placeholder(R.drawable.camera_icon)
                    .error(R.drawable.camera_icon)
                    .circleCrop()
                    .override(findViewById<ImageView>(R.id.mAvatar).width,findViewById<ImageView>(R.id.mAvatar).height)
                    .into(findViewById(R.id.mAvatar))
            // Unlike Try, failures here are only logged, and the screen stays open.
            try {
                findViewById<ProgressBar>(R.id.mLoading).isVisible(false)
                uploadPath = upload
                // Only an existing group gets the new image right away; for a new group the path
                // is just kept in uploadPath.
                if (mChatGroup!=null){
                    chatPresenter.editChat(
                        setting.token,
                        mChatGroup!!.firebaseId,
                        uploadPath,
                        findViewById<MontserratRegularEditText>(R.id.groupName).text.toString(),
                        true
                    )
                }
            }
            catch (e:Exception){
                Log.e("test",e.localizedMessage?:e.message?:"Error")
            }
        }
    }

    override fun onLeaveChat(success: Boolean, errorCode: Int?) {
        if ((errorCode ?: 200).toString().startsWith("4")) {
            setting.isMustLogout = true
            finish()
            return
        } else Try {
            // Sets ChatActivity.leaveChat to true, then closes this screen.
            ChatActivity.leaveChat = true
            finish()
        }
    }

    /**
     * If a logout was flagged while another screen was on top, this one closes as soon as it comes
     * back.
     */
    override fun onRestart() {
        super.onRestart()
        if (setting.isMustLogout)
            finish()
    }

    /**
     * A null code counts as 200 and gives false; 403 gives true.
     */
    private fun isMustBeLogout(code: Int?) = (code ?: 200).toString().startsWith("4")

    /**
     * Scales and compresses bmp, rotates it to match the EXIF orientation, and writes it as a PNG
     * to a new cache file named IMG_ plus the current millis. Exceptions are swallowed, so the
     * result is null when the failure comes before the file is made, or a possibly empty file when
     * it comes after.
     */
    private fun saveBitmap(): File? {
        var f: File? = null
        try {
            val imageStream: InputStream = contentResolver.openInputStream(uriGallery!!)!!
            try {
                bmp = bmp?.getScaled()?.getCompressed()
                val orientation: Int
                var ei : ExifInterface? = null
                // android.media.ExifInterface can only read from an InputStream from API 24 (N)
                // on; older devices read from the file path instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    ei = ExifInterface(imageStream)
                else
                    ei = ExifInterface(path!!)
                orientation = ei!!.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> bmp = bmp.getRotated(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> bmp =  bmp.getRotated(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> bmp =  bmp.getRotated(270f)
                }
            }
            catch (e: FileNotFoundException) { }
            val outputStream: OutputStream
            f = File(cacheDir, "IMG_" + System.currentTimeMillis())
            f.createNewFile()
            outputStream = FileOutputStream(f)
            // A null bmp throws here after the file was already created, so the caller gets an
            // empty file.
            bmp = bmp!!.getScaled()
            // PNG is lossless, so the quality value 100 has no effect.
            bmp?.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
        }
        catch (e: Exception) { }
        return f
    }

    /**
     * Writes the bitmap file on a background thread, then starts the avatar upload on the main
     * thread.
     */
    private inner class ThumbnailsAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            // An existing file is reused; it is cleared after each upload, so the next run writes
            // a new one.
            if (fileOpened == null)
                fileOpened = saveBitmap()
            return "Executed"
        }

        override fun onPostExecute(result: String) {
            // Passes this activity as context and view to the files presenter and uploads the
            // prepared file.
            FilesPresenterImpl(this@GroupsChatActivity,this@GroupsChatActivity).uploadAvatar(fileOpened)
            fileOpened = null
        }

        override fun onPreExecute() {}
        override fun onProgressUpdate(vararg values: Void) {}
    }

    /// <========== Handle UI Actions ==========/ >///
    fun toBackClick(v:View){
        finish()
    }

    fun leaveClick(v:View){
        // Passes a null id when the screen has no group.
        chatPresenter.leaveChat(setting.token,mChatGroup?.firebaseId)
    }

    /**
     * Shows only the friends who are not yet members so they can be picked. For example, friends
     * A, B and C with member B leave A and C. mFriendsArray is replaced, so each call narrows it
     * further, and in create mode mChatGroup!! throws and Try closes the screen.
     */
    fun addMemberClick(v:View){
        Try{
            if(mFriendsArray==null) return@Try
            val nonMembers = arrayListOf<User>()
            mFriendsArray!!.forEach {
                if(!mChatGroup!!.members.contains(it._id))
                    nonMembers.add(it)
            }
            mFriendsArray = nonMembers
            setFriends(mFriendsArray!!,false)
            findViewById<RecyclerView>(R.id.membersRecyclerView).isVisible(false)
            findViewById<RecyclerView>(R.id.friendsRecyclerView).isVisible(true)
            findViewById<ImageView>(R.id.saveGroup).isVisible(true)
            findViewById<LinearLayout>(R.id.bottomLayout).isVisible(false)
            findViewById<LinearLayout>(R.id.membersTitle).isVisible(false)
        }
    }

    fun editClick(v:View){
        Try{
            // toggleSoftInput flips the keyboard state; then the name field becomes editable and
            // takes focus.
            val imm =  getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            findViewById<MontserratRegularEditText>(R.id.groupName).isFocusableInTouchMode = true
            findViewById<MontserratRegularEditText>(R.id.groupName).requestFocus()
        }
    }

    /**
     * In edit mode each selected friend is added through the presenter and appended to the local
     * userList at once, before the server answers. In create mode it needs a name and at least two
     * selected friends, whose ids are joined with commas, such as "a1,b2".
     */
    fun saveClick(v:View){
        if (mFriendsAdapter==null)
            // Returns early without an adapter, because there is no selection to read.
            return
        Try{
            val friends = mFriendsAdapter!!.listFriends
            if(mChatGroup!=null){
                friends.filter { it.isSelected }.forEach { it ->
                    chatPresenter.addMemberToChat(setting.token,mChatGroup!!.firebaseId,it._id)
                    mChatGroup?.userList?.add(it)
                }
                findViewById<RecyclerView>(R.id.friendsRecyclerView).isVisible(false)
                findViewById<RecyclerView>(R.id.membersRecyclerView).isVisible(true)
                findViewById<LinearLayout>(R.id.bottomLayout).isVisible(true)
                findViewById<ImageView>(R.id.saveGroup).isVisible(false)
            }
            else{
                if (findViewById<MontserratRegularEditText>(R.id.groupName).text.toString()=="")
                    toast(R.string.write_group_name)
                else {
                    val users = friends.filter { it.isSelected }
                    val members = users.map { it._id }.joinToString(",")
                    if (users.size < 2)
                        toast(R.string.no_enough_members)
                    else {
                        // Save stays disabled and the spinner visible until onAddChat closes the
                        // screen or re-enables them.
                        findViewById<ImageView>(R.id.saveGroup).isEnabled = false
                        findViewById<ProgressBar>(R.id.mLoading).isVisible(true)
                        // The id is the current millis followed by one random digit from 0 to 4;
                        // for example millis 123456 and a draw of 3 give "1234563".
                        firebaseId = (System.currentTimeMillis()).toString() + Random().nextInt(5)
                        chatPresenter.addChat(
                            setting.token,
                            firebaseId,
                            members,
                            findViewById<MontserratRegularEditText>(R.id.groupName).text.toString(),
                            true
                        )
                    }
                }
            }
        }
    }

    fun setAvatarClick(v: View) {
        Try {
            // With all three permissions granted the dialog offers camera and gallery; if any is
            // declined it offers gallery only.
            askPermission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                showSelectAvatarDialog(true)
            }.onDeclined {
                showSelectAvatarDialog(false)
            }
        }
    }

    fun showSelectAvatarDialog(isCameraPermissionGranted: Boolean) {
        val items = if (isCameraPermissionGranted)
            arrayOf<CharSequence>(getString(R.string.camera), getString(R.string.gallery))
        else
            arrayOf<CharSequence>(getString(R.string.gallery))
        AlertDialog.Builder(this)
            .setItems(items,  { dialog, which ->
                if (which == items.lastIndex) {
                    val intent = Intent()
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICTURE)
                }
                else
                    startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
                // Dismissed right after the picker or camera is launched, whichever was chosen.
                dialog.dismiss()
            })
            .show()
    }

    // Runs the action and closes the screen if it fails
    fun Try(action: () -> Unit) {
        // Catches only Exception. finish() returns normally, so code after a nested Try keeps
        // running; callers use return@Try to leave early.
        try { action.invoke() } catch (e: Exception) { finish() }
    }

    /**
     * Request codes that onActivityResult uses to tell camera and gallery results apart from the
     * crop library's own code.
     */
    companion object {
        private const val REQUEST_CAMERA = 101
        private const val REQUEST_PICTURE = 102
    }
}
