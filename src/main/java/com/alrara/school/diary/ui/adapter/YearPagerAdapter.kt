/*
 * Shows one page per term of a year in a pager, where each page holds the term's entries (through
 * TermAdapter), a pull-to-refresh control and the term's summary marks. Binding a page may start a
 * term update in the shared diaryStorage and registers two closures there, one for update results
 * and one for changes to the updating state. The adapter also keeps its own copies of those
 * closures, so onViewRecycled can drop a single page's pair and cleanupListeners can drop
 * everything the adapter still holds. cleanupListeners is meant to run once the adapter is no
 * longer used, because storage otherwise keeps calling into its old views.
 */
package com.alrara.school.diary.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alrara.school.diary.DiaryStorage
import com.alrara.school.diary.R
import com.alrara.school.diary.data.Term
import com.alrara.school.diary.data.TermIdent
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.diaryStorage
import com.alrara.school.diary.prefs
import com.alrara.school.diary.ui.fragment.DiaryFragment
import com.alrara.school.diary.ui.view.DividerViewExceptLast
import com.alrara.school.diary.user.User
import com.google.android.material.chip.Chip
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.snackbar.Snackbar

class YearPagerAdapter(
    val year: Year,
    val user: User,
    val context: Context,
    val fragmentManager: FragmentManager,
    val fragment: DiaryFragment
) : RecyclerView.Adapter<YearPagerAdapter.ViewHolder>() {
    val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Nullable because the lookup can fail; onBindViewHolder unwraps it with !! when it adds the
     * divider.
     */
    val dividerDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.custom_divider)
    /**
     * Mirrors the result listeners this adapter has added to diaryStorage and not yet removed in
     * onViewRecycled.
     */
    val updateTermResultCallbacks = ArrayList<((DiaryStorage.UpdateTermResult) -> Unit)>()
    val termUpdatingStateCallbacks = ArrayList<((Term) -> Unit)>()

    /**
     * Only the page whose term ident equals this value gets true as TermAdapter's last argument.
     */
    var currentTerm: TermIdent? = year.defaultTerm
    /**
     * A snapshot of year.terms that sets the page count and order; only yearStructureWasChanged
     * refreshes it.
     */
    var terms: List<Term> = year.terms

    /**
     * Looks up the page's views once per inflation; the two listener fields hold the closures from
     * the latest bind and are null after a recycle.
     */
    class ViewHolder(
        val view: View
    ) : RecyclerView.ViewHolder(view) {
        val recylerView: RecyclerView = view.findViewById(R.id.listPageRecyclerView)
        val chip: Chip = view.findViewById(R.id.dayChip)
        val scrollRefresh: SwipeRefreshLayout = view.findViewById(R.id.listPageScrollRefresh)
        val cardViewRoot: CardView = view.findViewById(R.id.listPageCardView)

        val summaryAvgMark: TextView = cardViewRoot.findViewById(R.id.summaryAvgMark)
        val summaryFinalAvgMark: TextView = cardViewRoot.findViewById(R.id.summaryAvgFinalMark)

        var termUpdateListener: ((DiaryStorage.UpdateTermResult) -> Unit)? = null
        var termUpdatingStateListener: ((Term) -> Unit)? = null
    }

    /**
     * Takes the term list and default term from year again and rebinds every page, because the
     * number and order of pages may have changed.
     */
    fun yearStructureWasChanged() {
        currentTerm = year.defaultTerm
        terms = year.terms
        notifyDataSetChanged()
    }

    /**
     * Lambdas compare by identity, so removeAll takes out only the closures this adapter
     * registered and leaves other registrants in storage.
     */
    fun cleanupListeners() {
        diaryStorage.updateTermResultCallbacks.removeAll(updateTermResultCallbacks)
        diaryStorage.termUpdatingStateCallbacks.removeAll(termUpdatingStateCallbacks)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Times the inflation and prints how long it took.
        val m = System.currentTimeMillis()
        val view = inflater.inflate(R.layout.list_page, parent, false)
        val holder = ViewHolder(view)
        holder.cardViewRoot.visibility = View.VISIBLE
        holder.scrollRefresh.setColorSchemeColors(fragment.themeColor)
        // Hides the share chip in this layout, since a term page does not offer sharing.
        holder.view.findViewById<Chip>(R.id.shareChip).visibility = View.GONE
        println("createViewHolder took ${System.currentTimeMillis() - m}")
        return holder
    }

    override fun getItemCount(): Int = terms.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val term = terms[position]
        // The update runs through diaryStorage, and its result comes back through
        // termUpdateListener, which is registered further down.
        if (term.needToUpdate()) {
            diaryStorage.updateTerm(term, user)
        }
        holder.chip.isChipIconVisible = false
        holder.chip.text = term.ident.name

        // Converts 8 dp to pixels, so a density of 2.0 gives a 16 px corner radius.
        val cornerRadius = 8.0f * context.resources.displayMetrics.density
        holder.chip.shapeAppearanceModel = ShapeAppearanceModel()
            .toBuilder()
            .setAllCorners(CornerFamily.ROUNDED, cornerRadius)
            .build()

        val adapter = TermAdapter(user, term, context, fragmentManager, term.ident == currentTerm)
        holder.recylerView.apply {
            layoutManager = LinearLayoutManager(context).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            // Requires the custom_divider drawable to resolve. A null drawable throws here. Added on
            // the first bind of this holder only.
            if (itemDecorationCount == 0) addItemDecoration(DividerViewExceptLast(dividerDrawable!!, context))
            this.adapter = adapter
            // Turns off nested scrolling so the inner list does not start its own scrolling inside
            // the page.
            isNestedScrollingEnabled = false
        }

        // A page bound while its term is already updating shows the spinner straight away instead
        // of waiting for the next state callback.
        holder.scrollRefresh.isRefreshing = term.isUpdating
        holder.scrollRefresh.setOnRefreshListener {
            // The guard stops a pull from starting a second update while one is still running.
            if (!term.isUpdating) diaryStorage.updateTerm(term, user)
        }

        // Storage calls this for every term's result, so the term check keeps one page from taking
        // another page's data.
        holder.termUpdateListener = { updateResult ->
            if(updateResult.term == term) {
                if (updateResult.success) {
                    holder.summaryAvgMark.text = term.summaryAvgMark
                    holder.summaryFinalAvgMark.text = term.summaryFinalAvgMark
                    adapter.termWasUpdated()
                } else {
                    // A failure is shown only when it has a non-blank message and the
                    // hide_load_errors preference is off; if the fragment has no activity, nothing
                    // is shown.
                    if (updateResult.errorMessage.isNotBlank() && !prefs.getBoolean("hide_load_errors", false))
                        fragment.activity?.let {
                            Snackbar.make(
                                it.findViewById(android.R.id.content),
                                updateResult.errorMessage, Snackbar.LENGTH_SHORT
                            ).show()
                        }
                }
            } else if (updateResult.term.ident.name == "54" && updateResult.term.ident.code == "1488")
                yearStructureWasChanged()
        }
        // Keeps the spinner in step with the term's updating flag, and only for this page's term.
        holder.termUpdatingStateListener = {
            if (it == term) holder.scrollRefresh.isRefreshing = term.isUpdating
        }
        // Each bind registers a new pair of listeners with the shared storage, and the same pair
        // is also kept in this adapter's own lists so cleanupListeners can later remove exactly
        // what this adapter added. onViewRecycled removes the pair again.
        diaryStorage.updateTermResultCallbacks.add(holder.termUpdateListener!!)
        diaryStorage.termUpdatingStateCallbacks.add(holder.termUpdatingStateListener!!)
        updateTermResultCallbacks.add(holder.termUpdateListener!!)
        termUpdatingStateCallbacks.add(holder.termUpdatingStateListener!!)
        // Fills the summaries from the term's current values so the page is not empty before any
        // update result arrives.
        holder.summaryAvgMark.text = term.summaryAvgMark
        holder.summaryFinalAvgMark.text = term.summaryFinalAvgMark
    }

    /**
     * Removes the holder's pair of listeners from this adapter and from storage, so a page that
     * now shows another term is no longer updated with the earlier one.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        updateTermResultCallbacks.remove(holder.termUpdateListener!!)
        termUpdatingStateCallbacks.remove(holder.termUpdatingStateListener!!)
        diaryStorage.updateTermResultCallbacks.remove(holder.termUpdateListener!!)
        diaryStorage.termUpdatingStateCallbacks.remove(holder.termUpdatingStateListener!!)
        holder.termUpdateListener = null
        holder.termUpdatingStateListener = null
    }
}
