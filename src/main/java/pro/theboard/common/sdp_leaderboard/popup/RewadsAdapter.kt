/*
 * Flattens earned achievements and levels into one RecyclerView list, with a header row before
 * each group that has entries. The constructor builds the list once. getItemViewType tells headers
 * from entries by the wrapper's flag, onCreateViewHolder picks the matching row layout, and
 * onBindViewHolder casts the wrapped value to the type that flag implies. Achievement rows always
 * come before level rows.
 */
package pro.theboard.common.sdp_leaderboard.popup

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import com.squareup.picasso.Picasso

import pro.theboard.network.data.models.gamification.rewards.CompletedAchievements
import pro.theboard.network.data.models.gamification.rewards.CompletedLevel
import pro.theboard.utils.extensions.inflate

class RewadsAdapter(achievements: ArrayList<CompletedAchievements>, levels: ArrayList<CompletedLevel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  companion object {
    private const val SECTION = 0
    private var CONTENT = 1
  }

  /**
   * Holds headers and entries in display order. For 2 achievements and 1 level it becomes
   * [achievement header, A1, A2, level header, L1], and getItemCount returns 5.
   */
  private val rewards: MutableList<RewardWrapper> = mutableListOf()

  /**
   * Both header titles are resolved once, when the adapter is built, and are reused for every
   * bind.
   */
  private val achievTitle = Sydalio.getString(
    R.string.leaderboard_reward_achievement_granted_hint,
    ""
  )
  private val levelTitle = Sydalio.getString(
    R.string.leaderboard_reward_new_level_hint,
    ""
  )

  init {
    // each reward type gets a single section header before its entries
    achievements.forEach {
      // RewardWrapper is a data class, so contains compares by value and the header is added only
      // on the first achievement. With no achievements the loop never runs and no header appears.
      with(RewardWrapper(achievTitle, true)) {
        if (!rewards.contains(this)) {
          rewards.add(this)
        }
      }
      // Achievement entries keep RewardData's default black tint. Only level entries pass their
      // own colour from getColor.
      rewards.add(
        RewardWrapper(
          RewardData(
            it.name,
            description = it.description,
            imgUrl = it.imgUrl
          ),
          false
        )
      )
    }
    levels.forEach {
      with(RewardWrapper(levelTitle, true)) {
        if (!rewards.contains(this)) {
          rewards.add(this)
        }
      }
      rewards.add(
        RewardWrapper(
          RewardData(
            it.name, it.getColor(), it.description,
            imgUrl = it.imgUrl
          ),
          false
        )
      )
    }
  }

  override fun getItemViewType(position: Int): Int {
    return if (rewards[position].isSection) SECTION else CONTENT
  }

  override fun onCreateViewHolder(container: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    if (viewType == SECTION) {
      return SectionViewHolder(container.inflate(R.layout.item_reward_dialog_section))
    } else {
      return ContentViewHolder(container.inflate(R.layout.item_reward_dialog_content))
    }
  }

  override fun getItemCount(): Int {
    return rewards.size
  }

  override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
    val item = rewards[position]
    // The casts rely on the rule kept in init: section wrappers hold a String and content wrappers
    // hold a RewardData.
    when (getItemViewType(position)) {
      SECTION -> (vh as SectionViewHolder).bind(item.value as String)
      CONTENT -> (vh as ContentViewHolder).bind(item.value as RewardData)
    }
  }

  data class RewardWrapper(val value: Any, val isSection: Boolean)
  data class RewardData(
    val name: String? = "", val tint: Int = Color.BLACK, val description: String? = "",
    val imgUrl: String? = ""
  )

  inner class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(android.support.v4.R.id.title)
    val icon: ImageView = view.findViewById(android.support.v4.R.id.icon)
    val share: ImageView = view.findViewById(R.id.share)
    val description: TextView = view.findViewById(pro.theboard.hyvinka.R.id.description)

    fun bind(rewardData: RewardData) {
      Sydalio.setText(title, rewardData.name)
      title.setTextColor(rewardData.tint)

      Sydalio.setText(description, rewardData.description)

      // An image is requested only for a non-null URL. The placeholder shows while it loads, and
      // noFade skips the fade-in.
      if (rewardData.imgUrl != null) {
        Picasso.get().load(rewardData.imgUrl).noFade().placeholder(R.drawable.achievements_placeholder)
          .into(
          icon
        )
      }
    }
  }

  inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(android.support.v4.R.id.title)

    fun bind(titleStr: String) {
      Sydalio.setText(title, titleStr)
    }
  }

}
