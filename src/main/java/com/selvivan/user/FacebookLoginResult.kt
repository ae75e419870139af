package com.selvivan.user

/**
 * What the server answers to a Facebook login.
 */
sealed class FacebookLoginResult

/**
 * Parent of the results for which the server verified the token.
 */
sealed class FacebookLoginSuccess : FacebookLoginResult()

/**
 * The server could not verify the token.
 */
object FacebookLoginFailure : FacebookLoginResult()
