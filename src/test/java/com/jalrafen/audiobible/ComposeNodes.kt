package com.jalrafen.audiobible

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/**
 * Reads and drives Compose content under a view as a user would, through its semantics (the test
 * class path has no Compose test library): what text it shows, clicking a node, typing into a field.
 */
object ComposeNodes {
    /** The Compose nodes under view, in drawing order, unmerged. */
    @JvmStatic
    fun nodes(view: View): List<SemanticsNode> = ArrayList<SemanticsNode>().also { nodes(view, it) }

    private fun nodes(view: View, out: MutableList<SemanticsNode>) {
        if (view is ViewRootForTest) {
            view.measureAndLayoutForTest()
            collect(view.semanticsOwner.unmergedRootSemanticsNode, out)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) nodes(view.getChildAt(i), out)
    }

    private fun collect(node: SemanticsNode, out: MutableList<SemanticsNode>) {
        out.add(node)
        node.children.forEach { collect(it, out) }
    }

    /** The text the node shows ("" for none). */
    @JvmStatic
    fun text(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    private fun subtree(node: SemanticsNode): String = (listOf(text(node)) + node.children.map(::subtree)).joinToString(" ")

    /** All text shown under view, one entry per node that shows some. */
    @JvmStatic
    fun texts(view: View): List<String> = nodes(view).map(::text).filter { it.isNotEmpty() }

    /** Clicks the innermost clickable node whose subtree shows text. */
    @JvmStatic
    fun click(view: View, text: String) {
        val all = nodes(view)
        val shown = all.filter { text(it) == text }
        val target = all.lastOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && shown.any { isWithin(it, n) } }
            ?: throw AssertionError("nothing clickable shows \"$text\" in ${texts(view)}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Clicks the n-th (from 0) clickable node that shows no text, such as a colour swatch. */
    @JvmStatic
    fun clickUnlabelled(view: View, n: Int) {
        val all = nodes(view)
        all.filter { it.config.getOrNull(SemanticsActions.OnClick) != null && subtree(it).isBlank() }[n]
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The Compose view under root (the first one). */
    @JvmStatic
    fun host(root: View): View = if (root is ViewRootForTest) root else
        (0 until ((root as? ViewGroup)?.childCount ?: 0)).asSequence().mapNotNull { i -> runCatching { host((root as ViewGroup).getChildAt(i)) }.getOrNull() }.firstOrNull()
            ?: throw AssertionError("no Compose view")

    /** Where the node showing text lies in its Compose view. */
    @JvmStatic
    fun bounds(view: View, text: String): android.graphics.Rect {
        val b = nodes(view).first { text(it) == text }.boundsInRoot
        return android.graphics.Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt())
    }

    /** Types into the text field that has the label (or now shows) text. */
    @JvmStatic
    fun type(view: View, label: String, value: String) {
        val all = nodes(view)
        val field = all.firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null && subtree(it).contains(label) }
            ?: throw AssertionError("no field \"$label\" in ${texts(view)}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    private fun isWithin(node: SemanticsNode, ancestor: SemanticsNode): Boolean {
        var n: SemanticsNode? = node
        while (n != null) {
            if (n.id == ancestor.id) return true
            n = n.parent
        }
        return false
    }
}
