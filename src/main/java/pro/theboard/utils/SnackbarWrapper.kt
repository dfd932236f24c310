/*
 * Wraps a top snackbar so that a single touch listener on the whole snackbar view both fires its
 * action and swipes it away. setAction stores the listener and makes the action button
 * non-clickable, and show installs the touch listener. On release, that listener either slides the
 * view out sideways when the gesture is fast enough, or fires the stored listener when the release
 * lands right of the button's left edge. The slide-out hides the view, sends an analytics event
 * and dismisses the snackbar.
 */
package pro.theboard.utils

import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView

import com.androidadvance.topsnackbar.TSnackbar
import com.lapioworks.cards.R

import pro.theboard.BoardApp
import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.storage.Account

class SnackbarWrapper(view: View, text: String, val duration: Int = -1) {

	private var snackbar = TSnackbar.make(view, text, duration)

	private var downX = 0f
	private var downY = 0f
	/**
	 * Holds the action button's x, cached on the first touch; 0 means it has not been read yet.
	 */
	private var buttonStartX = 0f
	private var onClickListener: View.OnClickListener? = null

	fun show() {
		setupCancelAnimationOnTouch()
		snackbar.show()
	}

	fun setDuration(duration: Int) {
		snackbar.setDuration(duration)
	}

	fun setCallback(callbac: TSnackbar.Callback) {
		snackbar.setCallback(callbac)
	}

	fun dismiss() {
		snackbar.dismiss()
	}

	fun setAction(str: String, onClickListener: View.OnClickListener) {
		snackbar.setAction(str, onClickListener)
		this.onClickListener = onClickListener
		val button = snackbar.view.findViewById<View>(R.id.snackbar_action)
		// With the button's own clicks turned off, the touch listener installed by show is the
		// only path to onClickListener.
		button.isClickable = false
	}

	fun setAction(stringRes: Int, onClickListener: View.OnClickListener) {
		snackbar.setAction(stringRes, onClickListener)
		this.onClickListener = onClickListener
		val button = snackbar.view.findViewById<View>(R.id.snackbar_action)
		button.isClickable = false
	}

	fun setBackgroundColor(color: Int) {
		val layout = snackbar.view
		layout.setBackgroundColor(color)
	}

	fun setBackgroundColorRes(colorRes: Int) {
		setBackgroundColor(ContextCompat.getColor(BoardApp.context, colorRes))
	}

	fun setTextColor(color: Int) {
		val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
		textView?.setTextColor(color)
	}

	fun setTextColorRes(colorRes: Int) {
		setTextColor(ContextCompat.getColor(BoardApp.context, colorRes))
	}

	fun setActionTextColor(color: Int) {
		snackbar.setActionTextColor(color)
	}

	fun setActionTextColorRes(colorRes: Int) {
		setActionTextColor(ContextCompat.getColor(BoardApp.context, colorRes))
	}

	private fun setupCancelAnimationOnTouch() {
		if (snackbar.view == null) {
			return
		}
		snackbar.view.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(view: View, event: MotionEvent): Boolean {
				// The value is read inside the touch handler, after layout has positioned the
				// button, and a button sitting at x 0 is re-read on every event.
				if (buttonStartX.toInt() == 0) {
					buttonStartX = snackbar.view.findViewById<View>(R.id.snackbar_action).x
				}
				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						downX = event.rawX
						downY = event.rawY
					}
					MotionEvent.ACTION_UP -> {
						val deltaX = event.rawX - downX
						val deltaY = event.rawY - downY
						val velocity = ApplicationUtil.calculateVelocity(deltaX, deltaY, event.eventTime, event.downTime)
						// Velocity is derived from the movement between down and up and the
						// gesture's elapsed time, and a value of 1 or more counts as a swipe.
						val triggered = velocity >= 1
						if (triggered) {
							// A leftward swipe (negative deltaX) runs slideOutLeft, which slides
							// the view to -width. A rightward swipe slides it to +width.
							if (deltaX < 0) {
								slideOutLeft(view)
							} else {
								slideOutRight(view)
							}
						} else if (buttonStartX < event.rawX && onClickListener != null){
							onClickListener!!.onClick(view)
						}
					}
				}
				// Returning true consumes every event, so the snackbar's own touch handling never
				// sees them.
				return true
			}
		})
	}

	/**
	 * Animates the snackbar view from its current x to one view width to the right over 300 ms,
	 * then hides and dismisses it.
	 */
	private fun slideOutRight(view: View) {
		val v = snackbar.view
		val animation = TranslateAnimation(v.x,
			v.width.toFloat(), 0f, 0f)
		animation.duration = 300
		// fillAfter keeps the view at its end position until the end callback hides it, so it does
		// not jump back.
		animation.fillAfter = true
		animation.setAnimationListener(object: Animation.AnimationListener {
			override fun onAnimationRepeat(animation: Animation) {}

			override fun onAnimationStart(animation: Animation) {}

			override fun onAnimationEnd(animation: Animation) {
				v.visibility = View.GONE
				AnaliticsEventHelper().forceUpdateSoftHidePopup(11, Account.getAccountSettings().supportedVersion.version)
				snackbar.dismiss()
			}
		})
		v.startAnimation(animation)
	}

	/**
	 * Mirrors slideOutRight but ends at minus one width.
	 */
	private fun slideOutLeft(view: View) {
		val v = snackbar.view
		val animation = TranslateAnimation(v.x,
			-v.width.toFloat(), 0f, 0f)
		animation.duration = 300
		animation.fillAfter = true
		animation.setAnimationListener(object: Animation.AnimationListener {
			override fun onAnimationRepeat(animation: Animation) {}

			override fun onAnimationStart(animation: Animation) {}

			override fun onAnimationEnd(animation: Animation) {
				v.visibility = View.GONE
				AnaliticsEventHelper().forceUpdateSoftHidePopup(11, Account.getAccountSettings().supportedVersion.version)
				snackbar.dismiss()
			}
		})
		v.startAnimation(animation)
	}
}
