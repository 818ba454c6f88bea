/*
 * Checks the DAO's query rules against the real database under Robolectric: the history stream's
 * newest-first order and 1000-row cap, insert by id 0 or by an existing id, deletion by id, and
 * favourite-device order. Each check writes rows, then reads a single Flow emission with first()
 * inside runBlocking.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import com.example.data.AllShareDatabase
import com.example.data.FavoriteDeviceEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AllShareDaoTest {
    @get:Rule val freshDatabase = FreshDatabaseRule()
    /**
     * This is a getter, so every use calls getInstance again instead of holding one DAO for the
     * whole test.
     */
    private val dao get() = AllShareDatabase.getInstance(ApplicationProvider.getApplicationContext()).dao()

    @Test
    fun historyEmitsTheNewestThousandRows() = runBlocking {
        (1..1005).forEach { dao.insertHistory(historyRow("f$it.bin", timestamp = it.toLong())) }
        // Timestamps run from 1 to 1005. The 1000-row newest-first cap keeps 1005 down to 6, so
        // rows 1 to 5 are dropped.
        val rows = dao.observeHistory().first()
        assertEquals(1000, rows.size)
        assertEquals(listOf(1005L, 1004L), rows.take(2).map { it.timestamp })
        assertEquals(6L, rows.last().timestamp)
    }

    @Test
    fun idZeroAddsARowAndAnExistingIdReplacesIt() = runBlocking {
        dao.insertHistory(historyRow("a.bin"))
        dao.insertHistory(historyRow("b.bin"))
        val ids = dao.observeHistory().first().map { it.id }.sorted()
        // Rows inserted with the default id 0 get generated ids, and on a fresh table those are 1
        // and 2.
        assertEquals(listOf(1L, 2L), ids)
        // Inserting with id 1 replaces a.bin instead of adding a third row.
        dao.insertHistory(historyRow("a2.bin", id = 1))
        assertEquals(setOf("a2.bin", "b.bin"), dao.observeHistory().first().map { it.fileName }.toSet())
        dao.deleteHistoryById(2)
        // Deleting an id that does not exist is expected to pass quietly and change nothing.
        dao.deleteHistoryById(99)
        assertEquals(listOf("a2.bin"), dao.observeHistory().first().map { it.fileName })
    }

    @Test
    fun favouritesComeFirstThenNewestAndDeleteByIp() = runBlocking {
        dao.upsertFavoriteDevice(FavoriteDeviceEntity("127.0.0.1", "lama", "NSD mDNS", isFavorite = false, lastConnectedAt = 5))
        dao.upsertFavoriteDevice(FavoriteDeviceEntity("127.0.0.2", "fav-lama", "NSD mDNS", isFavorite = true, lastConnectedAt = 1))
        dao.upsertFavoriteDevice(FavoriteDeviceEntity("127.0.0.3", "fav-baru", "NSD mDNS", isFavorite = true, lastConnectedAt = 3))
        dao.upsertFavoriteDevice(FavoriteDeviceEntity("127.0.0.4", "baru", "NSD mDNS", isFavorite = false, lastConnectedAt = 9))
        // Favourites come first, and each group is ordered by lastConnectedAt descending: fav-baru
        // (3) before fav-lama (1), and baru (9) before lama (5).
        assertEquals(listOf("fav-baru", "fav-lama", "baru", "lama"), dao.observeFavoriteDevices().first().map { it.deviceName })
        dao.deleteFavoriteDevice("127.0.0.3")
        assertEquals(listOf("fav-lama", "baru", "lama"), dao.observeFavoriteDevices().first().map { it.deviceName })
    }
}
