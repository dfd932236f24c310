/*
 * Declares argument-free callbacks for signup, login, forgot-password and login-intro button
 * clicks.
 */
package pro.theboard.analitics

interface LoginEvents {

    fun signupSignupButtonClick()

    fun signupPrivacyButtonClick()

    fun loginLoginButtonClick()

    fun loginForgotpassButtonClick()

    fun fortgotpassResetButtonClick()

    fun loginintroSignupButtonClick()

    fun loginintroAnonymouslyButtonClick()

    fun loginintroLoginWithEmailButtonClick()

}
