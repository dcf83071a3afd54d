/*
 * Reads books from the server. The companion fetch lists books that match the caller's query map,
 * and the instance fetch loads one book by id. Each response arrives as new instances and does not
 * update this one.
 */
package com.fendarel.novel.traditional.model

import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.QueryMap

class NovelTraditionalBook : Model() {
    /**
     * Cover holds its own url plus small, medium and large sizes, and any of them may be null.
     */
    class Cover : Attachment() {
        var small: Attachment? = null
        var medium: Attachment? = null
        var large: Attachment? = null
    }

    var name: String? = null
    var cover: Cover? = null
    var detail: String? = null
    /**
     * Stays empty unless the response lists chapters.
     */
    var chapters: List<NovelTraditionalChapter> = emptyList()

    @JvmSuppressWildcards
    interface Service {
        @GET("/novel/traditional/books.json")
        fun index(
            @QueryMap params: Map<String, Any>
        ): Call<List<NovelTraditionalBook>>

        @GET("/novel/traditional/books/{id}.json")
        fun show(
            @Path("id") id: Int?
        ): Call<NovelTraditionalBook>
    }

    companion object {
        private val service =
            retrofit.create<Service>(Service::class.java)

        /**
         * Each entry in the map becomes a query parameter exactly as given.
         */
        fun fetch(params: Map<String, Any>, callback: Callback<List<NovelTraditionalBook>>) {
            service.index(params).enqueue(callback)
        }
    }

    fun fetch(callback: Callback<NovelTraditionalBook>) {
        service.show(id).enqueue(callback)
    }
}
