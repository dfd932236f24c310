/*
 * Lets the user pick a number from 1 to 999 with two hold-to-repeat buttons. A touch down on
 * either button records startTime and starts a Handler runnable that changes value every 200 ms.
 * The steps get bigger the longer the press lasts, and touch up or cancel removes the runnable.
 * Both buttons share startTime and the handler, and value is passed with infoView to
 * Sydalio.setText after each step.
 */
package pro.theboard.common.custom_views

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

class ToggleNumberCounter @JvmOverloads constructor(context: Context, val attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The increment runnable enforces this upper bound, and the decrement runnable keeps the lower
     * bound of 1.
     */
    private val MAX_VALUE = 999
    private lateinit var leftToggleButton: Button
    private lateinit var rightToggleButton: Button
    private lateinit var infoView: TextView
    /**
     * The handler is bound to the looper of the thread that constructs the view, so the runnables
     * run on that thread.
     */
    private val customHandler = android.os.Handler()
    private var startTime: Long = 0
    var value = 1
        private set

    init {
        LinearLayout.inflate(context, R.layout.toggle_number_layout, this)
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        infoView = findViewById(R.id.infoView)
        bindLeftButton()
        bindRightButton()
    }

    private fun bindLeftButton() {
        leftToggleButton = findViewById(R.id.leftToggleButton)
        leftToggleButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event!!.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startTime = SystemClock.uptimeMillis()
                        // Zero delay applies the first step right away. The runnable then reposts
                        // itself every 200 ms until ACTION_UP or ACTION_CANCEL removes it.
                        customHandler.postDelayed(timerDownThread, 0)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        customHandler.removeCallbacks(timerDownThread)
                }
                // Consuming every event keeps the rest of the gesture coming to this listener,
                // including the ACTION_UP that stops the repetition.
                return true
            }
        })
    }

    private fun bindRightButton() {
        rightToggleButton = findViewById(R.id.rightToggleButton)
        rightToggleButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event!!.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startTime = SystemClock.uptimeMillis()
                        customHandler.postDelayed(timerUpThread, 0)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        customHandler.removeCallbacks(timerUpThread)
                }
                return true
            }
        })
    }

    private val timerUpThread = object : Runnable {
        override fun run() {
            // Stops reposting once value has reached the bound. The run that clamps to 999 still
            // reposts, and the next run does nothing.
            if (value < MAX_VALUE) {
                val seconds = (SystemClock.uptimeMillis() - startTime) / 1000
                // The step grows with the time held. After 7 seconds it is 10, so 42 becomes 52,
                // and past 20 seconds it is 500.
                val newValue: Int =
                        if (seconds > 20) 500
                        else if (seconds > 10) 100
                        else if (seconds > 5) 10
                        else 1
                value += newValue
                if (value > MAX_VALUE) value = MAX_VALUE
                Sydalio.setText(infoView, value.toString())
                customHandler.postDelayed(this, 200)
            }
        }
    }

    private val timerDownThread = object : Runnable {
        override fun run() {
            val seconds = (SystemClock.uptimeMillis() - startTime) / 1000
            val newValue: Int =
                    if (seconds > 20) 500
                    else if (seconds > 10) 100
                    else if (seconds > 5) 10
                    else 1
            // Never goes below 1: at value 5 with a step of 10, the result is 1. Unlike the
            // increment runnable, this one keeps reposting at the bound until the button is
            // released.
            value = if (value > newValue) value - newValue else 1

            Sydalio.setText(infoView, value.toString())
            customHandler.postDelayed(this, 200)
        }

    }
}
