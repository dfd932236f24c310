package pro.theboard.common.sdp_leaderboard.meeting_history.list

import com.lapioworks.cards.R
import pro.theboard.BoardApp
import pro.theboard.common.sdp_leaderboard.ranking.DividerRankingDecoration

/**
 * The same thin line between rows as the ranking list, indented from the start like the meeting
 * rows' text and running to the end edge.
 */
class DividerMeetingsDecoration : DividerRankingDecoration(
    BoardApp.context.resources.getDimension(R.dimen.application_margin).toInt(), 0)
