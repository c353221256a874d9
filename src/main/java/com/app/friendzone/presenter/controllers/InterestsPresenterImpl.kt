/*
 * Sends interest-related requests through services built from retrofitBeta and reports each result
 * asynchronously to the attached InterestsView. Most view calls go through Try, which drops
 * results once onDestroy has cleared isWork and swallows exceptions thrown by the view. A failed
 * request reports null or false with code 200 to the view, and also passes the throwable and
 * context to isInternetError.
 */
package com.app.friendzone.presenter.controllers

import android.content.Context

import com.app.friendzone.model.Interest
import com.app.friendzone.model.Interst
import com.app.friendzone.model.beta.Cache
import com.app.friendzone.model.beta.InterestsList
import com.app.friendzone.model.beta.SuggestionResult
import com.app.friendzone.presenter.interfaces.InterestsPresenter
import com.app.friendzone.retrofit.IInterest
import com.app.friendzone.retrofit.API_KEY
import com.app.friendzone.retrofit.isInternetError
import com.app.friendzone.retrofit.retrofitBeta
import com.app.friendzone.view.InterestsView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InterestsPresenterImpl(internal var context: Context?, internal var interestsView: InterestsView?) : InterestsPresenter {

    /**
     * Only onDestroy sets this to false; Try checks it so callbacks arriving after teardown are
     * ignored.
     */
    var isWork = true
    override fun getSuggestions(token: String?, limit: Int?, offset: Int?,force_calculate:Boolean?) {
        val service = retrofitBeta.create(IInterest::class.java)
        // Null arguments fall back to an empty token, limit 50, offset 0 and force_calculate
        // false.
        val call =
                service.getSuggestions(API_KEY, "android;2.7.7", token
                        ?: "", limit ?: 50, offset ?: 0,force_calculate ?:false)
        call.enqueue(object : Callback<SuggestionResult> {
            override fun onResponse(call: Call<SuggestionResult>, response: Response<SuggestionResult>) {
                Try {
                    // A missing body becomes an empty list, so the view only gets null from
                    // onFailure. The flag is true unless force_calculate was true, and null counts
                    // as not forced.
                    interestsView?.onGetSuggestions(ArrayList(response.body()?.data ?: ArrayList())
                            ,force_calculate != true,response.code())
                }
            }

            override fun onFailure(call: Call<SuggestionResult>, t: Throwable) {
                // Code 200 is sent on network failure, so the view can tell this apart from an
                // empty result only by the null list.
                Try { interestsView?.onGetSuggestions(null, force_calculate != true,200) }
                isInternetError(t,context)
            }

        })
    }

    override fun getFilteredSuggestions(token: String?,latitude:Double,longitude:Double,minAge:Int,maxAge:Int){
        val service = retrofitBeta.create(IInterest::class.java)
        val call =
                service.getFilteredSuggestions(
                        token ?: "",latitude, longitude, minAge, maxAge)
        call.enqueue(object : Callback<SuggestionResult> {
            override fun onResponse(call: Call<SuggestionResult>, response: Response<SuggestionResult>) {
                Try {
                    // Unlike getSuggestions, filtered results always pass true as the flag.
                    interestsView?.onGetSuggestions(ArrayList(response.body()?.data ?: ArrayList())
                            ,true,response.code())
                }
            }

            override fun onFailure(call: Call<SuggestionResult>, t: Throwable) {
                Try { interestsView?.onGetSuggestions(null, true,200) }
                isInternetError(t,context)
            }
        })
    }

    override fun getCacheInterests() {

        val service = retrofitBeta.create(IInterest::class.java)
        val call =
                service.getCacheInterests()
        call.enqueue(object : Callback<Cache> {
            override fun onResponse(call: Call<Cache>, response: Response<Cache>) {
                // A missing body, interests list or categories list throws from the !! operators,
                // and the catch below reports it as onCacheLoaded(null, null).
                try {
                    interestsView?.onCacheLoaded(response.body()!!.interests!!.map {
                        Interst(it.id.toString(), it.name, it.categoryId, it.icon)
                    }, response.body()!!.categories!!.map {
                        // Each category becomes an Interest with its id as a string, its name and
                        // its icon. The remaining fields get the same fixed values for every
                        // category.
                        Interest(it.id.toString(), it.name, null, "null", null, it.icon, false)
                    })
                } catch (e: Exception) {
                    Try { interestsView?.onCacheLoaded(null, null) }
                }

            }

            override fun onFailure(call: Call<Cache>, t: Throwable) {

                Try { interestsView?.onCacheLoaded(null, null) }
                isInternetError(t,context)
            }

        })

    }

    override fun setMyInterests(token: String?, interests: List<Int>) {
        val service = retrofitBeta.create(IInterest::class.java)
        val call =
                service.setMyInterests(token!!, InterestsList(interests))
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // Success means there is no error body, which Retrofit sets for non-2xx responses.
                // The HTTP code is passed along either way.
                Try { interestsView?.onMyInterestsUpdated(response.errorBody() == null,response.code()) }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                Try { interestsView?.onMyInterestsUpdated(false,200) }
                isInternetError(t,context)
            }

        })
    }

    /**
     * Dropping the view and context keeps pending callbacks from reaching them, and the presenter
     * stops holding those references.
     */
    override fun onDestroy() {
        isWork = false
        interestsView = null
        context = null
    }

    // Runs the action only while the presenter is active and ignores any exception it throws.
    internal fun Try(action: () -> Unit) {
        if (!isWork)
            return
        try {
            action()
        }catch (_:Exception){

        }
    }
}
