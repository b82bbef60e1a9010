package account

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.AppDriver
import com.bluelinelabs.conductor.Controller
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.Assert.assertTrue
import core.R as CoreR

/**
 * What the account and session tests do on the screens: the pager on one of its pages, taps on a
 * shown text, and what the top screen shows.
 */
object Taps {
    /** The pager, as it opens after sign-in, turned to [page] (1 active sessions, 2 account). */
    fun pager(page: Int): Activity {
        val pager = AppDriver.launch(PagerActivity::class.java)
        val pages = pager.findViewById<ViewPager2>(CoreR.id.pager)
        assertTrue(AppDriver.idleUntil { pages.adapter != null })
        pages.setCurrentItem(page, false)
        return pager
    }

    /** The account page's entry [title] tapped: the controller activity it opens. */
    fun fromAccount(title: String): Activity {
        val pager = pager(2)
        assertTrue(AppDriver.idleUntil { (pager.findViewById<RecyclerView>(R.id.accountMenu)?.childCount ?: 0) > 0 })
        tap(pager.findViewById<View>(R.id.accountMenu), title)
        return AppDriver.followStartedActivity()!!
    }

    fun top(a: Activity) = AppDriver.topController(a)?.javaClass?.simpleName

    fun view(a: Activity) = (AppDriver.topController(a) as Controller).view!!

    fun list(a: Activity, id: Int) = view(a).findViewById<RecyclerView>(id)

    /** Every text shown under [v]. */
    fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString())
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    fun shows(root: View, text: String) = texts(root).any { it.contains(text) }

    /** Taps the view that shows [text] (or the nearest one around it that takes taps). */
    fun tap(root: View, text: String) {
        var v: View = AppDriver.withText(root, text).first { it.isShown }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }
}
