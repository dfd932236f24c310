/*
 * Turns a card's content blocks and controls into Android views and collects the answers the user
 * enters in them. The bind methods append to the shared blocks and controls lists. Blocks become a
 * vertical column inside a ScrollView placed in a content FrameLayout, while controls go into a
 * separate control container. Each content block is dispatched on its ContentType to a matching
 * survey or result block builder, and each card control becomes a ControlBlock. Afterwards build
 * gathers answers from all entries, and sendAction forwards a BlockAction to blocks and then
 * controls.
 */
package pro.theboard.common.cards.generator

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import pro.theboard.common.cards.generator.block.CardBlock
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.block.ControlBlock
import pro.theboard.common.cards.generator.block.results.InputResultBlock
import pro.theboard.common.cards.generator.block.results.RangeResultBlock
import pro.theboard.common.cards.generator.block.results.RatingResultBlock
import pro.theboard.common.cards.generator.block.results.UploadResultBlock
import pro.theboard.common.cards.generator.block.results.VoteResultBlock
import pro.theboard.common.cards.generator.block.results.YesNoResultBlock
import pro.theboard.common.cards.generator.block.results.createBlock
import pro.theboard.common.cards.generator.block.results.multi.MultiChoiceResultBlock
import pro.theboard.common.cards.generator.block.results.multi.createBlock
import pro.theboard.common.cards.generator.block.results.reaction.ReactionResultBlock
import pro.theboard.common.cards.generator.block.results.reaction.createBlock
import pro.theboard.common.cards.generator.block.results.single.SingleChoiceResultBlock
import pro.theboard.common.cards.generator.block.results.single.createBlock
import pro.theboard.common.cards.generator.block.surveys.InfoBlock
import pro.theboard.common.cards.generator.block.surveys.createBlock
import pro.theboard.common.cards.generator.block.surveys.input.InputPollBlock
import pro.theboard.common.cards.generator.block.surveys.multi.MultiChoiceBlock
import pro.theboard.common.cards.generator.block.surveys.multi.MultiChoicePollBlock
import pro.theboard.common.cards.generator.block.surveys.range.RangePollBlock
import pro.theboard.common.cards.generator.block.surveys.rating.RatingPollBlock
import pro.theboard.common.cards.generator.block.surveys.reaction.ReactionPollBlock
import pro.theboard.common.cards.generator.block.surveys.single.SingleChoiceBlock
import pro.theboard.common.cards.generator.block.surveys.single.SingleChoicePollBlock
import pro.theboard.common.cards.generator.block.surveys.upload.UploadDescriptionBlock
import pro.theboard.common.cards.generator.block.surveys.upload.UploadPollBlock
import pro.theboard.common.cards.generator.block.surveys.vote.VotePollBlock
import pro.theboard.common.cards.generator.block.surveys.yesno.YesNoPollBlock
import pro.theboard.common.cards.generator.block.surveys.input.createBlock
import pro.theboard.common.cards.generator.block.surveys.multi.createBlock
import pro.theboard.common.cards.generator.block.surveys.range.createBlock
import pro.theboard.common.cards.generator.block.surveys.rating.createBlock
import pro.theboard.common.cards.generator.block.surveys.reaction.createBlock
import pro.theboard.common.cards.generator.block.surveys.single.createBlock
import pro.theboard.common.cards.generator.block.surveys.upload.createBlock
import pro.theboard.common.cards.generator.block.surveys.vote.createBlock
import pro.theboard.common.cards.generator.block.surveys.yesno.createBlock
import pro.theboard.common.cards.generator.block.surveys.input.InputBlock as InputSurveyBlock
import pro.theboard.common.cards.generator.block.surveys.range.RangeBlock as RangeSurveyBlock
import pro.theboard.common.cards.generator.block.surveys.rating.RatingBlock as RatingSurveyBlock
import pro.theboard.common.cards.generator.block.surveys.reaction.ReactionBlock as ReactionSurveyBlock
import pro.theboard.common.cards.generator.block.surveys.upload.UploadBlock as UploadSurveyBlock
import pro.theboard.common.cards.generator.block.surveys.vote.VoteBlock as VoteSurveyBlock
import pro.theboard.common.cards.generator.block.surveys.yesno.YesNoBlock as YesNoSurveyBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.info.InfoBlock as InfoContentBlock
import pro.theboard.network.data.models.cards.content.input.InputBlock
import pro.theboard.network.data.models.cards.content.multi.MultiBlock
import pro.theboard.network.data.models.cards.content.range.RangeBlock
import pro.theboard.network.data.models.cards.content.rating.RatingBlock
import pro.theboard.network.data.models.cards.content.reaction.ReactionBlock
import pro.theboard.network.data.models.cards.content.single.SingleBlock
import pro.theboard.network.data.models.cards.content.upload.UploadBlock
import pro.theboard.network.data.models.cards.content.vote.VoteBlock
import pro.theboard.network.data.models.cards.content.yesno.YesNoBlock
import pro.theboard.network.data.models.cards.controls.Control
import pro.theboard.storage.Account

