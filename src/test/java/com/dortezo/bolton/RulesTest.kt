/*
 * Checks, without Android, the rules that the app's Bluetooth work and file pages rely on.
 * BoltBytesCollector joins numbered packets into one message, and BoltBytesListener registration
 * routes each notification by characteristic UUID and byte prefix. PathStack builds and unwinds a
 * folder path above a fixed base, and the BoltFileEntry tests set out where a route or plan counts
 * as playable.
 */
package com.dortezo.bolton

import com.dortezo.bolton.BoltViewModel.BoltFileEntry
import com.dortezo.bolton.BoltViewModel.PathStack
import com.dortezo.bolton.bolt.BoltBT
import com.dortezo.bolton.bolt.BoltBytesCollector
import com.dortezo.bolton.bolt.BoltBytesListener
import com.dortezo.bolton.bolt.FileListingType
import com.dortezo.bolton.bolt.byteArrayOfInts
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, on the JVM alone. */
class RulesTest {

    @Test
    fun collectorAssemblesOutOfOrderPacketsAndRounds() {
        // In these tests a first byte of 4 marks a body packet and 5 the packet that completes a
        // message; the second byte is shared by all packets of one message.
        val collector = BoltBytesCollector(4, 5)
        assertNull(collector.collect(byteArrayOfInts(5, 9, 2, 0x50)))
        assertNull(collector.collect(byteArrayOfInts(4, 9, 1, 0x20, 0x21)))
        // The end packet arrived first, but collect keeps returning null until sequence 0 fills
        // the gap.
        val message = collector.collect(byteArrayOfInts(4, 9, 0, 0x10))!!
        // The result keeps the end packet's first two bytes and a zero sequence, then the payloads
        // in sequence order: 0x10 (sequence 0), 0x20 0x21 (sequence 1), 0x50 (sequence 2).
        assertArrayEquals(byteArrayOfInts(5, 9, 0, 0x10, 0x20, 0x21, 0x50), message)

        // 256 body packets: a full round of 255 (sequence 0..254), then one more at sequence 0.
        for (i in 0 until 256) assertNull(collector.collect(byteArrayOfInts(4, 3, i % 255, i and 0xff)))
        // The 256th body packet reuses sequence 0 (255 % 255) and carries 0xff; the end packet at
        // sequence 1 has no payload and closes all 257 packets.
        val long = collector.collect(byteArrayOfInts(5, 3, 1))!!
        // Dropping the three header bytes leaves the payloads 0..255 in arrival order, so the
        // repeated sequence numbers did not reorder them.
        assertEquals((0 until 256).map { it.toByte() }, long.drop(3))

        // An end packet with no body is the whole message.
        assertArrayEquals(byteArrayOfInts(5, 4, 0, 7), collector.collect(byteArrayOfInts(5, 4, 0, 7)))
    }

    @Test
    fun notificationsReachEveryListenerWhosePrefixStartsTheMessage() = runBlocking {
        val bolt = BoltBT()
        val uuid = UUID.randomUUID()
        // All three listeners share one UUID and differ only in prefix; elsewhere has the same
        // prefix as short but another UUID.
        val short = BoltBytesListener(bolt, uuid, listOf(byteArrayOfInts(1)))
        val long = BoltBytesListener(bolt, uuid, listOf(byteArrayOfInts(1, 2)))
        val other = BoltBytesListener(bolt, uuid, listOf(byteArrayOfInts(1, 3)))
        val elsewhere = BoltBytesListener(bolt, UUID.randomUUID(), listOf(byteArrayOfInts(1)))
        for (listener in listOf(short, long, other, elsewhere)) listener.register()

        // [1, 2, 5] starts with [1] and with [1, 2], so both listeners get the whole message; [1,
        // 3] differs at the second byte.
        bolt.distributor.handleNotification(uuid, byteArrayOfInts(1, 2, 5))
        for (listener in listOf(short, long)) assertArrayEquals(byteArrayOfInts(1, 2, 5), withTimeoutOrNull(100) { listener.receive() })
        // A null from withTimeoutOrNull means nothing arrived within 100 ms.
        for (listener in listOf(other, elsewhere)) assertNull(withTimeoutOrNull(100) { listener.receive() })

        for (listener in listOf(short, long, other)) listener.close()
        // Closing every listener of a UUID removes that UUID's entry from the tree; the other
        // UUID's listener keeps its own.
        assertFalse(bolt.distributor.distributionTree.containsKey(uuid))
        assertTrue(bolt.distributor.distributionTree.containsKey(elsewhere.uuid))
        // A closed listener refuses new bytes.
        assertFalse(short.trySend(byteArrayOfInts(1)))
    }

    @Test
    fun pathStackBuildsPathsAndStopsAtTheBase() {
        val stack = PathStack("/sdcard/")
        // The base itself is not a parent; only pushed folders can be popped.
        assertFalse(stack.hasParent)
        assertEquals("/sdcard/", stack.toString())
        stack.pushDir("rides")
        stack.pushDir("2024")
        // Each pushed name gets a trailing slash; toString puts the base in front.
        assertEquals("rides/2024/", stack.baselessPath)
        assertEquals("/sdcard/rides/2024/", stack.toString())
        assertTrue(stack.popDir())
        assertEquals("/sdcard/rides/", stack.toString())
        assertTrue(stack.popDir())
        // popDir reports false once only the base is left, and the base-free path is then empty.
        assertFalse(stack.popDir())
        assertEquals("", stack.baselessPath)
    }

    @Test
    fun playableRules() {
        val routes = FileListingType.INTERNAL_ROUTES.baseDirectory
        val plans = FileListingType.INTERNAL_PLANS.baseDirectory
        // A .fit file one folder below the routes base is playable.
        val route = BoltFileEntry("Loop.fit", routes + "STRAVA/", false, 10, 0)
        assertTrue(route.isPlayableRoute && route.isPlayable)
        assertEquals(8.toShort(), route.routeCode)
        // With the third argument true, as for "sub", the entry is not playable.
        assertFalse(BoltFileEntry("sub", routes + "STRAVA/", true, 1, 0).isPlayable)
        // The same file directly in the routes base, with no subfolder, is not playable.
        assertFalse(BoltFileEntry("Loop.fit", routes, false, 10, 0).isPlayable)

        val plan = BoltFileEntry("intervals.plan", plans + "3/", false, 10, 0)
        // A .plan file in a numbered folder of the plans base is a plan, not a route.
        assertTrue(plan.isPlayablePlan && !plan.isPlayableRoute)
        // The plan code is the folder number, 3 here.
        assertEquals(3.toByte(), plan.planCode)
        assertFalse(BoltFileEntry("intervals.txt", plans + "3/", false, 10, 0).isPlayable)
        // Folder 3 is accepted and folder 8 is not.
        assertFalse(BoltFileEntry("intervals.plan", plans + "8/", false, 10, 0).isPlayable)
        // fullPath is the folder followed by the name.
        assertEquals(plans + "3/intervals.plan", plan.fullPath)
    }
}
