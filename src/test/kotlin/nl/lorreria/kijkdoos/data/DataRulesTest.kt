/*
 * Checks the plain rules and small stores under the data layer against fixed inputs: category and
 * title parsing, DiskCache ageing and damage handling, typed Prefs, the quarantine of a broken
 * favourites file, and SecureStore. The cache and Prefs tests write into a per-test temp folder.
 * The favourites and SecureStore tests use the shared data folder that TvService.dataDir fixes, so
 * they touch it before anything else reads AppDirs.
 */
package nl.lorreria.kijkdoos.data

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** The rules the data jobs rest on: category and title rules, the disk cache, stored files and secrets. */
class DataRulesTest {
    /**
     * JUnit fills this with a new empty folder for each test, so cache and prefs files never leak
     * between tests.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `category rules rank, filter and group by language`() {
        // A two-letter code before a bar sets the rank: NL and NEDERLAND give 0, BE gives 1, UK
        // gives 2, and DE gives 3. "NL Films" has no bar, so it is not seen as Dutch and also gets
        // 3.
        assertEquals(listOf(0, 0, 1, 2, 3, 3), listOf("NL | Films", "NEDERLAND| Kids", "BE | Films", "UK | Movies", "DE | Filme", "NL Films").map(::categoryRank))
        assertTrue(isAdultCategory("XXX | Adult"))
        assertFalse(isAdultCategory("NL | Films"))
        // A CAM release is dropped from the newest list, but "WEBCAM" is not, so the match is on
        // the word and not on the substring.
        assertTrue(isUnwantedForNewest("EN | CAM releases"))
        assertFalse(isUnwantedForNewest("EN | WEBCAM"))
        assertEquals(listOf("Nederlands", "Engels", "Overig"), listOf("NL | Films", "EN I Movies", "Films").map { languageName(categoryLanguage(it)) })
    }

    @Test
    fun `title rules find the quality and clean the title`() {
        // The superscript ᴴᴰ counts as HD, 4K beats a later HD, and a leading "SD|" beats a 1080P
        // later in the title.
        assertEquals(VideoQuality.HD, videoQuality("Film ᴴᴰ"))
        assertEquals(VideoQuality.UHD_4K, videoQuality("Natuur 4K HD"))
        assertEquals(VideoQuality.SD, videoQuality("SD| Film 1080P"))
        // HDR is not HD, so no quality is found.
        assertNull(videoQuality("Film HDR"))
        // When the title holds no quality, the category name passed as the second argument
        // supplies it.
        assertEquals(VideoQuality.UHD_8K, videoQuality("Film", "NL | 8K Films"))
        assertTrue(VideoQuality.UHD_8K.isUhd)
        assertFalse(VideoQuality.QHD.isUhd)
        // Bracketed tags are removed and the spaces collapse. A title made only of a tag is kept
        // as it is, so it never turns empty.
        assertEquals("Film Twee", "[4K] Film [+] Twee".displayTitle())
        assertEquals("[4K]", "[4K]".displayTitle())
        // The key drops tags, brackets and the ᴴᴰ mark and upper-cases the rest, so quality
        // versions of one film share a key.
        assertEquals("LÉON 1994", qualityFreeKey("[4K] Léon (1994) ᴴᴰ"))
        assertEquals(1994, yearInTitle("Léon (1994)"))
        // 1850 is rejected, so a year is only taken within a plausible film range.
        assertNull(yearInTitle("Film (1850)"))
    }

    @Test
    fun `disk cache serves fresh lists and drops old or broken ones`() = runBlocking {
        // The tile written here and read straight back must match field by field, which checks the
        // JSON round trip.
        val cache = DiskCache(dir)
        val tiles = listOf(Tile("1", "Een", null, "7", 5, "een.nl", 3))
        cache.writeTiles("t2_LIVE_20", tiles)
        assertEquals(tiles, cache.readTiles("t2_LIVE_20"))
        val file = File(dir, "cache_t2_LIVE_20.json")
        // Backdating the file by 7 hours makes the read return null, so the cache's age limit is
        // below that. The file name is "cache_" plus the key plus ".json".
        file.setLastModified(System.currentTimeMillis() - 7 * 3600 * 1000)
        assertNull(cache.readTiles("t2_LIVE_20"))
        cache.writeCategories("cat_LIVE", listOf(Category("20", "NL | Algemeen")))
        // Cutting the JSON short must give null on read, not an exception.
        File(dir, "cache_cat_LIVE.json").writeText("[{\"i\":")
        assertNull(cache.readCategories("cat_LIVE"))
        cache.clear()
        assertFalse(file.exists())
    }

    @Test
    fun `prefs keep typed values and start empty from a broken file, which is put aside`() {
        val file = File(dir, "prefs.json")
        // Each put goes to disk, because a new Prefs on the same file must read back every typed
        // value.
        Prefs(file).apply { putString("server", "http://a"); putBoolean("force_http", false); putLong("pos", 61_000); putInt("volume", 40) }
        Prefs(file).apply {
            assertEquals(listOf("http://a", false, 61_000L, 40), listOf(getString("server"), getBoolean("force_http", true), getLong("pos", 0), getInt("volume", 100)))
            remove("server")
        }
        assertNull(Prefs(file).getString("server"))
        // A file that does not parse gives defaults (7 here) and is renamed to prefs.json.corrupt
        // instead of being overwritten.
        file.writeText("{broken")
        assertEquals(7, Prefs(file).getInt("volume", 7))
        assertTrue(File(dir, "prefs.json.corrupt").exists())
    }

    @Test
    fun `broken favourites file is quarantined at start`() {
        // freshRepo empties the shared data folder and starts Repo, so the broken file written
        // next is read by the second init.
        TvService.freshRepo()
        File(AppDirs.data, "favorites.json").writeText("[{\"type\":\"MOVIES\"}]")
        Repo.init()
        assertTrue(Repo.favorites.isEmpty())
        assertTrue(File(AppDirs.data, "favorites.json.corrupt").exists())
    }

    @Test
    fun `secure store round trip and refusal of damaged text`() {
        // Touching dataDir fixes AppDirs to the test folder before SecureStore uses it.
        TvService.dataDir
        val enc = SecureStore.encrypt("geheim")
        assertNotEquals("geheim", enc)
        assertEquals("geheim", SecureStore.decrypt(enc))
        // Changing the last four characters must make decrypt return null, so tampered text is
        // refused rather than giving garbage. Text without a colon is refused too.
        assertNull(SecureStore.decrypt(enc.dropLast(4) + "AAAA"))
        assertNull(SecureStore.decrypt("zonder-dubbele-punt"))
    }
}
