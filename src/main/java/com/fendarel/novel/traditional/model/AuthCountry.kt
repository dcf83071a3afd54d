/*
 * Lists the countries offered at sign-in by loading every AuthCountry from the server through the
 * shared Retrofit instance.
 */
package com.fendarel.novel.traditional.model

import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.GET

class AuthCountry : Model() {
    var title: String? = null
    var code: Int? = null

    interface Service {
        @GET("/auth/countries.json")
        fun index(): Call<List<AuthCountry>>
    }

    companion object {
        private val service =
            retrofit.create<Service>(Service::class.java)

        /**
         * Returns at once, and the callback later receives the parsed list or the failure.
         */
        fun fetch(callback: Callback<List<AuthCountry>>) {
            service.index().enqueue(callback)
        }
    }
}
