/*
 * The base for tests that run the real activities against a local library server. The server
 * starts lazily, once per test JVM, from a temporary library written here, and a shutdown hook
 * stops it. Before each test the two manager singletons are reset. waitFor pumps the main looper
 * until asynchronous work lands. startedBy turns the last started intent into a live activity, and
 * openReader opens a series and waits for its chapters.
 */
package com.renbera.hani

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renbera.hani.homepage.ReaderActivity
import com.renbera.hani.mine.ReadingHistoryManager
import com.renbera.hani.performance.CollectManager
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/**
 * Runs the app against stubs/LibraryServer.java on server_url's port, serving a library written
 * here: s00..s10 (ch1, ch2, two pages each; s03 scores highest), odd (ch1, ch2 without pages,
 * extra) and none (no books).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun resetApp() {
        for (manager in listOf(CollectManager::class.java, ReadingHistoryManager::class.java)) {
            // Sets each manager's static INSTANCE field to null by reflection, so a manager from
            // an earlier test is not reused.
            manager.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        // Reading the lazy property starts the server on first use; later tests reuse the same
        // process.
        server
    }

    fun waitFor(condition: () -> Boolean) {
        // The wait is limited to 20 s. Each round idles the main looper so coroutine continuations
        // and posted UI work run, then sleeps 10 ms so IO threads can progress.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The activity that [from] started last, created from the intent that the app built. */
    fun startedBy(from: Activity): Activity {
        val intent: Intent = shadowOf(from).nextStartedActivity
        // setup() takes the activity through create, start and resume with the intent the app
        // built.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
    }

    fun openReader(seriesId: String, coverUrl: String = ""): ReaderActivity {
        // A plain host Activity lets Robolectric record the intent from ReaderActivity.start
        // instead of launching it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The series id doubles as the title, so history rows and reader titles show the id.
        ReaderActivity.start(host, seriesId, seriesId, coverUrl)
        val reader = startedBy(host) as ReaderActivity
        // Chapter rows exist only after the fetch succeeded and the adapter was set; for a failing
        // series this wait runs into its timeout.
        waitFor { reader.findViewById<RecyclerView>(R.id.rv_chapter).childCount > 0 }
        return reader
    }

    /**
     * This throws when the position is not laid out, so callers lay out or wait first.
     */
    fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    companion object {
        private val server: Process by lazy {
            val library = Files.createTempDirectory("library").toFile()
            // Eleven series, s00 to s10, each with two 2-page books named ch1 and ch2.
            for (i in 0..10) writeSeries(library, "s%02d".format(i), "ch1" to 2, "ch2" to 2)
            // Only s03 gets a score, so it sorts first in the ranking.
            File(library, "s03/series.properties").writeText("score=9.5\n")
            // odd has a page-less middle book, and none has no books; "missing" is never written.
            writeSeries(library, "odd", "ch1" to 2, "ch2" to 0, "extra" to 2)
            File(library, "none").mkdir()
            val process = ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "stubs/LibraryServer.java", library.path, "8090"
            ).inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val deadline = System.currentTimeMillis() + 60_000
            // Polls every 100 ms until the port accepts a connection, for at most 60 s, and fails
            // early if the process has exited.
            while (runCatching { Socket("127.0.0.1", 8090).close() }.isFailure) {
                check(process.isAlive && System.currentTimeMillis() < deadline) { "library server did not start" }
                Thread.sleep(100)
            }
            process
        }

        private fun writeSeries(library: File, name: String, vararg books: Pair<String, Int>) {
            val dir = File(library, name).apply { mkdirs() }
            for ((book, pages) in books) {
                // Each book is a .cbz zip with an info.txt entry followed by pages 1.png to N.png,
                // each a 4x4 image; with 0 pages only info.txt is written.
                ZipOutputStream(File(dir, "$book.cbz").outputStream()).use { zip ->
                    zip.putNextEntry(ZipEntry("info.txt"))
                    for (page in 1..pages) {
                        zip.putNextEntry(ZipEntry("$page.png"))
                        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", zip)
                    }
                }
            }
        }
    }
}
