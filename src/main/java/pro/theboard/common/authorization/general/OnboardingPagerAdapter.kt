/*
 * Supplies ViewPager pages for onboarding, one for each feature that ApplicationSettings permits.
 * The constructor fills itemList once, and getCount and instantiateItem both read it, so a pager
 * position is an index into that list. Each page inflates onboarding_item and sets its image,
 * title and description from three when-lookups keyed by the page's enum value. The inflated view
 * is also the key object that the pager compares in isViewFromObject and removes in destroyItem.
 */
package pro.theboard.common.authorization.general

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.storage.ApplicationSettings
import pro.theboard.utils.extensions.inflate

class OnboardingPagerAdapter(accountSettings: ApplicationSettings): PagerAdapter(){

    /**
     * Pages in display order; it is filled only in init, so the page count stays fixed for the
     * adapter's life.
     */
    private val itemList:ArrayList<OnboardingItems> = ArrayList()

    enum class OnboardingItems{
        // init never adds NONE; the lookups map it to image 0 and empty text.
        HOME, CARDS, FEEDBACK, EVENTS, NONE
    }

    init {
        // The checks run in a fixed order: home, cards, feedback, events. For example, if only
        // cards and events are permitted, the list is [CARDS, EVENTS] and position 1 shows events.
        if(accountSettings.isHomeScreenPermitted()){
            itemList.add(OnboardingItems.HOME)
        }
        if(accountSettings.isCardsPermitted()){
            itemList.add(OnboardingItems.CARDS)
        }
        if(accountSettings.isFeedbackPermitted()){
            itemList.add(OnboardingItems.FEEDBACK)
        }
        if(accountSettings.isEventsEnabledPermitted()){
            itemList.add(OnboardingItems.EVENTS)
        }
    }

    @Override
    override fun getCount(): Int = itemList.size

    @Override
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    @Override
    override fun destroyItem(collection: ViewGroup, position: Int, view : Any)
    {
        // The key is the View that instantiateItem returned, so casting it back detaches exactly
        // that page.
        collection.removeView(view as View)
    }

    @Override
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = container.inflate(R.layout.onboarding_item)
        // The position must be below getCount(), which equals itemList.size.
        val items = itemList[position]
        //header imageview
        val imageHolder: ImageView = view.findViewById(R.id.imageHolder)
        imageHolder.setImageResource(retrieveImagePlaceHolder(items))

        val title:TextView = view.findViewById(R.id.onboard_title)
        Sydalio.setText(title, retrieveItemTitle(items))

        val description: TextView = view.findViewById(R.id.onboard_description)
        Sydalio.setText(description, retrieveItemDescription(items))

        // The view must be attached here before it is returned as the key; without this the page
        // would never appear in the container.
        container.addView(view, 0)
        return view

    }

    /**
     * The else branch only matches NONE and returns 0, which is not a drawable resource id.
     */
    private fun retrieveImagePlaceHolder(type: OnboardingItems):Int =
            when(type){
                OnboardingItems.HOME -> R.drawable.onboarding_hub
                OnboardingItems.CARDS -> R.drawable.onboarding_cards
                OnboardingItems.FEEDBACK -> R.drawable.onboarding_feedback
                OnboardingItems.EVENTS -> R.drawable.onboarding_event
                else ->  0
            }




    private fun retrieveItemTitle(type: OnboardingItems): CharSequence =
            when(type){
                OnboardingItems.HOME -> Sydalio.getString(R.string.new_login_onboarding_hub_title, "")
                OnboardingItems.CARDS -> Sydalio.getString(R.string.new_login_onboarding_cards_title, "")
                OnboardingItems.FEEDBACK -> Sydalio.getString(R.string.new_login_onboarding_feedback_title, "")
                OnboardingItems.EVENTS -> Sydalio.getString(R.string.new_login_onboarding_events_title, "")
                else -> ""
            }


    /**
     * Follows retrieveItemTitle, using the description resources for the same four values.
     */
    private fun retrieveItemDescription(type: OnboardingItems): CharSequence =
            when(type){
                OnboardingItems.HOME -> Sydalio.getString(R.string.new_login_onboarding_hub_description, "")
                OnboardingItems.CARDS -> Sydalio.getString(R.string.new_login_onboarding_cards_description, "")
                OnboardingItems.FEEDBACK -> Sydalio.getString(R.string.new_login_onboarding_feedbacks_description, "")
                OnboardingItems.EVENTS -> Sydalio.getString(R.string.new_login_onboarding_events_description, "")
                else -> ""
            }



}
