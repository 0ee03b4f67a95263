/*
 * Drives ExampleHostActivity headlessly under Robolectric. In the Compose phase it finds semantics
 * nodes by their text or bracketed description and invokes their OnClick and SetText actions. In
 * the View phase it opens the activity the button's intent names and works through its views by
 * id. After each send it polls until the screen stops changing, using the last/sameFor state that
 * steady shares across both phases. Results go to report.txt, and a PNG is written per screen.
 */
package io.github.fensano.chat_sdk.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.recyclerview.widget.RecyclerView
import io.github.fensano.chat_sdk.R
import io.github.fensano.chat_sdk.TestBackend
import io.github.fensano.chat_sdk.TestBackend.Companion.waitUntil
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Runs [ExampleHostActivity] under Robolectric (the host here): sends each message of
 * -Dexample.messages (separated by '|') to the in-screen chat, then to the full-screen chat, prints
 * what each screen shows to target/example/report.txt and writes target/example/in-screen.png and
 * full-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    /**
     * Blank pieces are dropped; for example, "Hi||Bye" gives ["Hi", "Bye"].
     */
    private val messages = System.getProperty("example.messages", "Any pizza nearby?").split('|').filter { it.isNotBlank() }

    @Test
    fun run() {
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        val root = TestBackend.composeRoot(host.window.decorView)!!
        // Unmerged nodes (true), so texts inside buttons are seen separately.
        fun labels() = labels(root.semanticsOwner.getAllSemanticsNodes(true))
        // first throws if nothing matches, which is why click settles on the label before calling
        // this.
        fun node(label: String) = root.semanticsOwner.getAllSemanticsNodes(true).first { node ->
            labels(listOf(node)).any { it == label || it == "[$label]" }
        }
        // Each poll forces measure and layout, so pending recompositions land before done() is
        // checked.
        fun settle(what: String, done: () -> Boolean) = waitUntil(what, 30_000) { root.measureAndLayoutForTest(); done() }
        fun click(label: String) {
            settle(label) { labels().any { it == label || it == "[$label]" } }
            node(label).config[SemanticsActions.OnClick].action!!.invoke()
        }

        // Opens the conversation so the composer and message list appear.
        click("Talk with the assistant")
        for (message in messages) {
            // The composer is found as the node that offers SetText.
            settle("input") { root.semanticsOwner.getAllSemanticsNodes(true).any { it.config.contains(SemanticsActions.SetText) } }
            root.semanticsOwner.getAllSemanticsNodes(true).first { it.config.contains(SemanticsActions.SetText) }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(message))
            click("Send")
            // The sent text must show exactly once, and the labels must then stay unchanged for 50
            // polls (see steady).
            settle("in-screen reply to \"$message\"") { labels().count { it == message } == 1 && steady(labels()) }
        }
        report("=== In-screen chat (ChatBot) shows:")
        labels().forEach { report("  $it") }
        host.events.forEach { report("  host got: $it") }
        snapshot(host, "in-screen")

        click("Open full-screen chat")
        // Robolectric records the started intent instead of launching it, so the activity is built
        // here from that intent.
        val intent = shadowOf(host).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val chat = Robolectric.buildActivity(activityClass, intent).setup().get()
        val input = chat.requireViewById<EditText>(R.id.etMessage)
        val list = chat.requireViewById<RecyclerView>(R.id.recyclerMessages)
        fun rows() = TestBackend.rowTexts(list)
        waitUntil("full-screen chat", 30_000) { input.isShown }
        input.requestFocus()
        for (message in messages) {
            // At least two new rows are expected per message: the user's message and the reply.
            val before = list.adapter!!.itemCount
            input.setText(message)
            chat.requireViewById<View>(R.id.btnSend).performClick()
            waitUntil("full-screen reply to \"$message\"", 30_000) { list.adapter!!.itemCount >= before + 2 && steady(rows()) }
        }
        // Connection state is read back from the status dot's tint and compared with the
        // configured connected colour.
        val connected = chat.requireViewById<View>(R.id.vStatus).backgroundTintList?.defaultColor == host.config.chatColors.statusConnectedColor.toInt()
        report("=== Full-screen chat (ChatActivity) shows: ${chat.requireViewById<TextView>(R.id.tvTitle).text}, status ${if (connected) "connected" else "disconnected"}")
        rows().forEach { report("  $it") }
        snapshot(chat, "full-screen")
    }

    /** What the nodes show: their texts, and their descriptions in brackets. */
    private fun labels(nodes: List<SemanticsNode>) = nodes.flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
    }

    /**
     * Created and emptied each time the test class is instantiated, so every run starts a fresh
     * report.
     */
    private val reportFile = File("target/example/report.txt").apply { parentFile!!.mkdirs(); writeText("") }

    private fun report(line: String) = reportFile.appendText(line + "\n")

    /**
     * Carried over from one wait to the next; sameFor drops back to 0 whenever the list differs
     * from the one before.
     */
    private var last: List<String> = emptyList()
    private var sameFor = 0

    /** True once [now] has not changed for 50 looks in a row (the typing of a reply has ended). */
    private fun steady(now: List<String>): Boolean {
        // The first call that equals the previous list gives 1, so 50 equal calls in a row after a
        // change are needed.
        sameFor = if (now == last) sameFor + 1 else 0
        last = now
        return sameFor >= 50
    }

    private fun snapshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // NATIVE graphics mode lets draw() put real pixels into this bitmap, which has the decor
        // view's size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/example/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        report("  picture: ${file.path}")
    }
}
