package pro.theboard.common.home.cards

import pro.theboard.common.home.DividerHomeSocialServiceDecoration

/** Spacing for the horizontal list of community result cards on the home screen: the same as the social row's. */
typealias DividerHomeCardsDecoration = DividerHomeSocialServiceDecoration
