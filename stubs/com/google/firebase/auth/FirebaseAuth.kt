// Stand-in for Firebase Authentication (a sign-in service, not served here): e-mail and password
// accounts kept in memory for the life of the process, with the members this app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = HashMap<String, Account>()

    @Volatile var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (accounts.containsKey(email)) {
            return Tasks.forException(Exception("Este e-mail já está em uso por outra conta."))
        }
        if (password.length < 6) {
            return Tasks.forException(Exception("A senha precisa ter pelo menos 6 caracteres."))
        }
        val account = Account(FirebaseUser(UUID.randomUUID().toString()), password)
        accounts[email] = account
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email]
            ?: return Tasks.forException(Exception("Não há conta com este e-mail."))
        if (account.password != password) {
            return Tasks.forException(Exception("Senha incorreta."))
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    /**
     * Sends no e-mail and always succeeds here, unlike Firebase, which mails a reset link.
     */
    fun sendPasswordResetEmail(email: String): Task<Void> = Tasks.forResult(null)

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
