/*
 * Keeps the signed-in user's profile and chosen service and position in one private
 * SharedPreferences file, behind a single eagerly created instance. The file and one shared editor
 * are opened when the companion first loads, which reads AppController.instance, so that must be
 * ready by then. Writers stage values on the editor and write them out; readers go straight to the
 * preferences and fall back to null, false or 0 when a key is missing.
 */
package com.jalnevex.sixstar.utility

import android.content.Context
import android.content.SharedPreferences

import androidx.collection.ArrayMap

import com.jalnevex.sixstar.appdata.AppController

class UserManager private constructor() {

    companion object Singleton {

        private const val SHARED_PREF_NAME = "SixStar_application"

        const val IS_USER_LOGGED_IN = "is_user_logged_in"
        const val IS_PROFILE_COMPLETED = "is_profile_completed"

        const val USER_NAME = "user_name"
        const val USER_ID  = "user_id"
        const val USER_PHONE = "user_phone"
        const val USER_ADDRESS = "user_address"
        const val USER_EMAIL = "user_email"
        const val USER_PIC = "user_pic"
        const val USER_SERVICE_NAME = "user_service_name"
        const val USER_POSITION_NAME = "user_position_name"
        const val USER_SERVICE_ID = "user_service_id"
        const val USER_POSITION_ID = "user_position_id"
        const val USER_ZIP = "user_zip"

        /**
         * Built when the companion loads, so getInstance hands this one object to every caller.
         */
        private var instance = UserManager()

        //Shared preference storage used by all instances
        private var sharedPreferences: SharedPreferences = AppController.instance.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        /**
         * A single editor shared by every method, so values staged by one call go out with the
         * next apply or commit.
         */
        private var editor: SharedPreferences.Editor = sharedPreferences.edit()

        @Synchronized
        fun getInstance(): UserManager {

            return instance
        }

        private fun setInstance(instance: UserManager) {
            Singleton.instance = instance
        }
    }


    /*   Instance Method
     *   Store User Data Locally
     * */

    fun loginUser(userName: String, userid: Int, userPhone: String, userEmail: String, userPic: String, userZip: String, isLoggedIn: Boolean) {


        editor.putString(USER_NAME, userName)
        editor.putInt(USER_ID, userid)
        editor.putString(USER_PHONE, userPhone)
        editor.putString(USER_EMAIL, userEmail)
        editor.putString(USER_PIC, userPic)
        editor.putString(USER_ZIP, userZip)
        editor.putBoolean(IS_USER_LOGGED_IN, isLoggedIn) //true as login user
        // apply queues the write in the background, and commit then writes synchronously, so the
        // values are stored by the time the method returns.
        editor.apply()
        editor.commit()


    }


    /*   Instance Method
   *   Store User Data Locally
   * */

    fun saveServicePosition(userSerName: String, userPosName: String, userSerID: String, userPosID: String) {


        editor.putString(USER_SERVICE_NAME, userSerName)
        editor.putString(USER_POSITION_NAME, userPosName)
        // Service and position ids are stored as strings, unlike USER_ID, which is an Int.
        editor.putString(USER_SERVICE_ID, userSerID)
        editor.putString(USER_POSITION_ID, userPosID)
        editor.apply()
        editor.commit()


    }

    fun logoutUser() {

        // Clears every key in the file, including the login flag and the saved service and
        // position, so isUserLoggedIN then returns false.
        editor.clear().commit() // clear all stored data

    }

    /**
     * Copies each stored string into a new map, where a missing key maps to null. USER_ID is an
     * Int and is left out; getGetUserId reads it and returns 0 when none is saved.
     */
    fun getUserDetails(): ArrayMap<String, String> {

        val user = ArrayMap<String, String>()
        user[USER_NAME] = sharedPreferences.getString(USER_NAME, null)

        user[USER_PHONE] = sharedPreferences.getString(USER_PHONE, null)
        user[USER_ADDRESS] = sharedPreferences.getString(USER_ADDRESS, null)
        user[USER_EMAIL] = sharedPreferences.getString(USER_EMAIL, null)
        user[USER_PIC] = sharedPreferences.getString(USER_PIC, null)
        user[USER_SERVICE_NAME] = sharedPreferences.getString(USER_SERVICE_NAME, null)
        user[USER_POSITION_NAME] = sharedPreferences.getString(USER_POSITION_NAME, null)
        user[USER_SERVICE_ID] = sharedPreferences.getString(USER_SERVICE_ID, null)
        user[USER_POSITION_ID] = sharedPreferences.getString(USER_POSITION_ID, null)
        user[USER_ZIP] = sharedPreferences.getString(USER_ZIP, null)

        return user
    }

    fun isUserLoggedIN(): Boolean {

        return sharedPreferences.getBoolean(IS_USER_LOGGED_IN, false)

    }

    fun isProfileCompleted(): Boolean {

        return sharedPreferences.getBoolean(IS_PROFILE_COMPLETED, false)

    }


    fun getGetUserId(): Int {

        return sharedPreferences.getInt(USER_ID,0)

    }


}
