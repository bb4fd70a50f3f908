/*
 * Holds the string keys that screens share for bundle extras, page origin and service id, plus the
 * device type value.
 */
package com.jalnevex.sixstar.utility

class Constants {

    companion object {

        const val deviceType = "android"

        //bundle data
        const val NAME = "NAME"
        const val MOBILE= "MOBILE"
        const val EMAIL = "EMAIL"
        const val FACEBOOK_ID = "FACEBOOK_ID"
        const val PASSWORD = "PASSWORD"
        /**
         * Key under which BottomSheetBankName stores and reads its service list.
         */
        const val SERVICES = "SERVICES"

        //page name
        const val FROM_PAGE = "FROM_PAGE"
        const val FROM_HOME_PROFILE = "FROM_HOME_PROFILE"
        const val FROM_COMPLETE_PROFILE = "FROM_COMPLETE_PROFILE"

        const val SERVICE_ID = "SERVICE_ID"

    }
}