/**
 * Also acts as a ContentInfoBlock itself, so a whole generated card can stand where a single block
 * is expected. The context, the nullable contentObserver and the layoutCreator are handed
 * unchanged to every block this class builds; a null observer is passed through as null.
 */
class CardGenerator(
    private val context: Context,
    private val contentObserver: ContentObserver?,
    private val layoutCreator: LayoutCreator
) : ContentInfoBlock {

    /** DESCRIPTION NOTE POLLS **/

    fun bindDescriptionPoll(
        card: Card?,
        extras: Bundle,
        contentContainer: FrameLayout?,
        controlContainer: LinearLayout?
    ) {
        // The card header goes into blocks before any content, so it is the top view of the
        // column. It is added even when card is null, with the user profile's card categories read
        // at bind time.
        blocks.add(CardBlock(context, card, Account.getUserProfile().cardsCategories))

        // A null card or null contentBlocks skips this loop. Each branch casts to the subclass
        // matching the type tag, and the cast throws ClassCastException if tag and runtime class
        // disagree. Types without a branch, including plain survey types such as VOTE or SINGLE,
        // are skipped.
        card?.contentBlocks?.forEach {
            when (it.type) {
                ContentType.REACTION_POLL -> {
                    blocks.add(
                        ReactionPollBlock(context)
                        .createBlock(layoutCreator, it as ReactionBlock, contentObserver)
                    )
                }

                ContentType.RATING_POLL -> {
                    blocks.add(
                        RatingPollBlock(context)
                            .createBlock(layoutCreator, it as RatingBlock, contentObserver)
                    )
                }

                ContentType.VOTE_POLL -> {
                    blocks.add(
                        VotePollBlock(context)
                            .createBlock(layoutCreator, it as VoteBlock, contentObserver)
                    )
                }

                ContentType.YESNO_POLL -> {
                    blocks.add(
                        YesNoPollBlock(context)
                            .createBlock(layoutCreator, it as YesNoBlock, contentObserver)
                    )
                }

                ContentType.INFO -> {
                    blocks.add(
                        InfoBlock(context)
                            .createBlock(layoutCreator, it as InfoContentBlock, contentObserver)
                    )
                }

                ContentType.UPLOAD_POLL -> {
                    blocks.add(
                        UploadPollBlock(context)
                            .createBlock(layoutCreator, it as UploadBlock, contentObserver, extras)
                    )
                }

                ContentType.SINGLE_POLL -> {
                    blocks.add(
                        SingleChoicePollBlock(context)
                            .createBlock(layoutCreator, it as SingleBlock, contentObserver)
                    )
                }

                ContentType.INPUT_POLL -> {
                    blocks.add(
                        InputPollBlock(context)
                            .createBlock(layoutCreator, it as InputBlock, contentObserver)
                    )
                }

                ContentType.MULTI_POLL -> {
                    blocks.add(
                        MultiChoicePollBlock(context)
                            .createBlock(layoutCreator, it as MultiBlock, contentObserver)
                    )
                }

                ContentType.RANGE_POLL -> {
                    blocks.add(
                        RangePollBlock(context)
                            .createBlock(layoutCreator, it as RangeBlock, contentObserver)
                    )
                }


                ContentType.SINGLE_RESULT -> {
                    blocks.add(
                        SingleChoiceResultBlock(context)
                            .createBlock(layoutCreator, it as SingleBlock, contentObserver, extras)
                    )
                }

                ContentType.MULTI_RESULT -> {
                    blocks.add(
                        MultiChoiceResultBlock(context)
                            .createBlock(layoutCreator, it as MultiBlock, contentObserver, extras)
                    )
                }

                ContentType.INPUT_RESULT -> {
                    blocks.add(
                        InputResultBlock(context)
                            .createBlock(layoutCreator, it as InputBlock, contentObserver, extras)
                    )
                }

                ContentType.UPLOAD_RESULT -> {
                    // The container is hidden before controls are added, and the code after the
                    // loops can only hide it, never show it. So a card with an upload result keeps
                    // its control row hidden even when it has controls.
                    controlContainer?.visibility = View.GONE

                    blocks.add(
                        UploadResultBlock(context)
                            .createBlock(layoutCreator, it as UploadBlock, contentObserver, extras)
                    )
                }

                else -> {}
            }
        }


        // Every card control becomes a ControlBlock flagged as a poll card. Unlike in
        // bindDescriptionCard, visibility and enabled state are not chosen from the content type
        // here.
        card?.controls?.forEach {
            val block = ControlBlock(
                context,
                it,
                contentObserver,
                isPollCard = true
            )

            controls.add(block)
        }

        // The content column is a MATCH_PARENT ScrollView wrapping a WRAP_CONTENT vertical
        // LinearLayout, so a column taller than the screen scrolls instead of being clipped.
        val scrollView = ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        val container = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
        }

        // Views are generated in list order: header first, then content blocks in the card's
        // order. Because this method does not clear blocks, entries left from an earlier bind are
        // generated again into the new column.
        blocks.forEach {
            container.addView(it.generate())
        }

        scrollView.addView(container)
        // With a null contentContainer the views are still built but never attached.
        contentContainer?.addView(scrollView)

        // An empty controls list hides the control container. Otherwise each control view is
        // appended in list order, and visibility is not set back to visible.
        if (controls.isEmpty()) controlContainer?.visibility = View.GONE
        else {
            controls.forEach {
                controlContainer?.addView(it.generate())
            }
        }
    }

    /** DESCRIPTION CARDS **/

    fun refreshDescriptionCard(
        card: Card?,
        extras: Bundle,
        contentContainer: FrameLayout?,
        controlContainer: LinearLayout?
    ) {
        // Removes the views of the previous bind from both containers before rebuilding. Without
        // this the old ScrollView and control views would stay on screen beside the new ones.
        contentContainer?.removeAllViews()
        controlContainer?.removeAllViews()

        // The lists must be emptied too. bindDescriptionCard appends to them, so it would
        // otherwise generate the old entries a second time and build would collect their answers.
        blocks.clear()
        controls.clear()
        bindDescriptionCard(card, extras, contentContainer, controlContainer)
    }

    /**
     * Binds a card whose content is split between the two containers. Info, entry and choice
     * blocks scroll in contentContainer, while vote, yes/no, rating, reaction and several result
     * blocks go to controlContainer. The card's own controls are created before the content loop,
     * so they lead the controls list until the final sort reorders the rendered output.
     */
    fun bindDescriptionCard(
        card: Card?,
        extras: Bundle,
        contentContainer: FrameLayout?,
        controlContainer: LinearLayout?
    ) {
        blocks.add(CardBlock(context, card, Account.getUserProfile().cardsCategories))

        // The content type is recomputed for each control, but it depends only on the card, so
        // every control of one card takes the same branch below. The !! throws if the single block
        // has a null type.
        card?.controls?.forEach { control ->
            // Type of the single content block, or null when the card has none or several
            val contentType = card.contentBlocks.takeUnless { contentBlocks ->
                (contentBlocks.isNullOrEmpty() || contentBlocks.size != 1)
            }?.let { cardBlocks -> cardBlocks[0].type!!.type  }

            // Kotlin's String?.equals with ignoreCase returns false for a null receiver compared
            // with a non-null string. So cards with zero or several content blocks fall to the
            // else branch. Example: one block whose type string is "Upload" matches the second
            // branch and gives an invisible control. Two blocks of any type give a visible one.
            val block = when {
                // This branch builds the same visible control as the else branch.
                contentType.equals("promo",true) -> {
                    ControlBlock(
                        context,
                        control,
                        contentObserver,
                        isVisible = true
                    )
                }
                contentType.equals("upload",true) -> {
                    ControlBlock(
                        context,
                        control,
                        contentObserver,
                        isVisible = false
                    )
                }
                // For these result type strings the control is both hidden and disabled; this is
                // the only branch that sets isEnabledControl to false.
                contentType.equals("choose_one_res",true) ||
                        contentType.equals("choose_many_res",true) ||
                        contentType.equals("scale_range_res",true) ||
                        contentType.equals("upload_res",true) ||
                        contentType.equals("input_res",true)-> {
                    ControlBlock(
                        context,
                        control,
                        contentObserver,
                        isVisible = false,
                        isEnabledControl = false
                    )
                }
                else -> {
                    ControlBlock(
                        context,
                        control,
                        contentObserver,
                        isVisible = true
                    )
                }
            }
            // Control blocks are appended in the card's control order, ahead of anything the
            // content loop below adds to controls.
            controls.add(block)
        }

        // Each content type is routed either to blocks, shown in the scrolling content column, or
        // to controls, shown in controlContainer. The chosen list decides where the view appears
        // and in which group build returns its answers.
        card?.contentBlocks?.forEach {
            when (it.type) {
                ContentType.INFO -> {
                    blocks.add(
                        InfoBlock(context).createBlock(
                            layoutCreator,
                            it as InfoContentBlock,
                            contentObserver
                        )
                    )
                }

                // A vote is preceded in controls by an InfoBlock built from copies of its id,
                // optional flag, sort order, uuid, title and description. This puts the heading
                // above the vote's own view, and the same block id then appears in two entries of
                // controls.
                ContentType.VOTE -> {
                    controls.add(
                        InfoBlock(context).createBlock(
                            layoutCreator,
                            InfoContentBlock(
                                id = it.id,
                                optional = it.optional,
                                sortOrder = it.sortOrder,
                                uuid = it.uuid,
                                title = it.title,
                                description = it.description
                            ),
                           contentObserver
                        )
                    )

                    // Added right after its heading. The final sort moves only ControlBlock
                    // entries and is stable, so the heading and the vote stay adjacent and in this
                    // order.
                    controls.add(
                        VoteSurveyBlock(context)
                            .createBlock(layoutCreator, it as VoteBlock, contentObserver)
                    )
                }

                // Same pattern as the VOTE branch: an InfoBlock heading copied from the block's
                // fields, then the yes/no block itself.
                ContentType.YESNO -> {
                    controls.add(
                        InfoBlock(context).createBlock(
                            layoutCreator,
                            InfoContentBlock(
                                id = it.id,
                                optional = it.optional,
                                sortOrder = it.sortOrder,
                                uuid = it.uuid,
                                title = it.title,
                                description = it.description
                            ),
                            contentObserver
                        )
                    )

                    controls.add(
                        YesNoSurveyBlock(context)
                            .createBlock(layoutCreator, it as YesNoBlock, contentObserver)
                    )
                }

                ContentType.RATING -> {
                    controls.add(
                        RatingSurveyBlock(context)
                            .createBlock(layoutCreator, it as RatingBlock, contentObserver)
                    )
                }

                // One upload block yields two entries from the same UploadBlock and extras: a
                // description part in controls and the upload view itself in blocks.
                ContentType.UPLOAD -> {
                    controls.add(
                        UploadDescriptionBlock(context)
                            .createBlock(layoutCreator, it as UploadBlock, contentObserver, extras)
                    )
                    blocks.add(
                        UploadSurveyBlock(context)
                            .createBlock(layoutCreator, it as UploadBlock, contentObserver, extras)
                    )
                }

                ContentType.SINGLE -> {
                    blocks.add(
                        SingleChoiceBlock(context)
                            .createBlock(layoutCreator, it as SingleBlock, contentObserver)
                    )
                }

                ContentType.INPUT -> {
                    blocks.add(
                        InputSurveyBlock(context)
                            .createBlock(layoutCreator, it as InputBlock, contentObserver)
                    )
                }

                ContentType.MULTI -> {
                    blocks.add(
                        MultiChoiceBlock(context)
                            .createBlock(layoutCreator, it as MultiBlock, contentObserver)
                    )
                }


                // Reactions go to controls, so they render in the control container rather than in
                // the scrolling column.
                ContentType.REACTION -> {
                    controls.add(
                        ReactionSurveyBlock(context)
                            .createBlock(layoutCreator, it as ReactionBlock, contentObserver)
                    )
                }

                ContentType.RANGE -> {

                    blocks.add(
                        RangeSurveyBlock(context)
                            .createBlock(layoutCreator, it as RangeBlock, contentObserver)
                    )
                }

                // Vote, yes/no, rating, reaction and range results go to controls. Single, multi,
                // input and upload results go to blocks.
                ContentType.VOTE_RESULT -> {
                    controls.add(
                        VoteResultBlock(context)
                            .createBlock(layoutCreator, it as VoteBlock, contentObserver, extras)
                    )
                }

                ContentType.YESNO_RESULT -> {
                    controls.add(
                        YesNoResultBlock(context)
                            .createBlock(layoutCreator, it as YesNoBlock, contentObserver, extras)
                    )
                }

                ContentType.RATING_RESULT -> {

                    controls.add(
                        RatingResultBlock(context)
                            .createBlock(layoutCreator, it as RatingBlock, contentObserver, extras)
                    )
                }

                ContentType.SINGLE_RESULT -> {
                    blocks.add(
                        SingleChoiceResultBlock(context)
                            .createBlock(layoutCreator, it as SingleBlock, contentObserver, extras)
                    )
                }

                ContentType.MULTI_RESULT -> {
                    blocks.add(
                        MultiChoiceResultBlock(context)
                            .createBlock(layoutCreator, it as MultiBlock, contentObserver, extras)
                    )
                }

                ContentType.REACTION_RESULT -> {
                    controls.add(
                        ReactionResultBlock(context)
                            .createBlock(layoutCreator, it as ReactionBlock, contentObserver, extras)
                    )
                }

                ContentType.RANGE_RESULT -> {
                    controls.add(
                        RangeResultBlock(context)
                            .createBlock(layoutCreator, it as RangeBlock, contentObserver, extras)
                    )
                }

                ContentType.INPUT_RESULT -> {
                    blocks.add(
                        InputResultBlock(context)
                            .createBlock(layoutCreator, it as InputBlock, contentObserver, extras)
                    )
                }

                ContentType.UPLOAD_RESULT -> {
                    // As in bindDescriptionPoll, the container is hidden before the final step,
                    // which can hide but not show it. It therefore stays hidden even if controls
                    // are added to it.
                    controlContainer?.visibility = View.GONE
                    blocks.add(
                        UploadResultBlock(context)
                            .createBlock(layoutCreator, it as UploadBlock, contentObserver, extras)
                    )
                }

                else -> {}
            }
        }

        // Same ScrollView and column layout as in bindDescriptionPoll; the column is attached only
        // if contentContainer is not null.
        val scrollView = ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        val container = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
        }

        blocks.forEach {
            container.addView(it.generate())
        }

        scrollView.addView(container)
        contentContainer?.addView(scrollView)

        // sortedBy is stable, and false orders before true, so non-ControlBlock entries keep their
        // relative order and come first. Example: controls [C1, heading, vote, C2] render as
        // [heading, vote, C1, C2]. The sort returns a new list, so controls itself keeps its
        // original order for build and sendActionToControl.
        if (controls.isEmpty()) controlContainer?.visibility = View.GONE
        else {
            // The card's own buttons (Send, promo) under the blocks' controls
            controls.sortedBy { it is ControlBlock }.forEach {
                controlContainer?.addView(it.generate())
            }
        }
    }

    /**
     * Entries rendered in the content column, in insertion order. The list is public and mutable,
     * and refreshDescriptionCard is the method here that clears it.
     */
    val blocks = arrayListOf<ContentInfoBlock>()
    /**
     * Entries for the control area: ControlBlocks from card controls plus content blocks routed
     * here. generate renders them after blocks, build puts their answers first, and sendAction
     * reaches them after blocks.
     */
    val controls = arrayListOf<ContentInfoBlock>()

    fun addBlock(block: ContentInfoBlock?) {
        // A null block, which defineContentBlock returns for unmapped types, is dropped by the
        // early return instead of being added.
        blocks.add(block ?: return)
    }

    /**
     * Unlike bindDescriptionCard, every mapped block goes into blocks and none into controls. No
     * header is added, and votes get no separate heading. A null list adds nothing, and extras
     * defaults to Bundle.EMPTY.
     */
    fun bindContentBlocks(contentBlocks: ArrayList<ContentBlock>?, extras: Bundle? = Bundle.EMPTY) {
        contentBlocks?.forEach { block ->
            addBlock(defineContentBlock(block, extras))
        }
    }

    /**
     * Returns null for any type without a branch, which includes every *_POLL type. Each branch
     * casts, throwing ClassCastException when tag and subclass disagree. Plain survey builders
     * other than upload get no extras, while upload and every result builder receive it.
     */
    private fun defineContentBlock(block: ContentBlock, extras: Bundle?): ContentInfoBlock? {
        return when (block.type) {
            ContentType.INFO -> {
                InfoBlock(context)
                    .createBlock(layoutCreator, block as InfoContentBlock, contentObserver)
            }
            ContentType.VOTE -> {
                VoteSurveyBlock(context)
                    .createBlock(layoutCreator, block as VoteBlock, contentObserver)
            }
            ContentType.YESNO -> {
                YesNoSurveyBlock(context)
                    .createBlock(layoutCreator, block as YesNoBlock, contentObserver)
            }
            ContentType.RATING -> {
                RatingSurveyBlock(context)
                    .createBlock(layoutCreator, block as RatingBlock, contentObserver)
            }

            ContentType.UPLOAD -> {
                UploadSurveyBlock(context)
                    .createBlock(layoutCreator, block as UploadBlock, contentObserver, extras)
            }

            ContentType.SINGLE -> {
                SingleChoiceBlock(context)
                    .createBlock(layoutCreator, block as SingleBlock, contentObserver)
            }

            ContentType.INPUT -> {
                InputSurveyBlock(context)
                    .createBlock(layoutCreator, block as InputBlock, contentObserver)
            }

            ContentType.MULTI -> {
                MultiChoiceBlock(context)
                    .createBlock(layoutCreator, block as MultiBlock, contentObserver)
            }

            ContentType.REACTION -> {
                ReactionSurveyBlock(context)
                    .createBlock(layoutCreator, block as ReactionBlock, contentObserver)
            }

            ContentType.RANGE -> {
                RangeSurveyBlock(context)
                    .createBlock(layoutCreator, block as RangeBlock, contentObserver)
            }

            ContentType.VOTE_RESULT -> {
                VoteResultBlock(context)
                    .createBlock(layoutCreator, block as VoteBlock, contentObserver, extras)

            }

            ContentType.YESNO_RESULT -> {
                YesNoResultBlock(context)
                    .createBlock(layoutCreator, block as YesNoBlock, contentObserver, extras)
            }

            ContentType.RATING_RESULT -> {
                RatingResultBlock(context)
                    .createBlock(layoutCreator, block as RatingBlock, contentObserver, extras)
            }

            ContentType.SINGLE_RESULT -> {
                SingleChoiceResultBlock(context)
                    .createBlock(layoutCreator, block as SingleBlock, contentObserver, extras)
            }

            ContentType.MULTI_RESULT -> {
                MultiChoiceResultBlock(context)
                    .createBlock(layoutCreator, block as MultiBlock, contentObserver, extras)
            }

            ContentType.REACTION_RESULT -> {
                ReactionResultBlock(context)
                    .createBlock(layoutCreator, block as ReactionBlock, contentObserver, extras)
            }

            ContentType.RANGE_RESULT -> {
                RangeResultBlock(context)
                    .createBlock(layoutCreator, block as RangeBlock, contentObserver, extras)
            }

            ContentType.UPLOAD_RESULT -> {
                UploadResultBlock(context)
                    .createBlock(layoutCreator, block as UploadBlock, contentObserver, extras)
            }

            ContentType.INPUT_RESULT -> {
                InputResultBlock(context)
                    .createBlock(layoutCreator, block as InputBlock, contentObserver, extras)
            }

            else -> null
        }
    }

    /**
     * Wraps each Control in a ControlBlock that uses the given listener instead of the
     * constructor's contentObserver. The parameter named controls shadows the field, which is why
     * the field is reached through this.controls. Both flags default to false, and a null list
     * adds nothing.
     */
    fun bindControls(
        controls: ArrayList<Control>?,
        listener: ContentObserver?,
        isVisible: Boolean = false,
        isEnabled :  Boolean = false
    ) {
        controls?.forEach {
            // isVisible and isEnabled are passed by position as the fourth and fifth constructor
            // arguments.
            val block = ControlBlock(context, it, listener, isVisible,isEnabled)
            this.controls.add(block)
        }
    }

    /**
     * Builds a fresh view tree on each call by asking every entry to generate again. Unlike the
     * bind methods, it stacks blocks and controls in one scrolling column and attaches nothing;
     * the caller adds the returned ScrollView.
     */
    override fun generate(): View {
        val scrollView = ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        val container = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
        }

        blocks.forEach {
            container.addView(it.generate())
        }
        // Controls follow blocks in their stored order; unlike bindDescriptionCard, no sort moves
        // ControlBlocks to the end here.
        controls.forEach {
            container.addView(it.generate())
        }

        return scrollView.apply {
            addView(container)
        }
    }

    /**
     * Actions sent to this generator as a block are ignored. sendAction, sendActionToBlocks and
     * sendActionToControl are the methods here that forward actions to its entries.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {
    }

    /**
     * Each child's answer list is inserted at index 0. Children therefore come out in reverse
     * order, each child's own answers keep their order, and controls end up before blocks.
     * Example: blocks A, B and control C yielding [a], [b1, b2], [c] give [c, b1, b2, a].
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        val blocksList = arrayListOf<ContentBlockAnswer>()
        blocks.forEach {
            blocksList.addAll(0, it.build())
        }

        controls.forEach {
            blocksList.addAll(0, it.build())
        }

        return blocksList
    }

    /**
     * Forwards the action to each control in stored, unsorted order; bndl defaults to
     * Bundle.EMPTY.
     */
    fun sendActionToControl(source: BlockAction, bndl: Bundle = Bundle.EMPTY) {
        controls.forEach {
            it.bindAction(source, bndl)
        }
    }

    /**
     * Forwards the action to each block in stored order, including the header when a bind method
     * added one.
     */
    fun sendActionToBlocks(source: BlockAction, bndl: Bundle = Bundle.EMPTY) {
        blocks.forEach {
            it.bindAction(source, bndl)
        }
    }

    /**
     * Blocks receive the action before any control does, each group in its stored order.
     */
    fun sendAction(source: BlockAction, bndl: Bundle = Bundle.EMPTY) {
        sendActionToBlocks(source, bndl)
        sendActionToControl(source, bndl)
    }

}
