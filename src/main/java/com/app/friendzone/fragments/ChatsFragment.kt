package com.app.friendzone.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.app.friendzone.R
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.adapter.ChatsAdapter
import com.app.friendzone.adapter.ChatsDiffUtil
import com.app.friendzone.extensions.isNull
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.model.MyChats
import com.app.friendzone.presenter.controllers.ChatPresenterImpl
import com.app.friendzone.utils.SendAnalytics
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.ChatView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.ads.AdRequest
import kotlinx.android.synthetic.main.chats_fragment.view.*

class ChatsFragment : Fragment(R.layout.chats_fragment), ChatView {

    private var chatsAdapter: ChatsAdapter? = null
    var mNotificationsReceiver: ReloadChats? = null
    var mChatsArray = ArrayList<MyChats>()
    private lateinit var chatsPresenter: ChatPresenterImpl
    private val ctx: HomeActivity by lazy { requireActivity() as HomeActivity }
    val setting: Setting by lazy { Setting(requireContext()) }

    override fun onDestroyView() {
        super.onDestroyView()
        chatsPresenter.onDestroy()
        mNotificationsReceiver?.let { LocalBroadcastManager.getInstance(ctx).unregisterReceiver(it) }
        // A view made again gets its own adapter and presenter.
        chatsAdapter = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chatsPresenter = ChatPresenterImpl(ctx, this)
        Try {
            requireView().chatsRecyclerView.layoutManager = LinearLayoutManager(ctx)
            SendAnalytics.screenAnalytics(ctx, "View_MyChats")
            mNotificationsReceiver = ReloadChats()
            LocalBroadcastManager.getInstance(ctx).registerReceiver(mNotificationsReceiver!!, IntentFilter("RELOAD_CHATS"))
            requireView().load_gif_iv.isVisible(true)
            Glide.with(ctx).asGif().load(R.drawable.progressbar_catmin).into(requireView().load_gif_iv)
            requireView().search_et.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s.isNullOrEmpty())
                        setChatsList(mChatsArray)
                    else
                        showByFilter(s)
                }
            })
            if (!setting.isHaveSubscription)
                requireView().adViewChat.loadAd(AdRequest.Builder().build())
        }
    }

    fun setChatsList(chats: ArrayList<MyChats>) {
        Try {
            if (chatsAdapter.isNull()) {
                chatsAdapter = ChatsAdapter(ctx, chats)
                requireView().chatsRecyclerView.adapter = chatsAdapter
            } else {
                val result = DiffUtil.calculateDiff(ChatsDiffUtil(chatsAdapter!!.chats, chats))
                chatsAdapter?.chats = chats
                result.dispatchUpdatesTo(chatsAdapter!!)
            }
            // Preload the chat images: the group image, or the other member's avatar
            chats.forEach {
                Glide.with(this).load(if (it.isGroup) it.image else it.userList.first { user -> user._id != setting.userId }.avatar).diskCacheStrategy(DiskCacheStrategy.ALL).override(100, 100).submit()
            }
        }
    }

    fun showByFilter(s: CharSequence) {
        Try {
            val name = setting.name
            setChatsList(ArrayList(mChatsArray.filter {
                it.userList.any { user -> user.name!!.contains(s.toString(), true) && user.name != name }
            }))
        }
    }

    fun getChats() {
        Try {
            chatsPresenter.getMyChats(setting.token)
        }
    }

    fun isNotSearch(): Boolean {
        if (requireView().search_et.text.toString() == "")
            return false
        else
            Try {
                requireView().search_et.setText("")
                setChatsList(mChatsArray)
            }
        return true
    }

    private fun setChats() {
        Try {
            var noUnread = true
            mChatsArray.forEach {
                if (noUnread && setting.unreadNotifications > 0)
                    if (setting.getInt(it.firebaseId.orEmpty()) > 0) noUnread = false
            }
            val (keptChats, soloChats) = Pair(mChatsArray.filter { it.userList.size > 1 },
                    mChatsArray.filter { it.userList.size <= 1 })
            mChatsArray = ArrayList(keptChats)
            soloChats.forEach {
                chatsPresenter.leaveChat(setting.token, it.firebaseId)
            }
            // No chat has unread messages left, so the unread counter is reset
            if (noUnread)
                Try {
                    setting.unreadNotifications = 0
                    ctx.setCounterNotifications()
                }
            if (!setting.isHaveSubscription)
                mChatsArray.add(MyChats("", "", ArrayList(), "", ArrayList(), "", "", "", false))
            setChatsList(mChatsArray)
        }
    }

    override fun onGetMyChats(myChats: ArrayList<MyChats>?, errorCode: Int?) {
        Try {
            if ((errorCode ?: 200).toString().startsWith("4")) {
                (requireActivity() as HomeActivity).logoutUser()
                return@Try
            }
            if (requireView().chatsRecyclerView == null || requireView().noChatsTxt == null || requireView().load_gif_iv == null)
                return@Try
        }
        Try {
            if (myChats.isNullOrEmpty()) {
                requireView().chatsRecyclerView.visibility = View.INVISIBLE
                requireView().noChatsTxt.visibility = View.VISIBLE
            } else {
                requireView().noChatsTxt.visibility = View.GONE
                requireView().chatsRecyclerView.isVisible(true)
                mChatsArray = myChats
                setChats()
            }
            requireView().load_gif_iv.isVisible(false)
            requireView().load_gif_iv.setImageResource(R.drawable.icon_back)
        }
    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        if (visible && isResumed)
            onResume()
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) getChats()
    }

    // Runs the action and silently ignores any exception it throws
    fun Try(action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
        }
    }

    inner class ReloadChats : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Try { getChats() }
        }
    }
}
