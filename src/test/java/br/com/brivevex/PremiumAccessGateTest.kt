/*
 * Checks that PremiumAccessGate grants access only to the signed-in user whose subscription was
 * approved, and that a new sign-up or a sign-out takes the grant away.
 */
package br.com.brivevex

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PremiumAccessGateTest {
    private val auth = FirebaseAuth.getInstance()

    private fun signUp() = auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@motorista.com", "segredo1")

    /**
     * idle() runs the callback posted by verificar, so answer stays null only if no answer came.
     */
    private fun verify(): Boolean? {
        var answer: Boolean? = null
        PremiumAccessGate.verificar { answer = it }
        idle()
        return answer
    }

    @Test
    fun theGrantBelongsToTheUidThatEarnedIt() {
        signUp()
        assertEquals(false, verify())
        FirebaseFunctions.aprovarAssinaturaParaTeste(auth.currentUser!!.uid)
        assertEquals(true, verify())
        // After a successful check, autorizado answers without a new check.
        assertTrue(PremiumAccessGate.autorizado())

        signUp()
        // A new sign-up changes the uid, so the grant earned by the previous user no longer
        // applies.
        assertFalse(PremiumAccessGate.autorizado())
        auth.signOut()
        assertEquals(false, verify())
    }
}
