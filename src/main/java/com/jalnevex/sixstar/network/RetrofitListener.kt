package com.jalnevex.sixstar.network

import retrofit2.Call
import retrofit2.Response

/**
 * Receives the outcome of a request sent through RetroClient.makeHttpRequest, on the main thread.
 * methodName is the tag the caller passed, so one listener can tell its requests apart.
 */
interface RetrofitListener {
    fun onSuccess(call: Call<*>?, response: Response<*>?, methodName: String?)
    fun onFailure(errorMessage: String?)
}
