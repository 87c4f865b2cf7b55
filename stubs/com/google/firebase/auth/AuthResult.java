// Stand-in for Firebase Auth's AuthResult: the result of a sign-in (callers read nothing from it).
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
