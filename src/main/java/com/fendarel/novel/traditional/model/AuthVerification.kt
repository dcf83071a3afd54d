/*
 * Creates or updates a verification record on the server, and save picks which of the two calls to
 * make.
 */
package com.fendarel.novel.traditional.model

import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.Body
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

class AuthVerification : Model() {
    @JvmSuppressWildcards
    interface Service {
        @POST("/auth/verifications.json")
        fun create(@Body body: Map<String, Any>): Call<AuthVerification>

        @PATCH("/auth/verifications/{id}.json")
        fun update(
            @Path("id") id: Int?,
            @Body body: Map<String, Any>
        ): Call<AuthVerification>
    }

    companion object {
        private val service =
            retrofit.create<Service>(Service::class.java)
    }

    /**
     * A null id sends a POST to create; any other id sends a PATCH for that id. save does not copy
     * the id from the response, so set it before saving again or another record is created.
     */
    fun save(body: Map<String, Any>, callback: Callback<AuthVerification>) {
        if (id == null) service.create(body).enqueue(callback)
        else service.update(id, body).enqueue(callback)
    }
}
