/*
 * Tracks the user's reading positions. Each reading ties a book and a chapter to a progress value,
 * and readings can be listed, created, updated and deleted on the server.
 */
package com.fendarel.novel.traditional.model

import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

class NovelTraditionalReading : Model() {
    var book: NovelTraditionalBook? = null
    var chapter: NovelTraditionalChapter? = null
    /**
     * Starts at 0.0 until the caller sets it or a response supplies a value.
     */
    var progress = 0.0

    @JvmSuppressWildcards
    interface Service {
        @GET("/novel/traditional/readings.json")
        fun index(
            @QueryMap query: Map<String, Any>
        ): Call<List<NovelTraditionalReading>>

        @POST("/novel/traditional/readings.json")
        fun create(
            @Body body: Map<String, Any>
        ): Call<NovelTraditionalReading>

        @PATCH("/novel/traditional/readings/{id}.json")
        fun update(
            @Path("id") id: Int?,
            @Body body: Map<String, Any>
        ): Call<NovelTraditionalReading>

        @DELETE("/novel/traditional/readings/{id}.json")
        fun destroy(@Path("id") id: Int?): Call<NovelTraditionalReading>
    }

    companion object {
        private val service =
            retrofit.create<Service>(Service::class.java)

        fun fetch(query: Map<String, Any>, callback: Callback<List<NovelTraditionalReading>>) {
            service.index(query).enqueue(callback)
        }
    }

    /**
     * Sends a POST when id is null and a PATCH for that id otherwise. The id from a create
     * response is not copied back here, so set it before saving again or a second reading is
     * created.
     */
    fun save(body: Map<String, Any>, callback: Callback<NovelTraditionalReading>) {
        if (id == null) service.create(body).enqueue(callback)
        else service.update(id, body).enqueue(callback)
    }

    /**
     * Deletes the reading with this instance's id, so set id before calling.
     */
    fun destroy(callback: Callback<NovelTraditionalReading>) {
        service.destroy(id).enqueue(callback)
    }
}
