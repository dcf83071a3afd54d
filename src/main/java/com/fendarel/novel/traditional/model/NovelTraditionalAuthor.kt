/*
 * Reads authors from the server. The companion fetch lists authors filtered by whatever query
 * parameters the caller passes, and the instance fetch loads one author by this instance's id.
 * Results arrive in the callback as new instances.
 */
package com.fendarel.novel.traditional.model

import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.QueryMap

class NovelTraditionalAuthor : Model() {
    /**
     * Photo keeps its own url from Attachment plus small, medium and large variants, and any of
     * them may be null.
     */
    class Photo : Attachment() {
        var small: Attachment? = null
        var medium: Attachment? = null
        var large: Attachment? = null
    }

    var name: String? = null
    var photo: Photo? = null
    var detail: String? = null
    /**
     * Stays empty unless the response includes top_books.
     */
    var top_books: List<NovelTraditionalBook> = emptyList()

    @JvmSuppressWildcards
    interface Service {
        @GET("/novel/traditional/authors.json")
        fun index(
            @QueryMap params: Map<String, Any>
        ): Call<List<NovelTraditionalAuthor>>

        @GET("/novel/traditional/authors/{id}.json")
        fun show(
            @Path("id") id: Int?
        ): Call<NovelTraditionalAuthor>
    }

    companion object {
        private val service =
            retrofit.create<Service>(Service::class.java)

        fun fetch(params: Map<String, Any>, callback: Callback<List<NovelTraditionalAuthor>>) {
            service.index(params).enqueue(callback)
        }
    }

    fun fetch(callback: Callback<NovelTraditionalAuthor>) {
        service.show(id).enqueue(callback)
    }
}
