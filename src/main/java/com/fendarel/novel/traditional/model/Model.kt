/*
 * Base for every model. It gives id-based equality and one shared Retrofit client whose
 * interceptor adds the stored bearer token to each request and saves any new token a response
 * returns.
 */
package com.fendarel.novel.traditional.model

import com.orhanobut.hawk.Hawk
import com.fendarel.novel.traditional.MyApplication
import com.fendarel.novel.traditional.R
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class Model {
    open class Attachment {
        var url: String? = null
    }

    var id: Int? = null

    /**
     * Models compare by id alone, so two unsaved models with null ids are equal, and so are
     * instances of different subclasses that share an id.
     */
    override fun equals(other: Any?) = id == (other as? Model)?.id

    override fun hashCode() = id ?: 0

    companion object {
        /**
         * Built on first use and reads base_url from MyApplication.shared, which must already be
         * set by then; service paths that start with a slash replace any path in that base URL.
         */
        val retrofit = Retrofit.Builder().baseUrl(
            MyApplication.shared.getString(R.string.base_url)
        ).addConverterFactory(
            GsonConverterFactory.create()
        ).let {
            it.client(
                OkHttpClient.Builder().addInterceptor(
                    // Sends the stored bearer token and keeps any token returned in X-Token
                    object : Interceptor
                    {
                        override
                        fun intercept(chain: Interceptor.Chain) = chain.request().newBuilder().header(
                                "Authorization", "Bearer ${Hawk.get(TOKEN, "_")}"
                            ).build().let {
                                chain.proceed(it).also { response ->
                                    response.header("X-Token")?.let { token ->
                                        Hawk.put(TOKEN, token)
                                    }
                                }
                            }
                        }
                    ).build()
                ).build()
            }
        private const val TOKEN = "Token"
    }
}
