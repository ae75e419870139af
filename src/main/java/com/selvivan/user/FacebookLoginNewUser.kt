package com.selvivan.user

/**
 * Represents a success result of a Facebook login for a user who doesn't have an account yet.
 *
 * @property registerUrl URL to web page to allow user to register
 * @property accessToken Facebook user access token that was used to log in
 */
data class FacebookLoginNewUser(val registerUrl : String, val accessToken : String) : FacebookLoginSuccess()
