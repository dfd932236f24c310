/*
 * Shows the rewards a player has just earned in a dialog. The fragment inflates its layout, reads
 * the earned achievements and levels from its arguments, and passes both lists to RewadsAdapter as
 * one scrolling list. The continue button closes the dialog, and the close is passed on to a
 * parent fragment that listens for it.
 */
package pro.theboard.common.sdp_leaderboard.popup

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lapioworks.cards.R

import kotlinx.android.synthetic.main.fragment_dialog_achievements.view.*

import pro.theboard.network.data.models.gamification.rewards.Achievements
import pro.theboard.network.data.models.gamification.rewards.CompletedAchievements
import pro.theboard.network.data.models.gamification.rewards.CompletedLevel
import pro.theboard.network.data.models.gamification.rewards.Levels

class AchievementsDialogFragment: DialogFragment() {

  companion object {
    @JvmField
    var TAG = "gam_dial_achievements"
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_dialog_achievements, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Both lists are read under the TAG keys of Achievements and Levels. Missing arguments or a
    // missing key give an empty list, so the adapter always gets non-null lists.
    val achievements = arguments?.getParcelableArrayList<CompletedAchievements>(Achievements.TAG) ?: arrayListOf<CompletedAchievements>()
    val levels = arguments?.getParcelableArrayList<CompletedLevel>(Levels.TAG) ?: arrayListOf<CompletedLevel>()

    this.view!!.rewardsRecycler.layoutManager = LinearLayoutManager(context)
    this.view!!.rewardsRecycler.adapter = RewadsAdapter(achievements, levels)

    this.view!!.contunieBtn.setOnClickListener {
      dismiss()
    }
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // The dismissal is forwarded only when a parent fragment implements OnDismissListener.
    // onDismiss runs for every way the dialog closes, so the parent hears about it even when the
    // button is not used.
    if (parentFragment is DialogInterface.OnDismissListener) {
      (parentFragment as DialogInterface.OnDismissListener).onDismiss(dialog)
    }
  }
}
