/*
 * Keeps an in-memory, 60-second record that the callable function verificarMinhaAssinatura
 * confirmed Premium access for one uid. verificar calls the function and records the uid with an
 * expiry when the answer authorizes the user who is still signed in; any other outcome clears it
 * through bloquear. Until that expiry passes or the user changes, autorizado answers without a
 * network call.
 */
package br.com.brivevex

import android.os.SystemClock
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions

/**
 * Cache curto (60 s) da validação de acesso Premium feita pela Function
 * verificarMinhaAssinatura.
 */
object PremiumAccessGate {
    private const val VALIDADE_MS = 60_000L

    @Volatile private var uidAutorizado: String? = null
    /**
     * Deadline on elapsedRealtime, which counts from boot and is unaffected by wall-clock changes;
     * 0 means not valid.
     */
    @Volatile private var validoAteElapsed = 0L

    fun autorizado(): Boolean {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // Authorized at elapsed 100000 ms gives a deadline of 160000, so this is true at 159999
        // and false from 160000 on.
        return uid != null &&
            uid == uidAutorizado &&
            SystemClock.elapsedRealtime() < validoAteElapsed
    }

    fun bloquear() {
        uidAutorizado = null
        validoAteElapsed = 0
    }

    fun verificar(resultado: (Boolean) -> Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid == null) {
            bloquear()
            resultado(false)
            return
        }

        FirebaseFunctions.getInstance("southamerica-east1")
            .getHttpsCallable("verificarMinhaAssinatura")
            .call()
            .addOnCompleteListener { tarefa ->
                // Se a sessão mudou enquanto a chamada estava em andamento,
                // a resposta não pode autorizar o usuário novo.
                val uidAtual = FirebaseAuth.getInstance().currentUser?.uid
                // A failed call or a result that is not a map yields null, which ends up as not
                // authorized.
                val data = if (tarefa.isSuccessful) tarefa.result?.data as? Map<*, *> else null
                val autorizado = tarefa.isSuccessful && uidAtual == uid &&
                    data?.get("autorizado") == true

                if (autorizado) {
                    uidAutorizado = uid
                    validoAteElapsed = SystemClock.elapsedRealtime() + VALIDADE_MS
                } else {
                    bloquear()
                }
                resultado(autorizado)
            }
    }
}
