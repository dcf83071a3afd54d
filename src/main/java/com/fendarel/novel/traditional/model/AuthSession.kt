/*
 * Signs in and out. save posts the given body to create a session whose response carries the
 * signed-in user, and destroy deletes the current session; both calls run asynchronously.
 */
package com.fendarel.novel.traditional.model

import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST

class AuthSession : Model() {
    var user: AuthUser? = null

    /**
     * Stops Kotlin from emitting wildcard Java types for the Map parameters, which Retrofit
     * rejects.
     */
    @JvmSuppressWildcards
    interface Service {
        @POST("/auth/sessions.json")
        fun create(@Body body: Map<String, Any>): Call<AuthSession>

        @DELETE("/auth/sessions/current.json")
        fun destroy(): Call<AuthSession>
    }

    companion object {
        private val service =
            retrofit.create<Service>(Service::class.java)
    }

    fun save(body: Map<String, Any>, callback: Callback<AuthSession>) {
        service.create(body).enqueue(callback)
    }

    fun destroy(callback: Callback<AuthSession>) {
        service.destroy().enqueue(callback)
    }
}
