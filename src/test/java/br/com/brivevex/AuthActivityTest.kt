/*
 * Drives the sign-in screen of AuthActivity through its visible text with the helpers of
 * Screen.kt, against the Firebase sign-in and callable-function clients. The tests cover a wrong
 * password and then completing the profile, a short password and then linking a coupon, the
 * password reset toasts, and the subscription flow from picking a plan through checkout to the
 * approved return that opens the dashboard. Each test starts signed out, and each test instance
 * uses its own random e-mail, so accounts made by one test do not meet another.
 */
package br.com.brivevex

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    private val auth = FirebaseAuth.getInstance()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh address.
     */
    private val email = "${UUID.randomUUID()}@motorista.com"

    @Before
    fun signedOut() = auth.signOut()

    /**
     * setup() takes the activity through create, start and resume, and idle() then runs the work
     * posted during launch before the test looks at the screen.
     */
    private fun launch(intent: Intent? = null) =
        (if (intent == null) Robolectric.buildActivity(AuthActivity::class.java)
        else Robolectric.buildActivity(AuthActivity::class.java, intent)).setup().get().also { idle() }

    /** An account made through the sign-in service, with or without the driver's profile, then signed out. */
    private fun account(profile: Boolean) {
        auth.createUserWithEmailAndPassword(email, "segredo1")
        // The profile goes through the "cadastrarMotorista" function in the southamerica-east1
        // region, with name, phone and city as the keys.
        if (profile) FirebaseFunctions.getInstance("southamerica-east1").getHttpsCallable("cadastrarMotorista")
            .call(mapOf("nome" to "Ana Souza", "telefone" to "71999990000", "cidade" to "Salvador"))
        // Signing out leaves the account in place but makes the test sign in through the screen.
        auth.signOut()
    }

    @Test
    fun signInRefusesAWrongPasswordThenCompletesTheProfile() {
        account(profile = false)
        val activity = launch()
        activity.type("E-mail", email)
        activity.type("Senha", "errada1")
        activity.tap("ENTRAR")
        assertNull(auth.currentUser)
        assertEquals("Senha incorreta.", toast())

        activity.type("Senha", "segredo1")
        activity.tap("ENTRAR")
        assertNotNull(auth.currentUser)
        // A signed-in account with no profile lands on the profile-completion step.
        assertTrue("CONCLUIR MEU CADASTRO" in activity.texts())

        activity.type("Nome completo", "Ana")
        activity.tap("CONCLUIR MEU CADASTRO")
        // With only the name filled in, the profile is refused and a toast names all three
        // required fields.
        assertEquals("Informe nome completo, telefone e cidade de atuação.", toast())
        activity.type("Telefone / WhatsApp", "71999990000")
        activity.type("Cidade de atuação", "Salvador")
        activity.tap("CONCLUIR MEU CADASTRO")
        assertEquals("Perfil concluído com sucesso!", toast())
        // A completed profile moves on to the coupon question.
        assertTrue("VOCÊ TEM ALGUM CUPOM PROMOCIONAL?" in activity.texts())
    }

    @Test
    fun accountCreationRefusesAShortPasswordThenLinksACoupon() {
        val activity = launch()
        activity.tap("Ainda não tem conta? Cadastre-se")
        activity.type("Nome completo", "Ana Souza")
        activity.type("Telefone / WhatsApp", "71999990000")
        activity.type("Cidade de atuação", "Salvador")
        activity.type("E-mail", email)
        // Five characters are refused before any account is made, so currentUser stays null.
        activity.type("Senha", "12345")
        activity.type("Confirmar senha", "12345")
        activity.tap("CRIAR CONTA")
        assertNull(auth.currentUser)

        activity.type("Senha", "segredo1")
        activity.type("Confirmar senha", "segredo1")
        activity.tap("CRIAR CONTA")
        assertEquals("Cadastro realizado com sucesso!", toast())
        assertNotNull(auth.currentUser)

        activity.tap("SIM, TENHO UM CUPOM")
        // A code with a space is refused with an error on the field, while "parc1" below is
        // accepted and leads to the premium plans.
        activity.type("CÓDIGO DO PARCEIRO (EX.: PARCEIRO123)", "PAR 12")
        activity.tap("VINCULAR CÓDIGO E CONTINUAR")
        assertNotNull(activity.field("CÓDIGO DO PARCEIRO (EX.: PARCEIRO123)").error)
        activity.type("CÓDIGO DO PARCEIRO (EX.: PARCEIRO123)", "parc1")
        activity.tap("VINCULAR CÓDIGO E CONTINUAR")
        assertEquals("Indicação registrada.", toast())
        assertTrue("ROTA SEGURA PREMIUM" in activity.texts())
    }

    @Test
    fun passwordResetNeedsTheEmail() {
        val activity = launch()
        activity.tap("Esqueci minha senha")
        // With an empty e-mail field, no reset is attempted.
        assertEquals("Informe seu e-mail primeiro.", toast())
        activity.type("E-mail", email)
        activity.tap("Esqueci minha senha")
        // The success toast reads the same whether or not the address exists.
        assertEquals("Se o e-mail estiver cadastrado, você receberá instruções.", toast())
    }

    @Test
    fun aPlanOpensTheCheckoutAndTheApprovedReturnOpensTheDashboard() {
        account(profile = true)
        val activity = launch()
        activity.type("E-mail", email)
        activity.type("Senha", "segredo1")
        activity.tap("ENTRAR")
        activity.tap("NÃO TENHO, CONTINUAR")
        activity.tap("Mensal  •  R$ 29,90  •  30 dias")
        // The plan button opens the checkout as an external VIEW intent, checked here only by
        // action and host.
        val checkout = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertEquals("www.mercadopago.com.br", checkout.data!!.host)

        activity.tap("VERIFICAR MINHA ASSINATURA")
        assertEquals("Pagamento ainda pendente. Toque em verificar assinatura novamente após pagar.", toast())
        // The order stays pending after an unpaid check, so it can be checked again later.
        assertTrue(PagamentoMercadoPago.temPedidoPendente(activity))

        FirebaseFunctions.aprovarAssinaturaParaTeste(auth.currentUser!!.uid)
        // The return deep link starts a new AuthActivity. That activity clears the pending order
        // and asks for confirmation before it opens MainActivity and finishes itself.
        val back = launch(Intent(Intent.ACTION_VIEW, Uri.parse("rotasegura://pagamento/retorno")))
        assertFalse(PagamentoMercadoPago.temPedidoPendente(back))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(back).nextStartedActivity.component!!.className)
        assertTrue(back.isFinishing)
    }
}
