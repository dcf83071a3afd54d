/*
 * Loads one chapter's name and content by id. fetch sends this instance's id, which must be set
 * first, and the callback receives a freshly decoded chapter.
 */
package com.fendarel.novel.traditional.model

import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.GET
import retrofit2.http.Path

class NovelTraditionalChapter : Model() {
    var name: String? = null
    var content: String? = null

    interface Service {
        @GET("/novel/traditional/chapters/{id}.json")
        fun show(@Path("id") id: Int?): Call<NovelTraditionalChapter>
    }

    companion object {
        private val service =
            retrofit.create<Service>(Service::class.java)
    }

    fun fetch(callback: Callback<NovelTraditionalChapter>) {
        service.show(id).enqueue(callback)
    }
}
