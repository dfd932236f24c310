/*
 * Gives app screens a shared fragment base that inflates the layout named by getLayoutId, adjusts
 * the activity's app bar and title, and provides a coroutine scope tied to the fragment's
 * lifecycle. onViewCreated saves the app bar's elevation, sets a new one chosen by
 * setupAppBarElevation and then calls initializeViews; onDestroyView puts the saved elevation
 * back. The Job behind coroutineContext is created in onCreate and cancelled in onDestroy, so
 * coroutines are launched between those two calls. setTitle and restorePreviousTitle share
 * storedBarTitle, and setTitle must run first for the restore to have a value.
 */
package pro.theboard.common.base

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import pro.theboard.common.fragments.navigation.fragment_manager.IFragmentDeliver
import pro.theboard.hyvinka.R
import pro.theboard.utils.KeyboardUtil
import pro.theboard.utils.extensions.hideBottomBar
import pro.theboard.utils.extensions.showBottomBar

abstract class BaseFragment : Fragment(), IFragmentDeliver, CoroutineScope {
    /**
     * Holds the app bar elevation from before this fragment changed it; 0f if the activity or its
     * app bar was missing.
     */
    private var savedAppBarElevation = 0f

    protected var storedBarTitle: String? = null
        private set

    private lateinit var job: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A new Job per creation, so coroutines launched through this scope are tied to this
        // fragment instance.
        job = Job()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Cancels all running coroutines and then swaps in a fresh Job, so coroutines launched
     * afterwards still run.
     */
    fun cancelJob() {
        job.cancel()
        job = Job()
    }

    protected fun isJobNotActive(): Boolean {
        return job.isCancelled || job.isCompleted
    }

    override fun receiveResult(bndl: Bundle?) {}

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    /** The fragment's view; only while it has one. */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        handleAppBarElevation()
        initializeViews()
    }

    override fun onDestroyView() {
        activity?.findViewById<AppBarLayout>(R.id.appBarLayout)?.elevation = savedAppBarElevation

        super.onDestroyView()
    }

    protected open fun handleAppBarElevation() {
        savedAppBarElevation = activity?.findViewById<AppBarLayout>(R.id.appBarLayout)?.elevation ?: 0f

        // When true, elevation becomes the corner_radius dimension converted to pixels, otherwise
        // the app bar is flattened to 0.
        if (setupAppBarElevation()) {
            activity?.findViewById<AppBarLayout>(R.id.appBarLayout)?.elevation =
                    resources.getDimension(R.dimen.corner_radius)
        } else {
            activity?.findViewById<AppBarLayout>(R.id.appBarLayout)?.elevation = 0f
        }
    }

    protected fun setTitle(title: String?) {
        // Does nothing while detached or for a null or empty title, so storedBarTitle keeps its
        // earlier value.
        if (activity != null && !title.isNullOrEmpty()) {
            // Ends up as an empty string when the activity is not an AppCompatActivity or has no
            // custom title TextView.
            storedBarTitle =
                    if (activity is AppCompatActivity) {
                        (activity as AppCompatActivity).supportActionBar?.customView
                                ?.findViewById<TextView>(R.id.activityTitle)?.text?.toString() ?: ""
                    } else {
                        ""
                    }

            activity?.title = title
        }
    }

    protected fun restorePreviousTitle() {
        activity?.title = storedBarTitle
    }

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main


    protected open fun initializeViews() {}

    protected open fun setupAppBarElevation(): Boolean = true

    /**
     * The getter builds a new listener on each access. It hides the bottom bar while the soft
     * keyboard is open and shows it again when the keyboard closes.
     */
    protected val keyboardListener: KeyboardUtil.KeyboardHelper.SoftKeyboardStateListener
        get() = object : KeyboardUtil.KeyboardHelper.SoftKeyboardStateListener {
            override fun onSoftKeyboardOpened(keyboardHeightInPx: Int) {
                this@BaseFragment.activity?.apply {
                    hideBottomBar()
                }
            }

            override fun onSoftKeyboardClosed() {
                this@BaseFragment.activity?.apply {
                    showBottomBar()
                }
            }
        }

    protected open fun onSoftKeyboardClosed() {
        activity?.apply {
            showBottomBar()
        }
    }
}
