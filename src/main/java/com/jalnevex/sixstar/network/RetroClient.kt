/*
 * Builds a Retrofit client whose calls are declared in RestInterface and passes their replies to
 * one RetrofitListener. A screen creates a RetroClient with itself as listener, creates a
 * RestInterface call through retrofit, and passes that call to makeHttpRequest with a tag string.
 * The reply then reaches onSuccess with that tag, and the screen casts the body to the response
 * type the tag stands for. Network failures reach onFailure with only a message.
 */
package com.jalnevex.sixstar.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.appdata.AppController
import com.jalnevex.sixstar.model.ChangePasswordRequest
import com.jalnevex.sixstar.model.CheckFbExistResponse
import com.jalnevex.sixstar.model.CommonResponse
import com.jalnevex.sixstar.model.ContactUsRequest
import com.jalnevex.sixstar.model.FbCheckRequest
import com.jalnevex.sixstar.model.ForgotOtpRequest
import com.jalnevex.sixstar.model.GetMainReviewListResponse
import com.jalnevex.sixstar.model.GetReviewLatLngResponse
import com.jalnevex.sixstar.model.GetReviewRequest
import com.jalnevex.sixstar.model.GetServiceReviewListRequest
import com.jalnevex.sixstar.model.LogInResponse
import com.jalnevex.sixstar.model.LoginBodyRequest
import com.jalnevex.sixstar.model.OnSitePointOfContactResponse
import com.jalnevex.sixstar.model.ResendOTPRequest
import com.jalnevex.sixstar.model.ResendOtpResponse
import com.jalnevex.sixstar.model.ReviewQuestionsResponse
import com.jalnevex.sixstar.model.ServicePositionsResponse
import com.jalnevex.sixstar.model.SignUpRequest
import com.jalnevex.sixstar.model.SignUpResponse
import com.jalnevex.sixstar.model.UpdateProfileResponse
import com.jalnevex.sixstar.model.UserProfileRequest
import com.jalnevex.sixstar.model.VerifyOTPRequest
import com.jalnevex.sixstar.model.reviewPost.ReviewPostRequest
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Sends the app's requests to the backend named by the base_url string resource and hands each
 * reply to the listener on the main thread, with the tag given to makeHttpRequest.
 */
class RetroClient(context: Context?, private val listener: RetrofitListener) {

    /**
     * One Retrofit is built for each RetroClient. With a null context, the base URL is read
     * through AppController.appContext instead.
     */
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl((context ?: AppController.appContext).getString(R.string.base_url))
        .addConverterFactory(GsonConverterFactory.create())
        // Replies are posted to the main thread, where the screens touch their views.
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()

    /**
     * Any HTTP reply goes to onSuccess, whatever its code; only an I/O failure goes to onFailure.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> makeHttpRequest(call: Call<out T>, methodName: String) {
        (call as Call<Any?>).enqueue(object : Callback<Any?> {
            // The cast to Call<Any?> lets one callback serve any reply type. The listener learns
            // the type only from methodName, so a tag paired with the wrong call makes its body
            // cast fail.
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                // For a non-2xx code Retrofit leaves body() null, so listeners must null-check the
                // body before reading status.
                listener.onSuccess(call, response, methodName)
            }

            override fun onFailure(call: Call<Any?>, t: Throwable) {
                // Only the throwable's message is passed on, and it may be null. The Call and the
                // cause are dropped.
                listener.onFailure(t.message)
            }
        })
    }

    /**
     * Gson writes request objects with their property names as JSON keys, so renaming a field in a
     * request class changes what the server receives. A Retrofit call can be enqueued only once,
     * so every request needs a new call from here.
     */
    interface RestInterface {
        @POST("api/login")
        fun loginUser(@Body request: LoginBodyRequest): Call<LogInResponse>

        @POST("api/checkFbLogin")
        fun checkFbLogin(@Body request: FbCheckRequest): Call<CheckFbExistResponse>

        @POST("api/signUp")
        fun signUpUser(@Body request: SignUpRequest): Call<SignUpResponse>

        @POST("api/verifyOtp")
        fun verifyOTP(@Body request: VerifyOTPRequest): Call<CommonResponse>

        @POST("api/resendOtp")
        fun resendOTP(@Body request: ResendOTPRequest): Call<ResendOtpResponse>

        @POST("api/forgotPassword")
        fun forgetPasswordCall(@Body request: ForgotOtpRequest): Call<CommonResponse>

        @POST("api/changePassword")
        fun changePasswordCall(@Body request: ChangePasswordRequest): Call<CommonResponse>

        @POST("api/contactUs")
        fun postContactUs(@Body request: ContactUsRequest): Call<CommonResponse>

        @POST("api/getReviewLatLng")
        fun getReviewLatLngApiCall(@Body request: GetReviewRequest): Call<GetReviewLatLngResponse>

        @POST("api/getServiceReviewList")
        fun getServiceReviewListApiCall(@Body request: GetServiceReviewListRequest): Call<GetMainReviewListResponse>

        @GET("api/servicePositions")
        fun fetchServicePositionsList(): Call<ServicePositionsResponse>

        @GET("api/reviewQuestions")
        fun fetchDataReviewQList(): Call<ReviewQuestionsResponse>

        /**
         * Declared as a property, so the annotation sits on its getter. Retrofit treats that
         * getter as a GET with no parameters.
         */
        @get:GET("api/onSitePointOfContact")
        val onSitePointOfContact: Call<OnSitePointOfContactResponse>

        @POST("api/postReview")
        fun postReviewApiCAll(@Body request: ReviewPostRequest): Call<CommonResponse>

        @POST("api/userDetails")
        fun fecthUserDetails(@Body request: UserProfileRequest): Call<LogInResponse>

        /**
         * Each text field travels as its own named part. picture is an unnamed part, so the
         * MultipartBody.Part must carry its own headers, and Retrofit leaves out a null picture.
         */
        @Multipart
        @POST("api/updateProfile")
        fun doUpdateProfile(
            @Part("name") name: RequestBody,
            @Part("phone") phone: RequestBody,
            @Part("email") email: RequestBody,
            @Part("service") service: RequestBody,
            @Part("position") position: RequestBody,
            @Part picture: MultipartBody.Part?
        ): Call<UpdateProfileResponse>
    }
}
