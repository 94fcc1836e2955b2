/*
 * Starts a Mercado Pago checkout through the callable function criarPagamento in region
 * southamerica-east1. The returned order id is saved in private shared preferences under a key
 * built from the signed-in user's uid, and the checkout URL opens in a Custom Tab. Later,
 * conferirPendente reads that saved id and asks consultarPagamento for its status. It removes the
 * entry on an authorized approval, on a rejection or on a creation error, while temPedidoPendente
 * only checks whether the entry exists. So iniciar has to succeed before the other two have
 * anything to act on, and one volatile flag limits the status query to one call in flight.
 */
package br.com.brivevex

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import java.util.Locale

/**
 * Cliente Android do Mercado Pago.
 *
 * Ele apenas:
 * 1. cria um pedido pela Function;
 * 2. abre uma URL HTTPS confiável do Mercado Pago;
 * 3. consulta novamente se o pagamento foi aprovado.
 */
object PagamentoMercadoPago {

    private const val REGION = "southamerica-east1"
    /**
     * Each user's order id is stored under CHAVE_PEDIDO plus the uid, so for uid "abc" the key is
     * "pedido_abc" and accounts on the same device keep separate entries.
     */
    private const val PREFS = "rota_segura_pagamentos"
    private const val CHAVE_PEDIDO = "pedido_"

    /**
     * Set just before consultarPagamento is called and cleared in both of its listeners; while it
     * is true, further conferirPendente calls return at once without calling back.
     */
    @Volatile private var consultaEmAndamento = false

    /** Indica se o usuário atual tem um pedido do Mercado Pago guardado. */
    fun temPedidoPendente(activity: Activity): Boolean {
        // With no signed-in user there is no key to look up, so the answer is false.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return false
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.contains(CHAVE_PEDIDO + uid)
    }

    private fun functions(): FirebaseFunctions =
        FirebaseFunctions.getInstance(REGION)

    private fun hostConfiavel(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return uri.scheme == "https" && (
            host == "mercadopago.com" ||
            host.endsWith(".mercadopago.com") ||
            host == "mercadopago.com.br" ||
            host.endsWith(".mercadopago.com.br")
        )
    }

    /**
     * Needs a signed-in user and one of the three plan names, and the reply must carry a non-blank
     * pedidoId and a checkoutUrl that passes hostConfiavel, otherwise nothing is saved or opened.
     */
    fun iniciar(activity: Activity, plano: String) {
        val usuario = FirebaseAuth.getInstance().currentUser ?: run {
            Toast.makeText(activity, "Entre na sua conta antes de pagar.", Toast.LENGTH_LONG).show()
            return
        }

        // The comparison is case-sensitive, so "mensal" is rejected.
        if (plano !in listOf("Semanal", "Mensal", "Anual")) {
            Toast.makeText(activity, "Plano inválido.", Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(activity, "Preparando pagamento seguro...", Toast.LENGTH_SHORT).show()

        // The callable answers asynchronously on the listeners below, so iniciar returns before
        // any order exists.
        functions().getHttpsCallable("criarPagamento")
            .call(hashMapOf("plano" to plano))
            .addOnSuccessListener { resultado ->
                val data = resultado.data as? Map<*, *>
                val pedidoId = data?.get("pedidoId") as? String
                val checkoutUrl = data?.get("checkoutUrl") as? String

                if (pedidoId.isNullOrBlank() || checkoutUrl.isNullOrBlank() || !hostConfiavel(checkoutUrl)) {
                    Toast.makeText(activity, "O servidor não retornou um checkout válido.", Toast.LENGTH_LONG).show()
                    return@addOnSuccessListener
                }

                // The id is saved before the tab opens, so it stays available to conferirPendente
                // even if the launch fails; a new order for the same user replaces the earlier id.
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(CHAVE_PEDIDO + usuario.uid, pedidoId)
                    .apply()

                // Any exception from building or launching the tab only produces a toast, and the
                // saved id is kept.
                try {
                    CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build()
                        .launchUrl(activity, Uri.parse(checkoutUrl))
                } catch (e: Exception) {
                    Toast.makeText(activity, "Não foi possível abrir o Mercado Pago.", Toast.LENGTH_LONG).show()
                }
            }
            .addOnFailureListener { erro ->
                Toast.makeText(
                    activity,
                    "Falha ao iniciar pagamento: ${erro.localizedMessage}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Consulta na Function consultarPagamento a situação do pedido pendente.
     * O callback só é chamado quando o servidor confirma a autorização.
     */
    fun conferirPendente(activity: Activity, aoAprovar: () -> Unit) {
        // Returns silently, without calling aoAprovar, when there is no user or no saved order.
        val usuario = FirebaseAuth.getInstance().currentUser ?: return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val chave = CHAVE_PEDIDO + usuario.uid
        val pedidoId = prefs.getString(chave, null) ?: return

        if (consultaEmAndamento) return
        consultaEmAndamento = true

        functions().getHttpsCallable("consultarPagamento")
            .call(hashMapOf("pedidoId" to pedidoId))
            .addOnSuccessListener { resultado ->
                consultaEmAndamento = false
                val data = resultado.data as? Map<*, *>
                val status = data?.get("situacao") as? String
                // Only a Boolean true counts; a missing value or any other type leaves this false.
                val autorizado = data?.get("autorizado") == true
                // Approval with authorization, recusado and erro_criacao remove the saved id;
                // pendente, approval without authorization and any unknown or missing status keep
                // it for a later check.
                when (status) {
                    "aprovado" -> {
                        if (autorizado) {
                            // Cleared before the callback, so a later check does not query this
                            // order again.
                            prefs.edit().remove(chave).apply()
                            aoAprovar()
                        } else {
                            Toast.makeText(
                                activity,
                                "Pagamento identificado. Aguardando confirmação do acesso Premium no servidor.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    "pendente" -> {
                        Toast.makeText(
                            activity,
                            "Pagamento ainda pendente. Toque em verificar assinatura novamente após pagar.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    "erro_criacao" -> {
                        prefs.edit().remove(chave).apply()
                        Toast.makeText(
                            activity,
                            "Pagamento não concluído. Escolha um plano para tentar novamente.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    "recusado" -> {
                        prefs.edit().remove(chave).apply()
                        Toast.makeText(
                            activity,
                            "Pagamento não concluído. Escolha um plano para tentar novamente.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else -> Unit
                }
            }
            .addOnFailureListener {
                // A failed call keeps the saved id and only resets the flag, so the next call can
                // query again.
                consultaEmAndamento = false
                Toast.makeText(
                    activity,
                    "Sem confirmação no momento. Tente verificar novamente.",
                    Toast.LENGTH_LONG
                ).show()
            }
    }
}
