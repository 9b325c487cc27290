/*
 * Checks the sign-in IPC types. Parcelables are written and read back through their CREATORs, and
 * binder transactions are sent to a SignInCallback the way a client would send them. Only code 8
 * reaches onSignInComplete, through the callback's main-looper Handler. The other handled codes
 * read their arguments and return true.
 */
package app.ipc

import android.content.Intent
import android.os.BadParcelableException
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import callback.SignInCallback
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import response.ResponseDetails

@RunWith(RobolectricTestRunner::class)
class SignInIpcTest {
    private val descriptor = "guide.ISignInCallbacks"
    private val responses = mutableListOf<ResultParcel>()
    private val callback = object : SignInCallback(descriptor, 1, Handler(Looper.getMainLooper())) {
        override fun onSignInComplete(response: ResultParcel) { responses += response }
    }

    /**
     * Writes value and rewinds the parcel before reading, since reading starts at the current
     * position.
     */
    private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel)
    }

    /** A transaction as a client sends it: the token, then each argument as 0 for null or 1 and the object. */
    private fun transact(code: Int, vararg args: Parcelable?, extra: Int? = null): Boolean {
        val data = Parcel.obtain()
        data.writeInterfaceToken(descriptor)
        for (arg in args) if (arg == null) data.writeInt(0) else { data.writeInt(1); arg.writeToParcel(data, 0) }
        extra?.let { data.writeInt(it) }
        data.setDataPosition(0)
        val reply = Parcel.obtain()
        // When the call was handled, the reply is rewound and readException rethrows any exception
        // the callback wrote there, so a failing handler fails the test instead of passing
        // silently.
        return callback.transact(code, data, reply, 0).also { if (it) { reply.setDataPosition(0); reply.readException() } }
    }

    @Test
    fun parcelsAreReadBackByTheirCreators() {
        val intent = roundTrip(IntentResult(3, -1, Intent("guide.DONE")), IntentResult.CREATOR)
        assertEquals(listOf(3, -1, "guide.DONE"), listOf(intent.requestCode, intent.resultCode, intent.data.action))

        val list = roundTrip(StringListParcel(arrayListOf("Puji Temple", "Fayu Temple"), "stops"), StringListParcel.CREATOR)
        assertEquals(listOf("Puji Temple", "Fayu Temple"), list.items)
        assertEquals("stops", list.label)
        // Null items and label come back null, not as empty values.
        val noList = roundTrip(StringListParcel(null, null), StringListParcel.CREATOR)
        assertNull(noList.items)
        assertNull(noList.label)

        val result = roundTrip(ResultParcel(2, ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), ResponseDetails()), ResultParcel.CREATOR)
        assertEquals(2, result.attempt)
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, result.status.errorCode)
        assertNotNull(result.details)
    }

    @Test
    fun aSignInResponseIsDeliveredOnTheCallbacksHandler() {
        assertTrue(transact(8, ResultParcel(2, ConnectionResult(ConnectionResult.SUCCESS), ResponseDetails())))
        // Delivery is posted to the handler, so nothing has arrived until the main looper is
        // idled.
        assertTrue(responses.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, responses.single().attempt)
        assertTrue(responses.single().status.isSuccess)
    }

    @Test
    fun otherCodesReadTheirArgumentsAndRefuseLeftoverBytes() {
        assertTrue(transact(3, ConnectionResult(ConnectionResult.SUCCESS), IntentResult(1, 0, null)))
        assertTrue(transact(4, Status(0)))
        // A null argument goes out as a single 0 and still counts as handled.
        assertTrue(transact(6, null))
        assertTrue(transact(7, Status(0), null))
        assertTrue(transact(9, StringListParcel(arrayListOf("scope"), null)))
        // Code 5 is not handled, so transact returns false.
        assertFalse(transact(5))
        // An int left after the Status makes the transaction fail with BadParcelableException,
        // since every byte sent must be read.
        assertThrows(BadParcelableException::class.java) { transact(4, Status(0), extra = 42) }
        shadowOf(Looper.getMainLooper()).idle()
        // Even after idling, none of these codes delivered a response.
        assertTrue(responses.isEmpty())
    }
}
