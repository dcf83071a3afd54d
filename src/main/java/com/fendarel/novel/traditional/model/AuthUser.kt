/*
 * Loads a user profile and remembers which user is signed in. current keeps only the user id in
 * Hawk storage, and fetch uses that id to request the profile fields and country code.
 */
package com.fendarel.novel.traditional.model

import com.orhanobut.hawk.Hawk
import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

class AuthUser : Model() {
    var phone: String? = null
    var country: AuthCountry? = null

    interface Service {
        @GET("/auth/users/{id}.json")
        fun show(
            @Path("id") id: Int?, @Query("json_options[only][]") only: List<String> = listOf(
                "id",
                "phone",
                "name",
                "gender",
                "avatar"
            ), @Query("json_options[include][country][only]") countryOnly: String = "code"
        ): Call<AuthUser>
    }

    companion object {
        private val service =
            retrofit.create<Service>(Service::class.java)

        /**
         * Each read builds a new AuthUser holding just the stored id, or returns null when no id
         * is stored, so callers must call fetch to get phone and country.
         */
        var current: AuthUser?
            get() = Hawk.get<Int>(USER_ID)?.let { AuthUser().also { authUser -> authUser.id = it } }
            set(authUser) { Hawk.put(USER_ID, authUser?.id) }

        private const val USER_ID = "UserId"
    }

    fun fetch(callback: Callback<AuthUser>) {
        service.show(id).enqueue(callback)
    }
}
