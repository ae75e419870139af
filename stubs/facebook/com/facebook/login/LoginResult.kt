// A plain stand-in for the Facebook SDK, written for this project: Facebook sign-in can't be had
// here.
package com.facebook.login

import com.facebook.AccessToken

class LoginResult(val accessToken: AccessToken)
