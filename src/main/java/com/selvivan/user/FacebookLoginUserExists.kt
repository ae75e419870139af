/*
 * Describes a successful Facebook login for an existing account, the counterpart of
 * FacebookLoginNewUser.
 */
package com.selvivan.user

data class FacebookLoginUserExists(val userId : UserId, val username : String, val accessToken: String) : FacebookLoginSuccess()
