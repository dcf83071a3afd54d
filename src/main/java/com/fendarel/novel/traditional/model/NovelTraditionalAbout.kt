/*
 * Fetches one about page, with its name and content, by id. fetch sends this instance's current
 * id, so set it before calling; the callback receives a new instance rather than filling this one.
 */
package com.fendarel.novel.traditional.model

import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.GET
import retrofit2.http.Path

class NovelTraditionalAbout : Model() {
    var name: String? = null
    var content: String? = null

    interface Service {
        @GET("/novel/traditional/abouts/{id}.json")
        fun show(@Path("id") id: Int?): Call<NovelTraditionalAbout>
    }

    companion object {
        private val service =
            retrofit.create<Service>(Service::class.java)
    }

    fun fetch(callback: Callback<NovelTraditionalAbout>) {
        service.show(id).enqueue(callback)
    }
}
