// Stand-in for Firebase Cloud Functions and the app's backend behind them (not served here): each
// callable does its work in memory, for the signed-in user, for the life of the process. Billing
// answers unpaid; only a test's own call to aprovarAssinaturaParaTeste approves a user.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID

class HttpsCallableResult internal constructor(val data: Any?)

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(): Task<HttpsCallableResult> = call(null)

    fun call(data: Any?): Task<HttpsCallableResult> {
        // With no signed-in user this fails before doing any work, whereas Firebase sends the call
        // without an auth token and leaves the refusal to the server.
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: return Tasks.forException(Exception("Entre na sua conta."))
        return try {
            // A non-map argument, or none, reaches the handler as an empty map, whereas Firebase
            // sends the given data as it is.
            Tasks.forResult(HttpsCallableResult(Backend.handle(uid, name, data as? Map<*, *> ?: emptyMap<Any, Any>())))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions = instance

        /** For tests only: approves the user's orders and subscription, as a confirmed payment would. */
        @JvmStatic
        fun aprovarAssinaturaParaTeste(uid: String) = Backend.approve(uid)
    }
}

private object Backend {
    private val planos = listOf("Semanal", "Mensal", "Anual")

    private class Driver {
        var profile: Map<String, String>? = null
        var code: String? = null
        var approved = false
        val orders = HashSet<String>()
    }

    private val drivers = HashMap<String, Driver>()

    @Synchronized
    fun approve(uid: String) {
        drivers.getOrPut(uid) { Driver() }.approved = true
    }

    @Synchronized
    fun handle(uid: String, name: String, args: Map<*, *>): Map<String, Any?> {
        val driver = drivers.getOrPut(uid) { Driver() }
        return when (name) {
            "cadastrarMotorista" -> {
                val profile = listOf("nome", "telefone", "cidade").associateWith { (args[it] as? String)?.trim().orEmpty() }
                require(profile.values.none { it.isBlank() }) { "Informe nome, telefone e cidade." }
                driver.profile = profile
                mapOf("cadastrado" to true)
            }
            "consultarMeuCadastro" -> mapOf("cadastrado" to (driver.profile != null))
            "consultarIndicacaoMotorista" -> mapOf("ativo" to true, "codigoVinculado" to driver.code)
            "vincularCodigoIndicacao" -> {
                check(driver.code == null) { "Já existe um código vinculado a esta conta." }
                val codigo = (args["codigo"] as? String)?.takeIf { it.isNotBlank() }
                requireNotNull(codigo) { "Informe o código do parceiro." }
                driver.code = codigo
                mapOf("codigoVinculado" to codigo)
            }
            "criarPagamento" -> {
                require(args["plano"] in planos) { "Plano inválido." }
                val pedidoId = UUID.randomUUID().toString()
                driver.orders += pedidoId
                mapOf("pedidoId" to pedidoId, "checkoutUrl" to "https://www.mercadopago.com.br/checkout/v1/redirect?pref_id=$pedidoId")
            }
            "consultarPagamento" -> {
                require(args["pedidoId"] in driver.orders) { "Pedido não encontrado." }
                if (driver.approved) mapOf("situacao" to "aprovado", "autorizado" to true)
                else mapOf("situacao" to "pendente", "autorizado" to false)
            }
            "verificarMinhaAssinatura" -> when {
                driver.approved -> mapOf("autorizado" to true)
                driver.profile == null -> mapOf("autorizado" to false, "motivo" to "cadastro_incompleto")
                else -> mapOf("autorizado" to false, "motivo" to "assinatura_inativa")
            }
            "ativarTesteGratis" -> throw IllegalStateException("Teste grátis indisponível.")
            else -> throw IllegalArgumentException("Função desconhecida: $name")
        }
    }
}
